/*
 * Tests of the status menu, system search suggestions, intents given to the tablet home, and
 * content search with and without a network. Every test signs in first, and several open screens
 * through cellcast links. The row helper finds a menu entry by its label. The two tablet tests use
 * a wide landscape configuration so that FragmentLayout is the home. The suggestion test builds
 * its query the way SearchManager would, from the attributes of the app's searchable XML.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The status menu and support link; content search (online and from the saved catalog); system search suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchStatusTest {
    /**
     * Returns the index of the first item equal to the label, or -1 when none matches. Callers
     * test ">= 0" for a present row and -1 for an absent one. An item that is not a String never
     * matches.
     */
    private static int row(ListView l, String label) {
        for (int i = 0; i < l.getCount(); i++) {
            if (label.equals(l.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    @Test
    public void statusMenuAndSupportLink() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // At first the status menu must list device_status but no support_url row, because no
        // support URL has been set yet.
        ListView menu = shown(open(start, "cellcast://menu/status"), StatusFragment.class).getListView();
        assertTrue(row(menu, rec.phrases.getPhrase("device_status")) >= 0);
        assertEquals("no support url, no row", -1, row(menu, rec.phrases.getPhrase("support_url")));

        // the customer's support address (the stand-in's customer has none)
        rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_support_url", "https://help.example/faq?x=1");
        // The menu is opened again so that its list is built after the new preference is stored.
        FragmentActivity a = open(start, "cellcast://menu/status");
        menu = shown(a, StatusFragment.class).getListView();
        int support = row(menu, rec.phrases.getPhrase("support_url"));
        assertTrue(support >= 0);
        // The click is made with a null view; the position and the id are both the support row's
        // index.
        menu.performItemClick(null, support, support);
        // Idling runs the click handler, so the browser intent is started before lastStarted is
        // read.
        ShadowLooper.idleMainLooper();
        Intent browser = lastStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL, including its query string, must reach the browser intent unchanged.
        assertEquals("https://help.example/faq?x=1", browser.getDataString());

        // a status link followed with no screen at hand (activity null) opens the activity form
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://menu/mystatus"), rec, null);
        // With no activity given, the link must still start MyStatusScreen as its own activity.
        assertEquals(MyStatusScreen.class.getName(), lastStarted().getComponent().getClassName());
    }

    /** The system search box asks the searchable's suggestion authority, as SearchManager builds the query. */
    @Test
    public void systemSearchSuggestions() throws Exception {
        signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The android namespace is needed to read the searchable element's android: attributes.
        String ns = "http://schemas.android.com/apk/res/android";
        XmlResourceParser xml = rec.getResources().getXml(R.xml.searchable);
        while (xml.next() != XmlResourceParser.START_TAG || !"searchable".equals(xml.getName())) ;
        String selection = xml.getAttributeValue(ns, "searchSuggestSelection");
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(xml.getAttributeValue(ns, "searchSuggestAuthority"))
                .appendEncodedPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        if (selection == null) uri.appendPath("welcome");
        uri.appendQueryParameter("limit", "50");
        // the stand-in's scope "All" searches the user's assignments; "Unassigned" (the default) the gateway's catalog
        for (String scope : new String[]{"All", "Unassigned"}) {
            // The scope preference is set before each query, so each pass searches a different
            // source.
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_search_scope", scope);
            Cursor c = rec.getContentResolver().query(uri.build(), null, selection, selection == null ? null : new String[]{"welcome"}, null);
            // moveToFirst is false on an empty cursor, so each scope must return at least one
            // suggestion.
            assertTrue(scope, c.moveToFirst());
            assertEquals("Welcome guide", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            // the picked suggestion comes back as <type>/<id>: the assignment's type, or the catalog item's
            assertEquals(scope.equals("All") ? "nugget" : "pdf", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            // Both scopes must give id 201 for the same item; only its type differs.
            assertEquals("201", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        }
    }

    /** On the tablet home: a search the system hands it opens one search screen, also once the user is back. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void systemSearchOpensOnce() {
        signIn("alice", "alice123");
        Intent search = new Intent(RuntimeEnvironment.getApplication(), FragmentLayout.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "welcome");
        // Setup handles the search intent during creation.
        ActivityController<FragmentLayout> home = Robolectric.buildActivity(FragmentLayout.class, search).setup();
        SearchFragment shown = shown(home.get(), SearchFragment.class);
        // The back stack count is recorded so a second SearchFragment pushed on resume would show
        // up.
        int entries = home.get().getSupportFragmentManager().getBackStackEntryCount();
        // Pausing and resuming stands for the user coming back. The same SearchFragment must still
        // be in details, and the back stack must not grow.
        home.pause().resume();
        assertEquals(shown, details(home.get()));
        assertEquals(entries, home.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * On the tablet home: a link handed to it whose path has no number opens nothing, but is dropped like a handled
     * one, and the home still hears download progress, also once the user is back.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void linkWithoutNumberLeavesHomeListening() {
        signIn("alice", "alice123");
        Intent link = new Intent(RuntimeEnvironment.getApplication(), FragmentLayout.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse("cellcast://menu/search"));
        ActivityController<FragmentLayout> home = Robolectric.buildActivity(FragmentLayout.class, link).setup();
        // After handling, the intent's action is cleared to "", so a later resume has nothing left
        // to handle.
        assertEquals("", home.get().getIntent().getAction());
        // Registration on the EventBus is what lets the home hear download progress; it must hold
        // after setup and again after pause and resume.
        assertTrue(EventBus.getDefault().isRegistered(home.get()));
        home.pause().resume();
        assertTrue(EventBus.getDefault().isRegistered(home.get()));
    }

    @Test
    public void searchOnlineThenOffline() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The first pass runs with airplane mode off (0), the second with it on (1), so the
        // catalog must be found online and then from what was saved.
        for (int offline = 0; offline < 2; offline++) {
            Settings.Global.putInt(rec.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, offline);
            FragmentActivity a = open(start, "cellcast://menu/search");
            SearchFragment s = shown(a, SearchFragment.class);
            ListView results = s.getListView();
            EditText box = s.getView().findViewById(R.id.searchText);
            // The array lets the lambda record the found row.
            int[] row = {-1};
            waitFor("the catalog (offline=" + offline + ")", () -> {
                // The text is set again on every poll, so each check runs a fresh search. The loop
                // keeps the last catalog row it finds.
                box.setText("welcome guide");
                for (int i = 0; i < results.getCount(); i++) {
                    if (((LibraryItem) results.getItemAtPosition(i)).isCatalogItem()) row[0] = i;
                }
                return row[0] >= 0;
            });
            // Clicking the catalog row must open CatalogItemFragment with that item's name in its
            // arguments.
            results.performItemClick(null, row[0], row[0]);
            ShadowLooper.idleMainLooper();
            assertEquals("Welcome guide", shown(a, CatalogItemFragment.class)
                    .getArguments().getString("com.garsavo.opmw.catalogitem.name"));
        }
    }
}
