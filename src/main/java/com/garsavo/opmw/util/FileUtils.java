package com.garsavo.opmw.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.AssignmentWithType;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.json.Parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides a set of utility methods to deal with files.
 */
public class FileUtils
{
	// Static members
	private static final boolean DBG = false;
	private static final String LOG_TAG = "FileUtils";
	private static HashMap<Integer, String> gravatars = new HashMap<Integer, String>();

	public static boolean assignmentMainFileExists(Assignment myAssignment, ApplicationState applicationState)
	{
		// The plain full path is used whatever the encryption state. In encrypted mode, this tells
		// whether an unencrypted copy exists.
		String filePath = getAssignmentMainFileName(myAssignment, true, applicationState, true);
		filePath = filePath.replaceAll("\\?.*$", ""); // Strip the appended query (starting with "?"), if any
		File file = new File(filePath);

		try
		{
			if(file.exists()) return true;
			else return false;
		}
		catch(Exception e)
		{
			return false;
		}

	}

	/**
	 * Returns 1 when the image already fits. Example: 1200x800 for 150x150 gives ratios 8 and 5,
	 * so 5. The decoder may round this down to a power of two, so 5 decodes as 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The dimensions come from a bounds-only decode. A failed decode leaves them at -1, so no
		// scaling is applied.
		if(height > reqHeight || width > reqWidth)
		{
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float)height / (float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Removes all files from the content, thumbnail, branding and audio directories that are not referenced by any user's
	 * data, then stores the cleaning date/time.
	 * @param applicationState {@link ApplicationState} object of the application
	 * @param forceUnconditionalStorageCleanup If every file in those directories should be removed regardless of whether it is
	 *			still referenced.
	 */
	public static void cleanContentDirectory(ApplicationState applicationState, boolean forceUnconditionalStorageCleanup)
	{
		if(applicationState == null) return;
		try
		{
			// validFileList holds full paths, while validImageList holds bare file names; the
			// deletion test below compares each against the matching form. Adding a path with
			// replace("/aes__", "/aaa") adds it unchanged when it has no "/aes__".
			HashSet<String> validFileList = new HashSet<String>();
			HashSet<Assignment> currUserContentAssignmentList = new HashSet<Assignment>();
			HashSet<Assignment> currUserAssignmentList = new HashSet<Assignment>();
			HashSet<SkillProfile> currUserSkillprofilesList = new HashSet<SkillProfile>();
			HashSet<Activity> currUserActivitiesList = new HashSet<Activity>();
			HashSet<Game> currUserGamesList = new HashSet<Game>();
			HashSet<String> validImageList = new HashSet<String>();

			// The lists are the union over every local user, so switching users doesn't delete
			// content another user still references.
			for(User user : applicationState.db.getUsers())
			{
				currUserContentAssignmentList.addAll(applicationState.db.getUserSyncPlaylistAssignments(user.getUserID()));
				currUserAssignmentList.addAll(applicationState.db.getUserAssignments(user.getUserID()));
				currUserSkillprofilesList.addAll(applicationState.db.getUserSkillProfiles(user.getUserID()));
				currUserGamesList.addAll(applicationState.db.getUserGames(user.getUserID()));
				currUserActivitiesList.addAll(applicationState.db.getUserActivities(user.getUserID()));

				for(Shortcut sc : applicationState.db.getUserShortuts(user.getUserID()).getShortcuts())
				{
					String shortcutPath = getShortcutPath(applicationState, sc.getTemplateId(), false);
					validFileList.add(shortcutPath);
					validFileList.add(shortcutPath + ".zip");
					shortcutPath = getShortcutPath(applicationState, sc.getTemplateId(), true);
					validFileList.add(shortcutPath);
					// Encrypted copies may be named with either prefix, so both spellings are
					// kept. Example: template 7 keeps ".../aes__s7", ".../aaas7",
					// ".../aes__s7.zip" and ".../aaas7.zip".
					validFileList.add(shortcutPath.replace("/aes__", "/aaa"));
					validFileList.add(shortcutPath + ".zip");
					validFileList.add((shortcutPath + ".zip").replace("/aes__", "/aaa"));
				}
			}

			// Test audio assets are only collected for the current user, unlike the other lists.
			for(Test test : applicationState.db.getUserTests(PrefsUtils.getUserId(applicationState)))
			{
				for(Question question : test.getQuestions())
				{
					if(question.getAssetId() != 0)
					{
						String audioFilePath = Path.CONTENT_DIRECTORY + "/a" + question.getAssetId();
						validFileList.add(audioFilePath);
						validFileList.add(audioFilePath.replace("/aes__", "/aaa"));
					}
				}
			}

			// Add branding assets to the valid file list
			validFileList.add(Path.BRANDING_DIRECTORY + "/" + PrefsUtils.getCustId(applicationState));

			// Add content assignments assets to the valid file list
			for(Assignment assignment : currUserContentAssignmentList)
			{
				// Add the content path of the assignment, under both the secure and the content directory
				String resourcePath = getAssignmentContentPath(assignment, true, applicationState);
				validFileList.add(resourcePath);
				validFileList.add(resourcePath.replace("/aes__", "/aaa"));

				resourcePath = getAssignmentContentPath(assignment, false, applicationState);
				validFileList.add(resourcePath);
				validFileList.add(resourcePath.replace("/aes__", "/aaa"));

				// Add the locker path of nuggets with an alternative locker
				if(assignment.getAssignmentType().equals("nugget") && ((Nugget)assignment).getAltLockerId() != 0)
				{
					String lockerPath = getLockerPath((Nugget)assignment, true, applicationState);
					validFileList.add(lockerPath);
					validFileList.add(lockerPath.replace("/aes__", "/aaa"));

					lockerPath = getLockerPath((Nugget)assignment, false, applicationState);
					validFileList.add(lockerPath);
					validFileList.add(lockerPath.replace("/aes__", "/aaa"));
				}

				// Add main file of the assignment to valid file list
				String mainFilePath = secureAssignmentMainFilePath(assignment, applicationState);
				validFileList.add(mainFilePath);
				validFileList.add(mainFilePath.replace("/aes__", "/aaa"));

				// Handle valid encrypted assignment files
				String encrFilePath;
				encrFilePath = getEncryptedAssignmentContentPath(assignment, false, applicationState);
				validFileList.add(encrFilePath);
				validFileList.add(encrFilePath.replace("/aes__", "/aaa"));

				encrFilePath = getEncryptedAssignmentContentPath(assignment, true, applicationState);
				validFileList.add(encrFilePath);
				validFileList.add(encrFilePath.replace("/aes__", "/aaa"));

				// Add assignment thumbnail image to valid image list
				validImageList.add(assignment.getImage());
			}

			//Add course thumbnails for current user to valid images list
			for(Assignment assignment : currUserAssignmentList)
			{
				validImageList.add(assignment.getImage());
				validFileList.add(assignment.getImage().replace("/aes__", "/aaa"));
			}

			//Add SkillProfiles images for current user in valid images list
			for(SkillProfile skillprofile : currUserSkillprofilesList)
			{
				validImageList.add(skillprofile.getImage());
				validFileList.add(skillprofile.getImage().replace("/aes__", "/aaa"));
			}

			//Add Activities images for current user in valid images list
			for(Activity activity : currUserActivitiesList)
			{
				validImageList.add(activity.getImage());
				validFileList.add(activity.getImage().replace("/aes__", "/aaa"));
			}

			for(Game game : currUserGamesList)
			{
				validImageList.add(game.getImage());
				validFileList.add(game.getImage().replace("/aes__", "/aaa"));
			}

			//Add valid hierarchy thumbnails to valid images list
			ArrayList<Hierarchy> hierarchiesList = Parser.parseHierarchy(applicationState);
			if(hierarchiesList != null)
			{
				for(Hierarchy h : hierarchiesList)
				{
					validImageList.addAll(Parser.getHierarchyImageFileNames(h, applicationState));
				}
			}

			//Add gravatars and game badges to the valid images list
			for(User user : applicationState.db.getUsers())
			{
				validImageList.add("gravatar" + user.getOplsID());

				Iterator<?> badges = applicationState.db.getUserGameBadges(user.getUserID(), -1, 0).iterator();
				while(badges.hasNext())
				{
					validImageList.add("badge" + ((GameBadge)badges.next()).getId());
				}

				badges = applicationState.db.getUserGameBadges(user.getUserID(), -1, 1).iterator();
				while(badges.hasNext())
				{
					validImageList.add("badge" + ((GameBadge)badges.next()).getId());
				}
			}

			validFileList.add(Path.CONTENT_DIRECTORY + "/clientserver.js");
			validFileList.add(Path.CONTENT_DIRECTORY + "/json2.js");
			validFileList.add(Path.CONTENT_DIRECTORY + "/op_lms_api.js");
			validFileList.add(Path.CONTENT_DIRECTORY + "/op_lms_api_2004.js");

			// List IO directories to check
			ArrayList<File> directoriesList = new ArrayList<File>();
			directoriesList.add(new File(Path.CONTENT_DIRECTORY + "/"));
			directoriesList.add(new File(Path.THUMBNAIL_DIRECTORY + "/"));
			directoriesList.add(new File(Path.BRANDING_DIRECTORY + "/"));
			directoriesList.add(new File(Path.AUDIO_DIRECTORY + "/"));

			// Check each IO directory from directories list above
			for(File dir : directoriesList)
			{
				// ensureDirectory creates a missing directory, and replaces a plain file that sits
				// at the directory path.
				if(dir != null && ensureDirectory(dir.getAbsolutePath()))
				{
					String base = dir.getAbsolutePath() + "/";

					String[] files = dir.list();
					// list() returns null when the directory can't be read; that directory is then
					// skipped.
					if(files == null) continue;

					for(String fileName : files)
					{
						String filePath = base + fileName;

						// Delete the file if cleanup is forced, or if it is neither a valid file nor a valid image and is
						// not a .json file of the current server
						if(forceUnconditionalStorageCleanup
							|| !validFileList.contains(filePath) && !validImageList.contains(fileName)
								&& (!filePath.contains(PrefsUtils.getServer(applicationState)) || !filePath.endsWith(".json")))
						{
							File fileObj = new File(filePath);
							if(fileObj.isDirectory()) deleteDirectory(filePath);
							else deleteFile(filePath);
						}
					}
				}
			}

			// Serialize the task completion date & time on the database.
			applicationState.db.setUserPreference(PrefsUtils.getUserId(applicationState), "user_pref_synclist_clean_date",
				String.valueOf(System.currentTimeMillis()));
		}
		catch(Exception e)
		{
		}
	}

