/*
 * Stand-in for the z/OS record I/O package (com.ibm.recordio), which no registry serves.
 * Off z/OS there are no datasets: the dataset "//name" is the file "name", read as fixed-length
 * records of LRECL bytes, the record length of z/OS dump datasets. RandomAccessRecordFile is
 * left out on purpose, so callers that look for it take their plain-file path.
 */
package com.ibm.recordio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A record file named "//name".
 */
public class RecordFile {
	private static final int LRECL = 4160;
	private File file;
	private RandomAccessFile data;

	private RecordFile(String name) {
		file = new File(name.startsWith("//") ? name.substring(2) : name);
	}

	public static RecordFile getInstanceOf(String name) {
		return new RecordFile(name);
	}

	public boolean exists() {
		return file.exists();
	}

	/**
	 * This stub always gives 4160, whereas z/OS record I/O gives the dataset's own record length.
	 */
	public int getLrecl() {
		return LRECL;
	}

	public long getRecordCount() {
		return (file.length() + LRECL - 1) / LRECL;
	}

	/**
	 * Reads record n (counted from 0) into buf.
	 * @return the length of the record, or -1 past the last record
	 */
	public int read(long n, byte[] buf) throws IOException {
		if (data == null) {
			data = new RandomAccessFile(file, "r");
		}
		data.seek(n * LRECL);
		return data.read(buf, 0, LRECL);
	}

	public void close() throws IOException {
		if (data != null) {
			data.close();
		}
	}
}
