package com.ibm.jvm.j9.dump.command;

/**
 * One verb/noun pair that a plugin handles. The three flags record which earlier steps (set dump,
 * metadata, dis os) the command depends on.
 */
public class Command {
	private String verb;
	private String noun;
	private CommandPlugin commandObject;
	private String shortDescription;
	private boolean setDumpRun = false;
	private boolean setMetadataRun = false; 	// has this command been run such that a meta data file is now set?
	private boolean disOsRun = false;    // has disOs been run such that heap walking is ok?
	
	/**
	 * Verb and noun are stored upper case; a null noun becomes "" so lookups and toString never
	 * see null.
	 */
	public Command(String v, String n, CommandPlugin o) {
		verb = v.toUpperCase();
		if(n != null) {
			noun = n.toUpperCase();
		} else {
			noun = "";
		}
		commandObject = o;
	}
	
	public Command(String v, String n, CommandPlugin o, boolean setDumpRun, boolean setMetadataRun, boolean disOsRun) {
		this(v, n, o,  setDumpRun, setMetadataRun, disOsRun, null);
	}
	
	public Command(String v, String n, CommandPlugin o, boolean setDumpRun, boolean setMetadataRun, boolean disOsRun, String sd) {
		verb = v.toUpperCase();
		if(n != null) {
			noun = n.toUpperCase();
		} else {
			noun = "";
		}
		commandObject = o;
		this.setDumpRun = setDumpRun;
		this.setMetadataRun = setMetadataRun;
		this.disOsRun = disOsRun;
		shortDescription = sd;
	}
	
	public CommandPlugin getCommandObject() {
		return commandObject;
	}

	public String getNoun() {
		return noun;
	}

	public String getVerb() {
		return verb;
	}
	/**
	 * For example "SET OUT  (Sets the output destination...)"; the text in brackets is added only
	 * when a description was given.
	 */
	public String toString() {
		String retString = verb + " " + noun;
		if(shortDescription != null) {
			retString = retString + "  (" + shortDescription + ")";
		}
		return retString;
		
	}

	/**
	 * @return Returns the disOsRun.
	 */
	public boolean isDisOsRun() {
		return disOsRun;
	}

	/**
	 * @return Returns the setDumpRun.
	 */
	public boolean isSetDumpRun() {
		return setDumpRun;
	}

	/**
	 * @return Returns the setMetadataRun.
	 */
	public boolean isSetMetadataRun() {
		return setMetadataRun;
	}



}
