package com.ibm.jvm.j9.dump.commandconsole;

import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;

import org.junit.Test;

/**
 * The program starts as the README says and answers the console commands.
 */
public class StartTest {

	@Test
	public void startsListsCommandsShowsHelpAndQuits() throws Exception {
		String out = ConsoleRun.run(new String[0], "cmds", "help", "help set out", "synonyms", "quit");
		assertTrue(out, out.contains("Ready...."));
		assertTrue(out, out.contains("SET DUMP"));
		assertTrue(out, out.contains("REM OUT  (Removes an output destination)"));
		assertTrue(out, out.contains("\"help <verb> <noun>\" shows details of each command"));
		assertTrue(out, out.contains("set out <file>|* - sends output to a file"));
		assertTrue(out, out.contains("EXEC"));
		assertTrue(out, out.contains("Quitting - bye"));
	}

	@Test
	public void endOfInputQuits() throws Exception {
		// The last command starts with q, so ConsoleRun types no quit after it.
		String out = ConsoleRun.run(new String[0], "qq");
		// "qq" is rejected, so the session ends only because the input runs out.
		assertTrue(out, out.contains("\" qq \" not recognised as a valid command."));
		assertTrue(out, out.contains("Quitting - bye"));
	}
}
