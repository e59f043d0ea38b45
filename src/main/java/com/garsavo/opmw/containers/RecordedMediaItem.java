package com.garsavo.opmw.containers;

/**
 * A media file the user recorded or picked, as stored in user_media. The constructor takes the
 * table's columns in their order after user_id. serverID is -1 until the file is uploaded.
 */
public class RecordedMediaItem {
    private String fileName;
    private String title;
    private String description;
    private boolean shared;
    private int size;
    private String date;
    private String type;
    private int serverID;
    private String category;

    public RecordedMediaItem(String fileName, String title, String description, boolean shared, int size, String date, String type, int serverID, String category) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.shared = shared;
        this.size = size;
        this.date = date;
        this.type = type;
        this.serverID = serverID;
        this.category = category;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShared() {
        return shared;
    }

    public String getType() {
        return type;
    }

    public int getServerID() {
        return serverID;
    }

    public String getCategory() {
        return category;
    }
}
