package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.HierarchyChild;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;
import com.garsavo.opmw.util.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class Parser
{
	public static ArrayList<String> queuedThumbnailNames;
	private static final String LOG_TAG = "Parser";
	private static final boolean DBG = false;
	
	public static void handleThumbnailZip(final DownloadFile df, final ApplicationState rec, final String zip_hash) 
	{
		try
		{
			// An empty download skips unzipping but still records the hash, so it is not fetched
			// again. If unzip throws, the hash stays unset and the zip is retried later.
			if (df.getFile().length() > 0)
				Zip.unzip(df.getFile(), Path.THUMBNAIL_DIRECTORY, df);

			rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_hierarchy_zip_hash", zip_hash);
		}
		catch (Exception ex)
		{
			// swallow
		}
	}
	
	public static void queueDownload(ApplicationState rec, final DownloadFile df) {
		// Does nothing when no file pool exists.
		if (rec.filePool != null) {
			rec.filePool.addDownload(df, false, true);
		}
	}
	
	public static void sendTimezone(ApplicationState rec)
	{
		try
		{
			// The timezone ID is inserted into the JSON body without escaping, for example
			// {"timezone": "Europe/Paris"}.
			rec.connector.sendUpdateRequest(Request.getTimezoneURL(rec), "{\"timezone\": \"" + TimeZone.getDefault().getID() + "\"}", 895345154);
		} catch (Exception e)
		{		}
	}
	
	private static void downloadHierarchy(ApplicationState rec, final int finalHierarchy_ver)
	{
		final DownloadFile hierarchyFile = new DownloadFile(0, "hierarchy",
				"", FileUtils.getHierarchyFile(rec,finalHierarchy_ver), -1);
		hierarchyFile.setTag(""+finalHierarchy_ver);
		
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
					// The version is recorded only after parsing succeeds, so any failure above
					// leaves it unset for a later retry.
					rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver_downloaded", finalHierarchy_ver);
				} catch (Exception e){}
			}
			
		});

		// A leftover file for this version is removed before queueing.
		if (hierarchyFile.getFile().exists())
			hierarchyFile.getFile().delete();

		//Download the file.
			try {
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


	private static void downloadHierarchyZip(final ApplicationState rec, final String zip_hash) {

		// Check if hierarchy zip has been modified
		// Get the stored hierarchy version
		final String stored_zip_hash = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_hierarchy_zip_hash", "");
	
		// The hash is stored only after the zip is handled, so an unchanged hash means the
		// thumbnails are already in place.
		if (stored_zip_hash.equals(zip_hash))
			return; // The hash in the user pref and the current hash are the same

		// An empty server hash means there is no zip to fetch, and the stored hash is left as it
		// is.
		if (zip_hash.equals(""))
			return; // no zip exists.

		final DownloadFile hierarchyTNZip = new DownloadFile(PrefsUtils.getUserId(rec), "hierarchythumbnailzip",
				"", FileUtils.getHierarchyThumbnailZipFile(), -1, zip_hash);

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
						// Recursing on each grandchild adds its image and all images below it.
						// Duplicate and null names are kept.
						imageAL.addAll(getHierarchyImageFileNames(grandChild, rec)) ;
					}
				}
			}
		}
		return imageAL ;
	}

	public static ArrayList<MyStatusItem> getMyStatusItems(JSONObject obj, String jsonSLName, ApplicationState rec, boolean deleteExisting )
	{
		ArrayList<MyStatusItem> msItemAL = new ArrayList<MyStatusItem>();
		ArrayList<MyStatusTest> msTestAL = new ArrayList<MyStatusTest>();

		try
		{
			JSONArray msItemJSONArray  = obj.getJSONArray(jsonSLName); 
			int status ;

			// Old records are cleared in their own transaction, before the new items are saved.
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
			
			
			rec.db.startTransaction();
			int msItemALSize = msItemJSONArray.length();
			// A malformed entry stops the loop, and only the items parsed before it are returned.
			for (int t = 0; t < msItemALSize; ++t) 
			{
				int id = msItemJSONArray.getJSONObject(t).getInt("id");
				String name = msItemJSONArray.getJSONObject(t).getString("name");
				status = msItemJSONArray.getJSONObject(t).getInt("status"); 
				String type = jsonSLName;
				rec.db.saveMyStatusAssignment(id, PrefsUtils.getUserId(rec), type, name, status);
				// Without tests (skill profiles, or an empty "tests" array) the item carries a
				// null list, not an empty one.
				msTestAL = null ;
				
				// Skill profiles carry no tests.
				if (!jsonSLName.equals("skillprofiles"))
				{
					JSONArray msTestJSONArray = msItemJSONArray.getJSONObject(t).getJSONArray("tests");
					if (msTestJSONArray.length() > 0 )
					{
						msTestAL = new ArrayList<MyStatusTest>() ;
						int msTestJsonArraySize = msTestJSONArray.length();
						for (int s = 0; s < msTestJsonArraySize; ++s) 
						{
							int msTestId = msTestJSONArray.getJSONObject(s).getInt("id");
							String msTestName = msTestJSONArray.getJSONObject(s).getString("name");
							double msTestScore = (double) msTestJSONArray.getJSONObject(s).getDouble("score");
							int msTestUserAttempt = msTestJSONArray.getJSONObject(s).getInt("user_attempt") ;
							int msTestStatus = msTestJSONArray.getJSONObject(s).getInt("status") ;
							boolean msTestReview = msTestJSONArray.getJSONObject(s).getBoolean("review") ;
							
							rec.db.saveMyStatusTest(id, jsonSLName, PrefsUtils.getUserId(rec), msTestId, msTestName, msTestStatus, msTestUserAttempt, msTestScore, msTestReview);
							
							msTestAL.add( new MyStatusTest(msTestId, msTestName, msTestScore, msTestUserAttempt, msTestStatus, msTestReview));
						} 
					}
				}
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
	
	public static void parseAccessHours(final JSONObject jsonObj, final ApplicationState rec) {
		if (jsonObj == null || !jsonObj.has("limitaccess"))
			return;
		
		StringBuilder sb = new StringBuilder();
		sb.append("(user_access_year != -1 OR user_access_week != -1) ");

		// One transaction covers the flag, the saves and the delete. A bad entry skips the delete,
		// but the transaction is still finished.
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
}
