/*
 * Turns server JSON into local state: each parse method reads one section of a sync response and
 * writes rows through the db object, mostly between startTransaction and finishTransaction calls
 * in a finally block. Full responses replace data, usually cache an encrypted copy of the JSON
 * through saveJSONtoFile and delete rows whose ids are missing from a comma-separated list seeded
 * with -1; delta responses read *_changed and *_deleted arrays instead. parseDirtySections is the
 * router: it picks sections by substring match on a section string, or runs all of them, ANDs the
 * boolean results and sends a sync acknowledgement only when none failed. File downloads for
 * hierarchy, thumbnails, UI files, shortcuts and badges are queued on the file pool through
 * useTransferService, with finished actions that record what arrived. The static
 * queuedThumbnailNames list is shared between parseHierarchy, which resets it, and
 * parseHierarchyChildren, which fills it.
 */
package com.garsavo.opmw.json;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Comment;
import com.garsavo.opmw.containers.CustomFieldsAndParams;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Equivalency;
import com.garsavo.opmw.containers.EquivalencyHolder;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.GameGroups;
import com.garsavo.opmw.containers.GeoFenceLocationsUpdatedEvent;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.HierarchyChild;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Leaderboard;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.LibraryItems;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.Pair;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserState;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.db.OPRepository;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;
import com.garsavo.opmw.util.Zip;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the data coming from the server into proper models. It also
 * does light validation and error checking. Whenever possible the data is
 * parsed and acted upon without storing into a model.
 * 
 */
public class Parser
{
	/**
	 * Image names already queued for download during the current hierarchy parse. parseHierarchy
	 * replaces it with a new empty list at its start, and parseHierarchyChildren reads and adds to
	 * it, so parseHierarchyChildren must only be reached after a parseHierarchy call has created
	 * the list; before that the field holds null.
	 */
	public static ArrayList<String> queuedThumbnailNames;
	private static final String LOG_TAG = "Parser";
	private static final boolean DBG = false;
	
	/**
	 * Finished action for the hierarchy thumbnail zip. It unpacks the download into the thumbnail
	 * directory and then records zip_hash as the user's stored hierarchy zip hash, which is what
	 * downloadHierarchyZip compares against next time so the same zip is not fetched again.
	 */
	public static void handleThumbnailZip(final DownloadFile df, final ApplicationState rec, final String zip_hash) 
	{
		try
		{
			// An empty download is not unpacked, but the hash below is still stored for it; an
			// exception from unzip jumps to the catch and leaves the stored hash unchanged, so the
			// zip is requested again on a later parse.
			if (df.getFile().length() > 0)
				Zip.unzip(df.getFile(), Path.THUMBNAIL_DIRECTORY, df);

			rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_hierarchy_zip_hash", zip_hash);
		}
		catch (Exception ex)
		{
			// swallow
		}
	}
	
	/**
	 * Queues the file only when a file pool exists; with no pool the request is dropped rather
	 * than retried later, so callers that need the file must ask again on a later sync.
	 */
	public static void queueDownload(ApplicationState rec, final DownloadFile df) {
		if (rec.filePool != null) {
			rec.filePool.addDownload(df, false, true);
		}
	}
	
	/**
	 * Posts the device's default time zone id as a small JSON body, for example {"timezone":
	 * "Europe/Paris"}, to the timezone URL. Failures are swallowed, so a mismatch simply persists
	 * until the next environment parse sees it and starts another send.
	 */
	public static void sendTimezone(ApplicationState rec)
	{
		try
		{
			rec.connector.sendUpdateRequest(Request.getTimezoneURL(rec), "{\"timezone\": \"" + TimeZone.getDefault().getID() + "\"}", 895345154);
		} catch (Exception e)
		{		}
	}
	
	/**
	 * Queues a fresh download of the hierarchy file for one version. When the download finishes,
	 * the file is encrypted into a sibling ".encrypted" file, that file replaces the original when
	 * encryption wrote any bytes, the result is parsed, and only then is the version recorded as
	 * downloaded. An exception in the finished action leaves the downloaded-version preference
	 * unchanged, so parseEnvironment will request the file again.
	 */
	private static void downloadHierarchy(ApplicationState rec, final int finalHierarchy_ver)
	{
		final DownloadFile hierarchyFile = new DownloadFile(0, "hierarchy",
				"", FileUtils.getHierarchyFile(rec,finalHierarchy_ver), -1);
		// The version travels with the download entry as its tag text, e.g. version 7 becomes the
		// tag "7".
		hierarchyFile.setTag(""+finalHierarchy_ver);
		
		// Runs after the pool finishes the transfer, not now; the steps inside depend on the
		// downloaded plain file being present at hierarchyFile's path.
		hierarchyFile.setFinishedAction(new Runnable() {

			public void run() {
				try {
					//Create an empty encrypted file.
					File f = new File(hierarchyFile.getFile().getAbsolutePath()+".encrypted");
					f.createNewFile();
					
					//Encrypt file.
					rec.obfuscator.encryptFileToFile(hierarchyFile.getFile(),f,true);
					
					//If encryption was successful, rename to original.
					if(f.length()>0)
						f.renameTo(hierarchyFile.getFile());
					
					//Parse Hierarchy.
					parseHierarchy(hierarchyFile.getFile(),rec);
					// Reached only when creating, encrypting and renaming did not throw.
					// parseHierarchy catches its own errors and returns null, which is not checked
					// here, so a file that fails to parse is still recorded as downloaded.
					rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver_downloaded", finalHierarchy_ver);
				} catch (Exception e){}
			}
			
		});

		// A stale copy is removed before queuing, so the existence check in parseEnvironment fails
		// until the new download has completed and been processed.
		if (hierarchyFile.getFile().exists())
			hierarchyFile.getFile().delete();

		//Download the file.
			try {
				// useTransferService runs the runnable that queues the download; when the pool is
				// null at that moment nothing is queued and the hierarchy stays missing until a
				// later parse asks again.
				rec.useTransferService(new Runnable() {
					public void run() {
						if (rec.filePool != null) {
							//Add to download Queue.
							rec.filePool.addDownload(hierarchyFile, false, true);
						}
					}
				});
			} catch (Exception e) {}

}


