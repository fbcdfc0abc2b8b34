/*
 * Gives random access to a dump kept as an ordinary file by passing each DumpFile call straight to
 * one RandomAccessFile opened for reading only. Numbers are therefore read big-endian, and end of
 * file is handled as RandomAccessFile handles it.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A dump held in a plain file, read through RandomAccessFile.
 */
public class FlatDumpFile implements DumpFile
{
	private String dumpName;
	private RandomAccessFile file;

	public FlatDumpFile(String fileName) throws FileNotFoundException
	{
		dumpName = fileName;
		// Mode "r" throws FileNotFoundException when the file is missing or cannot be opened, and
		// nothing can be written through it.
		file = new RandomAccessFile(fileName, "r");
	}

	public void close() throws IOException { file.close(); }

	public String getDumpName() { return dumpName; }

	public long getFilePointer() throws IOException { return file.getFilePointer(); }

	public long length() throws IOException { return file.length(); }

	public int read() throws IOException { return file.read(); }

	public int read(byte[] buf) throws IOException { return file.read(buf); }

	/**
	 * May return fewer bytes than asked, or -1 at end of file, whereas readFully throws
	 * EOFException instead.
	 */
	public int read(byte[] b, int offset, int length) throws IOException { return file.read(b, offset, length); }

	public byte readByte() throws IOException { return file.readByte(); }

	public void readFully(byte[] b, int off, int len) throws IOException { file.readFully(b, off, len); }

	public void readFully(byte[] b) throws IOException { file.readFully(b); }

	/**
	 * The first of the four bytes is most significant, so bytes 00 00 01 02 give 258.
	 */
	public int readInt() throws IOException { return file.readInt(); }

	public long readLong() throws IOException { return file.readLong(); }

	public short readShort() throws IOException { return file.readShort(); }

	public int readUnsignedByte() throws IOException { return file.readUnsignedByte(); }

	public void seek(long position) throws IOException { file.seek(position); }
}
