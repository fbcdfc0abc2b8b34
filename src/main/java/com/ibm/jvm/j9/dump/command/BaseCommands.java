/*
 * Implements the console's built-in commands: quit, help, listing commands and synonyms, managing
 * output destinations, the work directory, verbose mode, generic properties, running command files
 * and loading more command plugins by class name. The constructor builds the verb/noun table that
 * getCommandSet hands to the console. The console then calls go with the command text. go parses
 * it with CommandDetails, decides whether "NOUN=" appears in the raw text, and dispatches on the
 * verb (and for output commands the noun) to private handlers. Handlers either return a message
 * string or send text to the observers; settings are kept through Console's static methods.
 */
package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutput;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleOutputToFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

public class BaseCommands extends CommandPlugin {
	private Observer observer;
	/**
	 * Same object as this; passed to every Command so the console routes these entries back to
	 * this plugin.
	 */
	private BaseCommands mySelf = this;
	private Command myCommands[];

	
	public BaseCommands() {
		// Must equal the number of entries filled in below, or the array gets a null slot or an
		// index error.
		int numCommands = 13;
		myCommands  = new Command[numCommands];
		myCommands[0] = new Command("quit", null, mySelf , false,false,false, "Terminates jdmpview session");
		myCommands[1] = new Command("help", "*", mySelf , false,false,false, "Provides generic and specific help");
		myCommands[2] = new Command("cmds", "*", mySelf , false,false,false, "Shows available commands");
		myCommands[3] = new Command("synonyms", "*", mySelf , false,false,false, "Shows substitutions and short forms for commands");
		myCommands[4] = new Command("set", "out", mySelf , false,false,false, "Sets the output destination (terminal or file)");
		myCommands[5] = new Command("add", "out", mySelf , false,false,false, "Appends additional output destination");
		myCommands[6] = new Command("rem", "out", mySelf , false,false,false, "Removes an output destination");
		myCommands[7] = new Command("dis", "out", mySelf , false,false,false, "Displays output destinations");
		myCommands[8] = new Command("set", "workdir", mySelf , false,false,false, "Defines a writeable location for work files");
		// Catch-all for any other "set" noun; goSet's last branch stores, removes or shows it as a
		// plain property.
		myCommands[9] = new Command("set", "*", mySelf, false,false,false, "Generic command - use \"help set\" for more details");	
		myCommands[10] = new Command("ex", "*", mySelf, false,false,false, "Execute commands from a file");
		myCommands[11] = new Command("set", "verbose", mySelf, false,false,false, "Sets verbose output mode");
		myCommands[12] = new Command("regcp", "*", mySelf, false,false,false, "Registers the commands of a command plugin class");

	}

	/**
	 * Keeps the observer (the console) so that plugins loaded by REGCP report to it too.
	 */
	public void addObserver(Observer o) {
		observer = o;
		super.addObserver(o);
	}

	/**
	 * Main method of CommandPlugin classes - IN: the input (valid command)
	 */
	
	public String go(String input, String origInput) {
		String retString = null;
		
		// The parsed equalFound is replaced below by a search of the raw text, so the "=" test
		// sees what the user typed.
		CommandDetails cd = new CommandDetails(input);
		if(origInput == null) {
			origInput = new String(input);
		}
		cd.equalFound = analyseOriginalInput(origInput, cd.getNoun());
		String verb = cd.getVerb();
		String noun= cd.getNoun();
		// Separate if statements rather than else-if. Each verb reaches one handler, except ADD,
		// REM and DIS, which act only with the noun OUT.
		if(verb.equals("SET")) {
			retString = goSet(noun, cd);
		}
		if(verb.equals("HELP")) {
			// "help set out" gives noun SET and rest "out", so the key becomes "OUT" and the topic
			// "SET_OUT". A rest that is a synonym key is first replaced by its target.
			String theRest = cd.getRest().toUpperCase().trim();
			if(!theRest.equals("")) {
				String key = cd.getRest().toUpperCase();
				String value = (String)Console.getCmdConversions().get(key);
				if(value != null) {
					key = value;
				}
				retString = doHelpCmd(noun+"_"+key);
			} else {
				// A bare "help" has a null noun, which doHelpCmd turns into the GENERAL topic.
				retString = doHelpCmd(noun);
			}
			
		}
		
		if (verb.equals("QUIT") || verb.equals("Q")) {
			retString = doQuitCmd();
		}
		
		if(verb.equals("REGCP")) {
			// Uses the noun in its original case, because class names are case-sensitive and the
			// parsed noun is uppercased.
			retString = doRegisterCommandPlugin(cd.getNounOriginal());
		}
		
		if(verb.equals("CMDS")) {
			// Listing and synonym output go to the observers, so retString stays null here.
			doListAvailableCommands();
		}
		if(verb.equals("SYNONYMS")) {
			doShowSynonyms();
		}
		
		if(verb.equals("ADD") && noun.equals("OUT")) {
			// true appends the destination; goSet passes false for "set out", which replaces the
			// destinations.
			retString = doSetOut(cd.getRest(),true);
		}
		
		if(verb.equals("REM") && noun.equals("OUT")) {
			retString = doRemOut(cd.getRest());
		}
		
		if(verb.equals("DIS") && noun.equals("OUT")) {
			retString = doDisOut();
		}
			
			
		if(verb.equals("EX")) {
			retString = doExecute(cd);
		}
		
		return retString;
	}
	

	
	public String cleanUp() {
		return null;
	}

