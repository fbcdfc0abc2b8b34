package com.ibm.jvm.j9.dump.systemdump;

/**
 * An executable or library loaded in a process.
 */
public class J9Module
{
	private String name;
	private long startAddress;
	private long size;

	/**
	 * @param size - its size in bytes, or -1 when not known
	 */
	public J9Module(String name, long startAddress, long size)
	{
		this.name = name;
		this.startAddress = startAddress;
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public long getStartAddress()
	{
		return startAddress;
	}

	public long getSize()
	{
		// Returns -1 when the size is not known; check for that before adding it to the start
		// address.
		return size;
	}
}
