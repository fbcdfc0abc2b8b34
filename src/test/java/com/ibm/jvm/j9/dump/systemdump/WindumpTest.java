/*
 * Writes a Windows minidump with the Minidump fixture, opens it by typing set dump and checks the
 * memory map, memory, system, process, stack and thread output. Metadata XML is optional; without
 * it only the raw thread stacks are known, while with it a JVM thread maps to its native thread,
 * whose frames dis ns walks.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.Minidump;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console on a Windows minidump written by the Minidump fixture.
 */
public class WindumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the minidump (and its metadata when xml is not null), opens it and types the commands. */
	private String run(boolean is64, String xml, String... commands) throws Exception {
		// newFile fails if win.dmp already exists, so run may be called once per test.
		File dump = tmp.newFile("win.dmp");
		Minidump.write(dump, is64);
		if (xml != null) {
			// The metadata is named after the dump with .xml appended.
			Files.writeString(new File(dump + ".xml").toPath(), xml);
		}
		String[] typed = new String[commands.length + 1];
		// The dump is opened by the first typed command, not by a -d switch.
		typed[0] = "set dump " + dump;
		System.arraycopy(commands, 0, typed, 1, commands.length);
		return ConsoleRun.run(new String[0], typed);
	}

	private static void assertHas(String out, String... parts) {
		for (int i = 0; i < parts.length; i++) {
			assertTrue(out, out.contains(parts[i]));
		}
	}

	@Test
	public void setDumpRecognisesAMinidumpAndShowsItsMemorySystemAndModules() throws Exception {
		String out = run(true, null, "dis mmap", "dis mem 600010,16", "dis sys", "dis proc");
		assertHas(out, "Input file recognised as a 64-bit little-endian Windows dump.",
				"Addr: 0x10000   Size: 0x100 (256)   File Offset: 0x1000",
				"Addr: 0x10100   Size: 0x100 (256)   File Offset: 0x1100", "Addr: 0x600000   Size: 0x100 (256)   File Offset: 0x1200",
				"0000000000600010: 57494E44 4F57535F 4D41524B 45520000 | WINDOWS_MARKER.. |",
				"Operating System : Windows", "64bit - Little Endian", "System subtype : Windows XP", "Processors : 4",
				"C:\\app\\java.exe\n\t\t at 0x400000  length=65536(0x10000)",
				"C:\\app\\jvm.dll\n\t\t at 0x500000  length=65536(0x10000)");
	}

	@Test
	public void disRsShowsEachThreadStackWithoutMetadata() throws Exception {
		// Without metadata, dis rs still reads each stack from the dump, while dis thread and dis
		// ns report no known threads.
		String out = run(true, null, "dis rs", "dis thread", "dis ns");
		assertHas(out, "Thread id: 0x1a2b Stack Start: 0x10000 Size: 0x100", "Thread id: 0x1a2c Stack Start: 0x10100",
				"Back Pointer(bp equiv): 0x10020", "Program Counter(pc equiv): 0x600080", "Stack Pointer(sp equiv): 0x10010",
				"0x10020\t0000000000010040  *+ 0x20", " dis rs finished");
		assertHas(out, "No known jvm threads (possible xml metadata problem?)", "No known native threads");
	}

	@Test
	public void disThreadAndDisNsWalkA32BitDumpWithMetadata() throws Exception {
		// The vmthread 0x7100 is tied to native thread 0x1a2b, which dis thread shows as its
		// NativeId.
		String xml = "<?xml version=\"1.0\"?><j9dump><javavm id=\"0x7000\">"
				+ "<vmthread id=\"0x7100\" state=\"Running\" native=\"0x1a2b\"/></javavm></j9dump>";
		// dis ns follows the frame chain 0x10020, 0x10040 and stops at bp 0x0.
		String out = run(false, xml, "dis thread 0x7100", "dis ns", "dis ns 0x1a2c");
		assertHas(out, "Input file recognised as a 32-bit little-endian Windows dump.", "NativeId: 0x1a2b",
				"Info for thread - 0x1a2b\n===============================\n\tbp: 0x10020  pc: 0x600080\n"
						+ "\tbp: 0x10040  pc: 0x600090\n\tbp: 0x0  pc: 0x6000a0",
				"Info for thread - 0x1a2c\n===============================\n\tbp: 0x10120  pc: 0x600080");
	}
}
