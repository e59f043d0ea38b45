/*
 * Represents a SCORM course as an Assignment of type "scorm", adding the SCORM course id and
 * version, a user name, customer and user ids, a finish-close flag, a list of SCO id strings and
 * an optional list of ScormSco objects. The SerializedName annotations tie fields to JSON keys for
 * Gson. The constructor forwards the shared fields to Assignment and sets the SCORM-only ones
 * itself, leaving scos null until setScos is called.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ScormCourse extends Assignment {

	@SerializedName("scorm_course_id") private String scormCourseId;
	@SerializedName("scorm_version") private String scormVersion;
	@SerializedName("user_name") private String userName;
	@SerializedName("cust_id") private String custId;
	@SerializedName("user_id") private String userId;
	@SerializedName("lms_finish_close") private boolean scormFinishClose;
	/**
	 * These two have no SerializedName, so Gson would use the field names themselves as keys.
	 */
	private ArrayList<String> scoIds;
	private ArrayList<ScormSco> scos = null;

	public ScormCourse(int localUserId, int id, String name, String description,
			int duration, int status, boolean approved,
			String hash, boolean optional, int asset_filesize, String image,
			int image_size, int points, String gameScoreType,
			String metatags, String displayTags, boolean allowRating,
			double rating, double userRating, int linkedForumId,
			int attestId, String attestMsg,
			
			String scormVersion, String userName, String custId, String userId,
			String scormCourseId, boolean scormFinishClose,
			
			boolean wifionly, String due_date, boolean favorite, String favoriteDate,
			String language, 
			int durationSeconds, boolean requiredTime,
			String notes,
			
			ArrayList<String> scoIds,
			
			ArrayList<Integer> tests,
			ArrayList<TestInfo> test_info,
			String assigned_date, String completed_date,
			String avail_end, String access_ends, boolean recommended,
			int recommended_by_id, String recommended_by_name, String recommended_date,
			String foreign_source, boolean equivalentCompletion,
			String userLike,
			int likes, String mobileBrowser, JsonObject ext_survey ) {
		
		// The type is fixed to "scorm"; the two pairs of empty strings fill base-class parameters
		// that this constructor does not take from its caller.
		super(localUserId, id, name, description, duration, status, approved, "scorm",
				optional, hash, asset_filesize, image, image_size,
				points, gameScoreType, metatags, displayTags, allowRating,
				rating, userRating, linkedForumId, attestId,
				attestMsg,
				
				wifionly, due_date, "",
				"", favorite, favoriteDate, language,
				durationSeconds, requiredTime, notes,
				tests, test_info,
				assigned_date, completed_date,
				avail_end, access_ends, recommended, recommended_by_id,
				recommended_by_name, recommended_date, foreign_source, equivalentCompletion,
				userLike, "", "", 
				likes, mobileBrowser, ext_survey);
		
		this.scos = null;
		this.scormVersion = scormVersion;
		this.userName = userName;
		this.custId = custId;
		this.userId = userId;
		this.scormCourseId = scormCourseId;
		this.scormFinishClose = scormFinishClose;
		this.scoIds = scoIds;
	}
	
	public String getCustId() {
		return custId;
	}

	/**
	 * Counts SCO id strings, not ScormSco objects, and throws if scoIds is null.
	 */
	public int getNumOfScos(){
		return scoIds.size();
	}
	
	/**
	 * Out-of-range indexes return null instead of throwing: with three ids, index 3 or -1 gives
	 * null.
	 */
	public String getScoByIndex(int index) {
		if ( (index < 0) || (index >= scoIds.size()) )
			return null;
		return scoIds.get(index);
	}
	
	public ArrayList<String> getScoIds() {
		return scoIds;
	}

	public String getScormCourseId() {
		return scormCourseId;
	}

	public String getScormVersion() {
		return scormVersion;
	}
	
	/**
	 * Null unless setScos has been called since construction.
	 */
	public ArrayList<ScormSco> getScos() {
		return scos;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isScormFinishClose() {
		return scormFinishClose;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	public void setScoIds(ArrayList<String> scoIds) {
		this.scoIds = scoIds;
	}

	public void setScormCourseId(String scormCourseId) {
		this.scormCourseId = scormCourseId;
	}

	public void setScormFinishClose(boolean scormFinishClose) {
		this.scormFinishClose = scormFinishClose;
	}

	public void setScormVersion(String scormVersion) {
		this.scormVersion = scormVersion;
	}
	
	public void setScos(ArrayList<ScormSco> scos) {
		this.scos = scos;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
