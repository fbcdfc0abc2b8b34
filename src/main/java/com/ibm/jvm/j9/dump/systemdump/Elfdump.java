package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class Elfdump extends Dump {

	private static boolean verbose = false;

	private int wordLength;
	private int machine;

	private long version, entry, dllLoadPoint, programHeaderOffset;
	private long sectionHeaderOffset, flags, elfHeaderSize;
	private long programHeaderEntrySize, numProgramHeaders;
	private long sectionHeaderEntrySize, numSectionHeaders;
	private long stringTable;
	private Map pHMap;
	private Vector pT_Dynamic_Entries = new Vector();
	private Vector shVector = new Vector();

	PrPsInfo proc;
	private static Vector debugFiles;
	private Vector stringTableEntries = new Vector();

	private boolean isExec = false;
	private boolean isDll = false;

	SectionHeaderElement symTableEl, symTableStringsEl;

	static final int NT_PRSTATUS = 1;
	static final int NT_PRFPREG = 2;
	static final int NT_PRPSINFO = 3;
	static final int NT_TASKSTRUCT = 4;
	static final int NT_PRXFPREG = 0x46e62b7f;

    static final int EI_NIDENT = 16;
    static final int ELFCLASS32 = 1;
    static final int ELFCLASS64 = 2;
    static final int ELFDATA2LSB = 1;
    static final int ELFDATA2MSB = 2;

	static final int ARCH_SPARC = 2;
	static final int ARCH_IA32 = 3;
	static final int ARCH_IA64 = 50;
	static final int ARCH_PPC32 = 20;
	static final int ARCH_PPC64 = 21;
	static final int ARCH_S390 = 22;
	static final int ARCH_AMD64 = 0x3E;

	static final long DT_NULL = 0x00;
	static final long DT_DEBUG = 0x15;

	private static String [] archStrings = new String[100];

	static {
		archStrings[ARCH_SPARC] = "Sun Sparc";
		archStrings[ARCH_IA32] = "IA/32";
		archStrings[ARCH_IA64] = "IA/64";
		archStrings[ARCH_PPC32] = "PPC/32";
		archStrings[ARCH_PPC64] = "PPC/64";
		archStrings[ARCH_S390] = "s390";
		archStrings[ARCH_AMD64] = "AMD64";
	}

    public Elfdump(String filename) throws FileNotFoundException {
        this(filename,false,false, 0);
    }

	public Elfdump(String filename, boolean executable, boolean dll, long dllLoadAddress) throws FileNotFoundException {
		super(new FlatDumpFile(filename));
		dumpName = getDumpName();

		setExec(executable);
		setDll(dll);
		dllLoadPoint = dllLoadAddress;

		addressSpaces = new J9AddressSpace[1];
		addressSpaces[0] = new J9AddressSpace("ELFAS", this, 0);
		proc = new PrPsInfo("temp");

		setSystemType(TYPE_LINUX);
		byte []signature = new byte[EI_NIDENT];

		try {
			read(signature);
			String s = new String(signature);
			s = s.toUpperCase();
			if (-1 != s.indexOf("ELF")) {
				if (verbose) {
					System.err.println("It is an elf core file or executable ");
				}
			} else {
                throw new Exception("ELF signature not found in dump file.");
			}

		    // Bytes 4 and 5 of the 16-byte identification give the class and the data encoding.
		    // Both must be set before any multi-byte field is read.
		    byte[] eiClassData = new byte[] { signature[4], signature[5]};
		    setArchitecture(eiClassData);

			// Reading continues right after the identification: object type, then machine, then
			// the class-specific header.
			int objecttype = readHalf();

			if ( verbose ) {
				System.out.println("Object Type = " + objecttype);
			}

			machine = readHalf();

			switch (machine) {
				case ARCH_S390:
					{
						int halfWordLength = wordLength / 2;
						break;
					}

				default:
			}

			if (is32bit()) {
				read32bitHeader();
			} else {
				read64bitHeader();
			}

			if (isExec || isDll) {

				readStringTable();

				// All section headers are loaded before any symbols are built, because
				// createSymbols resolves each table's sh_link as an index into shVector.
				for (int i=0; i < numSectionHeaders; i++) {
					seek(sectionHeaderOffset + ((i)*sectionHeaderEntrySize));
					SectionHeaderElement sHElement = SectionHeaderElement.readSectionHeaderElement(this,is32bit());
					shVector.add(sHElement);
				}

				for (int i =0; i < numSectionHeaders ; i++) {
					SectionHeaderElement sHElement = (SectionHeaderElement) shVector.get(i);

					/* 2 = SHT_SYMTAB, 11 = SHT_DYNSYM */
					if ( 2L == sHElement.sh_type || 11L == sHElement.sh_type ) {
						createSymbols(sHElement);
					}
				}
			}

			// Keyed by virtual address. Segments with a memory size of 0 are left out, and a later
			// header with the same address replaces the earlier one.
			pHMap = new HashMap((int)numProgramHeaders);
			for (int i=0; i < numProgramHeaders; i++) {
				seek(programHeaderOffset + (i)*programHeaderEntrySize);
				ProgramHeaderElement pHElement = ProgramHeaderElement.readProgramHeaderElement(this,is32bit());
				if ( 0 != pHElement.memsize ) {
					pHMap.put( new Long(pHElement.virtaddr), pHElement);
				}

				if ( verbose ) {
					System.err.println(pHElement.toString());
				}
			}

			// Headers are re-read from the file because pHMap omits zero-size headers and keeps
			// only one header per address.
			for (int i=0; i < numProgramHeaders; i++) {
				seek(programHeaderOffset + (i)*programHeaderEntrySize);
				ProgramHeaderElement pHElement = ProgramHeaderElement.readProgramHeaderElement(this,is32bit());

				/* 2 = PT_DYNAMIC */
				if ( 2L == pHElement.type ) {
					if (pT_Dynamic_Entries == null) {
						pT_Dynamic_Entries = new Vector();
					}
					pT_Dynamic_Entries.add(pHElement);
				}

				/* 4 = PT_NOTE */
				if ( 4L == pHElement.type ) {
					readNote(pHElement);
				}

				if ( verbose ) {
					System.err.println(pHElement.toString());
				}
			}

			// Re-keying into a TreeMap orders the segments by ascending Long key, so addresses
			// with the top bit set sort first; getRawMemoryRanges returns them in this order.
			pHMap = new TreeMap(pHMap);
			// Must follow the note pass: it reads the first process of the address space, which
			// only exists once readNote has added a process information note. A core drops the
			// files cached for an earlier core, so its own are looked for.
			if (!isExec && !isDll) {
				debugFiles = null;
			}
			debugFiles = findDebugFiles(null,this, true);

			if (verbose) {
				ProgramHeaderElement[] allpH = (ProgramHeaderElement[])pHMap.values().toArray(new ProgramHeaderElement[0]);

				long totalMemSize = 0;
				for (int i=0; i < numProgramHeaders; i++) {
					totalMemSize += allpH[i].memsize;
					switch ((int)allpH[i].type) {
						case 4: /* PT_NOTE */
							if (verbose) {
								System.err.println("It's a NOTE entry");
							}
							break;
						case 2: /* PT_DYNAMIC */
							if (verbose) {
								System.err.println("It's a DYNAMIC entry");
							}
							break;
						case 1: /* PT_LOAD */
							if (allpH[i].filesize != 0 && verbose) {
								System.err.println("Its a LOAD entry thats dumped memory 0x"+ Long.toHexString(allpH[i].virtaddr) + "for " + Long.toHexString( allpH[i].memsize) + " bytes. Offset in dump file is 0x" + Long.toHexString (allpH[i].offset));
							}
						default:
					}
				}
				if (verbose) {
					System.out.println("Total Memory Size =" + totalMemSize);
				}
			}

		} catch (Exception e) {
			// Any failure, including a missing signature, is only reported; the object keeps
			// whatever was read so far.
			System.err.println("Exception reading dump file");
		}
	}

	/**
	 * Address and offset fields are 4 bytes here and 8 in read64bitHeader. Version and flags are 4
	 * bytes, and the remaining fields 2 bytes, in both.
	 */
	private void read32bitHeader() throws IOException {
		version = readUnsignInt();
		entry = readUnsignInt();
		programHeaderOffset = readUnsignInt();
		sectionHeaderOffset = readUnsignInt();
		flags = readUnsignInt();
		elfHeaderSize = readHalf();
		programHeaderEntrySize = readHalf();
		numProgramHeaders = readHalf();
		sectionHeaderEntrySize = readHalf();
		numSectionHeaders = readHalf();
		stringTable = readHalf();
		if (verbose) {
			System.out.println("32bit");
			System.out.println("version ="+ version);
			System.out.println("entry =" + entry);
			System.out.println("programHeaderOffset =" + programHeaderOffset);
			System.out.println("sectionHeaderOffset =" + sectionHeaderOffset);
		}
	}

	private void read64bitHeader() throws IOException {
		version = readUnsignInt();
		entry = readUnsignLong();
		programHeaderOffset = readUnsignLong();
		sectionHeaderOffset = readUnsignLong();
		flags = readUnsignInt();
		elfHeaderSize = readHalf();
		programHeaderEntrySize = readHalf();
		numProgramHeaders = readHalf();
		sectionHeaderEntrySize = readHalf();
		numSectionHeaders = readHalf();
		stringTable = readHalf();
		if (verbose) {
			System.out.println("64bit");
			System.out.println("version ="+ version);
			System.out.println("entry =" + entry);
			System.out.println("programHeaderOffset =" + programHeaderOffset);
			System.out.println("sectionHeaderOffset =" + sectionHeaderOffset);
		}
	}


	/***
	 * Checks whether the file exists, is readable and is an ELF dump.
	 * @param fileName The dump name.
	 * @return bit flags: 1 if the file exists, 2 if it is readable, 4 if it is a supported dump.
	 */
    public static int dumpStat(String fileName)
    {
        // Bit flags: an existing, readable ELF file gives 1|2|4 = 7, and an existing file that
        // cannot be opened gives 1.
        int returnVal = 0;

        if ( (new File(fileName)).exists() ) {
            returnVal |= FILE_EXISTS;

        FlatDumpFile file = null;
        try {
            file = new FlatDumpFile(fileName);
        } catch (FileNotFoundException e) {
            return returnVal;
        }
            returnVal |= FILE_READABLE;

        byte []signature = new byte[EI_NIDENT];
        try {
            file.seek(0);
            file.read(signature);
            String s = new String(signature);
            s = s.toUpperCase();

            if (-1 != s.indexOf("ELF")) {
                if (verbose) {
                    System.err.println("isSupportedDump: it's an elf core file");
                }
                returnVal |= DUMP_SUPPORTED;
            }
        } catch (IOException e) {
        }
        finally {
            try {
                file.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
    }
        return returnVal;
    }

	/***
	 * A test to see if is this is a supported dump.
	 * @param fileName The dump name.
	 * @return true if it is a supported dump otherwise false.
	 */
	public static boolean isSupportedDump(String fileName) {

        FlatDumpFile file = null;
        try {
            file = new FlatDumpFile(fileName);
        } catch (FileNotFoundException e) {
            return false;
        }
        byte []signature = new byte[EI_NIDENT];
        try {
            file.seek(0);
            file.read(signature);
            String s = new String(signature);
            s = s.toUpperCase();

            if (-1 != s.indexOf("ELF")) {
                if (verbose) {
                    System.err.println("isSupportedDump: it's an elf core file");
                }
                return true;
            }
        } catch (IOException e) {
        }
        finally {
            try {
                file.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
    return false;
	}

    /***
     * Sets the instance variables to indicate the bitness/endianess.
     * @param archFlags the class and data bytes of the ELF identification.
     * @throws IOException if a wrong bitsize/endianess was detected.
     */
    private void setArchitecture(byte[] archFlags)  throws IOException {
        // first test for bitness
        switch(archFlags[0]) {
            case ELFCLASS32:
                set32Bit(true);
                break;
            case ELFCLASS64:
                set32Bit(false);
                break;
            default:
              throw new IOException(
                "Unexpected bitness flag detected in core file.");
        }
        // next check endianess
        switch(archFlags[1]) {
            case ELFDATA2LSB:
                setLittleEndian(true);
                break;
            case ELFDATA2MSB:
                setLittleEndian(false);
                break;
            default:
              throw new IOException(
                "Unexpected endianess flag detected in core file.");
        }

		if ( verbose ) {
			if ( is32bit() )
				System.err.println("Its a 32-bit dump");
			else
				System.err.println("Its a 64-bit dump");

			if ( bIsLittleEndian )
				System.err.println("Its a little endian dump");
			else
				System.err.println("Its a big endian dump");
		}
    }

	/**
     * Gets an array of MemoryRange objects holding all information about the
     * memory-content stored within this dump. This array is gathered from the
     * program header section within the dump.
     * @return array of MemoryRange objects
     * @see MemoryRange
     */
    @Override
    protected MemoryRange [] getRawMemoryRanges() {
        MemoryRange[] result = new MemoryRange[pHMap.size()];
		Iterator iter = pHMap.values().iterator();
        int i=0;
        while (iter.hasNext()) {
            ProgramHeaderElement element = (ProgramHeaderElement)iter.next();
            result[i] = element.getRange();
            i++;
        }
		return result;
    }

	/**
	 * Each byte is masked to 0..255 and combined in a long, so the result is 0 to 0xFFFFFFFF. For
	 * example, little-endian bytes 78 56 34 12 give 0x12345678.
	 */
	public long readUnsignInt() throws IOException {
		long[] ia = new long[4];
		for (int i=0; i<ia.length; i++) {

			ia[i] = readUnsignedByte();
			ia[i] &= (0xFF);
		}
		if (isLittleEndian())
			return ia[0]+(ia[1]<<8)+(ia[2]<<16)+(ia[3]<<24);
		else
			return ia[3]+(ia[2]<<8)+(ia[1]<<16)+(ia[0]<<24);

	}

	/**
	 * Result is 0 to 65535. For example, big-endian bytes 01 02 give 258.
	 */
	public int readHalf() throws IOException {
		int[] ia = new int[2];

		for (int i=0; i<ia.length; i++) {
			ia[i] = readUnsignedByte();
			ia[i] &= (0xFF);
		}

		if (isLittleEndian())
			return ia[0]+(ia[1]<<8);
		else
			return ia[1]+(ia[0]<<8);
	}
	/**
	 * A value with the top bit set comes back negative as a Java long.
	 */
	public long readUnsignLong() throws IOException {

		long[] ia = new long[8];

		for (int i=0; i<ia.length; i++) {
			ia[i] = readUnsignedByte();
			ia[i] &= (0xFF);
		}

		if (isLittleEndian())
			return ia[0]+(ia[1]<<8)+(ia[2]<<16)+(ia[3]<<24)+(ia[4]<<32)+(ia[5]<<40)+(ia[6]<<48)+(ia[7]<<56);
		else
			return ia[7]+(ia[6]<<8)+(ia[5]<<16)+(ia[4]<<24)+(ia[3]<<32)+(ia[2]<<40)+(ia[1]<<48)+(ia[0]<<56);
	}
    /** (non-javadoc)
     * @see com.ibm.jvm.j9.dump.systemdump.Dump#toString()
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(super.toString());

        result.append("\n\tSystem subtype : ");
        // Codes outside 0..99, or without an entry, print as "null".
        result.append(machine >= 0 && machine < archStrings.length ? archStrings[machine] : null);
        result.append('\n');
        return result.toString();
    }

    private void readNote (ProgramHeaderElement noteElement) {

        PrPsInfo process = null;
        long nextNote = noteElement.offset;
		/* name length, data size, note type */
		int [] notes = new int[6];

        while( nextNote < (noteElement.offset + noteElement.filesize) ) {
			long thisNote = nextNote;

			try {
				seek(nextNote);
				notes[0] = readIntEx();
				notes[1] = readIntEx();
				notes[2] = readIntEx();
				// Negative sizes end the walk rather than seeking backwards or allocating a
				// negative array.
				if (notes[0] < 0 || notes[1] < 0) {
					break;
				}
				// The name is padded to a multiple of 4 bytes. For example, a name size of 5 skips
				// 8 bytes.
				readString((notes[0] + 3) & ~3);
				// The descriptor starts right after the name, and the next note starts after the
				// descriptor padded to a multiple of 4. For example, a note at 0x200 with its
				// 12-byte header, an 8-byte name and size 0x56E puts the next note at 0x784.
				nextNote = getFilePointer() + ((notes[1] + 3) & ~3);

                switch (notes[2]) {
                    case NT_PRSTATUS:
						// Thread status is only collected for core files. Threads go to the
						// placeholder proc until the process information note takes them over.
						if (! isDll && ! isExec) {
							proc.addThread(new prStatus());
						}
                        break;
                    case NT_PRPSINFO:
                        // The end offset is computed before the body is consumed, so it marks the
                        // end of the descriptor, which PrPsInfo reads backwards from.
                        process = new PrPsInfo(proc, getFilePointer() + notes[1]);
                        addressSpaces[0].addProcess(process);
						break;
                }
			} catch (IOException e) {
				// A header cut short by the end of the file leaves nextNote where it was, so the
				// walk ends rather than reading the same note again.
				if (nextNote == thisNote) {
					break;
				}
			}
		}
    }

    /**
	* Read a word from the current position.
	*
    * @return the value read
    */
   long readWord() throws IOException {
   	    // 4 bytes in 32-bit dumps, 8 in 64-bit.
   	    long retLong = 0;
        if (bIs32Bit) {
			retLong = readIntEx();
		} else {
			retLong = readLongEx();
		}
		return retLong;
    }

    /**
    * Read a string of len.
    *
    * @return the String value
    */
   String readString(int len) throws IOException {
	   	byte []b = new byte[len];
        read(b);
        return new String(b);
    }

    class prStatus extends GenericThread {
		prStatus() throws IOException
		{
			super("threadId", 0, 0, 0);
			long signo = readIntEx();
			long code = readIntEx();
			long errno = readIntEx();
			long cursig = readHalf();
			long pad = readHalf();

			// Signal sets are 4 bytes in 32-bit dumps and 8 bytes in 64-bit dumps.
			if (bIs32Bit) {
				long sigpend = readIntEx();
				long sighold = readIntEx();
			} else {
				readLongEx();
				readLongEx();
			}

			long pid = readIntEx();
			// The pid is the thread's id, in the form J9JVMConsole.getKnownThread looks up.
			threadId = "0x" + Long.toHexString(pid);
			J9JVMConsole.addThread(this);
			long ppid = readIntEx();
			long pgrp = readIntEx();
			long sid = readIntEx();

			// The four time pairs follow the same 4 or 8 byte rule.
			if (bIs32Bit) {
				long utimeSec = readIntEx();
				long utimeUsec = readIntEx();
				long stimeSec = readIntEx();
				long stimeUsec = readIntEx();
				long cutimeSec = readIntEx();
				long cutimeUsec = readIntEx();
				long cstimeSec = readIntEx();
				long cstimeUsec = readIntEx();
			} else {
				readLongEx();
				readLongEx();
				readLongEx();
				readLongEx();
				readLongEx();
				readLongEx();
				readLongEx();
				readLongEx();
			}

			// Any machine not listed, including AMD64, is read with the IA32 layout.
			switch (machine) {
				case ARCH_IA64:
					readRegistersIA64();
					break;
				default:
					readRegistersIA32();
					break;
				case ARCH_S390:
					readRegistersS390();
					break;
				case ARCH_PPC32:
				case ARCH_PPC64:
					readRegistersPPC();
					break;
			}

			// The stack is taken to be the memory range containing the stack pointer. If no range
			// contains it, stack size and start are left untouched.
			if (this.context != null) {
				long spValue = this.context.getSp();
				int mrId = Elfdump.this.findWhichMemoryRange(spValue);

				if (-1 != mrId) {
					this.stacksize = (int)Elfdump.this.getMemoryRanges()[mrId].getSize();
					this.stackstart = Elfdump.this.getMemoryRanges()[mrId].getVaddr();
				}
				Elfdump.this.analyseStack(this);
			}
		}

		void readRegistersIA32() throws IOException {

			int ebx = readIntEx();
			int ecx = readIntEx();
			int edx = readIntEx();
			int esi = readIntEx();
			int edi = readIntEx();
			int ebp = readIntEx();
			long eax = readIntEx();
			int ds = readIntEx();
			int es = readIntEx();
			int fs = readIntEx();
			int gs = readIntEx();
			/* skip the word between gs and eip */
			readIntEx();
			int eip = readIntEx();
			int cs = readIntEx();
			int efl = readIntEx();
			int esp = readIntEx();
			int ss = readIntEx();

			addRegister(new Register("ebx", 32, ebx));
			addRegister(new Register("ecx", 32, ecx));
			addRegister(new Register("edx", 32, edx));
			addRegister(new Register("esi", 32, esi));
			addRegister(new Register("edi", 32, edi));
			addRegister(new Register("ebp", 32, ebp));
			addRegister(new Register("eax", 32, eax));
			addRegister(new Register("ds", 32, ds));
			addRegister(new Register("es", 32, es));
			addRegister(new Register("fs", 32, fs));
			addRegister(new Register("gs", 32, gs));
			addRegister(new Register("cs", 32, cs));
			addRegister(new Register("efl", 32, efl));
			addRegister(new Register("esp", 32, esp));
			addRegister(new Register("eip", 32, eip));
			addRegister(new Register("ss", 32, ss));

			this.context = new NativeThreadContext(32,0,eip,0,esp,ebp);
		}

		void readRegistersIA64() throws IOException {

					/* first skip the 32 general registers */

					long nat, pr, ip, cfm, psr, rsc, bsp, bspstore, rnat, ccv, unat, fpsr, pfs, lc, ec;

					for (int i=0; i<32;i++) {
						readLongEx();
					}

					nat=readLongEx();
					pr=readLongEx();

					for (int i=40; i<48;i++) {
						readLongEx();
					}

					ip=readLongEx();
					cfm = readLongEx();
					psr = readLongEx();
					rsc = readLongEx();
					bsp = readLongEx();
					bspstore = readLongEx();
					rnat = readLongEx();
					ccv = readLongEx();
					unat = readLongEx();
					fpsr = readLongEx();
					pfs = readLongEx();
					lc = readLongEx();
					ec = readLongEx();

					// The skipped fields bring the block to 1024 bytes: 32 + 2 + 8 + 13 = 55
					// eight-byte words make 440 bytes, plus 584.
					byte[] buffer = new byte[584];

					/* Skip over other fields */
					readBuffer(buffer);

					addRegister(new Register("nat", 64, nat));
					addRegister(new Register("pr", 64, pr));
					addRegister(new Register("ip", 64, ip));
					addRegister(new Register("cfm", 64, cfm));
					addRegister(new Register("psr", 64, psr));
					addRegister(new Register("rsc", 64, rsc));
					addRegister(new Register("bsp", 64, bsp));
					addRegister(new Register("bspstore", 64, bspstore));
					addRegister(new Register("rnat", 64, rnat));
					addRegister(new Register("ccv", 64, ccv));
					addRegister(new Register("unat", 64, unat));
					addRegister(new Register("fpsr", 64, fpsr));
					addRegister(new Register("pfs", 64, pfs));
					addRegister(new Register("lc", 64, lc));
					addRegister(new Register("ec", 64, ec));

					// With no context, the status constructor skips stack analysis for IA64
					// threads.
					this.context = null;
		}

		void readRegistersPPC() throws IOException {

			long []gpr = new long[32];

					// 32 general registers, then 16 further words, each 4 or 8 bytes by bitness.
					for (int i=0; i<32; i++) {
						gpr[i]=(readPtr());
					}

					long nip = readPtr();
					long msr = readPtr();
					long origgpr3 = readPtr();
					long ctr = readPtr();
					long link = readPtr();
					long xer = readPtr();
					long ccr = readPtr();
					long mq = readPtr();
					long trap = readPtr();
					long dar = readPtr();
					long dsisr = readPtr();
					long result = readPtr();
					long q1 = readPtr();
					long q2 = readPtr();
					long q3 = readPtr();
					long q4 = readPtr();

					int ptrSize = 64;
					if (bIs32Bit)
						ptrSize = 32;

					for (int i=0; i<32; i++) {
						addRegister(new Register("gpr" + i, ptrSize, gpr[i]));
					}

					addRegister(new Register("nip", ptrSize, nip));
					addRegister(new Register("msr", ptrSize, msr));
					addRegister(new Register("origgpr3", ptrSize, origgpr3));
					addRegister(new Register("ctr", ptrSize, ctr));
					addRegister(new Register("link", ptrSize, link));
					addRegister(new Register("xer", ptrSize, xer));
					addRegister(new Register("ccr", ptrSize, ccr));
					addRegister(new Register("mq", ptrSize, mq));
					addRegister(new Register("trap", ptrSize, trap));
					addRegister(new Register("dar", ptrSize, dar));
					addRegister(new Register("dsisr", ptrSize, dsisr));
					addRegister(new Register("result", ptrSize, result));
					addRegister(new Register("q1", ptrSize, q1));
					addRegister(new Register("q2", ptrSize, q2));
					addRegister(new Register("q3", ptrSize, q3));
					addRegister(new Register("q4", ptrSize, q4));

					/* Use gpr1 as stack pointer and gpr15 as base pointer */
					this.context = new NativeThreadContext(ptrSize,0,nip,link,gpr[1],gpr[15]);
		}

		    void readRegistersS390() throws IOException {

		    	long []gpr = new long[16];
		    	long []acr = new long[16];

					long mask = readPtr();
					long addr = readPtr();

					for (int i=0; i<16; i++) {
						gpr[i]=(readPtr());
					}
					for (int i=0; i<16; i++) {
						// Access registers are read a word at a time: 4 bytes in 32-bit dumps, 8
						// in 64-bit.
						acr[i]=(readWord());
					}

					long origgpr2 = readPtr();
					long trap = readWord();

					int ptrSize = 64;
					long old_ilc = 0;
					// Only 32-bit dumps carry the extra old_ilc word after trap.
					if (bIs32Bit) {
						ptrSize = 32;
						old_ilc = readWord();
					}

					for (int i=0; i<16; i++) {
						addRegister(new Register("gpr" + i, ptrSize, gpr[i]));
					}
					for (int i=0; i<16; i++) {
						addRegister(new Register("acr" + i, ptrSize, acr[i]));
					}

					addRegister(new Register("mask", ptrSize, mask));
					addRegister(new Register("addr", ptrSize, addr));
					addRegister(new Register("origgpr2", ptrSize, origgpr2));
					addRegister(new Register("trap", ptrSize, trap));
					if (bIs32Bit) {
						addRegister(new Register("old_ilc", ptrSize, old_ilc));
					}

					this.context = new NativeThreadContext(ptrSize,0,addr,0,gpr[15],0);
		    }
	}

    class PrPsInfo extends J9Process {
		long pid;
		long signalNumber;
		long thread;

		/**
		 * Creates a placeholder process that collects threads before the
		 * process information note has been read.
		 *
		 * @param processName the process name
		 */
		PrPsInfo(String processName) {
			super(processName, 0);
		}


		/**
		 * Reads the process information note at the current file position,
		 * taking over pid, signal and threads from the given process.
		 * @param process - the placeholder process, may be null.
		 * @param end - the file offset of the end of the note data.
		 * @throws IOException
		 */
		PrPsInfo(PrPsInfo process, long end) throws IOException {
			super("ELFProc", 0);

			// Placeholder state is taken over so threads from earlier status notes stay with this
			// process.
			if (null != process) {
				this.pid = process.pid;
				this.signalNumber = process.signalNumber;
				super.signalNumber = (int) process.signalNumber;
				this.SignalNumberAvailable = true;
				this.threads = process.threads;
			}

			// From here on the parameter refers to this new object, not the placeholder.
			process = this;

        	byte [] buffer;
            if (Elfdump.this.bIs32Bit) {
                buffer = new byte[4];
            } else {
                buffer = new byte[8];
            }

        	readBuffer(buffer);
        	long b0 = buffer[0];
        	long b1 = buffer[1];
        	long b2 = buffer[2];
        	long b3 = buffer[3];

            if (bIs32Bit) {
                long ignoredWord = readIntEx();
            } else {
                readLongEx();
            }

			long uid = readUid();
            long euid = readUid();

            long pid = readWord();

            String javaprocname = Long.toString(pid);
            setProcessName(javaprocname);

            long ppid = readWord();
            long pgrp = readWord();
			long sid = readWord();

			// The last 96 bytes of the descriptor hold the 16-byte command name followed by the
			// 80-byte command line.
			seek(end-96);

			command = readString(16).trim();
			commandLine = readString(80).trim();
			generateExecutable(command, commandLine);
		}

		/**
		 * Generate the executable
		 * @param command - the command name
		 * @param commandLine - The full command line including arguments etc
		 */
		void generateExecutable(String command, String commandLine) {
			this.command = command;
			this.commandLine = commandLine;
			// The executable is the first space-separated token; a command line with no tokens
			// leaves it unchanged.
			StringTokenizer t = new StringTokenizer(commandLine, " ");
			if (t.hasMoreTokens()) {
				this.executable = t.nextToken();
			}
		}
	}


	public long readUid() throws IOException
	{
		return readIntEx();
	}

	public int readBuffer(byte[] buffer) throws IOException
	{
		return read(buffer);
	}

	/***
	 * Locates the executable of the dumped process, reads its dynamic section and
	 * follows the DT_DEBUG link map in the core to collect the names of the loaded
	 * libraries, optionally registering them as modules of the process.
	 *
	 * @param execNameOverRide an executable path to try first, or null.
	 * @param core the core dump.
	 * @param createModules whether to register the found files as modules.
	 * @return the names of the executable and its libraries, or null on failure.
	 * @see MemoryRange
	*/
	public static Vector findDebugFiles(String execNameOverRide, Dump core, boolean createModules) {

		String dir = null;

		// Cached until the next core is read. debugFiles is set to an empty vector before any
		// work, so the Elfdump built below for the executable, whose constructor calls back into
		// this method, gets that vector at once instead of recursing. A later return of null also
		// leaves that vector cached.
		if ( debugFiles != null ) {
			return debugFiles;
		} else {
			debugFiles = new Vector();
		}

		Vector retFileNames = new Vector();
		String execFileName = null;

		// Uses the first process; its executable is the first token of the note's command line.
		J9Process proc = ((J9Process) core.addressSpaces[0].processes.get(0));

		String exec = proc.getExecutable();
		String command = proc.getCommand();

		Vector v = new Vector(); // All possible paths of the executable
		Vector modules = new Vector();

		if (File.separator.equals("\\")) {
			exec = DumpUtils.changeFileSeperator(exec, '\\');
		}

		if (null != execNameOverRide) {
				v.add(execNameOverRide);
		}

		if ((exec.startsWith("/")) || (exec.startsWith("\\"))) { /* /kernel/bin/ls */
			v.add(exec);
		}

		// Candidates are tried in order: the override, the path as given, the path without its
		// leading "./" or separator, that name in the dump's directory, then the command in that
		// directory. For example, "./java" with dump "/tmp/core" gives "./java", "java",
		// "/tmp/java", then "/tmp/" plus the command. Other paths add no candidates.
		if ((exec.startsWith("./")) || (exec.startsWith(".\\"))|| (exec.startsWith("/")) || (exec.startsWith("\\"))) { /* ./ls */
			v.add(exec);
			if ( (exec.startsWith("./")) || (exec.startsWith(".\\")) ) {
				exec = exec.substring(2);
			} else { /* / or \ */
					exec = exec.substring(1);
			}

			v.add(exec);

			String dumpName = core.getDumpName();

			int p = dumpName.lastIndexOf("\\");
			if ( -1 == p) {
				p = dumpName.lastIndexOf("/");
			}

			dir = dumpName.substring(0, p + 1);

			String exec1 = dir.concat(exec);
			v.add(exec1);

			exec1 = dir.concat(command);
			v.add(exec1);
		}

		boolean found = false;

		Iterator list = v.iterator();
		while ((!found) && (list.hasNext())) {
			execFileName = ((String) list.next()).trim();

			try {
				new RandomAccessFile(execFileName, "r").close();
				found = true;
				break;
			} catch (IOException e) {
				/* do nothing */
			}
		}
		if ((found) && (execFileName != null)) {

			Elfdump execRdr = null;
			try {
				execRdr = new Elfdump(execFileName,true, false, 0);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			Iterator it = execRdr.pT_Dynamic_Entries.iterator();
			retFileNames.add(execFileName);

			while (it.hasNext()) {
				ProgramHeaderElement pHE = (ProgramHeaderElement) it.next();
				long loadedPtr = pHE.virtaddr;

				int i = core.findWhichMemoryRange(loadedPtr);
				if (-1 != i) {
					if (createModules) {
						modules.add(new J9Module(execRdr.getDumpName(), loadedPtr, pHE.memsize));
					}
				} else {
					// A dynamic section whose address lies in no memory range of the core aborts
					// the whole search with null.
					return null;
				}

				core.seekToMemoryAddress(loadedPtr);

				try {
					// Dynamic entries are pointer-sized tag/value pairs, and the walk ends at a
					// DT_NULL tag.
					long tag = core.readPtr();

					while (tag != DT_NULL) {
						if (tag == DT_DEBUG) {
							long address = core.readPtr();
							core.seekToMemoryAddress(address);

							/* now go through the lib list getting names/offsets */
							core.readPtr();
							// The first word at the DT_DEBUG address is skipped; the second points
							// to the first link map node.
							long linkMapPtr = core.readPtr();

							long next = linkMapPtr;
							while (next != 0L) {				/* as long as there is still address values */
								core.seekToMemoryAddress(next);

								// Each node is read as four pointer-sized words: load address,
								// name pointer, an unused word, and next node. A next pointer of 0
								// ends the list.
								long loadAddress = core.readPtr();
								long namePtr = core.readPtr();
								core.readPtr();
								next = core.readPtr();

								// Nodes with load address 0 add no name and no module.
								if (0L != loadAddress) {
								    core.seekToMemoryAddress(namePtr);

								    String name = core.readString();
									retFileNames.add(name);

									if (createModules) {
										long size = -1;
										int memRangeId = core.findWhichMemoryRange(loadAddress);

										if (-1 != memRangeId) {
											MemoryRange mr = core.getMemoryRanges()[memRangeId];
											if (mr.getVaddr() == loadAddress) {
												//Only use the size if the memory range starts at the library address,
												//otherwise the size stays -1
												size = mr.getSize();
											}
										}
										modules.add(new J9Module(name,loadAddress,size));

										//get only the file name
										int lastSlashPosition = name.lastIndexOf("\\");
										if (-1 == lastSlashPosition) {
											lastSlashPosition = name.lastIndexOf("/");
										}
										// The library is looked for by its file name in the dump's
										// directory. For example, "/usr/lib/libc.so.6" with a dump
										// in "/tmp/" becomes "/tmp/libc.so.6".
										name = dir.concat(name.substring(lastSlashPosition + 1));

										try {
											// Built as a library at its load address so its symbol
											// values are shifted by loadAddress. The object itself is
											// not kept.
											new Elfdump(name,false, true, loadAddress);
										} catch (FileNotFoundException e) {
											/* do nothing */
										}
									}
								}
							}
							// Only the first DT_DEBUG entry is followed.
							tag = DT_NULL;
						} else {			/* skip to next tag */
							// Skip the value of a non-debug entry, then read the next tag.
							core.readPtr();
							tag = core.readPtr();
						}
					}
				} catch (Exception e) {
			    }
			}
		}

		// Modules are registered only after the walk, each with the total count and its index.
		for (int i=0; i<modules.size() ; i++) {
			J9Module j9m = (J9Module)modules.get(i);
			proc.addModule(modules.size(),i,j9m.getName(),j9m.getStartAddress(),j9m.getSize());
		}

		debugFiles = retFileNames;

		return retFileNames;
	}

	/**
	 * Read the string table
	 */
	private void readStringTable()
	{
		try {
			// stringTable is the section header index from the ELF header, so its header lies at
			// sectionHeaderOffset + index × entry size. For example, 0x2000 + 27 × 64 = 0x26C0 in
			// a 64-bit file.
			seek(sectionHeaderOffset + (stringTable * sectionHeaderEntrySize));
			SectionHeaderElement stSectionHeader = SectionHeaderElement.readSectionHeaderElement(this,is32bit());

			// On a zero offset, a non-positive size, or a region past the end of file,
			// stringTableEntries keeps its initial vector.
			if ( 0 != stSectionHeader.sh_off && 0 < stSectionHeader.sh_size
					&& isWithinFile(stSectionHeader.sh_off, stSectionHeader.sh_size) ) {
				seek(stSectionHeader.sh_off);
				byte[] stBytes = new byte[(int)stSectionHeader.sh_size];
				read(stBytes);
				stringTableEntries = convertByteArrayToStringTable(stBytes);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Checks that a region given by offset and size lies inside this file.
	 */
	private boolean isWithinFile(long offset, long size)
	{
		long fileLength = new File(this.dumpName).length();
		// Compares size with the remaining length instead of adding offset and size, which could
		// overflow. For example, a 1000-byte file with offset 900 and size 200 gives false.
		return offset >= 0 && size >= 0 && offset <= fileLength && size <= fileLength - offset;
	}

	/**
	 * @param isExec whether this file is an executable
	 */
	public void setExec(boolean isExec)
	{
		this.isExec = isExec;
	}

	/**
	 * Create the symbol list
	 */
	private void createSymbols(SectionHeaderElement symtabEl)
	{
		byte[] ba = null;

		String modname = this.dumpName;

		// The prefix is the file name after the last backslash or slash plus "::". For example,
		// "/lib/libc.so" gives "libc.so::". With no separator the full name is used without "::".
		int lastSlashPosition = this.dumpName.lastIndexOf("\\");
		if (-1 == lastSlashPosition) {
			lastSlashPosition = this.dumpName.lastIndexOf("/");
		}
		if ( -1 != lastSlashPosition ) {
			modname = this.dumpName.substring(lastSlashPosition + 1) + "::";
		}
		modname.concat("::");

		try {
			// sh_link names the section holding this table's symbol names. An index outside the
			// loaded headers drops the table.
			if (symtabEl.sh_link < 0 || symtabEl.sh_link >= shVector.size()) {
				return;
			}
			SectionHeaderElement stringTableEl = (SectionHeaderElement) shVector.get((int)symtabEl.sh_link);
			if (!isWithinFile(stringTableEl.sh_off, stringTableEl.sh_size)) {
				return;
			}
			seek(stringTableEl.sh_off);
			ba = new byte[(int)stringTableEl.sh_size];
			read(ba);
		} catch (IOException e) {
			return;
		}

		try {
			seek(symtabEl.sh_off);
			// 64-bit symbol entries are 24 bytes each, so a 480-byte table holds 20 entries;
			// 32-bit entries are 16 bytes.
			int count = (int)symtabEl.sh_size / 24;

			long st_name = 0, st_size = 0, st_value = 0;
			byte st_info = 0,st_other = 0;

			// 32-bit entries are name, value, size, info, other, section index. 64-bit entries put
			// info, other and section index before value and size.
			if (is32bit()) {
				count = (int)symtabEl.sh_size / 16;
				for ( int i = 0 ; i < count ; i++ ) {
					st_name = readUnsignInt();
					st_value = readUnsignInt();
					st_size = readUnsignInt();
					st_info = readByte();
					st_other = readByte();
					readShortEx();

					// st_info holds binding in the high four bits and type in the low four: 0x02
					// is a local function and 0x12 a global one. All other symbols are ignored.
					if (  st_info == 0x02 || st_info == 0x12 ) {
						String funcName = getStringFromByteArray( ba, (int) st_name);

						// Symbols with an unterminated name or a value of 0 are skipped.
						if (null != funcName && 0 != st_value) {
							// Library symbols are shifted by the load address passed to the
							// constructor.
							if ( isDll ) {
								st_value += dllLoadPoint;
							}
							new Symbol((modname + funcName), st_value, (int)st_size, 2, st_info);
						}
					}
				}
		    } else {
		    	for ( int i = 0 ; i < count ; i++ ) {
		    		st_name = readUnsignInt();
					st_info = readByte();
					st_other = readByte();
					readShortEx();
					st_value = readUnsignLong();
					st_size = readUnsignLong();

					if (  st_info == 0x02 || st_info == 0x12 ) {
						String funcName = getStringFromByteArray( ba, (int) st_name);

						if (null != funcName && 0 != st_value) {
							if ( isDll ) {
								st_value += dllLoadPoint;
							}
							new Symbol((modname + funcName), st_value, (int)st_size, 2, st_info);
						}
					}
		    	}
			}
		} catch (IOException e) {
		}
	}

	private Vector convertByteArrayToStringTable(byte []stBytes) {

		Vector v = new Vector();
		int l = 0;

		// Splits at each zero byte, and bytes after the last zero are dropped. For example,
		// ".text\0.data" gives only ".text".
		for (int i = 0; i < stBytes.length; i++) {
			if (stBytes[i] == '\0') {
				String s = new String(stBytes,l,i-l);
				l = i + 1;
				v.add(s);
			}
		}

		return v;
	}

	/**
	 * Help routine that finds the zero terminated string starting at offset.
	 *
	 * @param stBytes the string table bytes.
	 * @param offset the index into the string table.
	 * @return The string, or null if it is not terminated
	 */
	private String getStringFromByteArray(byte [] stBytes, int offset) {

		String retString = null;

		try {
			// An offset at or past the end returns null. A negative offset throws inside the try
			// and also returns null.
			for (int i = offset; i < stBytes.length; i++) {
				if (stBytes[i] == '\0') {
					retString = new String(stBytes,offset,i-offset);
					break;
				}
			}
		} catch (Exception e) {
		}

		return retString;
	}

	/**
	* @param isDll whether this file is a dll
	*/
	public void setDll(boolean isDll)
	{
		this.isDll = isDll;
	}
}
