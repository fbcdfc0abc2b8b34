package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.MemoryRange;

import java.io.IOException;
import java.util.Vector;

/**
 * This is a general library class for elements to share utility functions
 * on data in a system dump.
 */
public class DumpUtils {

	
	static final public  int ADDRESSES_EQUAL = 0;
	static final public  int ADDRESS_GT = 1;
	static final public  int ADDRESS_LT = -1;

    private static int ptrSize = 0;
    
	private static final String s16Zeros = "0000000000000000";
	private static final String s16blanks = "                ";
	private static final String s32blanks = "                                ";
	private final static int SEARCH_BUFFER_SIZE = 256*1024; /* read in 256K at a time */


	

	/**
	 * Format memory into lines. 
	 * 
	 * @param memory the memory to format into lines.
	 * @param startAddress the address that this memory was from, used for printing an address on each line.
	 * @param bytesPerLine the number of bytes to format on each output line.
	 * @param ascii if this flag is true, format the dump output as ascii otherwise format as ebcdic.
	 * @return the formatted lines, each element of the Vector being a line of output.
	 */
	public static Vector formatMemory(byte[] memory, long startAddress, int bytesPerLine, boolean ascii) {
		long seenAddress = startAddress;
		// ptrSize is cached for the lifetime of the class from the first dump seen, so it holds 8
		// hex digits for 32-bit dumps and 16 otherwise.
		if (ptrSize == 0) { /* Only init it once */
 		    initPtrSize();
		}
		String asciiString = "| ";
        Vector theLines = new Vector();        
        // System type 3 dumps get an extra header line with the address space id of the range that
        // contains startAddress.
        if (DumpConsole.getTheDump().getSystemType() == Dump.TYPE_ZOS) {
        	/* We have an ASID range to emit */
            Dump theDump = DumpConsole.getTheDump();
            int whichRange = theDump.findWhichMemoryRange(startAddress);
        	if (whichRange == -1) {
        		theLines.add("\n  Asid: ???");
        	} else {
        	    MemoryRange []mr = theDump.getMemoryRanges();
        	    theLines.add("\n  Asid: 0x" + Integer.toHexString(mr[whichRange].getAsid()));
        	}
        }
        // The address is zero-padded to the pointer width. Example: with ptrSize 8, 0x1a0 prints
        // as 000001a0.
        String temp = Long.toHexString(seenAddress);
        if (temp.length() < ptrSize) {
        	temp = s16Zeros.substring(0, ptrSize - temp.length()) + temp;
        }
        StringBuffer singleLine = new StringBuffer("\n" + temp + ": ");
        boolean bUnfinishedLine = false;
        int i = 0;
        int ival = 0;
        int numlines = 0;
        int j = 1;
        for (i = 0; i < memory.length; i++, j++) {
            bUnfinishedLine = true;
            // Java bytes are signed, so 256 is added to get an index from 0 to 255 into the lookup
            // tables. The hex table holds two characters per byte, which is why the index is
            // doubled.
            ival = memory[i];
            if (ival < 0) {
                ival += 256;
            }
            singleLine.append(byteToHex.substring(2*ival, 2*ival + 2));
            if (ascii) {
                asciiString += byteToAscii.substring(ival, ival+1);
            } else {
                asciiString += byteToEbcdic.substring(ival, ival+1);
            }
            
            // A space after every fourth byte groups the hex dump into words.
            if (j % 4 == 0) {
                singleLine.append(" "); 
            }
            // j counts bytes within the current line, while i counts bytes in the whole buffer.
            // Resetting j here starts a new line.
            if (bytesPerLine == j) {
                bUnfinishedLine = false;
                singleLine.append(asciiString);
                asciiString = "| ";
                j = 0;   
                theLines.add(singleLine + " |");
                numlines += 1;
                seenAddress += bytesPerLine;
                temp = Long.toHexString(seenAddress);
                if (temp.length() < ptrSize) {
                	temp = s16Zeros.substring(0, ptrSize - temp.length()) + temp;
                }
                singleLine.setLength(0);
                singleLine.append(temp).append(": ");
            }
        }
        // The last partial line is padded with blanks so its character column lines up. The amount
        // shrinks as more bytes are already on the line, since asciiString holds "| " plus one
        // character per byte.
        if (bUnfinishedLine) {
            singleLine.append(s32blanks.substring((asciiString.length()-2)*2 -1)).append(asciiString);
            theLines.add(singleLine.toString());
        }
        return theLines;
    }
	
