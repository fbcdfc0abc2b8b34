/*
 * Stand-in for the JVM trace formatter (com.ibm.jvm.format.TraceFormat), which no package registry
 * serves and which would outgrow all its callers. It knows only the header that trace extract
 * writes (TraceFileHeaderWriter: "DVTH", buffer size, byte order, pointer width, JVM version) and
 * lists the buffers after it in hex, taking a buffer's first pointer-sized word as the thread that
 * owns it; it does not decode trace entries.
 */
package com.ibm.jvm.format;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Formats a trace file; all its work is done in the constructor. args[0] is the extracted trace
 * file and args[1] the listing to write, then the options -thread:&lt;ids&gt;, -indent, -symbolic,
 * -entries:&lt;components&gt; (shown in the listing, as there are no entries to select) or
 * -summary (the summary goes to out and no listing is written). Progress goes to out.
 */
public class TraceFormat {
	public TraceFormat(PrintStream out, String[] args) {
		Vector options = new Vector(Arrays.asList(args).subList(2, args.length));
		String threads = null;
		for (int i = 2; i < args.length; i++) {
			if (args[i].startsWith("-thread:")) {
				threads = "," + args[i].substring(8).toLowerCase() + ",";
			}
		}
		// This path is only printed in the output and never opened here, whereas the JVM formatter
		// reads its entry formats from this file.
		String dat = System.getProperty("ibm.dg.trc.format", System.getProperty("java.home") + File.separator + "lib")
				+ File.separator + "TraceFormat.dat";
		try {
			RandomAccessFile in = new RandomAccessFile(args[0], "r");
			byte[] magic = new byte[4];
			in.readFully(magic);
			String header = new String(magic, "ISO-8859-1");
			long size = in.length() - 4;
			int width = 0;
			ByteOrder order = ByteOrder.BIG_ENDIAN;
			if (header.equals("DVTH")) {
				size = in.readInt();
				order = in.readByte() == 'L' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
				width = in.readByte();
				header += ", " + in.readUTF() + ", " + order + ", " + width * 8 + "-bit, buffer size " + size;
			} else {
				header += " (copied from the dump, layout unknown: the rest of the file is one buffer)";
			}
			PrintStream list = options.contains("-summary") ? null : new PrintStream(new FileOutputStream(args[1]));
			if (list != null) {
				list.println("Trace file " + args[0] + "\nHeader: " + header + "\nFormat data: " + dat + "\nOptions: " + options);
			}
			Vector ids = new Vector();
			HashMap counts = new HashMap();
			int count = 0;
			int shown = 0;
			while (in.getFilePointer() < in.length()) {
				long at = in.getFilePointer();
				byte[] data = new byte[(int) Math.min(size, in.length() - at)];
				in.readFully(data);
				count++;
				String id = "unknown";
				if (width > 0 && data.length >= width) {
					ByteBuffer words = ByteBuffer.wrap(data).order(order);
					id = Long.toHexString(width == 8 ? words.getLong() : words.getInt() & 0xffffffffL);
					if (!ids.contains(id)) {
						ids.add(id);
						counts.put(id, Integer.valueOf(0));
					}
					counts.put(id, Integer.valueOf(((Integer) counts.get(id)).intValue() + 1));
				}
				if (list == null || (threads != null && threads.indexOf(",0x" + id + ",") == -1)) {
					continue;
				}
				shown++;
				list.println("\nBuffer " + count + " at offset 0x" + Long.toHexString(at) + ", " + data.length + " bytes, thread "
						+ (width > 0 ? "0x" : "") + id);
				for (int i = 0; i < data.length; i += 16) {
					StringBuffer line = new StringBuffer(options.contains("-indent") ? "      " : "  ").append(String.format("%04x:", i));
					StringBuffer text = new StringBuffer("  ");
					for (int j = i; j < i + 16 && j < data.length; j++) {
						line.append(String.format(" %02x", data[j] & 0xff));
						text.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
					}
					list.println(options.contains("-symbolic") ? line.append(text) : line);
				}
			}
			in.close();
			if (list != null) {
				list.close();
				out.println("Formatted " + shown + " of " + count + " trace buffers into " + args[1]);
			} else {
				out.println("Trace file summary: " + args[0] + "\nHeader: " + header + "\nFormat data: " + dat);
				out.println(count + " trace buffers\n\nACTIVE THREADS :");
				for (int i = 0; i < ids.size(); i++) {
					out.println("        " + ids.get(i) + " owns " + counts.get(ids.get(i)) + " buffer(s)");
				}
				out.println();
			}
		} catch (IOException e) {
			out.println("Unable to format " + args[0] + ": " + e.getMessage());
		}
		out.flush();
	}
}
