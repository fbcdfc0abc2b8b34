/*
 * Each test builds a core in a temporary folder, runs the console in its own JVM through
 * ConsoleRun with the core given as -d or by set dump, and checks that expected fragments appear
 * in the captured output. The cores come from LinuxFixture, X86Fixture or an ElfCore built in the
 * test. The zip tests pack the fixture files themselves and also check the extraction folder once
 * the console has quit.
 */
package com.ibm.jvm.j9.dump.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.ElfCore;
import com.ibm.jvm.j9.dump.fixture.LinuxFixture;
import com.ibm.jvm.j9.dump.fixture.X86Fixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Linux cores: opening one (or the zip bundling it), and the memory, process and native thread
 * commands on the 64-bit fixture and on a 32-bit x86 core with its executable and library.
 */
public class LinuxDumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a fresh fixture on each call, so no test sees another's files; with true the XML is
	 * written too, which is why opening it issues SET METADATA for core.xml.
	 */
	private String run(String... commands) throws Exception {
		File core = LinuxFixture.write(tmp.getRoot(), "fixture.core", true);
		return ConsoleRun.run(new String[] {"-d" + core}, commands);
	}

	/**
	 * The failure message holds the missing fragment and the whole output, so a failing run shows
	 * what the console printed.
	 */
	private static void has(String out, String... parts) {
		for (int i = 0; i < parts.length; i++) {
			assertTrue(parts[i] + " in\n" + out, out.contains(parts[i]));
		}
	}

	@Test
	public void setDumpRefusesMissingAndForeignFilesThenOpensCoreWithMetadata() throws Exception {
		File core = LinuxFixture.write(tmp.getRoot(), "fixture.core", true);
		File text = tmp.newFile("notes.txt");
		Files.writeString(text.toPath(), "no dump here\n");
		// A missing path and a plain text file each get their own refusal; the second set dump of
		// the same core must be refused, as the session already has one.
		String out = ConsoleRun.run(new String[0], "set dump " + tmp.getRoot() + "/none.core", "set dump " + text,
				"set dump " + core, "set dump " + core);
		has(out, "\"" + tmp.getRoot() + "/none.core\" does not exist",
				"\"" + text + "\" exists and is readable, but is not recognised as a valid dump",
				"Input file recognised as a 64-bit little-endian Linux dump.", " Unable to establish loaded libraries.....",
				"Issuing \"SET METADATA " + core + ".xml\"", "XML parsing completed.", "Set dump has already been done");
	}

	@Test
	public void zipIsExtractedOpenedAndItsFolderRemovedOnQuit() throws Exception {
		File dir = tmp.newFolder("in");
		LinuxFixture.write(dir, "fixture.core", true);
		Files.writeString(new File(dir, "libextra.so").toPath(), "support");
		// The zip is named after the core plus .zip and holds copies of the core, its XML and an
		// extra library.
		File zip = tmp.newFile("fixture.core.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			String[] names = {"fixture.core", "fixture.core.xml", "libextra.so"};
			for (int i = 0; i < names.length; i++) {
				z.putNextEntry(new ZipEntry(names[i]));
				z.write(Files.readAllBytes(new File(dir, names[i]).toPath()));
			}
		}
		String out = ConsoleRun.run(new String[] {"-d" + zip}, "dis sys");
		// The console prints where it extracted the zip; the path is kept to check that the
		// metadata was read from there and that the folder is gone after the quit ConsoleRun
		// types.
		Matcher m = Pattern.compile("temporary folder at:  (\\S+)").matcher(out);
		assertTrue(out, m.find());
		has(out, "Input file recognised as a 64-bit little-endian Linux dump.", "Issuing \"SET METADATA " + m.group(1) + "/fixture.core.xml\"",
				"System subtype : AMD64", "Quitting - bye");
		assertFalse(new File(m.group(1)).exists());
	}

	@Test
	public void zipWithoutItsCoreOrWithADamagedCoreIsReported() throws Exception {
		File core = LinuxFixture.write(tmp.newFolder("in"), "fixture.core", true);
		// other.zip holds only the XML, so it has no entry named after the zip, "other";
		// fixture.core.zip has its core but with damaged compressed data.
		File other = tmp.newFile("other.zip"), damaged = tmp.newFile("fixture.core.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(other))) {
			z.putNextEntry(new ZipEntry("fixture.core.xml"));
			z.write(Files.readAllBytes(new File(core + ".xml").toPath()));
		}
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(damaged))) {
			z.putNextEntry(new ZipEntry("fixture.core"));
			z.write(Files.readAllBytes(core.toPath()));
		}
		byte[] b = Files.readAllBytes(damaged.toPath());
		// A zip local header is 30 bytes, followed by the 12-byte name "fixture.core" and an extra
		// field whose little-endian length is at bytes 28 and 29, so this index is the first byte
		// of compressed data.
		b[30 + 12 + (b[28] & 0xff | (b[29] & 0xff) << 8)] = (byte) 0xff; // first deflate block: reserved type
		Files.write(damaged.toPath(), b);
		has(ConsoleRun.run(new String[] {"-d" + other}), "IOException: Unable to extract \"other\" from the zip file");
		has(ConsoleRun.run(new String[] {"-d" + damaged}), "IOException: Unable to extract \"fixture.core\" from the zip file");
	}

	@Test
	public void memoryIsMappedShownScrolledAndReadAsOneValue() throws Exception {
		// dis mem @700000 dumps from the pointer stored at 0x700000, which is 0x700010; @0 has no
		// memory behind it. The "+" continues past the first display, giving the row at 0x700220.
		String out = run("dis mmap", "dis mem 700200,32", "+", "-", "dis mem @700000,16", "dis mem @0", "dis ptr 700000",
				"dis int 700000", "dis long 700000", "dis int @700000");
		has(out, "Addr: 0x7ff10e00   Size: 0x200 (512)   File Offset: 0x6000",
				"0000000000700200: 46495854 5552455F 4D41524B 45520000 | FIXTURE_MARKER.. |",
				"0000000000700220: 00000000", "0000000000700010: 00017000 00000000 20017000 00000000",
				"Error - Invalid pointer using @ in @0", " 0x700010\n", "\n7340048 (0x700010)\n\nReady", "\n7340288 (0x700100)\n");
		// 7340048 (0x700010) must print at least twice, from dis int 700000 and dis long 700000,
		// since the upper four bytes at 0x700000 are zero; dis int @700000 reads the bytes 00 01
		// 70 00 at 0x700010, giving 0x700100.
		assertTrue(out, out.indexOf("7340048 (0x700010)") != out.lastIndexOf("7340048 (0x700010)"));
	}

	@Test
	public void findSearchesTextHexAndPointersAndGoesOn() throws Exception {
		// findnext resumes 8 bytes, the boundary, past the last hit 0x700c40, at 0x700c48; with
		// findmode v findptr follows its hit with a whatis, and the last find asks for a boundary
		// of 300, outside 1 to 256.
		String out = run("find FIXTURE_MARKER", "find \"J9MONITR\",700000,701000,8,16,2", "findnext", "find 0x4a39564d,600000",
				"set formatas=a", "set findmode=v", "findptr 10000158", "whatis 900000", "find x,0,1,300");
		has(out, "0000000000700200: 46495854", "#0: 700c00\n#1: 700c40", "issuing FIND \"J9MONITR\",700c48,701000,8,16,2",
				"0000000000700c80: 4A394D4F", "0000000000700800: 4A39564D", "FORMATAS successfully set",
				"00000000100001d8: 58010010", "Issuing \"whatis 100001d8\"",
				"\"0X100001D8\" is a known address in memory (range = 3)", "\"900000\" is not a known address in memory",
				"Invalid boundary parameter (between 1 and 256 are valid) :300");
	}

	@Test
	public void systemAndProcessAreDescribed() throws Exception {
		String out = run("dis sys", "dis proc", "set as", "set proc");
		has(out, "Operating System : Linux\nArchitecture     : 64bit - Little Endian", "System subtype : AMD64",
				"CommandLine = java -Xmx64m -cp /opt/fixture Fixture", "\tPATH=/usr/bin:/bin\n", "\tLANG=C\n",
				"NO LOADED DATA AVAILABLE", "Only 1 address space (ELFAS)", "Not yet supported");
	}

	@Test
	public void nativeThreadsHaveTheirPidsAndBelongToTheirJavaThreads() throws Exception {
		// dis ns 0x1093 picks a thread by native id, and set thread 700a00 picks the Java thread
		// whose NativeId is 0x1093; each frame list ends at a bp of 0.
		String out = run("dis ns", "dis ns 0x1093", "set thread 700a00", "dis thread 700a00", "dis rs");
		has(out, "Info for thread - 0x1092\n===============================\n\tbp: 0x7ff00e40  pc: 0x400123\n"
				+ "\tbp: 0x7ff00e80  pc: 0x400200\n\tbp: 0x0  pc: 0x400300", "Info for thread - 0x1093\n"
				+ "===============================\n\tbp: 0x7ff10e40  pc: 0x400140\n\tbp: 0x0  pc: 0x400210",
				"Current thread now: 0X700A00", "NativeId: 0x1093", " Thread id: 0x1092 Stack Start: 0x7ff00e00 Size: 0x200",
				"0x7ff00e08\t000000007ff00e40  *+ 0x38", " Thread id: 0x1093 Stack Start: 0x7ff10e00");
	}

	@Test
	public void coreCutInsideANoteHeaderOpens() throws Exception {
		// Written with false and cut at 618 bytes; the command line is still expected, as its note
		// lies wholly before the cut.
		File core = LinuxFixture.write(tmp.getRoot(), "fixture.core", false);
		File cut = tmp.newFile("cut.core");
		// 6 bytes into the header of the second note, a thread status
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(core.toPath()), 618));
		has(ConsoleRun.run(new String[] {"-d" + cut}, "dis proc"), "CommandLine = java -Xmx64m -cp /opt/fixture Fixture");
	}

	@Test
	public void stackWalkEndsAtAFrameLinkedToItself() throws Exception {
		ElfCore core = new ElfCore(true, ElfCore.X86_64);
		core.prpsinfo(7, "loop", "loop");
		core.prstatus(7, 0, 0x400100, 0x7ff00e00L, 0x7ff00e40L);
		core.segment(0x400000, 0x1000, 5);
		// The word at 0x7ff00e40 holds its own address, so following that saved bp returns the
		// same frame; the test only needs opening the dump to finish.
		core.segment(0x7ff00e00L, 0x200, 6).u64(0x7ff00e40L, 0x7ff00e40L).u64(0x7ff00e48L, 0x400110);
		File f = tmp.newFile("loop.core");
		core.write(f);
		has(ConsoleRun.run(new String[] {"-d" + f}), "Input file recognised as a 64-bit little-endian Linux dump.");
	}

	@Test
	public void x86CoreFindsLibrariesSymbolsStacksAndFramesAbove2GB() throws Exception {
		File core = X86Fixture.write(tmp.getRoot());
		// The library at 0xf7f00000 and the stacks near 0xffffd000 lie above 2 GB and must print
		// as unsigned hex; offsets come from symbol starts, e.g. 0xf7f00110 is fix_run at
		// 0xf7f00100 plus 0x10.
		String out = ConsoleRun.run(new String[] {"-d" + core}, "dis proc", "dis sym", "dis rs", "dis ns", "dis ns 1092");
		has(out, "Input file recognised as a 32-bit little-endian Linux dump.", "\t" + tmp.getRoot() + "/app\n\t\t at 0x8049f00",
				"\t/usr/lib/libfix.so\n\t\t at 0xf7f00000  length=512(0x200)", "\t0x8048100\tapp::main\n\t0xf7f00100\tlibfix.so::fix_run\n"
				+ "\t0xf7f00140\tlibfix.so::fix_wait\n", "Program Counter(pc equiv): 0xf7f00110  libfix.so::fix_run+0x10",
				"0xffffd004\tffffd040  *+ 0x3c", "0xffffd044\t08048130 app::main+0x30", "0xffffd084\tf7f00150 libfix.so::fix_wait+0x10",
				" Thread id: 0x1093 Stack Start: 0xffffe000", "Info for thread - 0x1093\n===============================\n"
				+ "\tbp: 0xffffe040  pc: 0xf7f00160  libfix.so::fix_wait+0x20\n\tbp: 0x0  pc: 0x8048110  app::main+0x10",
				"\tbp: 0xffffd040  pc: 0xf7f00110  libfix.so::fix_run+0x10\n\tbp: 0xffffd080  pc: 0x8048130  app::main+0x30\n");
	}
}
