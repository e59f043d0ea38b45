/*
 * Static helpers that join their string arguments left to right, either into a new StringBuilder,
 * into a builder the caller supplies, or straight into a String.
 */
package androidx.activity;

/**
 * Shared string helpers of the app (URL building).
 */
public final class StringHelpers {
    /**
     * StringBuilder.append(String) writes a null argument as the text "null", so newBuilder(null,
     * "x") holds "nullx".
     */
    public static StringBuilder newBuilder(String a, String b) {
        StringBuilder sb = new StringBuilder();
        sb.append(a);
        sb.append(b);
        return sb;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Text already in sb stays in front. For example, sb holding "x" with "a" and "b" returns
     * "xab", and sb keeps that text too.
     */
    public static String appendToString(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String s) {
        StringBuilder sb = new StringBuilder();
        sb.append(s);
        return sb;
    }

    public static void append(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * The int is written in decimal before s, so 7 and "px" give "7px".
     */
    public static String concat(int i, String s) {
        return i + s;
    }
}
