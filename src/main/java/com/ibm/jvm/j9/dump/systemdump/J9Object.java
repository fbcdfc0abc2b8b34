package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 
 * Holder for java object information
 * 
 */
public class J9Object
{
  /** Address of this object in the dump */
  private long oAddr;
  
  /**
   * classId is -1 when the class could not be resolved from the dump; getClassForObject() then
   * looks up -1.
   */
  private long classId;
  private long flags;
  private long lockInfo;
  private int heapId;
  private static Dump theDump;
  /**
   * Shared by every J9Object; set to 8 on the first construction against a 64-bit dump and never
   * reset afterwards.
   */
  private static int ptrSize = 4;
  
  private boolean instanceOfClass;
  private boolean isArray;
  private int instanceSize;
  private int elementCount;
  private int elementSize;
  
  /**
   * 
   * @param address
   * @param classId
   * @param heap
   * @param instanceSize
   */
  protected J9Object(long address, long classId, int heap, int instanceSize)
  {
    this.oAddr = address;
    this.classId = classId;
    this.heapId = heap;
    this.instanceSize = instanceSize;
  }
  
  /**
   * 
   * @param address
   * @param heap
   */
  public J9Object(long address, int heap)
  {
    heapId = heap;
    oAddr = address;
    // The dump and pointer size are fetched lazily once, so the first object built decides ptrSize
    // for all later ones.
    if(null == theDump) {
      theDump = DumpConsole.getTheDump();
      if(false == theDump.is32bit()) {
        ptrSize = 8;
      }
    }
    
    J9Class theClass = null;
    try {
      // Header layout read here: class pointer at offset 0, flags at one pointer, lock word at two
      // pointers (8 and 16 on a 64-bit dump).
      classId = theDump.readPtr(oAddr);
      // For dump version 22 the flags slot is pointer-sized; otherwise it is read as an int, and
      // only if the seek succeeds, leaving flags at 0.
      if(theDump.getIntVersion() == 22) {
        flags = theDump.readPtr(oAddr + ptrSize);
      } else {
      if(theDump.seekToMemoryAddress(oAddr + ptrSize) > 0) {
        flags = theDump.readIntEx();
      }
      }
      lockInfo = theDump.readPtr(oAddr + (2 * ptrSize));
      // Read failures are swallowed, so theClass stays null and the object is treated as being of
      // unknown class.
      theClass = J9JVMConsole.getClass(classId);
    } catch (IOException iox) {
      
    }
    
    if(null == theClass) {
      classId = -1;
    } else {
      if(theClass.isArrayClass()) {
        isArray = true;
        // The J9Array structure isn't visible so I need to read its contents manually
        int sizeOffset = theClass.getSizeOffset();
        long idxRead = 0;
        try {
          if(theDump.getIntVersion() == 22) {
            idxRead=theDump.readPtr(oAddr + sizeOffset);
          } else {
          if(theDump.seekToMemoryAddress(oAddr + sizeOffset) > 0) {
            idxRead = theDump.readIntEx();
          }
          }
          // The element count is read from the class's size offset, as a pointer for version 22 or
          // an int otherwise, and narrowed to int.
          elementCount = (int) idxRead;
        }catch(IOException iox) {
          
        }
        
        if(theClass.isSizedAsElements()) {
          long leaf = theClass.getLeaf();
          J9Class leafClass = J9JVMUtils.findClass(leaf);
          elementSize = leafClass.getArrayElementSize();
          // Element size falls back to a pointer when the leaf reports -1 or for multi-dimensional
          // arrays, whose elements are references.
          if(-1 == elementSize || (theClass.getArity() > 1)) {
            elementSize = ptrSize;
          }
          // Example: first element offset 16, 10 elements of 4 bytes gives an instance size of 56.
          instanceSize = theClass.getFirstElementOffset() + (((int) idxRead) * elementSize );
        } else {
          // When not sized as elements, the count read is taken as a byte length and added
          // directly.
          instanceSize = theClass.getFirstElementOffset() + ((int) idxRead);
        }       
      } else {
        instanceSize = theClass.getInstanceSize();
      }
    }
    // if this instance is an instance of Class then we must redifine the instance size
    J9Class c = getClassForObject();
    if(null != c) {
      if(c.getName().equals("java/lang/Class")) {
        instanceOfClass = true;
        int sizeOffset = theClass.getSizeOffset();
        try {
          instanceSize = (int) theDump.readPtr(oAddr + sizeOffset);
          // The stored size excludes the bytes up to the size field, so sizeOffset is added back.
          instanceSize += sizeOffset;
        } catch (IOException iox) {
          
        }
      }
    }
    
  }
  
