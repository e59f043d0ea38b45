/*
 * A final, empty class with no fields or methods, which cannot be subclassed.
 */
package com.garsavo.opmw.containers;

public final class ActionBarEvent {
}
