/*
 * Writes console output lines to a file chosen by an id that starts with "FILE:". init must
 * succeed before doOutput or close is used. It opens the stream, names this output after the file
 * so Console can close or remove it by that name, and turns on command echo so the file records
 * each command alongside its results.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConsoleOutputToFile extends ConsoleOutput{

	private String fileName;
	private File file;
	private FileOutputStream out;

	
	public boolean init(String fileId) {
		boolean bRet = false;

		// Skips the first five characters, so "FILE:out.txt" opens "out.txt".
		this.fileName = fileId.substring(5); // get past FILE:
		this.file = new File(fileName);
		if (file != null) {
			if (file.isFile() && file.canWrite() ) {
				// if a file exists it should check for read access as well
				
				try {
					// Opening without append replaces any existing contents of the file.
					out = new FileOutputStream(file);
					bRet = true;
					this.setName(fileName);
					Console.setBCommandEcho(true);
				}catch (IOException e) {
				}
			} else if (file.isFile() && ! file.canWrite()){
				// exists but not read or write OK
				
			}else {
				// not a file...
				try {
					// createNewFile returns false for an existing directory, so that case leaves
					// bRet false.
					if (file.createNewFile()) {
						out = new FileOutputStream(file);
						bRet = true;
						this.setName(fileName);
						Console.setBCommandEcho(true);
					}
				} catch (IOException e) {
				}
				
			}
		}
		
		return bRet;
	}
	
	public boolean doOutput(Object o){
		
		try {
			if (o instanceof String){
				out.write(((String)o).getBytes());
				out.write('\n');
			} else {
				// do assumed output 
				String str = o.toString();
				out.write((str).getBytes());
				out.write('\n');
			}
			
		} catch (IOException e) {
			// Reports the failure on System.err and returns false; Console.doOutput does not check
			// this result.
			System.err.println("Unable to write output to \""+fileName+"\"" + "due to IOException");
			return false;
		}
		
		
		return true;
	}
	public String toString(){
		String retString ="CommandConsoleOutputToFile output (FILE:) to \""+this.fileName +"\"";
		return retString;
	}

	public void close(){
		try {
			out.close();
		} catch (IOException e) {
		}
		
	}	
}
