/*
 * Robolectric tests of taking, saving and uploading pictures, each signing in as alice first. One
 * test builds UploadFileScreen from an intent carrying type, source and file path extras, then
 * types a title and saves. It then answers the upload prompt and polls the gateway's user-file
 * list until a row with that title appears, with the local file's size. takePicture and shot are
 * shared helpers: takePicture fakes a camera app, grants CAMERA, clicks the picture screen's
 * button and writes three bytes where the capture intent's EXTRA_OUTPUT points, and shot resolves
 * that file.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.UploadFile;

import android.Manifest;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A picture is saved to my media and uploaded to the gateway (UploadFileScreen), then listed in recorded media. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Before
    public void setUp() {
        // Prepares the storage the tests write c16.jpg into; tearDown clears it again after each
        // test.
        CoursePlayerTest.storageAsOnDevice();
    }

    @After
    public void tearDown() {
        CoursePlayerTest.clearStorage();
        // delete() just returns false when the file is already gone, so removing c16.jpg by name
        // is harmless after clearStorage.
        new File(CoursePlayerTest.STORAGE, "c16.jpg").delete();
    }

    /** The picture screen's camera button, with a camera app there and allowed; the camera writes 3 bytes. Returns its request. */
    static Intent takePicture(FragmentActivity screen, Fragment pictures) throws Exception {
        // A resolve entry registered for ACTION_IMAGE_CAPTURE makes the package manager report a
        // camera app, so the picture screen has an activity to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // CAMERA is granted through the application shadow, matching the allowed case this helper
        // stands for.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pictures.requireView().findViewById(R.id.take_picture).performClick();
        // No real camera runs: the started capture intent is read from the activity's shadow, and
        // the helper writes the picture itself.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // Writing {1, 2, 3} gives a 3-byte file, the length later checked on the upload screen's
        // file and as the forum avatar's received count.
        Files.write(shot(capture).toPath(), new byte[]{1, 2, 3});
        return capture;
    }

    /** Where the camera writes the picture: EXTRA_OUTPUT points at the picture screen's new file. */
    static File shot(Intent capture) {
        // Only the last path segment of the EXTRA_OUTPUT Uri is used, joined to the app's external
        // Pictures folder; a Uri ending in abc.jpg maps to that folder's abc.jpg.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
    }

    /**
     * Returns the userfiles array of the signed-in user's file list on the gateway; it declares
     * Exception, so lambda callers wrap failures in RuntimeException.
     */
    static JSONArray serverFiles() throws Exception {
        return get(Request.getUserFilesURL((ApplicationState) RuntimeEnvironment.getApplication())).getJSONArray("userfiles");
    }

    @Test
    public void pictureIsSavedThenUploaded() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // Fixed name in shared storage; tearDown deletes it.
        File picture = new File(CoursePlayerTest.STORAGE, "c16.jpg");
        // a real picture: the upload screen decodes it for its preview
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The timestamp makes the title unique per run, so a file left on the gateway from an
        // earlier run cannot satisfy the search below.
        final String title = "c16-" + System.currentTimeMillis();

        // As MyPicturesFragment starts it for a picture taken or picked.
        Intent i = new Intent(rec, UploadFileScreen.class).putExtra("com.garsavo.opmw.type", "image")
                .putExtra("com.garsavo.opmw.from", "recording").putExtra("com.garsavo.opmw.file", picture.getPath());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the title is typed.
        UploadFileScreen screen = Robolectric.buildActivity(UploadFileScreen.class, i).setup().get();
        ((EditText) screen.findViewById(R.id.title_value)).setText(title);
        screen.findViewById(R.id.save_button).performClick();
        // the saving dialog (a ProgressDialog, an AlertDialog too) shows first while the picture is copied
        waitFor("the upload prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda hand out the last fetched list, since a lambda can
        // only capture effectively final locals.
        final JSONArray[] files = new JSONArray[1];
        // Each try refetches the whole list and succeeds only on a row with this exact title.
        waitFor("the file on the gateway", () -> {
            try {
                files[0] = serverFiles();
                for (int k = 0; k < files[0].length(); k++)
                    if (title.equals(files[0].getJSONObject(k).getString("title"))) return true;
                return false;
            } catch (Exception e) {
                // Checked exceptions from the fetch are rethrown unchecked because the condition
                // lambda cannot throw them.
                throw new RuntimeException(e);
            }
        });
        // Rescans the last fetched list: the matching row's size must equal the local file's byte
        // length, so a truncated upload fails here.
        for (int k = 0; k < files[0].length(); k++)
            if (title.equals(files[0].getJSONObject(k).getString("title")))
                assertEquals(picture.length(), files[0].getJSONObject(k).getLong("size"));
        // checkfile confirms it: the upload leaves the pending list
        waitFor("the pending upload cleared", () -> rec.db.getUserPendingUploads(com.garsavo.opmw.util.PrefsUtils.getUserId(rec), rec).isEmpty());

        // the recorded media list shows my files on the gateway: the one from before and this one
        RecordedMediaFragment history = shown(open(start, "cellcast://menu/uploadhistory"), RecordedMediaFragment.class);
        waitFor("the recorded media", () -> {
            // Titles are gathered into a fresh set on each pass, so order and duplicates do not
            // matter.
            java.util.Set<String> shown = new java.util.HashSet<>();
            // The null check covers polls made before the adapter is set; the loop then runs zero
            // times and the wait goes on.
            for (int k = 0; history.getListAdapter() != null && k < history.getListAdapter().getCount(); k++)
                shown.add(((com.garsavo.opmw.containers.RecordedMediaItem) history.getListAdapter().getItem(k)).getTitle());
            return shown.contains("Trip photo") && shown.contains(title);
        });
    }

    /** A picture saved on the upload screen stays saved when the screen is turned: back closes it without asking. */
    @Test
    public void savedPictureStaysSavedWhenTurned() throws Exception {
        signIn("alice", "alice123");
        File picture = new File(CoursePlayerTest.STORAGE, "c16.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UploadFileScreen.class).putExtra("com.garsavo.opmw.type", "image")
                .putExtra("com.garsavo.opmw.from", "recording").putExtra("com.garsavo.opmw.file", picture.getPath());
        // The controller is kept, not just the activity, so the screen can be recreated as a
        // rotation would.
        org.robolectric.android.controller.ActivityController<UploadFileScreen> screen = Robolectric.buildActivity(UploadFileScreen.class, i).setup();
        ((EditText) screen.get().findViewById(R.id.title_value)).setText("c16-turned");
        screen.get().findViewById(R.id.save_button).performClick();
        waitFor("the upload prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // With the prompt answered by its negative button, recreate() destroys and rebuilds the
        // activity as on a configuration change.
        screen.recreate();
        // Back goes straight to onKeyDown; finishing with no dialog in between shows the saved
        // state lasted through recreation.
        screen.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue("back asks to discard the saved picture", screen.get().isFinishing());
    }

    /** A second upload asked for while the first one is ending goes up as well. */
    @Test
    public void uploadAskedForWhileAnotherEndsGoesUpToo() throws Exception {
        signIn("alice", "alice123");
        // The application's shared file-transfer pool, used as both upload queue and lock.
        FileTransferConnectionPool pool = ((ApplicationState) RuntimeEnvironment.getApplication()).filePool;
        // Both titles share one timestamp but differ by prefix, so they stay distinct and unique
        // per run.
        final String first = "c16a-" + System.currentTimeMillis(), second = "c16b-" + System.currentTimeMillis();
        // The second upload is added only once the first title's FileUpload- thread is seen
        // waiting inside onTransferCompleted, while this thread still holds the pool's monitor.
        synchronized (pool) {
            pool.addUpload(upload(first));
            waitFor("the first upload's end", () -> waitingIn("FileUpload-" + first, "onTransferCompleted"));
            pool.addUpload(upload(second));
        }
        // Finding the second title anywhere in the JSON text is enough, since it carries a per-run
        // timestamp.
        waitFor("the second file on the gateway", () -> {
            try {
                return serverFiles().toString().contains(second);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Makes a 3-byte temp file whose name begins with the title; createTempFile needs a prefix of
     * at least three characters, which these titles far exceed.
     */
    private static UploadFile upload(String title) throws Exception {
        File f = File.createTempFile(title, ".jpg");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return new UploadFile(true, f, f.getName(), title, "", f.length(), false, "forum_attachment", 0);
    }

    /**
     * My files opens my media; a picture taken with the camera app goes to the upload screen;
     * a file picked with the system picker goes back to the screen that asked for one.
     */
    @Test
    public void myFilesTakesPictureForUpload() throws Exception {
        signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The full-screen host is started with the fragment extra naming MyFilesFragment;
        // details(screen) then returns the fragment it shows.
        FullScreenFragmentActivity screen = Robolectric.buildActivity(FullScreenFragmentActivity.class,
                new Intent(rec, FullScreenFragmentActivity.class).putExtra("fragment", "MyFilesFragment")).setup().get();
        // The shown fragment is the failure message, so a wrong screen is named when the check
        // fails.
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof MyFilesFragment);
        details(screen).requireView().findViewById(R.id.select_picture).performClick();
        // The picker intent is kept so its result can be delivered at the end of the test.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // use_my_media swaps the shown fragment for MyMediaFragment inside the same activity.
        details(screen).requireView().findViewById(R.id.use_my_media).performClick();
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof MyMediaFragment);
        ListView list = details(screen).requireView().findViewById(android.R.id.list);
        // The pictures row is found by item id rather than position, and clicked with that id.
        for (int k = 0; k < list.getAdapter().getCount(); k++)
            if (list.getAdapter().getItemId(k) == R.id.btn_my_pictures) list.performItemClick(list.getChildAt(k), k, R.id.btn_my_pictures);
        Fragment pictures = details(screen);
        assertTrue(String.valueOf(pictures), pictures instanceof MyPicturesFragment);

        Intent capture = takePicture(screen, pictures);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_OK for the capture intent tells the picture screen the camera finished; an empty
        // result intent suffices since the file already sits at EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        final Intent[] upload = new Intent[1];
        waitFor("the upload screen", () -> {
            // The main looper is advanced 100 ms on each poll so posted work that starts the
            // upload screen can run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            upload[0] = shadowOf(screen).getNextStartedActivity();
            // getNextStartedActivity consumes each intent it returns, so intents without a
            // component are passed over and only an explicit start ends the wait.
            return upload[0] != null && upload[0].getComponent() != null;
        });
        assertEquals(UploadFileScreen.class.getName(), upload[0].getComponent().getClassName());
        // The upload screen receives the captured file's path; 3 bytes proves it is the file
        // takePicture wrote.
        assertEquals(3, new File(upload[0].getStringExtra("com.garsavo.opmw.file")).length());

        // The picker result is delivered last; its content Uri is expected back unchanged as the
        // file extra of the screen's own result, after which the screen finishes.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor("my files to close", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return screen.isFinishing();
        });
        assertEquals("content://media/external/images/media/7", shadowOf(screen).getResultIntent().getStringExtra("com.garsavo.opmw.file"));
    }
}
