package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.jvm.j9.dump.commandconsole.DumpUtils;

import java.util.Vector;

/**
 * A thread found in the dump: a Java thread from the metadata (J9Thread) or a native thread
 * read by a dump reader, with its registers, stack and native frames.
 */
public class GenericThread
{
	String threadId;
	String threadName;
	String threadDetails;
	String javaLangThreadObjectAddress;
	String state;
	String monitorId;
	long stackstart;
	int stacksize;
	NativeThreadContext context;
	private Vector registers = new Vector();
	private Vector nativeFrames = new Vector();

	/**
	 * Copies every field of another thread.
	 */
	public GenericThread(GenericThread other)
	{
		threadId = other.threadId;
		threadName = other.threadName;
		threadDetails = other.threadDetails;
		javaLangThreadObjectAddress = other.javaLangThreadObjectAddress;
		state = other.state;
		monitorId = other.monitorId;
		stackstart = other.stackstart;
		stacksize = other.stacksize;
		// The context object is shared with the other thread, not copied.
		context = other.context;
		// The vectors are cloned, so frames or registers added to the copy do not show in the
		// original. The Register and StackFrame objects themselves are shared.
		registers = (Vector) other.registers.clone();
		nativeFrames = (Vector) other.nativeFrames.clone();
	}

	/**
	 * @param id - thread id (in hex)
	 * @param obj - java.lang.Thread object (in hex) or null for native threads
	 * @param state - state of the thread
	 * @param monitor - monitor the thread is blocked or waiting on (in hex), or null
	 */
	public GenericThread(String id, String obj, String state, String monitor)
	{
		threadId = id;
		javaLangThreadObjectAddress = obj;
		this.state = state;
		monitorId = monitor;
	}

	/**
	 * A native thread.
	 * @param id - thread id
	 * @param stackstart - start address of the native stack
	 * @param stacksize - size of the native stack
	 * @param unused - not used
	 */
	public GenericThread(String id, long stackstart, int stacksize, int unused)
	{
		threadId = id;
		this.stackstart = stackstart;
		this.stacksize = stacksize;
	}

	public String getThreadId()
	{
		return threadId;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public String getMonitorId()
	{
		return monitorId;
	}

	public String getState()
	{
		return state;
	}

	public boolean isJavaThread()
	{
		// Always false for a GenericThread itself.
		return false;
	}

	/**
	 * True when s is this thread's id (in either case, with or without 0x and leading zeros),
	 * or appears in its name.
	 */
	public boolean matchIdOrName(String s)
	{
		if (s == null || s.length() == 0)
		{
			return false;
		}
		// Ids compare as numbers, so "0x00ab" matches "AB". If either does not parse as hex, they
		// compare as text ignoring case.
		if (threadId != null && sameHex(threadId, s))
		{
			return true;
		}
		String name = threadName;
		if (name == null)
		{
			try
			{
				// getThreadName may be overridden to work the name out. A RuntimeException from it
				// counts as having no name.
				name = getThreadName();
			}
			catch (RuntimeException e)
			{
				// the name cannot be worked out yet
			}
		}
		// The name match is a case-sensitive substring test.
		return name != null && name.indexOf(s) != -1;
	}

	private static boolean sameHex(String a, String b)
	{
		try
		{
			return DumpUtils.parseLongHex(a) == DumpUtils.parseLongHex(b);
		}
		catch (NumberFormatException e)
		{
			// Reached when either string fails to parse as hex.
			return a.equalsIgnoreCase(b);
		}
	}

	public void printHeader(StringBuffer sb)
	{
		sb.append("Info for thread - " + threadId + "\n===============================\n");
	}

	/**
	 * Appends the frames found by the stack walk, each with the symbol of its pc when known.
	 */
	public void printNativeFrames(StringBuffer sb)
	{
		if (nativeFrames.size() == 0)
		{
			sb.append("\t No native frames available\n");
			return;
		}
		for (int i = 0; i < nativeFrames.size(); i++)
		{
			sb.append("\t" + nativeFrames.get(i) + "\n");
		}
	}

	public long getStackstart()
	{
		return stackstart;
	}

	public int getStacksize()
	{
		return stacksize;
	}

	public NativeThreadContext getContext()
	{
		return context;
	}

	public void addNativeFrame(StackFrame f)
	{
		nativeFrames.add(f);
	}

	public void addRegister(Register r)
	{
		registers.add(r);
	}

	/**
	 * The id, stack bounds and registers of the thread.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("  Id      : " + threadId + "\n");
		// Long.toHexString prints unsigned, so a stack start with the top bit set shows as a
		// 16-digit address.
		sb.append("  Stack   : 0x" + Long.toHexString(stackstart) + " size 0x" + Integer.toHexString(stacksize) + "\n");
		if (registers.size() != 0)
		{
			sb.append("  Registers:\n");
			for (int i = 0; i < registers.size(); i++)
			{
				// Registers print four to a line, each line starting with a tab. Six registers
				// give one line of four and one of two.
				sb.append((i % 4 == 0) ? "\t" : "  ").append(registers.get(i));
				if (i % 4 == 3 || i == registers.size() - 1)
				{
					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}
}
