package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * A Java VM described by the dump's metadata: its threads, class loaders, monitors, options
 * and system properties.
 */
public class J9Jvm
{
	private String id;
	private J9Process owningProcess;
	private Vector threads = new Vector();
	private Vector classLoaders = new Vector();
	private Vector monitors = new Vector();
	private Vector options = new Vector();
	private Properties properties = new Properties();

	/**
	 * @param id - address of the JavaVM structure, in hex
	 * @param owningProcess - the process the VM runs in
	 */
	public J9Jvm(String id, J9Process owningProcess)
	{
		this.id = id;
		this.owningProcess = owningProcess;
	}

	public String getId()
	{
		return id;
	}

	public J9Process getOwningProcess()
	{
		return owningProcess;
	}

	/**
	 * Adds a Java thread, and makes it known to the console by its id.
	 */
	public void addThread(J9Thread t)
	{
		threads.add(t);
		// Each added thread is also registered with the console so it can be found by id. Adding
		// the same thread twice lists it twice here.
		J9JVMConsole.addThread(t);
	}

	public Vector getThreads()
	{
		// Returns the live list, not a copy, so changes made by the caller show here.
		return threads;
	}

	public Iterator getJavaThreads()
	{
		return threads.iterator();
	}

	public void addClasLoader(J9ClassLoader cl)
	{
		classLoaders.add(cl);
	}

	public void addMonitor(J9Monitor m)
	{
		monitors.add(m);
	}

	public void addOption(String option)
	{
		options.add(option);
	}

	public void addProperty(String key, String value)
	{
		// A repeated key keeps only the last value.
		properties.setProperty(key, value);
	}
}
