/*
 * Maps string image keys used across the app to Android drawable resource ids. setDefaultImages
 * fills a single static HashMap shared by every instance, and getImage looks names up in it,
 * falling back to the subtle_image drawable for any name not present. Because the map is static
 * and starts empty, getImage returns the fallback for every name until some instance has called
 * setDefaultImages. After that, all instances see the same entries, whichever instance loaded
 * them.
 */
package com.garsavo.opmw.constants;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;

import java.util.HashMap;

public class ImageResources extends Object{
    /**
     * Shared by all instances and publicly writable. Keys are the names passed to getImage and
     * values are R.drawable ids. It stays empty until setDefaultImages runs.
     */
    public static HashMap<String, Integer> images = new HashMap<String, Integer>();

    ApplicationState state;


    /**
     * Only keeps the given state and registers no images, so setDefaultImages must still be called
     * before lookups return anything but the fallback.
     */
    public ImageResources(ApplicationState state){
    	super();
    	this.state = state;
    }

    /**
     * Resolves a key to a drawable id. The containsKey check comes first, so an absent key never
     * reaches the unboxing of a null Integer in the else branch. For example, once defaults are
     * loaded, getImage("clock") returns R.drawable.clock, while getImage("no_such_key") returns
     * R.drawable.subtle_image.
     */
    public int getImage(String name){
        if (! images.containsKey(name)) {
            return R.drawable.subtle_image;
        } else {
            return images.get(name);
        }
    }


