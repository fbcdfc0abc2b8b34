/*
 * Walks every object in the dump returned by J9JVMConsole.getTheDump through J9ObjectIterator and
 * feeds each one to a HeapDumpFormatter: a classic formatter writing to a Writer, or a portable
 * formatter writing to a DataOutputStream. Each object goes to exactly one handler by kind:
 * primitive array, other array, class object or plain object. Each handler turns the object into
 * its address plus a list of outgoing reference addresses. Lookup failures are reported to the
 * Console and counted in a shared HeapDumpStats instead of being thrown, and some of them make the
 * handler write nothing for that object. The formatter is closed after the whole walk, and the
 * stats then carry the object count.
 */
package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.LongArrayReferenceIterator;
import com.ibm.jvm.heapdump.LongListReferenceIterator;
import com.ibm.jvm.heapdump.classicheapdump.ClassicHeapDumpFormatter;
import com.ibm.jvm.heapdump.portableheapdump.PortableHeapDumpFormatter;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9ConstantPool;
import com.ibm.jvm.j9.dump.systemdump.J9ConstantPoolEntry;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;
import com.ibm.jvm.j9.dump.systemdump.J9Static;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Utility functions to aid heapdump extension
 */

public abstract class HeapDumpUtil
{
  
  /**
   * Builds the name from the dump's input file path plus a format suffix, so an input path of
   * core.dmp gives core.dmp.phd.gz for portable dumps and core.dmp.txt.gz for classic ones.
   */
  public static String getDefaultFileName()
  {
    StringBuffer result = new StringBuffer();
    result.append(DumpConsole.getInputFilePath());
    result.append(isPortableDump() ? ".phd" : ".txt");
    result.append(".gz");
    return result.toString();
  }
  
  // Determine if the dump at hand is classic or not  
  public static boolean isPortableDump()
  {
    // The HEAPDUMPFORMAT console property picks the format, and portable is the default. Only a
    // value equal to Classic in any letter case, such as CLASSIC or classic, selects the classic
    // format. Any other value, including a misspelling, yields portable.
    String DumpFormatType = Console.getProperty("HEAPDUMPFORMAT");
    if (DumpFormatType == null)
    {
      return true;
    }

    return !DumpFormatType.equalsIgnoreCase("Classic");
  }

  static public HeapDumpStats doClassicHeapDump(Writer out) throws IOException
  {       
    Dump toWalk = J9JVMConsole.getTheDump();
    // The classic formatter writes characters to the caller's Writer and also receives the dump's
    // version and whether the dump is 64-bit.
    return doHeapDump(toWalk, new ClassicHeapDumpFormatter(out,toWalk.getVersion(),toWalk.is64bit()));
  }
  
  static public HeapDumpStats doPortableHeapDump(OutputStream out) throws IOException, IllegalArgumentException
  {
    Dump toWalk = J9JVMConsole.getTheDump();
    // The caller's stream is wrapped in a DataOutputStream before it reaches the portable
    // formatter, which gets the same version and 64-bit flag as the classic one.
    return doHeapDump(toWalk, new PortableHeapDumpFormatter(new DataOutputStream(out),toWalk.getVersion(),toWalk.is64bit()));
  }
  
  private static HeapDumpStats doHeapDump(Dump toWalk, HeapDumpFormatter formatter) throws IOException
  {
    J9Object current;
    int numObj = 0;
    HeapDumpStats stats = new HeapDumpStats();
    
    // A null argument is passed to getObjectIterator. Every object the iterator yields is counted
    // in numObj, even when its handler reports an error and writes nothing for it.
    for (J9ObjectIterator iter = J9ObjectIterator.getObjectIterator(null) ; iter.hasNext() ; )
    {
      current = (J9Object)iter.next();  
      current.getClassForObject();
      // The primitive-array test runs before isArray, so primitive arrays reach only
      // dumpPrimitiveArray and never dumpObjectArray. Class objects go to dumpClass, and
      // everything else is treated as a plain object.
      if (current.isPrimitiveArray())
      {
        dumpPrimitiveArray(formatter, current, stats);
      }
      else if (current.isArray())
      {
        dumpObjectArray(formatter, current, stats);
      }
      else if (current.isInstanceOfClass())
      {
        dumpClass(formatter, current, stats);
      }
      else
      {
        dumpObject(formatter, current, stats);
      }
      
      numObj++;
    }
    
    // Close runs once after the walk. It is skipped if any handler throws IOException, since that
    // exception propagates out of the loop.
    formatter.close();
    stats.setNumberOfObjects(numObj);
    return stats;
  }
  
