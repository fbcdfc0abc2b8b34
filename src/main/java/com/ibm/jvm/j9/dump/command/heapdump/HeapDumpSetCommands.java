package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.util.Observable;

/**
 * This class enables the local command settings.It's main purpose is to change the console property
 * values for HD_PORT, HEAPDUMPFILE, HEAPDUMPFORMAT and HD_HOST which can be set by commandAction and read by getProperty in the
 * HeapDumpFileCommand and HeapDumpNetCommand classes.    
 */

public class HeapDumpSetCommands extends HeapDumpAbstractCommand {
    
    /**
     * The Verb which triggers the action methods.
     */
    public static final String VERB = "SET";
    
    /**
     * Description of this class.
     */
    public static final String DESC = "Sets control for heapdump command";
    
	/**
	 * NOUNS and ACTIONS are matched by index, so both arrays must keep the same order and length.
	 * The first noun, "HEAPDUMP", sets the HEAPDUMPFILE property.
	 */
	private static final String[] NOUNS = {"HEAPDUMP", HeapDumpBaseCmds.FORMAT_PROPERTY, 
                                           HeapDumpNetCommand.PORT_PROPERTY, HeapDumpNetCommand.HOST_PROPERTY};
	
	  interface HeapDumpSetCommandActions {
	        String commandAction(CommandDetails cd, Observable ob);
	    }
	
	  /**
	   * One action per entry of NOUNS, in the same order.
	 */
	public static final HeapDumpSetCommandActions[] ACTIONS = new HeapDumpSetCommandActions[] {
       
		/**
         * commandAction to set the property HEAPDUMPFILE.
         * @return String, f.e.: Heapdump file is set to ....
         */
        new HeapDumpSetCommandActions() {
            public String commandAction(CommandDetails cd, Observable ob) {
            	String filename = cd.getRest();
            	// An empty rest shows the current value instead of setting it, which means a
            	// setting cannot be cleared to "".
            	if (filename.equals("")){
                    return("Heapdump file is currently set to " + Console.getProperty(HeapDumpFileCommand.FILE_PROPERTY));
            	} else {
            		Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY, filename);
            	    return("Heapdump file is set to " + filename);
            	} 
            }
        }, 
        
        /**
         * Either the commandAction "Classic" or "Portable" decides what kind of heap dump will
         * be written by the HeapDumpFileCommand/HeapDumpNetCommand class
         * @return SuccessString, f.e: The HeapDump output is set to Classic
         */
        new HeapDumpSetCommands.HeapDumpSetCommandActions() {
            public String commandAction(CommandDetails cd, Observable ob) {
            	
            	String dumptype = cd.getRest();
            	String result;
            	
            	if (dumptype.equals("")){
            		return "The current format for HeapDump is " + Console.getProperty(HeapDumpBaseCmds.FORMAT_PROPERTY);
            	}
            	
            	if (dumptype.equalsIgnoreCase(HeapDumpBaseCmds.CLASSIC_VALUE)){
            		Console.setProperty(HeapDumpBaseCmds.FORMAT_PROPERTY, HeapDumpBaseCmds.CLASSIC_VALUE);
            		// Changing the format also resets HEAPDUMPFILE to the default name, which
            		// discards any file name the user set.
            		Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY , HeapDumpUtil.getDefaultFileName());
            		result = "The HeapDump output is set to Classic";
            	} else if (dumptype.equalsIgnoreCase(HeapDumpBaseCmds.PORTABLE_VALUE)){
            		Console.setProperty(HeapDumpBaseCmds.FORMAT_PROPERTY, HeapDumpBaseCmds.PORTABLE_VALUE);
            		Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY , HeapDumpUtil.getDefaultFileName());
            		result = "The HeapDump output is set to Portable";
            	} else {
            		result ="Unknown Heapdump output type";
            	}
            	
                return(result);
            }
        },         
               
        /**
         * commandAction to set the property HD_PORT.
         * @return The String, f.e.: Heapump Network output port is now set to: 21179
         */
        new HeapDumpSetCommands.HeapDumpSetCommandActions() {
            public String commandAction(CommandDetails cd, Observable ob) {
            	String input = cd.getRest();
            	if (input.equals("")){
                    return("Heapdump Network output port is currently set to " + Console.getProperty(HeapDumpNetCommand.PORT_PROPERTY));            		
            	} else {
            		try {
            			// The parsed value is thrown away, and the original text is stored. Any
            			// int passes, including negative numbers and values above the port range.
            			Integer.parseInt(input); // only validates the number
            			Console.setProperty(HeapDumpNetCommand.PORT_PROPERTY, input);
                        return("Heapump Network output port is now set to: " + input);            			
            		} catch (NumberFormatException e) {
            			return("HD_PORT: Parameter is not a valid number");
            		}          		 
            	} 
            }
        },        
        
        /**
         * commandAction to set the property HD_HOST.
         * @return The String, f.e.: Heapdump Network Host is set to localhost
         */
        new HeapDumpSetCommands.HeapDumpSetCommandActions() {
            public String commandAction(CommandDetails cd, Observable ob) {
            	String hostname = cd.getRest();
            	if (hostname.equals("")){
                    return("Heapdump Network Host is currently set to " + Console.getProperty(HeapDumpNetCommand.HOST_PROPERTY));            		
            	} else {
            		Console.setProperty(HeapDumpNetCommand.HOST_PROPERTY, hostname);
            		return("Heapdump Network Host is set to " + hostname);            		 
            	} 
            }
        }
	};
    
    protected HeapDumpSetCommands(String Noun, HeapDumpBaseCmds cp, Observable o){
        super(VERB, Noun, cp, o, DESC);    	
	}
    
    /**
     * This method creates an array of HeapDumpSetCommands, one for every noun.
     * @param cp
     * @param o
     * @return HeapDumpSetCommands[]
     */
	public static HeapDumpSetCommands[] getHeapDumpSetCommands(HeapDumpBaseCmds cp, Observable o){
		HeapDumpSetCommands[] result =  new HeapDumpSetCommands[NOUNS.length];
		for(int i = 0; i < NOUNS.length; i++){
			result[i] = new HeapDumpSetCommands(NOUNS[i], cp, o);
		}		
		return result;
	}

	/**
	 * checks if there's an implemented action for this noun
	 * @see HeapDumpAbstractCommand#checkUserInput(CommandDetails)
	*/
	public boolean checkUserInput(CommandDetails cd) {
        // The verb and noun are matched with case, while action() compares the noun ignoring case.
        // Only upper-case input such as "SET HD_HOST" reaches action().
        if (cd.getVerb().equals(VERB)) {
            for (int i = 0; i < NOUNS.length; i++) {
                if (cd.getNoun().equals(NOUNS[i])) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }		
	}

	/**
	 * Executes the commandAction by calling the interface ACTIONS
	 * @see HeapDumpAbstractCommand#action(CommandDetails, Observable)
	 */
	public String action(CommandDetails cd, Observable ob) {	
        // Nouns are added before each comparison, so on a match the partly built list is dropped,
        // and only when nothing matches is the full list returned.
        StringBuffer result = new StringBuffer("Unknown settings: available settings are: ");
        for (int i = 0; i < NOUNS.length; i++) {
        	result.append(NOUNS[i]);
        	result.append(" ");
            if (cd.getNoun().equalsIgnoreCase(NOUNS[i])) {
                return ACTIONS[i].commandAction(cd, ob);
            }
        }
		return result.toString();
	}

}
