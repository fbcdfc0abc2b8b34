package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.CommandDetails;

import java.util.Observable;

/** 
 * Base of the heapdump commands: each is a Command registered by HeapDumpBaseCmds, that says
 * whether it handles an input line and then carries it out.
 */
public abstract class HeapDumpAbstractCommand extends Command {

    /** 
     * The verb of the commands that write a heapdump ("HD F", "HD N").
     */
	public static final String VERB = "HD";

    /** 
     * A command with the default verb HD.
     */
	protected HeapDumpAbstractCommand(String noun, HeapDumpBaseCmds cp, Observable o, String desc) {
		// Commands such as "HD F" use this form; a command with another verb, such as SET, uses
		// the five-argument constructor.
		this(VERB, noun, cp, o, desc);
	}

	protected HeapDumpAbstractCommand(String verb, String noun, HeapDumpBaseCmds cp, Observable o, String desc) {
		super(verb, noun, cp, false, false, false, desc);
	}

    /** 
     * @return true for the verbs of the heapdump commands: SET and HD
     */
	public static boolean isAcceptedVerb(String verb) {
		// A null verb gives false, because equals is called on the constants.
		return VERB.equals(verb) || HeapDumpSetCommands.VERB.equals(verb);
	}

    /** 
     * @return true if this command handles the input
     */
	public abstract boolean checkUserInput(CommandDetails cd);

    /** 
     * Carries out the command, sending progress to ob.
     * @return the result message
     */
	public abstract String action(CommandDetails cd, Observable ob);
}
