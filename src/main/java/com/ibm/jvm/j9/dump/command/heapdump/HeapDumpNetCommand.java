package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.command.CommandDetails;
import com.ibm.jvm.j9.dump.commandconsole.Console;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Observable;
import java.util.zip.GZIPOutputStream;

/**
 * This Class represents the heapdump network command and implements the checkUserInput and action method.
 * The instantiation of this class is managed by HeapDumpBaseCmds.
 */

public class HeapDumpNetCommand extends HeapDumpAbstractCommand {

  /**
   * This noun specifies the Property "HD_PORT"
   */
  public static final String PORT_PROPERTY = "HD_PORT";

  /**
   * This noun specifies the Property "HD_HOST"
   */
  public static final String HOST_PROPERTY = "HD_HOST";

  /**
   * Default port is set to 21179.
   */
  public static final int DEFAULT_PORT = 21179;

  /**
   * Default hostname is set to localhost
   */
  public static final String DEFAULT_HOST = "localhost";

  /**
   * Holds the description of this Class.
   */
  private static final String DESC = "Writes a portable heapdump file to a host/port";

  /**
   * Method Action will execute only  if this specifies the Command ("N")
   * checked by method checkUserInput
   */
  public static final String NOUN = "N";

  /**
   * Constructor, the default settings are written to the console properties.
   */
  public HeapDumpNetCommand(HeapDumpBaseCmds cp, Observable o) {
    super(NOUN, cp, o, DESC);
    // This runs for each new instance and puts HD_PORT and HD_HOST back to their defaults,
    // discarding earlier SET values.
    Console.setProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT));
    Console.setProperty(HOST_PROPERTY, DEFAULT_HOST);
  }

  /**
   * @param cd The best matching task to decide which action has to be taken
   * @return true if the noun of the input is equal to NOUN.
   */
  public boolean checkUserInput(CommandDetails cd) {
    return cd.getNoun().equals(NOUN);
  }

  /**
   * Retrieves the hostname from the console properties.
   * @return The configured host name
   */
  public String getHost() {
    return Console.getProperty(HOST_PROPERTY);
  }

  /**
   * The method action will retrieve the network port from the console properties and check
   * if it's a valid number.
   * @return The network port, 0 if it is not a valid number
   */
  public int getPort() {

    int result = 0;
    try {
      // A missing or non-numeric HD_PORT gives 0 and a stderr message instead of an exception. The
      // socket then fails to connect and that failure is reported through action().
      result = Integer.parseInt(Console.getProperty(PORT_PROPERTY));
    } catch (NumberFormatException e) {
      System.err.println("Network port is not set correctly");
    }
    return result;
  }

  /**
   * The method action will write a heapdump to the host specified by the console properties.
   * The network will create a socket with given Host and Port and then does a heapdump in the
   * portable or classic format. Should an error occur, the heapdump stops and returns "Heapdump failed"
   * @param cd The best matching task to decide which action has to be taken
   * @return The SuccessString, f.e: Heapdump Successful
   */
  public String action(CommandDetails cd, Observable ob) {

    // getHost() and getPort() are read again when the socket opens, so a property change between
    // the two reads would make the message show a different target.
    ob.notifyObservers("Now dumping heapdump to host:" + getHost() + " port:" + getPort());
    ob.notifyObservers("\n");

    HeapDumpStats stats = null;

    try {

	  if (HeapDumpUtil.isPortableDump()) {
			
	        	ob.notifyObservers("Writing HeapDump in Portable Format");
	        	// The socket from getNetworkOutputStream is never kept here, so the only way to
	        	// close it is through the stream handed to the dump method.
	        	stats = HeapDumpUtil.doPortableHeapDump(getNetworkOutputStream(getHost(), getPort()));
	      	} else {		
	        	ob.notifyObservers("Writing HeapDump in Classic Format");
	        	stats = HeapDumpUtil.doClassicHeapDump(getNetworkPrintWriter(getHost(), getPort()));  	    	          		      	
	      	}
    } catch (Exception e) {
      ob.notifyObservers("Error writing heap dump: ");
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      ob.notifyObservers(sw.toString());
      return "Heapdump failed";
    }

    // A null stats from a dump method would throw here, outside the try block, so nothing catches
    // it.
    if (stats.errorsOccurred()) {
      return "Number of Object processed = " + stats.getNumberOfObjects() + ", Number of Errors: "
          + stats.getNumberOfErrors() + "\n Heapdump Complete with Errors";
    } else {
      return "Number of Object processed = " + stats.getNumberOfObjects() + "\n Heapdump Successful";
    }

  }

  private OutputStream getNetworkOutputStream(String remoteHost, int remotePort) throws IOException {
    Socket socket = new Socket(remoteHost, remotePort);
    return socket.getOutputStream();
  }

  /**
   * Sends a plain-text format header, then returns a gzip-compressing writer on the same stream.
   */
  private PrintWriter getNetworkPrintWriter(String remoteHost, int remotePort) throws IOException {
    OutputStream out = getNetworkOutputStream(remoteHost, remotePort);
    PrintWriter first = new PrintWriter(out);
    // This header line goes out uncompressed and is flushed first, so the receiver can read it as
    // text before the gzip data on the same socket begins.
    first.println("// FORMAT=.txt.gz");
    first.flush();
    // The first writer is not closed, because closing it would close the shared socket stream.
    // Everything after the header must go through sec.
    PrintWriter sec = new PrintWriter(new BufferedOutputStream(new GZIPOutputStream(out)));
    return sec;
  }

}
