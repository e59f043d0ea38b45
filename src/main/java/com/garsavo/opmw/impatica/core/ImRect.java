/*
 * Axis-aligned integer rectangle covering x0 to x1 and y0 to y1, with x1 and y1 excluded, as
 * rectContains shows; it is empty when x0 >= x1 or y0 >= y1. Its methods change this instance in
 * place: clipping, intersection and union with another rectangle or raw corners. The Check
 * variants first reorder corners and widen zero-size spans to 1.
 */
package com.garsavo.opmw.impatica.core;

public class ImRect extends ImBase {
  public int m_x0;
  public int m_y0;
  public int m_x1;
  public int m_y1;
  public static boolean rectNear(ImRect a, ImRect b, int z)
  {
    // b is grown by z on every side and intersected with a; e.g. a x 0..10, b x 12..20, z 8 grows
    // b to 4..28, overlapping 4..10, so x counts as near.
    int x0 = b.m_x0 - z;
    int x1 = b.m_x1 + z;
    int y0 = b.m_y0 - z;
    int y1 = b.m_y1 + z;
    if (a.m_x0 > x0) x0 = a.m_x0;
    if (a.m_y0 > y0) y0 = a.m_y0;
    if (a.m_x1 < x1) x1 = a.m_x1;
    if (a.m_y1 < y1) y1 = a.m_y1;

    return x0 < x1 && y0 < y1;
  }

  public void rectClip(int cx0, int cy0, int cx1, int cy1) {
    // Clips in place with no empty check; the result may be empty.
    if (m_x0 < cx0)
      m_x0 = cx0;
    if (m_x1 > cx1)
      m_x1 = cx1;
    if (m_y0 < cy0)
      m_y0 = cy0;
    if (m_y1 > cy1)
      m_y1 = cy1;
  }

  public boolean rectContains(int x, int y) {
    return ((x >= m_x0) && (x < m_x1) && (y >= m_y0) && (y < m_y1));
  }

  public boolean rectEmpty() {
    return m_x0 >= m_x1 || m_y0 >= m_y1;
  }

  public boolean rectEquals(ImRect r) {
    return (m_x0 == r.m_x0 && m_y0 == r.m_y0 && m_x1 == r.m_x1 &&
            m_y1 == r.m_y1);
  }

  public int rectHeight() {
    return m_y1 - m_y0;
  }

  /**
   * Writes the intersection of r1 and r2 into this and returns whether it is non-empty.
   */
  public boolean rectIntersect(ImRect r1, ImRect r2) {
    return rectIntersect(r1, r2.m_x0, r2.m_y0, r2.m_x1, r2.m_y1);
  }

  public void rectPrint() {
    System.out.print( " r ");
    System.out.print( m_x0);
    System.out.print( " ");
    System.out.print( m_y0);
    System.out.print( " ");
    System.out.print( m_x1);
    System.out.print( " ");
    System.out.println( m_y1);
  }

  public void rectSet(ImRect r) {
    m_x0 = r.m_x0;
    m_y0 = r.m_y0;
    m_x1 = r.m_x1;
    m_y1 = r.m_y1;
  }

  public void rectSetCheck(int x0, int y0, int x1, int y1) {
    // Swapped corners are reordered; equal corners become 1 wide, e.g. (5,5,5,9) gives x 5..6.
    if (x0 > x1) {
      m_x0 = x1;
      m_x1 = x0;
    }
    else {
      m_x0 = x0;
      m_x1 = x1 == x0 ? x0+1 : x1;
    }

    if (y0 > y1) {
      m_y0 = y1;
      m_y1 = y0;
    }
    else {
      m_y0 = y0;
      m_y1 = y1 == y0 ? y0+1 : y1;
    }
  }

  public void rectUnion(ImRect r) {
    rectUnion(r.m_x0, r.m_y0, r.m_x1, r.m_y1);
  }

  public void rectUnionCheck(int x0, int y0, int x1, int y1) {
    int a, b;

    if (x0 > x1) {
      a = x1;
      b = x0;
    }
    else {
      a = x0;
      b = x1 == x0 ? x0+1 : x1;
    }
    // x0 and x1 are reused here to hold the normalized y range.
    if (y0 > y1) {
      x0 = y1;
      x1 = y0;
    }
    else {
      x0 = y0;
      x1 = y1 == y0 ? y0+1 : y1;
    }

    rectUnion(a, x0, b, x1);
  }

  public int rectWidth() {
    return m_x1 - m_x0;
  }

  public boolean rectIntersect(ImRect r, int x0, int y0, int x1, int y1) {
    m_x0 = r.m_x0;
    if (m_x0 < x0)
      m_x0 = x0;
    m_y0 = r.m_y0;
    if (m_y0 < y0)
      m_y0 = y0;
    m_x1 = r.m_x1;
    if (m_x1 > x1)
      m_x1 = x1;
    m_y1 = r.m_y1;
    if (m_y1 > y1)
      m_y1 = y1;

    return !rectEmpty();
  }

  public void rectSet(int x0, int y0, int x1, int y1) {
    m_x0 = x0;
    m_y0 = y0;
    m_x1 = x1;
    m_y1 = y1;
  }

  public void rectUnion(int x0, int y0, int x1, int y1) {
    // An empty receiver simply takes the argument, even an empty one; an empty argument is
    // otherwise ignored.
    if (rectEmpty()) {
      rectSet(x0, y0, x1, y1);
      return;
    }

    if (x0 >= x1 || y0 >= y1)
      return;

    if (x0 < m_x0)
      m_x0 = x0;
    if (x1 > m_x1)
      m_x1 = x1;
    if (y0 < m_y0)
      m_y0 = y0;
    if (y1 > m_y1)
      m_y1 = y1;
  }
}
