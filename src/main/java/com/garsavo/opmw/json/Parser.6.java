package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Equivalency;
import com.garsavo.opmw.containers.EquivalencyHolder;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.GameGroups;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.HierarchyChild;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Leaderboard;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn server JSON into containers and database rows. Most wrap their writes
 * in a rec.db transaction that is finished in a finally block, and they swallow exceptions,
 * signalling failure through a null or false result.
 */
public class Parser
{
    /**
     * Image names already scheduled for thumbnail download. It is shared across calls and never
     * cleared here.
     */
    public static ArrayList<String> queuedThumbnailNames;

    /**
     * parseEquivalencies
     * 
     * Parses a JSON object containing data about the equivalencies associated with some item
     * @param json
     */
    public static boolean parseEquivalencies(ApplicationState rec, int userId, JSONObject json, EquivalencyHolder dataObject)
    {
        boolean result = true;

        try
        {
            // Existing rows for this user and item are removed before parsing. A response without
            // "equivalencies" therefore leaves none stored, and a parse error partway leaves only
            // the entries saved before it.
            rec.db.deleteUserAssignEquivalencies(userId, dataObject.getAssignmentType(), dataObject.getId());

            if (json.has("equivalencies"))
            {
                JSONArray objArray = json.getJSONArray("equivalencies");

                int len = objArray.length();

                for (int i = 0; i < len; i++)
                {
                    JSONObject equivalencyObj = objArray.getJSONObject(i);
    
                    int equivId, custId, score;
                    String equivType, title, completed;
                    boolean assigned;
                    
                    equivId = equivalencyObj.getInt("id");
                    equivType = equivalencyObj.getString("type");
                    custId = userId;
                    title = equivalencyObj.getString("name");
                    completed = equivalencyObj.getString("completed");
                    score = equivalencyObj.getInt("sco_status");
                    assigned = equivalencyObj.getBoolean("assigned");
                    
                    Equivalency equivalency = new Equivalency(dataObject.getId(), dataObject.getAssignmentType(), equivId, equivType, custId, title, completed, score, assigned);
                    rec.db.saveEquivalency(equivalency);
                    // The holder's list is created on first use and appended to, never replaced.
                    if (dataObject.getEquivalencies() == null) {
                        dataObject.setEquivalencies(new ArrayList<Equivalency>());
                    }
                    dataObject.getEquivalencies().add(equivalency);
                }
            }

        }
        catch (final JSONException je)
        {
            // Any missing or mistyped field ends parsing. Entries already saved and added to the
            // holder stay.
            result = false;
        }

        return result;
    }
    
    /**
     * parseGameActivityStream
     * 
     * Parses a JSON object containing the stream feed data for a specific game
     * @param json
     * @param gameId
     */
    public static ArrayList<StreamEntry> parseGameActivityStream(JSONObject json, int gameId, ApplicationState rec)
    {
        ArrayList<StreamEntry> stream = null;
        
        rec.db.startTransaction();

        try
        {
            // the 'more' flag has to be present in the response
            json.getBoolean("more");

            JSONArray objArray = json.getJSONArray("feed");
            
            int len = objArray.length();
            stream = new ArrayList<StreamEntry>();
            
            for (int i = 0; i < len; i++)
            {
                JSONObject entryObj = objArray.getJSONObject(i);
                
                boolean success = rec.db.saveUserActivityStream(entryObj.has("id") ? entryObj.getInt("id") : -1,
                                                       PrefsUtils.getUserId(rec), 
                                                       entryObj.has("user_id") ? entryObj.getInt("user_id") : -1, 
                                                       entryObj.getString("user"), 
                                                       entryObj.getLong("timestamp"), 
                                                       entryObj.getString("action"), 
                                                       entryObj.getString("event"), 
                                                       entryObj.getString("game"));
                
                // The last argument is the row type: 0 for a feed entry, while gap rows use 1
                // (more data) or 2 (end of stream).
                StreamEntry entry = new StreamEntry(-1, 
                                                       entryObj.has("id") ? entryObj.getInt("id") : -1,
                                                       PrefsUtils.getUserId(rec), 
                                                       entryObj.has("user_id") ? entryObj.getInt("user_id") : -1, 
                                                       entryObj.getString("user"), 
                                                       entryObj.getLong("timestamp"), 
                                                       entryObj.getString("action"), 
                                                       entryObj.getString("event"), 
                                                       entryObj.getString("game"), 
                                                       0);

                stream.add(entry);
                
                // A gap row is added only when the save of the final feed item fails. It is placed
                // one millisecond-unit later: an item at timestamp 1000 gives a gap row at 1001.
                if (!success && i==len-1)
                {
                    // The last feed item could not be saved, so a gap row is added after it
                    long timestamp = entryObj.getLong("timestamp") + 1;  // create it at timestamp + 1
                    int type;
                    
                    // Determine if the gap row is pointing to more data or just the end of the stream
                    if (rec.db.hasUserActivityEntriesBeforeOrAfter(PrefsUtils.getUserId(rec), timestamp, -1))
                        type = 1;    // more data
                    else
                        type = 2;    // end of stream
                    
                    // save a new gap row at the current timestamp
                    rec.db.saveUserActivityStreamGapRow(PrefsUtils.getUserId(rec), timestamp, type);
                    
                    // include the gap row in the return value
                    StreamEntry entry2 = new StreamEntry(-1, -1, PrefsUtils.getUserId(rec), -1, "", timestamp, "", "", "", type);
                    stream.add(entry2);
                }
            }
        }
        catch (final Exception e)
        {
            // Any failure, including from the database, returns null. A successful response with
            // an empty feed returns an empty list instead.
            stream = null;
        }
        finally
        {
            rec.db.finishTransaction();
        }
        
        return stream;
    }
    
