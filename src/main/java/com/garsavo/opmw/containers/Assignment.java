/*
 * Holds the data for one learning assignment as a mutable bean that Gson reads and writes. Where
 * @SerializedName is present, it gives the JSON key in place of the field name. Three constructors
 * cover a minimal record, the same record with a language, and a full record; only the full one
 * fills the test id list and the GenericId list serialized under the "tests" key. Equality works
 * in two layers: the private equals(Assignment) compares shared fields, then equals(Object) adds
 * Nugget or ScormCourse fields depending on assignmentType. Most other members are unchecked
 * getters and setters, so callers own the consistency of what they set.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.garsavo.opmw.constants.GsonExclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The fields are declared at the end of the class, and their initialisers (mobile = true, language
 * = "", notes = "", an empty params map, an empty ext_survey) run before any constructor body, so
 * a constructor argument for the same field replaces the default.
 */
public class Assignment implements GenericAssignment, CustomFields, CustomFieldsAndParams {
    /**
     * Chains to the six-argument constructor and then overwrites the default empty language with
     * the argument; a null argument is stored as null.
     */
    public Assignment(int localUserId, int id,
                      String assignmentType, String name,
                      boolean mobile, String language,
                      boolean equivalentCompletion) {
        this(localUserId, id, assignmentType, name, mobile, equivalentCompletion);
        this.language = language;
    }

    /**
     * Builds a minimal record in which every other field keeps its declared default. As a result
     * tests, test_info and prerequisites stay null until their setters are called, which
     * getNumOfTests and getTestByIndex need to be non-null.
     */
    public Assignment(int localUserId, int id,
                      String assignmentType, String name,
                      boolean mobile, boolean equivalentCompletion) {
        this.localUserId = localUserId;
        this.id = id;
        this.assignmentType = assignmentType;
        this.name = name;
        this.mobile = mobile;
        this.equivalentCompletion = equivalentCompletion;
    }

    /**
     * Copies each argument straight into its field with no validation. Reference arguments such as
     * tests, test_info and ext_survey are assigned, not copied, so the caller and this object
     * share them, and a null ext_survey replaces the empty JsonObject default.
     */
    public Assignment(int localUserId, int id, String name, String description, int duration,
                      int status, boolean approved, String assignmentType, boolean optional, String hash,
                      int asset_filesize, String image, int image_size, int points,
                      String gameScoreType, String metatags, String displayTags,
                      boolean allowRating, double rating, double userRating, int linkedForumId,
                      int attestId, String attestMsg, boolean wifionly, String due_date,
                      String courseType, String xapiLaunchUrl, boolean favorite, String favoriteDate,
                      String language, int durationSeconds, boolean requiredTime, String notes,
                      ArrayList<Integer> tests, ArrayList<TestInfo> test_info,
                      String assigned_date, String completed_date, String avail_end,
                      String access_ends, boolean recommended, int recommended_by_id, String recommended_by_name,
                      String recommended_date, String foreign_source, boolean equivalentCompletion,
                      String userLike, String cmi5Json, String cmi5Html, int likes,
                      String mobileBrowser, JsonObject ext_survey) {
        this.localUserId = localUserId;
        this.id = id;
        this.name = name;
        this.description = description;
        this.duration = duration;
        this.status = status;
        this.approved = approved;
        this.assignmentType = assignmentType;
        this.image = image;
        this.image_size = image_size;
        this.points = points;
        this.asset_filesize = asset_filesize;
        this.optional = optional;
        this.hash = hash;
        this.gameScoreType = gameScoreType;
        this.metatags = metatags;
        this.displayTags = displayTags;
        this.wifionly = wifionly;
        this.due_date = due_date;
        this.courseType = courseType;
        this.xapiLaunchUrl = xapiLaunchUrl;
        this.favorite = favorite;
        this.favoriteDate = favoriteDate;
        this.language = language;
        this.durationSeconds = durationSeconds;
        this.requiredTime = requiredTime;
        this.notes = notes;
        this.tests = tests;
        this.test_info = test_info;
        this.assigned_date = assigned_date;
        this.completed_date = completed_date;
        this.avail_end = avail_end;
        this.access_ends = access_ends;
        this.recommended = recommended;
        this.recommended_by_id = recommended_by_id;
        this.recommended_by_name = recommended_by_name;
        this.recommended_date = recommended_date;
        this.foreign_source = foreign_source;
        this.equivalentCompletion = equivalentCompletion;
        this.userLike = userLike;
        this.cmi5Json = cmi5Json;
        this.cmi5Html = cmi5Html;
        this.likes = likes;
        this.mobileBrowser = mobileBrowser;
        // metatags was already assigned above and this repeats it through the public setter;
        // because setMetatags is not final, a subclass override runs here, before the subclass
        // constructor body has run.
        setMetatags(metatags);
        // Wraps each test id in a GenericId, building the list that Gson writes under the "tests"
        // key; for tests [4, 9], tests_object gets two entries built from 4 and 9. Within this
        // class only this loop adds to tests_object, so a later setTestIds leaves it as it was.
        if (tests != null) {
            // Each Integer is unboxed to int here, so a null element in the list throws
            // NullPointerException.
            for (int i : tests) {
                tests_object.add(new GenericId(i));
            }
        }
        this.allowRating = allowRating;
        this.rating = rating;
        this.userRating = userRating;
        this.linkedForumId = linkedForumId;
        this.attestId = attestId;
        this.attestMsg = attestMsg;
        // Runs after the loop, so a null list is first skipped there and only then replaced by an
        // empty one. Objects built by this constructor therefore always have a non-null id list.
        if (this.tests == null) {
            this.tests = new ArrayList<>();
        }
        this.ext_survey = ext_survey;
    }

