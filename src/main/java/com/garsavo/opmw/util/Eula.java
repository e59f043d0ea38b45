/*
 * Keeps the user from using the app until an end-user agreement is accepted, storing acceptance as
 * a boolean in the "eula" shared preferences. show reloads those preferences and, if no acceptance
 * is stored, opens a CustomDialogFragment; when the fragment hands back its dialog, a worker
 * thread disables the agree button, downloads the agreement text and writes it into the dialog on
 * the UI thread. The preferences and the current AlertDialog live in static fields, so readEula
 * can toggle the agree button only after setAlertDialog has stored the dialog. Accepting stores
 * the flag and notifies an activity that implements OnEulaAgreedTo; refusing finishes the activity
 * and shuts the application down.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.ui.CustomDialogFragment;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class Eula {

  private static final boolean DBG = false;

  private static final String LOG_TAG = "Eula";

  private static final String ASSET_EULA = "EULA";

  private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

  private static final String PREFERENCES_EULA = "eula";

  /**
   * Callback for the activity that showed the dialog: if it implements this, it is called right
   * after acceptance is stored, since show returns false while the dialog is open.
   */
  public interface OnEulaAgreedTo {

    void onEulaAgreedTo();
  }

  private static TextView textView;

  /**
   * Cached preferences: loaded lazily by hasAgreed and resetAgreed and reloaded on every show, and
   * read back through getPreferences by the accept button handler.
   */
  private static SharedPreferences preferences;

  private static AlertDialog.Builder builder;

  /**
   * Dialog currently on screen, stored when the fragment delivers it; readEula's UI runnables read
   * it through getAlertDialog to enable or disable the agree button.
   */
  private static AlertDialog alertDialog;

  public static AlertDialog getAlertDialog() {
    return alertDialog;
  }

  private static void accept(SharedPreferences preferences) {
    try {
      // commit writes synchronously, so the flag is on disk before the agree callback runs.
      preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    } catch (Exception e) {
    }
  }

  public static SharedPreferences getPreferences() {
    return preferences;
  }

  public static void setAlertDialog(AlertDialog alertDialog) {
    Eula.alertDialog = alertDialog;
  }

  private static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Marks the EULA as accepted in the given preferences.
   *
   * @param preferences The preferences to store the acceptance in.
   */
  public static void acceptEula(SharedPreferences preferences) {
    accept(preferences);
  }

  /**
   * The EULA as an HTML-formatted String.
   *
   * @param activity The Activity used to download the EULA.
   * @return The EULA text, or the offline message if it could not be downloaded.
   */
  public static String getEulaText(Activity activity) {
    return readEula(activity);
  }

  public static void refuseEula(Activity activity) {
    refuse(activity);
  }

  /**
   * Check if the user has agreed already.
   *
   * @param activity The activity to load preferences from.
   * @return Whether the user has agreed to the EULA.
   */
  public static boolean hasAgreed(Activity activity) {
    if (preferences == null) {
      // Loaded only on the first call; later calls reuse the cached preferences.
      preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
    }
    // Defaults to false, so a fresh install or cleared data counts as not agreed.
    return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
  }

  private static String readEula(Activity activity) {
    String eulaText = "";
    ApplicationState applicationState = (ApplicationState) activity.getApplication();
    if (Connector.hasInternetConnection(activity)) {
      try {
        // Seeded with 200, which equals HTTP_OK, so the status check below passes unless
        // downloadString stores a different value.
        ValueHolder<Integer> vh = new ValueHolder<Integer>(200);
        String eulaAddress = applicationState.phrases.getPhrase("about_tandclink").replace("http://", "https://");
        Connector connector = new Connector(applicationState);
        eulaText = connector.downloadString(eulaAddress, vh, 0, true);
        int statusCode = vh.getValue();
        // Only a 200 status enables the agree button and returns the downloaded text; any other
        // status disables the button and falls through to the offline phrase.
        if (statusCode == HttpURLConnection.HTTP_OK) {
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              //enable the "I agree"
              getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }

          });
          return eulaText;
        } else {
          activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
              //disable the "I agree"
              getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

          });
        }
      } catch (Exception ex) {
        // After an exception the button state is left as it was, and the offline phrase is
        // returned.
        Logger.log("EULA", ex);
      }
    } else {
      // With no connection the button is disabled only if a dialog has already been stored.
      if (alertDialog != null) {
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            //disable the "I agree"
            getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          }

        });

      }
    }
    // Every path except a successful download ends here and shows the offline-mode phrase instead
    // of the agreement.
    return applicationState.phrases.getPhrase("offline_mode");
  }

  private static void refuse(Activity activity) {
    try {
      // Closes the current screen first, then shuts down the whole application.
      activity.finish();
      ValidationUtils.shutdownApplication();
    } catch (Exception e) {
    }
  }

  public static void resetAgreed(Activity activity) {
    if (preferences == null) {
      preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
    }
    // Clearing the flag makes the next show open the dialog again.
    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, false).commit();
  }

  /**
   * Returns true only when acceptance is already stored; false means the dialog is open, and the
   * caller should wait for onEulaAgreedTo.
   */
  public static boolean show(final FragmentActivity activity, ApplicationState applicationState) {
    preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
    // While a dialog is visible, no second one is opened; the stored flag is just reported.
    if (alertDialog != null && alertDialog.isShowing())
      return hasAgreed(activity);
    if (!hasAgreed(activity)) {
      showDialogEula(activity, applicationState);
      return false;
    } else {
      return true;
    }
  }

  private static void showDialogEula(final FragmentActivity activity, final ApplicationState applicationState) {
    try {
      // The callbacks hold the activity weakly, so a pending dialog or download thread does not
      // keep a finished activity in memory.
      final WeakReference<FragmentActivity> myActivity = new WeakReference<FragmentActivity>(activity);
      Bundle args = new Bundle();
      args.putString("title", applicationState.phrases.getPhrase("eula"));
      args.putString("yes", applicationState.phrases.getPhrase("eula_accept"));

      args.putString("no", applicationState.phrases.getPhrase("eula_reject"));

      // Dialog type 45; in the listener, button 0 accepts and button 1 refuses, and other ids are
      // ignored.
      CustomDialogFragment myDialog = CustomDialogFragment.newInstance(45, args, new DialogEventListener() {

        @Override
        public void onButtonClicked(int buttonID, Bundle params) {
          try {
            if (buttonID == 0) {
              acceptEula(getPreferences());
              if (myActivity.get() instanceof OnEulaAgreedTo) {
                ((OnEulaAgreedTo) myActivity.get()).onEulaAgreedTo();
              }
            } else if (buttonID == 1) {
              refuseEula(myActivity.get());
            }
          } catch (Exception ex) {
          }
        }

      });

      myDialog.subscribeToDataEvents(new DialogDataListener() {

        @Override
        public void onReceiveDialog(Dialog receivedDialog) {

          try {
            // Must be stored before the thread starts, because the runnables in readEula and below
            // read the dialog through getAlertDialog.
            setAlertDialog((AlertDialog) receivedDialog);

            // The download runs off the UI thread; only the button and text updates are posted
            // back with runOnUiThread.
            Thread t = new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  // The agree button starts disabled, so the user cannot accept before the text
                  // has loaded; readEula enables it only on a successful download.
                  myActivity.get().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      try {
                        if (getAlertDialog() != null) {
                          View b = getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
                          if (b != null)
                            b.setEnabled(false);
                        }
                      } catch (Exception ex) {
                      }
                    }

                  });
                  // Blocks this worker thread until the download finishes or fails.
                  final String string = getEulaText(myActivity.get());

                  myActivity.get().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      try {
                        if (getAlertDialog() != null) {
                          TextView t = ((TextView) getAlertDialog().findViewById(R.id.text));
                          // The text is HTML, so Html.fromHtml turns its markup into styled text
                          // for the dialog body.
                          t.setText(Html.fromHtml(string));
                        }
                      } catch (Exception ex) {
                      }
                    }

                  });
                } catch (Exception ex) {
                }
              }

            });
            t.start();
          } catch (Exception ex) {

          }
        }

      });
      myDialog.show(myActivity.get().getSupportFragmentManager(), "dialog45");
    } catch (Exception ex) {
    }
  }
}
