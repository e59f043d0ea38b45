/*
 * Holds the saved progress and score fields for one SCO entry as plain strings. Gson maps it to
 * and from JSON: annotated fields use the snake_case keys in their annotations, and unannotated
 * fields use their Java names. The constructor fills every field except hostCourseId. The getters
 * and setters read and write those same fields directly, with no checks and no conversion.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class ScormSco {
    /**
     * Every annotation in this class only renames the JSON key. The Java field stays a public
     * String that callers may also read or assign directly.
     */
    @SerializedName("sco_id")
    public String scoID;
    @SerializedName("sco_launch")
    public String scoLaunchPage;
    @SerializedName("sco_title")
    public String scoTitle;
    @SerializedName("lesson_location")
    public String lessonLocation;
    @SerializedName("data_from_lms")
    public String dataFromLms;
    @SerializedName("core_entry")
    public String coreEntry;
    @SerializedName("lesson_status")
    public String lessonStatus;
    @SerializedName("suspend_data")
    public String suspendData;
    /**
     * Score, time spent and score bounds are kept as raw strings, and nothing here parses them.
     * Callers that need numbers must convert them and handle text that is not numeric.
     */
    @SerializedName("sco_user_score")
    public String scoUserScore;
    @SerializedName("sco_time_spent")
    public String scoTimeSpent;
    @SerializedName("sco_max_score")
    public String scoMaxScore;
    @SerializedName("sco_min_score")
    public String scoMinScore;
    @SerializedName("sco_exit_code")
    public String scoExitCode;
    /**
     * This field has no annotation, so its JSON key is the field name scoFirstAccessDate rather
     * than a snake_case form.
     */
    public String scoFirstAccessDate;
    /**
     * This field is private, unlike its neighbours, so code outside the class reaches it only
     * through getScoSuccessStatus and setScoSuccessStatus. Gson still reads and writes it by
     * reflection under the key scoSuccessStatus.
     */
    private String scoSuccessStatus;
    /**
     * No constructor argument and no accessor cover this field. It stays null unless JSON supplies
     * hostCourseId or a caller assigns it directly.
     */
    public String hostCourseId;

    /**
     * Arguments are stored in the order given. Because they are all Strings, swapping two of them
     * still compiles and silently puts values in the wrong fields.
     */
    public ScormSco(String scoID, String scoLaunchPage, String scoTitle, String lessonLocation, String dataFromLms,
                    String coreEntry, String lessonStatus, String suspendData, String scoUserScore,
                    String scoTimeSpent, String scoMaxScore, String scoMinScore, String scoExitCode,
                    String scoFirstAccessDate, String scoSuccessStatus) {
        this.scoID = scoID;
        this.scoLaunchPage = scoLaunchPage;
        this.scoTitle = scoTitle;
        this.lessonLocation = lessonLocation;
        this.dataFromLms = dataFromLms;
        this.coreEntry = coreEntry;
        this.lessonStatus = lessonStatus;
        this.suspendData = suspendData;
        this.scoUserScore = scoUserScore;
        this.scoTimeSpent = scoTimeSpent;
        this.scoMaxScore = scoMaxScore;
        this.scoMinScore = scoMinScore;
        this.scoExitCode = scoExitCode;
        this.scoFirstAccessDate = scoFirstAccessDate;
        this.scoSuccessStatus = scoSuccessStatus;
    }

    /**
     * Each getter returns the stored field unchanged, including null.
     */
    public String getCoreEntry() {
        return coreEntry;
    }

    public String getDataFromLms() {
        return dataFromLms;
    }

    public String getLessonLocation() {
        return lessonLocation;
    }

    public String getLessonStatus() {
        return lessonStatus;
    }

    public String getScoExitCode() {
        return scoExitCode;
    }

    public String getScoFirstAccessDate() {
        return scoFirstAccessDate;
    }

    public String getScoID() {
        return scoID;
    }

    public String getScoLaunchPage() {
        return scoLaunchPage;
    }

    public String getScoMaxScore() {
        return scoMaxScore;
    }

    public String getScoMinScore() {
        return scoMinScore;
    }

    public String getScoSuccessStatus() {
        return scoSuccessStatus;
    }

    public String getScoTimeSpent() {
        return scoTimeSpent;
    }

    public String getScoTitle() {
        return scoTitle;
    }

    public String getScoUserScore() {
        return scoUserScore;
    }

    public String getSuspendData() {
        return suspendData;
    }

    /**
     * Each setter overwrites its field as given and accepts null or empty values without checks.
     */
    public void setCoreEntry(String coreEntry) {
        this.coreEntry = coreEntry;
    }

    public void setDataFromLms(String dataFromLms) {
        this.dataFromLms = dataFromLms;
    }

    public void setLessonLocation(String lessonLocation) {
        this.lessonLocation = lessonLocation;
    }

    public void setLessonStatus(String lessonStatus) {
        this.lessonStatus = lessonStatus;
    }

    public void setScoExitCode(String scoExitCode) {
        this.scoExitCode = scoExitCode;
    }

    public void setScoFirstAccessDate(String scoFirstAccessDate) {
        this.scoFirstAccessDate = scoFirstAccessDate;
    }

    public void setScoID(String scoID) {
        this.scoID = scoID;
    }

    public void setScoLaunchPage(String scoLaunchPage) {
        this.scoLaunchPage = scoLaunchPage;
    }

    public void setScoMaxScore(String scoMaxScore) {
        this.scoMaxScore = scoMaxScore;
    }

    public void setScoMinScore(String scoMinScore) {
        this.scoMinScore = scoMinScore;
    }

    public void setScoSuccessStatus(String scoSuccessStatus) {
        this.scoSuccessStatus = scoSuccessStatus;
    }

    public void setScoTimeSpent(String scoTimeSpent) {
        this.scoTimeSpent = scoTimeSpent;
    }

    public void setScoTitle(String scoTitle) {
        this.scoTitle = scoTitle;
    }

    public void setScoUserScore(String scoUserScore) {
        this.scoUserScore = scoUserScore;
    }

    public void setSuspendData(String suspendData) {
        this.suspendData = suspendData;
    }
}
