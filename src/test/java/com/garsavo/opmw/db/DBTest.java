package com.garsavo.opmw.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.UpdateType;
import com.garsavo.opmw.containers.UserUpdate;
import com.garsavo.opmw.connection.LocalFileContentProvider;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.UploadFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    /** A database of an older version comes out of onUpgrade with the tables and columns of a new one. */
    @Test
    public void olderDatabasesUpgradeToTheCurrentSchema() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB.DatabaseHelper helper = new DB.DatabaseHelper(rec, "schema-test", rec);
        Map<String, TreeSet<String>> current = schema(helper.getWritableDatabase());
        for (int oldVersion : new int[]{28, 33, 80, 110, 129}) {
            SQLiteDatabase old = SQLiteDatabase.create(null);
            helper.onCreate(old);
            helper.onUpgrade(old, oldVersion, 130);
            assertEquals("upgrade from " + oldVersion, current, schema(old));
        }
    }

    /** A version 95 database whose skill_profile predates steps 96 and 97 takes skill profiles after the app opens it. */
    @Test
    public void skillProfileSavesAfterUpgradeFrom95() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        oldDatabase(rec, "upgrade-95", 95,
                "DROP TABLE skill_profile",
                "CREATE TABLE skill_profile (skill_profile_id INTEGER PRIMARY KEY, skill_profile_name VARCHAR(100) NOT NULL, skill_profile_description TEXT NOT NULL, skill_profile_in_order INTEGER NOT NULL, skill_profile_show_prompts INTEGER NOT NULL, skill_profile_image TEXT, skill_profile_image_size INTEGER NOT NULL, skill_profile_game_score_type TEXT NOT NULL, skill_profile_game_score INTEGER NOT NULL, skill_profile_metatags TEXT)");
        DB db = new DB(rec, "upgrade-95", rec);
        assertTrue(db.saveSkillProfile(7, "Safety", "skillprofile", "Basics", false, false, 2, null, 0, "", 0, "", "", "", false));
    }

    /** An assignment stored before ext_survey existed still reads back, with an empty survey, after the upgrade to 130 adds the column. */
    @Test
    public void assignmentReadsAfterUpgradeFrom129() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB db = new DB(rec, "upgrade-129", rec);
        db.saveAssignment(4, "nugget", "Intro", "", 0, 0, "", 0, "", "", 0, "", "", false, 0, 0, 0, "", false, "", "", "", "", 0, false, "", false, 0, "", 0, new JSONObject());
        db.saveUserAssignment(1, 4, "nugget", 0, true, false, 0, 0, false, "", "", "", "", "", "", false, 0, "", "", "", "", "");
        db.close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(rec.getDatabasePath("opmw-upgrade-129").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("ALTER TABLE assignment DROP COLUMN ext_survey");
        old.setVersion(129);
        old.close();
        db = new DB(rec, "upgrade-129", rec);
        rec.db = db;
        assertEquals("{}", db.getUserAssignment(1, 4, "nugget").getExtSurvey().toString());
    }

    /** A version 77 database with a user_test row keeps that row through the user_test rebuild when the app opens it. */
    @Test
    public void userTestKeptAfterUpgradeFrom77() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        oldDatabase(rec, "upgrade-77", 77,
                "DROP TABLE user_test",
                "CREATE TABLE user_test (user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempts INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_restarts INTEGER NOT NULL default 0, user_test_restart_number INTEGER NOT NULL default 0, content_type TEXT NOT NULL default '', content_id INTEGER NOT NULL default 0)",
                "INSERT INTO test (test_id, test_name, test_desc, test_retakes, test_restarts, require_answers, test_results_display, test_type, question_presentation) VALUES (3, 'Quiz', '', 0, 0, 0, 0, '', '')",
                "INSERT INTO user_test (user_id, test_id, user_test_status, user_test_attempts, user_test_last_score, content_type, content_id) VALUES (1, 3, 2, 2, 80, 'course', 9)");
        DB db = new DB(rec, "upgrade-77", rec);
        assertEquals(2, db.getUserTest(1, 3, "course", 9).getNumOfAttempts());
    }

    /** Moving users to a customer id under which one of them already exists succeeds and leaves no row under the old id. */
    @Test
    public void moveUsersToNewCustIdWhenUserAlreadyUnderNewId() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB db = new DB(rec, "move-users", rec);
        db.saveUser(5, 50, 1, "ann", "Ann", "", null, "", null, null, null, 0, 0, 0);
        db.saveUser(5, 50, 2, "ann", "Ann", "", null, "", null, null, null, 0, 0, 0);
        assertTrue(db.moveUsersToNewCustId(1, 2));
        assertEquals(-1, db.getUserId(1, "ann"));
        assertEquals(5, db.getUserId(2, "ann"));
    }

    /** A status change keeps a text bookmark, such as an e-book's "page#anchor#title", as it was stored. */
    @Test
    public void saveUserAssignmentKeepsTextBookmarkOnStatusChange() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB db = new DB(rec, "assignment-bookmark", rec);
        db.saveUserAssignment(5, 9, "epub", 1, false, false, -1, 0, false, "", "", "", "", "", "", false, 0, "", "", "", "", "");
        assertTrue(db.updateUserAssignmentBookmark(5, 9, "epub", "3#sec2#Intro"));
        db.saveUserAssignment(5, 9, "epub", 2, false, false, -1, 0, false, "", "", "", "", "", "", false, 0, "", "", "", "", "");
        assertEquals("3#sec2#Intro", db.getUserAssignmentBookmarkString(5, 9, "epub"));
    }

    /** A SCORM pending update saved again for one user changes only that user's row, not another user's row for the same content. */
    @Test
    public void scormPendingUpdateChangesOnlyThatUsersRow() {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB db = new DB(rec, "pending-scorm", rec);
        db.saveUserPendingUpdate(5, UpdateType.SCORM, "ann-1", "scorm", 9);
        db.saveUserPendingUpdate(6, UpdateType.SCORM, "bob-1", "scorm", 9);
        db.saveUserPendingUpdate(5, UpdateType.SCORM, "ann-2", "scorm", 9);
        List<UserUpdate> ann = db.getUserUpdates(5, UpdateType.SCORM, false, true);
        List<UserUpdate> bob = db.getUserUpdates(6, UpdateType.SCORM, false, true);
        assertEquals(1, ann.size());
        assertEquals("ann-2", ann.get(0).getUpdateText());
        assertEquals(1, bob.size());
        assertEquals("bob-1", bob.get(0).getUpdateText());
    }

    /** A pending upload kept as a content URI is listed with a stream of its bytes and its size, and the upload saved after it is listed too;
     *  one whose URI can no longer be opened is passed over without ending the list. */
    @Test
    public void contentUriPendingUploadIsListedWithTheOnesAfterIt() throws Exception {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        DB db = new DB(rec, "pending-uploads", rec);
        Robolectric.setupContentProvider(LocalFileContentProvider.class);
        File picked = new File(Path.WORK_DIRECTORY, "picked.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        File later = new File(Path.WORK_DIRECTORY, "later.jpg");
        Files.write(later.toPath(), new byte[]{4, 5});
        String uri = Path.CONTENT_PROVIDER_PREFIX + picked.getPath();
        db.saveUserPendingUpload(5, "gone.jpg", "Gone", "", "0", "", 0, Path.CONTENT_PROVIDER_PREFIX + new File(Path.WORK_DIRECTORY, "gone.jpg").getPath(), 0, 0, "");
        db.saveUserPendingUpload(5, "picked.jpg", "Picked", "", "0", "", 0, uri, 1, 0, "");
        db.saveUserPendingUpload(5, "later.jpg", "Later", "", "0", "", 0, later.getAbsolutePath(), 2, 0, "");
        ArrayList<UploadFile> uploads = db.getUserPendingUploads(5, rec);
        assertEquals(2, uploads.size());
        assertEquals("Picked", uploads.get(0).getTitle());
        assertEquals(3, uploads.get(0).getSize());
        assertEquals(uri, uploads.get(0).getTag());
        try (InputStream in = uploads.get(0).getFileInputStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertEquals(later, uploads.get(1).getFile());
        picked.delete();
        later.delete();
    }

    /** The database file that DB opens under the given name, made by the current schema, then the given statements, at the given version. */
    private static void oldDatabase(ApplicationState rec, String name, int version, String... statements) {
        File file = rec.getDatabasePath("opmw-" + name);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        new DB.DatabaseHelper(rec, name, rec).onCreate(old);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        old.setVersion(version);
        old.close();
    }

    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (t.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) columns.add(c.getString(1));
                }
                tables.put(t.getString(0), columns);
            }
        }
        return tables;
    }
}
