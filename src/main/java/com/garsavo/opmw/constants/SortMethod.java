/*
 * Integer codes for six sort orders, numbered consecutively from 0 to 5.
 */
package com.garsavo.opmw.constants;

public class SortMethod {

    public final static int BY_NAME_ASC = 0;
    public final static int BY_NAME_DESC = 1;
    public final static int BY_TYPE = 2;
    public final static int BY_DURATION = 3;
    public final static int BY_SIZE = 4;
    public final static int BY_STATUS = 5;

}
