/*
 * In-memory ImIstream: open(InputStream) drains the whole stream into a byte array, then read,
 * seek and getPos work over that array with m_bi as the cursor and m_bn as its length. Opening by
 * name is not supported and returns false.
 */
package com.garsavo.opmw.impatica.core;

public class ImIstreamMem extends java.io.InputStream implements ImIstream {
  byte[] m_ba;
  int m_bi;
  int m_bn;
  
  public void close() {
    // After close m_bn is 0, so every read reports end of data.
    m_ba = null;
    m_bi = 0;
    m_bn = 0;
  }

  public int getPos() { return m_bi; }

  public boolean open(String str) {
    return false;
  }

  public int read() {
    if (m_bi >= m_bn)
      return -1;
    // Masks to 0..255 so a byte value cannot be confused with the -1 end marker.
    return 0xFF & m_ba[m_bi++];
  }

  public void seek(int pos) {
    // No range check; a position at or past m_bn makes reads return -1.
    m_bi = pos;
  }

  /**
   * Buffer holds everything read from the stream up to its end at open; the source stream is closed afterwards.
   */
  public boolean open(java.io.InputStream str) {
    try {
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int k;
      while ((k = str.read(buf, 0, buf.length)) != -1)
        bo.write(buf, 0, k);
      // m_ba is replaced only once the whole stream has been read, so an IOException leaves the
      // previous buffer in place and the source stream is not closed.
      byte[] ba = m_ba = bo.toByteArray();
      m_bn = ba.length;
      m_bi = 0;
      str.close();
      return true;
    }
    catch(java.io.IOException e) {
      System.out.println(e);
    }
    return false;
  }

  public int read(byte[] ba, int bi, int n) {
    int dn = m_bn - m_bi;
    if (n > dn)
      n = dn;
    // Returns -1 both at end of data and when n is 0 or negative, never 0.
    if (n <= 0)
      return -1;
    System.arraycopy(m_ba, m_bi, ba, bi, n);
    m_bi += n;

    return n;
  }
  
  public boolean isPresentationSaved() {return true;}
  public void persistentSave() {}
}
