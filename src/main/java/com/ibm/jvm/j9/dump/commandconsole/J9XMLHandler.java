/*
 * Turns the start and end events of a J9 dump XML document into the dump model: each public method
 * handles one element, taking its attributes and a flag that is Boolean.TRUE for the start tag and
 * anything else for the end tag. All parsing state is held in static fields, so every instance
 * shares it and the order of elements decides where data lands. A javavm start sets the current
 * JVM that threads, class loaders, monitors and properties attach to. A class or arrayclass start
 * sets the current class that fields, methods, interfaces, statics and constant pools attach to,
 * and a method start sets the target for bytecode and jit ranges. The constantpool, classloader
 * and trace elements set flags that route the elements nested inside them, and results go to the
 * Dump from DumpConsole, to static J9JVMConsole calls and to static J9Heap state.
 */
package com.ibm.jvm.j9.dump.commandconsole;

import com.ibm.jvm.j9.dump.saxhandler.GenericSaxHandler;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9AddressSpace;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoaderLibrary;
import com.ibm.jvm.j9.dump.systemdump.J9ConstantPool;
import com.ibm.jvm.j9.dump.systemdump.J9Heap;
import com.ibm.jvm.j9.dump.systemdump.J9Jvm;
import com.ibm.jvm.j9.dump.systemdump.J9Method;
import com.ibm.jvm.j9.dump.systemdump.J9Monitor;
import com.ibm.jvm.j9.dump.systemdump.J9Process;
import com.ibm.jvm.j9.dump.systemdump.J9Static;
import com.ibm.jvm.j9.dump.systemdump.J9Thread;

import org.xml.sax.Attributes;

/**
 * Standard dump j9 elements handled in this class.
 */
public class J9XMLHandler {
	
	/* Holds the thread currently being parsed */
	private static J9Thread j9t;
	/* Holds the class currently being parsed */
	private static J9Class j9c;
	/* Holds the method currently being parsed */
	private static J9Method j9m;
	/* Holds the class loader currently being parsed */
	private static J9ClassLoader j9cl;
	/* used to ensure only find tracepoint entries within trace element */
	private static boolean inTraceElement = false ;
	/* Used so vmthread, class and classloader elements can be tied to a particular JVM */
	private static J9Jvm currentJvm;
	
	/**
	 * Set by the constantpool start and cleared at its end; while set, class and object starts
	 * become entries of j9cp instead of new classes.
	 */
	private static boolean bWithinConstantpool = false ;
	/**
	 * Set by the classloader start and cleared at its end; while set (and not inside a constant
	 * pool), class starts only record their id as a loaded class of j9cl.
	 */
	private static boolean bWithinClassLoader = false;
	/**
	 * Created fresh at each constantpool start and attached to the class current at that moment,
	 * so entries always go to the pool of the enclosing class.
	 */
	private static J9ConstantPool j9cp;
	
