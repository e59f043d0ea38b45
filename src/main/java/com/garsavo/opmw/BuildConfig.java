package com.garsavo.opmw;

/**
 * Stands in for the BuildConfig that the Android Gradle plugin generates (the Maven build has none).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean DBG = false;
    public static final String APPLICATION_ID = "com.garsavo.opmw";
}
