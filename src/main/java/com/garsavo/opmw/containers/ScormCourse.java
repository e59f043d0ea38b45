package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * An assignment of type "scorm" carrying SCORM launch data. The SerializedName annotations give
 * the JSON keys Gson maps to these fields.
 */
public class ScormCourse extends Assignment {

	@SerializedName("scorm_course_id") private String scormCourseId;
	@SerializedName("scorm_version") private String scormVersion;
	@SerializedName("user_name") private String userName;
	@SerializedName("cust_id") private String custId;
	@SerializedName("user_id") private String userId;
	@SerializedName("lms_finish_close") private boolean scormFinishClose;
	/**
	 * scoIds holds the identifiers. scos holds full SCO objects, which are only supplied through
	 * setScos.
	 */
	private ArrayList<String> scoIds;
	private ArrayList<ScormSco> scos = null;

	public ScormCourse(int id, int gameId, String name, String description,
			int categoryId, int subtypeId, boolean visible,
			String iconUrl, boolean isnew, int iconInt, String thumbnailName,
			int thumbNailWidth, int thumbNailHeight, String author,
			String publisher, String language, boolean offline,
			double cpesEarned, double cpesPending, int status,
			int percentageCompleted, String shortDescription,
			
			String scormVersion, String userName, String custId, String userId,
			String scormCourseId, boolean scormFinishClose,
			
			boolean required, String expiryDate, boolean ratingAllowed, String startDate,
			String endDate, 
			int sortOrder, boolean unlocked,
			String passing_score,
			
			ArrayList<String> scoIds,
			
			ArrayList<Integer> courseIds,
			ArrayList<TestInfo> test_information,
			String assetOfflineUrl, String assetFileName,
			String assetFileType, String assetChecksum, boolean isAssetSynched,
			int assetVersion, String assetCreatedBy, String assetCreatedAt,
			String assetUpdatedAt, boolean assetActive,
			String assetSearchText,
			int assetOrdinal, String access_level, JsonObject actions ) {
		
		// The type is fixed to "scorm", which the list adapter relies on for its cast. Several
		// superclass string arguments are passed as empty strings.
		super(id, gameId, name, description, categoryId, subtypeId, visible, "scorm",
				isnew, iconUrl, iconInt, thumbnailName, thumbNailWidth,
				thumbNailHeight, author, publisher, language, offline,
				cpesEarned, cpesPending, status, percentageCompleted,
				shortDescription,
				
				required, expiryDate, "",
				"", ratingAllowed, startDate, endDate,
				sortOrder, unlocked, passing_score,
				courseIds, test_information,
				assetOfflineUrl, assetFileName,
				assetFileType, assetChecksum, isAssetSynched, assetVersion,
				assetCreatedBy, assetCreatedAt, assetUpdatedAt, assetActive,
				assetSearchText, "", "", 
				assetOrdinal, access_level, actions);
		
		// scos stays null until setScos is called.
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
	 * Throws NullPointerException when scoIds is null, which the constructor accepts.
	 */
	public int getNumOfScos(){
		return scoIds.size();
	}
	
	/**
	 * An out-of-range index returns null rather than throwing. For example, index 3 with three ids
	 * gives null.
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
