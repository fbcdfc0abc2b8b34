/*
 * Represents one Java monitor from a dump, keeping its id, owner and associated object both as the
 * given strings and as parsed numbers, and registering itself with the console once built. Its
 * waiter queries scan the Java threads of the dump's current JVM, match each thread's monitorId
 * against this monitor's id string, and split the matches by thread state into threads blocked on
 * entry and threads waiting for notification.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;
import java.util.Vector;

/***********************************************************************************************************************
 * Object to represent a java monitor 
 **********************************************************************************************************************/
public class J9Monitor {

   private String name = null;
   private long id = 0;
   private long owner = 0;
   private String idAsString = null;
   private String ownerAsString = null;
   private long objectAddr = 0;
   private String objectAddrAsString = null;
	
	/***************************************************************************
	 * Constructor
	 * @param idIn
	 * @param nameIn
	 * @param ownerIn
	 * @param objectIn
	 **************************************************************************/
	public J9Monitor(String idIn, String nameIn, String ownerIn, String objectIn) {
	    idAsString = idIn;
	    name = nameIn;
	    id = DumpUtils.parseLongHex(idIn);
	    ownerAsString = ownerIn;
	   this.objectAddrAsString = objectIn;
	   // A null owner or object leaves the numeric field at 0, so 0 from getOwner or getObjectAddr
	   // means none was given.
	   if(ownerIn != null){
	      owner = DumpUtils.parseLongHex(ownerIn);
	   }
	   // A default name is chosen only when none is given: with no object it is "Un-named
	   // Monitor", otherwise "Object monitor @ " followed by the monitor id string, e.g. id "0x2a"
	   // gives "Object monitor @ 0x2a".
	   if (name == null) {
	      if (objectIn == null) {
	         name = "Un-named Monitor";   
	      } 
	      else {
	         name = "Object monitor @ " + idAsString;
	      }
	   }
	   if (objectIn != null) {
	      objectAddr = DumpUtils.parseLongHex(objectIn);
	   }
      // Runs last, so the console receives a monitor whose fields are all set.
      J9JVMConsole.addMonitor(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n" + this.name);
		sb.append("\n  id= " + idAsString);
		return sb.toString();
	}
	
	/*******************************************************************************************************************
	 * Accessors
	 ******************************************************************************************************************/
	public long  getId() {
		return this.id;
	}

	public String getIdAsString() {
		return this.idAsString;
	}

	public String getName() {
		return this.name;
	}
	
	public long getOwner() {
		return this.owner;
	}
	
	public String getOwnerAsString() {
		return this.ownerAsString;
	}
	
	/***************************************************************************
	 * @return Returns the objectAddr.
	 **************************************************************************/
	public long getObjectAddr() {
		return objectAddr;
	}

	public Vector getEnterWaiters(){
	   Vector v = new Vector();
	   J9Jvm jvm = DumpConsole.getTheDump().getCurrentJvm();
      for (Iterator threads = jvm.getJavaThreads(); threads.hasNext(); ) {
         GenericThread t = (GenericThread) threads.next();
         // Matching uses exact string equality with idAsString, so a thread's monitorId must be
         // written in the same form as the id given here; each call builds a fresh Vector, which
         // is empty when no thread matches.
         if((t.monitorId != null) && t.monitorId.equals(idAsString)) {
            // Threads in state "Blocked" on this monitor are waiting to enter it.
            if(t.getState().equals("Blocked")) v.add(t);
         }
      }
      return v;
	}

   public Vector getNotifyWaiters(){
      Vector v = new Vector();
      J9Jvm jvm = DumpConsole.getTheDump().getCurrentJvm();
      for (Iterator threads = jvm.getJavaThreads(); threads.hasNext(); ) {
         GenericThread t = (GenericThread) threads.next();
         // Same scan as getEnterWaiters, but selecting the "Waiting" state instead of "Blocked",
         // so a thread appears in at most one of the two lists.
         if((t.monitorId != null) && t.monitorId.equals(idAsString)) {
            // Threads in state "Waiting" on this monitor are waiting to be notified.
            if(t.getState().equals("Waiting")) v.add(t);
         }
      }
      return v;
   }

	
	/***************************************************************************
	 * @return Returns the objectAddrAsString.
	 **************************************************************************/
	public String getObjectAddrAsString() {
		return objectAddrAsString;
	}
	
}
