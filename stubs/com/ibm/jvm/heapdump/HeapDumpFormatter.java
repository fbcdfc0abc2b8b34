/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump;

import java.io.IOException;

/**
 * Writes a heapdump, one record per call.
 */
public abstract class HeapDumpFormatter {
	public abstract void addClass(long address, String name, long superClassAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException;

	public abstract void close() throws IOException;
}
