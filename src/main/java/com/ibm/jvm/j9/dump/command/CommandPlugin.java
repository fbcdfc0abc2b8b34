package com.ibm.jvm.j9.dump.command;

import java.util.Observable;

/**
 * Base of every set of console commands. The console registers the commands that
 * getCommandSet() returns, passes each matching input line to go(), and observes the plugin
 * for the output that it sends through notifyObservers.
 */
public abstract class CommandPlugin extends Observable {

	/**
	 * Runs one command line that the console matched to this plugin.
	 * @param input - the input with '=' replaced by spaces
	 * @param origInput - the line as typed, or null when the console issues the command itself
	 * @return text for the console to print, or null
	 */
	public abstract String go(String input, String origInput);

	/**
	 * @return the commands this plugin handles
	 */
	public abstract Command[] getCommandSet();

	/**
	 * Called when the console quits.
	 * @return a message for the user, or null
	 */
	public abstract String cleanUp();

	/**
	 * Checks that the steps a command needs have been run.
	 * @return null when the command may run, else the message to show instead
	 */
	public String checkCommandValidity(Command cmd) {
		// By default every command may run at any time; a plugin whose commands need earlier steps
		// overrides this.
		return null;
	}

	/**
	 * Marks the plugin changed first, so every message reaches the observers.
	 */
	public void notifyObservers(Object arg) {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag again, so it must be set before each message.
		setChanged();
		super.notifyObservers(arg);
	}
}
