/*
 * Records one class loader from a dump: its id, its object address parsed from hex, its libraries,
 * and two lists of loaded classes, one of J9Class objects and one of class id strings. Each new
 * instance registers itself with J9JVMConsole. recordLoadedClasses goes through every class known
 * by name and adds each to its loader's J9Class list.
 */
package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class J9ClassLoader {
	String id;
	long obj;
	Vector libraries;
	Vector definedLoadedClasses;
	Vector cachedLoadedClasses;
	
	public J9ClassLoader(String id, String obj) {
		super();
		libraries = new Vector();
		definedLoadedClasses  = new Vector();
		cachedLoadedClasses = new Vector();
		this.id = id;
		this.obj = DumpUtils.parseLongHex(DumpUtils.stripOff0x(obj));
		J9JVMConsole.addClassLoader(this);
	}
	
	public void addLibrary(J9ClassLoaderLibrary lib) {
		libraries.add(lib);
	}
	
	public void addLoadedClass(J9Class cl) {
		definedLoadedClasses.add(cl);
	}
	public void addLoadedClass(String id) {
		cachedLoadedClasses.add(id);
	}
	
	/**
	 * Returns null rather than an empty array when there are no libraries.
	 */
	public J9ClassLoaderLibrary[] getLibraries() {
		J9ClassLoaderLibrary[] libs = null;
		int numLibs = libraries.size();
		if (numLibs > 0) {
			libs = new J9ClassLoaderLibrary[numLibs];
			for(int i = 0; i < numLibs; i++) {
				libs[i] = (J9ClassLoaderLibrary)libraries.get(i);
			}
			return libs;
		}
		return libs;
	}
	
	public String getId() {
		return id;
	}
	
	public long getObj() {
		return obj;
	}

	/**
	 * Classes with a null loader id are skipped; any other id is looked up with
	 * J9JVMConsole.getClassLoader.
	 */
	public static void recordLoadedClasses() {
		Set s = J9JVMConsole.getKnownClassesByName().keySet();
		Iterator it = s.iterator();
		String x = null;
		while(it.hasNext()) {
			x = (String) it.next();
			J9Class j9c = J9JVMConsole.getClass(x);
			String cl = j9c.getLoader();
			if (null != cl) {
				J9ClassLoader j9cl = J9JVMConsole.getClassLoader(cl);
				j9cl.addLoadedClass(j9c);
			}
		}
	}
	
	public Vector getDefinedLoadedClasses() {
		return definedLoadedClasses;
	}
	
	public Vector getCachedLoadedClasses() {
		return cachedLoadedClasses;
	}
}
