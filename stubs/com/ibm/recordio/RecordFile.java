/*
 * Stand-in for the z/OS record I/O package (com.ibm.recordio), which no registry serves.
 */
package com.ibm.recordio;

import java.io.File;

/**
 * A record file named "//name".
 */
public class RecordFile {
	private File file;

	private RecordFile(String name) {
		file = new File(name.startsWith("//") ? name.substring(2) : name);
	}

	public static RecordFile getInstanceOf(String name) {
		return new RecordFile(name);
	}

	public boolean exists() {
		return file.exists();
	}
}
