/*
 * Types base console commands into a started program through ConsoleRun and checks the captured
 * output and any files it writes. The commands cover help aliases and quitting, the workdir,
 * verbose and free-form properties, output destinations, command files, plugin registration, and
 * consoles started from reduced main classes. Each test's temporary folder holds the log, script
 * and workdir paths it passes to the switches and commands, so tests share no files.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console jobs of the base commands, typed into the started program.
 */
public class ConsoleJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the varargs array as given, so args() is an empty switch list.
	 */
	private static String[] args(String... a) {
		return a;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void quitAliasEndsTheSessionAndHelpMissesAreReported() throws Exception {
		// exit ends the session, so the trailing cmds is never run and its Known Commands listing
		// must be absent.
		String out = ConsoleRun.run(args(), "h q", "? d out", "help nothing here", "exit", "cmds");
		assertTrue(out, out.contains("quit (q, exit, end) - cleans up"));
		assertTrue(out, out.contains("dis out - lists the output destinations."));
		assertTrue(out, out.contains(" No help found for \"NOTHING_HERE\""));
		assertTrue(out, out.endsWith("Quitting - bye" + System.lineSeparator()));
		assertFalse(out, out.contains("Known Commands"));
	}

	@Test
	public void workdirVerboseAndProperties() throws Exception {
		File one = tmp.newFolder("one");
		File two = tmp.newFolder("two");
		// -w sets the first workdir; a missing subfolder is refused, and "set workdir=" clears the
		// value, so the later set listing has no WORKDIR line.
		String out = ConsoleRun.run(args("-w" + one), "set workdir " + two, "set workdir", "set workdir " + two + "/none",
				"set workdir=", "set workdir", "set", "set verbose on", "set verbose", "set verbose off", "set verbose maybe",
				"set colour red", "set colour blue", "set colour", "set colour=", "set colour");
		assertTrue(out, out.contains("WORKDIR set to " + one));
		// The bare "set workdir" right after the change echoes only the new path.
		assertTrue(out, out.contains("WORKDIR changed from " + one + " to " + two + "\n\nReady  ....\n" + two + "\n"));
		assertTrue(out, out.contains("\"" + two + "/none\" is not an existing valid directory or cannot be written to"));
		assertTrue(out, out.contains("\nout : *\n"));
		assertFalse(out, out.contains("WORKDIR : "));
		assertTrue(out, out.contains("WORKDIR is not set"));
		assertTrue(out, out.contains("VERBOSE mode set to ON\n\nReady  ....\nVERBOSE mode is currently set to ON"));
		assertTrue(out, out.contains("VERBOSE mode set to OFF"));
		assertTrue(out, out.contains("VERBOSE mode maybe not recognised"));
		// The second colour command reports the old value; "set colour=" clears it, as with
		// workdir.
		assertTrue(out, out.contains(" COLOUR successfully changed from \"red\"\n\nReady  ....\nblue\n"));
		assertTrue(out, out.contains("COLOUR is not set"));
	}

	@Test
	public void outputDestinationsAreSetAddedListedAndRemoved() throws Exception {
		File log = new File(tmp.getRoot(), "log.txt");
		File more = new File(tmp.getRoot(), "more.txt");
		// -o makes the log file the only destination; add out * and the second file give three,
		// and the numbered listing starts at #0.
		String out = ConsoleRun.run(args("-o" + log), "dis out", "add out *", "add out " + more, "dis out",
				"rem out FILE:" + log, "rem out nowhere", "rem out " + more, "dis out", "set out *", "rem out *", "dis out");
		assertTrue(out, out.contains("#1  default output (*) to System.out\n#2  CommandConsoleOutputToFile output (FILE:) to \"" + more + "\""));
		assertTrue(out, out.contains(" output to \"" + log + "\" removed"));
		assertTrue(out, out.contains(" rem output failure: \"nowhere\" is not an output destination"));
		// A split length of 3 means two matches: after removing the second file, and after "rem
		// out *", the listing still shows the default System.out destination.
		assertEquals(out, 3, out.split("removed\n\nReady  ....\n#0  default output \\(\\*\\) to System.out\n\nReady").length);
		String logged = read(log);
		// The log file received output only while it was a destination, so the later nowhere
		// failure never reached it.
		assertTrue(logged, logged.contains("dis out\n\n#0  CommandConsoleOutputToFile output (FILE:) to \"" + log + "\""));
		assertFalse(logged, logged.contains("nowhere"));
		// The second file was still a destination when the nowhere removal failed, so it holds
		// that failure.
		assertTrue(read(more), read(more).contains("rem out nowhere\n\n rem output failure"));
	}

	@Test
	public void commandFilesRunFromTheSwitchAndTheCommand() throws Exception {
		File script = tmp.newFile("cmds.txt");
		// The # line is skipped and the ! line echoed, so only the two set lines count as commands
		// and red never appears.
		Files.write(script.toPath(), "# set colour red\n! hello from the script\nset colour blue\nset colour\n".getBytes());
		// -i runs the script at start; the exec with a missing file and the bare ex each print
		// their own error.
		String out = ConsoleRun.run(args("-i" + script), "exec " + script + ".none", "ex");
		assertTrue(out, out.contains("Starting execution of \"" + script + "\""));
		assertTrue(out, out.contains("! hello from the script\nAttempting execution of: set colour blue\n\n COLOUR successfully set"));
		assertTrue(out, out.contains("(2 command lines processed)"));
		assertFalse(out, out.contains("red"));
		assertTrue(out, out.contains("File \"" + script + ".none\" not found , not readable, or directory"));
		assertTrue(out, out.contains("No filename specified"));
	}

	@Test
	public void regcpLoadsAPluginWhoseCommandsPrint() throws Exception {
		// regcp loads the class by name, after which its echo command is listed by cmds and runs.
		String out = ConsoleRun.run(args(), "regcp com.ibm.jvm.j9.dump.command.EchoPlugin", "cmds", "echo Hi");
		assertTrue(out, out.contains("Registering com.ibm.jvm.j9.dump.command.EchoPlugin\nFinished registering"));
		assertTrue(out, out.contains("ECHO *  (Echoes a word)"));
		assertTrue(out, out.contains("echoed: Hi\necho done"));
	}

	@Test
	public void reducedConsolesStartWithTheirCommands() throws Exception {
		// Each reduced main class offers only part of the command set, and DumpConsole skips the
		// argument-processing message.
		String out = ConsoleRun.runClass("com.ibm.jvm.j9.dump.commandconsole.Console", null, args(), "cmds");
		assertTrue(out, out.contains("SET OUT") && !out.contains("SET DUMP") && out.contains("Quitting - bye"));
		out = ConsoleRun.runClass("com.ibm.jvm.j9.dump.commandconsole.DumpConsole", null, args(), "cmds");
		assertTrue(out, out.contains("SET DUMP") && !out.contains("SET METADATA") && out.contains("Quitting - bye"));
		assertEquals(-1, out.indexOf("Processing input arguments"));
	}
}