  private static void dumpObject(HeapDumpFormatter formatter, J9Object current, HeapDumpStats stats) throws IOException
  {
    J9Class objectClass = current.getClassForObject();
    // A plain object's references come straight from its object reference array. Its size is the
    // class's instance size, not the per-object size used for arrays.
    formatter.addObject(current.getObjectAddress(), objectClass.getClassAddress(), objectClass.getName(), objectClass.getInstanceSize(), (int)current.getHashCode(), new LongArrayReferenceIterator(current.getObjectRefs()));
  }
  
  private static boolean stringContains(String value, String content)
  {
    // Plain substring test, so the content may appear anywhere in the value.
    if (value.indexOf(content) != -1)
    {
      return true;
    }
    
    return false;
  }
  
  private static String decodePrimitiveArrayClassName(String name, HeapDumpStats stats)
  {
    if (stringContains(name, "boolean"))
    {
      return name.replaceAll("boolean", "Z");
    }
    else if (stringContains(name, "char"))
    {
      return name.replaceAll("char", "C");
    }
    else if (stringContains(name, "byte"))
    {
      return name.replaceAll("byte", "B");
    }
    else if (stringContains(name, "short"))
    {
      return name.replaceAll("short", "S");
    }
    else if (stringContains(name, "int"))
    {
      return name.replaceAll("int", "I");
    }
    else if (stringContains(name, "long"))
    {
      return name.replaceAll("long", "J");
    }
    else if (stringContains(name, "float"))
    {
      return name.replaceAll("float", "F");
    }
    else if (stringContains(name, "double"))
    {
      return name.replaceAll("double", "D");
    }
    else
    {
      Console.reportError("Unknown primitive array type: " + name, null);
      stats.incrementErrors();
      return name;
    }
    
  }
  
