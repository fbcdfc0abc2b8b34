/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump;

/**
 * The references held in an array; a null array holds none.
 */
public class LongArrayReferenceIterator implements ReferenceIterator {
	private long[] references;
	private int index;

	public LongArrayReferenceIterator(long[] references) {
		this.references = (references != null) ? references : new long[0];
	}

	public boolean hasNext() {
		return index < references.length;
	}

	public long next() {
		return references[index++];
	}
}
