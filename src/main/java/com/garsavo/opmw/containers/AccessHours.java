/*
 * A mutable holder for one week's access data: a year, a week number and a map string. Each value
 * is stored as given, with no range checks.
 */
package com.garsavo.opmw.containers;

public class AccessHours {
    private int year;
    private int week;
    /**
     * The map is kept as raw text; nothing here parses it or checks its format.
     */
    private String accessMap;

    public AccessHours(int year, int week, String accessMap) {
        this.year = year;
        this.week = week;
        this.accessMap = accessMap;
    }

    public String getAccessMap() {
        return accessMap;
    }

    public int getWeek() {
        return week;
    }

    public int getYear() {
        return year;
    }

    public void setAccessMap(String accessMap) {
        this.accessMap = accessMap;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
