/*
 * Runs the interactive console for J9 dumps and holds, in static tables, the classes, class
 * loaders, methods, heaps, monitors, locked objects, threads and trace buffers that other code
 * registers through the add methods and reads back through the get methods. main first checks the
 * arguments, with analyseArgs storing the switch values in static fields, then builds the console.
 * The constructor registers the base command set and its help text, hands processArgs to the
 * console as the argument processor, and may enter the main loop. processArgs turns the stored
 * switches into console commands.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.command.Command;
import com.ibm.jvm.j9.dump.command.J9JVMBaseCmds;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9Gpf;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9TraceBuffer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

public class J9JVMConsole extends DumpConsole
{
 /**
  * Together with minorVersion this forms the version text in the title that main builds, for
  * example "1.15".
  */
 private static int majorVersion = 1;
 private static int minorVersion = 15;


 /**
  * Set by each construction, so a later console replaces an earlier one as the observer that the
  * static methods refer to.
  */
 private static J9JVMConsole mySelf;
 protected static J9Gpf gpfData = new J9Gpf();

// The following are used as lookup tables

 protected static HashMap knownClassesByName = new HashMap();
 /**
  * The id-keyed tables are read with "0x" plus Long.toHexString, lowercase and without leading
  * zeros, so address 4096 is looked up as "0x1000"; an entry stored under another spelling of the
  * same id is not found.
  */
 protected static HashMap knownClassesById = new HashMap();
 protected static HashMap knownClassLoadersByID = new HashMap();
 /**
  * Shared by addCodeId and addJitCodeId, keyed by a Long; a method id and a JIT id with the same
  * value overwrite each other.
  */
 protected static HashMap codeIds = new HashMap();
 protected static Vector knownHeaps = new Vector();
 protected static DvNamesIndexFile namesFile;
 protected static Vector knownMonitors = new Vector();
 protected static HashMap knownMonitorsByName = new HashMap();
 protected static HashMap knownMonitorsById = new HashMap();
 /**
  * Keyed by the object address as a Long, so a second object at the same address replaces the
  * first.
  */
 protected static HashMap LockedObjectsByAddress = new HashMap();
 protected static HashMap knownThreadsById = new HashMap();
 /**
  * addTraceBuffer only appends, and nothing in this class clears the vector, so walking the same
  * chain twice lists its buffers twice.
  */
 private static Vector traceBuffers = new Vector();
 private static long traceFileHeaderAddress;
 private static int traceFileHeaderLength;
 
 private static PropertyResourceBundle helpData;


 public J9JVMConsole (String aTitle, boolean bStartMainLoop)
 {
  super (
         aTitle,
         false
        );

  // Assigned before the observer registrations below, which pass it in.
  mySelf = this;

  J9JVMBaseCmds baseCmds = new J9JVMBaseCmds();
  Command[] baseCommandSet = baseCmds.getCommandSet();

  registerCommandSet(baseCommandSet);
 
  
  baseCmds.addObserver(mySelf);

  try
  {
   // A missing bundle leaves helpData null, so no help is added and startup goes on.
   helpData = (PropertyResourceBundle)ResourceBundle.getBundle("com.ibm.jvm.j9.dump.command.J9JVMBaseCmdsHelp");
  }
  catch (MissingResourceException mre)
  {
   // help text is optional
  }
  if (helpData != null)
  {
   addHelp(helpData);
  }

  baseCmds.addObserver(mySelf);

  Method argsProcessingMethod = null;
  try
  {
   // If no public no-argument processArgs is found, null is passed on and no argument processing
   // is set.
   argsProcessingMethod = this.getClass().getMethod("processArgs");
  }
  catch (NoSuchMethodException nsme)
  {
   // leave the processor method unset
  }
  setArgsProcessorMethod(argsProcessingMethod);
  // main passes true; with false the caller has to drive the loop itself.
  if (bStartMainLoop)
  {
   mainLoop();
  }
 }

 /**
  * Entry point. A single argument not starting with '-' (other than "?" or a zip) is checked as a
  * dump file before any parsing. Bad arguments print the usage text and exit with status 0.
  */
 public static void main(String[] args)
 {
  if (0 < args.length)
  {
   // For example "core.dmp" is checked here, while "-dcore.dmp", "?" and "core.dmp.zip" go
   // straight to analyseArgs.
   if (1 == args.length && ! args[0].startsWith("-") && ! args[0].equals("?") && -1 == args[0].indexOf(".zip"))
   {
    // its not a '-' command, "?" or a zip so it'd better be the dumpfile name

    int stat = Dump.dumpStat(args[0]);
    // The status is a set of bit flags. Support is tested first, then existence, then readability,
    // so the message names the earliest check that failed.
    if (0 == (Dump.DUMP_SUPPORTED & stat)) // not usable as a dump
    {
     if (0 == (Dump.FILE_EXISTS & stat))
     {
      doOutput("\n\""+args[0]+"\" does not exist - invalid invocation\n");
     }
     else
     {
      if (0 == (Dump.FILE_READABLE & stat))
      {
       doOutput("\n\""+args[0]+"\" exists but is not readable - invalid invocation\n");
      }
      else
      {
       doOutput("\n\""+args[0]+"\" exists and is readable, but is not recognised as a valid dump - invalid invocation\n");
      }
     }
     doOutput(usageInfo());
     System.exit(0);
    }
   }

   // A non-null result is either an error message or, for "?", the usage text, and both end the
   // run.
   String retString = analyseArgs(args);
   if (retString != null)
   {
    // the arguments could not be processed
    doOutput("\n"+retString+"\n");
    doOutput(usageInfo());
    System.exit(0);
   }
  }
  new J9JVMConsole("(com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole) version "+Integer.toString(majorVersion)+"."+Integer.toString(minorVersion),true);
 }
 private static String wParm;
 private static String iParm;
 private static String oParm;
 private static String dParm;
 private static String mParm;

 private static String jitVersion;
 
 /**
  * Issues the commands in a fixed order: work directory, output, dump, metadata, and last the
  * input command file, so the file runs after the other settings are in place. Each step runs only
  * when its switch was given.
  */
 public static void processArgs()
 {
  doOutput("\nProcessing input arguments, please wait...");
  int pos;
  String in;
  String out = null;
  if (null != wParm)
  {
   in = "SET WORKDIR "+wParm;
   doOutput(" Issuing \""+in+"\"");
   // The command text is uppercased only for the lookup; if no registered command matches (-1),
   // the step is skipped without a message.
   pos = findVerbNounCombo(in.toUpperCase());
   if (-1 != pos)
   {
    out = doCommand(pos, in, null);
    if (null != out)
    {
     doOutput("\n\t\t"+out);
    }
   }
  }
  if (null != oParm)
  {
   in = "SET OUTPUT "+ oParm;
   doOutput(" Issuing \""+in+"\"");
   pos = findVerbNounCombo(in.toUpperCase());
   if (-1 != pos)
   {
    out = doCommand(pos, in, null);
    if (null != out)
    {
     doOutput("\n\t\t"+out);
    }
   }
  }
  if (null != dParm)
  {
   in = "SET DUMP "+dParm;
   doOutput(" Issuing \""+in+"\"");
   pos = findVerbNounCombo(in.toUpperCase());
   if (-1 != pos)
   {
    out = doCommand(pos, in, null);
    if (null != out)
    {
     doOutput("\n\t\t"+out);
    }
   }
  }
  if (null != mParm)
  {
   in = "SET METADATA "+mParm;
   doOutput(" Issuing \""+in+"\"");
   pos = findVerbNounCombo(in.toUpperCase());
   if (-1 != pos)
   {
    out = doCommand(pos, in, null);
    if (null != out)
    {
     doOutput("\n\t\t"+out);
    }
   }
  }
  if (null != iParm)
  {
   in = "EX "+iParm;
   doOutput(" Issuing \""+in+"\"");
   pos = findVerbNounCombo(in.toUpperCase());
   if (-1 != pos)
   {
    out = doCommand(pos, in, null);
    if (null != out)
    {
     doOutput("\n\t\t"+out);
    }
   }
  }
 }
 /**
  * Stores each switch value in the static fields without its two-character prefix; for "-dcore.dmp
  * -w/tmp" it sets dParm "core.dmp" and wParm "/tmp". It returns null on success and stops at the
  * first bad argument.
  */
 private static String analyseArgs(String[] args)
 {
  String firstChar;
  String retString = null;

  String validParms = "dwioDWIO";  // valid switch characters

   if (0 != args.length)
   {
    if (1 == args.length && ! args[0].startsWith("-"))
    {
     if (args[0].equals("?"))
     {
      retString = usageInfo();
     }
     else
     {
      dParm = args[0]; // only possible positional parameter is the dump file name
     }
    }
    else
    {
     for (int i=0; i<args.length; i++)
     {
      if (args[i].startsWith("-"))
      {
       String temp = args[i].substring(1); // get rid of the triggering '-'
       // A bare "-" leaves nothing after the dash and is rejected.
       firstChar = (temp.length() == 0) ? null : temp.substring(0,1);
       if (null == firstChar)
       {
        retString = ("Invalid invocation -"+firstChar+"invalid ");
        return retString;
       }
       if (-1 == validParms.indexOf(firstChar))
       {
        retString = ("Invalid invocation -"+firstChar+" parameter invalid ");
        return retString;
       }
       // Uppercased after validation so "-D" and "-d" select the same field; a repeated switch
       // keeps its last value.
       firstChar = firstChar.toUpperCase();
       if (firstChar.equals("D"))
       {
        dParm = temp.substring(1);
       }
       else
       {
        if (firstChar.equals("I"))
        {
         iParm = temp.substring(1);
        }
        else
        {
         if (firstChar.equals("O"))
         {
         oParm = temp.substring(1);
         }
         else
         {
          if (firstChar.equals("W"))
          {
           wParm = temp.substring(1);
          }
         }
        }
       }
      }
      else
      {
       // Only the last argument may lack a dash: "-wtmp core.dmp" sets the dump name, "core.dmp
       // -wtmp" is rejected. A trailing name overrides an earlier -d.
       if (i == (args.length-1))
       {
        // in this case we keep quiet and treat this as the dump file name
        dParm = args[i];
       }
       else
       {
        retString = "Invalid invocation (embedded argument not starting with -)";
        return retString;
       }
      }
     }
    }
   }
   return retString; // will be normally be null
  }


  /**
   * Only builds the text; printing and exiting are up to the caller.
   */
  private static String usageInfo()
  {
   StringBuffer sb = new StringBuffer();
   sb.append("Usage info:");
   sb.append("\n\n   jdmpview [-ddumpfilename] [-wworkdir] [-ooutput][-iinput]");
   sb.append("\n\n   where...");
   sb.append("\n     dumpfilename identifies a dumpfile");
   sb.append("\n     workdir identifies a writeable directory");
   sb.append("\n     output identifies an output file (format x:\\myfile)");
   sb.append("\n     input identifies an input command file (format x:\\myfile)");
   sb.append("\n\n   Notes: \"jdmpview dumpfilename\" is also valid");
   sb.append("\n          No spaces between the parameter identifier and their value.");
   sb.append("\n\n          jdmpview can also open zip files output by jextract");
   sb.append("\n          if <zipfilename> is the same as <dumpfilename>.zip");
   sb.append("\n          In this case use \"jdmpview zipfilename\"");

   return sb.toString();

  }

 
 // a method to index codeid here

 public static int addCodeId(J9Method m)
 {
  // Indexes by the interpreted method id; the return value is always 0.
  Long id = new Long(m.getId());
  codeIds.put(id, m);
  return 0;
 }

 public static String findMethod(String id)
 {
  String retString = null;
  // The id is parsed as hex. The result is "class::name" followed by the signature, with question
  // marks in place of the class when the method has none, or null when the id is not indexed.
  long longId = DumpUtils.parseLongHex(id);
  Long search = new Long(longId);
  J9Method m = (J9Method) codeIds.get(search);
  if (null != m)
  {
   J9Class methodClass = m.getMyClass();
   if (null != methodClass)
   {
    retString = methodClass.getName()+"::"+m.getMethodName()+m.getSignature();
   }
   else
   {
    retString = "?????????::"+m.getMethodName()+m.getSignature();
   }
  }
  return retString;
 }
 // a method to index jitted codeid here
 public static int addJitCodeId(J9Method m)
 {
  // Same table as addCodeId, keyed by the JIT id instead.
  Long id = new Long(m.getJitId());
  codeIds.put(id, m);
  return 0;
 }

 public static void addClass(J9Class c)
 {
  knownClassesById.put(c.getId(), c);
 }

 /**
  * getClass(String) only finds classes indexed by this pass, so it must run after the classes are
  * added. When two classes share a name, the one met later in the HashMap's unordered walk wins.
  */
 public static void reIndexClasses()
 {
  Collection classes = knownClassesById.values();
  Iterator classesIt = classes.iterator();
  while (classesIt.hasNext())
  {
   J9Class thisClass = (J9Class) classesIt.next();
   knownClassesByName.put(thisClass.getName(), thisClass);
  }
 }

 public static void addClassLoader(J9ClassLoader cl)
 {
  knownClassLoadersByID.put(cl.getId(), cl);
 }
 public static void addHeap(J9Heap h)
 {
  knownHeaps.add(h);
 }
 public static J9ClassLoader getClassLoader(String id)
 {
  return (J9ClassLoader) knownClassLoadersByID.get(id);
 }

 public static J9Class getClass(String name)
 {
  return (J9Class) knownClassesByName.get(name);
 }

 /**
  * Finds the class only if addClass stored its id in the "0x" lowercase form described above.
  */
 public static J9Class getClass(long address)
 {
  String temp = Long.toHexString(address);
  return (J9Class) knownClassesById.get("0x"+temp);
 }

 /* a simple accessor to return the heaps vector  */

 public static Vector getKnownHeaps()
 {
  return knownHeaps;
 }

 public static DvNamesIndexFile getNamesFile()
 {
  return namesFile;
 }

 public static void setNamesFile(DvNamesIndexFile file)
 {
  namesFile = file;
 }

 public static J9Monitor getMonitor(String name)
 {
  return (J9Monitor) knownMonitorsByName.get(name);
 }
 public static J9Monitor getMonitor(long id)
 {
  String temp = Long.toHexString(id);
  return (J9Monitor) knownMonitorsById.get("0x"+temp);
 }

 public static Vector getKnownMonitors()
 {
  return knownMonitors;
 }

 public static void addMonitor(J9Monitor m)
 {
  knownMonitors.add(m);
  knownMonitorsByName.put(m.getName(), m);
  knownMonitorsById.put(m.getIdAsString(), m);
 }
 /**
  * Returns the J9Monitor on an exact id match, a descriptive String when the id lies 1 to 32 bytes
  * above some monitor's id, and otherwise null, so callers must check the type. A monitor at
  * 0x1000 and id 0x1010 give a difference of 16 and the String.
  */
 public static Object isThisAMonitor(long id)
 {
  J9Monitor retMon = (J9Monitor) knownMonitorsById.get("0x"+Long.toHexString(id));
  if (null == retMon) // not an exact hit
  {
   // is this anywhere near the monitor
   Iterator iter = knownMonitorsById.values().iterator();
   while (iter.hasNext())
   {
    J9Monitor mon = (J9Monitor) iter.next();
    long idOfThisOne = mon.getId();
    // The differences are signed, so ids below a monitor's id never count as close. The first
    // close monitor in iteration order is the one reported.
    if ((id - idOfThisOne) > 32) continue;
    if ((id - idOfThisOne) > 0)
    {
     return new String("This is close to a monitor ("+mon.getName()+" @"+mon.getIdAsString());
    }
   }
  }
  return retMon;
 }
 public static HashMap getKnownClassesByName()
 {
  return knownClassesByName;
 }
 public static void addLockedObject(J9Object o)
 {
  LockedObjectsByAddress.put(new Long(o.getObjectAddress()), o);
 }

 public static HashMap getLockedObjectsByAddress()
 {
  return LockedObjectsByAddress;
 }

 public static Vector getLockedObjectsByThread(GenericThread t)
 {
  
  Vector vRet = new Vector();
  Iterator iter = LockedObjectsByAddress.values().iterator();
  while (iter.hasNext())
  {
   // Every locked object is scanned. A lock word 0x1234567B becomes 0x12345670 and matches thread
   // id "0x12345670".
   J9Object o = (J9Object) iter.next();
   // the low four bits of the lock word are flags, not part of the thread id
   if (((o.getLockInfo()>>>4)<<4) == DumpUtils.parseLongHex(t.getThreadId()))
   {
    vRet.add(o);
   }
  }
  return vRet;
 }
 public static GenericThread getKnownThread(long tid)
 {
  // Converted to the same "0x" lowercase form so it matches ids stored by addThread.
  String threadId = "0x"+Long.toHexString(tid);
  return getKnownThread(threadId);
 }
 public static GenericThread getKnownThread(String tid)
 {
  return (GenericThread) knownThreadsById.get(tid);
 }

 public static Vector getTraceBuffers()
 {
  return traceBuffers;
 }

 
 /**
  * Walks a linked chain of trace buffers in dump memory. Addresses are hex text; size and offsets
  * are decimal. For a buffer at 0x1000 with data offset 16, the data starts at 0x1010 and the next
  * address is read from 0x1000 plus the link offset. A zero link, a link holding the terminator
  * value or a read error ends the walk and keeps the buffers already added.
  */
 public static void addTraceBuffer(String buffAddress, String buffSize, String buffLinkOffset, String buffDataOffset, String buffTerminator)
 {
  // Any "0x" prefix is removed before the hex parse. Size and offsets go through Integer.parseInt,
  // which throws NumberFormatException on non-decimal text.
  long terminator = DumpUtils.parseLongHex(DumpUtils.stripOff0x(buffTerminator));
  long startAddress = DumpUtils.parseLongHex(DumpUtils.stripOff0x(buffAddress));
  int bufferSize = Integer.parseInt(buffSize);
  int linkOffset = Integer.parseInt(buffLinkOffset);
  int offset = Integer.parseInt(buffDataOffset);

  long buffStart = 0; // add the offset to what buffAddress says
  boolean bDone = false;

  if (0 == startAddress)
  {
   bDone = true; // no buffers in the chain
  }
  while (!bDone)
  {
   // Every buffer in the chain is recorded with the same size; only its start address changes.
   buffStart = startAddress + offset;
   J9TraceBuffer j9tb = new J9TraceBuffer(buffStart, bufferSize);
   traceBuffers.add(j9tb);
   try
   {
    // Reads the pointer in dump memory at the current buffer's address plus the link offset, not
    // at its data start.
    startAddress = theDump.readPtr(startAddress+linkOffset); // follow the link to the next buffer
    if (startAddress == 0 || startAddress == terminator) bDone = true;
   }
   catch (IOException ioe)
   {
    reportError ("Error encountered analysing trace buffers chain", ioe);
    bDone = true;
   }
  }
 }

 public static long getTraceFileHeaderAddress()
 {
  return traceFileHeaderAddress;
 }

 public static void setTraceFileHeaderAddress(long traceFileHeaderAddressIn)
 {
  traceFileHeaderAddress = traceFileHeaderAddressIn;
 }

 public static int getTraceFileHeaderLength()
 {
  return traceFileHeaderLength;
 }

 public static void setTraceFileHeaderLength(int traceFileHeaderLengthIn)
 {
  traceFileHeaderLength = traceFileHeaderLengthIn;
 }

 public static String getJitVersion()
 {
  return jitVersion;
 }
 public static void setJitVersion(String jitVersion)
 {
  J9JVMConsole.jitVersion = jitVersion;
 }

 
 public static void addThread(GenericThread thread)
 {
  // A thread whose id is already present replaces the earlier entry.
  knownThreadsById.put(thread.getThreadId(), thread);
 }
 public static void setFailingThread(String threadId, String nativeId)
 {
  // Both ids are kept in the shared gpfData and read back by the two getters below.
  gpfData.setFailingThread(threadId);
  gpfData.setFailingNativeThread(nativeId);
 }

 public static String getFailingThreadId()
 {
  return gpfData.getFailingThread();
 }

 public static String getFailingNativeThreadId()
 {
  return gpfData.getFailingNativeThread();
 }

}
