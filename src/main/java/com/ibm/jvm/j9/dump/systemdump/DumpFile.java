package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * Random access to the bytes of a dump, read big-endian as RandomAccessFile reads them.
 */
public interface DumpFile
{
	void close() throws IOException;

	/**
	 * @return the name of the dump as it was given
	 */
	String getDumpName();

	/**
	 * The offset of the next byte to be read, as seek last set it or reads advanced it.
	 */
	long getFilePointer() throws IOException;

	long length() throws IOException;

	/**
	 * The next byte as 0 to 255, or -1 at the end.
	 */
	int read() throws IOException;

	int read(byte[] buf) throws IOException;

	int read(byte[] b, int offset, int length) throws IOException;

	byte readByte() throws IOException;

	/**
	 * Reads exactly len bytes or throws EOFException.
	 */
	void readFully(byte[] b, int off, int len) throws IOException;

	void readFully(byte[] b) throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	short readShort() throws IOException;

	int readUnsignedByte() throws IOException;

	void seek(long position) throws IOException;
}
