/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump;

/**
 * The references held by one heapdump record.
 */
public interface ReferenceIterator {
	boolean hasNext();

	long next();
}
