package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.util.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** My networks, forums (web and native), blogs; the stand-in's gateway is 7.0.0. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {
    private static String loaded(Fragment f) {
        WebView web = f.getView().findViewById(R.id.webview);
        waitFor("the forum page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static int row(ListView l, String label) {
        for (int i = 0; i < l.getCount(); i++) {
            if (label.equals(l.getItemAtPosition(i))) return i;
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * The chooser; the forum list, which on this gateway (7.0.0, not older than 6.7.0) is the web form, from the
     * chooser and from its link; one web forum from a link; the blog list, and a post opens.
     */
    @Test
    public void networksWebForumsAndBlogs() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        String base = "https://" + PrefsUtils.getServer(rec) + "/opux/viewer/forum";
        FragmentActivity a = open(start, "cellcast://menu/networks");
        ListView chooser = shown(a, MyNetworksFragment.class).getListView();
        assertEquals(2, chooser.getCount());
        int forums = row(chooser, rec.phrases.getPhrase("forums"));
        chooser.performItemClick(null, forums, forums);
        ShadowLooper.idleMainLooper();
        assertEquals(base + "?token=" + PrefsUtils.getToken(rec), loaded(shown(a, ForumsWebView.class)));

        assertEquals(base + "?token=" + PrefsUtils.getToken(rec), loaded(shown(open(start, "cellcast://menu/forums"), ForumsWebView.class)));
        FragmentActivity one = open(start, "cellcast://menu/forums/1/General");
        assertEquals(base + "/1?token=" + PrefsUtils.getToken(rec), loaded(shown(one, ForumsWebView.class)));

        a.getSupportFragmentManager().popBackStackImmediate();
        chooser = shown(a, MyNetworksFragment.class).getListView();
        int blogs = row(chooser, rec.phrases.getPhrase("blogs"));
        chooser.performItemClick(null, blogs, blogs);
        ShadowLooper.idleMainLooper();
        BlogsFragment feeds = shown(a, BlogsFragment.class);
        waitFor("the feeds", () -> feeds.getListAdapter() != null && feeds.getListAdapter().getCount() == 1);
        feeds.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        BlogItemsFragment posts = shown(a, BlogItemsFragment.class);
        waitFor("the posts", () -> posts.getListAdapter() != null && posts.getListAdapter().getCount() >= 2);
        lastStarted();
        posts.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        Intent html = lastStarted();
        assertEquals(DisplayHTMLScreen.class.getName(), html.getComponent().getClassName());
        assertEquals("https://gateway.example/blog/1", html.getStringExtra("com.garsavo.opmw.link"));

        // back on the blog list, which reloads on resume: a tap before the reload ended is let go
        ListAdapter shownBefore = feeds.getListAdapter();
        a.getSupportFragmentManager().popBackStackImmediate();
        feeds.getListView().performItemClick(null, 0, 0);
        waitFor("the feeds reloaded", () -> feeds.getListAdapter() != shownBefore);

        // a blog the gateway no longer has: its list shows empty
        Bundle gone = new Bundle();
        gone.putInt("com.garsavo.opmw.id", 99);
        BlogItemsFragment none = BlogItemsFragment.newInstance(gone);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.details, none).commitNow();
        waitFor("the empty list", () -> none.getListAdapter() != null);
        assertEquals(0, none.getListAdapter().getCount());
    }

    /** The native forum screen (older gateways) reads a forum's posts and their comments. */
    @Test
    public void nativeForumItems() throws Exception {
        signIn("alice", "alice123");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FullScreenFragmentActivity.class);
        i.putExtra("fragment", "ForumItemsFragment");
        i.putExtra("com.garsavo.opmw.forum", "General");
        i.putExtra("com.garsavo.opmw.id", 1L);
        FragmentActivity a = Robolectric.buildActivity(FullScreenFragmentActivity.class, i).setup().get();
        ForumItemsFragment f = shown(a, ForumItemsFragment.class);
        // the forum's terms come first; the posts load once they are accepted
        DialogFragment terms = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog44");
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the posts", () -> f.getListAdapter() != null && f.getListAdapter().getCount() >= 3);

        // a post tapped while the forum reloads (its menu's refresh) is still there
        ListAdapter shownBefore = f.getListAdapter();
        shadowOf(a).clickMenuItem(R.id.refresh);
        f.getListView().performItemClick(f.getListView().getChildAt(0), 0, 0);
        waitFor("the posts reloaded", () -> f.getListAdapter() != shownBefore);

        // the forum's manager approves a pending post, then takes its attachment off, each from the post's long-press menu
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        pick(a, f, "Our depot notes, attached.", rec.phrases.getPhrase("manage_approval"));
        assertEquals("Y", post(rec, 3).getString("approved"));
        pick(a, f, "Our depot notes, attached.", rec.phrases.getPhrase("remove_attachment"));
        assertEquals(0, post(rec, 3).getInt("fileid"));
    }

    /** Long-presses the post, picks the menu entry and confirms; returns once the forum reloaded its posts. */
    private static void pick(FragmentActivity a, ForumItemsFragment f, String post, String entry) {
        ShadowLooper.idleMainLooper();
        ListView posts = f.getListView();
        ListAdapter before = f.getListAdapter();
        int i = row(posts, post);
        posts.getChildAt(i - posts.getFirstVisiblePosition()).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int k = 0; k < menu.getCount(); k++) {
            if (entry.equals(String.valueOf(menu.getItemAtPosition(k)))) menu.performItemClick(null, k, k);
        }
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog34");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the posts reloaded", () -> f.getListAdapter() != before && f.getListAdapter().getCount() >= 3);
    }

    /** The post as the gateway lists forum 1's posts. */
    private static JSONObject post(ApplicationState rec, int id) throws Exception {
        JSONArray items = get(Request.getForumItemsURL(rec, 1, 0)).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("msgid") == id) return items.getJSONObject(i);
        throw new AssertionError("no post " + id);
    }
}
