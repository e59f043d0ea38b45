package com.garsavo.opmw.json;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.GeoFenceLocationsUpdatedEvent;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

import e.g.a.b.a;
import java.util.ArrayList;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Parser {
    /**
     * Applies the server's environment JSON. It writes customer and user preferences inside one
     * database transaction, queues any needed downloads, then rewrites the JSON and saves it as
     * environment.json. If the production server has changed, it also moves local storage. Returns
     * false if any exception escapes and true otherwise. The finally block runs in both cases.
     */
    public static boolean parseEnvironment(JSONObject environmentJson, final ApplicationState rec) {
        rec.db.startTransaction();
        try {
            // These required keys are all read before the first write, so a missing or wrongly
            // typed one aborts with false before any preference changes. The keys read inline
            // further down (gateway_url through downloadwindow_end) are also required, but they
            // fail after earlier writes in the same transaction.
            boolean encrypted = environmentJson.getBoolean("encrypt_mobile_data");
            String widgetVersion = environmentJson.getString("widget_version");
            String gatewayVersion = environmentJson.getString("gateway_version");
            String widgetUrl = environmentJson.getString("widget_url");
            boolean updateRequired = environmentJson.getBoolean("update_required");
            boolean passwordPrompt = environmentJson.getBoolean("password_prompt");
            // Kept for the end of the method, where it decides whether the local server must
            // change.
            String productionUrl = environmentJson.getString("production_url");
            String stagingUrl = environmentJson.getString("staging_url");
            boolean changePassword = environmentJson.getBoolean("change_pswd");
            int minPasswordLength = environmentJson.getInt("pswd_length");
            boolean strongPassword = environmentJson.getBoolean("pswd_strong");
            boolean complexPassword = environmentJson.getBoolean("pswd_complex");
            int inactiveWipe = environmentJson.getInt("inactive_wipe");
            String passwordExpires = environmentJson.getString("password_expires");
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", encrypted);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_version", gatewayVersion);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_widget_version", widgetVersion);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_widget_url", widgetUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_update_required", updateRequired);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", passwordPrompt);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", productionUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", stagingUrl);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password", changePassword);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_length", minPasswordLength);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_strong", strongPassword);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_complex", complexPassword);
            // This one is stored through the encrypted setter, unlike the neighbouring settings.
            // Reads of this key have to use the matching form.
            rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_inactive_wipe", inactiveWipe, rec);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_password_expires", passwordExpires);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_url", environmentJson.getString("gateway_url"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_login_attempts", environmentJson.getInt("login_attempts"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_login_failure_action", environmentJson.getString("login_failure"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mtn_required", environmentJson.getBoolean("mtn"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_esn_required", environmentJson.getBoolean("esn"));
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_self_register", environmentJson.getBoolean("self_register"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window", environmentJson.getString("downloadwindow"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_start", environmentJson.getInt("downloadwindow_start"));
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_download_window_end", environmentJson.getInt("downloadwindow_end"));

            if (environmentJson.has("useopenid")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_openid", environmentJson.getBoolean("useopenid"));
            }
            if (environmentJson.has("mymedia_audio")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_audio", environmentJson.getBoolean("mymedia_audio"));
            }
            if (environmentJson.has("mymedia_video")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", environmentJson.getBoolean("mymedia_video"));
            }
            if (environmentJson.has("mymedia_image")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", environmentJson.getBoolean("mymedia_image"));
            }

            if (environmentJson.has("menu_assignments")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_assignments", environmentJson.getString("menu_assignments"));
            }
            if (environmentJson.has("menu_messages")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_messages", environmentJson.getString("menu_messages"));
            }
            if (environmentJson.has("menu_search")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_search", environmentJson.getString("menu_search"));
            }
            if (environmentJson.has("menu_mynetworks")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mynetworks", environmentJson.getString("menu_mynetworks"));
            }
            if (environmentJson.has("menu_mymedia")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mymedia", environmentJson.getString("menu_mymedia"));
            }
            if (environmentJson.has("menu_customlink")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink", environmentJson.getString("menu_customlink"));
            }
            if (environmentJson.has("menu_customlinkurl")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink_url", environmentJson.getString("menu_customlinkurl"));
            }
            if (environmentJson.has("menu_status")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_status", environmentJson.getString("menu_status"));
            }
            if (environmentJson.has("menu_gamification")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_gamification", environmentJson.getString("menu_gamification"));
            }
            if (environmentJson.has("gamification")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_enabled_gamification", environmentJson.getBoolean("gamification"));
            }
            if (environmentJson.has("shortcut")) {
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", environmentJson.getString("shortcut"));
            }

            if (environmentJson.has("idle_timeout")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_idle_timeout", rec.obfuscator.obfuscate(environmentJson.getString("idle_timeout")));
            } else {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_idle_timeout", rec.obfuscator.obfuscate("30"));
            }

            if (environmentJson.has("group_name")) {
                // Renames whichever group id is currently stored, or group 0 when none is set.
                rec.db.updateGroupName(rec.db.getIntCustomerPreference(
                        PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0),
                        environmentJson.getString("group_name"));
            }
            // Stored as a boolean that is true only for exactly "honor". The raw string is stored
            // again further down under a different key.
            if (environmentJson.has("mobile_completion")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_honor_system_completions",
                        environmentJson.getString("mobile_completion").equals("honor"));
            }

            if (environmentJson.has("help_url")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_support_url", environmentJson.getString("help_url"));
            }

            if (environmentJson.has("show_notifications")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notifications", environmentJson.getBoolean("show_notifications"));
                // Always written as the negation of the customer setting, so the two stay
                // opposite.
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_hide_notifications", !environmentJson.getBoolean("show_notifications"));

            }
            if (environmentJson.has("show_notes")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notes", environmentJson.getBoolean("show_notes"));
            }
            if (environmentJson.has("mobile_completion")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_completion", environmentJson.getString("mobile_completion"));
            }
            if (environmentJson.has("mobile_comments")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_comments", environmentJson.getString("mobile_comments"));
            }
            if (environmentJson.has("search_scope")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_search_scope", environmentJson.getString("search_scope"));
            }
            if (environmentJson.has("scorm_api_version")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version", environmentJson.getInt("scorm_api_version"));
            }
            if (environmentJson.has("pref_lang")) {
                // Only a language different from the stored one (default "defen") is applied.
                // Phrases switch only if the customer has that language. Otherwise the preference
                // changes but the phrases stay as they were.
                String currentLang = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen");
                String prefLang = environmentJson.getString("pref_lang");
                if (!prefLang.equals(currentLang)) {
                    rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", prefLang);
                    if (rec.db.getCustomerLanguage(PrefsUtils.getCustId(rec), environmentJson.getString("pref_lang")) != null)
                        rec.phrases.applyLanguage(environmentJson.getString("pref_lang"), false);
                }
            }
            // A value of "0" is ignored, keeping the previously stored background.
            if (environmentJson.has("background") && !environmentJson.getString("background").equals("0")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", environmentJson.getString("background"));
            }
            if (environmentJson.has("outside_content")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_outside_content", environmentJson.getString("outside_content"));
            }
            if (environmentJson.has("mobile_sync")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_sync", environmentJson.getString("mobile_sync"));
            }
            if (environmentJson.has("shared_device_reauth")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_shared_device_reauth", environmentJson.getString("shared_device_reauth"));
            }
            if (environmentJson.has("background_sync")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background_sync", environmentJson.getString("background_sync"));
            }
            // In the opui and hierarchy blocks, an absent key yields 0 or false locally but leaves
            // the previously stored preference untouched.
            final int opuiId;
            if (environmentJson.has("opui_id")) {
                opuiId = environmentJson.getInt("opui_id");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_id", opuiId);
            } else {
                opuiId = 0;
            }
            final int opuiVer;
            if (environmentJson.has("opui_ver")) {
                opuiVer = environmentJson.getInt("opui_ver");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver", opuiVer);
            } else {
                opuiVer = 0;
            }
            final long opuiFileSize;
            if (environmentJson.has("opui_file_size")) {
                opuiFileSize = environmentJson.getLong("opui_file_size");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_file_size", opuiFileSize);
            } else {
                opuiFileSize = 0;
            }
            // Queues a download only when opui_id is nonzero and the recorded downloaded version
            // is below the offered one. The default -1 means nothing has been recorded yet, so any
            // version of 0 or more triggers a download. For example, downloaded 3 and offered 4
            // downloads; offered 3 does nothing.
            if (opuiId != 0 && rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver_downloaded", -1) < opuiVer) {
                final DownloadFile opuiFile = new DownloadFile(0, "opui", "",
                        FileUtils.getOPUIFile(rec, opuiVer), opuiFileSize);
                // The downloaded version is recorded only when this action runs. If the download
                // never finishes, the next parse queues it again.
                opuiFile.setFinishedAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_opui_ver_downloaded", opuiVer);
                        } catch (Exception ignored) {
                        }
                    }
                });
                rec.useTransferService(new Runnable() {
                    @Override
                    public void run() {
                        // When filePool is null, nothing is queued and nothing is recorded, so a
                        // later parse retries.
                        if (rec.filePool != null)
                            rec.filePool.addDownload(opuiFile, false, true);
                    }
                });
            }
            final boolean hasHierarchy;
            if (environmentJson.has("has_hierarchy")) {
                hasHierarchy = environmentJson.getBoolean("has_hierarchy");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_has_hierarchy", hasHierarchy);
            } else {
                hasHierarchy = false;
            }
            final int finalHierarchy_ver;
            if (environmentJson.has("hierarchy_ver")) {
                finalHierarchy_ver = environmentJson.getInt("hierarchy_ver");
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver", finalHierarchy_ver);
            } else {
                finalHierarchy_ver = 0;
            }
            // The check is "differs", not "lower", so a version moving backwards also
            // re-downloads. A missing file re-downloads even when the versions match. In every
            // other case, including has_hierarchy false (version 0), the file on disk for the
            // current version is parsed.
            if (hasHierarchy && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_hierarchy_ver_downloaded", -1) != finalHierarchy_ver || !FileUtils.getHierarchyFile(rec, finalHierarchy_ver).exists())) {
                downloadHierarchy(rec, finalHierarchy_ver);
            } else {
                parseHierarchy(FileUtils.getHierarchyFile(rec, finalHierarchy_ver), rec);
            }
            if (environmentJson.has("xapi_endpoint")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_xapi_endpoint", environmentJson.getString("xapi_endpoint"), rec);
            }
            if (environmentJson.has("mobile_sso_url")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", environmentJson.getString("mobile_sso_url"), rec);
            }
            if (environmentJson.has("sync_delay")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sync_delay", environmentJson.getInt("sync_delay"), rec);
            }
            if (environmentJson.has("favorites")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_favorites", environmentJson.getBoolean("favorites"));
            }
            if (environmentJson.has("rating")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_rating", environmentJson.getString("rating"));
            }
            // The user is saved only when all three keys are present. The local id comes from the
            // token session, or is otherwise looked up by customer and username.
            if (environmentJson.has("user_id") && environmentJson.has("user_name") && environmentJson.has("user_organization")) {
                int userId;
                if (SessionUtils.isAuthUsingTokens(rec)) {
                    userId = PrefsUtils.getUserId(rec);
                } else {
                    userId = rec.db.getUserId(PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec));
                }

                // The crash-report id combines the server with the server-side user id, e.g.
                // "host:42".
                FirebaseCrashlytics.getInstance().setUserId(PrefsUtils.getServer(rec) + ":" + environmentJson.getInt("user_id"));
                rec.db.saveUser(userId, environmentJson.getInt("user_id"), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), environmentJson.getString("user_name"), environmentJson.getString("user_organization"), null, "", null, null, null, 0, 0, 0);
            }


            // This block has its own catch, so a missing or malformed "mymedia" never fails the
            // whole parse. If it throws partway, the unused categories are not deleted and the
            // existing ones stay.
            try {
                JSONArray mediaCategories = environmentJson.getJSONArray("mymedia");
                // Starting with "-1" keeps the id list non-empty even for an empty array. Ids 4
                // and 9 produce "-1, 4, 9".
                StringBuilder categoriesIds = new StringBuilder("-1");
                for (int i = 0, l = mediaCategories.length(); i < l; i++) {
                    JSONObject category = mediaCategories.getJSONObject(i);
                    int catId = category.getInt("id");
                    String catName = category.getString("name");
                    String catDesc = category.getString("desc");
                    rec.db.saveMediaCategory(new MediaCategory(catId, catName, catDesc, ""));

                    categoriesIds.append(", ").append(catId);
                }
                rec.db.deleteUnusedMediaCategories(categoriesIds.toString());
            } catch (Exception ignored) {
            }

            if (environmentJson.has("token_reauth")) {
                PrefsUtils.setTokenReauth(environmentJson.getString("token_reauth"), rec);
            }

            if (environmentJson.has("communication_method")) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_communication_method", environmentJson.getString("communication_method"));
            }

            // From here on, absent keys are written with defaults. Unlike the optional keys above,
            // this overwrites any earlier stored value.
            String realGatewayVersion = "5.0";
            if (environmentJson.has("real_gateway_version")) {
                realGatewayVersion = environmentJson.getString("real_gateway_version");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_real_gateway_version", realGatewayVersion);

            String syncMethod = "sync2";
            if (environmentJson.has("sync_method")) {
                syncMethod = environmentJson.getString("sync_method");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sync_method", syncMethod);

            String gdprEnabled = "Off";
            if (environmentJson.has("gdpr_enabled")) {
                gdprEnabled = environmentJson.getString("gdpr_enabled");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", gdprEnabled);

            String gdprAccepted = "Pending";
            if (environmentJson.has("gdpr_accepted")) {
                gdprAccepted = environmentJson.getString("gdpr_accepted");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", gdprAccepted);

            String gdprAcceptedDate = "";
            if (environmentJson.has("gdpr_accepted_date")) {
                gdprAcceptedDate = environmentJson.getString("gdpr_accepted_date");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted_date", gdprAcceptedDate);

            String gdprExitOption = "";
            if (environmentJson.has("gdpr_exit_option")) {
                gdprExitOption = environmentJson.getString("gdpr_exit_option");
            }
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_exit_option", gdprExitOption);
            boolean applyGeofencing = false;
            if (environmentJson.has("apply_geofencing")) {
                applyGeofencing = environmentJson.getBoolean("apply_geofencing");
            }
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_apply_geofencing", applyGeofencing);
            // Login launch is enabled only for exactly "On". When absent, status defaults to 6,
            // type to "" and id to 0.
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_enabled", environmentJson.has("login_launch_enabled") ? environmentJson.getString("login_launch_enabled").equals("On") : false);
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_status", environmentJson.has("login_launch_status") ? environmentJson.getInt("login_launch_status") : 6);
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_type", environmentJson.has("login_launch_object_type") ? environmentJson.getString("login_launch_object_type") : "");
            rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_id", environmentJson.has("login_launch_object_id") ? environmentJson.getInt("login_launch_object_id") : 0);
            // 0 is stored when the key is absent.
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_content_timeout", environmentJson.has("mobilecontenttimeout") ? environmentJson.getInt("mobilecontenttimeout") : 0);

            if (environmentJson.has("assigned_groups")) {
                JSONArray groups = environmentJson.getJSONArray("assigned_groups");
                ArrayList<String> assignedGroups = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    int groupId = group.getInt("id");

                    assignedGroups.add(groupId + "");
                }
                // Ids are joined with commas, e.g. 12 and 40 become "12,40". An empty array stores
                // "". An absent key leaves the previous list.
                rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_assigned_groups", assignedGroups.size() > 0 ? TextUtils.join(",", assignedGroups) : "");

            }

            int userId = PrefsUtils.getUserId(rec);
            ArrayList<OPLocation> locations = new ArrayList<>();
            if (environmentJson.has("geofencing_locations")) {
                // Stored locations are cleared only when the key is present, so an empty array
                // removes them all. They are saved regardless of apply_geofencing, but the event
                // is posted only when it is true.
                rec.db.clearUserLocations(userId);
                JSONArray locationsJson = environmentJson.getJSONArray("geofencing_locations");
                for (int i = 0; i < locationsJson.length(); i++) {
                    JSONObject locationJson = locationsJson.getJSONObject(i);

                    OPLocation location = new OPLocation(
                            locationJson.getInt("ou_id"),
                            locationJson.getString("name"),
                            locationJson.getString("lat"),
                            locationJson.getString("long"),
                            locationJson.getInt("radius"));
                    locations.add(location);

                    rec.db.saveUserLocation(userId, location);
                }
                if (applyGeofencing)
                    EventBus.getDefault().post(new GeoFenceLocationsUpdatedEvent(locations));
            }

            // The thread starts only when the user's timezone id differs from the device's default
            // id.
            if (environmentJson.has("user_timezone") && !environmentJson.getString("user_timezone").equals(TimeZone.getDefault().getID())) {
                new Thread(new a(rec)).start();
            }
            // The caller's JSON is changed in place. Client-side keys are added and the settings
            // consumed above are removed before the file is written.
            environmentJson.put("imgpath", Path.CONTENT_PROVIDER_PREFIX + Path.THUMBNAIL_DIRECTORY + "/");
            environmentJson.put("image_path", Path.CONTENT_PROVIDER_PREFIX + Path.THUMBNAIL_DIRECTORY + "/");
            environmentJson.put("platform", "android");
            // True when a current group id above 0 is stored.
            environmentJson.put("sharedDevice", rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) > 0);
            environmentJson.put("use_sockets", true);
            environmentJson.put("date_format", rec.phrases.getPhrase("date_format"));
            environmentJson.put("time_format", rec.phrases.getPhrase("time_format"));
            environmentJson.put("date_format_short", rec.phrases.getPhrase("date_format_short"));
            environmentJson.remove("widget_version");
            environmentJson.remove("update_required");
            environmentJson.remove("gateway_url");
            environmentJson.remove("production_url");
            environmentJson.remove("staging_url");
            environmentJson.remove("widget_url");
            environmentJson.remove("encrypt_mobile_data");
            environmentJson.remove("password_prompt");
            environmentJson.remove("login_attempts");
            environmentJson.remove("login_failure");
            environmentJson.remove("change_pswd");
            environmentJson.remove("pswd_length");
            environmentJson.remove("pswd_strong");
            environmentJson.remove("pswd_complex");
            environmentJson.remove("inactive_wipe");
            environmentJson.remove("password_expires");
            environmentJson.remove("mtn");
            environmentJson.remove("esn");
            environmentJson.remove("self_register");
            environmentJson.remove("icons");
            saveJSONtoFile(environmentJson, "environment.json", rec);

            // Move the database and files when the production server changed
            String oldServer = PrefsUtils.getServer(rec).toLowerCase();
            // Normalises the server URL before comparing it. The scheme is removed, every slash is
            // stripped (including inner ones) and the result is lower-cased. A trailing slash or a
            // case difference therefore does not count as a server change.
            String newServer = Converter.INSTANCE.removeProtocol(productionUrl.trim()).replaceAll("/", "").toLowerCase();
            if (!newServer.equals(oldServer)) {
                PrefsUtils.setServer(rec, newServer);

                // Syncing is stopped before the database it uses is closed and moved.
                if (rec.syncEngine != null) {
                    rec.syncEngine.stopSelf();
                    rec.syncEngine.stopSyncing(false);
                }

                // The transaction is finished and the database closed before its files are moved.
                // Setting rec.db to null makes the finally block skip a second finishTransaction.
                rec.db.finishTransaction();
                rec.db.close();
                rec.db = null;
                DB.moveDatabase(oldServer, newServer, rec);
                // Runs after the database move, and before the server directory is moved and the
                // paths rebuilt.
                rec.switchApplicationContext(newServer, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), false);
                Path.moveServerDirectory(oldServer, newServer, rec);
                Path.reinitializePaths(newServer, rec);
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rec.db != null)
                    rec.db.finishTransaction();
            } catch (Exception ignored) {
            }
            // Runs on success and failure alike, so cached data is rebuilt after every attempt.
            rec.OPCache.reset();
        }
        return true;
    }

}
