/*
 * Stand-in for the JVM trace formatter (com.ibm.jvm.format.TraceFormat), which no registry serves.
 */
package com.ibm.jvm.format;

import java.io.PrintStream;

/**
 * Formats a trace file; all its work is done in the constructor.
 */
public class TraceFormat {
	public TraceFormat(PrintStream out, String[] args) {
	}
}
