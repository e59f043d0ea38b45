package com.garsavo.opmw.containers;

import java.io.File;

/**
 * Describes one file to download: where it goes, its expected size, and optional callbacks for
 * success and failure.
 */
public class DownloadFile {

	/**
	 * Values for type, sent as these exact strings, so changing one changes which download path
	 * matches it.
	 */
	public static final String TYPE_ACTIVITY_FILE = "activityfile";
	public static final String TYPE_ACTIVITY_IMAGE = "activityimage";
	public static final String TYPE_ASSET_FILE = "asset";
	public static final String TYPE_BRAND_FILE = "brandfile";
	public static final String TYPE_COURSE_FILE = "coursefile";
	public static final String TYPE_COURSE_IMAGE = "courseimage";
	public static final String TYPE_DEVICEICON = "deviceicon";
	public static final String TYPE_FORUM_FILE = "forumfile";
	public static final String TYPE_FORUM_THUMBNAIL = "forumthumbnail";
	public static final String TYPE_GAME_BADGE = "gamebadge";
	public static final String TYPE_GAME_THUMBNAIL = "gamethumbnail";
	public static final String TYPE_HIERARCHY = "hierarchy";
	public static final String TYPE_HIERARCHY_THUMBNAIL = "hierarchythumbnail";
    public static final String TYPE_HIERARCHY_THUMBNAIL_ZIP = "hierarchythumbnailzip";
	public static final String TYPE_LOCKER = "file_locker";
	public static final String TYPE_MP_FILE = "mpfile";
	public static final String TYPE_NUGGET_FILE = "nuggetfile";
	public static final String TYPE_NUGGET_IMAGE = "nuggetimage";
	public static final String TYPE_OPUI = "opui";
	public static final String TYPE_PIC_FILE = "picfile";
	public static final String TYPE_RAW = "raw";
	public static final String TYPE_SCORM_JS = "scorm";
	public static final String TYPE_SHORTCUT = "shortcut";
	public static final String TYPE_SHORTCUT_THUMBNAIL = "shortcutthumbnail";
	public static final String TYPE_SKILL_PROFILE_IMAGE = "skillprofileimage";
	public static final String TYPE_TESTSET_IMAGE = "testsetimage";
	public static final String TYPE_ZIP_FILE = "zipfile";

	/**
	 * Holds an object id for typed objects
	 */
	private int id;
	/**
	 * A String representing the 'type' of file to download (listed above) 
	 */
	private String type;
	/**
	 * Null when built with the constructor that takes no hash, until setHash is called.
	 */
	private String hash;
	/**
	 * Holds the item type for the file (like from an assignment)
	 */
	private String itemType;
	/**
	 * The {@link File} instance that will be used for storing the file
	 */
	private File file;
	/**
	 * Expected size in bytes as given by the caller; nothing here checks it against the file.
	 */
	private long fileSize;
	/**
	 * This will hold a TAG/name/id that some views/situations might find useful
	 * <p>
	 * We won't use it for anything here, just to store 'data' along with our
	 * download request
	 */
	private String tag;
	/**
	 * This will hold an optional {@link Runnable} instance to be used after the
	 * file has been downloaded.
	 */
	private Runnable finishedAction = null;

	/**
	 * This will hold an optional {@link Runnable} instance to be used after the
	 * file has been downloaded if there is a failure.
	 */
	private Runnable failureAction = null;

	/**
	 * taskId is stored as id. hash, tag and both actions stay null.
	 */
	public DownloadFile(int taskId, String type, String itemType, File out,
			long fileSize) {
		this.id = taskId;
		this.type = type;
		this.itemType = itemType;
		this.file = out;
		this.fileSize = fileSize;
	}

	/**
	 * Same as the constructor above, but also records the expected hash.
	 */
	public DownloadFile(int taskId, String type, String itemType, File out,
			long fileSize, String hash) {
		this.id = taskId;
		this.type = type;
		this.itemType = itemType;
		this.file = out;
		this.fileSize = fileSize;
		this.hash = hash;
	}

	/**
	 * Null unless setFailureAction was called, so callers must check before running it.
	 */
	public Runnable getFailureAction() {
		return failureAction;
	}

	public File getFile() {
		return file;
	}

	public long getFileSize() {
		return fileSize;
	}

	/** Retrieves the optional finished action*/
	public Runnable getFinishedAction() {
		return finishedAction;
	}

	public String getHash() {
		return hash;
	}

	public int getId() {
		return id;
	}

	public String getItemType() {
		return itemType;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public void setFailureAction(Runnable failureAction) {
		this.failureAction = failureAction;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFinishedAction(Runnable finished) {
		this.finishedAction = finished;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setType(String type) {
		this.type = type;
	}
}
