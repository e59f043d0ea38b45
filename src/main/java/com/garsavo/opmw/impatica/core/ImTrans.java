package com.garsavo.opmw.impatica.core;

/**
 * A 2-D affine transform in 15-bit fixed point: a point (x, y) maps to (m_a*x + m_b*y + m_c,
 * m_d*x + m_e*y + m_f), with m_a, m_b, m_d, m_e in FIXONE units and m_c, m_f in pixels << 15.
 * The t* operations concatenate on the right, so the last one given applies to the point first.
 * m_alpha is the opacity, 256 being opaque.
 */
public class ImTrans {
  int m_a;
  int m_b;
  int m_c;
  int m_d;
  int m_e;
  int m_f;
  int m_alpha;

  public ImTrans() {
    tIdentity();
  }

  public final void tIdentity() {
    m_a = m_e = ImBase.FIXONE;
    m_b = m_c = m_d = m_f = 0;
    m_alpha = 256;
  }

  public final void tSet(ImTrans t) {
    m_a = t.m_a;
    m_b = t.m_b;
    m_c = t.m_c;
    m_d = t.m_d;
    m_e = t.m_e;
    m_f = t.m_f;
    m_alpha = t.m_alpha;
  }

  /** Moves by whole pixels. */
  public final void tTranslatei(int x, int y) {
    m_c += m_a * x + m_b * y;
    m_f += m_d * x + m_e * y;
  }

  /** Scales by fixed-point factors (FIXONE is 1.0). */
  public final void tScale(int sx, int sy) {
    m_a = ImBase.fixMul(m_a, sx);
    m_d = ImBase.fixMul(m_d, sx);
    m_b = ImBase.fixMul(m_b, sy);
    m_e = ImBase.fixMul(m_e, sy);
  }

  /** Rotates by whole degrees, clockwise on the screen. */
  public final void tRotate(int degrees) {
    if (degrees == 0)
      return;
    double rad = ((long) degrees * ImBase.FIXEDPI / 180) / (double) ImBase.FIXONE;
    int cos = (int) Math.round(Math.cos(rad) * ImBase.FIXONE);
    int sin = (int) Math.round(Math.sin(rad) * ImBase.FIXONE);
    int a = m_a, b = m_b, d = m_d, e = m_e;
    m_a = ImBase.fixMul(a, cos) + ImBase.fixMul(b, sin);
    m_b = ImBase.fixMul(b, cos) - ImBase.fixMul(a, sin);
    m_d = ImBase.fixMul(d, cos) + ImBase.fixMul(e, sin);
    m_e = ImBase.fixMul(e, cos) - ImBase.fixMul(d, sin);
  }

  public final boolean tRotated() {
    return m_b != 0 || m_d != 0;
  }

  /** Multiplies the opacity by alpha (256 is opaque). */
  public final void tAlpha(int alpha) {
    m_alpha = (m_alpha * alpha) >> 8;
  }

  /** The x of (x, y) in pixels << 15. */
  public final int transformX(int x, int y) {
    return (int) ((long) m_a * x + (long) m_b * y + m_c);
  }

  public final int transformY(int x, int y) {
    return (int) ((long) m_d * x + (long) m_e * y + m_f);
  }

  /** The x of (x, y) in whole pixels. */
  public final int transformXi(int x, int y) {
    return (int) (((long) m_a * x + (long) m_b * y + m_c) >> ImBase.FIXSHIFT);
  }

  public final int transformYi(int x, int y) {
    return (int) (((long) m_d * x + (long) m_e * y + m_f) >> ImBase.FIXSHIFT);
  }
}
