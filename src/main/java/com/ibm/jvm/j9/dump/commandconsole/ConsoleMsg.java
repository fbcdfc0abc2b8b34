package com.ibm.jvm.j9.dump.commandconsole;

/**
 * A message for the console; one marked verboseOnly is shown only in verbose mode.
 */
public class ConsoleMsg {
	private String text;
	public boolean verboseOnly;

	public ConsoleMsg(String text, boolean verboseOnly) {
		this.text = text;
		this.verboseOnly = verboseOnly;
	}

	/**
	 * Only the text is shown; the console reads verboseOnly to decide whether to show it.
	 */
	public String toString() {
		return text;
	}
}
