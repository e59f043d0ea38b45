/*
 * Describes one pending upload: its content, which is either a File or an InputStream, plus title,
 * description, size, sharing and assignment links. Each constructor fills one content source and
 * leaves the other null, starts shouldReplace as true and failureCount at 0, and leaves type, tag
 * and category at Java defaults until their setters run. The class only stores these values: it
 * never reads, opens or closes the file or stream, and it never runs finishedAction.
 */
package com.garsavo.opmw.containers;

import java.io.File;
import java.io.InputStream;

public class UploadFile {
    private File            file;
    private String          name;
    private boolean         isMediaItem;
    private String          title;
    private String          description;
    private long            size;
    private boolean         share;
    private int             type;
    private String          associatedAssignmentType;
    private int             associatedAssignmentId;
    private String          tag;
    private boolean         shouldReplace;
    private String          category;
    private Runnable        finishedAction;
    /**
     * Starts at 0 and changes only through setFailureCount; nothing in this class increments it.
     */
    private int             failureCount;
    private InputStream     fileInputStream;

    public static final int ACTIVITY_FILE = 1;

    /**
     * Builds an upload from a stream; file stays null, so callers must look to getFileInputStream
     * for the content. isShared is stored in the share field.
     */
    public UploadFile(boolean isMediaItem, InputStream fileInputStream, String name, String title, String description, long size, boolean isShared, String associatedAssignmentType, int associatedAssignmentId) {
        this.file               = null;
        this.shouldReplace      = true;
        this.finishedAction     = null;
        this.failureCount       = 0;
        this.isMediaItem        = isMediaItem;
        this.fileInputStream    = fileInputStream;
        this.name               = name;
        this.title              = title;
        this.description        = description;
        this.size               = size;
        this.share              = isShared;
        this.associatedAssignmentType   = associatedAssignmentType;
        this.associatedAssignmentId     = associatedAssignmentId;
    }

    /**
     * Builds an upload from a File; fileInputStream stays null. The size argument is stored as
     * given and is not read from the file.
     */
    public UploadFile(boolean isMediaItem, File file, String name, String title, String description, long size, boolean isShared, String associatedAssignmentType, int associatedAssignmentId) {
        this.fileInputStream    = null;
        this.shouldReplace      = true;
        this.finishedAction     = null;
        this.failureCount       = 0;
        this.isMediaItem        = isMediaItem;
        this.file               = file;
        this.name               = name;
        this.title              = title;
        this.description        = description;
        this.size               = size;
        this.share              = isShared;
        this.associatedAssignmentType   = associatedAssignmentType;
        this.associatedAssignmentId     = associatedAssignmentId;
    }

    public int        getAssociatedAssignmentId() {
        return this.associatedAssignmentId;
    }

    public String getAssociatedAssignmentType() {
        return this.associatedAssignmentType;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public int getFailureCount() {
        return failureCount;
    }

    /**
     * Null when the stream constructor was used, unless setFile is called later.
     */
    public File getFile() {
        return this.file;
    }


    /**
     * Null when the File constructor was used. The two setters can also leave both sources set, or
     * neither.
     */
    public InputStream getFileInputStream() {
        return this.fileInputStream;
    }

    public Runnable getFinishedAction() {
        return this.finishedAction;
    }

    public String getName() {
        return this.name;
    }

    /**
     * True after either constructor until setShouldReplace changes it.
     */
    public boolean getShouldReplace() {
        return this.shouldReplace;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * tag and category stay null until their setters are called.
     */
    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * 0 until setType is called, because neither constructor sets it.
     */
    public int getType() {
        return this.type;
    }

    public boolean isMediaItem() {
        return this.isMediaItem;
    }

    /**
     * Backed by the share field, which the constructors fill from isShared.
     */
    public boolean isShared() {
        return this.share;
    }

    public void setAssociatedAssignmentId(int associatedAssignmentId) {
        this.associatedAssignmentId = associatedAssignmentId;
    }

    public void setAssociatedAssignmentType(String associatedAssignmentType) {
        this.associatedAssignmentType = associatedAssignmentType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void setFile(File file) {
        this.file                   = file;
    }

    public void setFileInputStream(InputStream fileInputStream) {
        this.fileInputStream    = fileInputStream;
    }

    public void setFinishedAction(Runnable finishedAction) {
        this.finishedAction = finishedAction;
    }

    public void setMediaItem(boolean mediaItem) {
        isMediaItem = mediaItem;
    }

    public void setName(String name) {
        this.name   = name;
    }

    public void setShared(boolean shared) {
        this.share  = shared;
    }

    public void setShouldReplace(boolean shouldReplace) {
        this.shouldReplace = shouldReplace;
    }

    /**
     * Only stores the value; size is not checked against the file or stream.
     */
    public void setSize(long Size) {
        this.size   = Size;
    }

    public void setTag(String tag) {
        this.tag    = tag;
    }

    public void setTitle(String title) {
        this.title  = title;
    }

    public void setType(int type) {
        this.type   = type;
    }

}
