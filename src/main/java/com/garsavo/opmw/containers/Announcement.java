/*
 * Holds one announcement's id, date range, title, body, author and urgency. The viewed flag is the
 * only field that can change after construction.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An announcement shown to the user between its start and end dates. The JSON names match the
 * announcement records the UI pages read.
 */
public class Announcement {
    private int id;
    /**
     * Gson maps the JSON key start_date to this field, and end_date to endDate below.
     */
    @SerializedName("start_date")
    private Date startDate;
    @SerializedName("end_date")
    private Date endDate;
    private boolean viewed;
    /**
     * The JSON key title fills this field, so getName returns the announcement's title.
     */
    @SerializedName("title")
    private String name;
    private String text;
    private String author;
    private boolean urgent;

    public Announcement(int id, Date startDate, Date endDate, boolean viewed, String name, String text, String author, boolean urgent) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.viewed = viewed;
        this.name = name;
        this.text = text;
        this.author = author;
        this.urgent = urgent;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the stored Date object itself. A caller that mutates it also changes this
     * announcement's start date; getEndDate behaves the same way.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }
}
