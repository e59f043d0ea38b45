/*
 * Shows localized messages as toasts on the active activity's UI thread. The phrase argument is a
 * key looked up in the phrase table, and a nonzero error code adds the "error" phrase and the code
 * in front of the message. Without an active activity, the message goes to Logger instead.
 * displayToastString shows its text as given, with no phrase lookup, and drops the message when
 * there is no state or activity.
 */
package com.garsavo.opmw.util;

import android.widget.Toast;

import com.garsavo.opmw.ApplicationState;

public class Messenger {

  public static void displayToast(String phrase, ApplicationState state) {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    // Duration -1 ends up as a long toast, since only 0 maps to short.
    displayToast(phrase, 0, -1, state);
  }

  public static void displayToast(String phrase, int errorCode, ApplicationState state) {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    displayToast(phrase, errorCode, -1, state);
  }

  public static void displayToast(final String phrase, final int errorCode, final int duration,
                                  final ApplicationState state) {
    if (state.getActiveActivity() != null) {
      state.getActiveActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          String error = "";
          // Error code 0 means no prefix; for example 404 gives the "error" phrase, then " 404: ",
          // then the message.
          if (errorCode != 0) {
            error = state.phrases.getPhrase("error") + " " + errorCode + ": ";
          }
          StringBuilder sb = new StringBuilder();
          sb.append(error);
          sb.append(state.phrases.getPhrase(phrase));
          String finalMessage = sb.toString();
          int d = duration;
          // 0 selects LENGTH_SHORT; any other value, including -1, selects LENGTH_LONG.
          if (d == 0)
            d = Toast.LENGTH_SHORT;
          else
            d = Toast.LENGTH_LONG;
          // The toast uses the application state as its context.
          Toast.makeText(state, finalMessage, d).show();
        }
      });
    } else {
      // The message is built the same way as the toast text, but only logged.
      String error = "";
      if (errorCode != 0) {
        error = state.phrases.getPhrase("error") + " " + errorCode + ": ";
      }
      StringBuilder sb = new StringBuilder();
      sb.append(error);
      sb.append(state.phrases.getPhrase(phrase));
      String finalMessage = sb.toString();
      Logger.log("Messenger", finalMessage);
    }
  }

  public static void displayToastString(final String phrase, final ApplicationState state) {
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    String finalMessage = phrase;

    // With no state or no active activity, nothing is shown.
    if (state != null && state.getActiveActivity() != null) {
      Logger.log("Messenger", finalMessage);
      state.getActiveActivity().runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // The active activity is read again when the runnable runs on the UI thread.
          Toast.makeText(state.getActiveActivity(), phrase, Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}
