/*
 * A command plugin for a dump-analysis console. At first it offers only "set dump". Once a dump
 * has been opened and parsed, it adds twenty more commands for memory display, searching, symbols,
 * threads and stacks. go() turns each typed command into a verb and noun and sends it to one
 * private handler. Most handlers report through notifyObservers and return only an error or a
 * short status. State is kept in static fields (the dump, the current thread and the zip
 * extraction folder) and in Console properties such as FINDNEXT, DISNEXTMEM and DISPREVMEM, which
 * later commands read back. cleanUp() closes the dump and removes the extracted zip files.
 */
package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleUtils;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.ZipHandler;
import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9AddressSpace;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Module;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;
import com.ibm.jvm.j9.dump.systemdump.NativeThreadContext;
import com.ibm.jvm.j9.dump.systemdump.Symbol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipException;

/**
 * One instance serves as the handler for every command it registers, so all command state lives
 * either in the static fields or in Console properties.
 */
public class DumpBaseCmds extends CommandPlugin {

	private Observer observer;
	/**
	 * Passed to each Command as the object whose go() runs it.
	 */
	private DumpBaseCmds mySelf = this;
	/**
	 * Returned by getCommandSet; it holds only the "set dump" command, so no other command can be
	 * reached before a dump is opened.
	 */
	private Command myCommands[];
	/**
	 * Registered with DumpConsole only after doSetDump has parsed a dump successfully.
	 */
	private Command commandsPostSetDump[];
	/**
	 * Shared by all instances. go() fills it lazily from DumpConsole, getTheDump exposes it, and
	 * cleanUp closes it.
	 */
	private static Dump theDump;
	/**
	 * The thread that "dis thread" and "dis ns" use when no argument is given. It is set by
	 * doSetThread or setCurrentThread.
	 */
	private static GenericThread currentThread;
	/**
	 * Kept so that cleanUp, or a later doSetDump, can close the zip file that was opened for
	 * extraction.
	 */
	private static ZipHandler zh;
	/**
	 * The temporary folder that holds the files extracted from a zipped dump. cleanUp deletes its
	 * files and then the folder itself.
	 */
	private static String zipDir;

	public DumpBaseCmds() {
		super();
		// Before a dump is set, only this single command is offered.
		int numCommands = 1;
		myCommands = new Command[numCommands];
		myCommands[0] = new Command("set", "dump", mySelf, false, false, false, "Identifies the dump to work with"); 
		// The array size must match the twenty entries, indexes 0 to 19, or
		// addInAdditionalCommands would receive a null slot or lose a command.
		commandsPostSetDump = new Command[20];
		commandsPostSetDump[0] = new Command("dis", "mmap", mySelf, true, false, false, "Displays the virtual address ranges within the dump"); 
		commandsPostSetDump[1] = new Command("dis", "mem", mySelf, true, false, false, "Formats and displays portions of memory");   
		commandsPostSetDump[2] = new Command("dis", "sys", mySelf, true, false, false, "Displays build and version info for the JVM");  
		commandsPostSetDump[3] = new Command("dis", "ptr", mySelf, true, false, false, "Displays the value at an address as a pointer");   
		commandsPostSetDump[4] = new Command("dis", "long", mySelf, true, false, false, "Displays the value at an address as a long (8 bytes)");
		commandsPostSetDump[5] = new Command("dis", "int", mySelf, true, false, false, "Displays the value at an address as an int (4 bytes)");
		// The "*" noun lets any word follow FIND. The word is the search term rather than a
		// sub-command.
		commandsPostSetDump[6] = new Command("find", "*", mySelf, true, false, false, "Find a string in memory");
		commandsPostSetDump[7] = new Command("findptr", "*", mySelf, true, false, false, "Find a pointer in memory");
		commandsPostSetDump[8] = new Command("findnext", "*", mySelf, true, false, false, "Repeat previous find command");
		commandsPostSetDump[9] = new Command("whatis", "*", mySelf, true, false, false, "Attempt to identify where an address ");
		// The "+" and "-" commands replay the DISNEXTMEM and DISPREVMEM properties that the last
		// "dis mem" saved.
		commandsPostSetDump[10] = new Command("+", "*", mySelf, true, false, false, "Scroll forwards through memory");
		commandsPostSetDump[11] = new Command("-", "*", mySelf, true, false, false, "Scroll backwards through memory");
		commandsPostSetDump[12] = new Command("set", "as", mySelf, true, false, false, "Set current AddressSpace");
		commandsPostSetDump[13] = new Command("set", "proc", mySelf, true, false, false, "Set current Process within AddressSpace");
		commandsPostSetDump[14] = new Command("dis", "proc", mySelf, true, false, false, "Display details on current process");
		commandsPostSetDump[15] = new Command("dis", "thread", mySelf, true, false, false, "Display thread details");
		commandsPostSetDump[16] = new Command("set", "thread", mySelf, true, false, false, "Set the current thread");
		commandsPostSetDump[17] = new Command("dis", "rs", mySelf, true, false, false, "Display raw stack for native threads");
		commandsPostSetDump[18] = new Command("dis", "sym", mySelf, true, false, false, "Display all known symbols");
		commandsPostSetDump[19] = new Command("dis", "ns", mySelf, true, false, false, "Display native stack for thread");
	}
	
	/**
	 * Verb and noun are compared in upper case, so CommandDetails must supply them upper-cased.
	 * FIND also receives origInput, because its search text must keep its case and its quotes.
	 */
	public String go(String input, String origInput) {
		String retString = null;
		CommandDetails cd = new CommandDetails(input);
		String verb = cd.getVerb(); 
		String noun = cd.getNoun(); 
		// The three SET commands are tested before the dump check, so "set dump" works while no
		// dump exists yet.
		if (    verb.equals("SET") && noun.equals("DUMP") )   					{ retString = doSetDump( cd.getRest() );   					}
		if(     verb.equals("SET") && noun.equals("AS") ) 						{ retString = doSetAS( cd.getRest() ); 						}
		if(     verb.equals("SET") && noun.equals("PROC") ) 					{ retString = doSetProc( cd.getRest() ); 						}
		// doSetDump stores the new dump only in DumpConsole, because its local variable hides this
		// field. The field is therefore copied across here, in the same call that set the dump.
		if ( theDump == null ) theDump = DumpConsole.getTheDump();
		if ( theDump != null ) {
			// The first matching branch wins. FIND, FINDNEXT, FINDPTR, WHATIS and +/- are tested
			// on the verb alone, because their noun is an argument.
			if ( verb.equals("DIS") && noun.equals("MMAP") )    					{ retString = doMemMap();			        }
			else if ( verb.equals("DIS") && noun.equals("MEM") ) 	            { retString = doDisplayMem(cd.getRest());	}
			else if ( verb.equals("DIS") && noun.equals("SYS") ) 	            { retString = doDisplaySys();	}
			else if ( verb.equals("DIS") && noun.equals("PROC") ) 	            { retString = doDisProc();	}
			else if ( verb.equals("DIS") && noun.equals("THREAD") ) 				{ retString = doDisplayThread( cd.getRest() ); }
			else if ( verb.equals("DIS") && noun.equals("NS") ) 				{ retString = doDisplayNativeStack( cd.getRest() ); }
			else if ( verb.equals("DIS") && noun.equals("RS") ) 				{ retString = doRawStack(); }
			else if ( verb.equals("DIS") && noun.equals("SYM") ) 				{ retString = doDisSym(); }
			else if ( verb.equals("SET") && noun.equals("THREAD") ) 				{ retString = doSetThread( cd.getRest() ); }
			else if ( verb.equals("FIND") )										{ retString = goFind( "FIND", noun, cd, origInput ); }
			else if ( verb.equals("FINDNEXT") )									{ retString = doFindNext(); }
			else if ( verb.equals("FINDPTR") )									{ retString = doFindPtr( noun, cd ); }
			else if (verb.equals("DIS") && ( noun.equals("PTR") || noun.equals("INT") || noun.equals("LONG")) )			{ retString = doDisplayPIL( cd.getRest(), noun ); }
			else if (verb.equals("WHATIS") )									{ retString = doWhatis( noun ); }
			else if ( verb.equals("+") || verb.equals("-") )					{ retString = doPlusMinus( verb ); }
		}
		// Null means either no command matched or the handler already printed its output through
		// the observers.
		return retString;
	}
	
