/*
 * Extracts the trace data held in a dump into a file, runs the trace formatter on it, and lets the
 * user page through the result or query and set the formatter options. traceExtract and
 * doCreateTraceFile write a header and every trace buffer to a ".trc" file. traceFormat then
 * builds formatter arguments from the Console TRACE_* properties and has doTraceFormat run
 * TraceFormat, whose output is read through a pipe by a listener thread. That thread is kept in
 * step through the static waitFlag. The file names and paging position are static fields shared by
 * all instances, so a later command relies on what earlier commands left there: TRACE DISPLAY
 * needs a prior format, and TRACE SUMMARY and THREADS need a prior extract.
 */
package com.ibm.jvm.j9.dump.command.trace;

import com.ibm.jvm.format.TraceFormat;
import com.ibm.jvm.j9.dump.command.DumpBaseCmds;
import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  J9JVMBaseTraceCommands.
 * <br><br>
 *  This class allows the user to extract, format and display the trace
 *  data held in a dump, and to query or set the trace formatter options.
 */
public class J9JVMBaseTraceCommands {
	/**
	 * Static, so every instance shares the dump set by the most recent constructor call;
	 * writeDataToFile reads trace memory from it.
	 */
	private static Dump theDump;
	/**
	 * Static receiver of all user messages, replaced by each new instance.
	 */
	private static J9JVMBaseCmds caller;
	/**
	 * Path of the extracted ".trc" file, null until doCreateTraceFile names it; many commands test
	 * it for null to tell whether extraction has happened.
	 */
	private static String snapTraceFileName;
	/**
	 * Path of the latest formatted output, set by doTraceFormat and read by TRACE DISPLAY.
	 */
	private static String snapTraceOutputFileName;
	/**
	 * Non-null once cacheSummaryInfo has written the ".info" summary, so the summary is produced
	 * at most once.
	 */
	private static String snapTraceInfoFileName=null;
	/**
	 * Output name computed by buildFormatArgs, with any %T expanded, kept for doTraceFormat to
	 * record after formatting.
	 */
	private static String savedFileName;
	/**
	 * Handshake value with the formatter listener thread, volatile so the polling loops in
	 * doTraceFormat see writes made by another thread through setWaitFlag.
	 */
	private static volatile int waitFlag;
	private static boolean verbose;
	/**
	 * 1-based number of the first formatted line TRACE DISPLAY shows next.
	 */
	private static int traceOutStart=1;
	/**
	 * Lines per TRACE DISPLAY page, kept between 5 and 10000 by the PAGE operand.
	 */
	private static int traceOutPage=25;

	/** The Constant FAIL_STRING. */
	public static final String FAIL_STRING="Failed";
	
