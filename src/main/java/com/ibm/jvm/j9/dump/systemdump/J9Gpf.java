package com.ibm.jvm.j9.dump.systemdump;

/**
 * The threads named by the metadata as the ones that failed.
 */
public class J9Gpf
{
	private String failingThread;
	private String failingNativeThread;

	public String getFailingThread()
	{
		// Null until setFailingThread is called.
		return failingThread;
	}

	public void setFailingThread(String id)
	{
		failingThread = id;
	}

	public String getFailingNativeThread()
	{
		return failingNativeThread;
	}

	public void setFailingNativeThread(String id)
	{
		failingNativeThread = id;
	}
}
