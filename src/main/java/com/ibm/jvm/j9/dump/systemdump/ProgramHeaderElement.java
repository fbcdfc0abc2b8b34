package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * One ELF program header (Elf32_Phdr or Elf64_Phdr).
 */
class ProgramHeaderElement
{
	long type;
	long flags;
	long offset;
	long virtaddr;
	long filesize;
	long memsize;

	/**
	 * Reads the header at the reader's current position, in the dump's byte order.
	 */
	static ProgramHeaderElement readProgramHeaderElement(Elfdump reader, boolean is32bit) throws IOException
	{
		ProgramHeaderElement e = new ProgramHeaderElement();
		e.type = reader.readUnsignInt();
		// The field order differs between the two layouts. In Elf32_Phdr, p_flags comes after
		// p_memsz; in Elf64_Phdr, it comes right after p_type.
		if (is32bit)
		{
			e.offset = reader.readUnsignInt();
			e.virtaddr = reader.readUnsignInt();
			reader.readUnsignInt(); // p_paddr
			e.filesize = reader.readUnsignInt();
			e.memsize = reader.readUnsignInt();
			e.flags = reader.readUnsignInt();
		}
		else
		{
			e.flags = reader.readUnsignInt();
			e.offset = reader.readUnsignLong();
			e.virtaddr = reader.readUnsignLong();
			reader.readUnsignLong(); // p_paddr
			e.filesize = reader.readUnsignLong();
			e.memsize = reader.readUnsignLong();
		}
		return e;
	}

	/**
	 * @return the memory this segment holds in the file, with its permissions (PF_X 1, PF_W 2)
	 */
	MemoryRange getRange()
	{
		// Uses filesize, not memsize, because only bytes present in the file can be read. When
		// memsize is larger, the rest of the segment is not covered.
		MemoryRange range = new MemoryRange(virtaddr, offset, filesize, (String) null);
		range.executable = (flags & 1) != 0;
		// A segment without PF_W counts as read-only.
		range.readOnly = (flags & 2) == 0;
		return range;
	}

	public String toString()
	{
		return "Program header: type " + type + " offset 0x" + Long.toHexString(offset) + " vaddr 0x" + Long.toHexString(virtaddr)
				+ " filesize 0x" + Long.toHexString(filesize) + " memsize 0x" + Long.toHexString(memsize) + " flags 0x" + Long.toHexString(flags);
	}
}