  private static void dumpClass(HeapDumpFormatter formatter, J9Object current, HeapDumpStats stats) throws IOException
  {
    // The class is looked up by the address of the heap object itself, because the object being
    // dumped here is the class object. Without a match nothing is written for it.
    J9Class clazz = J9JVMConsole.getClass(current.getObjectAddress());
    if (clazz == null)
    {
      Console.reportError("Couldn't get class for object " + current.getObjectAddress(), null);
      stats.incrementErrors();
      return;
    }
    
    // Collects the class's outgoing references as boxed addresses in this order: reference
    // statics, constant pool entries, loader object, inheritance chain, then leaf and Object for
    // arrays, then interfaces.
    List references = new LinkedList();
    
    Vector statics = clazz.getStatics();
    if (statics != null)
    {
      Iterator staticIt = statics.iterator();
      while(staticIt.hasNext() != false)
      {
        J9Static thisStatic = (J9Static) staticIt.next();
        String signature = thisStatic.getSignature();
    
        // This matches signatures that start with '[' or 'L', meaning object or array statics,
        // primitive arrays such as "[I" included. Primitive statics such as "I" do not match, so
        // their raw values are never taken as addresses.
        if (signature.matches("^[\\[L].*"))
        {
          // It's a reference to an object
          long address = thisStatic.getValue();
          references.add(new Long(address));
        }
      }
    }
    
    // Walk through the constant pool and add a reference for each entry found
    J9ConstantPool pool = clazz.getConstantPool();
    if (pool != null)
    {
      Iterator constantPoolEntries = pool.getEntries();
      while (constantPoolEntries.hasNext() != false)
      {
        J9ConstantPoolEntry thisEntry = (J9ConstantPoolEntry) constantPoolEntries.next();
        // Long.decode parses the entry id as decimal or with a 0x or # hex prefix. An id it cannot
        // parse raises NumberFormatException, which this method does not catch.
        Long address = Long.decode(thisEntry.getId());
        references.add(address);
      }
    }
    
    // Add the classloader object as a reference
    String loaderAddress = clazz.getLoader();      
    if (loaderAddress != null)
    {
      // The loader field holds an address string. The reference recorded is the value returned by
      // the loader's getObj, not the address string itself.
      J9ClassLoader loader = J9JVMConsole.getClassLoader(loaderAddress);
      if (loader != null)
      {
        references.add(new Long(loader.getObj()));
      }
      else
      {
        Console.reportError("Couldn't get classloader for address "+loaderAddress+" referenced by class "+clazz.getName()+"("+Long.toHexString(clazz.getClassAddress())+")", null);  
        stats.incrementErrors();
      }
    }
    else
    {
      // A missing loader address is only expected for primitive and array classes
      if (clazz.isPrimitiveClass() == false && clazz.isArrayClass() == false)
      {
        Console.reportError("Couldn't get loader address for class: "+clazz.getName()+"("+Long.toHexString(clazz.getClassAddress())+")", null);
        stats.incrementErrors();
      }
    }
    
    // Walk the inheritance tree, adding references between this class and any that it inherits from
    Vector inheritanceChain = clazz.getInheritanceChain();
    // Unlike statics and interfaces, the inheritance chain is not null-checked, so
    // getInheritanceChain must return a vector, empty when there are no parents. Each parent is
    // resolved by name, and unresolved parents are reported and left out.
    Iterator inheritanceIt = inheritanceChain.iterator();
    while (inheritanceIt.hasNext() != false)
    {
      String thisParentName = (String) inheritanceIt.next();
      J9Class parentClass = J9JVMConsole.getClass(thisParentName);
      
      if (parentClass != null)
      {
        references.add(new Long(parentClass.getClassAddress()));
      }
      else
      {
        Console.reportError("Couldn't get class object while walking inheritance tree. Base class: "+clazz.getName()+"("+Long.toHexString(clazz.getClassAddress())+") - failed parent name: "+thisParentName, null);
        stats.incrementErrors();
      }
    }
    
    // Array classes reference their leaf class along with the Object class
    if (clazz.isArrayClass() || clazz.isPrimitiveArray())
    {
      references.add(new Long(clazz.getLeaf()));
      references.add(new Long(J9JVMConsole.getClass("java/lang/Object").getClassAddress()));
    }
    
    String className = clazz.getName();
    // Only primitive array classes get their names rewritten, for example a name holding int
    // becomes one holding I. Other names go to the formatter as stored.
    if (clazz.isPrimitiveArray())
    {
      className = decodePrimitiveArrayClassName(className, stats);
    }
    
    Vector interfaces = clazz.getInterfaces();
    if (interfaces != null)
    {
      Iterator interfaceIterator = interfaces.iterator();
      
      while(interfaceIterator.hasNext() != false)
      {
        String interfaceName = (String) interfaceIterator.next(); 
                
        J9Class interfaceClass = J9JVMConsole.getClass(interfaceName);
        
        if (interfaceClass != null)
        {
          references.add(new Long(interfaceClass.getClassAddress()));
        }
        else
        {
          Console.reportError("Couldn't get class object for interface of class "+clazz.getName()+"("+Long.toHexString(clazz.getClassAddress())+") - failed interface name: "+interfaceName, null);
          stats.incrementErrors();
        }
      }
    }
    
    String superClassIdStr = clazz.getSuperId();
    
    // Zero stands for no superclass. A present id string is parsed with Long.decode, so an id of
    // 0x1000 becomes 4096.
    long superClassId = 0;
    if (superClassIdStr != null)
    {
      superClassId = Long.decode(superClassIdStr).longValue();
    }
    else if (clazz.isPrimitiveClass() == false &&
             clazz.isArrayClass() == false &&
             clazz.getName().equals("java/lang/Object") == false)
    {
      // Only primitive classes, array classes and java/lang/Object are expected to have no superclass
      Console.reportError("Null superclass returned from class "+clazz.getName()+"("+Long.toHexString(clazz.getClassAddress())+")", null);
      stats.incrementErrors();
    }
    
    // Two sizes are passed: the heap size of the class object itself and the instance size
    // recorded in the class.
    formatter.addClass(clazz.getClassAddress(), className, superClassId, current.getInstanceSize(), clazz.getInstanceSize(), (int)current.getHashCode(), new LongListReferenceIterator(references));
  }
  
