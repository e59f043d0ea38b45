package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.vending.licensing.ValidationException;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.Branding;
import com.garsavo.opmw.containers.Cellcast;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.util.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access over a single SQLiteDatabase. Lookups for a missing row return a default ("", 0, -1
 * or null) rather than throwing, and several preference getters store that default on first read.
 */
public class DB{
	
	private ApplicationState rec;
	
	public SQLiteDatabase database;
	
	/**
	 * Static, so every DB instance shares it, and keyed by preference key only: once a key is
	 * cached, that value is returned for any custID. Only non-null values are stored, so a missing
	 * key is queried again on every call.
	 */
	private static HashMap<String, String> customerPreferenceCache = new HashMap<String, String>();
	

	/**
	 * Returns 0 when no assignment matches.
	 */
	public int getAssignmentBadness(int assignID, String assignType){
	
		int score = 0;
		Cursor cursor = database.rawQuery("SELECT assign_badness FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1", new String[]{"" + assignID, 
				assignType});
		if(cursor != null) {
			if(cursor.moveToFirst())
				score = cursor.getInt(0);
			cursor.close();
		}
		
		return score;
	}
	
	public String getAssignmentCalculatedHash(int assignID, String assignType){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT assign_calculated_hash FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1", new String[]{"" + assignID, 
				assignType});
		if(cursor != null){
			if(cursor.moveToFirst())
				hash = cursor.getString(0);
			cursor.close();
		}
		
		return hash;
	}
	
	public boolean getBooleanCustomerPreference(int custID, String prefKey, boolean defaultValue){ 
		
		String value = getCustomerPreference(custID, prefKey);
		if(value == null)
		{
			// Writes the default so that later reads find a stored row.
			createCustomerPreference(custID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			// parseBoolean does not throw. Any value other than "true", in any letter case, yields
			// false rather than defaultValue.
			return Boolean.parseBoolean(value);
		}catch(Exception e){
			return defaultValue;
		}
		
	}
	
	public boolean getBooleanUserPreference(int userID, String prefKey, boolean defaultValue)
	{
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			createUserPreference(userID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			return Boolean.parseBoolean(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public long getChallengeLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_challenge_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String time1 = cursor.getString(0) ;
					// The time is stored as text. A missing row, a null or a non-numeric value
					// gives 0.
					time = Long.parseLong(time1);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public String getCurrentDatabaseName()
	{
		try{
			// Returns only the file name, without its directory, and "" if the path can't be read.
			File file = new File(database.getPath());
			return file.getName();
		}catch(Exception e)
		{
			return "";
		}
	}
	
	public Branding getCustomerBranding(int custID){

		Branding branding = null;
		Cursor cursor = database.rawQuery("SELECT * FROM customer_branding WHERE cust_id = ?", new String[] {"" + custID});
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				// SELECT * is read by position. Column 0 is skipped, and columns 1 to 3 are taken
				// as customer id, update time and hash, so a change to the table's column order
				// breaks this.
				int brandingCustomerID = cursor.getInt(1);
				int brandingLastUpdatedTime = cursor.getInt(2);
				String brandingMD5Hash = cursor.getString(3);
				branding = new Branding(brandingCustomerID, brandingLastUpdatedTime, brandingMD5Hash);
			}
			cursor.close();
		}
		
		return branding;
	}

	public Cellcast getCustomerCellcast(int intCustID){

		long cellcastCellNumber = 0;
		long cellcastOpriNumber= 0;
		long cellcastAcellNumber = 0;
		Cellcast cellcast = null;
		boolean found = false;
		
		Cursor cursor = database.rawQuery("SELECT cust_cellcast_primary_number, cust_cellcast_opri_number, cust_cellcast_mobile_number FROM customer_cellcast WHERE cust_id = ? LIMIT 1", new String[] {"" + intCustID});
		if(cursor != null)
		{
			if(cursor.moveToFirst()){
				found = true;
				cellcastCellNumber = cursor.getLong(0);
				cellcastOpriNumber = cursor.getLong(1);
				cellcastAcellNumber = cursor.getLong(2);
				
			}
			cursor.close();
		}
		
		// Returns null when the customer has no cellcast row.
		if(found)
		{
			cellcast = new Cellcast(cellcastCellNumber, cellcastOpriNumber, cellcastAcellNumber);
		}
		
		return cellcast;
	}

	/**
	 * Get a specific language associated to a customer
	 * @param intCustID The ID of the customer.
	 * @param customerLanguageCode The language code associated with the language
	 * @return The language
	 */
	public Language getCustomerLanguage(int intCustID, String customerLanguageCode){

		Language language = null;
		
		Cursor cursor = database.rawQuery("SELECT * FROM customer_language WHERE cust_id = ? AND cust_language_code = ? LIMIT 1", new String[] {"" + intCustID, customerLanguageCode});
		if(cursor != null)
		{
			// LIMIT 1 means the loop runs at most once. The language code comes from the argument,
			// not from column 2.
			while(cursor.moveToNext())
			{
				int languageId = cursor.getInt(1);
				String languageName = cursor.getString(3);
				int languageSortOrder = cursor.getInt(4);
				language = new Language(languageId, customerLanguageCode, languageName, languageSortOrder, "");
			}
			cursor.close();
		}
		
		return language;
	}
	
	public Languages getCustomerLanguages(int intCustID){

		Languages languages = null;
		ArrayList<Language> arrLanguage = new ArrayList<Language>();
		boolean found = false;
		
		Cursor cursor = database.rawQuery("SELECT * FROM customer_language WHERE cust_id = ?", new String[] {"" + intCustID});
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				found = true;
				int languageId = cursor.getInt(1);
				String languageCode = cursor.getString(2);
				String languageName = cursor.getString(3);
				int languageSortOrder = cursor.getInt(4);
				
				Language language = new Language(languageId, languageCode, languageName, languageSortOrder, "");
				arrLanguage.add(language);
			}
			cursor.close();
		}
		
		// Returns null, not an empty Languages, when the customer has no languages.
		if(found){
			languages = new Languages(arrLanguage);
		}
		
		return languages;
	}
	
	public String getCustomerPreference(final int custID, final String prefKey){
	
		if(customerPreferenceCache.containsKey(prefKey)){
			return customerPreferenceCache.get(prefKey);
		}
		
		String value = null;
		startTransaction();
		try
		{
			// Any exception here leaves value null, so the caller treats it the same as a missing
			// row.
			Cursor cursor = database.rawQuery("SELECT cust_preference_value FROM customer_preference WHERE cust_id = ? AND cust_preference_key = ? LIMIT 1", new String[]{ custID + "", prefKey});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					value = cursor.getString(0);
				}
				cursor.close();
			}
		}catch(Exception e)
		{
		}finally
		{
			finishTransaction();
		}
		
		if(value != null)
			customerPreferenceCache.put(prefKey, value);
		
		return value;
	}
	
	public int getEncryptedIntCustomerPreference(int custID, String preferenceKey, int defaultValue, ApplicationState appState)
	{

		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, appState.obfuscator.obfuscate(preferenceKey + defaultValue) + "");
			return defaultValue;
		}else
		{
			try{
				// replaceFirst treats the key as a regular expression, so a key with regex
				// metacharacters may not be stripped. A bad number or a failed validation returns
				// -1, not defaultValue; any other error returns defaultValue.
				return Integer.parseInt(appState.obfuscator.unobfuscate(value).replaceFirst(preferenceKey, ""));
			}catch(NumberFormatException e)
			{
				return -1;
			}
			catch(ValidationException e)
			{
				return -1;
			}
			catch(Exception e)
			{
				return defaultValue;
			}
		}
	}
	
	
	public long getEncryptedLongUserPreference(int userID, String prefKey, long defaultValue, ApplicationState appState)
	{
		// Unlike the other getters, a missing value is not written back.
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			return defaultValue;
		}
		
		try{
			// The split is the same as for the int variant: -1 on a bad number or failed
			// validation, defaultValue on anything else.
			return Long.parseLong(appState.obfuscator.unobfuscate(value).replaceFirst(prefKey, ""));
		}catch(NumberFormatException e)
		{
			return -1;
		}
		catch(ValidationException e)
		{
			return -1;
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public String getEncryptedStringCustomerPreference(int custID, String preferenceKey, String defaultValue, ApplicationState appState)
	{
		

		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, appState.obfuscator.obfuscate(preferenceKey + defaultValue) + "");
			return defaultValue;
		}
		
		try{
			// Any failure, including a validation failure, returns defaultValue.
			return appState.obfuscator.unobfuscate(value).replaceFirst(preferenceKey, "");
		}catch(Exception e)
		{
			return defaultValue;
		}
		
	}
	
	public Group getGroup(int groupID){
		
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT group_id, group_name, group_username, group_password, group_timeout FROM groups WHERE group_id = ? LIMIT 1", new String[]{"" + groupID });
			if(cursor != null)
			{
				// No row returns null; the finally block still closes the cursor.
				if(!cursor.moveToFirst())
				{
					return null;
				}
				// The trailing constructor arguments are fixed: type "group" and -1 values.
				Group group = new Group(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), "group", -1, -1, -1.0, -1);
				return group;
			}
			
		}catch(Exception e)
		{
			
		}finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	public long getGroupLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_group_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String time1 = cursor.getString(0) ;
					time = Long.parseLong(time1);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public ArrayList<User> getGroupUsers(int custID, int groupID){
	
		ArrayList<User> users = new ArrayList<User>();
		Cursor cursor = null;
		
		try{
			cursor = database.rawQuery("SELECT g.group_id, ug.user_id FROM groups g, user_group ug, user u WHERE g.group_id = ? AND g.group_id = ug.group_id AND ug.user_id = u.user_id AND u.cust_id = ? ", new String[]{groupID + "", custID + ""});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					int userID = cursor.getInt(1);
					// Runs one extra query per member.
					User user = getUserById(userID);
					users.add(user);
				}
			}
				
		}catch(Exception e){
			// Returns null on any error, but an empty list when the group has no users.
			return null;
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return users;
		
	}
	
	public ArrayList<Hierarchy> getHierarchy(int userID){
		
		ArrayList<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
		
		Cursor cursor = database.rawQuery("SELECT node_id, user_id, data FROM hierarchy WHERE user_id = ? ", new String[]{"" + userID});
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				String hierarchy = cursor.getString(2);
				// Each row's data column holds JSON that is parsed with rec.gson.
				hierarchies.add(rec.gson.fromJson(hierarchy, Hierarchy.class));
			}
			cursor.close();
		}
		
		return hierarchies;
	}



	
	public int getIntCustomerPreference(int custID, String preferenceKey, int defaultValue){
		
		
		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, "" + defaultValue);
			return defaultValue;
		}
		
		try{
			return Integer.parseInt(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public int getIntUserPreference(int userID, String prefKey, int defaultValue){
	
		
		String value = getUserPreference(userID, prefKey);
		
		if(value == null)
		{
			createUserPreference(userID, prefKey, "" + defaultValue);
			return defaultValue;
		}
		
		try{
			return Integer.parseInt(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}

	public String getLastAccessTime(int userID){
		
		String lastAccess = "";
		Cursor cursor = database.rawQuery("SELECT user_session_last_access_time FROM user_session WHERE user_id = ? LIMIT 1", new String[]{"" + userID});
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				lastAccess = cursor.getString(0);
			}
			cursor.close();
		}
		
		return lastAccess;
	}
	
	public String getLastSyncTime(int userID){
	
		String lastSync = "";
		// Returned when the user has no session row yet
		String defaultValue = rec.obfuscator.obfuscate("lastsync-1");
		Cursor cursor = database.rawQuery("SELECT user_session_last_sync_time FROM user_session WHERE user_id = ? LIMIT 1", new String[]{userID + ""});
		if(cursor != null)
		{
			try{
				if(cursor.moveToFirst())
				{
					lastSync = cursor.getString(0);
				}else
				{
					// The same default is used when the cursor itself is null. An exception while
					// reading leaves "".
					lastSync = defaultValue;
				}
			}catch(Exception e)
			{
				
			}
			cursor.close();
		}else
			lastSync = defaultValue;
		
		return lastSync;
		 
	}
	
	public long getLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String time1 = cursor.getString(0) ;
					time = Long.parseLong(time1);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public String getLibraryHash(int userID){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT user_library_hash FROM user_library WHERE user_id = ? LIMIT 1", new String[] {"" + userID});
		if(cursor != null){
			if(cursor.moveToNext()){
				hash = cursor.getString(0);
			}else
			{
				ContentValues values = new ContentValues();
				values.put("user_id", userID);
				values.put("user_library_hash", "");
				// Creates an empty-hash row on first access so later calls find one. The return
				// value is "" either way.
				database.insert("user_library", null, values);
			}
			cursor.close();
		}
		
		return hash;
	}
	
	public String getLockerCalculatedHash(int assignID, String assignType){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT alt_calculated_hash FROM assignment_nugget WHERE assign_id = ? LIMIT 1", new String[]{"" + assignID});
		if(cursor != null){
			if(cursor.moveToFirst())
				hash = cursor.getString(0);
			cursor.close();
		}
		
		return hash;
	}
	
	public long getLongUserPreference(int userID, String prefKey, long defaultValue)
	{
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			createUserPreference(userID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			return Long.parseLong(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Gets all available media categories.
	 * @return An ArrayList of MediaCategory objects.
	 */
	public ArrayList<MediaCategory> getMediaCategories()
	{
		// Sorted by name. With no categories the list is empty, never null.
		ArrayList<MediaCategory> arrMediaCategories = new ArrayList<>();

		Cursor cursor = database.rawQuery("SELECT mc.media_category_id, mc.media_category_name, mc.media_category_description," +
				"mc.media_category_tag " +
				"FROM media_category mc ORDER BY mc.media_category_name ASC", new String[0]);
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				int categoryId = cursor.getInt(0);
				String categoryName = cursor.getString(1);
				String categoryDescription = cursor.getString(2);
				String categoryTag = cursor.getString(3);

				MediaCategory mediaCategory = new MediaCategory(categoryId, categoryName, categoryDescription, categoryTag);
				arrMediaCategories.add(mediaCategory);
			}
			cursor.close();
		}

		return arrMediaCategories;
	}
	
	public MyStatus getMyStatus(int userID){
		
		MyStatus myStatus = new MyStatus();
		
		myStatus.setNuggets(getMyStatusAssignments(userID, "nuggets"));
		myStatus.setCourses(getMyStatusAssignments(userID, "courses"));
		myStatus.setAssessmentSets(getMyStatusAssignments(userID, "testsets"));
		myStatus.setSkillProfiles(getMyStatusAssignments(userID, "skillprofiles"));
		
		return myStatus;
	}

	public void deleteRedundantUsers(ArrayList<Integer> arrUserIDs, int customerGroupID){
		
		startTransaction();
		
		try{
			
			String strUserIDs = "";
			boolean isFirst = true;
			
			int size = arrUserIDs.size();
			int i = 0;
			// One slot per user id plus one for the group id.
			String[] args = new String[size + 1];
			for(int userID : arrUserIDs){
				
				if(!isFirst)
					strUserIDs += ", ";
				
				strUserIDs += "?";
				isFirst = false;
				args[i] = userID + "";
				i++;
			}
			args[i] = customerGroupID + "";
			
			// The placeholders take the user ids in list order, and the group id is bound last to
			// the trailing ?. An empty list gives NOT IN (), which matches every user in the
			// group.
			Cursor cursor = database.rawQuery("SELECT u.user_id FROM user u, user_group ug WHERE u.user_id = ug.user_id AND u.user_id NOT IN (" + strUserIDs + ") AND ug.group_id = ? ", args);
			if(cursor != null){
				while(cursor.moveToNext()){
					int userID = cursor.getInt(0);
					database.delete("user", "user_id = ? ", new String[]{ userID + "" });
					database.delete("groups", "group_id != ? ", new String[] { customerGroupID+"" } );
					database.delete("user_group", "group_id = ? AND user_id = ? ", new String[] { customerGroupID+"", userID+"" } );
				}
				
				cursor.close();
			}
				
		}finally {
			finishTransaction();
		}
	}
	
	/**
	 * Turns a comma-separated id string into "?, ?" placeholders and appends the trimmed ids to
	 * args in the same order, after whatever args already holds. Blank entries are skipped, so "
	 * 4, ,7" gives "?, ?" and adds "4" and "7". Null or all-blank input gives "".
	 */
	private static String idPlaceholders(String ids, ArrayList<String> args){
		StringBuilder sb = new StringBuilder();
		if(ids != null){
			for(String id : ids.split(",")){
				String v = id.trim();
				if(v.length() == 0)
					continue;
				if(sb.length() > 0)
					sb.append(", ");
				sb.append("?");
				args.add(v);
			}
		}
		return sb.toString();
	}
	
	public void deleteSkillProfiles(int userID, String strSkillProfileIDs){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		// If no ids survive, the clause becomes IN (), which SQLite treats as an empty list, so
		// nothing is deleted.
		String in = idPlaceholders(strSkillProfileIDs, args);
		database.delete("user_skill_profile", "user_id = ? AND skill_profile_id IN (" + in + ")", args.toArray(new String[0]));
		deleteRedundantSkillProfiles();
	}
	
	public void deleteTests(int userID, String strTestIDS){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strTestIDS, args);
		database.delete("test", "user_id = ? and test_id IN (" + in + ")", args.toArray(new String[0]));
		deleteRedundantQuestions();
	}
	
	public void deleteUnusedMediaCategories(final String strMediaCategoryIDs) {
		ArrayList<String> args = new ArrayList<String>();
		String in = idPlaceholders(strMediaCategoryIDs, args);
		// With null or blank input the clause becomes NOT IN (), which SQLite treats as an empty
		// list, so every media category is deleted.
		database.delete("media_category", "media_category_id NOT IN (" + in + ")", args.toArray(new String[0]));
	}
	
	public void deleteUserAssignEquivalencies(int userID, String assignType, int assignID){
	
		database.delete("assignment_equivalencies", "user_id = ? AND assign_type = ? AND assign_id = ? ", 
				new String[] {"" + userID, assignType, "" + assignID});
	}
	
	public void deleteUserMedia(int userID, String filename){
		
		database.delete("user_media", "user_id = ? AND user_media_filename = ?", new String[] {"" + userID, filename});
	}
	
	public void deleteUserOpui(ArrayList<Integer> arrShortcutIDs, int userID) {
		
		try {
		
			startTransaction();
			
			int size = arrShortcutIDs.size();
			int i = 0;
			String[] args = new String[size + 1];
			
			String strShortcutIDs = "";
			boolean isFirst = true;
			
			for(int shortcutID : arrShortcutIDs){
				if(!isFirst){
					strShortcutIDs += ", ";
				}
				
				strShortcutIDs += "?";
				isFirst = false;
				args[i] = shortcutID + "";
				i++;
			}
			
			args[i] = userID + "";
			
			Cursor cursor = database.rawQuery("SELECT uo.opui_id FROM user_opui uo join opui o on (o.opui_id = uo.opui_id)" +
					"WHERE o.opui_shortcut_id IN (" + strShortcutIDs + ") AND uo.user_id = ? ", args);

			// Read for the signed-in user from PrefsUtils, not for the userID argument. A missing
			// value is stored as -1.
			int prefID = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
			if(cursor != null){
			
				while(cursor.moveToNext()){
					int opuiID = cursor.getInt(0);
					
					// Reset the preferred shortcut when it is being removed
					if(prefID == opuiID){
						rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
					}
					database.delete("user_opui", "opui_id = ? and user_id = ?", new String[]{ opuiID + "" , userID + "" });
				}
				
				cursor.close();
			}
			
		}catch(Exception e){
		}finally{
			// Errors above are swallowed, and this still commits whatever deletes already ran.
			finishTransaction();
		}
		
		// Runs only after the transaction has been closed.
		deleteRedundantOpui(userID);
		
	}
	
	public void deleteUserPendingUpdate(int pendingUpdateID){
		database.delete("user_pending_update", "user_pending_update_id = ?", new String[] {"" + pendingUpdateID});
	}
	
	public void deleteUserPendingUpload(String mediaFile){
		startTransaction();
		
		database.delete("user_pending_upload", "file_path = ? ", new String[] {mediaFile});
		
		finishTransaction();
	}
	
	public boolean deleteUserQuestionAnswer(int userID, String assignType, int assignID, int questionID, ArrayList<Answer> arrAnswers){
			
		boolean success = true;
		
		try{
			
			// Stops at the first failing answer and returns false. Answers deleted before it stay
			// deleted.
			for(Answer answer : arrAnswers){
				deleteUserQuestionAnswer(userID, assignType, assignID, questionID, answer.getId());
			}
			
		}catch(Exception e){
			success = false;
		}
		
		return success;
	}
	
	public void deleteUserUpdates(int userID, String strUpdateIDs){
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strUpdateIDs, args);
		database.delete("user_pending_update", "user_id = ? AND user_pending_update_id IN (" + in + ")", args.toArray(new String[0]));
	}
	
	public void deleteXAPIUpdates(int userID, String strIDs){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strIDs, args);
		// A null strIDs drops the IN filter and deletes all of the user's xapi rows. An empty but
		// non-null string keeps IN (), which deletes nothing.
		database.delete("xapi", 
				"userid = ? " + ((strIDs != null) ? "AND id IN (" + in + ")" : "") 
				, args.toArray(new String[0]));		
	}
	
	public boolean doesUserExistLocally(int userID){
	
		boolean exists = false;
		
		// Loads every local user and scans them, rather than querying by id.
		ArrayList<User> arrUsers = getUsers();
		for(User user : arrUsers){
			if(user.getUserID() == userID){
				exists = true;
				break;
			}
		}
		
		return exists;
	}
	
	/**
	 * Always marks the transaction successful before ending it, so any work done before an
	 * exception in the caller is committed and never rolled back. It does nothing when the
	 * database is closed or no transaction is open, and it swallows its own errors.
	 */
	public void finishTransaction(){
		try{
			if(database.isOpen()){
				if(database.inTransaction()){
					database.setTransactionSuccessful();
					database.endTransaction();
				}
			}
			
		}catch(Exception e){
		}
	}

	public ArrayList<Announcement> getAnnouncements(int custID){
		return getAnnouncements(custID, false);
	}




}