	/** The Constant NO_TRACE_BUFFERS. */
	public static final String NO_TRACE_BUFFERS="No Buffers";
	/**
	 * Basic Trace functionality for J9 classes. <br><br>
	 * The class constructor needs to save the caller/parent and provide
	 * access to the dump file for access to the base Java console commands
	 * 
	 * @param callerIn
	 */
	public J9JVMBaseTraceCommands(J9JVMBaseCmds callerIn) {
		// Fetches the current dump from DumpBaseCmds into the shared static, so the dump must be
		// loaded before this object is built.
		theDump = DumpBaseCmds.getTheDump();
		caller = callerIn;
		
	}

/**
 * Extracts the trace first when no ".trc" file exists yet, then formats it; returns the formatted
 * file name or FAIL_STRING.
 */
public String traceFormat(String parms) {
	// When a file was already extracted its name is the starting value, so the extract step is
	// skipped.
	String retString=(snapTraceFileName == null) ? FAIL_STRING : snapTraceFileName;
	String dumpName=null;
	if (isTraceEnabled() == false) {
		caller.notifyObservers("\nCannot format trace - There are no trace buffers in this dump.");
	} else {
		if (snapTraceFileName == null) {
			retString=traceExtract(null);
			caller.notifyObservers("\n\n");
		}
		// A successful extract, in this call or an earlier one, gives a file name. The value is
		// then reset so that only a successful doTraceFormat can report success.
		if (!(retString.equals(FAIL_STRING))) {
			retString=FAIL_STRING;
			// set datadir to something sensible
			if (Console.getProperty("TRACE_DATADIR")==null || Console.getProperty("TRACE_DATADIR").toUpperCase().equals("NULL")) {
				dumpName = theDump.getDumpName();
				// Windows-style separators are looked for first, then forward slashes; a dump name
				// with neither leaves the data directory unchanged.
				int lastSlashPosition = dumpName.lastIndexOf("\\");
				if (-1 == lastSlashPosition) {
				lastSlashPosition = dumpName.lastIndexOf("/");
				}
				if (-1 != lastSlashPosition) {
				// The directory keeps its trailing separator, so the file names below can be
				// appended directly; for "/dumps/core.dmp" this gives "/dumps/".
				String dir = dumpName.substring(0, lastSlashPosition+1);;
				String trace_file_name1 = dir.concat("J9TraceFormat.dat");
				String trace_file_name2 = dir.concat("TraceFormat.dat");
				
					// The dump directory becomes TRACE_DATADIR only when both J9TraceFormat.dat
					// and TraceFormat.dat exist there; traceDatadir itself checks for
					// TraceFormat.dat and reports the result.
					File f = new File(trace_file_name1);
					if(f.exists()) {
						f = new File(trace_file_name2);
						if(f.exists()) {
							traceDatadir(dir);
						}
					}
				}
			} 
			caller.notifyObservers("Running Trace Formatter\n=======================" );
			if (snapTraceFileName != null) {
				// args[0] and args[1] are always the input and output files; any further entries
				// are options, listed after them.
				String args[]=buildFormatArgs();
				caller.notifyObservers("input file:   \""+args[0]+"\"");	
				caller.notifyObservers("output file:  \""+args[1]+"\"");
				for (int i = 2; i < args.length; i++) {
					caller.notifyObservers("option:       "+args[i]);	
				}
				caller.notifyObservers("\n\n");
				retString = doTraceFormat(args);
			} else {
				caller.notifyObservers("\nERROR: Problem reading extracted trace file.\n" );
			}
		}
	}
	return retString;
}

/**
 * Reuses an existing ".trc" file instead of writing it again; with no trace buffers it returns the
 * literal "NoBuffers".
 */
public String traceExtract(String parms) {
	String retString=FAIL_STRING;
	if (isTraceEnabled()==true) {
		if (snapTraceFileName == null) {
			retString = doCreateTraceFile();
		} else {
			caller.notifyObservers("\nThe file already exists and will be used.\nThe trace filename is: \""+snapTraceFileName+"\"");
			retString = snapTraceFileName;
		}
	} else {
		caller.notifyObservers("\nCannot Extract - There are no trace buffers in this dump.");
		retString="NoBuffers";
	}
	return retString;
}

/**
 * Runs the formatter in summary mode with its output going to the console through the pipe; the
 * ".tmp" name is only the second argument that TraceFormat expects.
 */
public String traceSummary(String parms) {
	String retString=null;
	caller.notifyObservers("Display Trace Summary\n=====================\n") ;
	if (snapTraceFileName != null) {
		String summaryArgs[] = {snapTraceFileName, snapTraceFileName+".tmp", "-summary"};
		doTraceFormat(summaryArgs);
	} else {
		caller.notifyObservers("\nThe trace file must already exist before the TRACE SUMMARY command is run.\n(Use TRACE EXTRACT or TRACE FORMAT before running TRACE SUMMARY).") ;
	}
	return retString;
}

/**
 * Handles an empty operand (next page from the current position), "PAGE n", "ALL", "+" and "-";
 * only "+" and "-" are checked by their first character, so "+5" acts as "+".
 */
public String traceDisplay(String theRest) {
	String retString=null;
	if (snapTraceOutputFileName == null) {
		caller.notifyObservers("Unable to comply - trace must first be formatted.");
		return null;
	}
	// if there is no operand then just display a page of lines from current position. Else process operand
	if (theRest == null || theRest.equals("")) {
		displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart + traceOutPage-1);
	} else {
		// The operand after "PAGE " must be an integer. A non-numeric value is refused like one
		// out of range.
		if (theRest.length() > 5 && (theRest.toUpperCase().substring(0,5).equals("PAGE "))) {
			String number=new String(theRest.substring(5));
			Integer x=new Integer(0);
			try {
				x=new Integer(number);
			} catch (NumberFormatException e) {
			}
			if ((x.intValue()) >=5 && (x.intValue()) <=10000) {
				caller.notifyObservers("\nPage size set to "+x);
				traceOutPage= x.intValue();
			} else {
				caller.notifyObservers("\nERROR: Page size must be between 5 and 10000.");
			}
		} else if (theRest.toUpperCase().equals("ALL")) {
			caller.notifyObservers("") ;
			// Shows at most the first 1,000,000 lines and does not move the paging position.
			displayFile(snapTraceOutputFileName, 1, 1000000);
		} else if (theRest.substring(0,1).equals("+")) {
			traceOutStart += traceOutPage;
			caller.notifyObservers("") ;
			if (displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart + traceOutPage-1) == false) {
				// file must not be that long so move start back
				traceOutStart -= traceOutPage;
				if (traceOutStart < 1) {
					traceOutStart = 1;
				}
			}
		} else if (theRest.substring(0,1).equals("-")) {
			traceOutStart -= traceOutPage;
			if (traceOutStart < 1) {
				traceOutStart = 1;
			}
			caller.notifyObservers("") ;
			displayFile(snapTraceOutputFileName, traceOutStart, traceOutStart + traceOutPage-1);
		} else {
			caller.notifyObservers("Usage Error:\n   TRACE DISPLAY [ + | - | ALL ]");
		}
	}
	return retString;
}

/**
 * Lists the active threads recorded in the ".info" summary, then validates and stores the thread
 * selection through checkThreadArgs.
 */
public String traceThreads(String parms) {
	String retString=null;
	ArrayList validThreads=new ArrayList();
	String arrayListElement;
	boolean threadDisplay=true;
	boolean start;
	start=false;
	String line = null;
	caller.notifyObservers("Display Threads\n===============\n") ;
	BufferedReader br = null;
	if (snapTraceFileName == null) {
		caller.notifyObservers("The trace file does not exist so threads cannot be displayed.\n(Use TRACE FORMAT or EXTRACT before running TRACE THREADS).") ;
		threadDisplay=false;
	}
	
	// The summary is generated once and reused for later THREADS commands.
	if (threadDisplay && snapTraceInfoFileName == null) {
		cacheSummaryInfo();
	}
	
	if (threadDisplay) {
    try {
		// The ".info" file is named from snapTraceFileName, matching what cacheSummaryInfo writes.
		br = new BufferedReader(new FileReader(snapTraceFileName+".info"));
		while(br.ready()) {
	        line = br.readLine();
	        // Lines are collected only between the "ACTIVE THREADS :" heading and the next blank
	        // line.
	        if(start){
		        if(line.trim().toUpperCase().equals("")) {
		        	start=false;
		        }else{
		    		String threadLine = line.trim();
		    		caller.notifyObservers("THREAD: 0x" + threadLine);
					// The first word of each line is the thread id; "1a2b  main" is stored as
					// "0X1A2B", upper-cased so checkThreadArgs can compare ids given in any case.
					arrayListElement=new String("0x"+threadLine.substring(0,threadLine.indexOf(" "))).toUpperCase();
					validThreads.add(arrayListElement);
		        }
	        }
	    	// Tested after the collection step, so the heading line itself is never treated as a
	    	// thread.
	    	if(line.trim().toUpperCase().equals("ACTIVE THREADS :")) {
	    			start=true;
	    	}
		}
		br.close();
	} catch (Exception e) {
		caller.notifyObservers("ERROR: Unexpected exception reading "+snapTraceFileName+".info (" + e + ", "+e.getMessage()+")");
		e.printStackTrace();
		try {
			if (br != null) {
				br.close();
			}
		} catch (IOException e1) {
		}
	}
	}
	caller.notifyObservers(" ");
	if (parms == null || parms.length() == 0) {
		// "NONE" tells checkThreadArgs to re-check the TRACE_THREADS value already stored.
		checkThreadArgs("NONE", validThreads, threadDisplay);
	} else {
		checkThreadArgs(parms, validThreads, threadDisplay);
	}
	return retString;
}

