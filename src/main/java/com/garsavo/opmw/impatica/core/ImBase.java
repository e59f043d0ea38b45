/*
 * Fixed-point arithmetic with 15 fractional bits, StringBuffer copy and compare helpers, and trace
 * output, shared by the core classes through inheritance or static calls. Values are ints scaled
 * by FIXONE (32768), so 1.5 is 49152. fixMul and fixDiv widen to long so the intermediate product
 * or shifted dividend cannot overflow before it is scaled back. Trace output goes to System.out
 * for plain strings and to Logger for the variants with int arguments, always gated by the TRACE
 * constant.
 */
package com.garsavo.opmw.impatica.core;

import com.garsavo.opmw.util.Logger;

public class ImBase {
  static final boolean MIDP2 = false;
  static final boolean BLACKBERRY = false;

  static final int FIXEDBITS = 15;
  static final int FIXSHIFT = 15;
  public static final int FIXONE = (1 << FIXSHIFT);
  static final int FIXEDPI = 102943;
  /**
   * Low 15 bits, the fractional part of a fixed-point value.
   */
  static final int FIXEDMASK = (FIXONE - 1);

  static final int PICPOLYOFFSET = 12;
  static final int PICWIDTHOFFSET = 0;
  static final int PICHEIGHTOFFSET = 2;
  static final int PICTYPEOFFSET = 4;
  static final int PICOPAQUEOFFSET = 5;
  static final int PICXHOTOFFSET = 6;
  static final int PICYHOTOFFSET = 8;
  static final int PICSCRIPTOFFSET = 10;
  static final int PICREDOFFSET = 12;
  static final int PICGREENOFFSET = 13;
  static final int PICBLUEOFFSET = 14;
  static final int PICHEADERSIZE = 12;
  static final int PICFONTOFFSET = 15;

  public static final boolean TRACE = true;
  static final boolean SHOWLINKS = true;
  static final boolean POLYCACHE = true;

  static final boolean TRACE2 = false;
  static final boolean TRACET = false;
  static final boolean SHOWMATE = false;

  static final int SUPERBITSY = 2;

  public final static int fixDiv(int x, int y)
  {
    // The dividend is shifted before dividing to keep the fractional bits, e.g. fixDiv(1, 2) =
    // 32768 / 2 = 16384, which is 0.5. A y of 0 throws ArithmeticException.
    return (int)(((long)x << FIXSHIFT) / (long)y);
  }

  public static final void stringCopy(StringBuffer sb1, StringBuffer sb2) {
    int n = sb2.length();

    // setLength first, so setCharAt stays in range and any extra tail of sb1 is dropped.
    sb1.setLength(n);
    for(int i = 0; i < n; ++i)
      sb1.setCharAt(i, sb2.charAt(i));
  }

  public static final boolean stringEquals(StringBuffer sb1, StringBuffer sb2) {
    int n = sb1.length();
    if (n != sb2.length())
      return false;
    for(int i = 0; i < n; ++i) {
      if (sb1.charAt(i) != sb2.charAt(i))
        return false;
    }
    return true;
  }


  /**
   * Static, so every instance shares one timestamp; it starts at 0, so the first traceTime prints
   * milliseconds since the epoch.
   */
  static long m_tracet;
  public void error(String s) {
    if (ImBase.TRACE)
      System.out.println(s);
  }

  public void trace(String s) {
    if (TRACE) {
      System.out.println(s);
    }
  }

  public void traceTime() {
    long t = System.currentTimeMillis();
    // Prints the milliseconds since the previous traceTime call, then records now for the next
    // call.
    System.out.print(t - m_tracet);
    m_tracet = t;
    System.out.print(" ");
  }

  public void trace(String s, int i) {
	  if (TRACE)
		  Logger.log(s + " " + i); 
  }

  public void trace(String s, int i, int j) {
    if (TRACE)
      Logger.log(s + " " + i + " " + j);
  }

  public void trace(String s, int i, int j, int k, int l) {
    if (TRACE)
      Logger.log(s + " " + i + " " + j + " " + k + " " + l);

  }

  public final static int fixMul(int i, int j)
  {
    // Zero and FIXONE shortcuts skip the long multiply; the general path gives the same result.
    if (i == 0 || j == 0)
      return 0;
    if (i == FIXONE)
      return j;
    if (j == FIXONE)
      return i;

    // e.g. 0.5 * 0.5: 16384 * 16384 = 268435456, >> 15 = 8192, which is 0.25.
    return (int)(((long)i * (long)j) >> FIXSHIFT);
  }

  public final static int fixRound(int i)
  {
    // Adds one half (16384) before the arithmetic shift, so 1.5 (49152) becomes 65536 >> 15 = 2;
    // halves round toward positive infinity, also for negatives.
    i += 1 << (FIXEDBITS - 1);
    return i >> FIXEDBITS;
  }
}
