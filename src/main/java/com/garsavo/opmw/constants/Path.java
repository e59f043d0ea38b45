/*
 * Holds the app's storage directory paths as public static strings, together with fixed directory
 * names, a file-provider authority and server URL fragments. The directory fields start with
 * defaults under the external storage root and are rebuilt for each token. reinitializePaths calls
 * buildInitialPaths, which takes the files and cache roots from the ApplicationState, nests a
 * token-named work directory under each, and derives the content, language, branding, record,
 * audio, thumbnail, library and temp paths from those. moveServerDirectory moves one token's
 * internal, files and cache trees to another token using the current roots, so the roots should be
 * built before it runs.
 */
package com.garsavo.opmw.constants;

import android.os.Environment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class Path {

	private static final String LOG_TAG = "Path";

	private static final boolean DBG = false;

	// The following paths are rebuilt by buildInitialPaths
	public static String FILES_DIRECTORY = Environment
			.getExternalStorageDirectory().getPath() + "/Android/data/com.garsavo.opmw/files/";

	public static String CACHE_DIRECTORY = Environment
			.getExternalStorageDirectory().getPath() + "/Android/data/com.garsavo.opmw/cache/";

    /**
     * The chained assignment also gives BASE_FROM_WHICH_TO_WIPE this external path. Its own
     * declaration below has no initializer, so the value stands until buildInitialPaths replaces
     * it.
     */
    public static String TRANSITION_BASE_DIRECTORY = com.garsavo.opmw.constants.Path.BASE_FROM_WHICH_TO_WIPE
            = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.garsavo.opmw/";

    public static String OLD_BASE_FROM_WHICH_TO_WIPE = Environment.getExternalStorageDirectory().getPath() + "/onpoint";

    public static String BASE_FROM_WHICH_TO_WIPE;

	/**
	 * Static initializers run in the order written, so this default is built from the
	 * FILES_DIRECTORY default above. These defaults only hold until buildInitialPaths replaces
	 * them.
	 */
	public static String WORK_DIRECTORY = FILES_DIRECTORY
			+ "content.vendor.example/";

	public static String WORK_CACHE_DIRECTORY = CACHE_DIRECTORY
			+ "content.vendor.example/";

	public static String SECURE_DIRECTORY = "";

	// Technically, these paths are filled in (and modified) as needed.
	public static String CONTENT_DIRECTORY = WORK_DIRECTORY + "content";

	/**
	 * Computed once when the class loads, from SECURE_DIRECTORY's initial value. No method here
	 * recomputes it, so a later change to SECURE_DIRECTORY does not reach it.
	 */
	public static String CONTENT_INTERNAL_DIRECTORY = SECURE_DIRECTORY
			+ "content";

    /**
     * Sits directly under FILES_DIRECTORY rather than under the token's work directory, so it is
     * shared by all tokens, unlike LANGUAGE_DIRECTORY.
     */
    public static String REGISTRATION_LANGUAGE_DIRECTORY = FILES_DIRECTORY + "lang";

	public static String LANGUAGE_DIRECTORY = WORK_DIRECTORY + "lang";

	public static String BRANDING_DIRECTORY = WORK_CACHE_DIRECTORY + "branding";

	public static String RECORD_DIRECTORY = WORK_CACHE_DIRECTORY + "record";

	public static String AUDIO_DIRECTORY = WORK_CACHE_DIRECTORY + "audio";

	public static String THUMBNAIL_DIRECTORY = WORK_CACHE_DIRECTORY + "thumbs";

	public static String LIBRARY_DIRECTORY = WORK_CACHE_DIRECTORY + "library";

	public static String TEMP_DIRECTORY = WORK_CACHE_DIRECTORY + "temp";

    public static String CONTENT_PROVIDER_PREFIX = "content://com.garsavo.cellcast.carrier.localfile";

	// Constants for directory naming to keep paths consistent
	public static final String WORK_DIRECTORY_NAME = "onpoint";

	public static final String CONTENT_DIRECTORY_NAME = "content";

	public static final String LANGUAGE_DIRECTORY_NAME = "lang";

	public static final String BRANDING_DIRECTORY_NAME = "branding";

	public static final String RECORD_FILE_NAME = "record";

	public static final String PLAY_FILE_NAME = "play";

	public static final String RECORD_DIRECTORY_NAME = "record";

	public static final String AUDIO_DIRECTORY_NAME = "audio";

	public static final String THUMBNAIL_DIRECTORY_NAME = "thumbs";

	public static final String LIBRARY_DIRECTORY_NAME = "library";

	public static final String TEMP_DIRECTORY_NAME = "temp";

	// FileProvider authority
	public static final String FILE_PROVIDER = "com.garsavo.cellcast.carrier.fileprovider";

	// Server URL paths
	public static final String OPENID_RETURNTOURL = "/opmgw/nonce/";

	public static final String OPMGW_URL = "/opmgw";

	public static final String OPMGW_VIEW_ATTACHMENT_URL = "/opforum/viewfile";

	public static final String OPREGISTER_BASE_URL = "register.vendor.example";

	public static final String OPREGISTER_POSTFIX = ".vendor.example/opregister/rst/getreginfo/";

	public static final String OPREGISTER_URL = "register.vendor.example/opregister/rst/getreginfo/";

	public static final String TOKEN_RETURNTOURL = "/opops/opopsresult";

	/**
	 * Rebuilds every token-scoped path. The files and cache roots are set first because every
	 * later path is derived from them. With token abc, WORK_DIRECTORY becomes <external
	 * files>/abc/ and CONTENT_DIRECTORY becomes <external files>/abc/content, with no trailing
	 * slash. getExternalFilesDir and getExternalCacheDir return null when external storage is
	 * unavailable, and here that surfaces as a NullPointerException.
	 */
	public static void buildInitialPaths(ApplicationState state, String token) {
		// Build the initial set of PATHS
		FILES_DIRECTORY = state.getExternalFilesDir(null).getAbsolutePath() + "/";
		CACHE_DIRECTORY = state.getExternalCacheDir().getAbsolutePath() + "/";

		WORK_DIRECTORY = FILES_DIRECTORY + token + "/";
		WORK_CACHE_DIRECTORY = CACHE_DIRECTORY + token + "/";
        // The parent of the external files directory, which is the app's external data folder, so
        // it is not specific to any token.
        BASE_FROM_WHICH_TO_WIPE = state.getExternalFilesDir(null).getParent();

		CONTENT_DIRECTORY = WORK_DIRECTORY + CONTENT_DIRECTORY_NAME;
		LANGUAGE_DIRECTORY = WORK_DIRECTORY + LANGUAGE_DIRECTORY_NAME;
		REGISTRATION_LANGUAGE_DIRECTORY = FILES_DIRECTORY + LANGUAGE_DIRECTORY_NAME;

		BRANDING_DIRECTORY = WORK_CACHE_DIRECTORY + BRANDING_DIRECTORY_NAME;
		RECORD_DIRECTORY = WORK_CACHE_DIRECTORY + RECORD_DIRECTORY_NAME;
		AUDIO_DIRECTORY = WORK_CACHE_DIRECTORY + AUDIO_DIRECTORY_NAME;
		THUMBNAIL_DIRECTORY = WORK_CACHE_DIRECTORY + THUMBNAIL_DIRECTORY_NAME;
		LIBRARY_DIRECTORY = WORK_CACHE_DIRECTORY + LIBRARY_DIRECTORY_NAME;
		TEMP_DIRECTORY = WORK_CACHE_DIRECTORY + TEMP_DIRECTORY_NAME;

	}

	/**
	 * A null token returns at once and leaves every path as it was.
	 */
	public static void reinitializePaths(String token, ApplicationState state) {
	    if (token == null) 
	        return;
		// Build the initial set of PATHS
	    try {
            // Any exception is rethrown to the caller; a failure partway leaves earlier paths
            // updated and later ones as they were.
            buildInitialPaths(state, token);
            // The internal-storage counterpart of the work directory: it is built from
            // getFilesDir, nested under onpoint/<token>/ with a trailing slash, and not set by
            // buildInitialPaths.
            SECURE_DIRECTORY = state.getFilesDir().getPath() + "/onpoint/" + token + "/";
		    WORK_DIRECTORY = FILES_DIRECTORY + token + "/";
		    WORK_CACHE_DIRECTORY = CACHE_DIRECTORY + token + "/";
	    } catch (Exception e) {
	        throw new RuntimeException("Unable to build paths for token", e);
	    }
	}

	/**
	 * Moves the token's internal, files and cache directories under destinationToken, using the
	 * current FILES_DIRECTORY and CACHE_DIRECTORY. No path is rebuilt here. A move that fails, or
	 * an exception, is rethrown to the caller.
	 */
	public static void moveServerDirectory(String token,
				String destinationToken, ApplicationState state) {
        try {
            // Move the secure, files and cache directories
            String oldSecureDir = state.getFilesDir().getPath() + "/onpoint/" + token + "/";
            // FILES_DIRECTORY and CACHE_DIRECTORY are shared roots. With token a and
            // destinationToken b, this moves <files>/a/ to <files>/b/, and the cache and internal
            // onpoint trees move the same way.
            String oldContentDir = FILES_DIRECTORY + token + "/";
            String oldTempDir = CACHE_DIRECTORY + token + "/";

            String destinationSecureDir = state.getFilesDir().getPath() + "/onpoint/" + destinationToken + "/";
            String destinationContentDir = FILES_DIRECTORY + destinationToken + "/";
            String destinationTempDir = CACHE_DIRECTORY + destinationToken + "/";


            // moveDirectory reports a failure by returning false; every move is still tried.
            boolean moved = moveIfPresent(oldSecureDir, destinationSecureDir)
                    & moveIfPresent(oldContentDir, destinationContentDir)
                    & moveIfPresent(oldTempDir, destinationTempDir);
            if (!moved)
                throw new IOException("A server directory was not moved");
        } catch (Exception e) {
            throw new RuntimeException("Unable to move server directories", e);
        }
	}

	// A directory that does not exist has nothing to move.
	private static boolean moveIfPresent(String from, String to) {
		// The || short-circuits, so a missing source returns true without calling moveDirectory.
		// Only a directory that exists can make the move fail.
		File source = new File(from);
		return !source.exists() || FileUtils.moveDirectory(source, new File(to));
	}
}
