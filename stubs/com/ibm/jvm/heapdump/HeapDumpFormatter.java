/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump;

import java.io.IOException;
import java.util.Vector;

/**
 * Writes a heapdump, one record per call, and counts what it wrote for the trailer.
 */
public abstract class HeapDumpFormatter {
	/** Records written so far, by kind. */
	protected int classes, objects, objectArrays, primitiveArrays;

	/** References written so far, and how many of them were null (0). */
	protected int references, nullReferences;

	public abstract void addClass(long address, String name, long superClassAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException;

	public abstract void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException;

	/**
	 * Writes the trailer, then flushes and closes the stream.
	 */
	public abstract void close() throws IOException;

	/**
	 * @return every reference the iterator yields, as Long, counted into the totals
	 */
	protected Vector readReferences(ReferenceIterator iterator) {
		Vector result = new Vector();
		while (iterator.hasNext()) {
			long reference = iterator.next();
			result.add(Long.valueOf(reference));
			references++;
			if (reference == 0) {
				nullReferences++;
			}
		}
		return result;
	}
}
