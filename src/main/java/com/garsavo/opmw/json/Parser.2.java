package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Comment;
import com.garsavo.opmw.db.OPRepository;
import com.garsavo.opmw.util.PrefsUtils;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns server JSON into stored activities and comments for the current user.
 */
public class Parser {

	/**
	 * Returns true once every step succeeds, and false if any JSON read or database call throws.
	 * When modifiedActivities is true the payload is a delta with "activities_changed" and
	 * "activities_deleted"; when false it is the full list under "activities".
	 */
	public static boolean parseActivities(JSONObject json, ApplicationState app, boolean modifiedActivities) {
		
		// Seeded with "-1" so the id list is never empty, even when there are no activities. For
		// example, ids 12 and 40 give "-1, 12, 40".
		StringBuilder activitiesString = new StringBuilder("-1");
		
		// The transaction is opened outside the try, so the finally block closes it on both the
		// success path and the failure path.
		app.db.startTransaction();
		
		try {			
			
			OPRepository oprepository = new OPRepository(app);
			
			JSONArray activities = null;
			
			if(modifiedActivities)
			{
				// In delta mode a missing "activities_changed" key means nothing changed, not an
				// error. In full mode a missing "activities" key throws, and the method returns
				// false.
				if(json.has( "activities_changed" ))
					activities = json.getJSONArray( "activities_changed" );
			}
			else
			{
				activities = json.getJSONArray( "activities" );
				
				// A full sync wipes this user's stored activities and comments before reinserting
				// them from the payload.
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
					// The optional keys below fall back to defaults. Required keys throw if they
					// are absent and abort the whole parse.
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
					
					// Without a "comments" array, the single activity_comment becomes one comment
					// by the current user, dated with "updated".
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
							
					app.db.saveActivity(id, act_name, act_desc, act_closure, act_date_due,
										duration, act_type, upload_file, game_score,
										act_img, image_size, act_metatags, act_language,
										equivalent_completion, whiteboard_id, activity_action);
					
					Activity currentUserActivity = null;
					try {
						currentUserActivity = app.db.getUserActivity(PrefsUtils.getUserId(app), id);
					} catch (Exception e) {
						// no stored user activity: treated as a new one
					}
					
					// The stored upload status and file are kept unless the server reports
					// "Pending". In that case they reset to 0 and "".
					app.db.saveUserActivity(id, PrefsUtils.getUserId(app), user_status, 
								activity_comment, updated,
								(currentUserActivity != null && !user_status.equals( "Pending" )) ? currentUserActivity.getUserActivityUploadFileStatus() : 0,
								(currentUserActivity != null && !user_status.equals( "Pending" )) ? currentUserActivity.getUserActivityUploadFile() : "",
								whiteboard_status); 
							
					activitiesString.append( ", ");
					activitiesString.append( id);
	            
					//Add CF's and Params
		    		Activity act = new Activity();
		    		
		    		// These calls fill act, whose custom fields, params and equivalencies are read
		    		// by the insert below.
		    		parseCustomFieldsAndParams(app, PrefsUtils.getUserId(app), activity, act);
		    		parseEquivalencies(app, PrefsUtils.getUserId(app), activity, act);
		    		       		
		    		// When a stored record exists, its activity action takes priority over the one
		    		// sent by the server.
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
			
			// Only a full sync caches the raw JSON and removes stored activities missing from
			// activitiesString.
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
	
					// A deletion entry without "id" uses -1, the same value as the list seed.
					int id = -1;
					
					if(activity.has( "id" ))						
						id = activity.getInt( "id" );
					
					deletedActivitiesString.append( ", ");
					deletedActivitiesString.append(id + "");
					
					oprepository.deleteUserActivityById(PrefsUtils.getUserId(app), id);
				}
				
				app.db.deleteActivities(PrefsUtils.getUserId(app), deletedActivitiesString.toString());
			}
	        
	        return true;

		} catch (Exception e) {
			return false;
		} finally {
			app.db.finishTransaction();
		}
	}
	
}
