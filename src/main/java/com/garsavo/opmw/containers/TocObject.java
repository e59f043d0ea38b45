/*
 * Pairs a name with a source string; both start empty, not null.
 */
package com.garsavo.opmw.containers;

public class TocObject {
	public String name	= "";
	public String src	= "";
}