/**
 * With no operand, shows TRACE_ENTRIES (ALL when unset); otherwise accepts "ALL" or a comma list
 * whose every item is in getValidTraceEntries, and stores it upper-cased.
 */
public String traceEntries(String parms) {
	String retString=null;
	caller.notifyObservers("Query/Set Entries Option\n========================\n") ;
	if (parms == null || parms.length() == 0) {
		String s=null;
		try {
			s=Console.getProperty("TRACE_ENTRIES");
		} catch (Exception e) {
			//Nothing to do
		}
		if (s==null) {
			s="ALL";
		}
		caller.notifyObservers("TRACE_ENTRIES = " + s);
	} else {
		boolean allTokensAreAllowed = true;
		boolean tokenIsAllowed;
		if (parms.toUpperCase().equals("ALL")) {
			//OK
		} else {
			StringTokenizer st = new StringTokenizer(parms, ",");
			while (st.hasMoreTokens()) {
				// check token against allowed list
				String token = st.nextToken().toLowerCase();
				// A fresh tokenizer is needed for each token because a StringTokenizer cannot be
				// rewound.
				StringTokenizer st2 = getValidTraceEntries();
				tokenIsAllowed = false;
				// Matching is case-insensitive, so "JIT" and "Audio" both match; "jit,foo" reports
				// foo and leaves the property as it was.
				while (st2.hasMoreTokens() && tokenIsAllowed == false) {
					String allowedToken = st2.nextToken().toLowerCase();
					if (token.equals(allowedToken)) {
						tokenIsAllowed = true;
					}
				}
				if (tokenIsAllowed == false) {
					caller.notifyObservers("ERROR: invalid token - " + token +"\n");
					allTokensAreAllowed = false;
				}
			}
		}
		if (allTokensAreAllowed == false) {
			// display allowed tokens
			StringTokenizer st2 = getValidTraceEntries();
			String s="Allowed options are:";
			while (st2.hasMoreTokens()) {
				s += "\n\t" + st2.nextToken();
			}
			caller.notifyObservers(s);
			caller.notifyObservers("\nTRACE_ENTRIES = " + Console.getProperty("TRACE_ENTRIES") + " (unchanged)");
			return retString;
		} else {
			// The property changes only when every token passed; a single bad token leaves the old
			// value.
			Console.setProperty("TRACE_ENTRIES", parms.toUpperCase());
			caller.notifyObservers("TRACE_ENTRIES = " + Console.getProperty("TRACE_ENTRIES"));
		}
	}
	return retString;
}

/**
 * Only SYMBOLIC, VERBOSE and INDENT, in any case, are accepted; each maps to the Console property
 * "TRACE_" plus the noun.
 */
public String traceIVS(String noun, String parms) {
	String retString=null;
	caller.notifyObservers("Query/Set Formatted Trace Options\n=================================\n") ;
	noun = noun.toUpperCase();
	if ((noun.equals("SYMBOLIC") || noun.equals("VERBOSE") || noun.equals("INDENT"))) {
		doTraceCMD("TRACE_"+noun, parms);
	} else {
		caller.notifyObservers("Usage error:\n   unrecognised TRACE option: "+noun);
	}
	return retString;
}


/**
 * With no value, shows the boolean property (false when unset); otherwise stores "true" or "false"
 * for a TRUE or FALSE value in any case.
 */
private void doTraceCMD(String cmd, String parms) {
	if (parms == null || parms.length() == 0) {
		String s=null;
		s=Console.getProperty(cmd);
		if (s==null) {
			s="false";
		}
		caller.notifyObservers(cmd+" = " + s);
	} else {
		StringTokenizer st = new StringTokenizer(parms, " ");
		// When there are exactly two words, only the second is the value.
		if (st.countTokens()==2) {
			// "VERBOSE true" is reduced to "true"; one word or three or more are tested as given.
			st.nextToken();
			parms=st.nextToken();
		}
		try {
			if (parms.toUpperCase().equals("TRUE")) {
				Console.setProperty(cmd, "true");
				caller.notifyObservers(cmd+" = true");
				if ((cmd.toUpperCase().equals("VERBOSE"))) {
					verbose = true;
				}
			} else if (parms.toUpperCase().equals("FALSE")) {
				Console.setProperty(cmd, "false");
				caller.notifyObservers(cmd+" = false");
				if ((cmd.toUpperCase().equals("VERBOSE"))) {
					verbose = false;
				}
			} else {
				// The substring from 6 strips the "TRACE_" prefix, so the usage line names the
				// option as typed.
				caller.notifyObservers("Usage Error:\n   TRACE "+cmd.substring(6,cmd.length())+" true|false");
			}
		} catch (Exception e) {
			caller.notifyObservers("ERROR: Exception setting TRACE_"+cmd+" ("+e.getMessage()+")");
		}
	}
}


