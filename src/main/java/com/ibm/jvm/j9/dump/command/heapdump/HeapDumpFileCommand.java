package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

/** 
 * This Class represents the heapdump file command and implements the checkUserInput and action method.
 * The instantiation of this class is managed by HeapDumpBaseCmds.
 */
public class HeapDumpFileCommand extends HeapDumpAbstractCommand {
	
    /** 
     * This noun specifies the Property "HEAPDUMPFILE"
     */ 	
	public static final String FILE_PROPERTY = "HEAPDUMPFILE";

    /** 
     * Files ending with .gz will be compressed.The action method will check
     * this.
     */ 	
	public static final String GZIP_EXTENSION = ".gz";
	
    /** 
     * This final NOUN specifies the Command ("F") which is required to execute the
     * action method. checkUserInput will check this.
     */ 
	public static final String NOUN = "F";
	
	/** 
	 * Description of this Class.
	 */
	private static final String DESC = "Writes a portable heapdump file to disk";
	
    /** 
     * @param cp The HeapDumpBaseCmds instance
     * @param o The Observable Class
     */ 
	public HeapDumpFileCommand(HeapDumpBaseCmds cp, Observable o){
		super(NOUN, cp, o, DESC);		
	}
	
    /** 
     * @param cd The best matching task to decide which action has to be taken
     * @return true if the noun of the input is equal to NOUN.
     */
	public boolean checkUserInput(CommandDetails cd){		
		return cd.getNoun().equals(NOUN);
	}
	
    /** 
     * The method writes a Heapdump file in the portable or classic format, depending on
     * the configured format.
     * If the file ends with .gz, the heapdump will be compressed with
     * GZIPOutputStream.
     * Should an error occur, the heapdump stops and returns "Heapdump failed"
	 * @param cd The best matching task to decide which action has to be taken     
     * @return The SuccessString, f.e: Heapdump successful
     */
	public String action(CommandDetails cd, Observable ob){

		String heapDumpFileName = Console.getProperty(FILE_PROPERTY);
		
		// An empty or unset property falls back to the default file name instead of making a File
		// from an empty path.
		if(heapDumpFileName == null || heapDumpFileName.equals("")) {
		    heapDumpFileName = HeapDumpUtil.getDefaultFileName();
		}
		
		File heapDumpFile = new File(heapDumpFileName);

	    ob.notifyObservers("Now dumping heapdump file " + heapDumpFile.getAbsolutePath());
	    ob.notifyObservers("\n");	  
	    
	    HeapDumpStats stats = null;
	    
	    try{	    	
	    	// The file is opened before the extension is checked, so a name ending in ".gz" is
	    	// still created at exactly that path, with gzip wrapped around the raw stream.
	    	OutputStream rawOutputStream = new FileOutputStream(heapDumpFileName);
            if (heapDumpFileName.endsWith(GZIP_EXTENSION)){
            	ob.notifyObservers("Writing Compressed Heapdump\n");
                // Only the end of the full name is checked, and case matters, so "dump.GZ" is
                // written uncompressed.
                rawOutputStream = new GZIPOutputStream(rawOutputStream);
            }	        			

            if (HeapDumpUtil.isPortableDump()){
	        	ob.notifyObservers("Writing Heapdump in Portable Format");	        	        	
	        	stats = HeapDumpUtil.doPortableHeapDump(rawOutputStream);	        	
            } else {
	        	ob.notifyObservers("Writing Heapdump in Classic Format"); 
                // The classic format is written as text through the platform default charset,
                // while the portable format gets the byte stream directly.
                Writer output = new OutputStreamWriter(rawOutputStream);
                stats = HeapDumpUtil.doClassicHeapDump(output);               
	        }
	        	                   
	        // Both dump methods must return non-null stats, or this throws, and the catch block
	        // reports "Heapdump failed".
	        if (stats.errorsOccurred()){	        	
	        	ob.notifyObservers("Heapdump complete with errors, number of objects processed = " + stats.getNumberOfObjects() + 
	        			           	", number of errors: " + stats.getNumberOfErrors());	        		        	
	        } else {
	        	ob.notifyObservers("Heapdump complete, number of objects processed = " + stats.getNumberOfObjects());
	        }	        
			       
			
		} catch (Exception e){
			// Any exception, including a failure to open the file, is sent to the observers as a
			// full stack trace, and only a short status text is returned.
			ob.notifyObservers("Error writing Heapdump: ");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ob.notifyObservers(sw.toString());
			return "Heapdump failed";
		}

		// Once the try block has ended normally, stats is already set, so the null branch is
		// reached only if a dump method returned null.
		if (stats != null){
			if (stats.errorsOccurred()){
				return "Heapdump complete with errors";
			} else {
		    	return "Heapdump successful";
			}
		} else {
			return "Heapdump failed";
		}
	}
	
}
