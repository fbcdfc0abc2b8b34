package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9Object;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This is an index file used for all instances of object data.  It is created 
 * during the parsing of the dump, and allows the searching and laying out of 
 * any data based on object type to be very fast as all the data it needs is 
 * predefined in the index structure, rather than having to scan the entire 
 * dump.
 */
public class DvNamesIndexFile {

	public boolean isComplete = false;
	private String name;
	private TreeMap objectIndex;
	private long NamesOffset;
	private long ClassNameData;

	private static RandomAccessFile dataFile;
	private final static int VERSION = 1;
    private static String dataFileIdentifier = "JFOD";
    private static String classNameDataIdentifier = "JFNI";

    /**
     * {@value} Sorting data alphabetical order.
     */
    public static final int SORT_BY_NAME = 0;
    /**
     * {@value} Sorting data by instance count
     */
    public static final int SORT_BY_COUNT = 1;
    /**
     * {@value} Sorting data by total size
     */
    public static final int SORT_BY_TOTAL_SIZE = 2;
    
    /**
     * Opens an existing index file matching the checksum, or creates a new one.
     */
    public DvNamesIndexFile(final String search_filename, final long checkSum) throws IOException {
        // When WORKDIR is set and the dump path lies outside it, the index is placed in WORKDIR
        // under the dump's base name, so a read-only dump directory still gets an index.
        String filename = search_filename;
    	String workdir = Console.getProperty("WORKDIR");
    	if (workdir != null && !filename.startsWith(workdir) ) {
    		File f = new File(filename);
    		filename = workdir + File.separator + f.getName();
    	}
    	try {
            dataFile = new RandomAccessFile(filename + ".jfod", "r");
            name = filename + ".jfod";
            // The cached index is reused only when its header carries the same checksum and a
            // non-zero class table offset; a zero offset means commit never ran.
            if ( checkHeader(dataFile, checkSum) && ClassNameData != 0) {
            	dataFile.seek(ClassNameData);
            	byte[] eyeCatcher = new byte[4];
            	dataFile.readFully(eyeCatcher);
            	// The class table must begin with the "JFNI" eye-catcher; any other bytes fall
            	// through to rebuilding the file.
            	if ( (new String(eyeCatcher)).equals(classNameDataIdentifier) ) {
            		objectIndex = new TreeMap();
            		int numEntries = dataFile.readInt();
            		for ( int i = 0; i < numEntries; i++) {
            			JClass c = new JClass(dataFile);
            			objectIndex.put(c.name, c);
            		}
            		isComplete = true;
            		return;
            	}
            } 
        }  catch(Exception e) {
            // drop through and recreate the file
        }
        // The handle left open, such as the read-only one above, is closed before the file is
        // reopened for writing.
        if (dataFile != null) {
            dataFile.close();
        }
        // Layout: "JFOD", int version, long checksum, then a long slot for the class table offset
        // and a spare long. Instance records are appended after that.
        dataFile = new RandomAccessFile(filename + ".jfod", "rw");
        name = filename + ".jfod";
        writeHeader(dataFile, checkSum);
        // The offset of the first long slot is remembered so commit can patch in the class table
        // position later.
        NamesOffset = dataFile.getFilePointer();
        dataFile.writeLong(0);
        dataFile.writeLong(0);
        objectIndex = new TreeMap();
    }

    /**
     * Reads the 16-byte prefix (4-byte identifier, int version, long checksum), then the class
     * table offset at NamesOffset. For example, NamesOffset is 16.
     */
    private boolean checkHeader(final DataInput stream,final long checkSum) throws IOException {
        byte[] identifier = new byte[4];
        stream.readFully(identifier);
        int version = stream.readInt();
        long sum = stream.readLong();
        // NamesOffset is taken before the offset slot is read, so it points at the slot itself,
        // matching the position used on creation.
        NamesOffset = dataFile.getFilePointer();
        ClassNameData = stream.readLong();

        if ((new String(identifier).equals(dataFileIdentifier)) && (version == DvNamesIndexFile.VERSION) && (checkSum == sum) && (ClassNameData != 0)) {
            return true;
        }
        return false;
    }
    
