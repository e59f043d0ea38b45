/*
 * Checks that the synced access-hours data and geofence events gate the signed-in status screen.
 * The hours test feeds hand-built week maps to Parser.parseAccessHours and reads AccessHoursUtils
 * and the blocking dialog after each. The places test posts a one-place list on EventBus, then
 * delivers exit and enter transitions to GeofenceBroadcastReceiver and follows the flags on
 * ApplicationState and the geofence dialog.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.GeoFenceLocationsUpdatedEvent;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.GeofenceBroadcastReceiver;
import com.garsavo.opmw.util.AccessHoursUtils;
import com.google.android.gms.location.Geofence;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/** Allowed hours and allowed places (geofences), as the sync gives them. */
@RunWith(RobolectricTestRunner.class)
public class AccessLimitsTest {
    /**
     * The sync's accesshours section as the stand-in sends it: a map for last, this and next week, keyed by the week as
     * the app reads it (the calendar's WEEK_OF_YEAR + 1); this week's map has the given hours, the others are open.
     */
    private static JSONObject accessHours(boolean limit, char hour) throws Exception {
        JSONArray weeks = new JSONArray();
        // Offsets of -7, 0 and 7 days land in last, this and next week.
        for (int off : new int[] {-7, 0, 7}) {
            Calendar d = Calendar.getInstance();
            d.add(Calendar.DAY_OF_YEAR, off);
            // The map has 168 characters, one per hour of a 7-day week; this week's is the given
            // character repeated, so 'N' blocks every hour whatever the current time.
            weeks.put(new JSONObject().put("year", d.get(Calendar.YEAR)).put("week", d.get(Calendar.WEEK_OF_YEAR) + 1)
                    .put("accessmap", String.valueOf(off == 0 ? hour : 'Y').repeat(168)));
        }
        return new JSONObject().put("limitaccess", limit).put("access", weeks);
    }

    @Test
    public void allowedHours() throws Exception {
        FragmentActivity home = open(signIn("alice", "alice123"), "cellcast://menu/status");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // Before any access hours are parsed, access is allowed.
        assertTrue(AccessHoursUtils.isAccessAllowed(home, rec));
        Parser.parseAccessHours(accessHours(true, 'N'), rec);
        assertFalse(AccessHoursUtils.isAccessAllowed(home, rec));
        // Runs what was posted to the main thread so the access-hours dialog is added before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("dialog_accesshours_28"));
        Parser.parseAccessHours(accessHours(true, 'Y'), rec);
        assertTrue(AccessHoursUtils.isAccessAllowed(home, rec));
        // With limitaccess false the all-'N' map is ignored.
        Parser.parseAccessHours(accessHours(false, 'N'), rec);
        assertTrue("limit off lets the user in", AccessHoursUtils.isAccessAllowed(home, rec));
    }

    @Test
    public void allowedPlaces() {
        FragmentActivity home = open(signIn("alice", "alice123"), "cellcast://menu/status");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // the environment's places (Parser posts this when apply_geofencing is on)
        EventBus.getDefault().post(new GeoFenceLocationsUpdatedEvent(
                Collections.singletonList(new OPLocation(5, "Head office", "51.5007", "-0.1246", 200))));
        // Runs main-thread work the event caused, such as showing the permission dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(rec.geofenceRestricted);
        assertNotNull("asks for the location permission", home.getSupportFragmentManager().findFragmentByTag("dialog_geofence"));
        // commitNow removes the dialog at once, so the "blocked outside" check below cannot pass
        // on this old dialog.
        home.getSupportFragmentManager().beginTransaction()
                .remove(home.getSupportFragmentManager().findFragmentByTag("dialog_geofence")).commitNow();

        // Play services reports leaving the place, then entering it again
        new GeofenceBroadcastReceiver().onReceive(home, transition(Geofence.GEOFENCE_TRANSITION_EXIT));
        ShadowLooper.idleMainLooper();
        assertFalse(rec.geofence_inside_fence);
        assertNotNull("blocked outside", home.getSupportFragmentManager().findFragmentByTag("dialog_geofence"));
        new GeofenceBroadcastReceiver().onReceive(home, transition(Geofence.GEOFENCE_TRANSITION_ENTER));
        ShadowLooper.idleMainLooper();
        assertTrue(rec.geofence_inside_fence);
        // Entering the place again takes the blocking dialog away.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("dialog_geofence"));
    }

    /** What Play services sends for a transition of place 5. */
    private static Intent transition(int t) {
        // The geofence goes into the intent as the bytes of its parcel; request id "5" matches the
        // place id posted in allowedPlaces.
        Parcel p = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("5").setCircularRegion(51.5007, -0.1246, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(t).build()).writeToParcel(p, 0);
        // The bytes are copied out before recycle returns the parcel to its pool.
        ArrayList<byte[]> places = new ArrayList<byte[]>(Collections.singletonList(p.marshall()));
        p.recycle();
        Intent i = new Intent("OnPointFragmentActivity.geo.action.ACTION_GEOFENCE_EVENT");
        i.putExtra("com.google.android.location.intent.extra.transition", t);
        i.putExtra("com.google.android.location.intent.extra.geofence_list", places);
        return i;
    }
}