    /**
     * parseGameBadges
     * 
     * Parses a JSON object containing data about the badges a user has earned within a specific game
     * @param json
     * @param gameId
     */
    public static void parseGameBadges(JSONObject json, int gameId, ApplicationState rec)
    {
        // The raw response is written to file before parsing, so it is stored even if parsing
        // fails.
        saveJSONtoFile(json, "game_badge_"+gameId+".json", rec);

        // The where clause starts with a condition so that every badge can be appended with " AND
        // ". With no badges or trophies, only this seed condition reaches the delete.
        StringBuilder where = new StringBuilder("badge_id != -1");
        
        rec.db.startTransaction();

        try
        {
            String[] defs = { "badges", "trophies" };
            for (String df : defs)
            {
                // Both "badges" and "trophies" must be present. A missing array throws, and the
                // stale-badge delete below is skipped.
                JSONArray objArray = json.getJSONArray(df);
    
                int len = objArray.length();
    
                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = objArray.getJSONObject(i);
                    
                    int id, size=0;
                    String title, desc="", file, date="";
                    
                    id = obj.getInt("badge_id");
                    title = obj.getString("badge_title");
                    file = obj.getString("badge_file");
                    if (obj.has("badge_file_size")) size = obj.getInt("badge_file_size");
                    if (obj.has("date")) date = obj.getString("date");
                    
                    // Kind is 0 for entries from "badges" and 1 for entries from "trophies". The
                    // description is always empty here.
                    GameBadge gameBadge = new GameBadge(id, gameId, title, desc, file, size, df.equals("badges") ? 0 : 1, date);
                    rec.db.saveGameBadge(gameId, PrefsUtils.getUserId(rec), id, title, file, size, df.equals("badges") ? 0 : 1, date);
                    Downloader.getUserBadge(rec, gameBadge, null);
                    
                    where.append(" AND ").append("badge_id != "+id);
                }
            }
            
            // The delete runs only after every entry parsed. Any exception leaves older badges in
            // place.
            rec.db.deleteRedundantGameBadges(PrefsUtils.getUserId(rec), gameId, where.toString());
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
    }
    