	/** 
	 * Swap the ordering of the bytes of a two byte number to change between
	 * big endian and little endian.
	 * 
	 * @param in The number to swap.
	 * @return The swapped number.
	 */
	final public static short convertEndian(short in) {
		// Masking to 0xffff stops a negative short from sign-extending; without it, >>>8 would
		// pull ones into the low byte. Example: 0x1234 gives 0x123400 + 0x12, and the cast keeps
		// 0x3412.
		int in1 = in & 0xffff;
		int high = in1 << 8;
		int low = in1 >>> 8;
		short ret = (short) (high + low);
		return ret;
	}
	
	/** 
	 * Swap the ordering of the bytes of a Four byte number to change between
	 * big endian and little endian.
	 * 
	 * @param in The number to swap.
	 * @return The swapped number.
	 */
	final public static int convertEndian(int in) {
		// Each term moves one byte: >>>24 brings the top byte to the bottom, <<24 the bottom byte
		// to the top, and the two masked shifts swap the middle bytes. Example: 0x11223344 becomes
		// 0x44332211.
		int ret = in >>> 24 | in << 24 | in << 8 & 0x00ff0000 | in >> 8 & 0x0000ff00;
		return ret;
	}
	
	
	/**
	 * Swap the ordering of the bytes of a Eight byte number to change between
	 * big endian and little endian.
	 * 
	 * Converts integer to unsigned, calls convert on the int value then converts
	 * the long back to unsigned.
	 * 
	 * @param in The number to swap.
	 * @return The swapped number.
	 */
	public static final long convertEndian (long in) {
		long highL = in & 0xffffffff00000000L;
		long lowL =  in & 0x00000000ffffffffL;

		int highI = (int) (highL >>> 32);
		int lowI = (int) (lowL);
		// The halves trade places as well as being swapped internally: the old high word,
		// byte-swapped, becomes the new low word.
		lowL = (long)convertEndian (highI);
		// The int result is sign-extended when widened to long, so the upper 32 bits must be
		// masked off before the halves are added together.
		lowL &= 0xffffffffL;   // strip
		highL = (((long) convertEndian (lowI)) << 32); 
		highL &= 0xffffffff00000000L; //strip off sign - converts integer to unsigned
		return (highL + lowL);
	}
	
