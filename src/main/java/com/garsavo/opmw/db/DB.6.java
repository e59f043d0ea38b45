package com.garsavo.opmw.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.containers.AccessHours;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.util.Converter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read helpers over the SQLite database held in the public field, which must be set before any
 * method runs. Every query binds its values as strings through rawQuery, so numbers are passed as
 * id + "".
 */
public class DB {

    public SQLiteDatabase database;

    //*******get methods to return lists

    public ArrayList<Activity> getUserActivities(int userId,String contentType) {
        // Delegates to the full overload with -1 and both flags false, so only the content type
        // narrows the result.
        return getUserActivities(userId, -1, false, false, contentType);
    }

    /**
     * Returns 0 when no user_session row matches the user.
     */
    public int getSyncCount(int userId) {
        ensureUserSession(userId);
        Cursor cursor = database
                .rawQuery(
                        "SELECT user_session_sync_count FROM user_session WHERE user_id = ? LIMIT 1",
                        new String[]{userId + ""});
        int id=0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the first row the overload yields for this id, or null when it yields null or an
     * empty list.
     */
    public Activity getUserActivity(int userId,int activityId) {
        ArrayList<Activity> activityArrayList=getUserActivities( userId, activityId, false, false, null);
        if (activityArrayList !=null && activityArrayList.size()>0) {
            return  activityArrayList.get(0);
        }
        return null;
    }

    /**
     * Builds the question with this user's recorded answers rather than the full answer set.
     * Returns null when no question row matches, and then skips the answer and parameter queries.
     */
    public Question getUserAnswersForQuestion(int userId,int questionId, String contentType, int contentId) {
        Cursor cursor;
        String query = "SELECT question_id, question_type, question_text, question_asset_id, question_remediation_correct, question_remediation_wrong, question_comment_tag " +
                "FROM question " +
                "WHERE question_id = ?" +
                "LIMIT 1";

        cursor=database.rawQuery(query,new String[]{questionId+""});
        boolean dataPopulated=false;
        int type=0, assetId=0;
        String questionText = "", remediationCorrectText = "", remediationWrongText = "", commentTag = "";
        if(cursor!=null){
            if(cursor.moveToFirst()){
                type=cursor.getInt(1);
                questionText=cursor.getString(2);
                assetId=cursor.getInt(3);
                remediationCorrectText=cursor.getString(4);
                remediationWrongText=cursor.getString(5);
                commentTag=cursor.getString(6);
                dataPopulated=true;
            }
            cursor.close();
        }
        Question question = null;
        if (dataPopulated) {
            // The answer text and comment come from the user's row (ua). The id and correctness
            // come from the joined question_answer row. Answers are ordered by sequence, with the
            // id breaking ties.
            query = "SELECT qa.question_answer_id, ua.question_answer_text, qa.question_answer_correct, ua.question_answer_comment_text " +
                   "FROM user_question_answer ua left join question_answer qa on (ua.question_answer_id = qa.question_answer_id) " +
                   "WHERE ua.question_id = ? AND ua.user_id = ? " +
                    (contentType == null ? "" : " AND content_type = ? AND content_id = ? ") +
                   "ORDER BY qa.question_answer_sequence, qa.question_answer_id ";
            // The number of bound values must match the placeholders: two without a content
            // filter, four with one. Changing the filter clause means changing both arrays.
            cursor = contentType == null ? database.rawQuery(query, new String[]{questionId + "", userId + ""}) : database.rawQuery(query, new String[]{questionId + "", userId + "", contentType, contentId + ""});


            ArrayList<Answer> answers=new ArrayList<>();
            if (cursor!=null) {
                while (cursor.moveToNext()) {
                    Answer answer=new Answer(
                            cursor.getInt(0),
                            cursor.getInt(2) == 1,
                            cursor.getString(1),
                            cursor.getString(3),
                            0,
                            false
                    );
                    answers.add(answer);
                }
                cursor.close();
            }

            // UI parameters are looked up under user id "0", not the caller's id. Because of LIMIT
            // 1, the map holds at most one key/value pair.
            HashMap<String, String> params = new HashMap<>();
            cursor = database.rawQuery(
                    "SELECT `key`, value " +
                            "FROM ui_params " +
                            "WHERE user_id = ? AND assign_id = ? AND assign_type = ? " +
                            "LIMIT 1"
                    , new String[]{"0", questionId + "", "question"}
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    params.put(cursor.getString(0), cursor.getString(1));
                }
            }
            cursor.close();

            question=new Question(questionId,type,questionText,assetId,remediationCorrectText,remediationWrongText,commentTag,answers,params);
        }

        return question;
    }

