package com.ibm.jvm.j9.dump.command;

import com.ibm.jvm.j9.dump.command.heapdump.HeapDumpBaseCmds;
import com.ibm.jvm.j9.dump.command.trace.J9JVMBaseTraceCommands;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.DvNamesIndexFile;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9XMLHandler;
import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.GenericThread;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Base commands for Java Applications Dumps
 */
public class J9JVMBaseCmds extends CommandPlugin {
    private boolean JUSTATEST = false;
    private Observer observer;
    private J9JVMBaseCmds mySelf = this;

    private Command[] myCommands;
    private Command[] commandsPostSetMetadata;

    private static boolean allocBitsDone = false;
    private static boolean setMetaDataDone = false;

    private static J9JVMBaseTraceCommands traceProcessor = null;

    public J9JVMBaseCmds() {
        int numCommands = 1;
        myCommands = new Command[numCommands];
        // Only "set metadata" is offered at first. The other commands are added once it succeeds.
        myCommands[0] = new Command("set", "metadata", mySelf, true, true, false, "Identifies xml metadata file - rarely needed)");

        numCommands = 9;
        commandsPostSetMetadata = new Command[numCommands];
        commandsPostSetMetadata[0] = new Command("dis", "class", mySelf, true, true, false, "Display details for a  class (fields,methods,statics)");
        commandsPostSetMetadata[1] = new Command("dis", "object", mySelf, true, true, true, "Display details of an object instance");
        commandsPostSetMetadata[2] = new Command("dis", "cls", mySelf, true, true, false, "Display class summary ");
        commandsPostSetMetadata[3] = new Command("dis", "os", mySelf, true, true, false, "Identify and record all objects in known heaps");
        commandsPostSetMetadata[4] = new Command("dis", "ls", mySelf, true, true, false, "Display a summary of all the locks");
        commandsPostSetMetadata[5] = new Command("dis", "lo", mySelf, true, true, true, "Display locked objects");
        commandsPostSetMetadata[6] = new Command("deadlock", "*", mySelf, true, true, true, "Analyse locks to detect deadlock");
        commandsPostSetMetadata[7] = new Command("trace", "*", mySelf, true, true, false, "Trace commands - use \"help trace\" for more info");
        commandsPostSetMetadata[8] = new Command("dis", "jitm", mySelf, true, true, true, "Display jitted methods");
    }

    public String go(String input, String origInput) {
        String retString = null;

        CommandDetails cd = new CommandDetails(input);
        String verb = cd.getVerb();
        String noun = cd.getNoun();

        // The verb and noun are compared in uppercase. Input that matches nothing returns null.
        if (verb.equals("SET") && noun.equals("METADATA")) {
            retString = doSetMetadata(cd.getRest());
        } else if (verb.equals("DIS") && noun.equals("CLASS" )) {
            retString = doDisplayClass(cd.getRest());
        } else if (verb.equals("DIS") && noun.equals("CLS" )) {
            retString = doDisplayClassSummary(cd.getRest());
        } else if (verb.equals("DIS") && noun.equals("OBJECT")) {
            retString = doDisplayObject(cd.getRest());
        } else if (verb.equals("DIS") && noun.equals("OS")) {
            // "dis os" with an argument lists one class's instances. Without one, it walks the
            // whole heap.
            if (cd.getRest() != null && !cd.getRest().equals("")) {
                retString = doDisplayObjectSummary(cd.getRest());
            } else {
                retString = doDisplayObjectSummary();
            }
        } else if (verb.equals("DIS") && noun.equals("LS")) {
            retString = doDisplayMonitorSummary();
        } else if (verb.equals("DIS") && noun.equals("JITM")) {
            retString = doDisplayJittedMethods();
        } else if (verb.equals("DEADLOCK")) {
            retString = doDeadlock();
        } else if (verb.equals("DIS") && noun.equals("LO")) {
            retString = doDisplayObjectMonitors();
        } else if (verb.equals("TRACE")) {
            retString = doTrace(cd);
        }

        return retString;
    }

    /**
     * deals with any clean up required at the end of this session
     */
    public String cleanUp() {
        // Close down the names index data file
        DvNamesIndexFile.closeDataFile();
        return null;
    }

    public Command[] getCommandSet() {
        return myCommands;
    }

