package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a trace file header at the start of an extracted trace file when the dump holds none.
 * The layout, numbers big-endian, is the one the TraceFormat stand-in in stubs/ reads; the
 * buffers follow it.
 * <pre>
 *  0  "DVTH"  magic, telling this header from one copied from the dump
 *  4  int     trace buffer size
 *  8  byte    byte order of the buffers, 'L' (little-endian) or 'B' (big-endian)
 *  9  byte    pointer width in bytes, 4 or 8
 * 10  UTF     JVM version
 * </pre>
 */
public class TraceFileHeaderWriter {
	public static final String MAGIC = "DVTH";
	private String traceFileName;

	public TraceFileHeaderWriter(String traceFileName) {
		this.traceFileName = traceFileName;
	}

	/**
	 * Truncates the file and writes the header. The buffer size is that of the first trace buffer,
	 * all of them being the same size.
	 */
	public void createAndWriteTraceFileHeader() throws IOException {
		Dump dump = DumpBaseCmds.getTheDump();
		// firstElement throws NoSuchElementException when there are no trace buffers. This happens
		// before the file is opened, so the file is not truncated then.
		J9TraceBuffer buffer = (J9TraceBuffer) J9JVMConsole.getTraceBuffers().firstElement();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(traceFileName));
		// writeBytes keeps the low byte of each char, so the magic takes four bytes.
		out.writeBytes(MAGIC);
		out.writeInt(buffer.getLength());
		out.writeByte(dump.isLittleEndian() ? 'L' : 'B');
		out.writeByte(dump.is32bit() ? 4 : 8);
		// writeUTF writes a two-byte length and then the text, so the header length varies. A
		// 10-character ASCII version gives 10 + 2 + 10 = 22 bytes, and the buffers start at offset
		// 22.
		out.writeUTF(dump.getVersion());
		out.close();
	}
}
