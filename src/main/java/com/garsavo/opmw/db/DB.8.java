package com.garsavo.opmw.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameAssignment;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.containers.Playlist;
import com.garsavo.opmw.containers.RecordedMediaItem;
import com.garsavo.opmw.containers.Shortcuts;
import com.garsavo.opmw.containers.UploadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Query layer over the public database field, which must be set and open before any call. Rows are
 * mapped to containers by column index, so each mapping must follow its SELECT list.
 */
public class DB  {

    public SQLiteDatabase database;

    /**
     * Any exception, including a missing table, yields an empty list rather than partial results.
     */
    public ArrayList<String> getUserEPubPageHighlights(int userId, int assignId, int pageId){
        ArrayList<String> highlights = new ArrayList<String>();

        Cursor c = null;

        try {
            c = this.database.rawQuery("SELECT highlight_text FROM user_epub_highlight " +
                    "WHERE user_id = ? AND assign_id = ? AND epub_page_id = ? ", new String[]{userId + "", assignId + "", pageId + ""});

            if (c != null) {
                while (c.moveToNext()) {
                    highlights.add(c.getString(0));
                }
                c.close();
            }
        }
        catch (Exception ex){
            return new ArrayList<String>();
        }

        return highlights;
    }

    public ArrayList<String> getUserEPubStringBookmarks(int userId, int assignId){
        // Unlike the highlight lookup, exceptions from the query propagate to the caller.
        Cursor c = this.database.rawQuery("SELECT user_epub_bookmark" +
                " FROM user_epub_bookmark" +
                " WHERE user_id = ?" +
                " AND assign_id = ?" , new String[] { Integer.toString(userId), Integer.toString(assignId) });

        ArrayList<String> bookmarks = new ArrayList<String>();

        if (c != null) {
            while (c.moveToNext()) {
                String bookmark = c.getString(0);
                bookmarks.add(bookmark);
            }

            c.close();
        }

        return bookmarks;
    }

    public Game getUserGame(int userId, int gameId) {
        // Never returns null. When the user has no such game, a placeholder Game with id 0 and
        // empty fields comes back.
        ArrayList<Game> games = getUserGames(userId, gameId, true);

        Game retGame;
        if (games.size() > 0)
            retGame = games.get(0);
        else
            retGame = new Game(0, "", "", "", 0L,
                    "", "", false, "", 0,
                    0, 0, 0, 0, 0, false, false,false, null);

        return retGame;
    }

    public ArrayList<GameAssignment> getUserGameAssignments(int userId, int gameId) {
        Cursor c = this.database.rawQuery("SELECT " +
                "ga.assign_id, " +
                "ga.assign_type, " +
                "ga.assign_file_type, " +
                "ga.assign_title, " +
                "ga.assign_description, " +
                "ga.assign_points, " +
                "ga.assign_image_size, " +
                "uga.user_assign_status, " +
                "uga.user_assign_points, " +
                "uga.user_assign_catalog_status, " +
                "ga.assign_metatags, " +
                "uga.user_accel_points, " +
                "ga.assign_image " +
                "FROM user_game_assignment uga, game_assignment ga " +
                "WHERE " +
                "ga.game_id = ? AND " +
                "uga.user_id = ? AND " +
                "uga.game_id = ga.game_id AND " +
                "uga.assign_id = ga.assign_id AND " +
                "uga.assign_type = ga.assign_type " +
                "ORDER BY ga.sequence_id ASC", new String[] { Integer.toString(gameId), Integer.toString(userId) }
              );

        ArrayList<GameAssignment> userGameAssignments = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            int assignId = c.getInt(0);
            String assignType = c.getString(1);

            // Arguments read columns out of SELECT order: 7 is user_assign_status, 12 is
            // assign_image, 5 is assign_points. Adding or reordering a selected column shifts
            // every index after it.
            GameAssignment ug_assignment = new GameAssignment(
                    userId,
                    assignId,
                    c.getString(3),
                    c.getString(4),
                    c.getInt(7),
                    true,
                    assignType,
                    c.getString(2),
                    c.getString(12),
                    c.getInt(6),
                    c.getInt(9),
                    c.getInt(8),
                    c.getInt(11),
                    c.getString(10),
                    c.getInt(5),
                    false,
                    0.0,
                    0.0,
                    0,
                    0,
                    false,
                    ""
            );

            // assignType is never null here, because the join requires uga.assign_type =
            // ga.assign_type, and NULL never compares equal in SQL. Skill profiles run one nested
            // query per row while this cursor is still open.
            if (assignType.equals("skillprofile")) {
                ug_assignment.setAssignments(getUserSkillProfileAssignments(userId, assignId));
            }

            userGameAssignments.add(ug_assignment);
        }

