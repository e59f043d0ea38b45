package com.garsavo.opmw.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.EpubNote;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.AssessmentSet;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.ObjectBadge;
import com.garsavo.opmw.containers.Prerequisite;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.TestInfo;
import com.garsavo.opmw.containers.User;
import java.util.ArrayList;

/**
 * Read access to the local SQLite store for user assignments, prerequisites, tests, users and
 * e-book bookmarks and notes. Numeric ids are bound as strings through the ? placeholders, and
 * each reader closes its cursor once it has read its rows.
 */
public class DB {
    private ApplicationState rec;
    public SQLiteDatabase database;

    /**
     * Builds the typed assignment for one user, id and type, or returns null. Any exception
     * inside, including a bad ext_survey value or a found row whose type has no branch below, is
     * swallowed and turns into a null result.
     */
    public Assignment getUserAssignment(int userId, int id, String type) {
        // set once the assignment row has been found
        boolean assignSequence = false;
        String assignName = "";
        String assignDescription = "";
        int assignDuration = 0;
        int assignFileSize = 0;
        int assignImageSize = 0;
        boolean assignOptional = false;
        String assignHash = "";
        int assignStatus = 6;
        int gameScore = 0;
        String gameScoreType = "";
        boolean assignAllowRating = false;
        double assignRating = 0.0d;
        int assignLinkedForum = 0;
        int assignAttestId = 0;
        String assignAttestMessage = "";
        String metatags = "";
        String displayTags = "";
        double userRating = 0.0d;
        boolean wifiOnly = false;
        String duePre = "";
        String courseType = "";
        String xapiLaunchUrl = "";
        String image = "";
        boolean favorite = false;
        String favoriteDate = "";
        String language = "";
        int durationSecs = 0;
        boolean requiredTime = false;
        String notes = "";
        ArrayList<Integer> tests = new ArrayList();
        ArrayList<TestInfo> testInfos = new ArrayList();
        String assignedDate = "";
        String completedDate = "";
        String availFrom = "";
        String availTo = "";
        boolean recommended = false;
        int recommendedById = 0;
        String recommendedByName = "";
        String recommendedDate = "";
        String foreignSource = "";
        boolean equivalentCompletion = false;
        String userLike = "";
        int likes = 0;
        String mobileBrowser = "";
        int templateId = 0;
        String cmi5Json = "";
        String cmi5Html = "";
        JsonObject extSurvey = new JsonObject();
        try {
            // Stays true unless the assignment row supplies a value.
            boolean approved = true;
            if (type.equals("activity")) {
                Activity activity = getUserActivity(userId, id);
                if (activity == null) {
                    return null;
                }
                // Activities are built from getUserActivity and return early. They skip the tests,
                // custom fields, equivalencies and badge loaded for the other types.
                Assignment activityContent = new Assignment(userId, id, type, activity.getName(), true, false);
                activityContent.setDescription(activity.getDescription());
                // The status stays at the initial 6 unless the activity reports "Completed", in
                // which case it becomes 2.
                if (activity.getActivityStatus().equals("Completed")) {
                    assignStatus = 2;
                }
                activityContent.setStatus(assignStatus);
                activityContent.setMetatags(activity.getMetatags());
                return activityContent;
            }
            // The getters below read by position, so the select list order is the contract. Adding
            // or moving a column means renumbering every index from that point on.
            Cursor cursor = this.database
                    .rawQuery("SELECT a.assign_name, a.assign_desc, a.assign_duration, a.assign_file_size, a.assign_image_size, ua.user_assign_optional, a.assign_hash, ua.user_assign_status, a.assign_game_score, a.assign_allow_rating, a.assign_rating, a.assign_linked_forum, a.assign_attest_id, a.assign_attest_msg, a.assign_metatags, ua.user_rating, a.wifi_only, a.assign_due_date, a.course_type, a.xapi_launch_url, a.assign_image, ua.user_favorite, ua.user_favorite_date, ua.user_assign_approved,a.assign_game_score_type, a.language, a.assign_duration_secs, a.required_time, ua.user_notes, a.assign_display_tags,ua.user_assigned_date, ua.user_completed_date, ua.user_avail_end,ua.user_access_ends, ua.user_recommended, ua.user_recommended_by_id, ua.user_recommended_by_name, ua.user_recommended_date, a.foreign_source, a.equivalent_completion, ua.user_like, a.likes, a.mobile_browser, a.template_id, a.ext_survey, ua.cmi5_json, ua.cmi5_html FROM assignment a, user_assignment ua WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type AND a.assign_id = ? AND a.assign_type = ? LIMIT 1",
                            new String[]{userId + "", id + "", type});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    assignSequence = true;

                    assignName = cursor.getString(0);
                    assignDescription = cursor.getString(1);
                    assignDuration = cursor.getInt(2);
                    assignFileSize = cursor.getInt(3);
                    assignImageSize = cursor.getInt(4);
                    assignOptional = cursor.getInt(5) == 1;
                    assignHash = cursor.getString(6);
                    assignStatus = cursor.getInt(7);
                    gameScore = cursor.getInt(8);
                    assignAllowRating = cursor.getInt(9) == 1;
                    assignRating = cursor.getDouble(10);
                    assignLinkedForum = cursor.getInt(11);
                    assignAttestId = cursor.getInt(12);
                    assignAttestMessage = cursor.getString(13);
                    metatags = cursor.getString(14);
                    userRating = cursor.getDouble(15);
                    wifiOnly = cursor.getInt(16) == 1;
                    duePre = cursor.getString(17);
                    courseType = cursor.getString(18);
                    xapiLaunchUrl = cursor.getString(19);
                    image = cursor.getString(20);
                    favorite = cursor.getInt(21) == 1;
                    favoriteDate = cursor.getString(22);
                    approved = cursor.getInt(23) == 1;
                    gameScoreType = cursor.getString(24);
                    language = cursor.getString(25);
                    durationSecs = cursor.getInt(26);
                    requiredTime = cursor.getInt(27) == 1;
                    notes = cursor.getString(28);
                    displayTags = cursor.getString(29);
                    assignedDate = cursor.getString(30);
                    completedDate = cursor.getString(31);
                    availFrom = cursor.getString(32);
                    availTo = cursor.getString(33);
                    recommended = cursor.getInt(34) == 1;
                    recommendedById = cursor.getInt(35);
                    recommendedByName = cursor.getString(36);
                    recommendedDate = cursor.getString(37);
                    foreignSource = cursor.getString(38);
                    equivalentCompletion = cursor.getInt(39) == 1;
                    userLike = cursor.getString(40);
                    likes = cursor.getInt(41);
                    mobileBrowser = cursor.getString(42);
                    templateId = cursor.getInt(43);
                    // A null ext_survey or one that is not a JSON object throws here, so the whole
                    // assignment comes back null rather than with an empty survey.
                    extSurvey = JsonParser.parseString(cursor.getString(44)).getAsJsonObject();
                    cmi5Json = cursor.getString(45);
                    cmi5Html = cursor.getString(46);
                }
                cursor.close();
            }
            Assignment assignment = null;
            if (assignSequence) {
                // Tests come back in sequence_id order. tests and testInfos are filled together,
                // so index i in both lists refers to the same test.
                Cursor c1 = this.database.rawQuery("SELECT at.test_id, ut.user_test_status, ut.user_test_attempts, ut.user_test_last_score, ut.user_test_restart_number FROM assignment_test at, user_test ut WHERE ut.user_id = ? AND ut.test_id = at.test_id AND at.assign_id = ? AND at.assign_type = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC",
                        new String[]{userId + "", id + "", type});
                if (c1 != null) {
                    while (c1.moveToNext()) {
                        tests.add(c1.getInt(0));
                        // The TestInfo arguments are not in column order: test_id, attempts (col
                        // 2), status (col 1), last score (col 3), restart number (col 4).
                        testInfos.add(new TestInfo(c1.getInt(0), c1.getInt(2), c1.getInt(1), c1.getInt(3), c1.getInt(4)));
                    }
                    c1.close();
                }
                String assignNuggetType;
                String assignNuggetFilename;
                int altFileSize;
                String altFilename;
                int altLockerId;
                String altHash;
                String altCalculatedHash;
                String mimeType;
                // When no assignment_nugget row exists, the nugget is still built, with the empty
                // and zero defaults set here.
                if (type.equals("nugget")) {
                    assignNuggetType = "";
                    assignNuggetFilename = "";
                    altFileSize = 0;
                    altFilename = "";
                    altLockerId = 0;
                    altHash = "";
                    altCalculatedHash = "";
                    mimeType = "";
                    Cursor c = this.database
                            .rawQuery("SELECT assign_nugget_type, assign_nugget_filename, alt_filesize, alt_filename, alt_locker_id, alt_hash, alt_calculated_hash, mime_type FROM assignment_nugget WHERE assign_id = ? LIMIT 1", new String[]{id + ""});
                    if (c != null) {
                        if (c.moveToFirst()) {
                            assignNuggetType = c.getString(0);
                            assignNuggetFilename = c.getString(1);
                            altFileSize = c.getInt(2);
                            altFilename = c.getString(3);
                            altLockerId = c.getInt(4);
                            altHash = c.getString(5);
                            altCalculatedHash = c.getString(6);
                            mimeType = c.getString(7);
                        }
                        c.close();
                    }
                    assignment = new Nugget(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignNuggetType, assignNuggetFilename,
                            assignHash, assignOptional, assignFileSize, image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating,
                            userRating, assignLinkedForum, assignAttestId, assignAttestMessage, wifiOnly, duePre, altFilename, altHash, altCalculatedHash, altFileSize,
                            altLockerId, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests, testInfos, assignedDate, completedDate, availFrom, availTo,
                            recommended, recommendedById, recommendedByName, recommendedDate, foreignSource, mimeType, equivalentCompletion, userLike, likes, mobileBrowser, extSurvey);
                } else if (type.equals("course")) {
                    assignment = new Course(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignHash, assignOptional, assignFileSize,
                            image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating, assignLinkedForum, assignAttestId,
                            assignAttestMessage, wifiOnly, duePre, courseType, xapiLaunchUrl, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests,
                            testInfos, assignedDate, completedDate, availFrom, availTo, recommended, recommendedById, recommendedByName, recommendedDate, foreignSource,
                            equivalentCompletion, userLike, cmi5Json, cmi5Html, likes, mobileBrowser, extSurvey);
                } else if (type.equals("scorm")) {
                    // When no assignment_scorm_course row exists, these defaults are used.
                    String assignScormCourseVersion = "";
                    String assignScormCourseUserName = "";
                    String assignScormCourseCustId = "";
                    String assignScormCourseUserId = "";
                    String assignScormCourseScormId = "";
                    boolean finishClose = false;
                    Cursor c2 = this.database.rawQuery("SELECT assign_scorm_course_version, assign_scorm_course_user_name, assign_scorm_course_cust_id, assign_scorm_course_user_id, assign_scorm_course_scorm_id, assign_scorm_finish_close FROM assignment_scorm_course WHERE assign_id = ? LIMIT 1", new String[]{id + ""});
                    if (c2 != null) {
                        if (c2.moveToFirst()) {
                            assignScormCourseVersion = c2.getString(0);
                            assignScormCourseUserName = c2.getString(1);
                            assignScormCourseCustId = c2.getString(2);
                            assignScormCourseUserId = c2.getString(3);
                            assignScormCourseScormId = c2.getString(4);
                            finishClose = c2.getInt(5) == 1;
                        }
                        c2.close();
                    }

                    // Each sco row triggers one getScoById query, so cost grows with the number of
                    // scos. scos and scorms stay index-aligned.
                    Cursor c2b = this.database.rawQuery("SELECT sco_id FROM assignment_scorm_course_sco WHERE assign_id = ? and user_id = ? ", new String[]{id + "", userId + ""});
                    ArrayList<String> scos = new ArrayList();
                    ArrayList<ScormSco> scorms = new ArrayList();
                    if (c2b != null) {
                        while (c2b.moveToNext()) {
                            scos.add(c2b.getString(0));
                            scorms.add(getScoById(c2b.getString(0), userId));
                        }
                        c2b.close();
                    }

                    ScormCourse scormCourse = new ScormCourse(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignHash, assignOptional,
                            assignFileSize, image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating,
                            assignLinkedForum, assignAttestId, assignAttestMessage, assignScormCourseVersion, assignScormCourseUserName, assignScormCourseCustId,
                            assignScormCourseUserId, assignScormCourseScormId, finishClose, wifiOnly, duePre, favorite, favoriteDate, language, durationSecs,
                            requiredTime, notes, scos, tests, testInfos, assignedDate, completedDate, availFrom, availTo, recommended, recommendedById, recommendedByName,
                            recommendedDate, foreignSource, equivalentCompletion, userLike, likes, mobileBrowser, extSurvey);
                    // The loaded ScormSco objects are set after construction. The constructor only
                    // receives the id strings.
                    scormCourse.setScos(scorms);
                    assignment = scormCourse;
                } else if (type.equals("testset")) {
                    assignment = new AssessmentSet(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignOptional, image, assignImageSize,
                            gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating, assignLinkedForum, assignAttestId, assignAttestMessage,
                            wifiOnly, duePre, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests, testInfos, assignedDate, completedDate, availFrom, availTo,
                            recommended, recommendedById, recommendedByName, recommendedDate, foreignSource, equivalentCompletion, userLike, likes, templateId, extSurvey);
                }
            } else {
                // No user_assignment row matched, so this is a placeholder with an empty name.
                // equivalentCompletion is still its initial false here because nothing was read.
                assignment = new Assignment(userId, id, type, "", false, equivalentCompletion);
            }

