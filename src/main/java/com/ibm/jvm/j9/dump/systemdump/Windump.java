package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads a Windows minidump into one address space with one process. The header gives the
 * stream directory; the system information, memory list, 64-bit memory list, module list and
 * thread list streams are read from it. All fields of a minidump are little-endian.
 */
public class Windump extends Dump
{
	static final int THREAD_LIST_STREAM = 3;
	static final int MODULE_LIST_STREAM = 4;
	static final int MEMORY_LIST_STREAM = 5;
	static final int SYSTEM_INFO_STREAM = 7;
	static final int MEMORY64_LIST_STREAM = 9;

	static final int ARCH_X86 = 0;
	static final int ARCH_AMD64 = 9;

	static final int THREAD_SIZE = 48;	// size of one thread list entry
	static final int MODULE_SIZE = 108;	// size of one module list entry

	/* The general registers as they follow one another in the x86 and x64 contexts */
	private static final String[] X86_REGISTERS = { "edi", "esi", "ebx", "edx", "ecx", "eax", "ebp", "eip", "cs", "efl", "esp", "ss" };
	private static final String[] AMD64_REGISTERS = { "rax", "rcx", "rdx", "rbx", "rsp", "rbp", "rsi", "rdi", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15", "rip" };

	private int architecture = -1;
	/** File offset of each stream of interest, indexed by stream type; 0 when the dump has none */
	private long[] streams = new long[MEMORY64_LIST_STREAM + 1];
	private Vector memoryRanges = new Vector();
	private J9Process proc;

	public Windump(String fileName) throws FileNotFoundException
	{
		super(new FlatDumpFile(fileName));

		setSystemType(TYPE_WINDOWS);
		setLittleEndian(true);

		addressSpaces = new J9AddressSpace[1];
		addressSpaces[0] = new J9AddressSpace("WINAS", this, 0);
		proc = new J9Process("WINProc", 0);
		addressSpaces[0].addProcess(proc);

		try
		{
			// The signature and version take the first 8 bytes of the header. The stream count and
			// the directory offset follow them.
			seek(8);
			int count = readIntEx();
			// Masked to unsigned, so a directory offset of 2 GB or more does not turn negative.
			long directory = readIntEx() & 0xFFFFFFFFL;

			// Each directory entry is the stream type, its size and its file offset. Only the
			// first stream of each type is used.
			for (int i = 0; i < count; i++)
			{
				seek(directory + 12 * i);
				int type = readIntEx();
				// The stream size is skipped; only the offset is kept.
				readIntEx();
				long rva = readIntEx() & 0xFFFFFFFFL;
				// Types outside 0 to 9 are ignored. A later stream of a type already seen is
				// dropped. A recorded offset of 0 counts as no stream.
				if (type >= 0 && type < streams.length && streams[type] == 0)
				{
					streams[type] = rva;
				}
			}

			// This runs first. It sets the architecture that readContext needs, and it sets the
			// bitness.
			if (streams[SYSTEM_INFO_STREAM] != 0)
			{
				readSystemInfo(streams[SYSTEM_INFO_STREAM]);
			}
			// The memory must be known before the threads, as their stacks are walked in it.
			if (streams[MEMORY_LIST_STREAM] != 0)
			{
				readMemoryList(streams[MEMORY_LIST_STREAM], false);
			}
			if (streams[MEMORY64_LIST_STREAM] != 0)
			{
				// Both lists append to the same memoryRanges, the 32-bit list first.
				readMemoryList(streams[MEMORY64_LIST_STREAM], true);
			}
			// The modules are added to the process here, before any thread is added or its stack
			// analysed.
			findDebugFiles(null, this, true);
			if (streams[THREAD_LIST_STREAM] != 0)
			{
				// Without a system information stream the architecture stays -1, and every thread
				// gets a null context.
				readThreads(streams[THREAD_LIST_STREAM]);
			}
		}
		catch (Exception e)
		{
			// Any failure is only reported; the object keeps whatever was read so far.
			System.err.println("Exception reading dump file");
		}
	}

	/**
	 * Returns a bit set: 1 if the file exists, 2 if it opened, and 4 if it starts with the
	 * minidump signature "MDMP".
	 */
	public static int dumpStat(String fileName)
	{
		int returnVal = 0;

		if ((new File(fileName)).exists())
		{
			returnVal |= FILE_EXISTS;
			FlatDumpFile file = null;
			try
			{
				file = new FlatDumpFile(fileName);
				returnVal |= FILE_READABLE;
			}
			catch (FileNotFoundException e)
			{
				// A file that exists but cannot be opened reports only FILE_EXISTS.
				return returnVal;
			}

			byte[] signature = new byte[4];
			try
			{
				// A file shorter than the signature reads fewer bytes and is not supported.
				int length = file.read(signature);
				file.close();
				if (length == 4 && "MDMP".equals(new String(signature)))
				{
					returnVal |= DUMP_SUPPORTED;
				}
			}
			catch (IOException e)
			{
			}
		}
		return returnVal;
	}

	/**
	 * Reads the names of the modules from the module list stream of core, a Windump, and when
	 * createModules is set adds them to its process. The name argument is not used.
	 *
	 * @return the module names, empty when the dump has no module list.
	 */
	public static Vector findDebugFiles(String name, Dump core, boolean createModules)
	{
		// Throws ClassCastException when core is not a Windump.
		Windump dump = (Windump) core;
		Vector names = new Vector();
		long rva = dump.streams[MODULE_LIST_STREAM];

		if (rva != 0)
		{
			try
			{
				dump.seek(rva);
				// The count is read as a signed int. A value with the top bit set is negative, so
				// the loop runs no times.
				int count = dump.readIntEx();
				for (int i = 0; i < count; i++)
				{
					// Each entry starts with the base, size, checksum, time stamp and the file
					// offset of the name.
					dump.seek(rva + 4 + (long) MODULE_SIZE * i);
					long base = dump.readLongEx();
					long size = dump.readIntEx() & 0xFFFFFFFFL;
					// The checksum and time stamp are skipped.
					dump.readIntEx();
					dump.readIntEx();
					String moduleName = dump.readUnicodeString(dump.readIntEx() & 0xFFFFFFFFL);
					names.add(moduleName);
					if (createModules)
					{
						// The module count and this module's index go with each module.
						dump.proc.addModule(count, i, moduleName, base, size);
					}
				}
			}
			catch (IOException e)
			{
			}
		}
		// After a read failure the names read before it are still returned.
		return names;
	}

	@Override
	protected MemoryRange[] getRawMemoryRanges()
	{
		// The ranges keep the order they were read: the 32-bit list first, then the 64-bit list.
		return (MemoryRange[]) memoryRanges.toArray(new MemoryRange[0]);
	}

	@Override
	public String toString()
	{
		return super.toString() + "\n\tSystem subtype : " + getSystemSubType() + "\n\tProcessors : " + getProcessorCount() + "\n";
	}

	/**
	 * The processor architecture gives the bitness; the platform and version give the
	 * Windows subtype.
	 */
	private void readSystemInfo(long rva) throws IOException
	{
		seek(rva);
		// Read as a signed short. Only ARCH_X86 is 32-bit; AMD64 and every other value are treated
		// as 64-bit.
		architecture = readShortEx();
		set32Bit(architecture == ARCH_X86);

		/* skip the processor level and revision */
		seek(rva + 6);
		setProcessorCount(readUnsignedByte());
		// The byte after the processor count is skipped.
		readUnsignedByte();
		int major = readIntEx();
		int minor = readIntEx();
		// The build number between the version and the platform is skipped.
		readIntEx();
		int platform = readIntEx();
		setSystemSubType(getWindowsName(platform, major, minor));
	}

	/**
	 * Maps a platform id (1 = Windows 9x, 2 = Windows NT) and version to a name of the subtype
	 * table. For example platform 2, version 5.1 is "Windows XP".
	 */
	private static String getWindowsName(int platform, int major, int minor)
	{
		// Each key packs the three numbers into decimal places. For example platform 1, version
		// 4.90 gives 10000 + 400 + 90 = 10490. This holds only while the major and minor are below
		// 100.
		switch (platform * 10000 + major * 100 + minor)
		{
			case 20501: return "Windows XP";
			case 20500: return "Windows 2000";
			case 20400: return "Windows NT";
			case 10490: return "Windows ME";
			case 10400: return "Windows 95";
			case 10410: return "Windows 98";
			default: return "Windows unknown";
		}
	}

	/**
	 * Reads a memory list. Each entry of a 32-bit list has the start address, size and file
	 * offset of its bytes. A 64-bit list has the start address and size only, and its bytes
	 * follow one another from one base offset.
	 */
	private void readMemoryList(long rva, boolean is64) throws IOException
	{
		seek(rva);
		// A 64-bit list has an 8-byte count. A 32-bit list has a 4-byte count, read as unsigned.
		long count = is64 ? readLongEx() : readIntEx() & 0xFFFFFFFFL;
		// Only the 64-bit list has one base offset here. A 32-bit entry carries its own offset.
		long offset = is64 ? readLongEx() : 0;

		// The entries are read one after another with no seek. Nothing may move the file position
		// inside this loop.
		for (long i = 0; i < count; i++)
		{
			// The start address is 8 bytes in both kinds of list.
			long start = readLongEx();
			long size = is64 ? readLongEx() : readIntEx() & 0xFFFFFFFFL;
			if (!is64)
			{
				// A 32-bit entry is 16 bytes: the start (8), the size (4) and this offset (4).
				offset = readIntEx() & 0xFFFFFFFFL;
			}
			memoryRanges.add(new MemoryRange(start, offset, size, 0));
			if (is64)
			{
				// The bytes of the next range follow straight on. With base B and sizes 0x1000 and
				// 0x2000, the second range's bytes start at B + 0x1000.
				offset += size;
			}
		}
	}

	/**
	 * Adds a thread to the process for each thread list entry, with its stack and registers, and
	 * walks its stack.
	 */
	private void readThreads(long rva) throws IOException
	{
		seek(rva);
		int count = readIntEx();

		for (int i = 0; i < count; i++)
		{
			// 4 skips the count. With 48-byte entries, entry 1 starts at rva + 52.
			long entry = rva + 4 + (long) THREAD_SIZE * i;
			seek(entry);
			long id = readIntEx() & 0xFFFFFFFFL;

			/* skip the suspend count, priority class, priority and environment block */
			seek(entry + 24);
			// The stack start (8 bytes) and size (4) come first. Then the stack's file offset and
			// the context size are skipped.
			long stackStart = readLongEx();
			int stackSize = readIntEx();
			readIntEx();
			readIntEx();
			long context = readIntEx() & 0xFFFFFFFFL;

			// The thread is named by its id in hex; id 4242 gives "0x1092".
			GenericThread thread = new GenericThread("0x" + Long.toHexString(id), stackStart, stackSize, 0);
			// readContext moves the file position. This is why each entry seeks to its own start.
			thread.context = readContext(thread, context);
			proc.addThread(thread);
			// The stack is analysed only after the memory ranges and modules are read.
			analyseStack(thread);
			J9JVMConsole.addThread(thread);
		}
	}

	/**
	 * Reads the general registers of an x86 or x64 context at rva into thread, and returns the
	 * context for the stack walk, or null for another processor.
	 */
	private NativeThreadContext readContext(GenericThread thread, long rva) throws IOException
	{
		String[] names;
		int pc, sp, bp;
		if (architecture == ARCH_X86)
		{
			names = X86_REGISTERS;
			// The x86 context's general registers start at 0x9C, in the order of X86_REGISTERS.
			seek(rva + 0x9C);
			// These are indexes into names: 7 is "eip", 10 is "esp" and 6 is "ebp".
			pc = 7; sp = 10; bp = 6;
		}
		else if (architecture == ARCH_AMD64)
		{
			names = AMD64_REGISTERS;
			// The x64 context's general registers start at 0x78, in the order of AMD64_REGISTERS.
			seek(rva + 0x78);
			// These are indexes into names: 16 is "rip", 4 is "rsp" and 5 is "rbp".
			pc = 16; sp = 4; bp = 5;
		}
		else
		{
			return null;
		}

		int bits = is32bit() ? 32 : 64;
		long[] values = new long[names.length];
		// The registers are read back to back, so each read must take exactly one register's width
		// for the bitness.
		for (int i = 0; i < names.length; i++)
		{
			values[i] = readPtr();
			thread.addRegister(new Register(names[i], bits, values[i]));
		}
		return new NativeThreadContext(bits, 0, values[pc], 0, values[sp], values[bp]);
	}

	/**
	 * Reads a string held as its length in bytes followed by UTF-16 characters.
	 */
	private String readUnicodeString(long rva) throws IOException
	{
		seek(rva);
		// The length is in bytes, not characters: 10 bytes hold 5 UTF-16 characters. A negative
		// length throws NegativeArraySizeException.
		byte[] b = new byte[readIntEx()];
		readFully(b);
		return new String(b, "UTF-16LE");
	}
}
