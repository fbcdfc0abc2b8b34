package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Vector;

/***********************************************************************************************************************
 * Helper class to hold the start and end of each heap segment.  Its static methods find objects in the heaps.
 **********************************************************************************************************************/
public class J9Heap {

   private static J9Heap[] theHeaps = null;
   private static String name = "J9Heap";
   private static int objectAlignment = 8;
   private static int minimumObjectSize = 16;
   
   private long start = 0;
   private long end = 0;
   private long size = 0;
   @SuppressWarnings("unused")
   private int count = 0;
   private static byte[] objectAddressBuffer = null;
   private int inCount = 0;
   private HeapAllocBits hab = null;
   private static Dump theDump = null;
   private static boolean is32bit = false;
   
   /*******************************************************************************************************************
    * Constructor
    * @param startA start address of the heap segment
    * @param endA end address of the heap segment
    * @param countIn
    ******************************************************************************************************************/
   public J9Heap(String startA, String endA, int countIn) {      
      // Both bounds may carry a leading "0x", which is removed before hex parsing.
      String s = DumpUtils.stripOff0x(startA);
      String e = DumpUtils.stripOff0x(endA);
      this.start = DumpUtils.parseLongHex(s);
      this.end = DumpUtils.parseLongHex(e);
      // Size is in bytes and sizes the allocation bit map, so an end below start gives a negative
      // size.
      size = end - start;
      inCount = countIn;
      if (theDump == null) {
         theDump = DumpConsole.getTheDump(); 
      }
      // Overwritten by every new heap, so the last constructed heap decides the word size used by
      // all bit maps.
      is32bit = theDump.is32bit(); 
      // Registers with the console; whatHeap builds its sorted table from that list on first call
      // only, so heaps added after that are never searched.
      J9JVMConsole.addHeap(this);
   }      
   
   /*******************************************************************************************************************
    * Record the position of a object within the heap.
    * @param objectAaddress
    ******************************************************************************************************************/
   public void recordObjectPosition(long objectAaddress)
   {
      // The bit map is created lazily, so a heap with no recorded objects reports no allocated
      // addresses.
      if (hab == null) {
         hab = new HeapAllocBits(size);
      }
      hab.recordObjectPosition(objectAaddress);
   }    
   
   /*******************************************************************************************************************
    * Check if there is obj at (or prior to) the given address
    * @param address
    ******************************************************************************************************************/
   static public J9Object checkForObjectBeforeAddress(long address) {
      J9Object retObject = null;

      int heapIndex = whatHeap(address);
      if (-1 != heapIndex) {   
         // An exact hit returns the address itself; otherwise the nearest recorded object below it
         // is used.
         if (theHeaps[heapIndex].checkAllocBit(address)) {
            retObject = new J9Object(address, heapIndex);
         } 
         else {
            // May return null when no bit is set at or below the address in this heap.
            retObject = theHeaps[heapIndex].findPreviousObject(address, heapIndex);
         }
      }      
      // An object whose class is unknown is not an object.
      if(null != retObject && null == retObject.getClassForObject()) {
         retObject = null;
      }
      return retObject;
   }    
   
   /*******************************************************************************************************************
    * Check if there is a obj at the given address.  Will use the allocation bit map if available
    * @param address
    ******************************************************************************************************************/
   static public J9Object checkForObject(long address) {
      J9Object retObject = null;
      int heapIndex = whatHeap(address);
      // Inside a known heap, only addresses with a recorded bit produce an object; others give
      // null.
      if (-1 != heapIndex) {   
         if (theHeaps[heapIndex].checkAllocBit(address)) {
            retObject = new J9Object(address, heapIndex);
         } 
      }      
      else {       
         // Outside every heap, an address that resolves to a class still yields an object, with
         // heap index -1.
         if(J9JVMConsole.getClass(address) != null){
           retObject = new J9Object(address, -1);                  }
        else{
                    try {
                 retObject = new J9Object(address, -1);
                 if(null != retObject.getClassForObject()) {
                  System.out.println("Non-live object found:");            }
                 }
                    catch (NullPointerException e) {
                       retObject = null;
                    }
        }
      }
      // An object whose class is unknown is not an object.
      if(null != retObject && null == retObject.getClassForObject()) {
         retObject = null;
      }
      return retObject;
   }   
   
   
   /*
    * Returns the nearest recorded object before the given address, or null if there is none.
    */
   private J9Object findPreviousObject(long address, int heapId) {
      J9Object retObject = null;     
      // A heap with no recorded objects has no bit map, and so no object before the address.
      if (hab == null) {
         return null;
      }
      // Zero means nothing was found, so an object at offset zero from address zero could not be
      // reported.
      long foundAddr = hab.findAllocBitPreceding(address);        
      if (foundAddr != 0) {
         retObject = new J9Object(foundAddr, heapId);
      } 
      return retObject;
   } 
   
   
   
