package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Vector;

/**
 * The classes and objects that a class's constant pool refers to.
 */
public class J9ConstantPool
{
	private Vector entries = new Vector();

	public void addClassEntry(String id, String address)
	{
		entries.add(new J9ConstantPoolEntry(id, address));
	}

	public void addObjectEntry(String id, String address)
	{
		// Object entries are stored like class entries, so the entries do not say which kind they
		// are.
		entries.add(new J9ConstantPoolEntry(id, address));
	}

	/**
	 * @return the J9ConstantPoolEntry objects
	 */
	public Iterator getEntries()
	{
		// Entries come back in the order they were added.
		return entries.iterator();
	}
}
