/*
 * String keys for content kinds; course, scorm and nugget share their values with AssignmentType
 * and DownloadFileType.
 */
package com.garsavo.opmw.constants;

public class ContentType {
    public static final String COURSE = "course";
    public static final String SCORM_COURSE = "scorm";
    public static final String NUGGET =  "nugget";
    public static final String PLAYLIST = "playlist";
    /**
     * Uses an underscore, unlike AssignmentType's "skillprofile", so the two values are not
     * interchangeable.
     */
    public static final String SKILL_PROFILE = "skill_profile";
    public static final String FORUM = "forum";
    public static final String BLOG = "blog";
    public static final String ANNOUNCEMENT = "announcement";
    public static final String NOTIFICATION = "notification";
}
