/*
 * Robolectric tests of the messages screens, each signing in as alice and checking what the
 * screens show against the app's local database (rec.db). They cover the hub, the notification
 * list, a single message with its read flag, marking unread, and deletion, which runs in airplane
 * mode. Deletion is checked as the row gone locally with an update left queued.
 * announcementThenLeave destroys its screen right after a click and passes if the delayed work
 * then run does not throw.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The messages hub, the lists, reading / marking / deleting, and reading from a link. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Test
    public void hubListReadUnreadDelete() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        FragmentActivity a = open(start, "cellcast://menu/messages");
        ListView hub = shown(a, MessagesFragment.class).getListView();
        // The hub has two rows; position 1, the second, opens the notification list.
        assertEquals(2, hub.getCount());
        int total = rec.db.getNotifications(uid).size();
        // A zero count would make the list check below vacuous, so synced notifications are
        // required first.
        assertTrue("no notifications synced", total > 0);

        hub.performItemClick(null, 1, 1);
        // Idling the main looper lets the fragment transaction from the click finish before
        // shown() looks for the new fragment.
        ShadowLooper.idleMainLooper();
        ListView list = shown(a, ListMessagesFragment.class).getListView();
        // The list holds every stored notification for the user.
        assertEquals(total, list.getCount());

        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ViewMessagesFragment view = shown(a, ViewMessagesFragment.class);
        // The id is read back from the shown view so every database lookup uses the same message;
        // trim() drops whitespace before parsing.
        int id = Integer.parseInt(((TextView) view.getView().findViewById(R.id.notificationid_value)).getText().toString().trim());
        assertEquals(rec.db.getUserNotification(uid, id).getTitle(),
                ((TextView) view.getView().findViewById(R.id.notificationtitle_value)).getText().toString());
        assertTrue("opening marks it read", rec.db.getUserNotification(uid, id).isViewed());
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.mark_as_unread));
        assertFalse(rec.db.getUserNotification(uid, id).isViewed());

        // offline, the deletion stays queued for the next sync (the stand-in keeps its data)
        Settings.Global.putInt(rec.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(shadowOf(a).clickMenuItem(R.id.message_delete));
        assertNull(rec.db.getUserNotification(uid, id));
        // userUpdatesExist(uid, false) being true means an update is still waiting, the queued
        // deletion.
        assertTrue(rec.db.userUpdatesExist(uid, false));
        // the message leaves; its list, on the same screen, shows again
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        shown(a, ListMessagesFragment.class);
    }

    /** An announcement opened right before its screen closes (the list's delayed refresh finds no screen). */
    @Test
    public void announcementThenLeave() {
        StartActivity start = signIn("alice", "alice123");
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://menu/announcements"), (ApplicationState) RuntimeEnvironment.getApplication(), start);
        ShadowLooper.idleMainLooper();
        // handleCellCastProtocolLinks only starts the activity; Robolectric does not launch
        // started activities, so the screen is built from lastStarted().
        ActivityController<FullScreenFragmentActivity> screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, lastStarted()).setup();
        ListView list = shown(screen.get(), ListMessagesFragment.class).getListView();
        assertTrue("no announcements synced", list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The screen is torn down right after the click; idling one more second runs the list's
        // delayed work with no screen, and the test passes if nothing throws.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void readFromLink() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        // The first stored notification gives a known id for the link.
        int id = rec.db.getNotifications(uid).get(0).getId();
        FragmentActivity hub = open(start, "cellcast://menu/messages");
        shown(hub, MessagesFragment.class);
        ViewMessagesFragment view = shown(open(hub, "cellcast://notification/" + id), ViewMessagesFragment.class);
        assertEquals(rec.db.getUserNotification(uid, id).getTitle(),
                ((TextView) view.getView().findViewById(R.id.notificationtitle_value)).getText().toString());
        assertTrue(rec.db.getUserNotification(uid, id).isViewed());
        // an announcement link with no screen to host it opens the announcement screen
        int aid = rec.db.getAnnouncements(uid).get(0).getId();
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://announcement/" + aid), rec, null);
        ViewAnnouncementScreen announcement = Robolectric.buildActivity(ViewAnnouncementScreen.class, lastStarted()).setup().get();
        assertEquals(rec.db.getUserAnnouncement(uid, aid).getName(),
                ((TextView) announcement.findViewById(R.id.announcementtitle_value)).getText().toString());
        // The header must match the announcement_header phrase, not a fixed string.
        assertEquals(rec.phrases.getPhrase("announcement_header"), ((TextView) announcement.findViewById(R.id.app_title)).getText().toString());
        // deleted, the message's own screen closes (offline: the deletion stays queued)
        Settings.Global.putInt(rec.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(shadowOf(view.requireActivity()).clickMenuItem(R.id.message_delete));
        // Opened by link in its own activity, the message's screen finishes on delete, unlike the
        // list case where the screen stays.
        assertTrue(view.requireActivity().isFinishing());
    }
}
