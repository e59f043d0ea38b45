package com.garsavo.opmw.security;

/**
 * Base64 for the user key and stored secrets: one line, and the URL-safe alphabet, since the key
 * travels in URL path segments.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.URL_SAFE);
    }
}