    /**
     * This is the "set metadata" verb.
     *
     * 
     * @param filename
     * @return String containing exceptions (or null)
     */
    private String doSetMetadata(String filename) {
        String retString = null;

        // This flag is static, so it applies to every instance for the whole session, not just
        // this object.
        if (setMetaDataDone == true) {
            return "\"set metadata\" has already been done for this session";
        }

        try {
            File gshFile = new File(filename);
            if (checkXML(gshFile)) {
                new GenericSaxHandler(gshFile,new J9XMLHandler(), this);

                Console.setProperty("metadata", filename);

                setMetaDataDone = true;
            } else {
                retString = " File not valid xml - needs to exist and start \"<?xml version=\""; 
            }
        } catch (SAXException e) {
            retString = "*** Fatal SAXException detected\n    This may affect the viability of commands that depend on xml (such as \"dis os\").";
            // A parse failure still counts as done. This lets the post-metadata commands be
            // installed and stops a second "set metadata" in this session.
            setMetaDataDone = true;
        } catch (FileNotFoundException e) {
            String workdir = Console.getProperty("WORKDIR");
            if (workdir != null && !filename.startsWith(workdir)){
                // Retry once, with the file name placed under WORKDIR. The new path starts with
                // WORKDIR, so this second call cannot recurse again.
                retString = doSetMetadata( workdir+File.separator+filename);
            } else {
                retString = "File \"" + filename + "\" not found";
            }
        }

        if (setMetaDataDone == true) {
            Dump theDump = DumpConsole.getTheDump();
            J9Jvm jvm = theDump.getCurrentJvm();
            if(jvm != null) {
                Vector threads = jvm.getThreads();

                if (threads.size() > 0) {
                    String failingThreadID = J9JVMConsole.getFailingThreadId();

                    GenericThread failingThread = null;

                    // Try to make the failing thread the current one
                    if (failingThreadID != null) {
                        Iterator threadIterator = threads.iterator();
                        while(threadIterator.hasNext()) {
                            GenericThread t = (GenericThread)threadIterator.next();
                            // Thread ids are uppercased before comparing, so the failing thread id
                            // must already be uppercase to match. If nothing matches, null is
                            // passed as the current thread.
                            String tid = t.getThreadId().toUpperCase();
                            if (tid.equals(failingThreadID)) {
                                failingThread = t;
                                break;
                            }
                        }
                    } else {
                        // With no failing thread id known, the first thread in the JVM's list
                        // becomes current.
                        failingThread = (GenericThread)threads.get(0);
                    }

                    DumpBaseCmds.setCurrentThread(failingThread);
                }
            }

            if (GenericSaxHandler.getGpfSb() != null) {
                notifyObservers("\n\nGPF details\n=====================\n\n");
                notifyObservers(GenericSaxHandler.getGpfSb());
                notifyObservers("\n\n!!!! WARNING - WARNING - WARNING !!!!\n");
                notifyObservers("As this dump was produced due to a General Protection Fault (gpf)");
                notifyObservers("it is possible that there will have been errors found when analysing");
                notifyObservers("the dump with jextract. Jdmpview may also encounter errors in its analysis.");
                notifyObservers("You may observe other error messages being issued within this session");
                notifyObservers("\n!!!! WARNING - WARNING - WARNING !!!!\n");
            }

            // The commands in commandsPostSetMetadata only become available here, after metadata
            // has been processed.
            DumpConsole.addInAdditionalCommands(commandsPostSetMetadata, this);
        }

        return retString;
    }

    /**
     * 
     * 
     * @param whatClass
     * @return String containing exceptions (or null)
     */
    private String doDisplayClass(String whatClass) {
        String retString = null;

        J9Class theClass = J9JVMConsole.getClass(whatClass);
        if (theClass == null) {
            retString = " Cannot find a class called \"" + whatClass + "\"";
        } else {
            String s = theClass.toString();
            notifyObservers(s);
        }

        return retString;
    }

    /**
     * This function is where the "dis object" item is analysed and it is largely a multi-stage job
     * for the following reasons:
     *
     * 1. You can either pass a class name or an address to dis object. 2. We may be able to just
     * present details for one instance or all instances (if dis os has been run). 3. You may pass
     * an address for dis object but that address may be a bogus one. So once again if dis os has
     * been run we can check to see if it is an actual instance address.
     *
     * 
     * @param whatClass
     *            incoming string representing the name of the class or an address.
     * @return String containing exceptions (or null)
     */
    private String doDisplayObject(String whatClass) {
        String retString = null;

        long[] classInstances = null;
        String incoming = whatClass.trim().toUpperCase();

        boolean bItsAddress = false;
        long address = 0;

        // Check to see whether it is in fact an address that is being passed
        if (incoming.startsWith("0X")) {
            incoming = DumpUtils.stripOff0x(incoming);
            try {
                address = DumpUtils.parseLongHex(incoming);
                bItsAddress = true;
            } catch (NumberFormatException e) {
                notifyObservers(" " + whatClass + " is invalid");
                return retString;
            }
        } else {
            // Just concentrate on classnames and full addresses
            // If it might be a class name, see if we can find some instances for it
            String className = whatClass.trim();
            classInstances = J9JVMConsole.getNamesFile().getInstancesForClass(className);

            if (classInstances != null) {
                bItsAddress = false;
            } else { // If not a full address then bomb out
                try {
                    address = DumpUtils.parseLongHex(className);
                    bItsAddress = true;
                } catch (NumberFormatException e) {
                    notifyObservers(" " + whatClass + " is invalid");
                    return retString;
                }
            }
        }

        //
        // If it is a class name then go for the array
        //
        if (bItsAddress == false) {
            for (int i = 0; i < classInstances.length; i++) {
                J9Object object = J9Heap.checkForObject(classInstances[i]);
                if (object != null) {
                    notifyObservers(object.toString());
                } else { // this should not happen
                    notifyObservers("\n 0x" + Long.toHexString(classInstances[i]) + " not recognized as a valid object");
                }
                notifyObservers("\n====================================================");
            }

            return retString;
        }

        //
        // Otherwise, if it is an address then look for the object instance details
        //
        J9Object object = J9Heap.checkForObject(address);
        if (object != null) {
            notifyObservers(object.toString());
        } else {
            notifyObservers("\n 0x" + Long.toHexString(address) + " not recognized as a valid object");
        }

        return retString;
    }

