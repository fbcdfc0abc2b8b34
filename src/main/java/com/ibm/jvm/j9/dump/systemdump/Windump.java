package com.ibm.jvm.j9.dump.systemdump;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Reads a Windows minidump.
 */
public class Windump extends Dump
{
	public Windump(String fileName) throws FileNotFoundException
	{
		super(new FlatDumpFile(fileName));
	}

	public static int dumpStat(String fileName)
	{
		return new File(fileName).exists() ? FILE_EXISTS : 0;
	}

	public static Vector findDebugFiles(String name, Dump core, boolean createModules)
	{
		return null;
	}

	protected MemoryRange[] getRawMemoryRanges()
	{
		return null;
	}
}
