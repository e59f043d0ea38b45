/*
 * Shows the EULA as one onboarding slide and gates moving past it on the user accepting. On
 * resume, a worker thread fetches the text from the URL held in the "eula_url" phrase, or falls
 * back to the "offline_mode" phrase, and hands it to the UI thread to render as HTML. Whether the
 * download succeeded and whether the EULA was agreed are kept in static fields shared by every
 * instance. setUserVisibleHint and the UI-thread callback read those fields to enable the progress
 * button and lock forward swiping. The AppIntroEvent subscriber registered in onCreateView records
 * acceptance, and isPolicyRespected lets the pager advance only while every subscriber accepts a
 * "scroll" message.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.paolorotolo.appintro.AppIntroBase;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.containers.AppIntroEvent;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.Logger;

import java.net.HttpURLConnection;

public class OnboardEula extends OnPointFragment implements ISlideBackgroundColorHolder, ISlidePolicy {
    private static final String LOG_TAG = "OnboardEula";
    private static final boolean DBG = false;
    private static final String PREFERENCES_EULA = "eula";
    /**
     * Resolves to "eula.accepted", a boolean key inside the "eula" preferences file.
     */
    private static final String PREFERENCE_EULA_ACCEPTED = PREFERENCES_EULA
            + ".accepted";

    /**
     * Static and null until some instance has run onCreateView; the subscriber's "next" handler
     * writes through it, so it must have been assigned by then.
     */
    private static SharedPreferences preferences;
    /**
     * Set by downloadEula and read when choosing between the enabled "eula_accept" button and a
     * disabled progress button, so a later instance sees the last download's result.
     */
    private static boolean successfullyDownloadedEula = false;
    /**
     * In-memory agreement flag, set only through setEulaAgreed and not reset anywhere here; the
     * persisted copy lives under PREFERENCE_EULA_ACCEPTED.
     */
    private static boolean eula_agreed = false;

    private static int TEXT_SIZE = 16;
    private ApplicationState rec;

    /**
     * Assigned in onCreate and read by the worker and UI-thread runnables in onResume to reach rec
     * and the visibility hint.
     */
    private OnboardEula self;
    private boolean swipeEnabled = true;
    AppIntroEvent eventListener = null;

    /**
     * Returns the instance's ApplicationState, which stays null until that instance's onCreate has
     * run.
     */
    public static ApplicationState getRec(OnboardEula self) {
        return self.rec;
    }
    public static void enableSwipe(OnboardEula self){
        self.swipeEnabled = true;
    }

    public static int getTextSize() {
        return TEXT_SIZE;
    }

    /**
     * Loads the EULA text.
     *
     * @return the EULA text as a string.
     */
    private static String downloadEula(Activity activity, ApplicationState rec) {
        // Without a connection no request is made, and the slide shows the offline phrase with the
        // flag cleared.
        if (Connector.hasInternetConnection(activity)) {
            try {
                // The holder starts at 200 and is compared after downloadString, so any other
                // status code written into it sends the method to the offline text.
                ValueHolder<Integer> ret = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
                String eula_url = rec.phrases.getPhrase("eula_url");
                Connector connector = new Connector(rec);
                String response = connector.downloadString(eula_url, ret, 0, true);
                if (ret.getValue() == HttpURLConnection.HTTP_OK) {
                    successfullyDownloadedEula = true;
                    return response;
                } else {
                    // not a 200, set eula to offline
                    successfullyDownloadedEula = false;
                }
            } catch (Exception ex) {
                // The exception is only logged; successfullyDownloadedEula keeps whatever value it
                // had before, and control falls through to the offline phrase.
                Logger.log("EULA", ex);
            }
        } else {
            successfullyDownloadedEula = false;
        }

        // Reached on no connection, a non-200 status or an exception.
        return rec.phrases.getPhrase("offline_mode");
    }

    public static boolean isEulaAgreed() {
        return eula_agreed;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static boolean isSuccessfullyDownloadedEula() {
        return successfullyDownloadedEula;
    }

    public static void setEulaAgreed() {
        eula_agreed = true;
    }

    /**
     * Runs the download on the calling thread; onResume calls it from a worker thread rather than
     * the UI thread.
     */
    public static String loadEula(FragmentActivity activity, ApplicationState rec) {
        return downloadEula(activity, rec);
    }

    public static OnboardEula newInstance() {
        OnboardEula fragment = new OnboardEula();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return Color.parseColor("#6585ec");
    }

    @Override
    public boolean isPolicyRespected() {
        // Starts true and is ANDed with each client's reply, so one false reply blocks the page
        // change and an empty client list lets it through.
        boolean sent = true;
        if (getUserVisibleHint()) {
            for (AppIntroEvent client : ((OnPointOnboarding)getActivity()).getEventClients()) {
                // Each client is told "scroll" along with the pager's current index; this slide's
                // own subscriber always replies true.
                sent &= client.onMessageReceived("scroll",((OnPointOnboarding) getActivity()).getPager().getCurrentItem());
            }
            // The non-short-circuit & means every client has already been notified before
            // swipeEnabled is consulted.
            return swipeEnabled & sent;
        }
        // While the slide is not visible, the policy never blocks navigation.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
    }

    /*----------------------------------------------
    ||                                            ||
    ||                  Callbacks                 ||
    ||                                            ||
    ----------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application is cast to ApplicationState and registered as holding the active
        // fragment only once per instance.
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }
        this.self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.onboarding_eula, container, false);
        try {
            // The preferences need an attached activity, which is why they are opened here rather
            // than in the static fields.
            preferences = getActivity().getSharedPreferences(PREFERENCES_EULA,
                    Context.MODE_PRIVATE);
            this.eventListener = new AppIntroEvent() {
                @Override
                public int getLayoutResourceId() {
                    return R.layout.onboarding_eula;
                }

                @Override
                public boolean onMessageReceived(String message,Fragment fragment){
                    return false;
                }

                @Override
                public boolean onMessageReceived(String message, int slideIndex) {

                    try {
                        // Only a "next" message for pager index 2 counts as acceptance; every
                        // other message is ignored but still answered with true.
                        if (message.equals("next") && slideIndex == 2) {
                            // commit() writes synchronously, so the accepted flag is on disk
                            // before swiping is unlocked.
                            getPreferences().edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                            setEulaAgreed();
                            ((AppIntroBase)getActivity()).setNextPageSwipeLock(!OnboardEula.isEulaAgreed());
                            OnboardEula.enableSwipe(OnboardEula.this);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            };

            ((OnPointOnboarding)getActivity()).addSubscriber(eventListener);

            TextView title = (TextView) rootView.findViewById(R.id.title);
            // The title shows the localized "eula" phrase in upper case.
            title.setText(rec.phrases.getPhrase("eula").toUpperCase());

        } catch (Exception e) {
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // load the EULA off the main thread, then show it on the UI thread
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Runs off the UI thread; if the fragment has detached and getActivity()
                        // returns null, the exception is swallowed and the text is never shown.
                        final String string = loadEula(getActivity(), OnboardEula.getRec(self));
                        // View changes must happen on the UI thread, so the downloaded text is
                        // posted back through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    TextView eulaView = (TextView) getView().findViewById(R.id.eula_text);
                                    // The EULA text, or the offline phrase, is treated as HTML, so
                                    // markup is rendered rather than shown literally.
                                    Spanned s = Html.fromHtml(string);
                                    eulaView.setText(s);
                                            // This repeats the button decision from
                                            // setUserVisibleHint because the download may finish
                                            // after the slide has already become visible.
                                            if (self.getUserVisibleHint()) {
                                                if (isSuccessfullyDownloadedEula()) {
                                                    ((OnPointOnboarding) getActivity()).setImageNext(
                                                            OnPointOnboarding.textAsBitmap(
                                                                    OnboardEula.getRec(self).phrases.getPhrase("eula_accept"),
                                                                    OnboardEula.getTextSize(), Color.parseColor("#ffffff"), getContext()));
                                                    ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(true);
                                                } else {
                                                    ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(false);
                                                }
                                            }


                                } catch (Exception e) {
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });
            worker.start();
        }catch(Exception e){}
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Needs the view to exist; the colour is applied to the layout's main container.
        getView().findViewById(R.id.main).setBackgroundColor(backgroundColor);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the transition to visible configures the pager; hiding the slide leaves its
        // settings as they were.
        if (isVisibleToUser) {
            ((AppIntroBase)getActivity()).showSkipButton(false);
            ((AppIntroBase)getActivity()).setNextPageSwipeLock(!eula_agreed);
            // Before a download has finished this reads the previous result, and onResume's UI
            // callback corrects the button afterwards.
            if (successfullyDownloadedEula) {
                ((OnPointOnboarding) getActivity()).setImageNext(OnPointOnboarding.textAsBitmap(rec.phrases.getPhrase("eula_accept"), TEXT_SIZE, Color.parseColor("#ffffff"), getContext()));
                ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(true);
            } else {
                ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(false);
            }
        }
    }
}