   /*
    * Builds the heap table sorted by start address on first use, then returns the index of the heap
    * containing the address, or -1.
    */
   static public int whatHeap(long address) {
      int retInt = -1;
      // The table is built once; later heap registrations do not rebuild it.
      if (theHeaps == null) {
         Vector heaps = J9JVMConsole.getKnownHeaps();
         int numHeaps = heaps.size();
         if (numHeaps == 0) {
            // no heaps found yet
         } else {
            theHeaps = new J9Heap[numHeaps];         
            for (int i=0; i<numHeaps; i++) {
               J9Heap heap = (J9Heap)heaps.get(i); 
               if (i > 0) {
                  // Insertion sort by start address: a heap at or below its predecessor is
                  // inserted before the first entry with a smaller start, and later entries shift
                  // right by one.
                  if (heap.start <= theHeaps[i-1].start) {
                     //need to sort the heaps
                     int pos = 0;                  
                     J9Heap temp = null;
                     for (int j=i-1; j>=0; j--) {
                        if(theHeaps[j].start < heap.start) {
                           pos = j+1;
                           j = -1;
                        }
                     }
                     temp = theHeaps[pos];
                     theHeaps[pos] = heap;

                     for (int j=pos+1; j<=i; j++) {
                        J9Heap temp1 = theHeaps[j];
                        theHeaps[j] = temp;
                        temp = temp1;
                     }                
                  } else {
                     theHeaps[i] = heap;
                  }               
               } else {
                  theHeaps[i] = heap;
               }
            }
         }
      }
      if (theHeaps != null) {
         for (int i=0; i<theHeaps.length; i++) {
            // Both bounds are inclusive, so an address equal to end matches this heap.
            if ((address >= theHeaps[i].getStart()) && (address <= theHeaps[i].getEnd())) {
               retInt = i;
               // Forces the loop to stop at the first matching heap.
               i = theHeaps.length;
            } 
         }
      }
      return retInt;
   }
      
   
   
   private boolean checkAllocBit(long address)
   {
      if (hab == null) {
         return false;
      } 
      return hab.checkAllocBit(address);
   }   
   
   
   /*******************************************************************************************************************
    * internal class to record the position of objects within the heap.
    ******************************************************************************************************************/
   class HeapAllocBits {
      
      private int[] bitArray;      
      private final int[] bitFlip = {0x80000000, 0x40000000, 0x20000000, 0x10000000,
            0x08000000, 0x04000000, 0x02000000, 0x01000000,
            0x00800000, 0x00400000, 0x00200000, 0x00100000,
            0x00080000, 0x00040000, 0x00020000, 0x00010000,
            0x00008000, 0x00004000, 0x00002000, 0x00001000,
            0x00000800, 0x00000400, 0x00000200, 0x00000100,
            0x00000080, 0x00000040, 0x00000020, 0x00000010,
            0x00000008, 0x00000004, 0x00000002, 0x00000001 };
      /**
       * Bytes covered by one int of 32 bits; 256 gives one bit per 8-byte slot on 64-bit, 128
       * gives one per 4 bytes on 32-bit.
       */
      private int divider = 256; // 64 bit
      
