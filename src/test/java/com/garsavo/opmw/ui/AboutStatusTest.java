/*
 * Drives the classic home with its branding pane, the about screen, the device status screen and
 * the home-screen widget under Robolectric. TestSupport registers the account, waits on the sync
 * and opens screens, and each test starts from TestSupport.setUp and ends with TestSupport.reset.
 * The branding and status tests first wait for the synced brand image, named by the customer id in
 * the branding directory, so the logo checks see the downloaded image.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.open;
import static com.garsavo.opmw.ContentTestSupport.shown;
import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The about screen and branding, device status and cleanup, the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class AboutStatusTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static int logoWidth(View root) {
        // The cast to BitmapDrawable throws a ClassCastException rather than failing an assertion
        // if the logo holds another kind of drawable.
        return ((BitmapDrawable) ((ImageView) root.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * On a tablet held in landscape: the classic screen shows the customer's branding (the logo the
     * sync downloaded, the default background) beside the menu; cellcast://menu/about opens the about screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void brandingAndAbout() {
        // Returns the intent that would start home, or null; the message lists every intent
        // started so far to show where registration stopped.
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        File logo = new File(Path.BRANDING_DIRECTORY, "" + PrefsUtils.getCustId(rec));
        // Waits up to 30 s for the sync to write the brand image; the empty string prepended turns
        // the customer id into the file name.
        assertTrue("no brand image", TestSupport.waitFor(logo::isFile, 30000));
        FragmentActivity home = (FragmentActivity) TestSupport.openHome(homeIntent);
        TestSupport.idle();
        // The link is handled as an in-app link would be; showstandard has to put a
        // BrandingFragment in the pane with id R.id.details.
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/showstandard"), rec, home);
        TestSupport.idle();
        Fragment brand = home.getSupportFragmentManager().findFragmentById(R.id.details);
        assertTrue("details show " + brand, brand instanceof BrandingFragment);
        View v = brand.getView();
        View splash = v.findViewById(R.id.splash_layout);
        assertEquals(64, logoWidth(splash));
        // #202020 is the background expected when the customer has set none.
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) v.findViewById(R.id.relParent).getBackground()).getColor());
        // The app_version phrase is a format string filled with the version number; the about
        // screen below uses getVersionNumber(rec, false), so its expected text is built
        // separately.
        String version = String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec));
        assertEquals(version, ((TextView) splash.findViewById(R.id.app_version)).getText().toString());

        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://menu/about"), rec, home);
        // Waits up to 5 s for an AboutScreen start, then builds the activity from that intent,
        // since Robolectric records started activities without launching them.
        Intent aboutIntent = TestSupport.nextStarted(5000, AboutScreen.class);
        assertNotNull("about not opened; started " + TestSupport.started, aboutIntent);
        AboutScreen screen = Robolectric.buildActivity(AboutScreen.class, aboutIntent).setup().get();
        assertEquals(64, logoWidth(screen.getWindow().getDecorView()));
        assertEquals(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec, false)),
                ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
        // Only checks that the terms text contains the link phrase, as other text surrounds it.
        assertTrue(((TextView) screen.findViewById(R.id.about_terms)).getText().toString().contains(rec.phrases.getPhrase("about_tandclink")));
    }

    /** The device status screen shows storage, battery and the last sync; its menu clears the work files, resets the chosen UI and the SCORM scripts. */
    @Test
    public void deviceStatusAndCleanup() throws Exception {
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        File logo = new File(Path.BRANDING_DIRECTORY, "" + PrefsUtils.getCustId(rec));
        assertTrue("no brand image", TestSupport.waitFor(logo::isFile, 30000));
        // Waits for any running sync to end so a last sync time exists before the screen reads it;
        // this wait's result is not asserted.
        TestSupport.waitFor(() -> !SyncUtils.isSyncing(), 30000);
        // The screen reads the sticky ACTION_BATTERY_CHANGED broadcast; level 57 must appear as
        // "57%".
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        FragmentActivity home = (FragmentActivity) TestSupport.openHome(homeIntent);
        FragmentActivity screen = open(home, "cellcast://menu/devicestatus");
        DeviceStatusFragment status = shown(screen, DeviceStatusFragment.class);
        View v = status.getView();
        assertEquals(Path.WORK_DIRECTORY, ((TextView) v.findViewById(R.id.storage_area_answer)).getText().toString());
        assertEquals("57%", ((TextView) v.findViewById(R.id.battery_strength_answer)).getText().toString());
        String lastSync = ((TextView) v.findViewById(R.id.last_sync_answer)).getText().toString();
        assertEquals(SyncUtils.getLastSync(rec), lastSync);
        assertFalse(lastSync.isEmpty());

        File work = new File(Path.WORK_DIRECTORY);
        assertTrue(work.isDirectory());
        // The clear item removes the whole work directory, not just its contents.
        shadowOf(screen).clickMenuItem(R.id.clear);
        // the menu's thread removes them while the screen's thread waits (as a busy one would): then its
        // "removing files" dialog opens and closes
        for (long end = System.currentTimeMillis() + 10000; work.exists() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        // Reached after polling every 20 ms for up to 10 s.
        assertFalse("work files still there", work.exists());
        // The progress dialog tagged dialog33 must be gone within 10 s, showing the clear finished
        // and dismissed it.
        assertTrue(TestSupport.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog33") == null, 10000));

        int ui = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", 0);
        // A nonzero shortcut id must be set first, or the reset check below would pass without the
        // reset doing anything.
        assertTrue(ui != 0);
        shadowOf(screen).clickMenuItem(R.id.reset_custom_ui);
        // The default of -1 makes a 0 here prove the reset stored 0, rather than the preference
        // being missing.
        assertEquals(0, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1));
        // the SCORM API scripts are fetched again (a stale copy is replaced)
        File api = new File(Path.CONTENT_DIRECTORY, "op_lms_api.js");
        api.getParentFile().mkdirs();
        // "stale" is 5 bytes, so a length over 5 below proves a fresh copy replaced it.
        Files.write(api.toPath(), "stale".getBytes());
        shadowOf(screen).clickMenuItem(R.id.delete_scorm_apis);
        assertTrue("SCORM API not fetched again", TestSupport.waitFor(() -> api.length() > 5, 20000));
    }

    /** A widget the home screen adds gets the provider's layout with the app icon (a placeholder shows until then). */
    @Test
    public void widgetShowsAppIcon() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Makes the view for the widget id reflect the RemoteViews the provider sends, not the
        // first inflated layout.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // The placeholder is the platform's simple_list_item_1, which has no R.id.image, so a
        // non-null image below proves the provider's update replaced it.
        int id = shadowOf(manager).createWidget(OPMWAppWidgetProvider.class, android.R.layout.simple_list_item_1);
        ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.image);
        assertNotNull("the widget was never updated", image);
        // Checks the image was loaded from R.drawable.icon and not some other drawable.
        assertEquals(R.drawable.icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
