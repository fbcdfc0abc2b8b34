package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * Contains code that is common to all the supported system dump formats.
 */
public abstract class Dump implements DumpFile
{
	protected boolean bIs32Bit = true;
	/**
	 * Static, so the system type is shared by every Dump in the process, and setting it on one
	 * dump changes it for all.
	 */
	protected static int systemType;
	/**
	 * Static and shared like systemType, so the byte order of the last dump that set it applies to
	 * every instance.
	 */
	protected static boolean bIsLittleEndian;
	protected String dumpName;
	protected long dumpTime;
	protected int processorCount;
	protected String processorType;
	protected String processorSubType;
	protected String systemSubType;
	protected String size;
	protected String endian;
	protected J9AddressSpace[] addressSpaces;
	protected int currentAS = 0;
	protected J9Jvm currentJvm;

	private String stamp; // The JVM build level
	private String version; // The JVM version

	private String shortVersion;// The JVM version converted from the (version)
								// string to a float
	private int intVersion; // The JVM version converted from shortVersion to
							// int*10

	private String arch; // machine architecture
	private long memory = 0; // System memory
	private long environ; // pointer to environ pointer
	private Properties envVars; // environment variables
	private final DumpFile delegate;
	private String uuid;
	protected String fullversion = "<unknown>";

	protected int prevMemRange = -1; // previous memory range - speeds getting
										// bytes
	protected long pmrStartAddr = 0; // previous memory range start address
	protected long pmrSize = 0; // previous memory range size

	protected MemoryRange[] sortedMemoryRanges;
	protected PageCache memoryPages;	// cached core pages
	protected long filesize;	// core file size
	
	public static final int IS_EXECUTEABLE_FLAG = 1;
	public static final int IS_READONLY_FLAG = 2;
	public static final int IS_SHARED_FLAG = 4;

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_WINDOWS = 1;
	public static final int TYPE_LINUX = 2;
	public static final int TYPE_ZOS = 3;
	public static final int TYPE_AIX = 4;
	
	public static final int FILE_EXISTS = 1;
	public static final int FILE_READABLE = 2;
	public static final int DUMP_SUPPORTED = 4;

	private static final String[] types =
	{
		"unknown",
		"Windows",
		"Linux",
		"zOS",
		"AIX"
	};
	
	private static final String[][] subTypes =
	{
		{ "unknown"},
		{"Windows unknown", "Windows XP", "Windows 2000", "Windows ME", "Windows NT", "Windows 95", "Windows 98"},
		{"Linux ia32", "ZOS64", "ZOS32"},
		{"AIX51", "AIX52"},

	};
	
	/**
	 * Runs from the constructor, so subclass fields are not yet initialised here; only the
	 * delegate's length and the runtime type are used.
	 */
	protected void initialize()
	{
		/* Initialize PageCache to something useful - put in try, in case we can't get the length */
		try {
			// If the length cannot be read, filesize stays 0 and seekToMemoryAddress then reports
			// 0 bytes available for any position past the start of the file.
			filesize = length();
		} catch (IOException e) {		
		}
		if (this instanceof Windump) {
			// Windows dumps get a cache with larger pages than the default; the other PageCache
			// arguments are passed as they stand.
			memoryPages = new PageCache(8, 32768 * 8, 0.5, 0.1);	/* larger pages for Windows dumps */
		} else {
			memoryPages = new PageCache(); 
		}
	}
	
	protected Dump(DumpFile file) throws FileNotFoundException
	{
		this.delegate = file;
		initialize();
	}
	
	public final String getSystemTypeAsString(int type)
	{
		return types[type];
	}
	
