/*
 * Holds what the dump reports about one process: its name and address-space id, loaded modules,
 * threads, one JVM, command line and signal details. Setters fill it while the dump is read and
 * getters hand the values back; getPointerSize reads the shared dump instead of stored state.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class J9Process {

    private String processName;
    private int ASid;
    private Vector envVars;
    
    private Properties envProps = new Properties();

    private int numberOfModules;
    private J9Module[] modules; // aka. module info
    /**
     * Room for one JVM only, so getJvm and setJvm accept only index 0.
     */
    private J9Jvm[] jvm = new J9Jvm[1];

    public J9Module[] getLoadedInfo() {
        return modules;
    }

    protected Vector threads = new Vector();

    String commandLine, command, executable;

    int signalNumber;

    public J9Process(String name, int asid) {
        super();
        processName = name;
        ASid = asid;
    }

    /**
     * Index 0 allocates the module array at the given length, so module 0 must come first, later
     * indexes must stay below that length, and another index-0 call discards the modules added
     * before it.
     */
    public void addModule(int numberOfModules, int index, String name,
            long base, long size) {
        if (index == 0) {
            modules = new J9Module[numberOfModules];
        }
        modules[index] = new J9Module(name, base, size);
    }

    public int getASid() {
        return ASid;
    }

    public String getProcessName() {
        return processName;
    }
    
    public void setCmdLine(String cmdLine) {
        commandLine = cmdLine;
    }

    public String getCmdLine()
    {
      // A missing command line, or one starting with "!!!", is replaced by the
      // IBM_JAVA_COMMAND_LINE entry of envProps when that entry exists.
      if((null == commandLine) || (commandLine.startsWith("!!!"))) {
        String newCmdLine = (String) envProps.get("IBM_JAVA_COMMAND_LINE");
        if(newCmdLine != null) {
          commandLine = newCmdLine;
        }
      } 
      return commandLine;
    }

    public J9Jvm getJvm(int i) {
        return jvm[i];
    }

    public void setJvm(J9Jvm jvm, int i) {
        this.jvm[i] = jvm;
    }

    boolean SignalNumberAvailable = false;

    public void addThread(GenericThread gt) {
        threads.add(gt);
    }

    public Iterator getThreads() {
        // The iterator runs over the live vector, so adding a thread during iteration makes it
        // fail on its next step.
        return threads.iterator();
    }

    public String getExecutable() {
        return executable;
    }

    public String getCommand() {
        return command;
    }

    public int getSignalNumber() {
        return signalNumber;
    }
    
    public void setSignalNumber(int signalNumber) {
        this.signalNumber = signalNumber;
    }

    public boolean signalNumberAvailable() {
        return SignalNumberAvailable;
    }

    public void setSignalNumberAvailable(boolean signalNumberAvailable) {
      SignalNumberAvailable = signalNumberAvailable;
    }
    
    public void setProcessName(String processName)
    {
      this.processName = processName;
    }
    
    public int getPointerSize() {
      Dump theDump = DumpConsole.getTheDump();
      String size = theDump.getSize();
      if(size == null)
        return 0;
  
      // Returns 0 when the dump gives no size; a non-numeric size makes parseInt throw
      // NumberFormatException.
      return Integer.parseInt(size);
    }
    
}
