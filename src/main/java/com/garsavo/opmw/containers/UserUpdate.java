/*
 * Holds an update's ID, type number and text as plain mutable fields with no checks, so a null
 * text or any int is stored and returned as given.
 */
package com.garsavo.opmw.containers;

public class UserUpdate {
    private String updateText;
    private int updateID;
    private int updateType;

    /**
     * Argument order is ID, type, then text, unlike the field declaration order.
     */
    public UserUpdate(int updateID, int updateType, String updateText) {
        this.updateID = updateID;
        this.updateType = updateType;
        this.updateText = updateText;
    }

    public int getUpdateID() {
        return this.updateID;
    }

    public String getUpdateText() {
        return this.updateText;
    }

    public int getUpdateType() {
        return this.updateType;
    }

    public void setUpdateID(int updateID) {
        this.updateID = updateID;
    }

    public void setUpdateText(String updateText) {
        this.updateText = updateText;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }
}