  // Handles arrays that are not primitive arrays (those are handled by dumpPrimitiveArray)
  private static void dumpObjectArray(HeapDumpFormatter formatter, J9Object current, HeapDumpStats stats) throws IOException
  {
    J9Class arrayClass = current.getClassForObject();

    J9Class elementClass = null;

    // The leaf is the innermost element class of the array. Both ways of finding the element class
    // below depend on it, so the array is skipped when it is missing.
    J9Class leafClass = J9JVMConsole.getClass(arrayClass.getLeaf());
    if (leafClass == null)
    {
      Console.reportError("Couldn't get leafClass from arrayClass: "+arrayClass.getName()+"("+Long.toHexString(arrayClass.getClassAddress())+")", null);
      stats.incrementErrors();
      return;
    }

    if (arrayClass.getArity() != 1)
    {
      // Build the JVM type string of the element class (one dimension less than the array) and look up its class
      String elementClassName = "[";
      // The loop adds arity minus two brackets to the one already present. An array class of arity
      // 3 with leaf pkg/Foo gives [[Lpkg/Foo;, and arity 2 skips the loop and gives [Lpkg/Foo;.
      for (int arity = 1; arity < arrayClass.getArity() - 1 ; arity++)
      {
        elementClassName += "[";
      }
      
      elementClassName += "L"+leafClass.getName()+";";
      
      elementClass = J9JVMConsole.getClass(elementClassName);
      
      if (elementClass == null)
      {
        Console.reportError("Couldn't get elementClass "+elementClassName+" while processing arrayClass: "+arrayClass.getName()+"("+Long.toHexString(arrayClass.getClassAddress())+")", null);
        stats.incrementErrors();
        return;
      }
    }
    else
    {
      // Array element class and leaf are identical when arity is 1
      elementClass = leafClass;
    }
    
    List references = new LinkedList();
    
    long[] directObjReferences = current.getObjectRefs();
    
    if (directObjReferences != null)
    {
      // Each element reference is copied into the list. A null reference array leaves only the
      // array class reference added below.
      for (int i = 0 ; i != directObjReferences.length ; i++)
      {
        references.add(new Long(directObjReferences[i]));
      }
    }
    
    // The array's own class is appended as the last reference, after all elements.
    references.add(new Long(arrayClass.getClassAddress()));

    formatter.addObjectArray(current.getObjectAddress(), arrayClass.getClassAddress(), arrayClass.getName(), elementClass.getClassAddress(), elementClass.getName(), current.getInstanceSize(), current.getElementCount(), (int)current.getHashCode(), new LongListReferenceIterator(references));
  }
  
  // Handles primitive arrays; those of more than one dimension are dumped as object arrays
  private static void dumpPrimitiveArray(HeapDumpFormatter formatter, J9Object current, HeapDumpStats stats) throws IOException
  {
    
    // Single-dimension primitive arrays are dumped with the formatter's primitive array method
    if (current.getClassForObject().getArity() == 1)
    {
      // Single-dimension primitive arrays are written with only their primitive type and element
      // count and no reference list.
      formatter.addPrimitiveArray(current.getObjectAddress(), current.getClassForObject().getClassAddress(), current.getPrimitiveArrayType(), current.getInstanceSize(), (int)current.getHashCode(), current.getElementCount());
    }
    else
    {
      
      J9Class arrayClass = current.getClassForObject();

      // Element class name is the array class name with one leading '[' removed
      String elementClassName = arrayClass.getName().substring(1);
      
      J9Class elementClass = J9JVMConsole.getClass(elementClassName);

      if (elementClass == null)
      {
        Console.reportError("Couldn't get elementClass "+elementClassName+" while processing primitive high-arity arrayClass: "+arrayClass.getName()+"("+Long.toHexString(arrayClass.getClassAddress())+")", null);
        stats.incrementErrors();
        return;
      }

      // Element references come directly from the object's reference array. Unlike
      // dumpObjectArray, the array class is not added as an extra reference.
      formatter.addObjectArray(current.getObjectAddress(), arrayClass.getClassAddress(), arrayClass.getName(), elementClass.getClassAddress(), elementClass.getName(), current.getInstanceSize(), current.getElementCount(), (int)current.getHashCode(), new LongArrayReferenceIterator(current.getObjectRefs()));
    }
  }
}
