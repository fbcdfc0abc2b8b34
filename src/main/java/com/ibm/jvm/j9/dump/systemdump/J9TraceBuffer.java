package com.ibm.jvm.j9.dump.systemdump;

/**
 * Where the data of one trace buffer lies in dump memory.
 */
public class J9TraceBuffer
{
	private long start;
	private int length;

	public J9TraceBuffer(long start, int length)
	{
		this.start = start;
		this.length = length;
	}

	public long getStart()
	{
		return start;
	}

	public int getLength()
	{
		// TraceFileHeaderWriter writes the length of the first buffer as the size of all of them.
		return length;
	}
}
