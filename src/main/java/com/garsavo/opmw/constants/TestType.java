/*
 * Two capitalised strings, Test and Feedback, naming kinds of test.
 */
package com.garsavo.opmw.constants;

public class TestType {
    public static final String TEST = "Test";
    public static final String FEEDBACK = "Feedback";
}
