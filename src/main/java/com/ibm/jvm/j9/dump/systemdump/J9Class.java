/*
 * Holds the metadata parsed for one class from a dump: name, address, superclass and loader ids,
 * instance size, modifiers, and lists of fields, statics, methods and interfaces, with array
 * metadata kept in the inner J9ArrayClass. Constructors take the values as strings and parse ids
 * as hex; endianness comes from DumpConsole unless it is passed in. Several results are computed
 * on first use and cached: the array descriptor name in getName, the superclass chain, and the
 * reference field offsets. Array classes whose leaf class is not yet known wait in a static list
 * until reworkArrayClassReworkList is called. formatObject reads an instance's bytes from the dump
 * and formats each field.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class J9Class {

	/**
	 * Pointer width shared by every instance; it is 0 until formatObject first sets it to 4 or 8
	 * from the dump's bitness.
	 */
	private static int ptrSize = 0;
	
	private boolean nameReset = false;
	private Vector fields;
	private Vector methods;
	private Vector statics;
	private String name;             // name = Ljava/lang/Object;
	private String id;               // id = 2c5800
	private long   address;          // address = 2c5800
	private String superId;          // superId = 2c5000
	private int    instanceSize;     // instanceSize = 8
	private String loader;           // loader = 557300
	private boolean isLittleEndian;
	private Vector inheritanceChain; // inheritanceChain = java.lang.String, java.lang.Object
	private boolean bInheritanceChainProcessed;
	private boolean isArrayClass;  // name = arrayInt with XML tag arrayClass
	private J9ArrayClass arrayClass = null; // internal class for holding metadata on arrayClass
	/**
	 * Static list, shared by all instances, of array metadata whose leaf class was unknown at
	 * construction; reworkArrayClassReworkList resolves it.
	 */
	private static ArrayList arrayClassReworkList = new ArrayList();
	private J9ConstantPool constantPool;
	private Vector interfaces;

	// byte size of a primitive type, -1 for non-primitive classes
	private int arrayElementSize = 0;
	private boolean isPrimitiveClass;
	private byte primitiveClassType;
	/**
	 * Parallel to primativeSizes: a name's index here is its primitiveClassType, and the value at
	 * the same index is its byte size. So "int" has type 6 and size 4, and "void" has size 0 but
	 * still counts as primitive.
	 */
	public static final String[] primativeClasses = {"boolean", "char", "float", "double", "byte", "short", "int", "long", "void"};
	private static final int[] primativeSizes = {1, 2, 4, 8, 1, 2, 4, 8, 0};
	private int modifiers;
	
	public J9Class(String nameIn, String idIn, String superIn, String instanceSizeIn, String loaderIn, String modifiersIn) {  
		name = nameIn;
		// Only names without a slash are tested as primitives. A name such as "int" sets
		// arrayElementSize to 4 and primitiveClassType to 6; any other name ends with -1.
		if (-1 == name.indexOf('/')) {
			arrayElementSize = testPrimitive(); // lets us know this is a primitive type
			if(arrayElementSize >= 0) {
				isPrimitiveClass = true;
				primitiveClassType = findPrimitiveClassType();
			} else {
				arrayElementSize = -1;
			}
		} else {
			arrayElementSize = -1;
		}
		
		id = idIn;                                       // id = 2c5000
		address = DumpUtils.parseLongHex(DumpUtils.stripOff0x(id));
		superId = superIn;                               // superId = 2c4e00
		instanceSize = Integer.parseInt(instanceSizeIn); // instanceSize = 4
		loader = loaderIn;                               // loader = 557300
		fields = new Vector();
		methods = new Vector();
		statics = new Vector();
		interfaces = new Vector();
		isLittleEndian = DumpConsole.getTheDump().isLittleEndian();
		
		if(null != modifiersIn) {
			modifiersIn = DumpUtils.stripOff0x(modifiersIn); // 20001401 or 0000001401?
			// An 8-digit value loses its first digit before parsing, so "20001401" becomes
			// "0001401" and gives modifiers 0x1401; shorter values are parsed whole.
			if(8 == modifiersIn.length()) {
				modifiersIn = modifiersIn.substring(1); // strip off the leading digit
			}
			modifiers = Integer.parseInt(modifiersIn, 16);
		}

	}
	
	/**
	 * The endianness is given here rather than read from the dump. No primitive test is made, so
	 * arrayElementSize stays 0, and modifiers stay 0.
	 */
	protected J9Class(String nameIn, String idIn, String superIn, String instanceSizeIn, String loaderIn, boolean isLittleEndianIn) {  
		name = nameIn;
		id = idIn;                                       // id = 2c5000
		address = DumpUtils.parseLongHex(DumpUtils.stripOff0x(id));
		superId = superIn;                               // superId = 2c4e00
		instanceSize = Integer.parseInt(instanceSizeIn); // instanceSize = 4
		loader = loaderIn;                               // loader = 557300
		fields = new Vector();
		methods = new Vector();
		statics = new Vector();
		isLittleEndian =  isLittleEndianIn;
		interfaces = new Vector();
	}
	
	// the array class constructor
	public J9Class(String nameIn, String idIn, String leaf, String arity, String firstElementOffset, String sizeOffset, String sizeBytes, boolean bSizedAsElements, String modifiersIn) {  
		// Array classes get no fields, methods or statics vectors, which stay null, and superId,
		// loader and instanceSize keep their defaults. toString skips those sections for them, and
		// J9FieldIterator reports no fields.
		name = nameIn;
		id = idIn;                                       // id = 2c5000
		if(null != modifiersIn) {
			modifiersIn = DumpUtils.stripOff0x(modifiersIn); // 20001401 or 0000001401?
			if(8 == modifiersIn.length()) {
				modifiersIn = modifiersIn.substring(1); // strip off the leading digit
			}
			modifiers = Integer.parseInt(modifiersIn, 16);
		}
		address = DumpUtils.parseLongHex(DumpUtils.stripOff0x(id));
		isLittleEndian = DumpConsole.getTheDump().isLittleEndian();
		// J9ArrayClass may set this instance's arrayElementSize to -1 or queue itself for rework.
		// It parses arity as hex and the offsets and size as decimal.
		arrayClass = new J9ArrayClass(leaf, arity,firstElementOffset,sizeOffset,sizeBytes,bSizedAsElements, this);
		isArrayClass = true;
		interfaces = new Vector();
	}	
	
	public void addField(String classIdIn, String nameIn, String sigIn, String offsetIn, String modifiers) {
		String classForField = null;
		// A field declared by another class keeps that class's id; one declared by this class gets
		// null.
		if(!classIdIn.equals(id)) {
			classForField = classIdIn;
		}
		fields.add(new ClassField(classForField, nameIn, sigIn, offsetIn, modifiers));
	}
	
	public void addMethod(J9Method method) {
		methods.add(method);
	}

	public void addConstantPool(J9ConstantPool pool) {
		constantPool = pool;
	}
	
	public void addStatic(J9Static stat) {
		statics.add(stat);
	}
	
	public J9FieldIterator getFieldIterator(J9Class myClass) {
		J9FieldIterator fIt = new J9FieldIterator(myClass);
		return fIt;
	}
	
	public String getId() { return id; }
	
	public long getClassAddress() { return address; }
	
	public int getInstanceSize() { return instanceSize; }
	
	public String getLoader() { return loader; }
	
	public String getName() { 
		if(name == null) {
			return "!Unknown!";
		}
		// For an array class, the descriptor is built on the first call that finds the leaf class:
		// one "[" per arity level, then the leaf's name. A primitive leaf name is added bare and
		// any other is wrapped as L...;, so arity 2 over a class named a/B gives "[[La/B;".
		// nameReset is set only on success, so a missing leaf keeps the original name and the
		// build is retried on the next call.
		if(isArrayClass && !nameReset) {
			String origName = name;
			name = "[";
			for (int i = 1; i < arrayClass.arity; i++) {
				name += "[";
			}
			// we need to access the leaf class in order to create the arrayClass name
			long leaf = getLeaf();
			// A leaf of 0 means the metadata had no leaf class.
			if(leaf !=0 ) {
				J9Class leafClass = J9JVMUtils.findClass(leaf);
				if(leafClass != null) {
					if (leafClass.isPrimitiveClass()) {
						name += leafClass.getName();
					} else {
						name += "L"+leafClass.getName()+";";
					}
					nameReset = true;
				} else {
					// leaf class not found, reverting to the original name
					name = origName;
				}
			} else {
				// no leaf class recorded, keep the original name
				name=origName;
			}
		}
		return name;
	}
	
	public String getSuperId() { return superId; }

	public String toString() {
		findInheritanceChain();
		StringBuffer sb = new StringBuffer("\nname = " + name
				+ "  id = " + id 
				+ " superId = " + superId 
				+ "  instanceSize = " + instanceSize  
				+ "  loader = " + loader + "\n");
		if(modifiers != 0) {
			sb.append("\tmodifiers: "+ClassField.convertModifier(modifiers)+"\n");
		}
		// walk the inheritance chain...
		int chainSize = inheritanceChain.size();
		if(chainSize > 0) {
			sb.append("\tInheritance chain....\n");
			// Prints the farthest ancestor first with two tabs and adds one tab per line, ending
			// with this class. With a chain holding only java/lang/Object, Object gets two tabs
			// and this name gets three.
			for(int i = chainSize; i > -1; i--) {
				for(int j = chainSize - i + 2; j > 0; j--) {
					sb.append("\t");
				}
				if(0 != i) {
					sb.append(inheritanceChain.get(i - 1));
				} else {
					sb.append(name);
				}
				sb.append("\n");
			}
		}
		Iterator iter = null;
		if(fields != null) {
			iter = fields.iterator();
			sb.append("\n\tFields......\n");
			while( iter.hasNext() ) {
				ClassField field = (ClassField)iter.next();
				sb.append( "\t" + field.toString() + "\n" );
			}
		}
		if(statics != null) {
			iter = statics.iterator();
			sb.append("\n\tStatics......\n");
			while( iter.hasNext() ) {
				J9Static stat = (J9Static)iter.next();
				sb.append( "\t" + stat.toString() + "\n" );
			}
		}
		if(statics != null) {
			iter = methods.iterator();
			sb.append("\n\tMethods......\n");
			while( iter.hasNext() ) {
				J9Method method = (J9Method)iter.next();
				sb.append( "\t" + method.toString() + "\n" );
			}
		}
		
		return sb.toString(); 
	}
	
	/**
	 * Returns the byte size of the matching primitive name, or -1.
	 */
	private int testPrimitive() {
		for(int i = 0 ; i < primativeClasses.length; i++) {
			if(name.equals(primativeClasses[i])) {
				return primativeSizes[i]; // return the byte size
			}
		}
		return -1; // not a primitive, signal this
	}
	
	private byte findPrimitiveClassType() {
		byte byteRet = -1;
		for(int i = 0 ; i < primativeClasses.length; i++) {
			if(name.equals(primativeClasses[i])) {
				byteRet = (byte)i;
				return byteRet;
			}
		}
		return byteRet;
	}
	
	public Vector getFields() {
		return fields;
	}
	
	/**
	 * Linear search that returns the offset of the first field with this name, or -1 when none
	 * matches or there are no fields.
	 */
	public int getFieldOffset(String fieldName) {
		int retInt = -1;
		int fieldCount = fields.size();
		
		if(fieldCount > 0) {
			for(int i = 0; i < fieldCount; i++) {
				ClassField f = (ClassField)fields.get(i);
				if(f.getFieldName().equals(fieldName)) {
					return f.getOffset();
				}
			}
			return retInt;
		} else {	
			return retInt;
		}

	}
	
	
	private int[] referenceOffsets;
	private boolean bRefOffsetsProcessed = false;
	/**
	 * Offsets of fields whose signature starts with "L" or "[" are computed once and cached. Fields
	 * added later are not included. The result is null, not empty, when no such field exists.
	 */
	public int[] getReferenceOffsets() {
		if(!bRefOffsetsProcessed) {
			int fieldCount = getFieldCount();
			// temp is sized for the case where every field is a reference, then trimmed to
			// refCount. Fields with signatures I, Ljava/lang/String; and [B at offsets 8, 12 and
			// 16 give {12, 16}.
			int[] temp = new int[fieldCount];
			int refCount = 0;
			for(int i = 0; i < fieldCount; i++) {
				String fieldSignature = ((ClassField)fields.get(i)).getSignature();
				if(fieldSignature.startsWith("L") || fieldSignature.startsWith("[")) {
					temp[refCount] = ((ClassField)fields.get(i)).getOffset();
					refCount++;
				}
			}
			bRefOffsetsProcessed = true;
			if(refCount > 0) {
				referenceOffsets = new int[refCount];
				for(int i = 0; i < refCount; i++) {
					referenceOffsets[i] = temp[i];
				}
			}
		}
		return referenceOffsets;
	}
	
	public int getFieldCount() {
		return fields.size();
	}
	
	/**
	 * Reads instanceSize bytes at addr and appends one formatted line per field, using this
	 * class's endianness and the shared pointer size. A failed seek, a short read and an
	 * IOException each return a distinct message instead.
	 */
	public String formatObject(long addr) {
		StringBuffer sb = new StringBuffer();
		byte[] objectBytes = new byte[instanceSize];
		Dump theDump = DumpConsole.getTheDump();
		long seekAddr = theDump.seekToMemoryAddress(addr);
		// A seek result of 0 or less is treated as an unreadable address.
		if(seekAddr > 0) {
			try {
				int lengthRead = theDump.readEx(objectBytes);
				if(instanceSize == lengthRead) {
					Iterator iter = fields.iterator();
					while( iter.hasNext() ) {
						ClassField field = (ClassField)iter.next();
						if(0 == ptrSize) {
							if(theDump.is32bit()) {
								ptrSize = 4;
							} else {
								ptrSize = 8;
							}
						}
						sb = sb.append("\n\t" + 
								field.formatField(objectBytes, isLittleEndian, ptrSize));
					}
				} else {
					sb.append("Could not read enough memory at address 0x" + Long.toHexString(addr));
				}
			} catch (IOException e) {
				sb.append("IOException reading memory for address 0x" + Long.toHexString(addr));
			}
		} else {
			sb.append("Unable to read memory for address 0x" + Long.toHexString(addr));
		}
		return sb.toString();
	}
	
	/**
	 * Follows superId through J9JVMConsole.getClass and adds each ancestor's name, nearest first,
	 * stopping at a null superId or an id with no known class. The flag is set before the walk, so
	 * the chain is built only once per instance. The local superId shadows the field and only
	 * steers the walk.
	 */
	private void findInheritanceChain() {
		if(!bInheritanceChainProcessed) {
			bInheritanceChainProcessed = true;
			inheritanceChain = new Vector();
			J9Class currentClass = this;
			String superId = currentClass.getSuperId();
			while(superId != null) {
				long id = DumpUtils.parseLongHex(DumpUtils.stripOff0x(superId));
				currentClass = J9JVMConsole.getClass(id);
				if(null != currentClass) {
					superId = currentClass.getSuperId();
					inheritanceChain.add(currentClass.name);
				} else {
					superId = null;
				}
			}
		}
	}
	
	public Vector getInheritanceChain() {
		findInheritanceChain();
		return inheritanceChain;
	}
	
	public Vector getStatics() {
		return statics;
	}
	
	// array class stuff
	public boolean isArrayClass() {
		return isArrayClass;
	}
	/**
	 * Meaningful only for primitive classes, where it is the index into primativeClasses; other
	 * classes return the default 0.
	 */
	public byte getArrayType() {
		return primitiveClassType;
	}
	
	public int getArity() {
		if (arrayClass == null) {
			return -1;
		}
		return arrayClass.arity;
	}
	public int getFirstElementOffset() {
		if (arrayClass == null) {
			return -1;
		}
		return arrayClass.firstElementOffset;
	}
	/**
	 * A non-array java/lang/Class uses its instance size as the size offset; other non-array
	 * classes give -1.
	 */
	public int getSizeOffset() {
		if (arrayClass != null) {
			return arrayClass.sizeOffset;
		} else {
			if(name.equals("java/lang/Class")) {
				return instanceSize;
			} else return -1;
		}
	}
	public int getSizeBytes() {
		if (arrayClass == null) {
			return -1;
		}
		return arrayClass.sizeBytes;
	}
	public boolean isSizedAsElements() {
		if (arrayClass == null) {
			return false;
		}
		return arrayClass.bSizedAsElements;
	}
	public long getLeaf() {
		if (arrayClass == null) {
			return -1;
		}
		return arrayClass.leaf;
	}
	class J9ArrayClass {
		long leaf = 0;
		int arity;
		int firstElementOffset;
		int sizeOffset;
		int sizeBytes;
		boolean bSizedAsElements;
		boolean isPrimitiveArray;
		J9Class myClass;
		/**
		 * Runs inside the J9Class constructor, so the arrayElementSize assigned below belongs to
		 * the enclosing instance, the same object as myClass.
		 */
		J9ArrayClass(String leafIn, String arityIn, String firstElementOffsetIn, String sizeOffsetIn, String sizeBytesIn, boolean bSizedAsElementsIn, J9Class classIn) {
			myClass = classIn;
			if (leafIn != null) {
				leaf = DumpUtils.parseLongHex(DumpUtils.stripOff0x(leafIn));
				J9Class leafClass = J9JVMConsole.getClass(leaf);
				// An unknown leaf is queued for reworkArrayClassReworkList. A known leaf decides
				// now whether the array is primitive, and a non-primitive leaf sets the element
				// size to -1.
				if (leafClass == null) {
					// leaf class not known yet, resolved later in reworkArrayClassReworkList()
					arrayClassReworkList.add(this);
				} else {
					if (leafClass.isPrimitiveClass() == true) {
						isPrimitiveArray = true;
					} else {
						// we need to know whether the arrayClass resolves to a primitive or not
						arrayElementSize = -1;
					}
				}
			} else {
				// With no leaf, leaf stays 0, which getName treats as having no leaf class.
				Console.reportError("Arrayclass element in xml has no leafClass in xml metadata", null);
			}
			arity = Integer.parseInt(DumpUtils.stripOff0x(arityIn),16);
			firstElementOffset = Integer.parseInt(firstElementOffsetIn);
			sizeOffset = Integer.parseInt(sizeOffsetIn);
			sizeBytes = Integer.parseInt(sizeBytesIn);
			bSizedAsElements = bSizedAsElementsIn;
		}
	}
	public int getArrayElementSize() {
		return arrayElementSize;
	}
	public boolean isPrimitiveClass() {
		return isPrimitiveClass;
	}
	public boolean isPrimitiveArray() {
		if (arrayClass == null) {
			return false;
		}
		return arrayClass.isPrimitiveArray;
	}
	public Vector getMethods() {
		return methods;
	}
	
	/**
	 * Call once all classes are known. Each queued entry looks up its leaf again and gets the same
	 * primitive or element-size setting it would have received at construction; if the leaf is
	 * still missing, an error is reported.
	 */
	public static void reworkArrayClassReworkList() {
		Iterator iter = arrayClassReworkList.iterator();
		J9ArrayClass j9ac;
		J9Class leafClass;
		while(iter.hasNext()) {
			j9ac = (J9ArrayClass)iter.next();
			leafClass = J9JVMConsole.getClass(j9ac.leaf);
			if(leafClass == null) {
				Console.reportError("Array object has leafClass (leafIn) that was not found in the dump (xml error)", null);
			} else {
				if(leafClass.isPrimitiveClass()) {
					j9ac.isPrimitiveArray = true;
				} else {
					j9ac.myClass.arrayElementSize = -1;
				}
			}
		}
	}

	public int getModifiers() { return modifiers; }

	public J9ConstantPool getConstantPool() {
		return constantPool;
	}

	public Vector getInterfaces() {
		return interfaces;
	}

	public void addInterface(String name) {
		interfaces.add(name);
	}

}