/** traceDatadir lets the user query or change the directory containing TraceFormat.dat
 */
public String traceDatadir(String parms)  {
	String retString=null;
	caller.notifyObservers("Query/Set Data directory\n========================\n") ;
	
	// A null or empty argument skips setting and only shows the current location.
	if (parms != null && parms.length() > 0) {
		// Only upper-case "NULL" clears the setting; "null" is treated as a directory name.
		if (parms.equals("NULL")) {
			// reset it back to nothing
			Console.setProperty("TRACE_DATADIR", "NULL");
			caller.notifyObservers("TRACE_DATADIR property cleared.\n");
		} else { 
			// Only the first space-separated word is used as the directory.
			if (parms != null && parms.indexOf(" ") != -1) {
				parms = parms.substring(0,parms.indexOf(" "));
			}
			caller.notifyObservers("attempting to set TRACE_DATADIR to:\n   "+parms);
			File dir = new File(parms);
			String datFilename = new String(dir + System.getProperty("file.separator") + "TraceFormat.dat");
			// The setting is accepted only for an existing directory that contains
			// TraceFormat.dat; otherwise the old value stays.
			if (dir.exists() && dir.isDirectory() && new File(datFilename).exists()) {
				Console.setProperty("TRACE_DATADIR", parms);
				caller.notifyObservers("TRACE_DATADIR set to:\n   "+parms+"\n");
			} else {
				caller.notifyObservers("ERROR: TraceFormat.dat cannot be found in the specified directory.\n");
			}
		}
	}
	
	// display the value that is currently in place too note that datadir=null means look in the java home lib directory
	
	String s = null;
	// An unset TRACE_DATADIR is shown like "NULL".
	if (Console.getProperty("TRACE_DATADIR") == null || Console.getProperty("TRACE_DATADIR").toUpperCase().equals("NULL")) {
				String default_dir = System.getProperty("java.home");
		default_dir = default_dir.concat(File.separator).concat("lib");
		// The default is the ibm.dg.trc.format system property when set, else the lib directory
		// under java.home.
		s = System.getProperty("ibm.dg.trc.format", default_dir);
	} else {
		s=Console.getProperty("TRACE_DATADIR");
	}
	caller.notifyObservers("Trace formatter will use TraceFormat.dat from:\n   "+s);
	return retString;
}

/**
 * Applies any option=value pairs, then lists every formatter setting with the default each one
 * falls back to.
 */
public String traceSet(String parms) {
	String retString=null;
	caller.notifyObservers("OPTIONS FOR TRACE FORMATTER\n===========================\n") ;
	if (parms != null) {
		//multiple 'set' commands
		StringTokenizer st = new StringTokenizer(parms, "= ");
		while (st.hasMoreTokens()) {
			String option=null;
			String value=null;
			if (st.hasMoreTokens()) {
				option=st.nextToken().toUpperCase();
			}
			if (st.hasMoreTokens()) {
				value=st.nextToken();
			}
			if (option != null && value != null) { 
				if (option.equals("VERBOSE") ||     //traceIVS
					option.equals("SYMBOLIC") ||    //traceIVS
					option.equals("INDENT") ||      //traceIVS
					option.equals("ENTRIES") ||     //traceEntries
					option.equals("OUTFILENAME") || //traceOutfilename
					option.equals("THREADS") ||     //traceThreads
					option.equals("DATADIR")	     //traceDatadir
					) {
					if (option.equals("VERBOSE")) {
						traceIVS("VERBOSE", value);
					}
					if (option.equals("INDENT")) {
						traceIVS("INDENT", value);
					}
					if (option.equals("SYMBOLIC")) {
						traceIVS("SYMBOLIC", value);
					}
					if (option.equals("THREADS")) {
						traceThreads(value);
					}
					if (option.equals("ENTRIES")) {
						traceEntries(value);
					}
					if (option.equals("OUTFILENAME")) {
						traceOutfilename(value);
					}
					if (option.equals("DATADIR")) {
						traceDatadir(value);
					}
				} else {		
					caller.notifyObservers("Usage Error:\n   TRACE SET [<OUTFILENAME|THREADS|SYMBOLIC|INDENT|ENTRIES|VERBOSE|<DATADIR>>=<value>]");
				}
			} else {
		
				caller.notifyObservers("Usage Error:\n   TRACE SET [<option>=<value>]");
			}
		}
	}

	// The input name shown is derived the same way doCreateTraceFile names the ".trc" file: the
	// dump path, or the dump's base name under WORKDIR when WORKDIR is set.
	String dump;
	dump = J9JVMConsole.getProperty("dump");
	String workdir;
	workdir = Console.getProperty("WORKDIR");
	if (workdir != null) {
		String dumpFn = Console.getProperty("dump");
		File file = new File(dumpFn);
		dump = workdir + File.separator + file.getName();
	}
	
	caller.notifyObservers("\nTRACE_INFILENAME  = \""+dump+".trc\"  " );
	
	String s=Console.getProperty("TRACE_OUTFILENAME");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to \""+dump+".trc.fmt\">";	
	}
	caller.notifyObservers("TRACE_OUTFILENAME = "+s);
	
	
	s=Console.getProperty("TRACE_THREADS");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to ALL>";	
	}
	caller.notifyObservers("TRACE_THREADS     = "+s);
	
	s=Console.getProperty("TRACE_SYMBOLIC");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to false>";	
	}
	caller.notifyObservers("TRACE_SYMBOLIC    = "+s);
	
	
	s=Console.getProperty("TRACE_INDENT");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to false>";	
	}
	caller.notifyObservers("TRACE_INDENT      = "+s);
	
	
	s=Console.getProperty("TRACE_ENTRIES");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to ALL>";	
	}
	caller.notifyObservers("TRACE_ENTRIES     = "+s);
	
	s=Console.getProperty("TRACE_VERBOSE");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		s="<not set - will default to false>";	
	}
	caller.notifyObservers("TRACE_VERBOSE     = " + s);
	
	s=Console.getProperty("TRACE_DATADIR");
	if (s==null) {
		s="NULL";
	}		
	if (s.toUpperCase().equals("NULL")) {
		String default_dir = System.getProperty("java.home");
		default_dir = default_dir.concat(File.separator).concat("lib");
		s = System.getProperty("ibm.dg.trc.format", default_dir);
		s="<not set - will default to:\n                    "+s+">";	
	}
	caller.notifyObservers("TRACE_DATADIR     = " + s);
	
	return retString;
}	


