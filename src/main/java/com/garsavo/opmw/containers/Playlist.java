/*
 * Ordered list of assignments stored as two parallel lists, ids and types, where the same index
 * describes one assignment. The constructor turns null lists into empty ones, and index lookups
 * return -1 or null out of range instead of throwing. getNumOfAssignments counts the id list only;
 * nothing here checks that the two lists have equal length.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;

public class Playlist {
    private ArrayList<Integer> assignmentIds;
    private ArrayList<String> assignmentTypes;
    private int id;
    private boolean isSync;
    private String name;

    public Playlist(int id, String name, boolean isSync, ArrayList<Integer> assignmentIds, ArrayList<String> assignmentTypes) {
        this.id = id;
        this.name = name;
        this.isSync = isSync;
        this.assignmentIds = assignmentIds;
        this.assignmentTypes = assignmentTypes;
        if (null == assignmentIds) this.assignmentIds = new ArrayList<>();
        if (null == assignmentTypes) this.assignmentTypes = new ArrayList<>();
    }

    public int getAssignmentIdByIndex(int position) {
        // With three ids, positions 0 to 2 return ids and 3 or -1 return -1.
        return (position < 0 || position >= assignmentIds.size()) ? -1 : assignmentIds.get(position);
    }

    public ArrayList<Integer> getAssignmentIds() {
        // Returns the live list, so changes made through it alter this playlist.
        return assignmentIds;
    }

    public String getAssignmentTypeByIndex(int position) {
        return (position < 0 || position >= assignmentTypes.size()) ? null : assignmentTypes.get(position);
    }

    public ArrayList<String> getAssignmentTypes() {
        return assignmentTypes;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumOfAssignments() {
        return assignmentIds.size();
    }

    public boolean isSync() {
        return isSync;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }
}