	/**
	 * This function is different from Long.parseLong in that it can parse 16 digit
	 * hex numbers with the uppermost bit set.
	 *
	 * given a string of base 16 either with or without the 0x prefix, parse it as a long.
	 * Note that the input string can be up to a full sixteen digits which means a full sized
	 * 64 bit number with the high order bit set. In this case return it as negative.
	 * @param s string containing a long as a base 16 with or without 0x prefix
	 * @return long containing the number as s would be interpreted
	 * @throws NumberFormatException the passed string is not a hex string
	 */
	public static final long parseLongHex (String s) throws NumberFormatException  {
		long retLong = 0;
		if  (null == s) {
			return (0); // yes java can handle null and 0 is the right answer
		}
		s = stripOff0x (s);
		try {
			retLong = Long.parseLong(s, 16);
		} catch (NumberFormatException nfe) {
			/* Check if it is a 16 digit number with hi order digit
			 * greater than 7. This is parsed as a negative number.
			 */
			if (s.length() < 16) {  // not 16 chars
				throw nfe; 
			}
			if (s.length() > 16) { // too many chars
				throw nfe;
			}

				// Only a string of exactly 16 digits whose first digit is 8 to F gets here. That
				// digit has its top bit cleared so Long.parseLong accepts the rest, and the bit is
				// put back with OR. Example: "8000000000000001" is reparsed as "0000000000000001"
				// and becomes 0x8000000000000001.
				String temp = s.substring(0,1);  //grab the high order nibble
				String temp1 = null;
				int i = Integer.parseInt(temp, 16);
				if (i <= 7) {
					throw nfe; // still not a hi order bit set string
				} else {
					temp1 = Integer.toString(i-8, 16); /*remove the high order bit for reparse */
					temp  = temp1 + s.substring(1);
					retLong = Long.parseLong(temp,16);
					retLong |= 0x8000000000000000L; // set the high order bit back in
				}
		}
		return retLong;
	}
	
	
    /**
     * Search memory for a pattern starting at a specified address.
     * 
     * @param theDump the dump whose memory ranges are searched.
     * @param whatFor a byte array containing the pattern to search for.
     * @param startPoint the starting address at which to search.
     * @param endPoint the address after which the search should fail.
     * @param boundary the memory on byte boundaries, e.g. quadword alignment.
     * @param stopAt the number of occurrences to find before returning.
     * @param caseSensitive case is important for searches.
     * @return a Vector of the addresses that contained the pattern.
     */
	public static Vector findInMemory(Dump theDump,byte[] whatFor,long startPoint, long endPoint, int boundary, int stopAt, boolean caseSensitive) {

		MemoryRange [] mr;
		MemoryRange currentRange;
		long bytesRead = 0;

		Vector vResult = new Vector(); /* Vector to hold numbers */

		// The start is rounded up to the boundary, so the first aligned address at or after
		// startPoint is the first candidate. boundary must be non-zero or the % in alignUp throws
		// ArithmeticException.
		long start = alignUp(startPoint, boundary);
			
		int whatForLength = whatFor.length;
		
		if (caseSensitive) {
			throw new Error("caseSensitive parameter not supported");
		}

		// Empty search: when the aligned start is not below endPoint, nothing is read and an empty
		// Vector is returned.
		if (ADDRESS_LT != addressCompare(start, endPoint)) { /* not being asked to do anything */
			return (vResult);
		}

		long rangeStart;
		long rangeEnd;
		mr = theDump.getMemoryRanges();
		for (int i = 0; i < mr.length; i++) {
			// stopAt is checked before each range, so a stopAt of zero or less returns without any
			// matches.
			if (vResult.size() >= stopAt) {
				break;
			}
			currentRange = mr[i];
			rangeStart = alignUp(currentRange.getVaddr(),boundary); /* address of the first 
																	   aligned byte        */

			rangeEnd = rangeStart + currentRange.getSize();
			/* first two tests to see if this range is within the area of the search request */
			if (ADDRESS_LT != addressCompare(start, rangeEnd)) { /* if start is not before the rangeEnd */
				continue; /* no need to search as it is at the end of the required range */
			}
			if (ADDRESS_LT != addressCompare(rangeStart, endPoint)) { /* if rangeStart is not before endPoint */
				continue; /* no need to search as it is after the required endpoint */
			}
			if (0 == currentRange.getSize()) {
				continue; /* range is zero sized */
			}
			
			long ongoing = rangeStart;
			
			if (ADDRESS_LT == addressCompare(ongoing, start)) { /* ongoing is before start */
				ongoing = start;
			}
			boolean memRangeExhausted = false;
			while (!memRangeExhausted) {
				long whereWeAre = ongoing;
				// This is the step used to advance through the range. The read asks for
				// SEARCH_BUFFER_SIZE, so the two only agree when the buffer size is already a
				// multiple of boundary.
				int searchSize = (int)alignUp(SEARCH_BUFFER_SIZE, boundary); /* request 256k */
				assert 0 == (ongoing % boundary);
				if (0 != (ongoing % boundary)) { /* sanity check that the memory on 16 or 4 byte boundary */
					System.out.println("alignment wrong on read");
				}
				byte [] memoryBuffer = theDump.getMemoryBytes(ongoing, SEARCH_BUFFER_SIZE);

				int mbLen = 0;
				if (null != memoryBuffer) { /* Did we get any bytes ? */
					mbLen = memoryBuffer.length;
										
					bytesRead += mbLen;
					
					// A full buffer means the range may go on past it. Reading carries on only
					// while the next address is still no greater than both rangeEnd and endPoint.
					if (searchSize == mbLen) { /* filled whole buffer ? then there is more */
						ongoing = ongoing + searchSize;
						/* Now check if we are in the range or beyond it here now */
						if ((ADDRESS_LT != addressCompare(rangeEnd, ongoing))
							&& (ADDRESS_LT != addressCompare(endPoint, ongoing))) { /* yes */
						    /* do nothing */
						} else { /* Otherwise we need to exit the loop and go around again */
							memRangeExhausted = true; /* get out of this loop */
						}


					} else { /* did not fill the whole buffer, so that is all there is dude */
						memRangeExhausted = true;
						searchSize = mbLen; /* reset as we got back less here */
					}
					
					if ((mbLen > 0) && (mbLen >= whatForLength)) { /* may be some work to do */
						int foundlen ;
						// Matches are tested only at boundary-aligned offsets, since whereWeAre is
						// aligned. A pattern that runs past the end of this buffer stops at mbLen,
						// gives a short foundlen, and is not reported.
						for (int j = 0; j < searchSize; j+= boundary) {
							foundlen = 0;
							for (int k = 0; k < whatForLength; k++) {
								if (k+j >= mbLen) { /* out of data */
									break;
								}
								if (whatFor[k] != memoryBuffer[k+j]) {
									foundlen = 0;  /* reset found indicator */
									break;
								}
								foundlen++;
							}
							if (0 < foundlen) {
								if (foundlen != whatForLength) {
									ongoing = whereWeAre+j; /* advance to next boundary as have not got a match for this one */
								}
							}
							if (foundlen == whatForLength) { /* found a match */ 
								long wwaAddress;
								wwaAddress = whereWeAre+j; /* compute the offset for the match */
								// A match may start exactly at endPoint, because EQ is accepted. A
								// match past endPoint ends the scan of this range, but later
								// ranges are still visited.
								int compareVal = addressCompare(wwaAddress,  endPoint);
								if (ADDRESS_GT != compareVal) { /* if the address is LT or EQ then save it */
									vResult.add(new Long(wwaAddress));
									// The search returns as soon as stopAt matches have been
									// collected, so later ranges are never read.
									if (stopAt == vResult.size()) { /* found the maximum theyd like */
										return(vResult);
									}
								} else {
									memRangeExhausted = true;
								}
							}
						}
					}
					
				} else {
					// A null read is treated as the end of the readable data in this range.
					memRangeExhausted = true; /* Force us to the next one */
				}
			}
		}
		return vResult;
	}
	
