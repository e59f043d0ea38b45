/*
 * Drives the games screens under Robolectric. Each test signs in with signIn, opens a screen by
 * its cellcast link with open and finds the fragment with shown or page. Where it can, it compares
 * what a list shows with JSON fetched directly through get from the same request URL. The helpers
 * chain: leaderboardOf calls myGames first, so the games list has been reloaded before the
 * leaderboard link is followed, and then waits until the pager sits on tab 1 with leaders loaded.
 * Asynchronous loads are polled with waitFor, and ShadowLooper.idleMainLooper runs the fragment
 * transactions queued by clicks.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserUpdate;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.google.android.material.tabs.TabLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** The games hub and the screens it leads to, against the stand-in's game 1 ("Winter challenge"). */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    /**
     * Clicks a row by position with no view, then idles the main looper so the click's fragment
     * transaction has run by the time the caller calls shown.
     */
    private static void tap(ListView l, int row) {
        l.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** The hub rows (a row's screen gives way to the next one's, Back comes back to the hub), and how to play. */
    @Test
    public void hubAndHowToPlay() {
        StartActivity start = signIn("alice", "alice123");
        FragmentActivity a = open(start, "cellcast://menu/games");
        GamesNavigationFragment hub = shown(a, GamesNavigationFragment.class);
        // Rows by position: 0 is my games (as myGames uses it), 2 the activity stream and 3 how to
        // play.
        assertEquals(4, hub.getListView().getCount());

        tap(hub.getListView(), 2);
        GameStreamFragment stream = shown(a, GameStreamFragment.class);
        tap(hub.getListView(), 3);
        GameHowToPlayFragment howTo = shown(a, GameHowToPlayFragment.class);
        assertTrue(((ExpandableListView) howTo.getView().findViewById(R.id.list)).getExpandableListAdapter().getGroupCount() > 0);
        assertFalse("the stream gave way", stream.isAdded());
        // After two row taps, Back lands on the hub itself, the very instance shown first, so
        // assertSame is used rather than a type check.
        a.onBackPressed();
        assertSame(hub, details(a));
    }

    /** My games (hub row 1, Reload brings the list from the gateway): the game is active, with its end date; Reload offline says so. */
    @Test
    public void myGames() {
        StartActivity start = signIn("alice", "alice123");
        FragmentActivity a = open(start, "cellcast://menu/games");
        ExpandableListView elv = myGames(a);
        // Each child of the list is a Map; the expiry is kept as its formatted date string, not as
        // a number.
        Map<?, ?> game = (Map<?, ?>) elv.getExpandableListAdapter().getChild(0, 0);
        assertEquals("Winter challenge", game.get("name"));
        assertEquals("Feb 28, 2099", game.get("expires"));
        // Group 1 holds finished games; group 0 the active ones.
        assertEquals("nothing finished", 0, elv.getExpandableListAdapter().getChildrenCount(1));
        // Airplane mode stays on for the rest of this test; the second Reload must then end in the
        // offline_mode phrase shown as a toast.
        TestSupport.airplaneMode(true);
        shadowOf(a).clickMenuItem(R.id.refresh);
        String offline = ((ApplicationState) RuntimeEnvironment.getApplication()).phrases.getPhrase("offline_mode");
        waitFor("the offline message", () -> ShadowToast.showedToast(offline));
    }

    /** One game from my games: its header and its three tabs. */
    @Test
    public void oneGame() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FragmentActivity a = open(start, "cellcast://menu/games");
        ExpandableListView elv = myGames(a);
        // The child view is built only to pass performItemClick a view for child (0, 0).
        View row = elv.getExpandableListAdapter().getChildView(0, 0, false, null, elv);
        elv.performItemClick(row, 1, 0); // the first row under the "active" heading
        ShadowLooper.idleMainLooper();
        GameDetailFragment game = shown(a, GameDetailFragment.class);
        TextView name = game.getView().findViewById(R.id.name);
        // The header is filled after the game loads, so the name is polled rather than read at
        // once.
        waitFor("the game's header", () -> "Winter challenge".equals(name.getText().toString()));
        TabLayout tabs = game.getView().findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        // Tab 2 is the badges tab, and its label comes from the phrase table.
        assertEquals(rec.phrases.getPhrase("game_badges"), tabs.getTabAt(2).getText().toString());
    }

    /** The game, turned with the screen (its screen made anew), shows again. */
    @Test
    public void oneGameTurned() {
        StartActivity start = signIn("alice", "alice123");
        myGames(open(start, "cellcast://menu/games"));
        // Following the link starts an activity. Robolectric only records a started activity, so
        // the test builds it by hand from lastStarted.
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://game/leaderboard/1"), (ApplicationState) RuntimeEnvironment.getApplication(), start);
        ShadowLooper.idleMainLooper();
        ActivityController<FullScreenFragmentActivity> screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, lastStarted()).setup();
        shown(screen.get(), GameDetailFragment.class);
        // recreate destroys and rebuilds the activity as a screen turn does, so the second shown
        // finds the new activity's fragment, whose header must fill again.
        screen.recreate();
        TextView name = shown(screen.get(), GameDetailFragment.class).getView().findViewById(R.id.name);
        waitFor("the game's header", () -> "Winter challenge".equals(name.getText().toString()));
    }

    /** The leaderboard link opens the game on its leaderboard tab, leaders by points (the user once); the group tab's totals. */
    @Test
    public void leaderboard() throws Exception {
        GameLeaderboardFragment board = leaderboardOf("alice", "alice123", 1);
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        ListView leaders = ((PullToRefreshListView) board.getView().findViewById(R.id.list)).getRefreshableView();
        // Position 0 is the list header, so the top leader is at position 1.
        assertEquals("Bob Brown", ((User) leaders.getItemAtPosition(1)).getName()); // below the header, 300 points
        JSONArray all = get(Request.getGameLeaderboardURL(rec, 1)).getJSONObject("game").getJSONArray("leaders");
        // The server's leaders plus one header row: for example 4 leaders must give 5 rows, so a
        // user listed twice makes the count too high.
        assertEquals("the header and each leader once", all.length() + 1, leaders.getCount());
        int me = 1;
        while (!"Alice Adams".equals(((User) leaders.getItemAtPosition(me)).getName())) me++;
        // Tapping the user's own row leaves the picture picker as the pending fragment instead of
        // opening another screen.
        leaders.performItemClick(null, me, leaders.getItemIdAtPosition(me)); // the user's own row: change the avatar
        assertTrue(rec.getPendingFragment() instanceof MyPicturesFragment);

        // The group button refills the same list with group totals.
        board.getView().findViewById(R.id.groupbtn).performClick();
        JSONArray groups = get(Request.getGameGroupScoresURL(rec, 1)).getJSONArray("group_scores");
        int n = groups.length();
        // The groups end the list, so the wait holds until the last row is a Group and there are
        // at least as many rows as groups.
        waitFor("the groups", () -> leaders.getCount() >= n && leaders.getItemAtPosition(leaders.getCount() - 1) instanceof Group);
        for (int i = 0; i < n; i++) {
            // Compares the last n rows in the server's order: with 5 rows and 2 groups, positions
            // 3 and 4.
            Group shown = (Group) leaders.getItemAtPosition(leaders.getCount() - n + i);
            assertEquals(groups.getJSONObject(i).getString("group_name"), shown.getName());
            assertEquals(groups.getJSONObject(i).getInt("total_points"), shown.getTotalPoints());
        }
    }

    /** A sync that ends on the game's screen reaches the tab shown: the leaderboard loads again. */
    @Test
    public void syncEndReloadsTheShownTab() {
        GameLeaderboardFragment board = leaderboardOf("alice", "alice123", 1);
        PullToRefreshListView list = board.getView().findViewById(R.id.list);
        // Without waiting for the first load to finish, isRefreshing being true below would prove
        // nothing.
        waitFor("the first load", () -> !list.isRefreshing());
        ((FullScreenFragmentActivity) board.requireActivity()).onStateUpdate(ApplicationEventListener.STATE_UPDATE_COMPLETED, null);
        // No looper run comes between the call and this check, so the reload must start within
        // onStateUpdate itself.
        assertTrue("the leaderboard loads again", list.isRefreshing());
    }

    /** On the challenge tab, Search finds a player of this game (bob's second) by name: one queued change per peer, sent with Update. */
    @Test
    public void challengeAPeer() throws Exception {
        GameLeaderboardFragment board = leaderboardOf("bob", "bob456", 2);
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The user id reads this user's queued updates from the local database.
        int uid = PrefsUtils.getUserId(rec);
        // The peer's starting state is read from the server, and every expectation below is
        // flipped by it, so the test holds whichever way the peer starts.
        boolean wasChallenged = challenged(rec, 2, 104);
        FragmentActivity a = board.requireActivity();
        board.getView().findViewById(R.id.challengebtn).performClick();
        waitFor("the search menu", () -> {
            // The options menu can still be null here, and the item is visible only once the
            // challenge tab is in use, so both are polled.
            MenuItem search = shadowOf(a).getOptionsMenu() == null ? null : shadowOf(a).getOptionsMenu().findItem(R.id.select_peers);
            return search != null && search.isVisible();
        });
        shadowOf(a).clickMenuItem(R.id.select_peers);
        ShadowLooper.idleMainLooper();
        // The dialog is found by its tag in the board's parent fragment manager, not the
        // activity's.
        GamePeerDialogFragment peers = (GamePeerDialogFragment) board.getParentFragmentManager().findFragmentByTag("dialog42");
        ((EditText) peers.getView().findViewById(R.id.search_name)).setText("d");
        peers.getView().findViewById(R.id.search_btn).performClick();
        ShadowLooper.idleMainLooper();
        // A single character is refused with this toast and no search.
        assertEquals("Please enter at least two characters to search.", ShadowToast.getTextOfLatestToast());
        ((EditText) peers.getView().findViewById(R.id.search_name)).setText("da");
        peers.getView().findViewById(R.id.search_btn).performClick();
        GridView found = peers.getView().findViewById(R.id.gridview);
        // The two-character search must match exactly one player.
        waitFor("peers", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        View dave = found.getAdapter().getView(0, null, found);
        // The checkbox starts in the server's state.
        assertEquals(wasChallenged, ((CheckBox) dave.findViewById(R.id.checkbox)).isChecked());
        // Each click toggles the peer. When not yet challenged, the clicks give add, remove, add;
        // otherwise remove, add, remove. The queue must always hold one entry for the peer, each
        // click replacing the last instead of adding to it.
        for (int click = 0; click < 3; click++) {
            found.performItemClick(dave, 0, 0);
            ArrayList<UserUpdate> queued = rec.db.getUserUpdates(uid, 6, false, true);
            assertEquals("one queued change per peer", 1, queued.size());
            JSONObject u = new JSONObject(queued.get(0).getUpdateText());
            assertEquals(104, u.getInt("peer_id"));
            assertEquals((click % 2 == 0) != wasChallenged ? "add" : "remove", u.getString("action"));
        }
        // OK sends the queue, and the wait holds until syncing has stopped and the queue is empty.
        peers.getView().findViewById(R.id.ok_button).performClick();
        waitFor("the update sent", () -> !SyncUtils.isSyncing() && rec.db.getUserUpdates(uid, 6, false, true).isEmpty());
        // Three toggles leave the opposite of the starting state, which the server must now
        // report.
        assertNotEquals(wasChallenged, challenged(rec, 2, 104));
    }

    /** The game's badges tab shows the badges the gateway gives for the game. */
    @Test
    public void badges() throws Exception {
        GameLeaderboardFragment board = leaderboardOf("alice", "alice123", 1);
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FragmentActivity a = board.requireActivity();
        ((ViewPager2) board.getParentFragment().getView().findViewById(R.id.pager)).setCurrentItem(2, false);
        GameBadgeFragment badges = page(a, GameBadgeFragment.class);
        GridView grid = badges.getView().findViewById(R.id.gridview);
        waitFor("badges", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        JSONArray earned = get(Request.getGameBadgesURL(rec, 1)).getJSONArray("badges");
        // One grid cell for each badge the server lists for game 1.
        assertEquals(earned.length(), grid.getAdapter().getCount());
    }

    /** My profile (name from game/profile), and a web game with the user's key. */
    @Test
    public void profileAndWebGame() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FragmentActivity a = open(start, "cellcast://menu/myprofile");
        GameProfileFragment profile = shown(a, GameProfileFragment.class);
        TextView user = profile.getView().findViewById(R.id.user_name);
        waitFor("the profile", () -> user.getText().length() > 0);
        // The avatar click starts the full-screen activity with the picture picker pending, its
        // argument marking that it came from the avatar.
        profile.getView().findViewById(R.id.user_avatar).performClick(); // change the avatar: the picture picker opens
        ShadowLooper.idleMainLooper();
        assertEquals(FullScreenFragmentActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(rec.getPendingFragment() instanceof MyPicturesFragment);
        assertEquals("forumAvatar", rec.getPendingFragment().getArguments().getString("com.garsavo.opmw.from"));

        FragmentActivity s = open(start, "cellcast://menu/games");
        String url = "https://games.example/quiz.html";
        // Uri.encode keeps the whole web address inside one segment of the link.
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://game/demo/" + Uri.encode(url)), rec, s);
        ShadowLooper.idleMainLooper();
        // The web game fragment is found by its tag "game" in the activity's own manager.
        GameFragment game = (GameFragment) s.getSupportFragmentManager().findFragmentByTag("game");
        WebView web = game.getView().findViewById(R.id.coursebrowser);
        waitFor("the game page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The user's key is appended as a uk query parameter; the expected string uses "?" because
        // the given address has no query of its own.
        assertEquals(url + "?uk=" + rec.getUK(), shadowOf(web).getLastLoadedUrl());
    }

    /** A link in a web game to a remote document of a known type is left to the game's page. */
    @Test
    public void webGameRemoteDocument() {
        StartActivity start = signIn("alice", "alice123");
        FragmentActivity s = open(start, "cellcast://menu/games");
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://game/demo/" + Uri.encode("https://games.example/quiz.html")),
                (ApplicationState) RuntimeEnvironment.getApplication(), s);
        ShadowLooper.idleMainLooper();
        WebView web = s.getSupportFragmentManager().findFragmentByTag("game").getView().findViewById(R.id.coursebrowser);
        // Returning false leaves the load to the WebView itself rather than handing it to the app.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://games.example/rules.pdf"));
    }

    /** The activity stream of the user's games (bob's two, not dave's third), newest first, each with its game, kept for the next visit. */
    @Test
    public void activityStream() {
        StartActivity start = signIn("bob", "bob456");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        GameStreamFragment stream = shown(open(start, "cellcast://menu/activitystream"), GameStreamFragment.class);
        ListView entries = ((PullToRefreshListView) stream.getView().findViewById(R.id.list)).getRefreshableView();
        // Polls until the stream holds at least two entries.
        waitFor("stream entries", () -> entries.getAdapter() != null && entries.getAdapter().getCount() >= 2);
        // Position 0 is the newest entry; it is checked by its user name and its game name.
        StreamEntry newest = (StreamEntry) entries.getItemAtPosition(0);
        assertEquals("Dave Diaz", newest.getEntryUserName());
        assertEquals("Spring sprint", newest.getGame());
        // The entries are also stored in the local database for the next visit.
        assertTrue(rec.db.getUserActivityStream(PrefsUtils.getUserId(rec)).size() >= 2);
    }

    /** My games, as the list's Reload brings them from the gateway (hub row 1). */
    private static ExpandableListView myGames(FragmentActivity a) {
        // Hub row 0 opens the games list.
        tap(shown(a, GamesNavigationFragment.class).getListView(), 0);
        GamesListFragment list = shown(a, GamesListFragment.class);
        // Reload fetches the games from the server.
        shadowOf(a).clickMenuItem(R.id.refresh);
        ExpandableListView elv = list.getView().findViewById(R.id.list);
        // Waits until the active group (group 0) has at least one game.
        waitFor("an active game", () -> elv.getExpandableListAdapter() != null
                && elv.getExpandableListAdapter().getGroupCount() > 0 && elv.getExpandableListAdapter().getChildrenCount(0) > 0);
        return elv;
    }

    /** Signs in, loads my games and follows the game's leaderboard link. */
    private static GameLeaderboardFragment leaderboardOf(String user, String password, int gameId) {
        StartActivity start = signIn(user, password);
        myGames(open(start, "cellcast://menu/games"));
        FragmentActivity a = open(start, "cellcast://game/leaderboard/" + gameId);
        GameDetailFragment game = shown(a, GameDetailFragment.class);
        ViewPager2 pager = game.getView().findViewById(R.id.pager);
        // The leaderboard link selects tab 1 of the three, so the wait needs both the tab count
        // and the current tab.
        waitFor("the leaderboard tab", () -> pager.getAdapter() != null
                && pager.getAdapter().getItemCount() == 3 && pager.getCurrentItem() == 1);
        GameLeaderboardFragment board = page(a, GameLeaderboardFragment.class);
        ListView leaders = ((PullToRefreshListView) board.getView().findViewById(R.id.list)).getRefreshableView();
        // More than two rows means the header plus at least two leaders.
        waitFor("leaders", () -> leaders.getAdapter() != null && leaders.getAdapter().getCount() > 2);
        return board;
    }

    /** Whether the gateway has the peer on the user's challenge list of the game. */
    private static boolean challenged(ApplicationState rec, int game, int peer) throws Exception {
        // The peers array sits inside the game object of the leaderboard response.
        JSONArray peers = get(Request.getGameLeaderboardURL(rec, game)).getJSONObject("game").getJSONArray("peers");
        for (int i = 0; i < peers.length(); i++) {
            if (peers.getJSONObject(i).getInt("user_id") == peer) return true;
        }
        return false;
    }

    /**
     * Looks one level down, in each top fragment's child manager, because pager pages belong to
     * their host fragment. Only fragments with a view count, and the last match found wins.
     */
    private static <T> T page(FragmentActivity a, Class<T> c) {
        Object[] f = new Object[1];
        waitFor("a " + c.getSimpleName() + " page", () -> {
            for (Fragment host : a.getSupportFragmentManager().getFragments()) {
                for (Fragment x : host.getChildFragmentManager().getFragments()) {
                    if (c.isInstance(x) && x.getView() != null) f[0] = x;
                }
            }
            return f[0] != null;
        });
        return c.cast(f[0]);
    }
}
