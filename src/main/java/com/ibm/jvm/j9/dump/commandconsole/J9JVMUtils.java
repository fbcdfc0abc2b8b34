package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.ClassField;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads java/lang/String contents out of the dump, using field offsets taken from the class
 * metadata.
 */
public class J9JVMUtils
{
 public static final String badString = "!unable to establish! (dis os run?)";

 private static Dump theDump;

 /**
  * Captured once at class load, so the dump must be set on the console before this class is first
  * used.
  */
 static
 {
  theDump = DumpConsole.getTheDump();
 }

 /**
  * Offsets are cached after the first lookup. 0 means not found yet, so a failed lookup is
  * repeated on every call.
  */
 private static int stringValueOffset = 0;
 private static int stringOffsetOffset = 0;
 private static int stringLengthOffset = 0;


 public static J9Class findClass(String name)
 {
  return J9JVMConsole.getClass(name);
 }

 public static J9Class findClass(long address)
 {
  return J9JVMConsole.getClass(address);
 }

 // Returns the char array object referenced by the 'value' field of a java/lang/String
 private static J9Object getCharArrayFromString(J9Object o)
 {
  J9Object retObj = null;

  if (0 == stringValueOffset)
  {
   J9Class stringClass = J9JVMConsole.getClass("java/lang/String");
   if (null == stringClass)
   {
    Console.reportError ("Error in establishing the java/lang/String class structure (bad xml?)\nA lot of commands are going to be affected by this.\nThis needs investigation!", null);
    return null;
   }
   Vector v = stringClass.getFields();
   for (int i=0; i<v.size(); i++)
   {
    ClassField field = (ClassField) v.get(i);
    if (field.getFieldName().equals("value"))
    {
     stringValueOffset = field.getOffset();
    }
   }
  }

  if (0 != stringValueOffset)
  {
   try
   {
    // Returns null if the pointer cannot be read or does not resolve to a heap object.
    long charArrayAddress = theDump.readPtr(o.getObjectAddress()+stringValueOffset);
    retObj = J9Heap.checkForObject(charArrayAddress);
   }
   catch (IOException e1)
   {} // swallow
  }

  return retObj;
 }


 private static int getOffsetFromString(J9Object o)
 {
  if (0 == stringOffsetOffset)
  {
   J9Class stringClass = J9JVMConsole.getClass("java/lang/String");
   if (null == stringClass)
   {
    Console.reportError ("Error in establishing the java/lang/String class structue (bad xml?)\nA lot of commands are going to be affected bt this.\nThis needs investigation!!!!!!!!",null);
    return 0;
   }
   Vector v = stringClass.getFields();
   for (int i=0; i<v.size(); i++)
   {
    ClassField field = (ClassField)v.get(i);
    if (field.getFieldName().equals("offset"))
    {
     stringOffsetOffset = field.getOffset();
    }
   }
  }
  if (0 != stringOffsetOffset)
  {
   try
   {
    long numberOfBytesSkipped = theDump.seekToMemoryAddress(o.getObjectAddress()+stringOffsetOffset);
    // A non-positive skip count means the address is not in the dump; 0 is returned, the same as a
    // zero offset.
    if (0 >= numberOfBytesSkipped) return 0;
    int offsetOfCharArray = theDump.readIntEx();

    return offsetOfCharArray;
   }
   catch (IOException e1)
   {
    return 0;
   } // swallow
  }
  else
  {
   return 0;
  }
 }

 // gets the length ('count' field) of a string, or -1 when it cannot be established
 private static int getLengthFromString(J9Object o)
 {
  if (0 == stringLengthOffset)
  {
   J9Class stringClass = J9JVMConsole.getClass("java/lang/String");
   if (null == stringClass)
   {
    Console.reportError ("Error in establishing the java/lang/String class structure (bad xml?)\nA lot of commands are going to be affected by this.\nThis needs investigation!!!",null);
    return -1;
   }
   Vector v = stringClass.getFields();
   for (int i=0; i<v.size(); i++)
   {
    ClassField field = (ClassField)v.get(i);
    if (field.getFieldName().equals("count"))
    {
     stringLengthOffset = field.getOffset();
    }
   }
  }
  if (0 != stringLengthOffset)
  {
   try
   {
    long numberOfBytesSkipped = theDump.seekToMemoryAddress(o.getObjectAddress()+stringLengthOffset);
    if (0 >= numberOfBytesSkipped) return -1;
    int lengthOfCharArray = theDump.readIntEx();
    return lengthOfCharArray;
   }
   catch (IOException e1)
   {
    return -1;
   } // swallow
  }
  else
  {
   return -1;
  }
 }

/**
 * Decodes 2-byte chars from a char array object, starting at element offset, at most len chars.
 * len below 0 means the whole array, and an empty array then gives null; len 0 gives "". For 10
 * elements, offset 3 and len 4, it reads min(14, 8) = 8 bytes, which gives 4 chars. Returns
 * "<unknown>" when the object has no class, the address is not in the dump or the read fails.
 */
private static String convertCharArrayObject(J9Object o, int offset, int len)
{
 String retString = "<unknown>";
 /*get the '[C''s number of elements'*/
 int numberOfChars = o.getElementCount();
 if (0 > len)
 {
  if (0 == (len = numberOfChars)) return null;
 }
 J9Class theClass = o.getClassForObject();
 if (null == theClass) return retString;
 // Element offset 3 is byte offset 6 past the first element.
 if (0 < theDump.seekToMemoryAddress(o.getObjectAddress() + theClass.getFirstElementOffset()+offset*2))
 {
  int amountToRead = (Math.max(0,numberOfChars - offset))*2;
  amountToRead = Math.min(amountToRead, 2*len); // 2 bytes per char
  byte[] ba = new byte[amountToRead];
  try
  {
   theDump.readEx(ba);
  }
  catch (IOException e)
  {
   return retString;
  }
  char[] normalisedBa = new char[amountToRead/2];
  if (theDump.isLittleEndian())
  {
   for (int i=0; i<amountToRead;i+=2)
   {
    // Low byte first: bytes 0x41 0x00 give 'A'.
    normalisedBa[i/2] = (char)((ba[i] & 0xFF) | (ba[i+1] & 0xFF) << 8);
   }
  }
  else // big endian
  {
   for (int i=0; i<amountToRead;i+=2)
   {
    normalisedBa[i/2] = (char)((ba[i+1] & 0xFF) | (ba[i] & 0xFF) << 8);
   }
  }
  retString = new String(normalisedBa);
 }
 return retString;
}

public static String getStringValue (long StringObjectAddress)
{
 return getStringValue(StringObjectAddress,0);
}

/**
 * len 0 means use the string's count field, and count also caps len: count 5 with len 3 reads 3
 * chars, and len 8 reads 5. A count that cannot be read gives the whole array. Returns badString
 * when the value array cannot be found.
 */
public static String getStringValue (long StringObjectAddress, int len)
{
 String retString = badString;

 /*wrap the address in a j9object*/
 J9Object string = new J9Object(StringObjectAddress,-1);

 J9Object ca = getCharArrayFromString(string);
 if (null != ca)
 {
  int offset = getOffsetFromString(string);
  int length = getLengthFromString(string);
  // len supersedes count if supplied; count limits it
  length = Math.min(len==0?length:len, length);
  retString = convertCharArrayObject(ca, offset, length);
 }
 return retString;
}

// Modifier decoding is not done; always returns an empty string
public static String analyseModifiers(int mods)
{
 StringBuffer sb = new StringBuffer();
 return sb.toString();
}
}
