/*
 * Holds one entry of a stream: the stream and entry ids, who posted it and when, three text parts
 * (action, event, game), an optional gap marker and an avatar size. The constructor derives the
 * gap flag from gapType. Every other field has a plain getter and setter with no checks, so later
 * setter calls can change any value freely.
 */
package com.garsavo.opmw.containers;

public class StreamEntry {

    /**
     * avatarSize is not a constructor argument; it stays -1 until setAvatarSize is called.
     */
    private int            streamId, entryId, userId, avatarSize, gapType, entryUserId;
    private long           entryDate;
    private String         action, event, game, entryUserName;
    private boolean        isGap;

    /**
     * The parameter order differs from the field order: userId comes before entryUserId, and
     * gapType comes last. A gapType of 0 means no gap. Any other value, for example 3, sets isGap
     * to true and stores 3 as gapType.
     */
    public StreamEntry(int streamId, int entryId, int userId, int entryUserId, String entryUserName, long entryDate, String action, String event, String game, int gapType)
    {
        avatarSize              = -1;
        isGap                   = false;
        this.gapType            = 0;
        this.streamId           = streamId;
        this.entryId            = entryId;
        this.userId             = userId;
        this.entryUserId        = entryUserId;
        this.entryUserName      = entryUserName;
        this.entryDate          = entryDate;
        this.action             = action;
        this.event              = event;
        this.game               = game;
        if (gapType != 0) {
            this.isGap  = true;
            this.gapType = gapType;
        }
    }

    public String getAction() {
        return action;
    }

    public int getAvatarSize() {
        return avatarSize;
    }

    public long getEntryDate() {
        return entryDate;
    }

    public int getEntryId() {
        return entryId;
    }

    public int getEntryUserId() {
        return entryUserId;
    }

    public String getEntryUserName() {
        return entryUserName;
    }

    public String getEvent() {
        return event;
    }

    public String getGame() {
        return game;
    }

    public int getGapType() {
        return gapType;
    }

    public int getStreamId() {
        return streamId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isGap() {
        return isGap;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAvatarSize(int avatarSize) {
        this.avatarSize = avatarSize;
    }

    public void setEntryDate(long entryDate) {
        this.entryDate = entryDate;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public void setEntryUserId(int entryUserId) {
        this.entryUserId = entryUserId;
    }

    public void setEntryUserName(String entryUserName) {
        this.entryUserName = entryUserName;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setGame(String game) {
        this.game = game;
    }

    /**
     * setGap and setGapType change their fields separately, so after these calls isGap can be true
     * while gapType is 0, which the constructor never produces.
     */
    public void setGap(boolean gap) {
        isGap = gap;
    }

    public void setGapType(int gapType) {
        this.gapType = gapType;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
