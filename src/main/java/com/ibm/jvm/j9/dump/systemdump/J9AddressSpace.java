/*
 * Holds one address space of the dump, with its name and id, and the processes added to it, kept
 * in the order they were added.
 */
package com.ibm.jvm.j9.dump.systemdump;

import java.util.Vector;

/**
 * An address space of the dump and the processes in it.
 */
public class J9AddressSpace
{
	private String name;
	private Dump dump;
	private int asid;
	Vector processes = new Vector();
	/**
	 * Set nowhere else in this class, so getCurrentProcess returns 0.
	 */
	private int currentProcess = 0;

	public J9AddressSpace(String name, Dump dump, int asid)
	{
		this.name = name;
		this.dump = dump;
		this.asid = asid;
	}

	public void addProcess(J9Process p)
	{
		processes.add(p);
	}

	public J9Process getProcess(int index)
	{
		// Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to the count
		// minus one.
		return (J9Process) processes.get(index);
	}

	public int getCurrentProcess()
	{
		return currentProcess;
	}

	public String getAddressSpaceName()
	{
		return name;
	}
}
