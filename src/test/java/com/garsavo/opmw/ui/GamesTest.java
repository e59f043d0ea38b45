package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.util.IntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** G1, G7, G9, G10: the games hub, how to play, my profile and a web game. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private static void tap(ListView l, int row) {
        l.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** G1 hub rows, G9 how to play. */
    @Test
    public void hubAndHowToPlay() {
        StartActivity start = signIn("alice", "alice123");
        FragmentActivity a = open(start, "cellcast://menu/games");
        GamesNavigationFragment hub = shown(a, GamesNavigationFragment.class);
        assertEquals(4, hub.getListView().getCount());

        tap(hub.getListView(), 3);
        GameHowToPlayFragment howTo = shown(a, GameHowToPlayFragment.class);
        assertTrue(((ExpandableListView) howTo.getView().findViewById(R.id.list)).getExpandableListAdapter().getGroupCount() > 0);
    }

    /** G7 my profile (name from game/profile), G10 a web game with the user's key. */
    @Test
    public void profileAndWebGame() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FragmentActivity a = open(start, "cellcast://menu/myprofile");
        GameProfileFragment profile = shown(a, GameProfileFragment.class);
        TextView user = profile.getView().findViewById(R.id.user_name);
        waitFor("the profile", () -> user.getText().length() > 0);
        profile.getView().findViewById(R.id.user_avatar).performClick(); // change the avatar: the picture picker opens
        ShadowLooper.idleMainLooper();
        assertEquals(FullScreenFragmentActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(rec.getPendingFragment() instanceof MyPicturesFragment);
        assertEquals("forumAvatar", rec.getPendingFragment().getArguments().getString("com.garsavo.opmw.from"));

        FragmentActivity s = open(start, "cellcast://menu/games");
        String url = "https://games.example/quiz.html";
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://game/demo/" + Uri.encode(url)), rec, s);
        ShadowLooper.idleMainLooper();
        GameFragment game = (GameFragment) s.getSupportFragmentManager().findFragmentByTag("game");
        WebView web = game.getView().findViewById(R.id.coursebrowser);
        waitFor("the game page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(url + "?uk=" + rec.getUK(), shadowOf(web).getLastLoadedUrl());
    }
}
