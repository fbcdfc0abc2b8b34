/*
 * Describes one field of a class in a dump, and reads that field's value out of an object's raw
 * bytes. The constructor parses the field's byte offset and hex modifier bits from strings.
 * getObjectFromField returns the value as a boxed Java object, using the endianness and pointer
 * width of the dump shared by all instances. formatField builds a display line from endianness and
 * pointer size given by the caller. Both select a decoder by the first character of the signature
 * and call normalizeTarget to put the bytes in big-endian order. The getXFromBytes helpers then
 * assemble the number.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMUtils;

public class ClassField {
  
  
  // A representation of a field that can access memory in the dump.
	
  static final int        ACC_PUBLIC = 1 ;         
  static final int        ACC_PRIVATE = 2 ;        
  static final int        ACC_PROTECTED = 4 ;       
  static final int        ACC_STATIC = 8 ;   
  static final int        ACC_FINAL = 16 ;
  static final int        ACC_SYNCHRONIZED = 32 ;
  static final int        ACC_VOLATILE = 64 ;      
  static final int        ACC_TRANSIENT = 128 ;          
  static final int        ACC_NATIVE = 256 ;        
  static final int        ACC_INTERFACE = 512 ;  
  static final int        ACC_ABSTRACT = 1024 ;     
  static final int        ACC_SUPER = 32 ;         
  static final int        ACC_STRICT = 2048 ;                
  
  static final int T_CLASS = 2;
  static final int T_BOOLEAN = 4;
  static final int T_CHAR = 5;
  static final int T_FLOAT = 6;
  static final int T_DOUBLE = 7;
  static final int T_BYTE = 8;
  static final int T_SHORT = 9;
  static final int T_INT = 10;
  static final int T_LONG = 11;

  /**
   * May be null, in which case toString leaves out the defining-class note.
   */
  private String definingClassId;
  private String fieldName;
  private String signature;
  /**
   * Byte index of the field's first byte within the array returned for an object; every decoder
   * reads from here.
   */
  private int offset;
  /**
   * Shared by all instances and fetched on the first call to getObjectFromField, so it is never
   * read before then.
   */
  private static Dump theDump;

  private int modifiers;
  
  public ClassField(String classId, String fName, String sig, String sOff, String modifiersIn) {
	definingClassId = classId;
    fieldName = fName;
    signature = sig;
    // The offset is decimal, while the modifiers below are hex; a malformed string throws
    // NumberFormatException.
    offset = Integer.parseInt(sOff);
    modifiersIn = DumpUtils.stripOff0x(modifiersIn);
    // Only the last seven hex digits of an eight-digit value are kept, so "10000009" becomes
    // "0000009", which parses to 9 (public static).
    if (modifiersIn.length()==8) {
    	// drop the leading digit of an 8-digit value
    	modifiersIn = modifiersIn.substring(1);
    }
    modifiers = Integer.parseInt(modifiersIn,16);
  }

  public String toString() {
	// Each flag name in the result starts with a space, so an empty string means no known flag
	// bits were set.
	String modString =  convertModifier(modifiers);
	
	StringBuffer sb = new StringBuffer(fieldName + "  modifiers:" + modString + "  sig: " + signature + "  offset: " + offset);
    
	if (null != definingClassId) {
	  sb.append("  (defined in class " + definingClassId + ")");	  
    }
    return sb.toString();
  }


  public Object getObjectFromField(J9Object obj) {
	Object retObj = null;
	
	char firstCharofSig = signature.charAt(0);
	byte[] targetBytes = null;
  long lValue;
   
    // Lazy fetch of the shared dump; its endianness and pointer width drive every multi-byte case
    // below.
    if (null == theDump) { theDump = J9JVMConsole.getTheDump(); }
    
    byte[] objectBytes = obj.getBytes();
    // An object with no readable bytes has no field values, so null is returned before any
    // decoding.
    if (null == objectBytes) {
      return null; 
    }
    
    switch (firstCharofSig) {
      case 'B':
      {
    	byte b = objectBytes[offset];
    	retObj = new Byte(b);
      }
      break;

      case 'C':
      {
    	char c;
    	targetBytes = normalizeTarget(2, offset, objectBytes, theDump.isLittleEndian());
    	int highByte = (int)targetBytes[0];
    	// The shift pair keeps only the low eight bits, turning a negative byte such as -1 into
    	// 255.
    	highByte = highByte <<24>>>24; 
    	int lowByte = (int)targetBytes[1]; 
    	lowByte = lowByte <<24>>>24;
    	// Bytes 0x12 and 0x34 give 0x12*256+0x34 = 0x1234 as the char.
    	c = (char)((highByte*256)+lowByte);
    	retObj = new Character(c);
      }
      break;

      case 'S':
      {        
    	short s;
        targetBytes = normalizeTarget(2, offset, objectBytes, theDump.isLittleEndian());
    	s = getShortFromBytes(targetBytes);
    	retObj = new Short(s);
      }
      break;

      case 'Z':
      // Booleans are read as a full four-byte slot, and any nonzero value counts as true.
      case 'I':
      {
    	targetBytes = normalizeTarget(4, offset, objectBytes, theDump.isLittleEndian());
    	int iValue;
    	iValue = getIntFromBytes(targetBytes);
    	if (firstCharofSig=='Z') {
   		  if (iValue == 0) {
       	    retObj = new Boolean(false);  		
      	  } else {
      		retObj = new Boolean(true) ;
      	  }
   		} else {
   		  retObj = new Integer(iValue);
    	}
      }
      break;
      
      
      case 'F':
      {
        float n;
        int intrep;
        targetBytes = normalizeTarget(4, offset, objectBytes, theDump.isLittleEndian());
    	intrep = getIntFromBytes(targetBytes);
        n=Float.intBitsToFloat(intrep);
        retObj = new Float(n);
      }
      break;
      
      case 'J':
      {
    	targetBytes = normalizeTarget(8, offset, objectBytes, theDump.isLittleEndian());
    	lValue = getLongFromBytes(targetBytes);
    	retObj = new Long(lValue);
      }
      break;

      case 'D':
      {
    	long longrep;
    	double n;
    	targetBytes = normalizeTarget(8, offset, objectBytes, theDump.isLittleEndian());
    	longrep = getLongFromBytes(targetBytes);
    	n=Double.longBitsToDouble(longrep);
    	retObj = new Double(n);
      }
      break;
                 
      case 'L':
      {      
    	int pointerSize = 8;
    	// Reference slots are four bytes in a 32-bit dump and eight otherwise.
    	if (theDump.is32bit()) {pointerSize = 4;}

        targetBytes = normalizeTarget(pointerSize, offset, objectBytes, theDump.isLittleEndian());
    	long addrOfString=0L;
    	if (4 == pointerSize) {
    		// The mask zero-extends the int, so a slot holding 0x80000000 gives address
    		// 0x80000000, not a negative long.
    		addrOfString = (((long)getIntFromBytes(targetBytes)) & 0xFFFFFFFFL) ;
    	} else {
    		addrOfString = getLongFromBytes(targetBytes);    		
    	}
    	      	
    	// Only String references are resolved, with a limit argument of 0; other references, null
    	// addresses, arrays and unknown signatures all return null.
    	if (signature.equals("Ljava/lang/String;")){
		  if (0 != addrOfString) {			  
		    retObj = J9JVMUtils.getStringValue(addrOfString, 0);
		  }
		} else {  // a reference to some sort of object
	  	  retObj = null;
		}

      }
      break;

    }
  return retObj;
  }
  

  /**
   * Unlike getObjectFromField, endianness and pointer size come from the caller, so this works
   * without the shared dump being set.
   */
  public String formatField(byte[] objectBytes, boolean bIsLittleEndian, int pointerSize) {
	  
	StringBuffer sb = new StringBuffer();

    String fString="(" + offset + ") " + "fieldName: " +fieldName +  "  sig: " + signature;
    sb.append(fString);

    char firstCharofSig = signature.charAt(0);
    long lValue;
    int intVal;
    byte[] targetBytes = null;

    switch (firstCharofSig) {
      case 'B':
      {
        byte b = objectBytes[offset];
        sb.append("  value= " + Byte.toString(b));
      }
      break;

      case 'C':
      {
    	targetBytes = normalizeTarget(2, offset, objectBytes, bIsLittleEndian);
    	
        int highByte = (int)targetBytes[0];
        highByte = highByte <<24>>>24; 
        int lowByte = (int)targetBytes[1]; 
        lowByte = lowByte <<24>>>24;
        
        // Only the low byte is shown as a character, through the ASCII and EBCDIC tables indexed
        // by its value.
        sb.append("  value= \"" + DumpUtils.byteToAscii.substring(lowByte,lowByte+1) + "\" (ascii)" + "   \"" + DumpUtils.byteToEbcdic.substring(lowByte,lowByte+1) + "\" (ebcdic) ");
        // The hex table holds two characters per byte value, so byte 65 is read at positions 130
        // to 132.
        sb.append("   (0x" + DumpUtils.byteToHex.substring(2*highByte,2*highByte+2) +  DumpUtils.byteToHex.substring(2*lowByte,2*lowByte+2) + ")");

      }
      break;

      
      case 'S':
	  {        
	    short s;
	    targetBytes = normalizeTarget(2, offset, objectBytes, bIsLittleEndian);
	    s = getShortFromBytes(targetBytes);
	    // The short is widened to int before hex conversion, so -1 shows as 0xffffffff.
	    sb.append("  value=" + s + " (0x" + Integer.toHexString(s) + ")");
	  }
	  break;

      case 'Z':
      case 'I':
      {
        targetBytes = normalizeTarget(4, offset, objectBytes, bIsLittleEndian);
        intVal = getIntFromBytes(targetBytes);
        if (firstCharofSig=='Z') {
          if (intVal == 0) {
            sb.append("  value= " + "FALSE (0x0)");
          } else {
            sb.append("  value= " + "TRUE (0x" + Integer.toHexString(intVal) + ")");
          }
        } else {
          sb.append("  value=" + intVal  + " (0x" +Integer.toHexString(intVal) + ")");
        }
      }
      break;
      
      case 'F':
      {
        float n;
        int intrep;
        targetBytes = normalizeTarget(4, offset, objectBytes, bIsLittleEndian);
        intrep = getIntFromBytes(targetBytes);
        n=Float.intBitsToFloat(intrep);
        Float f = new Float(n);
        sb.append("  value= " + f + " (0x" + Integer.toHexString(intrep) + ")");
      }
      break;
      
      case 'J':
      {
        targetBytes = normalizeTarget(8, offset, objectBytes, bIsLittleEndian);
        lValue = getLongFromBytes(targetBytes);
        sb.append("  value=" + lValue  + " (0x" +Long.toHexString(lValue) + ")");
      }
      break;

      case 'D':
      {
        long longrep;
        double n;
        targetBytes = normalizeTarget(8, offset, objectBytes, bIsLittleEndian);
        longrep = getLongFromBytes(targetBytes);
        n=Double.longBitsToDouble(longrep);
        Double d = new Double(n);
        sb.append("  value= " + d + " (0x" + Long.toHexString(longrep) + ")");
      }
      break;
                 
      case 'L':
      {      
        targetBytes = normalizeTarget(pointerSize, offset, objectBytes, bIsLittleEndian);

       long addrOfString=0L;
    	if (4 == pointerSize) {
    		addrOfString = (((long)getIntFromBytes(targetBytes)) & 0xFFFFFFFFL) ;
    	} else {
    		addrOfString = getLongFromBytes(targetBytes);    		
    	}
      	      	
    	if (signature.equals("Ljava/lang/String;")){
    	  String first20 = null;
    		  if (0 != addrOfString) {			  
    		    // At most 20 characters of the string are asked for; a null address adds no value
    		    // text at all.
    		    first20 = J9JVMUtils.getStringValue(addrOfString,20);
    		    sb.append("  value= 0x" + Long.toHexString(addrOfString) + " ==> \"" + first20 + "\"");
    		  }
      	} else {            // a reference to some sort of object

      		String refdetail = "";
    	    J9Object obj=null;       
      		if (0L != addrOfString) {
   			  // The address is checked against the known heap objects; a miss is flagged in the
   			  // output instead of throwing.
   			  obj = J9Heap.checkForObject(addrOfString);
   			  if (null == obj) {
      		    refdetail = refdetail + " !!! Reference 0x" + Long.toHexString(addrOfString) + " is not a known object !!!";
      		  } else {
      			  
      				  // The runtime class is reported only when it differs from the declared
      				  // signature, for example a subclass instance.
      				  if (!signature.equals( "L"+obj.getClassForObject().getName()+";")) {
      					refdetail = refdetail + " Reference is an instance of " + obj.getClassForObject().getName();
      				  }
      			  
      		  }   		  
      	  }
      		     	  
    	  sb.append("  value= 0x" + Long.toHexString(addrOfString) + refdetail);
        }
       
      }
      break;

      case '[':   // This is references by a java array.  
      {      
    	 // a reference to some sort of object to an array - primitive of otherwise
    	 
    	  if (2 == signature.length()) {
 		      sb.append(" Its a primitive array @0x");
    	  } else {  // its an array of objects
    		  sb.append(" Its a non-primitive array @0x");
    	  }
    	  
          targetBytes = normalizeTarget(pointerSize, offset, objectBytes, bIsLittleEndian);

          long addrOfReference=0L;
      	  if (4 == pointerSize) {
      		addrOfReference = (((long)getIntFromBytes(targetBytes)) & 0xFFFFFFFFL) ;
      	  } else {
      		addrOfReference = getLongFromBytes(targetBytes);    		
      	  }
      	  
      	  sb.append(Long.toHexString(addrOfReference));
    	    	  
      }
      break;

      default:
    	  // Any signature character not handled above is reported in the output rather than
    	  // thrown.
    	  sb.append("\n formatField method unable to cope with " + firstCharofSig);
    }

    return(sb.toString());
  }

  public String getSignature () {
	  return signature;
  }
  
  public int getOffset() {
	  return offset;
  }
  
  /**
   * Copies size bytes starting at offset into a new array, reversing them when little-endian. The
   * result is then always most significant byte first. The offset parameter shadows the field of
   * the same name. If offset plus size runs past the array, an ArrayIndexOutOfBoundsException is
   * thrown.
   */
  private byte[] normalizeTarget(int size, int offset, byte[] objectBytes, boolean isLittleEndian) {
	  
	byte[] retBytes = new byte[size];	
    
	int i;  
    int count;
    int start = offset;
    int direction = 1;
    int initI = 0;
    
    
    if (isLittleEndian) {
      start = offset;
      direction = -1;
      // Little-endian bytes 0x78 0x56 0x34 0x12 are written from the last slot backwards, giving
      // 0x12 0x34 0x56 0x78.
      initI = (size-1);
    } 
    i = initI;
    
    for (count=0;count<size;count++) {
        retBytes[i] = objectBytes[start+count];
        i = i + direction;
    }    
    return retBytes;
	  
  }
  

  
  /**
   * Builds a long from eight big-endian bytes, shifting in one byte per step; a set top bit gives
   * a negative result.
   */
  private long getLongFromBytes(byte[] ba) {
    long retLong=0L;
    int temp = 0;
    int i;
    
    for (i=0;i<8;i++) {      
        retLong = retLong << 8;
        temp = (int)ba[i];
        // Adding 256 turns a signed byte back into its unsigned value, for example -1 into 255.
        if (temp<0) {
          temp = temp + 256;
        } 
        retLong += temp;
    }         
    return retLong;
  }

  /**
   * Same as getLongFromBytes for four bytes; callers reading addresses mask the result because it
   * can be negative.
   */
  private int getIntFromBytes(byte[] ba) {
    int retint=0;
    int temp = 0;
    int i;
    
    for (i=0;i<4;i++) {      
        retint = retint << 8;
        temp = (int)ba[i];
        if (temp<0) {
          temp = temp + 256;
        } 
        retint += temp;
    }         
    return retint;
  }

  /**
   * Accumulates two bytes in an int and narrows at the end, so 0xFF 0xFF gives 65535, which
   * becomes -1.
   */
  private short getShortFromBytes(byte[] ba) {
    int tempInt=0;
    int temp = 0;
    int i;
    
    for (i=0;i<2;i++) {      
    	tempInt = tempInt << 8;
        temp = (int)ba[i];
        if (temp<0) {
          temp = temp + 256;
        } 
        tempInt += temp;
    }         
    return (short)tempInt;
  }

