package com.ibm.jvm.j9.dump.systemdump;

import java.io.FileNotFoundException;

/**
 * A dump held in a z/OS MVS dataset.
 */
public class DatasetDumpFile extends FlatDumpFile
{
	public DatasetDumpFile(String datasetName) throws FileNotFoundException
	{
		super(datasetName);
	}
}
