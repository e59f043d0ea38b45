/*
 * Represents a nugget assignment: it extends Assignment with a type, a MIME type, the main asset's
 * file name, hash and size, and an alternate asset with its own file name, hashes, size and locker
 * id. Gson annotations bind several of these fields to snake_case JSON keys such as asset_filename
 * and alt_locker_id. The full constructor hands the shared assignment data to Assignment, passing
 * the literal "nugget" there, and keeps the asset-specific values here. The short constructor
 * leaves every field declared in this class at its Java default until setters run.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Nugget extends Assignment implements AssignmentWithType {

    private String type;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("asset_filename")
    private String filename;
    private String asset_hash;
    @SerializedName("asset_filesize")
    private int asset_filesize;
    @SerializedName("alt_filename")
    private String altFileName;
    @SerializedName("alt_hash")
    private String altHash;
    /**
     * Unlike the other alternate-asset fields it carries no SerializedName annotation, so its JSON
     * key is not remapped.
     */
    private String altCalculatedHash;
    @SerializedName("alt_filesize")
    private int altFileSize;
    @SerializedName("alt_locker_id")
    private int altLockerId;

    public String getAltCalculatedHash() {
        return altCalculatedHash;
    }

    public String getAltFileName() {
        return altFileName;
    }

    public int getAltFileSize() {
        return altFileSize;
    }

    public String getAltHash() {
        return altHash;
    }

    public int getAltLockerId() {
        return altLockerId;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setAltCalculatedHash(String altCalculatedHash) {
        this.altCalculatedHash = altCalculatedHash;
    }

    public void setAltFileName(String altFileName) {
        this.altFileName = altFileName;
    }

    public void setAltFileSize(int altFileSize) {
        this.altFileSize = altFileSize;
    }

    public void setAltHash(String altHash) {
        this.altHash = altHash;
    }

    public void setAltLockerId(int altLockerId) {
        this.altLockerId = altLockerId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Minimal form with an empty name and no asset or alternate-asset data.
     */
    public Nugget(int localUserId, int id, String assignmentType, boolean mobile, boolean equivalentCompletion) {
        // assignmentType is forwarded as is, while type, mimeType, filename and the
        // alternate-asset strings stay null and the sizes and locker id stay 0.
        super(localUserId, id, assignmentType, "", mobile, equivalentCompletion);
    }

    /**
     * Arguments are positional with many of the same type in a row, e.g. altFileName, altHash and
     * altCalculatedHash are all strings, so swapping two of them still compiles.
     */
    public Nugget(int localUserId, int id, String name, String description, int duration, int status,
                  boolean approved, String type, String filename,
                  String hash, boolean optional, int asset_filesize, String image, int image_size,
                  int points,
                  String gameScoreType, String metatags, String displayTags, boolean allowRating,
                  double rating, double userRating,
                  int linkedForumId, int attestId, String attestMsg, boolean wifionly, String due_date,
                  String altFileName, String altHash, String altCalculatedHash, int altFileSize, int altLockerId, boolean favorite,
                  String favoriteDate, String language, int durationSeconds, boolean requiredTime, String notes,
                  ArrayList<Integer> tests, ArrayList<TestInfo> test_info,
                  String assigned_date, String completed_date, String avail_end, String access_ends, boolean recommended, int recommended_by_id,
                  String recommended_by_name, String recommended_date, String foreign_source,
                  String mimeType, boolean equivalentCompletion, String userLike,
                  int likes, String mobileBrowser, JsonObject ext_survey) {
        // The base class receives empty strings for courseType, xapiLaunchUrl and the cmi5 menus.
        // The alternate-asset values are kept only in this class's fields below. filename is not
        // passed up either; it is stored here.
        super(localUserId, id, name, description, duration, status, approved, "nugget",
                optional, hash, asset_filesize, image, image_size, points,
                gameScoreType, metatags, displayTags, allowRating, rating, userRating, linkedForumId,
                attestId, attestMsg, wifionly, due_date, "", "", favorite,
                favoriteDate, language, durationSeconds, requiredTime, notes,
                tests, test_info,
                assigned_date, completed_date, avail_end, access_ends, recommended, recommended_by_id,
                recommended_by_name, recommended_date, foreign_source, equivalentCompletion,
                userLike, "", "",
                likes, mobileBrowser, ext_survey);
        // hash and asset_filesize go to the base class and are also stored in this class's own
        // fields.
        this.type = type;
        this.asset_hash = hash;
        this.asset_filesize = asset_filesize;
        this.filename = filename;
        this.altFileName = altFileName;
        this.altHash = altHash;
        this.altCalculatedHash = altCalculatedHash;
        this.altFileSize = altFileSize;
        this.altLockerId = altLockerId;
        // mimeType is not in the base call either; this field is where getMimeType reads it.
        this.mimeType = mimeType;
    }
}