	public static boolean clearGravatars()
	{
		boolean status = true;

		try
		{
			status = ensureDirectory(Path.THUMBNAIL_DIRECTORY);

			// A thumbnail directory that can't be ensured has nothing to clear, so this counts as
			// success.
			if(status == false) return true;

			File thumbDir = new File(Path.THUMBNAIL_DIRECTORY);

			for(File file : thumbDir.listFiles())
			{
				if(file.getName().startsWith("gravatar"))
				{
					if(file.isDirectory()) deleteDirectory(file.getAbsolutePath());
					else deleteFile(file.getAbsolutePath());
				}
			}

			// Clearing the map makes getUserGravatar validate and, if needed, download each avatar
			// again.
			gravatars.clear();
			status = true;
		}
		catch(Exception e)
		{
			status = false;
		}

		return status;
	}

	public static String computeFileHash(String filename) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest digester = MessageDigest.getInstance("MD5");

		File file = new File(filename);

		if(file.exists() == false) throw new FileNotFoundException();

		InputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int numRead = 0;

		while((numRead = fis.read(buffer)) > 0)
		{
			digester.update(buffer, 0, numRead);
		}

		fis.close();

		byte[] digest = digester.digest();

		StringBuffer md5String = new StringBuffer();

		for(int i = 0; i < digest.length; ++i)
		{
			// Each byte becomes two lowercase hex digits, giving 32 characters. Example: 0x0A
			// becomes "0a".
			String hexVal = Integer.toHexString(digest[i] & 0xFF);
			if(hexVal.length() < 2) hexVal = "0" + hexVal;

			md5String.append(hexVal);
		}

