package com.ibm.jvm.j9.dump.systemdump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads an AIX core file into one address space with one process, building its memory ranges and
 * module list from the core header and loader entries. Almost all state is held in static fields,
 * which each constructed dump clears or replaces.
 */
public class Aixdump extends Dump 
{
	
	static boolean verbose = false;
	private static MemoryRange[] memoryRanges;
	private static int numberOfMemoryRanges = 0;
	/**
	 * Nested Thrdctx and Userx read through this reference instead of the DumpFile they are
	 * handed, so it must be set before any CoreHeader is built with full analysis.
	 */
	private static Aixdump selfref;
	private static Vector debugFiles;
	/**
	 * Filled only by the second loader pass in fillLoaderRegions, in the order the entries appear
	 * in the file.
	 */
	private static Vector loadedModules = new Vector();
	static final int S64BIT = 0x001;
	static final int NGPRS = 32;
	static final int NFPRS = 32;
	static final int RLIM_NLIMITS = 8;
	static final int NSIG = 64;
	static final int NSIG64 = 256;
	static final int MAXCOMLEN = 32;
	private static CoreHeader header;
	
	public Aixdump(String filename) throws FileNotFoundException
	{
		super(new FlatDumpFile(filename));
		
		setSystemType(TYPE_AIX);
		setLittleEndian(false);
		
		// This must come before the CoreHeader below. Thrdctx reads through selfref and picks its
		// layout from selfref.bIs32Bit.
		selfref = this;
		// The range count, modules and debug files of an earlier dump are not carried over.
		numberOfMemoryRanges = 0;
		loadedModules.clear();
		debugFiles = null;
		
		try
		{
			/*
			 * perform AIX specific hoop jumping to determine dump bit-ness
			 */
			seek(1276);
			int pi_flags2 = readInt();
				
			if ((pi_flags2 & S64BIT) != 0)
			{
				/*
				 * 64-bit process
				 */
				bIs32Bit = false;
			}
			else
			{
				bIs32Bit = true;
			}
			
			// The header is read from offset 0, so the position is reset after the probe. If the
			// probe throws, the exception is dropped and bIs32Bit keeps whatever value it already
			// had.
			seek(0);
		}
		catch (IOException e)
		{	
		}
		
		// Full analysis also reads the faulting thread context directly after the fixed header
		// fields.
		header = new CoreHeader(this, 0, true);
		
		// This must run after the header is parsed, since every range count and offset comes from
		// header fields. It also fills loadedModules, which the loop below relies on.
		fillMemoryRanges();
		addressSpaces = new J9AddressSpace[1];
		addressSpaces[0] = new J9AddressSpace("AIXAS", this, 0);
		
		J9Process proc = new J9Process("AIXProc", 0);
		addressSpaces[0].addProcess(proc);
		
		/*
		 * Add the modules and symbi as defined in the ld_info blocks
		 */
		if (loadedModules.size() != 0)
		{	
			for(int i = 0; i < loadedModules.size(); i++)
			{
				AIXLdInfo ld = (AIXLdInfo)loadedModules.get(i);
				// Every call passes the total module count along with the index of this module.
				proc.addModule(loadedModules.size(), i, ld.filename, ld.textorg, ld.textsize);
			}
		}
	}
	
	/**
	 * The arguments are ignored. This returns null until a loader pass has found at least one
	 * entry with a nonzero ld_core.
	 */
	public static Vector findDebugFiles(String name, Dump core, boolean b)
	{
		return debugFiles;
	}
	
	/**
	 * Returns a bit set of how far the check got: 1 means the file exists, 2 means it opened, and
	 * 4 means the header offsets look plausible. For example, 3 is an existing, readable file that
	 * failed the header check, and 7 passes every check. Returns 0 when the path does not exist.
	 */
	public static int dumpStat(String fileName)
	{
		/*
		 * Quick validation to assert whether this is likely aix core
		 */
		
		int returnVal = 0;
		
		if((new File(fileName)).exists())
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
				// The file could not be opened, so the result stays at 1 and nothing needs
				// closing.
				return returnVal;
			}
			