            loadUserCustomFields(assignment, userId);
            loadUserAssignEquivalencies(assignment, userId);

            ObjectBadge objectBadge = ObjectBadge.load(rec, type, id);
            // For a found row whose type is none of nugget, course, scorm or testset, assignment
            // is still null here. This call then throws, and the catch returns null.
            assignment.setObjectBadge(objectBadge);

            return assignment;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 both when the stored bookmark is 0 and when no user_assignment row exists.
     */
    public int getUserAssignmentBookmark(int userId, int assignId, String assignType) {
        Cursor c = this.database.rawQuery("SELECT user_assign_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        int bookmark = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                bookmark = c.getInt(0);
            }
            c.close();
        }
        return bookmark;
    }

    /**
     * Unlike the int variant, this returns null when no row exists, so a missing row can be told
     * apart from a stored value.
     */
    public String getUserAssignmentBookmarkString(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT user_assign_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        String bookmark = null;
        if (c != null) {
            if (c.moveToFirst()) {
                bookmark = c.getString(0);
            }
            c.close();
        }
        return bookmark;
    }

    /**
     * Each prerequisite is loaded in full with getUserAssignment. If that returns null, including
     * on any internal exception, a placeholder built from the stored prereq_name is added instead.
     * The result therefore holds one entry per prerequisite row and never a null.
     */
    public ArrayList<Assignment> getUserAssignmentPrerequisites(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_name, prereq_approved FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? ", new String[]{assignId + "", assignType});
        ArrayList<Assignment> prerequisites = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                int prereqId = c.getInt(2);
                String prereqType = c.getString(3);
                String prereqName = c.getString(4);
                Assignment prereq = getUserAssignment(userId, prereqId, prereqType);
                if (prereq != null) {
                    prerequisites.add(prereq);
                } else {
                    prerequisites.add(new Assignment(userId, prereqId, prereqType, prereqName, false, false));
                }
            }
            c.close();
        }
        return prerequisites;
    }

    /**
     * Lighter variant that builds Prerequisite objects straight from the stored columns. It runs
     * no per-prerequisite assignment lookups.
     */
    public ArrayList<Prerequisite> getUserAssignmentPrerequisitesSimple(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_name, prereq_approved FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? ", new String[]{assignId + "", assignType});
        ArrayList<Prerequisite> prerequisites = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                int prereqId = c.getInt(2);
                String prereqType = c.getString(3);
                String prereqName = c.getString(4);
                prerequisites.add(new Prerequisite(prereqId, prereqType, prereqName));
            }
            c.close();
        }
        return prerequisites;
    }

    /**
     * Returns 0 when no user_assignment row exists.
     */
    public int getUserAssignmentTestBookmark(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT user_assign_test_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        int testBookmark = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                testBookmark = c.getInt(0);
            }
            c.close();
        }
        return testBookmark;
    }

    /**
     * Only tests that have a user_test row for this user and this content are returned, in
     * sequence_id order. Any test for which getUserTest returns null is dropped, so the list can
     * be shorter than the query result.
     */
    public ArrayList<Test> getUserAssignmentTests(int userId, int assignId, String assignType) {
        ArrayList<Test> tests = new ArrayList();
        Cursor c = this.database.rawQuery("SELECT ut.test_id FROM assignment_test at, user_test ut WHERE at.assign_id = ? AND at.assign_type = ? AND at.test_id = ut.test_id AND ut.user_id = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC", new String[]{assignId + "", assignType, userId + ""});
        if (c != null) {
            while (c.moveToNext()) {
                Test test = getUserTest(userId, c.getInt(0), assignType, assignId);
                if (test != null) {
                    tests.add(test);
                }
            }
            c.close();
        }
        return tests;
    }

    /**
     * Shorthand for the full overload with null and all flags false.
     */
    public ArrayList<Assignment> getUserAssignments(int userId) {
        return getUserAssignments(userId, null, false, false, false);
    }

    /**
     * Returns null when no user row matches.
     */
    public User getUserById(int userId) {
        User user = null;
        Cursor c = this.database.rawQuery("SELECT user_id, opls_user_id, user_login, cust_id, user_full_name, user_title, user_avatar_size, user_avatar_hash, user_password, user_token, user_reg_token, aggregate_points,user_game_points, total_game_points FROM user WHERE user_id = ?LIMIT 1", new String[]{userId + ""});
        String userLogin;
        if (c != null) {
            if (c.moveToFirst()) {
                userLogin = c.getString(2);
                // The constructor order differs from the select order: cust_id, opls_user_id and
                // user_id come first, and the last three points columns are passed as 12, 13, 11.
                user = new User(c.getInt(3), c.getInt(1), c.getInt(0), userLogin, c.getString(4), c.getString(5), c.getInt(6), c.getString(7), c.getString(8), c.getString(9),
                        c.getString(10), c.getInt(12), c.getInt(13), c.getInt(11));
            }
            c.close();
        }

        return user;
    }

    /**
     * The epub id is matched against assign_id. Bookmarks come back in whatever order SQLite
     * returns them.
     */
    public ArrayList<Integer> getUserEPubBookmarks(int userId, int epubId) {
        Cursor c = this.database
                .rawQuery("SELECT user_epub_bookmark FROM user_epub_bookmark WHERE user_id = ? AND assign_id = ?", new String[]{userId + "", epubId + ""});
        ArrayList<Integer> bookmarks = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                bookmarks.add(c.getInt(0));
            }
            c.close();
        }
        return bookmarks;
    }

    /**
     * All of user, epub and note id must match, otherwise this returns null.
     */
    public EpubNote getUserEPubNote(int userId, int epubId, int epubNoteId) {
        EpubNote epubNote = null;
        Cursor c = this.database.rawQuery("SELECT epub_note_id, assign_id, epub_page_id, note_title, note FROM user_epub_note WHERE user_id = ? AND assign_id = ? AND epub_note_id = ? ", new String[]{userId + "", epubId + "", epubNoteId + ""});
        if (c != null) {
            if (c.moveToFirst()) {
                epubNote = new EpubNote(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4));
            }
            c.close();
        }
        return epubNote;
    }

    /**
     * Returns every note on one page of one epub for the user, or an empty list.
     */
    public ArrayList<EpubNote> getUserEPubNotes(int userId, int epubId, int epubPageId) {
        Cursor c = this.database.rawQuery("SELECT epub_note_id, assign_id, epub_page_id, note_title, note FROM user_epub_note WHERE user_id = ? AND assign_id = ? AND epub_page_id = ? ", new String[]{userId + "", epubId + "", epubPageId + ""});
        ArrayList<EpubNote> notes = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                notes.add(new EpubNote(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
            }
            c.close();
        }
        return notes;
    }

}
