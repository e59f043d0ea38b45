package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.connection.Request;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** On a gateway older than 6.7.0 (the stand-in's user nell reports 6.6.0): the native forum list and avatar. */
@RunWith(RobolectricTestRunner.class)
public class NativeForumsTest {
    @Before
    public void setUp() {
        CoursePlayerTest.storageAsOnDevice();
    }

    @After
    public void tearDown() {
        CoursePlayerTest.clearStorage();
    }

    /**
     * The chooser's Forums row and the forums link open the native list of the gateway's forums (a forum's
     * link the native forum); its upload-avatar menu opens the picture picker, whose picture is uploaded as the forum avatar;
     * a row opens that forum.
     */
    @Test
    public void forumListAndAvatar() throws Exception {
        StartActivity start = signIn("nell", "nell2468");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        JSONArray server = get(Request.getForumListURL(rec)).getJSONArray("forums");
        FragmentActivity a = open(start, "cellcast://menu/networks");
        ListView chooser = shown(a, MyNetworksFragment.class).getListView();
        int forums = -1;
        for (int i = 0; i < chooser.getCount(); i++) {
            if (rec.phrases.getPhrase("forums").equals(chooser.getItemAtPosition(i))) forums = i;
        }
        // offline the first time: an empty list, then the menu's refresh once back online
        TestSupport.airplaneMode(true);
        chooser.performItemClick(null, forums, forums);
        ShadowLooper.idleMainLooper();
        ForumsFragment list = shown(a, ForumsFragment.class);
        waitFor("the empty list", () -> list.getListAdapter() != null);
        TestSupport.airplaneMode(false);
        shadowOf(a).clickMenuItem(R.id.refresh);
        waitFor("the forums", () -> list.getListAdapter() != null && !list.getListAdapter().isEmpty());
        ListAdapter rows = list.getListAdapter();
        assertEquals(server.length(), rows.getCount());
        for (int i = 0; i < server.length(); i++) assertEquals(server.getJSONObject(i).getString("name"), rows.getItem(i));
        shown(open(start, "cellcast://menu/forums"), ForumsFragment.class);
        shown(open(start, "cellcast://menu/forums/1/General"), ForumItemsFragment.class);

        shadowOf(a).clickMenuItem(R.id.settings); // upload avatar
        MyPicturesFragment pick = shown(a, MyPicturesFragment.class);
        assertEquals("forumAvatar", pick.getArguments().getString("com.garsavo.opmw.from"));
        // a picture taken with the camera app goes back to the forum list, which uploads it as the avatar
        Intent capture = MediaTest.takePicture(a, pick);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitFor("the avatar on the gateway", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return get(Request.getCheckFileURL(rec, MediaTest.shot(capture).getName())).getLong("received") == 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse(a.isFinishing());
        shown(a, ForumsFragment.class).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        ForumItemsFragment forum = shown(a, ForumItemsFragment.class);
        assertEquals(server.getJSONObject(1).getInt("id"), forum.getArguments().getLong("com.garsavo.opmw.id"));
        assertEquals(server.getJSONObject(1).getString("name"), forum.getArguments().getString("com.garsavo.opmw.forum"));
    }
}