    /**
     * Go through a list of all known objects that have some kind of lock on them and write to the
     * console.
     *
     * 
     * @return String containing any exceptions (or null)
     */
    private String doDisplayMonitorSummary() {
        String retString = null;
        J9Jvm jvm = J9JVMConsole.getTheDump().getCurrentJvm();

        Vector v = J9JVMConsole.getKnownMonitors();
        Iterator iter = v.iterator();
        notifyObservers("\nSystem Monitors....");
        while (iter.hasNext()) {
            J9Monitor monitor = (J9Monitor)iter.next();
            String className = null;
            long objectAddr = monitor.getObjectAddr();
            if (objectAddr != 0) {
                J9Object object = J9Heap.checkForObject(objectAddr);
                if (object != null) {
                    J9Class objectClass = object.getClassForObject();
                    if (objectClass != null) {
                        className = convertArrayName(objectClass.getName());
                    }
                }
            }

            if (className != null) {
                notifyObservers(monitor.toString() + " (" + className + ")");
            } else {
                notifyObservers(monitor.toString());
            }
            Vector waiters = monitor.getEnterWaiters();
            if (waiters.size() > 0) {
                notifyObservers("Threads waiting to enter:");
            }
            for (int i = 0; i < waiters.size(); i++) {
                GenericThread thread = (GenericThread)waiters.get(i);
                if (thread.isJavaThread() == true) {
                    notifyObservers("  " + thread.getThreadId() + " " + thread.getThreadName());
                } else {
                    GenericThread nativeThread = ((J9Thread)thread).getNativeThread();
                    notifyObservers("  " + nativeThread.getThreadId() + " " + nativeThread.getThreadName());
                }
            }

            waiters = monitor.getNotifyWaiters();
            if (waiters.size() > 0) {
                notifyObservers("Threads waiting to be notified:");
            }
            for (int i = 0; i < waiters.size(); i++) {
                GenericThread thread = (GenericThread)waiters.get(i);
                if (thread.isJavaThread() == true) {
                    notifyObservers("  " + thread.getThreadId() + " " + thread.getThreadName());
                } else {
                    GenericThread nativeThread = ((J9Thread)thread).getNativeThread();
                    notifyObservers("  " + nativeThread.getThreadId() + " " + nativeThread.getThreadName());
                }
            }

            String owner = monitor.getOwnerAsString();
            if (jvm != null && owner != null) {
                Vector threads = jvm.getThreads();
                for (int i = 0; i < threads.size(); i++) {
                    GenericThread thread = (GenericThread)threads.get(i);
                    if (thread != null && thread.matchIdOrName(owner)) {
                        notifyObservers("Owned by thread:\n" + thread.toString());
                    }
                }
            }
        }

        return retString;
    }

    /**
     * go through list of all objects that have been locked by thread(s)
     *
     * 
     * @return String containing exceptions (or null)
     */
    private String doDisplayObjectMonitors() {
        String retString = null;
        notifyObservers("\nLocked Objects.....\n");

        J9Jvm jvm = J9JVMConsole.getTheDump().getCurrentJvm();

        Iterator iter = J9JVMConsole.getLockedObjectsByAddress().keySet().iterator();

        while (iter.hasNext()) {
            long lockedObjAddr = ((Long)iter.next()).longValue();
            J9Object lockedObj = new J9Object(lockedObjAddr, -1);
            notifyObservers(lockedObj.getClassForObject().getName() + " @ 0x" + Long.toHexString(lockedObj.getObjectAddress()));

            // Clearing the low 4 bits of the lock word gives the owning thread id. For example,
            // 0x1234567F becomes 0x12345670.
            String threadID = "0x" + Long.toHexString((lockedObj.getLockInfo() >>> 4) << 4);

            if (jvm != null) {
                for (int i = 0; i < jvm.getThreads().size(); i++) {
                    GenericThread thread = (GenericThread)jvm.getThreads().get(i);
                    if (thread.matchIdOrName(threadID)) {
                        notifyObservers("Locked by thread:\n" + thread.toString());
                    }
                }
            }
        }

        return retString;
    }

    /**
     * go through all known classes and display only their jitted methods
     *
     * 
     * @return String containing any exceptions (or null)
     */
    private String doDisplayJittedMethods() {
        Set p = J9JVMConsole.getKnownClassesByName().keySet();
        // Class names are copied into an array and sorted so the output comes out in name order.
        String[] sa = new String[p.size()];
        Iterator iter = p.iterator();
        int i = 0;
        while (iter.hasNext()) {
            sa[i++] = (String)iter.next();
        }
        Arrays.sort(sa);

        for (i = 0; i < sa.length; i++) {
            J9Class theClass = (J9Class)J9JVMConsole.getKnownClassesByName().get(sa[i]);

            Vector v = theClass.getMethods();
            if (v != null) {
                Iterator it1 = v.iterator();
                while (it1.hasNext()) {
                    J9Method j9m = (J9Method)it1.next();
                    if (j9m.getJitStart() != 0) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("\t" + sa[i] + "::" + j9m.getMethodName() + j9m.getSignature() + "  start=0x");
                        sb.append(Long.toHexString(j9m.getJitStart()) + "  end=0x");
                        sb.append(Long.toHexString(j9m.getJitEnd()));
                        notifyObservers(sb.toString());
                    }
                }
            }
        }