	/**
	 * Compares two addresses as unsigned 64-bit values, so addresses with the top bit set sort
	 * above all others. For example, 0x8000000000000000 is negative as a long but compares greater
	 * than 0x7FFFFFFFFFFFFFFF.
	 */
	protected static int compareAddress(long addr1, long addr2)
	{
		if (addr1 == addr2)
		{
			return 0;
		}
		/* if signs are the same then we can treat the longs as signed */
		if (((addr1 >= 0) && (addr2 >= 0)) || ((addr1 < 0) && (addr2 < 0)))
		{
			// With equal signs, signed order matches unsigned order.
			return (addr1 < addr2) ? -1 : 1;
		}
		/*
		 * signs are different so we need to reverse what the normal comparison
		 * would be
		 */
		return (addr1 < addr2) ? 1 : -1;
	}

	
	protected abstract MemoryRange[] getRawMemoryRanges();
	
	/**
	 * Forces the next getMemoryRanges call to fetch and sort the raw ranges again, and forgets the
	 * range the last lookup found.
	 */
	protected void refreshMemoryRanges() {
		sortedMemoryRanges = null;
		prevMemRange = -1;
	}
	
	/*
	 * most of the time, this array is static once the core has been read.
	 * so we cache the results and return a locally cached sorted copy on all
	 * subsequent calls.
	 */
	public MemoryRange[] getMemoryRanges()
	{
		// Lazily fetched once and reused. Callers receive the cached array itself, not a copy.
		if (sortedMemoryRanges == null)
		{
			sortedMemoryRanges = getRawMemoryRanges();
			if (sortedMemoryRanges == null)
			{
				System.err.println("No raw memory ranges found in core.  The core is likely truncated or otherwise incomplete.");
				// An empty array rather than null, so callers can index and take the length
				// without a null check.
				sortedMemoryRanges = new MemoryRange[0];
			} else {
				/* sort the ranges into their natural order */
				Arrays.sort(sortedMemoryRanges);
			}
		}
		return sortedMemoryRanges;
	}
	
	/**
	 * Return a byte array of memory contents starting at the specified
	 * virtual address (up to size bytes at most). The smaller number of bytes 
	 * may be returned if insufficient bytes are available in the memory range
	 * containing the specified virtual address.
	 * 
	 * @param vaddr start of memory address to search
	 * @param size maximum number of bytes to return
	 * 
	 * @return the byte array corresponding to the requested address range.
	 */
	public byte[] getMemoryBytes(long vaddr, int size)
	{			
		// A negative index means no range holds vaddr, and the result is null. The page cache is
		// keyed by range index, so a read is never served from a page that belongs to another
		// range.
		int key = findWhichMemoryRange(vaddr);
		if (key < 0) return null;
		byte[] buf = null;
		PageCache.Page page = memoryPages != null ? memoryPages.find(key, vaddr, size) : null;
		if (page != null) {
			// On a cache miss, a whole page is read starting at vaddr. If that read fails, the
			// page stays empty and pull decides whether anything is returned.
			if (page.isEmpty()) {	/* blank, copy a page in */
				byte[] raw = getRawMemoryBytes(vaddr, memoryPages.pageSize);
				if (raw != null) {
					page.push(key, vaddr, raw);
				}
			}
			buf = page.pull(key, vaddr, size);
		}
		if (buf == null) {
			// Falls back to reading the file directly when the cache is absent or could not supply
			// the bytes.
			buf = getRawMemoryBytes(vaddr, size);
		}
		return buf;
	}
	
	protected byte[] getRawMemoryBytes(long vaddr, int size)
	{
		byte[] buf = null;

		try
		{
			long available = seekToMemoryAddress(vaddr);
	
			// The request is clamped to what the range and the file still hold, so the returned
			// array can be shorter than size. If available is 0, an empty array is returned, not
			// null.
			if( available < size ) size = (int)available;
			if( size < 0 ) return null;
	
			buf = new byte[size];
			readFully(buf, 0, size);			
		}
		catch (IOException e)
		{
		}

		// On an IOException this may be null, or it may be an array that was only partly filled.
		return buf;
	}

