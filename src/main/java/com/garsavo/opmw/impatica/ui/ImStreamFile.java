/*
 * Gives random-access byte reads over a file through a cache of four 16384-byte pages (1<<14)
 * filled from a forward-only FileInputStream. seek only moves m_pos, and read() finds the page
 * holding that position or loads it on a miss, evicting with a second-chance clock. Loading a page
 * that lies behind the stream position closes the file and reads forward again from the start. The
 * file length becomes known only when the stream ends, and it is then kept in m_length.
 */
package com.garsavo.opmw.impatica.ui;

import android.util.Log;

import com.garsavo.opmw.impatica.core.ImIstream;
import com.garsavo.opmw.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImStreamFile extends InputStream implements ImIstream
{
	static final boolean TRACE = false;

	static final int PAGEBITS = 14;
	static final int PAGESIZE = 1 << PAGEBITS;
	static final int PAGEMASK = PAGESIZE - 1;
	static final int PAGEN = 4;

	int m_pos;
	String m_filename;

	int m_inpos;
	InputStream m_in;

	/**
	 * Parallel per-slot arrays: a page number of -1 marks an empty slot, and the use bit gives a
	 * page a second chance before eviction.
	 */
	byte[][] m_pagemap = new byte[PAGEN][];
	int[] m_pagenum = new int[PAGEN];
	boolean[] m_pageuse = new boolean[PAGEN];
	/**
	 * Slot of the most recently read page, checked first so sequential reads skip the search.
	 */
	int m_lru;
	/**
	 * -1 until end of file is reached.
	 */
	int m_length = -1;

	private final void init()
	{
		for (int i = 0; i < PAGEN; i++)
		{
			m_pagenum[i] = -1;
			m_pageuse[i] = false;
		}
		m_length = -1;
	}

	public ImStreamFile()
	{
	}

	public boolean open(InputStream in)
	{
		// Always fails; only the filename form can be opened.
		return false;
	}

	public boolean open(String filename)
	{
		close();
		init();
		m_filename = filename;
		m_pos = 0;
		// Loading page 0 checks that the file opens and holds at least one byte; an empty file
		// returns false.
		int pagen = readPage(0);
		if (pagen == -1)
		{
			return false;
		}
		return true;
	}

	public void close()
	{
		if (m_in != null)
		{
			try
			{ 

				m_in.close();
				m_in = null;
				m_inpos = 0;
			}
			catch (IOException e)
			{      	 
				Logger.log(e);
			}
		}
	}

	public int read()
	{
		int lru = m_lru;
		// For example, position 20000 is in page 20000>>14 = 1, at offset 20000&16383 = 3616.
		int pagen = m_pos >> PAGEBITS;
		if (m_pagenum[lru] != pagen)
		{
			for (lru = 0; lru < PAGEN; lru++)
			{
				if (m_pagenum[lru] == pagen) break;
			}
		}
		if (lru == PAGEN)
		{
			lru = readPage(pagen);
			if (lru == -1)
			{
				return -1;
			}
		}
		// A cached last page is only partly filled, so positions past the recorded length still
		// report end.
		if (m_length >= 0 && m_pos >= m_length)
		{
			return -1;
		}
		m_lru = lru;
		m_pageuse[lru] = true;
		// Masking to 0..255 keeps -1 meaning end of data only.
		return m_pagemap[lru][m_pos++ & PAGEMASK] & 0xFF;
	}

	public int read(byte data[], int offset, int length)
	{
		if (length == 0) return 0;
		int c = read();
		if (c == -1) return -1;
		data[offset++] = (byte) c;
		length--;
		if (length == 0) return 1;
		// The rest is copied only from the page just read, so a call may return fewer bytes than
		// asked. If the first byte ended a page, it returns 1.
		int pos = m_pos & PAGEMASK;
		int len = PAGESIZE - pos;
		if (len == PAGESIZE) return 1; // page boundary reached
		if (m_length >= 0 && m_length - m_pos < len) len = m_length - m_pos;
		if (length > len) length = len;
		System.arraycopy(m_pagemap[m_lru], pos, data, offset, length);
		m_pos += length;
		return length + 1;
	}

	/**
	 * Walks the clock from m_lru, clearing use bits as it passes, until a slot with a clear bit is
	 * found; since bits are cleared, the walk ends within one lap plus one slot.
	 */
	public final int readPage(int pagen)
	{
		int lru = m_lru;
		while (true)
		{
			if (++lru == PAGEN) lru = 0;
			if (!m_pageuse[lru]) break;
			m_pageuse[lru] = false;
		}
		// The slot is marked empty during the load, so a failed load leaves no stale page number.
		m_pagenum[lru] = -1;
		byte[] page = m_pagemap[lru];
		if (page == null)
		{
			page = new byte[PAGESIZE];
			m_pagemap[lru] = page;
		}
		int pos = pagen * PAGESIZE;
		if (m_in != null)
		{
			// The stream only moves forward, so reaching an earlier page means reopening the file.
			if (pos < m_inpos)
			{
				close();
			}
		}
		try
		{
			if (m_in == null)
			{ 
				m_in = new FileInputStream(new File(m_filename));
			}
			// Earlier pages are read into the same buffer and overwritten; for page 2 from
			// position 0, three pages are read and the buffer ends holding page 2.
			while (m_inpos <= pos)
			{
				int len = PAGESIZE;
				int off = 0;
				while (len > 0)
				{
					int rc = m_in.read(page, off, len);
					if (rc == -1)
					{
						m_length = m_inpos + off;
						// A page with no bytes lies past the end, so -1 is returned and the slot
						// stays empty.
						if (len == PAGESIZE) return -1;
						break;
					}
					off += rc;
					len -= rc;
				}
				m_inpos += off;
			}
		}
		catch (IOException e)
		{		  	
			Log.d("impatica", "readPage " + e);
			close();
			// On a read error the stream is closed and -1 is returned.
			lru = -1;
		}
		if (lru != -1) m_pagenum[lru] = pagen;
		return lru;
	}

	public void seek(int pos)
	{
		// No bounds check; the next read loads or rejects the position.
		m_pos = pos;
	}

	public int getPos()
	{
		return m_pos;
	}

	public void persistentSave()
	{

	}

	public boolean isPresentationSaved()
	{
		return true;
	}
}
