/*
 * Names the keys under which the app stores settings and session values in SharedPreferences. Each
 * key is a plain string constant, so every reader and writer of a setting uses the same key.
 */
package com.garsavo.opmw.constants;

/**
 * A collection of Shared Preference key constants.
 * These name the persistent key/value pairs provided by the SharedPreferences class.
 */
public class SharedPreference {

    /**
     * LANGUAGE_KEY and REGISTRATION_LANGUAGE_CODE_KEY are separate keys, "language" and
     * "reg_lang_code", so a value written under one is not seen through the other.
     */
    public static final String LANGUAGE_KEY = "language";

    public static final String SYNC_TOGGLE_KEY = "sync_toggle";

    public static final String SYNC_PERIOD_KEY = "sync_period";

    public static final String NONCE_KEY = "nonce";

    /**
     * USERNAME_KEY ("username") and USER_NAME_KEY ("user_name") differ only by an underscore but
     * are distinct keys, so mixing them up reads a different stored value.
     */
    public static final String USERNAME_KEY = "username";

    public static final String PASSWORD_KEY = "password";

    public static final String USER_NAME_KEY = "user_name";

    public static final String USER_ID_KEY = "user_id";

    /**
     * The token's field name does not match its stored string: the value is just "token", while
     * the timestamp and reauth keys below carry their own distinct strings.
     */
    public static final String USER_TOKEN_KEY = "token";
    
    public static final String USER_TOKEN_TIMESTAMP = "token_timestamp";

    public static final String USER_TOKEN_REAUTH_KEY = "token_reauth";

    public static final String REMEMBER_ME_KEY = "remember_me";

    public static final String USER_PASSWORD_TYPE_KEY = "password_type";

    public static final String PROMPT_PASSWORD_MODE_KEY = "prompt_password";

    public static final String SERVER_KEY = "server";

    public static final String CUST_ID_KEY = "cust_id";

    public static final String SORT_METHOD_KEY = "sort_method";

    /**
     * Several keys start with checkbox_ or screen_; the prefix is part of the stored key, so a
     * constant must keep it exactly to match values already saved.
     */
    public static final String AUTO_CLEANUP_KEY = "checkbox_autocleanup";

    public static final String AUTO_SYNC_KEY = "checkbox_autosync";

    public static final String ASSIGNMENT_FILE_DOWNLOAD_KEY = "checkbox_nugget_downloads";

    public static final String INFORMATION_DOWNLOAD_KEY = "checkbox_info_downloads";

    public static final String REGISTRATION_LANGUAGE_CODE_KEY = "reg_lang_code";

    public static final String FIRST_RUN_KEY = "first_run";

    public static final String REACTIVATE_KEY = "screen_activate";

    public static final String ERASE_KEY = "screen_settings_erase";

    public static final String VERSION_KEY = "screen_version";

    public static final String THUMBNAIL_MODE_KEY = "checkbox_thumbnails";

    public static final String VERBOSE_MODE_KEY = "checkbox_verbose";

    public static final String ABOUT_HEADER_KEY = "about_header";

    public static final String ABOUT_SCREEN_KEY = "screen_about";

    public static final String SYNC_PERIOD_SCREEN_KEY = "screen_sync_period";

    public static final String LICENSES_KEY = "screen_licenses";

    public static final String ENABLE_PUSH_NOTIFICATIONS = "checkbox_enablepush";

    public static final String HIDE_NOTIFICATIONS = "checkbox_hidenotifications";

    public static final String GCM_PROPERTY_ON_SERVER_EXPIRATION_TIME = "gcm_onServerExpirationTimeMs";

    public static final String GCM_PROPERTY_REG_ID = "gcm_registration_id";

    /**
     * Unlike the two GCM keys above it, this value has no gcm_ prefix, so a search for gcm_ keys
     * will not find it.
     */
    public static final String GCM_PROPERTY_APP_VERSION = "appVersion";

    public static final String UNIQUE_ID = "unique_id";

    public static final String ACRA_DISABLE = "acra.disable";
}
