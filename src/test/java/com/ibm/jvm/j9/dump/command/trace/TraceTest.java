/*
 * Drives the console's trace subcommands against a Linux core written by LinuxFixture, whose
 * metadata lists trace buffers of 64 bytes each. Each test builds a fresh core with core(),
 * optionally stripping XML elements first, then types commands through ConsoleRun and checks the
 * console text and the .trc and .trc.fmt files written beside the core. The field dir is set by
 * core() and read by read(), so core() must run before read() in every test. dat() supplies a
 * folder holding a TraceFormat.dat for the commands that look for one.
 */
package com.ibm.jvm.j9.dump.command.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.LinuxFixture;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trace subcommands on the fixture's chain of two 64-byte trace buffers (0x11 and 0x22 bytes).
 */
public class TraceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folder of the latest core() call; read() resolves file names against it.
	 */
	private File dir;

	/** Writes the fixture with the named trace XML elements left out; returns its core. */
	private File core(String... drop) throws Exception {
		// Each call makes a new, uniquely named folder, so a second call in one test would leave
		// dir pointing at the second core.
		dir = tmp.newFolder();
		File core = LinuxFixture.write(dir, "fixture.core", true);
		Path xml = new File(dir, "fixture.core.xml").toPath();
		String text = Files.readString(xml);
		for (String d : drop) {
			// Removes only self-closing elements that have a space after the name, such as
			// <buffers a="b"/>; an element with a closing tag would stay in the XML.
			text = text.replaceAll("<" + d + " [^>]*/>", "");
		}
		Files.writeString(xml, text);
		return core;
	}

	/** A folder holding a TraceFormat.dat. */
	private String dat() throws Exception {
		// newFolder with a fixed name fails if the folder already exists, so each test may call
		// dat() at most once.
		File d = tmp.newFolder("dat");
		Files.writeString(new File(d, "TraceFormat.dat").toPath(), "format data\n");
		return d.getPath();
	}

	private String run(File core, String... commands) throws Exception {
		// Starts the console with the -d switch naming the core, so every typed command runs
		// against that dump.
		return ConsoleRun.run(new String[] {"-d" + core}, commands);
	}

	/** Asserts that out holds each of the parts. */
	private static void has(String out, String... parts) {
		for (String part : parts) {
			assertTrue(out, out.contains(part));
		}
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void extractCopiesTheDumpHeaderReusesTheFileAndFormats() throws Exception {
		File core = core();
		// The second extract finds the .trc already written and reuses it, and datadir must be set
		// before format can find TraceFormat.dat.
		String out = run(core, "trace extract", "trace extract", "trace datadir " + dat(), "trace format");
		has(out, "writing 0x40 bytes from address 0x700600", "2 trace buffers processed.",
				"The file already exists and will be used.", "Formatted 1 of 1 trace buffers");
		assertFalse(out, out.contains("Failed"));
		// The 64-byte dump header reported as written at 0x700600, plus two 64-byte buffers, gives
		// 192 bytes.
		assertEquals(64 + 2 * 64, new File(core + ".trc").length());
		assertTrue(read("fixture.core.trc.fmt"), read("fixture.core.trc.fmt").contains("UTTH (copied from the dump"));
	}

	@Test
	public void noTraceBuffers() throws Exception {
		// Without the buffers element, extract and format each print their own reason followed by
		// a status word.
		String out = run(core("buffers"), "trace extract", "trace format");
		has(out, "Cannot Extract - There are no trace buffers in this dump.\nNoBuffers",
				"Cannot format trace - There are no trace buffers in this dump.\nFailed");
	}

	@Test
	public void chainEndsAtTheLinkHoldingTheTerminator() throws Exception {
		File core = core();
		Path xml = new File(dir, "fixture.core.xml").toPath();
		// With the zero terminator replaced by 0x700760, the chain walk stops after the first
		// link, so one buffer is counted.
		Files.writeString(xml, Files.readString(xml).replace("terminator=\"0x0\"", "terminator=\"0x700760\""));
		has(run(core, "trace extract"), "1 trace buffers processed.");
	}

	@Test
	public void formatWritesAHeaderAndListsEachBuffer() throws Exception {
		File core = core("header");
		// Dropping the header element makes format build its own header; format runs twice to show
		// the file is formatted both times.
		String out = run(core, "trace datadir " + dat(), "trace format", "trace format");
		has(out, "Constructing temporary header.");
		// DataInputStream reads big-endian: a 4-byte magic, a 4-byte int, two single bytes and a
		// 2-byte length make the 12 bytes before the variable part.
		try (DataInputStream in = new DataInputStream(new FileInputStream(core + ".trc"))) {
			byte[] magic = new byte[4];
			in.readFully(magic);
			assertEquals("DVTH", new String(magic));
			assertEquals(64, in.readInt());
			assertEquals('L', in.readByte());
			assertEquals(8, in.readByte());
			assertEquals(new File(core + ".trc").length(), 12 + in.readUnsignedShort() + 2 * 64);
		}
		// Splitting on the phrase and subtracting one counts its occurrences: one per format
		// command.
		assertEquals(out, 2, out.split("Formatted 2 of 2 trace buffers").length - 1);
		assertFalse(out, out.contains("Failed"));
		String fmt = read("fixture.core.trc.fmt");
		// Buffer 2 starts 0x40 after buffer 1 at 0x81, giving 0xc1, and its dump rows show the
		// 0x22 fill bytes.
		assertTrue(fmt, fmt.contains("Buffer 2 at offset 0xc1, 64 bytes, thread 0x2222222222222222\n  0000: 22 22"));
	}

	@Test
	public void summaryAndThreadsReadTheActiveThreads() throws Exception {
		// Summary and threads fail until extract has written the .trc; the thread picked with
		// 0x2222222222222222 survives the later bare and invalid threads commands, so format
		// passes -thread and formats 1 of 2 buffers.
		String out = run(core("header"), "trace summary", "trace threads", "trace extract", "trace datadir " + dat(),
				"trace summary", "trace threads", "trace threads 0x2222222222222222", "trace threads", "trace threads 0x33",
				"trace format");
		has(out, "The trace file must already exist before the TRACE SUMMARY command is run.",
				"The trace file does not exist so threads cannot be displayed.",
				"ACTIVE THREADS :\n        1111111111111111 owns 1 buffer(s)\n",
				"THREAD: 0x2222222222222222 owns 1 buffer(s)",
				"The trace formatter will be run without the -thread option",
				"0x2222222222222222 is a valid thread.",
				"ERROR: 0x33 is not in list of active threads.",
				"option:       -thread:0x2222222222222222",
				"Formatted 1 of 2 trace buffers");
	}

	@Test
	public void displayPagesTheExpandedOutputFile() throws Exception {
		File core = core("header");
		// The %T in this name expands to ALL when no thread is chosen, as the read of out.ALL.fmt
		// shows.
		String name = new File(core.getParent(), "out.%T.fmt").getPath();
		String second = new File(core.getParent(), "second.ALL.fmt").getPath();
		// Display before format is refused; page 5 sets the page size, +, - and all move through
		// the numbered lines, and page 3 and x are rejected.
		String out = run(core, "trace display", "trace outfilename " + name, "trace outfilename", "trace datadir " + dat(),
				"trace extract", "trace summary", "trace format", "trace display page 5", "trace display", "trace display +",
				"trace display -", "trace display all", "trace display page 3", "trace display x",
				"trace outfilename " + second.replace("ALL", "%T"), "trace format");
		assertTrue(read("out.ALL.fmt").startsWith("Trace file "));
		// The second name is typed with %T and expected back as the ALL path, showing the
		// expansion is reported and echoed.
		assertTrue(out, out.contains("trace buffers into " + second + "\n" + second + "\n"));
		has(out, "Unable to comply - trace must first be formatted.", "trace out file name = \"" + name + "\"",
				"Page size set to 5\n\nReady  ....\n[1] Trace file ",
				"[5] \n\nReady  ....\n\n[6] Buffer 1 at offset 0x81",
				"[10]   0030: 11 11 11 11 11 11 11 11 11 11 11 11 11 11 11 11\n\nReady  ....\n\n[1] ",
				"[16]   0030: 22",
				"ERROR: Page size must be between 5 and 10000.",
				"Usage Error:\n   TRACE DISPLAY [ + | - | ALL ]");
	}

	@Test
	public void settingsShowTheirValuesAndSetHandsEachItsValue() throws Exception {
		File core = core();
		String dat = dat();
		String x = new File(dir, "x.fmt").getPath();
		// Mixes reads and writes of each setting: dg,xx is rejected at xx, a datadir without
		// TraceFormat.dat is refused, set takes several key=value pairs at once and upper-cases
		// entries, and datadir NULL falls back to the java.home lib folder.
		String out = run(core, "trace help", "trace entries", "trace entries dg,xx", "trace indent", "trace verbose maybe",
				"trace datadir", "trace datadir " + tmp.getRoot(), "trace set symbolic=true indent=true entries=dg,jit "
						+ "threads=ALL outfilename=" + x + " datadir=" + dat, "trace entries", "trace symbolic", "trace outfilename",
				"trace datadir", "trace format", "trace datadir NULL", "trace format");
		has(out, "extract, format, summary, display",
				"TRACE_ENTRIES = ALL",
				"ERROR: invalid token - xx",
				"TRACE_INDENT = false",
				"Usage Error:\n   TRACE VERBOSE true|false",
				"Trace formatter will use TraceFormat.dat from:\n   " + System.getProperty("java.home"),
				"ERROR: TraceFormat.dat cannot be found in the specified directory.",
				"TRACE_ENTRIES     = DG,JIT\nTRACE_VERBOSE",
				"TRACE_DATADIR     = " + dat,
				"TRACE_ENTRIES = DG,JIT\n",
				"TRACE_SYMBOLIC = true\n",
				"trace out file name = \"" + x + "\"",
				"Trace formatter will use TraceFormat.dat from:\n   " + dat,
				"option:       -indent\noption:       -symbolic\noption:       -entries:DG,JIT",
				"Looking for Trace Format data in file: \n   " + new File(System.getProperty("java.home"), "lib/TraceFormat.dat"));
	}
}