  /**
   * 
   * @param addr The address (in hex) of the object to elicit the references from
   * @return the references contained in this object, or null if there are no references
   */
  public static long[] getObjectRefs(long addr)
  {
    // Builds a temporary object with heap id -1 purely to read its references.
    J9Object o = new J9Object(addr, -1);
    return o.getObjectRefs();
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    J9Class myClass = getClassForObject();
    String name = myClass.getName();
    // make sure we have the full name of the class
    String leafName = "";
    int arity = 0;
    // For array names, the text from the last '[' onward becomes the leaf name used in the
    // description below.
    if(name.startsWith("[")) {
      int lastSB = name.lastIndexOf("[");
      leafName = name.substring(lastSB);
      name = name.substring(0, lastSB) + leafName;
      arity = myClass.getArity();
    }
    sb.append("\n "+name+"@0x"+Long.toHexString(oAddr));
    
    if(name.equals("java/lang/Class")) {
      // A Class instance's own address is looked up as a class to report which class it defines.
      J9Class j9c = J9JVMConsole.getClass(oAddr);
      name = j9c.getName();
      if(name.startsWith("[")) {
        
      }
      sb.append("\n\tClass definition of: "+name );
    }
    
    if(!isArray) {
    
      sb.append("\n "+myClass.formatObject(oAddr));
    } else {
      String prim="primitive";
      if(!isPrimitiveArray()) {
        prim = "non-primitive";
      }
      // Arity other than 1 prints arity-1 brackets before the leaf name.
      if(1 != arity) {
        
        sb.append("\n It's an Array of Array objects: "+prim+": filled with - ");
        for(int i=0; i < (arity -1);i++) {
          sb.append("[");
        }
        sb.append(leafName);
        
      } else {
        sb.append("\n It's an Array object: "+prim+": filled with - "+leafName);
      }
      sb.append("\n\t instance size = "+this.getInstanceSize());
      sb.append("\n\t "+elementCount+" elements , element size = "+elementSize );
      sb.append("\n\t arity is "+myClass.getArity());
    }
    return sb.toString();
  }
  
  /**
   * 
   * @return The address of this object
   */
  public long getObjectAddress()
  {
    return oAddr;
  }
  
  /**
   * @return the references contained in this object, or null if there are no references
   */
  public long[] getObjectRefs()
  {
    return getObjectRefs(false);
  }
  /**
   * @param incNulls True will include null references; False will not.
   * @return the references contained in this object, or null if there are no references
   */
  public long[] getObjectRefs(boolean incNulls)
  {
    //obtain references of this object
    ArrayList result = new ArrayList();

    // Same lazy initialisation as the constructor, for when no object was built through it first.
    if(null == theDump) {
      theDump = DumpConsole.getTheDump();
      if(false == theDump.is32bit()) {
        ptrSize = 8;
      }
    }

    J9Class theClass = this.getClassForObject();
    Vector v = null;
    
    if( isInstanceOfClass()) {
      // A Class instance stands at the address of the class it defines, whose statics it holds;
      // an array class has none.
      v = J9JVMConsole.getClass(oAddr).getStatics();
      if(null == v) {
        return null;
      }
    } else {
      if(isArray) {
        // One-dimensional primitive arrays hold no references, so null is returned without reading
        // memory.
        if((theClass.isPrimitiveArray())&&(theClass.getArity() == 1)) {
          return null;
        }
        // do an array thing
        int count = 0;
        int offset = theClass.getFirstElementOffset();
        long ptr = 0;
        // Sized for the worst case; trimmed to the number kept once the scan is done.
        long[] refs = new long[elementCount];
        for(int i=0; i < elementCount;i++) {
          try {
            // A read failure gives 0, as for a null element.
            ptr = theDump.readPtr(oAddr + offset);
          } catch (IOException iox) { 
            ptr = 0;
          }
          if(incNulls || (ptr != 0)) {
            refs[count] = ptr;
            count++;
          }
          // Elements are stepped by elementSize from the first element offset.
          offset += elementSize;
        }
        // Returns null rather than an empty array when nothing is kept.
        if(count == 0) {
          return null;
        }
        long[] trueRefs = new long[count];
        for(int i=0; i < count; i++) {
          trueRefs[i] = refs[i];
        }
        return trueRefs;
      } else {
        v = theClass.getFields();
      }
    }
    
    int numfields = v.size();
    if(0 < numfields){
      for(int i=0; i < v.size();i++) {
        if(isInstanceOfClass()) {
          J9Static aStatic = (J9Static) v.get(i);
          // Only statics with object or array signatures count as references, and zero values are
          // dropped.
          if(aStatic.getSignature().startsWith("L") || aStatic.getSignature().startsWith("[")) {
            // it's a reference
            if(0 != aStatic.getValue()) {
              result.add(new Long(aStatic.getValue()));
            }
          }
        } else {
          ClassField f = (ClassField) v.get(i);
          String sig = f.getSignature();
          boolean bItsARef = false;
          // Fields with object or array signatures are references; primitives are skipped.
          if(sig.startsWith("L") || sig.startsWith("[")) {
            // it's a reference
            bItsARef = true;
          }
          if(bItsARef) {
            int offset = f.getOffset(); 
            long ptr = 0;
            try {
              ptr = theDump.readPtr(oAddr + offset);
            } catch (IOException iox) {
              
            }
            // A value of -1 is dropped, and null fields are returned only when incNulls is set.
            if((-1 != ptr) && (incNulls || (0 != ptr))) {
              result.add(new Long(ptr));
            }
          }
        }
      }
    }
    if(0 == result.size()) {
      return null;
    } else {      
      long[] references = new long[result.size()];
      Long[] resultArr = (Long[]) result.toArray(new Long[0]);
      for(int i=0; i < resultArr.length; i++) {
        references[i] = resultArr[i].longValue();
      }
      return references;
    }
 
  }
  
