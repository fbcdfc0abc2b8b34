package com.ibm.jvm.j9.dump.systemdump;

/**
 * A contiguous range of dumped memory: its virtual address, its size, and the offset in the
 * dump file of its first byte. Ranges sort by unsigned address.
 */
public class MemoryRange implements Comparable
{
	private long vaddr;
	private long fileOffset;
	private long size;
	private int asid;
	private String description;
	boolean executable;
	boolean readOnly;
	boolean shared;

	public MemoryRange(long vaddr, long fileOffset, long size, String description)
	{
		this.vaddr = vaddr;
		this.fileOffset = fileOffset;
		this.size = size;
		this.description = description;
	}

	public MemoryRange(long vaddr, long fileOffset, long size, int asid)
	{
		this(vaddr, fileOffset, size, (String) null);
		this.asid = asid;
	}

	public long getVaddr()
	{
		return vaddr;
	}

	public long getFileoffset()
	{
		return fileOffset;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public int getAsid()
	{
		return asid;
	}

	public boolean isExecutable()
	{
		return executable;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public boolean isShared()
	{
		return shared;
	}

	public int compareTo(Object o)
	{
		// Dump.compareAddress orders addresses as unsigned, so ranges at 0x8000000000000000 and
		// above sort last, not first as signed longs would.
		return Dump.compareAddress(vaddr, ((MemoryRange) o).vaddr);
	}

	/**
	 * One line of "dis mmap": start and end address, size, file offset, and the description or
	 * the address space id.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Addr: 0x").append(Long.toHexString(vaddr));
		// For example, a size of 4096 prints as "0x1000 (4096)".
		sb.append("   Size: 0x").append(Long.toHexString(size)).append(" (").append(size).append(")");
		sb.append("   File Offset: 0x").append(Long.toHexString(fileOffset));
		// A description hides the asid, and an asid of 0 is not printed.
		if (description != null)
		{
			sb.append("   ").append(description);
		}
		else if (asid != 0)
		{
			sb.append("   Asid: 0x").append(Integer.toHexString(asid));
		}
		return sb.toString();
	}
}
