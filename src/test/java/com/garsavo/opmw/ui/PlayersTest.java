/*
 * Sign in, open a nugget link, accept its download, and check which screen the app starts for
 * video, PDF and EPUB content. downloadAndPlay is the shared first half: it opens the nugget's
 * link, answers the download prompt, and polls until an intent has been started. Each test then
 * checks what it got. The video test compares the downloaded file's size and hash with the
 * server's item and plays it. The PDF test registers a viewer and reopens the nugget. The EPUB
 * test uses the reader's menu and the clipboard, then reads what the database kept.
 */
package com.garsavo.opmw.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.ui.epub.PlayEPubScreen;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /** Opens the nugget to play: the package is missing, so the user accepts the download; returns the next screen the assignment starts. */
    private static Intent downloadAndPlay(StartActivity start, int nugget) throws Exception {
        final FullScreenFragmentActivity screen = open(start, "cellcast://nugget/" + nugget + "/true");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array is used because the lambda can only capture effectively final locals.
        final Intent[] next = new Intent[1];
        // The condition stores and tests the started intent in one step, so polling stops as soon
        // as any intent has been started.
        waitFor("the download and launch", () -> (next[0] = lastStarted()) != null);
        return next[0];
    }

    /** The video package is downloaded (size and MD5 as the gateway has them), then played. */
    @Test
    public void videoNuggetIsDownloadedThenPlayed() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        // The application is cast to ApplicationState to reach its db.
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        Intent play = downloadAndPlay(start, 202);

        // The extras are the failure message, so a wrong target screen also shows what was passed
        // to it.
        assertEquals(String.valueOf(play.getExtras()), PlayMediaScreen.class.getName(), play.getComponent().getClassName());
        String file = play.getStringExtra("com.garsavo.opmw.filename");
        // Matching the server's asset_filesize shows the whole package was written to the path the
        // screen receives.
        assertEquals(serverItem("nugget", 202).getInt("asset_filesize"), new File(file).length());
        // The hash the app computed and stored for nugget 202 must equal the server's asset_hash.
        assertEquals(serverItem("nugget", 202).getString("asset_hash"), rec.db.getAssignmentCalculatedHash(202, "nugget"));

        // The player is built from the same intent; setup runs it through create, start and
        // resume.
        PlayMediaScreen player = Robolectric.buildActivity(PlayMediaScreen.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        // Only the file name is compared, so the check holds whatever scheme or folder prefix the
        // video URI carries.
        assertTrue(shadowOf(video).getVideoURIString().endsWith(new File(file).getName()));
    }

    /** A PDF goes to a viewer app through the file provider; with none installed the missing-app screen shows. */
    @Test
    public void pdfNuggetOpensInViewerOrMissingAppScreen() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        // Nothing is installed that handles application/pdf, so the next screen is
        // MissingExternalDependency, and it is given the MIME type.
        Intent missing = downloadAndPlay(start, 201);
        assertEquals(MissingExternalDependency.class.getName(), missing.getComponent().getClassName());
        assertEquals("application/pdf", missing.getStringExtra("com.garsavo.opmw.mime"));

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.parse(missing.getStringExtra("com.garsavo.opmw.filename")), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer.example";
        viewer.activityInfo.name = "viewer.example.View";
        // The package manager shadow now resolves a view intent of the PDF type to this viewer
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        // The nugget is opened again and no dialog is answered this time; the view intent is
        // expected to be the last one started.
        FullScreenFragmentActivity screen = open(start, "cellcast://nugget/201/true");
        Intent opened = lastStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // read() returns -1 at end of stream, so ">= 0" needs at least one byte readable through
        // the content URI the viewer is handed.
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(opened.getData()).read() >= 0);
    }

    /** The EPUB opens in its reader; a bookmark and a highlight are kept for the user. */
    @Test
    public void epubKeepsBookmarksAndHighlights() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // Bookmarks and highlights are read back per user, so the signed-in user's id is needed.
        int uid = PrefsUtils.getUserId(rec);
        Intent read = downloadAndPlay(start, 203);
        assertEquals(PlayEPubScreen.class.getName(), read.getComponent().getClassName());

        PlayEPubScreen reader = Robolectric.buildActivity(PlayEPubScreen.class, read).setup().get();
        // The wait ends once the webView1 group has at least one child, meaning the book's view
        // has been added.
        waitFor("the book", () -> reader.findViewById(R.id.webView1) != null && ((android.view.ViewGroup) reader.findViewById(R.id.webView1)).getChildCount() > 0);
        shadowOf(reader).clickMenuItem(R.id.add_bookmark);
        // One click on the bookmark item must leave exactly one bookmark for this user and book
        // 203.
        assertEquals(1, rec.db.getUserEPubStringBookmarks(uid, 203).size());

        shadowOf(reader).clickMenuItem(R.id.highlight);
        // The main looper is idled so whatever the highlight item posted runs before the clipboard
        // changes.
        ShadowLooper.idleMainLooper();
        ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).setText("safety first");
        // After the clipboard is set, the looper is idled again so the reader can store the text;
        // page 0's highlights must then contain it.
        ShadowLooper.idleMainLooper();
        assertTrue(rec.db.getUserEPubPageHighlights(uid, 203, 0).contains("safety first"));
    }
}
