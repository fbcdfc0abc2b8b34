/*
 * Opens big-endian AIX cores and z/OS dumps, written by BigEndianDumps, through the console and
 * checks the memory map, memory dumps, find and process output. It also runs ZOSdump.main directly
 * and reads a dump dataset through DatasetDumpFile. The z/OS dump is read as records of 4160
 * bytes; two tests patch or read at offset 20 of the third record, where 0x150000000 is stored,
 * the address the memory map shows for that page.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.BigEndianDumps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AIX cores and z/OS dumps open with "set dump" and the memory commands read their ranges;
 * ZOSdump.main checks a file, and a dataset reads through DatasetDumpFile.
 */
public class BigEndianDumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fails with the whole output as message when any part is missing.
	 */
	private static void assertHas(String out, String... parts) {
		for (int i = 0; i < parts.length; i++) {
			assertTrue(out, out.contains(parts[i]));
		}
	}

	/**
	 * is64 picks the 64-bit or 32-bit core layout; the core is opened with -d before the commands
	 * run.
	 */
	private String openAix(boolean is64, String... commands) throws Exception {
		String core = BigEndianDumps.aix(tmp.newFile("aix.core"), is64).getPath();
		return ConsoleRun.run(new String[] { "-d" + core }, commands);
	}

	@Test
	public void opens64BitAixCoreAndReadsItsRanges() throws Exception {
		// The address 0x0900000000000010 lies 0x10 bytes into the 0x800-byte range at
		// 0x900000000000000, so whatis reports it as known.
		String out = openAix(true, "dis mmap", "dis mem 110000000,16", "dis mem 0ffffffffffff000,16", "find segment",
				"whatis 0x0900000000000010", "dis proc");
		assertHas(out, "recognised as a 64-bit big-endian AIX dump",
				"Addr: 0x20010000   Size: 0x800 (2048)   File Offset: 0x3800   /usr/lib/java",
				"Addr: 0x110000000   Size: 0x1000 (4096)   File Offset: 0x1000   User data",
				"Addr: 0x700000000000000   Size: 0x1000 (4096)   File Offset: 0x4000   anonymously mapped area",
				"Addr: 0x900000000000000   Size: 0x800 (2048)   File Offset: 0x3000   anonymously mapped area",
				"Addr: 0xffffffffffff000   Size: 0x1000 (4096)   File Offset: 0x2000   Stack",
				"0000000110000000: 75736572 20646174 61206D61 726B6572 | user data marker |",
				"0ffffffffffff000: 73746163 6B206D61 726B6572 00000000 | stack marker.... |",
				"0700000000000000: 7365676D 656E7420 6D61726B 65720000 | segment marker.. |",
				"\"0X0900000000000010\" is a known address in memory (range = 3)",
				"Architecture: 64bit - Big Endian", "\t/usr/lib/java\n\t\t at 0x10000000  length=65536(0x10000)");
	}

	@Test
	public void reads32BitAixCoreWithShortLoaderEntries() throws Exception {
		// The 32-bit core shows the same loader range and module as the 64-bit one.
		String out = openAix(false, "dis mmap", "dis mem 20010000,16", "dis proc");
		assertHas(out, "recognised as a 32-bit big-endian AIX dump",
				"Addr: 0x20010000   Size: 0x800 (2048)   File Offset: 0x3800   /usr/lib/java",
				"20010000: 6C6F6164 65722064 61746120 6D61726B | loader data mark |",
				"\t/usr/lib/java\n\t\t at 0x10000000  length=65536(0x10000)");
	}

	@Test
	public void opensZosDumpAndReadsEbcdic() throws Exception {
		String dump = BigEndianDumps.zos(tmp.newFile("zos.dmp")).getPath();
		// 12340ff8 plus 16 bytes crosses the 0x1000 page boundary, so the dump continues on a
		// 12341000 row; set formatas=A makes find match ASCII text rather than the EBCDIC of
		// STARTTWO.
		String out = ConsoleRun.run(new String[] { "-d" + dump }, "dis mmap", "dis mem 12340000,16",
				"dis mem 12340ff8,16", "find STARTTWO", "set formatas=A", "find asciitext");
		assertHas(out, "recognised as a 64-bit big-endian zOS dump",
				"Addr: 0x12340000   Size: 0x2000 (8192)   File Offset: 0x0   Asid: 0x1c",
				"Addr: 0x150000000   Size: 0x1000 (4096)   File Offset: 0x2080   Asid: 0x1c",
				"Asid: 0x1c\n\n0000000012340000: D7C1C7C5 D6D5C500 00000000 00000000 | PAGEONE......... |",
				"0000000012340ff8: C5D5C4D6 C6D6D5C5 E2E3C1D9 E3E3E6D6 | ENDOFONESTARTTWO |",
				"0000000012341000: E2E3C1D9 E3E3E6D6 00000000 00000000 | STARTTWO........ |",
				"0000000150000010: 61736369 69746578 74000000 00000000");
	}

	@Test
	public void zosPageWithTheTopBitOfItsLowWordSetKeepsItsAddress() throws Exception {
		File f = BigEndianDumps.zos(tmp.newFile("zos.dmp"));
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// The third 4160-byte record holds its page address at offset 20; 0x180000000 has
			// 0x80000000 as its low word, so a sign-extended low word would change the address
			// shown.
			r.seek(2 * 4160 + 20);
			r.writeLong(0x180000000L);
		}
		assertHas(ConsoleRun.run(new String[] { "-d" + f }, "dis mmap"), "Addr: 0x180000000   Size: 0x1000 (4096)   File Offset: 0x2080");
	}

	@Test
	public void zosMainChecksAFile() throws Exception {
		String main = ZOSdump.class.getName();
		String dump = BigEndianDumps.zos(tmp.newFile("zos.dmp")).getPath();
		// Run as its own main class, ZOSdump lists each range with its index, address, size and
		// file offset.
		assertHas(ConsoleRun.runClass(main, null, new String[] { dump }), "File \"" + dump + "\" looks to be a ZOSDump",
				"  #0\tAddr: 0x12340000   \tSize: 0x2000   \tOffset: 0x0",
				"  #1\tAddr: 0x150000000   \tSize: 0x1000   \tOffset: 0x2080");
		assertHas(ConsoleRun.runClass(main, null, new String[0]), "Usage: java ZOSDump filename");
		assertHas(ConsoleRun.runClass(main, null, new String[] { dump + ".none" }), "File \"" + dump + ".none\" not found.");
	}

	@Test
	public void readsADumpDatasetAcrossRecords() throws Exception {
		File f = BigEndianDumps.zos(tmp.newFile("zos.dmp"));
		DatasetDumpFile d = new DatasetDumpFile(f.getPath());
		// Three records of 4160 bytes make 12480 bytes.
		assertEquals(3 * 4160, d.length());
		assertEquals(0xC4D9F240, d.readInt());
		// Eighty bytes read from 8 before the first record end hold ENDOFONE at 0 and STARTTWO at
		// 72, so 64 bytes lie between the end of one page and the start of the next; Cp1047
		// decodes EBCDIC.
		d.seek(4160 - 8);
		byte[] b = new byte[80];
		d.readFully(b);
		assertEquals("ENDOFONE", new String(b, 0, 8, "Cp1047"));
		assertEquals("STARTTWO", new String(b, 72, 8, "Cp1047"));
		d.seek(2 * 4160 + 20);
		assertEquals(0x150000000L, d.readLong());
		d.close();
		// Opening a missing dataset must throw FileNotFoundException; the empty catch is the
		// passing path.
		try {
			new DatasetDumpFile(f.getPath() + ".none");
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
