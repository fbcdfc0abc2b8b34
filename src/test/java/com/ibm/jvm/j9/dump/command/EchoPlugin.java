package com.ibm.jvm.j9.dump.command;

/**
 * A command plugin for "regcp": "echo <words>" sends the words to its observers and returns a
 * line of its own.
 */
public class EchoPlugin extends CommandPlugin {

	public String go(String input, String origInput) {
		// The observers receive this line, and the caller gets the separate return value.
		notifyObservers("echoed: " + new CommandDetails(input).getNounOriginal());
		return "echo done";
	}

	public Command[] getCommandSet() {
		return new Command[] {new Command("echo", "*", this, false, false, false, "Echoes a word")};
	}

	public String cleanUp() {
		return null;
	}
}