	/**
	 * Compare two addresses accounting for their signedness.
	 * 
	 * @param lhs the left hand side of the  <= >=
	 * @param rhs the right hand side of the <= >=
	 * @return -1 if lhs < rhs, 0 if lhs == rhs and 1 if lhs > rhs.
	 */
	public static int addressCompare(long lhs, long rhs) {
		// Addresses are compared as unsigned 64-bit values. Where the signs differ, the negative
		// value has its top bit set and is the larger address, so the signed result is reversed.
		if (lhs == rhs) {
			return ADDRESSES_EQUAL;
		}

		/* not equal, but both have same signedness */
		if (((0 <= lhs) && (0 <= rhs)) 
			|| ((0 > lhs) && (0 > rhs))) {
			if (lhs < rhs) {
				return ADDRESS_LT;
			} else {
				return ADDRESS_GT;
			}
		}
		/* signs are opposites - reverse the sense of the compare */
		if (lhs < rhs) {
			return ADDRESS_GT;
		} else {
			return ADDRESS_LT;
		}	
	}
    
	/** Follow a chain of addresses from one to another.
	 *
	 * @param address the address to follow, after a leading prefix character
	 * @param bLittleEndian not used
	 * @return the pointer read at the address in hex, or null if it could not be read
	 */
	public static String chainViaPtr(String address, boolean bLittleEndian) {
		
		String retString = null;
		// The first character is a prefix and is always dropped. An empty address string makes
		// substring throw.
		String workString = address.substring(1);
		
		/* strip off any leading 0x */
		workString = DumpUtils.stripOff0x(workString);

		// A zero or null pointer is never read, so the method returns null. An unreadable pointer
		// also returns null, because the IOException is swallowed.
		long workAddr = parseLongHex(workString);
		
		if (0 != workAddr) { /* we have a non NULL pointer */
			Dump theDump = DumpConsole.getTheDump();
			long addr = 0;
				try {
					addr = theDump.readPtr(workAddr);
					retString = Long.toHexString(addr);
				} catch (IOException eIO) {
				}
			}
		return retString;
	}
	