	/**
	 * Seek to the memory address in the dump file that corresponds to the 
	 * specified virtual address, and return the number of bytes available 
	 * at this location.
	 * 
	 * @param vaddr the virtual address that it is desired to map to a 
	 * location in the file
	 * 
	 * @return the number of bytes available from the corresponding 
	 * location in the file.
	 */
	public long seekToMemoryAddress(long vaddr)
	{
		int range = findWhichMemoryRange(vaddr);

		if (range >= 0)
		{
			try
			{
				MemoryRange owningRange = sortedMemoryRanges[range];
								
				long howFarIn = vaddr - owningRange.getVaddr();
				long startOfMR = owningRange.getFileoffset();
				long sizeOfMR = owningRange.getSize();
				long seekPos = startOfMR + howFarIn;
				
				// A range whose file offset lies beyond the end of a truncated core yields 0
				// available rather than a seek error.
				if (seekPos > filesize) {
					return 0;
				}
				seek(seekPos);
				// Bytes left in the range from vaddr onward, further capped by the bytes left in
				// the file. For example, a 0x1000 range entered at +0x200 with 0x300 bytes of file
				// left gives 0x300.
				long available = sizeOfMR - howFarIn;
				if (filesize - seekPos < available){
					available = filesize - seekPos;
				}
				
				return available;
			}
			catch (IOException e)
			{				
			}
		}
		return 0;
	}

	
	/**
	 * Binary search over the sorted ranges using unsigned address order. A range covers [vaddr,
	 * vaddr + size).
	 */
	public int findWhichMemoryRange(long addr)
	{
		/* Return index in memory ranges array of memory range containing addr. Returns -1 if not found */
		int retI = -1;
		MemoryRange[] memoryRanges = getMemoryRanges();
		if (memoryRanges != null)
		{
			 /* Next line is a quickie, to speed up sequential access */
			 if ((prevMemRange != -1)
					&& (compareAddress(addr, pmrStartAddr) >= 0)
					&& (compareAddress(addr, pmrStartAddr + pmrSize) < 0)) return prevMemRange;
	
		    int lowpos = 0;
		    int highpos = memoryRanges.length - 1;		
		    while (lowpos <= highpos)
		    {	
				int currentPos = lowpos + ((highpos - lowpos) >>> 1);
				long mraStartAddr = memoryRanges[currentPos].getVaddr();
				/* check less than start */
				if (compareAddress(addr, mraStartAddr) < 0) {
					highpos = currentPos - 1;
				}
				else if (compareAddress(addr, mraStartAddr + memoryRanges[currentPos].getSize()) < 0) {
					retI = currentPos;
					// Setting highpos to -1 ends the loop once a hit is found.
					highpos = -1;
				}
				else {
					lowpos = currentPos + 1;	    		
				}
		    }
		    /*
		     * perform a linear search. 
		     * This should not be necessary since the memory ranges are already sorted.  
		     */
		    if (-1 == retI){		    				    	
				// Only ranges below lowpos are scanned, which are the ones the binary search moved
				// past.
				for (int i = 0; i < lowpos; i++)
				{
					long mraStartAddr = memoryRanges[i].getVaddr();
					if (compareAddress(addr, mraStartAddr) >= 0) {
						if (compareAddress(addr, mraStartAddr + memoryRanges[i].getSize()) < 0) {
							retI = i;
							break;
						}
					}
				}
		    }
		} /* end memoryRanges != null */
		
		/* Following simply stores the working details for speedup next time */
		if (-1 != retI) {
			// Caches the hit for the fast path above.
			prevMemRange = retI;
			pmrStartAddr = memoryRanges[prevMemRange].getVaddr();
			pmrSize = memoryRanges[prevMemRange].getSize();
		}

		return retI;
	}

	
	/**
	 * Only ranges whose asid matches are considered. Because the ranges are sorted, the first
	 * matching range that starts above addr ends the search with -1.
	 */
	public int findWhichMemoryRange(long addr, int asid)
	{
		/*
		 * Return index in memory ranges array of memory range containing addr.
		 * Returns -1 if not found
		 */
		int retI = -1;
		MemoryRange[] memoryRanges = getMemoryRanges();
		if (memoryRanges != null)
		{
			for (int i = 0; i < memoryRanges.length; i++)
			{
				if (memoryRanges[i].getAsid() == asid)
				{
					long mraStartAddr = memoryRanges[i].getVaddr();

					if (compareAddress(addr, mraStartAddr) < 0)
					{
						return -1;
					}

					if (compareAddress(addr, mraStartAddr + memoryRanges[i].getSize()) < 0)
					{
						retI = i;
						// Forces the loop to end after a match.
						i = memoryRanges.length;
					}
				}
			}
		} /* end memoryRanges != null */

		return retI;
	}

	
	
