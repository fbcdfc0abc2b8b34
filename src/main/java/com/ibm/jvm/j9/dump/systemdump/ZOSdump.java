package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.recordio.RecordFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ZOSdump extends Dump {

	static boolean bCompounded = true;
	static int ascbasxb = 0;	
	final static int DR1 = 0xC4D9F140; // the old format (EBCDIC for "DR1 ")
	final static int DR2 = 0xC4D9F240; // the new format (EBCDIC for "DR2 ")
	static boolean verbose = false;
	final static int HEADERSIZE = 64;
	final static int CHUNKSIZE = 4096;
	final static int BLOCKSIZE = HEADERSIZE + CHUNKSIZE;	
	static boolean oldFormat = false; // Set when the dump is in the old DR1 format
	static int levelCount = 0; // Recursion depth of getRawMemoryBytes
	static int savedAsid;
	private static long[] numberOfMemoryRanges;
	private static long numberOfAddressSpaces = 0;
	private Vector foundAsids = new Vector();
	private int[] asidArray;
	private static int currentAsidPosition = -1;
	private static int prevAsidPosition = -1;
	private static int asid01Position = -1;
	private HashMap addressSpaceModes = new HashMap(); // ASID -> 31 or 64
	private static long currentAddress;
	private static CompoundedMemoryRanges compoundedMemory;
	private static MemoryRange[][] memoryRanges;

	public ZOSdump(String filename) throws FileNotFoundException {
		super(getDumpSource(filename));

		bIsLittleEndian = false;
		setSystemType(TYPE_ZOS);

		try {

			long current_pos = 0;
			seek(current_pos);
			boolean bFinished = false;

			boolean bFirstAsid = true;
			AsidMemoryRanges ongoingAsid = null;
			int prevAsid = 0;

			if (bCompounded) {
				compoundedMemory = new CompoundedMemoryRanges();
			}

			while (!bFinished) {
				seek(current_pos);
				byte b[] = new byte[28];
				readFully(b);

				// The variables below don't need so many bits in reality but
				// the
				// high-order bit can get set by the masking
				// and this causes the value to be negative (it's a signed
				// calculation in Java if you've not worked this
				// out already).

				int sig = getInt(b, 0);

				// A block with an unknown signature is reported and skipped; the scan still moves
				// on by BLOCKSIZE.
				if (sig != DR1 && sig != DR2) {
					System.err
							.println("Unrecognised block type (0x" + Integer.toHexString(sig)
									+ ") at position 0x"
									+ Long.toHexString(getFilePointer()));
				} else {

					// In both formats the ASID is at position 3
					int asid = getInt(b, 3);
					
					int highAddress = 0;
					// DR2 records hold the address as two words (high, low) at word offsets 5 and
					// 6, while DR1 holds only a 32-bit word at offset 5. oldFormat is a static
					// field set by dumpStat, so dumpStat must run before this constructor for DR1
					// files to be parsed correctly.
					if (!oldFormat) {
						highAddress = getInt(b, 5);
					}
					int lowAddress = getInt(b, oldFormat ? 5 : 6);

					// Assuming Dump address is encoded as long, 0x0000 0001
					// 0x9F6C B3C8 e.g.
					// the top half will be usually 0 and this is unfortunate
					// because the bottom
					// word will be negative (i.e. high bit set).
					
					long address = highAddress;
					// The shift must come before adding the low word. The low word is added
					// unsigned, so a top bit set stays in the low half; for example, high 0 with
					// low 0x9F6CB3C8 gives 0x9F6CB3C8.
					address <<= 32;

					address += lowAddress & 0xFFFFFFFFL;

					if (verbose)
						System.err.println("Asid: 0x" + Integer.toHexString(asid)
								+ "   Address: 0x" + Long.toHexString(address)
								+ "   Offset: 0x" + Long.toHexString(current_pos));

					if (!bCompounded) {
						if (bFirstAsid) {
							++numberOfAddressSpaces;
							prevAsid = asid;
							bFirstAsid = false;
							ongoingAsid = new AsidMemoryRanges(asid);
							foundAsids.add(ongoingAsid);
						}

						// if asid has changed record this fact and add
						// asidMemoryRanges to
						// vector
						if (asid != prevAsid) {
							boolean bFound = false;

							for (int i = 0; !bFound && (i < foundAsids.size()); ++i) {
								int knownAsid = ((AsidMemoryRanges) foundAsids.get(i)).asid;
								if (knownAsid == asid) {
									bFound = true;
									ongoingAsid = (AsidMemoryRanges) foundAsids.get(i);
								}
							}
							if (!bFound) {
								++numberOfAddressSpaces;
								ongoingAsid = new AsidMemoryRanges(asid);
								foundAsids.add(ongoingAsid);
							}
							prevAsid = asid;
						}
					}
					// add range to this asid
					if (address > 0xFFFFFFFFL) {
						bIs32Bit = false;
						addressSpaceModes.put(new Integer(asid), new Integer(64));
					} else {
						// Don't change if already set
						if (!addressSpaceModes.containsKey(new Integer(asid))) {
							addressSpaceModes.put(new Integer(asid), new Integer(31));
						}
					}

					// Each range starts at the file offset of its header, not of its data; readers
					// add 64 bytes per chunk to skip headers.
					MemoryRange mr = new MemoryRange(address, current_pos, CHUNKSIZE, asid);
					if (bCompounded) {
						// In compounded mode, blocks with ASID 0 are not recorded.
						if (mr.getAsid() != 0) {
							compoundedMemory.addRange(mr);
						}
					} else {
						ongoingAsid.addRange(mr);
					}
				}
				// Records are fixed size: a 64-byte header followed by a 4096-byte chunk of
				// memory.
				current_pos += BLOCKSIZE;
				try {
					seek(current_pos);
				} catch (IOException e) {
					bFinished = true;
				}
			}

		} catch (EOFException e) {
			// End of the dump reached
		} catch (IOException ioe) {
			System.err.println("An unexpected IOException:" + ioe.toString());
		}

		// Allocate entire MemoryRange[][] and copy in contents, sort and
		// consolidate ranges.
		if (bCompounded) {
			consolidateMemoryCompounded();
		} else {
			consolidateMemory();
		}

		if (verbose) {
			// Dump all memory ranges to System.err
			for (int i = 0; i < memoryRanges.length; ++i) {
				if (!bCompounded) {
					System.err.println("\n Asid: 0x" + Integer.toHexString(asidArray[i]));
				}
				for (int j = 0; j < memoryRanges[i].length; ++j) {
					long v = memoryRanges[i][j].getVaddr();
					long s = memoryRanges[i][j].getSize();
					long o = memoryRanges[i][j].getFileoffset();
					System.err.println("  #" + j + "\tAddr: 0x" + Long.toHexString(v) + "   \tSize: 0x"
							+ Long.toHexString(s) + "   \tOffset: 0x" + Long.toHexString(o));
				}
			}

			// Report the address size of each address space found
			for (Iterator iter = addressSpaceModes.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				System.err.println("ASID = " + entry.getKey() + " address size = " + entry.getValue());
			}
		}

		// These DumpViewer specific variables
		addressSpaces = new J9AddressSpace[1];
		addressSpaces[0] = new J9AddressSpace("ZOSAS", this, 0);
		J9Process proc = new J9Process("ZOSProc", 0);
		addressSpaces[0].addProcess(proc);

	}

	/**
	 * An HFS path is tried first; a dataset is tried only on z/OS, and a failure there keeps the
	 * dataset error as the cause.
	 */
	private static DumpFile getDumpSource(String filename) throws FileNotFoundException {
		try {
			return new FlatDumpFile(filename);
		} catch (FileNotFoundException ex1) {
			if (runningOnZOS()) {
				try {
					return new DatasetDumpFile(filename);
				} catch (FileNotFoundException e2) {
					FileNotFoundException e = new FileNotFoundException(filename + " cannot be resolved as an HFS file or as a dataset");
					e.initCause(e2);
					throw e;
				}
			} else {
				throw ex1;
			}
		}
	}

	// Detects z/OS by checking whether the record I/O classes are available
	private static boolean runningOnZOS() {
		try {
			Class.forName("com.ibm.recordio.RandomAccessRecordFile");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	protected MemoryRange[] getRawMemoryRanges() {

		if (bCompounded) {
			return memoryRanges[0];
		}

		// In per-ASID mode nothing is returned until a current ASID position has been set.
		if (-1 == currentAsidPosition) { // Uninitialised
			return null;
		}

		// Only reached once a current ASID position has been set
		if (prevAsidPosition != currentAsidPosition) {
			prevAsidPosition = currentAsidPosition;
			refreshMemoryRanges();
		}

		return memoryRanges[currentAsidPosition];

	}

	@Override
	protected byte[] getRawMemoryBytes(long vaddr, int size) {

		// Address 0 is treated as unreadable and returns null without touching levelCount.
		if (vaddr == 0) {
			return null;
		}

		int whichRange;

		// levelCount is the recursion depth; every return path below must decrement it, or the
		// next top-level call would skip the ASID lookup.
		++levelCount;
		int piecesOf64 = 0;

		MemoryRange[] mr = getMemoryRanges();

		// Rather than calling findWhichMemoryRange each time (which is
		// pointless in most cases) record ASID if at top level, then loop
		// until and if fully satisfied
		if (levelCount == 1) {
			whichRange = findWhichMemoryRange(vaddr);
			if (whichRange != -1) {
				savedAsid = mr[whichRange].getAsid();
			}
		} else {
			whichRange = findWhichMemoryRange(vaddr, savedAsid);
		}

		if (-1 == whichRange) {
			--levelCount;
			// Return null in any case
			return null;
		}

		int asidPosition = currentAsidPosition;
		if (bCompounded) {
			asidPosition = 0;
		}
		long start = memoryRanges[asidPosition][whichRange].getVaddr();
		long offset_into_range = vaddr - start;

		long saved_offset_into_range = offset_into_range;

		// This absolutely HAS to be cast as an int
		piecesOf64 = (int) ((offset_into_range / CHUNKSIZE) + 1);

		if (piecesOf64 > 0) {
			offset_into_range += (HEADERSIZE * piecesOf64);
		}

		long mylen = size;

		byte[] b = null;

		// Calculate whether we go over any 64-byte headers ...
		int coverage = (((int) (offset_into_range + mylen - ((piecesOf64 - 1) * CHUNKSIZE)))) / CHUNKSIZE;

		mylen += (coverage * HEADERSIZE);

		try {
			// Add the 64-byte header
			long where_to_read_from = memoryRanges[asidPosition][whichRange].getFileoffset() + offset_into_range;

			int howmany = (int) mylen;

			// Bytes left in the range measured in file bytes, which adds back one header per whole
			// chunk, so the read never runs past the range.
			long available = memoryRanges[asidPosition][whichRange].getSize() - offset_into_range;

			// Add header length, multiplied by number of CHUNKSIZE's
			// available.
			available += HEADERSIZE * (memoryRanges[asidPosition][whichRange].getSize() / CHUNKSIZE);

			if (mylen > available) {
				howmany = (int) available;
			}

			b = new byte[howmany];

			seek(where_to_read_from);
			read(b, 0, howmany);
		} catch (Exception e) {
			// Read failures are ignored; whatever was read is used
		}

		///////////////////////////////////////////////////////////////////////////////////////////////
		if (coverage > 0) {

			byte[] b1 = new byte[b.length];

			// b[] holds the data interleaved with 64-byte headers, so it can't be
			// used in one lump. Copy it chunk by chunk into b1[], skipping over
			// the headers: posOld is the offset into b[], posNew the offset into b1[].

			int posOld = 0;
			int posNew = 0;

			for (int i = 0; i < coverage + 1; ++i) {
				if (i == 0) {
					// The first piece runs only to the end of the chunk holding vaddr. For
					// example, a saved offset of 4000 leaves 96 bytes before the next header.
					int n = ((int) (CHUNKSIZE - (saved_offset_into_range % CHUNKSIZE)));
					if (n > b.length) {
						n = b.length;
					}
					System.arraycopy(b, 0, b1, 0, n);
					posNew = n;
					posOld = n;
				} else {
					// Skip the 64-byte header that sits in front of each later chunk; posOld
					// tracks b[] including headers, posNew tracks b1[] without them.
					posOld += HEADERSIZE;
					int n = b.length - posOld;
					if (n > CHUNKSIZE) {
						n = CHUNKSIZE;
					}
					if (n > 0) {
						System.arraycopy(b, posOld, b1, posNew, n);
					}
					posNew += n;
					posOld += n;
				}
			}
			// b1 is sized to b.length, which includes header bytes, so its tail is unused padding;
			// trimming to size drops it.
			if (b1.length > size) {
				byte[] baFinal = new byte[size];
				System.arraycopy(b1, 0, baFinal, 0, size);
				--levelCount;
				return baFinal;
			}
			b = b1;
		}
		///////////////////////////////////////////////

		// Only if we didn't have enough bytes, go looking for more!
		if (b.length < size) {
			// The read stopped at the end of a range, so the remainder is fetched from the next
			// address. The nested call sees levelCount > 1 and keeps to savedAsid, so the
			// continuation stays in the same address space.
			byte[] extraBytes = getRawMemoryBytes(vaddr + b.length, size - b.length);
			if (extraBytes != null) {
				byte[] baFinal = new byte[b.length + extraBytes.length];
				System.arraycopy(b, 0, baFinal, 0, b.length);
				System.arraycopy(extraBytes, 0, baFinal, b.length, extraBytes.length);
				b = baFinal;
			}
		}

		--levelCount;
		return b;

	}

	@Override
	public long seekToMemoryAddress(long vaddr) {

		long numAvailable = 0;

		currentAddress = vaddr;

		// Find memory range containing vaddr from overall sorted list of ranges
		int range = findWhichMemoryRange(vaddr);

		if (-1 != range) {

			// Set number of bytes available in this range
			int asidPosition = 0;
			// Range numbers of 1000000 and above encode a position in the ASID 1 table, with the
			// real index in the lower part.
			if (range >= 1000000) {
				asidPosition = asid01Position;
				range -= 1000000;
			}

			long offsetIntoRange = vaddr - memoryRanges[asidPosition][range].getVaddr();
			numAvailable = memoryRanges[0][range].getSize() - offsetIntoRange;
			// The 64-byte headers are not subtracted.
		}
		
		return numAvailable;
	}

	/**
	 * The result is a bit set: 1 means the file exists, 2 means it could be opened, and 4 means it
	 * starts with a DR1 or DR2 signature. DR1 sets and DR2 clears the static oldFormat used by
	 * later parsing.
	 */
	public static int dumpStat(String fileName) {
		int returnVal = 0;

		// On z/OS a name that is not an HFS file is tried as a dataset using the "//" prefix.
		boolean exists = new File(fileName).exists();
		if (!exists && runningOnZOS()) {
			//Only check if a dataset if not a HFS file
			exists = RecordFile.getInstanceOf("//" + fileName).exists();
		}
		if (exists) {
			returnVal = returnVal | FILE_EXISTS;
		} else {
			return returnVal;
		}

		DumpFile file;
		try {
			file = getDumpSource(fileName);
			returnVal = returnVal | FILE_READABLE;
		} catch (FileNotFoundException e) {
			return returnVal;
		}

		int sig = 0;
		try {
			try {
				file.seek(0L);
				sig = file.readInt();
				if (sig == DR1) {
					if (verbose)
						System.err.println("It's a DR1!");
					oldFormat = true;
					returnVal = returnVal | DUMP_SUPPORTED;
				}
				if (sig == DR2) {
					if (verbose)
						System.err.println("It's a DR2!");
					oldFormat = false;
					returnVal = returnVal | DUMP_SUPPORTED;
				}
			} catch (IOException e) {
				if (verbose)
					System.err.println("It's not a ZOSDump!");
				// the format bit stays unset
			}
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return returnVal;
	}

	public static void main(String[] args) {

		try {
			if (args.length != 1) {
				System.err.println("\n" + "Usage: java ZOSDump filename" + "\n");
				System.exit(1);
			}
			// Enable verbose printout
			verbose = true;

			// Call static method to see if it's a ZOSDump
			if ((dumpStat(args[0]) & DUMP_SUPPORTED) != 0) {
				System.err.println("\n File " + '"' + args[0] + '"'
						+ " looks to be a ZOSDump");
			}
			new ZOSdump(args[0]);

		} catch (FileNotFoundException e) {
			System.err.println("\n File " + '"' + args[0] + '"' + " not found.");
			System.exit(1);
		}
	}

	// Assumes raw 4-byte alignment
	private short getShort(byte[] b, int offset) {

		// offset is a word index, not a byte offset: offset 3 reads bytes 12 and 13.
		offset <<= 2;

		int b1 = b[offset] << 8;
		int b2 = b[offset + 1] & 0x000000FF;
		short s = (short) (b1 + b2);
		return s;
	}

	// Assumes raw 4-byte alignment
	private int getInt(byte[] b, int offset) {

		// offset is a word index: offset 5 reads bytes 20 to 23. The masks remove the sign
		// extension of the lower bytes.
		offset <<= 2;

		int b1 = b[offset] << 24;
		int b2 = ((int) b[offset + 1] << 16) & 0x00FFFFFF;
		int b3 = ((int) b[offset + 2] << 8) & 0x0000FFFF;
		int b4 = b[offset + 3] & 0x000000FF;
		return b1 | b2 | b3 | b4;
	}

	// Does NOT assume raw 4-byte alignment
	private long getLong(byte[] b) {

		long b1 = ((long) b[0] << 56) & 0xFFFFFFFFFFFFFFFFL;
		long b2 = ((long) b[1] << 48) & 0x00FFFFFFFFFFFFFFL;
		long b3 = ((long) b[2] << 40) & 0x0000FFFFFFFFFFFFL;
		long b4 = ((long) b[3] << 32) & 0x000000FFFFFFFFFFL;
		long b5 = ((long) b[4] << 24) & 0x00000000FFFFFFFFL;
		long b6 = ((long) b[5] << 16) & 0x0000000000FFFFFFL;
		long b7 = ((long) b[6] << 8) & 0x000000000000FFFFL;
		long b8 = b[7] & 0x00000000000000FFL;
		return b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8;
	}

	// All ranges go into the single element of memoryRanges;
	// asidArray is not used
	private void consolidateMemoryCompounded() {

		int j;

		memoryRanges = new MemoryRange[1][];

		int rqdElements = 0;

		long previousAddr = 0;
		long tAddr;

		MemoryRange tMemRange;

		for (j = 0; j < compoundedMemory.unconsolidatedRanges.size(); ++j) {
			tAddr = ((MemoryRange) compoundedMemory.unconsolidatedRanges.get(j)).getVaddr();
			// Blocks whose addresses are exactly CHUNKSIZE apart merge into one range, so this
			// first pass only counts the ranges needed. Merging relies on the dump order, because
			// sorting happens after consolidation.
			if ((j == 0) || (previousAddr + CHUNKSIZE != tAddr)) {
				++rqdElements;
			}
			previousAddr = tAddr;
		}

		memoryRanges[0] = new MemoryRange[rqdElements];
		rqdElements = 0;
		previousAddr = 0;

		for (j = 0; j < compoundedMemory.unconsolidatedRanges.size(); ++j) {

			tMemRange = (MemoryRange) compoundedMemory.unconsolidatedRanges.get(j);

			if (rqdElements == 0) { // Always simply copy first or only element
				memoryRanges[0][rqdElements] = tMemRange;
				++rqdElements;
				previousAddr = tMemRange.getVaddr();
			} else {
				tAddr = tMemRange.getVaddr();
				if (previousAddr + CHUNKSIZE == tAddr) {
					// The merged range grows by CHUNKSIZE (BLOCKSIZE - HEADERSIZE) of memory,
					// while its file offset still points at the first block.
					memoryRanges[0][rqdElements - 1].setSize(memoryRanges[0][rqdElements - 1].getSize()
							+ BLOCKSIZE - HEADERSIZE);
				} else {
					memoryRanges[0][rqdElements] = tMemRange;
					++rqdElements;
				}
				previousAddr = tAddr;
			}
		}
		arraySort(memoryRanges[0]);

	}

	private void consolidateMemory() {

		int i, j;
		asidArray = new int[foundAsids.size()];
		memoryRanges = new MemoryRange[foundAsids.size()][];

		for (i = 0; i < foundAsids.size(); ++i) {

			AsidMemoryRanges asmr = (AsidMemoryRanges) foundAsids.get(i);

			asidArray[i] = asmr.asid;

			int rqdElements = 0;

			long previousAddr = 0;
			long tAddr;
			MemoryRange tMemRange;

			int count = asmr.unconsolidatedRanges.size();

			for (j = 0; j < asmr.unconsolidatedRanges.size(); ++j) {
				tAddr = ((MemoryRange) asmr.unconsolidatedRanges.get(j)).getVaddr();
				// A single-block ASID always gets one element. Otherwise the first block is
				// counted only if its address differs from CHUNKSIZE, because previousAddr starts
				// at 0.
				if ((count == 1) || (previousAddr + CHUNKSIZE != tAddr)) {
					++rqdElements;
				}
				previousAddr = tAddr;
			}

			memoryRanges[i] = new MemoryRange[rqdElements];
			rqdElements = 0;
			previousAddr = 0;

			for (j = 0; j < asmr.unconsolidatedRanges.size(); ++j) {

				tMemRange = (MemoryRange) asmr.unconsolidatedRanges.get(j);

				if (rqdElements == 0) { // Always simply copy first or only element
					memoryRanges[i][rqdElements] = tMemRange;
					++rqdElements;
					previousAddr = tMemRange.getVaddr();
				} else {
					tAddr = tMemRange.getVaddr();
					if (previousAddr + CHUNKSIZE == tAddr) {
						memoryRanges[i][rqdElements - 1].setSize(memoryRanges[i][rqdElements - 1].getSize() + BLOCKSIZE - HEADERSIZE);
					} else {
						memoryRanges[i][rqdElements] = tMemRange;
						++rqdElements;
					}
					previousAddr = tAddr;
				}
			}
		}
		for (i = 0; i < memoryRanges.length; ++i) {
			if (memoryRanges[i].length > 1) {
				arraySort(memoryRanges[i]);
			}
		}

	}

	/**
	 * Insertion sort by virtual address. Setting k = 0 ends the search after the highest slot
	 * whose address is not greater is found.
	 */
	private void arraySort(MemoryRange[] mr) {
		int j, k, slot;
		MemoryRange tMemRange;
		long thisone;

		for (j = 1; j < mr.length; ++j) {
			thisone = mr[j].getVaddr();
			if (thisone < mr[j - 1].getVaddr()) {
				slot = 0;
				for (k = j - 2; k >= 0; --k) {
					if (thisone >= mr[k].getVaddr()) {
						slot = k + 1;
						k = 0;
					}
				}
				tMemRange = mr[j];
				for (k = j; k > slot; --k) {
					mr[k] = mr[k - 1];
				}
				mr[slot] = tMemRange;
			}
		}
	}

	class AddressSpace {

	}

	class AsidMemoryRanges {
		int asid;
		int taskCount; // not used at present
		int[] tasks;
		Vector unconsolidatedRanges = new Vector();

		AsidMemoryRanges(int asidIn) {
			asid = asidIn;
		}

		void addTasks(int count, int[] tcbs) {
			// yet to be defined ...
		}

		void addRange(MemoryRange m) {
			unconsolidatedRanges.add(m);
		}

		int[] getTasks() {
			return tasks;
		}

	}

	class CompoundedMemoryRanges {
		Vector unconsolidatedRanges;

		void addRange(MemoryRange m) {
			if (unconsolidatedRanges == null) // created on first use
				unconsolidatedRanges = new Vector();
			unconsolidatedRanges.add(m);
		}
	}

	@Override
	public long readLongEx() throws IOException {
		long retLong = 0;
		byte[] b1 = getMemoryBytes(currentAddress, 8);
		// A short read is treated as failure, and currentAddress advances only on success.
		if (b1 != null && b1.length == 8) {
			retLong = getLong(b1);
			currentAddress += 8;
			return retLong;
		} else {
			throw new IOException("ZOSDump unable to read long (8 bytes)from 0x"
					+ Long.toHexString(currentAddress));
		}
	}

	@Override
	public int readIntEx() throws IOException {

		int retInt = 0;

		byte[] b1 = getMemoryBytes(currentAddress, 4);
		if (b1 != null && b1.length == 4) {
			retInt = getInt(b1, 0);
			currentAddress += 4;
			return retInt;
		} else {
			throw new IOException("ZOSDump unable to read int (4 bytes) from 0x"
					+ Long.toHexString(currentAddress));
		}
	}

	@Override
	public short readShortEx() throws IOException {
		short retShort = 0;
		byte[] b1 = getMemoryBytes(currentAddress, 2);
		if (b1 != null && b1.length == 2) {
			retShort = getShort(b1, 0);
			currentAddress += 2;
			return retShort;
		} else {
			throw new IOException("ZOSDump unable to read int (4 bytes) from 0x"
					+ Long.toHexString(currentAddress));
		}
	}

	@Override
	public void readFullyEx(byte[] b) throws IOException {
		int expectedLen = b.length;
		byte[] b1 = getMemoryBytes(currentAddress, b.length);
		if (b1 != null) {
			if (b1.length == expectedLen) {
				System.arraycopy(b1, 0, b, 0, expectedLen);
				currentAddress += expectedLen;
				return;
			} else {
				throw new IOException("ZOSDump unable to read " + expectedLen + "bytes for 0x"
						+ Long.toHexString(currentAddress));
			}
		} else {
			throw new IOException("ZOSDump unable to read bytes for 0x"
					+ Long.toHexString(currentAddress));
		}
	}

	@Override
	public int readEx(byte[] b) throws IOException {
		int retLen = 0;
		byte[] b1 = getMemoryBytes(currentAddress, b.length);
		if (b1 != null) {
			retLen = b1.length;
			System.arraycopy(b1, 0, b, 0, retLen);
			// The address advances by the requested length even when fewer bytes came back.
			currentAddress += b.length;
		}
		return retLen;
	}

	@Override
	public int readEx(byte[] b, int off, int len) throws IOException {
		int retLen = 0;
		byte[] b1 = getMemoryBytes(currentAddress, len);
		if (b1 != null) {
			retLen = b1.length;
			System.arraycopy(b1, 0, b, off, retLen);
			currentAddress += len;
		}
		return retLen;
	}

	@Override
	public void setCurrentJvm(J9Jvm currentJvm) {
		this.currentJvm = currentJvm;
		long anchorPtr = DumpUtils.parseLongHex(currentJvm.getId());

		// Find the memory range containing the JVM and set the
		// address mode from that range's ASID
		int whichRange = findWhichMemoryRange(anchorPtr);
		if (whichRange >= 0) {
			// The mode comes from the ASID of the range holding the JVM anchor and overrides any
			// global 64-bit flag set during the scan.
			int asid = sortedMemoryRanges[whichRange].getAsid();
			Integer addressMode = (Integer) addressSpaceModes.get(new Integer(asid));
			if (addressMode != null) {
				if (addressMode.intValue() == 31) {
					bIs32Bit = true;
				} else if (addressMode.intValue() == 64) {
					bIs32Bit = false;
				}
				System.out.println("  Found JVM at address 0x" + Long.toHexString(anchorPtr) + " in ASID " + asid);
			}
		} else {
			System.out.println("  JVM at address " + anchorPtr + " not found in dump");
		}
	}

	@Override
	public void setFullVersion(String fullversionIn) {
		fullversion = fullversionIn;
		// Set the address mode from the s390 platform name in the version string
		if (fullversion.indexOf("s390-31") > 0) {
			set32Bit(true);
		} else if (fullversion.indexOf("s390x-64") > 0) {
			set32Bit(false);
		}
	}
}
