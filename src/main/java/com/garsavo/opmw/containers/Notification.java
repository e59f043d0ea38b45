package com.garsavo.opmw.containers;

/**
 * A notification for the user. The constructor takes the notification table's columns in their
 * order (id, date, title, text) plus the user's viewed flag.
 */
public class Notification {
    private int id;
    private String date;
    private String title;
    private String text;
    private boolean viewed;

    public Notification(int id, String date, String title, String text, boolean viewed) {
        this.id = id;
        this.date = date;
        this.title = title;
        this.text = text;
        this.viewed = viewed;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