	public long findBytes(byte[] whatBytes, int boundary)
	{
		// find next instance of whatBytes in dump (aligned to boundary)
		return findPattern(whatBytes, boundary, 0L);
	}

	
	// returns -1L if fail
	public long findPattern(byte[] whatBytes, int boundary, long startFrom)
	{
		long retLong = -1L; // we support whatBytes.length long patterns
		// Searches the whole dump from startFrom and asks for a single hit, returning the first
		// address found.
		Vector v = DumpUtils.findInMemory(this, whatBytes, startFrom, -1L, boundary, 1, false);
		if (v.size() != 0)
		{
			retLong = ((Long) v.get(0)).longValue();
		}
		return retLong;
	}

	
	/**
	 * Combines the FILE_EXISTS, FILE_READABLE and DUMP_SUPPORTED bits reported by each format's
	 * check.
	 */
	public static int dumpStat(String fileName)
	{
		return Aixdump.dumpStat(fileName) |Elfdump.dumpStat(fileName) | ZOSdump.dumpStat(fileName) | Windump.dumpStat(fileName);
	}

	
	private static boolean isSupportedDump(int flags)
	{
		if ((flags & DUMP_SUPPORTED) != 0)
		{
			return true;
		}
		return false;
	}
	
	
	/**
	 * Formats are tried in this order, and the first one that reports DUMP_SUPPORTED wins. Returns
	 * null if none of them does.
	 */
	public static Dump getDump(String fileName) throws FileNotFoundException
	{
		if (isSupportedDump(Aixdump.dumpStat(fileName)))
		{
			return new Aixdump(fileName);
		}
		else
		if (isSupportedDump(Elfdump.dumpStat(fileName)))
		{
			return new Elfdump(fileName);
		}
		else
		if (isSupportedDump(ZOSdump.dumpStat(fileName)))
		{
			return new ZOSdump(fileName);
		}
		else
		if (isSupportedDump(Windump.dumpStat(fileName)))
		{
			return new Windump(fileName);
		}
		return null;
	}

	
	public boolean is32bit()
	{
		return bIs32Bit;
	}

	
	public boolean is64bit()
	{
		return !is32bit();
	}

	
	public boolean isLittleEndian()
	{
		return bIsLittleEndian;
	}

	
	/*
	 * Method to read a pointer out of a byte array.
	 * 
	 * @param bArray the byte array containing the pointer bytes
	 * 
	 * @param offset the offset into the byte array from where the pointer will
	 * be read.
	 * 
	 * @return the pointer stored in the byte array
	 * 
	 * @throws IOException
	 */
	public long readPtr(byte[] bArray, int offset) throws IOException
	{
		int lenToRead = 8;
		if (bIs32Bit)
		{
			lenToRead = 4;
		}
		// Always 8 slots. For 32-bit pointers only the first 4 are filled and the rest stay 0, so
		// the big-endian sum is shifted back down by the 4 unfilled bytes.
		long[] values = new long[8];
		for (int i = 0; i < lenToRead; i++)
		{
			values[i] = bArray[offset + i];
			// Masking stops sign extension of negative bytes. For example, byte 0x80 becomes 128,
			// not -128.
			values[i] = values[i] & 0xFF;
		}
		if (isLittleEndian())
		{
			// Little endian puts the lowest byte first. For example, bytes 78 56 34 12 give
			// 0x12345678.
			return values[0] + (values[1]<<8) + (values[2]<<16) + 
				(values[3]<<24) + (values[4]<<32) + (values[5]<<40) + 
				(values[6]<<48) + (values[7]<<56);
		}
		else // big endian
		{
			return (values[7] + (values[6]<<8) + (values[5]<<16) + 
			(values[4]<<24) + (values[3]<<32) + (values[2]<<40) + 
			(values[1]<<48) + (values[0]<<56)) >>> ((8 - lenToRead) * 8);
		}
	}

