package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/** 
 * This Class is the plugin for the heapdump commands that can be used in a dump console.
 */
public class HeapDumpBaseCmds extends CommandPlugin {

    /**
     * The SET commands come first in the list, so go() offers each input to them before the file
     * and net commands, and the first match wins.
     */
    private ArrayList commandSet = new ArrayList(Arrays.asList(HeapDumpSetCommands.getHeapDumpSetCommands(this,null)));
    public static final String FORMAT_PROPERTY = "HEAPDUMPFORMAT";
    public static final String CLASSIC_VALUE   = "Classic";
    public static final String PORTABLE_VALUE  = "Portable";
    
    /** 
     * Constructor,The Commands HeapDumpFileCommand and HeapDumpNetCommand, will be added
     * to the commandSet.
     */
    public HeapDumpBaseCmds(){    	
    	commandSet.add(new HeapDumpFileCommand(this, null));    	
        commandSet.add(new HeapDumpNetCommand(this, null));    	    	   
        // This runs on every construction and overwrites any HEAPDUMPFILE or HEAPDUMPFORMAT value
        // set earlier with the defaults. The format is reset first, so the default file name
        // follows it.
        Console.setProperty(FORMAT_PROPERTY ,  PORTABLE_VALUE); // default to portable    	
        Console.setProperty(HeapDumpFileCommand.FILE_PROPERTY , HeapDumpUtil.getDefaultFileName());
    }   
    
    /** 
     * @param input
     * @param origInput
     * @return The result String from the executed commandAction
     */
    public String go(String input, String origInput) {
        CommandDetails cd = new CommandDetails(input);
        String verb = cd.getVerb();
        // A verb this plugin does not accept gives null, which lets the console pass the input on,
        // while an accepted verb with no matching noun gives an error text.
        if (HeapDumpAbstractCommand.isAcceptedVerb(verb)) {
            String result = null;
            Iterator iter = commandSet.iterator();            
            while (iter.hasNext()) {
                HeapDumpAbstractCommand element = (HeapDumpAbstractCommand) iter.next();
                if (element.checkUserInput(cd)) {
                    return element.action(cd, this);
                }
            }
            result = "Noun not accepted";
            return result;
        }
        return null;
    }

    /** 
     * Nothing to clean up.
     */
    public String cleanUp() {
        return null;
    }
    
    /** 
     * Returns the Set of possible HeapDump Commands. 
     * @return CommandSet
    */
    public Command[] getCommandSet() {
        // This returns a new array on each call, so changes to it do not reach commandSet.
        return (Command[]) commandSet.toArray(new Command[0]);
    }

}
