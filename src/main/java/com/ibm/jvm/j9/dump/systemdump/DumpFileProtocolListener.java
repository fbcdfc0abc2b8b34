/*
 * Wraps another DumpFile and forwards each call to it unchanged, while writing one transcript line
 * per call to a text file named from the delegate's dump name plus ".transcript." and the current
 * time in milliseconds. Each logged method prints its own name, then calls the delegate. On
 * success it prints the result: hex for pointers and single bytes, decimal for lengths and
 * multi-byte reads. On IOException it prints "x" and rethrows, and a finally block ends the line
 * either way. getDumpName is passed through without logging, and close must be called to flush the
 * transcript, because the PrintWriter is created without auto-flush.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Intercepts the {@link DumpFile} calls and writes a transcript of them.
 */
public class DumpFileProtocolListener implements DumpFile {
	private final PrintWriter _log;
	private final DumpFile _delegate;

	public DumpFileProtocolListener(DumpFile delegate) throws IOException {
		super();
		// The transcript is opened here, so a failure to create the file makes the constructor
		// throw IOException. The millisecond suffix gives each session on the same dump its own
		// file, unless two sessions start in the same millisecond.
		_log = new PrintWriter(new FileWriter(delegate.getDumpName() + ".transcript."+System.currentTimeMillis())); //$NON-NLS-1$
		_delegate = delegate;
	}

	public void close() throws IOException {
		// Closes the delegate first, then the transcript, which writes out any buffered lines.
		_delegate.close();
		_log.close();
	}

	public String getDumpName() {
		return _delegate.getDumpName();
	}

	public long getFilePointer() throws IOException {
		_log.print("getFilePointer()"); //$NON-NLS-1$
		try {
			long filePointer = _delegate.getFilePointer();
			_log.print(Long.toHexString(filePointer));
			return filePointer;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			// Runs on both success and failure, so each call ends with one newline; an unchecked
			// exception from the delegate leaves a line with only the method name.
			_log.println();
		}
	}

	public long length() throws IOException {
		_log.print("length()"); //$NON-NLS-1$
		try {
			long length = _delegate.length();
			_log.print(length);
			return length;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public int read() throws IOException {
		_log.print("read()"); //$NON-NLS-1$
		try {
			int toReturn = _delegate.read();
			// The int result goes through Integer.toHexString, so a value of -1 would print as
			// ffffffff.
			_log.print(Integer.toHexString(toReturn));
			return toReturn;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public int read(byte[] buf) throws IOException {
		_log.print("read(buf)"); //$NON-NLS-1$
		try {
			int read = _delegate.read(buf);
			_log.print(" read=" + read + ", buf ="); //$NON-NLS-1$ //$NON-NLS-2$
			// A count of zero or less prints no bytes, leaving only the " read=" prefix on the
			// line.
			printBuf(buf, 0, read);
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	/**
	 * Prints read bytes from start, each as Integer.toHexString of the sign-extended byte, so 0x7f
	 * prints as 7f but 0x80 prints as ffffff80.
	 */
	private void printBuf(byte[] buf, int start, int read) {
		if (read <= 0) {
			return;
		}
		for (int i = start; i < start + read; i++)
			_log.print(" " + Integer.toHexString(buf[i])); //$NON-NLS-1$
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		_log.print("read(buf,offset,length)"); //$NON-NLS-1$
		try {
			int read = _delegate.read(b, offset, length);
			// The method name appears twice on this line, once before the call and once here.
			_log.print("read(buf,offset,length) - read=" + read + ", buf ="); //$NON-NLS-1$ //$NON-NLS-2$
			printBuf(b, offset, read);
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public byte readByte() throws IOException {
		_log.print("readByte()"); //$NON-NLS-1$
		try {
			byte b = _delegate.readByte();
			_log.print("readByte() - " + Integer.toHexString(b)); //$NON-NLS-1$
			return b;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		_log.print("readFully(b,off,len) "); //$NON-NLS-1$
		try {
			_delegate.readFully(b, off, len);
			_log.print("buf ="); //$NON-NLS-1$
			// readFully returns no count, so the requested len is used as the number of bytes to
			// print.
			printBuf(b, off, len);
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public void readFully(byte[] b) throws IOException {
		_log.print("readFully(b) "); //$NON-NLS-1$
		try {
			_delegate.readFully(b);
			_log.print("buf ="); //$NON-NLS-1$
			printBuf(b, 0, b.length);
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public int readInt() throws IOException {
		_log.print("readInt() "); //$NON-NLS-1$
		try {
			int read = _delegate.readInt();
			_log.print(read);
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public long readLong() throws IOException {
		_log.print("readLong() "); //$NON-NLS-1$
		try {
			long read = _delegate.readLong();
			_log.print(read);
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public short readShort() throws IOException {
		_log.print("readShort() "); //$NON-NLS-1$
		try {
			short read = _delegate.readShort();
			_log.print(read);
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public int readUnsignedByte() throws IOException {
		_log.print("readUnsignedByte() "); //$NON-NLS-1$
		try {
			int read = _delegate.readUnsignedByte();
			_log.print(Integer.toHexString(read));
			return read;
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}
	}

	public void seek(long position) throws IOException {
		try {
			// The text is printed inside the try, unlike the other methods, but the finally still
			// ends the line.
			_log.print("seek " + position);
			_delegate.seek(position);
		} catch (IOException e) {
			_log.print("x"); //$NON-NLS-1$
			throw e;
		} finally {
			_log.println();
		}

	}

}