    /**
     * parseGameDetail
     * 
     * Parses a JSON object containing data about an individual game
     * @param json
     * @param gameId
     */
    public static void parseGameDetail(JSONObject json, int gameId, boolean flat, ApplicationState rec)
    {
        // With zero objects the clause stays empty, and an empty string is passed to the delete.
        StringBuilder where = new StringBuilder("");
        int userId = PrefsUtils.getUserId(rec);
        
        rec.db.startTransaction();

        try
        {
            // flat responses hold the objects at the top level, others inside "game"
            JSONArray objArray;
            if (flat) {
                objArray = json.getJSONArray("objects");
            } else {
                JSONObject gameObj = json.getJSONObject("game");
                objArray = gameObj.getJSONArray("objects");
            }
    
            int len = objArray.length();
            
            for (int i = 0; i < len; i++)
            {
                JSONObject obj = objArray.getJSONObject(i);
                
                int assignId, points, dataSize, accelPoints, assignStatus, userCatStatus, sortOrder=0;
                String assignType, fileType="", assignTitle, assignDesc, fileDate="", metatags = "";
                
                assignId = obj.getInt("obj_id");
                points = obj.getInt("obj_points");
                assignType = obj.getString("obj_type");
                if (obj.has("file_type")) fileType = obj.getString("file_type");
                assignTitle = obj.getString("obj_title");
                assignDesc = obj.getString("obj_desc");
                dataSize = obj.getInt("obj_user_points");
                accelPoints = obj.has("obj_user_accel") ? obj.getInt("obj_user_accel") : 0;
                assignStatus = obj.getInt("obj_status");
                userCatStatus = obj.getInt("cat_status");
                if (obj.has("metatags")) metatags = obj.getString("metatags");

                rec.db.saveUserGameAssignment(gameId, userId, assignId, assignType, assignStatus, dataSize, accelPoints, userCatStatus);
                // The sort order is always 0, and the array index i is passed as the position.
                rec.db.saveGameAssignment(gameId, assignId, assignType, fileType, assignTitle, assignDesc, points, fileDate, sortOrder, i, metatags);
                
                if (i > 0) where.append(" AND ");
                // double quotes inside the quoted value are escaped by doubling them
                where.append("(").append("assign_id" + " != "+assignId).append(" OR ").append("assign_type" + " != \""+assignType.replace("\"", "\"\"")).append("\"").append(")");
            }
            
            // Runs only after all objects parsed. An exception skips it and leaves older
            // assignments stored.
            rec.db.deleteRedundantGameAssignments(PrefsUtils.getUserId(rec), gameId, where.toString());
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
    }
    
    /**
     * parseGameGroupScores
     * 
     * Parses a JSON object containing data about groups
     * @param json
     * @param gameId
     */
    public static GameGroups parseGameGroupScores(JSONObject json, int gameId, ApplicationState rec)
    {
        GameGroups gameGroups = null;
        
        rec.db.startTransaction();

        try
        {
            // groups
            JSONArray objArray = json.getJSONArray("group_scores");
    
            int len = objArray.length();

            ArrayList<Group> groups = new ArrayList<Group>();
            
            // holds the id of the last parsed group
            int groupId = 0;
            
            for (int i = 0; i < len; i++)
            {
                JSONObject obj = objArray.getJSONObject(i);
                
                int total, size, factored;
                String name, type;
                double factor;
                
                if (obj.has("group_id")) groupId = obj.getInt("group_id");
                else groupId = -1;
                name = obj.getString("group_name");
                type = obj.getString("group_type");
                
                size = obj.getInt("group_size");
                total = obj.getInt("total_points");
                factor = obj.getDouble("factor");
                factored = obj.getInt("factored_points");
                
                Group group = new Group(groupId, name, "", "", 0, type, size, total, factor, factored);
                groups.add(group);
            }
            
            // The group id passed is that of the last entry: 0 when the list is empty, and -1 when
            // the last entry has no "group_id".
            gameGroups = new GameGroups(groupId, groups);
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
        
        // Null when any required field is missing or mistyped.
        return gameGroups;
    }
    
    /**
     * parseGameLeaders
     * 
     * Parses a JSON object containing data about the leaders in a specific game
     * @param json
     * @param gameId
     */
    public static Leaderboard parseGameLeaders(JSONObject json, int gameId, ApplicationState rec)
    {
        Leaderboard leaderboard = null;
        
        rec.db.startTransaction();

        ArrayList<User> leaders = new ArrayList<User>();

        try
        {
            // game info
            JSONObject gameObj = json.getJSONObject("game");
            
            String name, desc, startTime, endTime, thumb;
            int points, userPoints, thumbSize = 0;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            name = gameObj.getString("game_name");
            desc = gameObj.getString("game_desc");
            // A missing start time falls back to the epoch text in the same format as the end
            // time.
            startTime = gameObj.has("game_start") ? gameObj.getString("game_start") : "1970-01-01 00:00:00";
            endTime = gameObj.getString("game_end");
            points = gameObj.getInt("game_points");
            userPoints = gameObj.getInt("user_points");
            thumb = gameObj.has("thumbnail_image") ? gameObj.getString("thumbnail_image") : "";
            thumbSize = gameObj.has("thumbnail_size") ? gameObj.getInt("thumbnail_size") : 0;
            
            // Download the current user's avatar, which this response contains.
            try {
                String avatarUrl = gameObj.has("user_avatar") ? gameObj.getString("user_avatar") : "";
                int avatarSize = gameObj.has("user_avatar_size") ? gameObj.getInt("user_avatar_size") : 0;
                FileUtils.getUserGravatar(rec, -1, rec.db.getUserById(PrefsUtils.getUserId(rec)).getOplsID(), avatarUrl, avatarSize, true);
            } catch (Exception e) {
                // do nothing - fail silently
            }
            
            // isOver becomes true only when the end time parses. Otherwise expires stays 0.
            // SimpleDateFormat reads the text in the device's default time zone.
            boolean isOver = false;
            long expires = 0;
            Date dt = null;
            try {
                dt = dateFormat.parse(endTime);
                isOver = true;
            } catch (ParseException e) {
                Logger.log("Parser", e);
            }
            if (isOver) {
                expires = dt.getTime();
            }
            Game game = new Game(gameId, name, desc, "", expires, startTime, endTime, true, thumb, thumbSize, points, userPoints, 0, 0, 0, true, true, true, null);
            
            // leader info
            String[] defs = { "leaders", "peers" };
            for (String df : defs)
            {
                // Both "leaders" and "peers" are required inside "game". The list name is stored
                // on each User.
                JSONArray objArray = gameObj.getJSONArray(df);
    
                int len = objArray.length();

                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = objArray.getJSONObject(i);
                    
                    int leaderId, leaderPoints, leaderAccel, avatarSize = 0;
                    String leaderName, leaderAvatar, avatarHash = "";
                    
                    leaderId = obj.has("user_id") ? obj.getInt("user_id") : -1;
                    leaderPoints = obj.getInt("leader_points");
                    leaderAccel = obj.has("leader_accel") ? obj.getInt("leader_accel") : 0;
                    leaderName = obj.getString("leader_name");
                    leaderAvatar = obj.getString("user_avatar");
                    
                    if (obj.has("avatar_size")) avatarSize = obj.getInt("avatar_size");
                    if (obj.has("avatar_hash")) avatarHash = obj.getString("avatar_hash");
                    
                    User leader = new User(PrefsUtils.getCustId(rec), leaderId, -1, "", leaderName, df, avatarSize, avatarHash, "", "", "", 0, 0, 0);
                    leader.setAvatarSize(avatarSize);
                    leader.setGamePoints(leaderPoints);
                    leader.setGameAccelPoints(leaderAccel);
                    
                    leaders.add(leader);
                    
                    // The index restarts at 0 for "peers", so index values repeat between the two
                    // lists.
                    FileUtils.getUserGravatar(rec, i, leaderId, leaderAvatar, avatarSize, true);
                }
            }
            
            leaderboard = new Leaderboard(game, leaders);
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
        
        return leaderboard;
    }
    
    /**
     * parseGameProfile
     * 
     * Parses a JSON object containing the user's game profile data
     * @param json
     */
    public static void parseGameProfile(JSONObject json, ApplicationState rec)
    {
        // Written to file before parsing, so it is stored even if parsing fails.
        saveJSONtoFile(json, "game_profile.json", rec);

        rec.db.startTransaction();

        try
        {
            JSONObject userObj = json.getJSONObject("profile");
        
            int userId, gamePoints = 0, aggregatePoints = 0, totalPoints = 0;
            Integer avatarSize;
            String avatarUrl, avatarHash = "", userName, userTitle;
            
            userId = userObj.getInt("user_id");
            avatarUrl = userObj.getString("avatar");
            // A missing size is stored as null, while the avatar download below receives -1 for
            // the same case.
            avatarSize = userObj.has("avatar_size") ? Integer.valueOf(userObj.getInt("avatar_size")) : null;
            if (userObj.has("avatar_hash")) avatarHash = userObj.getString("avatar_hash");
            userName = userObj.getString("user_name");
            userTitle = userObj.getString("user_title");
            if (userObj.has("aggregate_points")) aggregatePoints = userObj.getInt("aggregate_points");
            if (userObj.has("user_game_points")) gamePoints = userObj.getInt("user_game_points");
            if (userObj.has("total_game_points")) totalPoints = userObj.getInt("total_game_points");
            
            rec.db.saveUser(PrefsUtils.getUserId(rec), userId, PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), userName, userTitle, avatarSize, avatarHash, null, null, null, gamePoints, totalPoints, aggregatePoints);
            
            FileUtils.getUserGravatar(rec, -1, userObj.getInt("user_id"), avatarUrl, userObj.has("avatar_size") ? userObj.getInt("avatar_size") : -1, true);
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
    }
        
    /**
     * parseGameUsers
     * 
     * Parses a JSON object containing data about the users in a specific game
     * @param json
     * @param gameId
     */
    public static ArrayList<User> parseGameUsers(JSONObject json, int gameId, ApplicationState rec)
    {
        ArrayList<User> leaders = null;
        
        rec.db.startTransaction();

        try
        {
            // game info
            JSONObject gameObj = json.getJSONObject("game");
            // The result is discarded. The call only makes a response without "game_name" fail and
            // return null.
            gameObj.getString("game_name");
            
            // user info
            leaders = new ArrayList<User>();
            
            String[] defs = { "users" };
            for (String df : defs)
            {
                JSONArray objArray = gameObj.getJSONArray(df);
    
                int len = objArray.length();
    
                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = objArray.getJSONObject(i);
                    
                    int leaderId, avatarSize = 0;
                    String leaderName;
                    
                    leaderId = obj.has("user_id") ? obj.getInt("user_id") : -1;
                    leaderName = obj.getString("user_name");
                    if (obj.has("avatar_size")) avatarSize = obj.getInt("avatar_size");
                    
                    String avatarHash = obj.has("avatar_hash") ? obj.getString("avatar_hash") : "";
                    
                    User leader = new User(PrefsUtils.getCustId(rec), leaderId, -1, "", leaderName, df, avatarSize, avatarHash, "", "", "", 0, 0, 0);
                    leader.setAvatarSize(avatarSize);
                    
                    leaders.add(leader);
                    
                    FileUtils.getUserGravatar(rec, i, leaderId, "leader_avatar", avatarSize, true);
                }
            }
        }
        catch (final Exception e)
        {
            // Null signals failure. A game with no users yields an empty list.
            leaders = null;
        }
        finally
        {
            rec.db.finishTransaction();
        }
        
        return leaders;
    }
        
    /**
     * parseGames
     * 
     * Parses a JSON object containing a list of games
     * @param json
     */
    public static boolean parseGames(JSONObject json, ApplicationState rec)
    {
        // Delegates with false as the third argument.
        return parseGames(json, rec, false);
    }

    /**
     * parseHierarchy
     * 
     * Parses a local user hierarchy
     * 
     * @return the parsed hierarchy list
     */
    public static ArrayList<Hierarchy> parseHierarchy(ApplicationState rec)
    {
        // Reads the hierarchy file at index 0.
        return parseHierarchy(FileUtils.getHierarchyFile(rec, 0), rec);
    }

    /**
     * parseHierarchyChildren
     * 
     * Recurses through all HierarchyChild items underneath the specified node
     * @param node
     */
    public static void parseHierarchyChildren(HierarchyChild node, ApplicationState rec, boolean saveNode)
    {
        // Only the top-level call saves. Recursive calls pass false, so nested nodes are not saved
        // as separate rows by this method.
        if (saveNode)
            rec.db.saveHierarchy(node.getNodeId(), PrefsUtils.getUserId(rec), rec.gson.toJson(node));

        // queuedThumbnailNames must be assigned before this runs. A name is added before its
        // download is scheduled, so the same image appearing again anywhere in the tree, or in a
        // later call, is not queued twice.
        if (node.getImage() != null && node.getImage().length() > 0 && !queuedThumbnailNames.contains(node.getImage()))
        {
            File file = getThumbnailFile(node.getImage());
            // Downloads when the file is missing or its length differs from the advertised size. A
            // null file, meaning outside the thumbnail directory, is skipped.
            if (file != null && (!file.exists()  || file.length()!=node.getImageSize())) {
                final DownloadFile df = new DownloadFile(node.getNodeId(), "hierarchythumbnail", "thumbnail", file, node.getImageSize());
                queuedThumbnailNames.add(node.getImage());
                
                rec.useTransferService(new Runnable() {
                    @Override
                    public void run() {
                        // The pool is read when the task runs, not when it is queued, and the
                        // download is dropped if it is null at that point.
                        FileTransferConnectionPool filePool = rec.filePool;
                        if (filePool != null)
                            filePool.addDownload(df, false);
                    }
                });
            }
        }
        
        if (node.hasChildren())
        {
            ArrayList<HierarchyChild> children = node.getChildren();
        
            for (HierarchyChild subNode : children)
            {
                // The recursive call below checks this sub-node's image again at its first test,
                // and the queued-name list stops a second download there.
                if (subNode.getImage() != null && subNode.getImage().length() > 0 && !queuedThumbnailNames.contains(subNode.getImage()))
                {
                    File file = getThumbnailFile(subNode.getImage());
                    if (file != null && (!file.exists()  || file.length()!=subNode.getImageSize())) {
                        final DownloadFile df = new DownloadFile(subNode.getNodeId(), "hierarchythumbnail", "thumbnail", file, subNode.getImageSize());
                        queuedThumbnailNames.add(subNode.getImage());

                        rec.useTransferService(new Runnable() {
                            @Override
                            public void run() {
                                rec.filePool.addDownload(df, false);
                            }
                        });
                    }
                }

                if (subNode.hasChildren())
                    parseHierarchyChildren(subNode, rec, false);
            }
        }
    }

    /**
     * Resolves the name inside Path.THUMBNAIL_DIRECTORY and returns null when the canonical result
     * falls outside it. For example, a name of "../x" resolves to the parent directory and is
     * rejected. The base gets a trailing separator so a sibling directory whose name merely starts
     * with the same text does not pass the prefix test.
     */
    private static File getThumbnailFile(String name)
    {
        File file = new File(Path.THUMBNAIL_DIRECTORY+"/"+name);
        try
        {
            String base = new File(Path.THUMBNAIL_DIRECTORY+"/").getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) return null;
        }
        catch (IOException e)
        {
            // Returning null when canonicalization fails makes callers skip that thumbnail instead
            // of downloading it.
            return null;
        }
        return file;
    }

