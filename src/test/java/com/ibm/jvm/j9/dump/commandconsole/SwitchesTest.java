/*
 * Starts the program with command-line switches alone and checks how each one is handled before or
 * instead of the console. A dump name given with -d or after other switches becomes an issued set
 * dump command, a lone name is checked up front and rejected with the usage text, and bad switches
 * print the usage text too.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line switches of the program's start.
 */
public class SwitchesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Prefix of the usage text printed after each invalid invocation.
	 */
	private static final String USAGE = "Usage info:";

	/**
	 * Types no commands, so only the switch handling shows in the output.
	 */
	private static String run(String... args) throws Exception {
		return ConsoleRun.run(args);
	}

	@Test
	public void dumpNamesReachSetDumpOrTheirMessage() throws Exception {
		String missing = new File(tmp.getRoot(), "core.none").getPath();
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not a dump\n".getBytes());
		// With -d the missing file still reaches set dump, which reports that it does not exist.
		String out = run("-d" + missing);
		assertTrue(out, out.contains(" Issuing \"SET DUMP " + missing + "\"\n\n\t\t\"" + missing + "\" does not exist"));
		out = run("-w" + tmp.getRoot(), missing);
		assertTrue(out, out.contains("WORKDIR set to " + tmp.getRoot()) && out.contains(" Issuing \"SET DUMP " + missing + "\""));
		// A lone name is checked before any command, and a missing file ends with the usage text.
		out = run(missing);
		assertTrue(out, out.contains("\"" + missing + "\" does not exist - invalid invocation\n\n" + USAGE));
		out = run(text.getPath());
		assertTrue(out, out.contains("exists and is readable, but is not recognised as a valid dump - invalid invocation"));
		// A .zip name is passed to set dump without the up-front check, so no invalid invocation
		// is printed.
		out = run(missing + ".zip");
		assertTrue(out, out.contains(" Issuing \"SET DUMP " + missing + ".zip\"") && !out.contains("invalid invocation"));
	}

	@Test
	public void badSwitchesAndQuestionMarkPrintTheUsage() throws Exception {
		String out = run("?");
		assertTrue(out, out.startsWith("\n" + USAGE) && !out.contains("does not exist"));
		out = run("-x");
		assertTrue(out, out.contains("Invalid invocation -x parameter invalid \n\n" + USAGE));
		out = run("-");
		// A bare dash prints null as its switch text, and no exception reaches the output.
		assertTrue(out, out.contains("Invalid invocation -nullinvalid \n\n" + USAGE) && !out.contains("Exception"));
		// A plain argument before a switch ends the run before the console starts, so no Ready
		// prompt appears.
		out = run("core.1", "-wdir");
		assertTrue(out, out.contains("Invalid invocation (embedded argument not starting with -)\n\n" + USAGE));
		assertFalse(out, out.contains("Ready"));
	}
}
