/*
 * Integer codes for the state of a learner's assignment, numbered 1 through 8 with no zero, so 0
 * never matches a status.
 */
package com.garsavo.opmw.constants;

public class AssignmentStatus {
    public static final int PASSED = 1;
    public static final int COMPLETED = 2;
    public static final int FAILED = 3;
    public static final int INCOMPLETE = 4;
    public static final int BROWSED = 5;
    public static final int NOT_ATTEMPTED = 6;
    public static final int DECLINED = 7;
    public static final int PROVISIONALLY_COMPLETED = 8;
}