			try
			{
				// Without full analysis, only the fixed header fields are read, so no thread data
				// is read through selfref. That matters here, because selfref may not refer to
				// this file. This call also replaces the shared static header.
				header = new CoreHeader(file, 0, false);
				try
				{
					long filesize = file.length();
					
					/* 
					 * c_fdsinfox is the offset pointing to a fdsinfox struct, making this the first
					 * thing likely to be out of place if we are looking at a raw flat file
					 */
					if (	(header.c_fdsinfox > 0) &&
							(header.c_loader > 0) &&
							(header.c_loader > header.c_fdsinfox) && 
							(header.c_fdsinfox < filesize) &&
							(header.c_loader < filesize)) 
					{
						
						if (verbose)
							System.err.println("isSupportedDump: It is an AIX core file");
						
						returnVal |= DUMP_SUPPORTED;
					}
				}
				catch (IOException e)
				{
				}	
			}
			finally
			{
				try
				{
					file.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return returnVal;
	}	
	
	/**
	 * Walks the chain of loader entries that starts at header.c_loader. Each entry's ld_next is
	 * the relative offset to the next entry, and 0 marks the last one. When ranges is null,
	 * nothing is read past ld_core and entries are only counted. Otherwise each entry is also
	 * stored at ranges[startingFrom + n] and recorded as a module. Both passes must skip and count
	 * the same entries so the sized array fits. Any exception ends the walk, and the count found
	 * so far is returned.
	 */
	private int fillLoaderRegions(MemoryRange[] ranges, int startingFrom)
	{
		int numRegions = 0;
		long offset = header.c_loader;
		
		boolean finished = false;
		
		try
		{
			/*
			 * Is necessary to do a bit of disk seeking to get exactly the data we need here
			 */
			while (!finished)
			{
				seek(offset);
				int ld_next = readInt();
				/*
				 * 64-bit cores have an extra int after ld_next
				 */
				if(!bIs32Bit)
				{
					// In 64-bit cores, this is padding between ld_next and ld_core.
					readInt();
				}
				
				long ld_core = readPtr();
						
				// Entries with no core data are stepped over without being counted. If such an
				// entry also has ld_next 0, the walk ends at that entry.
				if (ld_core == 0)
				{
					offset += ld_next;
				}
				
				/*
				 * if ld_core is equal to 0 then this block seems to contain no data
				 * a zero ld_next marks the last entry
				 */
				if (ld_core != 0)
				{
					if(ranges != null)
					{	
						long ld_textorg = readPtr();
						long ld_textsize = readPtr();
						long ld_dataorg = readPtr();
						long ld_datasize = readPtr();
						// The entry's file name follows the four pointer fields.
						String ld_filename = readString();
						
						if (debugFiles == null)
						{
							debugFiles = new Vector();
						}

						AIXLdInfo ld = new AIXLdInfo(offset, ld_textorg, ld_textsize, ld_dataorg, ld_datasize, ld_filename);
						loadedModules.add(ld);
						debugFiles.add(ld_filename);
						
						// The data segment is recorded as the range: dataorg is the virtual
						// address and ld_core is the file offset. The text segment is recorded
						// only in the module info.
						ranges[startingFrom + numRegions] = new MemoryRange(ld_dataorg, ld_core, ld_datasize, ld_filename);
						
						if (verbose)
						{
							System.err.println("fillLoaderRegions: found "+ld_filename);
						}
					}
					
					offset += ld_next;
					numRegions++;
					
				}
				
				// This is checked after the offset has advanced. Because the advance is by 0, the
				// last entry is processed once and the loop then stops.
				if (ld_next == 0)
				{
					finished = true;
				}
			}
			return numRegions;
		}
		catch(Exception e)
		{	
		}
		
		return numRegions;
	}
	
	/**
	 * Works in two passes. The first pass counts the ranges from header fields and a counting-only
	 * loader walk. The second pass fills them in this order: data, vmm intervals, segments, stack,
	 * loader entries. The array is sized from the counts, so the array is trimmed when fewer
	 * entries are filled in than were counted.
	 */
	private void fillMemoryRanges()
	{
		/*
		 * 
		 * Add the regions of the data segment of the core
		 * This should be typically where the heap is stored
		 */
		if (header.c_data != 0)
		{	
			numberOfMemoryRanges++;
		}
		
		/*
		 * Stack information
		 */
		if (header.c_stack != 0)
		{	
			numberOfMemoryRanges++;
		}
		
		/*
		 * AIX vmm interval tree information.
		 */
		numberOfMemoryRanges += header.c_vmregions;
		
		/*
		 * AIX segment region
		 * Should contain information of other mmapped regions
		 */
		numberOfMemoryRanges += header.c_segs;

		/*
		 * take note of which ranges contain loader information and 
		 * specify the size of the memoryRanges Array.
		 */
		numberOfMemoryRanges += fillLoaderRegions(null, 0);
		
		// Segments with file offset 0 are counted but never stored, so this array can have
		// trailing null slots. For example, with c_data, c_stack, 3 vmregions, 4 segs (1 with
		// offset 0) and 2 loader entries, the array gets 11 slots but only 10 are filled.
		MemoryRange[] tempRanges = new MemoryRange[numberOfMemoryRanges]; 
		
		/*
		 * Where are we in the various arrays in use.
		 * ie which offset should we continue writing in
		 */
		int ongoingRangeCount = 0;
			
		/*
		 * 
		 * Add the regions of the data segment of the core
		 * This should be typically where the heap is stored
		 */
		if (header.c_data != 0)
		{	
			tempRanges[ongoingRangeCount] = new MemoryRange(header.c_dataorg, header.c_data, header.c_datasize, "User data");
			ongoingRangeCount++;
		}
		
		/*
		 * AIX region information also needs to be added
		 */
		try
		{
			/*
			 * vmm intervals
			 */
			seek(header.c_vmm);
			
			// Each vmm interval entry is three 8-byte fields (address, size, file offset), 24
			// bytes in total, and is read the same way in both 32-bit and 64-bit cores.
			for(int i=0; i < header.c_vmregions; i++)
			{		
				long address = readLong();
				long size = readLong();
				long offset = readLong();
				
				// MemoryRange takes the virtual address, then the file offset, then the size.
				tempRanges[ongoingRangeCount] = new MemoryRange(address, offset, size, "anonymously mapped area");
				ongoingRangeCount++;
			}
					
			/*
			 * segment regions
			 */
			seek(header.c_segregion);
				
			// Each segment entry is 32 bytes: three 8-byte fields, a flags int, and 4 bytes of
			// padding. The padding must be read so the next entry starts in the right place.
			for(int i=0; i < header.c_segs; i++)
			{		
				long address = readLong();
				long size = readLong();
				long offset = readLong();
				int segflags = readInt();
				//padding
				readInt();
				
				StringBuffer description = new StringBuffer();
					
				if (0 != 0) description.append("SEG_AVAIL");
				
				//segment shared
				if ((segflags & (1 << 0)) != 0) description.append("SEG_SHARED");
				
				//segment mapped
				if ((segflags & (1 << 1)) != 0) description.append("SEG_MAPPED");

				if ((segflags & (1 << 2)) != 0) description.append("SEG_MRDWR");

				if ((segflags & (1 << 3)) != 0) description.append("SEG_DEFER");
				
				//segment is MMAPPED
				if ((segflags & (1 << 4)) != 0) description.append("SEG_MMAP");
				
				if ((segflags & (1 << 5)) != 0) description.append("SEG_WORKING");
				
				if ((segflags & (1 << 6)) != 0) description.append("SEG_RMMAP");
				
				//other user
				if ((segflags & (1 << 7)) != 0) description.append("SEG_OTHER");
				
				//ext share memory
				if ((segflags & (1 << 8)) != 0) description.append("SEG_EXTSHM");
				
				//text
				if ((segflags & (1 << 9)) != 0) description.append("SEG_TEXT ");
				
			
				// A zero offset means the segment's contents were not written to the core. It is
				// skipped, which is why the count can exceed the filled slots.
				if (0 != offset)
				{
					tempRanges[ongoingRangeCount] = new MemoryRange(address, offset, size, "anonymously mapped area");
					ongoingRangeCount++;
				}
				
				
			}
				
				
		}
		catch(IOException e)
		{				
		}

		
		/*
		 * Stack information
		 */
		if (header.c_stack != 0)
		{
			// The stack is described by its origin address, its file offset c_stack, and its size
			// c_size.
			tempRanges[ongoingRangeCount] = new MemoryRange(header.c_stackorg, header.c_stack, header.c_size, "Stack");
			ongoingRangeCount++;
		}

		// This second walk must find the same number of entries as the counting walk, or the
		// writes would overrun the array.
		ongoingRangeCount += fillLoaderRegions(tempRanges, ongoingRangeCount);
				
		/*
		 * numberofMemoryRanges and ongoingRangeCount should now match, but if they don't then we 
		 * should trim the array down so that it is full with data. 
		 */
		if (ongoingRangeCount < numberOfMemoryRanges)
		{
			memoryRanges = new MemoryRange[ongoingRangeCount];
			
			for (int i = 0; i < ongoingRangeCount; i++)
			{	
				memoryRanges[i] = tempRanges[i];
			}	
		}
		else
		{
			memoryRanges = tempRanges;
		}
	}
	
	@Override
	protected MemoryRange[] getRawMemoryRanges()
	{
		return memoryRanges;
	}
	
		
	public static void main(String[] args)
	{
		
	}
	
		/**
		 * This is the fixed core header, read field by field from a start offset. The read order
		 * and widths must match the file layout exactly, including the reserved and padding
		 * fields. With full analysis, the faulting thread context and the Userx that directly
		 * follow the header are also read.
		 */
		static class CoreHeader {
			// General Values ...
			
			// values for flags
			static final long FULL_CORE =	1;		// full core dump
			static final long CORE_VERSION_1 =	2;		// core version 1 (uses c_version)
			static final long MSTS_VALID =	4;		// u.msts holds MST state
									// (available with MST support only)
			static final long CORE_BIGDATA =	8;		// unlimited data size core
			static final long UBLOCK_VALID =	16;		// u.blk ublock has proper data
			static final long USTACK_VALID =	32;		// user stack is in core
			static final long LE_VALID =	64;		// little-endian byte order
			static final long CORE_TRUNC =	128; 		// core file is truncated!
			
			// Power 
			static final int POWER_RS1 =	0x0001;  	// original rios
			static final int POWER_RSC =	0x0002;  	// rios chip
			static final int POWER_RS2 =	0x0004;  	// rios core
			static final int POWER_601 =	0x0008;  	// power pc 601
			static final int POWER_603 =	0x0020;  	// power pc 603
			static final int POWER_604 =	0x0010;  	// power pc 604
			static final int POWER_620 =	0x0040;  	// power pc 620
			static final int POWER_630 =	0x0080;  	// power pc 630
			static final int POWER_A35 =	0x0100;  	// PowerPC 615
			static final int POWER_RS64II =	0x0200; 	// IStar - dual issue version of rios grande
			static final int POWER_RS64III =0x0400; 	// SStar - quad-issue out-of-order
			static final int POWER_4 = 	0x0800; 	// Power4
			static final int POWER_MPC7450 = 0x1000; 	// Motorola MPC7450 (32-bit)
				
			public byte c_signo;			// signal causing dump
			public byte c_flag;			// flags
			public short c_entries;			// number of tables of contents entries
			public int c_version;			// version
			public long c_fdsinfox; 		// fdsinfox offset
			public long c_loader; 			// loader info offset
			public long c_lsize;			// loader info size
			public int c_n_thr;			// number of threads dumped
			public int c_reserved0;		// stuff to achieve 8-byte alignment
			public long c_thr;			// threads information offset
			public long c_segs;			// mmap segments
			public long c_segregion;		// segment region offset
			public long c_stack;			// user stack offset
			public long c_stackorg;			// stack vaddress
			public long c_size; 			// size of user stack
			public long c_data;			// user data (pseudo u-area) offset
			public long c_dataorg;			// data segment vaddress
			public long c_datasize; 		// user data size
			public long c_sdorg;			// shared data segment vaddress
			public long c_sdsize;			// shared data segment size
			public long c_vmregions;		// number of vmm regions
			public long c_vmm;			// offset to vmm information
			public int c_impl;			// processor implementation
			public int c_pad;			// alignment
			public long  c_cprs;			// compression algorithm name
			public long[] c_reserved = new long[7];		// reserved for future use
		
			public Thrdctx c_flt;
			public Userx c_u;
			
			/**
			 * This field is never assigned. The constructor builds a local vector with the same
			 * name.
			 */
			Vector threadVector;
			
			/**
			 * Seeks to c_thr, where the records for the other threads start. At present no records
			 * are read.
			 */
			void getThreadData(DumpFile dump, Vector threadVector) throws IOException
			{
				/*
				 * other threads are not read yet
				 */
				dump.seek(c_thr);
				
				for(int i = 0; i < c_n_thr; i++)
				{
				}
			}
			
			public CoreHeader(DumpFile dump, long start, boolean fullAnalysis)
			{
				try
				{
					dump.seek(start);
					c_signo = dump.readByte();
					c_flag = dump.readByte();
					
					// The truncation warning is printed only during full analysis, so the quick
					// dumpStat probe stays silent.
					if (((c_flag & CORE_TRUNC) != 0) && fullAnalysis)
					{
						System.out.println("Core file is truncated\n***This dump will NOT be adequate for problem determination.***");
					}
					
					c_entries = dump.readShort();
					c_version =  dump.readInt();
					c_fdsinfox = dump.readLong();
					c_loader = dump.readLong();
					c_lsize = dump.readLong();
					c_n_thr = dump.readInt();
					c_reserved0 = dump.readInt();
					c_thr = dump.readLong();
					c_segs = dump.readLong();
					c_segregion = dump.readLong();
					c_stack = dump.readLong();
					c_stackorg = dump.readLong();
					c_size = dump.readLong();
					c_data = dump.readLong();
					c_dataorg = dump.readLong();
					c_datasize = dump.readLong();
					c_sdorg = dump.readLong();
					c_sdsize = dump.readLong();
					c_vmregions = dump.readLong();
					c_vmm = dump.readLong();
					c_impl = dump.readInt();
					c_pad = dump.readInt();
					c_cprs = dump.readLong();
					
					
					// Seven reserved longs complete the fixed header. Full analysis then reads on
					// from the current file position.
					for(int i = 0; i < c_reserved.length; i++)
					{
						c_reserved[i] = dump.readLong();
					}
					
					if (fullAnalysis)
					{
						// Thrdctx reads from the current position through selfref, so it depends
						// on reading exactly where the header ended.
						c_flt = new Thrdctx(dump, dump.getFilePointer());
						c_u = new Userx(dump, dump.getFilePointer());
						
						// This local vector holds c_flt as the first thread, and would hold any
						// other threads read by getThreadData.
						Vector threadVector = new Vector();
						
						threadVector.add(c_flt);
						
						if(c_n_thr > 0)
						{
							getThreadData(dump, threadVector);
						}
						
						
						
					}	
				}
				catch (IOException e)
				{
				}	
			}		
		}
	
		/**
		 * This is the thread context of the faulting thread. Its layout differs by bitness: the
		 * 64-bit form reads most fields as 8 bytes, and the 32-bit form reads most as 4 bytes.
		 * Register values go into gpr (32 entries), fpr (32 entries) and the specials map, keyed
		 * by register name.
		 */
		static class Thrdctx
		{
		// threadinfo
				long ti_tid;      // unique thread id
				long ti_pid;      // pid of process which contains this thread
				long ti_pri;      // scheduling priority of the thread
				long ti_policy;   // scheduling policy of the thread
				long ti_state;    // thread state

				// thread modes  
				long ti_flag;

				long ti_scount;   // suspension count.
				long ti_wtype;    // wait type
				long ti_wchan;			  // wake/wait channel value 
				long ti_cpu;			  // accumulated cpu time  
				long ti_cpuid;			  // current or last processor to run this thread  
				long ti_affinity;		  // active affinities  

				// Signal data 
				long ti_sigmask_loset;		  // signal mask  
				long ti_sigmask_hiset;			// signal mask  

				long ti_sig_loset;			// pending signal 
				long ti_sig_hiset;			// pending signal 

				
				long ti_sigmask64[] = new long[4];	// signal mask of waited-on signals
				long ti_sig64[] = new long[4];		// pending signals
				
				long ti_code;			// 4 optional codeword for signal traps
				long ti_scp;			// scp (sigcontext *) for user-defined handler
				long ti_cursig;			// who was posted
				byte[] ti_pad = new byte[7];			// align to 4-byte boundary 

				long ti_oldmask_loset;			// previous signal mask (if ti_cursig set)
				long ti_oldmask_hiset;			// previous signal mask (if ti_cursig set)
				long ti_oldmask64[] = new long[4];	// previous signal mask (if ti_cursig set) 

				long ti_stkb;			// base of stack - copy of u.u_stack
				long ti_ucontext;		// ucontext 
				long ti_sigsp;			// previous value of u.dmascb_sigsp 
				long ti_sigssz;			// previous value of u.u_dmascb_sigssz
				long ti_userdata;		// user area for libpthreads 
				long ti_errnopp;		// errno value for libpthreads 
				long ti_ustk;			// stack of uthread, if c&o 
				long ti_ticks;			// clock tics for fixed-point scheduler 
				long ti_dispct;			// times dispatched for fixed point scheduler 
				long ti_fpuct;			// fpu context adjustment return count 
				long ti_watch;			// watch structure pointer
				long ti_resvd[] = new long[7];
				
				long prev;
				long kjmpbuf;	// kernel jump buffer
				long stackfix;
								
				long intpri;	// interrupt priority for stack fix code
				long backt;

				byte[] rsvd = new byte[2];

				long curid;       // tid of currently dispatched thread
				long excp_type;

				// 32-bit context.  Must be aligned on 8 byte boundary!
				
				Vector gpr = new Vector(NGPRS);
				HashMap specials = new HashMap();
				
				long mq;	
				long tid;

				long fpscr;
				long fpeu;
				long fpinfo;
				byte[] pad = new byte[2];
				
				long except[] = new long[5];
				byte[] pad1 = new byte[4];

				long o_iar;
				long o_toc;
				long o_arg1;
				long excbranch;
				
				long fpscrx;
				long o_vaddr;
				
				long cachealign[] = new long[7];

				long alloc;

				long srval[] = new long[16];

				//floating point registers
				Vector fpr = new Vector(NFPRS);


				
				/*
					U Area
				 */
				long ti_ru_utime_sec;		// user time, in seconds since start of epoch
				long ti_ru_utime_usec;		// user time, in microseconds
				long ti_ru_stime_sec;		// system time, in seconds	
				long ti_ru_stime_usec;		// system time, in microseconds
				long ti_ru_maxrss;			// max resident set size, in pages
				long ti_ru_ixrss;			// integral resident shared memory size
				long ti_ru_idrss;			// integral resident unshared datasize
				long ti_ru_isrss;			// integral resident unshared stack size
				long ti_ru_minflt;			// page faults not requiring physical I/O 
				long ti_ru_majflt;			// page faults requiring physical I/O 
				long ti_ru_nswap;			// times swapped out
				long ti_ru_inblock;			// block input operations
				long ti_ru_oublock;			// block output operations
				long ti_ru_msgsnd;			// messages sent over ipc
				long ti_ru_msgrcv;			// messages received over ipc 
				long ti_ru_nsignals;		// signals received
				long ti_ru_nvcsw;			// voluntary context switches
				long ti_ru_nivcsw;			// involuntary context switches

				long ti_64bit_resvd[] = new long[8];

				public Thrdctx(DumpFile dump, long start)
				{
					try
					{
						// The dump and start arguments are not used. Reading continues at the
						// current position of selfref, which must be the one that was just
						// positioned by CoreHeader.
						if (selfref.bIs32Bit)
						{
							populate32BitThread();
						}
						else
						{
							populate64BitThread();
						}
					}
					catch (IOException e)
					{
					}	
				}
				
				/**
				 * The read order here follows the 64-bit layout. Because everything is read
				 * sequentially, inserting or dropping a read shifts every later field.
				 */
				private void populate64BitThread() throws IOException
				{
					ti_tid = selfref.readLong();
					ti_pid = selfref.readLong();
					ti_pri = selfref.readLong();
					ti_policy = selfref.readLong();
					ti_state = selfref.readLong();
					ti_flag = selfref.readLong();
					ti_scount = selfref.readLong();
					ti_wtype = selfref.readLong();
					ti_cpu = selfref.readLong();
					// In this layout, cpuid and affinity are 4-byte values followed by an 8-byte
					// skip, before the wait channel.
					ti_cpuid = selfref.readInt();
					ti_affinity = selfref.readInt();
					selfref.readLong();
					ti_wchan = selfref.readLong();
					
					for (int i = 0; i < ti_sigmask64.length; i++)
					{
						ti_sigmask64[i] = selfref.readLong();
					}
					
					for (int i = 0; i < ti_sig64.length; i++)
					{
						ti_sig64[i] = selfref.readLong();
					}
					
					ti_code = selfref.readLong();
					ti_scp = selfref.readLong();
					ti_cursig = selfref.readByte();
					// This fills the 7-byte pad so that the next field starts on its boundary.
					selfref.read(ti_pad);
					
					for (int i = 0; i < ti_oldmask64.length; i++)
					{
						ti_oldmask64[i] = selfref.readLong();
					}
					
					ti_stkb = selfref.readLong();
					ti_ucontext = selfref.readLong();
					ti_sigsp = selfref.readLong();
					ti_sigssz = selfref.readLong();
					ti_userdata = selfref.readLong();
					ti_errnopp = selfref.readLong();
					ti_ustk = selfref.readLong();
					
					ti_ticks = selfref.readLong();
					ti_dispct = selfref.readLong();
					ti_fpuct = selfref.readLong();
					ti_watch = selfref.readLong();
					
					ti_ru_utime_sec = selfref.readLong();
					ti_ru_utime_usec = selfref.readLong();
					// Each time value is followed by an 8-byte skip in this layout.
					selfref.readLong();
					ti_ru_stime_sec = selfref.readLong();
					ti_ru_stime_usec = selfref.readLong();
					selfref.readLong();
					ti_ru_maxrss = selfref.readLong();
					ti_ru_ixrss = selfref.readLong();		
					ti_ru_idrss = selfref.readLong();			
					ti_ru_isrss = selfref.readLong();			
					ti_ru_minflt = selfref.readLong();		
					ti_ru_majflt = selfref.readLong();			
					ti_ru_nswap = selfref.readLong();		
					ti_ru_inblock = selfref.readLong();		
					ti_ru_oublock = selfref.readLong();			
					ti_ru_msgsnd = selfref.readLong();			
					ti_ru_msgrcv = selfref.readLong();			
					ti_ru_nsignals = selfref.readLong();		
					ti_ru_nvcsw = selfref.readLong();			
					ti_ru_nivcsw = selfref.readLong();
					
					for (int i = 0; i < ti_64bit_resvd.length; i++)
					{
						ti_64bit_resvd[i] = selfref.readLong();
					}
					
					for(int i=0; i < NGPRS; i++)
					{	
						gpr.add(new Long(selfref.readLong()));
					}						
					
					
					// In the 64-bit layout, msr comes before iar. In the 32-bit layout the order
					// is iar, then msr.
					specials.put("msr", new Long(selfref.readLong()));
					specials.put("iar", new Long(selfref.readLong()));
					specials.put("lr", new Long(selfref.readLong()));
					specials.put("ctr", new Long(selfref.readLong()));
					specials.put("cr", new Long(selfref.readLong()));
					specials.put("xer", new Long(selfref.readLong()));
					
					fpscr = selfref.readLong();
					fpscrx = selfref.readLong();
					// Only except[1] is filled in 64-bit mode.
					except[1] = selfref.readLong();
					//float regs cached here
					for(int i=0; i < NFPRS; i++)
					{	
						fpr.add(new Long(selfref.readLong()));
					}				
							
					// These are four single bytes: fpeu, fpinfo and two skipped bytes. They are
					// followed by the exception type.
					fpeu = selfref.readByte();
					fpinfo = selfref.readByte();
					selfref.readByte();
					selfref.readByte();
					excp_type = selfref.readLong();
					
				}
				
				/**
				 * In this layout, most fields are 4 bytes and are widened into the shared long
				 * fields. The wait channel, signal code and stack pointers are still 8 bytes. tid
				 * is first copied from ti_tid and later overwritten by the value in the context
				 * area.
				 */
				private void populate32BitThread() throws IOException
				{
					
					ti_tid = selfref.readInt();
					tid = ti_tid;
					ti_pid = selfref.readInt();
					ti_pri = selfref.readInt();
					ti_policy = selfref.readInt();
					ti_state = selfref.readInt();
					ti_flag = selfref.readInt();
					ti_scount = selfref.readInt();
					ti_wtype = selfref.readInt();
					ti_wchan = selfref.readLong();
					ti_cpu = selfref.readInt();
					ti_cpuid = selfref.readShort();
					ti_affinity = selfref.readShort();
					ti_sigmask_loset = selfref.readInt();
					ti_sigmask_hiset = selfref.readInt();
					ti_sig_loset = selfref.readInt();
					ti_sig_hiset = selfref.readInt();
					ti_code = selfref.readLong();
					ti_scp = selfref.readLong();
					ti_cursig = selfref.readByte();
					selfref.read(ti_pad);
					ti_oldmask_loset = selfref.readInt();
					ti_oldmask_hiset = selfref.readInt();
					ti_stkb = selfref.readLong();
					ti_ucontext = selfref.readLong();
					ti_sigsp = selfref.readLong();
					ti_sigssz = selfref.readLong();
					ti_userdata = selfref.readLong();
					ti_errnopp = selfref.readLong();
					ti_ustk = selfref.readLong();
					ti_ticks = selfref.readInt();
					ti_dispct = selfref.readInt();
					ti_fpuct = selfref.readInt();
					ti_watch = selfref.readInt();
					for (int i=0; i<ti_resvd.length; i++)
					{
						ti_resvd[i] = selfref.readInt();
					}
					//padding
					selfref.readInt();
					prev = selfref.readInt();
					kjmpbuf = selfref.readInt();
					stackfix = selfref.readInt();
					intpri = selfref.readByte();
					backt = selfref.readByte();
					selfref.read(rsvd);
					curid = selfref.readInt();
					excp_type = selfref.readInt();
					
					/*
					 * special registers
					 */
					
					specials.put("iar", new Long(selfref.readInt()));
					specials.put("msr", new Long(selfref.readInt()));
					specials.put("cr", new Long(selfref.readInt()));
					specials.put("lr", new Long(selfref.readInt()));
					specials.put("ctr", new Long(selfref.readInt()));
					specials.put("xer", new Long(selfref.readInt()));
					
					mq = selfref.readInt();
					tid = selfref.readInt();
					fpscr = selfref.readInt();
					fpeu = selfref.readByte();
					fpinfo = selfref.readByte();
					selfref.read(pad);
					
					for(int i=0; i < except.length; i++)
					{	
						except[i] = selfref.readInt();
					}				
					
					selfref.read(pad1);
					o_iar = selfref.readInt();
					o_toc = selfref.readInt();
					o_arg1 = selfref.readInt();
					excbranch = selfref.readInt();
					fpscrx = selfref.readInt();
					o_vaddr = selfref.readInt();
					
					for(int i=0; i < cachealign.length; i++)
					{	
						cachealign[i] = selfref.readInt();
					}				
					
					alloc = selfref.readInt();
					
					for(int i=0; i < srval.length; i++)
					{	
						srval[i] = selfref.readInt();
					}	
					
					/*
					 * general purpose registers
					 */
					for(int i=0; i < NGPRS; i++)
					{	
						gpr.add(new Long(selfref.readInt()));
					}						
					//float regs cached here
					for(int i=0; i < NFPRS; i++)
					{	
						// Floating point registers are 8 bytes even in a 32-bit core.
						fpr.add(new Long(selfref.readLong()));
					}		
					
				}
				
		}
		
		/**
		 * This holds process information from the user area. Its layout also differs by bitness;
		 * for example, the 64-bit form skips a 1024-byte block after pi_stime. The constructor
		 * reads nothing, so every field stays 0 unless a populate method is called.
		 */
		static class Userx
		{
		// procinfo	
			private static final int S64BIT = 0x001;

			// vital struct details
			long pi_pid;   
			long pi_ppid;		// pid of parent process    
			long pi_sid;		// session id 
			long pi_pgrp;		// process group id  
			long pi_uid;		// user id   
			long pi_suid;		// set userid 

			long pi_ttyp;		// controlling TTY   
			
			long pi_ttyd;   	// tty device number   
			long pi_ttympx; 	// tty multiplexing 
			long pi_nice;		// nice for scheduling

			long pi_state;		// process status   
			
			long pi_flags;   	// proc flags    ( 32 bit)
			
			long pi_flags2;
			
			long pi_thcount;		//  thread count

			long pi_cpu;
			long pi_pri;		// scheduler priority

			// Process Accounting variables 

			long pi_adspace;	// address space ( pointer for 32-bit kernel )
			long pi_majflt;		
			long pi_minflt;		
			long pi_repage;		
			long pi_size;		
			long pi_r1;		
			long pi_utime;		
			long pi_r2;			// (reserved for accounting stuff)

			long pi_stime; 		

			// configuration related process data: 

			long cr_ref;		// Rereference count  
			

			long cr_ruid;		// real user id   
			long cr_uid;		// effective user id
			long cr_suid;		// saved set user id 
			long cr_luid;		// login user id
			long cr_acctid;			// accounting id.

			long cr_gid;		// effective group id 
			long cr_rgid;		// real group id     
			long cr_sgid;		// saved set group id 

			long cr_ngrps;			// Initial number of groups in aixcred_t
			long cr_caps;			// reserved for capabilities

			
			long un_groups[] = new long[32];		// groups	
			long cr_mpriv[] = new long[2];  // maximum privilege set 
			long cr_ipriv[] = new long[2];  // inheritable privilege set 
			long cr_epriv[] = new long[2];  // effective privilege set 
			long cr_bpriv[] = new long[2];  // bounding privilege set
			
			long cr_pag;
			
			long pi_ru_utime_sec;
			long pi_ru_utime_usec;
			long pi_ru_stime_sec;
			long pi_ru_stime_usec;
			long pi_ru_maxrss;
			long pi_ru_ixrss;
			long pi_ru_idrss;
			long pi_ru_isrss;
			long pi_ru_minflt;
			long pi_ru_majflt;
			long pi_ru_nswap;
			long pi_ru_inblock;
			long pi_ru_oublock;
			long pi_ru_msgsnd;
			long pi_ru_msgrcv;
			long pi_ru_nsignals;
			long pi_ru_nvcsw;
			long pi_ru_nivcsw;
			
			long pi_cru_utime_sec;
			long pi_cru_utime_usec;
			long pi_cru_stime_sec;
			long pi_cru_stime_usec;
			long pi_cru_maxrss;
			long pi_cru_ixrss;
			long pi_cru_idrss;
			long pi_cru_isrss;
			long pi_cru_minflt;
			long pi_cru_majflt;
			long pi_cru_nswap;
			long pi_cru_inblock;
			long pi_cru_oublock;
			long pi_cru_msgsnd;
			long pi_cru_msgrcv;
			long pi_cru_nsignals;
			long pi_cru_nvcsw;
			long pi_cru_nivcsw;
			
			long pi_ioch;		// i/o chars transfered
			long pi_irss;		// internal resource sets 

			long pi_start;		/* time proc created */
			long rlim_cur[] = new long[RLIM_NLIMITS];		// setr_rlim_cur
			long rlim_max[] = new long[RLIM_NLIMITS];		// setr_rlim_max

			// information about process environment and location
			long pi_cmask;		// file create mask   

			long pi_cdir;		// inode of cwd  
			long pi_rdir;		// inode of root dir 
			
			long pi_maxofile;	// NOFILE    
			byte pi_comm[] = new byte[MAXCOMLEN + 1];	// program name 
			byte[] pi_pad = new byte[7]; // pad to a longword boundary
			long pi_drss;		// inter memory 
			long pi_trss;		// text space  

			long pi_dvm; 		// virtual mem for data 
			long pi_prm;		// virtual mem for text 

			long pi_tsize;		
			long pi_dsize;		// sbrk input for data 	
			long pi_sdsize; 	// stack 

			long pi_signal[] = new long[NSIG];
			long pi_sigflags[] = new long[NSIG];

			/* extended signal data */ 
			
			long pi_signal64[] = new long[NSIG64];
			long pi_sigflags64[] = new long[NSIG64];
			long pi_ss64[] = new long[4];		// signal stack
			
			long pi_sig_loset;
			long pi_sig_highset;
			long pi_resvd[] = new long[8];		// reserved
			long pi_chk_utime;
			long pi_chk_stime;

			public Userx(DumpFile dump, long start)
			{
			}
			
			private void populate32Bit() throws IOException
			{
				pi_pid = selfref.readInt();
				pi_ppid = selfref.readInt();
				pi_sid = selfref.readInt();
				pi_pgrp = selfref.readInt();
				pi_uid = selfref.readInt();
				pi_suid = selfref.readInt();
				pi_ttyp = selfref.readInt();
				pi_ttyd = selfref.readInt();
				pi_ttympx = selfref.readInt();
				pi_nice = selfref.readInt();
				pi_state = selfref.readInt();
				pi_flags = selfref.readInt();
				pi_flags2 = selfref.readInt();
				pi_thcount = selfref.readInt();
				pi_cpu = selfref.readInt();
				pi_pri = selfref.readInt();
				pi_adspace = selfref.readInt();
				selfref.readInt();
				pi_majflt = selfref.readLong();
				pi_minflt = selfref.readLong();
				pi_repage = selfref.readLong();
				pi_size = selfref.readLong();
				pi_r1 = selfref.readInt();
				pi_utime = selfref.readInt(); 
				pi_r2 = selfref.readInt();
				pi_stime = selfref.readInt();
				cr_ref = selfref.readInt();
				cr_ruid = selfref.readInt();
				cr_uid = selfref.readInt();
				cr_suid = selfref.readInt();
				cr_luid = selfref.readInt();
				cr_acctid = selfref.readInt();
				cr_gid = selfref.readInt();
				cr_rgid = selfref.readInt();
				cr_sgid = selfref.readInt();
				// The group count and capability fields are 2-byte values, and the credential
				// arrays follow them directly.
				cr_ngrps = selfref.readShort();
				cr_caps = selfref.readShort();
				
				for(int i = 0; i < un_groups.length; i++)
				{
					un_groups[i] = selfref.readInt();
				}
				
				for(int i = 0; i < cr_mpriv.length; i++)
				{
					cr_mpriv[i] = selfref.readInt();
				}
				
				for(int i = 0; i < cr_ipriv.length; i++)
				{
					cr_ipriv[i] = selfref.readInt();
				}
				
				for(int i = 0; i < cr_epriv.length; i++)
				{
					cr_epriv[i] = selfref.readInt();
				}
				
				for(int i = 0; i < cr_bpriv.length; i++)
				{
					cr_bpriv[i] = selfref.readInt();
				}
				
				cr_pag = selfref.readInt();
				
				selfref.readInt();
				
				pi_ru_utime_sec = selfref.readInt(); 
				pi_ru_utime_usec = selfref.readInt();
				pi_ru_stime_sec = selfref.readInt();
				pi_ru_stime_usec = selfref.readInt();
				pi_ru_maxrss = selfref.readLong();
				pi_ru_ixrss = selfref.readLong();
				pi_ru_isrss = selfref.readLong();
				pi_ru_minflt = selfref.readLong();
				pi_ru_majflt = selfref.readLong();
				pi_ru_nswap = selfref.readLong();
				pi_ru_inblock = selfref.readLong();
				pi_ru_oublock = selfref.readLong();
				pi_ru_msgsnd = selfref.readLong();
				pi_ru_msgrcv = selfref.readLong();
				pi_ru_nsignals = selfref.readLong();
				pi_ru_nvcsw = selfref.readLong();
				pi_ru_nivcsw = selfref.readLong();
				pi_cru_utime_sec = selfref.readInt();
				pi_cru_utime_usec = selfref.readInt();
				pi_cru_stime_sec = selfref.readInt();
				pi_cru_stime_usec = selfref.readInt();
				pi_cru_maxrss = selfref.readLong();
				pi_cru_ixrss = selfref.readLong();
				pi_cru_idrss = selfref.readLong();
				pi_cru_isrss = selfref.readLong();
				pi_cru_minflt = selfref.readLong();
				pi_cru_majflt = selfref.readLong();
				pi_cru_nswap = selfref.readLong();
				pi_cru_inblock = selfref.readLong();
				pi_cru_oublock = selfref.readLong();
				pi_cru_msgsnd = selfref.readLong();
				pi_cru_msgrcv = selfref.readLong();
				pi_cru_nsignals = selfref.readLong();
				pi_cru_nvcsw = selfref.readLong();
				pi_cru_nivcsw = selfref.readLong();
				
				pi_ioch = selfref.readLong();
				pi_irss = selfref.readLong();
				
				pi_start = selfref.readLong(); 
				// The resource limits alternate current and maximum for each of the 8 limits, so
				// the two arrays are filled in the same pass.
				for(int i = 0; i < RLIM_NLIMITS; i++)
				{
					rlim_cur[i] = selfref.readLong();
					rlim_max[i] = selfref.readLong();
				}
				
				pi_cmask = selfref.readShort(); 

				// These two bytes are padding after the 2-byte mask.
				selfref.readByte();
				selfref.readByte();
				
				pi_cdir = selfref.readInt();
				pi_rdir = selfref.readInt();
				pi_maxofile = selfref.readInt();

				selfref.read(pi_comm);
				selfref.read(pi_pad);
				
				pi_drss = selfref.readLong();
				pi_trss = selfref.readLong();
				pi_dvm = selfref.readLong();
				pi_prm = selfref.readLong();
				pi_tsize = selfref.readLong();
				pi_dsize = selfref.readLong();
				pi_sdsize = selfref.readLong();
				
				for(int i = 0; i < NSIG; i++)
				{
					pi_signal[i] = selfref.readLong();
				}
				
				// In this layout, each signal flag is a single byte.
				for(int i = 0; i < NSIG; i++)
				{
					pi_sigflags[i] = selfref.readByte();
				}
				
				pi_sig_loset = selfref.readInt();
				pi_sig_highset = selfref.readInt();
				
				// These 72 bytes are skipped without being kept, before the reserved ints.
				byte skipByt[] = new byte[72];
				
				selfref.read(skipByt);
				
				for (int i = 0; i < pi_resvd.length; i++)
				{
					pi_resvd[i] = selfref.readInt();
				}
			}
			
			void populate64Bit() throws IOException
			{
				pi_pid = selfref.readLong();
				pi_ppid = selfref.readLong();
				pi_sid = selfref.readLong();
				pi_pgrp = selfref.readLong();
				pi_uid = selfref.readLong();
				pi_suid = selfref.readLong();
				pi_ttyp = selfref.readLong();
				
				selfref.readLong();
				
				pi_ttyd = selfref.readLong();
				pi_ttympx = selfref.readLong();
				pi_nice = selfref.readLong();
				pi_state = selfref.readLong();
				pi_flags = selfref.readLong();
				pi_flags2 = selfref.readLong();
				pi_thcount = selfref.readLong();
				pi_cpu = selfref.readLong();
				pi_pri = selfref.readLong();
				pi_maxofile = selfref.readLong();
				pi_cdir = selfref.readLong();
				pi_rdir = selfref.readLong();
				pi_cmask = selfref.readShort();

				// This 2-byte padding after pi_cmask comes before the program name.
				selfref.readShort();
				
				selfref.read(pi_comm);
				
				pi_adspace = selfref.readLong();
				pi_majflt = selfref.readLong();
				pi_minflt = selfref.readLong();
				pi_repage = selfref.readLong();
				pi_size = selfref.readLong();
				pi_utime = selfref.readLong();
				pi_stime = selfref.readLong();
				
				byte skipBytes[] = new byte[1024];
				
				selfref.read(skipBytes);
				
				pi_ru_utime_sec = selfref.readLong();
				pi_ru_utime_usec = selfref.readLong();
				
				selfref.readLong();
				
				pi_ru_stime_sec = selfref.readLong();
				pi_ru_stime_usec = selfref.readLong();
				
				selfref.readLong();
				
				pi_ru_maxrss = selfref.readLong();
				pi_ru_ixrss = selfref.readLong();
				pi_ru_idrss = selfref.readLong();
				pi_ru_isrss = selfref.readLong();
				pi_ru_minflt = selfref.readLong();
				pi_ru_majflt = selfref.readLong();
				pi_ru_nswap = selfref.readLong();
				pi_ru_inblock = selfref.readLong();
				pi_ru_oublock = selfref.readLong();
				pi_ru_msgsnd = selfref.readLong();
				pi_ru_msgrcv = selfref.readLong();
				pi_ru_nsignals = selfref.readLong();
				pi_ru_nvcsw = selfref.readLong();
				pi_ru_nivcsw = selfref.readLong();
				
				pi_cru_utime_sec = selfref.readLong();
				pi_cru_utime_usec = selfref.readLong();
				
				selfref.readLong();
				
				pi_cru_stime_sec = selfref.readLong();
				pi_cru_stime_usec = selfref.readLong();
				
				selfref.readLong();
				
				pi_cru_maxrss = selfref.readLong();
				pi_cru_ixrss = selfref.readLong();
				pi_cru_idrss = selfref.readLong();
				pi_cru_isrss = selfref.readLong();
				pi_cru_minflt = selfref.readLong();
				pi_cru_majflt = selfref.readLong();
				pi_cru_nswap = selfref.readLong();
				pi_cru_inblock = selfref.readLong();
				pi_cru_oublock = selfref.readLong();
				pi_cru_msgsnd = selfref.readLong();
				pi_cru_msgrcv = selfref.readLong();
				pi_cru_nsignals = selfref.readLong();
				pi_cru_nvcsw = selfref.readLong();
				pi_cru_nivcsw = selfref.readLong();
				
				pi_ioch = selfref.readLong();
				pi_irss = selfref.readLong();
				
				pi_start = selfref.readLong();
				
				for(int i = 0; i < RLIM_NLIMITS; i++)
				{
					rlim_cur[i] = selfref.readLong();
					rlim_max[i] = selfref.readLong();
				}
				
				pi_drss = selfref.readLong();
				pi_trss = selfref.readLong();
				pi_dvm = selfref.readLong();
				pi_prm = selfref.readLong();
				pi_tsize = selfref.readLong();
				pi_dsize = selfref.readLong();
				pi_sdsize = selfref.readLong();
				
				// The 64-bit layout carries the extended tables of NSIG64 (256) entries instead of
				// the NSIG tables.
				for(int i = 0; i < NSIG64; i++)
				{
					pi_signal64[i] = selfref.readLong();
				}
				
				for(int i = 0; i < NSIG64; i++)
				{
					pi_sigflags64[i] = selfref.readLong();
				}
				
				for(int i = 0; i < 4; i++)
				{
					pi_ss64[i] = selfref.readLong();
				}
				
				byte skipBs[] = new byte[72];
				
				selfref.read(skipBs);
				
				pi_chk_utime = selfref.readLong();
				pi_chk_stime = selfref.readLong();
				pi_resvd[4] = selfref.readLong();
			}

			
		}
	
	/*
	 * Module information read from a loader entry
	 */

	class AIXLdInfo
	{
		long core_offset;
		long textorg;
		long textsize;
		long dataorg;
		long datasize;
		String filename;
		
		
		public AIXLdInfo(long offset, long orgtxt, long sizetext, long orgdata, long sizedata, String name)
		{	
			core_offset = offset;
			textorg = orgtxt;
			textsize = sizetext;
			dataorg = orgdata;
			datasize = sizedata;
			filename = name;
		}
	}
}
