package com.ibm.jvm.j9.dump.systemdump;

/**
 * One frame of a native stack: its frame pointer and program counter.
 */
public class StackFrame
{
	private long bp;
	private long pc;

	public StackFrame(long bp, long pc)
	{
		this.bp = bp;
		this.pc = pc;
	}

	/**
	 * For example "bp: 0x7ffc1000  pc: 0x401020  exe::main+0x20".
	 */
	public String toString()
	{
		// The symbol is looked up each time the frame is printed; if none is found, that part is
		// left out.
		String sym = Symbol.getSymbolForAddress(pc);
		return "bp: 0x" + Long.toHexString(bp) + "  pc: 0x" + Long.toHexString(pc) + ((sym != null) ? "  " + sym : "");
	}
}
