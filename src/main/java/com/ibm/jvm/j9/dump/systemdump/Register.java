package com.ibm.jvm.j9.dump.systemdump;

/**
 * A named register value of a native thread.
 */
public class Register
{
	private String name;
	private int bits;
	private long value;

	public Register(String name, int bits, long value)
	{
		this.name = name;
		this.bits = bits;
		// 32-bit values drop sign extension, so -1 prints as 0xffffffff.
		this.value = (bits == 32) ? value & 0xFFFFFFFFL : value;
	}

	public String toString()
	{
		return name + ": 0x" + Long.toHexString(value);
	}
}
