/*
 * Supplies suggestions to the Android search box as a read-only content provider. query first
 * creates the shared ApplicationState and its database if they are missing, rejects any selection,
 * arguments or sort order, then matches the URI. Suggestion queries go to getSuggestions, which
 * fills a MatrixCursor with rows built by columnValuesOfWord and getThumb; shortcut refreshes
 * return null. A per-customer preference decides what is searched: a library list filtered word by
 * word here, or the user's assignments filtered by the database. Insert, delete and update throw.
 */
package com.garsavo.opmw.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.AssignmentWithType;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.ui.SearchFragment;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Provides a custom search suggestion
 */
public class SearchProvider extends ContentProvider {
	
    /** Authority for this content provider. */
	public static String AUTHORITY = "com.garsavo.cellcast.metropcs.search";
    /** Constant for implementing a UriMatcher */
    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;
    /** Debugging. */
    private static final String LOG_TAG = "SearchProvider";
    private static final boolean DBG = false;
    /**
     * Column order of every suggestion row. columnValuesOfWord returns its values in exactly this
     * order, so adding, removing or moving a column here needs the same change there. These
     * columns tell the framework which text and icon to show and which intent action, data and
     * extra to launch when a row is picked.
     */
    private static final String[] COLUMNS = { "_id",  // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };
    /**
     * Both the bare path and the path with one trailing segment map to the same code, so a query
     * or shortcut id may be appended or left off.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * Holds the preferences and database. It is created lazily in onCreate or query and reused by
     * every later query on this provider instance.
     */
    private ApplicationState rec = null;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // to get suggestions...
        matcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
        // The "*" segment carries the typed text, as in search_suggest_query/fire, which query
        // reads back with getLastPathSegment.
        matcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
        // to get shortcuts...

        matcher.addURI(AUTHORITY, "search_suggest_shortcut", SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, "search_suggest_shortcut/*", SHORTCUT_REFRESH);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        getContext().getResources();

        if (rec == null) {
            rec = new ApplicationState();
            rec.onCreateSimpleInit(getContext().getApplicationContext());
        }
        return true;
    }

    /**
     * Handles search suggestion and shortcut refresh queries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The lock covers the lazy creation of rec and rec.db, so two concurrent queries don't
        // each build one. getSuggestions later reads them without the lock.
        synchronized (this) {
            if (rec == null) {
                rec = new ApplicationState();
                rec.onCreateSimpleInit(getContext().getApplicationContext());
            }
            final String url = rec.appPrefs.getString("server", "");
            if (rec.db == null) {
                // The database name comes from the "server" preference after Converter removes the
                // protocol and every "/" is stripped.
                rec.db = new DB(getContext().getApplicationContext(), Converter.INSTANCE.removeProtocol(url).replaceAll("/", ""), rec);
            }
        }

        // Use the UriMatcher to see what kind of query we have and format the db query accordingly
        if (!TextUtils.isEmpty(selection)) {
            // Filtering and sorting are not supported, so any non-empty selection, argument array
            // or sort order is rejected rather than ignored.
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            String query = null;
            // search_suggest_query/fire has two path segments, so a size above 1 means text was
            // given. Otherwise query stays null, which the library search treats as matching
            // everything.
            if (uri.getPathSegments().size() > 1) {
                query = uri.getLastPathSegment().toLowerCase();
            }
            return getSuggestions(query, projection);
        case SHORTCUT_REFRESH:
            String shortcutId = null;
            if (uri.getPathSegments().size() > 1) {
                shortcutId = uri.getLastPathSegment();
            }
            return refreshShortcut(shortcutId, projection);
        default:
            // if nothing matched, throw an exception
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Shortcut refresh is not supported; always returns null.
     */
    private Cursor refreshShortcut(String shortcutId, String[] projection) {
        return null;
    }

