package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.BaseCommands;
import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The console class allows commands to be registered,
 * to set up a space for user input and to handle the output back to the user.
 *
 */
public class Console implements Observer {
	/**
	 * All console state is static, so a second Console replaces the title, observer target,
	 * commands and outputs of the first rather than running alongside it.
	 */
	private static boolean verboseMode = false;
	private static Console mySelf;
	private static int mode = 0;
	private static ConsoleOutput[] output;
	private static ConsoleInput input;
	/**
	 * Order matters: registerCommand refuses a verb/noun pair already present, and lookups return
	 * the first match, so the earliest registration wins.
	 */
	private static Vector commandList = new Vector();
	private static String title = "Generic";
	
	protected static HashMap cmdConversions = new HashMap();
	
	private static boolean bTerminate = false; 
	private static boolean bCommandEcho = false ;
	private static boolean bStripdown = true;
	
	private static Vector errors = new Vector();

	private static Properties setProperties;
	private static ArrayList help;
	private static PropertyResourceBundle helpData;
	private static CommandPlugin cp;
	private static Method argsProcessorMethod;

	
	/**
	 * Creates a plugable console, output and input are probably best
	 * configured in subclasses
	 * @param aTitle
	 */
	public Console(String aTitle) {
		title = aTitle;
		mySelf = this;
		
		try {
			// A missing bundle is ignored; getHelp then relies on some other bundle having been
			// added through addHelp.
			helpData = (PropertyResourceBundle) ResourceBundle.getBundle("com.ibm.jvm.j9.dump.command.CommandHelp");
		} catch (java.util.MissingResourceException e) {
		}
		if (helpData != null){
			Console.addHelp(Console.helpData);
		}
	}

	/**
	 * Method to allow Console objects to be started from main.
	 * runs mainLoop
	 * @param args
	 */
	public static void main(String[] args) {
		new Console("Generic");
		Console.mainLoop();
		
	}