	/*
	 * readPtr() assumes that memory access is at the correct point - does not
	 * call seekToMemoryAddress
	 */
	public long readPtr() throws IOException
	{
		long retPtr = -1;
		try
		{
			if (bIs32Bit)
			{
				// The 32-bit value is zero-extended, so a pointer such as 0xF0000000 stays
				// positive rather than becoming a negative long.
				retPtr = readIntEx() & 0xFFFFFFFFL;
			}
			else
			{
				retPtr = readLongEx();
			}
			return retPtr;
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
	}

	
	/**
	 * readPtr(long addr) can be used in place of seekToMemoryAddress() followed
	 * by readPtr()
	 */
	public long readPtr(long addr) throws IOException
	{
		long retPtr = -1;
		// Needs at least one byte available at addr. The pointer read itself can still fail at the
		// end of a range.
		if (seekToMemoryAddress(addr) > 0)
		{
			try
			{
				if (bIs32Bit)
				{
					retPtr = readIntEx() & 0xFFFFFFFFL;
				}
				else
				{
					retPtr = readLongEx();
				}
				return retPtr;
			}
			catch (IOException ioe)
			{
				throw ioe;
			}
		}
		else
		{
			throw new IOException("jformat: seek to memory address failed");
		}
	}

	
	public int getSystemType()
	{
		return systemType;
	}

	/**
	 * @param type
	 *            The system type to set
	 */
	public void setSystemType(int type)
	{
		systemType = type;
	}

	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append("Operating System : " + getSystemTypeAsString(this.systemType));
		sb.append("\nArchitecture     : ");
		if (is32bit())
		{
			sb.append("32bit - ");
		}
		else
		{
			sb.append("64bit - ");
		}

		if (isLittleEndian())
		{
			sb.append("Little Endian");
		}
		else
		{
			sb.append("Big Endian");
		}
		sb.append("\nSystem Memory    : " + getMemory());

		sb.append("\nJVM Version      : " + version);
		sb.append("\nBuild Level      : " + stamp);
		sb.append("\nUuid             : " + uuid);
		sb.append("\n\n" + fullversion);
		return sb.toString();
	}

	public void setStamp(String stampIn)
	{
		stamp = stampIn;
	}

	public void setVersion(String versionIn)
	{
		version = versionIn;
	}

	public void setUuid(String uuidIn)
	{
		uuid = uuidIn;
	}

