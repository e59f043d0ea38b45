/*
 * GameAssignment holds one object inside a game: it is an Assignment plus game fields for its
 * status, title, type, catalog status and points. Its constructor gives Assignment only a subset
 * of real values and keeps its own copies of id, status, title, description and type. Gson can
 * fill the annotated point and catalog fields from the obj_user_accel, cat_status, obj_user_points
 * and obj_points keys. getType and setType work on file_type, and obj_type is left as constructed.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GameAssignment extends Assignment implements AssignmentWithType {

    private int obj_id;

    private int obj_status;

    private String obj_title;

    private String obj_desc;

    private String obj_type;

    private String file_type;

    /**
     * Set in the constructor through setUserAccelPoints, which only assigns this field.
     */
    @SerializedName("obj_user_accel")
    private int user_accel_points;

    @SerializedName("cat_status")
    private int catalog_status;

    @SerializedName("obj_user_points")
    private int user_points;

    @SerializedName("obj_points")
    private int assignment_points;

    /**
     * The constructor never sets this field, so it stays null until setAssignments is called.
     */
    private ArrayList<Assignment> assignments;

    public GameAssignment(int localUserId, int obj_id, String title, String desc,
                          int status, boolean approved, String type, String file_type,
                          String image, int image_size, int cat_status, int points,
                          int user_accel_points, String metatags, int obj_points, boolean allowRating,
                          double rating, double userRating, int linkedForumId, int attestId,
                          boolean wifionly, String attestMsg) {
        // Passes type in the slot where Course passes "course". The remaining slots get
        // placeholders: empty strings, zeros, false, new empty lists, "na" and a new empty
        // JsonObject, so those Assignment values never come from this constructor.
        super(localUserId, obj_id, title, desc, 0, status, approved, type, false, "", 0,
                image, image_size, points, "", metatags, "", allowRating, rating,
                userRating, linkedForumId, attestId, attestMsg, wifionly, "", "", "", false,
                "", "", 0, false, "", new ArrayList<Integer>(),
                new ArrayList<TestInfo>(), "", "", "", "", false, 0, "", "", "",
                false, "", "", "", 0, "na", new JsonObject());
        this.obj_id = obj_id;
        this.obj_status = status;
        this.obj_title = title;
        this.obj_desc = desc;
        this.obj_type = type;
        this.file_type = file_type;
        this.catalog_status = cat_status;
        // The same points value also goes to the superclass above, and obj_points is stored apart
        // as assignment_points.
        this.user_points = points;
        this.setUserAccelPoints(user_accel_points);
        this.assignment_points = obj_points;
    }

    public int getAssignmentPoints() {
        return assignment_points;
    }

    public ArrayList<Assignment> getAssignments() {
        return assignments;
    }

    public int getCatalogStatus() {
        return catalog_status;
    }

    /**
     * Returns file_type, not obj_type, so the object type passed to the constructor is not visible
     * here.
     */
    public String getType() {
        return file_type;
    }

    public int getUserAccelPoints() {
        return user_accel_points;
    }

    public int getUserPoints() {
        return user_points;
    }

    public void setAssignmentPoints(int assignment_points) {
        this.assignment_points = assignment_points;
    }

    public void setAssignments(ArrayList<Assignment> assignments) {
        this.assignments = assignments;
    }

    public void setCatalogStatus(int catalog_status) {
        this.catalog_status = catalog_status;
    }

    public void setType(String type) {
        this.file_type = type;
    }

    public void setUserAccelPoints(int user_accel_points) {
        this.user_accel_points = user_accel_points;
    }

    public void setUserPoints(int user_points) {
        this.user_points = user_points;
    }

}
