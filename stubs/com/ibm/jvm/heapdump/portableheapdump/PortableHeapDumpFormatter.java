/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump.portableheapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.ReferenceIterator;

import java.io.IOException;

public class PortableHeapDumpFormatter extends HeapDumpFormatter {
	private java.io.DataOutputStream out;

	public PortableHeapDumpFormatter(java.io.DataOutputStream out, String version, boolean is64Bit) throws IOException {
		this.out = out;
	}

	public void addClass(long address, String name, long superClassAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException {
	}

	public void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException {
	}

	public void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException {
	}

	public void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException {
	}

	public void close() throws IOException {
		out.close();
	}
}
