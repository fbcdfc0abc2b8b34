package com.ibm.jvm.j9.dump.systemdump;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A symbol of the executable or a library. Each symbol made is kept in one table ordered by
 * address, for looking up which symbol an address lies in.
 */
public class Symbol
{
	private static TreeMap symbols = new TreeMap();

	private String name;
	private long value;
	private int size;
	private int type;
	private byte info;

	/**
	 * @param name - "module::function"
	 * @param value - its address
	 * @param size - its size in bytes
	 * @param type - the symbol type (2 for a function)
	 * @param info - the ELF st_info byte
	 */
	public Symbol(String name, long value, int size, int type, byte info)
	{
		this.name = name;
		this.value = value;
		this.size = size;
		this.type = type;
		this.info = info;
		// A later symbol at the same address replaces the earlier one. Nothing in this class
		// removes entries.
		symbols.put(new Long(value), this);
	}

	public String getSymbolName()
	{
		return name;
	}

	/**
	 * @return the addresses of all symbols (as Long), in address order
	 */
	public static Iterator getSymbolsIterator()
	{
		return symbols.keySet().iterator();
	}

	public static Symbol getSymbolUsingValue(Long address)
	{
		return (Symbol) symbols.get(address);
	}

	/**
	 * @return "name" or "name+0xoffset" for the symbol that holds address, or null
	 */
	public static String getSymbolForAddress(long address)
	{
		// floorEntry finds the nearest symbol at or below the address; the Long keys compare as
		// signed values.
		Map.Entry entry = symbols.floorEntry(new Long(address));
		if (entry == null)
		{
			return null;
		}
		Symbol sym = (Symbol) entry.getValue();
		long offset = address - sym.value;
		// A symbol of size 0 still matches its exact address. With value 0x1000 and size 0x20,
		// 0x1010 gives "name+0x10" and 0x1020 gives null.
		if (offset >= Math.max(sym.size, 1))
		{
			return null;
		}
		return (offset == 0) ? sym.name : sym.name + "+0x" + Long.toHexString(offset);
	}
}
