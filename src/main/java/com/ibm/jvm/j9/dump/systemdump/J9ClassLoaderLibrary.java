package com.ibm.jvm.j9.dump.systemdump;

/**
 * A native library loaded by a class loader.
 */
public class J9ClassLoaderLibrary
{
	private String handle;
	private String name;

	/**
	 * Both values are kept as given; this class has no getters for them.
	 */
	public J9ClassLoaderLibrary(String handle, String name)
	{
		this.handle = handle;
		this.name = name;
	}
}
