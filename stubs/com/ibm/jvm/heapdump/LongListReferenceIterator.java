/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves.
 */
package com.ibm.jvm.heapdump;

import java.util.Iterator;
import java.util.List;

/**
 * The references held in a list of Long.
 */
public class LongListReferenceIterator implements ReferenceIterator {
	private Iterator references;

	public LongListReferenceIterator(List references) {
		this.references = references.iterator();
	}

	public boolean hasNext() {
		return references.hasNext();
	}

	public long next() {
		return ((Long) references.next()).longValue();
	}
}