		return md5String.toString();
	}

	/**
	 * Replicates the directory hierarchy of 'sourcePath' under 'destinationPath'. Only directories are created; files are not
	 * copied.
	 */
	private static boolean copyDirectoryStructure(String sourcePath, String destinationPath)
	{
		if(fileExists(sourcePath) == false) return false;

		if(ensureDirectory(destinationPath) == false) return false;

		boolean status = true;
		boolean innerStatus = true;

		File sourceDir = new File(sourcePath);

		try
		{
			// Walk through the files and sub-directories
			for(String fileName : sourceDir.list())
			{
				// Only sub-directories are recursed into; files are skipped. Any failing branch
				// makes the whole result false.
				String source = sourcePath + "/" + fileName;
				String dest = destinationPath + "/" + fileName;

				// Sub-directories are replicated recursively under the destination directory
				if(new File(source).isDirectory()) innerStatus = copyDirectoryStructure(source, dest);

				if(innerStatus == false) status = false;
			}
		}
		catch(Exception e)
		{
			status = false;
		}

		return status;
	}

	/**
	 * Copies a file from source to destination. Returns false only if the source doesn't exist.
	 */
	public static boolean copyFile(String source, String destination)
	{
		if(fileExists(source) == false) return false;

		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		try
		{
			inputChannel = new FileInputStream(new File(source)).getChannel();
			outputChannel = new FileOutputStream(new File(destination)).getChannel();
			// FileOutputStream truncates an existing destination. A missing destination directory
			// throws inside the try and is ignored.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				if(inputChannel != null) inputChannel.close();

				if(outputChannel != null) outputChannel.close();
			}
			catch(IOException e)
			{
			}
		}

		return true;
	}

	/**
	 * Deletes the unencrypted content files (and packages) of an assignment.
	 * @return true if all deletions succeeded, false otherwise or for unsupported assignment types
	 */
	public static boolean deleteAssignmentFiles(ApplicationState applicationState, Assignment assignment)
	{
		String type = assignment.getAssignmentType();

		if(type.equals("nugget"))
		{
			if(((AssignmentWithType)assignment).getType().equals("epub"))
			{
				Nugget nugget = (Nugget)assignment;
				// Both deletions run before the results are combined, so a failed zip deletion
				// doesn't skip the directory.
				boolean zipDeleted = deleteFile(getEPubZipPath(applicationState, nugget));
				boolean dirDeleted = deleteDirectory(getAssignmentContentPath(nugget, false, applicationState));
				return zipDeleted && dirDeleted;
			}

			return deleteFile(getAssignmentContentPath(assignment, false, applicationState));
		}

		if(type.equals("course"))
		{
			boolean zipDeleted = deleteFile(getCourseZipPath(applicationState, assignment));
			boolean dirDeleted = deleteDirectory(getAssignmentContentPath(assignment, false, applicationState));
			return zipDeleted && dirDeleted;
		}

		if(type.equals("scorm"))
		{
			ScormCourse scormCourse = (ScormCourse)assignment;
			boolean zipDeleted = deleteFile(getScormCourseZipPath(applicationState, scormCourse));
			boolean dirDeleted = deleteDirectory(getAssignmentContentPath(scormCourse, false, applicationState));
			return zipDeleted && dirDeleted;
		}

		// Types other than nugget, course and SCORM report false.
		return false;
	}

	/**
	 * Removes the files of every assignment of the current user that is not in its sync playlist.
	 */
	public static void deleteAssignmentFilesNotInSyncPlaylist(ApplicationState applicationState)
	{
		if(applicationState == null) return;

		try
		{
			DB db = applicationState.db;
			if(db != null)
			{
				ArrayList<Assignment> userAssignments = db.getUserAssignments(PrefsUtils.getUserId(applicationState));
				int size = userAssignments.size();
				for(int i = 0; i < size; i++)
				{
					Assignment assignment = userAssignments.get(i);
					if(!applicationState.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(applicationState),
						assignment.getId(), assignment.getAssignmentType()))
					{
						// Goes through the secure cancellation, so both encrypted and plain
						// layouts are removed.
						secureAssignmentFileCancellation(assignment, applicationState);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Deletes a directory and all of its contents.
	 * @return true if the directory no longer exists
	 */
	public static boolean deleteDirectory(String directoryPath)
	{
		File dir = new File(directoryPath);

		// A missing path counts as deleted. A regular file makes emptyDirectory return false, so
		// this returns false too.
		if(dir.exists() == false) return true;

		if(emptyDirectory(directoryPath) == false) return false;

		try
		{
			if(dir.exists() == false) return true;

			// File.delete only removes empty directories, which is why the directory is emptied
			// first.
			return dir.delete();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Deletes a file.
	 * @return true if the file no longer exists
	 */
	public static boolean deleteFile(String filePath)
	{
		File file = new File(filePath);

		try
		{
			// A missing file counts as deleted.
			if(file.exists() == false) return true;

			return file.delete();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static void deleteSCORMAPIJavaScriptFiles()
	{
		// These four scripts are also whitelisted in cleanContentDirectory, so keep both lists in
		// step.
		HashSet<String> scriptFiles = new HashSet<String>();
		scriptFiles.add(Path.CONTENT_DIRECTORY + "/clientserver.js");
		scriptFiles.add(Path.CONTENT_DIRECTORY + "/json2.js");
		scriptFiles.add(Path.CONTENT_DIRECTORY + "/op_lms_api.js");
		scriptFiles.add(Path.CONTENT_DIRECTORY + "/op_lms_api_2004.js");

		for(String scriptFile : scriptFiles)
		{
			deleteFile(scriptFile);
		}
	}

	public static void deleteWorkDirectory(ApplicationState applicationState)
	{
		deleteDirectory(Path.BASE_FROM_WHICH_TO_WIPE);
	}

	/**
	 * Returns the uri to the play on demand files for a given assignment
	 * @param myAssignment the assignment being interrogated
	 * @return the requested uri
	 */
	public static String getEncryptedAssignmentContentPath(Assignment myAssignment, boolean secure,
		ApplicationState applicationState)
	{
		String uri = "";

		String assignmentType = myAssignment.getAssignmentType();

		String path;

		// The secure directory gets no separator before the name. The content directory gets
		// "/aes__".
		if(secure == true) path = Path.SECURE_DIRECTORY;
		else path = Path.CONTENT_DIRECTORY + "/aes__";

		// html5 nuggets take this branch, so they get id plus extension here rather than "html5_".
		// Example: nugget 12 with "Intro.PDF" gives ".../aes__12.pdf"; course 5 gives
		// ".../aes__c5".
		if(assignmentType.equals("nugget") && ((AssignmentWithType)myAssignment).getType().equals("epub") == false)
		{
			String filename = "";

			if(myAssignment instanceof Nugget) filename = ((Nugget)myAssignment).getFilename();
			else if(myAssignment.getAssignmentType().equals("nugget"))
			{
				myAssignment = applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),
					myAssignment.getId(), myAssignment.getAssignmentType());
				filename = ((Nugget)myAssignment).getFilename();
			}

			uri = path + myAssignment.getId() + getFileExtension(filename, true);
		}
		else if(assignmentType.equals("course")) uri = path + "c" + myAssignment.getId();
		else if(assignmentType.equals("scorm")) uri = path + "c" + myAssignment.getId();
		else if(myAssignment.getAssignmentType().equals("nugget")
			&& ((AssignmentWithType)myAssignment).getType().equals("epub")) uri = path + "epub" + myAssignment.getId();

		return uri;
	}

	public static String getFileContent(File file)
	{
		if(file == null) return "";

		StringBuilder sb = new StringBuilder();
		BufferedReader buf = null;

		try
		{
			String line;
			buf = new BufferedReader(new FileReader(file));

			// A newline is appended after every line, the last one included. Example: "a\r\nb"
			// reads as "a\nb\n".
			while((line = buf.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
		}
		catch(Exception e)
		{
			// A read error returns an empty string, not the partial content.
			sb = new StringBuilder();
		}
		finally
		{
			try
			{
				buf.close();
			}
			catch(Exception e)
			{
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the portion of the file that refers to it's extension.
	 * @param filename the filename string
	 * @param include should the . be included with the extension
	 * @return the requested substring
	 */
	public static String getFileExtension(String filename, boolean include)
	{
		int pos = filename.lastIndexOf('.');

		// The dot must not be the first character, and the extension, dot included, is at most 5
		// characters. Examples: "Intro.PDF" gives ".pdf", or "pdf" without the dot; "a.tar.gz"
		// gives ".gz"; ".profile", "notes" and "page.xhtml" give "".
		return (pos > 0 && (filename.length() - pos) <= 5) ? filename.substring(pos + ((include == true) ? 0 : 1)).toLowerCase()
			: "";
	}

	/**
	 * Returns the length of a given file
	 * @param fileName the file to be interrogated
	 * @return -1 if the file doesn't exist
	 */
	public static int getFileLength(String fileName)
	{
		int length = -1;

		File myFile = new File(fileName);

		try
		{
			if(myFile.exists()) length = (int)myFile.length();
			else length = -1;
		}
		catch(Exception e)
		{
		}

		return length;
	}

	/**
	 * Returns the URI to the HTML5 content zip file.
	 * @param myAssignment the assignment being operated on
	 * @return the requested URI
	 */
	public static String getHTML5Path(ApplicationState applicationState, Nugget myAssignment)
	{
		applicationState.OPCache.isCurrentUserEncryptingData();

		return Path.CONTENT_DIRECTORY + "/" + myAssignment.getId() + ".html5";
	}

	/**
	 * Returns the file reference to the file containing the hierarchy objects for the current user
	 * @return the requested {@link File} reference
	 */
	public static File getHierarchyFile(ApplicationState applicationState, int userId)
	{
		return new File(getHierarchyFileName(applicationState, userId));
	}

	/**
	 * Returns the filepath for the file containing the hierarchy objects for the current user
	 * @return the requested filepath
	 */
	public static String getHierarchyFileName(ApplicationState applicationState, int userId)
	{
		return Path.SECURE_DIRECTORY + "/" + "hierarchies.json";
	}

	/**
	 * Returns the file reference to the file containing the hierarchy thumbnail images for the current user
	 * @return the requested {@link File} reference
	 */
	public static File getHierarchyThumbnailZipFile()
	{
		return new File(getHierarchyThumbnailZipFileName());
	}

	/**
	 * Returns the filepath for the file containing the hierarchy thumbnail images for the current user
	 * @return the requested filepath
	 */
	public static String getHierarchyThumbnailZipFileName()
	{
		return Path.SECURE_DIRECTORY + "/" + "hierarchy_thumbnails.zip";
	}

	/**
	 * Returns the locker path for a given nugget
	 * @param nugget the assignment being interrogated
	 * @return the requested uri
	 */
	public static String getLockerPath(Nugget nugget, boolean secure, ApplicationState applicationState)
	{
		String lockerPath = getAssignmentContentPath(nugget, secure, applicationState);

		String tmpAltFileName = nugget.getAltFileName();

		// Without an alternative file name the locker file is the content file name prefixed with "user_"
		if(tmpAltFileName.equals("") == true)
		{
			// Example: ".../manual.pdf" gives ".../user_manual.pdf". An alternative name "alt.pdf"
			// gives ".../alt.pdf" instead.
			String filePath = lockerPath.substring(0, lockerPath.lastIndexOf("/") + 1);
			String fileName = lockerPath.substring(lockerPath.lastIndexOf("/") + 1, lockerPath.length());
			lockerPath = filePath + "user_" + fileName;
		}
		// Otherwise the file name is replaced with the alternative file name
		else lockerPath = lockerPath.substring(0, lockerPath.lastIndexOf("/") + 1) + tmpAltFileName;

		return lockerPath;
	}

	/**
	 * Returns the size of the zip file associated with this {@link Nugget}
	 * @param myNugget the nugget being interrogated
	 * @return the size of the file or -1 if it doesn't exist
	 */
	public static int getNuggetFileLength(Nugget myNugget, ApplicationState applicationState)
	{
		int length = -1;

		File myFile;

		// html5 nuggets are measured by their ".html5" package. Others are measured by their plain
		// main file, whatever the encryption state.
		if(myNugget.getType().equals("html5")) myFile = new File(getHTML5Path(applicationState, myNugget));
		else myFile = new File(getAssignmentMainFileName(myNugget, true, applicationState, true));

		try
		{
			if(myFile.exists()) length = (int)myFile.length();
			else length = -1;
		}
		catch(Exception e)
		{
		}

		return length;
	}

	/**
	 * Returns the file reference for the opui file of the passed id
	 * @param hierarchyId the id being interrogated
	 * @return the requested file reference
	 */
	public static File getOPUIFile(ApplicationState applicationState, int hierarchyId)
	{
		// Example: hierarchy 3 gives the secure directory followed by "/opui_3".
		String fileName = Path.SECURE_DIRECTORY + "/opui_" + hierarchyId;

		return new File(fileName);
	}

	/**
	 * Derive the real path of a resource from a given {@link Uri}.
	 */
	public static String getPath(final Context context, final Uri uri)
	{
		// DocumentProvider
		if(DocumentsContract.isDocumentUri(context, uri))
		{
			// ExternalStorageProvider
			if(isExternalStorageDocument(uri))
			{
				final String docId = DocumentsContract.getDocumentId(uri);
				// Document ids look like "type:id". Only the "primary" volume is resolved here;
				// other volumes fall through to null.
				final String[] split = docId.split(":");
				final String type = split[0];

				if("primary".equalsIgnoreCase(type))
				{
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			// DownloadsProvider
			else if(isDownloadsDocument(uri))
			{

				final String id = DocumentsContract.getDocumentId(uri);
				// The download id must be numeric; otherwise Long.valueOf throws
				// NumberFormatException.
				final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
					Long.valueOf(id));

				return getDataColumn(context, contentUri, null, null);
			}
			// MediaProvider
			else if(isMediaDocument(uri))
			{
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];

				Uri contentUri = null;

				// Other media types leave contentUri null.
				if("image".equals(type)) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if("video".equals(type)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if("audio".equals(type)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				final String selection = "_id=?";
				final String[] selectionArgs = new String[]
				{
					split[1]
				};

				return getDataColumn(context, contentUri, selection, selectionArgs);
			}
		}
		// NOT DocumentProvider
		else if("content".equalsIgnoreCase(uri.getScheme()))
		{
			return getDataColumn(context, uri, null, null);
		}
		else if("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}

		return null;
	}

	/**
	 * Returns the size of the zip file associated with this {@link ScormCourse}
	 * @param myScormCourse the ScormCourse being interrogated
	 * @return the size of the file or -1 if it doesn't exist
	 */
	public static int getScormCourseZipFileLength(ApplicationState applicationState, ScormCourse myScormCourse)
	{
		int length = -1;

		File myFile = new File(getScormCourseZipPath(applicationState, myScormCourse));

		try
		{
			if(myFile.exists()) length = (int)myFile.length();
			else length = -1;
		}
		catch(Exception e)
		{
		}

		return length;
	}

	/**
	 * Returns the uri to the scorm course zip files for a given assignment
	 * @param myAssignment the assignment being interrogated
	 * @return the requested uri
	 */
	public static String getScormCourseZipPath(ApplicationState applicationState, Assignment myAssignment)
	{
		applicationState.OPCache.isCurrentUserEncryptingData();

		return Path.CONTENT_DIRECTORY + "/" + myAssignment.getId() + ".zip";

	}

	/**
	 * Returns the uri to a given shortcuts content files
	 * @param templateId the shortcut id
	 * @param encrypted whether the path of the encrypted copy is requested
	 * @return the requested uri
	 */
	public static String getShortcutPath(ApplicationState applicationState, int templateId, boolean encrypted)
	{
		String fileOpt = encrypted ? "/aes__" : "/";
		applicationState.OPCache.isCurrentUserEncryptingData();

		return Path.BRANDING_DIRECTORY + fileOpt + "s" + templateId;
	}

	/**
	 * Returns the file reference to the gravatar jpgFile associated with the passed user. If the user doesn't have an avatar or
	 * doesn't exist then null will be returned. Otherwise the file itself will be returned. If the file isn't available yet,
	 * its download is requested.
	 * @param forumModuleTag Tag identifier of the forum module used to update the thumbnail images view asynchronously
	 * @param userId the user id being interrogated
	 * @param avatarUrl the URL to the avatar file
	 * @param fileSize the gravatar jpgFile size
	 * @param viaThumbnail whether a completed download should be notified when the gravatar is already known
	 * @return the requested file reference or null if no gravatar exists
	 */
	public static File getUserGravatar(final ApplicationState applicationState, int forumModuleTag, final int userId,
		String avatarUrl, int fileSize, boolean viaThumbnail)
	{
		// An empty avatar URL means the user has no avatar, so nothing is downloaded.
		if(avatarUrl.equals("")) return null;

		ensureDirectory(Path.THUMBNAIL_DIRECTORY);

		final File gravatarFile = new File(Path.THUMBNAIL_DIRECTORY + "/gravatar" + userId);

		// If gravatar file exists already we proceed with validations based on its correctness: file size matches, mapping
		// between user id and jpgFile path exists and matches.
		if(gravatarFile.length() != fileSize || !gravatars.containsKey(userId)
			|| (fileSize != -1 && gravatarFile.length() != fileSize))
		{
			if(ensureDirectory(Path.THUMBNAIL_DIRECTORY) == false)
			{
				Logger.log(LOG_TAG, "Invalid directory: " + Path.THUMBNAIL_DIRECTORY);
				return null;
			}

			// The file is already complete on disk: record it and report a finished download, so
			// views waiting on this tag update without a transfer.
			if(gravatarFile.exists() && gravatarFile.length() > 0 && gravatarFile.length() == fileSize)
			{
				gravatars.put(userId, gravatarFile.getAbsolutePath());

				DownloadFile downloadedThumbnail = new DownloadFile(userId, "picfile", "forum_avatar", gravatarFile,
					fileSize);
				downloadedThumbnail.setTag(String.valueOf(forumModuleTag));
				FileTransferConnectionPool.fileDownloadCompleted(downloadedThumbnail);

				return gravatarFile;
			}
			else
			{
				try
				{
					if(FileUtils.fileExists(gravatarFile.getAbsolutePath()) == false || gravatarFile.length() != fileSize)
					{
						Logger.log(LOG_TAG, "Gravatar download for user " + userId + ".");

						final DownloadFile downloadFile = new DownloadFile(userId, "picfile", "forum_avatar", gravatarFile,
							fileSize);
						downloadFile.setTag(String.valueOf(forumModuleTag));
						// Have to check if download of this gravatar has already been requested or not. If the download has
						// not been requested, then requests it. Otherwise ignore this action.
						boolean isAlreadyRequested = false;
						// Downloads are matched by target File, so repeated calls for one user
						// queue at most one transfer.
						if(applicationState.filePool != null)
						{
							Iterator<FileTransfer> iterator = applicationState.filePool.getAllDownloads().iterator();
							while(iterator.hasNext())
							{
								FileTransfer fileTransfer = iterator.next();
								if(fileTransfer.getDownloadFile().getFile().equals(gravatarFile))
								{
									isAlreadyRequested = true;
									break;
								}
							}
						}

						if(isAlreadyRequested == false)
						{
							applicationState.useTransferService(new Runnable()
							{
								@Override
								public void run()
								{
									// The pool is checked again inside the runnable, because it
									// may have gone by the time the task runs.
									if(applicationState.filePool != null) applicationState.filePool.addDownload(downloadFile,
										false);
								}
							});
						}
					}
				}
				catch(Exception e)
				{
					// On failure the file reference is still returned, even though it may not
					// exist yet.
					return gravatarFile;
				}
			}
		}
		else
		{
			// A "-1" mapping marks the avatar of this user as invalid or nonexistent
			if(gravatars.get(userId).equals("-1"))
			{
				Logger.log(LOG_TAG, "Invalid or nonexistent avatar for user " + userId + ".");

				return null;
			}

			if(viaThumbnail)
			{
				DownloadFile downloadedThumbnail = new DownloadFile(userId, "picfile", "forum_avatar", gravatarFile,
					fileSize);
				downloadedThumbnail.setTag(String.valueOf(forumModuleTag));
				FileTransferConnectionPool.fileDownloadCompleted(downloadedThumbnail);
			}
		}

		// The returned file may still be downloading. Callers learn of completion through the
		// download notification.
		return gravatarFile;
	}

	/**
	 * Extracts an X.509 {@link Certificate} from a {@link SslCertificate}.
	 */
	public static Certificate getX509Certificate(SslCertificate sslCert)
	{
		Bundle bundle = SslCertificate.saveState(sslCert);
		// The saved state holds the encoded certificate under this key only when one was attached.
		// Otherwise the result is null.
		byte[] bytes = bundle.getByteArray("x509-certificate");

		if(bytes == null) return null;

		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

			return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
		}
		catch(CertificateException ex)
		{
			return null;
		}
	}

	/**
	 * Whether an unknown issuer is the certificate's only fault: its name matches and it is in date.
	 * The primary error is the gravest, so an untrusted primary also rules out SSL_DATE_INVALID.
	 */
	public static boolean isOnlyUntrusted(SslError error)
	{
		return error.getPrimaryError() == SslError.SSL_UNTRUSTED && !error.hasError(SslError.SSL_IDMISMATCH)
			&& !error.hasError(SslError.SSL_EXPIRED) && !error.hasError(SslError.SSL_NOTYETVALID);
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocument(Uri uri)
	{
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocument(Uri uri)
	{
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri)
	{
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * Moves a directory source to directory destination.
	 */
	public static boolean moveDirectory(File source, File dest)
	{
		boolean status;

		try
		{
			if(dest.exists() == false)
			{
				// A missing destination is created first, and the source is then renamed onto the
				// new empty directory. Both steps must succeed.
				status = dest.mkdirs();

				dest.setLastModified(source.lastModified());

				status = source.renameTo(dest) && status;
			}
			else status = source.renameTo(dest);
		}
		catch(Exception e)
		{
			status = false;
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Determines if a assignment spawned task is to be applied based on the file system assets
	 * @param assignment the spawner
	 * @param applicationState -- ApplicationState of the application.
	 * @return true if the assignment file has to be downloaded
	 */
	public static boolean needToDownloadAssignmentFile(Assignment assignment, ApplicationState applicationState)
	{
		boolean result;

		boolean hashMatches = false;

		boolean fileComplete = false;

		// A download is skipped only if the secure main file exists, the cached hash is non-empty
		// and equal to the assignment hash, and the file is complete. An empty cached hash always
		// forces a download.
		String path = secureAssignmentMainFilePath(assignment, applicationState);
		// See if the secure version of the assignment content already exists
		boolean secureFileExists = secureAssignmentFileExistence(path);
		if(secureFileExists == true)
		{
			// See if the cache knows the download hash
			String cachedHash = applicationState.db.getAssignmentCalculatedHash(assignment.getId(),
				assignment.getAssignmentType());
			File file = new File(path);

			// If the cache has an entry then compare that against this one. If it matches then we can spare the download (the
			// file is full, correct and up to date)
			if(cachedHash.length() > 0)
			{
				// A stale hash removes the local files right away, before the download is
				// requested.
				if(assignment.getHash().equals(cachedHash)) hashMatches = true;
				else secureAssignmentFileCancellation(assignment, applicationState);
			}

			if(assignment.getAssignmentType().equals("nugget"))
			{
				if(((AssignmentWithType)assignment).getType().equals("epub"))
				{
					fileComplete = file.exists();
				}
				else if(assignment.getFilesize() == file.length()) fileComplete = true;
			}
			else if(assignment.getAssignmentType().equals("course") || assignment.getAssignmentType().equals("scorm"))
				fileComplete = file.exists();

			if(hashMatches && fileComplete) result = false;
			else result = true;
		}
		else result = true;

		return result;
	}

	/**
	 * Saves a string to a given file
	 * @param content the string to save
	 * @param destination the destination file
	 * @return return true if the operation succeeded, false otherwise
	 */
	public static boolean saveToFile(String content, String destination)
	{
		boolean status = true;

		File file = new File(destination);

		BufferedWriter buf = null;

		try
		{
			// FileWriter creates or truncates the file; the parent directory must already exist.
			buf = new BufferedWriter(new FileWriter(file));
			buf.write(content);
		}
		catch(Exception e)
		{
			status = false;
		}
		finally
		{
			try
			{
				buf.close();
			}
			catch(Exception e)
			{
			}
		}

		return status;
	}

	/**
	 * Returns the state of an assignments download state based on filesystem assets
	 * @param myAssignment the assignment
	 * @param applicationState -- ApplicationState in which the call was made.
	 * @return 0 for not installed, 1 for downloaded and 2 installed
	 */
	public static int secureAssignmentDownloadStatus(Assignment myAssignment, ApplicationState applicationState)
	{
		// Status 0 means nothing is on disk, 1 means downloaded but not installed, and 2 means
		// installed. Any exception reports 0.
		int status = 0;

		String type = myAssignment.getAssignmentType();

		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		try
		{
			long fileSize;

			if(encrypted)
			{
				if(type.equals("nugget")
					&& ((((AssignmentWithType)myAssignment).getType().equals("epub") == false)
						&& ((((AssignmentWithType)myAssignment).getType().equals("html5") == false))))
				{
					String packagePath;
					if(((Nugget)myAssignment).getAltLockerId() != 0)
					{
						packagePath = getLockerPath((Nugget)myAssignment, encrypted, applicationState);
						fileSize = ((Nugget)myAssignment).getAltFileSize();
					}
					else
					{
						packagePath = secureAssignmentMainFilePath(myAssignment, applicationState);
						fileSize = myAssignment.getFilesize();
					}

					// In encrypted mode, installed means the encrypted copy exists. A plain main
					// file alone means the download finished but was not yet encrypted.
					if(secureAssignmentFileExistence(packagePath)) status = 2;
					else status = assignmentMainFileExists(myAssignment, applicationState) ? 1 : 0;
				}
				else if(type.equals("course"))
				{
					// Check if course package is still there
					String packagePath = getCourseZipPath(applicationState, myAssignment);
					File packageFile = new File(packagePath);
					// A package that is still on disk means it was not unpacked yet. It reports 1
					// even if unpacked files are present.
					if(packageFile.exists()) return 1;

					if(secureAssignmentFileExistence(myAssignment, applicationState)) status = 2;
					else status = assignmentMainFileExists(myAssignment, applicationState) ? 1 : 0;
				}
				else if(myAssignment.getAssignmentType().equals("scorm"))
				{
					// Check if course package is still there
					String packagePath = getScormCourseZipPath(applicationState, myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(secureAssignmentFileExistence(myAssignment, applicationState)) status = 2;
					else status = assignmentMainFileExists(myAssignment, applicationState) ? 1 : 0;
				}
				else if(myAssignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)myAssignment).getType().equals("epub"))
				{
					// Check if course package is still there
					String packagePath = getEPubZipPath(applicationState, (Nugget)myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(secureAssignmentFileExistence(myAssignment, applicationState)) status = 2;
					else status = assignmentMainFileExists(myAssignment, applicationState) ? 1 : 0;
				}
				else if(myAssignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)myAssignment).getType().equals("html5"))
				{
					// Check if course package is still there
					String packagePath = getHTML5Path(applicationState, (Nugget)myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(secureAssignmentFileExistence(myAssignment, applicationState)) status = 2;
					else status = assignmentMainFileExists(myAssignment, applicationState) ? 1 : 0;
				}
				else if(myAssignment.getAssignmentType().equals("testset")) status = 2;
				else if(myAssignment.getAssignmentType().equals("activity")) status = 2;
			}
			else
			{
				// Reloaded from the database so the Nugget casts below succeed. The type string
				// read earlier is unchanged by the reload.
				if(!(myAssignment instanceof Nugget) && myAssignment.getAssignmentType().equals("nugget"))
				{
					myAssignment = applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),
						myAssignment.getId(), myAssignment.getAssignmentType());
				}

				if(type.equals("nugget")
					&& ((((AssignmentWithType)myAssignment).getType().equals("epub") == false)
						&& ((((AssignmentWithType)myAssignment).getType().equals("html5") == false))))
				{
					fileSize = ((Nugget)myAssignment).getAltLockerId() != 0 ? ((Nugget)myAssignment).getAltFileSize()
						: myAssignment.getFilesize();

					if(assignmentMainFileExists(myAssignment, applicationState))
					{
						// Plain nuggets count as installed only when the on-disk size exactly
						// matches the expected size. That is the alternative file size for nuggets
						// with an alternative locker.
						if(fileSize == getNuggetFileLength((Nugget)myAssignment, applicationState)) status = 2;
						else status = 1;
					}
					else status = 0;
				}
				else if(type.equals("course"))
				{
					// Check if course package is still there
					String packagePath = getCourseZipPath(applicationState, myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(assignmentMainFileExists(myAssignment, applicationState)) status = 2;
					else status = 0;
				}
				else if(myAssignment.getAssignmentType().equals("scorm"))
				{
					// Check if course package is still there
					String packagePath = getScormCourseZipPath(applicationState, myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(assignmentMainFileExists(myAssignment, applicationState)) status = 2;
					else status = 0;
				}
				else if(myAssignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)myAssignment).getType().equals("epub"))
				{
					// Check if course package is still there
					String packagePath = getEPubZipPath(applicationState, (Nugget)myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(assignmentMainFileExists(myAssignment, applicationState)) status = 2;
					else status = 0;
				}
				else if(myAssignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)myAssignment).getType().equals("html5"))
				{
					// Check if course package is still there
					String packagePath = getHTML5Path(applicationState, (Nugget)myAssignment);
					File packageFile = new File(packagePath);
					if(packageFile.exists()) return 1;

					if(assignmentMainFileExists(myAssignment, applicationState)) status = 2;
					else status = 0;
				}
				else if(myAssignment.getAssignmentType().equals("testset")) status = 2;
				else if(myAssignment.getAssignmentType().equals("activity")) status = 2;
			}
		}
		catch(Exception e)
		{
			status = 0;
		}

		return status;

	}

	/**
	 * Terminates a currently in-progress or completed download. Removes the file associated with an assignment spawned task
	 * from the file system. Returns true if the operation succeeded. False otherwise.
	 * @param assignment the assignment spawner
	 * @param applicationState -- ApplicationState of the application.
	 */
	public static boolean secureAssignmentFileCancellation(Assignment assignment, ApplicationState applicationState)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		// Without encryption, this is plain deletion of the unpacked files and packages.
		if(!encrypted) return deleteAssignmentFiles(applicationState, assignment);

		boolean result = true;

		boolean removed = true;

		boolean deleted = true;

		String secureFilePath = getAssignmentContentPath(assignment, false, applicationState);
		String type = assignment.getAssignmentType();

		File file = new File(secureFilePath);

		if(type.equals("nugget") && ((AssignmentWithType)assignment).getType().equals("epub") == false)
		{
			if(fileExists(secureFilePath))
				removed = applicationState.encryptor.removeFile(file.getAbsolutePath(), (int)file.length(), true, false);

			// Besides the plain file, the "aes__" encrypted copy next to it is deleted.
			File[] shreddedResults = new File[]
			{
			new File(file.getParentFile().getAbsolutePath() + "/aes__" + file.getName())
			};
			deleted = deleteFile(shreddedResults[0].getAbsolutePath());

			result = removed && deleted;
		}
		else if(type.equals("course") || type.equals("scorm") || (assignment.getAssignmentType().equals("nugget")
			&& ((AssignmentWithType)assignment).getType().equals("epub")))
		{
			boolean decryptedDeleted = true;

			String unzippedFilePath = getAssignmentContentPath(assignment, false, applicationState);

			String zipFilePath = "";
			if(type.equals("course")) zipFilePath = getCourseZipPath(applicationState, assignment);
			else if(type.equals("scorm")) zipFilePath = getScormCourseZipPath(applicationState, assignment);
			else if(assignment.getAssignmentType().equals("nugget")
				&& ((AssignmentWithType)assignment).getType().equals("epub")) zipFilePath = getEPubZipPath(applicationState,
				(Nugget)assignment);

			if(fileExists(zipFilePath))
			{
				removed = applicationState.encryptor.removeFile(zipFilePath, (int)file.length(), true, false);
			}
			else removed = true;

			if(fileExists(unzippedFilePath))
			{
				// The plain files are removed through the encryptor first. deleteDirectory then
				// clears whatever remains.
				decryptedDeleted = secureDecryptedDirectoryDelete(unzippedFilePath, applicationState);
				deleted = deleteDirectory(unzippedFilePath);
			}
			else deleted = decryptedDeleted = true;

			result = removed && decryptedDeleted && deleted;
		}

		return result;
	}

	/**
	 * Delegates to {@link #secureAssignmentFileSaving(Assignment, ApplicationState)}.
	 * @param assignment the assignment spawner
	 * @param applicationState -- ApplicationState of the application.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static boolean secureAssignmentFileDeletion(Assignment assignment, ApplicationState applicationState)
		throws IOException, GeneralSecurityException
	{
		// Encrypts the plain copy and removes the plain files, exactly as saving does.
		return secureAssignmentFileSaving(assignment, applicationState);
	}

	/**
	 * Securely removes the decrypted local copies of the files of an assignment. Returns true if the operation succeeded.
	 * False otherwise.
	 * @param assignment the assignment spawner
	 * @param applicationState -- ApplicationState of the application.
	 */
	public static boolean secureAssignmentFileDisposal(Assignment assignment, ApplicationState applicationState)
	{
		// Only the decrypted plain copies are removed; the "aes__" encrypted copies stay for the
		// next launch.
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		if(encrypted == false) return true;

		boolean result = true;

		String secureFilePath = getAssignmentContentPath(assignment, false, applicationState);
		String type = assignment.getAssignmentType();

		File file = new File(secureFilePath);

		if(type.equals("nugget") && ((AssignmentWithType)assignment).getType().equals("epub") == false)
		{
			if(fileExists(secureFilePath))
				result = applicationState.encryptor.removeFile(file.getAbsolutePath(), (int)file.length(), true, false);
		}
		else if(type.equals("course") || type.equals("scorm") || (assignment.getAssignmentType().equals("nugget")
			&& ((AssignmentWithType)assignment).getType().equals("epub")))
		{

			boolean delWasusccessful = true;
			if(fileExists(secureFilePath)) delWasusccessful = secureDecryptedDirectoryDelete(secureFilePath, applicationState);

			result = delWasusccessful;
		}

		return result;
	}

	/**
	 * Returns true if the file exists and is in the state required by the encryption flag
	 * @param myAssignment the assignment being interrogated
	 * @param applicationState -- ApplicationState of the application.
	 * @return true if the main file of the assignment exists
	 */
	public static boolean secureAssignmentFileExistence(Assignment myAssignment, ApplicationState applicationState)
	{
		boolean status;

		String assignmentPath = secureAssignmentMainFilePath(myAssignment, applicationState);

		status = fileExists(assignmentPath);

		return status;

	}

	public static boolean secureAssignmentFileExistence(String filePath)
	{
		return fileExists(filePath);
	}

	/**
	 * Returns true if a supplied File could be successfully decrypted and written to the file system.
	 * @param applicationState -- ApplicationState of the application.
	 * @return true if the operation completed as specified, false otherwise
	 */
	public static boolean secureAssignmentFileLaunch(Assignment assignment, ApplicationState applicationState)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		if(encrypted)
		{
			String filePath = "";
			if(assignment.getAssignmentType().equals("nugget")
				&& ((Nugget)assignment).getAltLockerId() != 0) filePath = getLockerPath((Nugget)assignment, false,
				applicationState);
			else filePath = getAssignmentContentPath(assignment, false, applicationState);

			// make sure all of the necessary directories exist
			String encAssignmentFilePath = getAssignmentContentPath(assignment, false, applicationState);
			String type = assignment.getAssignmentType();

			File decryptedFile = new File(filePath);
			ensureDirectory(decryptedFile.getParent());

			File encryptedFile = new File(encAssignmentFilePath);
			// The encrypted name follows the decrypted file's name, which is the locker name for
			// alternative lockers. Example: locker ".../user_manual.pdf" reads from
			// ".../aes__user_manual.pdf".
			String shreddedPath = encryptedFile.getParentFile().getAbsolutePath() + "/aes__" + decryptedFile.getName();

			// The encrypted copy may also be stored under the legacy "aaa" prefix
			if(!fileExists(shreddedPath) && !fileExists(shreddedPath.replaceFirst("aes__", "aaa"))) return false;

			if(type.equals("nugget") && ((AssignmentWithType)assignment).getType().equals("epub") == false)
			{
				// decrypt the file
				boolean decrypted = applicationState.encryptor.decryptFile(shreddedPath, decryptedFile.getAbsolutePath(),
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName(), false, false, false);
				return decrypted;
			}
			else if(type.equals("course") || type.equals("scorm") || (assignment.getAssignmentType().equals("nugget")
				&& ((AssignmentWithType)assignment).getType().equals("epub")))
			{
				String fileName = shreddedPath;
				applicationState.encryptor.decryptDirectory(fileName, filePath, false, false, false,
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName());
				File shreddedDir = new File(fileName);
				// The directory result comes from verifyIntegrity, which decrypts again any file
				// decryptDirectory didn't produce.
				return verifyIntegrity(shreddedDir.listFiles(), fileName, filePath, applicationState);
			}
		}

		// Without encryption, the plain files are launched directly, so there is nothing to do.
		return true;
	}

	/**
	 * Returns true if a supplied File could be successfully encrypted and written to the file system. If an exception was
	 * thrown the file will be left in its original state.
	 * @param applicationState -- ApplicationState of the application.
	 * @return true if the operation was performed as specified, false otherwise
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static boolean secureAssignmentFileSaving(Assignment assignment, ApplicationState applicationState)
		throws IOException, GeneralSecurityException
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		if(encrypted)
		{
			String alteredFilePath = getAssignmentContentPath(assignment, false, applicationState);
			String unaFilePath = getAssignmentContentPath(assignment, false, applicationState);

			if(fileExists(alteredFilePath) == false) return false;

			String type = assignment.getAssignmentType();

			File unaFile = new File(alteredFilePath);
			File un_unaFile = new File(unaFilePath);
			if(type.equals("nugget") && ((AssignmentWithType)assignment).getType().equals("epub") == false)
			{
				// Encrypts first, then removes the plain file. Both steps run regardless of the
				// other's result.
				boolean encryptosuccess =
					applicationState.encryptor.encryptFile(alteredFilePath, un_unaFile.getParentFile().getAbsolutePath()
						+ "/aes__" + unaFile.getName(),
						Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
							+ applicationState.getPackageName(), true, true, false);
				boolean shredsuccess =
					applicationState.encryptor.removeFile(alteredFilePath, (int)unaFile.length(), true, false);
				return encryptosuccess && shredsuccess;
			}
			else if(type.equals("course") || type.equals("scorm") || (assignment.getAssignmentType().equals("nugget")
				&& ((AssignmentWithType)assignment).getType().equals("epub")))
			{
				boolean shredsuccess = true;

				// Directory-based content needs its unpacked main file before it can be encrypted.
				if(fileExists(getAssignmentMainFileName(assignment, true, applicationState, false)) == false) return false;

				String filePath = "";

				if(type.equals("course")) filePath = getCourseZipPath(applicationState, assignment);
				else if(type.equals("scorm")) filePath = getScormCourseZipPath(applicationState, assignment);
				else if(assignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)assignment).getType().equals("epub")) filePath = getEPubZipPath(applicationState,
					(Nugget)assignment);

				File f = null;

				if(fileExists(filePath))
				{
					f = new File(filePath);
					shredsuccess = applicationState.encryptor.removeFile(filePath, (int)f.length(), true, false);
				}

				applicationState.encryptor.encryptDirectory(alteredFilePath,
					un_unaFile.getParentFile().getAbsolutePath() + "/aes__" + unaFile.getName(), true,
					true, false,
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName());
				boolean deleteSecureDecryptedDirectoryresult;
				deleteSecureDecryptedDirectoryresult = secureDecryptedDirectoryDelete(alteredFilePath, applicationState);
				return shredsuccess && deleteSecureDecryptedDirectoryresult;
			}
		}
		else if(fileExists(getAssignmentMainFileName(assignment, true, applicationState, false)) == false) return false;

		return true;
	}

	/**
	 * Obtains the path of the main file for an assignment taking into account whether OPMW content files are being served
	 * encrypted or not. Includes the file name itself in the path above returned.
	 * @param assignment the assignment being interrogated
	 */
	public static String secureAssignmentMainFilePath(Assignment assignment, ApplicationState applicationState)
	{
		String path;

		if(applicationState.OPCache.isCurrentUserEncryptingData())
		{
			try
			{
				path = "";

				File fileObj = new File(getAssignmentMainFileName(assignment, true, applicationState, true));

				String type = assignment.getAssignmentType();

				if(type.equals("nugget") && ((AssignmentWithType)assignment).getType().equals("epub") == false)
				{
					// The encrypted copy sits beside the plain file with "aes__" before its name.
					// Example: ".../manual.pdf" gives ".../aes__manual.pdf". For nuggets with an
					// alternative locker, the main file name is the alternative file name.
					path = fileObj.getParent() + "/aes__" + fileObj.getName();
				}
				else if(type.equals("course"))
				{
					// The course directory segment is swapped, not the file name. Example:
					// ".../c5/index.html" becomes ".../aes__c5/index.html". Only the first
					// occurrence of the "/c5/" form matters, because the launch file sits directly
					// under it.
					String currentContentAssetsPath = Path.CONTENT_DIRECTORY + "/c" + assignment.getId() + "/";
					String encryptedContentAssetsPath = Path.CONTENT_DIRECTORY + "/aes__c" + assignment.getId() + "/";
					path = fileObj.getAbsolutePath().replace(currentContentAssetsPath, encryptedContentAssetsPath);
				}
				else if(type.equals("scorm"))
				{
					if(!(assignment instanceof ScormCourse) && assignment.getAssignmentType().equals("scorm"))
					{
						assignment = applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),
							assignment.getId(), assignment.getAssignmentType());
					}

					// A SCORM course without SCOs, or whose first SCO isn't in the database,
					// leaves the path empty.
					if(((ScormCourse)assignment).getNumOfScos() > 0)
					{
						String currentContentAssetsPath = Path.CONTENT_DIRECTORY + "/";
						String encryptedContentAssetsPath = currentContentAssetsPath + "aes__c" + assignment.getId() + "/";

						String firstSco = ((ScormCourse)assignment).getScoByIndex(0);
						if(firstSco != null)
						{
							ScormSco scoById = applicationState.db.getScoById(firstSco, assignment.getLocalUserId());
							if(scoById != null)
							{
								path = encryptedContentAssetsPath + scoById.getScoLaunchPage();
							}
						}
					}
				}
				else if(assignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)assignment).getType().equals("epub"))
				{
					fileObj = new File(getAssignmentContentPath(assignment, false, applicationState));
					path = fileObj.getParent() + "/aes__" + fileObj.getName();
					// Encrypted epubs are checked through their container descriptor. Example:
					// epub id 9 gives ".../aes__epub9/META-INF/container.xml".
					path += "/META-INF/container.xml";
				}
				else if(assignment.getAssignmentType().equals("nugget")
					&& ((AssignmentWithType)assignment).getType().equals("html5"))
				{
					fileObj = new File(getAssignmentContentPath(assignment, false, applicationState));
					path = fileObj.getParent() + "/aes__" + fileObj.getName();
					path += "/index.html";
				}
			}
			catch(Exception e)
			{
				// Any failure while building the encrypted path, such as a failed cast or a
				// missing database row, yields an empty path.
				return "";
			}
		}
		else
		{
			path = getAssignmentMainFileName(assignment, true, applicationState, false);
		}

		// Fall back to the legacy "aaa" prefix if the path doesn't exist
		if(!new File(path).exists())
		{
			// Every "aes__" in the path is replaced, so an encrypted copy stored under the "aaa"
			// prefix is found too. The original path is kept unless the "aaa" form exists on disk.
			// Example: ".../aes__c5/index.html" becomes ".../aaac5/index.html".
			String pathAux = path.replace("aes__", "aaa");
			if(new File(pathAux).exists()) path = pathAux;
		}

		return path;
	}

	/**
	 * Only acts in encrypted mode. Otherwise it returns true and leaves the directory alone. A
	 * missing directory returns false.
	 */
	private static boolean secureDecryptedDirectoryDelete(String packagePath, ApplicationState applicationState)
	{
		boolean justUnsecureResults = true;
		boolean removed = true;
		if(applicationState.OPCache.isCurrentUserEncryptingData())
		{
			if(fileExists(packagePath) == false) return false;

			File dir = new File(packagePath);
			try
			{
				// List files in directory
				String[] fileOrDir = dir.list();

				// Iterate over files and remove securely them
				for(String filePath : fileOrDir)
				{
					File file = new File(packagePath + "/" + filePath);

					if(file.isDirectory()) removed = secureDecryptedDirectoryDelete(file.getAbsolutePath(), applicationState);
					else
						removed = applicationState.encryptor.removeFile(file.getAbsolutePath(), (int)file.length(), true, false);
					if(removed == false)
					{
						justUnsecureResults = false;
					}
				}
				// Remove the parent directory
				boolean forceDirDeletion = deleteDirectory(packagePath);
				if(justUnsecureResults == false) return false;
				else if(forceDirDeletion == false) return false;

			}
			catch(Exception e)
			{
				return false;
			}

		}
		else return true;
		return justUnsecureResults;

	}

	/**
	 * Returns true if the operation was performed as specified, false otherwise
	 * @param originalFilePath
	 * @param zipFilePath
	 * @param applicationState
	 */
	public static boolean secureFileCancellation(String originalFilePath, String zipFilePath,
		ApplicationState applicationState)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		boolean result = true;
		boolean removed = true;
		boolean deleted = true;

		File file = new File(originalFilePath);

		if(encrypted)
		{
			// A missing path is neither a file nor a directory, so it takes the directory branch.
			if(file.isFile())
			{
				if(fileExists(originalFilePath))
					removed = applicationState.encryptor.removeFile(file.getAbsolutePath(), (int)file.length(), true, false);

				File[] shreddedResults = new File[]
				{
				new File(file.getParentFile().getAbsolutePath() + "/aes__" + file.getName())
				};

				deleted = deleteFile(shreddedResults[0].getAbsolutePath());

				result = removed && deleted;
			}
			else
			{
				boolean decryptedDeleted = true;

				if(fileExists(zipFilePath))
				{
					removed = applicationState.encryptor.removeFile(zipFilePath, (int)new File(zipFilePath).length(), true, false);
				}
				else removed = true;

				if(fileExists(originalFilePath))
				{
					decryptedDeleted = secureDecryptedDirectoryDelete(originalFilePath, applicationState);
					deleted = deleteDirectory(originalFilePath);
				}
				else deleted = decryptedDeleted = true;

				result = removed && decryptedDeleted && deleted;
			}
		}
		else
		{
			// Unencrypted directories also drop their zip package. Unencrypted files are simply
			// deleted.
			if(file.isDirectory())
			{
				deleted = deleteFile(zipFilePath);
				removed = deleteDirectory(originalFilePath);
				result = deleted && removed;
			}
			else result = deleteFile(originalFilePath);
		}
		return result;
	}

	/**
	 * Returns true if the operation was performed as specified, false otherwise
	 * @param filePath
	 * @param applicationState
	 */
	public static boolean secureFileDisposal(String filePath, ApplicationState applicationState)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();

		boolean result = true;
		boolean removed = true;
		File file = new File(filePath);

		if(encrypted)
		{
			// Encrypted mode only. A missing path leaves the result true.
			if(file.isFile())
			{
				removed = applicationState.encryptor.removeFile(file.getAbsolutePath(), (int)file.length(), true, false);
				result = removed;
			}
			else if(file.isDirectory())
			{
				if(fileExists(filePath)) result = secureDecryptedDirectoryDelete(filePath, applicationState);
				else result = true;
			}

		}
		return result;
	}

	/**
	 * Decrypts the supplied encrypted file or directory to the attempted path.
	 * @param originalFilePath the encrypted file or directory
	 * @param attemptedFilePath the destination of the decrypted copy
	 * @param applicationState
	 * @return the path of the decrypted copy, or an empty string if nothing was decrypted
	 */
	public static String secureFileLaunch(String originalFilePath, String attemptedFilePath,
		ApplicationState applicationState)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();
		if(encrypted)
		{
			// The encrypted copy may also be stored under the legacy "aaa" prefix
			String legacyFilePath = "";
			// Falls back to the "aaa" copy only when the "aes__" path is missing.
			if(fileExists(originalFilePath) == false) legacyFilePath = originalFilePath.replace("aes__", "aaa");

			if(fileExists(originalFilePath) == false && fileExists(legacyFilePath) == false) return "";

			File originalFileObj = new File(originalFilePath);
			File legacyFileObj = new File(legacyFilePath);

			if(originalFileObj.isFile() || legacyFileObj.isFile())
			{
				boolean result =
					applicationState.encryptor.decryptFile(originalFilePath, attemptedFilePath,
						Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
							+ applicationState.getPackageName(), false, false, false);
				// A failed file decryption falls through to the empty result.
				if(result) return attemptedFilePath;
			}
			else if(originalFileObj.isDirectory() || legacyFileObj.isDirectory())
			{
				applicationState.encryptor.decryptDirectory(originalFilePath, attemptedFilePath, false, false, false,
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName());
				File shreddedDir = new File(originalFilePath);

				verifyIntegrity(shreddedDir.listFiles(), originalFilePath, attemptedFilePath, applicationState);

				// The destination is returned whether or not verifyIntegrity restored every file.
				return attemptedFilePath;
			}
		}

		return "";
	}

	/**
	 * Returns true if a supplied File could be successfully encrypted and written to the file system. If an exception was
	 * thrown the file will be left in its original state.
	 * @param encFilePath path whose parent directory receives the encrypted copy
	 * @param origFilePath the file or directory to encrypt
	 * @param zippedFilePath -- Empty if the original is, not a directory but a file
	 * @param applicationState -- The application state in which the call was made.
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public synchronized static boolean secureFileSaving(String encFilePath, String origFilePath, String zippedFilePath,
		ApplicationState applicationState)
		throws IOException, GeneralSecurityException
	{
		// Static synchronized, so only one call runs at a time across the application.
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();
		boolean result = true;
		boolean encryptedOk = true;
		boolean removed = true;
		boolean decryptedDeleted = true;
		File file;

		if(encrypted)
		{
			if(fileExists(origFilePath) == false) return false;

			file = new File(origFilePath);
			File encFile = new File(encFilePath);

			if(file.isFile())
			{
				// The encrypted copy goes in encFilePath's directory, named after the original
				// file. Example: origFilePath ".../tmp/12.pdf" with encFilePath
				// ".../content/12.pdf" gives ".../content/aes__12.pdf".
				encryptedOk = applicationState.encryptor.encryptFile(origFilePath,
					encFile.getParentFile().getAbsolutePath() + "/aes__" + file.getName(),
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName(),
					true, true, false);
				// The plain file is removed even when encryption failed. The result then reports
				// false.
				removed = applicationState.encryptor.removeFile(origFilePath, (int)file.length(), true, false);
				result = encryptedOk && removed;
			}
			else if(file.isDirectory())
			{
				// The zip package is removed first, so only the unpacked directory remains to be
				// encrypted.
				if(fileExists(zippedFilePath))
				{
					File zippedFile = new File(zippedFilePath);
					removed = applicationState.encryptor.removeFile(zippedFilePath, (int)zippedFile.length(), true, false);
				}
				else removed = true;

				applicationState.encryptor.encryptDirectory(origFilePath,
					encFile.getParentFile().getAbsolutePath() + "/aes__" + file.getName(), true, true,
					false,
					Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
						+ applicationState.getPackageName());
				// The plain directory is removed after encryptDirectory, whose own result is not
				// checked.
				decryptedDeleted = secureDecryptedDirectoryDelete(origFilePath, applicationState);

				result = removed && decryptedDeleted;
			}
		}
		else
		{
			if(fileExists(origFilePath) == false) return false;
			else return true;
		}

		return result;
	}

	/**
	 * Checks that every encrypted file has a decrypted counterpart in the destination directory, decrypting again the files
	 * that are missing.
	 * @param fileObjArray List of files contained in the folder being analized. This method executes recursively.
	 * @param originDir Path where the input files are stored in the device file system.
	 * @param destinationDir Path where the decrypted files will be located in the device file system.
	 * @return True or False representing whether the input files stored have all corresponding decrypted files correspondence
	 *			in the destination directory.
	 */
	private static boolean verifyIntegrity(File[] fileObjArray, String originDir, String destinationDir,
		ApplicationState applicationState)
	{
		// Each encrypted file maps to a destination path by replacing originDir with
		// destinationDir in its absolute path. Example: origin ".../aes__c5" and destination
		// ".../c5" map ".../aes__c5/res/a.js" to ".../c5/res/a.js". String.replace replaces every
		// occurrence, so originDir should appear only once in each path.
		boolean result = true;

		// A null listing, from a non-directory or a read error, counts as nothing to verify.
		if(fileObjArray == null) return true;

		for(File fileObj : fileObjArray)
		{
			if(fileObj.isDirectory()) result &= verifyIntegrity(fileObj.listFiles(), originDir, destinationDir, applicationState);
			else
			{
				File decryptedFile = new File(fileObj.getAbsolutePath().replace(originDir, destinationDir));
				if(!decryptedFile.exists())
				{
					boolean decrypted =
						applicationState.encryptor.decryptFile(fileObj.getAbsolutePath(), decryptedFile.getAbsolutePath(),
							Settings.Secure.getString(applicationState.getContentResolver(), Settings.Secure.ANDROID_ID)
								+ applicationState.getPackageName(), false, false, false);
					if(decrypted)
					{
						// The file was restored on this second attempt, so the overall result
						// stays true for it.
						if(decryptedFile.exists()) continue;

						Logger.log(LOG_TAG,
							"Decryption failed again after individual attention. Encrypted file "
								+ fileObj.getAbsolutePath() + " (size: " + fileObj.length()
								+ ") doesn't match decrypted version" + (decryptedFile.exists() ? "" : " the decrypted file is missing")
								+ " (size:" + decryptedFile.length() + ")", 1);
					}
					// Reached when decryption reported failure, or reported success but left no
					// file.
					result = false;
				}
			}
		}

		return result;
	}

	/**
	 * Async task to insert image into ImageView.
	 */
	public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap>
	{
		private final WeakReference<ImageView> imageViewReference;
		private String data = "";

		public BitmapWorkerTask(ImageView imageView)
		{
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		public Bitmap doInBackground(String... params)
		{
			data = params[0];

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels. The second pass
			// decodes at the reduced size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(data, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, 150, 150);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(data, options);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		public void onPostExecute(Bitmap bitmap)
		{
			if(imageViewReference != null && bitmap != null)
			{
				// The view may have been collected while decoding. It is then skipped.
				final ImageView imageView = imageViewReference.get();
				if(imageView != null) imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns the path to the content assets of a given assignment, either under the secure directory or under the content
	 * directory. Generic nugget assignments are loaded from the database to obtain their file name.
	 */
	public static String getAssignmentContentPath(Assignment myAssignment, boolean secure, ApplicationState applicationState)
	{
		String uri = "";

		String assignmentType = myAssignment.getAssignmentType();

		String path;

		// The secure directory gets no separator, so the name is appended directly to it. The
		// content directory gets "/".
		if(secure) path = Path.SECURE_DIRECTORY;
		else path = Path.CONTENT_DIRECTORY + "/";

		// Examples: nugget "manual.pdf" gives ".../manual.pdf", course 5 gives ".../c5", epub 9
		// gives ".../epub9" and html5 3 gives ".../html5_3". Other types give "".
		if(assignmentType.equals("nugget") && ((AssignmentWithType)myAssignment).getType().equals("epub") == false
			&& ((AssignmentWithType)myAssignment).getType().equals("html5") == false)
		{
			// A generic Assignment is reloaded as a Nugget to read its file name.
			Assignment nugget = !(myAssignment instanceof Nugget) && myAssignment.getAssignmentType().equals("nugget")
				? applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState), myAssignment.getId(),
					myAssignment.getAssignmentType()) : myAssignment;

			uri = path + ((Nugget)nugget).getFilename();
		}
		else if(assignmentType.equals("course")) uri = path + "c" + myAssignment.getId();
		else if(assignmentType.equals("scorm")) uri = path + "c" + myAssignment.getId();
		else if(myAssignment.getAssignmentType().equals("nugget")
			&& ((AssignmentWithType)myAssignment).getType().equals("epub"))
			uri = path + "epub" + myAssignment.getId();
		else if(myAssignment.getAssignmentType().equals("nugget")
			&& ((AssignmentWithType)myAssignment).getType().equals("html5"))
			uri = path + "html5_" + myAssignment.getId();

		return uri;
	}

	/**
	 * Returns the path of the main (launch) file of an assignment.
	 * @param myAssignment the assignment being interrogated
	 * @param fullPath whether the path should include the content directory
	 * @param applicationState -- ApplicationState of the application.
	 * @param ignoreEncryptionState passed by callers that want the path regardless of the encryption state
	 * @return the requested path, or an empty string if it can't be determined
	 */
	public static String getAssignmentMainFileName(Assignment myAssignment, boolean fullPath,
		ApplicationState applicationState, boolean ignoreEncryptionState)
	{
		String assignmentType = myAssignment.getAssignmentType();
		applicationState.OPCache.isCurrentUserEncryptingData();

		String coursePath = "/";
		String fileName = "";
		String basePath = fullPath ? Path.CONTENT_DIRECTORY + "/" : "";

		if(assignmentType.equals("nugget"))
		{
			AssignmentWithType typedAssignment = (AssignmentWithType)myAssignment;
			// Type names are compared case-insensitively here, unlike the other path helpers.
			if(!typedAssignment.getType().toLowerCase().equals("epub")
				&& !typedAssignment.getType().toLowerCase().equals("html5"))
			{
				if(myAssignment instanceof Nugget)
				{
					Nugget nugget = (Nugget)myAssignment;
					// An alternative locker replaces the file name only when a full Nugget was
					// passed. A nugget loaded from the database below always uses getFilename().
					if(nugget.getAltLockerId() != 0) fileName = nugget.getAltFileName();
					else fileName = nugget.getFilename();
				}
				else if(myAssignment.getAssignmentType().equals("nugget"))
				{
					fileName = ((Nugget)applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),
						myAssignment.getId(), myAssignment.getAssignmentType())).getFilename();
				}

				return basePath + fileName;
			}
		}

		if(assignmentType.equals("course"))
		{
			// Without fullPath the course path stays "/". Example: course 5 gives
			// ".../c5/index.html" with fullPath and "/index.html" without.
			if(fullPath) coursePath = basePath + "c" + myAssignment.getId() + "/";

			// xAPI courses are launched through their launch URL without its query
			String xapiLaunchUrl = myAssignment.getXapiLaunchUrl();
			if(xapiLaunchUrl != null && xapiLaunchUrl.length() > 0)
			{
				// Example: "start.html?endpoint=x" launches as "start.html"; a URL with no "?" is
				// used whole.
				int queryIndex = xapiLaunchUrl.indexOf("?");
				int end = queryIndex < 0 ? xapiLaunchUrl.length() : queryIndex;
				return coursePath + xapiLaunchUrl.substring(0, end);
			}

			if(myAssignment instanceof Course && myAssignment.getCourseType().equals("cmi5"))
			{
				try
				{
					JSONObject cmi5 = new JSONObject(((Course)myAssignment).getCmi5Json());
					JSONArray auList;
					if(cmi5.has("blocks"))
					{
						// Merge the AU lists of all blocks into a single list
						JSONArray blocks = cmi5.getJSONArray("blocks");
						auList = null;
						for(int i = 0; i < blocks.length(); i++)
						{
							if(auList == null) auList = blocks.getJSONObject(i).getJSONArray("au_list");
							else
							{
								JSONArray blockAuList = blocks.getJSONObject(i).getJSONArray("au_list");
								for(int j = 0; j < blockAuList.length(); j++)
								{
									auList.put(blockAuList.getJSONObject(j));
								}
							}
						}
					}
					else auList = cmi5.getJSONArray("au_list");

					// Zero AUs throw on getJSONObject(0). The outer catch then returns the course
					// directory with an empty file name.
					int auCount = auList.length();
					if(auCount <= 1)
					{
						JSONObject au = auList.getJSONObject(0);
						if(au != null)
						{
							String launch = au.getString("au_launch").replace("http://localhost:8080/", "");
							fileName = launch.substring(0, launch.indexOf("?"));
						}
					}
					else
					{
						// Launch the first unsatisfied AU, or the last one when all of them are satisfied
						boolean useLastAu = true;
						for(int i = 0; i < auCount; i++)
						{
							JSONObject au = auList.getJSONObject(i);
							if(au != null && !au.getBoolean("is_satisfied"))
							{
								fileName = au.getString("au_launch");
								useLastAu = false;
								break;
							}
						}

						try
						{
							// When every AU is satisfied, the last one is launched.
							if(useLastAu) fileName = auList.getJSONObject(auCount - 1).getString("au_launch");
							String launch = fileName.replace("http://localhost:8080/", "");
							fileName = launch.substring(0, launch.indexOf("?"));
						}
						catch(Exception e)
						{
						}
					}
				}
				catch(Exception e)
				{
				}

				return coursePath + fileName;
			}

			return coursePath + "index.html";
		}

		if(assignmentType.equals("scorm"))
		{
			if(!(myAssignment instanceof ScormCourse) && myAssignment.getAssignmentType().equals("scorm"))
			{
				myAssignment = applicationState.db.getUserAssignment(PrefsUtils.getUserId(applicationState),
					myAssignment.getId(), myAssignment.getAssignmentType());
			}

			ScormCourse scormCourse = (ScormCourse)myAssignment;
			// The database lookup may return null. Any SCORM course without a resolvable first SCO
			// yields an empty path.
			if(scormCourse != null && scormCourse.getNumOfScos() > 0)
			{
				String scormPath = fullPath ? basePath + "c" + myAssignment.getId() + "/" : "";
				String firstSco = scormCourse.getScoByIndex(0);
				if(firstSco != null)
				{
					ScormSco scoById = applicationState.db.getScoById(firstSco, myAssignment.getLocalUserId());
					if(scoById != null) return scormPath + scoById.getScoLaunchPage();
				}
			}
		}
		else
		{
			if(myAssignment.getAssignmentType().equals("nugget")
				&& ((AssignmentWithType)myAssignment).getType().toLowerCase().equals("epub"))
			{
				// Without fullPath, fileName is still empty here, so the result is the bare
				// "META-INF/container.xml".
				return (fullPath ? basePath + "epub" + myAssignment.getId() + "/" : fileName) + "META-INF/container.xml";
			}

			if(myAssignment.getAssignmentType().equals("nugget")
				&& ((AssignmentWithType)myAssignment).getType().toLowerCase().equals("html5"))
			{
				return (fullPath ? basePath + "html5_" + myAssignment.getId() + "/" : fileName) + "index.html";
			}
		}

		return "";
	}

	/**
	 * Decodes the branding image stored under the given id.
	 * @param shortcutId the id of the branding image
	 */
	@Deprecated
	public static Bitmap getBrandingImage(int shortcutId)
	{
		ensureDirectory(Path.BRANDING_DIRECTORY);
		Bitmap b = null;
		try
		{
			File f = new File(Path.BRANDING_DIRECTORY, shortcutId + "");

			InputStream is = null;
			try
			{
				is = new FileInputStream(f);
				b = BitmapFactory.decodeStream(is);
			}
			catch(Exception e)
			{
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return b;
	}

	/* 
	 * Returns the uri to the play on demand files for a given assignment
	 */
	public static String getCourseFilesPath(ApplicationState applicationState, Assignment myAssignment)
	{
		applicationState.OPCache.isCurrentUserEncryptingData();

		return Path.CONTENT_DIRECTORY + "/c" + myAssignment.getId();

	}

	/* 
	 * Returns the size of the course .zip file for a given assignment, or -1 if it doesn't exist
	 */
	public static int getCourseZipFileLength(ApplicationState applicationState, Assignment myAssignment)
	{
		int length = -1;

		File myFile = new File(getCourseZipPath(applicationState, myAssignment));

		try
		{
			if(myFile.exists()) length = (int)myFile.length();
			else length = -1;
		}
		catch(Exception e)
		{
		}

		return length;

	}

	/* 
	 * Returns the uri to the course zip file for a given assignment
	 */
	public static String getCourseZipPath(ApplicationState applicationState, Assignment myAssignment)
	{
		applicationState.OPCache.isCurrentUserEncryptingData();

		// Same name as getScormCourseZipPath, so a course and a SCORM course with the same id
		// share one zip path. Example: id 5 gives ".../5.zip".
		return Path.CONTENT_DIRECTORY + "/" + myAssignment.getId() + ".zip";

	}

	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection =
		{
			column
		};

		try
		{
			cursor =
				context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Returns the first row's "_data" value, or null when there is no row. Query
			// exceptions propagate to the caller, and the cursor is closed either way.
			if(cursor != null && cursor.moveToFirst())
			{
				final int index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(index);
			}
		}
		finally
		{
			if(cursor != null) cursor.close();
		}

		return null;
	}

	/* 
	 * Returns the filesize of the epub file
	 */
	public static int getEPubFileLength(Nugget nugget, ApplicationState applicationState)
	{
		int length = -1;

		File myFile = new File(getEPubZipPath(applicationState, nugget));

		try
		{
			if(myFile.exists()) length = (int)myFile.length();
			else length = -1;
		}
		catch(Exception e)
		{
		}

		return length;
	}

	/* 
	 * Returns the uri to the epub files for a given assignment
	 */
	public static String getEPubZipPath(ApplicationState applicationState, Nugget nugget)
	{
		applicationState.OPCache.isCurrentUserEncryptingData();

		// Example: nugget 9 gives ".../9.epub".
		return Path.CONTENT_DIRECTORY + "/" + nugget.getId() + ".epub";
	}

	public static boolean doesShortcutFileExist(ApplicationState applicationState, Shortcut opui)
	{
		try
		{
			boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();
			String fileExtension = encrypted ? "/aes__" : "/";
			String fileExtensionUn = encrypted ? "/aaa" : "/";

			// The package only counts when the stored hash and size match the downloaded ones. A
			// null opui returns false.
			if(opui != null && opui.getFileHash().equals(applicationState.db.getOpuiDownloadedHash(opui.getShortcutId()))
				&& opui.getFileSize() == applicationState.db.getOpuiDownloadedFilesize(opui.getShortcutId()))
			{
				int templateId = opui.getTemplateId();
				// Checks "aes__s<id>" and then "aaas<id>" when encrypted, and "/s<id>" twice
				// otherwise. Example: template 7 checks ".../aes__s7/index.html", then
				// ".../aaas7/index.html".
				boolean opuiEnc = new File(Path.BRANDING_DIRECTORY + fileExtension + "s" + templateId + "/index.html")
					.isFile();
				if(!opuiEnc)
					opuiEnc = new File(Path.BRANDING_DIRECTORY + fileExtensionUn + "s" + templateId + "/index.html")
						.isFile();

				return opuiEnc;
			}
		}
		catch(Exception e)
		{
			return false;
		}

		return false;

	}

	public static boolean doesShortcutFileExist(ApplicationState applicationState, int templateId)
	{
		boolean encrypted = applicationState.OPCache.isCurrentUserEncryptingData();
		String fileExtension = encrypted ? "/aes__" : "/";
		String fileExtensionUn = encrypted ? "/aaa" : "/";

		boolean opuiEnc = new File(Path.BRANDING_DIRECTORY + fileExtension + "s" + templateId + "/index.html").isFile();
		if(!opuiEnc) opuiEnc = new File(Path.BRANDING_DIRECTORY + fileExtensionUn + "s" + templateId
			+ "/index.html").isFile();

		return opuiEnc;

	}

	/**
	 * @param filepath the path to be interrogated
	 * @return true if the path is an existing directory
	 */
	public static boolean directoryExists(String filepath)
	{
		boolean status;

		try
		{
			File dir = new File(filepath);
			status = dir.isDirectory();
		}
		catch(Exception e)
		{
			status = false;
		}

		return status;
	}

	/**
	 * Deletes all the elements (including directories) that are children of an existing directory.
	 @param directoryPath the directory that to be emptied
	 @return true if every child was deleted, false if the directory doesn't exist, isn't a directory or a deletion failed
	 */
	public static boolean emptyDirectory(String directoryPath)
	{
		boolean status = false;

		File dir = new File(directoryPath);

		try
		{
			// Missing paths and regular files leave the status false.
			if(dir.exists() == false) status = false;
			else if(dir.isDirectory())
			{
				String[] toDelete = dir.list();
				int totalToDelete = toDelete.length;
				int totalDeleteFailed = 0;

				//Iterate over every element, deleting directories (and recursively its contents) and regular files.
				for(int i = 0; i < totalToDelete; ++i)
				{
					String elementPath = directoryPath + "/" + toDelete[i];
					File file = new File(elementPath);

					// Mutual recursion with deleteDirectory removes nested trees. Every child is
					// attempted even after a failure.
					boolean innerStatus =
						file.isDirectory() ? deleteDirectory(elementPath) : deleteFile(elementPath);

					if(innerStatus == false) totalDeleteFailed++;
				}

				if(totalDeleteFailed == 0) status = true;
				else status = false;
			}
		}
		catch(Exception e)
		{
			status = false;
		}

		return status;
	}

	/**
	 * Creates an empty directory if it currently doesn't exist. If the directory passed in is in actuality a file it will be
	 * deleted and re-created.
	 @param filepath the directory that to be created
	 @return true if the directory currently exists or was successfully created. False otherwise.
	 */
	public static boolean ensureDirectory(String filepath)
	{
		boolean status;

		// If the directory exists then we don't have to do anything else
		if(directoryExists(filepath) == true) status = true;
		else
		{
			try
			{
				File dir = new File(filepath);

				// mkdirs also creates missing parents. A failed creation returns false.
				if(dir.exists() == false) status = dir.mkdirs();
				else if(dir.isDirectory() == false)
				{
					// The path is taken by a file: replace it with a directory
					dir.delete();
					// A plain file occupying the path is deleted so the directory can take its
					// place.
					status = dir.mkdirs();
				}
				else status = dir.isDirectory();
			}
			catch(Exception e)
			{
				status = false;
			}
		}

		return status;
	}

	/**
	 * @param filepath the file to be interrogated
	 @return true if theres an element that exists at the given file path
	 */
	public static boolean fileExists(String filepath)
	{
		boolean status;

		try
		{
			File dir = new File(filepath);
			// True for both files and directories.
			status = dir.exists();
		}
		catch(Exception e)
		{
			status = false;
		}

		return status;
	}

}
