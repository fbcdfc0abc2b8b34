package com.ibm.jvm.j9.dump.systemdump;

/**
 * The registers of a native thread that a stack walk needs. Values of a 32-bit context are
 * kept as unsigned 32-bit addresses.
 */
public class NativeThreadContext
{
	private long pc;
	private long lr;
	private long sp;
	private long bp;

	/**
	 * @param bits - the word size, 32 or 64
	 * @param unused - not used
	 * @param pc - program counter
	 * @param lr - link register, or 0
	 * @param sp - stack pointer
	 * @param bp - base (frame) pointer
	 */
	public NativeThreadContext(int bits, int unused, long pc, long lr, long sp, long bp)
	{
		// For 32 bits the mask removes sign extension, so -1 becomes 0xFFFFFFFF, not
		// 0xFFFFFFFFFFFFFFFF. Any other width keeps all 64 bits.
		long mask = (bits == 32) ? 0xFFFFFFFFL : -1L;
		this.pc = pc & mask;
		this.lr = lr & mask;
		this.sp = sp & mask;
		this.bp = bp & mask;
	}

	public long getPc()
	{
		return pc;
	}

	public long getLr()
	{
		return lr;
	}

	public long getSp()
	{
		return sp;
	}

	public long getBp()
	{
		return bp;
	}
}