        return "finished \"dis jitm\"";
    }

    /**
     * 
     * 
     * @param cd an instance of the CommandDetails class representing the original input line.
     * @return String containing exceptions (or null)
     */
    private String doTrace(CommandDetails cd) {
        String retString = null;
        String[] traceOptions = { "FORMAT", "EXTRACT", "SUMMARY", "HELP", "DISPLAY", "THREADS", "ENTRIES", "INDENT", "VERBOSE", "SYMBOLIC", "DATADIR", "SET", "OUTFILENAME", "DIS" };

        String noun = cd.getNoun();
        if (noun == null) {
            noun = "HELP";
        }

        // check the validity of the essentials
        int selection = -1;
        for (int i = 0; i < traceOptions.length && selection == -1; i++) {
            if (noun.equals(traceOptions[i])) {
                selection = i;
            }
        }

        // The trace processor is static and created lazily, only for a recognised subcommand.
        // Unrecognised input never creates it.
        if ((-1 != selection) && (traceProcessor == null)) {
            traceProcessor = new J9JVMBaseTraceCommands(this);
        }

        // So, if valid sub-command appears in the list, go with it
        switch (selection) {
            case 0: // FORMAT
                retString = traceProcessor.traceFormat(cd.getRest());
                break;
            case 1: // EXTRACT
                retString = traceProcessor.traceExtract(cd.getRest());
                break;
            case 2: // SUMMARY
                retString = traceProcessor.traceSummary(cd.getRest());
                break;
            case 3: // HELP
                retString = "\n\n" + Console.getHelp("TRACE");
                break;
            case 4: // DISPLAY
            // DIS is an alias for DISPLAY.
            case 13: // DIS
                retString = traceProcessor.traceDisplay(cd.getRest());
                break;
            case 5: // THREADS
                retString = traceProcessor.traceThreads(cd.getRest());
                break;
            case 6: // ENTRIES
                retString = traceProcessor.traceEntries(cd.getRest());
                break;
            case 7: // INDENT
                // INDENT, VERBOSE and SYMBOLIC all go to the same handler, which tells them apart
                // by the noun.
                retString = traceProcessor.traceIVS(noun, cd.getRest());
                break;
            case 8: // VERBOSE
                retString = traceProcessor.traceIVS(noun, cd.getRest());
                break;
            case 9: // SYMBOLIC
                retString = traceProcessor.traceIVS(noun, cd.getRest());
                break;
            case 10: // DATADIR
                retString = traceProcessor.traceDatadir(cd.getRest());
                break;
            case 11: // SET
                retString = traceProcessor.traceSet(cd.getRest());
                break;
            case 12: // OUTFILENAME
                retString = traceProcessor.traceOutfilename(cd.getRest());
                break;
            default:
                retString = " Unrecognised TRACE subcommand \"" + noun + "\"\n\n";
                retString += Console.getHelp("TRACE");
                break;
        }

        return retString;
    }

    /**
     * based a list of all the blocked threads and see if any are candidates for deadlock, then go
     * to checkout each
     *
     * 
     * @return String containing exceptions (or null)
     */
    private String doDeadlock() {
        String retString = null;
        Vector candidates = new Vector();

        J9Jvm jvm = DumpConsole.getTheDump().getCurrentJvm();

        // Go through list of all threads. Check the state of each one,
        // any matches go into candidate list
        Vector v = jvm.getThreads();
        for (int i = 0; i < v.size(); i++) {
            GenericThread t = (GenericThread)v.get(i);
            // A thread is a candidate only if it is "Blocked", names a monitor, and that monitor
            // has a nonzero owner. Each candidate is walked separately, so a single cycle can be
            // reported once for each participant.
            if (t.getState().equals("Blocked")) {
                String monIdAsString = t.getMonitorId();
                // check that there is a monitor id!
                if (t.getMonitorId() != null) {
                    long monId = DumpUtils.parseLongHex(monIdAsString);
                    J9Monitor monitor = J9JVMConsole.getMonitor(monId);
                    // And also check the monitor HAS an owner !!
                    if (0L != monitor.getOwner()) {
                        candidates.add(t);
                    }
                }
            }
        }

        // if no candidates then everything must be fine !!
        if (candidates.size() == 0) {
            notifyObservers("\n\tNo deadlocks detected\n");
            return retString;
        }

        // So, if there have been some candidates, check each one
        boolean bSomethingOutput = false;
        for (int i = 0; i < candidates.size(); i++) {
            String out = checkDeadlockCandidate((GenericThread)candidates.get(i));
            if (out != null) {
                notifyObservers(out);
                bSomethingOutput = true;
            }
        }

        if (!bSomethingOutput) {
            notifyObservers("\n\tNo deadlocks detected\n");
        }

        return retString;
    }

    /**
     * This method is reached when the master method has found a blocked thread
     * with a known monitor, from that we get a monitor, and then the owner thread - that
     * is the next node to check. We keep up the tree until we find something that isn't blocked.
     * At any point if we find a monitor which seems valid but has a zero owner it is someone
     * still running ... the chain is OK !!
     * 
     * @param thread an instance of a GenericThread that is to be the starting node
     * @return String containing the results (or null)
     */
    private String checkDeadlockCandidate(GenericThread thread) {
        String retString = null;
        Vector chainOfThreads = new Vector();
        Vector monitors = new Vector();
        boolean bFinished = false;
        boolean bLoopFound = false;
        int loopPosition = 0;

        // seed the loop with the first thread (and its monitor)
        String monIdAsString = thread.getMonitorId();
        long monId = DumpUtils.parseLongHex(monIdAsString);
        J9Monitor monitor = J9JVMConsole.getMonitor(monId);
        GenericThread t1 = null;
        chainOfThreads.add(thread);

        // This follows the chain blocked thread -> monitor owner -> that owner's monitor. It stops
        // at a monitor with no owner, an owner that waits on no monitor, or a thread already in
        // the chain.
        while (!bFinished) {
            long owner = monitor.getOwner();
            if (0 == owner) { // no owner means the chain ends here
                break;
            }

            // t1 is the next thread up the tree
            t1 = J9JVMConsole.getKnownThread(owner);

            // If the thread hasnt got a monitor then we are ok !
            // At least our original thread is not deadlocked
            if (t1.getMonitorId() == null) {
                bFinished = true;
                continue;
            }

            // if we have used this thread before then we've got a loop
            bLoopFound = false;
            for (int i = 0; i < chainOfThreads.size(); i++) {
                // Threads are compared by reference, so getKnownThread must return the same object
                // for the same owner each time.
                if (t1 == chainOfThreads.get(i)) {
                    bLoopFound = true;
                    bFinished = true;
                    // A loopPosition of 0 means the starting thread is itself in the cycle. Any
                    // other value means it waits on a cycle made up of other threads.
                    loopPosition = i;
                    // After the loop's i++, i becomes Integer.MAX_VALUE, which ends the scan at
                    // the first match.
                    i = Integer.MAX_VALUE - 1;
                }
            }

            // if no loop then consider adding this thread to the list
            if (!bLoopFound && !bFinished) {
                chainOfThreads.add(t1);
                monId = DumpUtils.parseLongHex(t1.getMonitorId());
                monitor = J9JVMConsole.getMonitor(monId);
            }

        }

        // If a loop was found then we may have a deadlock
        if (bLoopFound) {
            retString = formulateDeadlockOutput(chainOfThreads, loopPosition);
        }

        return retString;
    }

    /**
     * the called arrives here only when a loop has been detected. We need to sort out where the
     * loop is and how many threads are involved. The formatted output will be quite different for the
     * thread that started off the whole process.
     *
     * 
     * @param chainOfThreads
     *            the Vector containing the all the threads involved in the "loop"
     * @param loopPosition
     *            the position within the vector of the thread that is at the head of the list
     * @return String containing the final output (or null)
     */
    private String formulateDeadlockOutput(Vector chainOfThreads, int loopPosition) {
        StringBuffer sb = new StringBuffer();
        GenericThread thisThread = (GenericThread)chainOfThreads.get(0);
        String monIdAsString = thisThread.getMonitorId();
        long monId = DumpUtils.parseLongHex(monIdAsString);
        J9Monitor monitor = J9JVMConsole.getMonitor(monId);
        String monObject = monitor.getObjectAddrAsString();
        String name = thisThread.getThreadName();

        if (name == null) {
            name = "";
        } else {
            name = " (" + name + ")";
        }
        // the starting thread is itself part of the loop
        if (loopPosition == 0) {
            // The chain holds the starting thread plus the others, so size - 1 is the number of
            // other threads. For example, a chain of 3 gives "2 other thread(s)".
            sb.append("\nThread " + thisThread.getThreadId() + name + " is participating in a deadlock with " + (chainOfThreads.size() - 1) + " other thread(s).");
            sb.append("\n It is trying to obtain a lock on object " + monObject + " using monitor " + monIdAsString);
            sb.append("\n\nThe other participating thread(s): ");
            for (int i = 1; i < chainOfThreads.size(); i++) { // dont do thread[0]
                GenericThread partThread = (GenericThread)chainOfThreads.get(i);
                String name1 = partThread.getThreadName();
                if (name1 == null) {
                    name1 = "";
                } else {
                    name1 = " (" + name1 + ")";
                }
                sb.append("\n\t\t" + partThread.getThreadId() + "  " + name1);
            }

            Vector v = J9JVMConsole.getLockedObjectsByThread(thisThread);
            if (v != null) {
                sb.append("\n\nThread " + thisThread.getThreadId() + " has locks on the following objects:");
                for (int i = 0; i < v.size(); i++) {
                    J9Object o = (J9Object)v.get(i);
                    sb.append("\n\t" + o.getClassForObject().getName() + "@0x" + Long.toHexString(o.getObjectAddress()));
                }
            }
            sb.append("\n======================================================");
        } else { // the starting thread waits on a loop between other threads
            sb.append("\nThread " + thisThread.getThreadId() + name + " \n\t has become hung on a deadlock between two (or more) other threads.");
            sb.append("\n It is trying to obtain a lock on object " + monObject + " using monitor " + monIdAsString);

            Vector v = J9JVMConsole.getLockedObjectsByThread(thisThread);
            if (v != null) {
                sb.append("\n\nThread " + thisThread.getThreadId() + " has locks on the following objects:");
                for (int i = 0; i < v.size(); i++) {
                    J9Object o = (J9Object)v.get(i);
                    sb.append("\n\t" + o.getClassForObject().getName() + "@0x" + Long.toHexString(o.getObjectAddress()));
                }
            }
        }

        return sb.toString();
    }

    /**
     * This function will just output a list of the objects instances for this class to the console
     * (plus a count). The class itself is passed in as "className"
     *
     * 
     * @param className
     *            the String representing the Class we are interested in
     * @return String containing exceptions (or null)
     */
    private String doDisplayObjectSummary(String className) {
        String retString = null;
        // Ten addresses per line on 32-bit dumps and five otherwise. For example, 23 addresses at
        // 10 per line print as 10, 10 and 3.
        int perLine = 10;

        if (!J9JVMConsole.getTheDump().is32bit()) {
            perLine = 5;
        }

        String dumpName = J9JVMConsole.getTheDump().getDumpName();

        DvNamesIndexFile nif = J9JVMConsole.getNamesFile();
        // if "dis os" has not been run
        if (nif == null || !nif.isComplete) {
            // The per-class listing needs the names index file that a complete "dis os" run
            // produces.
            return "\"dis os\" needs to be run first ";
        }

        int count = nif.getInstanceCountForClass(className);
        if (count == 0) {
            return "0 object instances for class \"" + className + "\"";
        }

        notifyObservers("\nThere are " + count + " instances of " + className + " ....\n");
        long[] addresses = nif.getInstancesForClass(className);
        StringBuffer sb = null;

        int lineCount = 0;
        for (int i = 0; i < addresses.length; i++) {
            if (sb == null) {
                sb = new StringBuffer();
            }

            sb.append("  0x" + Long.toHexString(addresses[i]));
            lineCount++;
            if (perLine == lineCount) {
                notifyObservers(sb.toString());
                sb.setLength(0);
                lineCount = 0;
            }
        }
        // This flushes a final partial line. When the count is an exact multiple, lineCount is 0
        // and nothing extra is printed.
        if (lineCount > 0) {
            notifyObservers(sb.toString());
        }

        return retString;

    }

    /**
     * This function acts as the dispatcher for allocation bits and names files preparation
     *
     * 
     * @return String containing exceptions (or null)
     */
    private String doDisplayObjectSummary() {
        String retString = null;
        long totalObjectCount = 0L;
        long totalObjectSize = 0L;
        long totalClassCount = 0L;
        long totalClassSize = 0L;
        int totalLockedObjectCount = 0;

        // create a file to store data as we get it
        J9Heap[] theHeaps = J9Heap.getTheHeaps();
        if (theHeaps == null) {
            return "\n!!! Error !!! \n" +
                   "   No heaps available to scan. This suggests a problem with the xml file\n" +
                   "   generated by jextract (i.e. no <objects> elements within the xml).\n" + 
                   "!!! Error !!! \n"; 
        }

        String dumpName = J9JVMConsole.getTheDump().getDumpName();

        // Create a names index file - if one already exists then this will just
        // open that up - it won't write to it
        DvNamesIndexFile nif = J9JVMConsole.getNamesFile();

        if (nif == null || !nif.isComplete) {
            try {
                // Per the comment above, an existing file for this dump is opened rather than
                // rewritten.
                nif = new DvNamesIndexFile(dumpName, 123456L);
            } catch (IOException e) {
                Console.reportError("Unable to create names index file", null);
                return "Unable to create names index file";
            }
        }
        J9JVMConsole.setNamesFile(nif);
        notifyObservers("\nNames index file in use is: " + J9JVMConsole.getNamesFile().getName());
        notifyObservers("\nIt can take a long time to traverse the heap, please wait...");
        if (!Console.getVerboseMode()) {
            notifyObservers("  (verbose mode is OFF, for heap segment details use SET VERBOSE ON)");
        }

        // Iterate through the objects, record the count and save them off into a file
        J9ObjectIterator iter1 = J9ObjectIterator.getObjectIterator(this);
        while (iter1.hasNext()) {
            J9Object o = (J9Object)iter1.next();

            if (o.isInstanceOfClass() == true) {
                totalClassCount++;
                totalClassSize += o.getInstanceSize();
            } else {
                totalObjectCount++;
                totalObjectSize += o.getInstanceSize();
            }

            // The names index file is written only while it is incomplete. A rerun on a completed
            // file just reads it.
            if ((!nif.isComplete)) {
                nif.write(o);
            }

            // Object positions are recorded only during the first "dis os" traversal of the
            // session, because allocBitsDone is static. Objects with heap id -1 are skipped.
            if (allocBitsDone == false && o.getHeapId() != -1) {
                theHeaps[o.getHeapId()].recordObjectPosition(o.getObjectAddress());
            }

            // get information on the monitor (being a lock or an owner)
            long addrOfLockInfo = o.getLockInfo();

            // Here the low 8 bits are cleared instead. For example, 0x12345678 becomes 0x12345600.
            // Any nonzero result counts the object as locked.
            long lockerId = ((addrOfLockInfo >>> 8) << 8);

            if (lockerId != 0) {
                J9JVMConsole.addLockedObject(o);
                totalLockedObjectCount++;
            }
        }

        allocBitsDone = true;

        // The file is committed before the class names and counts are read back from it.
        nif.commit();

        Vector v = nif.getAllClassNames();

        notifyObservers("\n\nObject Summary");
        for (int i = 0; i < v.size(); i++) {
            String className = (String)v.get(i);
            int count = nif.getInstanceCountForClass(className);
            long size = nif.getInstanceSizeForClass(className);
            className = convertArrayName(className);
            notifyObservers("  " + className + "  has " + count + " instances (total size= " + (count * size) + ")");
        }
        notifyObservers("\n\n\tTotal number of class instances = " + totalClassCount);
        notifyObservers("\tTotal size of class instances   = " + totalClassSize + " bytes");
        notifyObservers("\n\tTotal number of objects = " + totalObjectCount);
        notifyObservers("\tTotal size of objects   = " + totalObjectSize + " bytes");
        notifyObservers("\n\tTotal locked objects    = " + totalLockedObjectCount);

        // Marking the file complete makes later "dis os <class>", "dis cls" counts and object
        // lookups use it, and stops further writes.
        nif.isComplete = true;

        // At this point, there will be potentially new commands coming available
        HeapDumpBaseCmds hdbc = new HeapDumpBaseCmds();
        // The heap dump commands depend on the completed names index file, so they are added only
        // at this point.
        DumpConsole.addInAdditionalCommands(hdbc.getCommandSet(), hdbc);

        return retString;
    }

    /**
     * 
     * 
     * @param whatClass
     * @return String containing exceptions (or null)
     */
    private String doDisplayClassSummary(String whatClass) {
        String retString = null;
        Set p = J9JVMConsole.getKnownClassesByName().keySet();
        String[] sa = new String[p.size()];

        // Should we show how many objects of that class instance there are ?
        DvNamesIndexFile nif = J9JVMConsole.getNamesFile();
        boolean bAddCount = false;
        if (nif != null) {
            if (nif.isComplete) {
                bAddCount = true;
            }
        }

        // If a parameter hasnt been passed then just spit out all classnames
        if (whatClass == null || whatClass.equals("*") || whatClass.equals("")) {
            Iterator iter = p.iterator();
            int i = 0;
            while (iter.hasNext()) {
                sa[i++] = (String)iter.next();
            }
            Arrays.sort(sa);

            for (i = 0; i < sa.length; i++) {
                J9Class theClass = (J9Class)J9JVMConsole.getKnownClassesByName().get(sa[i]);
                String out = theClass.getName();
                long size = theClass.getInstanceSize();
                out += "    instance size=" + size;

                if (bAddCount) {
                    int count = nif.getInstanceCountForClass(theClass.getName());
                    out += "    object count=" + count;
                }

                notifyObservers(out);
            }
        } else { // Otherwise, only now a selected single class is to be reported on
            J9Class theClass = J9JVMConsole.getClass(whatClass);
            if (theClass != null) {
                long size = theClass.getInstanceSize();

                String out = whatClass + "    instance size=" + size;
                if (bAddCount) {
                    int count = nif.getInstanceCountForClass(whatClass);
                    out += "    object count=" + count;
                }
                notifyObservers(out);

                if (bAddCount) {
                    out = "  ";
                    long[] instances = J9JVMConsole.getNamesFile().getInstancesForClass(whatClass);
                    if (instances != null) {
                        for (int i = 0; i < instances.length; i++) {
                            // At i == 0 the initial blank prefix is emitted before any address.
                            // After that, each line holds 6 addresses, and the last line is
                            // printed after the loop.
                            if (i % 6 == 0) {
                                notifyObservers(out);
                                out = "  ";
                            }
                            out += ("  0x" + Long.toHexString(instances[i]));
                        }
                    } else {
                        out = "\n No objects instances for this class";
                    }
                    notifyObservers(out);
                }
            } else {
                retString = "Cannot find specified class (\"" + whatClass + "\")";
            }
        }

        return retString;
    }

    /**
     * Check that prerequisite (potentially) related command has been run
     * 
     * @return String (or null)
     */
    public String checkCommandValidity(Command cmd) {
        StringBuffer sb = new StringBuffer();

        if (cmd.isSetDumpRun() && DumpConsole.getTheDump() == null) {
            sb.append("\n \"Set dump\" needs to be run before this command! (no dump file established)");
        }

        if (cmd.isSetMetadataRun() && J9JVMConsole.getKnownHeaps() == null) {
            sb.append("\n \"Set metadata\" needs to be run before this command! (no known heaps)");
        }

        // Each unmet prerequisite adds its own line, so one call can report up to three missing
        // steps.
        if (cmd.isDisOsRun() && J9JVMConsole.getNamesFile() == null) {
            sb.append("\n \"Dis os\" needs to be run before this command! (no names index file)");
        }

        // An empty buffer means every prerequisite is met, and the caller gets null instead of an
        // empty string.
        String retString = sb.toString();
        if (retString.equals("")) {
            retString = null;
        }
        return retString;
    }

    /**
     * Returns what (if anything) the passed in hex id represents
     * 
     * @param whatAsString String of the passed in address
     * @param what long value of the passed in address
     * @param whoIsCalling the CommandPlugin instance to which the output is attributed
     * @return String containing any exceptions (or null)
     */
    public static String whatis(String whatAsString, long what, CommandPlugin whoIsCalling) {
        String retString = null;

        /*
         * question 1 is this a heap object
         */
        int heapId = J9Heap.whatHeap(what);

        if (-1 == heapId) { // find out whats going on
            whoIsCalling.notifyObservers("\t\"" + whatAsString + " is NOT within any known heap segment (heapId = " + heapId + ")");
            // A candidate class matches when its address is 0 to within bytes (24, or 12 on
            // 32-bit) at or above the queried value. For example, classAddr 0x1000 and what 0xFF4
            // differ by 12, which matches on 32-bit.
            int within = 24;
            if (DumpConsole.getTheDump().is32bit()){
                within = 12;
            }
            HashMap hm = J9JVMConsole.getKnownClassesByName();
            Iterator iter = hm.keySet().iterator();
            while (iter.hasNext()) {
                J9Class j9c = (J9Class)hm.get(iter.next());
                long classAddr = j9c.getClassAddress();
                if ((classAddr - what) <= within && (classAddr - what) >= 0) {
                    if (classAddr == what) {
                        whoIsCalling.notifyObservers("\t\"" + whatAsString + " is the address of the java/lang/Class object ....");
                    } else {
                        whoIsCalling.notifyObservers("\t\"" + whatAsString + " is within the java/lang/Class object ....");
                    }
                    whoIsCalling.notifyObservers("\t\t .... for: " + j9c.getName());
                }
            }
        } else {
            // it is in a heap - lets elaborate
            J9Heap theHeap = J9Heap.getAHeap(heapId);
            whoIsCalling.notifyObservers("\t\"" + whatAsString + " is within a heap segment (heapId=" + heapId + " which starts at 0x" + Long.toHexString(theHeap.getStart()) + ")");

            J9Object object = J9Heap.checkForObject(what);
            if (object != null) {
                String className = convertArrayName(object.getClassForObject().getName());
                whoIsCalling.notifyObservers("\t\"" + whatAsString + " is start of an object - an instance of " + className);
            } else {
                object = J9Heap.checkForObjectBeforeAddress(what);
                if (object != null) {
                    long objStart = object.getObjectAddress();
                    int objLength = object.getInstanceSize();
                    object.getClassForObject().getName();
                    String className = convertArrayName(object.getClassForObject().getName());
                    // The end bound is exclusive. An address exactly objStart + objLength is past
                    // the object.
                    if (objStart + objLength > what) {
                        whoIsCalling.notifyObservers("\t\"" + whatAsString + " is within an object on the heap.  " + "Offset " + (what - objStart) + " within " + className + "instance @ 0x"
                                + Long.toHexString(objStart));
                    } else {
                        whoIsCalling.notifyObservers("\t\"" + whatAsString + " is ORPHANED on the heap.  " + "Offset " + (what - objStart) + " from " + className + "instance @ 0x" +
                                Long.toHexString(objStart));
                    }
                }
            }
        }

        // Look at monitors
        Object o = J9JVMConsole.isThisAMonitor(what);
        if (o != null) {
            // isThisAMonitor returns either a descriptive String or a J9Monitor, and the two are
            // printed differently.
            if (o instanceof String) { // MonitorTable or GlobalsTable
                whoIsCalling.notifyObservers("\t\"" + whatAsString + "\": " + ((String)o));
            } else {
                whoIsCalling.notifyObservers("\t\"" + whatAsString + "\" is a monitor: " + ((J9Monitor)o).getName());
            }
        }

        // Look at method byte codes
        HashMap hm = J9JVMConsole.getKnownClassesByName();
        Iterator iter = hm.keySet().iterator();
        while (iter.hasNext()) {
            J9Class j9c = (J9Class)hm.get(iter.next());
            Iterator iter1 = null;
            if (j9c.getMethods() != null) {
                iter1 = j9c.getMethods().iterator();
                while (iter1.hasNext()) {
                    J9Method j9m = (J9Method)iter1.next();
                    long bcStart = j9m.getBcStart();
                    long jitStart = j9m.getJitStart();
                    // A zero start means the method has no range of that kind, so the range is not
                    // tested.
                    if (bcStart != 0) {
                        if (what >= bcStart && what <= j9m.getBcEnd()) {
                            whoIsCalling.notifyObservers("\t\"" + whatAsString + "\" is within the byte code range (0x" + Long.toHexString(bcStart) + " thru " + "0x"
                                                         + Long.toHexString(j9m.getBcEnd()) + ")...\n\t\t" + "for method \"" + j9m.getMethodName() +
                                                         "\"...\n\t\t" + "with signature \"" + j9m.getSignature() + "\"... \n\t\t" + "in class \"" + j9c.getName()
                                                         + "\"");
                        }
                    }
                    if (jitStart != 0) {
                        if (what >= jitStart && what <= j9m.getJitEnd()) {
                            whoIsCalling.notifyObservers("\t\"" + whatAsString + "\" is within the jitted code range (0x" + Long.toHexString(jitStart) + " thru " + "0x"
                                                         + Long.toHexString(j9m.getJitEnd()) + ") for method \"" + j9m.getMethodName() + "\" with signature \""
                                                         + j9m.getSignature() + "\" in class \"" + j9c.getName() + "\"");
                        }
                    }
                }
            }
        }

        return retString;
    }

    /**
     * 
     * 
     * @return boolean
     */
    public static boolean isSetMetaDataDone() {
        return setMetaDataDone;
    }

    /**
     * Checks the format of the passed in class name (if an array) and converts if necessary the id
     * in the [[id to the correct name from the model.
     *
     * 
     * @param className
     * @return original or corrected name for the class
     */
    private static String convertArrayName(String className) {
        // A leading "[" marks an array name. The text after the last "[" is replaced only when it
        // starts with "0x". For example, "[[0x1A2B" becomes "[[" followed by that class's name.
        String retString = className;
        if (className.startsWith("[")) {
            int posLast = className.lastIndexOf("[");
            String classId = className.substring(posLast + 1);
            if (classId.startsWith("0x")) {
                J9Class j9c = J9JVMConsole.getClass(DumpUtils.parseLongHex(classId));
                retString = className.substring(0, posLast + 1) + j9c.getName();
            }
        }
        return retString;
    }

    /**
     * Checks the format of the passed in class name (if an array) and converts if necessary
     * the class name after the last [ into its numeric id.
     *
     * 
     * @param className String to be converted into numeric format
     * @return original or corrected name for the class
     */
    private static String reConvertArrayName(String className) {
        // This is the reverse of convertArrayName: the class name after the last "[" is replaced
        // by the class id when the class is known, and otherwise left unchanged.
        String retString = className;
        if (className.startsWith("[")) {
            int posLast = className.lastIndexOf("[");
            String name = className.substring(posLast + 1);
            J9Class j9c = J9JVMConsole.getClass(name);
            if (j9c != null) {
                retString = className.substring(0, posLast + 1) + j9c.getId();
            }
        }
        return retString;
    }

    /**
     * Little check to make sure a file REALLY is a XML format file
     * 
     * @param file
     * @return boolean representing whether the file is valid or not
     * @throws FileNotFoundException when the file does not exist, so the caller can retry under WORKDIR
     */
    private static boolean checkXML(File file) throws FileNotFoundException {
        boolean bRet = false;
        char[] ca = { '<', '?', 'x', 'm', 'l' };
        // This second table is tried only when the first five characters do not match. A file
        // counts as valid if either table matches.
        char[] caZOS = { 0x14, 0x1a, 0xcc, 0x5f, 0x25 };

        try {
            FileReader fr = new FileReader(file);
            try {
                char[] start = new char[100];
                fr.read(start);

                boolean assumedGood = true;
                for (int i = 0; i < ca.length; i++) {
                    if (start[i] != ca[i]) {
                        assumedGood = false;
                    }
                }

                // If it was not a good xml file, assume that it might a zos
                // file with EBCDIC data types !!
                if (!assumedGood) {
                    assumedGood = true;
                    for (int i1 = 0; i1 < caZOS.length; i1++) {
                        if (start[i1] != caZOS[i1]) {
                            assumedGood = false;
                        }
                    }
                }

                bRet = assumedGood;
                return bRet;
            } catch (IOException e) {
                return bRet;
            } finally {
                try {
                    fr.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        }
    }
}