    /**
     * Returns the user's stream entries newest first, or an empty list when there are none.
     */
    public ArrayList<StreamEntry> getUserActivityStream(int userId){
        ArrayList<StreamEntry> entries=new ArrayList<StreamEntry>();
        String sql="SELECT stream_id, entry_id, user_id, entry_user_id, entry_user_name, entry_timestamp, entry_action, entry_event, entry_game, entry_gap" +
                " FROM activity_stream"+
                " WHERE user_id = ?"+
                " ORDER BY entry_timestamp desc ";
        Cursor cursor=database.rawQuery(sql,new String[]{userId+""});
        if(cursor!=null){
            while(cursor.moveToNext()){
                StreamEntry entry=new StreamEntry(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),
                        cursor.getString(4),cursor.getLong(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getInt(9));
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * When unReadOnly is true, only announcements whose viewed flag is 0 are counted.
     */
    public int getNumOfAnnouncements(int userId, boolean unReadOnly) {
        String query = "SELECT COUNT(*) FROM user_announcement WHERE user_id = ?" + (unReadOnly ? " AND user_announce_is_viewed = 0" : "");
        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if(cursor != null) {
            if(cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    public int getNumOfNotifications(int userId, boolean unReadOnly) {
        String query = "SELECT COUNT(*) FROM user_notification WHERE user_id = ?" + (unReadOnly ? " AND user_notify_is_viewed = 0" : "");
        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if(cursor != null) {
            if(cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Returns null when the user has no link to this announcement. Both dates must be in
     * "yyyy-MM-dd HH:mm:ss" form for Converter to parse them.
     */
    public Announcement getUserAnnouncement(int userId, int id) {
        Announcement announcement = null;

        String query = "SELECT a.announce_id, a.announce_start_date, a.announce_end_date," +
                "a.announce_name, a.announce_text, a.announce_author, a.announce_urgent, ua.user_announce_is_viewed " +
                "FROM user_announcement ua, announcement a " +
                "WHERE ua.user_id = ? AND ua.announce_id = a.announce_id AND a.announce_id = ? " +
                "LIMIT 1";

        Cursor cursor;
        cursor = database.rawQuery(query, new String[]{userId + "", id + ""});

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The constructor takes the viewed flag (column 7) fourth, ahead of name, text and
                // author, so this order differs from the SELECT order.
                announcement = new Announcement(cursor.getInt(0), Converter.INSTANCE.string2Date(cursor.getString(1), "yyyy-MM-dd HH:mm:ss"),
                        Converter.INSTANCE.string2Date(cursor.getString(2), "yyyy-MM-dd HH:mm:ss"), cursor.getInt(7) == 1,
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1);
            }

            cursor.close();
        }

        return announcement;
    }


    /**
     * Same as getUserAnswersForQuestion, but it returns every defined answer for the question with
     * an empty comment, and it does not depend on any user.
     */
    public Question getQuestion(int questionId) {
        Cursor cursor;
        String query = "SELECT question_id, question_type, question_text, question_asset_id, question_remediation_correct, question_remediation_wrong, question_comment_tag " +
                "FROM question " +
                "WHERE question_id = ? " +
                "LIMIT 1";

        cursor = database.rawQuery(query, new String[]{questionId + ""});
        boolean dataPopulated = false;
        int type = 0, assetId = 0;
        String questionText = "", remediationCorrectText = "", remediationWrongText = "", commentTag = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                type = cursor.getInt(1);
                questionText = cursor.getString(2);
                assetId = cursor.getInt(3);
                remediationCorrectText = cursor.getString(4);
                remediationWrongText = cursor.getString(5);
                commentTag = cursor.getString(6);
                dataPopulated = true;
            }
            cursor.close();
        }
        Question question = null;
        if (dataPopulated) {
            query = "SELECT question_answer_id, question_answer_text, question_answer_correct " +
                    "FROM question_answer " +
                    "WHERE question_id = ? " +
                    "ORDER BY question_answer_sequence, question_answer_id ";

            cursor = database.rawQuery(query, new String[]{questionId + ""});

            ArrayList<Answer> answers = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Answer answer = new Answer(
                            cursor.getInt(0),
                            cursor.getInt(2) == 1,
                            cursor.getString(1),
                            "",
                            0,
                            false
                    );

                    answers.add(answer);
                }

                cursor.close();
            }


            // As above, parameters are read under user id "0", and at most one row is read.
            HashMap<String, String> params = new HashMap<>();
            cursor = database.rawQuery(
                    "SELECT `key`, value " +
                            "FROM ui_params " +
                            "WHERE user_id = ? AND assign_id = ? AND assign_type = ? " +
                            "LIMIT 1"
                    , new String[]{"0", questionId + "", "question"}
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    params.put(cursor.getString(0), cursor.getString(1));
                }
            }
            cursor.close();

            question = new Question(questionId, type, questionText, assetId, remediationCorrectText, remediationWrongText, commentTag, answers, params);
        }

        return question;
    }


    /**
     * The id is taken from the argument rather than column 0. Scores, time and dates all come back
     * as strings. Returns null when this user has no row for the sco.
     */
    public ScormSco getScoById(String scoId, int userId) {
        ScormSco sco = null;

        String query = "SELECT sco_id, sco_launch, sco_title, sco_lesson_location, sco_data_from_lms, sco_core_entry, sco_lesson_status, " +
                "sco_suspend_data, sco_user_score, sco_time_spent,sco_max_score,sco_min_score,sco_exit_code, sco_first_access_date, user_id " +
                "FROM sco " +
                "WHERE sco_id = ? and user_id = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{scoId, userId + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sco = new ScormSco(
                        scoId,
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14)
                );
            }
            cursor.close();
        }

        return sco;
    }

    /**
     * assignName is matched against assign_type, not against assign_name. Each row runs a further
     * query for its tests while this cursor is still open.
     */
    public ArrayList<MyStatusItem> getMyStatusAssignments(int userId, String assignName) {
        Cursor cursor = null;
        ArrayList<MyStatusItem> list = new ArrayList<>();

        cursor = database.rawQuery("SELECT assign_id, assign_type, assign_name, user_assign_status " +
                "FROM my_status_assignment " +
                "WHERE user_id = ? AND assign_type = ? ", new String[]{userId + "", assignName});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String type = cursor.getString(1);
                list.add(new MyStatusItem(
                        id,
                        cursor.getString(2),
                        cursor.getInt(3),
                        getMyStatusTests(userId, id, type)
                ));
            }
            cursor.close();
        }

        return list;
    }

    /**
     * The status (column 2) is passed fifth, after last score and attempt, so the constructor
     * order differs from the SELECT order. Review is true only when stored as 1.
     */
    public ArrayList<MyStatusTest> getMyStatusTests(int userId, int assignId, String type) {
        Cursor cursor = null;
        ArrayList<MyStatusTest> list = new ArrayList<>();

        cursor = database.rawQuery("SELECT test_id, test_name, user_test_status," +
                        " user_test_last_score, user_test_attempt, user_test_review " +
                        "FROM my_status_assignment_test " +
                        "WHERE user_id = ? AND assign_id = ? AND assign_type = ? ",
                new String[]{userId + "", assignId + "", type});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyStatusTest test = new MyStatusTest(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(2),
                        cursor.getInt(5) == 1
                );
                list.add(test);
            }
            cursor.close();
        }

        return list;
    }




    /**
     * incompleteOnly excludes rows whose status is 'Completed' or 'Participated'. A null or empty
     * activityTypes adds no type filter.
     */
    public int getNumOfActivities(int userId, String[] activityTypes, boolean incompleteOnly) {
        String query = "SELECT COUNT(*) " +
                "FROM user_activity ua, activity a " +
                "WHERE ua.activity_id = a.activity_id " +
                "AND ua.user_id = ? " +
                (incompleteOnly ? " AND user_activity_status != 'Completed' AND user_activity_status != 'Participated' " : "");


        String whereCondition = "";
        int i = 0;
        // One slot holds the user id and one slot holds each type. For example, {"a", "b"} gives
        // params [userId, "a", "b"] and the clause "IN (?,?)".
        String[] queryParams = new String[1 + (activityTypes != null ? activityTypes.length : 0)];
        queryParams[i++] = userId + "";

        if (activityTypes != null) {
            for (String activityType : activityTypes) {
                queryParams[i++] = activityType;
                // the first type follows the user id parameter
                if (i == 2) {
                    whereCondition += "?";
                } else {
                    whereCondition += ",?";
                }
            }
        }

        query += (whereCondition != null && !whereCondition.equals("") ? " AND a.activity_type IN (" + whereCondition + ")" : "");


        // With no types, only the user id is bound, so the placeholder count still matches.
        Cursor cursor = database.rawQuery(query, (whereCondition == null || whereCondition.equals("") ? new String[]{userId + ""} : queryParams));

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * When incompleteOnly is true, only assignments whose status is 6 are counted.
     */
    public int getNumOfAssignments(int userId, boolean incompleteOnly) {
        String query = "SELECT COUNT(*) " +
                "FROM user_assignment " +
                "WHERE user_id = ?" + (incompleteOnly ? " AND user_assign_status = 6" : "");

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    public int getNumOfAssignmentsInUserPlaylist(int userId, int playlistId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_playlist_assignment " +
                "WHERE user_id = ? and user_playlist_id = ?";


        Cursor cursor = database.rawQuery(query, new String[]{userId + "", playlistId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfAssignmentsInUserGroupPlaylist(int playlistId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_group_playlist_assignment " +
                "WHERE user_group_playlist_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{playlistId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfSkillProfiles(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_skill_profile " +
                "WHERE user_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Only playlists with user_playlist_is_sync = 0 are counted.
     */
    public int getNumOfUserPlaylists(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_playlist " +
                "WHERE user_id = ? AND user_playlist_is_sync=0 ";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfUserGroupPlaylists(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_group_playlist " +
                "WHERE user_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Counts the user's rows in user_opui; the ORDER BY has no effect on a single COUNT row.
     */
    public int getNumOfUserShortuts(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_opui uo " +
                "WHERE uo.user_id = ?" +
                " ORDER BY uo.user_opui_sequence ASC";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Looks the row up by opui_shortcut_id. Returns "" when no row matches.
     */
    public String getOpuiDownloadedHash(int opuiId) {
        String query = "SELECT opui_downloaded_hash " +
                "FROM opui " +
                "WHERE opui_shortcut_id = ? " +
                "LIMIT 1";


        Cursor cursor = database.rawQuery(query, new String[]{opuiId + ""});
        String str = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                str = cursor.getString(0);
            }
            cursor.close();
        }

        return str;
    }

    /**
     * Returns 0 when no row matches the shortcut id.
     */
    public int getOpuiDownloadedFilesize(int opuiId) {

        String query = "SELECT opui_downloaded_filesize " +
                "FROM opui " +
                "WHERE opui_shortcut_id = ? " +
                "LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{opuiId + ""});
        int filesize=0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                filesize= cursor.getInt(0);
            }
            cursor.close();
        }

        return filesize;
    }

    /**
     * SELECT * ties this to the table's column order: id at 0, a string at 2 and an int at 3. The
     * code argument is used in place of column 1. Returns null when the code is not found.
     */
    public Language getRegistrationLanguage(String code) {
        String query = "SELECT * FROM registration_language WHERE language_code = ? LIMIT 1";
        Cursor cursor = database.rawQuery(query, new String[]{code});
        Language language = null;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                language = new Language(
                        cursor.getInt(0),
                        code,
                        cursor.getString(2),
                        cursor.getInt(3),
                        ""
                );
            }
            cursor.close();
        }

        return language;
    }

    /**
     * Returns null, not an empty Languages, when the table has no rows.
     */
    public Languages getRegistrationLanguages() {
        ArrayList<Language> languageList = new ArrayList<>();

        String query = "SELECT * FROM registration_language ";
        Cursor cursor = database.rawQuery(query, new String[]{});
        boolean isValid = false;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                languageList.add(new Language(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        ""
                ));
                isValid = true;
            }
            cursor.close();
        }

        if (isValid)
            return new Languages(languageList);

        return null;
    }

    /**
     * A missing preference is written with the default before the default is returned, so this
     * read can insert a row. Later calls then return the stored value.
     */
    public String getStringUserPreference(int userId, String prefName, String defaultValue) {
        String prefValue = getUserPreference(userId, prefName);

        if (prefValue == null) {
            createUserPreference(userId, prefName, defaultValue);
            prefValue = defaultValue;
        }

        return prefValue;
    }


    /**
     * Same create-on-miss behaviour as the user version, keyed by customer.
     */
    public String getStringCustomerPreference(int customerId, String prefName, String defaultValue) {
        String prefValue = getCustomerPreference(customerId, prefName);

        if (prefValue == null) {
            createCustomerPreference(customerId, prefName, defaultValue);
            prefValue = defaultValue;
        }
        return prefValue;
    }


    /**
     * The access map string is passed through as stored. An empty list means the user has no rows.
     */
    public ArrayList<AccessHours> getUserAccessHours(int userId) {
        ArrayList<AccessHours> accessHoursList=new ArrayList<>();
        String sql="SELECT user_access_year, user_access_week, user_access_access_map FROM user_access_hours WHERE user_id = ?";
        Cursor cursor=database.rawQuery(sql,new String[]{userId+""});
        if(cursor!=null){
            while(cursor.moveToNext()){
                AccessHours accessHours=new AccessHours(cursor.getInt(0),cursor.getInt(1),cursor.getString(2));
                accessHoursList.add(accessHours);
            }
            cursor.close();
        }
        return accessHoursList;
    }

    public ArrayList<Notification> getNotifications(int userId){
        // Delegates with false for the overload's flag.
        return getNotifications(userId, false);
    }


}
