package com.ibm.jvm.j9.dump.systemdump;

/**
 * One class or object that a constant pool refers to.
 */
public class J9ConstantPoolEntry
{
	private String id;
	private String address;

	/**
	 * @param id - the class or object referred to, in hex
	 * @param address - where the pool holds the reference
	 */
	public J9ConstantPoolEntry(String id, String address)
	{
		this.id = id;
		this.address = address;
	}

	/**
	 * Only the id is read back; address has no getter.
	 */
	public String getId()
	{
		return id;
	}
}