public String getFieldName() {
	return fieldName;
}

// This method translates a bit vector to a String of access flags
@SuppressWarnings("unused")
protected static String 
convertModifier(int modifiers)
{
	String retString = "";
	
	if (ACC_PUBLIC == (modifiers & ACC_PUBLIC)) {
		retString = retString + " public";
	}
	if (ACC_PRIVATE == (modifiers & ACC_PRIVATE)) {
		retString = retString + " private";
	}
	if (ACC_PROTECTED == (modifiers & ACC_PROTECTED)) {
		retString = retString + " protected";
	}
	if (ACC_STATIC == (modifiers & ACC_STATIC)) {
		retString = retString + " static";
	}
	if (ACC_FINAL == (modifiers & ACC_FINAL)) {
		retString = retString + " final";
	}
	if (ACC_TRANSIENT == (modifiers & ACC_TRANSIENT)) {
		retString = retString + " transient";
	}
	if (ACC_VOLATILE == (modifiers & ACC_VOLATILE)) {
		retString = retString + " volatile";
	}
	if (ACC_NATIVE== (modifiers & ACC_NATIVE)) {
		retString = retString + " native";
	}
	if (ACC_INTERFACE == (modifiers & ACC_INTERFACE)) {
		retString = retString + " interface";
	}
	if (ACC_ABSTRACT== (modifiers & ACC_ABSTRACT)) {
		retString = retString + " abstract";
	}
	if (ACC_SUPER == (modifiers & ACC_SUPER)) {
		retString = retString + " super";
	}
	if (ACC_STRICT == (modifiers & ACC_STRICT)) {
		retString = retString + " strict";
	}
	
	return retString;
}	
	

public int getModifiers() {
	return modifiers;
}

}