	private  String goSet(String noun, CommandDetails cd) {
		String retString = null;
		String theRest = cd.getRest();
		
		if(noun == null || noun.equals("")) {
			retString = Console.getProperty(null);
		} else if(noun.equals("OUT")) {
			retString = doSetOut(theRest, false);
		} else if(noun.equals("IN")) {
			// currently not implemented
		} else if(noun.equals("WORKDIR")) {
			retString = doSetWorkdir(theRest, cd);
		} else if(noun.equals("VERBOSE")) {
			retString = doSetVerboseMode(theRest, cd);
		} else {   // just a simple set, try to save it
			// A value after the noun stores it. "noun=" with nothing after removes it. Otherwise
			// the current value is shown, or "<noun> is not set".
			if(theRest != null && !theRest.equals("")) {
				retString = Console.setProperty(noun, theRest);
			} else if(cd.equalFound && (theRest.equals("") || theRest == null)) {
				retString = Console.removeProperty(noun);
			} else {
				retString =Console.getProperty(noun);
				if(retString == null) {
					retString = noun + " is not set";
				}
			}
		}
		
		
		return retString;
	}
	
	public Command[] getCommandSet() {
		return myCommands;
	}
	
	private String doQuitCmd() {
		Console.quitConsole();
		return null;
	}
	
	private  String doExecute(CommandDetails cd) {
		String retString = null;
		// Rejoins the original-case noun with the rest so names containing spaces survive. "ex my
		// script.txt" gives "my script.txt", although runs of spaces become one.
		String filename = (cd.getNounOriginal() == null) ? "" : (cd.getNounOriginal() + " " + cd.getRest()).trim();
		if(filename.equals("")) {
			retString = "No filename specified";
		} else {
			// Make sure the file is readable and try to open it and process it line by line
			File file = new File(filename);
			if(file.isFile() && file.exists() && file.canRead()) {
				BufferedReader br = null;
				try {
					int linecount = 0;
					notifyObservers("Starting execution of \"" + filename + "\"\n");
					br = new BufferedReader(new FileReader(file));
					String line = br.readLine();
					// Lines starting with "#" are skipped and lines starting with "!" are echoed.
					// Every other line is run through the console, as if typed, and counted.
					while(line != null) {
						if(line.startsWith("#")) {
							// do nothing, its a comment
						} else if(line.startsWith("!")) {
							notifyObservers(line);
						} else {
							notifyObservers("Attempting execution of: " + line);
							Console.handleInput(line,true);
							linecount = linecount + 1;
						}
						line = br.readLine();
					}
					// Only reached when the whole file was read; an exception during reading ends
					// the run with an error message instead of this summary.
					notifyObservers("\nEnding execution of \"" + filename + "\" (" + linecount + " command lines processed)\n");
				} catch (Exception e) {
					// An exception from any command or read stops the loop and is returned as a
					// message; the finally block still closes the reader, ignoring close errors.
					retString = "Execution of \"" + filename + "\" stopped: " + e;
				} finally {
					try {
						if(br != null) {
							br.close();
						}
					} catch (IOException e) {
					}
				}
			} else {
				retString = "File \"" + filename + "\" not found , not readable, or directory";
			}
		}
		return retString;
	}
	
