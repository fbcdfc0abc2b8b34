/*
 * Extends the generic console with the dump-analysis command set and help text, and holds the
 * loaded dump and its input path in static fields. The constructor registers the DumpBaseCmds
 * commands and makes this instance observe them, so their messages reach Console.update. Extra
 * command plug-ins join the same way through addInAdditionalCommands.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.Dump;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class DumpConsole extends Console {

	private static DumpConsole mySelf;
	protected static Dump theDump;
	protected static String inputFilePath ;
	private static PropertyResourceBundle helpData;
	private static long[] processIds = new long[1];

	public DumpConsole(String aTitle, boolean bStartMainLoop) {
		super(aTitle);
		mySelf = this;
		DumpBaseCmds baseCmds = new DumpBaseCmds();
		Command baseCommandSet[] = baseCmds.getCommandSet();
		// These are registered before mainLoop adds the base commands, and registerCommand keeps
		// the first command for each verb/noun pair, so a dump command wins over a base command
		// with the same pair.
		Console.registerCommandSet(baseCommandSet);
		baseCmds.addObserver(mySelf);
		
		try {
			helpData = (PropertyResourceBundle) ResourceBundle.getBundle("com.ibm.jvm.j9.dump.command.DumpBaseCommandsHelp");
		} catch (MissingResourceException e) {
		}
		if (helpData != null){
			Console.addHelp(DumpConsole.helpData);
		}

		
		if (bStartMainLoop == true){
			Console.mainLoop();
		}
	}
	
	
	public static void main(String[] args) {
		new DumpConsole("Dump Analysis",true);
	}
	
	
	public static void addInAdditionalCommands(Command[] extraCmds,
			CommandPlugin observer) {
		Console.registerCommandSet(extraCmds);
		// mySelf is set only by the constructor, so a DumpConsole must exist before this is
		// called.
		observer.addObserver(mySelf);
		
	}


	public static String getInputFilePath() {
		return inputFilePath;
	}


	public static void setInputFilePath(String path) {
		inputFilePath = path;
	}


	public static Dump getTheDump() {
		return theDump;
	}


	public static void setTheDump(Dump dump) {
		theDump = dump;
		// Also stores the dump name in the "dump" property, which getProperty(null) includes in
		// its listing.
		Console.setProperty("dump",dump.getDumpName());
		
	}

}
