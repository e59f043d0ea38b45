/*
 * Node of a sprite tree, linked to its parent, its first child and its next sibling, carrying
 * position, size, fixed-point scale, alpha, crop and wipe settings. checksum folds a transform and
 * the sprite's fields into one int to notice changes, clear resets the drawing fields to identity
 * defaults, and erase also unlinks the node from its parent's child list.
 */
package com.garsavo.opmw.impatica.core;

public class ImSprite extends ImBase {
  int m_alpha;
  int m_backcolor;
  int m_bitmapfillid;

  int m_checksum;
  int m_colorbkg;
  int m_croph;
  int m_cropw;
  int m_cropx;
  int m_cropy;
  public int m_height;
  int m_id;
  int m_rotation;
  int m_soundOnClick;
  int m_stretch;
  int m_spriten;
  public int m_width;
  int m_wipe;
  int m_wipestep;
  int m_wipewait;
  int m_wipe2;
  int m_wipestep2;
  int m_wipewait2;
  public int m_x;
  public int m_y;
  int m_xscale;
  int m_yscale;

  public StringBuffer m_button;
  boolean m_changed;

  public ImSprite m_child;
  int m_wipestepn2;
  int m_wipestepn;
  public ImRect m_rect;
  public ImSprite m_parent;
  ImTrans m_t;
  ImSprite m_sibling;

  public ImSprite() {
    // erase runs before m_rect and m_t exist; it does not use them.
    erase();
    m_rect = new ImRect();
    m_t = new ImTrans();
  }

  public int checksum(ImTrans trans) {
    int sum;
    // A sprite with id 0 and an empty rect always sums to 0.
    if (m_id == 0 && m_rect.rectEmpty())
      return 0;

    // Field sums wrap on overflow and distinct states can share a sum; x and f are shifted by
    // SUPERBITSY * 5 = 10 bits so small moves change the sum differently from other fields.
    sum = trans.m_a + trans.m_b + trans.m_c + trans.m_d + trans.m_e +
          (trans.m_f << (SUPERBITSY * 5)) + trans.m_alpha +
          m_alpha + m_backcolor + m_bitmapfillid +
          m_cropx + m_cropy + m_cropw + m_croph + m_id + m_rotation +
          m_width * m_height + m_width + (m_height << 10) + m_wipe + m_wipe2 +
          (m_x << (SUPERBITSY * 5)) + m_y + m_xscale + m_yscale;

    return sum;
  }

  public final void clear() {
    // 256 for alpha and FIXONE for both scales are the no-change defaults; crop, wipe steps, rect
    // and links are left untouched.
    m_alpha = 256;
    m_backcolor = 0;
    m_bitmapfillid = 0;
    m_button = null;
    m_height = 0;
    m_id = 0;
    m_rotation = 0;
    m_soundOnClick = 0;
    m_stretch = 0;
    m_xscale = FIXONE;
    m_yscale = FIXONE;
    m_width = 0;
    m_wipe = 0;
    m_wipe2 = 0;
    m_x = 0;
    m_y = 0;
  }

  public final void erase() {
    ImSprite p;

    clear();
    p = m_parent;
    if (p != null) {
      // First child is unlinked by moving the head; otherwise the sibling chain is walked to the
      // node before this one.
      if (p.m_child == this)
        p.m_child = m_sibling;
      else {
        for(p = p.m_child; p.m_sibling != this; p = p.m_sibling)
        ;
        p.m_sibling = m_sibling;
      }

      m_parent = null;
      m_sibling = null;
    }
  }
}
