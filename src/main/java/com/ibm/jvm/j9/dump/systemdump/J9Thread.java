package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMUtils;

import java.io.IOException;
import java.util.Vector;

/**
 * Holder for J9Thread information
 *
 */
public class J9Thread extends GenericThread
{
  /** list of frames for this thread */
  private Vector frames = new Vector();
  private String nativeId;
  /**
   * Stays -1 until java/lang/Thread is found; while -1, no name is read from the thread object.
   */
  private static int nameOffset = -1;
  private static J9Class javaLangThreadClass;
  /**
   * The dump is captured once when the class loads.
   */
  private static Dump theDump = DumpConsole.getTheDump();
  
  /**
   * Constructor
   * 
   * @param thread - the thread to clone
   */
  public J9Thread(J9Thread thread)
  {
    super(thread);
    // Shallow copy: the frame objects are shared with the source thread.
    this.frames = (Vector) thread.frames.clone();
    this.nativeId = thread.nativeId;
  }
  
  /**
   * 
   * @param id - Thread Id
   * @param obj - java.lang.Thread object (in hex) or null for native threads 
   * @param state - state of the thread
   * @param monitor - associated monitor (in hex) or null for non blocked threads
   * @param nativeID - native thread id
   */
  public J9Thread(String id, String obj, String state, String monitor, String nativeID)
  {
    super(id, obj, state, monitor);
    this.nativeId = nativeID;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    // Required to get threadName - "!unable to establish! (dis os run?)" is reported if we don't
    //   have the processData
    if((null == threadName) || (threadName.equals("!unable to establish! (dis os run?)"))) {
      String name = " !unknown! ";
      if(null != javaLangThreadObjectAddress) {
        long lAddr = DumpUtils.parseLongHex(DumpUtils.stripOff0x(javaLangThreadObjectAddress));
        if(null == javaLangThreadClass) {
          javaLangThreadClass = getJLTClass();
        }

        if(null != javaLangThreadClass) {
          if(-1 != nameOffset) {
            try {
              long addrOfString = theDump.readPtr(lAddr + nameOffset);
              name = J9JVMUtils.getStringValue(addrOfString, 0);
            } catch (IOException iox) {
              
            }
          }
        }
      } else {
        name = "  !! non Java thread !!";
      }
      // The resolved name, or its placeholder, is cached, so the lookup runs only once.
      threadName = name;
    }
    sb.append("  Name    : "+threadName+"\n");
    sb.append("  Id      : "+threadId+"\n");
    sb.append("  NativeId: "+nativeId+"\n");
    
   
    if(null != javaLangThreadObjectAddress) {
      sb.append("  Obj     : "+javaLangThreadObjectAddress+" (java/lang/Thread) \n");
    }
    sb.append("  State   : "+state);
    if(null != monitorId) {
      sb.append("  MonitorId: "+monitorId);
    }
    if (frames.size() != 0)
    {
      sb.append("\n\tStack:\n");
      
      for (int i = 0; i < frames.size(); i++)
      {
        J9JavaStackFrame frameInfo = (J9JavaStackFrame) frames.get(i);
        if(null != frameInfo) {
          sb.append("\t\t"+frameInfo.toString()+"\n");
        }
      }
    }
    else
    {
      sb.append("\n\t No Stack available");
    }
    sb.append("\n");
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.ibm.jvm.j9.dump.systemdump.GenericThread#printHeader()
   */
  @Override
  public void printHeader(StringBuffer sb)
  {
    sb.append("Info for thread - "+this.threadId+"\n===============================\n");
  }

  /* (non-Javadoc)
   * @see com.ibm.jvm.j9.dump.systemdump.GenericThread#isJavaThread()
   */
  @Override
  public boolean isJavaThread()
  {
    boolean bRet = true;
    if(null == javaLangThreadObjectAddress) {
      bRet = false;
    }
    return bRet;
  }
  
  /**
   * 
   * @return the formatted details of this thread
   */
  public String getThreadDetails()
  {
    // The details are cached after the first call; non-Java threads get fixed placeholder text.
    if(null == threadDetails) {
      if(false == isJavaThread()) {
        // For the mo' ignore this kind of thread
        threadName = "** Not a Java Thread **";
        threadDetails = " Non-java thread ";
        return threadDetails;
      } else {
        // all set up
        String ts = DumpUtils.stripOff0x(javaLangThreadObjectAddress);
        ts = DumpUtils.padToPtrSize(ts);
        long addr = DumpUtils.parseLongHex(ts);
        J9Class threadClass = J9JVMConsole.getClass("java/lang/Thread");      
        if(null == threadClass) {
          // Without a java/lang/Thread definition the object cannot be formatted.
          threadName = " !unknown! ";
          threadDetails = " No java/lang/Thread definition available ";
          return threadDetails;
        }
        threadDetails = threadClass.formatObject(addr);
        // The thread name is taken from the first quoted string in the formatted object, if it has
        // one.
        int quotePos = threadDetails.indexOf("\"");
        if(-1 != quotePos) {
          int nextQuotePos = threadDetails.indexOf("\"",quotePos +1);
          if(-1 != nextQuotePos) {
            threadName = threadDetails.substring(quotePos +1, nextQuotePos);
          }
        } 
      }
    }
    
    return threadDetails;
  }

  /* (non-Javadoc)
   * @see com.ibm.jvm.j9.dump.systemdump.GenericThread#getThreadName()
   */
  @Override
  public String getThreadName()
  {
    // Builds the details only when neither the name nor the details are known yet.
    if((null == threadName) && null == this.threadDetails) {
      getThreadDetails();
    }
    return threadName;
  }
  
  /**
   * Add a frame for this thread
   * 
   * @param method - String representation of the method in execution
   * @param pc - The program counter at this point
   * @param arguments - String representation of the arguments
   */
  public void addFrame(String method, String pc, String arguments) {
    J9JavaStackFrame frameDetails = new J9JavaStackFrame(method, pc, arguments);
    frames.add(frameDetails);
  } // End addFrame()
  
  private static J9Class getJLTClass()
  {
    J9Class j9c = null;
    j9c = J9JVMConsole.getClass("java/lang/Thread");
    if(null == j9c) {
      Console.reportError(" !!! No java/lang/Thread definition available !!!", null);
    } else {
      // Caches the offset of the name field for all thread instances.
      nameOffset = j9c.getFieldOffset("name");
    }
    return j9c;
  }

  /**
   * 
   * @return the frames vector for this thread
   */
  public Vector getFrames()
  {
    return this.frames;
  }
  
  /**
   * 
   * @return the native ID (as seen in the Java Dump)
   */
  public String getNativeId()
  {
    return this.nativeId;
  }
  
  /**
   * 
   * @return the native thread
   */
   
   public GenericThread getNativeThread() {
	   // Looks up the native thread by its native id; it is null when there is no native id.
	   if (getNativeId() != null) {
		   return J9JVMConsole.getKnownThread(getNativeId());
	   } else {
		   return null;
	   }
	   
   }
}
