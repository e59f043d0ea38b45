package com.garsavo.opmw.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Pair;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class DB
{
    // Instance variables.
    private ApplicationState rec;

    public SQLiteDatabase database;

    public void deleteAssignments( int userId, String assignType, String assignIds )
    {
        database.delete(
            "user_assignment",
            "user_id = ? AND assign_type = ? AND assign_id IN (" + assignIds + ")",
            new String[] { "" + userId, assignType }
        );
        deleteRedundantAssignments(assignType);
    }

    public void deleteGames( int userId, String gameIds )
    {
        Cursor cursor =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id AND ug.user_id = ? AND g.game_id IN ("
                    + gameIds + ")",
                new String[] { "" + userId }
            );

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                deleteRedundantGameAssignments(userId, cursor.getInt(0), "assign_id != -1");
            }

            cursor.close();
        }

        database.delete(
            "user_game",
            "user_id = ? AND game_id IN (" + gameIds + ")",
            new String[] { "" + userId }
        );

        // Collect the games still referenced by any user.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id ",
                new String[0]
            );

        StringBuilder remainingIds = new StringBuilder("-1");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                remainingIds.append(", ");
                remainingIds.append(cursor2.getInt(0));
            }

            cursor2.close();
        }

        String remaining = remainingIds.toString();
        database.delete("game", "game_id NOT IN (" + remaining + ")", new String[0]);
        database.delete("game_badge", "game_id NOT IN (" + remaining + ")", new String[0]);
    }

    public boolean deleteHierarchy( int nodeId, int userId )
    {
        // A node id of 0 removes the whole hierarchy of the user.
        if ( nodeId == 0 )
        {
            return database.delete("hierarchy", "user_id = ?", new String[] { "" + userId }) != -1;
        }

        return database.delete(
            "hierarchy",
            "user_id = ? and node_id = ?",
            new String[] { "" + userId, "" + nodeId }
        ) != -1;
    }

    public void deleteMyStatusRecords( int userId )
    {
        database.delete("my_status_assignment", "user_id = ?", new String[] { "" + userId });
        database.delete("my_status_assignment_test", "user_id = ?", new String[] { "" + userId });
    }

    public void deleteNotification( int notifyId )
    {
        database.delete("notification", "notify_id = ?", new String[] { "" + notifyId });
    }

    public void deleteNotifications( int userId, String notifyIds )
    {
        database.delete(
            "user_notification",
            "user_id = ? AND notify_id IN (" + notifyIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantNotifications();
    }

    public void deleteOrphanedTests()
    {
        Cursor cursor = database.rawQuery("SELECT at.test_id FROM assignment_test at ", new String[0]);

        StringBuilder testIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                testIds.append(", ");
                testIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        String ids = testIds.toString();
        database.delete("test", "test_id NOT IN (" + ids + ")", new String[0]);
        database.delete("test_question", "test_id NOT IN (" + ids + ")", new String[0]);
        deleteRedundantQuestions();
    }

    public void deleteRedundantAccessHours( int userId, String condition )
    {
        database.delete("user_access_hours", "user_id = ? AND " + condition, new String[] { "" + userId });
    }

    public void deleteRedundantActivities( int userId, String activityIds )
    {
        database.delete(
            "user_activity",
            "user_id = ? AND activity_id NOT IN (" + activityIds + ")",
            new String[] { "" + userId }
        );
        cleanRedundantActivities();
    }

    public void deleteRedundantAnnouncements( int userId, String announceIds )
    {
        database.delete(
            "user_announcement",
            "user_id = ? AND announce_id NOT IN (" + announceIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantAnnouncements();
    }

    public void deleteRedundantAnswers( String[][] questionIds, String[][] answerIds )
    {
        int length = questionIds.length;

        for ( int i = 0; i < length; i++ )
        {
            int innerLength = questionIds[i].length;

            for ( int j = 0; j < innerLength; j++ )
            {
                String[] userAnswerArgs = new String[1];
                String[] answerArgs = new String[1];
                String questionId = answerArgs[0] = questionIds[i][j];
                String keptAnswerIds = answerIds[i][j];
                String where = "question_id = ? AND question_answer_id NOT IN (" + keptAnswerIds + ")";
                userAnswerArgs[0] = questionId;
                database.delete("question_answer", where, answerArgs);
                database.delete(
                    "user_question_answer",
                    "question_id = ? AND question_answer_id NOT IN (" + keptAnswerIds + ")",
                    userAnswerArgs
                );
            }
        }
    }

    public void deleteRedundantAssignmentPrerequisites( int userId, int assignId, String assignType, ArrayList<Assignment> prerequisites )
    {
        StringBuilder condition = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        whereArgs.add("" + assignId);
        whereArgs.add(assignType);
        boolean first = true;

        // Keep only the prerequisites that are still listed.
        for ( Assignment assignment : prerequisites )
        {
            if ( !first )
            {
                condition.append(" AND ");
            }
            else
            {
                condition.append("AND (");
                first = false;
            }
            condition.append("(prereq_id != ? OR prereq_type != ?)");
            whereArgs.add("" + assignment.getId());
            whereArgs.add(assignment.getAssignmentType());
        }

        if ( condition.length() > 0 )
        {
            condition.append(")");
        }

        database.delete(
            "assignment_prerequisites",
            "assign_id = ? AND assign_type = ? " + condition,
            whereArgs.toArray(new String[whereArgs.size()])
        );
    }

    public void deleteRedundantAssignments( int userId, String assignType, String assignIds )
    {
        database.delete(
            "user_assignment",
            "user_id = ? AND assign_type = ? AND assign_id NOT IN (" + assignIds + ")",
            new String[] { "" + userId, assignType }
        );
        deleteRedundantAssignments(assignType);
        database.delete("assignment", "assign_type = ? ", new String[] { "scorm_course" });
        database.delete("user_assignment", "assign_type = ? ", new String[] { "scorm_course" });
        deleteRedundantAssignments("scorm_course");
    }

    public void deleteRedundantGameAssignments( int userId, int gameId, String condition )
    {
        database.delete(
            "user_game_assignment",
            new StringBuilder("user_id = ? AND game_id = ? ")
                .append(condition.length() > 0 ? " AND (" + condition + ")" : "").toString(),
            new String[] { "" + userId, "" + gameId }
        );

        // Keep the game assignments still referenced by a user.

        Cursor cursor =
            database.rawQuery(
                "SELECT g.assign_id, g.assign_type FROM user_game_assignment ug, game_assignment g WHERE ug.assign_id = g.assign_id AND ug.assign_type = g.assign_type",
                new String[0]
            );

        StringBuilder keptAssignments = new StringBuilder("");

        if ( cursor != null )
        {
            int count = 0;

            while ( cursor.moveToNext() )
            {
                int next = count + 1;

                if ( count > 0 )
                {
                    keptAssignments.append(" AND ");
                }
                keptAssignments.append("(assign_id != " + cursor.getInt(0) + " OR assign_type != '" + cursor.getString(1) + "')");
                count = next;
            }

            cursor.close();
        }

        String kept = keptAssignments.toString();
        database.delete(
            "game_assignment",
            new StringBuilder("game_id = ? ")
                .append(kept.length() > 0 ? "AND (" + kept + ")" : "").toString(),
            new String[] { "" + gameId }
        );
    }

    public void deleteRedundantGameBadges( int userId, int gameId, String condition )
    {
        database.delete(
            "game_badge",
            "user_id = ? AND game_id = ? AND (" + condition + ")",
            new String[] { "" + userId, "" + gameId }
        );
    }

    public void deleteRedundantGames( int userId, String gameIds )
    {
        Cursor cursor =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id AND ug.user_id = ? AND g.game_id NOT IN ("
                    + gameIds + ")",
                new String[] { "" + userId }
            );

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                deleteRedundantGameAssignments(userId, cursor.getInt(0), "assign_id != -1");
            }

            cursor.close();
        }

        database.delete(
            "user_game",
            "user_id = ? AND game_id NOT IN (" + gameIds + ")",
            new String[] { "" + userId }
        );

        // Collect the games still referenced by any user.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id ",
                new String[0]
            );

        StringBuilder remainingIds = new StringBuilder("-1");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                remainingIds.append(", ");
                remainingIds.append(cursor2.getInt(0));
            }

            cursor2.close();
        }

        String remaining = remainingIds.toString();
        database.delete("game", "game_id NOT IN (" + remaining + ")", new String[0]);
        database.delete("game_badge", "game_id NOT IN (" + remaining + ")", new String[0]);
    }

    public void deleteRedundantGroupPlaylistAssignments( int userId )
    {
        Cursor cursor = database.rawQuery("SELECT user_group_playlist_id FROM user_group_playlist", new String[0]);

        StringBuilder playlistIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                playlistIds.append(", ");
                playlistIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        database.delete(
            "user_group_playlist_assignment",
            "user_group_playlist_id NOT IN (" + playlistIds.toString() + ")",
            new String[0]
        );

        // Keep only the assignments the user still has.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT a.assign_id, a.assign_type FROM user_assignment ua, assignment a WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type",
                new String[] { "" + userId }
            );

        StringBuilder condition = new StringBuilder("(assign_id != -1 OR assign_type != '')");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                condition.append(" AND (assign_id != ");
                condition.append(cursor2.getInt(0));
                condition.append(" OR assign_type != '");
                condition.append(cursor2.getString(1));
                condition.append("')");
            }

            cursor2.close();
        }

        database.delete("user_group_playlist_assignment", condition.toString(), new String[0]);
    }

    public void deleteRedundantGroupPlaylists( int userId, String playlistIds )
    {
        database.delete(
            "user_group_playlist",
            "user_id = ? AND user_group_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
        database.delete(
            "user_group_playlist_assignment",
            "user_group_playlist_id NOT IN (" + playlistIds + ")",
            new String[0]
        );
    }

    public void deleteRedundantLanguages( int custId, String languageIds )
    {
        database.delete(
            "customer_language",
            "cust_id = ? AND cust_language_id NOT IN (" + languageIds + ")",
            new String[] { "" + custId }
        );
    }

    public void deleteRedundantMediaItems( int userId, String fileNames )
    {
        // Local recordings not yet on the server are kept while their files exist.

        Cursor cursor =
            database.rawQuery(
                "SELECT user_media_filename FROM user_media WHERE user_id = ? AND user_media_server_id = -1",
                new String[] { "" + userId }
            );

        StringBuilder localFiles = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                if ( FileUtils.fileExists(Path.RECORD_DIRECTORY + "/" + cursor.getString(0)) )
                {
                    localFiles.append(", '");
                    localFiles.append(cursor.getString(0));
                    localFiles.append("'");
                }
            }

            cursor.close();
        }

        String keptFiles = new StringBuilder().append(fileNames).append(", ").append(localFiles.toString()).toString();
        database.delete(
            "user_media",
            "user_id = ? AND user_media_filename NOT IN (" + keptFiles + ")",
            new String[] { "" + userId }
        );
    }

    public void deleteRedundantNotifications( int userId, String notifyIds )
    {
        database.delete(
            "user_notification",
            "user_id = ? AND notify_id NOT IN (" + notifyIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantNotifications();
    }

    public void deleteRedundantOpui( int userId )
    {
        try {
            startTransaction();

            // Remove OPUI entries no user refers to.

            Cursor cursor =
                database.rawQuery(
                    "SELECT o.opui_id FROM opui o LEFT JOIN user_opui uo on (o.opui_id = uo.opui_id)WHERE uo.user_id is null ",
                    new String[0]
                );

            while ( cursor != null && cursor.moveToNext() )
            {
                database.delete("opui", "opui_id = ? ", new String[] { "" + cursor.getInt(0) });
            }

            cursor.close();
        } catch ( Exception e ) {
        } finally {
            finishTransaction();
        }
    }

    public void deleteRedundantPlaylistAssignments( int userId, ArrayList<Pair<Integer, String>> assignments )
    {
        StringBuilder condition = new StringBuilder("user_id = ?");
        String[] whereArgs = new String[assignments.size() * 2 + 1];
        whereArgs[0] = "" + userId;

        if ( assignments.size() > 0 )
        {
            condition.append(" and (");
            int argIndex = 1;

            for ( Pair<Integer, String> pair : assignments )
            {
                String separator = " AND ";
                condition.append((argIndex > 1 ? " AND " : "").concat("(assign_id != ? OR assign_type != ?)"));
                StringBuilder literalCondition = new StringBuilder();

                if ( argIndex <= 1 )
                {
                    separator = "";
                }
                literalCondition.append(separator).append("(assign_id != ").append(pair.first).append(" OR assign_type != '")
                    .append(pair.second).append("')");
                int typeIndex = argIndex + 1;
                whereArgs[argIndex] = "" + pair.first;
                argIndex += 2;
                whereArgs[typeIndex] = pair.second;
            }

            condition.append(")");
        }

        database.delete("user_playlist_assignment", condition.toString(), whereArgs);

        Cursor cursor = database.rawQuery("SELECT user_playlist_id FROM user_playlist", new String[0]);

        StringBuilder playlistIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                playlistIds.append(", ");
                playlistIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        database.delete(
            "user_playlist_assignment",
            "user_id = ? and user_playlist_id NOT IN (" + playlistIds.toString() + ")",
            new String[] { "" + userId }
        );

        // Keep only the assignments the user still has.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT a.assign_id, a.assign_type FROM user_assignment ua, assignment a WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type",
                new String[] { "" + userId }
            );

        StringBuilder keptCondition = new StringBuilder("user_id = ? and ( (assign_id != -1 OR assign_type != '')");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                keptCondition.append(" AND (assign_id != ");
                keptCondition.append(cursor2.getInt(0));
                keptCondition.append(" OR assign_type != '");
                keptCondition.append(cursor2.getString(1));
                keptCondition.append("')");
            }

            cursor2.close();
        }

        StringBuilder finalCondition = keptCondition.append(")");
        database.delete("user_playlist_assignment", finalCondition.toString(), new String[] { "" + userId });
    }

    public void deleteRedundantPlaylists( int userId, String playlistIds )
    {
        database.delete(
            "user_playlist",
            "user_id = ? AND user_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
        database.delete(
            "user_playlist_assignment",
            "user_id = ? and user_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
    }

    public void deleteRedundantQuestions( String[] testIds, String[] questionIds )
    {
        int length = testIds.length;

        for ( int i = 0; i < length; i++ )
        {
            String[] whereArgs = { testIds[i] };
            String keptQuestionIds = questionIds[i];
            database.delete(
                "test_question",
                "test_id = ? AND question_id NOT IN (" + keptQuestionIds + ")",
                whereArgs
            );
            deleteRedundantQuestions();
        }
    }

    public void deleteRedundantRegistrationLanguages( String languageIds )
    {
        database.delete("registration_language", "language_id NOT IN (" + languageIds + ")", new String[0]);
    }

    public void deleteRedundantScos( String[] assignIdLists, String[] scoIds, int userId )
    {
        int length = assignIdLists.length;

        for ( int i = 0; i < length; i++ )
        {
            String assignIds = assignIdLists[i];
            String keptScoIds = scoIds[i];

            for ( String assignId : assignIds.split(",") )
            {
                if ( !assignId.equals("-1") )
                {
                    database.delete(
                        "assignment_scorm_course_sco",
                        "assign_id = ? AND sco_id NOT IN (" + keptScoIds + ") and user_id = ?",
                        new String[] { assignId, "" + userId }
                    );
                }
            }

            deleteRedundantScos();
        }
    }

    public void deleteRedundantSkillProfileAssignments( int userId, String[] skillProfileIds, String[] conditions )
    {
        clearSkillProfileAssignmentCache();

        int length = skillProfileIds.length;

        for ( int i = 0; i < length; i++ )
        {
            // Log the rows about to be removed.

            Cursor cursor =
                database.rawQuery(
                    new StringBuilder("SELECT * FROM skill_profile_assignment WHERE skill_profile_id IN (")
                        .append(skillProfileIds[i]).append(") AND (").append(conditions[i]).append(") ").toString(),
                    new String[0]
                );

            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    String[] columnNames = cursor.getColumnNames();
                    int column = 0;

                    for ( String columnName : columnNames )
                    {
                        Logger.log(
                            "DB",
                            new StringBuilder("\t\t").append(columnName).append("=").append(cursor.getString(column)).toString()
                        );
                        column++;
                    }
                }

                cursor.close();
            }

            database.delete(
                "skill_profile_assignment",
                new StringBuilder("skill_profile_id IN (").append(skillProfileIds[i]).append(") AND (")
                    .append(conditions[i]).append(") ").toString(),
                new String[0]
            );
        }
    }

    public void deleteRedundantSkillProfiles( int userId, String skillProfileIds )
    {
        database.delete(
            "user_skill_profile",
            "user_id = ? AND skill_profile_id NOT IN (" + skillProfileIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantSkillProfiles();
    }

    public void deleteRedundantTests( int userId, String testIds )
    {
        database.delete(
            "user_test",
            "user_id = ? AND test_id NOT IN (" + testIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantTests();
    }

    public void deleteRedundantUserOpui( ArrayList<Integer> opuiIds, int userId )
    {
        try {
            startTransaction();

            String[] whereArgs = new String[opuiIds.size() + 1];
            StringBuilder placeholders = new StringBuilder();
            Iterator<Integer> iterator = opuiIds.iterator();
            String separator = "";
            int argIndex = 0;

            while ( iterator.hasNext() )
            {
                int opuiId = iterator.next().intValue();
                placeholders.append(separator);
                placeholders.append("?");
                separator = ", ";
                whereArgs[argIndex] = "" + opuiId;
                argIndex++;
            }

            whereArgs[argIndex] = "" + userId;

            Cursor cursor =
                database.rawQuery(
                    "SELECT opui_id FROM user_opui WHERE opui_id NOT IN (" + placeholders.toString() + ") AND user_id = ? ",
                    whereArgs
                );

            int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);

            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    int opuiId = cursor.getInt(0);

                    // Reset the shortcut preference when its entry is removed.
                    if ( shortcutId == opuiId )
                    {
                        rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
                    }

                    database.delete("user_opui", "opui_id = ? and user_id = ?", new String[] { "" + opuiId, "" + userId });
                }

                cursor.close();
            }
        } catch ( Exception e ) {
        } finally {
            finishTransaction();
        }

        deleteRedundantOpui(userId);
    }
}