      HeapAllocBits(long size) {
         if (is32bit) {
            divider = 128; 
         }
         // Rounds up, and covers the end address too, as whatHeap counts it in the heap: e.g. a
         // 1000-byte heap with divider 256 needs 4 ints, a 1024-byte heap 5.
         int sizeRqd = (int)((size + 1) / divider);
         if ((size + 1)%divider != 0) { // non-zero remainder.
            sizeRqd++;
         }
         bitArray = new int[sizeRqd];
      }
      
      void recordObjectPosition(long addr){
         long diff = addr - start;
         int intPos = (int)(diff/divider);
         int div32 = divider/32;
         // Bit index within the int; e.g. offset 264 on 64-bit gives int 1, bit (264%256)/8 = 1.
         int bitpos =  (int)(diff%divider)/div32;
         // The address must lie within this heap, otherwise the index goes out of range.
         bitArray[intPos] |= bitFlip[bitpos];
      }

      boolean checkAllocBit(long address) {
         boolean bRet = false;
         long diff = address-start;
         int intPos = (int)(diff/divider);
         int div32 = divider/32;
         int bitpos = (int)(diff%divider)/div32;
         // Only an address on a slot boundary can be the start of the object recorded there.
         if ((0 == diff%div32) && 0 != (bitArray[intPos] & bitFlip[bitpos])) {
            bRet = true;
         }
         return bRet;
      }
      
      long findAllocBitPreceding(long address) {
         long retAddr = 0;
         int div32 = divider/32;
         // Addresses not on a slot boundary are rounded down to their slot, e.g. 0x1003 with
         // 8-byte slots becomes 0x1000, so no object starting above the given address is found.
         if (0 != (address%div32)) {
            address = div32*(address/div32);
         }
         long diff = address - start;        
         int intPos = (int)(diff/divider);        
         int bitpos = (int)(diff%divider)/div32;
         boolean bDone = false;         
         while (!bDone) { 
            // Skips whole empty ints at once, restarting at their lowest bit position 31.
            if (0 == bitArray[intPos]) {            
               bitpos = 31;
               intPos--;
               if (intPos < 0) {
                  bDone = true;
               }
            } 
            else if (0 != (bitArray[intPos] & bitFlip[bitpos])) {
               // Converts the int and bit position back to an address: each bit stands for div32
               // bytes above start.
               retAddr =  start + (((long)intPos*32) + bitpos)*div32;
               bDone = true;               
            } else {
               bitpos--;
               if (bitpos < 0) {
                  bitpos = 31;                  
                  intPos--;
                  if (intPos < 0) {
                     bDone = true;
                  }
               }
            }
         }
         return retAddr;
      }    
   } // end of HeapAllocBits class

   
   
   /*******************************************************************************************************************
    * Accessors
    ******************************************************************************************************************/
   public static J9Heap[] getTheHeaps() {
      return theHeaps;
   }

   public static J9Heap getAHeap(int i) {
      return theHeaps[i];
   }

   public int getCount() {
      return count;
   }

   public int getInCount() {
      return inCount;
   }   
   
      
   
   public static void sortHeaps() {
      // Passing any address triggers the one-time build of the sorted heap table.
      whatHeap(-1);
   }   
   
   public long getSize() {
      return size;
   }   

   public long getEnd() {
      return end;
   }

   public long getStart() {
      return start;
   }

   public static String getName() {
      return name;
   }

   public static void setName(String name) {
      J9Heap.name = name;
   }

   public static int getObjectAlignment() {
      return objectAlignment;
   }

   public static void setObjectAlignment(String objectAlignmentString) {
      try {
         objectAlignment = Integer.parseInt(objectAlignmentString);
      } catch (NumberFormatException e) {
         // Unparsable input falls back to 8-byte alignment.
         objectAlignment = 8;
      }
   }

   public static int getMinimumObjectSize() {
      return minimumObjectSize;
   }

   public static void setMinimumObjectSize(String minimumObjectSizeString) {
      try {
         minimumObjectSize = Integer.parseInt(minimumObjectSizeString);
      } catch (NumberFormatException e) {
         // Unparsable input falls back to 16 bytes.
         minimumObjectSize = 16;
      }
   }

}
