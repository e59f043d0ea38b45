/*
 * Queues user changes as pending-update rows in the local database, and for several kinds of
 * change also writes the new value to the local tables right away. Each public update method
 * builds a payload string, mostly through Constructor but sometimes from a JSONObject. It passes
 * that string to a typed write helper, and every helper funnels into the five-argument
 * writeUpdateToDB with an UpdateType, a data type and an id. Rows are filed under the user id that
 * PrefsUtils returns at call time. The announcement and notification updates also tell the active
 * activity, when it is an ApplicationEventListener, that the state changed.
 */
package com.garsavo.opmw.sync_engine;

import android.os.Bundle;
import android.util.Log;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.MessageType;
import com.garsavo.opmw.constants.UpdateType;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.PageTime;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.json.Constructor;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;

import java.time.Instant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to store updates to an internal database until it is time for them to be sent back to the gateway.
 * It also contains the code to update the local data contained in an activity immediately so the user is seeing the change
 * they made.
 */

public class Updater {

    private static final boolean DBG = false;
    private static final String LOG_TAG = "Updater";

    /**
     * Files the payload as a STANDARD update with an empty data type and id 0; most of the public
     * update methods use this path.
     */
    private static void writeUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.STANDARD);
    }

    private static void writeUpdateToDB(String param, ApplicationState app, int pendingupdateType) {
        writeUpdateToDB(param, app, pendingupdateType, "", 0);
    }

    /**
     * Drops the update without any sign when app or app.db is null, so the caller cannot tell
     * whether it was queued. Only the STATUS, SCORM and SCORM_INTERACTIONS writers pass a real
     * data type and id; every other path sends "" and 0.
     */
    private static void writeUpdateToDB(String param, ApplicationState app, int pendingupdateType, String dataType, int id) {
        if (app != null) {
            DB db = app.db;
            if (db != null) {
                db.saveUserPendingUpdate(PrefsUtils.getUserId(app), pendingupdateType, param, dataType, id);
            }
        }
    }

    /**
     * STATUS rows carry the assignment type and id along with the payload.
     */
    private static void writeStatusUpdateToDB(String param, String dataType, int id, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.STATUS, dataType, id);
    }

    private static void writePagetimeUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.PAGETIME, "", 0);
    }

    private static void writeAssessmentUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.ASSESSMENT, "", 0);
    }

    /**
     * SCORM rows are keyed by the assignment type and the numeric id parsed by the caller.
     */
    private static void writeScormUpdateToDB(String param, String dataType, int id, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.SCORM, dataType, id);
    }

    private static void writeScormInteractionsUpdateToDB(String param, String dataType, int id, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.SCORM_INTERACTIONS, dataType, id);
    }

    private static void writeActivityUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.ACTIVITY, "", 0);
    }

    /**
     * Queues a payload built elsewhere under OP_BUFFERED_XAPI, storing the string exactly as
     * given.
     */
    public static void writeBufferedXApiUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.OP_BUFFERED_XAPI, "", 0);
    }

    public static void writeBufferedSearchXApiUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.OP_BUFFERED_SEARCH_XAPI, "", 0);
    }

    public static void writeBufferedOPUXUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.OP_BUFFERED_OPUX, "", 0);
    }

    public static void writeOPStoreXApiUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.OP_OPSTORE_XAPI, "", 0);
    }

    private static void writeChallengeListUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.CHALLENGE_LIST, "", 0);
    }

    private static void writeRatingUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.RATING, "", 0);
    }

    private static void writeLikeUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.LIKE, "", 0);
    }

    private static void writeLogAccessUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.LOG_ACCESS, "", 0);
    }

    private static void writeFavoriteUpdateToDB(String param, ApplicationState app) {
        writeUpdateToDB(param, app, UpdateType.FAVORITES, "", 0);
    }

    /**
     * Queues the language change as a STANDARD row; nothing is written to the local tables here.
     */
    public static void updatePreferredLanguage(String lang, ApplicationState app) {
        String putStatusURL = Constructor.getPreferredLanguageUpdate(lang);
        writeUpdateToDB(putStatusURL, app);
    }

    public static void updateAssignmentStatus(int assignment_id,
                                              String assignment_type, int status, boolean assignmentXAPIActivityTypeCompletable, ApplicationState app) {
        // Passes -1 for numOfCompletedItems, which goes on to the local status update unchanged.
        updateAssignmentStatus(assignment_id, assignment_type, status, -1, assignmentXAPIActivityTypeCompletable, app);
    }

    public static void updateAssignmentStatus(int assignment_id, String assignment_type, int status, int numOfCompletedItems, boolean assignmentXAPIActivityTypeCompletable, ApplicationState app) {
        // The local row is updated before the scorm check, so a scorm assignment that is not
        // completable still changes locally but queues nothing for the gateway.
        app.db.updateUserAssignmentStatus(PrefsUtils.getUserId(app), assignment_id, assignment_type, status, numOfCompletedItems);
        // we only want to send these updates when assignment is:
        // 1. not an scorm assignment
        // 2. a scorm assignment that also has assignmentCompletable=true
        if (assignment_type.equals ("scorm") && !assignmentXAPIActivityTypeCompletable) {
            return;
        }

        // When the customer preference cust_pref_honor_system_completions is false and the
        // assignment is completable, the queued status becomes COMPLETED, for example INCOMPLETE
        // is sent as COMPLETED. The local row keeps the status that was written above.
        if (app.db != null && !app.db.getBooleanCustomerPreference(PrefsUtils.getCustId(app), "cust_pref_honor_system_completions", true)
                && assignmentXAPIActivityTypeCompletable) {
            status = AssignmentStatus.COMPLETED;
        }
        // Any status other than INCOMPLETE, PROVISIONALLY_COMPLETED or COMPLETED leaves this
        // string empty, and the empty string is still written as a STATUS row.
        String putStatusURL = "";
        if (status == AssignmentStatus.INCOMPLETE) {
            putStatusURL = Constructor.getAssignmentIncompleteUpdate(assignment_type, assignment_id);
        } else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED || status == AssignmentStatus.COMPLETED) {
            putStatusURL = Constructor.getAssignmentCompleteUpdate(assignment_type, assignment_id);
        }
        writeStatusUpdateToDB(putStatusURL, assignment_type, assignment_id, app);
    }

    public static void updateAnnouncementViewedStatus(int id, boolean viewed, ApplicationState app) {
        // Stores viewed as 1 or 0 locally, queues the change, then reports STATE_UPDATE_COMPLETED
        // with the ANNOUNCEMENT message type to a listening active activity.
        app.db.updateAnnouncementViewedStatus(PrefsUtils.getUserId(app), id, (viewed ? 1 : 0));
        String putStatusURL = Constructor.getAnnouncementViewedUpdate(id, viewed);
        writeUpdateToDB(putStatusURL, app);
        // If the active activity listens for application events, notify it so that it can update its display
        if (app.getActiveActivity() instanceof ApplicationEventListener) {
            Bundle bundle = new Bundle();
            bundle.putString("com.garsavo.opmw.messagetype", MessageType.ANNOUNCEMENT);
            ((ApplicationEventListener) (app.getActiveActivity())).onStateUpdate(ApplicationEventListener.STATE_UPDATE_COMPLETED, bundle);
        }
    }

    public static void updateNotificationViewedStatus(int id, boolean viewed, ApplicationState app) {
        // Same order as the announcement update: the local flag, the queued row, then a
        // STATE_UPDATE_COMPLETED event tagged NOTIFICATION.
        app.db.updateNotificationViewedStatus(PrefsUtils.getUserId(app), id, (viewed ? 1 : 0));
        String putStatusURL = Constructor.getNotificationViewedUpdate(id, viewed);
        writeUpdateToDB(putStatusURL, app);
        // If the active activity listens for application events, notify it so that it can update its display
        if (app.getActiveActivity() instanceof ApplicationEventListener) {
            Bundle bundle = new Bundle();
            bundle.putString("com.garsavo.opmw.messagetype", MessageType.NOTIFICATION);
            ((ApplicationEventListener) (app.getActiveActivity())).onStateUpdate(ApplicationEventListener.STATE_UPDATE_COMPLETED, bundle);
        }
    }

    public static void updateSkillProfileStatus(int skillProfileId, ApplicationState app) {
        // Queues a trigger for the skill profile as a STANDARD row with no local change.
        String postStatusURL = Constructor.triggerSkillProfileUpdate(skillProfileId);
        writeUpdateToDB(postStatusURL, app);
    }

    public static void updateChallengeList(int gameId, int peerId, int actionType, ApplicationState app) {
        // Only queues a CHALLENGE_LIST row; the challenge state in the local database is left
        // alone.
        String putStatusURL = Constructor.getChallengeListUpdateJSON(gameId, peerId, actionType);
        writeChallengeListUpdateToDB(putStatusURL, app);
    }

    public static void updateUserAssignmentRating(String type, int assignment_id, double rating, ApplicationState app) {
        app.db.updateUserRating(PrefsUtils.getUserId(app), type, assignment_id, rating);
        // The local rating keeps the given type, but the queued payload sends "scorm" as "course".
        // For example, type scorm, id 7 and rating 4.5 store scorm locally and queue course. Other
        // types pass through unchanged.
        String putRatingURL = Constructor.getAssignmentUserRatingUpdate((type.equals("scorm") ? "course" : type),
                assignment_id, rating);
        writeRatingUpdateToDB(putRatingURL, app);
    }

    public static void updateUserAssignmentLike(String type, int id, String userLike, ApplicationState app) {
        // Writes the like value locally under the given type, then queues the same type, id and
        // value as a LIKE row.
        app.db.updateUserLike(PrefsUtils.getUserId(app), type, id, userLike);
        String putLikeURL = Constructor.getAssignmentLikeUpdate(type, id, userLike);
        writeLikeUpdateToDB(putLikeURL, app);
    }

    public static void updateLogAccess(String currentAndroidActivity, String previousAndroidActivity, String currentAndroidFragment, String previousAndroidFragment, ApplicationState app) {
        // Nothing is queued while the server stored in preferences equals the empty string, so
        // screen changes before a server is set are not logged.
        if (PrefsUtils.getServer(app).equals("")) {
            return;
        }
        String postAccessLogURL = Constructor
                .getLogAccessUpdate(currentAndroidActivity, previousAndroidActivity, currentAndroidFragment, previousAndroidFragment, app);
        writeLogAccessUpdateToDB(postAccessLogURL, app);
    }

    public static void updateFavorite(ApplicationState app, String objectType, int objectId, boolean favorite) {
        // If put throws JSONException, the partly filled object is still serialized and queued.
        // For favorite true, objectType course and objectId 12, the row holds action add, object
        // course and id 12.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", (favorite ? "add" : "remove"));
            obj.put("object", objectType);
            obj.put("id", objectId);
        } catch (JSONException e) {
        }
        String postURL = obj.toString();
        writeFavoriteUpdateToDB(postURL, app);
    }

    /**
     * This method is used to update test results locally and queue the results of the test to be sent to the gateway.
     */
    public static void updateTestResult(Test test, int assignmentId, String assignmentType, ArrayList<Question> questions, ApplicationState app) {
        // Any exception is logged and skips the steps after it. Writes that already happened, such
        // as the local result, are not undone, so a result can be saved locally without a queued
        // upload.
        try {
            // The stored row gets attempts + 1 and status 8. The caller's Test is left as it is:
            // every caller raises its own attempt count and sets its status after this call.
            // update user test results into database
            app.db.updateUserTestResult(PrefsUtils.getUserId(app), test.getId(), assignmentType, assignmentId, test.getNumOfAttempts() + 1, 8);
            // update test result on server
            String putResultsURL = Constructor.getAssessmentResultsUpdate(assignmentType, assignmentId, test.getId(), questions);
            // The assessment payload is queued after the local result row, and before any status
            // change for the assignment.
            writeAssessmentUpdateToDB(putResultsURL, app);
            // update assignment status
            if (assignmentType.equals("testset")) {
                // A test set queues a test-set trigger instead of a status change for the
                // assignment.
                updateTestSetStatus(assignmentId, app);
            } else {
                // Moves the assignment to PROVISIONALLY_COMPLETED only when it is not COMPLETED
                // yet, so a finished assignment is never set back. Passing completable true means
                // a scorm assignment still queues its status.
                if (app.db.getUserAssignment(PrefsUtils.getUserId(app), assignmentId, assignmentType).getStatus() != AssignmentStatus.COMPLETED) {
                    Updater.updateAssignmentStatus(assignmentId, assignmentType, AssignmentStatus.PROVISIONALLY_COMPLETED, true, app);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to save test result", e);
        }
    }

    public static void updateTestSetStatus(int testSetId, ApplicationState app) {
        // Queues the test-set trigger as a STANDARD row; a status for the test set itself is not
        // touched locally.
        String putTestSetURL = Constructor.triggerTestSetUpdate(testSetId);
        writeUpdateToDB(putTestSetURL, app);
    }

    public static void updateAssignmentUnassigned(int assignmentId, String assignment_type, ApplicationState app) {
        // Only queues the unassignment; the local assignment rows are not changed here.
        String putType = Constructor.getAssignmentUnassignedUpdate(assignment_type, assignmentId);
        writeUpdateToDB(putType, app);
    }

    public static void addAssignment(int assignmentId, String assignment_type, ApplicationState app) {
        // Only queues the assignment request; nothing is added to the local tables.
        String putType = Constructor.getAssignUpdate(assignment_type, assignmentId);
        writeUpdateToDB(putType, app);
    }

    public static void updateAssignmentRemovedFromSyncPlaylist(int assignment_id, String assignment_type, ApplicationState app) {
        // Queues the removal only; the local sync playlist keeps the entry, unlike the add path
        // below, which also writes locally.
        String putType = Constructor.getPlaylistUnsyncUpdate(assignment_type, assignment_id);
        writeUpdateToDB(putType, app);
    }

    public static void updateAssignmentAddedToSyncPlaylist(int assignment_id, String assignment_type, ApplicationState app) {
        // return unless the gateway is reported obsolete against version 6.0.6.
        if (!SyncUtils.isGatewayObsolete(app, "6.0.6")) {
            return;
        }

        // The queued row is written before the local playlist change. An exception from the local
        // write is ignored, so the queued row stays even if the local add fails.
        String putType = Constructor.getPlaylistSyncUpdate(assignment_type, assignment_id);
        writeUpdateToDB(putType, app);

        try {
            app.db.addAssignmentToSyncPlaylist(PrefsUtils.getUserId(app), assignment_id, assignment_type);
        } catch (Exception e) {
        }
    }

    public static void updateAssignmentPagetime(int assignmentId,
                                                String assignmentType, String pageName, Instant enterDate,
                                                String pageTitle, Instant leaveDate, ApplicationState app) {
        // Passes test id 0 to PageTime, while updateAssignmentTestPagetime passes its own test id;
        // both queue PAGETIME rows with the enter and leave instants.
        String putPagetimeURL = Constructor
                .getPageTimeUpdate(new PageTime(assignmentType, assignmentId, 0,
                        pageName, enterDate, pageTitle, leaveDate));
        writePagetimeUpdateToDB(putPagetimeURL, app);
    }

    public static void updateActivity(Activity activity, ApplicationState app) {
        String putActivityUpdate = Constructor.getActivityUpdate(activity);
        // Serializes the activity through Constructor and queues it as an ACTIVITY row, with no
        // local write.
        writeActivityUpdateToDB(putActivityUpdate, app);
    }

    public static void updateAssignmentTestPagetime(int assignmentId,
                                                    String assignmentType, int testId, String pageName,
                                                    Instant enterDate, String pageTitle, Instant leaveDate, ApplicationState app) {
        String putPagetimeURL = Constructor
                .getPageTimeUpdate(new PageTime(assignmentType, assignmentId, testId,
                        pageName, enterDate, pageTitle, leaveDate));
        writePagetimeUpdateToDB(putPagetimeURL, app);
    }

    public static void updateScormCourse(JSONObject assignObj, String assignmentType,
                                         String id, ApplicationState app) {
        // Stores the JSON text as is, keyed by type and the id parsed from the string. A
        // non-numeric id throws NumberFormatException, and then nothing is queued.
        String putScormURL = assignObj.toString();
        writeScormUpdateToDB(putScormURL, assignmentType, Integer.parseInt(id), app);
    }

    public static void updateScormInteractions(JSONObject interactionsObj,
                                               String assignmentType, String id, ApplicationState app) {
        // Same as the course update but filed as SCORM_INTERACTIONS. A non-numeric id also throws
        // here before anything is queued.
        String putInteractionsURL = interactionsObj.toString();
        writeScormInteractionsUpdateToDB(putInteractionsURL, assignmentType, Integer.parseInt(id), app);
    }

    public static void updateAssignmentAccessTimes(int assignmentId, String assignmentType, String launchTime, String exitTime, ApplicationState app) {
        // Launch and exit times are passed on as strings in whatever format the caller supplies,
        // and queued as a STANDARD row.
        String updateString = Constructor.getAccessUpdate(assignmentType, assignmentId, launchTime, exitTime);
        writeUpdateToDB(updateString, app);
    }

    public static void deleteNotification(int id, ApplicationState app) {
        // Deletes the local notification by id alone, with no user id, then queues the deletion.
        // Unlike the viewed update, no listener is told.
        app.db.deleteNotification(id);
        writeUpdateToDB(Constructor.getNotificationDeletedUpdate(id), app);
    }
}
