/*
 * Splits command text on whitespace. The first token is the uppercased verb and the second is the
 * noun, kept both uppercased and in its original case. The getters for verb and noun pass them
 * through Console.commandPreProcessor on every call.
 */
package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.util.StringTokenizer;

public class CommandDetails {
	private String verb;
	private String noun;
	private String nounOriginal;
	private String rest = "";
	boolean equalFound = false;
	
	public CommandDetails(String in) {
		StringTokenizer st = new StringTokenizer(in);
		if(st.countTokens() > 0) {
			verb = st.nextToken().toUpperCase();
			if(st.hasMoreTokens()) {
				nounOriginal = st.nextToken();
				noun = nounOriginal.toUpperCase();
				int equalPos = noun.indexOf("=");
				if(-1 != equalPos) {
					nounOriginal = nounOriginal.substring(equalPos);
					nounOriginal.toUpperCase();
					equalFound = true;
				} else {
					// Only when the noun holds no "=". "ex my  file.txt" gives rest "file.txt";
					// later tokens are joined by single spaces.
					while(st.hasMoreTokens()) {
						rest = rest + st.nextToken();
						if(st.hasMoreTokens()) {
							rest = rest + " ";
						}
					}
				}
			} 
		}
	}
	
	
	public boolean isEqualFound() {
		return equalFound;
	}


	public String getNoun() {
		String nounRet = null;
		if(noun != null) {
			nounRet = Console.commandPreProcessor(noun);
		}
		return nounRet;
	}

	public String getNounOriginal() {
		return nounOriginal;
	}

	public String getRest() {
		return rest;
	}

	public String getVerb() {
		String verbRet = Console.commandPreProcessor(verb);
		return verbRet;
	}
	
	
	public void setRest(String rest) {
		this.rest = rest;
	}
}