        if (c != null) c.close();

        return userGameAssignments;
    }

    public ArrayList<GameBadge> getUserGameBadges(int userId, int gameId, int badgeType) {
        Cursor c = this.database.rawQuery("SELECT " +
                "badge_id, " +
                "badge_title, " +
                "badge_description, " +
                "badge_file, " +
                "badge_image_size, " +
                "badge_type, " +
                "date " +
                "FROM game_badge " +
                "WHERE user_id = ? " +
                "AND badge_type = ? " + (gameId != -1 ? "AND game_id = ?" :"") ,
                (gameId != -1) ? new String[]{ Integer.toString(userId), Integer.toString(badgeType), Integer.toString(gameId) }:new String[]{ Integer.toString(userId), Integer.toString(badgeType) }
        );

        ArrayList<GameBadge> gameBadges = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            // Each badge gets the gameId argument, not its stored game_id. With gameId -1, every
            // badge carries -1.
            gameBadges.add(new GameBadge(
                    c.getInt(0),
                    gameId,
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getInt(4),
                    c.getInt(5),
                    c.getString(6)
            ));
        }

        if (c != null)
            c.close();

        return gameBadges;
    }

    /**
     * Counts games joined to the user. Without activeOnly, ended games count too.
     */
    public int getUserGameCount(int userId, boolean activeOnly) {
        Cursor c = this.database.rawQuery("SELECT count(*) FROM user_game ug, game g " +
                "WHERE ug.game_id = g.game_id " +
                "AND ug.user_id = ? " +
                (activeOnly ? "AND (g.game_end > date('now') OR g.game_end = '1970-01-01 00:00:00') " : ""),
                new String[]{ Integer.toString(userId) });

        int userGameCount = 0;
        // count(*) always yields exactly one row, so moveToFirst succeeds whenever the query
        // itself does.
        if (c.moveToFirst()) {
            userGameCount = c.getInt(0);
        }
        c.close();

        return userGameCount;
    }

    public ArrayList<Game> getUserGames(int userId) {
        return getUserGames(userId, null, true);
    }

    public ArrayList<Game> getUserGamesShell(int userId) {
        return getUserGames(userId, null, false);
    }

    /**
     * Returns null when no playlist row exists; the assignment query runs only after a match.
     */
    public Playlist getUserGroupPlaylist(int playlistId) {
        Cursor c = this.database.rawQuery("SELECT user_group_playlist_name" +
                " FROM user_group_playlist" +
                " WHERE user_group_playlist_id = ? LIMIT 1" ,
                new String[]{ Integer.toString(playlistId) }
        );

        String playlist_name = "";
        Playlist userGroupPlaylist = null;
        boolean success = false;

        if (c != null) {
            if (c.moveToFirst()) {
                playlist_name = c.getString(0);

                success = true;
            }

            c.close();
        }

        if (success) {
            c = this.database.rawQuery("SELECT assign_id, assign_type" +
                    " FROM user_group_playlist_assignment" +
                    " WHERE user_group_playlist_id = ?",
                    new String[]{Integer.toString(playlistId)}
            );


            // Index i of assignIds matches index i of assignTypes. With no ORDER BY, the order is
            // whatever SQLite returns, unlike the sequence_id order in
            // getUserGroupPlaylistAssignments.
            ArrayList<Integer> assignIds = new ArrayList<Integer>();
            ArrayList<String> assignTypes = new ArrayList<String>();

            if (c != null) {
                while (c.moveToNext()) {
                    assignIds.add(c.getInt(0));
                    assignTypes.add(c.getString(1));
                }

                c.close();
            }

            userGroupPlaylist = new Playlist(
                    playlistId,
                    playlist_name,
                    false,
                    assignIds,
                    assignTypes
            );
        }

        return userGroupPlaylist;
    }

    public ArrayList<Assignment> getUserGroupPlaylistAssignments(int userId, int playlistId) {
        ArrayList<Assignment> playlist_assignments = new ArrayList<Assignment>();

        Cursor c = this.database.rawQuery("SELECT assign_id, assign_type" +
                        " FROM user_group_playlist_assignment" +
                        " WHERE user_group_playlist_id = ? " +
                        "ORDER BY sequence_id ASC" ,
                new String[]{Integer.toString(playlistId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int assignId = c.getInt(0);
                String assignType = c.getString(1);
                
                // Each entry is resolved separately. Entries that resolve to null are dropped, so
                // the result can be shorter than the stored rows, and it keeps sequence_id order.
                Assignment assignment = getUserAssignment(userId, assignId, assignType);
                if (assignment != null)
                    playlist_assignments.add(assignment);
            }

            c.close();
        }

        return playlist_assignments;
    }

    public ArrayList<Playlist> getUserGroupPlaylists(int userId) {
        ArrayList<Playlist> userGroupPlaylists = new ArrayList<Playlist>();

        Cursor c = this.database.rawQuery("SELECT user_group_playlist_id" +
                        " FROM user_group_playlist" +
                        " WHERE user_id = ? ORDER BY user_group_playlist_sequence" ,
                new String[]{Integer.toString(userId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int playlist_id = c.getInt(0);
                // A null playlist is skipped, so only playlists whose name row is found are
                // returned.
                Playlist userGroupPlaylist = getUserGroupPlaylist(playlist_id);
                if (userGroupPlaylist != null)
                    userGroupPlaylists.add(userGroupPlaylist);
            }

            c.close();
        }

        return userGroupPlaylists;
    }

    /**
     * Returns -1 when no user matches or the query throws.
     */
    public int getUserId(int cust_id, String username) {
        Cursor c = null;
        int userId = -1;

        try {
            c = this.database.rawQuery("SELECT user_id FROM user"
                            + " WHERE user_login = ? AND cust_id = ? LIMIT 1",
                    new String[]{username + "", cust_id + ""});


            if (c != null && c.moveToFirst()) {
                userId = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }
            // Clearing c after closing keeps the catch block from closing it a second time.
            c = null;
        } catch (Exception ex) {
            if (c != null)
                c.close();
        }

        return userId;
    }

    /**
     * Same contract as getUserId, matched on the token instead of the login: -1 when absent or on
     * error.
     */
    public int getUserIdByToken(int cust_id, String token) {
        Cursor c = null;
        int userId = -1;

        try {
            c = this.database.rawQuery("SELECT user_id FROM user"
                            + " WHERE user_token = ? AND cust_id = ? LIMIT 1",
                    new String[]{token + "", cust_id + ""});


            if (c != null && c.moveToFirst()) {
                userId = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }
            c = null;
        } catch (Exception ex) {
            if (c != null)
                c.close();
        }

        return userId;
    }

    public List<OPLocation> getUserLocations(int userId) {
        List<OPLocation> locationList = new ArrayList<>();

        Cursor c = this.database.rawQuery("SELECT " +
                        "ou_id, " +
                        "name, " +
                        "lat, " +
                        "long, " +
                        "radius " +
                        "FROM location" +
                        " WHERE user_id = ? ",
                new String[] { Integer.toString(userId) });

        if(c != null) {
            try {
                while (c.moveToNext()) {

                    int id = c.getInt(0);
                    String name = c.getString(1);
                    // Latitude and longitude are kept as the strings stored, not parsed to
                    // numbers.
                    String latitude = c.getString(2);
                    String longitutde = c.getString(3);
                    int radius = c.getInt(4);

                    OPLocation location = new OPLocation(
                            id,
                            name,
                            latitude,
                            longitutde,
                            radius
                    );

                    locationList.add(location);
                }
            } finally {
                // The cursor is closed even if building a location throws. The exception still
                // propagates.
                c.close();
            }
        }

        return locationList;
    }


    /**
     * Matches on the stored file name; null is returned when no row exists for this user.
     */
    public RecordedMediaItem getUserMedia(int userId, String mediaName) {
        Cursor c = this.database.rawQuery("SELECT " +
                        "* " +
                        "FROM user_media" +
                        " WHERE user_id = ? " +
                        "AND user_media_filename = ? " +
                        "LIMIT 1",
                new String[] {Integer.toString(userId), mediaName });

        RecordedMediaItem media = null;
        boolean success = false;
        String title = "";
        String path = "";
        String type = "";
        String description = "";
        String linkedType = "";
        int isLocal = 0;
        int size = 0;
        int duration = -1;

        if (c != null) {
            if (c.moveToFirst()) {
                // SELECT * makes these indexes depend on the physical column order of user_media.
                // Columns 0 and 1 are skipped. The defaults above never reach a caller, because no
                // row means a null result.
                title = c.getString(2);
                path = c.getString(3);
                isLocal = c.getInt(4);
                size = c.getInt(5);
                type = c.getString(6);
                description = c.getString(7);
                duration = c.getInt(8);
                linkedType = c.getString(9);
                success = true;
            }

            c.close();
        }

        if (success) {
            media = new RecordedMediaItem(
                    mediaName,
                    title,
                    path,
                    isLocal == 1,
                    size,
                    description,
                    type,
                    duration,
                    linkedType
            );
        }

        return media;
    }

    /**
     * Returns null unless the notification is both stored and linked to this user.
     */
    public Notification getUserNotification(int userId, int notificationId) {
        Cursor c = this.database.rawQuery("SELECT " +
                        "n.*, " +
                        "un.user_notify_is_viewed " +
                        "FROM user_notification un, " +
                        "notification n " +
                        "WHERE un.user_id = ? " +
                        "AND un.notify_id = n.notify_id " +
                        "AND n.notify_id = ? LIMIT 1",
                new String[] { Integer.toString(userId), Integer.toString(notificationId) }
        );

        Notification notification = null;
        if (c != null) {
            // The index math assumes notification has exactly four columns from n.*. isViewed sits
            // at index 4 only while that holds, and a new column would shift it.
            if (c.moveToNext()) {
                // c.getInt(0) == notification ID
                String title = c.getString(1);
                String message = c.getString(2);
                String date = c.getString(3);
                boolean isViewed = c.getInt(4) == 1;

                notification = new Notification(
                        notificationId,
                        title,
                        message,
                        date,
                        isViewed
                );
            }

            c.close();
        }

        return notification;
    }

    public ArrayList<Activity> getUserOptionalActivities(int userId) {
        // Get Optional (i.e. non-required) activities
        return getUserActivities(userId, -1, false, true, null);
    }

    public ArrayList<Assignment> getUserOptionalAssignments(int userId) {
        return getUserAssignments(userId, null, false, true, false);
    }

    public ArrayList<UploadFile> getUserPendingUploads(int userId, ApplicationState appState) {
        Cursor c = this.database.rawQuery("SELECT " +
                "id, " +
                "user_id, " +
                "type, " +
                "meta, " +
                "contenttype, " +
                "contentid, " +
                "file_path, " +
                "upload_time, " +
                "upload_failures, " +
                "name, " +
                "title, " +
                "description" +
                " FROM user_pending_upload" +
                " WHERE user_id = ? ",
                new String[]{ Integer.toString(userId) });

        ArrayList<UploadFile> userUploads = new ArrayList<>();

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String contentType = c.getString(4);
                    int contentId = c.getInt(5);
                    String filepath = c.getString(6);

                    File fp;
                    // Only paths starting with "content" count as content URIs; any other path is
                    // read as a plain file. Its size comes from the file on disk at read time, and
                    // File.length() gives 0 if the file is gone. A null file_path throws here,
                    // which ends the scan just as a content entry does. The list keeps only the
                    // rows read before that point.
                    if (!filepath.startsWith("content")) {
                        fp = new File(filepath);
                        long size = fp.length();

                        UploadFile pendingFile = new UploadFile(

                                false,

                                fp,
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                size,
                                false,

                                contentType,
                                contentId
                        );
                        pendingFile.setTag(c.getString(3));
                        pendingFile.setType(c.getInt(2));
                        pendingFile.setFailureCount(c.getInt(8));

                        userUploads.add(pendingFile);
                    } else {
                        Uri fileUri = Uri.parse(filepath);
                        appState.context.getContentResolver().openInputStream(fileUri);
                        c.getString(9);
                        c.getString(10);
                        c.getString(11);
                        // A content URI entry ends the scan: the exception is swallowed below.
                        throw new NullPointerException();
                    }
                }
            }

            catch (Exception ex) {
            }

            finally {
                // The cursor is closed on every path, including the swallowed exception that ends
                // the scan early.
                c.close();
            }
        }

        return userUploads;
    }

    /**
     * The playlist row is looked up by id alone. userId filters only the assignment rows, so
     * another user's playlist id still returns its name with an empty assignment list.
     */
    public Playlist getUserPlaylist(int userId, int playlistId) {
        Cursor c = this.database.rawQuery("SELECT user_playlist_name, user_playlist_is_sync" +
                " FROM user_playlist" +
                " WHERE user_playlist_id = ? LIMIT 1" ,
                new String[]{ Integer.toString(playlistId) }
        );

        String playlist_name = "";
        boolean playlist_is_sync = false;
        Playlist userPlaylist = null;
        boolean success = false;

        if (c != null) {
            if (c.moveToFirst()) {
                playlist_name = c.getString(0);
                playlist_is_sync = c.getInt(1) == 1;

                success = true;
            }

            c.close();
        }

        if (success) {
            c = this.database.rawQuery("SELECT assign_id, assign_type" +
                            " FROM user_playlist_assignment" +
                            " WHERE user_id = ? and " +
                            "user_playlist_id = ?",
                    new String[]{Integer.toString(userId), Integer.toString(playlistId)}
            );

            // Parallel lists kept index-aligned. No ORDER BY, unlike getUserPlaylistAssignments.
            ArrayList<Integer> assignIds = new ArrayList<Integer>();
            ArrayList<String> assignTypes = new ArrayList<String>();

            if (c != null) {
                while (c.moveToNext()) {
                    assignIds.add(c.getInt(0));
                    assignTypes.add(c.getString(1));
                }

                c.close();
            }

            userPlaylist = new Playlist(
                    playlistId,
                    playlist_name,
                    playlist_is_sync,
                    assignIds,
                    assignTypes
            );
        }

        return userPlaylist;
    }
    public ArrayList<Assignment> getUserPlaylistAssignments(int userId, int playlistId) {
        ArrayList<Assignment> playlistAssignments = new ArrayList<Assignment>();

        Cursor c = this.database.rawQuery("SELECT assign_id, assign_type" +
                        " FROM user_playlist_assignment" +
                        " WHERE user_id = ? and " +
                        "user_playlist_id = ? " +
                        "ORDER BY sequence_id ASC" ,
                new String[]{Integer.toString(userId), Integer.toString(playlistId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int assignId = c.getInt(0);
                String assignType = c.getString(1);

                Assignment assignment = getUserAssignment(userId, assignId, assignType);
                if (assignment != null)
                    playlistAssignments.add(assignment);
            }

            c.close();
        }

        return playlistAssignments;
    }


    public ArrayList<Playlist> getUserPlaylists(int userId) {
        ArrayList<Playlist> userPlaylists = new ArrayList<Playlist>();

        // Only non-sync playlists are listed, though getUserPlaylist itself accepts sync ones.
        Cursor c = this.database.rawQuery("SELECT user_playlist_id" +
                " FROM user_playlist" +
                " WHERE user_id = ? AND user_playlist_is_sync = 0 ORDER BY user_playlist_sequence" ,
                new String[]{Integer.toString(userId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int playlist_id = c.getInt(0);
                Playlist userPlaylist = getUserPlaylist(userId, playlist_id);

                if (userPlaylist!=null)
                userPlaylists.add(userPlaylist);
            }
            c.close();
        }

        return userPlaylists;
    }
    public ArrayList<Activity> getUserRequiredActivities(int userId) {
        // Get Required (i.e. non-optional) activities
        return getUserActivities(userId, -1, true, false, null);
    }
    public ArrayList<Assignment> getUserRequiredAssignments(int userId) {
        return getUserAssignments(userId, null, true, false, false);
    }
    public Shortcuts getUserShortuts(int userId) {
        Cursor c = this.database.rawQuery("SELECT o.opui_id, " +
                        "opui_name, " +
                        "opui_description, " +
                        "opui_filename, " +
                        "opui_filesize, " +
                        "opui_filehash, " +
                        "opui_thumbnailsize, " +
                        "opui_thumbnail, " +
                        "opui_shortcut_id, " +
                        "opui_downloaded_filesize, " + // 9
                        "opui_downloaded_hash, " + // 10
                        "opui_test_player " + // 11
                        "FROM opui o join user_opui uo on (o.opui_id = uo.opui_id) " +
                        "WHERE user_id = ? " +
                        "ORDER BY uo.user_opui_sequence ASC",
                new String[] { Integer.toString(userId) }
        );

        ArrayList<Shortcut> shortcuts = new ArrayList<>();

        if (c != null) {

            while (c.moveToNext()) {

                // The constructor takes the shortcut id (column 8) second, ahead of name and
                // description. Columns 9 to 11 are read last.
                Shortcut shortcut = new Shortcut(
                        c.getInt(0),
                        c.getInt(8),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getString(7),
                        c.getInt(9),
                        c.getString(10),
                        c.getString(11)
                );

                shortcuts.add(shortcut);
            }

            c.close();
        }

        // Always returns a Shortcuts object; it wraps an empty list when the user has none.
        return new Shortcuts(shortcuts);
    }}
