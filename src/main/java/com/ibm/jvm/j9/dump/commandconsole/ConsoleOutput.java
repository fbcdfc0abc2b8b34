package com.ibm.jvm.j9.dump.commandconsole;

/**
 * default output class
 * writes to System.out unless a performer is supplied
 * to handle the output instead
 *
 */
public class ConsoleOutput {
	
	/*
	 * 
	 * This provides the framework for outputting to somewhere - normally it should go to System.out
	 * you could formulate special requirements using this object instead or just push the required things into
	 * System.out in the main function
	 * example
	 * 
	 * GUIconsoleOutput extends consoleOutput implements Runnable{...}
	 * 
	 * GUIconsoleOutput performer;
	 * 
	 * public doOutput(Object o){
	 * 		// do this, this may involve doing something else as well....
	 * 		performer.doOutput(o);
	 * 
	 * }
	 * 
	 */

	private ConsoleOutput performer;
	/**
	 * "*" marks the default System.out output; Console.setOutput never closes outputs with this
	 * name.
	 */
	private String name = "*";

	public ConsoleOutput(){
		//this supplies a null output and sends it to be output on system.out
		performer = null;
	
	}
	
	/**
	 * Output is forwarded down the chain of performers until one has no performer and prints.
	 */
	public ConsoleOutput(ConsoleOutput iDoOutput){
		//output is delegated to the supplied performer
		performer = iDoOutput;
		
	}
	
	/**
	 * Always reports success; failures in a performer are not passed back.
	 */
	public boolean doOutput(Object o){		
		if (performer == null){
			System.out.println(o.toString());
			/* depending upon processing you may want to disconnect this and use the single
			 * argument System.out.print code instead 
			 */
		}
		else{
			performer.doOutput(o);
		}
		return true;
	}

	
	public String toString(){
		String retString ="default output (*) to System.out";
		return retString;
	}

	public String getName() {
		return name;
	}

	public void setName(String string) {
		this.name = string;
	}

	/**
	 * a single instance of any of the ConsoleOutput objects you should not need to close a stream or assign any
	 *
	 */
	public void close() {
		//  default is to do nothing
	}
		
}