    /**
     * Compares id, assignment type, name and description in every case. It calls equals() on a's
     * type and name, so those must be non-null on a, while this object's may be null. Description
     * may be null on either side.
     */
    private boolean equals(Assignment a) {
        boolean equal = true;
        // Returns false at the first differing shared field; for example, ids 7 and 7 with types
        // "course" and "course", equal names and null descriptions pass to the next step.
        if (a.getId() == getId() && a.getAssignmentType().equals(getAssignmentType()) &&
                a.getName().equals(getName()) && Objects.equals(a.getDescription(), getDescription())) {
            equal = true;
        } else {
            return false;
        }
        // File fields are compared only when this object's mobile flag is true. A null hash on a
        // passes whatever this object's hash is, while a non-null hash must equal it, so swapping
        // the two objects can change the result.
        if (isTypeSupported()) {
            if (a.getDuration() == getDuration() && a.getStatus() == getStatus() &&
                    ((a.getHash() == null || a.getHash().equals(getHash())) &&
                            a.getFilesize() == getFilesize())) {
                equal = true;
            } else {
                return false;
            }
        }
        return equal;
    }

    /**
     * First runs the shared-field check. Then, if the other object's mobile flag is true, it runs
     * the subtype check chosen by this object's assignmentType: "nugget" compares getType and
     * getFilename, "scorm" compares getScormVersion, getUserName, getCustId and getScormCourseId,
     * and any other type is equal at that point. If the other's flag is false, the shared check
     * decides alone.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof Assignment) {
            Assignment o = (Assignment) other;
            // o has the static type Assignment, so this call resolves to the private overload, not
            // back to equals(Object).
            if (equals(o)) {
                if (o.isTypeSupported()) {
                    // The private check has already matched the two type strings, so for "nugget"
                    // or "scorm" both objects must be Nugget or ScormCourse instances; otherwise
                    // the cast throws ClassCastException.
                    if (assignmentType.equals("nugget")) {
                        Nugget n = (Nugget) this;
                        Nugget otherNugget = (Nugget) o;
                        // Any mismatch in these subtype fields falls through to the final return
                        // false; getType and getFilename on the other nugget must be non-null, as
                        // equals is called on them.
                        if (otherNugget.getType().equals(n.getType()) &&
                                otherNugget.getFilename().equals(n.getFilename())) {
                            return true;
                        }
                    } else if (assignmentType.equals("scorm")) {
                        ScormCourse s = (ScormCourse) this;
                        ScormCourse otherCourse = (ScormCourse) o;
                        // Each of the four getters on otherCourse must return non-null, because
                        // equals is called on its result.
                        if (otherCourse.getScormVersion().equals(s.getScormVersion()) &&
                                otherCourse.getUserName().equals(s.getUserName()) &&
                                otherCourse.getCustId().equals(s.getCustId()) &&
                                otherCourse.getScormCourseId().equals(s.getScormCourseId())) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public String getAccessEnds() {
        return access_ends;
    }

    public String getAssignedDate() {
        return assigned_date;
    }

    public String getAssignmentType() {
        return assignmentType;
    }

    public int getAttestId() {
        return attestId;
    }

    public String getAttestMsg() {
        return attestMsg;
    }

    public String getAvailEnd() {
        return avail_end;
    }

    public String getCmi5Html() {
        return cmi5Html;
    }

    public String getCmi5Json() {
        return cmi5Json;
    }

    public String getCompletedDate() {
        return completed_date;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getCustom1() {
        return custom1;
    }

    public String getCustom10() {
        return custom10;
    }

    public String getCustom2() {
        return custom2;
    }

    public String getCustom3() {
        return custom3;
    }

    public String getCustom4() {
        return custom4;
    }

    public String getCustom5() {
        return custom5;
    }

    public String getCustom6() {
        return custom6;
    }

    public String getCustom7() {
        return custom7;
    }

    public String getCustom8() {
        return custom8;
    }

    public String getCustom9() {
        return custom9;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayTags() {
        return displayTags;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getDueDate() {
        return due_date;
    }

    public int getDuration() {
        return duration;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public List<Equivalency> getEquivalencies() {
        return equivalencies;
    }

    public JsonObject getExtSurvey() {
        return ext_survey;
    }

    public String getFavoriteDate() {
        return favoriteDate;
    }


    /**
     * Returns the asset size stored in asset_filesize, which Gson maps to the zip_filesize key;
     * equals and the size sort in Assignments both read this value.
     */
    public int getFilesize() {
        return asset_filesize;
    }

