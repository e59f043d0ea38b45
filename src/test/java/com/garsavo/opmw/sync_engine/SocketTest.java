package com.garsavo.opmw.sync_engine;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import opux.sockets.messages.SocketMessage;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    /** The sync engine opens the live socket (the customer's method is "hybrid"; bob signs in with a token), is authenticated and gets the assignment data, LastUpdate and the course's file. */
    @Test
    public void liveSocketReceivesPushedData() throws Exception {
        signIn("bob", "bob456");
        final ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        final int uid = PrefsUtils.getUserId(rec);
        // the first sync put a test's picture in the content folder: without it, as on a new install
        FileUtils.deleteDirectory(Path.CONTENT_DIRECTORY);
        SyncManager engine = Robolectric.buildService(SyncManager.class).create().get();
        try {
            waitFor("the socket's LastUpdate", () -> rec.db.getEncryptedLongUserPreference(uid, "user_socket_last_update_time", 0, rec) > 0);
            // the service the app bound has its own socket, which may have stored LastUpdate first
            final List<String> types = new ArrayList<String>();
            waitFor("the socket's data", () -> {
                types.clear();
                for (SocketMessage m : engine.getSocketBuffer()) types.add(m.getMessage_type());
                return types.contains("Authenticated") && types.contains("NuggetData") && types.contains("CourseData");
            });
            assertEquals(102, PrefsUtils.getUserId(rec));
            // the pushed course lands whole in its folder
            File course = new File(Path.CONTENT_DIRECTORY, "301.zip");
            long size = serverItem("course", 301).getLong("zip_filesize");
            waitFor("the pushed course", () -> course.length() == size);
        } finally {
            engine.onDestroy();
        }
    }
}