    /**
     * @return the names index file name 
     */
    public String getName() {
    	return name;
    }

    /**
     * Writes only the fixed prefix; the caller follows it with the offset slots.
     */
    private void writeHeader(final DataOutput stream,final long checkSum) throws IOException {
        stream.write((DvNamesIndexFile.dataFileIdentifier).getBytes());
        stream.writeInt(DvNamesIndexFile.VERSION);
        stream.writeLong(checkSum);
    }
    
    /**
     * commit the index to disk.
     */
    public void commit() {
    	if (isComplete) {
    		return;
    	}
    	try {
    		dataFile.seek(NamesOffset);
    		dataFile.writeLong(dataFile.length());
    		dataFile.seek(dataFile.length());
    		dataFile.write((DvNamesIndexFile.classNameDataIdentifier).getBytes());
    		// Entries go out in TreeMap key order, each as name byte count, name bytes, head record
    		// offset, total size and count.
    		dataFile.writeInt(objectIndex.size());
    		Iterator ind = objectIndex.keySet().iterator();
    		while (ind.hasNext()) {
    			Object className = ind.next();
    			JClass jclass = (JClass)objectIndex.get(className);
    			jclass.write(dataFile);
    		}
    	} catch (Exception e){
    		Console.reportError("JVMDF0001: Unable to write the NamesIndex file ", e);
    	}
    	isComplete = true;
    }
    
    public int getInstanceCountForClass( final String clsname) {
    	int count = 0;
    	JClass jclass = getClass(clsname);
    	if (jclass != null) {
    		count = jclass.count;
    	}
    	return count;
    }

    public long getInstanceSizeForClass( final String clsname ) {
    	long size = 0;
    	JClass jclass = getClass(clsname);
    	if ( jclass != null) {
    		size = jclass.totalSize /  jclass.count;
    	}
    	return size;
    }

    private JClass getClass(final String clsname) {
        // Names are interned on insertion and lookup, so both agree on a single String instance
        // per class name.
        JClass jclass = (JClass) objectIndex.get(clsname.intern());
        return jclass;
    }
    
    public long[] getInstancesForClass(final String clsname) {
    	JClass jclass = getClass(clsname);
    	if (jclass == null) {
    		return null;
    	}
    	int count = jclass.count;
    	int index = 0;
    	long[] list = new long[count];
    	
    	// Records are chained newest first, so addresses come out in the reverse of the order they
    	// were written.
    	Iterator instanceIterator = jclass.getIterator();
    	while (instanceIterator.hasNext()) {
    		JInstance instance = (JInstance)instanceIterator.next();
    		list[index] = instance.address;
    		index++;
    	}
        return list;
    }
    
    public long  getInstancesForClass(final String clsname,final int startpoint,final long ongoingmemory,final  long[] rLongArray) {
    	
		Arrays.fill(rLongArray,0);

		JClass jclass = getClass(clsname);
    	
    	if ( null == jclass )
    		return 0;
    	
		final int capacity = rLongArray.length;

		// The count of newest records that lie beyond the requested window. For example, with
		// count 10, startpoint 2 and capacity 5, the first 3 records are skipped.
		int tooMany = jclass.count - startpoint - capacity;
	
		Iterator keyIterator = jclass.getIterator();
		
		// Only the newest records are skipped here; the rest of the window is stored from the end of
		// the array towards the front, and the startpoint oldest records are left out.
		while ( tooMany > 0	) {
				keyIterator.next();
				tooMany--;
		}

		int index = rLongArray.length -1 + tooMany;
		
		while ( keyIterator.hasNext() && index >= 0) {
				rLongArray[index--] = ((JInstance)keyIterator.next()).address;
		}

		// A window that starts past the last record has no first slot and gives 0.
		return (rLongArray.length - 1 + tooMany >= 0) ? rLongArray[rLongArray.length - 1 + tooMany] : 0;
    }
    
    public Vector getAllClassNames() {
    	return new Vector(objectIndex.keySet());
    }

