package com.garsavo.opmw;

import android.graphics.Color;

/**
 * Build-wide settings read by the rest of the app.
 */
public class Settings {
    public static final boolean DBG = false;
    /** With DEBUG on, the user key carries fixed phone and device numbers. */
    public static final boolean DEBUG = false;

    /** Sent as "d:" in the user key; ApplicationState switches it to "android_tablet" on large screens. */
    public static String DEVICE_OS_CODE = "android";

    /** Sync periods in minutes offered by SyncPeriodScreen; index 7 is the default. */
    public static final int[] SYNC_PERIODS = {5, 10, 15, 20, 30, 45, 60, 120, 180, 240, 360, 480, 720, 1440, 2880};

    public static final int NEW_ANNOUNCEMENT_COLOR = Color.BLACK;
    public static final int OLD_ANNOUNCEMENT_COLOR = Color.GRAY;

    public static final String channelName = "Notifications";
    public static final String channelDescription = "Sync, download and message notifications";

    /** Salt of the preference obfuscator. */
    public static final byte[] SALT = new byte[] {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };
}
