/*
 * A mutable record for one shortcut: its template and shortcut ids, name and description, a file's
 * name, size and hash, a thumbnail's size and name, a downloaded file's size and hash, and a test
 * player string. Four string constants sit beside it as static values; no shown member of the
 * class reads them. Instances are built in one call with all twelve values, and afterwards each
 * field can be read or replaced on its own.
 */
package com.garsavo.opmw.constants;

public class Shortcut {

    public final static String NONE = "none";

    public final static String ON_MENU = "on_menu";

    public final static String PLUS_MENU = "plus_menu";


    public final static String NO_MENU = "no_menu";

    /**
     * The two ids are plain ints with no range or uniqueness check; zero or negative values are
     * stored as given.
     */
    private int templateId;
    private int shortcutId;
    private String name;
    private String description;
    private String fileName;
    /**
     * The sizes are ints, so they cannot hold a value above 2,147,483,647.
     */
    private int fileSize;
    private String fileHash;
    private int thumbnailSize;
    private String thumbnailName;
    /**
     * The downloaded size and hash are kept apart from fileSize and fileHash, and nothing in this
     * class compares the two pairs.
     */
    private int downloadedFileSize;
    private String downloadedFileHash;
    private String testPlayer;

    /**
     * Each argument is stored exactly as passed, with no checks, so null strings are accepted.
     * Many adjacent parameters share a type, so a misordered call still compiles.
     */
    public Shortcut(int templateId, int shortcutId, String name, String description, String fileName, int fileSize,
                    String fileHash, int thumbnailSize, String thumbnailName, int downloadedFileSize, String downloadedFileHash,
                    String testPlayer) {
        this.templateId = templateId;
        this.shortcutId = shortcutId;
        this.name = name;
        this.description = description;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.thumbnailSize = thumbnailSize;
        this.thumbnailName = thumbnailName;
        this.downloadedFileSize = downloadedFileSize;
        this.downloadedFileHash = downloadedFileHash;
        this.testPlayer = testPlayer;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadedFileHash() {
        return downloadedFileHash;
    }

    public int getDownloadedFileSize() {
        return downloadedFileSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getName() {
        return name;
    }

    public int getShortcutId() {
        return shortcutId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getTestPlayer() {
        return testPlayer;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    /**
     * Like every setter here, this replaces the field with no validation.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadedFileHash(String downloadedFileHash) {
        this.downloadedFileHash = downloadedFileHash;
    }

    public void setDownloadedFileSize(int downloadedFileSize) {
        this.downloadedFileSize = downloadedFileSize;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortcutId(int shortcutId) {
        this.shortcutId = shortcutId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void setTestPlayer(String testPlayer) {
        this.testPlayer = testPlayer;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

}
