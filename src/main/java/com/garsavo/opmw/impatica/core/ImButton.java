/*
 * Clickable labelled zones kept as a singly linked list through m_next, each zone being a
 * rectangle. merge builds the list from link rectangles, growing an existing zone with the same
 * label nearby or reusing an inactive node. select keeps exactly which zone has m_selected set and
 * moves it by direction, and draw uses it to XOR-draw the selected zone. free only marks nodes
 * inactive, so they stay in the list for merge to reuse.
 */
package com.garsavo.opmw.impatica.core;

public class ImButton extends ImRect
{
  /**
   * Inactive nodes are kept in the list as free slots; select and draw ignore them.
   */
  public boolean m_active;
  public ImTrans trans;
  public StringBuffer m_label;
  public boolean m_selected;
  public ImButton m_next;
  
  public static void draw(ImButton button, ImIrgb g, ImRect clip)
  {
    // select with dir 0 may itself set the selection, picking the last active zone when none is
    // selected.
    button = ImButton.select(button, 0);
    if (button == null)
      return;
    ImRect r = button;
    // The selected zone is drawn only if it overlaps clip, and it is drawn with its own full
    // bounds, not the clipped ones.
    if (g.rectIntersect(clip, r))
      g.rectDrawXor(r.m_x0, r.m_y0, r.m_x1, r.m_y1);
  }

  public static void free(ImButton button) {
    while (button != null) {
      ImButton next = button.m_next;
      button.m_active = false;
      button = next;
    }
  }

  public static ImButton merge(ImButton buttons, StringBuffer label, ImRect link) {
    ImButton lastfree = null;
    ImButton open = null;
    // Stops at the first active zone with an equal label within 8 units of link; meanwhile
    // lastfree ends as the last inactive node seen.
    for(open = buttons; open != null; open = open.m_next) {
      if (open.m_active) {
        if (ImBase.stringEquals(open.m_label, label) && ImRect.rectNear(link, open, 8))
          break;
      }
      else
        lastfree = open;
    }

    if (open == null) {
      if (lastfree == null) {
        // With no free node a new one is prepended, so the head changes and callers must keep the
        // returned list.
        lastfree = new ImButton();
        lastfree.m_next = buttons;
        buttons = lastfree;
      }
      open = lastfree;
      // Stores the caller's StringBuffer reference, not a copy, so later edits to it change this
      // label.
      open.m_label = label;
    }
    if (!open.m_active) {
      open.m_active = true;
      // A reused or new node takes link's bounds; a matched active node is grown to cover link.
      open.rectSet(link);
    }
    else
      open.rectUnion(link);

    return buttons;
  }

  /*
   * Returns the selected active button; if none is selected, the last active
   * one is selected and returned.
   * A dir of 0 keeps the selection, a negative dir moves to the previous active
   * button (wrapping to the last), a positive dir to the next active button
   * (wrapping to the first).
   */
  public static ImButton select(ImButton zones, int dir) {
    ImButton currentzone = null;
    ImButton lastzone = null;
    ImButton z = zones;
    ImButton prevlastzone = null;

    // Inactive zones met before the selected one have their stale selection cleared; the scan
    // stops at the first selected active zone, with prevlastzone holding the active zone before
    // it.
    for(z = zones; z != null; z = z.m_next) {
      if (z.m_active) {
        if (z.m_selected) {
          currentzone = z;
          prevlastzone = lastzone;
          lastzone = z;
          break;
        }
        else {
          prevlastzone = lastzone;
          lastzone = z;
        }
      }
      else
        z.m_selected = false;
    }

    z = currentzone;

    if (z == null) {
      if (lastzone != null)
        lastzone.m_selected = true;
      return lastzone;
    }
    if (z != null) {
      if (!z.m_selected) {
        z.m_selected = true;
        return z;
      }
    }

    if (dir == 0)
      return z;
    else if (dir < 0) {
      // go to previous zone

      lastzone.m_selected = false;
      if (prevlastzone == null) {
        lastzone = null;
        // want the last active
        for(z = currentzone; z != null; z = z.m_next) {
          if (z.m_active)
            lastzone = z;
        }
        if (lastzone == null)
          lastzone = currentzone;
      }
      else
        lastzone = prevlastzone;

      lastzone.m_selected = true;
      return lastzone;
    }
    else {
      // go to next zone

      lastzone.m_selected = false;
      lastzone = null;
      for(z = currentzone.m_next; z != null; z = z.m_next) {
        if (z.m_active) {
          lastzone = z;
          break;
        }
      }
      if (lastzone != null) {
        lastzone.m_selected = true;
        return lastzone;
      }
      // Nothing active after the current zone, so wrap to the first active zone from the head,
      // which is the current one when it is the only active zone.
      for(z = zones; z != null; z = z.m_next) {
        if (z.m_active) {
          z.m_selected = true;
          return z;
        }
      }

      return lastzone;
    }
  }
}
