package com.ibm.jvm.j9.dump.command.trace;

import java.io.IOException;

/**
 * Writes a trace file header at the start of an extracted trace file when the dump holds none.
 */
public class TraceFileHeaderWriter {
	private String traceFileName;

	public TraceFileHeaderWriter(String traceFileName) {
		this.traceFileName = traceFileName;
	}

	public void createAndWriteTraceFileHeader() throws IOException {
	}
}