	/**
	 * Always returns null; the help text reaches the user only through the observers.
	 */
	private  String doHelpCmd(String name) {
		String retString = null;
		String helpString = null;
		
		if(name == null) {
			helpString = Console.getHelp("GENERAL");
			notifyObservers(helpString);
		} else {
			helpString = Console.getHelp(name);
			notifyObservers(helpString);
		}
	
		return retString;
	}
	
	private String doListAvailableCommands() {
		StringBuffer sb = new StringBuffer();
		notifyObservers("Known Commands\n==============\n");
		// Lists every command the console has registered, not only this plugin's. Each line is
		// Command.toString, "VERB NOUN  (description)".
		Vector list = Console.getCommandList();
		for(int i = 0; i<list.size(); i++) {
			Command cmd = (Command)list.get(i);
			sb.append(cmd.toString() + "\n");
		}
		sb.append("\n\n\t\"help command\" shows details of each command");
		sb.append("\n\n\tNote: some supported commands may not be shown in the above\n\t");
		sb.append("list as they only become available after successful issuance\n\t");
		sb.append("of other commands (such as \"set dump\" or \"dis os\")");
		// Passes the StringBuffer itself to the observers, not a String.
		notifyObservers(sb);

		
		
		return null;
	}
	
	
	
	private  String doRegisterCommandPlugin(String name) {
		notifyObservers("Registering " + name);
		// Loads the named class through the system class loader and creates it with its
		// no-argument constructor.
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		
		try {
			 Class c = cl.loadClass(name);
			 CommandPlugin cp = (CommandPlugin)c.newInstance();
			 // Gives the new plugin the console observer stored by addObserver, so its output
			 // reaches the same place as this plugin's.
			 cp.addObserver(observer);
			 Command commandSet[] =  cp.getCommandSet();

			Console.registerCommandSet(commandSet);
		} catch (ClassNotFoundException cnfe) {
			Console.reportError("doRegisterCommandPlugin caught exception", cnfe);
		 } catch (IllegalAccessException iae) {
			 Console.reportError("doRegisterCommandPlugin caught exception", iae);
		 } catch (InstantiationException ine) {
			 Console.reportError("doRegisterCommandPlugin caught exception", ine);
		 }
		 
		
		// Printed whether or not registration succeeded; failures are reported separately through
		// Console.reportError.
		notifyObservers("Finished registering ........");
		return null;
	}

	
	
	/**
	 * Display the command synonyms available to the user
	 */
	