  /**
   * 
   * @return the class for this object
   */
  public J9Class getClassForObject()
  {
    return J9JVMConsole.getClass(classId);
  }
  
  /**
   * 
   * @return if this object is an instance of a class
   */
  public boolean isInstanceOfClass()
  {
    return instanceOfClass;
  }
  
  /**
   * 
   * @return whether this object is an Array object
   */
  public boolean isArray()
  {
    return isArray;
  }
  
  /**
   * 
   * @return if this object is a primitive array
   */
  public boolean isPrimitiveArray()
  {
    J9Class theClass = getClassForObject();
    return theClass.isPrimitiveArray();
  }
  
  /**
   * 
   * @return The type byte for this primitive array
   *         (see {@link com.ibm.jvm.j9.dump.systemdump.J9Class#getArrayType()}
   */
  public byte getPrimitiveArrayType()
  {
    J9Class theClass = getClassForObject();
    long leaf = theClass.getLeaf();
    J9Class leafClass = J9JVMUtils.findClass(leaf);
    return leafClass.getArrayType();
  }

  /**
   * 
   * @return The name of the array dimensions type
   */
  public String getArrayTypeAsString()
  {
    J9Class theClass = getClassForObject();
    long leaf = theClass.getLeaf();
    J9Class leafClass = J9JVMUtils.findClass(leaf);
    return leafClass.getName();
  }
  
  /**
   * 
   * @return The number of bytes occupied by this object
   */
  public int getInstanceSize()
  {
    return instanceSize;
  }
  
  /**
   * 
   * @return the heap Id
   */
  public int getHeapId()
  {
    return heapId;
  }
  
  /**
   * 
   * @return the size of each element of this array
   */
  public int getElementSize()
  {
    return elementSize;
  }
  
  /**
   * 
   * @return the number of elements
   */
  public int getElementCount()
  {
    return elementCount;
  }
  
  /**
   * 
   * @return the flags field
   */
  public long getFlags()
  {
    return flags;
  }
  
  /**
   * 
   * @return the identityHashCode for this object
   */
  public long getHashCode()
  {
    // Takes the 15 bits at 16..30 of the flags and mirrors them into the low half. Example: bits
    // 0x1234 become 0x12341234.
    long hashCode = ((flags >> 16) & 0x00007FFFL);
    hashCode |= (hashCode << 16);
    return hashCode;
  }
  
  /**
   * 
   * @return the monitor associated with this object
   */
  public long getLockInfo()
  {
    return lockInfo;
  }
  
  /**
   * 
   * @return the actual bytes for the whole of the object
   */
  public byte[] getBytes()
  {
    // If the seek fails the buffer is returned zero-filled rather than null; only an IOException
    // gives null.
    byte[] objectBytes = new byte[instanceSize];
    try {
      if(theDump.seekToMemoryAddress(oAddr) > 0) {
        theDump.readEx(objectBytes);
      }
    } catch (IOException iox) {
      objectBytes = null;
    }
    return objectBytes;
  }
  
  /**
   * 
   * @param start offset into the object
   * @param length number of bytes to return
   * @return the actual bytes for part of the object
   */
  public byte[] getBytes(int start, int length) 
  {
    byte[] objectBytes = null;
    // Only the start is checked against the instance size, so start plus length may run past the
    // object.
    if((length > 0) && (start < instanceSize)) {
      objectBytes = new byte[length];
      try {
        if(theDump.seekToMemoryAddress(oAddr + start) > 0) {
          theDump.readEx(objectBytes);
        }
      } catch (IOException iox) {
        objectBytes = null;
      }    
    }
    
    return objectBytes;
  }
}
