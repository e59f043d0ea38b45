/*
 * Keeps a table from image keys to image file names and resolves keys through getImage.
 * setDefaultImages fills the table with built-in names. applyImagesFromJSON first resets the table
 * to those defaults, then lets Parser.parseLanguageFile add or replace entries from a JSON
 * document. On success it tells the foreground activity, on that activity's UI thread, so it can
 * reload. getImageList finds the customImages file in the language directory, creating the
 * directory first.
 */
package com.garsavo.opmw.i18n;

import android.app.Activity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class Images {
    private static final String LOG_TAG = "Images";
    private static final boolean DBG = false;

    /**
     * Maps keys to file names. It is empty after construction, so getImage returns every key
     * unchanged until setDefaultImages or a successful parse fills it.
     */
    private HashMap<String, String> images;
    /**
     * Supplies the active activity for update notices and is passed to Messenger for the directory
     * error toast.
     */
    private ApplicationState rec;
    private String currentWorkingLanguageCode;

    public Images(ApplicationState rec) {
        images = new HashMap<String, String>();
        this.rec = rec;
        currentWorkingLanguageCode = "defen";
    }

    /**
     * Reset to the default images, then apply the images parsed from the given JSON. Notifies the active activity if parsing succeeded.
     */
    private boolean applyImagesFromJSON(String json) {
        try {

            // Resetting first means JSON keys override the defaults, and defaults return for keys
            // this JSON omits. Nothing is removed, though, so a key that an earlier JSON added and
            // that has no default keeps its earlier value.
            setDefaultImages();
            // Malformed JSON makes the JSONObject constructor throw. The catch then returns false
            // without notifying, and the defaults just written stay in place.
            boolean retval = Parser.parseLanguageFile(new JSONObject(json), images);
            // Listeners are told only when the parser reports success.
            if (retval) {
                languagePhrasesUpdated();
            }
            return retval;
        } catch (Exception e) {
        	return false;
        }
    }

    /**
     * Open file in external storage for custom images.
     * @return the custom images file, or null if the directory cannot be created
     */
    private File getImageList() {
        File file = new File(Path.LANGUAGE_DIRECTORY);
        // If the directory can't be created, a toast with the sd_card_write_error key and
        // DIRECTORY_COULD_NOT_BE_CREATED code is shown and null is returned, so callers must check
        // for null. Only the directory is ensured; the returned file may not exist yet.
        if (FileUtils.ensureDirectory(Path.LANGUAGE_DIRECTORY) == false) {
            Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
            return null;
        }
        file = new File(file, "customImages");
        return file;
    }

    /**
     * Notify active activity about language update. If activity implements ApplicationEventListener, onLanguageUpdate will be called.
     */
    private void languagePhrasesUpdated() {
        // No notice is sent when no activity is active.
        final Activity activeActivity = rec.getActiveActivity();
        if (activeActivity != null) {
            // Posting to the UI thread lets the parse run on any thread while onLanguageUpdate
            // runs on the main thread, where views are updated. Activities not implementing
            // ApplicationEventListener are skipped.
            activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activeActivity instanceof ApplicationEventListener) {
                        ((ApplicationEventListener)activeActivity).onLanguageUpdate();
                    }
                }
            });
        }
    }

    /**
     * Returns the mapped file name, or the key itself when there is no entry; getImage("some_key")
     * with no entry returns "some_key".
     */
    public final String getImage(String key) {
        String retval = images.get(key);
        if (retval == null) {
            return key;
        }
        return retval;
    }


    /**
     * Writes the built-in names over the current table without clearing it first. HashMap.put
     * replaces, so for a key written twice the later line wins.
     */
    public void setDefaultImages() {
        // These first two values are format strings rather than file names. They take positional
        // integers, so formatting count_m_of_n with 3 and 10 gives "3 of 10".
        images.put("count_m_of_n", "%1$d of %2$d");
        images.put("count_n", "%1$d");
        images.put("app_name", "OnPoint CellCast");
        images.put("all_assignments_color", "all_dark.png");
        images.put("all_assignments_grey", "all_light.png");
        images.put("thumbnail_audio", "audio_thumb.png");
        images.put("thumbnail_cellcast", "cellcast_thumb.png");
        images.put("thumbnail_course", "courses_thumb.png");
        // Replaces courses_thumb.png from the line above, so thumbnail_course resolves to
        // course_thumb.png.
        images.put("thumbnail_course", "course_thumb.png");
        images.put("announcement_unread", "g_announcements.png");
        images.put("announcement_read", "g_announcements_read.png");
        images.put("category_assignments", "g_assignments.png");
        images.put("type_audio", "g_audio.png");
        images.put("type_audo_small", "g_audio_small.png");
        images.put("avatar", "g_avatar.png");
        images.put("category_blog", "g_blogs.png");
        images.put("status_browsed", "g_browsed.png");
        images.put("type_cellcast_small", "g_cellast_small.png");
        images.put("type_cellcast", "g_cellcast.png");
        images.put("type_course", "g_courses.png");
        images.put("type_course_small", "g_courses_small.png");
        images.put("device_status", "g_device_status.png");
        images.put("download_manager", "g_dl_manager.png");
        images.put("status_failed", "g_failed.png");
        images.put("forum_item", "g_forum_item.png");
        images.put("category_forums", "g_forums.png");
        images.put("type_image", "g_images.png");
        images.put("type_image_small", "g_images_small.png");
        images.put("status_incomplete", "g_incomplete.png");
        images.put("category_learning_paths", "g_learning_paths.png");
        images.put("category_media", "g_media.png");
        images.put("category_messages", "g_messages.png");
        images.put("category_networks", "g_networks.png");
        images.put("status_notattempted", "g_not_attempted.png");
        images.put("notification_unread", "g_notifications.png");
        images.put("notification_read", "g_notifications_read.png");
        images.put("launcher_icon", "google_launcher.png");
        images.put("status_passed", "g_passed.png");
        images.put("type_pdf", "g_pdf.png");
        images.put("category_playlists", "g_playlists.png");
        images.put("status_provisionally_complete", "g_provisionally_complete.png");
        images.put("category_record", "g_record.png");
        images.put("category_search", "g_search.png");
        images.put("type_slides", "g_slides.png");
        images.put("type_slides_small", "g_slides_small.png");
        images.put("category_status", "g_status.png");
        images.put("assignments_status_grey", "g_status_view_off.png");
        images.put("assignments_status_color", "g_status_view.png");
        images.put("type_surveys", "g_surveys.png");
        images.put("type_surveys_small", "g_surveys_small.png");
        images.put("synced_g", "g_synced_g.png");
        images.put("synced_r", "g_synced_r.png");
        images.put("synced_y", "g_synced_y.png");

        images.put("status_test_fail", "g_test_fail.png");
        images.put("status_test_pass", "g_test_pass.png");
        images.put("type_tests", "g_tests.png");
        images.put("type_tests_small", "g_tests_small.png");
        images.put("status_test_present", "g_test_status.png");

        images.put("type_texthtml", "g_texthtml.png");
        images.put("type_texthtml_small", "g_texthtml_small.png");
        images.put("type_video", "g_video.png");
        images.put("type_video_small", "g_video_small.png");
        images.put("thumbnail_image", "images_thumb.png");
        images.put("thumbnail_learning_path", "learning_path_thumb.png");
        images.put("thumbnail_pdf", "pdf_thumb.png");
        images.put("thumbnail_slides", "ppt_thumb.png");
        images.put("thumbnail_survey", "survey_thumb.png");
        images.put("thumbnail_test", "test_thumb.png");
        images.put("thumbnail_texthtml", "texthtml_thumb.png");
        images.put("thumbnail_video", "video_thumb.png");
        images.put("bookmark_pushpin", "bookmark_pushpin.png");
        images.put("btn_normal", "btn_normal.9.png");
        images.put("btn_pressed", "btn_pressed.9.png");
        images.put("btn_selected", "btn_selected.9.png");
        images.put("clock_hour_hand", "clock_hour.png");
        images.put("clock_minute_hand", "clock_minute.png");
        images.put("clock", "clock.png");
        images.put("close", "close.gif");
        images.put("corner_fade", "corner_fade.png");
        images.put("declined", "declined.png");
        images.put("download_notify1", "dl_notify1.png");
        images.put("download_notify2", "dl_notify2.png");
        images.put("download_notify3", "dl_notify3.png");
        images.put("download_notify4", "dl_notify4.png");
        images.put("download_notify5", "dl_notify5.png");
        images.put("download_notify6", "dl_notify6.png");
        images.put("empty", "empty.png");
        // Second write of status_failed, which replaces g_failed.png.
        images.put("status_failed", "failed.png");
        images.put("file_transfer_cancel", "file_transfer_cancel.png");
        images.put("file_transfer_download_resume", "file_transfer_download_resume.png");
        images.put("file_transfer_manager", "file_transfer_manager.png");
        images.put("file_transfer_pause", "file_transfer_pause.png");
        images.put("file_transfer_upload_resume", "file_transfer_upload_resume.png");
        images.put("folder", "folder.png");
        images.put("launcher", "icon.png");
        images.put("level_up", "level_up.png");
        images.put("onpoint_logo", "logo.png");
        images.put("logout", "logout.png");
        images.put("type_none", "notype.png");
        images.put("type_none_small", "notype_small.png");
        images.put("onpoint_notify", "onpoint_notify.png");
        images.put("openid", "openid.png");
        images.put("record_pause", "pause.png");
        // Second write of type_pdf, which replaces g_pdf.png.
        images.put("type_pdf", "pdf.png");
        images.put("record_play_disabled", "play_disabled.png");
        images.put("record_play", "play.png");
        images.put("pushpin", "pushpin.png");
        images.put("record_disabled", "record_disabled.png");
        images.put("record_in_progress", "recording.png");
        images.put("record", "record.png");
        images.put("file_send_to_top", "send_to_top.png");
        images.put("record_stop_disabled", "stop_disabled.png");
        images.put("record_stop", "stop.png");
        images.put("sync", "synch.png");
        images.put("status_uploaded_g", "uploaded.png");
        images.put("status_uploaded_r", "uploaded_r.png");
        // Second write of launcher, which replaces icon.png.
        images.put("launcher", "vzw_icon.png");
        images.put("sound_wave1", "wave1.png");
        images.put("sound_wave2", "wave2.png");
        images.put("sound_wave3", "wave3.png");
        images.put("sound_wave4", "wave4.png");
    }
}
