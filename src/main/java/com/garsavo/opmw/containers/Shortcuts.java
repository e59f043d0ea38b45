/*
 * Wraps a list of Shortcut objects that is never null after construction. Callers look up
 * shortcuts by shortcut id, by template id or by position. Each lookup returns null when nothing
 * matches. Removal by position ignores indexes outside the list.
 */
package com.garsavo.opmw.containers;

import com.garsavo.opmw.constants.Shortcut;

import java.util.ArrayList;

public class Shortcuts {
    private ArrayList<Shortcut> shortcuts;

    /**
     * A null argument is replaced with an empty list. That lets the size and loop methods below
     * run without their own null checks.
     */
    public Shortcuts(ArrayList<Shortcut> shortcuts) {
        this.shortcuts = shortcuts;

        if (shortcuts == null) {
            this.shortcuts = new ArrayList<Shortcut>();
        }
    }

    /**
     * Accepts 0 through size-1. For example, with 3 shortcuts it accepts 0, 1 and 2 and rejects -1
     * and 3.
     */
    private boolean isValidShortcutIndex(int index) {
        return index >= 0 && index < shortcuts.size();
    }

    public int getNumOfShortcuts() {
        return shortcuts.size();
    }

    /**
     * Scans the list in order and returns the first Shortcut whose id matches. If ids repeat,
     * later entries are never returned.
     */
    public Shortcut getShortcutById(int shortcutID) {
        int numOfShortcuts = shortcuts.size();
        for (int i = 0; i < numOfShortcuts; i++) {
            if (shortcuts.get(i).getShortcutId() == shortcutID) {
                return shortcuts.get(i);
            }
        }

        return null;
    }

    public Shortcut getShortcutByIndex(int index) {
        if (isValidShortcutIndex(index)) {
            return shortcuts.get(index);
        } else {
            return null;
        }
    }

    /**
     * Works like getShortcutById but compares template ids. The first match in list order wins.
     */
    public Shortcut getShortcutByTemplateId(int templateID ) {
        int numOfShortcuts = shortcuts.size();
        for (int i = 0; i < numOfShortcuts; i++) {
            if (shortcuts.get(i).getTemplateId() == templateID ) {
                return shortcuts.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the backing list itself, so changes made by the caller alter this container's
     * contents.
     */
    public ArrayList<Shortcut> getShortcuts() {
        return shortcuts;
    }

    /**
     * An out-of-range index does nothing instead of throwing. Later elements shift down by one
     * after a removal.
     */
    public void removeShortcutByIndex(int index) {
        if (isValidShortcutIndex(index)) {
            shortcuts.remove(index);
        }
    }
}
