package com.ibm.jvm.j9.dump.systemdump;

import com.ibm.recordio.RecordFile;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A dump held in a z/OS MVS dataset, read record by record through the record I/O package and
 * seen as one stream of bytes, read big-endian as RandomAccessFile reads them. The record that
 * holds the file pointer is kept in a buffer.
 */
public class DatasetDumpFile implements DumpFile
{
	private String dumpName;
	private RecordFile dataset;
	private int lrecl;
	private byte[] record;
	private int recordLength;
	/**
	 * -1 matches no record number, so the first read always loads a record.
	 */
	private long recordNumber = -1;
	private long position;

	/**
	 * @param datasetName - the dataset name without the "//" prefix, as dumpStat checks it
	 */
	public DatasetDumpFile(String datasetName) throws FileNotFoundException
	{
		dumpName = datasetName;
		// The "//" prefix is added only here, so dumpName keeps the name as given.
		dataset = RecordFile.getInstanceOf("//" + datasetName);
		if (!dataset.exists())
		{
			throw new FileNotFoundException("Dataset //" + datasetName + " not found");
		}
		lrecl = dataset.getLrecl();
		// This one record buffer, lrecl bytes long, serves every read.
		record = new byte[lrecl];
	}

	public void close() throws IOException { dataset.close(); }

	public String getDumpName() { return dumpName; }

	public long getFilePointer() throws IOException { return position; }

	/**
	 * Counts every record as lrecl bytes. For example, 100 records of 4096 give 409600.
	 */
	public long length() throws IOException { return dataset.getRecordCount() * lrecl; }

	public int read() throws IOException
	{
		byte[] b = new byte[1];
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	public int read(byte[] buf) throws IOException { return read(buf, 0, buf.length); }

	/**
	 * Copies from as many records as the read spans. Fewer bytes than asked come back only at
	 * the end of the dataset, and -1 when nothing is left there.
	 */
	public int read(byte[] b, int offset, int length) throws IOException
	{
		int done = 0;
		while (done < length)
		{
			// Maps the position to a record and an offset in it. With lrecl 80, position 170 is
			// record 2, offset 10.
			long n = position / lrecl;
			if (n != recordNumber)
			{
				// A record is read only when the position moves into another record; recordLength
				// may be less than lrecl.
				recordLength = dataset.read(n, record);
				recordNumber = n;
			}
			int from = (int) (position % lrecl);
			int count = Math.min(length - done, recordLength - from);
			// Nothing is left in this record, either because it is short or because the read is
			// past the end. The loop stops and the bytes copied so far are returned.
			if (count <= 0)
			{
				break;
			}
			System.arraycopy(record, from, b, offset + done, count);
			done += count;
			position += count;
		}
		// A zero-length request returns 0, not -1.
		return (done == 0 && length > 0) ? -1 : done;
	}

	public byte readByte() throws IOException { return (byte) readUnsignedByte(); }

	public void readFully(byte[] b, int off, int len) throws IOException
	{
		if (read(b, off, len) < len)
		{
			throw new EOFException();
		}
	}

	public void readFully(byte[] b) throws IOException { readFully(b, 0, b.length); }

	public int readInt() throws IOException { return (int) readBigEndian(4); }

	public long readLong() throws IOException { return readBigEndian(8); }

	public short readShort() throws IOException { return (short) readBigEndian(2); }

	public int readUnsignedByte() throws IOException
	{
		int value = read();
		if (value < 0)
		{
			throw new EOFException();
		}
		return value;
	}

	/**
	 * Only moves the pointer; the record is loaded by the next read.
	 */
	public void seek(long position) throws IOException { this.position = position; }

	/**
	 * Reads size bytes, the most significant first.
	 */
	private long readBigEndian(int size) throws IOException
	{
		byte[] b = new byte[size];
		readFully(b);
		long value = 0;
		for (int i = 0; i < size; i++)
		{
			// Bytes {0x12, 0x34} give 0x1234. readInt and readShort then cut the result to 32 or
			// 16 bits.
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