	/**
	 * Returns null when the dump and all temporary files are gone. Otherwise it returns the folder
	 * path, so the caller can tell the user what was left behind.
	 */
	public String cleanUp() {
		if ( theDump != null ) {
			try {
				theDump.close();
			}
			catch ( IOException ioe ) {
				System.out.println("IOException when closing Dump file. /n"+ioe);
			}
		}
		//Delete the temp directory afterwards
		if (zh != null) {
			zh.close();
		}
		if (zipDir != null) {
			boolean bAllGone = true;
			File tempDir = new File (zipDir);
			// listFiles returns null if the path is not a directory or cannot be read. In that
			// case only the folder delete below is attempted.
			File[] filesToDelete = tempDir.listFiles();
			if (filesToDelete != null)
			{
				for (int i = 0, length = filesToDelete.length; i < length; i++)
				{
					bAllGone = bAllGone && filesToDelete[i].delete();
				}
			}
			bAllGone = bAllGone && tempDir.delete();
			if (bAllGone) {
				return null; //we have deleted all the temp files and directory so no errors
			}else {
				return zipDir;
			}
		}else{
			return null;
		}
	}
	/**
	 * Re-reads the raw input, with its case and quotes intact, to pull out the search term. For
	 * `find "a b",100,200` the text between the first and last double quote becomes the term "a
	 * b", and "100,200" becomes the rest.
	 */
	private String goFind( String verb, String noun, CommandDetails cd, String origInput ) {
		String retString = null;

		// Both spaces and commas separate tokens, so the second token is the start of the search
		// term, or its first quoted fragment.
		StringTokenizer st = new StringTokenizer(origInput," ,");
		String realNoun = null;
		if ( st.countTokens() > 1 ) {
			// skip verb
			st.nextToken();
			// store noun
			realNoun = st.nextToken();
		}
		// With no term at all, the FIND help text is returned instead of searching.
		if ( realNoun == null ) {
			retString = doFindHelp();
			return retString;
		}
		boolean quoted = false;
		// check for quoted string
		if ( realNoun.startsWith("\"") ) {
			int firstQuote = origInput.indexOf("\"");
			int lastQuote = origInput.lastIndexOf("\"");
			if ( lastQuote != firstQuote ) {
				quoted = true;
				int len = origInput.length();
				if ( len > lastQuote + 1 ) {
					// A comma must come straight after the closing quote for the text that follows
					// to count as parameters. The rest starts after that comma.
					if ( origInput.substring( lastQuote+1, lastQuote+2 ).equals(",") ) {
						realNoun = origInput.substring( firstQuote+1, lastQuote );
						cd.setRest( origInput.substring( lastQuote+2 ) );
					}
				}
				else if ( len == lastQuote + 1 ) {
					realNoun = origInput.substring( firstQuote+1, lastQuote );
					cd.setRest( null );
				}
			}
			//deal with case where single quote is entered - reinstate the "rest"
			//User error e.g  find "freed  <-- missing quote
			if(-1 == lastQuote || lastQuote == firstQuote){
				int commaPos = origInput.indexOf(",");
				if(-1 != commaPos){
					cd.setRest(origInput.substring(commaPos));
				}
			}
		}
		else {
			//if the noun isn't quoted (i.e string being searched for)
			//and the nextToken starts with comma it means that the string to search for 
			//is "", i.e. use defaults.
			//reinstate the rest...
			int commaPos = origInput.indexOf(",");
			if(-1 != commaPos){
				cd.setRest(origInput.substring(commaPos));
			}
		}
		// The quoted flag stops findInMemory from reading a quoted "0x..." as a hex byte pattern.
		retString = findInMemory(verb, realNoun, cd.getRest(), quoted);        
		return retString;
	}
	
    public Command[] getCommandSet() {
		return myCommands;
	}

	/**
	 * Does not switch address spaces. When the dump has one address space or fewer, it names the
	 * current one.
	 */
	private String doSetAS(String name) {
		String retString = "Not yet supported";
		if ( theDump.getAddressSpaceCount() <= 1 ) {
			retString = "Only 1 address space ("+theDump.getCurrentASName()+")";
		}
		return retString;
	}
	
	private String doSetProc(String name) {
		String retString = "Not yet supported";
		return retString;
	}

	/**
	 * Builds one report and sends it as a single notification. It covers architecture, JVM
	 * threads, command line, GPF details, environment variables and loaded modules. It always
	 * returns null.
	 */
	private String doDisProc() {
		String retString = null;
		StringBuffer sb = new StringBuffer();
		sb.append("\nProcess Information\n===================\n");
		sb.append("Architecture: ");
		// This reads the dump from DumpConsole, which hides the static field of the same name.
		Dump theDump = DumpConsole.getTheDump();
		if (theDump.is32bit()){
			sb.append("32bit - ");
		}else{
			sb.append("64bit - ");
		}
		if (theDump.isLittleEndian()) {
			sb.append("Little Endian\n");
		}else {
			sb.append("Big Endian\n");
		}
		J9Jvm jvm = theDump.getCurrentJvm();
		if ( jvm != null ) {
			// getThreads() is a Vector here, so the loop indexes it directly. Without a current
			// JVM a placeholder line is printed instead.
			for (int i = 0; i < jvm.getThreads().size(); i++) {
				GenericThread t = (GenericThread) jvm.getThreads().get(i);
				sb.append("\n Thread: " + t.getThreadId() + "   Thread name: " + t.getThreadName());
		    }
		}else {
			sb.append("\n No known java threads");
		}
		// The current address space index and process index choose the process whose command line
		// and modules are listed.
		int asIndex = theDump.getCurrentAS();
		J9AddressSpace as = theDump.getAddressSpace(asIndex);
		int procIndex = as.getCurrentProcess();
		J9Process proc = as.getProcess(procIndex);
		sb.append("\n\nCommandLine = "+proc.getCmdLine());
		
		//Extract the information from the genericsaxhandler
		if(GenericSaxHandler.getGpfSb() != null){
			sb.append("\n\nGPF details\n===============\n");
			sb.append(GenericSaxHandler.getGpfSb());
		}
		sb.append("\n\nEnvironment Variables\n=====================\n\n");
		Properties p = theDump.getEnvVars();
		if (p != null){
			// Properties keys come out in hash order, so the environment variables are not sorted.
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				sb.append("\t"+key + "="+p.get(key)+"\n");
			}
		}else {
			sb.append("  Data Unavailable\n");
		}
		
