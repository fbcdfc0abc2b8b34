/*
 * Walks a J9Class's field vector by index, with the count fixed when the iterator is built; a
 * class with null fields gives an empty walk.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Vector;

public class J9FieldIterator implements Iterator {

	private int count;
	private int position = 0;
	private Vector theFields;
	
	public J9FieldIterator(J9Class theClass) {
		position = 0;
		theFields = theClass.getFields();
		if(null != theFields) {
			count = theFields.size();
		} else {
			count = 0;
		}
	}
		
	public boolean hasNext() {
		boolean bRet = true;
		if(position == count) bRet = false;
		return bRet;
	}

	/**
	 * Returns null rather than throwing once past the end; remove does nothing.
	 */
	public Object next() {
		ClassField retCF = null;
		if(position < count) {
			retCF = (ClassField) theFields.get(position);
			position++;
		}
		return retCF;
	}

	public void remove() {
	}

}
