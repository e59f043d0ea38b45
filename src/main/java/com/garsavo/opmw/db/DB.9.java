package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.CustomFieldsAndParams;
import com.garsavo.opmw.containers.Equivalency;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserUpdate;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access for the signed-in user's records in the local SQLite database. Every read binds its
 * arguments as strings and reads columns by position, so each column index must match the order of
 * its SELECT list.
 */
public class DB {
    private static HashMap<String, ArrayList<Assignment>> skillProfileAssignmentCache = new HashMap<>();
    private ApplicationState rec;
    public SQLiteDatabase database;


    /**
     * Returns null when the user has no row for this skill profile. Otherwise the profile is built
     * from one joined row and then filled with its items, custom fields and equivalencies.
     */
    public SkillProfile getUserSkillProfile(int ID, int skillProfileID) {
        SkillProfile skillProfile = null;

        String spName = "";

        String spType = "";

        String spDescription = "";

        boolean spInOrder = true;

        boolean spDisplayPrompts = true;

        int spNumSkillsRequired = 0;

        int spCompletionStatus = 0;

        String spThumbnail = "";

        int spThumbSize = 0;

        String spScoreDesc = "";

        int spScore = 0;

        String spTags = "";

        boolean spfavorite = false;
        String spfavoriteDate = "";
        boolean sprecommended = false;
        int sprecommendedById = 0;
        String sprecommendedByName = "";
        String sprecommendedDate = "";
        int spreinforcedById = 0;
        String spreinforcedByName = "";
        String spreinforcedDate = "";

        String spDisplayTags = "";

        String spLang = "";
        int spProgress = 0;
        boolean optional = false;
        boolean equivalentCompletion = false;
        String dueDate = "";
        String assignedDate = "";
        String termDate = "";
        String completedDate = "";
        boolean hasProgressBoard = false;


        String query = "SELECT sp.skill_profile_name, sp.skill_profile_type, sp.skill_profile_description, " +
                "sp.skill_profile_in_order, sp.skill_profile_show_prompts, usp.user_skill_profile_status, " +
                "sp.skill_profile_image, sp.skill_profile_image_size, sp.skill_profile_game_score_type, " +
                "sp.skill_profile_game_score, sp.skill_profile_metatags, sp.skill_profile_skills_required," +
                "user_skill_profile_favorite, user_skill_profile_favorite_date, user_skill_profile_recommended, " +
                "user_skill_profile_recommended_by_id, user_skill_profile_recommended_by_name, user_skill_profile_recommended_date, " +
                "user_skill_profile_reinforced_by_id, user_skill_profile_reinforced_by, user_skill_profile_reinforced_date, " +
                "skill_profile_display_tags, sp.skill_profile_language, user_skill_profile_percent_complete, usp.optional," +
                "usp.equivalent_completion, usp.due_date, usp.assigned_date, usp.term_date, usp.completed_date, sp.skill_profile_has_progress_board " +
                "FROM user_skill_profile usp, skill_profile sp " +
                "WHERE usp.skill_profile_id = sp.skill_profile_id AND " +
                "usp.user_id = ? AND sp.skill_profile_id = ? " +
                "LIMIT 1";


        // The ids are bound as text, so 7 and 12 are passed as "7" and "12".
        Cursor cursor = database.rawQuery(query, new String[]{ID + "", skillProfileID + ""});

        boolean readRow = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                readRow = true;
            }

        }
        // Column indexes 0 to 30 follow the SELECT list exactly. Inserting or reordering a column
        // there shifts every index below it.
        if (readRow) {
            spName = cursor.getString(0);

            spType = cursor.getString(1);

            spDescription = cursor.getString(2);

            spInOrder = cursor.getInt(3) == 1;

            spDisplayPrompts = cursor.getInt(4) == 1;

            spCompletionStatus = cursor.getInt(5);

            spThumbnail = cursor.getString(6);

            spThumbSize = cursor.getInt(7);

            spScoreDesc = cursor.getString(8);

            spScore = cursor.getInt(9);

            spTags = cursor.getString(10);

            spNumSkillsRequired = cursor.getInt(11);

            spfavorite = cursor.getInt(12) == 1;
            spfavoriteDate = cursor.getString(13);
            sprecommended = cursor.getInt(14) == 1;
            sprecommendedById = cursor.getInt(15);
            sprecommendedByName = cursor.getString(16);
            sprecommendedDate = cursor.getString(17);
            spreinforcedById = cursor.getInt(18);
            spreinforcedByName = cursor.getString(19);
            spreinforcedDate = cursor.getString(20);
            spDisplayTags = cursor.getString(21);
            spLang = cursor.getString(22);
            spProgress = cursor.getInt(23);
            optional = cursor.getInt(24) == 1;
            equivalentCompletion = cursor.getInt(25) == 1;
            dueDate = cursor.getString(26);
            assignedDate = cursor.getString(27);
            termDate = cursor.getString(28);
            completedDate = cursor.getString(29);
            hasProgressBoard = cursor.getInt(30) == 1;

        }

        // The cursor is closed before the item, custom field and equivalency reads, which each
        // open cursors of their own.
        if (cursor != null) {
            cursor.close();
        }

        if (readRow) {

            // The item read fills these two lists in step, one id and one type per item, with
            // nested profiles flattened in.
            ArrayList<Integer> sp_assignments = new ArrayList<>();

            ArrayList<String> sp_assignment_types = new ArrayList<>();

            ArrayList<SkillProfile.SPItem> items = getUserSkillProfileItems(ID, skillProfileID, sp_assignments, sp_assignment_types);

            skillProfile = new SkillProfile(skillProfileID, spName, spType, spDescription, spInOrder, spDisplayPrompts,
                    spNumSkillsRequired, spCompletionStatus, spThumbnail, spThumbSize, spScoreDesc, spScore, spTags,
                    sp_assignments, sp_assignment_types, spfavorite, spfavoriteDate, sprecommended, sprecommendedById,
                    sprecommendedByName, sprecommendedDate, spreinforcedById, spreinforcedByName, spreinforcedDate,
                    spDisplayTags, spLang, spProgress, optional, equivalentCompletion, dueDate, assignedDate, termDate, completedDate, hasProgressBoard);
            skillProfile.setItems(items);
            loadUserSkillProfileCustomFields(skillProfile, ID);
            loadUserAssignEquivalencies(skillProfile, ID);
        }

        return skillProfile;
    }

    /**
     * Results are looked up by a key of the form "u<user>s<profile>", so user 7 and profile 12
     * give "u7s12". The 's' keeps user 1 / profile 23 apart from user 12 / profile 3.
     */
    public ArrayList<Assignment> getUserSkillProfileAssignments(int id, int skillProfileID) {
        if (skillProfileAssignmentCache != null){
            if (skillProfileAssignmentCache.containsKey("u"+id+"s"+skillProfileID)){
                return skillProfileAssignmentCache.get("u"+id+"s"+skillProfileID);
            }
        }
        ArrayList<Assignment> assignments = new ArrayList<>();
        String query = "SELECT assign_id, assign_type, mobile, name, description, status, equivalent_completion " +
                "FROM skill_profile_assignment " +
                "WHERE skill_profile_id = ? " +
                "ORDER BY sequence_id ASC";

        // Rows come in sequence order, and each row yields exactly one list entry, so positions
        // follow the profile's sequence.
        Cursor cursor = database.rawQuery(query, new String[]{skillProfileID + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int assign_id = cursor.getInt(0);

                String assign_type = cursor.getString(1);

                boolean supported = cursor.getInt(2) == 1;

                String name = cursor.getString(3);

                String description = cursor.getString(4);

                int status = cursor.getInt(5);
                boolean equivalentCompletion = false;
                if (cursor.getInt(6) == 1){
                    equivalentCompletion = true;
                }

                Assignment assignment = getUserAssignment(id, assign_id, assign_type);
                if (assignment != null) {
                    assignment.setName(name);

                    assignment.setDescription(description);

                    // A status of 0 or less here keeps the status that came with the user's own
                    // assignment.
                    if (status > 0) {
                        assignment.setStatus(status);
                    }

                    assignment.setTypeSupported(supported);

                    assignments.add(assignment);
                } else {
                    assignment = new Nugget(id, assign_id, assign_type, false,equivalentCompletion);
                    assignment.setTypeSupported(false);
                    assignments.add(assignment);
                }
            }

            cursor.close();
        }
        return assignments;
    }

    /**
     * Returns 0 when the user has no row for the profile.
     */
    public int getUserSkillProfileBookmark(int id, int skillProfileID) {
        int bookmark = 0;

        String query = "SELECT user_skill_profile_bookmark " +
                "FROM user_skill_profile " +
                "WHERE user_id = ? AND skill_profile_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", skillProfileID + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookmark = cursor.getInt(0);
            }

            cursor.close();
        }

        return bookmark;
    }

    /**
     * Builds the item tree for a profile and appends every id and type to assignIDs and
     * assignTypes in depth first order. A parent comes before its children. For items x, B (a
     * profile holding y and z), w, the ids come out as x, B, y, z, w. The two lists are shared
     * through every level of recursion. A profile must not contain itself, directly or through
     * nesting, or the recursion does not end.
     */
    public ArrayList<SkillProfile.SPItem> getUserSkillProfileItems(int id, int skillProfileID, ArrayList<Integer> assignIDs, ArrayList<String> assignTypes) {

        String query = "SELECT assign_id, assign_type, sequence_id, mobile, name, description, status, equivalent_completion " +
                "FROM skill_profile_assignment " +
                "WHERE skill_profile_id = ? " +
                "ORDER BY sequence_id ASC";

        Cursor cursor = database.rawQuery(query, new String[]{skillProfileID + ""});

        ArrayList<SkillProfile.SPItem> Items = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                assignIDs.add(cursor.getInt(0));

                assignTypes.add(cursor.getString(1));

                boolean equivalentCompletion = false;
                // equivalent_completion is column 7 in this query, not 6 as in the assignment
                // query above, because sequence_id is selected too.
                if (cursor.getInt(7) == 1){
                    equivalentCompletion = true;
                }
                SkillProfile.SPItem item =
                        new SkillProfile.SPItem(cursor.getInt(0), cursor.getString(1),cursor.getInt(2), cursor.getInt(3) == 1, cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), equivalentCompletion);

                // This Assignment exists only to carry the equivalency lookup for the item. It is
                // not returned.
                Assignment assignmentForItems = new Assignment(id, cursor.getInt(0),cursor.getString(1), cursor.getString(4),true, equivalentCompletion);
                loadUserAssignEquivalencies(assignmentForItems, id);

                item.setEquivalencies(assignmentForItems.getEquivalencies());

                // nested skill profiles are expanded recursively
                if (cursor.getString(1).equals("skillprofile")) {
                    // The outer cursor stays open while the nested profile and its own
                    // equivalencies are read.
                    ArrayList<SkillProfile.SPItem> subItems = getUserSkillProfileItems(id, cursor.getInt(0), assignIDs, assignTypes);

                    item.setItems(subItems);

                    Items.add(item);
                } else {
                    Items.add(item);
                }
            }

            cursor.close();
        }

        return Items;
    }

    public ArrayList<SkillProfile> getUserSkillProfiles(int id) {
        return getUserSkillProfiles(id, "");
    }

    /**
     * Only playlists flagged as sync contribute. Entries with no matching user assignment are left
     * out.
     */
    public ArrayList<Assignment> getUserSyncPlaylistAssignments(int id) {
        ArrayList<Assignment> assignments = new ArrayList<>();

        String query = "SELECT upa.assign_id, upa.assign_type " +
                "FROM user_playlist_assignment upa, user_playlist up " +
                "WHERE up.user_id = ? and up.user_playlist_is_sync = 1 AND up.user_id = upa.user_id AND up.user_playlist_id = upa.user_playlist_id";

        Cursor cursor = database.rawQuery(query, new String[]{id + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Assignment assignment = getUserAssignment(id, cursor.getInt(0), cursor.getString(1));
                if (assignment != null) {
                    assignments.add(assignment);
                }
            }

            cursor.close();
        }

        return assignments;
    }

    public Test getUserTest(int id, int testID, String assignType, int assignID) {
        return getUserTest(id, testID, assignType, assignID, false);
    }

    /**
     * Matches the exact version number as well as test, object type and object id. The stored data
     * column is JSON and is parsed into a Test. Returns null when no row matches.
     */
    public Test getUserTestResults(int id, int testID, int version, String assignType, int assignID) {
        Test test = null;

        String query = "SELECT test_id, user_id, data " +
                "FROM user_test_results " +
                "WHERE user_id = ? and test_id = ? and object_type = ? and object_id = ? and version_no = ? limit 1 ";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", testID + "", assignType, assignID + "",version + "" });

        try {
            if (cursor != null && cursor.moveToNext()) {
                test = rec.gson.fromJson(cursor.getString(2), Test.class);
            }
        } finally {
            cursor.close();
        }

        return test;
    }

    public ArrayList<Test> getUserTests(int id) {
        ArrayList<Test> tests = new ArrayList<>();

        String query = "SELECT ut.test_id, at.assign_type, at.assign_id " +
                "FROM assignment_test at, user_test ut " +
                "WHERE at.test_id = ut.test_id AND ut.user_id = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC";

        Cursor cursor = database.rawQuery(query, new String[]{id + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Test test = getUserTest(id, cursor.getInt(0), cursor.getString(1), cursor.getInt(2), true);
                if (test != null) {
                    tests.add(test);
                }
            }

            cursor.close();
        }

        return tests;
    }

    public ArrayList<UserUpdate> getUserUpdates(int id, int updateType, boolean refresh, boolean force) {
        ArrayList<UserUpdate> UserUpdates = new ArrayList<>();

        String query = "SELECT user_pending_update_id, user_pending_update_type, user_pending_update_text " +
                "FROM user_pending_update " +
                "WHERE user_id = ? AND user_pending_update_type = ? AND user_pending_update_time < ?";

        // For type 4 the rows are grouped by content type and content id, so each content item
        // appears once, ordered by update time.
        query += (updateType == 4)
                ? " GROUP BY user_pending_update_ctype, user_pending_update_cid ORDER BY user_pending_update_time" : "";

        // unless forced, only updates older than ten minutes are returned
        long lastTimestamp = System.currentTimeMillis() - (force ? 0 : 600000);

        Cursor cursor = database.rawQuery(query, new String[]{id + "", updateType + "", lastTimestamp + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int updateID = cursor.getInt(0);

                int updateType1 = cursor.getInt(1);

                String updateText = cursor.getString(2);

                // Refreshing stamps each returned update with the current time. A later call
                // without force then skips it for the next ten minutes.
                if (refresh) {
                    long timestamp = System.currentTimeMillis();

                    updateUserPendingUpdateTime(updateID, timestamp);
                }

                UserUpdate update = new UserUpdate(updateID, updateType1, updateText);

                UserUpdates.add(update);
            }

            cursor.close();
        }

        return UserUpdates;
    }

    /**
     * Returns every stored user, not only the current one. The stored password and tokens are
     * copied into each User.
     */
    public ArrayList<User> getUsers() {
        String query = "SELECT user_id, opls_user_id, user_login, cust_id, user_full_name, user_title, " +
                "user_avatar_size, user_avatar_hash, user_password, user_token, user_reg_token, aggregate_points," +
                "user_game_points, total_game_points FROM user ";

        Cursor cursor = database.rawQuery(query, new String[]{});

        ArrayList<User> Users = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int userID = cursor.getInt(0);
                int opls_user_id = cursor.getInt(1);
                String loginName = cursor.getString(2);

                int customerID = cursor.getInt(3);

                String fullName = cursor.getString(4);

                String title = cursor.getString(5);

                int avatarSize = cursor.getInt(6);

                String avatarHash = cursor.getString(7);

                String password = cursor.getString(8);

                String token = cursor.getString(9);

                String registrationToken = cursor.getString(10);

                int aggregatePoints = cursor.getInt(11);

                int userPoints = cursor.getInt(12);

                int totalPoints = cursor.getInt(13);

                User User = new User(customerID, opls_user_id, userID, loginName, fullName, title, avatarSize, avatarHash,
                        password, token, registrationToken, userPoints, totalPoints, aggregatePoints);

                Users.add(User);
            }

            cursor.close();
        }
        return Users;
    }

    public ArrayList<XAPI> getXAPIUpdates(int id) {
		return getXAPIUpdates(id, null);
	}

    /**
     * A direction greater than 0 looks for entries strictly after the timestamp; 0 or less looks
     * strictly before it. An entry exactly at the timestamp matches neither.
     */
    public boolean hasUserActivityEntriesBeforeOrAfter(int id, long timestamp, int direction) {
        String query = "SELECT stream_id, entry_id, user_id, entry_user_id, entry_user_name, entry_timestamp, entry_action, entry_event, entry_game, entry_gap " +
                "FROM activity_stream WHERE user_id = ? and entry_timestamp " +
                ((direction > 0) ? " > " : " < ") +
                " ? LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", timestamp + ""});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * True when the assignment appears in any of the user's playlists.
     */
    public boolean isAssignmentInSyncPlaylist(int id, int assignID, String assignType) {
        boolean syncList = false;

        String query = "SELECT upa.assign_id " +
                "FROM user_playlist up, user_playlist_assignment upa " +
                "WHERE up.user_id = ? AND up.user_playlist_id = upa.user_playlist_id AND up.user_id = upa.user_id " +
                "AND upa.assign_id = ? AND upa.assign_type = ? " +
                "LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", assignID + "", assignType});

        if (cursor != null) {
            syncList = cursor.moveToFirst();

            cursor.close();
        }

        return syncList;
    }

    /**
     * When the cursor is available, the list set on assign is replaced, even with an empty one.
     * Returns false only when no cursor comes back, and the existing equivalencies are then left
     * as they were.
     */
    public boolean loadUserAssignEquivalencies(CustomFieldsAndParams assign, int user_id) {

        boolean loaded = false;

        String query = "SELECT assign_id, assign_type, equivalent_id, equivalent_type, user_id, name, completed_date, status, assigned " +
                "FROM assignment_equivalencies WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", assign.getId() + "", assign.getAssignmentType()});
        ArrayList<Equivalency> equivalencies = null;
        if (cursor != null) {
            equivalencies = new ArrayList<Equivalency>();
            while (cursor.moveToNext()) {
                Equivalency equivalency = new Equivalency(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getString(5),cursor.getString(6), cursor.getInt(7),cursor.getInt(8)==1);
                equivalencies.add(equivalency);
            }
            cursor.close();
            assign.setEquivalencies(equivalencies);
            loaded = true;
        }
        return loaded;
    }

    public boolean loadUserCustomFields(CustomFieldsAndParams assign, int user_id) {
        boolean loaded = false;

        // key is quoted with backticks because KEY is an SQL keyword.
        String query = "SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", assign.getId() + "", assign.getAssignmentType()});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // custom1 to custom10 go to their own fields, and any other key goes into the
                // params map. If a key repeats, the last row read wins.
                switch (cursor.getString(0)) {
                    case "custom1":
                        assign.setCustom1(cursor.getString(1));
                        break;
                    case "custom2":
                        assign.setCustom2(cursor.getString(1));
                        break;
                    case "custom3":
                        assign.setCustom3(cursor.getString(1));
                        break;
                    case "custom4":
                        assign.setCustom4(cursor.getString(1));
                        break;
                    case "custom5":
                        assign.setCustom5(cursor.getString(1));
                        break;
                    case "custom6":
                        assign.setCustom6(cursor.getString(1));
                        break;
                    case "custom7":
                        assign.setCustom7(cursor.getString(1));
                        break;
                    case "custom8":
                        assign.setCustom8(cursor.getString(1));
                        break;
                    case "custom9":
                        assign.setCustom9(cursor.getString(1));
                        break;
                    case "custom10":
                        assign.setCustom10(cursor.getString(1));
                        break;
                    default:
                        assign.getParams().put(cursor.getString(0), cursor.getString(1));
                        break;

                }

            }

            cursor.close();

            loaded = true;
        }

        return loaded;
    }

    /**
     * Same scheme as loadUserCustomFields but fixed to type "skillprofile" and with only custom1
     * to custom5. Keys such as custom6 land in the params map here.
     */
    public boolean loadUserSkillProfileCustomFields(SkillProfile sp, int user_id) {
        boolean loaded = false;

        String query = "SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", sp.getId() + "", "skillprofile"});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                switch (cursor.getString(0)) {
                    case "custom1":
                        sp.setCustom1(cursor.getString(1));
                        break;
                    case "custom2":
                        sp.setCustom2(cursor.getString(1));
                        break;
                    case "custom3":
                        sp.setCustom3(cursor.getString(1));
                        break;
                    case "custom4":
                        sp.setCustom4(cursor.getString(1));
                        break;
                    case "custom5":
                        sp.setCustom5(cursor.getString(1));
                        break;
                    default:
                        sp.getParams().put(cursor.getString(0), cursor.getString(1));
                        break;
                }
            }

            cursor.close();

            loaded = true;
        }

        return loaded;
    }

    /**
     * Moves every customer preference from one customer id to another. Equal ids count as success
     * and change nothing.
     */
    public boolean moveCustPrefs(int fromID, int toID) {
        boolean moved = true;
        if (fromID == toID) {
            return moved;
        }

        // Cleared first so no cached preference for either customer outlives the move.
        clearCustomerPreferenceCache();
        startTransaction();
        String query = "SELECT cust_preference_key, cust_preference_value FROM customer_preference WHERE cust_id = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{fromID+""});

        try {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    ContentValues cv = new ContentValues();
                    cv.put("cust_id", toID);
                    cv.put("cust_preference_key", key);
                    cv.put("cust_preference_value", value);

                    // replace overwrites any preference with the same key already under toID. The
                    // non-short-circuit & keeps moved false after the first failed copy. Later
                    // rows are still copied but no longer deleted, so their source rows remain.
                    moved = moved & (database.replace("customer_preference", null, cv) != -1);
                    // the old row is only removed while every copy so far has succeeded
                    if (moved) {
                        database.delete("customer_preference", "cust_id = ? AND cust_preference_key = ?", new String[]{fromID+"", key});
                    }
                }
            }

            cursor.close();

        } catch (Exception e) {
            // a failure ends the move with the result so far
        } finally {
            finishTransaction();
        }
        return moved;
    }

}
