package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * Reads what the trace formatter writes into the pipe and passes each line to the console
 * through the calling plugin. It signals through J9JVMBaseTraceCommands' wait flag: 1 once it
 * runs, and 3 once the flag is 2 (the formatter has finished) and the pipe is drained.
 */
public class J9TraceFormatterListener extends Thread {
	private PipedInputStream in;
	private J9JVMBaseCmds caller;

	/**
	 * @param in - the pipe the formatter writes to
	 * @param unused - not used
	 * @param caller - the plugin whose observers get the lines
	 */
	public J9TraceFormatterListener(PipedInputStream in, Object unused, J9JVMBaseCmds caller) {
		this.in = in;
		this.caller = caller;
		// A daemon thread, so a listener still polling does not keep the JVM from exiting.
		setDaemon(true);
	}

	/**
	 * Polls the pipe rather than blocking on it, so it sees the end of formatting.
	 */
	public void run() {
		StringBuffer line = new StringBuffer();
		// Flag 1 marks the listener as running before any byte is read.
		J9JVMBaseTraceCommands.setWaitFlag(1);
		try {
			while (true) {
				// The flag is read before the pipe, so nothing written before it became 2 is lost.
				boolean finished = J9JVMBaseTraceCommands.getWaitFlag() >= 2;
				// Uses available() rather than a blocking read, so an empty pipe lets the loop
				// check the flag and stop.
				if (in.available() > 0) {
					int c = in.read();
					// Lines end at '\n'. '\r' is dropped, so CRLF output gives the same lines.
					if (c == '\n') {
						caller.notifyObservers(line.toString());
						line.setLength(0);
					} else if (c != '\r') {
						// Each byte becomes one char, so bytes above 0x7F are not decoded as
						// multi-byte characters.
						line.append((char) c);
					}
				} else if (finished) {
					break;
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
		// A last line with no '\n' is still sent. This also runs when an IOException or an
		// interrupt ends the loop early.
		if (line.length() > 0) {
			caller.notifyObservers(line.toString());
		}
		// 3 is set only after the last line is sent, so whoever sees 3 has all the output.
		J9JVMBaseTraceCommands.setWaitFlag(3);
	}
}
