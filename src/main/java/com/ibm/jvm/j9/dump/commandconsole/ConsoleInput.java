package com.ibm.jvm.j9.dump.commandconsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * ConsoleInput class - response to user input
 */

public class ConsoleInput {
	private static BufferedReader in;
	private static int count = 0;
	
	private Class performingClass = null;
	private Method performingMethod = null;
		
	
	/**
	 * The reader is static, so every instance shares the one created most recently.
	 */
	ConsoleInput(){
		//this supplies a vanilla input that can be used to enable you to run  without changing things
		in= new BufferedReader(
                new InputStreamReader(System.in));
	
	}
	
	public String getInput(){		
		// "!!!!!" is returned when reading fails, and also whenever performingClass is set, since
		// nothing else is read then; "quit" is returned at the end of the input.
		String retString = "!!!!!";
		
		if (performingClass == null){
			// stick with the traditional input from a text console
			try {
				retString = in.readLine();
				// The end of the input ends the session as quit does.
				if (retString == null) {
					retString = "quit";
				}
			} catch (IOException e) {				
				return "!!!!!";
			}
		}
		return retString;
	}	
}