	/**
	 * @return Returns the stamp.
	 */
	public String getStamp()
	{
		return stamp;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getVersion()
	{
		StringBuffer sb = new StringBuffer("J2RE IBM J9 ");
		if (version != null)
			sb.append(version.trim());
		if (arch != null)
		{
			sb.append(" ");
			sb.append(arch);
		}
		if (size != null)
		{
			sb.append("-");
			sb.append(size);
		}
		if (stamp != null)
		{
			sb.append(" build ").append(stamp);
		}
		return sb.toString();
	}

	public void setFullVersion(String fullversionIn)
	{
		fullversion = fullversionIn;
	}

	/**
	 * @return Returns the fullVersion.
	 */
	public String getFullVersion()
	{
		return fullversion;
	}

	public void set32Bit(boolean is32Bit)
	{
		bIs32Bit = is32Bit;
	}

	public static void setLittleEndian(boolean isLittleEndian)
	{
		bIsLittleEndian = isLittleEndian;
	}

	public String getDumpName()
	{
		return delegate.getDumpName();
	}

	// The "Ex" readers convert the value read to the dump's byte order
	// when the dump is little endian.
	public long readLongEx() throws IOException
	{
		// The delegate's readLong is reversed only for little-endian dumps, so the Ex readers
		// return values in the dump's own byte order.
		long retLong = readLong();
		if (bIsLittleEndian)
		{
			retLong = DumpUtils.convertEndian(retLong);
		}
		return retLong;
	}

	public int readIntEx() throws IOException
	{
		int retInt = readInt();
		if (bIsLittleEndian)
		{
			retInt = DumpUtils.convertEndian(retInt);
		}
		return retInt;
	}

	public short readShortEx() throws IOException
	{
		short retShort = readShort();
		if (bIsLittleEndian)
		{
			retShort = DumpUtils.convertEndian(retShort);
		}
		return retShort;
	}

	public void readFullyEx(byte[] b) throws IOException
	{
		// no byte arrays to convert, thus call normal method
		readFully(b);
	}

	public int readEx(byte[] b) throws IOException {
		// no byte arrays to convert, thus call normal method
		return read(b);
	}
	
	public int readEx(byte[] b, int off, int len) throws IOException {
		// no byte arrays to convert, thus call normal method
		return read(b, off, len);
	}
		
	
	public long getDumpTime()
	{
		return dumpTime;
	}

	public long getInstalledMemory()
	{
		return memory;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public String getProcessorSubType()
	{
		return processorSubType;
	}

	public String getProcessorType()
	{
		return processorType;
	}

	public String getSystemSubType()
	{
		return systemSubType;
	}

	public int getCurrentAS()
	{
		return currentAS;
	}
	
	public String getCurrentASName()
	{
		// Throws if addressSpaces is unset or currentAS is out of its bounds. setCurrentAS does
		// not check its argument.
		return addressSpaces[currentAS].getAddressSpaceName();
	}

	public void setCurrentAS(int as)
	{
		currentAS = as;
	}

	public int getAddressSpaceCount()
	{
		return addressSpaces.length;
	}

	public J9AddressSpace getAddressSpace(int i)
	{
		return addressSpaces[i];
	}
	
	/**
	 * Returns a bit mask of IS_EXECUTEABLE_FLAG, IS_READONLY_FLAG and IS_SHARED_FLAG, or -1 when
	 * no range of asid holds addr.
	 */
	public int getSREFlags(long addr, int asid) 
	{
		int index = findWhichMemoryRange(addr, asid);
		if (-1 != index)
		{
			MemoryRange[] memoryRanges = getMemoryRanges();
			int flags = 0;
			if (memoryRanges[index].isExecutable())
			{
				flags += IS_EXECUTEABLE_FLAG;	
			}
			if (memoryRanges[index].isReadOnly())
			{
				flags += IS_READONLY_FLAG;
			}
			if (memoryRanges[index].isShared())
			{
				flags += IS_SHARED_FLAG;
			}
			return flags;	
		}
		return -1;
	}
	

	public void setProcessorCount(int i)
	{
		processorCount = i;
	}

	/**
	 * @return Returns the short version.
	 */
	public String getShortVersion()
	{
		return shortVersion;
	}

	/**
	 * @param version
	 *            The version to set.
	 */
	public void setShortVersion(String version)
	{
		this.shortVersion = version;
		// An unparsable version leaves this at 0, which makes intVersion 0.
		float floatversion = (float)0.0;
		try
		{
			floatversion = Float.parseFloat(version);
		}
		catch (NumberFormatException e)
		{
			;// we couldn't parse the version field. set intVersion to 0
		}
		// Truncates after scaling by ten. For example, "1.5" gives 15.
		intVersion = (int)(floatversion * 10);
	}

	/**
	 * @return Returns the intVersion.
	 */
	public int getIntVersion()
	{
		return intVersion;
	}

	/**
	 * @return Returns the jvm.
	 */
	public J9Jvm getCurrentJvm()
	{
		return currentJvm;
	}

	/**
	 * @param currentJvm
	 *            The jvm to set.
	 */
	public void setCurrentJvm(J9Jvm currentJvm)
	{
		this.currentJvm = currentJvm;
	}

	public String getArch()
	{
		return arch;
	}

	public void setArch(String arch)
	{
		this.arch = arch;
	}

	public static Vector findDebugFiles(String name, Dump core, boolean createModules)
	{
		if (core instanceof Elfdump)
		{
			return Elfdump.findDebugFiles(name, core, createModules);
		}
		else if (core instanceof Windump)
		{
			return Windump.findDebugFiles(name, core, createModules);
		}
		else if (core instanceof Aixdump)
		{
			// Passes false for createModules whatever the caller asked for.
			return Aixdump.findDebugFiles(name, core, false);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Reads a null-terminated string of at most 512 bytes. Without a terminator, all 512 bytes are
	 * returned and the stream is left just after them.
	 */
	public String readString() throws IOException {
		int i = 0;
		int size = 512;
		byte b[] = new byte[size];
		for(i = 0; i < size; i++){
			b[i] = readByte();
			if(b[i] == 0){
				break;
			}
		}
		return new String(b,0,i);	/* leave out final null */
	}
	
	/**
	 * @return Returns the system memory.
	 */
	public String getMemory() {
		String memoryString;
		// A memory value of 0 means it was never set or was set from null.
		if (memory == 0) {
			memoryString = "<unknown>";
		} else {
			memoryString = memory + " Mb";
		}
		return memoryString;
	}
	
	/**
	 * @param memoryIn The system memory to set.
	 */
	public void setMemory(String memoryIn)
	{
		if (memoryIn == null)
		{
			memory = 0;
		}
		else
		{
			// A non-numeric string throws NumberFormatException to the caller.
			memory = Long.parseLong(memoryIn);
		}
	}

	/**
	 * @return the address of the environ pointer
	 */
	public long getEnviron()
	{
		return environ;
	}
	
	/**
	 * @param environString the address of the environ pointer, in hex.
	 */
	public void setEnviron(String environString)
	{
		if (environString != null)
		{
			try
			{
				// Parsed as hex with an optional 0x prefix. Bad input gives 0, which getEnvVars
				// treats as no environment.
				environ = Long.parseLong(DumpUtils.stripOff0x(environString), 16);
			}
			catch (NumberFormatException nfe) {
				environ = 0;
			}
		}
		else
		{
			environ = 0;
		}
	}
	
	public Properties getEnvVars()
	{
		if (envVars == null)
		{
			envVars = new Properties();
			// With no environ address the result is null. It is not cached, so every later call
			// repeats this check.
			if (environ != 0)
			{
				boolean bFinished = false;
				Vector v = new Vector();
				long addr;
				byte [] b;
				
				/*
				 * This code assumes that there's a pointer, E, at address in
				 * environ pointing to another pointer, P. This pointer, P will
				 * then point to a set name=value null terminated strings. Keep
				 * reading pointers, Pn, until there's a null pointer. These
				 * will then point to the name/value pairs that we are then
				 * interested in.
				 */
				if (0 >= seekToMemoryAddress(environ)) {
					bFinished = true;
				}
				else {
					try {
						addr = readPtr();
						if (0 >= seekToMemoryAddress(addr)) {
							bFinished = true;
						}
					} catch (IOException e) {
						bFinished = true;
					}
				}
				// At most 1024 entries are collected, which bounds the walk when the pointer array
				// has no null terminator.
				while (!bFinished && (v.size() < 1024))
				{
					try
					{
						addr = readPtr();
						if (addr == 0)
						{
							bFinished = true;
						}
						else
						{
							v.add(new Long(addr));
						}
					}
					catch (IOException e)
					{
						bFinished = true;
					}
				}
				for (int i = 0; i < v.size(); i++)
				{
					addr = ((Long) v.get(i)).longValue();
					// Each entry is read as at most 256 bytes, and the string is cut at the first
					// null. Longer entries are truncated.
					b = getMemoryBytes(addr, 256);
					String s = "";
					if (b != null)
					{
						int firstNull = b.length;
						for (int j = 0; j < b.length; j++)
						{
							if (b[j] == 0)
							{
								firstNull = j;
								j = b.length;
							}
						}
						s = new String(b, 0, firstNull);
					}
					
					int eqPosition = s.indexOf("=");
					// Entries without '=' or starting with '=' are skipped. A later duplicate key
					// replaces the earlier one.
					if (eqPosition > 0)
					{
						String key = s.substring(0, eqPosition);
						String value = s.substring(eqPosition + 1);
						envVars.put(key, value);
					}
				}
			}
			else
			{
				envVars = null;
			}
		}
		return envVars;
	}
	
	/* Walk the native stack of gt, adding each StackFrame found to the thread. */
	protected void analyseStack(GenericThread gt)
	{
		Vector v = new Vector();
		long bp = 0, pc = 0;
		StackFrame f;
		
		/* read the register context; give up if it is not available */
		try
		{
			gt.context.getSp();
			bp = gt.context.getBp();
			pc = gt.context.getPc();
		}
		catch (Exception e)
		{
			return;
		}
		// If the pc is not in any mapped range, the link register is used instead, for frames
		// where the pc is unusable.
		if ((pc == 0) || (-1 == findWhichMemoryRange(pc)))  
		{
			pc = gt.context.getLr();
		}
		if ((pc == 0) || (bp == 0) || (-1 == findWhichMemoryRange(pc))) {
			return;
		}
		
		long start = gt.getStackstart();
		long size = gt.getStacksize();
		
		f = new StackFrame(bp, pc);
		// The first frame comes from the register context. Later frames are read from memory at
		// the frame pointer as a pair of saved frame pointer and return address.
		gt.addNativeFrame(f);
		seekToMemoryAddress(bp);
		try
		{
			// The walk stops as soon as bp leaves the thread's stack, with the bounds (start,
			// start + size) both excluded, or fails to move up the stack. This ends the loop at a
			// zero or wild frame pointer, or one that points to its own or an earlier frame.
			long prevBp = start;
			while ((bp < (start + size)) && (bp > start) && (bp > prevBp))
			{
				prevBp = bp;
				bp = readPtr();
				pc = readPtr();				
				f = new StackFrame(bp, pc);
				gt.addNativeFrame(f);
				seekToMemoryAddress(bp);
			}
		}
		catch (IOException e)
		{
		}

	}

	public void setProcessorSubType(String string)
	{
		processorSubType = string;
	}

	public void setProcessorType(String string)
	{
		processorType = string;
	}

	public void setSystemSubType(String string)
	{
		systemSubType = string;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String string)
	{
		size = string;
	}

	public String getEndian()
	{
		return endian;
	}

	public void setEndian(String string)
	{
		endian = string;
	}

	// DumpFile interface methods
	public void close() throws IOException { delegate.close(); }

	public byte readByte() throws IOException { return delegate.readByte(); }

	public void readFully(byte[] b, int off, int len) throws IOException	{ delegate.readFully(b, off, len); }

	public void readFully(byte[] b) throws IOException { delegate.readFully(b);	}

	public int readInt() throws IOException	{ return delegate.readInt(); }

	public long readLong() throws IOException { return delegate.readLong(); }

	public short readShort() throws IOException	{ return delegate.readShort(); }

	public int readUnsignedByte() throws IOException { return delegate.readUnsignedByte(); }
	
	public long length() throws IOException { return delegate.length(); }
	
	public int read() throws IOException { return delegate.read(); }
	
	public int read(byte[] b, int offset, int length) throws IOException { return delegate.read(b, offset, length); }
	
	public int read(byte[] buf) throws IOException { return delegate.read(buf); }
	
	public void seek(long position) throws IOException { delegate.seek(position); }
	
	public long getFilePointer() throws IOException	{ return delegate.getFilePointer(); }
	
}