	/**
	 * On start, builds a J9Thread from the attributes into j9t so that following frame elements
	 * can add to it; on end, hands a thread built from j9t to currentJvm, so a javavm start must
	 * already have run.
	 */
	public void vmthreadEl(Attributes atts, Boolean bStart) {

	    /* Start element */
	    if (Boolean.TRUE.equals(bStart)) {
	      /* Used to extract values of attributes */
	      String   sId = null;
	      String   sObj = null;
	      String   sState = null;
	      String   sMonitor = null;
	      String   sNative = null;
	      int      nIdx = 0;
	      
	      // getIndex returns -1 when the attribute is absent, so each missing attribute leaves its
	      // variable null; the same pattern is used throughout this class.
	      nIdx = atts.getIndex("id");
	      if (-1 != nIdx) {
	        sId = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("obj");
	      if (-1 != nIdx) {
	        sObj = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("state");
	      if (-1 != nIdx) {
	        sState = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("monitor");
	      if (-1 != nIdx) {
	        sMonitor = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("native");
	      if (-1 != nIdx) {
	        sNative = atts.getValue(nIdx);
	      }

		  j9t = new J9Thread( sId, sObj, sState, sMonitor, sNative) ;
	    } 
	    /* End Element */
	    else { 
	    	// The JVM receives a new J9Thread built from j9t, not j9t itself; j9t is replaced at
	    	// the next vmthread start.
	    	J9Thread storeThisThread = new J9Thread(j9t);
	    	currentJvm.addThread(storeThisThread);
	    }
	}

  /**
   * Stack elements carry nothing used here; their frame children still reach j9t through frameEl.
   */
  public void stackEl(Attributes atts, Boolean bStart) {
    	/* We are ignoring the stack element for now */
  }

 
 
  public void frameEl(Attributes atts, Boolean bStart) {
    if (Boolean.TRUE.equals(bStart)) {

      /* Used to extract values of attributes */
      String   sMethod = null;
      String   sPc = null;
      String   sArguments = null;
      int      nIdx = 0;

      nIdx = atts.getIndex("method");
      if (-1 != nIdx) {
        sMethod = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("pc");
      if (-1 != nIdx) {
        sPc = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("arguments");
      if (-1 != nIdx) {
        sArguments = atts.getValue(nIdx);
      }

      	// Frames go to whichever thread was most recently started, so they must appear between a
      	// vmthread start and the next vmthread start.
      	j9t.addFrame(sMethod, sPc, sArguments );
    }
  }

  public void fieldEl(Attributes atts, Boolean bStart) {
    if (Boolean.TRUE.equals(bStart)) {
      /* Used to extract values of attributes */
      String   sClass = null;
      String   sName = null;
      String   sSig = null;
      String   sOffset = null;
      String   sModifiers = null;
      int      nIdx = 0;

      nIdx = atts.getIndex("class");
      if (-1 != nIdx) {
        sClass = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("name");
      if (-1 != nIdx) {
        sName = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("sig");
      if (-1 != nIdx) {
        sSig = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("offset");
      if (-1 != nIdx) {
        sOffset = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("modifiers");
      if (-1 != nIdx) {
        sModifiers = atts.getValue(nIdx);
      }

      // The field is added to the class set by the latest class or arrayclass start.
      j9c.addField (sClass, sName,  sSig,  sOffset,  sModifiers ) ;
    }
  }

  public void classEl(Attributes atts, Boolean bStart) {
	    String   sId = null;
	    String   sSuper = null;
	    String   sName = null;
	    String   sInstanceSize = null;
	    String   sLoader = null;
	    String   sModifiers = null;

	    // Three cases: outside both a constant pool and a class loader, this is a real class
	    // definition; inside a constant pool, the element is a class reference of that pool;
	    // otherwise, inside a class loader, it names a class the loader has loaded. The constant
	    // pool test comes first, so it wins when both flags are set. End tags in the two nested
	    // cases are ignored.
	    if ( ( !(bWithinConstantpool)) && (!bWithinClassLoader)) {
	    	if (Boolean.TRUE.equals(bStart)) {
	    		/* Used to extract values of attributes */
	    		int      nIdx = 0;
	    		nIdx = atts.getIndex("id");
	    		if (-1 != nIdx) {
	    			sId = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("super");
	    		if (-1 != nIdx) {
	    			sSuper = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("name");
	    		if (-1 != nIdx) {
	    			sName = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("instanceSize");
	    		if (-1 != nIdx) {
	    			sInstanceSize = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("loader");
	    		if (-1 != nIdx) {
	    			sLoader = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("modifiers");
	    		if (-1 != nIdx) {
	    			sModifiers = atts.getValue(nIdx);
	    		}
            
	    		// j9c is replaced here, and every field, method, interface, static and constant
	    		// pool element until the end tag attaches to this object.
	    		j9c = new J9Class(sName, sId, sSuper, sInstanceSize, sLoader, sModifiers);

	    	}
	    	else 
	    	{ 		
	    		// The object passed on is the one built at the start, now carrying everything its
	    		// child elements added.
	    		J9JVMConsole.addClass( j9c );
	    	}
	    			/* End Element */   
	    }
	    else if (Boolean.TRUE.equals(bStart)) {
	    	/* process this event. */
	    	if (bWithinConstantpool) {

	    		String sAddress = null;
	    		/* Used to extract values of attributes */
	    		int      nIdx = 0;
	    		nIdx = atts.getIndex("id");
	    		if (-1 != nIdx) {
	    			sId = atts.getValue(nIdx);
	    		}
	    		nIdx = atts.getIndex("address");
	    		if (-1 != nIdx) {
	    			sAddress = atts.getValue(nIdx);
	    		}

	    		// Only id and address are kept for a class entry in the pool.
	    		j9cp.addClassEntry(sId, sAddress);
	    	} else {
	    		/* Used to extract values of attributes */
	    		int      nIdx = 0;
	    		nIdx = atts.getIndex("id");
	    		if (-1 != nIdx) {
	    			sId = atts.getValue(nIdx);
	    		}
	    		// Only the id is recorded; the loader's list is resolved later by
	    		// J9ClassLoader.recordLoadedClasses at the javavm end.
	    		j9cl.addLoadedClass(sId);
	    	}
	    	
	    }	
	
  }

  /**
   * Only the start tag is handled; the root element's attributes fill the Dump from DumpConsole,
   * and later elements such as jit append to the version text set here.
   */
  public void j9dumpEl(Attributes     atts, Boolean  bStart) {
    if (Boolean.TRUE.equals(bStart)) {
      String   sStamp = null;
      String   sVersion = null;
      String   sShortVersion = null;
      String   sUuid = null;
      String   sArch = null;
      String   sOSName  = null;
      String   sCpus = null;
      String   sSize = null ;
      String   sMemory = null ;
      String   sEnviron = null ;
      String   sEndian = null;
      int      nIdx = 0;

      nIdx = atts.getIndex("stamp");
      if (-1 != nIdx) {
        sStamp = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("version");
      if (-1 != nIdx) {
        sVersion = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("environ");
      if (-1 != nIdx) {
        sEnviron = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("uuid");
      if (-1 != nIdx) {
        sUuid = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("format");
      if (-1 != nIdx) {
        atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("arch");
      if (-1 != nIdx) {
        sArch = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("osname");
      if (-1 != nIdx) {
        sOSName = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("osversion");
      if (-1 != nIdx) {
        atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("cpus");
      if (-1 != nIdx) {
        sCpus = atts.getValue(nIdx);
      }
	  nIdx = atts.getIndex("size");
		if (-1 != nIdx) {
			sSize = atts.getValue(nIdx);
		}
		nIdx = atts.getIndex("memory");
		if (-1 != nIdx) {
			sMemory = atts.getValue(nIdx);
		}
		nIdx = atts.getIndex("endian");
		if (-1 != nIdx) {
			sEndian = atts.getValue(nIdx);
		}

      // The short version keeps the raw value, while the long version gets a trailing space and
      // the OS name plus another space; for example version "2.4" and osname "Linux" give "2.4
      // Linux ".
      sShortVersion = sVersion;
      sVersion += " ";
      if (sOSName != null) {
        sVersion += sOSName;
        sVersion += " ";
      }

      Dump theDump = DumpConsole.getTheDump() ;
      theDump.setStamp (sStamp);
      theDump.setVersion(sVersion);
      theDump.setUuid(sUuid);
      theDump.setArch(sArch);
      // The arch value is stored both as the architecture and as the processor type.
      theDump.setProcessorType(sArch);
      theDump.setShortVersion (sShortVersion) ;
      theDump.setMemory(sMemory) ;
      theDump.setEnviron(sEnviron) ;
      theDump.setSize(sSize) ;
      theDump.setEndian(sEndian) ;
     
      // Integer.parseInt throws NumberFormatException on null or non-numeric text, so a missing or
      // malformed cpus attribute yields a processor count of 0.
      try {
    	  int processors = Integer.parseInt(sCpus);
    	  theDump.setProcessorCount(processors);
      }
      catch (NumberFormatException e) {
    	  theDump.setProcessorCount(0);
      }
 
    }
}

  /**
   * On start, creates the JVM for the current process of the current address space and makes it
   * current both here and on the Dump; on end, runs the static post-processing that needs all of
   * this JVM's heaps, classes and loaders to have been read.
   */
  public void javavmEl(Attributes atts, Boolean bStart) {

	  if (Boolean.TRUE.equals(bStart)) {
      
      /* Used to extract values of attributes */
      String   id = null;
      int      nIdx = 0;

      nIdx = atts.getIndex("id");
      if (-1 != nIdx) {
        id = atts.getValue(nIdx);
      }

      	// The process is found through the dump's current address space index and that address
      	// space's current process index, so both must have been set before a javavm element
      	// arrives.
      	Dump theDump = DumpConsole.getTheDump() ;
    	int i =  theDump.getCurrentAS() ;
	  	J9AddressSpace as = theDump.getAddressSpace(i) ;
	  	J9Process proc = as.getProcess (as.getCurrentProcess()) ;
	  	
      	currentJvm = new J9Jvm (id, proc);
      	theDump.setCurrentJvm(currentJvm) ;
      	proc.setJvm(currentJvm, 0) ;
      }

	  else {
		  /* End of J9JVM tag so adjust Heap arrays if necessary */
		  /* This should now cover the single tag <object> processes,  assuming */
	 /* they are all output within a J9JVM element */
		  J9Heap.sortHeaps() ;
		  // These run only after every class, arrayclass and classloader element inside this JVM
		  // has been seen, because they work across all of them.
		  J9Class.reworkArrayClassReworkList() ;
		  J9ClassLoader.recordLoadedClasses() ;
	  }
  }
  
  /**
   * Unlike classEl, this ignores the constant pool and class loader flags: the start always builds
   * a new j9c and the end always passes it to J9JVMConsole.addClass.
   */
  public void arrayclassEl(Attributes     atts, Boolean  bStart) {

	    /* Start element */
	    if (Boolean.TRUE.equals(bStart)) {

	      String   sId = null;
	      String   sLeaf = null;
	      String   sArity = null;
	      String   sFirstElementOffset = null;
	      String   sSizeOffset = null;
	      String   sSizeBytes = null;
	      String   sSizeInElements = null;
	      String   sModifiers = null;
	      boolean  bSizedAsElements = false ;
	      int      nIdx = 0;
	      
	      nIdx = atts.getIndex("id");
	      if (-1 != nIdx) {
	        sId = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("leaf");
	      if (-1 != nIdx) {
	        sLeaf = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("arity");
	      if (-1 != nIdx) {
	        sArity = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("firstElementOffset");
	      if (-1 != nIdx) {
	        sFirstElementOffset = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("sizeOffset");
	      if (-1 != nIdx) {
	        sSizeOffset = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("sizeBytes");
	      if (-1 != nIdx) {
	        sSizeBytes = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("sizeInElements");
	      if (-1 != nIdx) {
	        sSizeInElements = atts.getValue(nIdx);
	        // Only the exact text "true" sets the flag; "TRUE" or "1" leave it false.
	        if (  sSizeInElements.equals("true")) {
	        	bSizedAsElements = true ;
	        }
	      }
	      nIdx = atts.getIndex("modifiers");
	      if (-1 != nIdx) {
	        sModifiers = atts.getValue(nIdx);
	      }
	      
	      // The arity attribute must be present and numeric, since Integer.parseInt throws
	      // NumberFormatException otherwise and nothing here catches it.
	      int iArity = Integer.parseInt(sArity);
	      /* add the '[' the correct number of times based on the arity */
	      String name = sLeaf; 
	      // One '[' is prefixed per dimension; leaf "X" with arity 2 gives the name "[[X".
	      for (int i = 0; i < iArity; i++) {
	          name = "[" + name;
	      }
	      
	      j9c = new J9Class(name, sId ,sLeaf , sArity ,  sFirstElementOffset ,  sSizeOffset ,
	    		  sSizeBytes ,  bSizedAsElements ,  sModifiers ) ;

	    	} 
	    	
	    	else 
	    	{ 		
	    		J9JVMConsole.addClass( j9c );
	    	}
	    			/* End Element */   
	    }  
  
 

  /**
   * The start sets GenericSaxHandler's error flag; the end reads the error string held there,
   * reports it with a prefix only when it is non-null, and clears the flag afterwards so the read
   * happens while the flag is still set.
   */
  public void errorEl(Attributes    atts,  Boolean bStart) {
	    if (Boolean.TRUE.equals(bStart)) {
	    	GenericSaxHandler.setBInErrorElement(true) ;
	    } 
	    else {
	    	String error = GenericSaxHandler.getErrorString() ;
	    		if ( error != null) {
	    			J9JVMConsole.addError( ( (" XML Error element found (passed in by jextract): "+error))  );
	    	}
		    GenericSaxHandler.setBInErrorElement(false) ;
	    	}
	  }

  /**
   * Object elements matter here only inside a constant pool, where the start adds an id and
   * address entry to j9cp.
   */
  public void objectEl(Attributes atts, Boolean bStart) {

	  if (bWithinConstantpool) {
		  
		  if (Boolean.TRUE.equals(bStart)) {
			  /* Used to extract values of attributes */
			  int      nIdx = 0;
			  String sAddress = null;
			  String sId = null ;
			  nIdx = atts.getIndex("id");
			  if (-1 != nIdx) {
				  sId = atts.getValue(nIdx);
			  }
			  nIdx = atts.getIndex("address");
			  if (-1 != nIdx) {
				  sAddress = atts.getValue(nIdx);
			  }
			  j9cp.addObjectEntry(sId, sAddress) ;
		  }

	  }
	  /* else we are not in a constant pool */

  }
  
  /**
   * Only the start is handled; the J9Heap built from the range and count is not kept in any
   * variable here, and the heaps are later sorted by the static J9Heap.sortHeaps at the javavm
   * end.
   */
  public void objectsEl(Attributes atts, Boolean bStart) {
	    /* We don't need id */
	    String   sStart = null;
	    String   sEnd = null;
	    int      nCount = 0;
	    int nIdx;
	    /* Just process the start of the element */

	    if (Boolean.TRUE.equals(bStart)) {

	      nIdx = atts.getIndex("start");
	      if (-1 != nIdx) {
	        sStart = atts.getValue(nIdx);
	      }

	      nIdx = atts.getIndex("end");
	      if (-1 != nIdx) {
	        sEnd = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("count");
	      if (-1 != nIdx) {
	        // A count attribute that is present but non-numeric throws NumberFormatException; an
	        // absent one leaves the count 0.
	        nCount = Integer.parseInt(atts.getValue(nIdx));
	      }
	      
	      new J9Heap(sStart, sEnd, nCount);
	    }
	  }

  public void methodEl(Attributes atts, Boolean bStart) {


    if (Boolean.TRUE.equals(bStart)) {

      String   sId = null;
      String   sSig = null;
      String   sName = null;
      String   sModifiers = null;
      /* Used to extract values of attributes */
      int      nIdx = 0;

      nIdx = atts.getIndex("id");
      if (-1 != nIdx) {
        sId = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("name");
      if (-1 != nIdx) {
        sName = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("sig");
      if (-1 != nIdx) {
        sSig = atts.getValue(nIdx);
      }
      nIdx = atts.getIndex("modifiers");
      if (-1 != nIdx) {
        sModifiers = atts.getValue(nIdx);
      }

      // The method is tied to the current class j9c and becomes the target of later bytecode and
      // jit elements.
      j9m = new J9Method (j9c, sId, sName, sSig, sModifiers) ;


    }
  }

  public void bytecodeEl(Attributes    atts, Boolean bStart) {
	  if (Boolean.TRUE.equals(bStart)) {
		  String   sStart = null;
		  String   sEnd = null;
		  int      nIdx = 0;
		  nIdx = atts.getIndex("start");
		  if (-1 != nIdx) {
			  sStart = atts.getValue(nIdx);
		  }
		  nIdx = atts.getIndex("end");
		  if (-1 != nIdx) {
			  sEnd = atts.getValue(nIdx);
		  }
      
		  // The range is added to the method from the latest method start.
		  j9m.addBytecode(sStart , sEnd) ;
	  }
	  }


  /**
   * A jit element has two forms: with a version attribute it records the JIT version and extends
   * the dump's version text; without one it describes a compiled code range of the current method.
   */
  public void jitEl(Attributes    atts,  Boolean bStart) {

	  if (Boolean.TRUE.equals(bStart)) {
		  String   sStart = null;
		  String   sEnd = null;
		  String   sId = null;
		  String  sVersion = null;
		  boolean bObsolete = false ;
		  int      nIdx = 0;
		  nIdx = atts.getIndex("version");
		  if (-1 != nIdx) {
			  sVersion = atts.getValue(nIdx);
		  }
		  
		  nIdx = atts.getIndex("start");
		  if (-1 != nIdx) {
        	sStart = atts.getValue(nIdx);
      	  }
		  nIdx = atts.getIndex("end");
		  if (-1 != nIdx) {
			  sEnd = atts.getValue(nIdx);
		  }
		  nIdx = atts.getIndex("id");
		  if (-1 != nIdx) {
			  sId = atts.getValue(nIdx);
		  }
		  // The mere presence of obsolete sets the flag, whatever its value, so even
		  // obsolete="false" causes the range to be skipped.
		  nIdx = atts.getIndex("obsolete");
		  if (-1 != nIdx) {
			  bObsolete = true ;
		  }
		 
      
		  if (sVersion == null)  {
			  /* we don't add if the jit element is obsolete */
			  if (!bObsolete ) {
				  j9m.addJitcode(sStart , sEnd , sId) ;
			  } 
		  }
		  else {
			  J9JVMConsole.setJitVersion(sVersion);
			  Dump theDump = J9JVMConsole.getTheDump() ;
			  String version = theDump.getVersion() ;
			  // Appends to the text set by j9dumpEl, so "2.4 Linux " becomes "2.4 Linux  (jit X)"
			  // with two spaces; this assumes the j9dump start came first.
			  version += " (jit " + sVersion + ")" ;
			  theDump.setVersion(version) ;
		  }
	  }

	  }
  
  public void interfaceEl(Attributes    atts, Boolean bStart) {
	    String   sName = null;
	    if (Boolean.TRUE.equals(bStart)) {
	      // getValue by name returns null when the attribute is absent, and such interfaces are
	      // skipped.
	      sName = atts.getValue("name");
	      if (sName != null) {
	        j9c.addInterface(sName);
	      }
	    }
	  }

  public void constantpoolEl(Attributes    atts, Boolean bStart) {


	    /* Handled in the global class.   */
	    /* Mechanics of adding entries to */
	    /* constant pool differs depending*/
	    /* on type of entry               */

	    /* Start element */
	    if (Boolean.TRUE.equals(bStart)) {
	    	bWithinConstantpool = true ;
	    	j9cp = new J9ConstantPool() ;
	    	// The pool is attached to the class before any entries are added; nested class and
	    	// object elements then fill it through j9cp.
	    	j9c.addConstantPool(j9cp);
	    }
	    else { 
	    	bWithinConstantpool = false ;
	    }
	    
	  }

  public void staticEl(Attributes    atts, Boolean bStart) {
	    if (Boolean.TRUE.equals(bStart)) {
	    
	      String   sValue = null;
	      String   sSig = null ;
	      String   sName = null ;
	      String   sModifiers = null ;
	      /* Used to extract values of attributes */
	      int      nIdx = 0;

	      nIdx = atts.getIndex("value");
	      if (-1 != nIdx) {
	        sValue = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("name");
	      if (-1 != nIdx) {
	        sName = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("sig");
	      if (-1 != nIdx) {
	        sSig = atts.getValue(nIdx);
	      }
	      nIdx = atts.getIndex("modifiers");
	      if (-1 != nIdx) {
	        sModifiers = atts.getValue(nIdx);
	      }
	      // The static is tied to the current class through the constructor argument; the object
	      // is not kept here.
	      new J9Static (j9c, sName, sSig , sModifiers , sValue) ;
	  }
	}

  
  public void classloaderEl(Attributes atts, Boolean bStart) {

	    if (Boolean.TRUE.equals(bStart)) {

	    	// The flag is set before anything else so that the class elements nested in this
	    	// loader record loaded classes rather than defining new ones.
	    	bWithinClassLoader = true ;
	    	String   sId = null;
	    	String   sObj = null;
	    	int      nIdx = 0;
	    	nIdx = atts.getIndex("id");
	    	if (-1 != nIdx) {
	    		sId = atts.getValue(nIdx);
	    	}
	    	nIdx = atts.getIndex("obj");
	    	if (-1 != nIdx) {
	    		sObj = atts.getValue(nIdx);
	    	}
	    	j9cl = new J9ClassLoader(sId , sObj);
	    	// The loader is registered with the JVM set by the latest javavm start.
	    	currentJvm.addClasLoader(j9cl) ;
	    }
	    else {
	    	bWithinClassLoader = false ;
	    }
  }
	
  public void libraryEl(Attributes atts, Boolean bStart) {

	    if (Boolean.TRUE.equals(bStart)) {

	    	String   sHandle = null;
	    	String   sName = null;
	    	int      nIdx = 0;
	    	
	    	nIdx = atts.getIndex("handle");
	    	if (-1 != nIdx) {
	    		sHandle = atts.getValue(nIdx);
	    	}
	    	nIdx = atts.getIndex("name");
	    	if (-1 != nIdx) {
	    		sName = atts.getValue(nIdx);
	    	}
	    	// j9cl is not cleared at the classloader end, so a library goes to the most recently
	    	// started loader, even one already closed.
	    	j9cl.addLibrary(new J9ClassLoaderLibrary(sHandle, sName)) ;
	    }
  }
			
  public void monitorEl(Attributes atts, Boolean bStart) {

	    if (Boolean.TRUE.equals(bStart)) {

	    	String   sId = null;
	    	String   sOwner = null;
	    	String   sName = null ;
	    	String   sObject = null ;
	    	int      nIdx = 0;
	    	
	    	nIdx = atts.getIndex("id");
	    	if (-1 != nIdx) {
	    		sId = atts.getValue(nIdx);
	    	}
	    	nIdx = atts.getIndex("name");
	    	if (-1 != nIdx) {
	    		sName = atts.getValue(nIdx);
	    	}
	    	nIdx = atts.getIndex("owner");
	    	if (-1 != nIdx) {
	    		sOwner = atts.getValue(nIdx);
	    	}
	    	nIdx = atts.getIndex("object");
	    	if (-1 != nIdx) {
	    		sObject = atts.getValue(nIdx);
	    	}
	    	// This local j9m hides the static method field of the same name, so the current method
	    	// is left unchanged.
	    	J9Monitor j9m = new J9Monitor(sId, sName, sOwner, sObject);
	    	currentJvm.addMonitor(j9m);
	    }
  }
  
  
  /**
   * The flag gates buffersEl, headerEl and heapEl, which do nothing outside a trace element.
   */
  public void traceEl(Attributes atts,  Boolean bStart) {
	    if (Boolean.TRUE.equals(bStart)) {
	    	inTraceElement = true ;
	    }
	    else {
	    	inTraceElement = false ;
	    }
	  }

	  /**
	   * Inside a trace element the start passes the buffer address, size, link offset, data offset
	   * and terminator to J9JVMConsole.addTraceBuffer; absent attributes arrive as null.
	   */
	  public void buffersEl(Attributes    atts,  Boolean bStart) {
	    String   buffAddress = null;
	    String   buffSize = null;
	    String   buffLinkOffset = null;
	    String   buffDataOffset = null;
	    String   buffTerminator = null;

	    /* Only process the start of the element */
	    if (inTraceElement) {
	      if (Boolean.TRUE.equals(bStart)) {

	        int nIdx = 0;

	        nIdx = atts.getIndex("address");
	        if (-1 != nIdx) {
	          buffAddress = atts.getValue(nIdx);
	        }
	        nIdx = atts.getIndex("size");
	        if (-1 != nIdx) {
	          buffSize = atts.getValue(nIdx);
	        }
	        nIdx = atts.getIndex("link");
	        if (-1 != nIdx) {
	          buffLinkOffset = atts.getValue(nIdx);
	        }
	        nIdx = atts.getIndex("offset");
	        if (-1 != nIdx) {
	          buffDataOffset = atts.getValue(nIdx);
	        }
	        nIdx = atts.getIndex("terminator");
	        if (-1 != nIdx) {
	          buffTerminator = atts.getValue(nIdx);
	        }
	        J9JVMConsole.addTraceBuffer(buffAddress, buffSize, buffLinkOffset, buffDataOffset, buffTerminator);
	      }
	    }
	  }
	  
	  
	  /**
	   * Each attribute is applied as soon as it is found: address is parsed as hexadecimal into a
	   * long, size as a decimal int, and non-numeric size text throws NumberFormatException.
	   */
	  public void headerEl(Attributes    atts, Boolean  bStart) {
		  String   hdrAddress = null;
	      String   hdrSize = null;
	      int      nIdx = 0;
	    
	      /* Only process the start of the element */
	      if (inTraceElement) {
	          if (Boolean.TRUE.equals(bStart)) {
	        	  
	              nIdx = atts.getIndex("address");
	              if (-1 != nIdx) {
	            	hdrAddress = atts.getValue(nIdx);
	            	J9JVMConsole.setTraceFileHeaderAddress(DumpUtils.parseLongHex(hdrAddress));
	              }
	              nIdx = atts.getIndex("size");
	              if (-1 != nIdx) {
	            	hdrSize = atts.getValue(nIdx);
	            	J9JVMConsole.setTraceFileHeaderLength(Integer.parseInt(hdrSize));
	              }
	          }
	      }
	  }
	  
	  
	  	/**
	  	 * The start sets the GPF flag and reports the failing thread values in upper case, so
	  	 * "abc" arrives as "ABC"; both attributes must be present, since toUpperCase is called on
	  	 * each without a null check. The end clears the flag.
	  	 */
	  	public void gpfEl(Attributes    atts, Boolean bStart) {
		    String failingThread = "";
		    String nativeFailingThread = "";
		    
		    if (Boolean.TRUE.equals(bStart)) {
		      GenericSaxHandler.setBInGpfElement(true);
		      failingThread = atts.getValue("failingThread");
		      nativeFailingThread = atts.getValue("nativeFailingThread");
		      J9JVMConsole.setFailingThread(failingThread.toUpperCase(), nativeFailingThread.toUpperCase());
		    } else {
		      GenericSaxHandler.setBInGpfElement(false) ;
		    }

		  }
	  
	  /**
	   * The attribute values are only read on a start inside a trace element, so in every other
	   * case they stay null and none of the setters below runs.
	   */
	  public void heapEl(Attributes    atts, Boolean bStart) {

	      String   name = null;
	      String   objectAlignment = null;
	      String   minimumObjectSize = null;
	      int      nIdx = 0;

	      /* Only process the start of the element */
	      if (inTraceElement) {
	        if (Boolean.TRUE.equals(bStart)) {

	          nIdx = atts.getIndex("name");
	          if (-1 != nIdx) {
	        	  name = atts.getValue(nIdx);
	          }
	          nIdx = atts.getIndex("objectAlignment");
	          if (-1 != nIdx) {
	        	  objectAlignment = atts.getValue(nIdx);
	          }
	          nIdx = atts.getIndex("minimumObjectSize");
	          if (-1 != nIdx) {
	        	  minimumObjectSize = atts.getValue(nIdx);
	          }
	        } 
	      }
	      
	      // Heap settings are static on J9Heap, so a later heap element overwrites values an
	      // earlier one set.
	      if (name != null ) {  
	    	  J9Heap.setName(name) ;  
	      }
	      if (objectAlignment != null ) {  
	    	  J9Heap.setObjectAlignment(objectAlignment) ;  
	      }
	      if (minimumObjectSize != null ) {  
	    	  J9Heap.setMinimumObjectSize(minimumObjectSize) ;  
	      }
	    }

	  public void javavminitargsEl(Attributes    atts, Boolean  bStart) 
  {
		  if (Boolean.TRUE.equals(bStart)) {
			  int   nIdx = 0;
			  nIdx = atts.getIndex("version");
			  if (-1 != nIdx) {
				  atts.getValue(nIdx);
			  }
			  nIdx = atts.getIndex("noptions");
			  if (-1 != nIdx) {
				  atts.getValue(nIdx);
			  }
			  nIdx = atts.getIndex("ignoreunrecognized");
			  if (-1 != nIdx) {
				  atts.getValue(nIdx);
			  }
		  }
	
  } 
		  
	  /**
	   * The option goes to the JVM the Dump reports as current, which javavmEl sets; nothing is
	   * added when optionstring is absent.
	   */
	  public void javavmoptionEl(Attributes    atts, Boolean  bStart) 
  {
		  if (Boolean.TRUE.equals(bStart)) {

			  int   nIdx = 0;
			  String   optionstring = null ;

			  nIdx = atts.getIndex("optionstring");
			  if (-1 != nIdx) {
				  optionstring = atts.getValue(nIdx);
				  Dump theDump = DumpConsole.getTheDump() ;
				  J9Jvm jvm = theDump.getCurrentJvm() ;
				  jvm.addOption(optionstring) ;
			  }		
			  
		  }
	
  }
	  
	  
	  
	  /**
	   * Each property arrives through propertyEl, so the enclosing element needs no handling.
	   */
	  public void systemPropertiesEl(Attributes atts, Boolean bStart) {
		    /* Not currently used */
   }
  
	  
	  
	  /**
	   * Each property is stored on the current JVM, and the java.fullversion key also sets the
	   * dump's full version; the key attribute must be present, because key.equals is called on it
	   * directly.
	   */
	  public void propertyEl(Attributes   atts, Boolean  bStart) 
	  { 
		  if (Boolean.TRUE.equals(bStart)) {
		    	String key = null ;
		    	String value = null ;
		      int nIdx = 0;

		      nIdx = atts.getIndex("key");
		      if (-1 != nIdx) {
		        key = atts.getValue(nIdx);
		      }
		      nIdx = atts.getIndex("value");
		      if (-1 != nIdx) {
		        value = atts.getValue(nIdx);
		      }
			  
		      currentJvm.addProperty(key, value);
		      if ( key.equals("java.fullversion")) {
		    	  Dump theDump = DumpConsole.getTheDump() ;
		      	  theDump.setFullVersion(value) ;
		      }
		  }
	  }
}
