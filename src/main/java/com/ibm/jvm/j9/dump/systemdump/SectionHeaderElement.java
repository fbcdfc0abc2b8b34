package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * One ELF section header (Elf32_Shdr or Elf64_Shdr).
 */
class SectionHeaderElement
{
	long sh_type;
	long sh_off;
	long sh_size;
	long sh_link;

	/**
	 * Reads the header at the reader's current position, in the dump's byte order.
	 */
	static SectionHeaderElement readSectionHeaderElement(Elfdump reader, boolean is32bit) throws IOException
	{
		SectionHeaderElement e = new SectionHeaderElement();
		reader.readUnsignInt(); // sh_name
		e.sh_type = reader.readUnsignInt();
		if (is32bit)
		{
			reader.readUnsignInt(); // sh_flags
			reader.readUnsignInt(); // sh_addr
			e.sh_off = reader.readUnsignInt();
			e.sh_size = reader.readUnsignInt();
		}
		else
		{
			reader.readUnsignLong(); // sh_flags
			reader.readUnsignLong(); // sh_addr
			e.sh_off = reader.readUnsignLong();
			e.sh_size = reader.readUnsignLong();
		}
		// sh_link is 4 bytes in both layouts. Reading stops after it, so the reader is not left at
		// the next header.
		e.sh_link = reader.readUnsignInt();
		return e;
	}
}
