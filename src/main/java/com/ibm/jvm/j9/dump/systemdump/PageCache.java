package com.ibm.jvm.j9.dump.systemdump;

/**
 * A small cache of pages of dump memory. Each page holds bytes read from one memory range,
 * starting at the address of the read that filled it; the least recently used page is reused
 * on a miss.
 */
public class PageCache
{
	int pageSize;
	private Page[] pages;
	private long clock;

	public PageCache()
	{
		// 16 pages of 4096 bytes.
		this(16, 4096, 0, 0);
	}

	/**
	 * @param pageCount - the number of pages kept
	 * @param pageSize - the bytes read to fill a page
	 * @param growth - not used
	 * @param shrink - not used
	 */
	public PageCache(int pageCount, int pageSize, double growth, double shrink)
	{
		this.pageSize = pageSize;
		pages = new Page[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			pages[i] = new Page();
		}
	}

	/**
	 * @return the page that holds size bytes at vaddr of range key, else an emptied page to fill,
	 * or null when the read is larger than a page
	 */
	public Page find(int key, long vaddr, int size)
	{
		if (size > pageSize)
		{
			// null tells the caller that this read cannot be cached.
			return null;
		}
		Page oldest = pages[0];
		for (int i = 0; i < pages.length; i++)
		{
			if (pages[i].holds(key, vaddr, size))
			{
				// Every hit and every reuse advances the clock, so the page with the smallest used
				// value was touched longest ago.
				pages[i].used = ++clock;
				return pages[i];
			}
			// Pages never used have used 0, so they are taken before any filled page.
			if (pages[i].used < oldest.used)
			{
				oldest = pages[i];
			}
		}
		// Emptied before it is returned, so the page matches no lookup until push fills it.
		oldest.data = null;
		oldest.used = ++clock;
		return oldest;
	}

	public class Page
	{
		private int key;
		private long start;
		private byte[] data;
		private long used;

		public boolean isEmpty()
		{
			return data == null;
		}

		public void push(int key, long vaddr, byte[] data)
		{
			this.key = key;
			this.start = vaddr;
			this.data = data;
		}

		/**
		 * @return the bytes at vaddr, fewer than size only where the range ends within the page,
		 * or null when the page does not hold them
		 */
		public byte[] pull(int key, long vaddr, int size)
		{
			if (!holds(key, vaddr, size))
			{
				return null;
			}
			// holds has checked that offset lies within data, so the cast and the copy stay in
			// bounds.
			int offset = (int) (vaddr - start);
			int count = Math.min(size, data.length - offset);
			byte[] buf = new byte[count];
			System.arraycopy(data, offset, buf, 0, count);
			return buf;
		}

		boolean holds(int key, long vaddr, int size)
		{
			long offset = vaddr - start;
			if (data == null || key != this.key || offset < 0 || offset >= data.length)
			{
				return false;
			}
			// A page shorter than pageSize ends where its range ends. A read running past its end
			// still hits and gets only the bytes left. With pageSize 4096, 100 bytes of data,
			// offset 90 and size 20, it hits and returns 10 bytes.
			return offset + size <= data.length || data.length < pageSize;
		}
	}
}
