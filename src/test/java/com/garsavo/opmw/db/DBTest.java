package com.garsavo.opmw.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsavo.opmw.ApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
