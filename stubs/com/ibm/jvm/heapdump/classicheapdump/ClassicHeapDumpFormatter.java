/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves:
 * a small working replacement of the classic (text) heapdump writer.
 */
package com.ibm.jvm.heapdump.classicheapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.ReferenceIterator;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Writes a classic heapdump as text: the header lines "// Version: v" and "// 64-bit: true|false";
 * per record a line "0xaddress [size] CLS|OBJ name" with the call's other values as key=value,
 * then a tab and its references when it has any; and the "// Breakdown" and "// EOF" totals.
 */
public class ClassicHeapDumpFormatter extends HeapDumpFormatter {
	/** Type letters of the primitive array types 0..7 (boolean, char, float, double, byte, short, int, long). */
	private static final String TYPES = "ZCFDBSIJ";

	private Writer out;

	public ClassicHeapDumpFormatter(Writer out, String version, boolean is64Bit) throws IOException {
		this.out = out;
		out.write("// Version: " + version + "\n// 64-bit: " + is64Bit + "\n");
	}

	public void addClass(long address, String name, long superClassAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException {
		classes++;
		record(address, size, "CLS " + name + " super=" + hex(superClassAddress) + " instance=" + instanceSize, hashCode, references);
	}

	public void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException {
		objects++;
		record(address, size, "OBJ " + className + " class=" + hex(classAddress), hashCode, references);
	}

	public void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException {
		objectArrays++;
		record(address, size, "OBJ " + arrayClassName + " class=" + hex(arrayClassAddress) + " element=" + elementClassName
				+ " elementclass=" + hex(elementClassAddress) + " count=" + numberOfElements, hashCode, references);
	}

	public void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException {
		primitiveArrays++;
		record(address, size, "OBJ [" + TYPES.charAt(type) + " class=" + hex(arrayClassAddress) + " count=" + numberOfElements, hashCode, null);
	}

	public void close() throws IOException {
		out.write("// Breakdown - Classes: " + classes + ", Objects: " + objects + ", ObjectArrays: " + objectArrays
				+ ", PrimitiveArrays: " + primitiveArrays + "\n");
		out.write("// EOF:  Total 'Objects',Refs(null) : " + (classes + objects + objectArrays + primitiveArrays) + ","
				+ references + "(" + nullReferences + ")\n");
		out.flush();
		out.close();
	}

	/**
	 * Writes one record line and, when the iterator yields any, the line of its references.
	 */
	private void record(long address, int size, String values, int hashCode, ReferenceIterator iterator) throws IOException {
		out.write(hex(address) + " [" + size + "] " + values + " hash=" + hashCode + "\n");
		Vector refs = (iterator != null) ? readReferences(iterator) : new Vector();
		for (int i = 0; i < refs.size(); i++) {
			out.write((i == 0 ? "\t" : " ") + hex(((Long) refs.get(i)).longValue()));
		}
		if (!refs.isEmpty()) {
			out.write("\n");
		}
	}

	private static String hex(long value) {
		return "0x" + Long.toHexString(value);
	}
}
