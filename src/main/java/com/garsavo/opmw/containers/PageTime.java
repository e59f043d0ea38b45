/*
 * Records one timed view of an item: the item type, item id, a test id, and the start and end
 * times, each kept both as a string and as an Instant. The constructor and setters write every
 * field independently, so nothing keeps a time string and its Instant in agreement, and changing
 * one leaves the other as it was.
 */
package com.garsavo.opmw.containers;

import java.time.Instant;

public class PageTime {
    private String itemType;
    private int itemId, testId;
    private String startTime, endTime;
    private Instant startTimeObj, endTimeObj;
    
    /**
     * All seven values are stored as given; nothing checks that the end is after the start or that
     * the values are non-null.
     */
    public PageTime (String itemType, int itemId, int testId, String startTime, Instant startTimeObj, String endTime, Instant endTimeObj) {
        this.itemType = itemType;
        this.itemId = itemId;
        this.testId = testId;
        this.startTime = startTime;
        this.startTimeObj = startTimeObj;
        this.endTime = endTime;
        this.endTimeObj = endTimeObj;
    }

    public String getEndTime() {
        return endTime;
    }

    public Instant getEndTimeObj() {
        return endTimeObj;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getStartTime() {
        return startTime;
    }

    public Instant getStartTimeObj() {
        return startTimeObj;
    }

    public int getTestId() {
        return testId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setEndTimeObj(Instant endTimeObj) {
        this.endTimeObj = endTimeObj;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setStartTimeObj(Instant startTimeObj) {
        this.startTimeObj = startTimeObj;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }
}