	public static String stripOff0x(String input) {

		// The whole result is upper-cased, not only the prefix, so any caller gets upper-case hex
		// digits.
		String retString = input.toUpperCase();
		if (retString.startsWith("0X")) {
			retString = retString.substring(2);
		}
		return retString;
			
	}
	
	public static String padToPtrSize(String input) {
		
		String retString = input;
		if (ptrSize == 0) {
		    initPtrSize();
		}
		
		if (input.length() < ptrSize) {
			retString = s16Zeros.substring(0, ptrSize-input.length()) + input;
		}
		return retString;
		
	}

	
	public static String padToSize(String input, int len) {
		
		String retString = input;
		
		if (input.length() < len) {
			// s16Zeros limits padding to 16 characters; a len more than 16 beyond the input length
			// makes substring throw.
			retString = s16Zeros.substring(0, len-input.length()) + input;
		}
		return retString;
		
	}

	
	public static String padWithSpaces(String input, int size) {
		
		String retString = input;

		// Space padding is capped at 16 columns, so a larger size is quietly reduced.
		if (size > s16blanks.length()) {
			size = s16blanks.length();
		}
		int len = input.length();
		if (len < size) {
			retString = s16blanks.substring(0, size-len) + input;
		}
		return retString;
		
	}


	private static void initPtrSize() {
        Dump theDump = DumpConsole.getTheDump();
		// The pointer width is given in hex digits: 8 for 32-bit and 16 for 64-bit.
		if (theDump.is32bit()) {
			ptrSize = 8;
		} else {
			ptrSize = 16;
		}		
	}

	private static long alignUp(long value, int alignment) {
		// For negative values the % result is negative, so this rounding is only exact for
		// non-negative addresses. Example: alignUp(17, 16) is 32.
		if (0 != (value % alignment)) { /* need to align up */
			return (value + (alignment - (value %alignment)));
		}
		return value;
	}

	private static long alignDown(long value, int alignment) {
		if (0 != (value % alignment)) { /* need to align down */
			return (value - (value %alignment));
		}
		return value;
	}
	
	public static  String byteToHex = "000102030405060708090A0B0C0D0E0F"
		+"101112131415161718191A1B1C1D1E1F"
		+"202122232425262728292A2B2C2D2E2F"
		+"303132333435363738393A3B3C3D3E3F"
		+"404142434445464748494A4B4C4D4E4F"
		+"505152535455565758595A5B5C5D5E5F"
		+"606162636465666768696A6B6C6D6E6F"
		+"707172737475767778797A7B7C7D7E7F"
		+"808182838485868788898A8B8C8D8E8F"
		+"909192939495969798999A9B9C9D9E9F"
		+"A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"
		+"B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF"
		+"C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF"
		+"D0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF"
		+"E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEF"
		+"F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF";
	
	public static  String byteToAscii = "................................"
		+" !\"#$%&'()*+,-./"
		+"0123456789:;<=>?"
		+"@ABCDEFGHIJKLMNO"
		+"PQRSTUVWXYZ[\\]^_"
		+"`abcdefghijklmno"
		+"pqrstuvwxyz{|}~."
		+"................"
		+"................"
		+"................"
		+"................"
		+"................"
		+"................"
		+"................"
		+"................";
	
	public static String byteToEbcdic = "..........................................................................\u00a3.<(+|&.........!$*);\u00ac-/.........,%_>?..........:#@'=\".abcdefghi.......jklmnopqr........stuvwxyz...............`.......ABCDEFGHI.......JKLMNOPQR........STUVWXYZ......0123456789......";

	
	
	/**
	 * Convert the file separators in a name to the given file separator.
	 * 
	 * @param fileName The file name
	 * @param newFs The new file separator to use, generally either '/' or '\\'
	 * @return	The new file name
	 */
	public static String changeFileSeperator(String fileName, char newFs) {
		String retString = fileName;
		// Any target other than '/' turns forward slashes into that character.
		if (newFs == '/') {
			retString = fileName.replace('\\', newFs);
		} else {
			retString = fileName.replace('/', newFs);
		}
		return retString;
	}
}
