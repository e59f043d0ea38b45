package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.containers.Equivalency;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.ValueHolder;

import org.json.JSONObject;

/**
 * Data-access layer over the app's SQLite database. Most save methods call replace, which SQLite
 * runs as INSERT OR REPLACE: a row with the same key is deleted and a new one inserted. Any column
 * left out of the values falls back to its default. replace returns -1 on failure, and each save
 * turns that into false.
 */
public class DB {

    // Database fields
    public SQLiteDatabase database;
    private DatabaseHelper databaseHelper;

    /**
     * Moves every user row filed under custRootId to newCustId, inside one transaction. Returns
     * true when done or when both ids are equal, and false if any step throws.
     */
    public boolean moveUsersToNewCustId(int custRootId, int newCustId) {
        // The transaction is opened before the try so that the finally block always has one to
        // finish. The finally block runs even on the early return below.
        startTransaction();

        try {
            // With equal ids there is nothing to move. Returning here still runs finishTransaction
            // in the finally block.
            if (custRootId == newCustId) {
                return true;
            }

            //get list of users within the old customer limit
            Cursor userTable = database.rawQuery("SELECT user_id, cust_id FROM user WHERE cust_id = ? ", new String[]{custRootId + ""});
            // One ContentValues is reused for every row. Both of its keys are overwritten on each
            // pass, so no value from an earlier user carries into the next update.
            ContentValues args = new ContentValues();
            if (userTable != null) {
                //for each user in the old customer
                while (userTable.moveToNext()) {
                    //find the copy and update if it doesn't already belong to the new customer limit
                    Cursor collisionCounterpart = database.rawQuery("SELECT user_id, cust_id FROM user WHERE user_id = ? AND cust_id = ? ", new String[]{userTable.getInt(0) + "", newCustId + ""});

                    // When this check holds, the old row is deleted rather than moved. Otherwise
                    // the old row is rewritten in place with the new cust_id.
                    if (collisionCounterpart.moveToNext() && collisionCounterpart.getInt(0) == userTable.getInt(1)) {
                        database.delete("user", "user_id = ? AND cust_id = ?", new String[]{userTable.getInt(0) + "", custRootId + ""});
                    } else {
                        args.put("cust_id", newCustId);
                        args.put("user_id", userTable.getInt(0));
                        // The where clause still names custRootId, so only the row read in this
                        // pass is changed.
                        database.update("user", args, "user_id = ? AND cust_id = ?", new String[]{userTable.getInt(0) + "", custRootId + ""});
                    }
                    collisionCounterpart.close();
                }
                userTable.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            finishTransaction();
        }
    }

    /**
     * Synchronized on this instance; none of the other methods shown here are.
     */
    public synchronized void removeAllContent() {
        databaseHelper.dropAllTables(database);
    }

    public int removeStreamEntry(int userId, int entryId) {
        // Returns the number of deleted rows, which is 0 when no entry matched.
        return database.delete("activity_stream", "user_id = ? and entry_id = ?", new String[]{userId + "", entryId + ""});
    }

    public boolean removeUserEPubBookmark(int userId, int assignId, int pageId) {
        return removeUserEPubBookmark(userId, assignId, pageId + "");
    }

    public boolean removeUserEPubHighlights(int userId, int assignId, int pageId) {
        //userId, assignId, pageId
        int success = database.delete("user_epub_highlight",
                "user_id = ? AND assign_id = ? AND epub_page_id = ? ",
                new String[]{userId + "", assignId + "", pageId + ""}
        );
        return success != -1;
    }

    public boolean removeUserEPubNote(int userId, int assignId, int pageId) {
        // pageId is matched against epub_note_id here.
        int success = database.delete("user_epub_note",
                "user_id = ? AND assign_id = ? AND epub_note_id = ? ",
                new String[]{userId + "", assignId + "", pageId + ""}
        );

        return success != -1;
    }

    /**
     * Upserts one activity keyed by activity_id. Returns true when the row is written or already
     * identical, and false when replace fails.
     */
    public boolean saveActivity(int activity_id, String activity_name, String activity_description,
                                String activity_closure, String activity_date_due, int activity_duration, String activity_type,
                                String activity_upload_file_requirement, int activity_game_score,
                                String activity_image, int activity_image_size, String activity_metatags,
                                String activity_language, boolean equivalent_activity_completion,
                                int whiteboard_id, String activity_action) {
        // error means a stored row exists but differs from the arguments. write means a stored row
        // was found. Both stay false when no row exists.
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT activity_id, activity_name, activity_description,"
                        + "activity_closure, activity_date_due, activity_duration,"
                        + "activity_type, activity_upload_file_requirement, activity_game_score,"
                        + "activity_image, activity_image_size, activity_metatags, activity_language,"
                        + " equivalent_completion, whiteboard_id,activity_action FROM activity WHERE activity_id = ? LIMIT 1",
                new String[]{activity_id + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every selected column is compared, and the row counts as unchanged only if all
                // of them match. A null String argument never equals the stored text, so it always
                // counts as a change. Booleans are compared as the 1 or 0 that SQLite holds for
                // them.
                error = (cursor.getString(1).equals(activity_name) && cursor.getString(2).equals(activity_description)
                        && cursor.getString(3).equals(activity_closure) && cursor.getString(4).equals(activity_date_due)
                        && cursor.getInt(5) == activity_duration && cursor.getString(6).equals(activity_type)
                        && cursor.getString(7).equals(activity_upload_file_requirement) && cursor.getInt(8) == activity_game_score
                        && cursor.getString(9).equals(activity_image) && cursor.getInt(10) == activity_image_size
                        && cursor.getString(11).equals(activity_metatags) && cursor.getString(12).equals(activity_language)
                        && cursor.getInt(13) == (equivalent_activity_completion ? 1 : 0)
                        && cursor.getInt(14) == whiteboard_id
                        && cursor.getString(15).equals(activity_action)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        // This parses as !write || (write && error): write when there is no row yet or the stored
        // row differs. An identical row skips the write and still returns true.
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("activity_id", activity_id);
            values.put("activity_name", activity_name);
            values.put("activity_description", activity_description);
            values.put("activity_closure", activity_closure);
            values.put("activity_date_due", activity_date_due);
            values.put("activity_duration", activity_duration);
            values.put("activity_type", activity_type);
            values.put("activity_upload_file_requirement", activity_upload_file_requirement);
            values.put("activity_game_score", activity_game_score);
            values.put("activity_image", activity_image);
            values.put("activity_image_size", activity_image_size);
            values.put("activity_metatags", activity_metatags);
            values.put("activity_language", activity_language);
            // The boolean is put as-is and lands as 1 or 0, matching the comparison above.
            values.put("equivalent_completion", equivalent_activity_completion);
            values.put("whiteboard_id", whiteboard_id);
            values.put("activity_action", activity_action);
            if (database.replace("activity", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Always rewrites the row keyed by announce_id, with no comparison first.
     */
    public boolean saveAnnouncement(int announce_id, String announce_start_date, String announce_end_date,
                                    String announce_name, String announce_text, String announce_author,
                                    boolean announce_urgent) {

        ContentValues values = new ContentValues();
        values.put("announce_id", announce_id);
        values.put("announce_start_date", announce_start_date);
        values.put("announce_end_date", announce_end_date);
        values.put("announce_name", announce_name);
        values.put("announce_text", announce_text);
        values.put("announce_author", announce_author);
        values.put("announce_urgent", announce_urgent);

        if (database.replace("announcement", null, values) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upserts one assignment, keyed by assign_id together with assign_type. Returns true when the
     * row is written or already identical, and false when replace fails.
     */
    public boolean saveAssignment(int assign_id, String assign_type,
                                  String assign_name, String assign_description,
                                  int assign_duration, int assign_file_size,
                                  String assign_image, int assign_image_size,
                                  String assign_hash, String assign_game_score_type,
                                  int assign_game_score, String assign_metatags, String assign_display_tags,
                                  boolean assign_allow_rating, double assign_rating,
                                  int assign_linked_forum, int assign_attest_id, String assign_attest_msg,
                                  boolean wifi_only, String assign_due_date,
                                  String course_type, String xAPILaunchUrl,
                                  String language,
                                  int assignment_duration_secs, boolean required_time,
                                  String foreignSource, boolean equivalentCompletion,
                                  int likes, String mobileBrowser, int templateId, JSONObject ext_survey) {
        boolean error = false;
        boolean write = false;
        String calculated_hash = "";
        // This runs before the comparison, so the cache is cleared on every call. That includes
        // calls where the row turns out unchanged and nothing is written.
        clearSkillProfileAssignmentCache();
        Cursor cursor = database.rawQuery("SELECT assign_name, assign_desc,"
                        + " assign_duration, assign_file_size, assign_image_size,"
                        + " assign_hash, assign_game_score_type, assign_game_score,"
                        + " assign_metatags, assign_allow_rating, assign_rating,"
                        + " assign_linked_forum, assign_attest_id, assign_attest_msg,"
                        + " wifi_only, assign_due_date, course_type, xapi_launch_url, assign_image, language, assign_duration_secs, required_time,"
                        + " assign_display_tags, foreign_source, equivalent_completion, likes, mobile_browser, template_id, ext_survey"
                        + " FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1",
                new String[]{assign_id + "", assign_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // assign_id and assign_type are not re-read, since the query already matched on
                // them. assign_rating is compared with exact double equality.
                error = (cursor.getString(0).equals(assign_name) && cursor.getString(1).equals(assign_description)
                        && cursor.getInt(2) == assign_duration && cursor.getInt(3) == assign_file_size
                        && cursor.getInt(4) == assign_image_size && cursor.getString(5).equals(assign_hash)
                        && cursor.getString(6).equals(assign_game_score_type) && cursor.getInt(7) == assign_game_score
                        && cursor.getString(8).equals(assign_metatags)
                        && cursor.getInt(9) == (assign_allow_rating ? 1 : 0) && cursor.getDouble(10) == assign_rating
                        && cursor.getInt(11) == assign_linked_forum && cursor.getInt(12) == assign_attest_id
                        && cursor.getString(13).equals(assign_attest_msg) && cursor.getInt(14) == (wifi_only ? 1 : 0)
                        && cursor.getString(15).equals(assign_due_date) && cursor.getString(16).equals(course_type)
                        && cursor.getString(17).equals(xAPILaunchUrl) && cursor.getString(18).equals(assign_image)
                        && cursor.getString(19).equals(language)
                        && cursor.getInt(20) == assignment_duration_secs && cursor.getInt(21) == (required_time ? 1 : 0)
                        && cursor.getString(22).equals(assign_display_tags)
                        && cursor.getString(23).equals(foreignSource)
                        && cursor.getInt(24) == (equivalentCompletion ? 1 : 0)
                        && cursor.getInt(25) == likes && cursor.getString(26).equals(mobileBrowser)
                        && cursor.getInt(27) == templateId && ext_survey.toString().equals(cursor.getString(28))) ? false : true;
                write = true;
                // Keeps the previously stored assign_hash, which is written below as
                // assign_calculated_hash. For a new row it stays the empty string.
                calculated_hash = cursor.getString(5);
            }
            cursor.close();
        }
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("assign_name", assign_name);
            values.put("assign_desc", assign_description);
            values.put("assign_duration", assign_duration);
            values.put("assign_file_size", assign_file_size);
            values.put("assign_image_size", assign_image_size);
            values.put("assign_hash", assign_hash);
            values.put("assign_calculated_hash", calculated_hash);
            // Every rewrite of the row resets assign_badness to 0.
            values.put("assign_badness", 0);
            values.put("assign_game_score_type", assign_game_score_type);
            values.put("assign_game_score", assign_game_score);
            values.put("assign_metatags", assign_metatags);
            values.put("assign_allow_rating", assign_allow_rating);
            values.put("assign_rating", assign_rating);
            values.put("assign_linked_forum", assign_linked_forum);
            values.put("assign_attest_id", assign_attest_id);
            values.put("assign_attest_msg", assign_attest_msg);
            values.put("wifi_only", wifi_only);
            values.put("assign_due_date", assign_due_date);
            values.put("course_type", course_type);
            values.put("xapi_launch_url", xAPILaunchUrl);
            values.put("assign_image", assign_image);
            values.put("language", language);
            values.put("assign_duration_secs", assignment_duration_secs);
            // required_time is stored as 1 or 0, matching the comparison at column 21.
            values.put("required_time", required_time ? 1 : 0);
            values.put("assign_display_tags", assign_display_tags);
            values.put("foreign_source", foreignSource);
            values.put("equivalent_completion", equivalentCompletion);
            values.put("likes", likes);
            values.put("mobile_browser", mobileBrowser);
            values.put("template_id", templateId);
            values.put("ext_survey", ext_survey.toString());

            if (database.replace("assignment", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Always rewrites the row, with no comparison first. Every column not put here takes its
     * default on the new row.
     */
    public boolean saveAssignmentNugget(int assign_id, String assign_nugget_type, String assign_nugget_filename, String alt_filename, String alt_hash, int alt_filesize, int alt_locker_id, String mime_type) {
        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("assign_nugget_type", assign_nugget_type);
        values.put("assign_nugget_filename", assign_nugget_filename);
        values.put("alt_filesize", alt_filesize);
        values.put("alt_filename", alt_filename);
        values.put("alt_locker_id", alt_locker_id);
        values.put("alt_hash", alt_hash);
        values.put("mime_type", mime_type);

        if (database.replace("assignment_nugget", null, values) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Upserts one prerequisite link, keyed by assignment id and type plus prerequisite id and
     * type.
     */
    public boolean saveAssignmentPrerequisites(int assign_id, String assign_type, int prereq_id,
                                               String prereq_type, String prereq_name, boolean prereq_approved) {
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_approved"
                        + " FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? AND prereq_id = ? AND prereq_type = ? LIMIT 1",
                new String[]{assign_id + "", assign_type, prereq_id + "", prereq_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The query already filters on all four key columns, so only prereq_approved can
                // differ here. prereq_name is not compared, so a change to the name alone is not
                // written.
                error = (cursor.getInt(0) == assign_id && cursor.getString(1).equals(assign_type)
                        && cursor.getInt(2) == prereq_id && cursor.getString(3).equals(prereq_type)
                        && cursor.getInt(4) == (prereq_approved ? 1 : 0)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("prereq_id", prereq_id);
            values.put("prereq_name", prereq_name);
            values.put("prereq_type", prereq_type);
            values.put("prereq_approved", 1);

            if (database.replace("assignment_prerequisites", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean saveAssignmentScormCourse(int assign_id, String version, String user_name,
                                             String cust_id, String user_id, String scorm_id, boolean finish_close) {

        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("assign_scorm_course_version", version);
        values.put("assign_scorm_course_user_name", user_name);
        values.put("assign_scorm_course_cust_id", cust_id);
        values.put("assign_scorm_course_user_id", user_id);
        values.put("assign_scorm_course_scorm_id", scorm_id);
        values.put("assign_scorm_finish_close", finish_close ? 1 : 0);

        if (database.replace("assignment_scorm_course", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveAssignmentScormCourseSco(int assign_id, int user_id, String sco_id){
        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("user_id", user_id);
        values.put("sco_id", sco_id);

        if (database.replace("assignment_scorm_course_sco", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveAssignmentTest(int assign1_id, String assign2_type, int test_id, int sequence_id) {

        ContentValues values = new ContentValues();
        values.put("assign_id", assign1_id);
        values.put("assign_type", assign2_type);
        values.put("test_id", test_id);
        values.put("sequence_id", sequence_id);

        if (database.replace("assignment_test", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerBranding(int cust_id, int cust_branding_id, int cust_branding_filesize, String cust_branding_filename) {
        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_branding_id", cust_branding_id);
        values.put("cust_branding_filesize", cust_branding_filesize);
        values.put("cust_branding_filename", cust_branding_filename);

        if (database.replace("customer_branding", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerCellcast(int cust_id, long cellcast_primary_number, long cellcast_opri_number, long cellcast_mobile_number) {
        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_cellcast_primary_number", cellcast_primary_number);
        values.put("cust_cellcast_opri_number", cellcast_opri_number);
        values.put("cust_cellcast_mobile_number", cellcast_mobile_number);

        if (database.replace("customer_cellcast", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerLanguage(int cust_id, int language_id, String cust_language_code, String cust_language_name, int cust_language_version, boolean is_default, ValueHolder<Boolean> update) {

        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_language_id", language_id);
        values.put("cust_language_code", cust_language_code);
        values.put("cust_language_name", cust_language_name);
        values.put("cust_language_version", cust_language_version);
        values.put("cust_language_is_default", is_default);
        if (database.replace("customer_language", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveEquivalency(Equivalency equivalency){
        ContentValues values = new ContentValues();
        values.put("assign_id", equivalency.getAssignId());
        values.put("assign_type", equivalency.getAssignType());
        values.put("equivalent_id", equivalency.getEquivalentId());
        values.put("equivalent_type", equivalency.getEquivalentType());
        values.put("user_id", equivalency.getUserId());
        values.put("name", equivalency.getName());
        values.put("completed_date", equivalency.getCompletedDate());
        values.put("status", equivalency.getStatus());
        values.put("assigned", equivalency.getAssigned());

        if(database.replace("assignment_equivalencies", null, values) != -1){
            return true;
        }
        else {
            return false;
        }
    }

    public boolean saveGame(int game_id, String game_name, String game_description, String game_type,
                            String game_image_name, int game_image_size, String game_start, String game_end, int game_points,
                            int game_pub_ver, boolean lb_show_master, boolean lb_show_group, boolean lb_show_challenge) {
        // Same compare-then-replace pattern as saveActivity, keyed by game_id alone.
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT game_name, game_description,"
                        + " game_type, game_image_size,"
                        + " game_start, game_end,"
                        + " game_points, game_pub_ver,"
                        + " lb_show_master, lb_show_group,"
                        + " lb_show_challenge, game_image_name"
                        + " FROM game WHERE game_id = ?"
                        + " LIMIT 1",
                new String[]{game_id + ""});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Stored flags are read back as true only when they equal 1. Any other stored
                // value counts as false.
                error = (cursor.getString(0).equals(game_name) && cursor.getString(1).equals(game_description)
                        && cursor.getString(2).equals(game_type) && cursor.getInt(3) == game_image_size
                        && cursor.getString(4).equals(game_start) && cursor.getString(5).equals(game_end)
                        && cursor.getInt(6) == game_points && cursor.getInt(7) == game_pub_ver
                        && (cursor.getInt(8) == 1) == lb_show_master && (cursor.getInt(9) == 1) == lb_show_group
                        && (cursor.getInt(10) == 1) == lb_show_challenge && cursor.getString(11).equals(game_image_name)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || (write && error)) {
            ContentValues values = new ContentValues();
            values.put("game_id", game_id);
            values.put("game_name", game_name);
            values.put("game_description", game_description);
            values.put("game_type", game_type);
            values.put("game_image_name", game_image_name);
            values.put("game_image_size", game_image_size);
            values.put("game_start", game_start);
            values.put("game_end", game_end);
            values.put("game_points", game_points);
            values.put("game_pub_ver", game_pub_ver);
            values.put("lb_show_master", lb_show_master ? 1 : 0);
            values.put("lb_show_group", lb_show_group ? 1 : 0);
            values.put("lb_show_challenge", lb_show_challenge ? 1 : 0);

            if (database.replace("game", null, values) != -1) {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Upserts one game assignment, keyed by game_id, assign_id and assign_type.
     */
    public boolean saveGameAssignment(int game_id, int assign_id, String assign_type,
                                      String assign_file_type, String assign_title, String assign_description,
                                      int assign_points, String assign_image, int assign_image_size,
                                      int sequence_id, String assign_metatags) {

        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT assign_title, assign_description,"
                        + " assign_points, assign_file_type, assign_image, assign_image_size,"
                        + " sequence_id FROM game_assignment"
                        + " WHERE game_id = ? AND assign_id = ? AND assign_type = ? LIMIT 1",
                new String[]{game_id + "", assign_id + "", assign_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // assign_metatags is not compared, so a change to the metatags alone is not
                // written until another compared column also differs.
                error = (cursor.getString(0).equals(assign_title) && cursor.getString(1).equals(assign_description)
                        && cursor.getInt(2) == assign_points && cursor.getString(3).equals(assign_file_type)
                        && cursor.getString(4).equals(assign_image) && cursor.getInt(5) == assign_image_size
                        && cursor.getInt(6) == sequence_id) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || (write && error)) {
            ContentValues values = new ContentValues();
            values.put("game_id", game_id);
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("assign_file_type", assign_file_type);
            values.put("assign_title", assign_title);
            values.put("assign_description", assign_description);
            values.put("assign_points", assign_points);
            values.put("assign_image", assign_image);
            values.put("assign_image_size", assign_image_size);
            values.put("sequence_id", sequence_id);
            values.put("assign_metatags", assign_metatags);
            // Only a failed replace returns false. An unchanged row skips the write and returns
            // true.
            if (database.replace("game_assignment", null, values) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean saveGameBadge(int game_id, int user_id, int badge_id,
                                 String badge_title, String badge_file, int badge_image_size,
                                 int badge_type, String date) {

        ContentValues values = new ContentValues();
        values.put("game_id", game_id);
        values.put("user_id", user_id);
        values.put("badge_id", badge_id);
        values.put("badge_title", badge_title);
        // The badge description is always stored as an empty string.
        values.put("badge_description", "");
        values.put("badge_file", badge_file);
        values.put("badge_image_size", badge_image_size);
        values.put("badge_type", badge_type);
        values.put("date", date);
        if (database.replace("game_badge", null, values) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Upserts the group keyed by group_dbid. A null username or password means "keep what is
     * stored".
     */
    public boolean saveGroup(int group_dbid, String group_name, String username, String password, int timeout) {
        // The current row is read before the replace because REPLACE rewrites the whole row. A
        // null username or password therefore keeps the stored value instead of clearing it. If no
        // group is stored either, the column is left out of the values and takes its default.
        Group currentGroup = getGroup(group_dbid);
        ContentValues values = new ContentValues();
        values.put("group_id", group_dbid);
        values.put("group_name", group_name);
        if (username != null) {
            values.put("group_username", username);
        } else if (currentGroup != null && currentGroup.getUsername() != null) {
            values.put("group_username", currentGroup.getUsername());
        }
        values.put("group_timeout", timeout);
        if (password != null) {
            values.put("group_password", password);
        } else if (currentGroup != null && currentGroup.getPassword() != null) {
            values.put("group_password", currentGroup.getPassword());
        }
        if (database.replace("groups", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveHierarchy(int id, int user_id, String data) {
        ContentValues values = new ContentValues();
        values.put("node_id", id);
        values.put("user_id", user_id);
        values.put("data", data);

        if (database.replace("hierarchy", null, values) != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean saveMediaCategory(MediaCategory category) {
        return saveMediaCategory(
                    category.getId(),
                    category.getName(),
                    category.getDescription(),
                    category.getTag()
                );
    }
}