		sb.append("\n\nLoaded Information\n==================\n");
		J9Module[] loaded = proc.getLoadedInfo();
		if (loaded!=null){
			for (int i=0; i<loaded.length; i++){
				sb.append("\n\t"+loaded[i].getName());
				// For example, a module at 0x400000 with size 4096 prints as "at 0x400000
				// length=4096(0x1000)".
				sb.append("\n\t\t at 0x"+Long.toHexString(loaded[i].getStartAddress()));
				long size = loaded[i].getSize();
				sb.append("  length="+size+"(0x"+Long.toHexString(size)+")");
			}
		}else {
			sb.append("\n\nNO LOADED DATA AVAILABLE\n\n");
		}
		notifyObservers(sb.toString());
		return retString;
	}

	/**
	 * Opens a dump once. It extracts a zip if needed, checks the file's status, parses it and
	 * reports its format. It then registers the post-dump commands and runs "SET METADATA"
	 * automatically when a matching .xml file is found. Errors come back as the return value;
	 * progress goes to the observers.
	 */
	private String doSetDump(String name) {
		String retString = null;
		// This local variable hides the static field. go() copies the result into the field
		// afterwards.
		Dump theDump = DumpConsole.getTheDump();
		if ( theDump != null ) {
			return "Set dump has already been done";
		}
		try {
			if (zh != null) {
				zh.close();
			}
			//While help and errors may still refer to the original name (useful) save the full path name here
			//so that we can check against it using fully qualified names.
			DumpConsole.setInputFilePath(name);
			// Any name containing ".zip" (case-sensitive) is extracted first. From then on, the
			// primary file inside the archive is the dump that gets parsed.
			if (name.indexOf(".zip") >= 0) {
				File zipFile = new File(name);
				zh = new ZipHandler(zipFile, null, null);
				name = zh.openAndProcessZipFile(); //returns primary name inside zip file
				//save the temp directory name away, it will be deleted when we close in cleanUp
				zipDir = zh.getTempDirName();
				notifyObservers("\nCompressed files extracted into temporary folder at:  "+zipDir+"\n");
			}
			// The status bits are checked in order: supported, then exists, then readable. That
			// gives the most specific message about why the file was rejected.
			int stat = Dump.dumpStat(name);
			theDump = Dump.getDump(name); //still works with zips as name now the name inside them
			if ( (Dump.DUMP_SUPPORTED & stat) == 0 ) {
				if ( (Dump.FILE_EXISTS & stat) == 0 ) retString = "\""+name+"\" does not exist";
				else if ( (Dump.FILE_READABLE & stat) == 0 ) retString = "\""+name+"\" exists but is not readable";
				else retString = "\""+name+"\" exists and is readable, but is not recognised as a valid dump";
			}
			else if ( theDump == null ) {
				retString = "Dump exists, is readable and is supported, but cannot be parsed for reasons unknown.";
			}
			else {
				retString = "  Input file recognised as a ";
				if ( theDump.is32bit() ) retString += "32-bit ";
				else                     retString += "64-bit ";
				if ( theDump.isLittleEndian() ) retString += "little-endian ";
				else                            retString += "big-endian ";
				retString += theDump.getSystemTypeAsString(theDump.getSystemType())+" dump.";
				notifyObservers(retString);
				// The success message has already gone to the observers, so go() returns nothing
				// for this command.
				retString = null;
				// Storing the dump in DumpConsole lets later go() calls and checkCommandValidity
				// see that "set dump" has been done.
				DumpConsole.setTheDump( theDump );
				Vector loadedLibraries = Dump.findDebugFiles(null,theDump,false);
				if ( loadedLibraries == null || loadedLibraries.size() == 0 ) {
					notifyObservers(" Unable to establish loaded libraries.....");
				}
				// These commands are added only on a successful parse. Any later "set dump" is
				// refused at the top of this method, so they are registered at most once.
				DumpConsole.addInAdditionalCommands(commandsPostSetDump, this);
				// The metadata file is expected next to the dump, as the dump name plus ".xml".
				// For example, "core.dmp" leads to "core.dmp.xml".
				String xmlFileName = theDump.getDumpName()+".xml";
				File xmlFile = new File(xmlFileName);
				if ( xmlFile.exists() ) {
					String input = "SET METADATA "+xmlFileName;
					notifyObservers(" Issuing \""+input+"\"");
					// The command goes through the Console lookup as if it had been typed. A
					// result of -1 means no plugin has registered SET METADATA.
					int pos = Console.findVerbNounCombo(input);
					if ( -1 != pos ) {
						String out = Console.doCommand( pos, input, null );
						if ( out != null ) {
							notifyObservers("\n "+out);
						}
					}
					else {
						Console.reportError("Unable to find \"SET METADATA\" as a command", null);
					}
				}
				else {
					notifyObservers(" Unable to find \""+xmlFileName+"\" ..... set metadata will need to be entered manually");
				}
			}
		}
		catch ( FileNotFoundException e ) {
			// see if appending WORKDIR gets us there
			String workdir = Console.getProperty("WORKDIR");
			// Retries once with the WORKDIR property as a prefix. For example, with WORKDIR=/tmp,
			// "core.dmp" becomes "/tmp/core.dmp". The startsWith test stops a second retry, and
			// that second failure reports the file as not found.
			if ( workdir != null && !name.startsWith(workdir) ) {
				retString = doSetDump( workdir+File.separator+name );
			}
			else {
				retString = "File \""+name+"\" not found";  
			}
		} catch (ZipException ze) {
			// Zip and I/O failures are reported only through the observers. The return value stays
			// null.
			notifyObservers("Zip Exception when creating ZipHandler object."+ze);
		} catch (IOException ioe) {
			notifyObservers("IO Exception when creating ZipHandler object."+ioe);
		}
		return retString;
	}

	/**
	 * Re-runs the last successful search. It feeds the saved FINDNEXT parameters back through the
	 * console as a new FIND, which starts just past the previous hit.
	 */
	private String doFindNext() {
		String retString = null;
		String findnext = Console.getProperty("FINDNEXT");
		if ( findnext == null ) {
			retString = "No previous find has been done";
		}
		else {
			notifyObservers( "issuing FIND "+findnext);
			Console.handleInput( "FIND "+findnext, false );
		}
		return retString;
	}

	/**
	 * Turns a hex pointer into the byte pattern it has in memory. The value is checked,
	 * zero-padded to the pointer width and byte-reversed for little-endian dumps. For example, on
	 * a 32-bit little-endian dump "0x1234" becomes "00001234", then "0x34120000", matching the
	 * bytes 34 12 00 00.
	 */
	private String doFindPtr( String noun, CommandDetails cd ) {
		String retString = null;
		if ( noun == null ) {
			notifyObservers("No parameter specified - ");
			String helpString = Console.getHelp("FINDPTR");
			notifyObservers(helpString);
			return retString;
		}
		// if noun is pre-fixed with 0x, strip it
		String trueNoun = DumpUtils.stripOff0x(noun);
		boolean bInError = false;
		int i;
		// The loop does not stop at the first bad character, but a single bad character is enough
		// to reject the input.
		for ( i=0; i<trueNoun.length(); i++ ) {
			int digit = ConsoleUtils.hexValue( trueNoun.charAt(i) );
			if ( digit == -1 ) {
				bInError = true;
			}
		}

		if ( bInError ) {
			notifyObservers( "\nInvalid hex value in input: 0x"+trueNoun+"\n");
			return retString;
		}
		// this is a valid hex input
		// determine if 4 or 8 bytes, then reverse the order (if little-endian) and use it
		// as a search parameter
		int len = trueNoun.length();
		// The width is 8 hex digits for 32-bit dumps and 16 for 64-bit dumps. Longer input is
		// refused, and shorter input is padded with leading zeros so every byte position is
		// filled.
		if ( theDump.is32bit() ) {
			if ( len > 8 ) {
				notifyObservers( "\nPointer is too long (max 8 hex characters!\n");
				return retString;
			}
			else if ( len < 8 ) {
				for ( i=0; i<8-len; i++ ) {
					trueNoun = "0"+trueNoun;
				}
			}
		}
		else { // 64-bit
			if ( len > 16 ) {
				notifyObservers( "\nPointer is too long (max 16 hex characters!\n");
				return retString;
			}
			else if ( len < 16 ) {
				for ( i=0; i<16-len; i++ ) {
					trueNoun = "0"+trueNoun;
				}
			}
		}
		// now generate "byte" reversed input if required
		if ( theDump.isLittleEndian() ) {

			if ( theDump.is32bit() ) {
				String temp = "";
				temp += trueNoun.substring(6,8);
				temp += trueNoun.substring(4,6);
				temp += trueNoun.substring(2,4);
				temp += trueNoun.substring(0,2);
				trueNoun = "0x"+temp;
			}
			else { //64-bit
				String temp = "";
				temp += trueNoun.substring(14,16);
				temp += trueNoun.substring(12,14);
				temp += trueNoun.substring(10,12);
				temp += trueNoun.substring(8,10);
				temp += trueNoun.substring(6,8);
				temp += trueNoun.substring(4,6);
				temp += trueNoun.substring(2,4);
				temp += trueNoun.substring(0,2);
				trueNoun = "0x"+temp;
			}
		}
		retString = findInMemory( "FINDPTR", trueNoun, cd.getRest(), false );
		return retString;
	}

	/**
	 * Lists every symbol, using the addresses from the Symbol iterator as lookup keys. Output is
	 * sent in chunks of just over 2000 characters so no single notification grows without limit.
	 */
	private String doDisSym(){
		StringBuffer sb = new StringBuffer();
		sb.append("\n\nSymbols (address followed by name)....");
		java.util.Iterator it =  Symbol.getSymbolsIterator();
		while (it.hasNext()){
			Long o = ((Long)it.next());
			Symbol s = Symbol.getSymbolUsingValue(o);
			sb.append("\n\t0x"+Long.toHexString(o.longValue())+"\t"+s.getSymbolName());
			if (sb.length()>2000){
				notifyObservers(sb.toString());
				sb.setLength(0);
			}
		}
		if (sb.length()>0){
			notifyObservers(sb.toString());
		}
		return "\n\nSymbol display finished";
	}
	/**
	 * For every thread of the current process that has a nonzero stack start and size, prints its
	 * bp, pc and sp with any matching symbols. It then prints each pointer-sized word of the
	 * stack. Words that point back into the same stack are marked with "*" and their offset from
	 * that slot.
	 */
	private String doRawStack() {
		// The word size is 4 bytes for 32-bit dumps and 8 otherwise. It sets both the loop step
		// and which read method is used.
		int ptrsize = 8;
		if (J9JVMConsole.getTheDump().is32bit()){
			ptrsize=4;
		}
		J9Process currentProcess = null;
		J9AddressSpace currentAs = theDump.getAddressSpace(theDump.getCurrentAS());
		if (currentAs != null){
			currentProcess = currentAs.getProcess(currentAs.getCurrentProcess());
		}
		if (currentProcess != null){
			java.util.Iterator it = currentProcess.getThreads();
			while (it.hasNext()){
				GenericThread gt = (GenericThread)it.next();
				long start = gt.getStackstart();
				int size = gt.getStacksize();
				StringBuffer sb = new StringBuffer();
		    	if (start != 0 && size != 0){
		    		sb.append("\n\n Thread id: "+gt.getThreadId()+" Stack Start: 0x"+Long.toHexString(start)+" Size: 0x"+Integer.toHexString(size)+"\n");
		    		NativeThreadContext ntc = gt.getContext();
		    		if (ntc != null){
		    			String symbol = null;
		    			long addr = 0;
		    			addr = ntc.getBp();
		    			sb.append("\n\tBack Pointer(bp equiv): 0x"+Long.toHexString(addr));
		    			if (addr != 0){
		    				symbol = Symbol.getSymbolForAddress(addr);
		    				if (symbol != null){
		    					sb.append("  "+symbol);
		    				}
		    			}
		    			addr = ntc.getPc();
		    			sb.append("\n\tProgram Counter(pc equiv): 0x"+Long.toHexString(addr));
		    			if (addr != 0){
		    				symbol = Symbol.getSymbolForAddress(addr);
		    				if (symbol != null){
		    					sb.append("  "+symbol);
		    				}
		    			}
		    			addr = ntc.getSp();
		    			sb.append("\n\tStack Pointer(sp equiv): 0x"+Long.toHexString(addr));
		    			if (addr != 0){
		    				symbol = Symbol.getSymbolForAddress(addr);
		    				if (symbol != null){
		    					sb.append("  "+symbol);
		    				}
		    			}
		    		} else {
		    			sb.append("  !!! No native thread context found !!!");
		    		}

		    		
		            try {
		    			// After one seek to the stack start, each read moves the dump's read
		    			// position forward, so the loop walks the stack in order.
		    			theDump.seekToMemoryAddress(start);
		    	        long lTemp = 0;
		    	        long iTemp = 0;

		    	        for ( int i=0; i<size; i=i+ptrsize ) {
							if (ptrsize == 4){
								// The mask keeps the 32-bit word unsigned, so a word that reads as
								// -16 is treated as 0xfffffff0.
								iTemp = theDump.readIntEx() & 0xFFFFFFFFL;
								sb.append("\n\t0x"+Long.toHexString(start+i)+"\t"+ DumpUtils.padToPtrSize(Long.toHexString(iTemp)));
								// For example, with start 0x1000 and size 0x100, the slot at
								// 0x1010 holding 0x1080 is shown with "*+ 0x70".
								if ( iTemp >= start && iTemp <= start+size ) {
									sb.append("  *");
									int diff = (int) (iTemp - (int)(start + i));
									if ( ( start + i) <= iTemp ) sb.append("+ 0x"+Integer.toHexString(diff));
									else sb.append("- 0x"+Integer.toHexString(-diff));
								}							
			    	        	String symbol = Symbol.getSymbolForAddress(iTemp);
			    				if (symbol != null && iTemp != 0){
			    					sb.append(" "+symbol);
			    				}
							}else{
								lTemp = theDump.readLongEx();
								sb.append("\n\t0x"+Long.toHexString(start+i)+"\t"+ DumpUtils.padToPtrSize(Long.toHexString(lTemp)));
								if ( lTemp >= start && lTemp <= start+size ) {
									sb.append("  *");
									int diff = (int) (lTemp - (int)(start + i));
									if ( ( start + i) <= lTemp ) sb.append("+ 0x"+Integer.toHexString(diff));
									else sb.append("- 0x"+Integer.toHexString(-diff));
								}
								String symbol = Symbol.getSymbolForAddress(lTemp);
			    				if (symbol != null && lTemp != 0){
			    					sb.append(" "+symbol);
			    				}
		    	        	}
		    	            // Output is flushed once it passes 2048 characters, so long stacks are
		    	            // shown in pieces.
		    	            if (sb.length()>2048){
		    	            	notifyObservers(sb.toString());
		    	            	sb.setLength(0);
		    	            }
		    	        }
		            }catch(Exception e){
		            	// Any failure while reading ends that thread's stack. The text gathered so
		            	// far is still sent by the flush below.
		            	sb.append("\n Exception whilst traversing stack\n");
		            }
		    	}
				if (sb.length()>0){
					notifyObservers(sb.toString());
				}
			}

			return " dis rs finished";
		}
		return " dis rs finished";
	}
	
	/**
	 * Prints each memory range that is not null and has a nonzero size, using the range's
	 * toString. If the dump has no ranges, nothing is printed.
	 */
	private String doMemMap() {
		String retString = null;
		MemoryRange[] mra = theDump.getMemoryRanges();
		if ( mra != null ) {
			notifyObservers("\nMemory Map\n==========");
			for ( int i=0; i<mra.length; i++ ) {
				if ( mra[i] != null ) {
					if ( mra[i].getSize() != 0 ) {
						notifyObservers( mra[i].toString());
					}
				}
			}
		}
		return retString;
	}

	/**
	 * Reads one value at an address. The noun is PTR, INT or LONG. The address is hex, with or
	 * without 0x, or an @ chain that DumpUtils resolves through pointers. INT and LONG show the
	 * value in the dump's byte order; PTR uses the dump's own readPtr.
	 */
	private String doDisplayPIL(String whatMem, String noun){
		String retString = null;
		String address = new String(whatMem);
		//Check if it's an @ ptr
		if (address.startsWith("@")){
			//If the first character is an atsign then we've got to do some work to determine the address.
			address = DumpUtils.chainViaPtr(address, theDump.isLittleEndian());
			if (address == null){
				retString = "Error - Invalid pointer using @ in "+whatMem;
			}
		}
		if (retString == null){
			address = DumpUtils.stripOff0x(address);
			//check if the parm is a valid hex address
			if (ConsoleUtils.verifyAsHex(address)){
				try {
					long lAddress = DumpUtils.parseLongHex(address); 
					Dump theDump = DumpConsole.getTheDump();
					long lVal =0;
					// A result that is not positive means the address is not in any range of the
					// dump.
					if ( theDump.seekToMemoryAddress( lAddress ) > 0 ) {
						try {
							if(noun.equals("INT")){
								lVal = theDump.readIntEx();
								retString = lVal+" (0x"+Long.toHexString(lVal)+")";
							}else if (noun.equals("LONG")){
								lVal = theDump.readLongEx();
								retString = lVal+" (0x"+Long.toHexString(lVal)+")";
							}else{
								// readPtr is given the address directly, rather than relying on
								// the seek done above.
								lVal = theDump.readPtr(lAddress);
								retString = " 0x"+Long.toHexString(lVal);
							}
						}
						catch ( IOException e ) {
							retString = "Error - unable to read memory at 0x"+Long.toHexString(lAddress);
						}
					}
					else {
						retString = "Error address not found in dump - 0x"+Long.toHexString(lAddress);
					}
				}
				catch (NumberFormatException e ){
					retString = "Error - was expecting valid hex and not "+whatMem;
				}
			}else{
				retString = "Error - was expecting valid hex and not "+whatMem;
			}
		}
		return retString;
	}
	
	/**
	 * Shows memory for "address,size". Comma, dot and space all separate the two, and size
	 * defaults to 256. It then saves the next and previous blocks of the same size, so "+" and "-"
	 * can scroll. For example, "1000,64" saves "0x1040,64" and "0xfc0,64".
	 */
	private String doDisplayMem(String whatMem) {
		String retString = null;
		Vector inParms = new Vector();
		inParms = ConsoleUtils.breakUpInput(whatMem,",. ");
		// Only the size can be defaulted. Parameters after the second are ignored.
		if(inParms.size() == 1){
			//if size parameter isn't specified then insert a default value of 256
			inParms.add("256");
		}
		if (inParms.size() != 0){
			String address = (String)inParms.get(0);
			String origAddress = new String(address);
			//Check if it's an @ ptr
			if (address.startsWith("@")){
				//If the first character is an atsign then we've got to do some work to determine the address.
				address = DumpUtils.chainViaPtr(address, theDump.isLittleEndian());
				if (address == null){
					return "Error - Invalid pointer using @ in "+origAddress;
				}
			}
			address = DumpUtils.stripOff0x(address);
			String size = (String)inParms.get(1);
			//check if the 1st parm is a valid hex address
			if (ConsoleUtils.verifyAsHex(address)){
				//check if the 2nd parm is  valid decimal number more than 0
				if (ConsoleUtils.verifyAsPositiveNumber(size)){
					try {
						long lAddress = DumpUtils.parseLongHex(address); 
						int iSize = Integer.parseInt(size);
						Dump theDump = DumpConsole.getTheDump();
						byte[] memoryBytes = theDump.getMemoryBytes( lAddress, iSize );
						if ( memoryBytes != null ) {
							boolean ascii = true;
							// The ascii flag passed to formatMemory is false for z/OS dumps.
							if ( theDump.getSystemType() == Dump.TYPE_ZOS ) ascii = false;
							// calculate "next" and "prev" for future convenience
							long nextAddress = lAddress;
							long prevAddress = lAddress;
							nextAddress+=iSize;
							prevAddress-=iSize;
							String disNextMem = "0x"+Long.toHexString(nextAddress)+","+iSize;
							String disPrevMem = "0x"+Long.toHexString(prevAddress)+","+iSize;
							Console.setProperty("DISNEXTMEM", disNextMem);
							Console.setProperty("DISPREVMEM", disPrevMem);
							// Each formatted line covers 16 bytes.
							Vector v = DumpUtils.formatMemory( memoryBytes, lAddress, 16, ascii );
							if (v.size() != 0){
								for (int i=0; i<v.size(); i++){
									notifyObservers(v.get(i));
								}
							}
						}else {
							retString = "Error - Address not in memory: "+origAddress;
						}
					}
					catch (NumberFormatException e ){
						
					}
				}else{
					retString = "Error - Invalid Length!";
				}
			}else{
				retString = "Error - Invalid Address!";
			}
		}else{
			retString = "Error - No address specified!";
		}
		return retString;
	}
	
	/**
	 * The whole summary comes from the dump's toString. Nothing is returned.
	 */
	private String doDisplaySys() {
		notifyObservers("\nSystem Summary\n==============");
		notifyObservers(theDump.toString());
		return null;
	}

	/**
	 * Null until go() has run at least once after a dump was set.
	 */
	public static Dump getTheDump() {
		return theDump;
	}

	/**
	 * Adds one line for each prerequisite the command flags but that has not been met yet. For
	 * example, a command needing both a dump and metadata, run before "set dump", gets both lines.
	 */
	public String checkCommandValidity(Command cmd) {
		StringBuffer sb = new StringBuffer();
		if ( cmd.isSetDumpRun() && DumpConsole.getTheDump() == null ) {
			sb.append("" +
					"\n \"Set dump\" needs to be run before this command! (no dump file established)");
		}
		if ( cmd.isSetMetadataRun() && J9JVMConsole.getKnownHeaps() == null ) {
			sb.append("" +
					"\n \"Set metadata\" needs to be run before this command! (no known heaps)");
		}
		if ( cmd.isDisOsRun() && J9JVMConsole.getNamesFile() == null ) {
			sb.append("" +
					"\n \"Dis os\" needs to be run before this command! (no names index file)");
		}
		String retString = sb.toString();
		// An empty result is turned into null, so the caller does not print a blank line.
		if ( retString.equals("") ) {
			retString = null;  // that would display an empty string
		}
		return retString;
	}

	/**
	 * Searches the dump for a string or a hex byte pattern. Up to five comma-separated parameters
	 * follow the term, in order: start (hex), end (hex), boundary (1-256), print length (at least
	 * 16) and result limit (1-100). The hits are printed, and FINDNEXT is saved so the next search
	 * continues after the last hit. It always returns null.
	 */
	private String findInMemory(String verb, String noun, String theRest, boolean quotes) {
		// The defaults search the whole dump byte by byte, stop at the first hit and show 256
		// bytes around it.
		long startPos = 0, endPos = -1; // endPos = -1 means "end of dump"
		boolean caseSensitive = false; // TODO: support this as something you can tell the command
		int sizeToPrint = 256;  // how much memory is displayed, similar to disNextMem
		int boundary = 1;
		boolean bhexSpecified = false;
		int stopAt = 1;
		String stopLimit = "1";
		boolean bInError = false;
		Vector vOutput = new Vector();
		String retString = null;
		String trueNoun = noun;
		boolean findPtr = false;
		Vector vect = null;

		if ( verb.equals("FINDPTR")) findPtr = true;

		if ( noun == null ) {
			bInError = true;
			String helpString = doFindHelp();
			notifyObservers(helpString);
		}
		else {
			boolean bIsOS390 = false;
			if ( theDump.getSystemType() == Dump.TYPE_ZOS ) bIsOS390 = true;

			String paramPossibilities = null;
			if ( theRest != null ) {
				paramPossibilities = theRest;
				// check if the portion of string after quoted one includes a comma
				// if so then skip that character
				int posQuote = theRest.indexOf("\"");
				if ( -1 != posQuote ) {
					paramPossibilities = theRest.substring(posQuote+2);
				}
			}

			// see if it is a valid, even length, hex input
			if ( !bInError && !quotes && trueNoun.toUpperCase().startsWith("0X") ) {
				if ( 2 < trueNoun.length() ) {
					bhexSpecified = true;
					trueNoun = DumpUtils.stripOff0x(trueNoun); // makes it easier
					trueNoun.trim();
					// does it have an even length? if not prefix with a 0
					if ( 1 == trueNoun.length() % 2 ) {
						trueNoun = "0"+trueNoun;
					}
					// now verify the string is valid when stripped of any hex identifiers
					for ( int i=0; i<trueNoun.length(); i++ ) {
						int digit = ConsoleUtils.hexValue( trueNoun.charAt(i) );
						if ( digit == -1 ) {
							bInError = true;
						}
					}
					if ( bInError ) {
						vOutput.add("\nInvalid hex value: 0x"+trueNoun+"\n");
					}
				}
				else {
					vOutput.add("\nInvalid command structure:"+trueNoun+"\n");
					bInError = true;
				}
			}

			// this is a valid hex input - verify it is a pointer
			if ( !bInError && findPtr ) {
				// this is a valid hex input
				bhexSpecified = true;
				// now verify the string is valid when stripped of any hex identifiers
				for ( int i=0; i<trueNoun.length(); i++ ) {
					int digit = ConsoleUtils.hexValue( trueNoun.charAt(i) );
					if ( digit == -1 ) {
						bInError = true;
					}
				}
				if ( bInError ) {
					vOutput.add("\nInvalid hex value: 0x"+trueNoun+"\n");
				}
			}

			// if there are multiple args     <string or pointer>,startPos,endPos,boundary
			Vector parameters = new Vector();
			// Each ",," becomes ", ," so that an empty position still produces a token. Without
			// this, the parameters after it would shift left. For example, ",,200" gives an empty
			// start and an end of 0x200.
			if ( !bInError && paramPossibilities != null ) {
				// if any occurrence of ",," change to ", ,"
				boolean replaceFinito = false;
				while (replaceFinito == false) {
					int x = paramPossibilities.indexOf(",,");
					if (-1 == x) {
						replaceFinito = true;
					} else{
						paramPossibilities = paramPossibilities.substring(0, x+1)+" "+paramPossibilities.substring(x+1);
					}
				}
				StringTokenizer st = new StringTokenizer( paramPossibilities, "," );
				int tokenCount = st.countTokens();
				if ( tokenCount != 0 ) {
					for ( int i=0; i<tokenCount; i++ ) {
						parameters.add(st.nextToken().trim());
					}
				}
				// Every token is stored before the count is checked, but more than five tokens
				// marks the whole command as an error.
				if ( tokenCount > 5 ) {
					// too many parameters is treated as an error
					vOutput.add("\nInvalid command structure: too many parameters\n");
					bInError = true;
				}
			}

			// if there are multiple args     <string or pointer>,startPos,endPos,boundary
			if ( !bInError && parameters.size() != 0 ) {
				// get the parms as strings first
				String hex1 = (String) parameters.get(0);
				// An empty token keeps that parameter's default.
				if ( hex1.length() != 0 ) {
					try {
						startPos = ConsoleUtils.hexToLong( hex1 );
					}
					catch ( NumberFormatException e ) {
						bInError = true;
						vOutput.add("Invalid parameter:"+hex1);
					}
				}
				if ( 1 < parameters.size() ) {
					String hex2 = (String) parameters.get(1);
					if ( hex2.length() != 0 ) {
						try {
							endPos = ConsoleUtils.hexToLong( hex2 );
						}
						catch ( NumberFormatException e ) {
							bInError = true;
							vOutput.add("Invalid parameter:"+hex2);
						}
					}
				}
				if ( 2 < parameters.size() ) {
					String bound = (String) parameters.get(2);
					if ( bound.length() != 0 ) {
						try {
							boundary = Integer.parseInt(bound);
							// The boundary is the step passed to the memory search. It is also
							// added to the last hit to set where FINDNEXT starts.
							if ( 1 > boundary || 256 < boundary ) {
								bInError = true;
								vOutput.add("Invalid boundary parameter (between 1 and 256 are valid) :"+bound);
							}
						}
						catch ( NumberFormatException e ) {
							bInError = true;
							vOutput.add("Invalid boundary parameter:"+bound);
						}
					}
				}
				if ( 3 < parameters.size() ) {
					String printSize = (String) parameters.get(3);
					if ( printSize.length() != 0 ) {
						try {
							sizeToPrint = Integer.parseInt(printSize);
							if ( 16 > sizeToPrint ) {
								bInError = true;
								vOutput.add("Invalid print length parameter (less than 16) :"+printSize);
							}
						}
						catch ( NumberFormatException e ) {
							bInError = true;
							vOutput.add("Invalid print length parameter:"+printSize);
						}
					}
				}

				if ( 4 < parameters.size() ) {
					// The limit is also kept as text, so it can be written back into FINDNEXT
					// unchanged.
					stopLimit = (String) parameters.get(4);
					if ( stopLimit.length() != 0 ) {
						try {
							stopAt = Integer.parseInt(stopLimit);
							if ( stopAt > 100 || stopAt < 1) {
								bInError = true;
								vOutput.add("Invalid find limit (>100 or <1) :"+stopLimit);
							}
						}
						catch ( NumberFormatException e ) {
							bInError = true;
							vOutput.add("Invalid find limit:"+stopLimit);
						}
					}
				}
			}

			// if no errors and we have a "Find" then do it
			if ( ! bInError ) {
				byte[] byteArray;
				if ( bhexSpecified ) {
					byteArray = new byte[ trueNoun.length()/2 ];
					for ( int i=0; i<byteArray.length; i++ ) {
						String s = trueNoun.substring(i*2, i*2+2);
						// Each pair of hex digits becomes a signed byte. For example, "FF" gives
						// 255, which becomes -1.
						int aAsInt=Integer.parseInt(s,16);
						if (aAsInt>127) {
							aAsInt-=256;
						}
						s=String.valueOf(aAsInt);
						byteArray[i]=Byte.parseByte(s);
					}
				}
				else {
					byteArray = new byte[ trueNoun.length() ];
					boolean forced_ebcdic = false;
					boolean forced_ascii = false;
					// FORMATAS starting with E forces EBCDIC (Cp1047), and starting with A forces
					// ASCII. Otherwise z/OS dumps are searched in Cp1047 and all others in the
					// platform's default charset.
					String formatAs = Console.getProperty("FORMATAS");
					if ( formatAs != null ) {
						formatAs = formatAs.toUpperCase();
						if ( formatAs.startsWith("E") ) forced_ebcdic = true;
						if ( formatAs.startsWith("A") ) forced_ascii = true;
					}
					if ( ( bIsOS390 && !forced_ascii ) || forced_ebcdic ) {
						try {
							byteArray = trueNoun.getBytes("Cp1047");
						} catch (UnsupportedEncodingException e) {
							Console.reportError("Cp1047 not found", e);
						}
					}
					else {
						byteArray = trueNoun.getBytes();
					}
				}

				// The result holds the hit addresses as Long values, at most stopAt of them.
				vect = DumpUtils.findInMemory(theDump,byteArray,startPos,endPos, boundary, stopAt,caseSensitive);

				// Reaching the limit exactly means the search stopped early, so more hits may
				// exist.
				if ( vect.size() == stopAt ) {
					vOutput.add("  Note: your search result limit was "+stopAt+" ... there may be more results\n");
				}
				if ( 1 < vect.size() ) {  // i.e. if found in more than one place, list the occurrences
					for ( int i=0; i < vect.size(); i++ ) {
						long elem = ((Long) vect.elementAt(i)).longValue();
						vOutput.add("#"+i+": "+Long.toHexString(elem));
					}
				}
				if ( vect.size() != 0 ) {
					// process the output from the find command
					Long elem = (Long) vect.elementAt( vect.size()-1 );
					// prepare 'next' command
					String findnext = trueNoun; // construct 'next' command params
					if ( quotes ) {
						findnext = "\""+findnext+"\"";
					}
					if ( bhexSpecified ) {
						findnext = "0x"+findnext;
					}
					long fnAddr = elem.longValue();
					fnAddr = fnAddr+boundary;
					findnext += ","+Long.toHexString(fnAddr)+",";
					findnext += Long.toHexString(endPos)+","+boundary+",";
					findnext += sizeToPrint+","+stopLimit; //correctly pass search range next time
					// store 'next' command
					Console.setProperty("FINDNEXT", findnext);

					// The display starts at the last hit itself, because fnAddr - boundary undoes
					// the step added above.
					byte ba[] = theDump.getMemoryBytes( fnAddr-boundary, sizeToPrint );
					Vector v = DumpUtils.formatMemory( ba , fnAddr-boundary, 16, !bIsOS390 );
					if ( v != null ) {
						vOutput.add(v);
					}
					vOutput.add( "  Tip 1: Use FINDNEXT (FN) command to progress through them" );
					vOutput.add( "  Tip 2: Use \"SET FINDMODE=V\" to do automatic WHATIS\n" );
				}
				else {
					if ( findPtr ) {
						vOutput.add("\n No occurrence of pointer found.");
					}
					else {
						vOutput.add("\n No occurrence of search parameter found.\n Note: If parameter was a string then check case.\n"+
						"If required \"SET FORMATAS=A\" can be used to\n force ASCII search on EBCDIC dump (and vice versa).\n"+
						" Note: You can use \" SET FINDMODE=V\" to cause find to\n issue a WHATIS against each found memory position.");
					}
				}
				vOutput.add( " Find finished...\n" );
			}
		}
		// All the messages gathered above go out together as one Vector, including the error
		// messages.
		if ( vOutput != null ) {
			notifyObservers(vOutput);
		}

		boolean bFindModeV = false;
		String findmode = Console.getProperty("FINDMODE");
		// With FINDMODE starting with V, each hit is sent to WHATIS through the console. vect is
		// null after an error, so nothing is issued then.
		if ( findmode != null && findmode.toUpperCase().startsWith("V") ) bFindModeV = true;

		// if FINDMODE is set then do a "WHATIS" for each find result
		if ( bFindModeV && vect != null ) {
			for ( int i=0; i<vect.size(); i++ ) {
				long elem = ((Long) vect.elementAt(i)).longValue();
				notifyObservers("Issuing \"whatis "+Long.toHexString(elem)+"\" \n");
				String cmd = "whatis 0x"+Long.toHexString(elem);
				Console.handleInput( cmd, false );
			}
		}
		return retString;
	}

	/**
	 * Replays the saved "dis mem" parameters. doDisplayMem then overwrites both properties, so
	 * pressing "+" again keeps moving forward. For example, after "1000,64", "+" shows 0x1040 and
	 * saves 0x1080 as the next address.
	 */
	private String doPlusMinus( String what ) {
		String retString = null;
		String whatToDo = null;
		if ( what.equals("+") ) {
			whatToDo = Console.getProperty("DISNEXTMEM");
		}
		else {
			whatToDo = Console.getProperty("DISPREVMEM");
		}
		if ( whatToDo == null ) {
			retString = " No previous \"dis mem\" command has been issued.";
		}
		else {
			retString = doDisplayMem( whatToDo );
		}
		return retString;
	}


	/**
	 * Reports whether a hex address falls in any memory range. It asks J9JVMBaseCmds for a closer
	 * identification only once set metadata has been done. Messages go to the observers, and the
	 * return value is that deeper result, if any.
	 */
	private String doWhatis(String what) {
		String retString = null;
		if ( what == null ) {
			notifyObservers(" Sorry, but I need to know what you want to know about.\n"+
						 "\t e.g. whatis 0x888abc");
		}
		else {
			try {
				long addr = DumpUtils.parseLongHex( what );
				// check if the addr is in the dump
				int memRangeId = theDump.findWhichMemoryRange( addr );
				if ( -1 == memRangeId ) {
					notifyObservers(" \""+what+"\" is not a known address in memory  ");
				}
				else {
					notifyObservers(" \""+what+"\" is a known address in memory (range = "+memRangeId+")");
					// only attempt this if we have done set metadata
					if ( J9JVMBaseCmds.isSetMetaDataDone() ) {
						retString = J9JVMBaseCmds.whatis( what, addr, this );
					}
				}
			}
			catch ( NumberFormatException e ) {
				notifyObservers(" \""+what+"\" is not recognised as a valid address");
			}
		}
		return retString;
	}
	/**
	 * Used both when FIND has no term and from findInMemory when the term is null.
	 */
	private String doFindHelp() {
		return Console.getHelp("FIND");
	}
	/**
	 * find the thread or all threads that display the input string in the thread id or the
	 * thread name. Note that multiple threads could be displayed if more than one thread names
	 * match
	 * 
	 * @param whatThread - string to check for the thread id and thread name of each thread
	 * @return error string, null if ok
	 */
	private String doDisplayThread(String whatThread) {
		String retString = null;
		J9Jvm jvm = J9JVMConsole.getTheDump().getCurrentJvm();
		// An empty thread list is reported the same way as a missing JVM.
		if ( jvm == null || jvm.getThreads().size()== 0 ) {
			notifyObservers("No known jvm threads (possible xml metadata problem?)");
			return null;
		}
		if ( whatThread == null || whatThread.equals("") ) {
			// With no argument, the thread chosen by "set thread" or setCurrentThread is printed.
			notifyObservers(currentThread.toString());
			return retString;
		}
		else {
			int numDisplayed = 0;
			if (jvm != null)
			{
				java.util.Vector threads = jvm.getThreads();
				for (int i=0; i<threads.size(); i++)
				{
					GenericThread thread = (GenericThread) threads.get(i);
					if (thread != null)
					{
						if (thread.matchIdOrName(whatThread))
						{
							StringBuffer sb = new StringBuffer();
							thread.printHeader(sb);
							sb.append(thread.toString());
							notifyObservers(sb.toString());	
							numDisplayed++;
						}
					}
				}
			}
			if (numDisplayed == 0)
			{
				notifyObservers("Unable to find thread identified with \""+whatThread+"\" - use \"set thread\" to display valid values");
			}
		}
		return retString;
	}
	/**
	 * Prints native frames. With no argument it uses the current thread, or that thread's native
	 * partner when the current thread is a J9Thread. With an argument it first matches native
	 * threads of the JVM's owning process by id or name. Only if none match does it match Java
	 * threads and take their native threads. It always returns null.
	 */
	private String doDisplayNativeStack(String whatThread) {
		J9Jvm jvm = J9JVMConsole.getTheDump().getCurrentJvm();
		if ( jvm == null || !jvm.getOwningProcess().getThreads().hasNext() ) {
			notifyObservers("No known native threads");
			return null;
		}


		Vector threads  = new Vector();
		if ( whatThread == null || whatThread.equals("") ) {
			// check if the current thread was selected by set thread 
			// or whether we auto-defaulted to thread 1 and if we auto-defaulted
			// then get the associated native stack
			if(currentThread instanceof J9Thread) {
				J9Thread javaThread = (J9Thread) currentThread;
				GenericThread nativeThread = javaThread.getNativeThread();
				if(nativeThread != null) {
					threads.add(nativeThread);
				}
			}
			else {
				// A current thread that is not a J9Thread is used directly. If it is null, it is
				// added anyway and reported below as invalid thread data.
				threads.add(currentThread);
			}
		}
		else {
			if (jvm != null) {
				Iterator nativeThreads = jvm.getOwningProcess().getThreads();
				while (nativeThreads.hasNext()) {
					GenericThread t = (GenericThread) nativeThreads.next();
					if(t.matchIdOrName(whatThread)) {
						threads.add(t);
					}
				}

				// if we didn't find any matching native threads, assume user entered
				// the id of an associated java thread, and find its native stack
				if(threads.isEmpty())
				{
					Iterator javaThreads = jvm.getJavaThreads();
					while (javaThreads.hasNext()) {
						J9Thread t = (J9Thread) javaThreads.next();
						if(t.matchIdOrName(whatThread)) {
							GenericThread nativeThread = t.getNativeThread();
							if(nativeThread != null) {
								threads.add(nativeThread);
							}
						}
					}
				}
			}
		}
		if(!threads.isEmpty()) 
		{
			for (int i=0; i<threads.size(); i++) {
				GenericThread t = (GenericThread) threads.get(i);
				StringBuffer sb = new StringBuffer();
				// A null entry here means either no current thread or no native partner.
				if(t == null) {
					notifyObservers("Invalid thread data - possible xml metadata problem");
				}
				else {
					t.printHeader(sb);
					t.printNativeFrames(sb);
					notifyObservers(sb.toString());	
				}
			}
		}
		else
		{
			notifyObservers("Unable to find thread identified with \""+whatThread+"\" - use \"set thread\" to display valid values");
		}
		return null; 
	}

	/**
	 * set a current thread , find by thread id
	 * 
	 * @param whatThread - string to check for the thread id of each thread
	 * @return error string, null if ok
	 */
	private String doSetThread(String whatThread) {
		String retString = null;
		boolean foundIt = false;
		J9Jvm jvm = J9JVMConsole.getTheDump().getCurrentJvm();
		if ( jvm == null ) {
			notifyObservers("No known jvm threads (possible xml metadata problem?)");
			return null;
		}
		if ( whatThread != null ) {
			// The argument is normalized to "0X" plus its digits and compared with each
			// upper-cased thread id. For example, "1A2B" becomes "0X1A2B", which matches the id
			// "0x1a2b".
			whatThread = DumpUtils.stripOff0x(whatThread);
			whatThread = "0X"+whatThread;
			for ( int i=0; i<jvm.getThreads().size(); i++ ) {
				GenericThread t = (GenericThread) jvm.getThreads().get(i);
				String tid = t.getThreadId().toUpperCase();
				if ( tid.equals(whatThread) ) {
					currentThread = t;
					foundIt = true;
					break;
				}
			}
		}
		else {
			whatThread = "";
		}
		// A failed match, or a missing argument, lists every valid id and marks the current
		// thread, leaving the current thread unchanged.
		if ( !foundIt ) {
			notifyObservers("Unable to find thread with Id: "+whatThread+" - valid ids are....");
			for ( int i=0; i<jvm.getThreads().size(); i++ ) {
				GenericThread t = (GenericThread) jvm.getThreads().get(i);
				String output = "  "+t.getThreadId()+"  "+t.getThreadName();
				if ( t == currentThread ) {
					output += "  <<<< Current Thread";
				}
				notifyObservers(output);
			}
			return retString;
		}
		notifyObservers("Current thread now: "+whatThread+"  "+currentThread.getThreadName());
		return retString;
	}
	/**
	 * sets the current thread, which is needed for association of native and java threads 
	 * 
	 * @param _currentThread -  set the current thread in this class
	 */
	public static void setCurrentThread(GenericThread _currentThread) {
		currentThread = _currentThread;
	}


}
