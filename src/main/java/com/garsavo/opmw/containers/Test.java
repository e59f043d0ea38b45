/*
 * Holds one test: its identity, the learner's attempt and score state, display settings, and the
 * ordered list of question ids. @SerializedName gives the JSON key for each field whose name
 * differs from its key. The constructor replaces a null questionIds with an empty list, and the
 * index and count methods depend on that. Question objects are kept apart in questions, which only
 * setQuestions fills. equals uses id, name, description, attempts, lastScore and status, and
 * hashCode uses the same fields except lastScore.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Test {
    /**
     * numberCorrect and numberGraded are not constructor arguments, so they stay 0 until their
     * setters are called.
     */
    @SerializedName("number_correct")
    private int numberCorrect;
    @SerializedName("number_graded")
    private int numberGraded;
    private int id;
    @SerializedName("content_id")
    private int contentId;
    private int restarts;
    @SerializedName("content_type")
    private String contentType;
    private String name;
    private String description;
    private int    retakes;
    @SerializedName("test_restart_number")
    private int    testRestartNumber;
    private int    attempts;
    @SerializedName("last_score")
    private double lastScore;
    /**
     * passingScore is not set by the constructor and stays 0 until setPassingScore is called.
     */
    @SerializedName("passing_score")
    private int    passingScore;
    private int    status;
    private ArrayList<Integer> questionIds;
    @SerializedName("require_answers")
    private boolean        requireAnswers;
    @SerializedName("results_display")
    private int    resultsDisplay;
    @SerializedName("test_type")
    private String testType;
    @SerializedName("question_presentation")
    private String questionPresentation;
    /**
     * Question objects for this test; only setQuestions assigns this field, and getQuestions hides
     * a null.
     */
    private ArrayList<Question>   questions;
    @SerializedName("version_no")
    private int    versionNo = 1;

    /**
     * Names for presentation styles that questionPresentation may be compared against; nothing in
     * this class checks the field against them.
     */
    public static final String PRESENTATION_TYPE_ONEPAGE    = "Onepage";
    public static final String PRESENTATION_TYPE_MULTIPAGE  = "Multipage";
    public static final String PRESENTATION_TYPE_FLASHCARD  = "Flashcard";
    public static final String PRESENTATION_TYPE_MENTORED   = "Mentored";

    private Map<String,String>    params;

    /**
     * Argument order matters because many parameters share a type. restarts fills the restarts
     * field, while retakes fills the retakes field.
     */
    public Test(int id, String contentType, int contentId, String name, String description, int retakes, int attempts, double lastScore, int status, ArrayList<Integer> questionIds, boolean requireAnswers, int resultsDisplay, String testType, String questionPresentation, int restarts, int testRestartNumber, Map<String,String> params) {
        this.params     = new HashMap<>();
        this.id         = id;
        this.contentType = contentType;
        this.contentId = contentId;
        this.name       = name;
        this.description= description;
        this.retakes    = retakes;
        this.attempts   = attempts;
        this.lastScore  = lastScore;
        this.status     = status;
        this.questionIds    = questionIds;
        this.requireAnswers = requireAnswers;
        this.resultsDisplay = resultsDisplay;
        this.testType       = testType;
        this.questionPresentation   = questionPresentation;
        this.params         = params;
        this.setTestRestarts(restarts);
        this.setTestRestartNumber(testRestartNumber);

        // Keeps questionIds non-null, so with no ids given getNumOfQuestions returns 0 and
        // getQuestionIdByIndex returns -1 instead of throwing.
        if (this.questionIds == null) {
            this.questionIds    = new ArrayList<>();
        }
    }

    private boolean isValidQuestionIndex(int questionIndex)
    {
        // Valid indexes run from 0 to size minus 1: with 4 ids, indexes 0 to 3 pass, and 4 or -1
        // fail.
        return ((questionIndex >= 0) && (questionIndex < this.questionIds.size()));
    }

    public boolean doesRequireAnswers() {
        return this.requireAnswers;
    }

    @Override
    public boolean equals(Object test) {
        if (test == null) { return false; }

        if (test instanceof Test) {
            Test t = (Test) test;
            // Names are compared by calling equals on the other test's name, while descriptions go
            // through Objects.equals, which accepts null on both sides. lastScore is compared with
            // ==, so two scores must match exactly.
            if ((t.getId() == this.getId()) && (t.getName().equals(this.getName())) && (Objects.equals(t.getDesc(), this.getDesc())) && (t.getNumOfAttempts() == this.getNumOfAttempts()) && (t.getLastScore() == this.getLastScore()) && (t.getStatus() == this.getStatus())) {
                return true;
            } else { return false; }
        } else { return false; }
    }

    @Override
    public int hashCode() {
        // lastScore is left out of the hash. Equal objects still hash the same, because every
        // hashed field is also compared in equals.
        return Objects.hash(getId(), getName(), getDesc(), getNumOfAttempts(), getStatus());
    }

    public int getContentId() {
        return this.contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDesc() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    public double getLastScore() {
        return this.lastScore;
    }

    public String getName() {
        return this.name;
    }

    public int getNumOfAttempts() {
        return this.attempts;
    }

    public int getNumOfQuestions() {
        return this.questionIds.size();
    }

    public int getNumberCorrect() {
        return this.numberCorrect;
    }

    public int getNumberGraded() {
        return this.numberGraded;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getPassingScore() {
        return passingScore;
    }

    /**
     * For ids [12, 7], index 1 gives 7 and index 2 gives -1. Callers therefore must not treat -1
     * as a real question id.
     */
    public int getQuestionIdByIndex(int questionIndex) {
        if (isValidQuestionIndex(questionIndex)) {
            return this.questionIds.get(questionIndex);
        }
        return  -1;
    }

    /**
     * Returns the stored list itself, so any change the caller makes alters this test's question
     * ids.
     */
    public ArrayList<Integer> getQuestionIds() {
        return this.questionIds;
    }

    public String getQuestionPresentation() {
        return questionPresentation;
    }

    public ArrayList<Question> getQuestions() {
        // When questions is null, a new empty list is returned on each call, and adding to that
        // list stores nothing in this test.
        return questions != null ? this.questions : new ArrayList<>();
    }

    public int getResultsDisplay() {
        return resultsDisplay;
    }

    public int getStatus() {
        return this.status;
    }
    public int getTestRestartNumber() {
        return testRestartNumber;
    }

    /**
     * Reads restarts; getTestRestartNumber reads the separate testRestartNumber field.
     */
    public int getTestRestarts() {
        return this.restarts;
    }

    public int getTestRetakes() { return this.retakes; }

    public String getTestType() {
        return testType;
    }

    public int getVersionNo() {
        return versionNo;
    }

    public void setContentId(int contentId) {
        this.contentId    = contentId;
    }

    public void setContentType(String contentType) {
        this.contentType    = contentType;
    }

    public void setDesc(String description) {
        this.description    = description;
    }

    public void setId(int id) {
        this.id             = id;
    }

    public void setLastScore(int lastScore) {
        this.lastScore      = lastScore;
    }

    public void setName(String name) {
        this.name           = name;
    }

    public void setNumOfAttempts(int numOfAttempts) {
        this.attempts       = numOfAttempts;
    }

    public void setNumberCorrect(int numberCorrect) {
        this.numberCorrect  = numberCorrect;
    }

    public void setNumberGraded(int numberGraded) {
        this.numberGraded   = numberGraded;
    }

    public void setParams(Map<String, String> params) {
        this.params         = params;
    }

    public void setPassingScore(int passingScore) {
        this.passingScore   = passingScore;
    }

    public void setQuestionPresentation(String questionPresentation) {
        this.questionPresentation   = questionPresentation;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions  = questions;
    }

    public void setRequireAnswers(boolean requireAnswers) {
        this.requireAnswers = requireAnswers;
    }

    public void setResultsDisplay(int resultsDisplay) {
        this.resultsDisplay = resultsDisplay;
    }

    public void setStatus(int status) {
        this.status         = status;
    }

    public void setTestRestartNumber(int testRestartNumber) {
        this.testRestartNumber = testRestartNumber;
    }

    public void setTestRestarts(int restarts) {
        this.restarts       = restarts;
    }

    public void setTestRetakes(int retakes) { this.retakes = retakes; }

    public void setTestType(String testType) {
        this.testType       = testType;
    }

    public void setVersionNo(int versionNo) {
        this.versionNo = versionNo;
    }
}
