/*
 * Each test writes the Linux fixture core and its XML, optionally rewriting strings in the XML to
 * change the metadata, then starts the console with no dump and types set dump first, which also
 * loads the XML beside the core. Expected output fragments are then checked. Some tests run the
 * console twice on one core, so the second run works from the names index the first one left on
 * disk.
 */
package com.ibm.jvm.j9.dump.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.jvm.j9.dump.ConsoleRun;
import com.ibm.jvm.j9.dump.fixture.LinuxFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JVM metadata of the Linux fixture: set metadata, then the thread, class, object, lock and
 * deadlock commands it installs.
 */
public class MetadataTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the fixture core and its XML, with each pair of strings replaced in the XML. */
	private String core(String... edits) throws Exception {
		String core = LinuxFixture.write(tmp.getRoot(), "c.core", true).getPath();
		edit(core, edits);
		return core;
	}

	private static void edit(String core, String... edits) throws Exception {
		Path xml = new File(core + ".xml").toPath();
		String s = Files.readString(xml);
		// Edits come in pairs of text to find and its replacement; String.replace changes every
		// occurrence, and an odd count fails when the last replacement is read past the array's
		// end.
		for (int i = 0; i < edits.length; i += 2) {
			s = s.replace(edits[i], edits[i + 1]);
		}
		Files.writeString(xml, s);
	}

	private static String run(String core, String... commands) throws Exception {
		String[] all = new String[commands.length + 1];
		// The console starts without -d, so the dump is opened by the first typed command and its
		// messages are part of the output.
		all[0] = "set dump " + core;
		System.arraycopy(commands, 0, all, 1, commands.length);
		return ConsoleRun.run(new String[0], all);
	}

	private static void has(String out, String... parts) {
		for (int i = 0; i < parts.length; i++) {
			assertTrue(parts[i] + " in:\n" + out, out.contains(parts[i]));
		}
	}

	@Test
	public void setMetadataRefusesBadFilesThenLoadsOnceWithTheGpfBanner() throws Exception {
		String core = core();
		File xml = new File(core + ".xml"), meta = new File(tmp.getRoot(), "meta.xml"), bad = tmp.newFile("bad.txt");
		// With the XML moved away, set dump finds no metadata beside the core, so dis cls is not
		// yet a command and each set metadata that follows is tried by hand.
		assertTrue(xml.renameTo(meta));
		Files.writeString(bad.toPath(), "not xml");
		String out = run(core, "dis cls", "set metadata " + xml, "set metadata " + bad, "set workdir " + tmp.getRoot(),
				"set metadata meta.xml", "set metadata " + meta, "dis cls com/example/Lock");
		has(out, "\" dis cls \" not recognised as a valid command.", "File \"" + xml + "\" not found", "XML parsing completed.",
				"GPF details\n=====================\n\n\nSynthetic GPF: SIGABRT in thread main", "!!!! WARNING",
				"\"set metadata\" has already been done for this session", "com/example/Lock    instance size=32");
		// Exactly one "not valid xml" message, from bad.txt, shows that meta.xml, named relative
		// to the work directory, was accepted.
		assertEquals(2, out.split("File not valid xml - needs to exist and start").length);
	}

	@Test
	public void systemProcessAndJavaThreads() throws Exception {
		// 0x123 matches no thread, so the valid ids are listed with the current one marked; 0x999
		// given to dis thread gets a message of its own.
		String out = run(core(), "dis os", "dis thread worker", "dis thread", "set thread 0x700a00", "set thread 0x123",
				"dis thread 0x999", "dis sys", "dis proc");
		has(out, "Issuing \"SET METADATA ", "Info for thread - 0x700a00\n===============================\n  Name    : worker-1",
				"  Name    : main\n  Id      : 0x700800\n  NativeId: 0x1092",
				"method: com/example/Lock::acquire()V   pc: 0x700488", "method: java/lang/Thread::run()V   pc: 0x7004c0",
				"Current thread now: 0X700A00  worker-1", "Unable to find thread with Id: 0X123 - valid ids are....",
				"  0x700a00  worker-1  <<<< Current Thread", "Unable to find thread identified with \"0x999\"",
				"System Memory    : 1024 Mb", "build 20250101_FIXTURE (jit FIXTURE_JIT_1)", "JRE 1.5.0 Fixture VM 2.3",
				"Uuid             : fixture-uuid-0001", " Thread: 0x700a00   Thread name: worker-1",
				"GPF details\n===============\nSynthetic GPF", "\tLANG=C", "\tPATH=/usr/bin:/bin");
	}

	@Test
	public void classesObjectsMonitorsDeadlockAndWhatis() throws Exception {
		String core = core();
		String out = run(core, "dis object 0x10000158", "dis lo", "deadlock", "dis jitm", "dis os com/example/Node",
				"dis cls", "dis class com/example/Node", "dis class Nope", "dis os", "cmds", "dis os com/example/Node",
				"dis cls com/example/Node", "dis object 0x10000158", "dis object com/example/Node", "dis object 0x12345678",
				"dis object 0x10000004", "dis ls", "dis lo",
				"deadlock", "dis jitm", "whatis 0x10000158", "whatis 0x10000160", "whatis 0x600380", "whatis 0x700c10",
				"whatis 0x700488", "whatis 0x400150", "whatis 0x10000159");
		// Five parts mean the missing names index message appears four times, all from commands
		// typed before the first plain dis os.
		assertEquals(5, out.split("\"Dis os\" needs to be run before this command! \\(no names index file\\)").length);
		has(out, "\"dis os\" needs to be run first", "java/lang/Runnable    instance size=24\n",
				"name = com/example/Node  id = 0x600380 superId = 0x600000", "\t\tjava/lang/Object\n\t\t\tcom/example/Node",
				"name: head  \tmodifiers: private static  \tvalue: 0x10000158", " Cannot find a class called \"Nope\"",
				"  java/lang/Class  has 10 instances (total size= 640)", "Total number of objects = 11",
				"Total locked objects    = 2", "SET HEAPDUMP", "There are 2 instances of com/example/Node ....\n\n  0x10000188  0x10000158",
				"com/example/Node    instance size=48    object count=2",
				"label  sig: Ljava/lang/String;  value= 0x10000058 ==> \"worker-1\"", "value  sig: J  value=42 (0x2a)",
				"value=7 (0x7)\n\n====================================================",
				"\n 0x12345678 not recognized as a valid object", "\n 0x10000004 not recognized as a valid object",
				"Object monitor @ 0x700c40\n  id= 0x700c40 (com/example/Lock)\nThreads waiting to enter:\n  0x700800 main\n"
						+ "Owned by thread:\n  Name    : worker-1",
				"com/example/Lock @ 0x10000118\nLocked by thread:\n  Name    : main",
				"Thread 0x700800 (main) is participating in a deadlock with 1 other thread(s).",
				" It is trying to obtain a lock on object 0x10000118 using monitor 0x700c00",
				"\tcom/example/Lock::acquire()V  start=0x400100  end=0x4001ff\nfinished \"dis jitm\"",
				"is start of an object - an instance of com/example/Node", "Offset 8 within com/example/Node",
				"Offset 1 within com/example/Node",
				"is the address of the java/lang/Class object ....\n\t\t .... for: com/example/Node",
				"This is close to a monitor (Object monitor @ 0x700c00",
				"is within the byte code range (0x700480 thru 0x70049f)...\n\t\tfor method \"acquire\"",
				"is within the jitted code range (0x400100 thru 0x4001ff) for method \"acquire\"");
		// dis os leaves a non-empty .jfod file beside the core.
		assertTrue(new File(core + ".jfod").length() > 0);
	}

	/** Before dis os, at the heap's end, and in the heap space after its last object. */
	@Test
	public void whatisInTheHeapEndsWithoutError() throws Exception {
		// The heap end moves from 0x100001e8 to 0x10000200, so 0x100001f0 lies in the space after
		// the old end and 0x10000200 is the end itself; the first whatis runs before dis os.
		String out = run(core("end=\"0x100001e8\"", "end=\"0x10000200\""), "set verbose on", "whatis 0x10000160", "dis os",
				"whatis 0x10000200", "whatis 0x100001f0");
		assertFalse(out, out.contains("Unexpected/unhandled error"));
	}

	@Test
	public void threadNameWithoutAThreadClass() throws Exception {
		// Renaming java/lang/Thread in the XML leaves the thread object without a known class, so
		// its name prints as !unknown!.
		has(run(core("name=\"java/lang/Thread\"", "name=\"java/lang/Thrd\""), "set thread 0x700a00"),
				"Current thread now: 0X700A00   !unknown! ");
	}

	@Test
	public void withoutCycleNoDeadlockAndMinimumSizeLeavesTheAlignment() throws Exception {
		// main was blocked on monitor 0x700c00; marking it Running breaks the wait cycle, so
		// deadlock finds none, and the 11 objects still total 488 bytes with a minimum size of 16.
		String out = run(core("minimumObjectSize=\"8\"", "minimumObjectSize=\"16\"", "state=\"Blocked\" monitor=\"0x700c00\"",
				"state=\"Running\""), "dis os", "deadlock");
		has(out, "Total number of objects = 11", "Total size of objects   = 488 bytes", "\n\tNo deadlocks detected\n");
	}

	@Test
	public void staleNamesIndexReportsTheLostInstanceByItsAddress() throws Exception {
		String core = core();
		run(core, "dis os");
		// Moving the heap end down to 0x10000188 drops the objects at 0x10000188 and 0x100001b8,
		// so dis os counts 9 of 11, while the Node at 0x10000158 still refers to 0x10000188.
		edit(core, "end=\"0x100001e8\"", "end=\"0x10000188\"");
		String out = run(core, "dis os", "dis object com/example/Node");
		has(out, "Total number of objects = 9", "\n 0x10000188 not recognized as a valid object",
				"value= 0x10000188 !!! Reference 0x10000188 is not a known object !!!");
	}

	@Test
	public void namesIndexKeepsANonAsciiClassNameWhenReloaded() throws Exception {
		// The Lock class gets a non-ASCII first letter; the second run reloads the index the first
		// one wrote and must still show that name with its 2 instances.
		String core = core("com/example/Lock", "\u00e9lan/Lock");
		run(core, "dis os");
		has(run(core, "dis os"), "\u00e9lan/Lock  has 2 instances (total size= 64)");
	}

	@Test
	public void stringWithCountZeroIsEmpty() throws Exception {
		// The String count field moves from offset 36 to 44, where the label string gives a count
		// of zero, so it prints as empty.
		String out = run(core("name=\"count\" sig=\"I\" offset=\"36\"", "name=\"count\" sig=\"I\" offset=\"44\""),
				"dis os", "dis object 0x10000158");
		has(out, "label  sig: Ljava/lang/String;  value= 0x10000058 ==> \"\"");
	}
}
