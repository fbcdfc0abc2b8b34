/*
 * Walks the objects in a dump, handing out one J9Object per next() call. It first yields an object
 * for each class in the console's known-class map, built at that class's own address, then scans
 * the heap segments from J9Heap in order. Within a segment it steps from one object to the next by
 * the object's instance size, rounded up to the pointer size or the heap alignment. hasNext() only
 * checks the segment index, so next() both builds each result and moves the cursor. Verbose
 * progress and warnings go to the calling plugin when one is given.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.ConsoleMsg;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;

/**
 * 
 * An object iterator
 * 
 */
public class J9ObjectIterator implements Iterator
{
  /**
   * While false, the constructor loads the heap list and positions the cursor at the start of
   * segment 0.
   */
  private static boolean CREATEOAFILE = false;
  
  private J9Heap[] theHeaps;
  private int currentHeap;
  private int numHeaps;
  /**
   * Address the next heap object is read from; next() moves it past each object and then aligns
   * it.
   */
  private long currentInstance;
  private long prevInstance;
  private long currentHeapEnd;
  private Dump theDump;
  /**
   * Object count the current segment reports, compared at segment end with recorderedHeapCount,
   * the number the scan actually returned.
   */
  private int currentHeapCount;
  private int recorderedHeapCount;
  private CommandPlugin callingPlugin;
  private int ptrSize;
  /**
   * Counts class objects returned; set to -1 when the class phase ends so the phase-change
   * messages print only once.
   */
  private int classCount;
  private int alignment;
  private Iterator classesIterator = null;
  
  protected J9ObjectIterator()
  {
   
  }
  
  private J9ObjectIterator(CommandPlugin cp)
  {
    callingPlugin = cp;
    if(false == CREATEOAFILE) {
      theDump = DumpConsole.getTheDump();
      // At least one heap segment must exist, since segment 0 is read here without a check.
      theHeaps = J9Heap.getTheHeaps();
      numHeaps = theHeaps.length;
      currentHeap = 0;
      // Assume that we start with the first one ...
      currentInstance = theHeaps[0].getStart();
      currentHeapEnd = theHeaps[0].getEnd();
      currentHeapCount = theHeaps[0].getInCount();
    }
    alignment = J9Heap.getObjectAlignment();
  }
  
  /**
   * 
   * @return an object iterator
   */
  public static J9ObjectIterator getObjectIterator(CommandPlugin cp)
  {
    J9ObjectIterator iter = new J9ObjectIterator(cp);
    return iter;
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#next()
   */
  public Object next()
  {
    // The pointer size is fixed on the first call, from whether the dump is 32-bit.
    if(0 == ptrSize) {
      if(DumpConsole.getTheDump().is32bit()) {
        ptrSize = 4;
      } else {
        ptrSize = 8;
      }
    }
    
    if(null == classesIterator) {
      classesIterator = J9JVMConsole.getKnownClassesByName().keySet().iterator();
    }
    J9Object j9o = null;
    if(classesIterator.hasNext()) {
      // iterate the known classes
      if((0 == classCount) && (null != callingPlugin) && Console.getVerboseMode()) {
        callingPlugin.notifyObservers("\tRecording class instances ....");
      }
      classCount++;
      String className = (String) classesIterator.next();
      J9Class c = J9JVMConsole.getClass(className);
      long address = c.getClassAddress();
      // Heap id -1 marks objects that come from the class list rather than from a segment scan.
      j9o = new J9Object(address, -1);
    } else {
      if(-1 != classCount) {
        if((null != callingPlugin) && Console.getVerboseMode()) {       
          callingPlugin.notifyObservers("\t  ... " +classCount+ " class instances recorded");
          callingPlugin.notifyObservers("\tStarting scan of heap segment "+ currentHeap +
              "  start=0x" + Long.toHexString(currentInstance) + "   end=0x" + Long.toHexString(currentHeapEnd)+ 
              "   object count= " + currentHeapCount );
        }
        classCount = -1;
      }
      long address = currentInstance;
      j9o = new J9Object(address, currentHeap);
      prevInstance = currentInstance;
      currentInstance += j9o.getInstanceSize();
      // A zero size would loop forever, so the walk gives up on this segment.
      if(prevInstance == currentInstance) {
        ConsoleMsg msg = new ConsoleMsg("\t !!!WARNING: Object of unknown size encountered at 0x" + Long.toHexString( currentInstance ) + ", skipping to next heap segment",true);
        if(null != callingPlugin) {
          callingPlugin.notifyObservers(msg);
        }
      } else {
        // jump to next word in the dump
        if(theDump.getIntVersion() == 22) {
          if(0 != currentInstance % ptrSize) {
            currentInstance += (ptrSize - (currentInstance % ptrSize));
          }
        } else {
        // For example, with alignment 8 a cursor at 0x1004 has remainder 4, so 4 is added and the
        // next object is read at 0x1008.
        if(0 != currentInstance % alignment) {
          currentInstance += (alignment - (currentInstance % alignment));   
        }     
      }
      }
      recorderedHeapCount++;
      // The segment ends when the cursor reaches its end or an object had zero size; after the
      // last segment currentHeap equals numHeaps and hasNext() returns false.
      if((currentInstance >= currentHeapEnd) || (prevInstance == currentInstance)) {
        currentHeap++;
        if(recorderedHeapCount != currentHeapCount) {
          ConsoleMsg msg = new ConsoleMsg("\t !!!WARNING: Discrepency in object count, xml says" +currentHeapCount+ " scan found " + recorderedHeapCount,true);
          if(null != callingPlugin) {
            callingPlugin.notifyObservers(msg);
          }
        }
        recorderedHeapCount = 0;
        if(currentHeap < theHeaps.length) {
          currentInstance = theHeaps[currentHeap].getStart();
          currentHeapEnd = theHeaps[currentHeap].getEnd();
          currentHeapCount = theHeaps[currentHeap].getInCount();
          if((null != callingPlugin) && Console.getVerboseMode()) {
            callingPlugin.notifyObservers("\tStarting scan of heap segment "+ currentHeap +
                "  start=0x" + Long.toHexString(currentInstance) + "   end=0x" + Long.toHexString(currentHeapEnd)+ 
                "   object count= " + currentHeapCount );
          }
        }
      }
    }
    return j9o;
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#remove()
   */
  public void remove()
  {
    // Removal is not supported; the call does nothing.
    return;
  }
  
  /* (non-Javadoc)
   * @see java.util.Iterator#hasNext()
   */
  public boolean hasNext()
  {
    // Also true during the class phase, which runs while currentHeap is still 0.
    if (currentHeap < numHeaps) return true;
    return false;
  }
}
