/*
 * Wraps a FlatDumpFile in DumpFileProtocolListener and checks that the reads still return the
 * file's values while each call is logged. After close, exactly one transcript file named from the
 * dump name must exist, with one line per call, including the call that failed at end of file.
 */
package com.ibm.jvm.j9.dump.systemdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The listener passes each call to the file it wraps and writes one transcript line per call.
 */
public class DumpFileProtocolListenerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrappedFlatFileCallsAreWrittenToTheTranscript() throws Exception {
		File f = tmp.newFile("d.core");
		// Bytes 00 00 01 02 read as an int give 0x0102 = 258; the fifth byte 0xfe reads unsigned
		// as 254.
		Files.write(f.toPath(), new byte[] {0, 0, 1, 2, (byte) 0xfe});
		DumpFile d = new DumpFileProtocolListener(new FlatDumpFile(f.getPath()));
		d.seek(0);
		assertEquals(258, d.readInt());
		assertEquals(0xfe, d.readUnsignedByte());
		// Only one byte remains after the int and byte reads, so readShort hits end of file.
		try {
			d.readShort();
			fail();
		} catch (IOException e) {
			// end of file
		}
		d.close();
		// The transcript name carries a suffix after "d.core.transcript.", so it is found by
		// prefix.
		File[] t = tmp.getRoot().listFiles((dir, name) -> name.startsWith("d.core.transcript."));
		assertEquals(1, t.length);
		// The unsigned byte is logged in hex, and the failed readShort is logged with x in place
		// of a value.
		assertEquals("seek 0\nreadInt() 258\nreadUnsignedByte() fe\nreadShort() x\n", Files.readString(t[0].toPath()));
	}
}