    public Vector summary(int sortCriterion, boolean ascendingOrder) {
        Vector output = new Vector(objectIndex.size());
        int index;
        int incr;
        if (ascendingOrder) {
        	index = 0;
        	incr = 1;
        } else {
        	// inserting each entry at the front reverses the order
        	index = 0;
        	incr = 0;
        }
        long totalBytes = 0;
        long totalObjects = 0;
        if (sortCriterion == DvNamesIndexFile.SORT_BY_NAME) {
            Iterator ind = objectIndex.keySet().iterator();
            while (ind.hasNext()) {
                Object className = ind.next();
                JClass jclass = (JClass)objectIndex.get(className);
                output.add(index, new String(jclass.name + " : " + jclass.count + "   " + jclass.totalSize + " bytes"));
                index += incr;
                totalObjects += jclass.count;
                totalBytes += jclass.totalSize;
            } 
        } else {
            /*
             * We are going to use a TreeSet which automaticaly sorts based on the comparison Object
             */
            TreeSet list = null;

            switch (sortCriterion) {
                case(SORT_BY_COUNT):
                	// Ties on count are broken by name so that the TreeSet keeps classes with
                	// equal counts instead of discarding them as duplicates.
                	list = new TreeSet(new CompareByCount());
                	break;
                case(SORT_BY_TOTAL_SIZE):
                	list = new TreeSet(new CompareByTotalSize());
                	break;
                default:
                	throw new IllegalArgumentException(new String("JVMDF005: Invalid sort criterion " + sortCriterion));
            }
            Iterator ind = objectIndex.values().iterator();
               
            /*
             * We need to populate the treeset with our JClass objects.
             */
             while (ind.hasNext()) {
                 JClass jclass = (JClass)ind.next();
                 list.add(jclass);
                 totalObjects += jclass.count;
                 totalBytes += jclass.totalSize;
             }
             Iterator ind2 = list.iterator();
             while (ind2.hasNext()) {
                 JClass jclass = (JClass)ind2.next();
                 output.add(index,new String(jclass.name + " : " + jclass.count + "   " + jclass.totalSize + " bytes"));
                 index += incr;
             } 
        }
        // The blank line and totals row are always appended last, whatever sort direction is used.
        output.add("");
        output.add( new String("Total number of objects = " + totalObjects +
                " Total byte count = " + totalBytes));
        return output;
    }
    
    /**
     * write a Java Object to the index file.
     */
    public boolean write(J9Object o) {
        int instantSize = o.getInstanceSize();
        int heap = o.getHeapId();
        J9Class objectClass = o.getClassForObject();
        String className;
        if (objectClass == null) {
            className = "<unknown>";
        } else {
            className = objectClass.getName();
        }
        
        // The heap id is narrowed to a short for the record call, whose outcome is returned.
        return write(className, o.getObjectAddress(), (short)heap, instantSize);
    }
    
