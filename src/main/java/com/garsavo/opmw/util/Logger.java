/*
 * Logging entry points with level constants from DEBUG 0 to ERROR 4. log(Object) and log(String,
 * Object) forward to log(tag, entry, type) at DEBUG level. That method and the boolean overload
 * have empty bodies, so logging calls print nothing.
 */
package com.garsavo.opmw.util;

public class Logger {

  public final static int DEBUG = 0;

  public final static int WARN = 1;

  public final static int INFO = 2;

  public final static int FINE = 3;

  public final static int ERROR = 4;

  private static String className(String className) {
    // Keeps the text after the last dot, for example "a.b.Main" gives "Main"; with no dot,
    // lastIndexOf gives -1, so the whole string is kept.
    return className.substring(className.lastIndexOf(".") + 1);
  }

  public static void log(Object text) {
    log("", text);
  }

  public static void log(String tag, Object text) {
    log(tag, text, DEBUG);
  }

  public static void log(String tag, Object text, boolean on) {

  }

  private static String getStack(Exception ex) {
    // Formats the exception's toString, then each stack frame on its own tab-indented line, ending
    // with a blank line.
    StackTraceElement[] arr = ex.getStackTrace();
    StringBuilder sb = new StringBuilder(ex.toString());
    sb.append("\n");
    for (int i = 0; i < arr.length; i++) {
      sb.append("\t");
      sb.append(arr[i].toString());
      sb.append("\n");
    }
    return sb.append("\n").toString();
  }

  public static void log(String tag, Object entry, int type) {
  }
}
