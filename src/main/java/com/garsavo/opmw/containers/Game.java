/*
 * Game holds one game's metadata, point totals, leaderboard flags and its child groups and objects
 * behind the GenericAssignment contract. The constructor fills the scalar fields and params, but
 * leaves completed false and gameGroups and objects null. Those three are set later through
 * setters or Gson. Several accessors share one field: getImage and getThumbnailImage both read
 * thumbnailImage, and getImageSize and getImage_size both read thumbnail_size. getAssignmentType
 * is fixed to "game", while getType returns the separate game_type.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Game implements GenericAssignment {

    /**
     * Read and written through getId and setId; the private equals compares against it before
     * comparing names.
     */
    private int game_id;

    private String game_name;

    private String game_desc;

    private String game_type;

    /**
     * Compared with System.currentTimeMillis in isExpired, so it is read on that millisecond
     * scale.
     */
    private long expirationDate;

    private String game_start;

    private String game_end;

    private boolean active;

    /**
     * The constructor never sets this field, so it starts false until setCompleted is called.
     */
    private boolean completed;

    /**
     * Gson reads this from thumbnail_image; setImage and setThumbnailImage both write it.
     */
    @SerializedName("thumbnail_image")
    private String thumbnailImage;

    private int thumbnail_size;

    private int game_points;

    private int user_points;

    private int user_accel;

    /**
     * Starts as an empty map, but the constructor replaces it with whatever map is passed,
     * including null.
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * Stored as given and never derived from the size of objects, so the two can differ.
     */
    private int numOfAssignments; // total number of objects

    /**
     * Stays null until setGameGroups runs or Gson fills game_groups, so callers of getGameGroups
     * must handle null.
     */
    @SerializedName("game_groups")
    ArrayList<GameGroup> gameGroups = null;

    /**
     * Has no SerializedName, so Gson fills it from an "objects" key; otherwise it stays null until
     * setObjects.
     */
    ArrayList<GameAssignment> objects = null;

    private int pub_ver;

    private boolean lb_show_master;

    private boolean lb_show_group;

    private boolean lb_show_challenge;

    /**
     * Copies each argument into its field, and accel_points goes through setAccelPoints, which
     * only assigns user_accel. params is kept by reference, so later changes to the caller's map
     * show through getParams.
     */
    public Game(int id, String name, String desc, String type,
                long expiration_date, String start, String end, boolean active,
                String thumbnail, int image_size, int points, int user_points,
                int accel_points, int numOfAssignments, int pub_ver,
                boolean lb_show_master, boolean lb_show_group,
                boolean lb_show_challenge, Map<String, String> params) {
        this.game_id = id;
        this.game_name = name;
        this.game_desc = desc;
        this.game_type = type;
        this.expirationDate = expiration_date;
        this.game_start = start;
        this.game_end = end;
        this.active = active;
        this.thumbnailImage = thumbnail;
        this.thumbnail_size = image_size;
        this.game_points = points;
        this.user_points = user_points;
        this.params = params;
        setAccelPoints(accel_points);

        this.numOfAssignments = numOfAssignments;
        this.pub_ver = pub_ver;
        this.lb_show_master = lb_show_master;
        this.lb_show_group = lb_show_group;
        this.lb_show_challenge = lb_show_challenge;

    }

    /**
     * Private overload taking an Assignment, so it does not override Object.equals. The ids must
     * match first; then the names are compared with String.equals, which throws if nu's name is
     * null.
     */
    private boolean equals(Assignment nu) {
        if (nu.getId() != getId()) {
            return false;
        }
        return nu.getName().equals(getName());
    }

    public int getAccelPoints() {
        return user_accel;
    }

    /**
     * Always returns "game", whatever game_type holds, and setAssignmentType cannot change it.
     */
    public String getAssignmentType() {
        return "game";
    }

    public String getDescription() {
        return game_desc;
    }

    /**
     * Returns the user's points (user_points), while getTotalPoints returns the game's points
     * (game_points).
     */
    public int getEarnedPoints() {
        return user_points;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public ArrayList<GameGroup> getGameGroups() {
        return gameGroups;
    }

    public int getGamePubVersion() {
        return pub_ver;
    }

    public int getId() {
        return game_id;
    }

    public String getImage() {
        return thumbnailImage;
    }

    public int getImageSize() {
        return thumbnail_size;
    }

    /**
     * Reads the same thumbnail_size field as getImageSize.
     */
    public int getImage_size() {
        return thumbnail_size;
    }

    public String getName() {
        return game_name;
    }

    public int getNumOfAssignments() {
        return numOfAssignments;
    }

    public ArrayList<GameAssignment> getObjects() {
        return objects;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public int getTotalPoints() {
        return game_points;
    }

    public String getType() {
        return game_type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * A game is expired only when the stored time is strictly before now and is at least
     * 120000000. For example, 0 or 5000 is never expired, while 1500000000000 counts as expired
     * once the clock passes it; a time equal to now is not yet expired.
     */
    public boolean isExpired() {
        return ((this.expirationDate < System.currentTimeMillis()) && (this.expirationDate >= 120000000));
    }

    public boolean isLeaderboardShowChallenge() {
        return lb_show_challenge;
    }

    public boolean isLeaderboardShowGroup() {
        return lb_show_group;
    }

    public boolean isLeaderboardShowMaster() {
        return lb_show_master;
    }

    public void setAccelPoints(int accel_points) {
        this.user_accel = accel_points;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Leaves every field unchanged, so getAssignmentType keeps returning "game" whatever is
     * passed.
     */
    public void setAssignmentType(String asstype) {
        // must use set Type instead
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setDescription(String desc) {
        this.game_desc = desc;
    }

    public void setEarnedPoints(int points) {
        this.user_points = points;
    }

    public void setExpirationDate(long date) {
        this.expirationDate = date;
    }

    public void setGameGroups(ArrayList<GameGroup> gameGroups) {
        this.gameGroups = gameGroups;
    }

    public void setGamePubVersion(int value) {
        this.pub_ver = value;
    }

    public void setId(int id) {
        this.game_id = id;
    }

    public void setImage(String path) {
        this.thumbnailImage = path;
    }

    public void setImageSize(int size) {
        this.thumbnail_size = size;
    }

    /**
     * Writes the same thumbnail_size field as setImageSize.
     */
    public void setImage_size(int size) {
        this.thumbnail_size = size;
    }

    public void setLeaderboardShowChallenge(boolean value) {
        this.lb_show_challenge = value;
    }

    public void setLeaderboardShowGroup(boolean value) {
        this.lb_show_group = value;
    }

    public void setLeaderboardShowMaster(boolean value) {
        this.lb_show_master = value;
    }

    public void setName(String name) {
        this.game_name = name;
    }

    public void setNumOfAssignments(int numOfAssignments) {
        this.numOfAssignments = numOfAssignments;
    }

    public void setObjects(ArrayList<GameAssignment> objects) {
        this.objects = objects;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setThumbnailImage(String thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public void setTotalPoints(int points) {
        this.game_points = points;
    }

    public void setType(String type) {
        this.game_type = type;
    }

}