    /**
     * Registers every built-in key. HashMap.put replaces the id already stored for a key, so the
     * last line for a key decides what getImage returns. Calling this again writes the same pairs
     * over themselves and leaves the map unchanged.
     */
    public void setDefaultImages(){

        images.put("all_assignments_color", R.drawable.all_dark);
        images.put("all_assignments_grey", R.drawable.all_light);
        images.put("thumbnail_audio", R.drawable.audio_thumb);
        images.put("thumbnail_cellcast", R.drawable.cellcast_thumb);
        images.put("thumbnail_course", R.drawable.courses_thumb);
        images.put("coursethumb", R.drawable.coursethumb);
        images.put("assessment_setthumb", R.drawable.assessment_setthumb);
        images.put("htmlthumb", R.drawable.htmlthumb);
        images.put("videothumb", R.drawable.videothumb);
        // Replaces the courses_thumb id put for this key above, so thumbnail_course resolves to
        // course_thumb.
        images.put("thumbnail_course", R.drawable.course_thumb);
        images.put("announcement_unread", R.drawable.g_announcements);
        images.put("announcement_read", R.drawable.g_announcements_read);
        images.put("category_assignments", R.drawable.g_assignments);
        images.put("type_audio", R.drawable.g_audio);
        images.put("type_audo_small", R.drawable.g_audio_small);
        images.put("avatar", R.drawable.g_avatar);
        images.put("large_avatar", R.drawable.avatar);
        images.put("category_blog", R.drawable.g_blogs);
        images.put("status_browsed", R.drawable.g_browsed);
        images.put("type_cellcast_small", R.drawable.g_cellast_small);
        images.put("type_cellcast", R.drawable.g_cellcast);
        images.put("type_course", R.drawable.g_courses);
        images.put("type_course_small", R.drawable.g_courses_small);
        images.put("device_status", R.drawable.g_device_status);
        images.put("download_manager", R.drawable.g_dl_manager);
        images.put("status_failed", R.drawable.g_failed);
        images.put("forum_item", R.drawable.g_forum_item);
        images.put("category_forums", R.drawable.g_forums);
        images.put("type_image", R.drawable.g_images);
        images.put("type_image_small", R.drawable.g_images_small);
        images.put("status_incomplete", R.drawable.g_incomplete);
        images.put("category_learning_paths", R.drawable.g_learning_paths);
        images.put("category_media", R.drawable.g_media);
        images.put("category_messages", R.drawable.g_messages);
        images.put("category_networks", R.drawable.g_networks);
        images.put("status_notattempted", R.drawable.g_not_attempted);
        images.put("notification_unread", R.drawable.g_notifications);
        images.put("notification_read", R.drawable.g_notifications_read);
        images.put("launcher_icon", R.drawable.google_launcher);
        images.put("status_passed", R.drawable.g_passed);
        images.put("type_pdf", R.drawable.g_pdf);
        images.put("category_playlists", R.drawable.g_playlists);
        images.put("status_provisionally_complete", R.drawable.g_provisionally_complete);
        images.put("category_record", R.drawable.g_record);
        images.put("category_search", R.drawable.g_search);
        images.put("type_slides", R.drawable.g_slides);
        images.put("type_slides_small", R.drawable.g_slides_small);
        images.put("category_status", R.drawable.g_status);
        images.put("assignments_status_grey", R.drawable.g_status_view_off);
        images.put("assignments_status_color", R.drawable.g_status_view);
        images.put("type_surveys", R.drawable.g_surveys);
        images.put("type_surveys_small", R.drawable.g_surveys_small);
        images.put("synced_g", R.drawable.g_synced_g);
        images.put("synced_r", R.drawable.g_synced_r);
        images.put("synced_y", R.drawable.g_synced_y);
        images.put("status_test_fail", R.drawable.g_test_fail);
        images.put("status_test_pass", R.drawable.g_test_pass);
        images.put("type_tests", R.drawable.g_tests);
        images.put("type_tests_small", R.drawable.g_tests_small);
        images.put("status_test_present", R.drawable.g_test_status);
        images.put("type_texthtml", R.drawable.g_texthtml);
        images.put("type_texthtml_small", R.drawable.g_texthtml_small);
        images.put("type_video", R.drawable.g_video);
        images.put("type_video_small", R.drawable.g_video_small);
        images.put("thumbnail_image", R.drawable.images_thumb);
        images.put("thumbnail_learning_path", R.drawable.learning_path_thumb);
        images.put("thumbnail_pdf", R.drawable.pdf_thumb);
        images.put("thumbnail_slides", R.drawable.ppt_thumb);
        images.put("thumbnail_survey", R.drawable.survey_thumb);
        images.put("thumbnail_test", R.drawable.test_thumb);
        images.put("thumbnail_texthtml", R.drawable.texthtml_thumb);
        images.put("thumbnail_video", R.drawable.video_thumb);
        images.put("bookmark_pushpin", R.drawable.bookmark_pushpin);
        images.put("btn_normal", R.drawable.btn_normal);
        images.put("btn_pressed", R.drawable.btn_pressed);
        images.put("btn_selected", R.drawable.btn_selected);
        images.put("clock_hour_hand", R.drawable.clock_hour);
        images.put("clock_minute_hand", R.drawable.clock_minute);
        images.put("clock", R.drawable.clock);
        images.put("corner_fade", R.drawable.corner_fade);
        images.put("declined", R.drawable.declined);
        images.put("download_notify1", R.drawable.dl_notify1);
        images.put("download_notify2", R.drawable.dl_notify2);
        images.put("download_notify3", R.drawable.dl_notify3);
        images.put("download_notify4", R.drawable.dl_notify4);
        images.put("download_notify5", R.drawable.dl_notify5);
        images.put("download_notify6", R.drawable.dl_notify6);
        images.put("empty", R.drawable.empty);
        // Replaces the g_failed id registered for status_failed earlier in this method, so
        // getImage("status_failed") returns R.drawable.failed.
        images.put("status_failed", R.drawable.failed);
        images.put("file_transfer_cancel", R.drawable.file_transfer_cancel);
        images.put("file_transfer_download_resume", R.drawable.file_transfer_download_resume);
        images.put("file_transfer_manager", R.drawable.file_transfer_manager);
        images.put("file_transfer_pause", R.drawable.file_transfer_pause);
        images.put("file_transfer_upload_resume", R.drawable.file_transfer_upload_resume);
        images.put("folder", R.drawable.folder);
        images.put("launcher", R.drawable.icon);
        images.put("level_up", R.drawable.level_up);
        images.put("onpoint_logo", R.drawable.logo);
        images.put("logout", R.drawable.logout);
        images.put("type_none", R.drawable.notype);
        images.put("type_none_small", R.drawable.notype_small);
        images.put("onpoint_notify", R.drawable.onpoint_notify);
        images.put("openid", R.drawable.openid);
        images.put("record_pause", R.drawable.pause);
        // Replaces g_pdf for this key, so getImage("type_pdf") returns R.drawable.pdf.
        images.put("type_pdf", R.drawable.pdf);
        images.put("record_play_disabled", R.drawable.play_disabled);
        images.put("record_play", R.drawable.play);
        images.put("pushpin", R.drawable.pushpin);
        images.put("record_disabled", R.drawable.record_disabled);
        images.put("record_in_progress", R.drawable.recording);
        images.put("record", R.drawable.record);
        images.put("file_send_to_top", R.drawable.send_to_top);
        images.put("record_stop_disabled", R.drawable.stop_disabled);
        images.put("record_stop", R.drawable.stop);
        images.put("sync", R.drawable.synch);
        images.put("status_uploaded_g", R.drawable.uploaded);
        images.put("status_uploaded_r", R.drawable.uploaded_r);
        // Replaces the icon drawable set for launcher above. The separate launcher_icon key still
        // maps to google_launcher.
        images.put("launcher", R.drawable.vzw_icon);
        images.put("sound_wave1", R.drawable.wave1);
        images.put("sound_wave2", R.drawable.wave2);
        images.put("sound_wave3", R.drawable.wave3);
        images.put("sound_wave4", R.drawable.wave4);

        // These entries share drawables with other keys: game_gamelist and star both map to the
        // star drawable, and help reuses notype, the same id as type_none.
        images.put("game_gamelist", R.drawable.star);
        images.put("game_howto", R.drawable.howto_icon);
        images.put("game_profile", R.drawable.profile);
        images.put("star", R.drawable.star);
        images.put("help", R.drawable.notype);
        images.put("game_stream", R.drawable.gamestream);

        images.put("image_large", R.drawable.image_large);
        images.put("audio_large", R.drawable.audio_large);
        images.put("video_large", R.drawable.video_large);
        images.put("recorded_media_large", R.drawable.recorded_media_large);
        images.put("upload", R.drawable.upload);


        images.put("activity_large", R.drawable.activity_large);

    }
    
    public void setTheme(int theme){
    }

}
