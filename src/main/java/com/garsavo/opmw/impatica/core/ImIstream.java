/*
 * Random-access byte source: it is opened from a name or a stream, then read by byte or block at a
 * position set by seek and reported by getPos.
 */
package com.garsavo.opmw.impatica.core;

public interface ImIstream {
  public int getPos();
  public boolean isPresentationSaved();
  public boolean open(String filename);
  public boolean open(java.io.InputStream istr);
  public int read();
  public int read(byte buffer[], int off, int len);
  public void seek(int offset);
  public void close() throws java.io.IOException;
  public void persistentSave();
}