    /**
     * parseLanguage
     * 
     * Parses localizable text into a Language object
     * @param langObject
     * @return
     */
    public static Language parseLanguage(JSONObject langObject)
    {
        int id = -1, version = 0;
        String code = "", name = "";
        JSONObject words = new JSONObject();

        try
        {
            id = langObject.getInt("langid");
            code = langObject.getString("code");
            name = langObject.getString("name");
            version = langObject.getInt("version");
            
            JSONArray phrases = langObject.getJSONArray("phrases");
            
            int len = phrases.length();
            // With no phrases, newArray stays null. org.json's put with a null value leaves
            // "phrases" out, so the words serialize as {}.
            JSONArray newArray = null;
            if (len > 0) {
                newArray = new JSONArray();
            }

            for (int i = 0; i < len; i++)
            {
                JSONObject obj = phrases.getJSONObject(i);
                
                String key = "", text = "";
                
                // The short keys "k" and "v" take precedence over the long forms. An entry with
                // none of them is still added, with empty key and text.
                if (obj.has("k")) key = obj.getString("k");
                else if (obj.has("key")) key = obj.getString("key");

                if (obj.has("v")) text = obj.getString("v");
                else if (obj.has("text")) text = obj.getString("text");
                else if (obj.has("phrase")) text = obj.getString("phrase");

                JSONObject newObj = new JSONObject();
                newObj.put("key", key);
                newObj.put("text", text);
                
                newArray.put(newObj);
            }
            
            words.put("phrases", newArray);
        }
        catch (final Exception e)
        {

        }

        // A Language is always returned, never null. If parsing fails, the fields read so far keep
        // their values, the rest keep the defaults above, and the words stay {} because "phrases"
        // is put only after the loop completes.
        return new Language(id, code, name, version, words.toString());
    }

}
