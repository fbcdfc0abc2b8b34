/*
 * Each test writes the Linux fixture, opens it with set dump and runs dis os before its own
 * commands, then checks console messages or the heap dumps written to files or sent to a loopback
 * socket. readPortable and readClassic decode the two formats into the same map of address to
 * class name and references. checkHeap can then test either one against the fixture's 10 classes
 * and 11 objects.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.LinuxFixture;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The heapdump settings, "hd f" and "hd n" on the fixture heap, after "dis os" has registered them.
 */
public class HeapDumpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by run, so tests can find the .phd.gz and .xml names derived from the core's path.
	 */
	private File core;

	/** Opens the fixture, runs "dis os", then the commands. */
	private String run(String... commands) throws Exception {
		core = LinuxFixture.write(tmp.getRoot(), "fixture.core", true);
		String[] all = new String[commands.length + 2];
		all[0] = "set dump " + core;
		all[1] = "dis os";
		System.arraycopy(commands, 0, all, 2, commands.length);
		return ConsoleRun.run(new String[0], all);
	}

	@Test
	public void settingsAreSetShownAndResetByDisOs() throws Exception {
		String out = run("set heapdump", "set heapdump /x/h.phd", "set heapdump", "set heapdumpformat classic", "set heapdump",
				"set heapdumpformat", "set heapdumpformat zip", "set hd_port 4000", "set hd_port four", "set hd_port",
				"set hd_host 127.0.0.1", "set hd_host", "dis os", "set heapdump", "set heapdumpformat");
		String[] expected = {"file is currently set to " + core + ".phd.gz", "Heapdump file is set to /x/h.phd",
				"currently set to /x/h.phd", "The HeapDump output is set to Classic", "currently set to " + core + ".txt.gz",
				"The current format for HeapDump is Classic", "Unknown Heapdump output type",
				"Heapump Network output port is now set to: 4000", "HD_PORT: Parameter is not a valid number",
				"output port is currently set to 4000", "Heapdump Network Host is set to 127.0.0.1",
				"Host is currently set to 127.0.0.1", "Object Summary", "file is currently set to " + core + ".phd.gz",
				"The current format for HeapDump is Portable"};
		// The search starts at the first Object Summary, printed by the dis os run adds, and each
		// fragment must appear after the one before it, so order is checked too; the second dis os
		// sets the file and format back to core.phd.gz and Portable.
		int at = out.indexOf("Object Summary");
		for (int i = 0; i < expected.length; i++) {
			at = out.indexOf(expected[i], at);
			assertTrue(expected[i] + "\n" + out, at >= 0);
		}
	}

	@Test
	public void fileDumpHoldsEveryClassAndObject() throws Exception {
		File txt = new File(tmp.getRoot(), "h.txt");
		// The first hd f uses the defaults, a gzipped portable dump at core.phd.gz; the second
		// writes classic text to h.txt.
		String out = run("hd f", "set heapdumpformat classic", "set heapdump " + txt, "hd f");
		assertTrue(out, out.contains("Writing Compressed Heapdump"));
		assertTrue(out, out.contains("Heapdump complete, number of objects processed = 21\nHeapdump successful"));
		checkHeap(readPortable(new GZIPInputStream(new FileInputStream(core + ".phd.gz"))));
		checkHeap(readClassic(new FileInputStream(txt)));
	}

	@Test
	public void classRecordsKeepAPrimitiveArrayStaticAndCountAnUnknownInterface() throws Exception {
		core = LinuxFixture.write(tmp.getRoot(), "fixture.core", true);
		Path xml = new File(core + ".xml").toPath();
		// The static int holding 0x2 becomes a char array static pointing at 0x10000030, and the
		// Runnable interface becomes a class name the heap does not have.
		Files.writeString(xml, Files.readString(xml).replace("sig=\"I\" modifiers=\"0x1a\" value=\"0x2\"",
				"sig=\"[C\" modifiers=\"0x1a\" value=\"0x10000030\"").replace("java/lang/Runnable\"/>", "java/lang/Nope\"/>"));
		File txt = new File(tmp.getRoot(), "h.txt");
		String out = ConsoleRun.run(new String[0], "set dump " + core, "dis os", "set heapdumpformat classic",
				"set heapdump " + txt, "hd f");
		// The unknown interface counts as one error, yet all 21 records are written, and the
		// record of class 0x600380 keeps 0x10000030 among its references.
		assertTrue(out, out.contains("number of objects processed = 21, number of errors: 1"));
		assertTrue(readClassic(new FileInputStream(txt)).get(0x600380L).startsWith("com/example/Node 0x10000158 0x10000030 "));
	}

	@Test
	public void netDumpReachesTheListenerOrFails() throws Exception {
		// Opening and closing a server yields a loopback port with no listener, so the first hd n
		// fails to connect.
		ServerSocket none = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		none.close();
		byte[][] got = new byte[2][];
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread listener = new Thread(() -> {
				// The listener takes one connection for each hd n sent after the real port is set,
				// and stops at the first failure.
				for (int i = 0; i < 2; i++) {
					try (Socket s = server.accept()) {
						got[i] = s.getInputStream().readAllBytes();
					} catch (Exception e) {
						return;
					}
				}
			});
			listener.start();
			String out = run("set hd_host 127.0.0.1", "set hd_port " + none.getLocalPort(), "hd n",
					"set hd_port " + server.getLocalPort(), "hd n", "set heapdumpformat classic", "hd n");
			listener.join(10000);
			assertTrue(out, out.contains("Heapdump failed"));
			// With limit -1, split keeps trailing empty strings, so its length minus one counts
			// the successes: two, one portable and one classic.
			assertEquals(out, 2, out.split("Number of Object processed = 21\n Heapdump Successful", -1).length - 1);
		}
		checkHeap(readPortable(new ByteArrayInputStream(got[0])));
		String header = "// FORMAT=.txt.gz\n";
		// The classic dump sent over the network starts with a text header line, and the gzip data
		// follows it.
		assertEquals(header, new String(got[1], 0, header.length()));
		checkHeap(readClassic(new GZIPInputStream(new ByteArrayInputStream(got[1], header.length(), got[1].length))));
	}

	/** The 10 classes and 11 objects of the fixture, with the references of the nodes and the node array. */
	private static void checkHeap(Map<Long, String> records) {
		assertEquals(records.toString(), 21, records.size());
		for (int i = 0; i < 10; i++) {
			// Class records lie 0x80 apart, starting at 0x600000.
			assertTrue(records.containsKey(0x600000L + i * 0x80));
		}
		long[] objects = {0x10000000L, 0x10000030L, 0x10000058L, 0x10000088L, 0x100000b8L, 0x100000e8L, 0x10000118L,
				0x10000138L, 0x10000158L, 0x10000188L, 0x100001b8L};
		for (int i = 0; i < objects.length; i++) {
			assertTrue(records.containsKey(objects[i]));
		}
		assertEquals("com/example/Node 0x10000058 0x10000188", records.get(0x10000158L));
		assertEquals("com/example/Node", records.get(0x10000188L));
		assertEquals("[Lcom/example/Node; 0x10000158 0x10000188 0x600400", records.get(0x100001b8L));
		assertTrue(records.get(0x600380L).startsWith("com/example/Node 0x10000158"));
	}

	/** Address to "name refs..." from the portable layout; primitive arrays carry no name. */
	private static Map<Long, String> readPortable(InputStream is) throws Exception {
		DataInputStream in = new DataInputStream(is);
		assertEquals("portable heap dump", in.readUTF());
		assertEquals(1, in.readInt());
		in.skipBytes(2);
		assertTrue(in.readUTF().contains("amd64-64"));
		in.skipBytes(2);
		Map<Long, String> records = new HashMap<>();
		// Records run until tag 3. After the address, tag 8 skips 16 bytes and the others 8; tag 7
		// then skips 13 more and carries no name; tag 4 skips 8 more before the name and the
		// others 12; tag 8 has a second string after the name.
		for (int tag = in.readByte(); tag != 3; tag = in.readByte()) {
			long address = in.readLong();
			in.skipBytes(tag == 8 ? 16 : 8);
			if (tag == 7) {
				in.skipBytes(13);
				records.put(address, "primitive array");
				continue;
			}
			in.skipBytes(tag == 4 ? 8 : 12);
			StringBuffer record = new StringBuffer(in.readUTF());
			if (tag == 8) {
				in.readUTF();
			}
			for (int n = in.readInt(); n > 0; n--) {
				record.append(" 0x").append(Long.toHexString(in.readLong()));
			}
			records.put(address, record.toString());
		}
		assertEquals(10, in.readInt());
		return records;
	}

	/** Address to "name refs..." from the classic text. */
	private static Map<Long, String> readClassic(InputStream is) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		Map<Long, String> records = new HashMap<>();
		Long last = null;
		String trailer = null;
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// A tab-indented line holds references of the record above it; a line starting with 0x
			// opens a record, with its address first and its class name as the fourth field.
			if (line.startsWith("\t")) {
				records.put(last, records.get(last) + " " + line.trim());
			} else if (line.startsWith("0x")) {
				String[] parts = line.split(" ");
				last = Long.decode(parts[0]);
				records.put(last, parts[3]);
			} else if (line.startsWith("// Breakdown")) {
				trailer = line;
			}
		}
		// The trailer counts the 21 records by kind: 10 classes, 8 objects, 1 object array and 2
		// primitive arrays.
		assertEquals("// Breakdown - Classes: 10, Objects: 8, ObjectArrays: 1, PrimitiveArrays: 2", trailer);
		return records;
	}
}
