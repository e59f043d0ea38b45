/*
 * Reads one record, the byte window from m_recbeg up to m_recend of an ImIstream, through a 32 KB
 * buffer; recOpen must set the window before any get call. m_recpos is the stream position of the
 * next unread byte, and m_b from m_bi to m_bn holds the bytes that follow it, so every read keeps
 * the two in step. On top of recGetU8 it decodes little-endian 16 and 32 bit ints, RGB triples,
 * 7-bit varints, sign-in-low-bit ints and strings. Block reads drain the buffer and then read
 * straight from the stream.
 */
package com.garsavo.opmw.impatica.core;

public class ImRecord {
  int m_bi;
  int m_bn;

  int m_recpos;
  public int m_recbeg;
  int m_recend;

  StringBuffer m_sb;
  ImIstream m_in;

  static final int BUFSIZE = 32768;
  byte[] m_b = new byte[BUFSIZE];
  
  public ImRecord(ImIstream istream) {
    m_in = istream;
  }

  public final void bufRead() {
    // recGetU8 calls this only when the buffer is used up, so this adds 0 there.
    m_recpos += m_bn - m_bi;
    int n = m_recend - m_recpos;
    if (n > 0) {
      // Fills at most BUFSIZE bytes and never past the record end.
      if (n > BUFSIZE)
        n = BUFSIZE;
      ImIstream istr = m_in;
      istr.seek(m_recpos);
      int ioff = 0;
      m_bi = 0;
      m_bn = 0;
      while(m_bn < n) {
        int m = istr.read(m_b, ioff, n);
        if (m <= 0) {
          // A short read keeps what arrived; if nothing arrived the buffer stays empty and
          // recGetU8 returns -1.
          if (ioff > 0)
            break;
          return;
        }
        ioff += m;
        n -= m;
      }
      m_bn = ioff;
    }
  }

  public final int read(byte[] dest, int off, int n) {
    int nread = 0;
    int m = m_bn - m_bi;
    if (m > 0) {
      if (m > n)
        m = n;
      nread = m;
      System.arraycopy(m_b, m_bi, dest, off, nread);
      // The buffer is discarded after copying; m_recpos still marks the next byte, so unused
      // buffered bytes are read again later from the stream.
      m_bi = 0;
      m_bn = 0;
      m_recpos += nread;
      n -= nread;
      off += nread;
    }

    ImIstream istr = m_in;
    istr.seek(m_recpos);
    while(n > 0) {
      m = istr.read(dest, off, n);
      // Returns -1 if the stream ends early, even when some bytes were already copied; this path
      // does not stop at the record end.
      if (m == -1)
        return -1;
      n -= m;
      off += m;
      nread += m;
      m_recpos += m;
    }

    return nread;
  }

  public final boolean recEof() {
    return m_recpos >= m_recend;
  }

  public final int recGetRgb() {
    // Three bytes in R, G, B order become an opaque 0xAARRGGBB int, e.g. 0x12 0x34 0x56 gives
    // 0xFF123456.
    int j = (recGetU8() << 16);
    j |= 0xFF000000;
    j |= recGetU8() << 8;
    j |= recGetU8();

    return j;
  }

  public final int recGetS16() {
    int i = recGetU8();

    // high byte taken signed
    return (i | (byte) recGetU8() << 8);
  }

  public final void recGetString(StringBuffer sb, int n) {
    sb.setLength(n);
    for(int i = 0; i < n; ++i)
      sb.setCharAt(i, (char)recGetu());
  }

  public final int recGetU8(int position) {
    recSeek(position);

    return recGetU8();
  }

  public final int recGetU16() {
    int j = recGetU8();
    // Little-endian: bytes 0x34 0x12 give 0x1234.
    return (j | recGetU8() << 8);
  }

  public final int recGetU32() {
    int i = recGetU16();

    return (i | recGetU16() << 16);
  }

  public final int recGetU8() {
    // Returns -1 at the record end or when the stream yields nothing.
    if (m_recend - m_recpos <= 0)
      return -1;
    if (m_bi >= m_bn) {
      bufRead();
      if (m_bi >= m_bn)
        return -1;
    }

    ++m_recpos;
    return 0xFF & m_b[m_bi++];
  }

  public final int recGets() {
    int j = recGetu();
    // The low bit holds the sign and the rest the magnitude: 5 gives -2, 4 gives 2.
    if ((j & 1) != 0)
      return - (j >> 1);
    else
      return j >> 1;
  }

  public final int recGetu() {
    int j = recGetU8();
    // Most significant 7-bit groups come first and a high bit means another byte follows: 0x81
    // 0x05 gives 1 << 7 | 5 = 133. The loop also ends on -1 at end of data.
    if (j >= 128) {
      j &= 127;
      for(int k = 128; k >= 128;) {
        k = recGetU8();
        j = j << 7 | (k & 127);
      }
    }
    return j;
  }

  public final void recOpen(int recoffset, int reclength) {
    m_recbeg = recoffset;
    m_recpos = recoffset;
    m_recend = recoffset + reclength;
    m_bi = 0;
    m_bn = 0;
  }

  public final int recPos() {
    return m_recpos - m_recbeg;
  }

  public final void recSeek(int offset) {
    int a = recPos();
    // Fast path: recPos equal to m_bi means the buffer was filled from the record start, so an
    // offset inside it is reached by moving m_bi.
    if (a == m_bi && offset < m_bn) {
      m_bi = offset;
      m_recpos = m_recbeg + offset;
      return;
    }
    int n = offset - a;
    if (n < 0) {
      // Seeking backward reopens the record and skips forward from its start byte by byte.
      recOpen(m_recbeg, m_recend - m_recbeg);
      n = offset;
    }
    else
      n = offset - a;
    recSkip(n);
  }

  public final int recSize() {
    return m_recend - m_recbeg;
  }

  public final void recSkip(int n) {
    while(--n >= 0)
      recGetU8();
  }

  /**
   * Like read, but allocates the array; it returns null if the stream ends before reclen bytes.
   */
  public byte[] recToByteArray(int reclen) {
    int bi;

    byte[] b = new byte[reclen];
    bi = 0;
    int n = m_bn - m_bi;
    if (n > 0) {
      if (n > reclen)
        n = reclen;
      System.arraycopy(m_b, m_bi, b, bi, n);
      bi += n;
      m_bi = 0;
      m_bn = 0;

      m_recpos += n;
      reclen -= n;
    }

    ImIstream istr = m_in;
    istr.seek(m_recpos);
    while(reclen > 0) {
      int m = istr.read(b, bi, reclen);
      if (m == -1) {
        System.out.println("recToByteArray -1");
        return null;
      }
      reclen -= m;
      bi += m;
      m_recpos += m;
    }

    return b;
  }
}
