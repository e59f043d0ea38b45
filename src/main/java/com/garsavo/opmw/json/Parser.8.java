package com.garsavo.opmw.json;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Pair;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;

import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class Parser {

  /**
   * Parses playlists and assignments in playlists.
   */
  public static void parsePlaylists(JSONArray jsonArray, ApplicationState state) {
    // The raw JSON is written before any parsing, so the file is updated even when parsing later
    // throws.
    saveJSONtoFile(jsonArray, "playlists.json", state);
    // Seeding with "-1" keeps the id list non-empty even with no playlists. Ids 12 and 40 give
    // "-1, 12, 40". Individual playlists never add their id here.
    StringBuilder playlistIds = new StringBuilder("-1");
    // Holds an (id, type) pair for every assignment of non-group playlists. That includes
    // individual ones, whose rows end up under the sync playlist. Group assignments are left out
    // and cleaned up separately by user id alone.
    ArrayList playlistAssignmentPairs = new ArrayList<>();
    StringBuilder groupPlaylistIds = new StringBuilder("-1");

    // Everything from the delete below to the cleanup runs in one transaction. finishTransaction
    // always runs in the finally block, even after an exception stops the loop partway.
    state.db.startTransaction();

    // delete all existing data from playlists & playlist assignments tables since we need to insert all playlists & assignments as they are
    state.db.deleteAllExistingPlaylists(PrefsUtils.getUserId(state));

    /* For playlists with type='individual', we keep the assignments of that
     * playlist and do NOT save the individual playlist to the SQLite database.
     * At the end of the loop, if a sync playlist exists and the individual
     * playlist contains 1 or more assignments, they are saved to the SQLite
     * database as part of the sync playlist.
     *
     * Playlists of all other types and their assignments are saved directly.
     */

    try {
      // -1 means no sync playlist was seen, and the later check needs an id above 0. If several
      // playlists have type "sync", the last one wins.
      int syncPlaylistId = -1;
      boolean isPlaylistSync, isPlaylistIndividual, isPlaylistGroup;
      int playlistId;

      // Only the last individual playlist's assignments reach the sync step, because these arrays
      // are replaced for every individual playlist. They stay null when there is none, which the
      // check before the sync step relies on.
      int[] assignmentIds = null;
      String[] assignmentTypes = null;

      JSONObject jsonPlaylist;
      String playlistName, playlistType;
      JSONArray jsonAssignments;
      JSONObject jsonAssignment;
      String assignmentType;
      int assignmentId;

      // Parse and store the playlist data.
      int jsonArrayLength = jsonArray.length();
      for (int i = 0; i < jsonArrayLength; i++) {

        // Get the JSON object for the playlist.
        jsonPlaylist = jsonArray.getJSONObject(i);

        // Split up the playlist data.
        playlistId = jsonPlaylist.getInt("id");
        playlistName = jsonPlaylist.getString("name");
        playlistType = jsonPlaylist.getString("type");
        isPlaylistSync = playlistType.equals("sync");
        if (isPlaylistSync) {
          syncPlaylistId = playlistId;
        }
        isPlaylistIndividual = playlistType.equals("individual");
        isPlaylistGroup = playlistType.equals("group");

        // Save information about the playlist. Don't save the individual playlists.
        if (!isPlaylistIndividual) {
          if (isPlaylistGroup) {
            groupPlaylistIds.append(", ");
            groupPlaylistIds.append(playlistId);
            // The position passed is the index in the whole JSON array, so skipped individual
            // playlists leave gaps. For example, a group playlist after one individual playlist
            // gets position 1.
            state.db.saveUserGroupPlaylist(PrefsUtils.getUserId(state), playlistId, playlistName, i);
          }
          else {
            playlistIds.append(", ");
            playlistIds.append(playlistId);
            state.db.saveUserPlaylist(PrefsUtils.getUserId(state), playlistId, playlistName, isPlaylistSync, i);
          }
        }

        // Get the JSON array for the assignments in the playlist.
        jsonAssignments = jsonPlaylist.getJSONArray("items");

        // Parse and store the assignments for this playlist.
        int jsonAssignmentsLength = jsonAssignments.length();

        // Store all of the assignments for the individual playlist. Add them to the sync
        // playlist later if it exists.  As for the group playlists, nothing will happen here.
        if (isPlaylistIndividual) {
          assignmentIds = new int[jsonAssignmentsLength];
          assignmentTypes = new String[jsonAssignmentsLength];
        }

        for (int j = 0; j < jsonAssignmentsLength; j++) {
          jsonAssignment = jsonAssignments.getJSONObject(j);
          assignmentType = jsonAssignment.getString("type");
          assignmentId = jsonAssignment.getInt("id");
          if (!isPlaylistGroup) {
            playlistAssignmentPairs.add(Pair.of(Integer.valueOf(assignmentId), assignmentType));
          }

          if (isPlaylistIndividual) {
            assignmentIds[j] = assignmentId;
            assignmentTypes[j] = assignmentType;
          }
          else {
            // Every branch stores the very type string it matched, so any type string reaches the
            // database exactly as sent.
            if (assignmentType.equals("nugget")) {
              if (isPlaylistGroup) {
                state.db.saveUserGroupPlaylistAssignment(playlistId, assignmentId, j, "nugget");
              }
              else {
                state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), playlistId, assignmentId, j, "nugget");
              }
            }
            else if (assignmentType.equals("course")) {
              if (isPlaylistGroup) {
                state.db.saveUserGroupPlaylistAssignment(playlistId, assignmentId, j, "course");
              }
              else {
                state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), playlistId, assignmentId, j, "course");
              }
            }
            else if (assignmentType.equals("scorm")) {
              if (isPlaylistGroup) {
                state.db.saveUserGroupPlaylistAssignment(playlistId, assignmentId, j, "scorm");
              }
              else {
                state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), playlistId, assignmentId, j, "scorm");
              }
            }
            else if (assignmentType.equals("testset")) {
              if (isPlaylistGroup) {
                state.db.saveUserGroupPlaylistAssignment(playlistId, assignmentId, j, "testset");
              }
              else {
                state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), playlistId, assignmentId, j, "testset");
              }
            }
            else {
              if (isPlaylistGroup) {
                state.db.saveUserGroupPlaylistAssignment(playlistId, assignmentId, j, assignmentType);
              }
              else {
                state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), playlistId, assignmentId, j, assignmentType);
              }
            }
          }
        }
      }

      // Store all assignments in the individual playlist in the sync playlist if it exists.
      if (syncPlaylistId > 0 && assignmentIds != null && assignmentIds.length > 0) {
        // Save all of the assignments in the sync playlist to SQLite.
        jsonArrayLength = assignmentIds.length;
        // This reuses the outer length variable. Only nugget, course, scorm and testset entries
        // are copied into the sync playlist. Other types are skipped here, though the direct path
        // saves any type. Positions keep the index i, so skipped types leave gaps.
        for (int i = 0; i < jsonArrayLength; i++) {
          assignmentId = assignmentIds[i];
          assignmentType = assignmentTypes[i];
          if (assignmentType.equals("nugget")) {
            state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), syncPlaylistId, assignmentId, i, "nugget");
          }
          else if (assignmentType.equals("course")) {
            state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), syncPlaylistId, assignmentId, i, "course");
          }
          else if (assignmentType.equals("scorm")) {
            state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), syncPlaylistId, assignmentId, i, "scorm");
          }
          else if (assignmentType.equals("testset")) {
            state.db.saveUserPlaylistAssignment(PrefsUtils.getUserId(state), syncPlaylistId, assignmentId, i, "testset");
          }
        }
      }

      // Delete all playlist that doesn't exist in the new list but exist in the database
      state.db.deleteRedundantPlaylists(PrefsUtils.getUserId(state), playlistIds.toString());
      state.db.deleteRedundantGroupPlaylists(PrefsUtils.getUserId(state), groupPlaylistIds.toString());

      // Delete all redundant playlist assignments
      state.db.deleteRedundantPlaylistAssignments(PrefsUtils.getUserId(state), playlistAssignmentPairs);
      state.db.deleteRedundantGroupPlaylistAssignments(PrefsUtils.getUserId(state));
    }
    catch (Exception e) {
    }
    finally {
      state.db.finishTransaction();
    }
  }

  /**
   * userId only tags the Assignment objects used for the delete. The delete itself uses the id
   * from preferences.
   */
  public static void parsePrerequisites(int userId, JSONObject jsonObject, int assignmentId, String assignmentType, ApplicationState state) {
    // A null object or a missing "prerequisites" key returns before any transaction. Existing
    // prerequisite rows are then left as they are. An empty array still runs the redundancy delete
    // with an empty list.
    if (jsonObject == null || !jsonObject.has("prerequisites")) {
      return;
    }

    // Create a temporary list to hold all the prerequisites (will be used to later delete all the redundant)
    ArrayList<Assignment> prereqAssignments = new ArrayList<>();

    state.db.startTransaction();
    try {
      // Parse and store the prerequisite data.
      JSONArray jsonPrerequisites = jsonObject.getJSONArray("prerequisites");
      int jsonPrerequisitesLength = jsonPrerequisites.length();

      JSONObject jsonPrerequisite;
      int pId;
      String pName, pType;

      // Iterate through the prerequisites and save the data to the database.
      for (int i = 0; i < jsonPrerequisitesLength; i++) {
        jsonPrerequisite = jsonPrerequisites.getJSONObject(i);

        pId = jsonPrerequisite.getInt("item_id");
        pType = jsonPrerequisite.getString("item_type");
        pName = jsonPrerequisite.getString("item_name");

        // Save the assignment prerequisites to the table.
        state.db.saveAssignmentPrerequisites(assignmentId, assignmentType, pId, pType, pName, false);

        // Store information about the prerequisite for deletion.
        prereqAssignments.add(new Assignment(userId, pId, pType, pName, true, false));
      }

      // Delete all assignment prerequisites that doesn't exist in the new list but exist in the database
      state.db.deleteRedundantAssignmentPrerequisites(PrefsUtils.getUserId(state), assignmentId, assignmentType, prereqAssignments);
    }
    catch (Exception e) {
    }
    finally {
      state.db.finishTransaction();
    }
  }

  public static void parseRegistrationLanguages(JSONObject jsonObject, ApplicationState state) {
    ArrayList<String> registrationLanguageCodeList = new ArrayList<>();
    String deviceLangCode = Locale.getDefault().getLanguage();

    // The "-1" seed keeps the id list non-empty. Ids 3 and 7 give "-1, 3, 7".
    StringBuilder langIds = new StringBuilder("-1");

    state.db.startTransaction();
    try {
      // Create JSONArray of registration language objects.
      JSONArray jsonArray = jsonObject.getJSONArray("registration");
      int jsonArrayLength = jsonArray.length();

      int langId;
      String langCode, langName;
      boolean isDefault;

      // Parse and store the language data.
      JSONObject assignment;
      for (int i = 0; i < jsonArrayLength; i++) {
        assignment = jsonArray.getJSONObject(i);
        langId = assignment.getInt("lang_id");
        langCode = assignment.getString("lang_code");
        langName = assignment.getString("lang_name");

        // Save the JSON of each translated language separately
        if (assignment.has("phrases") && isFileNameComponent(langCode)) {
          saveJSONtoFile(assignment.toString(), Path.REGISTRATION_LANGUAGE_DIRECTORY + "/registration_" + langCode + ".json", state, false);
          registrationLanguageCodeList.add(langCode);
        }

        // This is an exact, case-sensitive match against Locale.getLanguage(). If several entries
        // match, each one is marked default and the last one's code stays in preferences.
        if (deviceLangCode.equals(langCode)) {
          isDefault = true;
          PrefsUtils.setRegistrationLanguageCode(state, langCode);
        }
        else {
          isDefault = false;
        }

        state.db.saveRegistrationLanguage(langId, langCode, langName, isDefault);

        langIds.append(", ");
        langIds.append(langId);
      }

      // Delete all languages that don't exist in the new list but exist in the database
      state.db.deleteRedundantRegistrationLanguages(langIds.toString());

      // Delete all language json files that don't exist in the new list but exist in the Local app
      state.phrases.removeRegistrationLanguages(registrationLanguageCodeList);
    }
    catch (Exception e) {
    }
    finally {
      state.db.finishTransaction();
    }
  }

  // If using this for sync only then pass in true for the modifiedOnly variable
  public static boolean parseScormCourses(JSONObject jsonObject, ApplicationState state, boolean modifiedOnly) {
    // The "-1" seed keeps the list non-empty. The separator here is "," without a space, so ids 5
    // and 9 give "-1,5,9".
    StringBuilder courseIds = new StringBuilder("-1");

    JSONObject assignment;
    JSONArray jCourses;
    int assignmentId;
    boolean approved, optional, userRating, wifiOnly, lmsFinishClose, favorite;
    String name, description, image, zipHash, gameScoreType, metatags, displayTags, attestMsg, dueDate, favoriteDate,
        lang, notes, availEnd, assignedDate, completedDate, foreignSource, like, mobileBrowser;
    boolean requiredTime, equivalentCompletion, recommended;
    int duration, status, imageSize, zipSize, gameScoreMax, gameScoreLevel, linkedForum, attestId, likes;
    double rating, userAssignmentRating;

    String userName;
    String custId;
    String userId;

    int durationSecs;
    int recommendedById;
    String scormVersion;
    String scormCourseId;
    String recommendedByName;
    String recommendedDate;

    String[] scoScormCourseIds = null;
    String[] scoIds = null;
    StringBuilder scoIdsBuilder;

    state.db.startTransaction();
    try {
      // Create JSONArray of course objects.
      if (modifiedOnly) {
        // In sync mode a missing "scorm_changed" key skips all course work. A full load needs
        // "courses", and its absence throws, which makes the method return false.
        jCourses = jsonObject.has("scorm_changed") ? jsonObject.getJSONArray("scorm_changed") : null;
      }
      else {
        jCourses = jsonObject.getJSONArray("courses");
      }

      if (jCourses != null) {
        // Parse and store the scorm course data.
        int jCourseLength = jCourses.length();

        // These are parallel arrays, one slot per course, filled at index i. A course with sco ids
        // "a" and "b" gives "-1,a,b" in scoIds[i] and its course id in scoScormCourseIds[i].
        scoScormCourseIds = new String[jCourseLength];
        scoIds = new String[jCourseLength];

        for (int i = 0; i < jCourseLength; i++) {
          assignment = jCourses.getJSONObject(i);
          assignmentId = assignment.getInt("id");
          name = assignment.getString("name");
          description = assignment.getString("description");
          duration = assignment.getInt("duration");

          // If "duration_secs" key doesn't exist, derive durationSecs from the course duration since
          // it is given in minutes.
          durationSecs = assignment.has("duration_secs") ? assignment.getInt("duration_secs") : duration * 60;

          status = assignment.getInt("status");
          approved = assignment.getBoolean("approved");
          image = assignment.has("image") ? assignment.getString("image") : "";
          imageSize = assignment.getInt("image_size");
          optional = assignment.getBoolean("optional");
          zipSize = assignment.getInt("zip_filesize");
          zipHash = assignment.getString("zip_hash");
          scormVersion = assignment.getString("scorm_version");
          userName = assignment.getString("user_name");
          custId = assignment.getString("cust_id");
          userId = assignment.getString("user_id");
          scormCourseId = assignment.getString("scorm_course_id");
          gameScoreMax = assignment.has("obj_user_points") ? assignment.getInt("obj_user_points") : -1;
          gameScoreType = assignment.has("game_score_type") ? assignment.getString("game_score_type") : "";
          gameScoreLevel = assignment.has("game_score") ? assignment.getInt("game_score") : -1;
          metatags = assignment.has("metatags") ? assignment.getString("metatags") : "";
          displayTags = assignment.has("display_tags") ? assignment.getString("display_tags") : "";
          userRating = assignment.has("user_rating") ? assignment.getBoolean("user_rating") : false;
          rating = assignment.has("rating") ? assignment.getDouble("rating") : 0.0;
          userAssignmentRating = assignment.has("rating_user") ? assignment.getDouble("rating_user") : 0.0;
          linkedForum = assignment.has("linked_forum") ? assignment.getInt("linked_forum") : 0;
          attestId = assignment.has("attest_id") ? assignment.getInt("attest_id") : 0;
          attestMsg = assignment.has("attest_msg") ? assignment.getString("attest_msg") : "";
          wifiOnly = assignment.has("wifi_only") ? assignment.getBoolean("wifi_only") : false;
          // Missing dates default to the epoch timestamp string.
          dueDate = assignment.has("due_date") ? assignment.getString("due_date") : "1970-01-01 00:00:00";
          lmsFinishClose = assignment.has("lms_finish_close") ? assignment.getBoolean("lms_finish_close") : false;
          favorite = assignment.has("favorite") ? assignment.getBoolean("favorite") : false;
          favoriteDate = assignment.has("favorite_date") ? assignment.getString("favorite_date") : "1970-01-01 00:00:00";
          lang = assignment.has("language") ? assignment.getString("language") : "";
          requiredTime = assignment.has("required_time") ? assignment.getBoolean("required_time") : false;
          notes = assignment.has("notes") ? assignment.getString("notes") : "";
          assignedDate = assignment.has("assigned_date") ? assignment.getString("assigned_date") : "1970-01-01 00:00:00";
          completedDate = assignment.has("completed_date") ? assignment.getString("completed_date") : "1970-01-01 00:00:00";
          availEnd = assignment.has("avail_end") ? assignment.getString("avail_end") : "1970-01-01 00:00:00";
          recommended = assignment.has("recommended") ? assignment.getBoolean("recommended") : false;
          recommendedById = assignment.has("recommended_by_id") ? assignment.getInt("recommended_by_id") : 0;
          recommendedByName = assignment.has("recommended_by_name") ? assignment.getString("recommended_by_name") : "";
          recommendedDate = assignment.has("recommended_date") ? assignment.getString("recommended_date") : "1970-01-01 00:00:00";
          foreignSource = assignment.has("foreign_source") ? assignment.getString("foreign_source") : "";
          equivalentCompletion = assignment.has("equivalent_completion") ? assignment.getBoolean("equivalent_completion") : false;
          like = assignment.has("user_like") ? assignment.getString("user_like") : "";
          likes = assignment.has("likes") ? assignment.getInt("likes") : 0;
          // Without "mobile_browser", the customer preference decides, defaulting to false, which
          // stores "N".
          mobileBrowser = assignment.has("mobile_browser") ? assignment.getString("mobile_browser") :
            (state.db.getBooleanCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_outside_content", false) ? "Y" : "N");

          // Save information about the scorm course.
          state.db.saveUserAssignment(PrefsUtils.getUserId(state), assignmentId, "scorm", status, approved, optional, gameScoreMax,
              userAssignmentRating, favorite, favoriteDate, notes, assignedDate, completedDate, availEnd, "", recommended, recommendedById, recommendedByName, recommendedDate, like);

          state.db.saveAssignment(assignmentId, "scorm", name, description, duration, zipSize, image, imageSize, zipHash, gameScoreType,
              gameScoreLevel, metatags, displayTags, userRating, rating, linkedForum, attestId, attestMsg, wifiOnly, dueDate, "", "", lang, durationSecs, requiredTime, foreignSource, equivalentCompletion, likes, mobileBrowser, 0);
          state.db.saveAssignmentScormCourse(assignmentId, scormVersion, userName, custId, userId, scormCourseId, lmsFinishClose);

          courseIds.append(",");
          courseIds.append(assignmentId);

          // Process scorm sco data.

          JSONArray jScos = assignment.has("scos") ? assignment.getJSONArray("scos") : null;

          String sId, sPath, sTitle, lsnLoc, dataFromLms, coreEntry, lsnStatus, suspendData, scoScore, scoTime,
              scoMaxScore, scoMinScore, scoEscapeCode;

          JSONObject sco;

          // Iterate through the SCOs and save the data.
          int jScosLength = jScos != null ? jScos.length() : 0;

          scoIdsBuilder = new StringBuilder("-1");
          for (int j = 0; j < jScosLength; j++) {
            sco = jScos.getJSONObject(j);
            sId = sco.getString("sco_id");

            sPath = sco.getString("sco_launch");
            // This keeps everything after the first "/". "pkg/index.html" becomes "index.html".
            // With no "/", indexOf gives -1 and the whole string is kept.
            sPath = sPath.substring(sPath.indexOf("/") + 1);

            sTitle = sco.getString("sco_title");
            lsnLoc = sco.getString("lesson_location");
            dataFromLms = sco.getString("data_from_lms");
            coreEntry = sco.getString("core_entry");
            lsnStatus = sco.getString("lesson_status");
            // Suspend data is stored without leading or trailing whitespace.
            suspendData = sco.getString("suspend_data").trim();
            scoScore = sco.getString("sco_user_score");
            scoTime = sco.getString("sco_time_spent");
            scoMaxScore = sco.getString("sco_max_score");
            scoMinScore = sco.getString("sco_min_score");
            scoEscapeCode = sco.getString("sco_exit_code");

            scoIdsBuilder.append(",");
            scoIdsBuilder.append(sId);

            state.db.saveAssignmentScormCourseSco(assignmentId, PrefsUtils.getUserId(state), sId);

            state.db.saveSco(PrefsUtils.getUserId(state), sId, sPath, sTitle, lsnLoc, dataFromLms, coreEntry, lsnStatus, suspendData, scoScore, scoTime, scoMaxScore, scoMinScore, scoEscapeCode, "");
          }

          scoScormCourseIds[i] = "" + assignmentId;
          scoIds[i] = scoIdsBuilder.toString();

          // Handle test and prerequisites.
          parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(state), assignment, assignmentId, "scorm", state);

          // Handle custom fields and params.
          Assignment assignmentContainer = new Assignment(PrefsUtils.getUserId(state), assignmentId, "scorm", name, true, equivalentCompletion);
          parseCustomFieldsAndParams(state, PrefsUtils.getUserId(state), assignment, assignmentContainer);
        }

        // Only a full load saves scorm.json and prunes courses and scos missing from the list.
        // Sync mode removes only what "scorm_deleted" names.
        if (!modifiedOnly) {
          saveJSONtoFile(jsonObject, "scorm.json", state);

          // Delete all scorm courses that doesn't exist in the new list but exist in the database
          state.db.deleteRedundantAssignments(PrefsUtils.getUserId(state), "scorm", courseIds.toString());

          // Delete all sco data that will no longer be needed.
          state.db.deleteRedundantScos(scoScormCourseIds, scoIds, PrefsUtils.getUserId(state));
        }
      }

      // Delete the scorm courses that have been deleted
      if (modifiedOnly) {
        // Entries without "id" add "-1", so ids 5 and one missing id give "-1, 5, -1".
        StringBuilder deletedScosIDs = new StringBuilder("-1");
        jCourses = jsonObject.has("scorm_deleted") ? jsonObject.getJSONArray("scorm_deleted") : null;

        int jCourseLength = jCourses != null ? jCourses.length() : 0;

        for (int k = 0; k < jCourseLength; k++) {
          assignment = jCourses.getJSONObject(k);

          deletedScosIDs.append(", ");
          // The Object cast gives the Integer and String branches a common type, so either can be
          // appended.
          deletedScosIDs.append(assignment.has("id") ? (Object) Integer.valueOf(assignment.getInt("id")) : "-1");
        }

        state.db.deleteAssignments(PrefsUtils.getUserId(state), "scorm", deletedScosIDs.toString());
      }
    }
    catch (Exception e) {
      return false;
    }
    finally {
      state.db.finishTransaction();
    }

    return true;
  }

  /**
   * This accepts a name only when it is non-null and has no forward slash, backslash or NUL, so it
   * cannot add path levels to a file name.
   */
  private static boolean isFileNameComponent(String name) {
    return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
  }

  public static void parseSharedContentCatalog (JSONObject jsonObject, ApplicationState state) {
    Logger.log("Parser", "parseSharedContentCatalog: " + jsonObject.toString());
  }
}
