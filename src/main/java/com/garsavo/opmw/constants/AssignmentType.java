/*
 * String keys naming kinds of assignment; compare against these constants rather than their names,
 * because some values differ from the names, such as ASSESSMENT being "test".
 */
package com.garsavo.opmw.constants;

public class AssignmentType {
    public static final String HIERARCHY = "hierarchy";
    public static final String COURSE = "course";
    public static final String CURRICULUM = "curriculum";
    public static final String NUGGET = "nugget";
    public static final String ASSESSMENT = "test";
    /**
     * A startsWith check for "test" would also match this value, so use an exact equals
     * comparison.
     */
    public static final String ASSESSMENT_SET = "testset";
    public static final String SKILL_PROFILE = "skillprofile";
    public static final String SCORM_COURSE = "scorm";
    public static final String EVENT = "event";
    public static final String GAME = "game";
    public static final String QUESTION = "question";
    public static final String ACTIVITY = "activity";
}
