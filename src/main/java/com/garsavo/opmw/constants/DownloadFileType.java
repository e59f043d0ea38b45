/*
 * String tags for what a download holds; course, scorm and nugget match ContentType values, while
 * the rest name supporting files such as forum attachments, brand files and thumbnails.
 */
package com.garsavo.opmw.constants;

public class DownloadFileType {
    public static final String COURSE = "course";
    public static final String SCORM_COURSE = "scorm";
    public static final String NUGGET = "nugget";
    public static final String SHORTCUT = "shortcut";
    public static final String ASSET = "asset";
    public static final String FORUM_AVATAR = "forum_avatar";
    public static final String FORUM_ATTACHMENT = "forum_attachment";
    public static final String BRAND = "brand";
    public static final String THUMBNAIL = "thumbnail";

}