    public String getForeignSource() {
        return foreign_source;
    }

    public String getGameScoreType() {
        return gameScoreType;
    }

    /**
     * Gson maps this field to the zip_hash key; in equals, a null hash on the compared object
     * counts as a match.
     */
    public String getHash() {
        return hash;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getImage_size() {
        return image_size;
    }

    public String getLanguage() {
        return language;
    }

    public int getLikes() {
        return likes;
    }

    public int getLinkedForumId() {
        return linkedForumId;
    }

    public int getLocalUserId() {
        return localUserId;
    }

    public String getMetatags() {
        return metatags;
    }

    public String getMobileBrowser() {
        return mobileBrowser;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Needs a non-null id list, which only the full constructor guarantees; after either short
     * constructor, call setTestIds first.
     */
    public int getNumOfTests() {
        return tests.size();
    }

    public ObjectBadge getObjectBadge() {
        return objectBadge;
    }

    /**
     * Returns the map itself, so caller edits change this object; it starts as an empty HashMap
     * but setParams can replace it with null.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Backed by the field Gson maps to the game_score key.
     */
    public int getPoints() {
        return points;
    }

    public ArrayList<Prerequisite> getPrerequisites() {
        return prerequisites;
    }

    public double getRating() {
        return rating;
    }

    public int getRecommendedById() {
        return recommended_by_id;
    }

    public String getRecommendedByName() {
        return recommended_by_name;
    }

    public String getRecommendedDate() {
        return recommended_date;
    }

    public int getStatus() {
        return status;
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Returns null instead of throwing for a bad index: with ids [4, 9], index 0 gives 4, while
     * index 2 or -1 gives null.
     */
    public Integer getTestByIndex(int index) {
        if (index < 0 || index >= tests.size()) {
            return null;
        } else {
            return tests.get(index);
        }
    }

    /**
     * Returns the live list, so adding or removing ids through it changes this object but not the
     * GenericId list serialized under "tests".
     */
    public ArrayList<Integer> getTestIds() {
        return tests;
    }

    public ArrayList<TestInfo> getTestInfo() {
        return test_info;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public String getUserLike() {
        return userLike;
    }

    /**
     * Read from the rating_user key, whereas the allow-rating flag comes from user_rating; the two
     * names are easy to swap.
     */
    public double getUserRating() {
        return userRating;
    }

    public String getXapiLaunchUrl() {
        return xapiLaunchUrl;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isEquivalentCompletion() {
        return equivalentCompletion;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * Backed by allowRating, which Gson maps to the user_rating key; it defaults to false.
     */
    public boolean isRatingAllowed() {
        return allowRating;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isRequiredTime() {
        return requiredTime;
    }

    /**
     * Returns the mobile field, which defaults to true; equals uses it to decide whether to
     * compare file fields and subtype fields.
     */
    public boolean isTypeSupported() {
        return mobile;
    }

    public boolean isWifionly() {
        return wifionly;
    }

    public void setAccessEnds(String access_ends) {
        this.access_ends = access_ends;
    }

    public void setAllowRating(boolean allowRating) {
        this.allowRating = allowRating;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setAssignedDate(String assigned_date) {
        this.assigned_date = assigned_date;
    }

    public void setAssignmentType(String assignmentType) {
        this.assignmentType = assignmentType;
    }

    public void setAttestId(int attestId) {
        this.attestId = attestId;
    }

    public void setAttestMsg(String attestMsg) {
        this.attestMsg = attestMsg;
    }

    public void setAvailEnd(String avail_end) {
        this.avail_end = avail_end;
    }

    public void setCmi5Html(String cmi5Html) {
        this.cmi5Html = cmi5Html;
    }

    public void setCmi5Json(String cmi5Json) {
        this.cmi5Json = cmi5Json;
    }

    public void setCompletedDate(String completed_date) {
        this.completed_date = completed_date;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public void setCustom10(String custom10) {
        this.custom10 = custom10;
    }

    public void setCustom2(String custom2) {
        this.custom2 = custom2;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public void setCustom5(String custom5) {
        this.custom5 = custom5;
    }

    public void setCustom6(String custom6) {
        this.custom6 = custom6;
    }

    public void setCustom7(String custom7) {
        this.custom7 = custom7;
    }

    public void setCustom8(String custom8) {
        this.custom8 = custom8;
    }

    public void setCustom9(String custom9) {
        this.custom9 = custom9;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisplayTags(String displayTags) {
        this.displayTags = displayTags;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDueDate(String due_date) {
        this.due_date = due_date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationSeconds(int duration_seconds) {
        this.durationSeconds = duration_seconds;
    }

    public void setEquivalencies(List<Equivalency> equivalencies) {
        this.equivalencies = equivalencies;
    }

    public void setEquivalentCompletion(boolean equivalentCompletion) {
        this.equivalentCompletion = equivalentCompletion;
    }

    public void setExtSurvey(JsonObject ext_survey) {
        this.ext_survey = ext_survey;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFavoriteDate(String favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    /**
     * Writes asset_filesize, the value getFilesize returns and equals compares.
     */
    public void setFilesize(int asset_filesize) {
        this.asset_filesize = asset_filesize;
    }

    public void setForeignSource(String foreign_source) {
        this.foreign_source = foreign_source;
    }

    public void setGameScoreType(String gameScoreType) {
        this.gameScoreType = gameScoreType;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage_size(int image_size) {
        this.image_size = image_size;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setLinkedForumId(int linkedForumId) {
        this.linkedForumId = linkedForumId;
    }

    public void setLocalUserId(int localUserId) {
        this.localUserId = localUserId;
    }

    /**
     * The full constructor calls this during construction, so an override must not depend on
     * subclass state.
     */
    public void setMetatags(String metatags) {
        this.metatags = metatags;
    }

    public void setMobileBrowser(String mobileBrowser) {
        this.mobileBrowser = mobileBrowser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setObjectBadge(ObjectBadge objectBadge) {
        this.objectBadge = objectBadge;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Stores the given map reference and does not copy it, so a null argument makes getParams
     * return null.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setPrerequisites(ArrayList<Prerequisite> prerequisites) {
        this.prerequisites = prerequisites;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setRecommendedById(int recommended_by_id) {
        this.recommended_by_id = recommended_by_id;
    }

    public void setRecommendedByName(String recommended_by_name) {
        this.recommended_by_name = recommended_by_name;
    }

    public void setRecommendedDate(String recommended_date) {
        this.recommended_date = recommended_date;
    }

    public void setRequiredTime(boolean requiredTime) {
        this.requiredTime = requiredTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * Replaces only the plain id list; tests_object, which Gson writes under "tests", keeps the
     * entries the constructor built.
     */
    public void setTestIds(ArrayList<Integer> tests) {
        this.tests = tests;
    }

    public void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }

    /**
     * Sets test_info, the TestInfo list, not the integer ids that setTestIds handles.
     */
    public void setTests(ArrayList<TestInfo> test_info) {
        this.test_info = test_info;
    }

    /**
     * Writes the mobile field that isTypeSupported returns.
     */
    public void setTypeSupported(boolean mobile) {
        this.mobile = mobile;
    }

    public void setUserLike(String userLike) {
        this.userLike = userLike;
    }

    public void setUserRating(double userRating) {
        this.userRating = userRating;
    }

    public void setWifionly(boolean wifionly) {
        this.wifionly = wifionly;
    }

    public void setXapiLaunchUrl(String xapiLaunchUrl) {
        this.xapiLaunchUrl = xapiLaunchUrl;
    }

    @GsonExclude
    private int localUserId;
    private int id;
    private String name;
    private String description;
    private int duration;
    private int status;
    @SerializedName("approved")
    private boolean approved;
    private String assignmentType;
    private String image;
    private int image_size;
    @SerializedName("game_score")
    private int points;
    private int downloadStatus;
    @SerializedName("zip_filesize")
    private int asset_filesize;
    private boolean optional;
    @SerializedName("zip_hash")
    private String hash;
    /**
     * Defaults to true, so file and subtype fields take part in equals unless a constructor
     * argument or setTypeSupported sets this to false.
     */
    private boolean mobile = true;
    private int testStatus;
    @SerializedName("game_score_type")
    private String gameScoreType;
    private String metatags;
    /**
     * The JSON key user_rating maps to this allow-rating flag; the user's own rating value comes
     * from rating_user below.
     */
    @SerializedName("user_rating")
    private boolean allowRating = false;
    private double rating = 0;
    @SerializedName("linked_forum")
    private int linkedForumId = 0;
    @SerializedName("attest_id")
    private int attestId = 0;
    @SerializedName("attest_msg")
    private String attestMsg = "";
    @SerializedName("rating_user")
    private double userRating = 0;
    @SerializedName("wifi_only")
    private boolean wifionly = false;
    private String due_date;
    @SerializedName("course_type")
    private String courseType;
    private String xapiLaunchUrl;
    private boolean favorite;
    @SerializedName("favorite_date")
    private String favoriteDate;
    /**
     * Defaults to an empty string, which the six-argument constructor leaves in place.
     */
    private String language = "";
    @SerializedName("duration_secs")
    private int durationSeconds = 0;
    @SerializedName("required_time")
    private boolean requiredTime = false;
    private String assigned_date;
    private String completed_date;
    private String avail_end;
    private String access_ends;
    private String notes = "";
    @GsonExclude
    private ArrayList<Integer> tests;
    /**
     * After the full constructor this holds one GenericId per entry of tests and is what appears
     * under the JSON key "tests".
     */
    @SerializedName("tests")
    private ArrayList<GenericId> tests_object = new ArrayList<>();
    private ArrayList<TestInfo> test_info;
    private ArrayList<Prerequisite> prerequisites;
    private String foreign_source;
    @SerializedName("equivalent_completion")
    private boolean equivalentCompletion;
    @SerializedName("user_like")
    private String userLike = "";
    @SerializedName("cmi5_menu_json")
    private String cmi5Json = "";
    @SerializedName("cmi5_menu_html")
    private String cmi5Html = "";
    private int likes = 0;
    @SerializedName("mobile_browser")
    private String mobileBrowser = "na";
    @SerializedName("template_id")
    private int templateId = 0;
    /**
     * Starts as an empty JsonObject; the full constructor or setExtSurvey may replace it with
     * null.
     */
    private JsonObject ext_survey = new JsonObject();
    @SerializedName("display_tags")
    private String displayTags;

    private List<Equivalency> equivalencies;


    /*Custom Fields*/
    private String custom1 = null;
    private String custom2 = null;
    private String custom3 = null;
    private String custom4 = null;
    private String custom5 = null;
    private String custom6 = null;
    private String custom7 = null;
    private String custom8 = null;
    private String custom9 = null;
    private String custom10 = null;

    private Map<String, String> params = new HashMap<>();

    @SerializedName("object_badge")
    private ObjectBadge objectBadge;
    private boolean recommended = false;
    private int recommended_by_id = 0;
    private String recommended_by_name = "";
    private String recommended_date = "";
}