	private void doShowSynonyms() {
		// Prints each synonym as "key ==> value", in the key set's iteration order.
		Set keys = Console.getCmdConversions().keySet();
		Iterator iter = keys.iterator();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			String value = (String)Console.getCmdConversions().get(key);
			notifyObservers(key + " ==> " + value);
		}
	}
	
	
	private String doSetWorkdir(String whatTo, CommandDetails cd) {
		String retString = null;
		// An empty value with "=" removes the setting. An empty value with no setting reports
		// that. An empty value otherwise shows the current directory.
		if(whatTo.equals("") && cd.equalFound) {
			Console.removeProperty("WORKDIR");
		} else if(whatTo.equals("") && Console.getProperty("WORKDIR") == null) {
			retString = "WORKDIR is not set";
		} else if(whatTo.equals("")) {
			notifyObservers(Console.getProperty("WORKDIR"));
		} else {
			File dir = new File(whatTo);
			if(dir.isDirectory()) {
				// ok, we have a directory but is it writeable?  Try to create a temp file in it
				// to make sure...
				try {
					// The directory is accepted only if a temporary file can be created in it; the
					// file is deleted at once.
					File tempFile = File.createTempFile("jformat", "tmp", dir);
					tempFile.delete();
					// success!
					
					// save the old setting
					String currentWorkdir;
					// Read before the new value is stored so the message can show "changed from
					// old to new".
					currentWorkdir = Console.getProperty("WORKDIR");
				
					// set the workdir and send a suitable message to user
					Console.setProperty("WORKDIR", whatTo);
					if(currentWorkdir == null) {
						notifyObservers("WORKDIR set to "+whatTo);
					} else {
						notifyObservers("WORKDIR changed from "+ currentWorkdir + " to "+ whatTo);
					}
				} catch (IOException e) {
					retString = "\"" + whatTo + "\" is not an existing valid directory or cannot be written to";
				}
			} else {
				retString = "\"" + whatTo + "\" is not an existing valid directory or cannot be written to";
			}

		}
		return retString;
	}// end doSetWorkdir
	
	private String doSetOut(String whereTo, boolean addIt) {
		String retString = null;
		// "*" means the terminal: with addIt it is appended, without it it replaces all
		// destinations. Command echo is switched off.
		if(whereTo.equals("*")) {
			if(addIt) {
				notifyObservers(" output being directed to console");
			} else {
				notifyObservers(" output being re-directed to console only");
			}
			Console.setOutput(new ConsoleOutput(), addIt);
			Console.setBCommandEcho(false);
			return retString;
		}

		// Text without the "FILE:" prefix is treated as a file name. "out.txt" becomes
		// "FILE:out.txt".
		if(!whereTo.toUpperCase().startsWith("FILE:")) {
			// it doesn't start with the prefix but is it a filename?
			File file = new File(whereTo);
			if(file != null) {
				// it is so amend the whereTo accordingly;
				whereTo =  "FILE:" + whereTo;
			}
		}
		
		if(whereTo.toUpperCase().startsWith("FILE:")) {
			if(addIt) {
				notifyObservers(" output being  directed to \"" + whereTo + "\"");
			} else {
				notifyObservers(" output being  re-directed to \"" + whereTo + "\" only" );
			}
			ConsoleOutputToFile cco = new ConsoleOutputToFile();

			// The output is installed and command echo switched on only if the file destination
			// initialises; otherwise a failure message is returned.
			if(cco.init(whereTo)) {
				Console.setOutput(cco, addIt);
				Console.setBCommandEcho(true);
			}  else {
				retString = " set output failure: is \"" + whereTo + "\" a valid location?";
			}
		} else {
			retString = " set output failure: \"" + whereTo + "\" not recognised as valid location";
		}
		return retString;
	} //end doSetOut
	
	/**
	 * Removes the destinations named whereTo ("*" or a file name, with or without "FILE:").
	 */
	private String doRemOut(String whereTo) {
		if(whereTo.toUpperCase().startsWith("FILE:")) {
			// 5 is the length of "FILE:". "file:out.txt" becomes "out.txt", the form removeOutput
			// is given.
			whereTo = whereTo.substring(5);
		}
		// A false result means nothing matched, and the failure message is returned instead.
		if(Console.removeOutput(whereTo)) {
			notifyObservers(" output to \"" + whereTo + "\" removed");
			// As for "set out *": no command echo once the console is the only destination.
			if(Console.getProperty("out").equals("*")) {
				Console.setBCommandEcho(false);
			}
			return null;
		}
		return " rem output failure: \"" + whereTo + "\" is not an output destination";
	}
	
	private String doSetVerboseMode(String whatTo, CommandDetails cd) {
		String retString = null;
		
		// An empty argument reports the current mode. ON and OFF match in any case, and other text
		// is reported as not recognised. The method always returns null.
		if(whatTo.equals("")) {
			boolean onOff = Console.getVerboseMode();
			if(onOff) {
				notifyObservers("VERBOSE mode is currently set to ON");
			} else {
				notifyObservers("VERBOSE mode is currently set to OFF");
			}
		} else if (whatTo.equalsIgnoreCase("ON") ) {
			Console.setVerboseMode(true);
			notifyObservers("VERBOSE mode set to ON");
		} else if (whatTo.equalsIgnoreCase("OFF")) {
			Console.setVerboseMode(false);
			notifyObservers("VERBOSE mode set to OFF");
		} else {
			notifyObservers("VERBOSE mode "+whatTo+" not recognised");
		}
		
		return retString;
	}
	
	private String doDisOut() {
		ConsoleOutput[] cco = Console.getOutput();
		// Numbers each destination from zero, e.g. "#0  " followed by its description.
		for(int i = 0 ; i<cco.length; i++) {
			notifyObservers("#" + i + "  " + cco[i].toString());
		}
		
		return null;
	}

	public String checkCommandValidity(Command cmd) {
		String retString = null;
		return retString;
	}
	

	
	/**
	 * Case-insensitive search anywhere in the raw text. For "set workdir=" and noun WORKDIR it
	 * finds "WORKDIR=" and returns true; a null noun gives false.
	 */
	private static boolean analyseOriginalInput(String origInput, String noun) {
		
		boolean bRet = false;
		if(noun != null) {
			String lookfor = noun.toUpperCase()+"=";
			if(-1 != origInput.toUpperCase().indexOf(lookfor)) {
				bRet = true;  // = was found straight after noun;
			}
		}
		return bRet;
	}


}
