/*
 * Integer codes 1 through 5 for an item's catalog availability; 0 matches none of them.
 */
package com.garsavo.opmw.constants;

public class CatalogStatus {
    public static final int ASSIGNED = 1;
    public static final int AVAILABLE = 2;
    public static final int UNAVAILABLE = 3;
    public static final int UNSUPPORTED = 4;
    public static final int EXPIRED = 5;
}
