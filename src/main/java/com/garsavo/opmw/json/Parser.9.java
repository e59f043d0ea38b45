package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.UserState;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TypeUtils;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    /**
     * Skips everything when hierarchical shortcuts are on and the user already has any; otherwise
     * stores the single shortcut from the extract, remembers its size and hash, and queues a
     * download when the file changed or is missing locally.
     */
    public static void parseShortcut(JSONObject extract, boolean hierarchicalShortcutEnabled, ApplicationState appState) {

        /**
         * Skip parsing when hierarchical shortcuts are enabled and the user already has shortcuts.
         */
        if (hierarchicalShortcutEnabled && appState.db.getNumOfUserShortuts(PrefsUtils.getUserId(appState)) > 0) {
            return;
        }

        // The transaction opens before the try so the finally block can always close it, including
        // on the early return for a zero shortcut id.
        appState.db.startTransaction();

        // Holds at most one id; the finally block passes it to deleteRedundantUserOpui, and it is
        // still empty if parsing fails or returns before the add.
        ArrayList<Integer> shortcutIds = new ArrayList<Integer>();

        try {

            /**
             * Previously saved file size and hash of the shortcut, compared below to decide whether the shortcut file has to be downloaded again
             */
            int shortcutFileSize = appState.db.getIntUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filesize", -1);
            String shortcutFileHash = appState.db.getStringUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_hash", "0");

            int userOpuiID = extract.getInt("id");
            int shortcutId = extract.getInt("shortcut_id");
            // A zero id returns before any preference is written, so the stored size, hash and id
            // from the last sync stay as they were.
            if (shortcutId == 0)
                return;

            String fileName = extract.getString("shortcut_filename");
            String name = extract.getString("shortcut_name");
            int newShortcutFileSize = extract.getInt("shortcut_filesize");
            String newShortcutFileHash = extract.getString("shortcut_filehash");
            String thumbnail_image = extract.has("thumbnail_image") ? extract.getString("thumbnail_image") : "";
            int image_size = extract.has("image_size") ? extract.getInt("image_size") : 0;
            String testPlayer = (extract.has("test_player")) ? extract.getString("test_player") : "Native";

            /** REMEMBER THESE SHORTCUT VALUES FOR NEXT TIME WE SYNC **/
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_id", shortcutId);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filename", fileName);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filesize", newShortcutFileSize);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_hash", newShortcutFileHash);

            // Added only after every field parsed, so a malformed extract leaves the list empty.
            shortcutIds.add(userOpuiID);

            Shortcut shortcutCatalog = new Shortcut(userOpuiID, shortcutId, name, "", fileName, newShortcutFileSize, newShortcutFileHash, image_size/*
                                         * imageSize
																		 */, thumbnail_image/*
																							 * imageName
																							 */, 0, "", testPlayer);

            appState.db.saveOPUI(shortcutCatalog);
            appState.db.saveUserOPUI(PrefsUtils.getUserId(appState), userOpuiID, false, 0);

            /**
             * We compare the new filesize and the new hash with previously saved variables to determine if the file is the same.
             * If it is not, download new shortcuts If the zip file does not exist, download the zip file
             **/
            if (shortcutFileSize != newShortcutFileSize || !shortcutFileHash.equals(newShortcutFileHash) || !FileUtils.doesShortcutFileExist(appState, userOpuiID)) {

                // Reads back the id written above, so this holds whenever shortcutId is positive;
                // a negative id saves the shortcut but never downloads it.
                if (appState.db.getIntUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_id", 0) > 0) {

                    // launch download
                    FileTransferConnectionPool filePool = null;
                    FileTransfer download = null;
                    boolean alreadyDownloadingShortcut = false;

                    // Matches the running transfer by type "shortcut" and by userOpuiID, not
                    // shortcutId, so the same shortcut is not queued twice.
                    if ((filePool = appState.filePool) != null && (download = filePool.getCurrentDownload()) != null
                            && download.getDownloadFile().getType().equals("shortcut") && download.getDownloadFile().getId() == userOpuiID) {
                        // already downloading requested shortcut, dont requeue it
                        alreadyDownloadingShortcut = true;
                    }

                    if (!alreadyDownloadingShortcut) {
                        Downloader.downloadShortcut(shortcutCatalog, appState);
                    }

                }

            }
        } catch (Exception e) {

        } finally {

            appState.db.deleteRedundantUserOpui(shortcutIds, PrefsUtils.getUserId(appState));
            appState.db.finishTransaction();

        }

    }

    /**
     * True when the full overload returns non-null; the extra arguments are passed as null and
     * false.
     */
    public static boolean parseSkillProfiles(JSONArray skillProfiles, ApplicationState appState, boolean shouldCheckTestResults) {
        return parseSkillProfiles(skillProfiles, null, appState, shouldCheckTestResults, null, false) != null;
    }

    /**
     * Returns null when the "assessment" object or one of its top-level fields is missing or
     * mistyped; results are saved either way.
     */
    public static Test parseTestResults(JSONObject obj, String type, int userOpuiId, int version, ApplicationState state) {
        Test returnValue = null;
        int user_attempt = 0;
        String questionPresentation = "Multipage";

        ArrayList<Question> questions = new ArrayList<Question>();
        ArrayList<Answer> answers = null;

        try {
            JSONObject assessment = obj.getJSONObject("assessment");

            String testName = assessment.getString("name");
            int resultsDisplay = assessment.getInt("results_display");
            int passingScore = assessment.getInt("passing_score");
            String testType = assessment.getString("test_type");
            double testScore = assessment.getDouble("test_score");
            // Read before the Test is built, so a later failure still saves the attempt number
            // parsed here.
            user_attempt = assessment.getInt("user_attempt");
            int numberGraded = assessment.getInt("number_graded");
            int numberCorrect = assessment.getInt("number_correct");
            if (assessment.has("question_presentation"))
                questionPresentation = assessment.getString("question_presentation");

            returnValue = new Test(version, type, userOpuiId, testName, "", 0, user_attempt, testScore, 0, null, false, resultsDisplay, testType,
                    questionPresentation, 0, 0, null);

            returnValue.setNumberCorrect(numberCorrect);
            returnValue.setNumberGraded(numberGraded);
            returnValue.setPassingScore(passingScore);

            JSONArray questionsObj = assessment.getJSONArray("questions");

            // With no questions, the empty list from the declaration is set instead.
            if (questionsObj.length() > 0) {
                questions = new ArrayList<Question>();
                for (int i = 0, ii = questionsObj.length(); i < ii; i++) {
                    boolean isGraded = false;
                    boolean yourAnswer = false;
                    String yourText = "";
                    boolean yourIsCorrect = false;
                    String remText = "";
                    int questionType = 0;
                    String questionText = "";
                    JSONArray answersObj = questionsObj.getJSONObject(i).getJSONArray("answers");
                    // A new list per question, so questions never share answer lists.
                    answers = new ArrayList<Answer>();
                    if (answersObj.length() > 0) {
                        for (int j = 0, jj = answersObj.length(); j < jj; j++) {
                            answers.add(new Answer(0, answersObj.getJSONObject(j).getBoolean("correct_answer"), answersObj.getJSONObject(j).getString("text"), "",
                                    answersObj.getJSONObject(j).getInt("points"), false));
                        }
                    }

                    questionType = questionsObj.getJSONObject(i).getInt("type");
                    questionText = questionsObj.getJSONObject(i).getString("text");
                    isGraded = questionsObj.getJSONObject(i).getBoolean("graded");
                    yourAnswer = questionsObj.getJSONObject(i).getBoolean("user_answer");
                    yourText = questionsObj.getJSONObject(i).getString("user_text");
                    yourIsCorrect = questionsObj.getJSONObject(i).getBoolean("user_correct");
                    if (questionsObj.getJSONObject(i).has("remediation"))
                        remText = questionsObj.getJSONObject(i).getString("remediation");

                    questions.add(new Question(0, questionType, questionText, isGraded, yourAnswer, yourText, yourIsCorrect, remText, "", "", 0, answers, null));
                }
            }
            // Not reached if any question fails to parse; the Test is then returned with its score
            // fields but without questions.
            returnValue.setQuestions(questions);

        } catch (Exception e) {

        }

        // Outside the try, so this also runs with a null Test and user_attempt 0 when parsing
        // failed early.
        state.db.saveUserTestResults(PrefsUtils.getUserId(state), userOpuiId, user_attempt, type, version, returnValue);

        return returnValue;
    }

    public static void parseUserList(JSONObject userListObj, ApplicationState appState) {

        // Returns before opening a transaction, so nothing is saved or deleted for such input.
        if (userListObj == null || (!userListObj.has("id") && !userListObj.has("shared_group_id"))) {
            return;
        }

        appState.db.startTransaction();

        try {

            int groupId = -1;

            // Without "name" the group is not saved and groupId stays -1, so users below are
            // linked to group -1.
            if (userListObj.has("name")) {
                if (userListObj.has("id"))
                    groupId = userListObj.getInt("id");
                else if (userListObj.has("shared_group_id"))
                    groupId = userListObj.getInt("shared_group_id");
                else
                    groupId = 0;
                String groupName = userListObj.getString("name");
                int groupCount = userListObj.has("timeout") ? userListObj.getInt("timeout") : 0;
                appState.db.saveGroup(groupId, groupName, null, null, groupCount);
            }

            if (userListObj.has("mobile_sso_url")) {
                appState.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_mobile_shared_sso_url", userListObj.getString("mobile_sso_url"),
                        appState);
            }

            if (userListObj.has("shared_content_catalog_id")) {
                appState.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_current_shared_content_catalog_id",
                        userListObj.getInt("shared_content_catalog_id"), appState);
            }

            JSONArray userListArray = userListObj.getJSONArray("users");
            ArrayList<Integer> userIds = new ArrayList<Integer>();
            for (int i = 0; i < userListArray.length(); i++) {
                JSONObject serverUser = userListArray.getJSONObject(i);
                String userLogin = "";
                // A "user_login" overrides "user_id" with the locally stored id for that login.
                int tempUserId = serverUser.has("user_id") ? serverUser.getInt("user_id") : -1;
                if (serverUser.has("user_login")) {
                    userLogin = serverUser.getString("user_login");
                    tempUserId = appState.db.getUserId(PrefsUtils.getCustId(appState), userLogin);
                }

                appState.db.saveUser(tempUserId, tempUserId, PrefsUtils.getCustId(appState), serverUser.has("user_login") ? serverUser.getString("user_login") : "",
                        serverUser.getString("full_name"), "", null, "", null, serverUser.has("token") ? serverUser.getString("token") : "", serverUser.has(
                                "token") ? serverUser.getString("token") : "", 0, 0, 0);

                // After saving with id -1, the stored id is looked up by token when present, else
                // by login.
                if (tempUserId == -1) {
                    if (serverUser.has("token")) {
                        tempUserId = appState.db.getUserIdByToken(PrefsUtils.getCustId(appState), serverUser.getString("token"));
                    } else {
                        tempUserId = appState.db.getUserId(PrefsUtils.getCustId(appState), userLogin);
                    }
                }

                // Every listed user is kept, so deleteRedundantUsers removes only users of this
                // group absent from the response.
                userIds.add(tempUserId);
                appState.db.saveUserGroup(tempUserId, groupId);

            }

            // Skipped if any user fails to parse, so a partial response never prunes the group.
            appState.db.deleteRedundantUsers(userIds, groupId);

        } catch (Exception e) {
        } finally {
            appState.db.finishTransaction();
        }

    }

    public static void parseUserMediaItems(JSONObject json, ApplicationState appState) {

        // Seeded with "-1" so the list is never empty even when the response has no files.
        StringBuilder remainingFiles = new StringBuilder("-1");

        appState.db.startTransaction();

        try {
            JSONArray userFilesArray = json.getJSONArray("userfiles");
            for (int i = 0; i < userFilesArray.length(); i++) {

                JSONObject file = userFilesArray.getJSONObject(i);
                int userMediaId = file.getInt("id");
                String path = file.getString("file");
                String title = file.getString("title");
                String description = file.getString("description");
                int fileSize = file.getInt("size");
                String timeStamp = file.getString("date");
                // The numeric category is stored as text, or as an empty string when absent.
                String category = ((file.has("category")) ? ("" + file.getInt("category")) : "");

                // Each path is wrapped in double quotes with inner quotes doubled: a"b.mp4 becomes
                // , "a""b.mp4", giving -1, "x.mp4", "a""b.mp4".
                remainingFiles.append(", \"" + path.replace("\"", "\"\"") + "\"");
                appState.db.saveUserMedia(PrefsUtils.getUserId(appState), path, title, description, true, fileSize, timeStamp, TypeUtils.getNuggetType(path),
                        userMediaId, category);

            }

            // Inside the try, so a JSONException on any file skips this cleanup; items saved
            // before it stay. Other exceptions are not caught and propagate after the transaction
            // closes.
            appState.db.deleteRedundantMediaItems(PrefsUtils.getUserId(appState), remainingFiles.toString());

        } catch (JSONException e) {
        } finally {
            appState.db.finishTransaction();
        }

    }

    public static UserState parseUserState(JSONObject json) {

        // Defaults to 200 when the response carries no status.
        int status = 200;
        int vcode = 0;
        String vmsg = "";
        boolean courses = false;
        boolean nuggets = false;
        boolean display_hierarchy = false;
        boolean notifications = false;
        boolean announcements = false;
        boolean playlists = false;
        boolean skillprofiles = false;
        boolean environement = false;
        boolean branding = false;
        boolean phonenumbers = false;
        boolean accessmap = false;
        boolean assessments = false;
        boolean groupPlaylists = false;
        boolean userPlaylists = false;
        boolean languages = false;
        boolean scormcourses = false;
        boolean testsets = false;
        boolean synccourse = false;
        boolean syncnugget = false;
        boolean multiusergroup = false;
        boolean shortcut = false;
        boolean activities = false;
        boolean event = false;
        // parsing stops at the first failing field; that field and all later ones stay false
        try {

            if (json.has("status")) {
                status = json.getInt("status");
            }

            if (json.has("vcode")) {
                vcode = json.getInt("vcode");
            }

            if (json.has("vmsg")) {
                vmsg = json.getString("vmsg");
            }

            if (json.has("courses")) {
                courses = json.getBoolean("courses");
            }

            if (json.has("nuggets")) {
                nuggets = json.getBoolean("nuggets");
            }

            if (json.has("notifications")) {
                notifications = json.getBoolean("notifications");
            }

            if (json.has("announcements")) {
                announcements = json.getBoolean("announcements");
            }

            if (json.has("group_playlists")) {
                groupPlaylists = json.getBoolean("group_playlists");
            }

            if (json.has("user_playlists")) {
                userPlaylists = json.getBoolean("user_playlists");
            }

            // Derived rather than read: true if either group or user playlists are on.
            if (groupPlaylists || userPlaylists) {
                playlists = true;
            }

            if (json.has("skillprofiles")) {
                skillprofiles = json.getBoolean("skillprofiles");
            }

            if (json.has("environment")) {
                environement = json.getBoolean("environment");
            }

            if (json.has("branding")) {
                branding = json.getBoolean("branding");
            }

            if (json.has("phonenumbers")) {
                phonenumbers = json.getBoolean("phonenumbers");
            }

            if (json.has("accessmap")) {
                accessmap = json.getBoolean("accessmap");
            }

            if (json.has("assessments")) {
                assessments = json.getBoolean("assessments");
            }

            if (json.has("scormcourses")) {
                scormcourses = json.getBoolean("scormcourses");
            }

            if (json.has("languages")) {
                languages = json.getBoolean("languages");
            }

            if (json.has("testsets")) {
                testsets = json.getBoolean("testsets");
            }

            if (json.has("synccourse")) {
                synccourse = json.getBoolean("synccourse");
            }

            if (json.has("syncnugget")) {
                syncnugget = json.getBoolean("syncnugget");
            }

            if (json.has("multiuser_group")) {
                multiusergroup = json.getBoolean("multiuser_group");
            }

            if (json.has("shortcut")) {
                shortcut = json.getBoolean("shortcut");
            }

            if (json.has("activities")) {
                activities = json.getBoolean("activities");
            }

            if (json.has("event")) {
                event = json.getBoolean("event");
            }

            // Parsed last, so any earlier failing field leaves it false even if present.
            if (json.has("display_hierarchy")) {
                display_hierarchy = json.getBoolean("display_hierarchy");
            }

        } catch (Exception e) {
        }

        // The argument order differs from the parse order and must match the UserState
        // constructor.
        return new UserState(status, vcode, vmsg, courses, nuggets, notifications, announcements, playlists, skillprofiles, environement, branding, phonenumbers,
                accessmap, assessments, languages, scormcourses, testsets, synccourse, syncnugget, multiusergroup, shortcut, activities, event, display_hierarchy);

    }

}