    /**
     * Maps one assignment to a row in COLUMNS order. The row id is the assignment id plus 2 for
     * "nugget" and plus 1 otherwise, so id 40 gives "42" for a nugget and "41" for any other type.
     * The type becomes the intent data, the plain id the intent data id, and the hash the extra
     * data, with action ACTION_VIEW. getAssignmentType must be non-null, and a "nugget" must be an
     * AssignmentWithType, because it is cast to read its subtype for the icon.
     */
    private Object[] columnValuesOfWord(Assignment assignment) {
        StringBuilder textId = new StringBuilder();
        int extra = 1;
        if (assignment.getAssignmentType().equals("nugget")) {
            extra = 2;

        }
        String id = textId.append((assignment.getId() + extra) + "").toString();
        String name = assignment.getName();
        String description = assignment.getDescription();
        String hash = assignment.getHash();
        String icon = getThumb(assignment.getAssignmentType(), (assignment.getAssignmentType().equals("nugget") ? ((AssignmentWithType)assignment).getType() : null),
                assignment.getId());
        return new String[] { id, name, description, assignment.getAssignmentType(), assignment.getId() + "", icon, "_-1",
                Intent.ACTION_VIEW, hash };
    }

    /**
     * Looks up library items or user assignments matching the query and returns them as suggestion rows.
     */
    private Cursor getSuggestions(String query, String[] projection) {
        if (query != null) {
            query = query.toLowerCase();
        }
        // The cursor starts empty, so no match or an early exception still yields a cursor rather
        // than null.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        try {
            // Reads the scope preference for the current cust_id, defaulting to "Unassigned". That
            // value selects the library search; any other value searches the user's own
            // assignments.
            if ("Unassigned".equals(rec.db.getStringCustomerPreference(rec.appPrefs.getInt("cust_id", 0), "cust_pref_search_scope", "Unassigned"))) {
                ArrayList<LibraryItem> library = null;
                library = SearchFragment.startLibraryUpdateDownloadThread(rec, null, null, null, null, true);
                if (library != null && library.size() > 0) {
                    for (LibraryItem item : library) {

                        // A null query becomes one empty word, and contains("") is true for every
                        // string, so every library item matches. Two spaces in a row also produce
                        // an empty word that matches anything.
                        String[] queryWords = {""};
                        if (query != null) {
                            queryWords = query.split(" ");
                        }
                        // Each word counts at most once per item, and the item qualifies only when
                        // every word is found. For "fire safety" against name "Fire drill" and
                        // description "Safety rules", "fire" hits the name (position 0) and
                        // "safety" hits the description (position 2). The count of 2 equals the
                        // word count, so a row is added. Only the first matching field is
                        // credited, in the order name, tags, description.
                        int containsCounter = 0;
                        for (String word : queryWords) {
                            if (item.getName().toLowerCase().contains(word) || item.getMetaTags().toLowerCase().contains(word)
                                    || item.getDescription().toLowerCase().contains(word)) {
                                containsCounter++;
                                if (item.getName().toLowerCase().contains(word)) {//the user searched for the name
                                    item.addOneToNumberOfMatchesFoundInSearchPosition(0);
                                } else
                                    if (item.getMetaTags().toLowerCase().contains(word)) {//the user searched for the tags
                                        item.addOneToNumberOfMatchesFoundInSearchPosition(1);
                                    } else
                                        if (item.getDescription().toLowerCase().contains(word)) {//the user searched for the description
                                            item.addOneToNumberOfMatchesFoundInSearchPosition(2);
                                        }
                                if (containsCounter == queryWords.length) {
                                    break;
                                }
                            }
                        }
                        if (containsCounter == queryWords.length) {
                            // Wraps the library item as an Assignment of type "catalogitem" with
                            // status NOT_ATTEMPTED so that columnValuesOfWord can format it.
                            // getThumb has no case for "catalogitem", so these rows get an empty
                            // icon string and a row id of item id plus 1.
                            Assignment assignment = new Assignment(rec.appPrefs.getInt("user_id", 0), item.getId(), item.getName(), item.getDescription(), item.getDuration(),
                                    AssignmentStatus.NOT_ATTEMPTED, true, item.getType(), false, "catalogitem", 0, "", 0, 0, "", item.getMetaTags(), "", false, 0.0, 0.0, 0, 0, "", false, "", "", "",
                                    false, "", "", 0, false, "", null, null, "", "", "", "", false, 0, "", "", "", false, "", "", "", 0, "na", new JsonObject());
                            cursor.addRow(columnValuesOfWord(assignment));
                        }
                    }
                }
            } else {
                // Here the query text is handed to the database for filtering, and rows keep the
                // order it returns.
                for (Assignment assignment : rec.db.getUserAssignments(rec.appPrefs.getInt("user_id", 0), query, false, false, false)) {
                    cursor.addRow(columnValuesOfWord(assignment));
                }
            }
        } catch (Exception ex) {
        }
        // Any exception in either search ends it, and the rows added before it stay in the
        // returned cursor.
        return cursor;
    }

    /**
     * Returns a file URI when a usable cached thumbnail exists, otherwise a drawable resource id
     * written as decimal text.
     */
    private String getThumb(String assignmentType, String type, int id) {
        boolean exists = true;
        boolean isNugget = "nugget".equals(assignmentType);
        boolean isCourse = ("course".equals(assignmentType) || "scorm".equals(assignmentType));
        boolean isTest = "testset".equals(assignmentType);
        boolean isSurvey = "activity".equals(assignmentType);
        FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
        // Cached thumbnails are named by a type prefix plus the id: "n" for nugget, "c" for course
        // or scorm, "a" for testset, so nugget 40 is n40. Other types keep the directory itself,
        // which fails the isDirectory check below.
        File file = new File(Path.THUMBNAIL_DIRECTORY);
        if (isNugget) {
            file = new File(Path.THUMBNAIL_DIRECTORY, "n" + id);
        } else
            if (isCourse) {
                file = new File(Path.THUMBNAIL_DIRECTORY, "c" + id);
            } else
                if (isTest) {
                    file = new File(Path.THUMBNAIL_DIRECTORY, "a" + id);
                }

        String path = "";
        // A file of 48 bytes or less counts as absent and falls back to a bundled drawable.
        if (!file.exists() || file.isDirectory() || file.length() <= 48) {
            exists = false;
        } else {
            try {
                path = Uri.fromFile(file).toString();
            } catch (Exception e) {
                exists = false;
            }
        }
        // The fallback appends the drawable's integer id to the empty path. "activity" has no
        // cached-file prefix, so it always gets activity_thumb, and types matching no case return
        // "".
        if (!exists) {
            if (isNugget) {
                if (type.equals("video")) {
                    path += R.drawable.video_thumb;
                } else
                    if (type.equals("audio")) {
                        path += R.drawable.audio_thumb;
                    } else
                        if (type.equals("powerpoint")) {
                            path += R.drawable.ppt_thumb;
                        } else
                            if (type.equals("cellcast")) {
                                path += R.drawable.cellcast_thumb;
                            } else
                                if (type.equals("html")) {
                                    path += R.drawable.texthtml_thumb;
                                } else
                                    if (type.equals("pdf")) {
                                        path += R.drawable.pdf_thumb;
                                    } else
                                        if (type.equals("epub")) {
                                            path += R.drawable.epub_thumb;
                                        } else {
                                            path += R.drawable.notype;
                                        }
            } else
                if (isCourse) {
                    path += R.drawable.courses_thumb;
                } else
                    if (isTest) {
                        path += R.drawable.test_thumb;
                    } else
                        if (isSurvey) {
                            path += R.drawable.activity_thumb;
                        }
        }
        return path;
    }

    @Override
    public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so all write operations throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