    /**
     * write a Java Object to the index file.
     * 
     * @param className name of the Java Class to store
     * @param objectAddress the object's location in memory
     * @param heapId which heap the object occupied
     * @param objLen the size of the object 
     * @return true if the class is written, false otherwise.
     */
    public boolean write(String className, long objectAddress, short heapId, long objLen) {
    	JClass jclass = getClass(className);
    	if (jclass == null) {
    		jclass = new JClass(className);
    		objectIndex.put(jclass.name, jclass);
    	}
   
    	jclass.count++;
    	jclass.totalSize += objLen;
    	// The new record links to the current head before the head is moved to it.
    	JInstance jinstance = new JInstance(objectAddress, jclass.jinstance);
    	try {
    		// The head offset must be captured before writing, because the write advances the file
    		// pointer. This relies on the pointer sitting at the end of the file.
    		jclass.jinstance = dataFile.getFilePointer();
			jinstance.write();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
		return true;
    }
    

	private class CompareByCount implements Comparator {
    	public int compare(Object o1, Object o2) {
    		JClass jclass1 = (JClass)o1;
    		JClass jclass2 = (JClass)o2;
    		int diff = jclass1.count - jclass2.count;
    		if ( diff == 0) {
    			diff = jclass1.name.compareTo(jclass2.name);
    		}
    		return diff;
    	}
        public boolean equals(Object o) {
        	JClass jc = (JClass)o;
        	if (compare(this, o) == 0) {
        		return true;
        	} else {
        		return false;
        	}
        	
        }
    }

    private class CompareByTotalSize  implements Comparator {
    	public int compare(Object o1, Object o2) {
    		JClass jclass1 = (JClass)o1;
    		JClass jclass2 = (JClass)o2;
    		// The sign of the long difference is returned rather than casting it to int, because a
    		// cast could truncate large size differences and flip their order.
    		long diff = jclass1.totalSize - jclass2.totalSize;
    		if ( diff != 0) {
    			return diff < 0 ? -1 : 1;
    		}
    		// A name tie-break keeps equal-size classes distinct in the TreeSet.
    		return jclass1.name.compareTo(jclass2.name);
    	}
        public boolean equals(Object o) {
        	JClass jc = (JClass)o;
        	if (compare(this, o) == 0) {
        		return true;
        	} else {
        		return false;
        	}
        	
        }
    }

    /**
     * On-disk instance record: an 8-byte object address and an 8-byte offset of the next, older
     * record, where 0 ends the chain.
     */
    private class JInstance {
    	long address;
    	long nextRecord;
    	
    	JInstance(long address_, long nextRecord_) {
    		this.address = address_;
    		this.nextRecord = nextRecord_;
    	}
    	
    	JInstance(long seek) throws IOException {
    		dataFile.seek(seek);
    		address =  dataFile.readLong();
    		nextRecord = dataFile.readLong();
    	}
    	
    	private void write() throws IOException {
    		dataFile.writeLong(address);
    		dataFile.writeLong(nextRecord);
    	}
    }
    
    private class JClass {
    	String name;
    	int count = 0;
    	long totalSize;
    	long jinstance;
    	
    	JClass(String name_) {
    		this.name = name_.intern();
    	}
    	
    	Iterator getIterator() {
    		return new InstanceIterator(jinstance);
    	}
    	
    	/**
    	 * Field order here must match the reading constructor below, because the class table has
    	 * no per-field tags.
    	 */
    	void write(DataOutput stream) throws IOException {
    		byte[] nameBytes = name.getBytes();
    		stream.writeInt(nameBytes.length);
    		stream.write(nameBytes);
    		stream.writeLong(jinstance);
    		stream.writeLong(totalSize);
    		stream.writeInt(count);
    	}
    	
    	JClass(DataInput stream) throws IOException {
    		int strlen = stream.readInt();
    		byte[] nameBuffer = new byte[strlen];
    		stream.readFully(nameBuffer);
    		name = new String(nameBuffer).intern();
    		jinstance = stream.readLong();
    		totalSize = stream.readLong();
    		count = stream.readInt();
    	}
    }
    
    /**
     * Walks a class's record chain from its head offset, reading one 16-byte record per step from
     * the shared data file.
     */
    private class InstanceIterator implements Iterator {
    	JInstance instance;

    	InstanceIterator(long offset) {
    		try {
				this.instance = new JInstance(offset);
			} catch (IOException e) {
				Console.reportError("JVMDF0001: Unable to write the NamesIndex file ", e);
				instance = null;
			}
    	}

    	public boolean hasNext() {
    		if (instance != null) {
    			return true;
    		}
    		return false;
    	}
    	
    	public Object next() {
    		JInstance savedInstance = instance;
    		// A next offset of 0 marks the oldest record. Offset 0 cannot hold a record because
    		// the header occupies it.
    		if (instance.nextRecord == 0) {
    			instance = null;
    		} else {
    			try {
					instance = new JInstance(instance.nextRecord);
				} catch (IOException e) {
					Console.reportError("JVMDF003: Unable to read index data file. ", e);
					instance = null;
				}
    		}
    		return savedInstance;
    	}
    	
	    public void remove() {
	    	throw new RuntimeException("JVMDF004: No DvNamesIndex$InstanceIterator.remove method.");
	    }

    }

	/**
	 * Close the dataFile object to free up the resources
	 */
	public static void closeDataFile() {
		if (dataFile!= null) {
			try {
				dataFile.close();
			} catch (IOException e) {
				System.out.println("IOException occurred when closing the JFOD file.");
			}
		}
	}

}