/**
 * With no operand, shows TRACE_OUTFILENAME; otherwise stores the operand unchanged, including any
 * %T that buildFormatArgs later expands.
 */
public String traceOutfilename(String parms) {
	String retString=null;
	caller.notifyObservers("Query/Set Formatted Trace File Name\n===================================\n");
	if (parms == null || parms.length() == 0) {
		String s=null;
		try {
			s=Console.getProperty("TRACE_OUTFILENAME");
		} catch (Exception e) {
			//nothing to do
		}
		if (s==null) {
			// Only the displayed text falls back to this name; when the property is unset,
			// buildFormatArgs actually uses snapTraceFileName plus ".fmt".
			s="extracted.trc.fmt";
		}
		caller.notifyObservers("trace out file name = \"" + s + "\"");
	} else {
		try {
			Console.setProperty("TRACE_OUTFILENAME", parms);
			caller.notifyObservers("TRACE_OUTFILENAME = " + parms);
		} catch (Exception e) {
			caller.notifyObservers("ERROR: Exception setting TRACE_OUTFILENAME ("+e.getMessage()+")");
		}
	}
	caller.notifyObservers("\nNOTE - Embedding %T in an outfilename, e.g.: \"TRACE OUTFILENAME thread.%T.fmt\"\n" +
			"       will cause the threadid to be inserted at that point when tracing a\n"+
			"       single thread.");
	return retString;
}

    
    // check the dump to see if there are any trace buffers
    private boolean isTraceEnabled() {
    // True when J9JVMConsole lists at least one trace buffer for the dump.
    if (J9JVMConsole.getTraceBuffers().size()>0){
       return true;
    } else {
    	return false;
    	}
    }
    
    // create a file and write the Trace Formatter header plus all the buffers to it
    private String doCreateTraceFile() {    	
    	// Returns the ".trc" file name only when at least one buffer was written; any other
    	// outcome returns FAIL_STRING.
    	String retFileName=FAIL_STRING;
    	caller.notifyObservers("Processing Trace File Header\n----------------------------");
    	String verboseness = null;
    	long tfhAddr;
    	int tfhLength;
    	try {
    		// An unset TRACE_VERBOSE makes toUpperCase throw NullPointerException, which is
    		// caught, so verbose keeps its previous value.
    		verboseness = Console.getProperty("TRACE_VERBOSE");
    		if (verboseness.toUpperCase().equals("TRUE")) {
    			verbose=true;
    		} else {
    			verbose=false;
    		}
    	} catch (NullPointerException e) {
    	//Nothing to do
    	}
    	String workdir;
		workdir = Console.getProperty("WORKDIR");
		if (workdir == null) {
			// The name is set before the file is created, and later commands see it as the
			// extracted file.
			snapTraceFileName=J9JVMConsole.getProperty("dump")+".trc";
		} else {
			String dumpFn = Console.getProperty("dump");
			File file = new File(dumpFn);
			snapTraceFileName = workdir + File.separator + file.getName()+".trc";
		}
		try {
			File f = new File(snapTraceFileName);
			f.createNewFile();
		}
		catch (Exception e) {
			caller.notifyObservers(" Unable to create \""+snapTraceFileName+"\"");
			return retFileName;
		}
		tfhAddr = J9JVMConsole.getTraceFileHeaderAddress();
    	tfhLength = J9JVMConsole.getTraceFileHeaderLength();
    	// A header is copied from dump memory only when both its address and length are positive;
    	// the "NEW" mode truncates the file, so the buffers that follow are appended after a fresh
    	// header.
    	if (tfhLength > 0 && tfhAddr > 0) {
    		caller.notifyObservers("address of TraceFileHeader = 0x"+Long.toHexString(tfhAddr));
    		caller.notifyObservers("TraceFileHeader length     = "+tfhLength+" (hex 0x"+ Long.toHexString(tfhLength)+")");
    		caller.notifyObservers("\nwriting TraceFileHeader");
    		writeDataToFile(tfhAddr, tfhLength, "NEW");
    	}
    	else {
    		try {
    			caller.notifyObservers("JVM has not allocated trace header because trace writer thread was not running. Constructing temporary header.");
    			// The header built here replaces copying one from the dump when the dump has none.
    			TraceFileHeaderWriter headerWriter = new TraceFileHeaderWriter(snapTraceFileName);
    			headerWriter.createAndWriteTraceFileHeader();
    		} catch (IOException e) {
    			caller.notifyObservers("Failed to create trace header.");
    		}
    	}
    	caller.notifyObservers("\nProcessing Trace Buffers\n------------------------");
    	int count=0;
    	if (J9JVMConsole.getTraceBuffers().size() > 0) {
    		Iterator iter = J9JVMConsole.getTraceBuffers().iterator();
    		while (iter.hasNext()) {
    			J9TraceBuffer buffer = (J9TraceBuffer) iter.next();
    			// Each buffer is appended in the order J9JVMConsole returns them, so the file
    			// holds the header followed by the buffers back to back.
    			writeDataToFile(buffer.getStart(), buffer.getLength(), "APPEND");
    			count++;
    		}
    		retFileName=snapTraceFileName;
    	}
    	else {
    		caller.notifyObservers("There were no trace buffers identified in the xml.");
    	}  	 	
    	caller.notifyObservers(count + " trace buffers processed.");
    	return retFileName;
    }
    
    /**
     * Turns the Console TRACE_* properties into TraceFormat arguments in a fixed order: input,
     * output, then -thread, -indent, -symbolic and -entries when set; snapTraceFileName must be
     * non-null because Hashtable rejects a null value.
     */
    private String[] buildFormatArgs() {    	
    	Hashtable hashedArgs=new Hashtable();
    	String s=null;
    	s = snapTraceFileName;
    	hashedArgs.put("infilename", s);
    	s = Console.getProperty("TRACE_OUTFILENAME");
    	if (s == null) {
    		// With no TRACE_OUTFILENAME, the output goes next to the input with ".fmt" added.
    		s = snapTraceFileName.concat(".fmt");
    	} else if (s.indexOf("%T") != -1) {
    		String firstBit  = null;
    		String middleBit = null;
    		String thirdBit  = null;
    		String trace_Threads = Console.getProperty("TRACE_THREADS");
    		// replace the %T in TRACE_OUTFILENAME with ALL, MULTI or the thread name (if one thread).  
    		// we already know there is a %T in there, otherwise we wouldn't be here.
    		int pos = s.indexOf("%T");
    		firstBit = new String("");
    		if (pos > 0) {
    			firstBit = s.substring(0, pos);
    		}
    		if (trace_Threads == null || (trace_Threads != null && trace_Threads.toUpperCase().equals("ALL"))) {
    			middleBit = "ALL";
    		} else {
    			middleBit = trace_Threads;
    			if (middleBit.indexOf(",") != -1) {
        			middleBit = "MULTI";
    			}
    		}
    		thirdBit  = new String("");
    		if (pos < s.length()) {
    			thirdBit = s.substring(pos + 2, s.length());
    		}
    		s = firstBit.concat(middleBit);
    		s = s.concat(thirdBit);
    	}
    	hashedArgs.put("outfilename", s);
		// Kept so doTraceFormat can record the expanded name as the output TRACE DISPLAY reads.
		savedFileName = s;
		s=Console.getProperty("TRACE_THREADS");
    	// "ALL" and "NULL" are compared case-sensitively here, as they are stored by
    	// checkThreadArgs and traceDatadir.
    	if (s != null && !s.equals("ALL") && !s.equals("NULL")) {
    		hashedArgs.put("thread", "-thread:"+s);
    	}
    	s=Console.getProperty("TRACE_INDENT");
    	if (s != null && s.toUpperCase().equals("TRUE")) {
    		hashedArgs.put("indent", "-indent");
    	}
    	s=Console.getProperty("TRACE_SYMBOLIC");
    	if (s != null && s.toUpperCase().equals("TRUE")) {
    		hashedArgs.put("symbolic", "-symbolic");
    	}
    	s=Console.getProperty("TRACE_ENTRIES");
    	if (s != null && !s.equals("ALL") && !s.equals("NULL")) {
    		hashedArgs.put("entries", "-entries:"+s);
    	}
    	// The array is sized from the table, so its length matches the number of index++ steps
    	// below and no slot stays null.
    	String[] args = new String[hashedArgs.size()];
    	int index=0;
    	if (hashedArgs.get("infilename")!=null) {
    		args[index++]=(String) hashedArgs.get("infilename");
    	}
    	if (hashedArgs.get("outfilename")!=null) {
    		args[index++]=(String) hashedArgs.get("outfilename");
    	}
    	if (hashedArgs.get("thread")!=null) {
    		args[index++]=(String) hashedArgs.get("thread");
    	}
    	if (hashedArgs.get("indent")!=null) {
    		args[index++]=(String) hashedArgs.get("indent");
    	}
    	if (hashedArgs.get("symbolic")!=null) {
    		args[index++]=(String) hashedArgs.get("symbolic");
    	}
    	if (hashedArgs.get("entries")!=null) {
    		args[index++]=(String) hashedArgs.get("entries");
    	}
    	return args;
    }
    
    // format the trace
    private String doTraceFormat(String args[]) {
    	// Runs TraceFormat with its output sent into a pipe that a J9TraceFormatterListener thread
    	// reads, keeping in step with it through waitFlag; returns the formatted file name, or
    	// FAIL_STRING on any failure.
    	String retString=FAIL_STRING;
    	
    	PipedInputStream pis=null;
        PrintStream ps=null;
        try {
            pis = new PipedInputStream();
            ps = new PrintStream(new PipedOutputStream(pis));
        } catch (IOException e) {
        	caller.notifyObservers("ERROR: Unexpected exception creating output pipe.");  
        	return retString;
        }
        // Reset before the listener starts so the loop below waits for a fresh signal instead of a
        // value left by an earlier run.
        waitFlag=0;
        J9TraceFormatterListener tfl = new J9TraceFormatterListener(pis, null, caller);
	    tfl.start();
	    // wait for the listener thread to signal that it is running
	    while (waitFlag < 1) {
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				caller.notifyObservers("ERROR: Unexpected exception during sleep.");  
				return retString;
			}
	    }
	    // The system properties are copied so the ibm.dg.trc.format change made for this run can
	    // be undone afterwards.
	    Properties savedSysProps = new Properties();
        savedSysProps.putAll(System.getProperties());
        // "NULL" is the cleared marker, so the default location applies.
        if (Console.getProperty("TRACE_DATADIR")!= null && !Console.getProperty("TRACE_DATADIR").toUpperCase().equals("NULL")) {
        	System.setProperty("ibm.dg.trc.format", Console.getProperty("TRACE_DATADIR"));
        }
        String s=null;
		// lets see if we can find TraceFormat.dat in the default place
		String default_dir = System.getProperty("java.home");
		default_dir = default_dir.concat(File.separator).concat("lib");
		// The data file is looked for where the formatter will look: ibm.dg.trc.format when set,
		// else java.home/lib.
		s = System.getProperty("ibm.dg.trc.format", default_dir);
		s = s.concat(System.getProperty("file.separator")).concat("TraceFormat.dat");
		caller.notifyObservers("Looking for Trace Format data in file: " + "\n   "+s+"\n");
		boolean datFound = new File(s).exists();
		if (datFound) {
			// The formatter writes into ps, whose data reaches the listener through the pipe.
			new TraceFormat(ps, args);
		} else {
			// The listener still ends, the pipe closes and the system properties are put back below.
			caller.notifyObservers("ERROR: Unable to format Trace file - TraceFormat.dat does not exist.");
		}
	    // wait for the listener thread to finish reading the formatter output
	    waitFlag=2;
	    // Polls every 50 ms until waitFlag reaches 3 through setWaitFlag, so the pipe is not
	    // closed while output is still being read.
	    while (waitFlag < 3) {
	    	try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				caller.notifyObservers("ERROR: Unexpected exception during sleep.");  
				return retString;
			}
	    }
	    try {
			ps.close();
			pis.close();
		} catch (IOException e) {
			caller.notifyObservers("ERROR: unexpected exception closing print stream.");  
			return retString;
		}
        //now reset the system properties
        System.setProperties(savedSysProps);
        if (!datFound) {
        	return retString;
        }
        // TRACE DISPLAY reads what the latest format wrote, a %T name as buildFormatArgs expanded
        // it. The summary run writes no such file and sets no name.
        if (!args[args.length - 1].equals("-summary")) {
        	if (Console.getProperty("TRACE_OUTFILENAME") != null) {
        		snapTraceOutputFileName=savedFileName;
        	} else {
        		snapTraceOutputFileName=new String(snapTraceFileName+".fmt");
        	}
        }
        retString=snapTraceOutputFileName;
	    return retString;
    }
    
    
    /**
     * Copies numBytes of dump memory starting at startAddr into the ".trc" file; "NEW" in any
     * case, ignoring surrounding spaces, truncates the file, and any other mode appends.
     */
    private static void writeDataToFile(long startAddr, int numBytes, String isNew) {
    	FileOutputStream ostream;
    	boolean okSoFar=true;
    	byte[] buffer=null;
    	boolean append=true;
    	if (isNew.toUpperCase().trim().equals("NEW")) {
    		append=false;
    	}
    	caller.notifyObservers("writing 0x"+Long.toHexString(numBytes)+" bytes from address 0x"+Long.toHexString(startAddr)+" to file \""+snapTraceFileName+"\"");
    	try {
        	ostream = new FileOutputStream(snapTraceFileName, append);
        } catch (IOException e) {
        	caller.notifyObservers("Exception opening FileOutputStream for "+snapTraceFileName);
        	return;
        }
        try {
        	// The whole region is read into one array of numBytes, so a large buffer takes the
        	// same amount of heap.
        	buffer = new byte[numBytes];
        	theDump.seekToMemoryAddress(startAddr);
        	theDump.readEx(buffer);
		} catch (Exception e) {
			caller.notifyObservers("Exception trying to put bytes into array");
			okSoFar=false;
		}
		// Nothing is written when the dump read failed, but the stream is still closed below.
		if (okSoFar) {
			try {
				ostream.write(buffer);
			} catch (IOException e) {
				caller.notifyObservers("Exception writing bytes to "+snapTraceFileName);
			}
		}
        try {
			ostream.close();
		} catch (IOException e) {
			caller.notifyObservers("Exception closing FileOutputStream");
		}
    }
    
    /** sets the flag used to synchronise with the trace formatter listener thread */
    public static void setWaitFlag(int waitFlag) {
    	J9JVMBaseTraceCommands.waitFlag = waitFlag;
    }

    /** returns the flag used to synchronise with the trace formatter listener thread */ 
    public static int getWaitFlag() {
    	return J9JVMBaseTraceCommands.waitFlag;
    }
    /**
     * Prints lines fromLine to toLine inclusive, numbered from 1 and each prefixed with "[n]";
     * returns true only if at least one line was shown, which the "+" paging uses to detect the
     * end of the file.
     */
    private boolean displayFile(String filename, int fromLine, int toLine) {
    	BufferedReader br = null;
    	File f=new File(filename);
    	FileReader fr = null;
    	boolean displayedAnythingYet=false;
    	// check the file exists & is OK
    	if (f.exists()==false) {
   			caller.notifyObservers("ERROR: the file "+f.getName()+" doesn't exist");
    		return false;
    	}
    	if (f.canRead() == false) {
    		caller.notifyObservers("ERROR: Unable to read the file "+f.getName());
    		return false;
    	}
    	
    	int lineNumber=1;
    	String line = null;
    	boolean done=false;
    	
		try {
			fr=new FileReader(f);
			br = new BufferedReader(fr);
			// Reading stops at the first line past toLine; with fromLine 26 and toLine 50 it reads
			// 51 lines and shows 25.
			while (br.ready() && !done) {
		        line = br.readLine(); 
		        // should we display this line?
		        if (lineNumber >= fromLine) {
		        	if (lineNumber <= toLine) {
		        		caller.notifyObservers("["+lineNumber+"] "+line);
		        		displayedAnythingYet=true;
		        	} else {
		        		done=true;
		        	}
		        }
		    	lineNumber++;
			}
			fr.close();
		    br.close();
		} catch (Exception e) {
			caller.notifyObservers("ERROR: Unexpected exception reading \""+snapTraceOutputFileName+"\" (" + e + ", "+e.getMessage()+")");
			e.printStackTrace();
		}
    	return displayedAnythingYet;
	}
    
    /**
     * Each call returns a new tokenizer over the allowed TRACE_ENTRIES components.
     */
    private static StringTokenizer getValidTraceEntries() {
    	return new StringTokenizer("dg,st,lk,xe,xm,ci,cl,dc,hpi,xhpi,java,awt,awt_dnd_datatransfer,Audio,jit,jdwp,mt,fontmanager,net,awt_java2d,awt_print", ",");
    }
    
    /**
     * threadList is a comma list of hex thread ids, "ALL", or "NONE" to reuse the stored
     * TRACE_THREADS. Ids are lower-cased before the checks, so "0X1A" passes the "0x" prefix test.
     * The value is stored only when every id passes.
     */
    private void checkThreadArgs(String threadList, ArrayList validThreads, boolean threadDisplay) {
    	// Records whether a list was passed; on a failed check, TRACE_THREADS is reset to ALL only
    	// when no list was passed.
    	boolean stringIn=false;
    	if(threadList!=null) {
    		stringIn=true;
    	}
    	// "NONE" swaps in the stored TRACE_THREADS, which falls back to ALL when unset.
    	if (threadList.equals("NONE")) {
    		//run from trace_threads currently in place
    		try {
				threadList=Console.getProperty("TRACE_THREADS");
			} catch (Exception e) {
				//nothing to do
			}
    		
    	}
    	if (threadList==null) {
    		threadList="ALL";
    	}
    	threadList = threadList.toLowerCase();
    	// ALL in any case stores "ALL" and skips validation, so the formatter gets no -thread
    	// option.
    	if(threadList.toUpperCase().equals("ALL")) {
    		Console.setProperty("TRACE_THREADS", "ALL");
    		caller.notifyObservers("\nThe trace formatter will be run without the -thread option");
    		return;
    	} 
    	if (threadList == null) {
    		caller.notifyObservers("No optional parameters supplied.");
    		return;
    	}
    	boolean problem=false;
        StringTokenizer st = new StringTokenizer(threadList, ",");
        // Each token must start with "0x", have hex digits after it, and, when the thread list was
        // read, appear in validThreads; "0x1a" passes the hex test, while "0x" alone or "0xzz"
        // does not.
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (!token.startsWith("0x")) {
            	caller.notifyObservers("ERROR: "+token+" does not must begin \"0x\" (hex)");
            	problem= true;
           	}
            if (!problem && token.length()==2) {
            	caller.notifyObservers("ERROR: 0x on it's own is not a valid hex number!!");
            	problem= true;
            }
            if (!problem) {
            	String tokenNum=token.substring(2,token.length());
            	//see if it's hex
            	try {
			        Long.parseLong(tokenNum ,16);
			    } catch( NumberFormatException e ) {
			    	caller.notifyObservers("ERROR: "+token+" is not a proper hex number.");
			        problem = true;
			    }
            }
           	if(threadDisplay) {
	            // Matched against the upper-cased ids collected by traceThreads, so "0x1a" matches
	            // a stored "0X1A".
	            if(validThreads.contains(token.toUpperCase())) {
	            	caller.notifyObservers(token + " is a valid thread.");
	            }else{
	            	caller.notifyObservers("ERROR: "+token+" is not in list of active threads.");
	            	problem=true;
	            }
           	}
        }
        try {
	        if(problem) {
	        	if (stringIn==false) {
	        		Console.setProperty("TRACE_THREADS", "ALL");
	        	}
	        } else {
	        	// The lower-cased list is stored only when every token passed.
	        	Console.setProperty("TRACE_THREADS", threadList);
	        }
        } catch (Exception e) {
        	caller.notifyObservers("ERROR: Unexpected Exception received setting TRACE_THREADS");
        	caller.notifyObservers("expception text:"+e.getMessage());
        	
        }
        String threadOptions=null;
        // Shows whatever value is now stored, whether or not this call changed it.
        threadOptions = Console.getProperty("TRACE_THREADS");
    	if (threadOptions != null) {
    		caller.notifyObservers("\nThe trace formatter will be run with the following option:");
    		caller.notifyObservers("\"-thread:"+threadOptions.toLowerCase()+"\"");
    	}
    }
    
    /**
     * Runs TraceFormat in summary mode with its output written to the ".info" file that
     * traceThreads parses; a later call does nothing once snapTraceInfoFileName is set.
     */
    private void cacheSummaryInfo() {
    	PrintStream ps=null;
		if (snapTraceFileName != null) {
			if (snapTraceInfoFileName == null) {
				String summaryArgs[] = {snapTraceFileName, snapTraceFileName+".tmp", "-summary"};
				try {
					ps = new PrintStream(new FileOutputStream(snapTraceFileName+".info"));
				} catch (IOException e) {
					caller.notifyObservers("ERROR: Unexpected exception creating printStream.");
					return;
				}
				new TraceFormat(ps, summaryArgs);
				ps.close();
				// Set only after the summary has been written and the stream closed, so a failed
				// stream creation lets a later call try again.
				snapTraceInfoFileName = new String(snapTraceFileName+".info");
			}
		} else {
			caller.notifyObservers("\nThe trace file must already exist before the TRACE CACHE command is run.\n(Use TRACE EXTRACT before running TRACE CACHE).") ;
		}
    }
}