	/**
	 * Set up some basic stuff - base commands and do the actual looping
	 */
	public static void mainLoop() {
		// This runs before input is read, and its put calls overwrite any addCmdConversion entry
		// with the same key made before mainLoop.
		Console.commandPreProcessorInit();
		// Defaults are installed only when mode is 0. The replace path of setOutput closes every
		// earlier output not named "*".
		if (mode == 0) { /* initialise default input and output
						sources if they have not been set up */
			
			Console.setOutput(new ConsoleOutput(), false);
			input = new ConsoleInput();
		}
		
		// These are registered after commands added in constructors (for example DumpConsole's),
		// so on a verb/noun clash the earlier command is kept.
		CommandPlugin baseCommands = new BaseCommands();
		Command[] baseCommandSet = baseCommands.getCommandSet();
		Console.registerCommandSet(baseCommandSet);
		baseCommands.addObserver(mySelf);
		Console.doOutput( "jdmpview "+ title);
		if (argsProcessorMethod !=null){
			try {
				// Expects a static method with no arguments. Reflection failures are ignored, and
				// an exception thrown by the method is printed, so the loop starts either way.
				argsProcessorMethod.invoke(null,null);
			} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
				// it wasnt to be
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		Console.doOutput("\nReady....('h' shows help, 'cmds' shows available commands)");

		// Only quitConsole ends the loop; handleInput for that last command does the cleanup and
		// says goodbye.
		while (!bTerminate) {
			String in = input.getInput();
			Console.handleInput(in, true);
		}
		
	}

	
	/**
	 * Console method exposed so it can be sent arbitary commands
	 * @param in - the command
	 * @param bDoReady - reply with general ready or not?
	 */
	public static void handleInput(String in, boolean bDoReady){
		// The original text keeps its case and '=' characters and is passed to the command as well
		// as the processed form.
		String originalIn = in;
		if (bStripdown == true){
			in = Console.stripDown(in);
		}
		if (bCommandEcho == true){
			Console.doOutput(in+"\n");
		}
		// Matching uses upper-cased text, so via this path only commands registered with
		// upper-case verb and noun can be found.
		int pos =  Console.findVerbNounCombo(in.toUpperCase());
		if ( -1 == pos){
			{Console.doOutput("\" " + in + " \" not recognised as a valid command.");}
		}
		
		String returnFromCommand = null;
		if (-1 != pos) {
			try {
				returnFromCommand = Console.doCommand(pos,in,originalIn);	
			} catch (Exception e) {
				Console.reportError(" Unexpected/unhandled error in the code involved processing \""+ in +"\"",e);
			}
			
			if (returnFromCommand != null){
				Console.doOutput(returnFromCommand);
			}
			
			
		}
		
		// Errors are listed and cleared only in verbose mode; otherwise they keep accumulating
		// across commands.
		if ((verboseMode == true) && (errors.size() > 0)){
			Console.doOutput("\n\t!!! "+errors.size()+" error(s) were detected whilst processing one or more commands");
			Console.doOutput("\n\tThese errors may require further investigation, XML errors (in particular) may be due to problems");
			Console.doOutput("\tencountered during jextract processing and flagged within the output xml using <error> elements");
			Console.doOutput("\tThe errors are: \n");
			for (int i = 0; i < errors.size(); i++) {
				Console.doOutput("#"+(i+1)+": "+ errors.get(i));
			}
			errors.clear();
		}
		
		// Example prompt with both properties set: "Ready  asid:1 proc:2 ....". The two spaces
		// come from the leading space in apInfo.
		if ((bTerminate == false) && (bDoReady == true)){
			String currentAsid = Console.getProperty("ASID");
			String currentProc = Console.getProperty("Proc");
			String apInfo= " ";
			if (currentAsid != null){
				apInfo = apInfo + " asid:"+currentAsid;
			}
			if (currentProc != null){
				apInfo = apInfo + " proc:"+currentProc;
			}
			
			Console.doOutput("\nReady"+apInfo+" ....");	
		} else if (bTerminate == true) {
			// Both plugins get cleanUp, but only the DumpBaseCmds result is treated as the
			// temporary files location.
			cp = new J9JVMBaseCmds();
			cp.cleanUp();
			cp = new DumpBaseCmds();
			String whereTemps = cp.cleanUp();
			if (whereTemps != null){
				File f = new File(whereTemps);
				if (f.exists()){
					Console.doOutput("Jdmpview was passed a .zip file on initialization or with the SET DUMP command \nit may be necessary to manually delete the temporary files that have been created.\nThese files can be found at: \n"+whereTemps);
				}
			}			
			Console.doOutput("\nQuitting - bye");
		}
	
	}
	
	
	
	
	
	/*
	 * The Commands as used in a plugable Console environment......
	 * 
	 */
	
	/**
	 * Register a single command with the Console, commands must be registered
	 * before they can be processed.
	 * @param c - the command to be registered as a Command (from commands CommandPackage)
	 * @return boolean as to whether or not the command was registered
	 */
	public static boolean registerCommand(Command c) {
		boolean bRet = false;
		// Duplicates are detected by exact verb and noun; the call returns false and the first
		// command stays.
		int pos = Console.findInCommandList(c.getVerb(), c.getNoun());
		if (-1 == pos) {
			commandList.add(c);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Register a set of commands with the Console, commands must be 
	 * registered before they can be processed
	 * @param commandSet - array of Command objects as defined in the 
	 * commands CommandPackage
	 */
	public static void registerCommandSet(Command commandSet[]) {
		// Null entries in the set are skipped.
		for (int i = 0; i < commandSet.length; i++) {
			if (commandSet[i] != null) {
				Console.registerCommand(commandSet[i]);
			}
		}
	}

	/**
	 * update method - this is an observer pattern, the console is an
	 * observer of the plugins for information
	 * @param obj - should be the datasource
	 * @param data - data to be output
	 */
	public void update(Observable obj, Object data) {
		// Messages marked verboseOnly are dropped unless verbose mode is on; other ConsoleMsg
		// objects print via toString.
		if (data instanceof ConsoleMsg) {
			ConsoleMsg msg = (ConsoleMsg) data;
			if (msg.verboseOnly && (verboseMode == false)) {
				return;
			}
		}
		// we should not be here unless we should be outputting...

		if (data instanceof Vector) {
			// we have a list , let it advertize itself
			Vector v = (Vector) data; // cast it
			// Nested Vectors are flattened one level only; anything deeper is printed with its own
			// toString.
			for (int i = 0; i < v.size(); i++) {
				Object o = v.get(i);
				if (o instanceof Vector) {
					Vector v1 = (Vector) o;
					for (int j = 0; j < v1.size(); j++) {
						Object o1 = v1.get(j);
						Console.doOutput(o1.toString());
					}
				} else {
					Console.doOutput(o.toString());
				}
			}
		} else {
			Console.doOutput(data.toString());
		}
		return;
	}

	

	/**
	 * Method to carry out command processing - will return any output that needs
	 * to be sent back to the user as a String value (appropriate for single thread)
	 * or null if no immediate output is required
	 * @param pos - where command was found
	 * @param input - command input
	 * @return - return string or null 
	 */
	public static String doCommand(int pos, String input, String origInput) {

		String retString = null;
		Command c = (Command) commandList.elementAt(pos);
		CommandPlugin cp = c.getCommandObject();

		// A non-null message from the validity check is returned in place of running the command.
		retString = cp.checkCommandValidity(c);

		if (retString == null) {
			retString = cp.go(input,origInput);
		}
		return retString;

	}
	
	
	
	/**
	 * find a command in the command list using the verb and noun
	 * values provided
	 * @param verb - verb
	 * @param noun - qualifier
	 * @return the position in the list of candidate matches, -1 if no match found
	 */
	private static int findInCommandList(String verb, String noun) {
		/*this method checks for all commands maching the verb and noun that 
		 * have been registered with the console, unlike find verb noun combo
		 * this does not convert the request through aliases/synonyms/abbreviations
		 */
		
		int foundIt = -1;
		// The search stops at the first match. A noun of "*" also matches a command registered
		// with an empty noun.
		for (int i = 0; (-1 == foundIt) && (i < commandList.size()); i++) {
			Command existingCmd = (Command) commandList.get(i);
			if (existingCmd.getNoun().equals(noun)
					&& existingCmd.getVerb().equals(verb)) {
				// found a verb noun match
				foundIt = i;
			}
			if (noun.equals("*")) {
				// check for a null noun as well since it is defaulted to "*"
				// if it is not supplied originally

				if (existingCmd.getNoun().equals("")
						&& existingCmd.getVerb().equals(verb)) {
					// found a verb noun match
					foundIt = i;
				}
			}
		}
		return foundIt;

	}
	
	/**
	 * This looks for a registered verb/noun combo
	 * @param input
	 * @return pos in list where a match occurs (-1 if no match)
	 */
	
	public static int findVerbNounCombo(String input) {
		//finds the the command in the commandList, this should look for pairs
		
		int pos = -1;
		String verb = null;
		// With one token the noun stays "*", so it matches commands registered with noun "*" or
		// "".
		String noun = "*";
		String realVerb = null;
		String realNoun = null;

		StringTokenizer st = new StringTokenizer(input);

		if (st.countTokens() > 0) {
			// check and put verb at start
			verb = st.nextToken();
			if (st.countTokens() > 0) {
				// now check if there are more values
				noun = st.nextToken();
			}
			
			realVerb = Console.commandPreProcessor(verb);
			// The noun also goes through the aliases, so "D M" is looked up as DIS/MEM.
			realNoun = Console.commandPreProcessor(noun);
							
			pos = Console.findInCommandList( realVerb, realNoun );
		
		}

		if (-1 == pos) { // not found

			if (!noun.equals("*")) {
				// the noun was an abitrary value, reset it and look again
				noun = "*";				
				pos = Console.findInCommandList( realVerb, noun );
			}
		}
		return pos;
	}

	/**
	 * returns the list of (real name verb/noun) commands in for use externally  
	 * @return the vector containing the Command objects
	 */
	public static Vector getCommandList() {
		return commandList;
	}
	
	
	
	/*
	 *  Base Console operational methods
	 *  Command (or string) presentation
	 *  outputs
	 */
	
	/**
	 * pre processor for a command input set - checks synonym values, "real"
	 * values are returned as provided
	 * @param input a single command token 
	 * @return - the real command value
	 */
	public static String commandPreProcessor(String input) {
		// check for aliases
		String retString = input;
		// Lookup uses the upper-cased token, so only upper-case alias keys can ever match.
		Object o = cmdConversions.get(input.toUpperCase());
		if (o != null) {
			retString = (String) o;
		}

		return retString;
	}
	
	private static void commandPreProcessorInit(){
		//Q as QUIT
		cmdConversions.put("Q","QUIT");
		//? HELP
		cmdConversions.put("?", "HELP");
		//H HELP		
		cmdConversions.put("H", "HELP");
		//D DIS (display)
		cmdConversions.put("D","DIS");
		cmdConversions.put("DISPLAY","DIS");
		//M MEM
		cmdConversions.put("M","MEM");
		cmdConversions.put("MEMORY","MEM");
		//EXIT QUIT
		cmdConversions.put("EXIT","QUIT");
		cmdConversions.put("END","QUIT");
		//S SET
		cmdConversions.put("S","SET");
		//T THREAD
		cmdConversions.put("T","THREAD");
		//MD METADATA
		cmdConversions.put("MD","METADATA");
		//DU DUMP
		cmdConversions.put("DU","DUMP");
		//O OBJECT
		cmdConversions.put("O","OBJECT");
		//C CLASS
		cmdConversions.put("C","CLASS");
		cmdConversions.put("CL","CLASS");
		//SYN SYNONYMS
		cmdConversions.put("SYN","SYNONYMS");
		//OUTPUT OUT
		cmdConversions.put("OUTPUT","OUT");
		//INPUT IN
		cmdConversions.put("INPUT","IN");
		//A ADD
		cmdConversions.put("A","ADD");
		//SYSTEM SYS
		cmdConversions.put("SYSTEM","SYS");
		//OBJ OBJECT
		cmdConversions.put("OBJ","OBJECT");
		//FP FINDPTR
		cmdConversions.put("FP","FINDPTR");
		cmdConversions.put("FINDP","FINDPTR");
		//FN FINDNEXT
		cmdConversions.put("FN","FINDNEXT");
		//P PTR
		cmdConversions.put("P","PTR");
		//I INT
		cmdConversions.put("I","INT");
		//L LONG
		cmdConversions.put("L","LONG");
		//W WHATIS
		cmdConversions.put("W","WHATIS");
		//EX EXECUTE
		cmdConversions.put("EXEC","EX");
		cmdConversions.put("EXECUTE","EX");
	}
	
	/**
	 * Allows the inheriting DumpConsole to change the preprocessor mappings
	 * @param key - the command synonym to detect
	 * @param value - the real value to use
	 */
	public void addCmdConversion(String key, String value){
		
		// The key is stored as given; a lower-case key is never found, because commandPreProcessor
		// looks up upper case.
		cmdConversions.put(key, value);
	}
	
	public static void quitConsole() {
		bTerminate = true;
	}

	/*
	 * output management
	 */
	
	/**
	 * gets the output object(s) in use
	 * @return the ConsoleOutput array set
	 */
	public static ConsoleOutput[] getOutput() {
		return output;
	}

	/**
	 * set the output objects to be used, you can use a
	 * separate thread/special output method for performing the 
	 * actual output if required to do so
	 * @param output - set the selected output source
	 * @param addIn
	 */
	public static void setOutput(ConsoleOutput output, boolean addIn) {
		
		// On the first call the output is stored as given, and "out" is recorded as "*" whatever
		// its name.
		if (Console.output != null) {
			/*
			 * request to change output source
			 */
			
			
			if (addIn){	
				/*
				 * add a new source to the list
				 */

				ConsoleOutput[] newOutput = new ConsoleOutput[Console.output.length + 1];
				// "out" lists every name joined by " + ", for example "* + trace.txt".
				String outputString = "";
				for (int i = 0; i < Console.output.length; i++) {
					newOutput[i] = Console.output[i];
					outputString = outputString + newOutput[i].getName();
					outputString = outputString + " + ";
				}
				newOutput[newOutput.length - 1] = output;
				outputString = outputString
						+ newOutput[newOutput.length - 1].getName();
				Console.output = newOutput;
				Console.setProperty("out", outputString);
				
			} else {
				/*
				 * replace current output transients with new set
				 */
				
				for (int i = 0; i < Console.output.length; i++) {
					String name = Console.output[i].getName();
					// Outputs named "*" are never closed, so the default System.out output
					// survives replacement.
					if (! name.equals("*")){
						Console.output[i].close();
					}
				}
				Console.output = new ConsoleOutput[1];
				if (output == null) {
					Console.output[0] = new ConsoleOutput();
				} else {
					Console.output[0] = output;
				}
				Console.setProperty("out", Console.output[0].getName());
			}

		} else {
			Console.output = new ConsoleOutput[1];
			Console.output[0] = output;
			Console.setProperty("out","*");
		}
		
	}

	/**
	 * removes (and closes) every output object with the given name; when none
	 * is left the output goes back to System.out
	 * @param name - "*" or the name of a file output
	 * @return whether any output was removed
	 */
	public static boolean removeOutput(String name) {
		Vector kept = new Vector();
		String outputString = "";
		for (int i = 0; i < Console.output.length; i++) {
			if (Console.output[i].getName().equals(name)) {
				Console.output[i].close();
			} else {
				outputString = outputString + (kept.isEmpty() ? "" : " + ") + Console.output[i].getName();
				kept.add(Console.output[i]);
			}
		}
		if (kept.size() == Console.output.length) {
			return false;
		}
		Console.output = (ConsoleOutput[]) kept.toArray(new ConsoleOutput[kept.size()]);
		Console.setProperty("out", outputString);
		if (kept.isEmpty()) {
			Console.setOutput(new ConsoleOutput(), false);
		}
		return true;
	}

	
	/**
	 * Allows control of option to echo input commands (useful
	 * when outputting to cmd files to record compound commands performed)
	 * @param b - boolean set true to enable
	 */
	public static void setBCommandEcho(boolean b) {
		Console.bCommandEcho = b;
	}

	
	public static boolean isBCommandEcho() {
		return bCommandEcho;
	}

	/**
	 * do output writes the output to all of the output objects
	 * 
	 * @param o - the object to output (used to toString())
	 */

	protected static void doOutput(Object o) {
		// Before any output is set, text goes to System.err.
		if (Console.output != null) {		
			
			for (int i = 0; i < Console.output.length; i++) {
				Console.output[i].doOutput(o);
			}
		} else {
			System.err.println(o.toString());
		}
	}

	
	
	
	
	
	
	/* 
	 * access to input
	 * misc operations on input
	 */
	/**
	 * Strip all = characters from input, replacing them with space characters
	 * @param s 
	 * @return stripped down value
	 */
	private static String stripDown(String s) {
		String retString = s;
		// Example: "SET DUMP=core.dmp" becomes "SET DUMP core.dmp", so '=' separates tokens.
		if (-1 != retString.indexOf('=')) {
			retString = retString.replace('=', ' ');
		}
		
		
		return retString;
	}

	/* 
	 * access to errors
	 */

	public static Vector getErrors() {
		return errors;
	}

	public static void addError(Object x) {
		errors.add(x);
	}
	
	
	
	
	
	
	
	
	
	
	/*
	 * properties
	 */
	
	
	/**
	 * allows for properties to be set internally by the Console implementation
	 * @param key - name of property to set
	 * @param value - value to set up
	 * @return a string message to user showing what is set
	 */
	public static String setProperty(String key, String value) {
		String retString = null;
		if (setProperties == null) {
			setProperties = new Properties();
		}
		
		// The message reports the previous value; the stored result is the same as a plain put.
		if ( setProperties.containsKey(key)){
				String oldValue = setProperties.getProperty(key);
				setProperties.remove(key);
				setProperties.put(key, value);
				retString = "\n "+key+" successfully changed from \"" + oldValue + "\"";
		} else {
			setProperties.put(key, value);
			retString = "\n "+key+" successfully set";
		}
		
		return retString;		
	}
	
	/**
	 * allows for properties to be removed internally by the Console implementation
	 * @param key - name of property to remove
	 * @return always null
	 */
	public static String removeProperty(String key) {
		String retString = "\n "+key+" successfuly removed";
		if (setProperties == null) {
			setProperties = new Properties();
		}
		if ( setProperties.containsKey(key)){
				setProperties.remove(key);				
		} else {
			retString = "\n "+key+" not found";
		}
		// The removed/not-found message is discarded; this method always returns null.
		retString = null;
		return retString;		

	}
	
	
	/**
	 * allows for properties to be read internally by the Console implementation
	 * @param key - name of property to query
	 * @return value associated with the named property
	 */
	public static String getProperty(String key) {
		String retString = null;
		if (setProperties == null) {
			setProperties = new Properties();
		}
		 // A null key returns every property as "\nkey : value" lines in hash order rather than a
		 // single value.
		 if (key == null){
			 /*
			  * return entire properties list
			  */
			 Set s = setProperties.keySet();
			 StringBuffer sb = new StringBuffer();
			 
			 Iterator iter = s.iterator();
			 while (iter.hasNext()){
				 String aKey = (String)iter.next();
				 String itsValue = (String)setProperties.get(aKey);
				 sb.append("\n"+aKey + " : " + itsValue);
			 }
			 retString = sb.toString();
			 return retString;
		 }
		 retString = (String)setProperties.get(key);
		return retString;
	}

	/**
	 * error reporting
	 */
	public static void reportError(String error, Exception e)
	{
		// Outside verbose mode the report is dropped entirely and is not added to the error list.
		if (!verboseMode){
			return; // if not in verbose mode don't report errors
		}
		Console.doOutput("\n*** Error Message: "+error+"\n");
		if (e != null){
			Console.doOutput("\n\tException attached to error:\n");
			if (e.getMessage() != null) {
				Console.doOutput(e.getMessage());
			}
			// For reflective calls the wrapped exception is reported instead of the wrapper.
			if (e instanceof java.lang.reflect.InvocationTargetException){
				java.lang.reflect.InvocationTargetException ite = (java.lang.reflect.InvocationTargetException)e;
				Throwable realEx = ite.getTargetException();
				doOutput("\t\tInvocationTargetException: really "+realEx.toString());

				Console.doOutput("\n\tStack trace:"); 
				realEx.fillInStackTrace();
				StackTraceElement[] ste = realEx.getStackTrace();
				for (int i=0;i<ste.length;i++){
					Console.doOutput("\t\t"+ste[i].toString());					
				}
			} else {
				Console.doOutput(e.getClass().getName());
				Console.doOutput("\n\tStack trace:"); 
				StackTraceElement ste[] = e.getStackTrace();
				for (int i=0;i<ste.length;i++){
						Console.doOutput("\t\t"+ste[i].toString());					
				}
			}
		}
	}
	
	
	
	/**
	 * set a static, argument-less method that the Console invokes
	 * in mainLoop before accepting input
	 */
	public void setArgsProcessorMethod(Method method) {
		// Assigns the static field, so the method applies to whichever console runs mainLoop.
		this.argsProcessorMethod = method;
	}

	public static HashMap getCmdConversions() {
		return cmdConversions;
	}
	
	public static void addHelp(PropertyResourceBundle helpData){
		if (help == null){
			help = new ArrayList();
		}
		help.add(helpData);
	}
	
	/**
	 * Bundles are searched in the order added, and the first one holding the key wins.
	 */
	public static String getHelp(String key){
		String retString = " No help found for \"" + key +"\"";
		boolean helpFound = false;
		Iterator iter = help.iterator();
		String helpString = null;
		while (iter.hasNext()&& ! helpFound){
			PropertyResourceBundle helpData = (PropertyResourceBundle)iter.next();
			helpString = null;
			try {
				helpString = helpData.getString(key);
			} catch (MissingResourceException mre){
				helpString = null;
			}
			
			if (helpString != null){
				retString = helpString;
				helpFound = true;
			}
		}
		return retString;
	}

	public static void setVerboseMode(boolean mode) {
		verboseMode = mode;
	}

	public static boolean getVerboseMode() {
		return verboseMode;
	}	

}