	/**
	 * Queues the hierarchy thumbnail zip only when its hash differs from the one stored after the
	 * last successful unpack and is not empty. For example, stored "abc" and new "abc" returns at
	 * once; stored "abc" and new "def" queues a download whose finished action unpacks it and
	 * stores "def".
	 */
	private static void downloadHierarchyZip(final ApplicationState rec, final String zip_hash) {

		// Check if hierarchy zip has been modified
		// Get the stored hierarchy version
		final String stored_zip_hash = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_hierarchy_zip_hash", "");
	
		if (stored_zip_hash.equals(zip_hash))
			return; // The hash in the user pref and the current hash are the same

		if (zip_hash.equals(""))
			return; // no zip exists.

		// Unlike the hierarchy file, which uses id 0, the zip download is keyed to the current
		// user id and carries the expected hash.
		final DownloadFile hierarchyTNZip = new DownloadFile(PrefsUtils.getUserId(rec), "hierarchythumbnailzip",
				"", FileUtils.getHierarchyThumbnailZipFile(), -1, zip_hash);

		// The finished action runs handleThumbnailZip, which is where the new hash gets stored;
		// until then the stored hash keeps its old value.
		hierarchyTNZip.setFinishedAction(new Runnable() {
			public void run() {
				handleThumbnailZip(hierarchyTNZip, rec, zip_hash);
			}
		});

		try {
			rec.useTransferService(new Runnable() {
				public void run() {
					queueDownload(rec, hierarchyTNZip);
				}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * Collects image names for parent and everything below it: the parent's own image, each
	 * child's image, and for every grandchild a recursive call that adds that grandchild and its
	 * descendants. For a chain P, C, G, H the result is P, C, G, H. Null or empty names and
	 * duplicates are added as they are; rec is only handed down the recursion.
	 */
	public static ArrayList<String> getHierarchyImageFileNames(HierarchyChild parent, ApplicationState rec)
	{
		ArrayList<String> imageAL = new ArrayList<String>();
		imageAL.add(parent.getImage());
		
		if (parent.hasChildren())
		{
			for (HierarchyChild child : parent.getChildren())
			{
				imageAL.add(child.getImage());
				if (child.hasChildren())
				{
					for (HierarchyChild grandChild: child.getChildren())
					{
						// The recursive call adds the grandchild's own image first, so each node
						// appears once in the result.
						imageAL.addAll(getHierarchyImageFileNames(grandChild, rec)) ;
					}
				}
			}
		}
		return imageAL ;
	}

	/**
	 * Reads the array named jsonSLName, saves each item and its tests to the user's my-status
	 * tables, and returns the items in array order. With deleteExisting the user's my-status rows
	 * are removed first in a separate transaction, which parseMyStatus requests only for its first
	 * section so the later sections add to a fresh set. Any JSON or database error ends the loop
	 * and returns the items built so far.
	 */
	public static ArrayList<MyStatusItem> getMyStatusItems(JSONObject obj, String jsonSLName, ApplicationState rec, boolean deleteExisting )
	{
		ArrayList<MyStatusItem> msItemAL = new ArrayList<MyStatusItem>();
		ArrayList<MyStatusTest> msTestAL = new ArrayList<MyStatusTest>();

		try
		{
			JSONArray msItemJSONArray  = obj.getJSONArray(jsonSLName); 
			int status ;

			// The delete uses its own transaction, finished before the inserts below start, and
			// its errors are ignored so the inserts still run.
			if (deleteExisting)
			{
				try
				{
				rec.db.startTransaction();
					rec.db.deleteMyStatusRecords(PrefsUtils.getUserId(rec));
				}
				catch(Exception e)
				{
					
				}
				finally
				{
					try
					{
						rec.db.finishTransaction();
					}
					catch(Exception e5)
					{}
				}
			}
			
			
			// One transaction covers every item of this section; it is finished in the outer
			// finally block whether or not the loop completes.
			rec.db.startTransaction();
			int msItemALSize = msItemJSONArray.length();
			for (int t = 0; t < msItemALSize; ++t) 
			{
				int id = msItemJSONArray.getJSONObject(t).getInt("id");
				String name = msItemJSONArray.getJSONObject(t).getString("name");
				status = msItemJSONArray.getJSONObject(t).getInt("status"); 
				// The section name itself is stored as the item type, e.g. "courses" or
				// "testsets", so the same name must be used when reading these rows back.
				String type = jsonSLName;
				rec.db.saveMyStatusAssignment(id, PrefsUtils.getUserId(rec), type, name, status);
				// Reset for every item so an item without tests gets a null list instead of the
				// previous item's tests.
				msTestAL = null ;
				
				// Skill profiles carry no tests.
				if (!jsonSLName.equals("skillprofiles"))
				{
					JSONArray msTestJSONArray = msItemJSONArray.getJSONObject(t).getJSONArray("tests");
					// An empty tests array also leaves the list null rather than empty.
					if (msTestJSONArray.length() > 0 )
					{
						msTestAL = new ArrayList<MyStatusTest>() ;
						int msTestJsonArraySize = msTestJSONArray.length();
						for (int s = 0; s < msTestJsonArraySize; ++s) 
						{
							int msTestId = msTestJSONArray.getJSONObject(s).getInt("id");
							String msTestName = msTestJSONArray.getJSONObject(s).getString("name");
							double msTestScore = msTestJSONArray.getJSONObject(s).getDouble("score");
							int msTestUserAttempt = msTestJSONArray.getJSONObject(s).getInt("user_attempt") ;
							int msTestStatus = msTestJSONArray.getJSONObject(s).getInt("status") ;
							boolean msTestReview = msTestJSONArray.getJSONObject(s).getBoolean("review") ;
							
							rec.db.saveMyStatusTest(id, jsonSLName, PrefsUtils.getUserId(rec), msTestId, msTestName, msTestStatus, msTestUserAttempt, msTestScore, msTestReview);
							
							msTestAL.add( new MyStatusTest(msTestId, msTestName, msTestScore, msTestUserAttempt, msTestStatus, msTestReview));
						} 
					}
				}
				// Added after its tests are saved; an error in one of its tests drops this item
				// from the result while earlier rows stay written.
				msItemAL.add(new MyStatusItem (id, name, status, msTestAL ));

			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			rec.db.finishTransaction();
		}
		return msItemAL;
	}

	/**
	 * Passes the currently active activity, the status and vCode to the validation utilities; the
	 * id argument is not read, and any exception from the validation step is swallowed.
	 */
	public static void handleVCode(final ApplicationState rec, final int id, final int status, final String vCode) 
	{
		try 
		{
			ValidationUtils.processActivityValidationRequest(rec.getActiveActivity(), status, vCode, rec);
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Stores the user's limit-access flag and the access map for each listed week, then removes
	 * stored weeks that were not listed. The removal condition is SQL-like text: a base clause
	 * followed, per week, by AND (user_access_year != Y OR user_access_week != W). With entries
	 * (year 1, week 5) and (year 1, week 6), the condition matches only rows that differ from both
	 * weeks and are not the -1/-1 pair.
	 */
	public static void parseAccessHours(final JSONObject jsonObj, final ApplicationState rec) {
		// A response without limitaccess leaves stored access hours untouched, including the flag.
		if (jsonObj == null || !jsonObj.has("limitaccess"))
			return;
		
		StringBuilder sb = new StringBuilder();
		// The base clause is false only for a row whose year and week are both -1, so such a row
		// never matches the removal condition.
		sb.append("(user_access_year != -1 OR user_access_week != -1) ");

		// Saves and the removal share one transaction; an error skips the removal but the
		// transaction is still finished in the finally block.
		rec.db.startTransaction();
		try {
			boolean limitaccess = jsonObj.getBoolean("limitaccess");
			rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_limit_access", limitaccess);
			// Get the access array.
			JSONArray jsonAccessArray = jsonObj.getJSONArray("access");
			int jsonAccessArraySize = jsonAccessArray.length();
			for (int t = 0; t < jsonAccessArraySize; ++t) {
				// Get week and year.
				int year = jsonAccessArray.getJSONObject(t).getInt("year");
				int week = jsonAccessArray.getJSONObject(t).getInt("week");
				
				String access_string = jsonAccessArray.getJSONObject(t).getString("accessmap");
				rec.db.saveUserAccessHours(PrefsUtils.getUserId(rec), year, week, access_string);
				
				// Each clause excludes one listed week from the removal, so a week is kept if it
				// equals any listed (year, week) pair.
				sb.append(" AND (user_access_year != ");
				sb.append(year);
				sb.append(" OR user_access_week != ");
				sb.append(week);
				sb.append(")");
			}
			// Remove any weeks that were in the db but not in the updated access
			// hours.
			rec.db.deleteRedundantAccessHours(PrefsUtils.getUserId(rec), sb.toString());
		} catch (Exception e) {}
		finally {
			rec.db.finishTransaction();
		}
	}

	/**
	 * Saves activities with their user state and comments, both through db calls and as Activity
	 * objects in OPRepository. A full response (modifiedActivities false) first clears the user's
	 * activities and comments in the repository, then after the loop caches the JSON and deletes
	 * activities not listed; a delta reads activities_changed and removes those in
	 * activities_deleted. Returns false on any exception, after the transaction is finished.
	 */
	public static boolean parseActivities(JSONObject json, ApplicationState app, boolean modifiedActivities) {
		
		// Ids seen in this response, seeded with -1 so the list is never empty; ids 4 and 9 give
		// "-1, 4, 9".
		StringBuilder activitiesString = new StringBuilder("-1");
		
		app.db.startTransaction();
		
		try {			
			
			OPRepository oprepository = new OPRepository(app);
			
			JSONArray activities = null;
			
			// A delta without activities_changed processes no activities but still applies the
			// deletions below.
			if(modifiedActivities)
			{
				if(json.has( "activities_changed" ))
					activities = json.getJSONArray( "activities_changed" );
			}
			else
			{
				activities = json.getJSONArray( "activities" );
				
				// Only the repository copy is cleared here; db rows of activities no longer listed
				// are removed after the loop by deleteRedundantActivities.
				oprepository.deleteUserActivitiesAndComments(PrefsUtils.getUserId(app));
			}
			
			if(activities!=null)
			{
				final int len = activities.length();
				for (int i = 0; i < len; i++) {				
					JSONObject activity = activities.getJSONObject(i);
	
					int id = activity.getInt( "id" );
					String act_name = activity.getString( "activity_name" );
					String act_desc = activity.getString( "activity_desc" );
					String act_closure = activity.getString( "closure" );		
					String act_date_due = activity.getString( "date_due" );
					int duration = activity.getInt( "duration" );
					int duration_secs = activity.getInt( "duration_secs" );
					String act_type = activity.getString( "activity_type" );
					String upload_file = activity.getString( "upload_file" );
					// Optional keys fall back to defaults: 0 for numbers, empty text, false for
					// flags, and true for can_user_complete.
					int game_score = 0;
					if(activity.has("game_score"))
						game_score = activity.getInt( "game_score" );
					String act_img = "";
					if(activity.has("image"))
						act_img = activity.getString( "image" );
					int image_size = 0;
					if(activity.has("image_size"))
						image_size = activity.getInt( "image_size" );
					String act_metatags = "";
					if(activity.has("metatags"))
						act_metatags = activity.getString( "metatags" );
	
					String user_status = activity.getString( "user_status" );
					String activity_comment = activity.getString( "activity_comment" );
					String updated = activity.getString( "updated" );
					String act_language = "";
					if(activity.has("language"))
						act_language = activity.getString( "language" );
					boolean equivalent_completion = false;
					if(activity.has("equivalent_completion"))
						equivalent_completion = activity.getBoolean( "equivalent_completion" );
					boolean can_user_complete = true;
					if(activity.has("can_user_complete"))
						can_user_complete = activity.getBoolean( "can_user_complete" );
					int whiteboard_id = 0;
					if(activity.has("whiteboard_id"))
						whiteboard_id = activity.getInt( "whiteboard_id" );
					String whiteboard_status = "";
					if(activity.has("whiteboard_status"))
						whiteboard_status = activity.getString( "whiteboard_status" );
					String activity_action = "";
					if(activity.has("activity_action"))
						activity_action = activity.getString( "activity_action" );
					
					ArrayList<Comment> comments = new ArrayList<Comment>();
					
					// Without a comments array, the activity_comment becomes a single comment by
					// the current user, dated with the activity's updated value; with the array,
					// each entry keeps its own author and date.
					if(!activity.has("comments"))
					{
						Comment comment = new Comment(PrefsUtils.getUserId(app), id, PrefsUtils.getUserId(app), PrefsUtils.getUsername(app), updated, activity_comment, 0);	
						comments.add(comment);
					}
					else
					{											
						JSONArray commentsArray = activity.getJSONArray( "comments" );
						final int len2 = commentsArray.length();
						for (int j = 0; j < len2; j++) {				
							JSONObject comment = commentsArray.getJSONObject(j);
						
							int comment_user_id = comment.getInt( "comment_user_id" );
							String comment_user_name = comment.getString( "comment_user_name" );
							String comment_date = comment.getString( "comment_date" );
							String comment_text = comment.getString( "comment_text" );
							
							Comment newComment = new Comment(PrefsUtils.getUserId(app), id, comment_user_id, comment_user_name, comment_date, comment_text, 0);						
							comments.add(newComment);		
						}
					}
							
					// The shared activity row holds the description fields that do not depend on
					// the user; per-user status follows in saveUserActivity.
					app.db.saveActivity(id, act_name, act_desc, act_closure, act_date_due,
										duration, act_type, upload_file, game_score,
										act_img, image_size, act_metatags, act_language,
										equivalent_completion, whiteboard_id, activity_action);
					
					// Read before saveUserActivity overwrites it, so the stored upload status,
					// upload file and action can be carried into the new rows.
					Activity currentUserActivity = null;
					try {
						currentUserActivity = app.db.getUserActivity(PrefsUtils.getUserId(app), id);
					} catch (Exception e) {
						// no stored user activity: treated as a new one
					}
					
					// Upload status and file come from the stored row unless the new status is
					// "Pending", which resets them to 0 and empty text; an activity with no stored
					// row also gets those reset values.
					app.db.saveUserActivity(id, PrefsUtils.getUserId(app), user_status, 
								activity_comment, updated,
								(currentUserActivity != null && !user_status.equals( "Pending" )) ? currentUserActivity.getUserActivityUploadFileStatus() : 0,
								(currentUserActivity != null && !user_status.equals( "Pending" )) ? currentUserActivity.getUserActivityUploadFile() : "",
								whiteboard_status); 
							
					// Recorded only after both saves succeed, so an activity that threw is absent
					// from the list, though the whole call then fails anyway.
					activitiesString.append( ", ");
					activitiesString.append( id);
	            
					//Add CF's and Params
		    		Activity act = new Activity();
		    		
		    		// A throwaway Activity gathers custom fields and params;
		    		// parseCustomFieldsAndParams also saves the custom fields and appends
		    		// equivalencies to this object.
		    		parseCustomFieldsAndParams(app, PrefsUtils.getUserId(app), activity, act);
		    		// Resetting the list before the second parse drops the equivalencies appended
		    		// during parseCustomFieldsAndParams, so the list handed to the repository
		    		// holds one copy of each rather than two.
		    		act.setEquivalencies(new ArrayList<Equivalency>());
		    		parseEquivalencies(app, PrefsUtils.getUserId(app), activity, act);
		    		       		
		    		// The repository copy prefers the stored activity_action and upload file when
		    		// a stored user activity exists, while recommendation, rating, like, forum and
		    		// category fields come from optional keys with 0, false or empty defaults.
		    		oprepository.insert(new Activity(PrefsUtils.getUserId(app), id, act_name, act_desc, act_closure, act_date_due,
						duration, duration_secs, act_type, upload_file, game_score, image_size, act_img, act_metatags, user_status,
						activity_comment, updated, 
						currentUserActivity != null ? currentUserActivity.getActivityAction() : activity_action, 
						can_user_complete, 0, 
						currentUserActivity != null ? currentUserActivity.getUserActivityUploadFile() : "",
						act_language, equivalent_completion, whiteboard_id, whiteboard_status,		
						act.getCustom1(), act.getCustom2(), act.getCustom3(), act.getCustom4(), act.getCustom5(),act.getCustom6(), act.getCustom7(), act.getCustom8(), act.getCustom9(), act.getCustom10(),
						activity.has( "recommended" ) ? activity.getBoolean( "recommended" ) : false,
						activity.has( "recommended_by_id" ) ? activity.getInt( "recommended_by_id" ) : 0,
						activity.has( "recommended_by_name" ) ? activity.getString( "recommended_by_name" ) : "",
						activity.has( "recommended_date" ) ? activity.getString( "recommended_date" ) : "",
						activity.has( "assigned_by" ) ? activity.getString( "assigned_by" ) : "",
						activity.has( "user_rating" ) ? activity.getBoolean( "user_rating" ) : false,
						activity.has( "rating" ) ? activity.getInt( "rating" ) : 0,
						activity.has( "rating_user" ) ? activity.getInt( "rating_user" ) : 0,
						activity.has( "likes" ) ? activity.getInt( "likes" ) : 0,
						activity.has( "user_like" ) ? activity.getString( "user_like" ) : "",
						activity.has( "linked_forum" ) ? activity.getInt( "linked_forum" ) : 0,
						activity.has( "category_code" ) ? activity.getInt( "category_code" ) : 0,
						act.getParams(),
						act.getEquivalencies(),
						comments), comments);
				}
			}
			
			// Only full responses are cached to activities.json and pruned; a delta leaves the
			// cache as it was.
			if(!modifiedActivities)
			{
				saveJSONtoFile(json, "activities.json", app);
			
				app.db.deleteRedundantActivities(PrefsUtils.getUserId(app), activitiesString.toString());
			}
			else
			{				
				JSONArray deletions = null;
				
				if(json.has( "activities_deleted" ))
					deletions = json.getJSONArray( "activities_deleted" );
				
				int delLen = 0;
		
				if(deletions != null)
					delLen = deletions.length();
				
				StringBuilder deletedActivitiesString = new StringBuilder("-1");
				
				for (int i = 0; i < delLen; i++) {				
					JSONObject activity = deletions.getJSONObject(i);
	
					// An entry without id contributes -1, the same value that seeds the list, and
					// -1 is also passed to deleteUserActivityById.
					int id = -1;
					
					if(activity.has( "id" ))						
						id = activity.getInt( "id" );
					
					deletedActivitiesString.append( ", ");
					deletedActivitiesString.append(id + "");
					
					oprepository.deleteUserActivityById(PrefsUtils.getUserId(app), id);
				}
				
				// Repository rows are deleted one at a time in the loop, db rows in one call with
				// the collected list.
				app.db.deleteActivities(PrefsUtils.getUserId(app), deletedActivitiesString.toString());
			}
	        
	        // The finally block still runs after this return, so the transaction is finished on
	        // success too.
	        return true;

		} catch (Exception e) {
			return false;
		} finally {
			app.db.finishTransaction();
		}
	}
	

	/**
	 * Runs every section parser on a full, non-delta response. Passing null for sections works
	 * only because parseAll short-circuits every contains check and the display_hierarchy check
	 * tests for null first.
	 */
	public static void parseAllSections(JSONObject object, ApplicationState state)
	{
		parseDirtySections(object, null, true, state, false);
	}

	/**
	 * Full-sync overload: passes null for the delta object, so the shortcuts are taken from array
	 * and the default shortcut from object.
	 */
	public static boolean parseAltShortcuts(JSONArray array, JSONObject object, ApplicationState state, boolean progressivePull)
	{
		return parseAltShortcuts(null, array, object, state, progressivePull);
	}

	/**
	 * Caches the announcements JSON, then saves each message and the user's viewed flag and
	 * deletes announcements not listed. A response without messages is still cached but leaves
	 * stored announcements untouched.
	 */
	public static void parseAnnouncements(final JSONObject jsonObject, final ApplicationState state)
	{
		saveJSONtoFile(jsonObject, "announcements.json", state);
		StringBuilder dirtyIDsAnnouncements = new StringBuilder("-1");

		// Both a null object and a missing messages key skip the transaction entirely.
		if (jsonObject != null && jsonObject.has("messages"))
		{
			// Start database transaction.
			state.db.startTransaction();

			try
			{
				JSONArray jsonArray = jsonObject.getJSONArray("messages");
				int length = jsonArray.length();

				for (int i = 0; i < length; i++)
				{
					JSONObject childJsonObject = jsonArray.getJSONObject(i);

					int id = childJsonObject.getInt("id");
					String startDate = childJsonObject.getString("start_date");
					String endDate = childJsonObject.getString("end_date");
					String title = childJsonObject.getString("title");
					String text = childJsonObject.getString("text");
					boolean viewed = childJsonObject.getBoolean("viewed");
					boolean urgent = childJsonObject.has("urgent") ? childJsonObject.getBoolean("urgent") : false;
					String author = childJsonObject.getString("author");

					// The per-user viewed flag and the shared announcement row are saved
					// separately, so one announcement can be read by several users with different
					// flags.
					state.db.saveUserAnnouncement(PrefsUtils.getUserId(state), id, viewed);
					state.db.saveAnnouncement(id, startDate, endDate, title, text, author, urgent);

					dirtyIDsAnnouncements.append(", ").append(id);
				}

				// Runs only when every message parsed; an error skips the removal, keeping
				// announcements that might no longer be listed.
				state.db.deleteRedundantAnnouncements(PrefsUtils.getUserId(state), dirtyIDsAnnouncements.toString());
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Finish database transaction.
				state.db.finishTransaction();
			}
		}
	}

	/**
	 * Stores test sets as assignments of type "testset": each set writes a per-user row, a shared
	 * assignment row, its tests and prerequisites, and its custom fields. Full pulls read
	 * testsets, cache testsets.json and delete sets not listed; progressive pulls read
	 * testsets_changed and delete those in testsets_deleted. Returns false when any JSON or
	 * database call throws.
	 */
	public static boolean parseAssessmentSets(JSONObject testsetsJSONObject, ApplicationState state, boolean progressivePull)
	{
		JSONArray jsonArray = null;
		StringBuilder dirtyIDs = new StringBuilder("-1");

		// Start database transaction.
		state.db.startTransaction();

		try
		{
			if (progressivePull)
			{
				if (testsetsJSONObject.has("testsets_changed"))
					jsonArray = testsetsJSONObject.getJSONArray("testsets_changed");
			}
			else
			{
				jsonArray = testsetsJSONObject.getJSONArray("testsets");
			}

			// A progressive pull without testsets_changed processes zero sets but still applies
			// the deletions below.
			int length = (jsonArray == null) ? 0 : jsonArray.length();
			// Set for each set, and 0 when "duration" is missing.
			int duration = 0;
			for (int i = 0; i < length; i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				int id = jsonObject.getInt("id");
				String name = jsonObject.getString("name");
				String description = jsonObject.getString("description");
				int status = jsonObject.getInt("status");
				boolean approved = jsonObject.getBoolean("approved");
				boolean optional = jsonObject.getBoolean("optional");
				String image = jsonObject.has("image") ? jsonObject.getString("image") : "";
				int imageSize = jsonObject.has("image_size") ? jsonObject.getInt("image_size") : 0;
				int objUserPoints = jsonObject.has("obj_user_points") ? jsonObject.getInt("obj_user_points") : -1;
				String gameScoreType = jsonObject.has("game_score_type") ? jsonObject.getString("game_score_type") : "";
				int gameScore = jsonObject.has("game_score") ? jsonObject.getInt("game_score") : -1;
				String metatags = jsonObject.has("metatags") ? jsonObject.getString("metatags") : "";
				String displayTags = jsonObject.has("display_tags") ? jsonObject.getString("display_tags") : "";
				boolean userRating = jsonObject.has("user_rating") ? jsonObject.getBoolean("user_rating") : false;
				double rating = jsonObject.has("rating") ? jsonObject.getDouble("rating") : 0;
				double ratingUser = jsonObject.has("rating_user") ? jsonObject.getDouble("rating_user") : 0;
				int linkedForum = jsonObject.has("linked_forum") ? jsonObject.getInt("linked_forum") : 0;
				int attestId = jsonObject.has("attest_id") ? jsonObject.getInt("attest_id") : 0;
				String attestMsg = jsonObject.has("attest_msg") ? jsonObject.getString("attest_msg") : "";
				duration = jsonObject.has("duration") ? jsonObject.getInt("duration") : 0;
				// duration_secs falls back to the duration in minutes times 60, e.g. a duration of
				// 15 gives 900.
				int durationSecs = jsonObject.has("duration_secs") ? jsonObject.getInt("duration_secs") : duration * 60;
				boolean wifiOnly = jsonObject.has("wifi_only") ? jsonObject.getBoolean("wifi_only") : false;
				// Missing date fields get a fixed default timestamp text rather than empty text,
				// so later date parsing sees a well-formed value.
				String dueDate = jsonObject.has("due_date") ? jsonObject.getString("due_date") : "1970-01-01 00:00:00";
				boolean favorite = jsonObject.has("favorite") ? jsonObject.getBoolean("favorite") : false;
				String favoriteDate = jsonObject.has("favorite_date") ? jsonObject.getString("favorite_date") : "1970-01-01 00:00:00";
				String language = jsonObject.has("language") ? jsonObject.getString("language") : "";
				boolean requiredTime = jsonObject.has("required_time") ? jsonObject.getBoolean("required_time") : false;
				String notes = jsonObject.has("notes") ? jsonObject.getString("notes") : "";
				String assignedDate = jsonObject.has("assigned_date") ? jsonObject.getString("assigned_date") : "1970-01-01 00:00:00";
				String completedDate = jsonObject.has("completed_date") ? jsonObject.getString("completed_date") : "1970-01-01 00:00:00";
				String availEnd = jsonObject.has("avail_end") ? jsonObject.getString("avail_end") : "1970-01-01 00:00:00";
				String accessEnds = jsonObject.has("access_ends") ? jsonObject.getString("access_ends") : "1970-01-01 00:00:00";
				boolean recommended = jsonObject.has("recommended") ? jsonObject.getBoolean("recommended") : false;
				int recommendedById = jsonObject.has("recommended_by_id") ? jsonObject.getInt("recommended_by_id") : 0;
				String recommendedByName = jsonObject.has("recommended_by_name") ? jsonObject.getString("recommended_by_name") : "";
				String recommendedDate = jsonObject.has("recommended_date") ? jsonObject.getString("recommended_date") : "1970-01-01 00:00:00";
				String foreignSource = jsonObject.has("foreign_source") ? jsonObject.getString("foreign_source") : "";
				boolean equivalentCompletion = jsonObject.has("equivalent_completion") ? jsonObject.getBoolean("equivalent_completion") : false;
				int templateId = jsonObject.has("template_id") ? jsonObject.getInt("template_id") : 0;
				String userLike = jsonObject.has("user_like") ? jsonObject.getString("user_like") : "";
				int likes = jsonObject.has("likes") ? jsonObject.getInt("likes") : 0;

				// The per-user row holds status, approval, points, the user's rating, favorite,
				// notes, dates, recommendation and like; the two trailing empty texts fill the
				// fields that only courses use for their cmi5 menus.
				state.db.saveUserAssignment(PrefsUtils.getUserId(state), id, "testset", status, approved, optional, objUserPoints, ratingUser, favorite, favoriteDate, notes, assignedDate, completedDate, availEnd, accessEnds, recommended, recommendedById, recommendedByName, recommendedDate, userLike, "", "");
				// Test sets carry no file, so size 0 and an empty hash are stored; the
				// mobile-browser field gets "na" and template_id is passed through.
				state.db.saveAssignment(id, "testset", name, description, duration, 0, image, imageSize, "", gameScoreType, gameScore, metatags, displayTags, userRating, rating, linkedForum, attestId, attestMsg, wifiOnly, dueDate, "", "", language, durationSecs, requiredTime, foreignSource, equivalentCompletion, likes, "na", templateId, new JSONObject());

				dirtyIDs.append(", ").append(id);

				// Called for every set, so tests linked to the set and its prerequisites are
				// refreshed on each parse.
				parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(state), jsonObject, id, "testset", state);
				// This Assignment only carries the identity parseCustomFieldsAndParams needs to
				// save custom fields and equivalencies under.
				Assignment assignment = new Assignment(PrefsUtils.getUserId(state), id, "testset", name, true, equivalentCompletion);
				parseCustomFieldsAndParams(state, PrefsUtils.getUserId(state), jsonObject, assignment);
			}

			// Ids collected above are used for pruning only on full pulls; a progressive pull
			// names its deletions explicitly.
			if (!progressivePull)
			{
				saveJSONtoFile(testsetsJSONObject, "testsets.json", state);
				state.db.deleteRedundantAssignments(PrefsUtils.getUserId(state), "testset", dirtyIDs.toString());
			}
			else
			{
				StringBuilder deletedIDs = new StringBuilder("-1");
				// An entry without id appends "-1", matching the list's seed.
				JSONArray jsonAssignmentArray = testsetsJSONObject.has("testsets_deleted") ? testsetsJSONObject.getJSONArray("testsets_deleted") : null;
				length = jsonAssignmentArray == null ? 0 : jsonAssignmentArray.length();

				for (int j = 0; j < length; j++)
				{
					JSONObject childJsonObject = jsonAssignmentArray.getJSONObject(j);
					deletedIDs.append(", ").append(childJsonObject.has("id") ? childJsonObject.getInt("id") : "-1");
				}

				// Removes only the test sets named in testsets_deleted for this user.
				state.db.deleteAssignments(PrefsUtils.getUserId(state), "testset", deletedIDs.toString());
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Finish database transaction.
			state.db.finishTransaction();
		}

		return true;
	}

	/**
	 * Saves tests, their questions and answers, then on a full pull removes tests, questions and
	 * answers not in the response. Parallel arrays track what each test kept: test 7 with question
	 * 30 holding answers 100 and 101 gives testIDs[0]="7", questionIDsTest[0]="-1, 30",
	 * questionIDsQuestion[0][0]="30" and answerIDsQuestion[0][0]="-1, 100, 101". A test with a
	 * JSON error is skipped, leaving its entries at that index unset.
	 */
	public static boolean parseAssessments(JSONArray assessmentsJSONArray, ApplicationState state, boolean progressivePull)
	{
		// Cached before the transaction starts, so the file is written even when parsing later
		// fails.
		if (!progressivePull) saveJSONtoFile(assessmentsJSONArray, "assessments.json", state);

		StringBuilder dirtyIDsTests = new StringBuilder("-1");

		// Start database transaction.
		state.db.startTransaction();

		try
		{
			// Every array is sized to the number of tests in the response so index i always refers
			// to the same test.
			int testAmount = assessmentsJSONArray.length();
			String[] testIDs = new String[testAmount];
			String[] questionIDsTest = new String[testAmount];
			String[][] questionIDsQuestion = new String[testAmount][];
			String[][] answerIDsQuestion = new String[testAmount][];

			for (int i = 0; i < testAmount; i++)
			{
				final JSONObject testJSONObject = assessmentsJSONArray.getJSONObject(i);

				// A JSON error inside one test skips only that test; other exception types reach
				// the outer catch and fail the whole call.
				try
				{
					int testId = testJSONObject.getInt("id");
					String name = testJSONObject.getString("name");
					String description = testJSONObject.getString("description");
					int retakes = testJSONObject.getInt("retakes");
					int restarts = testJSONObject.has("restarts") ? testJSONObject.getInt("restarts") : 0;
					int attempts = testJSONObject.getInt("attempts");
					int lastScore = testJSONObject.getInt("last_score");
					int status = testJSONObject.getInt("status");
					boolean requireAnswers = testJSONObject.has("require_answers") ? testJSONObject.getBoolean("require_answers") : false;
					int resultsDisplay = testJSONObject.getInt("results_display");
					String testType = testJSONObject.getString("test_type");
					String questionPresentation = testJSONObject.has("question_presentation") ? testJSONObject.getString("question_presentation") : "Multipage";

					// Attempts, status and last score are written from this response only when
					// SyncUtils.isGatewayObsolete returns true for the given version text.
					if (SyncUtils.isGatewayObsolete(state, "5.4.31")) state.db.updateUserTestResult(PrefsUtils.getUserId(state), testId, attempts, status, lastScore);

					HashMap<String, String> testParams = new HashMap<String, String>();
					// Only string-valued params are kept; numbers, booleans and nested objects are
					// skipped silently.
					if (testJSONObject.has("params"))
					{
						final JSONObject testParamsJSONObject = testJSONObject.getJSONObject("params");

						Iterator<String> key = testParamsJSONObject.keys();
						while (key.hasNext())
						{
							String next = key.next();

							if (testParamsJSONObject.get(next) instanceof String)
								testParams.put(next, testParamsJSONObject.getString(next));
						}
					}
					// Saved before its questions, so a test whose questions fail still has its row
					// and is in the kept list.
					state.db.saveTest(PrefsUtils.getUserId(state), testId, name, description, retakes, restarts, requireAnswers, resultsDisplay, testType, questionPresentation, testParams);
					dirtyIDsTests.append(", ").append(testId);

					final JSONArray questions = testJSONObject.getJSONArray("questions");
					int questionsAmount = questions.length();

					StringBuilder dirtyIDsQuestions = new StringBuilder("-1");
					// Sized to this test's question count; a test skipped for an error keeps null
					// here.
					questionIDsQuestion[i] = new String[questionsAmount];
					answerIDsQuestion[i] = new String[questionsAmount];
					for (int j = 0; j < questionsAmount; j++)
					{
						final JSONObject questionJSONObject = questions.getJSONObject(j);

						int id = questionJSONObject.getInt("id");
						int type = questionJSONObject.getInt("type");
						String text = questionJSONObject.getString("text");
						final int assetId = questionJSONObject.has("asset_id") ? questionJSONObject.getInt("asset_id") : 0;
						String remediationCorrect = questionJSONObject.has("remediation_correct") ? questionJSONObject.getString("remediation_correct") : "";
						String remediationWrong = questionJSONObject.has("remediation_wrong") ? questionJSONObject.getString("remediation_wrong") : "";
						String commentTag = questionJSONObject.has("comment_tag") ? questionJSONObject.getString("comment_tag") : "";

						HashMap<String, String> questionParams = new HashMap<String, String>();
						if (questionJSONObject.has("params"))
						{
							final JSONObject questionParamsJSONObject = questionJSONObject.getJSONObject("params");

							Iterator<String> key = questionParamsJSONObject.keys();
							while (key.hasNext())
							{
								String next = key.next();

								if (questionParamsJSONObject.get(next) instanceof String)
									questionParams.put(next, questionParamsJSONObject.getString(next));
							}
						}

						state.db.saveTestQuestion(testId, id);
						// j, the question's index in the array, is stored as its order within the
						// test.
						state.db.saveQuestion(j, id, type, text, assetId, remediationCorrect, remediationWrong, commentTag, questionParams);
						// Each question with an asset starts its own thread to queue the asset
						// download, so a test with ten asset questions starts ten threads; the
						// parse does not wait for them.
						if (assetId != 0) new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								Thread.currentThread().setName("ParseAssessmentsAssetsDownloadThread");
								Downloader.addTestAssetDownload(state, assetId, null);
							}
						}).start();

						dirtyIDsQuestions.append(", ").append(id);
						final JSONArray answers = questionJSONObject.getJSONArray("answers");
						int answersAmount = answers.length();

						StringBuilder dirtyIDsAnswers = new StringBuilder("-1");
						for (int k = 0; k < answersAmount; k++)
						{
							final JSONObject answerJSONObject = answers.getJSONObject(k);

							int answerId = answerJSONObject.getInt("id");
							String answerText = answerJSONObject.getString("text");
							boolean correct = answerJSONObject.getBoolean("correct");

							// k is stored as the answer's order, and the correct flag as 1 or 0.
							state.db.saveQuestionAnswer(k, id, answerId, answerText, correct ? 1 : 0);

							dirtyIDsAnswers.append(", ").append(answerId);
						}

						// Filled only after all answers of the question parsed, so the question id
						// and its kept answers stay at matching indexes.
						questionIDsQuestion[i][j] = "" + id;
						answerIDsQuestion[i][j] = dirtyIDsAnswers.toString();
					}
					testIDs[i] = "" + testId;
					questionIDsTest[i] = dirtyIDsQuestions.toString();

				}
				catch (JSONException e)
				{
				}
			}

			// The transaction is finished here so the deletions below run after the saves; the
			// finally block calls finishTransaction again inside its own try and ignores any error
			// from that call.
			state.db.finishTransaction();

			if (!progressivePull)
			{
				state.db.deleteRedundantTests(PrefsUtils.getUserId(state), dirtyIDsTests.toString());
				state.db.deleteRedundantQuestions(testIDs, questionIDsTest);
				state.db.deleteRedundantAnswers(questionIDsQuestion, answerIDsQuestion);
			}
			else
			{
				// Progressive pulls do not prune by id lists; they call deleteOrphanedTests
				// instead.
				state.db.deleteOrphanedTests();
			}
		}
		catch (Exception e)
		{
			// Returned after the finally block runs; JSON errors in single tests never reach here.
			return false;
		}
		finally
		{
			// Finish database transaction.
			try
			{
				state.db.finishTransaction();
			}
			catch (Exception e)
			{
			}
		}

		return true;
	}

	
	/**
	 * Links the tests of an assignment in order and saves the user's per-test status, then parses
	 * the assignment's prerequisites. A non-empty test_info array wins over tests. Each entry
	 * supplies id or test_id; missing sco_status, attempts and score become -1 and a missing
	 * version_no becomes 1. Errors are swallowed, so a failure stops the remaining tests and skips
	 * the prerequisites.
	 */
	public static void parseAssignmentTestAndPrereqs(int userId, JSONObject json, int assignId, String type, ApplicationState mAppState) {
		try {
			JSONArray tests = null;
			if (json.has("test_info") && json.getJSONArray("test_info").length() > 0)
				tests = json.getJSONArray("test_info");
			else if (json.has("tests"))
				tests = json.getJSONArray("tests");
			
			if (tests != null && tests.length() > 0) {
				for (int i=0,len=tests.length(); i<len; i++) {
					
					int testId = tests.getJSONObject(i).has("id") ? tests.getJSONObject(i).getInt("id") : tests.getJSONObject(i).getInt("test_id");
					
					// i, the entry's index, is saved as the test's order within the assignment.
					mAppState.db.saveAssignmentTest(assignId, type, testId, i);

					int status = tests.getJSONObject(i).has("sco_status") ? tests.getJSONObject(i).getInt("sco_status") : -1;
					int attempts = tests.getJSONObject(i).has("attempts") ? tests.getJSONObject(i).getInt("attempts") : -1 ;
					int score = tests.getJSONObject(i).has("score") ? tests.getJSONObject(i).getInt("score") : -1 ;
					int version = tests.getJSONObject(i).has("version_no") ? tests.getJSONObject(i).getInt("version_no") : 1 ;
					
					// Both branches save the same row, so a missing sco_status is stored as -1
					// along with the other values.
					if (status > -1)
						mAppState.db.saveUserTest(PrefsUtils.getUserId(mAppState), type,assignId, testId, version, status, attempts, score, 0);
					else
						mAppState.db.saveUserTest(PrefsUtils.getUserId(mAppState), type,assignId, testId, version, status, attempts, score, 0);
					
				}
			}

			// Runs even when no tests were listed, so prerequisites are refreshed for every
			// assignment that reaches this line.
			parsePrerequisites(userId, json, assignId, type, mAppState);

		} catch (Exception e) { }
	}
	
	
	/**
	 * Saves the branding id, size and file name for the customer, then caches the JSON with
	 * filename rewritten to the local branding path for this customer, e.g. BRANDING_DIRECTORY +
	 * "/" + 12 for customer 12. The database keeps the server's file name because brand_file is
	 * read before the rewrite.
	 */
	public static void parseBranding(JSONObject json, ApplicationState mAppState) {

		mAppState.db.startTransaction();
		try {
			
			int brand_id = json.getInt("id");
			int brand_size = json.getInt("filesize");
			String brand_file = json.getString("filename");

			// An empty filename stays empty in the cached JSON, which distinguishes "no branding
			// file" from a local path.
			if (json.has("filename") && !json.getString("filename").equals("")) {
                json.put("filename", Path.BRANDING_DIRECTORY + "/" + PrefsUtils.getCustId(mAppState));
            }

			mAppState.db.saveCustomerBranding(PrefsUtils.getCustId(mAppState), brand_id, brand_size, brand_file);

		} catch (Exception ignored) { }
		
		finally { mAppState.db.finishTransaction(); }
		
		// Outside the try, so the JSON is cached even when id, filesize or filename were missing
		// and nothing was saved.
		saveJSONtoFile(json, "branding.json", mAppState);
	}
	

	/**
	 * Stores three phone numbers as longs after stripping dashes, e.g. "12-34" becomes 1234. A
	 * null object or a response without primary does nothing; a missing opri or mobile key, or
	 * text that is not a number after stripping, abandons the whole save.
	 */
	public static void parseCellcastInfo(JSONObject json, ApplicationState mAppState) {

		if (null != json && json.has("primary")) {
			mAppState.db.startTransaction();
			try {

				long primary = Long.parseLong(json.getString("primary").replace("-", ""));
				long opri = Long.parseLong(json.getString("opri").replace("-", ""));
				long mobile = Long.parseLong(json.getString("mobile").replace("-", ""));
				mAppState.db.saveCustomerCellcast(PrefsUtils.getCustId(mAppState), primary, opri, mobile);

			} catch (Exception ignored) { }
			finally { mAppState.db.finishTransaction(); }
		}
		
	}
	
    /**
     * Parses the courses returned from the API.
     * 
     * For a full result, courses not included are deleted; when
     * parsing only the changed courses, the courses listed in
     * "courses_deleted" are deleted.
     * 
     * @return false if parsing failed
     */
    public static boolean parseCourses(JSONObject json, ApplicationState mAppState, boolean changedOnly) {
    	 
    	// Course ids kept in this response, seeded with -1 so the removal list is never empty.
    	StringBuilder assign_list = new StringBuilder("-1");
	    
    	mAppState.db.startTransaction();
    	try {

            // A changed-only call without courses_changed skips the loop but still applies
            // courses_deleted below.
            JSONArray courses=null;
    		if (changedOnly) {
                if (json.has("courses_changed"))
                    courses = json.getJSONArray("courses_changed");
            }
    		else
    			courses = json.getJSONArray("courses");

    		
    		if (courses != null) {
                int len = courses.length();
                for (int i=0;i<len;i++) {

                    JSONObject data = courses.getJSONObject(i);

                    /* Generic Info */
                    int course_id = data.getInt("id");
                    String title = data.getString("name");
                    String desc = data.getString("description");
                    int duration = data.getInt("duration"); // in minutes
                    // Missing duration_secs is derived from the minutes, e.g. 20 gives 1200.
                    int duration_secs = (data.has("duration_secs")) ? data.getInt("duration_secs") : duration * 60;
                    int status = data.getInt("status");
                    boolean approved = data.getBoolean("approved");
                    boolean optional = data.getBoolean("optional");
                    String cImage_md5 = (data.has("image")) ? data.getString("image") : "";
                    int cImage_size = (data.has("image_size")) ? data.getInt("image_size") : 0;
                    int scorm_size = data.getInt("zip_filesize");
                    String scorm_md5 = data.getString("zip_hash");
                    int obj_user_points = (data.has("obj_user_points")) ? data.getInt("obj_user_points") : -1;
                    String game_score_type = (data.has("game_score_type")) ? data.getString("game_score_type") : "";
                    int game_score = (data.has("game_score")) ? data.getInt("game_score") : -1;
                    String tags = (data.has("metatags")) ? data.getString("metatags") : "";
                    String display_tags = (data.has("display_tags")) ? data.getString("display_tags") : "";
                    boolean cur_user_rating = (data.has("user_rating")) ? data.getBoolean("user_rating") : false;
                    double avg_user_rating = (data.has("rating")) ? data.getDouble("rating") : 0;
                    double cur_user_rating_float = (data.has("rating_user")) ? data.getDouble("rating_user") : 0;
                    int forum_id = (data.has("linked_forum")) ? data.getInt("linked_forum") : 0;
                    int attest_id = (data.has("attest_id")) ? data.getInt("attest_id") : 0;
                    String attest_msg = (data.has("attest_msg")) ? data.getString("attest_msg") : "";
                    boolean wifi_only = (data.has("wifi_only")) ? data.getBoolean("wifi_only") : false;
                    String due_date =(data.has("due_date")) ? data.getString("due_date") : "1970-01-01 00:00:00";
                    String course_type =(data.has("course_type")) ? data.getString("course_type") : "";
                    String tincan_launch_url =(data.has("tincan_launch_url")) ? data.getString("tincan_launch_url") : "";
                    boolean favorite = (data.has("favorite")) ? data.getBoolean("favorite") : false;
                    String favorite_date = (data.has("favorite_date")) ? data.getString("favorite_date") : "1970-01-01 00:00:00";
                    String language =(data.has("language")) ? data.getString("language") : "";
                    boolean required_time =(data.has("required_time")) ? data.getBoolean("required_time") : false;
                    String notes =(data.has("notes")) ? data.getString("notes") : "";
                    String assigned_date = (data.has("assigned_date")) ? data.getString("assigned_date") : "1970-01-01 00:00:00";
                    String completed_date = (data.has("completed_date")) ? data.getString("completed_date") : "1970-01-01 00:00:00";
                    String avail_end = (data.has("avail_end")) ? data.getString("avail_end") : "1970-01-01 00:00:00";
                    boolean recommended = data.has("recommended") ? data.getBoolean("recommended") : false;
                    int recommended_by_id = data.has("recommended_by_id") ? data.getInt("recommended_by_id") : 0;
                    String recommended_by_name = data.has("recommended_by_name") ? data.getString("recommended_by_name") : "";
                    String recommended_date = data.has("recommended_date") ? data.getString("recommended_date") : "1970-01-01 00:00:00";
                    String foreign_source = data.has("foreign_source") ? data.getString("foreign_source") : "";
                    boolean equiv_completion = data.has("equivalent_completion") ? data.getBoolean("equivalent_completion") : false;
                    String user_like = data.has("user_like") ? data.getString("user_like") : "";
                    int likes = data.has("likes") ? data.getInt("likes") : 0;
                    // a cmi5 course's lessons (Assignment's cmi5_menu_json / cmi5_menu_html), which its player launches
                    String cmi5_json = data.has("cmi5_menu_json") ? data.getString("cmi5_menu_json") : "";
                    String cmi5_html = data.has("cmi5_menu_html") ? data.getString("cmi5_menu_html") : "";
                    // mobile_browser falls back to "Y" or "N" from the customer's outside-content
                    // preference, which parseEnvironment stores, so environment parsing before
                    // courses affects this default.
                    String use_mobile_browser = data.has("mobile_browser") ? data.getString("mobile_browser")
                            : mAppState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(mAppState), "cust_pref_outside_content", false) ? "Y" : "N";

                    // Courses are the type that fills the last two per-user fields with the cmi5
                    // menu JSON and HTML; access_ends is passed as empty text.
                    mAppState.db.saveUserAssignment(PrefsUtils.getUserId(mAppState), course_id, "course", status, approved, optional, obj_user_points, cur_user_rating_float, favorite, favorite_date,
                            notes, assigned_date, completed_date, avail_end, "", recommended, recommended_by_id, recommended_by_name, recommended_date, user_like, cmi5_json, cmi5_html);

                    // The package size and hash come from zip_filesize and zip_hash and are stored
                    // in the assignment's file size and hash fields; template id is 0.
                    mAppState.db.saveAssignment(course_id, "course", title, desc, duration, scorm_size, cImage_md5, cImage_size, scorm_md5, game_score_type, game_score, tags,
                            display_tags, cur_user_rating, avg_user_rating, forum_id, attest_id, attest_msg, wifi_only, due_date, course_type, tincan_launch_url, language, duration_secs,
                            required_time, foreign_source, equiv_completion, likes, use_mobile_browser, 0, new JSONObject());

                    // add assignments to a list in order to delete
                    // any assignments not returned via API call;
                    assign_list.append(", ").append(course_id);

                    // Tests, user test status and prerequisites for this course are refreshed
                    // inside the same transaction.
                    parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(mAppState), data, course_id, "course", mAppState);

                    Assignment assignment = new Assignment(PrefsUtils.getUserId(mAppState), course_id,
                            "course", title, true, equiv_completion);
                    // Custom fields and equivalencies are saved under the course's identity;
                    // failures there return false but do not fail the course parse.
                    Parser.parseCustomFieldsAndParams(mAppState, PrefsUtils.getUserId(mAppState), data, assignment);
                }
            }

            // save full result
            if (!changedOnly) {
            	// Only full results are cached to courses.json.
            	saveJSONtoFile(json, "courses.json", mAppState);

            	// delete redundant assignments (not found in downloaded response)
            	mAppState.db.deleteRedundantAssignments(PrefsUtils.getUserId(mAppState), "course", assign_list.toString());

            } else {
            	// Ids named for removal, seeded with -1; an entry without id appends "-1".
            	StringBuilder assigns_deleted = new StringBuilder("-1");

            	JSONArray courses_deleted = json.has("courses_deleted") ? json.getJSONArray("courses_deleted") : null;

            	int num_deleted = (courses_deleted != null) ? courses_deleted.length() : 0;

            	for (int i=0; i<num_deleted; i++) {
                	JSONObject cd = courses_deleted.getJSONObject(i);
                	assigns_deleted.append(", ").append(cd.has("id") ? cd.getInt("id") : "-1");
            	}

            	// Removes only the courses named in courses_deleted for this user.
            	mAppState.db.deleteAssignments(PrefsUtils.getUserId(mAppState), "course", assigns_deleted.toString());
            }

        } catch (Exception e) {
            return false;
    	} finally {
            mAppState.db.finishTransaction();
    	}

        return true;
    }

    /**
     * Copies each present custom1..custom10 value into its setter and into the params map, adds
     * every string-valued entry of params, saves the custom fields for the user and then parses
     * equivalencies into the same holder. A JSON error returns false before the save. A params key
     * such as "custom1" replaces the map entry but not the setter value, because params are added
     * after the custom fields.
     */
    public static boolean parseCustomFieldsAndParams(ApplicationState mAppState, int userId, JSONObject data,
                                                   CustomFieldsAndParams params) {
        try {
            if (data.has("custom1")) {
                params.setCustom1(data.getString("custom1"));
                params.getParams().put("custom1", params.getCustom1());
            }
            if (data.has("custom2")) {
                params.setCustom2(data.getString("custom2"));
                params.getParams().put("custom2", params.getCustom2());
            }
            if (data.has("custom3")) {
                params.setCustom3(data.getString("custom3"));
                params.getParams().put("custom3", params.getCustom3());
            }
            if (data.has("custom4")) {
                params.setCustom4(data.getString("custom4"));
                params.getParams().put("custom4", params.getCustom4());
            }
            if (data.has("custom5")) {
                params.setCustom5(data.getString("custom5"));
                params.getParams().put("custom5", params.getCustom5());
            }
            if (data.has("custom6")) {
                params.setCustom6(data.getString("custom6"));
                params.getParams().put("custom6", params.getCustom6());
            }
            if (data.has("custom7")) {
                params.setCustom7(data.getString("custom7"));
                params.getParams().put("custom7", params.getCustom7());
            }
            if (data.has("custom8")) {
                params.setCustom8(data.getString("custom8"));
                params.getParams().put("custom8", params.getCustom8());
            }
            if (data.has("custom9")) {
                params.setCustom9(data.getString("custom9"));
                params.getParams().put("custom9", params.getCustom9());
            }
            if (data.has("custom10")) {
                params.setCustom10(data.getString("custom10"));
                params.getParams().put("custom10", params.getCustom10());
            }

            // Only string values are copied; numeric or nested params are skipped.
            if (data.has("params")) {
                JSONObject customParams = data.getJSONObject("params");
                Iterator<String> it = customParams.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (customParams.get(key) instanceof  String) {
                        String value = customParams.getString(key);
                        params.getParams().put(key, value);
                    }
                }
            }

            // Saved once all fields are set, so the stored record matches the holder.
            mAppState.db.saveUserCustomFields(userId, params);

            // The equivalency result is not checked, so its failures do not change the returned
            // value.
            parseEquivalencies(mAppState, userId, data, params);

            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    
    /**
     * Parses the named sections of a full response: parseAll and the delta flag are both false.
     */
    public static void parseDirtySections(JSONObject json, String sections, ApplicationState mAppState) {
        parseDirtySections(json, sections, false, mAppState, false);
    }
	

    /**
     * Stores the environment section as customer and user preferences, queues UI and hierarchy
     * downloads when newer versions exist, saves the user, media categories, groups and geofence
     * locations, caches a trimmed copy of the JSON and, when the production server changed, moves
     * the database and files to the new server. The required keys read first must all be present
     * or nothing is stored. Returns false on any exception; the finally block finishes the
     * transaction only while rec.db is set and always resets OPCache.
     */
    public static boolean parseEnvironment(JSONObject environmentJson, final ApplicationState rec) {
        rec.db.startTransaction();
        try {
            // All keys read without a has check are required; a single missing one throws before
            // any preference is written.
            boolean encrypted = environmentJson.getBoolean("encrypt_mobile_data");
            String widgetVersion = environmentJson.getString("widget_version");
            String gatewayVersion = environmentJson.getString("gateway_version");
            String widgetUrl = environmentJson.getString("widget_url");
            boolean updateRequired = environmentJson.getBoolean("update_required");
            boolean passwordPrompt = environmentJson.getBoolean("password_prompt");
            String productionUrl = environmentJson.getString("production_url");
            String stagingUrl = environmentJson.getString("staging_url");
            boolean changePassword = environmentJson.getBoolean("change_pswd");
            int minPasswordLength = environmentJson.getInt("pswd_length");
            boolean strongPassword = environmentJson.getBoolean("pswd_strong");
            boolean complexPassword = environmentJson.getBoolean("pswd_complex");
            int inactiveWipe = environmentJson.getInt("inactive_wipe");
            String passwordExpires = environmentJson.getString("password_expires");
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", encrypted);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_version", gatewayVersion);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_widget_version", widgetVersion);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_widget_url", widgetUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_update_required", updateRequired);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", passwordPrompt);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", productionUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", stagingUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password", changePassword);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_length", minPasswordLength);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_strong", strongPassword);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_complex", complexPassword);
            // The inactive-wipe value is stored through the encrypted preference setter, unlike
            // the neighbouring password settings.
            rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_inactive_wipe", inactiveWipe, rec);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_expires", passwordExpires);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_url", environmentJson.getString("gateway_url"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_login_attempts", environmentJson.getInt("login_attempts"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_login_failure_action", environmentJson.getString("login_failure"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mtn_required", environmentJson.getBoolean("mtn"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_esn_required", environmentJson.getBoolean("esn"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_self_register", environmentJson.getBoolean("self_register"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window", environmentJson.getString("downloadwindow"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_start", environmentJson.getInt("downloadwindow_start"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_end", environmentJson.getInt("downloadwindow_end"));

            // Optional keys overwrite their preference only when present, so a missing key keeps
            // the value from an earlier sync.
            if (environmentJson.has("useopenid")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_openid", environmentJson.getBoolean("useopenid"));
            }
            if (environmentJson.has("mymedia_audio")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_audio", environmentJson.getBoolean("mymedia_audio"));
            }
            if (environmentJson.has("mymedia_video")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", environmentJson.getBoolean("mymedia_video"));
            }
            if (environmentJson.has("mymedia_image")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", environmentJson.getBoolean("mymedia_image"));
            }

            if (environmentJson.has("menu_assignments")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_assignments", environmentJson.getString("menu_assignments"));
            }
            if (environmentJson.has("menu_messages")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_messages", environmentJson.getString("menu_messages"));
            }
            if (environmentJson.has("menu_search")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_search", environmentJson.getString("menu_search"));
            }
            if (environmentJson.has("menu_mynetworks")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mynetworks", environmentJson.getString("menu_mynetworks"));
            }
            if (environmentJson.has("menu_mymedia")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mymedia", environmentJson.getString("menu_mymedia"));
            }
            if (environmentJson.has("menu_customlink")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink", environmentJson.getString("menu_customlink"));
            }
            if (environmentJson.has("menu_customlinkurl")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink_url", environmentJson.getString("menu_customlinkurl"));
            }
            if (environmentJson.has("menu_status")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_status", environmentJson.getString("menu_status"));
            }
            if (environmentJson.has("menu_gamification")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_gamification", environmentJson.getString("menu_gamification"));
            }
            if (environmentJson.has("gamification")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_enabled_gamification", environmentJson.getBoolean("gamification"));
            }
            if (environmentJson.has("shortcut")) {
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", environmentJson.getString("shortcut"));
            }

            if (environmentJson.has("idle_timeout")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_idle_timeout", rec.obfuscator.obfuscate(environmentJson.getString("idle_timeout")));
            } else {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_idle_timeout", rec.obfuscator.obfuscate("30"));
            }

            // Renames the group whose id is stored as the current group preference, or group 0
            // when none is stored.
            if (environmentJson.has("group_name")) {
                rec.db.updateGroupName(rec.db.getIntCustomerPreference(
                        PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0),
                        environmentJson.getString("group_name"));
            }
            // Honor-system completions are on only when mobile_completion is exactly "honor"; the
            // raw text is also stored a few lines below.
            if (environmentJson.has("mobile_completion")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_honor_system_completions",
                        environmentJson.getString("mobile_completion").equals("honor"));
            }

            if (environmentJson.has("help_url")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_support_url", environmentJson.getString("help_url"));
            }

            if (environmentJson.has("show_notifications")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notifications", environmentJson.getBoolean("show_notifications"));
                // The user-level hide flag is stored as the inverse of show_notifications, so both
                // preferences always agree after this parse.
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_hide_notifications", !environmentJson.getBoolean("show_notifications"));

            }
            if (environmentJson.has("show_notes")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notes", environmentJson.getBoolean("show_notes"));
            }
            if (environmentJson.has("mobile_completion")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_completion", environmentJson.getString("mobile_completion"));
            }
            if (environmentJson.has("mobile_comments")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_comments", environmentJson.getString("mobile_comments"));
            }
            if (environmentJson.has("search_scope")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_search_scope", environmentJson.getString("search_scope"));
            }
            if (environmentJson.has("scorm_api_version")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version", environmentJson.getInt("scorm_api_version"));
            }
            if (environmentJson.has("pref_lang")) {
                // "defen" is the default compared against when no language code is stored yet.
                String currentLang = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen");
                String prefLang = environmentJson.getString("pref_lang");
                if (!prefLang.equals(currentLang)) {
                    rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", prefLang);
                    // The new code is stored either way, but applied only when the customer
                    // already has that language stored.
                    if (rec.db.getCustomerLanguage(PrefsUtils.getCustId(rec), environmentJson.getString("pref_lang")) != null)
                        rec.phrases.applyLanguage(environmentJson.getString("pref_lang"), false);
                }
            }
            // A background of "0" does not overwrite the stored one.
            if (environmentJson.has("background") && !environmentJson.getString("background").equals("0")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", environmentJson.getString("background"));
            }
            if (environmentJson.has("outside_content")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_outside_content", environmentJson.getString("outside_content"));
            }
            if (environmentJson.has("mobile_sync")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_sync", environmentJson.getString("mobile_sync"));
            }
            if (environmentJson.has("shared_device_reauth")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_shared_device_reauth", environmentJson.getString("shared_device_reauth"));
            }
            if (environmentJson.has("background_sync")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background_sync", environmentJson.getString("background_sync"));
            }
            // Declared final so the download's finished action can capture the announced version.
            final int opuiId;
            if (environmentJson.has("opui_id")) {
                opuiId = environmentJson.getInt("opui_id");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_id", opuiId);
            } else {
                opuiId = 0;
            }
            final int opuiVer;
            if (environmentJson.has("opui_ver")) {
                opuiVer = environmentJson.getInt("opui_ver");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver", opuiVer);
            } else {
                opuiVer = 0;
            }
            final long opuiFileSize;
            if (environmentJson.has("opui_file_size")) {
                opuiFileSize = environmentJson.getLong("opui_file_size");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_file_size", opuiFileSize);
            } else {
                opuiFileSize = 0;
            }
            // The UI file is downloaded when a UI id is set and the downloaded version, -1 if
            // never stored, is lower than the announced one: stored 3 with opui_ver 4 queues the
            // file and its finished action records 4, while stored 4 with opui_ver 4 does nothing.
            if (opuiId != 0 && rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver_downloaded", -1) < opuiVer) {
                final DownloadFile opuiFile = new DownloadFile(0, "opui", "",
                        FileUtils.getOPUIFile(rec, opuiVer), opuiFileSize);
                opuiFile.setFinishedAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver_downloaded", opuiVer);
                        } catch (Exception ignored) {
                        }
                    }
                });
                // Queued through the transfer service; when no pool exists at that moment the file
                // is not queued and the version stays unrecorded.
                rec.useTransferService(new Runnable() {
                    @Override
                    public void run() {
                        if (rec.filePool != null)
                            rec.filePool.addDownload(opuiFile, false, true);
                    }
                });
            }
            final boolean hasHierarchy;
            if (environmentJson.has("has_hierarchy")) {
                hasHierarchy = environmentJson.getBoolean("has_hierarchy");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_has_hierarchy", hasHierarchy);
            } else {
                hasHierarchy = false;
            }
            final int finalHierarchy_ver;
            if (environmentJson.has("hierarchy_ver")) {
                finalHierarchy_ver = environmentJson.getInt("hierarchy_ver");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver", finalHierarchy_ver);
            } else {
                finalHierarchy_ver = 0;
            }
            // The hierarchy is downloaded when the customer has one and either the recorded
            // version differs or the file for that version is missing. Otherwise the existing file
            // is parsed, which also happens without a hierarchy; parseHierarchy then returns null
            // when the file cannot be read or parsed, and that result is not used here.
            if (hasHierarchy && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver_downloaded", -1) != finalHierarchy_ver || !FileUtils.getHierarchyFile(rec, finalHierarchy_ver).exists())) {
                downloadHierarchy(rec, finalHierarchy_ver);
            } else {
                parseHierarchy(FileUtils.getHierarchyFile(rec, finalHierarchy_ver), rec);
            }
            if (environmentJson.has("xapi_endpoint")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_xapi_endpoint", environmentJson.getString("xapi_endpoint"), rec);
            }
            if (environmentJson.has("mobile_sso_url")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", environmentJson.getString("mobile_sso_url"), rec);
            }
            if (environmentJson.has("sync_delay")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sync_delay", environmentJson.getInt("sync_delay"), rec);
            }
            if (environmentJson.has("favorites")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_favorites", environmentJson.getBoolean("favorites"));
            }
            if (environmentJson.has("rating")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_rating", environmentJson.getString("rating"));
            }
            // User details are stored only when user_id, user_name and user_organization are all
            // present.
            if (environmentJson.has("user_id") && environmentJson.has("user_name") && environmentJson.has("user_organization")) {
                int userId;
                // The local user id comes from preferences when authenticating with tokens,
                // otherwise from a lookup by customer and username.
                if (SessionUtils.isAuthUsingTokens(rec)) {
                    userId = PrefsUtils.getUserId(rec);
                } else {
                    userId = rec.db.getUserId(PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec));
                }

                // Crashlytics receives "server:user_id" as its user identifier, so crash reports
                // can be told apart across servers.
                FirebaseCrashlytics.getInstance().setUserId(PrefsUtils.getServer(rec) + ":" + environmentJson.getInt("user_id"));
                rec.db.saveUser(userId, environmentJson.getInt("user_id"), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), environmentJson.getString("user_name"), environmentJson.getString("user_organization"), null, "", null, null, null, 0, 0, 0);
            }


            // Media categories have their own try, so a missing mymedia array only skips this part
            // and the remaining preferences are still stored.
            try {
                JSONArray mediaCategories = environmentJson.getJSONArray("mymedia");
                StringBuilder categoriesIds = new StringBuilder("-1");
                for (int i = 0, l = mediaCategories.length(); i < l; i++) {
                    JSONObject category = mediaCategories.getJSONObject(i);
                    int catId = category.getInt("id");
                    String catName = category.getString("name");
                    String catDesc = category.getString("desc");
                    rec.db.saveMediaCategory(new MediaCategory(catId, catName, catDesc, ""));

                    categoriesIds.append(", ").append(catId);
                }
                // Categories not in this response are removed; the list is seeded with -1.
                rec.db.deleteUnusedMediaCategories(categoriesIds.toString());
            } catch (Exception ignored) {
            }

            if (environmentJson.has("token_reauth")) {
                PrefsUtils.setTokenReauth(environmentJson.getString("token_reauth"), rec);
            }

            if (environmentJson.has("communication_method")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_communication_method", environmentJson.getString("communication_method"));
            }

            // Server version, sync method and the GDPR fields are always written, using "5.0",
            // "sync2", "Off", "Pending" and empty text when absent, so an absent key resets an
            // earlier value.
            String realGatewayVersion = "5.0";
            if (environmentJson.has("real_gateway_version")) {
                realGatewayVersion = environmentJson.getString("real_gateway_version");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_real_gateway_version", realGatewayVersion);

            String syncMethod = "sync2";
            if (environmentJson.has("sync_method")) {
                syncMethod = environmentJson.getString("sync_method");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sync_method", syncMethod);

            String gdprEnabled = "Off";
            if (environmentJson.has("gdpr_enabled")) {
                gdprEnabled = environmentJson.getString("gdpr_enabled");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", gdprEnabled);

            String gdprAccepted = "Pending";
            if (environmentJson.has("gdpr_accepted")) {
                gdprAccepted = environmentJson.getString("gdpr_accepted");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", gdprAccepted);

            String gdprAcceptedDate = "";
            if (environmentJson.has("gdpr_accepted_date")) {
                gdprAcceptedDate = environmentJson.getString("gdpr_accepted_date");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted_date", gdprAcceptedDate);

            String gdprExitOption = "";
            if (environmentJson.has("gdpr_exit_option")) {
                gdprExitOption = environmentJson.getString("gdpr_exit_option");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_exit_option", gdprExitOption);
            boolean applyGeofencing = false;
            if (environmentJson.has("apply_geofencing")) {
                applyGeofencing = environmentJson.getBoolean("apply_geofencing");
            }
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_apply_geofencing", applyGeofencing);
            // Login launch is enabled only for exactly "On". When absent, status defaults to 6,
            // type to "" and id to 0. The flag is stored last, so a check on the main thread that
            // sees it on also sees the status, type and id that come with it.
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_status", environmentJson.has("login_launch_status") ? environmentJson.getInt("login_launch_status") : 6);
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_type", environmentJson.has("login_launch_object_type") ? environmentJson.getString("login_launch_object_type") : "");
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_id", environmentJson.has("login_launch_object_id") ? environmentJson.getInt("login_launch_object_id") : 0);
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_enabled", environmentJson.has("login_launch_enabled") ? environmentJson.getString("login_launch_enabled").equals("On") : false);
            // The content timeout defaults to 0 when absent.
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_content_timeout", environmentJson.has("mobilecontenttimeout") ? environmentJson.getInt("mobilecontenttimeout") : 0);

            // Assigned group ids are stored as one comma-separated text, e.g. ids 3 and 8 give
            // "3,8", and an empty array gives empty text; without the key the stored value is left
            // as it was.
            if (environmentJson.has("assigned_groups")) {
                JSONArray groups = environmentJson.getJSONArray("assigned_groups");
                ArrayList<String> assignedGroups = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    int groupId = group.getInt("id");

                    assignedGroups.add(groupId + "");
                }
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_assigned_groups", assignedGroups.size() > 0 ? TextUtils.join(",", assignedGroups) : "");

            }

            int userId = PrefsUtils.getUserId(rec);
            ArrayList<OPLocation> locations = new ArrayList<>();
            // Stored locations are replaced only when the response lists them; the update event is
            // posted only while geofencing applies to this user.
            if (environmentJson.has("geofencing_locations")) {
                rec.db.clearUserLocations(userId);
                JSONArray locationsJson = environmentJson.getJSONArray("geofencing_locations");
                for (int i = 0; i < locationsJson.length(); i++) {
                    JSONObject locationJson = locationsJson.getJSONObject(i);

                    OPLocation location = new OPLocation(
                            locationJson.getInt("ou_id"),
                            locationJson.getString("name"),
                            locationJson.getString("lat"),
                            locationJson.getString("long"),
                            locationJson.getInt("radius"));
                    locations.add(location);

                    rec.db.saveUserLocation(userId, location);
                }
                if (applyGeofencing)
                    EventBus.getDefault().post(new GeoFenceLocationsUpdatedEvent(locations));
            }

            // A server-side time zone that differs from the device's triggers a send on a new
            // thread, so the parse does not wait for the network.
            if (environmentJson.has("user_timezone") && !environmentJson.getString("user_timezone").equals(TimeZone.getDefault().getID())) {
                new Thread(() -> sendTimezone(rec)).start();
            }
            // Client-side keys are added before caching: thumbnail paths, platform, a
            // shared-device flag and the date and time formats from the current phrases.
            environmentJson.put("imgpath", Path.CONTENT_PROVIDER_PREFIX + Path.THUMBNAIL_DIRECTORY + "/");
            environmentJson.put("image_path", Path.CONTENT_PROVIDER_PREFIX + Path.THUMBNAIL_DIRECTORY + "/");
            environmentJson.put("platform", "android");
            // sharedDevice is true when a current group id above 0 is stored.
            environmentJson.put("sharedDevice", rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) > 0);
            environmentJson.put("use_sockets", true);
            environmentJson.put("date_format", rec.phrases.getPhrase("date_format"));
            environmentJson.put("time_format", rec.phrases.getPhrase("time_format"));
            environmentJson.put("date_format_short", rec.phrases.getPhrase("date_format_short"));
            // Server-only keys such as URLs, password rules, login limits and icons are removed,
            // so environment.json carries none of them.
            environmentJson.remove("widget_version");
            environmentJson.remove("update_required");
            environmentJson.remove("gateway_url");
            environmentJson.remove("production_url");
            environmentJson.remove("staging_url");
            environmentJson.remove("widget_url");
            environmentJson.remove("encrypt_mobile_data");
            environmentJson.remove("password_prompt");
            environmentJson.remove("login_attempts");
            environmentJson.remove("login_failure");
            environmentJson.remove("change_pswd");
            environmentJson.remove("pswd_length");
            environmentJson.remove("pswd_strong");
            environmentJson.remove("pswd_complex");
            environmentJson.remove("inactive_wipe");
            environmentJson.remove("password_expires");
            environmentJson.remove("mtn");
            environmentJson.remove("esn");
            environmentJson.remove("self_register");
            environmentJson.remove("icons");
            saveJSONtoFile(environmentJson, "environment.json", rec);

            // Move the database and files when the production server changed
            String oldServer = PrefsUtils.getServer(rec).toLowerCase();
            // The new server name is the production URL without its protocol, with every slash
            // removed and lower-cased; a URL with protocol, mixed-case host and trailing slash
            // becomes the bare lower-case host.
            String newServer = Converter.INSTANCE.removeProtocol(productionUrl.trim()).replaceAll("/", "").toLowerCase();
            // On a server change, syncing is stopped and the transaction finished and the database
            // closed before the database is moved. rec.db is set to null so the finally block
            // skips finishTransaction. The context switch happens after the database move and
            // before the directory move and path reset.
            if (!newServer.equals(oldServer)) {
                PrefsUtils.setServer(rec, newServer);

                if (rec.syncEngine != null) {
                    rec.syncEngine.stopSelf();
                    rec.syncEngine.stopSyncing(false);
                }

                rec.db.finishTransaction();
                rec.db.close();
                rec.db = null;
                DB.moveDatabase(oldServer, newServer, rec);
                rec.switchApplicationContext(newServer, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), false);
                Path.moveServerDirectory(oldServer, newServer, rec);
                Path.reinitializePaths(newServer, rec);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rec.db != null)
                    rec.db.finishTransaction();
            } catch (Exception ignored) {
            }
            // Runs on every path, including failures and the server move.
            rec.OPCache.reset();
        }
        return true;
    }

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
            // Stored equivalencies of this item are deleted first, so a response without an
            // equivalencies key clears them.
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
                    // The user id is placed in the customer-id position of Equivalency.
                    custId = userId;
                    title = equivalencyObj.getString("name");
                    completed = equivalencyObj.getString("completed");
                    // The score field is filled from sco_status.
                    score = equivalencyObj.getInt("sco_status");
                    assigned = equivalencyObj.getBoolean("assigned");
                    
                    Equivalency equivalency = new Equivalency(dataObject.getId(), dataObject.getAssignmentType(), equivId, equivType, custId, title, completed, score, assigned);
                    rec.db.saveEquivalency(equivalency);
                    // The holder's list is created on first use and appended to, so parsing twice
                    // into one holder without resetting it lists each equivalency twice.
                    if (dataObject.getEquivalencies() == null) {
                        dataObject.setEquivalencies(new ArrayList<Equivalency>());
                    }
                    dataObject.getEquivalencies().add(equivalency);
                }
            }

        }
        catch (final JSONException je)
        {
            // JSON errors stop the loop partway; equivalencies saved before the error stay saved.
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
        // Saves each feed entry and returns them in feed order, or null on any error. When the
        // last entry could not be saved, a gap row is stored and returned after it, one unit past
        // its timestamp, with type 1 or 2 from the check below. The more flag is required but its
        // value is not used.
        ArrayList<StreamEntry> stream = null;
        
        rec.db.startTransaction();

        try
        {
            // the 'more' flag has to be present in the response
            json.getBoolean("more");

            // A missing feed array fails the call, returning null after the transaction is
            // finished.
            JSONArray objArray = json.getJSONArray("feed");
            
            int len = objArray.length();
            stream = new ArrayList<StreamEntry>();
            
            for (int i = 0; i < len; i++)
            {
                JSONObject entryObj = objArray.getJSONObject(i);
                
                // saveUserActivityStream reports whether the row was saved; only the result for
                // the last entry is acted on below.
                boolean success = rec.db.saveUserActivityStream(entryObj.has("id") ? entryObj.getInt("id") : -1,
                                                       PrefsUtils.getUserId(rec), 
                                                       entryObj.has("user_id") ? entryObj.getInt("user_id") : -1, 
                                                       entryObj.getString("user"), 
                                                       entryObj.getLong("timestamp"), 
                                                       entryObj.getString("action"), 
                                                       entryObj.getString("event"), 
                                                       entryObj.getString("game"));
                
                // The returned entries get -1 as local id and type 0; gap rows use types 1 and 2.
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
                
                if (!success && i==len-1)
                {
                    // The last feed item could not be saved, so a gap row is added after it
                    long timestamp = entryObj.getLong("timestamp") + 1;  // create it at timestamp + 1
                    // With a last entry at timestamp 5000, the gap row is stored at 5001.
                    int type;
                    
                    // Determine if the gap row is pointing to more data or just the end of the stream
                    if (rec.db.hasUserActivityEntriesBeforeOrAfter(PrefsUtils.getUserId(rec), timestamp, -1))
                        type = 1;    // more data
                    else
                        type = 2;    // end of stream
                    
                    // save a new gap row at the current timestamp
                    rec.db.saveUserActivityStreamGapRow(PrefsUtils.getUserId(rec), timestamp, type);
                    
                    // include the gap row in the return value
                    StreamEntry gapEntry = new StreamEntry(-1, -1, PrefsUtils.getUserId(rec), -1, "", timestamp, "", "", "", type);
                    stream.add(gapEntry);
                }
            }
        }
        catch (final Exception e)
        {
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
        // Caches the JSON per game, saves badges as type 0 and trophies as type 1, requests each
        // badge image and deletes badges not listed. The condition grows from "badge_id != -1" by
        // " AND badge_id != N" per entry, so badges 2 and 5 give "badge_id != -1 AND badge_id != 2
        // AND badge_id != 5".
        saveJSONtoFile(json, "game_badge_"+gameId+".json", rec);

        StringBuilder where = new StringBuilder("badge_id != -1");
        
        rec.db.startTransaction();

        try
        {
            // Both arrays are required; a missing trophies array aborts after the badges are saved
            // and before the redundant delete runs.
            String[] defs = { "badges", "trophies" };
            for (String df : defs)
            {
                JSONArray objArray = json.getJSONArray(df);
    
                int len = objArray.length();
    
                for (int i = 0; i < len; i++)
                {
                    JSONObject obj = objArray.getJSONObject(i);
                    
                    int id, size=0;
                    // desc stays empty for every badge.
                    String title, desc="", file, date="";
                    
                    id = obj.getInt("badge_id");
                    title = obj.getString("badge_title");
                    file = obj.getString("badge_file");
                    if (obj.has("badge_file_size")) size = obj.getInt("badge_file_size");
                    if (obj.has("date")) date = obj.getString("date");
                    
                    GameBadge gameBadge = new GameBadge(id, gameId, title, desc, file, size, df.equals("badges") ? 0 : 1, date);
                    rec.db.saveGameBadge(gameId, PrefsUtils.getUserId(rec), id, title, file, size, df.equals("badges") ? 0 : 1, date);
                    // The image request is made for each badge while the transaction is still
                    // open.
                    Downloader.getUserBadge(rec, gameBadge, null);
                    
                    where.append(" AND ").append("badge_id != "+id);
                }
            }
            
            // Skipped when any entry fails, so badges no longer listed are only removed by a fully
            // parsed response.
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
        // Saves each game object for the user and the game in array order, then deletes game
        // assignments whose (id, type) pair is not listed. Each object adds (assign_id != A OR
        // assign_type != "T"), joined by AND: objects 4/nugget and 9/course give (assign_id != 4
        // OR assign_type != "nugget") AND (assign_id != 9 OR assign_type != "course"). With no
        // objects the condition stays empty.
        StringBuilder where = new StringBuilder("");
        int userId = PrefsUtils.getUserId(rec);
        
        rec.db.startTransaction();

        try
        {
            // flat responses hold the objects at the top level, others inside "game"
            JSONArray objArray;
            // parseGames passes flat true for objects read from a game entry of the game list.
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
                
                // sortOrder stays 0 and fileDate empty; the position is passed separately as i.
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

                // The per-user row holds status, points, accelerated points and category status;
                // the shared row below holds title, description, points and metatags.
                rec.db.saveUserGameAssignment(gameId, userId, assignId, assignType, assignStatus, dataSize, accelPoints, userCatStatus);
                rec.db.saveGameAssignment(gameId, assignId, assignType, fileType, assignTitle, assignDesc, points, fileDate, sortOrder, i, metatags);
                
                // AND is added before every clause except the first.
                if (i > 0) where.append(" AND ");
                // double quotes inside the quoted value are escaped by doubling them
                where.append("(").append("assign_id" + " != "+assignId).append(" OR ").append("assign_type" + " != \""+assignType.replace("\"", "\"\"")).append("\"").append(")");
            }
            
            // Skipped when any object fails, so stale objects remain until a clean parse.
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
        // Builds groups from group_scores without writing to the database, even though a
        // transaction is opened and finished. Returns null when any entry is missing a required
        // key.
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
                
                // A missing group_id gives -1; after the loop groupId is the last entry's id, or 0
                // when the array is empty.
                if (obj.has("group_id")) groupId = obj.getInt("group_id");
                else groupId = -1;
                name = obj.getString("group_name");
                type = obj.getString("group_type");
                
                size = obj.getInt("group_size");
                total = obj.getInt("total_points");
                factor = obj.getDouble("factor");
                factored = obj.getInt("factored_points");
                
                // Description and image fields are empty and the fifth argument is 0.
                Group group = new Group(groupId, name, "", "", 0, type, size, total, factor, factored);
                groups.add(group);
            }
            
            gameGroups = new GameGroups(groupId, groups);
        }
        catch (final Exception e)
        {

        }
        finally
        {
            rec.db.finishTransaction();
        }
        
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
        // Builds a Leaderboard from the game block: game details, then users from leaders and
        // peers in that order, each tagged with the name of its array. It requests the current
        // user's avatar and every leader's avatar. Returns null on any error, including a missing
        // leaders or peers array.
        Leaderboard leaderboard = null;
        
        rec.db.startTransaction();

        ArrayList<User> leaders = new ArrayList<User>();

        try
        {
            // game info
            JSONObject gameObj = json.getJSONObject("game");
            
            String name, desc, startTime, endTime, thumb;
            int points, userPoints, thumbSize = 0;

            // Without a locale or time zone argument, the parse uses the device defaults, so the
            // expiry is read as local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            name = gameObj.getString("game_name");
            desc = gameObj.getString("game_desc");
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
            
            // expires stays 0 when game_end cannot be parsed; the parse error is logged and the
            // leaderboard is still built.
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
            // A missing game_start becomes a fixed default timestamp text before being passed
            // here.
            Game game = new Game(gameId, name, desc, "", expires, startTime, endTime, true, thumb, thumbSize, points, userPoints, 0, 0, 0, true, true, true, null);
            
            // leader info
            String[] defs = { "leaders", "peers" };
            for (String df : defs)
            {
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
                    
                    // The array name, "leaders" or "peers", is stored in the user's sixth field so
                    // callers can tell the two groups apart.
                    User leader = new User(PrefsUtils.getCustId(rec), leaderId, -1, "", leaderName, df, avatarSize, avatarHash, "", "", "", 0, 0, 0);
                    leader.setAvatarSize(avatarSize);
                    leader.setGamePoints(leaderPoints);
                    leader.setGameAccelPoints(leaderAccel);
                    
                    leaders.add(leader);
                    
                    // Each avatar request receives the loop index, which restarts at 0 for peers.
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
        // Caches the profile JSON, saves the current user's game profile under the local user id
        // and requests the avatar. avatarSize stays null when absent, and -1 is passed to the
        // avatar request in that case.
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
            avatarSize = userObj.has("avatar_size") ? Integer.valueOf(userObj.getInt("avatar_size")) : null;
            if (userObj.has("avatar_hash")) avatarHash = userObj.getString("avatar_hash");
            userName = userObj.getString("user_name");
            userTitle = userObj.getString("user_title");
            if (userObj.has("aggregate_points")) aggregatePoints = userObj.getInt("aggregate_points");
            if (userObj.has("user_game_points")) gamePoints = userObj.getInt("user_game_points");
            if (userObj.has("total_game_points")) totalPoints = userObj.getInt("total_game_points");
            
            // The first argument is the local user id from preferences and the second the server
            // id from the profile.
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
        // Returns the game's users in array order, or null on any error.
        ArrayList<User> leaders = null;
        
        rec.db.startTransaction();

        try
        {
            // game info
            JSONObject gameObj = json.getJSONObject("game");
            // game_name must be present for the call to succeed, although its value is not kept.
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
                    
                    // Each user gets "users" in its sixth field and 0 for all point values.
                    User leader = new User(PrefsUtils.getCustId(rec), leaderId, -1, "", leaderName, df, avatarSize, avatarHash, "", "", "", 0, 0, 0);
                    leader.setAvatarSize(avatarSize);
                    
                    leaders.add(leader);
                    
                    FileUtils.getUserGravatar(rec, i, leaderId, "leader_avatar", avatarSize, true);
                }
            }
        }
        catch (final Exception e)
        {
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
        // Treats the response as a full list, not a diff.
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
        // Always parses the file for hierarchy version 0.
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
        // Saves the node as a JSON row when saveNode is set, queues its thumbnail, then for each
        // child queues the child's thumbnail and recurses only into children that have children of
        // their own, with saveNode false. Only top-level nodes are saved as rows. A thumbnail is
        // queued when its file is missing or its length differs from the expected size, and
        // queuedThumbnailNames keeps a name from being queued twice in one parse.
        if (saveNode)
            rec.db.saveHierarchy(node.getNodeId(), PrefsUtils.getUserId(rec), rec.gson.toJson(node));

        // A child reached by recursion is checked again here, but its name is already in the list
        // from its parent's loop, so it is not queued twice.
        if (node.getImage() != null && node.getImage().length() > 0 && !queuedThumbnailNames.contains(node.getImage()))
        {
            File file = getThumbnailFile(node.getImage());
            // A name that resolves outside the thumbnail directory gives null and is never queued,
            // nor added to the list.
            if (file != null && (!file.exists()  || file.length()!=node.getImageSize())) {
                final DownloadFile df = new DownloadFile(node.getNodeId(), "hierarchythumbnail", "thumbnail", file, node.getImageSize());
                queuedThumbnailNames.add(node.getImage());
                
                // The pool is read when the runnable runs, so whatever pool exists at that time is
                // used, and nothing is queued if there is none.
                rec.useTransferService(new Runnable() {
                    @Override
                    public void run() {
                        FileTransferConnectionPool filePool = rec.filePool;
                        if (filePool != null)
                            filePool.addDownload(df, false);
                    }
                });
            }
        }
        
        if (node.hasChildren())
        {
            List<HierarchyChild> children = node.getChildren();
        
            for (HierarchyChild subNode : children)
            {
                if (subNode.getImage() != null && subNode.getImage().length() > 0 && !queuedThumbnailNames.contains(subNode.getImage()))
                {
                    File file = getThumbnailFile(subNode.getImage());
                    if (file != null && (!file.exists()  || file.length()!=subNode.getImageSize())) {
                        final DownloadFile df = new DownloadFile(subNode.getNodeId(), "hierarchythumbnail", "thumbnail", file, subNode.getImageSize());
                        queuedThumbnailNames.add(subNode.getImage());

                        rec.useTransferService(new Runnable() {
                            @Override
                            public void run() {
                                FileTransferConnectionPool filePool = rec.filePool;
                                if (filePool != null)
                                    filePool.addDownload(df, false);
                            }
                        });
                    }
                }

                // Recursion saves nothing, so nested nodes are stored only inside their top-level
                // node's JSON.
                if (subNode.hasChildren())
                    parseHierarchyChildren(subNode, rec, false);
            }
        }
    }

    /**
     * Returns the file for name inside the thumbnail directory, or null when its canonical path
     * falls outside that directory, e.g. "../x.png", or when canonicalization throws.
     */
    private static File getThumbnailFile(String name)
    {
        File file = new File(Path.THUMBNAIL_DIRECTORY+"/"+name);
        try
        {
            String base = new File(Path.THUMBNAIL_DIRECTORY+"/").getCanonicalPath();
            // The separator is appended so a sibling directory sharing the prefix, such as a
            // folder named like the thumbnail directory with "2" added, is not accepted.
            if (!base.endsWith(File.separator)) base = base + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) return null;
        }
        catch (IOException e)
        {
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
        // Builds a Language whose phrase list is rewritten as key/text objects, taking k or key
        // and then v, text or phrase, first match winning. On an error the values read so far are
        // kept, e.g. id and code set but version 0, and the phrase list is dropped because words
        // is only filled after the loop.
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
            JSONArray newArray = null;
            // An empty phrase list leaves newArray null, and putting null into words leaves no
            // phrases key.
            if (len > 0) {
                newArray = new JSONArray();
            }

            for (int i = 0; i < len; i++)
            {
                JSONObject obj = phrases.getJSONObject(i);
                
                String key = "", text = "";
                
                // A phrase with none of the key forms gets an empty key; one with no text form
                // gets empty text.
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

        // Phrases are stored as the JSON text of words, e.g.
        // {"phrases":[{"key":"ok","text":"OK"}]}.
        return new Language(id, code, name, version, words.toString());
    }

	// -----------------------------------------------------------------
	// Parser functions
	// -----------------------------------------------------------------
	/**
	 * Parse the specified JSON and load all the phrases in the dictionary.
	 * 
	 * @param jsonObject
	 * @param dictionary
	 * 
	 * @return true if all phrases were loaded, false on any error
	 */
	public static boolean parseLanguageFile(final JSONObject jsonObject, final HashMap<String, String> dictionary) {

		// Fills dictionary from the phrases array, with the same key and text preferences as
		// parseLanguage. A phrase with neither key form is stored under the empty key, so later
		// ones overwrite it. Returns false on an error, leaving the phrases added so far in the
		// dictionary.
		try {
			// Get the phrases sub-object of the language...
			final JSONArray phrases = jsonObject.getJSONArray("phrases");
			final int numPhrases = phrases.length();

			for (int i = 0; i < numPhrases; i++) {
				// Get the item from the list...
				final JSONObject phrase = phrases.getJSONObject(i);

				// Gather the data elements...
				String key = "";
				if (phrase.has("k")) {
					key = phrase.getString("k");
				} else if (phrase.has("key")) {
					key = phrase.getString("key");
				}

				String value = "";
				if (phrase.has("v")) {
					value = phrase.getString("v");
				} else if (phrase.has("text")) {
					value = phrase.getString("text");
				} else if (phrase.has("phrase")) {
					value = phrase.getString("phrase");
				}

				// Store the phrase...
				dictionary.put(key, value);
			}

			// Done...
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Parse the specified JSON to create a list of the languages available for
	 * download...
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 */
	public static void parseLanguages(final JSONObject jsonObject, final ApplicationState baseApplication) {

		// Languages to keep and whether each one has changed...
		final ArrayList<String> keepers = new ArrayList<String>();
		// Holds each language's changed flag at the same index as its code in keepers.
		final ArrayList<Boolean> changes = new ArrayList<Boolean>();

		// Build a list of languages to keep...
		final StringBuilder builder = new StringBuilder("-1");

		// Start the transaction...
		baseApplication.db.startTransaction();

		try {
			// Saves each listed language for the customer, marks the one whose langid equals
			// default, removes languages not listed and tells the phrase store which codes to keep
			// and which changed. Only the default language is looked up in the database: its flag
			// is true when the stored version differs, e.g. stored 3 and listed 4; other languages
			// get false.
			final int defaultLanguage = jsonObject.getInt("default");

			// Get the list of languages...
			final JSONArray languages = jsonObject.getJSONArray("languages");
			final int numLanguages = languages.length();

			// Add any new languages...
			String selected = "";
			for (int i = 0; i < numLanguages; i++) {
				// Get the item from the list...
				final JSONObject language = languages.getJSONObject(i);

				// Gather the data elements...
				final int langId = language.getInt("langid");
				final String code = language.getString("code");
				final String name = language.getString("name");
				final int version = language.getInt("version");

				// See if the language is the default...
				boolean lang_default = false;
				if (langId == defaultLanguage) {
					lang_default = true;
					// selected stays empty when no listed language is the default.
					selected = code;
				}

				// If the language already exists and the version has changed
				// then it needs to be redownloaded...
				Language existing = null;
				if (lang_default) {
					existing = baseApplication.db.getCustomerLanguage(PrefsUtils.getCustId(baseApplication), code);
				}

				ValueHolder<Boolean> lang_keep = new ValueHolder<Boolean>(false);
				if (existing != null) {
					// A default language not stored yet keeps the false flag.
					lang_keep = new ValueHolder<Boolean>(existing.getVersion() != version);
				}

				// Save the language...
				baseApplication.db.saveCustomerLanguage(PrefsUtils.getCustId(baseApplication), langId, code, name, version,
						lang_default, lang_keep);
				keepers.add(code);
				// The flag is read from the holder after saveCustomerLanguage has received it.
				changes.add(lang_keep.getValue());

				// Append the ID to the list of languages to keep...
				builder.append(", ");
				builder.append(langId);
			}

			// Remove languages that are no longer present...
			baseApplication.db.deleteRedundantLanguages(PrefsUtils.getCustId(baseApplication), builder.toString());

			// Clean up the phrases...
			baseApplication.phrases.keepLanguages(keepers, changes, selected);
		} catch (Exception e) {
		} finally {
			// Commit the transaction...
			baseApplication.db.finishTransaction();
		}
	}

	/**
	 * Parse the JSON and create all the "library" items. Library items include
	 * nuggets, courses, testsets, and skillprofiles. All objects are sorted by
	 * name ascending.
	 * 
	 * If there was a JSON issue, the items parsed so far are returned.
	 * 
	 * @param jsonObject
	 * 
	 * @return An ArrayList<LibraryItem> containing all the libItem JSON
	 *         payload.
	 */
	public static ArrayList<LibraryItem> parseLibraryItems(final JSONObject jsonObject) {

		// Builds library items from nuggets, courses, testsets and skillprofiles, each section
		// optional, then sorts them by name ascending; nothing is stored. On an error the items
		// added so far are still sorted and returned.
		final LibraryItems library = new LibraryItems(null);

		try {

			// Shared across all sections; every field is assigned for each item, so no value
			// carries over from the previous item.
			int id = 0;
			String name = "";
			String desc = "";
			String tags = "";
			int duration = 0;
			double rating = 0;
			String type = "";
			String filename = "";
			String category = "";
			// -----------------------------------------------------------------
			// NUGGETS
			// -----------------------------------------------------------------

			if (jsonObject.has("nuggets")) {
				// Get the json list of nuggets...
				final JSONArray nuggets = jsonObject.getJSONArray("nuggets");
				final int numNuggets = nuggets.length();

				for (int n = 0; n < numNuggets; n++) {
					// Get the item from the list...
					final JSONObject nugget = nuggets.getJSONObject(n);

					// Gather the data elements...
					id = nugget.getInt("id");

					name = nugget.getString("name");
					desc = nugget.getString("description");
					duration = nugget.getInt("duration");
					type = nugget.getString("type");

					// For nuggets the filename slot holds the mime_type, empty when absent.
					filename = "";
					if (nugget.has("mime_type")) {
						filename = nugget.getString("mime_type");
					}

					tags = "";
					if (nugget.has("metatags")) {
						tags = nugget.getString("metatags");
					}

					rating = 0;
					if (nugget.has("rating")) {
						rating = nugget.getDouble("rating");
					}

					// Save nugget
					category = "nugget";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}

			// -----------------------------------------------------------------
			// COURSES
			// -----------------------------------------------------------------

			if (jsonObject.has("courses")) {
				// Get the json list of courses...
				final JSONArray courses = jsonObject.getJSONArray("courses");
				final int numCourses = courses.length();

				for (int m = 0; m < numCourses; m++) {
					final JSONObject course = courses.getJSONObject(m);

					// Gather the data elements...
					id = course.getInt("id");

					name = course.getString("name");
					desc = course.getString("description");
					duration = course.getInt("duration");

					// A course's own type, "course" when absent, goes into the category slot,
					// while the type slot always gets "course".
					type = "course";
					if (course.has("type")) {
						type = course.getString("type");
					}

					filename = "";

					tags = "";
					if (course.has("metatags")) {
						tags = course.getString("metatags");
					}

					rating = 0;
					if (course.has("rating")) {
						rating = course.getDouble("rating");
					}

					// Save course
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, "course", filename, type));
				}
			}

			// -----------------------------------------------------------------
			// TESTSETS
			// -----------------------------------------------------------------

			if (jsonObject.has("testsets")) {

				final JSONArray testsets = jsonObject.getJSONArray("testsets");
				final int numTestsets = testsets.length();

				for (int t = 0; t < numTestsets; t++) {
					// Get the item from the list...
					final JSONObject testset = testsets.getJSONObject(t);

					// Gather the data elements...
					id = testset.getInt("id");

					name = testset.getString("name");
					desc = testset.getString("description");
					duration = testset.getInt("duration");

					type = "testset";
					filename = "";

					tags = "";
					if (testset.has("metatags")) {
						tags = testset.getString("metatags");
					}

					rating = 0;
					if (testset.has("rating")) {
						rating = testset.getDouble("rating");
					}

					// Save testsets
					category = "testset";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}

			// -----------------------------------------------------------------
			// SKILLPROFILES
			// -----------------------------------------------------------------

			if (jsonObject.has("skillprofiles")) {

				final JSONArray skillprofiles = jsonObject.getJSONArray("skillprofiles");
				final int numSkillprofiles = skillprofiles.length();

				for (int s = 0; s < numSkillprofiles; s++) {
					// Get the item from the list...
					final JSONObject skillprofile = skillprofiles.getJSONObject(s);

					// Gather the data elements...
					id = skillprofile.getInt("id");

					name = skillprofile.getString("name");
					desc = skillprofile.getString("description");
					duration = skillprofile.getInt("duration");

					type = "skillprofile";
					filename = "";

					tags = "";
					if (skillprofile.has("metatags")) {
						tags = skillprofile.getString("metatags");
					}

					rating = 0;
					if (skillprofile.has("rating")) {
						rating = skillprofile.getDouble("rating");
					}

					// Save skillprofile
					category = "skillprofile";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}
		}

		// Handle JSON exceptions
		catch (Exception ex) {

		}

		// Sort and load to return
		library.sortAssignmentsByNameAsc();
		// Sorted once after all sections, so the result mixes kinds in name order.
		return library.getLibraryItems();
	}

	/**
	 * Parse the JSON and create the myStatusData object with all of the
	 * Assignment data
	 * 
	 * @param jsonObject
	 * 
	 * @return
	 */
	public static MyStatus parseMyStatus(final JSONObject jsonObject, final ApplicationState baseApplication) {

		// First hands status, vcode and vmsg, defaulting to 200, 0 and empty, to handleVCode, then
		// builds four sections. The nuggets call clears the user's stored my-status rows and the
		// other three add to them, so the nuggets call must stay first.
		final MyStatus myStatusObject = new MyStatus();

		try {
			// Handle validation information...
			int status = 200;
			if (jsonObject.has("status")) {
				status = jsonObject.getInt("status");
			}

			int vcode = 0;
			if (jsonObject.has("vcode")) {
				vcode = jsonObject.getInt("vcode");
			}

			String vmsg = "";
			if (jsonObject.has("vmsg")) {
				vmsg = jsonObject.getString("vmsg");
			}

			// Errors reading the header or in the validation step are swallowed, and the sections
			// below are built either way.
			handleVCode(baseApplication, status, vcode, vmsg);
		} catch (Exception e) {
		}

		// -----------------------------------------------------------------
		// NUGGETS
		// -----------------------------------------------------------------
		myStatusObject.setNuggets(getMyStatusItems(jsonObject, "nuggets", baseApplication, true));

		// -----------------------------------------------------------------
		// COURSES
		// -----------------------------------------------------------------
		myStatusObject.setCourses(getMyStatusItems(jsonObject, "courses", baseApplication, false));

		// -----------------------------------------------------------------
		// ASSESSMENTS
		// -----------------------------------------------------------------
		myStatusObject.setAssessmentSets(getMyStatusItems(jsonObject, "testsets", baseApplication, false));

		// -----------------------------------------------------------------
		// SKILLPROFILES
		// -----------------------------------------------------------------
		myStatusObject.setSkillProfiles(getMyStatusItems(jsonObject, "skillprofiles", baseApplication, false));

		// Done...
		return myStatusObject;
	}

	/**
	 * Parse the specified notifications JSON and store the data
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 * @param isUpdate
	 * 
	 * @return
	 */
	public static boolean parseNotifications(final JSONObject jsonObject, final ApplicationState baseApplication, final boolean isUpdate) {

		// Write the JSON to a file
		saveJSONtoFile(jsonObject, "notifications.json", baseApplication);

		// Saves notifications and the user's viewed flag as 1 or 0. Full responses read messages
		// and delete those not listed; updates read notifications_changed and delete those in
		// notifications_deleted. Returns true only when the object is non-null and nothing threw;
		// the JSON is cached first in both modes.
		if (jsonObject != null) {

			// Build a list of notifications to keep...
			final StringBuilder builder = new StringBuilder("-1");

			// Start the transaction...
			baseApplication.db.startTransaction();

			try {

				JSONArray notifications = null;

				// Pull the notifications from the JSON...
				if (isUpdate) {
					// An update without notifications_changed saves nothing but still applies the
					// deletions.
					if (jsonObject.has("notifications_changed")) {
						notifications = jsonObject.getJSONArray("notifications_changed");
					}
				} else {
					if (jsonObject.has("messages")) {
						notifications = jsonObject.getJSONArray("messages");
					}
				}

				// Add or replace any notifications...
				int numNotifications = 0;
				if (notifications != null) {
					numNotifications = notifications.length();
				}

				for (int i = 0; i < numNotifications; i++) {
					// Get the item from the list...
					final JSONObject notification = notifications.getJSONObject(i);

					// Gather the data elements...
					final int id = notification.getInt("id");
					final String date = notification.getString("date");
					final String title = notification.getString("title");
					final String text = notification.getString("text");
					final boolean viewed = notification.getBoolean("viewed");

					// Save the notification...
					baseApplication.db.saveUserNotification(PrefsUtils.getUserId(baseApplication), id, (viewed ? 1 : 0));
					baseApplication.db.saveNotification(id, date, title, text);

					// Append the ID to the list of notifications to keep...
					builder.append(", ");
					builder.append(id);
				}

				// Remove notifications that are no longer present in the full
				// list...
				if (!isUpdate) {
					// With no messages, only "-1" is passed, so every stored notification of the
					// user differs from the keep list.
					baseApplication.db.deleteRedundantNotifications(PrefsUtils.getUserId(baseApplication), builder.toString());
				}
				// Or delete the deleted notifications, by having the
				// notifications_deleted tag in the JSON...
				else {
					final StringBuilder deletedIDs = new StringBuilder("-1");

					JSONArray deleted = null;

					if (jsonObject.has("notifications_deleted")) {
						deleted = jsonObject.getJSONArray("notifications_deleted");
					}

					int numDeleted = 0;
					if (deleted != null) {
						numDeleted = deleted.length();
					}
					for (int i = 0; i < numDeleted; i++) {
						final JSONObject notification = deleted.getJSONObject(i);
						deletedIDs.append(", ");
						// An entry without id appends "-1".
						deletedIDs.append(notification.has("id") ? notification.getInt("id") : "-1");
					}

					// Delete...
					baseApplication.db.deleteNotifications(PrefsUtils.getUserId(baseApplication), deletedIDs.toString());
				}

				return true;
			} catch (Exception e) {
			} finally {
				// Commit the transaction...
				baseApplication.db.finishTransaction();
			}
		}

		return false;
	}

	/**
	 * Parse the specified nuggets JSON and save to the database...
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 * @param isUpdate
	 * 
	 * @return
	 */
	public static boolean parseNuggets(final JSONObject jsonObject, final ApplicationState baseApplication, final boolean isUpdate) {

		// Build a list of nuggets to keep...
		final StringBuilder builder = new StringBuilder("-1");

		// Start the transaction...
		baseApplication.db.startTransaction();

		// Saves nuggets as assignments of type "nugget" with their asset and alternate-file
		// details, tests, prerequisites and custom fields. Full responses read nuggets, cache
		// nuggets.json and delete nuggets not listed; updates read nuggets_changed and delete
		// those in nuggets_deleted. Returns false on any exception.
		try {

			JSONArray nuggets = null;

			if (isUpdate) {
				// Pull the nuggets from the JSON...
				if (jsonObject.has("nuggets_changed")) {
					nuggets = jsonObject.getJSONArray("nuggets_changed");
				}
			} else {
				// Pull the nuggets from the JSON...
				nuggets = jsonObject.getJSONArray("nuggets");
			}

			// Add or replace each nugget...
			if (nuggets != null) {
				final int numNuggets = nuggets.length();

				for (int i = 0; i < numNuggets; i++) {
					// Get the item from the list...
					final JSONObject nugget = nuggets.getJSONObject(i);

					// Gather the data elements...

					// Basic / Always Exists
					final int id = nugget.getInt("id");
					final String name = nugget.getString("name");
					final String description = nugget.getString("description");
					final int duration = nugget.getInt("duration");
					// duration_secs defaults to the minutes times 60, e.g. 5 gives 300.
					int duration_secs = (duration * 60);
					if (nugget.has("duration_secs")) {
						duration_secs = nugget.getInt("duration_secs");
					}
					final int status = nugget.getInt("status");

					final boolean approved = nugget.getBoolean("approved");
					// Lower-cased so the "cellcast" check passed to TypeUtils.getNuggetType
					// matches any capitalization.
					final String type = nugget.getString("type").toLowerCase();

					final boolean optional = nugget.getBoolean("optional");
					final String asset_filename = nugget.getString("asset_filename");
					final String asset_hash = nugget.getString("asset_hash");
					final int asset_filesize = nugget.getInt("asset_filesize");

					int alt_locker_id = 0;
					if (nugget.has("alt_locker_id")) {
						alt_locker_id = nugget.getInt("alt_locker_id");
					}

					String alt_filename = "";
					if (nugget.has("alt_filename")) {
						alt_filename = nugget.getString("alt_filename");
					}

					String alt_hash = "";
					if (nugget.has("alt_hash")) {
						alt_hash = nugget.getString("alt_hash");
					}

					int alt_filesize = 0;
					if (nugget.has("alt_filesize")) {
						alt_filesize = nugget.getInt("alt_filesize");
					}

					final String image = nugget.getString("image");
					int image_size = 0;
					if (nugget.has("image_size")) {
						image_size = nugget.getInt("image_size");
					}

					int obj_user_points = -1;
					if (nugget.has("obj_user_points")) {
						obj_user_points = nugget.getInt("obj_user_points");
					}

					String gameScoreType = "";
					int gameScore = -1;
					if (nugget.has("game_score_type")) {
						gameScoreType = nugget.getString("game_score_type");
					}
					if (nugget.has("game_score")) {
						gameScore = nugget.getInt("game_score");
					}

					String metatags = "";
					if (nugget.has("metatags")) {
						metatags = nugget.getString("metatags");
					}

					String display_tags = "";
					if (nugget.has("display_tags")) {
						display_tags = nugget.getString("display_tags");
					}

					boolean user_rating = false;
					if (nugget.has("user_rating")) {
						user_rating = nugget.getBoolean("user_rating");
					}

					double rating = 0;
					if (nugget.has("rating")) {
						rating = nugget.getDouble("rating");
					}

					double rating_user = 0;
					if (nugget.has("rating_user")) {
						rating_user = nugget.getDouble("rating_user");
					}

					int linked_forum = 0;
					if (nugget.has("linked_forum")) {
						linked_forum = nugget.getInt("linked_forum");
					}

					int attest_id = 0;
					if (nugget.has("attest_id")) {
						attest_id = nugget.getInt("attest_id");
					}

					String attest_msg = "";
					if (nugget.has("attest_msg")) {
						attest_msg = nugget.getString("attest_msg");
					}

					boolean wifi_only = false;
					if (nugget.has("wifi_only")) {
						wifi_only = nugget.getBoolean("wifi_only");
					}

					String due_date = "1970-01-01 00:00:00";
					if (nugget.has("due_date")) {
						due_date = nugget.getString("due_date");
					}

					boolean favorite = false;
					if (nugget.has("favorite")) {
						favorite = nugget.getBoolean("favorite");
					}

					String favorite_date = "1970-01-01 00:00:00";
					if (nugget.has("favorite_date")) {
						favorite_date = nugget.getString("favorite_date");
					}

					String language = "";
					if (nugget.has("language")) {
						language = nugget.getString("language");
					}

					boolean required_time = false;
					if (nugget.has("required_time")) {
						required_time = nugget.getBoolean("required_time");
					}

					String notes = "";
					if (nugget.has("notes")) {
						notes = nugget.getString("notes");
					}

					String assigned_date = "1970-01-01 00:00:00";
					if (nugget.has("assigned_date")) {
						assigned_date = nugget.getString("assigned_date");
					}

					String completed_date = "1970-01-01 00:00:00";
					if (nugget.has("completed_date")) {
						completed_date = nugget.getString("completed_date");
					}

					String avail_end = "1970-01-01 00:00:00";
					if (nugget.has("avail_end")) {
						avail_end = nugget.getString("avail_end");
					}

					boolean recommended = false;
					if (nugget.has("recommended")) {
						recommended = nugget.getBoolean("recommended");
					}

					int recommended_by_id = 0;
					if (nugget.has("recommended_by_id")) {
						recommended_by_id = nugget.getInt("recommended_by_id");
					}

					String recommended_by_name = "";
					if (nugget.has("recommended_by_name")) {
						recommended_by_name = nugget.getString("recommended_by_name");
					}

					String recommended_date = "1970-01-01 00:00:00";
					if (nugget.has("recommended_date")) {
						recommended_date = nugget.getString("recommended_date");
					}

					String foreign_source = "";
					if (nugget.has("foreign_source")) {
						foreign_source = nugget.getString("foreign_source");
					}

					String mime_type = "";
					if (nugget.has("mime_type")) {
						mime_type = nugget.getString("mime_type");
					}

					boolean equivalent_completion = false;
					if (nugget.has("equivalent_completion")) {
						equivalent_completion = nugget.getBoolean("equivalent_completion");
					}

					String user_like = "";
					if (nugget.has("user_like")) {
						user_like = nugget.getString("user_like");
					}

					int assignment_likes = 0;
					if (nugget.has("likes")) {
						assignment_likes = nugget.getInt("likes");
					}

					// Fall back to the customer preference when the nugget doesn't say
					String hasMobile;
					if (nugget.has("mobile_browser")) {
						hasMobile = nugget.getString("mobile_browser");
					} else {
						// Only read for nuggets without mobile_browser, so the preference lookup
						// is skipped when the nugget states its own value.
						final boolean cust_outside_content = baseApplication.db.getBooleanCustomerPreference(PrefsUtils.getCustId(baseApplication), "cust_pref_outside_content", false);
						hasMobile = ((cust_outside_content) ? "Y" : "N");
					}
					// Save user assignment
					baseApplication.db.saveUserAssignment(PrefsUtils.getUserId(baseApplication), id, "nugget", status, approved, optional,
							obj_user_points, rating_user, favorite, favorite_date, notes, assigned_date, completed_date, avail_end, "",
							recommended, recommended_by_id, recommended_by_name, recommended_date, user_like, "", "");

					// Save assignment
					baseApplication.db.saveAssignment(id, "nugget", name, description, duration, asset_filesize, image, image_size, asset_hash,
							gameScoreType, gameScore, metatags, display_tags, user_rating, rating, linked_forum, attest_id, attest_msg, wifi_only, due_date, "", "", language,
							duration_secs, required_time, foreign_source, equivalent_completion, assignment_likes, hasMobile, 0, new JSONObject());

					// Save nugget
					baseApplication.db.saveAssignmentNugget(id, TypeUtils.getNuggetType(asset_filename, type.toLowerCase().equals("cellcast")), asset_filename, alt_filename, alt_hash,
							alt_filesize, alt_locker_id, mime_type);

					// Append the ID to the list of nuggets to keep...
					builder.append(", ");
					// Added after all three rows are saved, so a nugget that threw is not in the
					// keep list; the call then fails anyway.
					builder.append(id);

					// Insert tests and prereqs
					parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(baseApplication), nugget, id, "nugget", baseApplication);

					// Insert custom fields and params
					final Assignment assignment = new Assignment(PrefsUtils.getUserId(baseApplication), id, "nugget", name, true, equivalent_completion);
					// Custom fields and equivalencies are saved under the nugget's identity.
					parseCustomFieldsAndParams(baseApplication, PrefsUtils.getUserId(baseApplication), nugget, assignment);
				}
			}

			// Remove nuggets that are no longer present in the full list... or
			if (!isUpdate) {
				// The cache is written inside the transaction and only for full responses.
				saveJSONtoFile(jsonObject, "nuggets.json", baseApplication);
				// Ids collected above become the keep list; nuggets of other ids are removed for
				// this user.
				baseApplication.db.deleteRedundantAssignments(PrefsUtils.getUserId(baseApplication), "nugget", builder.toString());
			}
			// Or delete the deleted nuggets, by having the nuggets_deleted tag
			// in the JSON...
			else {

				final StringBuilder deletedIDs = new StringBuilder("-1");

				JSONArray deleted = null;
				if (jsonObject.has("nuggets_deleted")) {
					deleted = jsonObject.getJSONArray("nuggets_deleted");
				}

				int numNuggets = 0;
				if (deleted != null) {
					numNuggets = deleted.length();
				}

				for (int i = 0; i < numNuggets; i++) {
					final JSONObject nugget = deleted.getJSONObject(i);
					deletedIDs.append(", ");
					deletedIDs.append(nugget.has("id") ? nugget.getInt("id") : "-1");
				}

				// Delete...
				baseApplication.db.deleteAssignments(PrefsUtils.getUserId(baseApplication), "nugget", deletedIDs.toString());
			}

			return true;
		} catch (Exception e) {
		} finally {
			// Commit the transaction...
			baseApplication.db.finishTransaction();
		}

		return false;
	}

  /**
   * Parses playlists and assignments in playlists.
   */
  public static void parsePlaylists(JSONArray jsonArray, ApplicationState state) {
    // Caches the playlist JSON, then rebuilds playlists: all stored ones of the user are deleted
    // first, user and sync playlists are saved with their position, group playlists go to separate
    // tables, and items of the individual playlist are copied into the sync playlist at the end.
    // Redundant playlists and playlist items are then removed.
    saveJSONtoFile(jsonArray, "playlists.json", state);
    StringBuilder playlistIds = new StringBuilder("-1");
    // (id, type) pairs from every playlist except group ones, individual playlists included, used
    // to keep their playlist-assignment rows.
    ArrayList playlistAssignmentPairs = new ArrayList<>();
    StringBuilder groupPlaylistIds = new StringBuilder("-1");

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
      // Stays -1 until a sync playlist is seen; with several sync playlists the last one wins.
      int syncPlaylistId = -1;
      boolean isPlaylistSync, isPlaylistIndividual, isPlaylistGroup;
      int playlistId;

      // Holds only the most recent individual playlist's items, since each individual playlist
      // replaces these arrays.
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
        // Type matching is exact and case-sensitive; an unknown type is saved as a user playlist.
        isPlaylistSync = playlistType.equals("sync");
        if (isPlaylistSync) {
          syncPlaylistId = playlistId;
        }
        isPlaylistIndividual = playlistType.equals("individual");
        isPlaylistGroup = playlistType.equals("group");

        // Save information about the playlist. Don't save the individual playlists.
        if (!isPlaylistIndividual) {
          // i, the playlist's index in the response, is saved as its position.
          if (isPlaylistGroup) {
            groupPlaylistIds.append(", ");
            groupPlaylistIds.append(playlistId);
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
          // Sized to this playlist's items and filled in the loop below.
          assignmentIds = new int[jsonAssignmentsLength];
          assignmentTypes = new String[jsonAssignmentsLength];
        }

        for (int j = 0; j < jsonAssignmentsLength; j++) {
          jsonAssignment = jsonAssignments.getJSONObject(j);
          assignmentType = jsonAssignment.getString("type");
          assignmentId = jsonAssignment.getInt("id");
          // Group playlist items are not added to the pairs, so their rows are pruned separately.
          if (!isPlaylistGroup) {
            playlistAssignmentPairs.add(Pair.of(Integer.valueOf(assignmentId), assignmentType));
          }

          if (isPlaylistIndividual) {
            assignmentIds[j] = assignmentId;
            assignmentTypes[j] = assignmentType;
          }
          else {
            // Every type, including ones not named here, is saved with its own type text; the
            // branches differ only in whether the literal or the variable is passed.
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
        // Items keep their index in the individual playlist as order; types other than nugget,
        // course, scorm and testset are not copied.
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
      // The keep lists include only playlists saved in this call, so playlists of any type left
      // out of the response are removed.
      state.db.deleteRedundantGroupPlaylists(PrefsUtils.getUserId(state), groupPlaylistIds.toString());

      // Delete all redundant playlist assignments
      state.db.deleteRedundantPlaylistAssignments(PrefsUtils.getUserId(state), playlistAssignmentPairs);
      // Group playlist items are pruned by user alone, without a keep list.
      state.db.deleteRedundantGroupPlaylistAssignments(PrefsUtils.getUserId(state));
    }
    catch (Exception e) {
    }
    finally {
      state.db.finishTransaction();
    }
  }

  public static void parsePrerequisites(int userId, JSONObject jsonObject, int assignmentId, String assignmentType, ApplicationState state) {
    // Without a prerequisites key the stored prerequisites of this assignment are left as they
    // are; an empty array clears them.
    if (jsonObject == null || !jsonObject.has("prerequisites")) {
      return;
    }

    // Create a temporary list to hold all the prerequisites (will be used to later delete all the redundant)
    ArrayList<Assignment> prereqAssignments = new ArrayList<>();

    // Opens its own transaction even when called from another parser that already has one open.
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

        // item_id, item_type and item_name are required; a missing one ends the loop and skips the
        // cleanup.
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
    // Locale language code such as "en" for English; only registration languages with exactly that
    // code become the default.
    String deviceLangCode = Locale.getDefault().getLanguage();

    StringBuilder langIds = new StringBuilder("-1");

    // Saves each registration language, writes a per-language phrase file when the entry has
    // phrases and its code is a plain file name part, marks the language matching the device
    // language as default and stores its code, then removes languages and phrase files not in this
    // response.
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

        // When no code matches the device language, none is marked default and the stored
        // registration code is left unchanged.
        if (deviceLangCode.equals(langCode)) {
          isDefault = true;
          PrefsUtils.setRegistrationLanguageCode(state, langCode);
        }
        else {
          isDefault = false;
        }

        // Saved for every entry, including those whose phrases were not written.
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
    // Saves SCORM courses as assignments of type "scorm" with their SCORM record, SCOs, tests,
    // prerequisites and custom fields. Full responses read courses, cache scorm.json and remove
    // courses and SCOs not listed; modifiedOnly reads scorm_changed and deletes those in
    // scorm_deleted. Returns false on any exception.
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
        // A delta without scorm_changed skips straight to the deletions.
        jCourses = jsonObject.has("scorm_changed") ? jsonObject.getJSONArray("scorm_changed") : null;
      }
      else {
        jCourses = jsonObject.getJSONArray("courses");
      }

      if (jCourses != null) {
        // Parse and store the scorm course data.
        int jCourseLength = jCourses.length();

        // Parallel arrays: for course i, its id and the SCO ids it kept, e.g. "12" and "-1,a,b".
        // Ids here are joined with "," without a space, unlike most lists in this class.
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
          // image_size is required even though image is optional.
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
          // Falls back to "Y" or "N" from the customer's outside-content preference, like courses
          // and nuggets.
          mobileBrowser = assignment.has("mobile_browser") ? assignment.getString("mobile_browser") :
            (state.db.getBooleanCustomerPreference(PrefsUtils.getCustId(state), "cust_pref_outside_content", false) ? "Y" : "N");

          // Save information about the scorm course.
          state.db.saveUserAssignment(PrefsUtils.getUserId(state), assignmentId, "scorm", status, approved, optional, gameScoreMax,
              userAssignmentRating, favorite, favoriteDate, notes, assignedDate, completedDate, availEnd, "", recommended, recommendedById, recommendedByName, recommendedDate, like, "", "");

          state.db.saveAssignment(assignmentId, "scorm", name, description, duration, zipSize, image, imageSize, zipHash, gameScoreType,
              gameScoreLevel, metatags, displayTags, userRating, rating, linkedForum, attestId, attestMsg, wifiOnly, dueDate, "", "", lang, durationSecs, requiredTime, foreignSource, equivalentCompletion, likes, mobileBrowser, 0, new JSONObject());
          // The SCORM record keeps the version, user name, customer and user ids and SCORM course
          // id as text, plus the close-on-finish flag.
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

          // Rebuilt per course so each course's entry lists only its own SCOs.
          scoIdsBuilder = new StringBuilder("-1");
          for (int j = 0; j < jScosLength; j++) {
            sco = jScos.getJSONObject(j);
            sId = sco.getString("sco_id");

            sPath = sco.getString("sco_launch");
            // Drops everything up to and including the first slash, e.g. "pkg/index.html" gives
            // "index.html"; a path without a slash stays whole because indexOf returns -1 and the
            // substring starts at 0.
            sPath = sPath.substring(sPath.indexOf("/") + 1);

            sTitle = sco.getString("sco_title");
            lsnLoc = sco.getString("lesson_location");
            dataFromLms = sco.getString("data_from_lms");
            coreEntry = sco.getString("core_entry");
            lsnStatus = sco.getString("lesson_status");
            // Suspend data is trimmed before storing.
            suspendData = sco.getString("suspend_data").trim();
            scoScore = sco.getString("sco_user_score");
            scoTime = sco.getString("sco_time_spent");
            scoMaxScore = sco.getString("sco_max_score");
            scoMinScore = sco.getString("sco_min_score");
            scoEscapeCode = sco.getString("sco_exit_code");

            scoIdsBuilder.append(",");
            scoIdsBuilder.append(sId);

            // The link between course and SCO is saved before the SCO's own data.
            state.db.saveAssignmentScormCourseSco(assignmentId, PrefsUtils.getUserId(state), sId);

            state.db.saveSco(PrefsUtils.getUserId(state), sId, sPath, sTitle, lsnLoc, dataFromLms, coreEntry, lsnStatus, suspendData, scoScore, scoTime, scoMaxScore, scoMinScore, scoEscapeCode, "");
          }

          // Filled after all SCOs of the course parsed, so both arrays stay aligned by index.
          scoScormCourseIds[i] = "" + assignmentId;
          scoIds[i] = scoIdsBuilder.toString();

          // Handle test and prerequisites.
          parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(state), assignment, assignmentId, "scorm", state);

          // Handle custom fields and params.
          Assignment assignmentContainer = new Assignment(PrefsUtils.getUserId(state), assignmentId, "scorm", name, true, equivalentCompletion);
          parseCustomFieldsAndParams(state, PrefsUtils.getUserId(state), assignment, assignmentContainer);
        }

        // Pruning and caching run only for full responses.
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
        // Ids of deleted courses, seeded with -1; deleted entries are read from scorm_deleted.
        StringBuilder deletedScosIDs = new StringBuilder("-1");
        jCourses = jsonObject.has("scorm_deleted") ? jsonObject.getJSONArray("scorm_deleted") : null;

        int jCourseLength = jCourses != null ? jCourses.length() : 0;

        for (int k = 0; k < jCourseLength; k++) {
          assignment = jCourses.getJSONObject(k);

          deletedScosIDs.append(", ");
          // The cast gives both branches the type Object, so an id is appended as a number and a
          // missing id as the text "-1".
          deletedScosIDs.append(assignment.has("id") ? (Object) Integer.valueOf(assignment.getInt("id")) : "-1");
        }

        // Runs for every delta, even when scorm_deleted is absent, with just "-1" in that case.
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

  private static boolean isFileNameComponent(String name) {
    // True only for a non-null name containing no forward slash, backslash or NUL character.
    return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
  }

  public static void parseSharedContentCatalog (JSONObject jsonObject, ApplicationState state) {
    // Only logs the full catalog JSON; nothing is stored.
    Logger.log("Parser", "parseSharedContentCatalog: " + jsonObject.toString());
  }

    public static void parseShortcut(JSONObject extract, boolean hierarchicalShortcutEnabled, ApplicationState appState) {

        /**
         * Skip parsing when hierarchical shortcuts are enabled and the user already has shortcuts.
         */
        if (hierarchicalShortcutEnabled && appState.db.getNumOfUserShortuts(PrefsUtils.getUserId(appState)) > 0) {
            // With hierarchical shortcuts enabled, a user who already has shortcuts keeps them and
            // the default shortcut is not parsed.
            return;
        }

        // Saves the user's default shortcut and queues its file download when size, hash or local
        // file changed. A shortcut_id of 0 returns early, but the finally block still runs,
        // passing the still-empty id list to deleteRedundantUserOpui and finishing the
        // transaction.
        appState.db.startTransaction();

        ArrayList<Integer> shortcutIds = new ArrayList<Integer>();

        try {

            /**
             * Previously saved file size and hash of the shortcut, compared below to decide whether the shortcut file has to be downloaded again
             */
            int shortcutFileSize = appState.db.getIntUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filesize", -1);
            // Defaults -1 and "0" make a first sync differ from any real size and hash, so the
            // file is fetched.
            String shortcutFileHash = appState.db.getStringUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_hash", "0");

            int userOpuiID = extract.getInt("id");
            int shortcutId = extract.getInt("shortcut_id");
            if (shortcutId == 0)
                return;

            String fileName = extract.getString("shortcut_filename");
            String name = extract.getString("shortcut_name");
            int newShortcutFileSize = extract.getInt("shortcut_filesize");
            String newShortcutFileHash = extract.getString("shortcut_filehash");
            String thumbnail_image = extract.has("thumbnail_image") ? extract.getString("thumbnail_image") : "";
            int image_size = extract.has("image_size") ? extract.getInt("image_size") : 0;
            // The test player defaults to "Native".
            String testPlayer = (extract.has("test_player")) ? extract.getString("test_player") : "Native";

            /** REMEMBER THESE SHORTCUT VALUES FOR NEXT TIME WE SYNC **/
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_id", shortcutId);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filename", fileName);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_filesize", newShortcutFileSize);
            appState.db.setUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_hash", newShortcutFileHash);

            // Only this shortcut's id is kept by the cleanup in the finally block.
            shortcutIds.add(userOpuiID);

            Shortcut shortcutCatalog = new Shortcut(userOpuiID, shortcutId, name, "", fileName, newShortcutFileSize, newShortcutFileHash, image_size/*
                                         * imageSize
																		 */, thumbnail_image/*
																							 * imageName
																							 */, 0, "", testPlayer);

            // The shortcut definition and the user's link to it are saved before the download
            // decision, so they exist even if no download is queued.
            appState.db.saveOPUI(shortcutCatalog);
            appState.db.saveUserOPUI(PrefsUtils.getUserId(appState), userOpuiID, false, 0);

            /**
             * We compare the new filesize and the new hash with previously saved variables to determine if the file is the same.
             * If it is not, download new shortcuts If the zip file does not exist, download the zip file
             **/
            if (shortcutFileSize != newShortcutFileSize || !shortcutFileHash.equals(newShortcutFileHash) || !FileUtils.doesShortcutFileExist(appState, userOpuiID)) {

                // The id was just stored above, so this holds whenever shortcut_id is positive.
                if (appState.db.getIntUserPreference(PrefsUtils.getUserId(appState), "user_pref_shortcut_id", 0) > 0) {

                    // launch download
                    FileTransferConnectionPool filePool = null;
                    FileTransfer download = null;
                    boolean alreadyDownloadingShortcut = false;

                    // Only the download in progress is checked, by type "shortcut" and id.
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

            // Runs on every path, keeping only userOpuiID when it was added.
            appState.db.deleteRedundantUserOpui(shortcutIds, PrefsUtils.getUserId(appState));
            appState.db.finishTransaction();

        }

    }

    public static boolean parseSkillProfiles(JSONArray skillProfiles, ApplicationState appState, boolean shouldCheckTestResults) {
        // Returns true when the full parser returned a state, false when it returned null.
        return parseSkillProfiles(skillProfiles, null, appState, shouldCheckTestResults, null, false) != null;
    }

    public static Test parseTestResults(JSONObject obj, String type, int userOpuiId, int version, ApplicationState state) {
        // Builds a Test from the assessment block of a results response, with its questions and
        // their answers, then saves it for the user. The save runs even after a JSON error, with
        // whatever was built: an error in the third question saves the test without any questions,
        // since setQuestions is never reached, and an error before the Test exists saves null with
        // attempt 0 or the value already read.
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
            user_attempt = assessment.getInt("user_attempt");
            int numberGraded = assessment.getInt("number_graded");
            int numberCorrect = assessment.getInt("number_correct");
            if (assessment.has("question_presentation"))
                questionPresentation = assessment.getString("question_presentation");

            // The Test gets version, type and id from the caller and name, attempt, score, results
            // display, type and presentation from the response.
            returnValue = new Test(version, type, userOpuiId, testName, "", 0, user_attempt, testScore, 0, null, false, resultsDisplay, testType,
                    questionPresentation, 0, 0, null);

            returnValue.setNumberCorrect(numberCorrect);
            returnValue.setNumberGraded(numberGraded);
            returnValue.setPassingScore(passingScore);

            JSONArray questionsObj = assessment.getJSONArray("questions");

            // An empty questions array keeps the empty list created at the start, so the test is
            // saved with no questions.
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
                    // Answers are read before the question's own fields, so a bad answer entry
                    // fails the whole question.
                    JSONArray answersObj = questionsObj.getJSONObject(i).getJSONArray("answers");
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

                    // Each question carries its graded flag, the user's answer and text, whether
                    // it was correct, and remediation text when present.
                    questions.add(new Question(0, questionType, questionText, isGraded, yourAnswer, yourText, yourIsCorrect, remText, "", "", 0, answers, null));
                }
            }
            returnValue.setQuestions(questions);

        } catch (Exception e) {

        }

        // Saved with the type, id and version passed in, whatever the response contained.
        state.db.saveUserTestResults(PrefsUtils.getUserId(state), userOpuiId, user_attempt, type, version, returnValue);

        return returnValue;
    }

    public static void parseUserList(JSONObject userListObj, ApplicationState appState) {

        // Returns without touching anything unless the object has id or shared_group_id.
        if (userListObj == null || (!userListObj.has("id") && !userListObj.has("shared_group_id"))) {
            return;
        }

        // Stores the users of a shared-device group: saves the group when named, stores the SSO
        // url and content catalog id encrypted, saves each user and its group link, then removes
        // users of this group not listed.
        appState.db.startTransaction();

        try {

            int groupId = -1;

            // Without name, groupId stays -1 and no group is saved, but users are still linked to
            // group -1.
            if (userListObj.has("name")) {
                if (userListObj.has("id"))
                    groupId = userListObj.getInt("id");
                else if (userListObj.has("shared_group_id"))
                    groupId = userListObj.getInt("shared_group_id");
                else
                    groupId = 0;
                String groupName = userListObj.getString("name");
                // The group's count argument comes from timeout, 0 when absent.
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
                // A user_login replaces user_id with the local id looked up by login; for a login
                // not stored yet that lookup happens before saving.
                int tempUserId = serverUser.has("user_id") ? serverUser.getInt("user_id") : -1;
                if (serverUser.has("user_login")) {
                    userLogin = serverUser.getString("user_login");
                    tempUserId = appState.db.getUserId(PrefsUtils.getCustId(appState), userLogin);
                }

                // The token is passed twice, in two separate user fields.
                appState.db.saveUser(tempUserId, tempUserId, PrefsUtils.getCustId(appState), serverUser.has("user_login") ? serverUser.getString("user_login") : "",
                        serverUser.getString("full_name"), "", null, "", null, serverUser.has("token") ? serverUser.getString("token") : "", serverUser.has(
                                "token") ? serverUser.getString("token") : "", 0, 0, 0);

                // A -1 id is looked up again after saving, by token when one is present, otherwise
                // by login.
                if (tempUserId == -1) {
                    if (serverUser.has("token")) {
                        tempUserId = appState.db.getUserIdByToken(PrefsUtils.getCustId(appState), serverUser.getString("token"));
                    } else {
                        tempUserId = appState.db.getUserId(PrefsUtils.getCustId(appState), userLogin);
                    }
                }

                userIds.add(tempUserId);
                appState.db.saveUserGroup(tempUserId, groupId);

            }

            // Users of this group whose ids were not collected are removed.
            appState.db.deleteRedundantUsers(userIds, groupId);

        } catch (Exception e) {
        } finally {
            appState.db.finishTransaction();
        }

    }

    public static void parseUserMediaItems(JSONObject json, ApplicationState appState) {

        // Saves each user file keyed by its path and deletes media whose path is not listed. Paths
        // are quoted with inner double quotes doubled, so a path a"b becomes "a""b" and the keep
        // list reads like -1, "x.mp4", "a""b".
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
                // The numeric category is stored as text, empty when absent.
                String category = ((file.has("category")) ? ("" + file.getInt("category")) : "");

                remainingFiles.append(", \"" + path.replace("\"", "\"\"") + "\"");
                appState.db.saveUserMedia(PrefsUtils.getUserId(appState), path, title, description, true, fileSize, timeStamp, TypeUtils.getNuggetType(path),
                        userMediaId, category);

            }

            // Skipped when any file entry fails, which catches only JSON errors; other exceptions
            // pass through after the transaction is finished.
            appState.db.deleteRedundantMediaItems(PrefsUtils.getUserId(appState), remainingFiles.toString());

        } catch (JSONException e) {
        } finally {
            appState.db.finishTransaction();
        }

    }

    public static UserState parseUserState(JSONObject json) {

        // Reads the sync-state flags with defaults of status 200, vcode 0 and every flag false.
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

            // playlists is set as soon as the two playlist flags are read, so a later failing
            // field does not undo it.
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

            if (json.has("display_hierarchy")) {
                display_hierarchy = json.getBoolean("display_hierarchy");
            }

        } catch (Exception e) {
        }

        // A UserState is returned even after an error, holding the values read up to that point.
        return new UserState(status, vcode, vmsg, courses, nuggets, notifications, announcements, playlists, skillprofiles, environement, branding, phonenumbers,
                accessmap, assessments, languages, scormcourses, testsets, synccourse, syncnugget, multiusergroup, shortcut, activities, event, display_hierarchy);

    }

	/**
	 * Parse the JSONObject header into a Validation. Missing entries keep their
	 * default values and parse errors are ignored. The password settings, SSO url
	 * and registration token are saved for the current customer.
	 * 
	 * @param response
	 * @param json
	 * @param state
	 * @return
	 */
	public static Validation parseValidationInfo(String response, JSONObject json, ApplicationState state) {

		// Reads the validation header with defaults, saves the password rules, SSO url and
		// registration token for the current customer, and returns the values as a Validation.
		int status = 200;
		int vcode = 0;
		String vmsg = "";
		int pswdLength = 0;
		boolean pswdStrong = false;
		boolean complexPswd = false;
		int userId = 0;
		int custId = 0;
		String serverId = "";
		String ssoUrl = "";
		String reg_token = "";

		try
		{
			if( json.has("status") )		status = json.getInt("status");

			if( json.has("vcode") )			vcode = json.getInt("vcode");

			if( json.has("vmsg") ) 			vmsg = json.getString("vmsg");
			
			if( json.has("pswd_length") )	pswdLength = json.getInt("pswd_length");

			if( json.has("pswd_strong") )	pswdStrong = json.getBoolean("pswd_strong");
			
			if( json.has("complex_pswd") )	complexPswd = json.getBoolean("complex_pswd");

			if( json.has("cust_id") )		custId = json.getInt("cust_id");
			
			// Without user_id, the stored current user id is used.
			if( json.has("user_id") )		userId = json.getInt("user_id");
			else							userId = PrefsUtils.getUserId( state );
			
			if( json.has("server_id") )		serverId = json.getString("server_id");
			
			if( json.has("sso_url") )		ssoUrl = json.getString("sso_url");
			
			if( json.has("reg_token") )		reg_token = json.getString("reg_token");
		}
		catch (Exception e) { }

		// Saved even when the header failed to parse: fields read before the failure keep their
		// values and the rest their defaults, so a failure stores length 0, both flags false,
		// empty SSO url and empty token for whatever was not read.
		state.db.startTransaction();
		try
		{
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_length", pswdLength);
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_strong", pswdStrong);
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_complex", complexPswd);
			state.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_sso_url", ssoUrl, state);
			// The registration token is stored through PrefsUtils inside the same transaction
			// block.
			PrefsUtils.setToken(reg_token, state);
		} 
		catch (Exception e) { }
		finally {
			state.db.finishTransaction();
		}
		
		// cust_id and server_id go only into the returned Validation; the saves above always use
		// the stored customer id.
		return new Validation(status, vcode, vmsg, 
				pswdLength, pswdStrong, complexPswd, 
				userId, custId, 
				serverId, ssoUrl);
	}
	
	public static String readStringFromFile(String filename, ApplicationState state) {
		// The name is used as a full path, not relative to the secure directory.
		return readStringFromFile(filename, state, false);
	}

	/**
	 * This method saves JSON to disk for preprocessing
	 * 
	 * @param json
	 * @param filename
	 * @param state
	 */
	public static void saveJSONtoFile(JSONObject json, String filename,
			ApplicationState state)
	{
		// Delegates to the String form, which writes into the secure directory.
		saveJSONtoFile( json.toString(), filename, state );
	}

	/**
	 * This method forces the hash map to return the key as the value and not an
	 * equivalent string in another language. This needed if there is one
	 * Database to be used for the English, French etc versions so that the
	 * language switch or language preference does not affect the integrity of
	 * the data.
	 * 
	 * @param map
	 * @return
	 */
	public static boolean useLanguageKeysAsValues(HashMap<String, String> map)
	{
		try
		{
			// Replaces each value with its key, e.g. {"yes": "oui"} becomes {"yes": "yes"}.
			// Putting a new value for a key that already exists does not change the map's
			// structure, so iterating the key set while doing it is allowed.
			Set<String> keys = map.keySet();

			for (String key : keys)
			{
				map.put(key, key);
			}

			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * This method parses out the changed & deleted entries of the alt shortcuts
	 * and saves them to the database
	 * 
	 * @param json
	 * @param alt_shortcuts
	 * @param defaultShortcut
	 * @param state
	 * @param isDirtySync
	 * @return false if the JSON could not be parsed
	 */
	public static boolean parseAltShortcuts(JSONObject json, JSONArray alt_shortcuts, 
			JSONObject defaultShortcut, ApplicationState state, boolean isDirtySync) 
	{
		// Saves alt shortcuts in order, then on a full sync the default shortcut after them and
		// removes the user's UI entries not collected; on a delta it removes those listed in
		// ui1_deleted. Returns false only for JSON errors; the transaction is finished in every
		// case.
		boolean success_flag = true;
		JSONArray jsonShortcuts = null;

		ArrayList<Integer> dbOPUI = new ArrayList<Integer>();
		state.db.startTransaction();
		try
		{
			// A delta takes ui1_changed from json; otherwise the array passed in is used as is.
			if( isDirtySync && json != null )
			{
				if( json.has("ui1_changed") )	jsonShortcuts = json.getJSONArray("ui1_changed");
			} 
			else jsonShortcuts = alt_shortcuts;

			// order counts saved shortcuts, and the default shortcut gets jsonShortcutCount as its
			// position, placing it last: three alt shortcuts take 0, 1 and 2 and the default takes
			// 3.
			int order = 0;
			int jsonShortcutCount = 0;

			if( jsonShortcuts != null )
			{
				jsonShortcutCount = jsonShortcuts.length();
				for (int x = 0; x < jsonShortcutCount; x++) 
				{
					JSONObject jsShortcut = jsonShortcuts.getJSONObject(x);
					int alt_shortcut_id = jsShortcut.getInt("id");
					int shortcut_id = -1;
					if( jsShortcut.has("shortcut_id") ) shortcut_id = jsShortcut.getInt("shortcut_id");
					String name = jsShortcut.getString("shortcut_name");
					String description = ( jsShortcut.has("shortcut_description") ) ? jsShortcut.getString("shortcut_description") : "";
					String table_code = jsShortcut.getString("shortcut_filename");
					int fileSize = jsShortcut.getInt("shortcut_filesize");
					String fileHash = jsShortcut.getString("shortcut_filehash");
					int image_size  = 0;
					if( jsShortcut.has("image_size") ) 		image_size = jsShortcut.getInt("image_size");
					String test_player  = "Native";
					if( jsShortcut.has("test_player") ) 	test_player= jsShortcut.getString("test_player");

					// Collected for the full-sync cleanup below.
					dbOPUI.add(alt_shortcut_id);
					ArrayList<Integer> opCodes = new ArrayList<Integer>();
					opCodes.add(shortcut_id);
					Shortcut downloadShortcut = new Shortcut(alt_shortcut_id, shortcut_id, name, description, table_code, fileSize, fileHash,
							image_size, "", 0, "", test_player);
					state.db.saveOPUI(downloadShortcut);
					state.db.saveUserOPUI(PrefsUtils.getUserId( state ), alt_shortcut_id, false, order);
					order++;
				}
			}
			//save default shortcut
			if( isDirtySync == false )
			{
				// An absent default or id 0 means no default shortcut is saved.
				if( defaultShortcut != null && defaultShortcut.has("id") && defaultShortcut.getInt("id") != 0 )
				{
					int alt_shortcut_id = defaultShortcut.getInt("id");
					int shortcut_id = defaultShortcut.getInt("shortcut_id");
					String table_code = defaultShortcut.getString("shortcut_filename");
					String name = defaultShortcut.getString("shortcut_name");
					int fileSize = defaultShortcut.getInt("shortcut_filesize");
					String fileHash = defaultShortcut.getString("shortcut_filehash");
					int image_size  = 0;
					if( defaultShortcut.has("image_size") ) 	image_size = defaultShortcut.getInt("image_size");
					String test_player  = "Native";
					if( defaultShortcut.has("test_player") ) 	test_player= defaultShortcut.getString("test_player");

					dbOPUI.add(alt_shortcut_id);
					Shortcut downloadShortcut = new Shortcut(alt_shortcut_id, shortcut_id, name, "", table_code, fileSize, fileHash, image_size,
							"", 0, "", test_player);
					state.db.saveOPUI(downloadShortcut);
					state.db.saveUserOPUI(PrefsUtils.getUserId( state ), alt_shortcut_id, false, jsonShortcutCount);
				}
				
				//remove the user's shortcuts that are not in this response
				state.db.deleteRedundantUserOpui( dbOPUI, PrefsUtils.getUserId( state ));
			}
			//remove deleted opcodes on delta sync
			else
			{
				// Deletions are matched by shortcut_id, while saves above use the id key.
				ArrayList<Integer> listDelete = new ArrayList<Integer>();

				if( json.has("ui1_deleted") )
					jsonShortcuts = json.getJSONArray("ui1_deleted");

				else jsonShortcuts = null;

				int count = 0;
				if( jsonShortcuts != null ) count = jsonShortcuts.length();

				for (int x = 0; x < count; x++)
				{
					JSONObject deletedShortcut = jsonShortcuts.getJSONObject(x);
					listDelete.add( deletedShortcut.getInt("shortcut_id") );
				}

				// Runs for every delta, with an empty list when ui1_deleted is absent.
				state.db.deleteUserOpui( listDelete, PrefsUtils.getUserId( state ) );
			}
		}
		catch (JSONException e) 	{ success_flag = false; }
		finally { state.db.finishTransaction(); }

		return success_flag;
	}

	/**
	 * This method parses out the JSON components and routes them if the json is dirty
	 * 
	 * @param dirtyJson
	 * @param sections - names of the sections to parse
	 * @param parseAll - parse every section regardless of the section names
	 * @param state
	 * @param isDirtySync
	 */
	public static void parseDirtySections(JSONObject dirtyJson,
			String sections, boolean parseAll,  ApplicationState state, boolean isDirtySync)
	{
		// Runs each section whose name appears in sections as a substring, so "nugget,course" runs
		// nuggets and courses, and parseAll runs every section. Boolean results are ANDed; a JSON
		// error reading a section is ignored and leaves the flag unchanged. Announcements,
		// playlists, phone numbers, branding, languages and access hours return nothing, so they
		// never block the acknowledgement.
		long before, after;
		boolean success_flag = true;

		before = System.currentTimeMillis();
		// Environment runs first, so later sections see preferences it stores, such as the
		// outside-content preference that nuggets, courses and SCORM use as their mobile-browser
		// default.
		if( parseAll || sections.contains("env"))
		{
			try
			{
				if( dirtyJson.has("environment") )
					success_flag &= parseEnvironment( dirtyJson.getJSONObject("environment"), state );
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("nugget"))
		{
			try
			{
				if( dirtyJson.has("nugget_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("nugget_assignments");
					success_flag &= parseNuggets( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("course"))
		{
			try
			{
				if( dirtyJson.has("course_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("course_assignments");
					success_flag &= parseCourses( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("scorm"))
		{
			try
			{
				if( (dirtyJson.has("scorm_courses")) || (dirtyJson.has("scorm_assignments")) )
				{
					// A delta reads scorm_assignments and a full sync scorm_courses; either key
					// enters the branch, and when only the other one exists the read throws a
					// JSONException that skips the section.
					JSONObject json = (isDirtySync) ? dirtyJson.getJSONObject("scorm_assignments") : dirtyJson.getJSONObject("scorm_courses");
					success_flag &= parseScormCourses( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("testset"))
		{
			try
			{
				if( dirtyJson.has("testset_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("testset_assignments");
					success_flag &= parseAssessmentSets( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("skillpro"))
		{
			try
			{
				if( dirtyJson.has("skillprofiles") )
				{
					// A delta passes the whole object as metaInfo, so changed and deleted profiles
					// are read from its keys.
					if( isDirtySync )
					{
						success_flag &= null != parseSkillProfiles(null, dirtyJson.getJSONObject("skillprofiles"), 
								state, isDirtySync, null, false );
					}
					else
					{
						JSONArray jArray = dirtyJson.getJSONArray("skillprofiles");
						success_flag &= parseSkillProfiles( jArray, state, isDirtySync );
					}
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("act"))
		{
			try
			{
				if( dirtyJson.has("activity_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("activity_assignments");
					success_flag &= parseActivities( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		before = System.currentTimeMillis();
		if( parseAll || sections.contains("event"))
		{
			try
			{
				if( dirtyJson.has("event_assignments") )
				{
					JSONArray json = dirtyJson.getJSONArray("event_assignments");
					// parseEvents returns false, so a present event_assignments section keeps the
					// acknowledgement from being sent.
					success_flag &= parseEvents( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		if( parseAll || sections.contains("gam"))
		{
			before = System.currentTimeMillis();
			try
			{
				// Games are parsed only on delta syncs, even when parseAll is set.
				if( dirtyJson.has("games") && isDirtySync )
				{
					JSONObject json = dirtyJson.getJSONObject("games");
					success_flag &= parseGames( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		before = System.currentTimeMillis();
		if( parseAll || sections.contains("assess"))
		{
			try
			{
				if( dirtyJson.has("assessments") )
				{
					JSONArray json = dirtyJson.getJSONArray("assessments");
					success_flag &= parseAssessments( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("notif"))
		{
			try
			{
				if( dirtyJson.has("notifications") )
				{
					JSONObject json = dirtyJson.getJSONObject("notifications");
					success_flag &= parseNotifications( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("announce"))
		{
			try
			{
				if( dirtyJson.has("announcements") )
				{
					JSONObject json = dirtyJson.getJSONObject("announcements");
					parseAnnouncements( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("playlist"))
		{
			try
			{
				if( dirtyJson.has("playlists") )
				{
					JSONArray json = dirtyJson.getJSONArray("playlists");
					parsePlaylists( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("phone"))
		{
			try
			{
				if( dirtyJson.has("phonenumbers") )
				{
					JSONObject json = dirtyJson.getJSONObject("phonenumbers");
					parseCellcastInfo( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("brand"))
		{
			try
			{
				if( dirtyJson.has("branding") )
				{
					JSONObject json = dirtyJson.getJSONObject("branding");
					parseBranding( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("lang"))
		{
			try
			{
				if( dirtyJson.has("languagelist") )
				{
					JSONObject json = dirtyJson.getJSONObject("languagelist");
					parseLanguages( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("access"))
		{
			try
			{
				if( dirtyJson.has("accesshours") )
				{
					JSONObject json = dirtyJson.getJSONObject("accesshours");
					parseAccessHours( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("shortcut") || sections.contains("ui1"))
		{
			try
			{
				if( dirtyJson.has("alt_shortcuts") || dirtyJson.has("ui1") )
				{
					// A delta uses the ui1 object; a full sync uses alt_shortcuts plus the
					// required shortcut object.
					JSONArray json = isDirtySync ? null : dirtyJson.getJSONArray("alt_shortcuts");
					JSONObject json2 = isDirtySync? dirtyJson.getJSONObject("ui1"): null;
					if (isDirtySync) {
						JSONObject defaultShortcut = dirtyJson.has("shortcut")? dirtyJson.getJSONObject("shortcut") : null;
						success_flag &= parseAltShortcuts( json2, json, defaultShortcut, state, isDirtySync );
					}
					else 
						success_flag &= parseAltShortcuts( json, dirtyJson.getJSONObject("shortcut"), state, isDirtySync );
					
				}
				//remove all user shortcuts when the default shortcut is unset
				else if( !isDirtySync && dirtyJson.has("shortcut") )
				{
					JSONObject defaultShortcut = dirtyJson.getJSONObject("shortcut");
					// shortcut_id 0 means the default was unset; the keep list holds only -1, so
					// every user UI entry with a real id is removed.
					if (defaultShortcut.getInt("shortcut_id") == 0) {
						ArrayList<Integer> dbOPUI = new ArrayList<Integer>();
						dbOPUI.add(-1);
						state.db.deleteRedundantUserOpui( dbOPUI, PrefsUtils.getUserId( state ));
					}
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
			
			before = System.currentTimeMillis();
			try
			{
				if( dirtyJson.has("shortcut") )
				{
					// With alt shortcuts present, parseShortcut returns early when the user
					// already has shortcuts.
					boolean delay_download = ( dirtyJson.has("alt_shortcuts") ||  dirtyJson.has("ui1") ) ? true : false;
					JSONObject json = dirtyJson.getJSONObject("shortcut");
					parseShortcut( json, delay_download, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		// Not covered by parseAll: only an explicit display_hierarchy section name re-downloads
		// the hierarchy, at the stored version, 0 when none is stored.
		if( sections != null && sections.contains("display_hierarchy") )
		{
			int hierarchy_ver = state.db.getIntCustomerPreference(
					PrefsUtils.getCustId(state),
					"cust_pref_hierarchy_ver", 0);
			downloadHierarchy(state, hierarchy_ver);
		}
		
		// The acknowledgement is sent only when no parser returned false.
		if( success_flag )	
		{
			String url = Request.getSyncAcknowledgeURL( state );
			state.connector.sendRequest( url , 0 );
		}
	}
	
	/**
	 * This method parses and saves the games to the database and requests
	 * their badges
	 * 
	 * @param json
	 * @param state
	 * @param isDiffResponse
	 * @return false if the games could not be parsed
	 */
	public static boolean parseGames(	JSONObject json, final ApplicationState state,
			boolean isDiffResponse) 
	{
		// Saves each game, its string params, groups and objects, and fetches each game's badges.
		// Full lists delete games not listed; diffs use games_changed and games_deleted. Returns
		// false on any exception other than the handled badge exception.
		if( !isDiffResponse ) 
			saveJSONtoFile(json, "game_list.json", state);
		
		JSONArray games;
		StringBuilder listIds = new StringBuilder("-1");
		
		state.db.startTransaction();
		try
		{
			// A diff without games_changed skips the loop and still applies games_deleted.
			games = (isDiffResponse) ? (json.has("games_changed") ? json.getJSONArray("games_changed") : null ) : json.getJSONArray("games");
			if( games != null ) {
				int length = games.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject game = games.getJSONObject(i);
					// Empty game objects are skipped without touching the keep list.
					if( game.length() == 0 )	continue;
					final int gameIdDownload = game.getInt("game_id");
					String type = game.getString("game_type");
					String name = game.getString("game_name");
					String desc = game.getString("game_desc");
					String gameStart = game.has("game_start") ? game.getString("game_start") : "";
					String gameEnd = game.getString("game_end");
					int passingScore = game.getInt("game_points");
					int points = game.getInt("user_points");
					
					String thumbnailImage = game.has("thumbnail_image") ? game.getString("thumbnail_image") : "";
					int thumbnailSize = game.has("thumbnail_size") ? game.getInt("thumbnail_size") : 0;
					// Leaderboard visibility flags default to true and the published version to 0.
					int pubVer = game.has("pub_ver") ? game.getInt("pub_ver") : 0;
					boolean lbShowMaster = game.has("lb_show_master") ? game.getBoolean("lb_show_master") : true;
					boolean lbShowGroup = game.has("lb_show_group") ? game.getBoolean("lb_show_group") : true;
					boolean lbShowChallenge = game.has("lb_show_challenge") ? game.getBoolean("lb_show_challenge") : true;
					
					state.db.saveGame(gameIdDownload, name, desc, type, thumbnailImage, thumbnailSize, 
							gameStart, gameEnd, passingScore, pubVer, lbShowMaster, lbShowGroup, lbShowChallenge);
					
					HashMap<String,String> opts = new HashMap<String,String>();
					if( game.has("params") ) 
					{
						JSONObject optsJSON = game.getJSONObject("params");
						Iterator<String> optKeys = optsJSON.keys();
						while (optKeys.hasNext()) 
						{
							String key = optKeys.next();
							// Only string-valued params are kept.
							if (optsJSON.get(key) instanceof String)
								opts.put(key, optsJSON.getString(key));
						}
					}
					
					state.db.saveUserGame(gameIdDownload, PrefsUtils.getUserId(state), points, opts);

					// Groups are replaced per game only when game_groups is present; otherwise
					// stored groups stay.
					if (game.has("game_groups")) {
						state.db.cleanUserGameGroups(PrefsUtils.getUserId(state), gameIdDownload);
						JSONArray gameGroupsJSON = game.getJSONArray("game_groups");
						int length1 = gameGroupsJSON.length();
						for (int j = 0; j < length1; j++) {
							JSONObject groupJSON = gameGroupsJSON.getJSONObject(j);
							int group_id = groupJSON.getInt("group_id");
							String group_name = groupJSON.getString("group_name");
							state.db.saveUserGameGroup(PrefsUtils.getUserId(state), gameIdDownload, group_id, group_name);
						}
					}	
					// Ids here are appended with ", " like most keep lists.
					listIds.append(", "+ gameIdDownload);

					// Game list entries carry objects at their top level, hence flat is true.
					if ( game.has("objects") )
						parseGameDetail( game, gameIdDownload, true, state);
					
					// The badge response is parsed by parseGameBadges in the callback; an
					// OnPointParseException is checked for token authorization and the loop moves
					// on to the next game.
					try {
						SyncUtils.genericDownloadAndParse(state, Request.getGameBadgesURL(state, gameIdDownload), 
								new SyncUtils.RunnableArg() {
							@Override
							public void run(JSONObject json) { 
								parseGameBadges(json, gameIdDownload, state);
							}
						});
					} catch (OnPointParseException e) {
						SyncUtils.isTokenStillAuthorized(state, e.getStatusCode(), e.getvCode(), true);
					} 
				}
			}
			// A full list prunes by the collected ids; a diff removes only the ids in
			// games_deleted, with "-1" for entries without id.
			if( !isDiffResponse ) 
				state.db.deleteRedundantGames(PrefsUtils.getUserId(state), listIds.toString());
			else {
				listIds = new StringBuilder("-1");
				JSONArray game_delete = json.has("games_deleted") ? json.getJSONArray("games_deleted") : null;
				int count = game_delete != null ? game_delete.length() : 0;
				for (int i = 0; i < count; i++) {
					JSONObject obj = game_delete.getJSONObject(i);
					listIds.append(", "+(obj.has("id") ? obj.getInt("id") : "-1"));
				}
				state.db.deleteGames(PrefsUtils.getUserId(state), listIds.toString());
			}
		} catch (Exception e) { return false; } 
		finally { state.db.finishTransaction(); }
		return true;
	}

    /*
    The parseHierarchy function reads the hierarchy json file and fills our Hierachy class arraylist.
     */
    public static ArrayList<Hierarchy> parseHierarchy(File raw_json, ApplicationState rec) {
        // Reset on every parse so each thumbnail name can be queued once per parse.
        queuedThumbnailNames = new ArrayList<String>();
        ArrayList<Hierarchy> hierachy = new ArrayList<>();

        long start = System.currentTimeMillis();
        try {

            // Decrypts the file at its absolute path; a missing file gives null text, which fails
            // JSON parsing and makes this method return null.
            String rawJSON = Parser.readStringFromFile(raw_json.getAbsolutePath(), rec, false);

            JSONObject jsonHierachyObj = new JSONObject(rawJSON);
            JSONArray hierachy_nodes = jsonHierachyObj.getJSONArray("nodes");

            // thumbnail_zip is required; a zip download is started only when thumbnail_hash is
            // also present.
            boolean hasZipThumbnails = jsonHierachyObj.getBoolean("thumbnail_zip");
            if(hasZipThumbnails && jsonHierachyObj.has("thumbnail_hash")){
                String thumbnail_hash = jsonHierachyObj.getString("thumbnail_hash");
                downloadHierarchyZip(rec, thumbnail_hash);
            }

            for (int i = 0; i < hierachy_nodes.length(); i++) {

                JSONObject cur_hierarchy = hierachy_nodes.getJSONObject(i);
                // Gson maps each node into a Hierarchy, which parseHierarchyChildren then saves
                // and walks for thumbnails.
                Hierarchy node_hierarchy = rec.gson.fromJson(cur_hierarchy.toString(), Hierarchy.class);

                hierachy.add(node_hierarchy);

                //Parse the children of the current node
                parseHierarchyChildren(node_hierarchy, rec, true);
            }
        } catch (Exception ex) {
            // Nodes processed before the error remain saved, but the caller gets null instead of a
            // partial list.
            return null;
        }
        return hierachy;
    }

    public static boolean parseEvents(JSONArray raw_json, ApplicationState rec, boolean replaceall){
        return false;
    }

    /*
    The parseSkillProfiles function parses skill profiles and all of their items for a user and saves them.
    With changes_only set, the changed and deleted skill profiles are taken from metaInfo.
     */
    public static SkillProfileState parseSkillProfiles(JSONArray raw_json, JSONObject metaInfo, ApplicationState rec, boolean changes_only, SkillProfileState state, boolean checkDB) {
        // Saves skill profiles and their items; nested skill profile items recurse with a
        // SkillProfileState that shares the id list, profile ids and item conditions. The
        // top-level call, with state null, also saves the user's row for each profile, and on a
        // full parse caches the JSON and deletes profiles and items not listed; on a delta it
        // deletes profiles in skillprofiles_deleted. Returns null on any error.
        ArrayList<String> skillProfileIdsArray = state != null ? state.skillProfileIdsArray : new ArrayList<String>();
        ArrayList<String> usedUserAssignmentConditionArray = state != null ? state.usedUserAssignmentConditionArray : new ArrayList<String>();
        // The incoming builder's text is copied into a new builder, which is returned to the
        // caller in the result state.
        StringBuilder assignment_ids = new StringBuilder(state != null ? (CharSequence) state.assignmentIds : "-1");

        rec.db.startTransaction();
        try {

            // With changes_only and metaInfo, profiles come from skillprofiles_changed; nested
            // calls pass null metaInfo and so use raw_json.
            JSONArray jsonArray = changes_only && metaInfo != null ?
                    (metaInfo.has("skillprofiles_changed") ? metaInfo.getJSONArray("skillprofiles_changed") : null) :
                    raw_json;

            if (jsonArray != null) {
                int count = jsonArray.length();

                // a profile without a type gets the default type
                String cur_type = "skillprofile";
                for (int i = 0; i < count; i++) {

                    JSONObject jo = jsonArray.getJSONObject(i);
                    int cur_id = jo.getInt("id");
                    String cur_title = jo.getString("name");
                    // Each profile's type defaults to "skillprofile" when absent.
                    cur_type = jo.has("type") ? jo.getString("type") : "skillprofile";
                    String cur_description = jo.getString("description");
                    boolean cur_in_order = jo.has("in_order") ? jo.getBoolean("in_order") : true;
                    boolean cur_show_prompts = jo.has("show_prompts") ? jo.getBoolean("show_prompts") : true;
                    int cur_skills_required = jo.has("skills_required") ? jo.getInt("skills_required") : 0;
                    int cur_status = jo.has("status") ? jo.getInt("status") : 0;
                    String cur_image = jo.has("image") ? jo.getString("image") : "";
                    int cur_image_size = jo.has("image_size") ? jo.getInt("image_size") : 0;
                    String cur_game_score_type = jo.has("game_score_type") ? jo.getString("game_score_type") : "";
                    int cur_game_score = jo.has("game_score") ? jo.getInt("game_score") : 0;
                    String cur_metatags = jo.has("metatags") ? jo.getString("metatags") : "";
                    boolean cur_favorite = jo.has("favorite") ? jo.getBoolean("favorite") : false;
                    String cur_favorite_date = jo.has("favorite_date") ? jo.getString("favorite_date") : "";
                    boolean cur_recommended = jo.has("recommended") ? jo.getBoolean("recommended") : false;
                    int cur_recommended_by_id = jo.has("recommended_by_id") ? jo.getInt("recommended_by_id") : 0;
                    String cur_recommended_by_name = jo.has("recommended_by_name") ? jo.getString("recommended_by_name") : "";
                    String cur_recommended_date = jo.has("recommended_date") ? jo.getString("recommended_date") : "";
                    int cur_reinforced_by_id = jo.has("reinforced_by_id") ? jo.getInt("reinforced_by_id") : 0;
                    String cur_reinforced_by = jo.has("reinforced_by") ? jo.getString("reinforced_by") : "";
                    String cur_reinforced_date = jo.has("reinforced_date") ? jo.getString("reinforced_date") : "";
                    String cur_display_tags = jo.has("display_tags") ? jo.getString("display_tags") : "";
                    String cur_language = jo.has("language") ? jo.getString("language") : "";
                    int cur_percent_complete = jo.has("percent_complete") ? jo.getInt("percent_complete") : 0;
                    boolean cur_has_progressboard = jo.has("has_progressboard") ? jo.getBoolean("has_progressboard") : false;
                    boolean cur_optional = jo.has("optional") ? jo.getBoolean("optional") : false;
                    boolean cur_equiv_completion = jo.has("equivalent_completion") ? jo.getBoolean("equivalent_completion") : false;

                    String cur_due_date = jo.has("due_date") ? jo.getString("due_date") : "";
                    String cur_assigned_date = jo.has("assigned_date") ? jo.getString("assigned_date") : "";
                    String cur_term_date = jo.has("term_date") ? jo.getString("term_date") : "";
                    String cur_completed_date = jo.has("completed_date") ? jo.getString("completed_date") : "";

                    // The profile's id is added before saving, so the keep list includes profiles
                    // that fail later in this call.
                    assignment_ids.append(", ").append(cur_id);

                    // Nested profiles, reached with a state, get no per-user row here.
                    if (state == null)
                        rec.db.saveUserSkillProfile(PrefsUtils.getUserId(rec), cur_id, 
                                cur_status, cur_favorite, cur_favorite_date, 
                                cur_recommended, cur_recommended_by_id,
                                cur_recommended_by_name, cur_recommended_date, cur_reinforced_by_id, 
                                cur_reinforced_by, cur_reinforced_date, cur_percent_complete, cur_optional, cur_equiv_completion,
                                cur_due_date, cur_assigned_date, cur_term_date, cur_completed_date);

                    //Values already stored for the user's skill profile override the parsed ones
                    SkillProfile skillProfile = checkDB ? rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), cur_id) : null;
                    // Nested calls pass checkDB true, so a stored profile's display fields replace
                    // the parsed ones while title, type and description come from the response.
                    if (skillProfile != null) {
                        cur_in_order = skillProfile.isInOrder();
                        cur_show_prompts = skillProfile.isShowPrompts();
                        cur_skills_required = skillProfile.getSkillsRequired();
                        cur_image = skillProfile.getImage();
                        cur_image_size = skillProfile.getImage_size();
                        cur_game_score_type = skillProfile.getGameScoreType();
                        cur_game_score = skillProfile.getGameScore();
                        cur_metatags = skillProfile.getMetatags();
                        cur_display_tags = skillProfile.getDisplayTags();
                        cur_language = skillProfile.getLanguage();
                        cur_has_progressboard = skillProfile.isHasProgressboard();
                    }

                    rec.db.saveSkillProfile(cur_id, cur_title,
                            cur_type, cur_description,
                            cur_in_order, cur_show_prompts, cur_skills_required,
                            cur_image, cur_image_size, cur_game_score_type,
                            cur_game_score, cur_metatags, cur_display_tags,
                            cur_language, cur_has_progressboard);

                    Assignment skillprofile = new Assignment(PrefsUtils.getUserId(rec), cur_id, "skillprofile", cur_title, true, cur_equiv_completion);
                    // Equivalencies are parsed twice for the profile: once inside
                    // parseCustomFieldsAndParams and again below, each starting by deleting the
                    // stored ones.
                    parseCustomFieldsAndParams(rec, PrefsUtils.getUserId(rec), jo, skillprofile);
                    parseEquivalencies(rec, PrefsUtils.getUserId(rec), jo, skillprofile);

                    // Per profile, the condition names (assign_id, assign_type) pairs to keep:
                    // items 5/nugget and 8/course give (assign_id != -1 OR assign_type != "") AND
                    // (assign_id != 5 OR assign_type != "nugget") AND (assign_id != 8 OR
                    // assign_type != "course").
                    StringBuilder usedUserAssignmentCondition = new StringBuilder("(assign_id != -1 OR assign_type != \"\")");

                    JSONArray items = jo.getJSONArray("items");
                    int itemCount = items.length();
                    for (int ii = 0; ii < itemCount; ii++) {

                        JSONObject item = items.getJSONObject(ii);
                        String sp_item_type = item.getString("type");
                        int sp_item_id = item.getInt("id");
                        // The item's optional flag comes from mobile, default true.
                        boolean sp_item_optional = item.has("mobile") ? item.getBoolean("mobile") : true;

                        String sp_item_name = item.has("name") ? item.getString("name") : "";
                        int sp_item_order = item.has("sequence") ? item.getInt("sequence") : ii;
                        String sp_item_description = item.has("description") ? item.getString("description") : "";
                        Assignment checkCompletion = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), sp_item_id, sp_item_type);
                        // Status comes from sco_status, else from the stored user assignment when
                        // its type is supported, else 6.
                        int sp_item_status = item.has("sco_status") ? item.getInt("sco_status") :
                                checkCompletion != null && checkCompletion.isTypeSupported() ?
                                        checkCompletion.getStatus() : 6;

                        boolean sp_item_equiv_completion = item.has("equivalent_completion") ? item.getBoolean("equivalent_completion") : false;

                        if (sp_item_type.equals("nugget")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "nugget");
                        } else if (sp_item_type.equals("course")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "course");
                        } else if (sp_item_type.equals("scorm")) {
                            sp_item_type = "scorm";
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, sp_item_type);
                        } else if (sp_item_type.equals("testset")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "testset");
                        } else if (sp_item_type.equals("activity")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion,  "activity");
                        } else if (sp_item_type.trim().equalsIgnoreCase("skillprofile")) {
                            // Appends the current profile's id again; the child's id is appended
                            // by the nested call.
                            assignment_ids.append(", ").append(cur_id);
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "skillprofile");

                            // nested skill profiles are parsed recursively, sharing the collected ids and conditions
                            JSONArray jsonArray2 = new JSONArray();
                            jsonArray2.put(item);
                            // The nested call runs with its own transaction pair and checkDB true;
                            // a null result makes the next line throw, which fails this call too.
                            SkillProfileState childState = parseSkillProfiles(jsonArray2, null, rec,
                                    changes_only, new SkillProfileState(assignment_ids, skillProfileIdsArray, usedUserAssignmentConditionArray), true);
                            assignment_ids = childState.assignmentIds;
                            skillProfileIdsArray = childState.skillProfileIdsArray;
                            usedUserAssignmentConditionArray = childState.usedUserAssignmentConditionArray;
                        } else {
                            String type = sp_item_type.trim().toLowerCase();
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, type);
                        }
                        // The item object exists to receive equivalencies; its type is trimmed and
                        // lower-cased.
                        SkillProfile.SPItem sp_item = new SkillProfile.SPItem(sp_item_id, sp_item_type.trim().toLowerCase(),
                                sp_item_order, sp_item_optional, sp_item_name, sp_item_description, sp_item_status, sp_item_equiv_completion);

                        parseEquivalencies(rec, PrefsUtils.getUserId(rec), item, sp_item);

                        // Quotes inside the type are doubled so the condition text stays well
                        // formed.
                        usedUserAssignmentCondition.append(" AND (assign_id != ").append(sp_item_id).append(" OR assign_type != \"").append(sp_item_type.toLowerCase().replace("\"", "\"\"")).append("\")");
                    }

                    // Profile id and its condition are added at the same index, which the
                    // redundant-assignment delete relies on.
                    skillProfileIdsArray.add("" + cur_id);
                    usedUserAssignmentConditionArray.add(usedUserAssignmentCondition.toString());
                }


                // Runs in any call made with changes_only false, including nested ones.
                if (!changes_only) {
                    saveJSONtoFile(jsonArray, "skillprofiles.json", rec);
                    // now, delete skill profiles and profile assignments that are no longer listed
                    int userId = PrefsUtils.getUserId(rec);
                    String assignmentIds = assignment_ids.toString();
                    rec.db.deleteRedundantSkillProfiles(userId, assignmentIds);

                    rec.db.deleteRedundantSkillProfileAssignments(userId, skillProfileIdsArray.toArray(new String[]{}), usedUserAssignmentConditionArray.toArray(new String[]{}));
                }
            }

            // Only the top-level delta call reads skillprofiles_deleted; nested calls skip it.
            if (changes_only && state == null) {
                JSONArray deleted = metaInfo.has("skillprofiles_deleted") ? metaInfo.getJSONArray("skillprofiles_deleted") : null;

                assignment_ids = new StringBuilder("-1");
                int deletedAmt = deleted != null ? deleted.length() : 0;
                for (int dd = 0; dd < deletedAmt; dd++) {
                    JSONObject deletedLearningObject = deleted.getJSONObject(dd);
                    assignment_ids.append(", ").append(deletedLearningObject.has("id") ? deletedLearningObject.getInt("id") : -1);
                }
                rec.db.deleteSkillProfiles(PrefsUtils.getUserId(rec), assignment_ids.toString());
                // Items of profiles parsed in this delta that are no longer listed are removed.
                if (skillProfileIdsArray != null && usedUserAssignmentConditionArray != null)
                    rec.db.deleteRedundantSkillProfileAssignments(PrefsUtils.getUserId(rec), skillProfileIdsArray.toArray(new String[]{}), usedUserAssignmentConditionArray.toArray(new String[]{}));
            }

            // Returned to the caller, which for nested calls carries the collected ids and
            // conditions upward.
            return new SkillProfileState(assignment_ids, skillProfileIdsArray, usedUserAssignmentConditionArray);
        } catch (Exception e) {
            return null;
        } finally {

            rec.db.finishTransaction();
        }
    }

    //Reads a file and returns its decrypted content; null if the file does not exist, empty on failure.
    public static String readStringFromFile(String path_base_name, ApplicationState rec, boolean in_secure_directory) {
        // Reads the file at path_base_name, or under the secure directory with a "/" added, and
        // decrypts it. Returns null when the file does not exist and empty text when reading or
        // decrypting throws.
        String retval = "";
        try {

            File externalFile;
            //the path_base_name is relative to the secure directory
            if (in_secure_directory) {
                externalFile = new File(com.garsavo.opmw.constants.Path.SECURE_DIRECTORY
                        + "/" + path_base_name);
            }
            else {
                externalFile = new File(path_base_name);
            }
            if (!externalFile.exists())
                return null;

            retval = rec.obfuscator.decryptFromFile(externalFile);

        } catch (Exception e) {
        }
        return retval;
    }

    /*
    The saveJSONtoFile function saves the json data encrypted under the secure directory with path_basename as name.
     */
    public static void saveJSONtoFile(JSONArray data, String path_basename, ApplicationState rec) {
        // Converts the array to text and writes it encrypted into the secure directory.
        String data_string = data.toString();
        saveJSONtoFile(data_string, path_basename, rec, true);
    }

    /*
    The saveJSONtoFile function saves the json data encrypted under the secure directory with path_basename as name.
     */
    public static void saveJSONtoFile(String json_data_string, String path_basename, ApplicationState rec) {
        saveJSONtoFile(json_data_string, path_basename, rec, true);
    }

    /*
    The saveJSONtoFile function saves the data encrypted, either under the secure directory
    with path_basename as name or at path_basename itself.
     */
    public static void saveJSONtoFile(String data, String path_basename, ApplicationState rec, boolean inSecureDirectory) {
        // Creates the target file first, making its directory; an IOException there is ignored and
        // the encrypted write below is still attempted. For the secure directory, path_basename is
        // appended directly to SECURE_DIRECTORY with no separator added.
        try {
            if (inSecureDirectory) {
                FileUtils.ensureDirectory(com.garsavo.opmw.constants.Path.SECURE_DIRECTORY);
                new File(Path.SECURE_DIRECTORY + path_basename).createNewFile();
            } else {
                File tempFile = new File(path_basename);
                // For a full path the parent directory is created; a path with no parent directory
                // throws a NullPointerException here, which the IOException catch does not cover.
                FileUtils.ensureDirectory(tempFile.getParentFile().getAbsolutePath());
                tempFile.createNewFile();
            }
        } catch (IOException ioex) {
        }

        File outFile = inSecureDirectory ? new File(Path.SECURE_DIRECTORY + path_basename) : new File(path_basename);
        rec.obfuscator.encryptToFile(outFile, data.toString());
    }

    /**
     * Carries collected state between nested parseSkillProfiles calls: the id list text of
     * profiles seen, the profile ids, and each profile's keep condition at the same index as its
     * id.
     */
    public static class SkillProfileState {

        public StringBuilder assignmentIds;
        public ArrayList<String> skillProfileIdsArray = null;
        public ArrayList<String> usedUserAssignmentConditionArray = null;

        public SkillProfileState(StringBuilder assignmentIds, ArrayList<String> skillProfileIdsArray, ArrayList<String> usedUserAssignmentConditionArray) {
            this.assignmentIds = assignmentIds;
            this.skillProfileIdsArray = skillProfileIdsArray;
            this.usedUserAssignmentConditionArray = usedUserAssignmentConditionArray;
        }
    }
}
