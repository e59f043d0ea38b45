/*
 * Robolectric tests of the first start: StartActivity launches OnPointOnboarding, which the test
 * builds from the started intent and steps through with the AppIntro next and done buttons. The
 * walk checks the slide count, that the EULA slide allows moving on only once its text has loaded,
 * and a permission request answered by hand. It also checks that acceptance is stored in the eula
 * preferences only after leaving the next slide, and that the returned registration code leads
 * StartActivity to register alice. A cancelled onboarding finishes StartActivity.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Onboarding slides, the permission request, EULA acceptance, then the registration code slide. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Reads eula.accepted from the private eula preferences; false when the key was never written.
     */
    private static boolean eulaAccepted() {
        return app().getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false);
    }

    @Test
    public void slidesEulaPermissionsAndCode() {
        // the device has a camera: the code slide holds the QR code reader
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        StartActivity start = TestSupport.launch(null).get();
        // Robolectric does not run started activities, so the onboarding is built from the intent
        // StartActivity started, waited for up to 5000 ms.
        Intent onboardIntent = TestSupport.nextStarted(5000, OnPointOnboarding.class);
        assertNotNull(onboardIntent);
        OnPointOnboarding onboard = Robolectric.buildActivity(OnPointOnboarding.class, onboardIntent).setup().get();
        TestSupport.idle();
        assertEquals(4, onboard.getSlides().size()); // welcome, EULA, pre-registration, code

        // welcome -> EULA: the text is downloaded before "accept" can be pressed
        onboard.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        TestSupport.idle();
        assertTrue(onboard.getSlides().get(onboard.getPager().getCurrentItem()) instanceof OnboardEula);
        // The progress button being enabled is the sign the EULA text arrived; the download gets
        // up to 20000 ms.
        assertTrue("EULA never loaded", TestSupport.waitFor(onboard::isProgressButtonEnabled, 20000));
        // Loading the EULA alone stores no acceptance.
        assertFalse(eulaAccepted());

        // accepting asks for the permissions the app needs, then goes on
        onboard.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(onboard).getLastRequestedPermission();
        assertNotNull("no permission request", asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS)));
        // Robolectric does not answer a permission request, so the grant is applied to the shadow
        // application and the result delivered by hand with the request's own code and every entry
        // PERMISSION_GRANTED.
        shadowOf(onboard.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        onboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        TestSupport.idle();
        // Page 2 is the pre-registration slide, so granting moved on past the EULA.
        assertEquals(2, onboard.getPager().getCurrentItem());

        // pre-registration -> code slide; leaving it stores the acceptance
        onboard.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        TestSupport.idle();
        assertEquals(3, onboard.getPager().getCurrentItem());
        assertTrue(eulaAccepted());

        // the code slide looks the code up and hands it back to the launcher, which registers
        ((EditText) onboard.findViewById(R.id.registration_code)).setText(TestSupport.CODE_ALICE);
        onboard.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue("no result", TestSupport.waitFor(() -> shadowOf(onboard).getResultIntent() != null, 20000));
        Intent result = shadowOf(onboard).getResultIntent();
        assertEquals(TestSupport.CODE_ALICE, result.getStringExtra("regcode"));
        // StartActivity gets the onboarding's own result code and intent by hand; registration
        // must then reach a home screen within 60000 ms.
        shadowOf(start).receiveResult(onboardIntent, shadowOf(onboard).getResultCode(), result);
        assertNotNull("no home; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        assertEquals("alice", PrefsUtils.getUsername(app()));
    }

    /** Leaving the onboarding without accepting the EULA ends the app. */
    @Test
    public void leavingWithoutEulaEndsApp() {
        StartActivity start = TestSupport.launch(null).get();
        Intent onboardIntent = TestSupport.nextStarted(5000, OnPointOnboarding.class);
        assertNotNull(onboardIntent);
        shadowOf(start).receiveResult(onboardIntent, Activity.RESULT_CANCELED, null);
        // A cancelled onboarding with no result intent finishes StartActivity.
        assertTrue(start.isFinishing());
    }
}
