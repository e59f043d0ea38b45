/*
 * Runs one slide of an onboarding intro pager and, on the registration-code layout, registers the
 * device with a registration server. On that layout the user can type a code, press the IME send
 * key, tap done, or scan a QR code. Scanning uses the in-view camera reader, or on ChromeOS an
 * external scan intent whose result is replayed in onResume. triggerRegister animates a progress
 * bar in, then a worker thread strips an optional realm prefix and calls register for a JSON
 * reply. The reply then leads to token registration, multi-user group setup, or handing the code
 * back in a cancelled result. Failures restore the widgets through fadeProgressOut. The static
 * accessors let anonymous listeners and worker Runnables reach the shared fields, and swipeEnabled
 * plus the subscribers' replies decide isPolicyRespected.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.github.paolorotolo.appintro.AppIntroBase;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.AppIntroEvent;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies its background colour to the intro pager through ISlideBackgroundColorHolder, and gates
 * paging to the next slide through ISlidePolicy.
 */
public class OnPointOnboardingSlideFragment extends Fragment implements ISlideBackgroundColorHolder, ISlidePolicy {

    private final static String LOG_TAG="OnPointOnboardingSlideFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreate. All five are read only when
     * the layout key is present.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    private final static String ARG_TITLE="titleId";
    private final static String ARG_DESC="descId";
    private final static String ARG_DRAWABLE_ID="drawableId";
    private final static String ARG_SKIP="showskip";


    private static final boolean DBG = false;

    private int layoutResId;

    /**
     * Drawable resource id for the slide image. onCreateView decodes it twice: once for the
     * circular image and once to sample the background colour.
     */
    private int drawable;
    private String title;
    private String description;
    private QRCodeReaderView qrView;
    private ImageButton qrBtn;
    /**
     * Set true for 500 ms after a camera read, so consecutive frames that decode the same QR code
     * do not start several registrations.
     */
    private boolean delayQRRegistration = false;
    private TextView descriptionView;
    private ImageView layoutImage;
    private ApplicationState applicationState;
    private EditText registrationCodeTextField;
    /**
     * Set in onCreate so the anonymous listeners can pass this fragment to the static helpers.
     */
    private OnPointOnboardingSlideFragment self;
    /**
     * Combined with the subscribers' replies in isPolicyRespected. Some failure branches clear it,
     * which blocks moving on from this slide.
     */
    private boolean swipeEnabled=true;
    /**
     * True when the device reports the ARC device-management feature. It makes the QR button
     * launch an external scanner instead of the in-view camera, and it keeps onPause and onResume
     * from touching the camera.
     */
    private boolean isChromeOS = false;
    private boolean showSkip=false;
    /**
     * Colour of the top-left pixel of the slide drawable. It is used as the slide background and
     * returned as the default background colour, and it stays 0 if decoding fails.
     */
    private int pixel;
    /**
     * Last reply from register. It is written and read on the registration worker thread.
     */
    private JSONObject registrationResponse = null;
    private boolean isQRVisible = false;
    private ProgressBar progressBar = null;
    /**
     * Trimmed text from the code field, later replaced by the code part once a leading realm
     * prefix is split off.
     */
    private String regCode = "";
    private static int TEXT_SIZE=16;

    /**
     * Subscriber created in onCreateView and registered with the hosting onboarding activity to
     * receive its messages.
     */
    AppIntroEvent eventListener = null;

    /**
     * These static accessors take the fragment explicitly so the listeners and worker Runnables
     * can reach its private state. They do no checks, so a null instance throws
     * NullPointerException.
     */
    public static boolean isQRVisible (OnPointOnboardingSlideFragment instance) {
        return instance.isQRVisible;
    }
    public static QRCodeReaderView getQrView (OnPointOnboardingSlideFragment instance) {
        return instance.qrView;
    }

    public static ApplicationState getApplicationState (OnPointOnboardingSlideFragment instance) {
        return instance.applicationState;
    }

    public static EditText getRegistrationCodeField (OnPointOnboardingSlideFragment instance) {
        return instance.registrationCodeTextField;
    }

    public static boolean getDelayQRRegistration (OnPointOnboardingSlideFragment instance) {
        return instance.delayQRRegistration;
    }

    public static void setDelayQRRegistration (OnPointOnboardingSlideFragment instance, boolean state) {
        instance.delayQRRegistration = state;
    }

    public static ImageView getLayoutImage (OnPointOnboardingSlideFragment instance) {
        return instance.layoutImage;
    }

    public static ImageButton getQrButton (OnPointOnboardingSlideFragment instance) {
        return instance.qrBtn;
    }

    public static JSONObject getRegistrationResponse (OnPointOnboardingSlideFragment instance) {
        return instance.registrationResponse;
    }

    public static void setRegistrationResponse (OnPointOnboardingSlideFragment instance, JSONObject jsonObj) {
        instance.registrationResponse = jsonObj;
    }

    public static String getRegCode (OnPointOnboardingSlideFragment instance) {
        return instance.regCode;
    }

    public static void setRegCode (OnPointOnboardingSlideFragment instance, String regCode) {
        instance.regCode = regCode;
    }

    public static ProgressBar getProgressBar (OnPointOnboardingSlideFragment instance) {
        return instance.progressBar;
    }

    public static OnPointOnboardingSlideFragment getSelf (OnPointOnboardingSlideFragment instance) {
        return instance.self;
    }

    public static TextView getDescriptionView (OnPointOnboardingSlideFragment instance) {
        return instance.descriptionView;
    }

    public static int getLayoutResId (OnPointOnboardingSlideFragment instance) {
        return instance.layoutResId;
    }

    public static void setSwipeEnabled (OnPointOnboardingSlideFragment instance, boolean state) {
        instance.swipeEnabled = state;
    }

    /**
     * Builds the lookup URL, downloads the reply and always returns either parsed JSON, a
     * synthetic reply with status 401 on a transport error, or null when parsing or the download
     * throws. A non-empty cname is URI-encoded and becomes a subdomain of the registration host;
     * an empty cname uses the fixed register host. The code, already encoded by the caller, is
     * appended after a slash.
     */
    public static JSONObject register (String regcode, String cname, ApplicationState appState) {
        // contact the registration server, give it the registration code, and return the reply
        String url;
        if (!cname.equals("")) {
            url=Converter.INSTANCE.removeProtocol(Uri.encode(cname).concat(".reghost.example/opregister/rst/getreginfo/"))+"/"+regcode;
        } else {
            url=Converter.INSTANCE.removeProtocol("register.reghost.example/opregister/rst/getreginfo/")+"/"+regcode;
        }
        Logger.log(LOG_TAG, "register("+regcode+", "+cname+") called: registering user/group with server... "+url);
        JSONObject result = null;
        try {
            // The holder starts at 200, and downloadString reports the HTTP status or an ErrorCode
            // value through it.
            ValueHolder<Integer> holder = new ValueHolder<Integer>(Integer.valueOf("200"));
            String s = appState.connector.downloadString(url, holder, 0, true);
            int status = (int)(Integer)holder.getValue();
            if (status != 200) {
                // No internet gives a 401 reply with no toast. SSL failure, timeout and any other
                // code each show their own toast before returning the same 401 reply.
                if (status == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                    result = new JSONObject().put("status", 401);
                } else if (status == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                    Messenger.displayToast("connection_ssl_failed", status, appState);
                    result = new JSONObject().put("status", 401);
                } else if (status == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                    Messenger.displayToast("connection_timeout", status, appState);
                    result = new JSONObject().put("status", 401);
                } else {
                    Messenger.displayToast("connection_failed", status, appState);
                    result = new JSONObject().put("status", 401);
                }
            } else {
                // A body that is not JSON throws here. The exception is logged and result stays
                // null, which the caller treats as a failed registration.
                result = new JSONObject(s);
                // The server status is compared as the string "200". A reply without a status key
                // is only logged here and still returned.
                if (result.has("status") && result.getString("status").equals("200")) {
                    Logger.log(LOG_TAG, "Registration success!");
                } else if (result.has("status")) {
                    Logger.log(LOG_TAG, "Registration failure code: " + result.getString("status"));
                } else {
                    Logger.log(LOG_TAG, "Registration hard failure!");
                }
            }
        } catch (JSONException e) {
            Logger.log(LOG_TAG, e);
        } catch (Exception e)  {
            Logger.log(LOG_TAG, e);
        }
        return result;
    }
    /**
     * Stores every setting in the argument Bundle rather than in fields, so the Fragment framework
     * can restore the values when it recreates the slide.
     */
    public static OnPointOnboardingSlideFragment newInstance (String titleId, String descId, int drawable, int layoutResId, boolean showSkip) {
        OnPointOnboardingSlideFragment sampleSlide = new OnPointOnboardingSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putString(ARG_TITLE,titleId);
        args.putString(ARG_DESC,descId);
        args.putInt(ARG_DRAWABLE_ID, drawable);
        args.putBoolean(ARG_SKIP, showSkip);
        sampleSlide.setArguments(args);
        return sampleSlide;
    }

    /**
     * Looks up the application state once, casting the Application to ApplicationState, and
     * registers this fragment as the active one. Without the layout argument the fields keep their
     * defaults, with layoutResId 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        if (null == applicationState) {
            applicationState = (ApplicationState)getActivity().getApplication();
            applicationState.setActiveFragment(this);
        }
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            title = getArguments().getString(ARG_TITLE);
            description = getArguments().getString(ARG_DESC);
            drawable = getArguments().getInt(ARG_DRAWABLE_ID);
            showSkip = getArguments().getBoolean(ARG_SKIP);
        }
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation needs a valid layout id, so the slide must be created through newInstance.
        // layoutResId decides which widgets are looked up below.
        View view = inflater.inflate(layoutResId, container, false);
        isChromeOS = this.getActivity().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        TextView titleText=(TextView)view.findViewById(R.id.title);
        TextView descriptionText=(TextView)view.findViewById(R.id.description);
        ImageView imageView=(ImageView)view.findViewById(R.id.image);
        // Only the registration layout wires the QR reader, code field and button. On other slides
        // those fields stay null, and the null checks in onPause and onResume cover that.
        if (layoutResId == R.layout.onboarding_regcode) {
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            layoutImage = (ImageView) view.findViewById(R.id.image);
            qrView = (QRCodeReaderView) view.findViewById(R.id.qrdecoderview);
            qrView.setBackCamera();
            qrView.setOnQRCodeReadListener  (new QRCodeReaderView.OnQRCodeReadListener() {
                @Override
                public void onQRCodeRead (String contents, PointF[] points) {
                    // While the delay flag is set, reads are dropped. The first read flips the
                    // camera view out, fills the code field with the contents minus the scheme
                    // prefix, and starts registration.
                    if (getDelayQRRegistration (self) == false) {
                        animateQrOut (self, getQrView(self), getLayoutImage(self), getRegistrationCodeField(self));
                        if (getRegistrationCodeField(self) != null) {
                            getRegistrationCodeField(self).setText(contents.replace("cellcast://register/", ""));
                        }
                        triggerRegister(self);
                        // ignore further reads for a short while
                        setDelayQRRegistration(self, true);
                        // Clears the read guard after 500 ms on the thread that created the
                        // Handler, here the UI thread that delivers the read callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setDelayQRRegistration(self, false);
                            }
                        }, 500);
                    }
                }
            });
            registrationCodeTextField = (EditText) view.findViewById(R.id.registration_code);
            registrationCodeTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME send action starts registration. Returning false lets the
                    // editor run its default handling as well.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        triggerRegister(self);
                    }
                    return false;
                }
            });
            qrBtn = (ImageButton)view.findViewById(R.id.qrBtn);
            if (isChromeOS) {
                qrBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the external scanner from the activity, so its result reaches the
                        // activity rather than this fragment. The request code is stored in the
                        // arguments so onResume can fetch the result through ResultsInterface and
                        // replay it.
                        new IntentIntegrator(self.getActivity()).initiateScan();
                        self.getArguments().putInt ("requestCode", IntentIntegrator.REQUEST_CODE);
                    }
                });
            } else {
                qrBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isQRVisible tracks which face is shown, so each tap flips the reader in
                        // or out.
                        if (isQRVisible(self)) {
                            animateQrOut(self, getQrView(self), getLayoutImage(self), getRegistrationCodeField(self));
                        } else {
                            animateQrIn(self, getQrView(self), getLayoutImage(self), getRegistrationCodeField(self));
                        }
                    }
                });
            }
        }

        // Reacts to the activity's broadcast messages. "done" on the registration layout starts
        // registration, and "active" naming this fragment resets the activity's next image when
        // the slide is visible. Both overloads return true and swallow exceptions, so this
        // subscriber never blocks paging.
        eventListener = new AppIntroEvent() {
            @Override
            public int getLayoutResourceId () {
                return getLayoutResId(self);
            }
            @Override
            public boolean onMessageReceived(String action, int position) {
                try {
                    if (action.equals ("done") && getLayoutResId(self) == R.layout.onboarding_regcode) {
                        triggerRegister (self);
                    }
                } catch (Exception e) {

                }
                return true;
            }

            @Override
            public boolean onMessageReceived(String action, Fragment fragment) {
                try {

                    if (action.equals ("active") && fragment.equals (getSelf(self)) ) {
                        ((OnPointOnboarding) ((OnPointOnboarding)self.getActivity())).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // only reset when this slide is actually shown
                                    if (self.isVisible()) {
                                        ((OnPointOnboarding)self.getActivity()).resetNextImage ();
                                    }
                                } catch (Exception e) {}
                            }
                        });
                    }
                } catch (Exception e) {

                }
                return true;
            }
        };

        ((OnPointOnboarding)self.getActivity()).addSubscriber(eventListener);
        view.findViewById(R.id.main);
        titleText.setText(title);
        descriptionText.setText(description);
        // Shows the drawable as a circle. The same resource is decoded again below to sample its
        // colour.
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeResource(getResources(), this.drawable));
        drawable.setCircular(true);
        imageView.setImageDrawable(drawable);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), this.drawable);
        try {
            // If the resource cannot be decoded, bitmap is null and the NullPointerException is
            // swallowed. pixel then stays 0 and the background is left unchanged.
            pixel = bitmap.getPixel(0, 0);
            view.findViewById(R.id.main).setBackgroundColor(pixel);
        } catch (Exception e) {

        }
        // The skip button follows the showSkip argument each time this view is created.
        // setMenuVisibility hides it again on the registration slide.
        if (showSkip) {
            ((AppIntroBase) getActivity()).showSkipButton(true);
        } else {
            ((AppIntroBase) getActivity()).showSkipButton(false);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the in-view camera while the slide is paused. On ChromeOS no in-view camera is
        // driven.
        if (qrView != null && !isChromeOS) qrView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the in-view camera preview on every resume, whether or not the reader face is
        // currently shown.
        if (qrView != null && !isChromeOS) qrView.startCamera();
        if (isVisible()) {
            Bundle bun = getArguments();
            // Replays a pending external scan result once. Afterwards the request code is set to
            // 0, which IntentIntegrator.parseActivityResult does not recognise, so later resumes
            // pass through onActivityResult without effect.
            if (bun != null && bun.containsKey("requestCode")) {
                onActivityResult(bun.getInt("requestCode"), ((ResultsInterface) self.getActivity()).getResultCode(), ((ResultsInterface)self.getActivity()).getResultIntent());
                bun.putInt("requestCode", 0);
                ((ResultsInterface) self.getActivity()).setResultCode(0);
            }
        }
    }

    /**
     * The pager uses this call to signal that the slide has become current. The registration slide
     * relabels the done button as register, enables it, hides skip and allows swiping. Other
     * slides only enable the button. Exceptions, such as a host that is not an OnPointOnboarding,
     * are ignored.
     */
    @Override
    public void setMenuVisibility (boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            try {
                if (getActivity() != null) {
                    if (layoutResId == R.layout.onboarding_regcode) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ((OnPointOnboarding) getActivity()).setDoneText(applicationState.phrases.getPhrase("register"));
                                ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(true);
                            }
                        });
                        ((AppIntroBase) getActivity()).showSkipButton(false);
                        swipeEnabled = true;
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ((OnPointOnboarding) getActivity()).setProgressButtonEnabled(true);
                            }
                        });
                    }
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns null for any request code other than the scanner's. Contents are null when the
        // scan was cancelled, in which case nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() != null) {
                try {
                    if (registrationCodeTextField != null) {
                        // Strips the same scheme prefix as the camera path, so both scan routes
                        // leave only the code in the field.
                        registrationCodeTextField.setText(result.getContents().replace("cellcast://register/", ""));
                    }
                    triggerRegister(self);
                } catch (Exception e){}
            }
        }
    }

    @Override
    public void setBackgroundColor (int backgroundColor) {
        // getView is null before onCreateView and after the view is destroyed, so this call must
        // come while the view exists.
        View layout = this.getView();
        layout.findViewById(R.id.main).setBackgroundColor(backgroundColor);
    }

    @Override
    public int getDefaultBackgroundColor() {
        return pixel;
    }

    /**
     * Sends "next" with the pager's current index to every subscriber. A false reply from any of
     * them blocks the page change, and swipeEnabled must also be true. If the loop throws,
     * responded stays true and only swipeEnabled decides.
     */
    @Override
    public boolean isPolicyRespected() {
        boolean responded = true;
        try {
            for (AppIntroEvent recipient : ((OnPointOnboarding) getActivity()).getEventClients()) {
                if (!recipient.onMessageReceived("next", ((OnPointOnboarding)getActivity()).getPager().getCurrentItem())) {
                    responded=false;
                }
            }
        } catch (Exception e) {}
        return swipeEnabled && responded;
    }

    /**
     * Blocked page requests are ignored here; the message on screen comes from the registration
     * branches.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
    }

    /**
     * Sets isQRVisible before animating so the toggle sees the new state. The image and code field
     * rotate 0 to 180 degrees over 300 ms and fade in 150 ms. The reader is made visible, snapped
     * to alpha 0, rotated -180 to 0 while fading in, and then its camera starts.
     */
    private static void animateQrIn (OnPointOnboardingSlideFragment instance, QRCodeReaderView qrView, View imgView, EditText reg) {
        instance.isQRVisible = true;
        AnimatorSet ani = new AnimatorSet();
        ani.playTogether (
            ObjectAnimator.ofFloat(imgView, "rotationY", 0.0f, 180f).setDuration(300),
            ObjectAnimator.ofFloat(imgView, "alpha", 1.0f, 0).setDuration(150),
            ObjectAnimator.ofFloat(reg, "rotationY", 0.0f, 180f).setDuration(300),
            ObjectAnimator.ofFloat(reg, "alpha", 1.0f, 0).setDuration(150)
        );
        ani.start();
        try {
            qrView.setVisibility(View.VISIBLE);
            AnimatorSet animator = new AnimatorSet();
            animator.playTogether (
                    ObjectAnimator.ofFloat(qrView, "alpha", 1.0f, 0).setDuration(0),
                    ObjectAnimator.ofFloat(qrView, "rotationY", -180f, 0.0f).setDuration(300),
                    ObjectAnimator.ofFloat(qrView, "alpha", 0, 1.0f).setDuration(150)
            );
            animator.start();
            qrView.startCamera();
        } catch (Exception e) {}
    }

    /**
     * Reverse of animateQrIn. The image and code field snap to alpha 0 and turn back from 180 to 0
     * while fading in, and the reader turns to -180 and fades to alpha 0. The reader's visibility
     * is not changed, and the camera is stopped at once rather than after the animation.
     */
    private static void animateQrOut (OnPointOnboardingSlideFragment instance, QRCodeReaderView qrView, View imageView, View regCode) {
        instance.isQRVisible = false;
        AnimatorSet ani = new AnimatorSet();
        ani.playTogether (
            ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0).setDuration(0),
            ObjectAnimator.ofFloat(imageView, "rotationY", 180f, 0.0f).setDuration(300),
            ObjectAnimator.ofFloat(imageView, "alpha", 0, 1.0f).setDuration(150),
            ObjectAnimator.ofFloat(regCode, "alpha", 1.0f, 0).setDuration(0),
            ObjectAnimator.ofFloat(regCode, "rotationY", 180f, 0.0f).setDuration(300),
            ObjectAnimator.ofFloat(regCode, "alpha", 0, 1.0f).setDuration(150)
        );
        ani.start();
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(
            ObjectAnimator.ofFloat(qrView, "rotationY", 0.0f, -180f).setDuration(300),
            ObjectAnimator.ofFloat(qrView, "alpha", 1.0f, 0).setDuration(150)
        );
        animator.start();
        qrView.stopCamera();
    }

    /**
     * Undoes animateProgressIn after a failure. The code field and QR button snap to alpha 0 and
     * flip back in over 300 ms, and the progress bar rotates to -180 and fades out. Any exception,
     * such as a null view, is swallowed.
     */
    private static void fadeProgressOut (OnPointOnboardingSlideFragment instance, ProgressBar progressBar, EditText reg, ImageButton qrBtn) {
        try {
            AnimatorSet animator = new AnimatorSet();
            animator.playTogether(
                    ObjectAnimator.ofFloat(reg, "alpha", 1.0f, 0).setDuration(0),
                    ObjectAnimator.ofFloat(reg, "rotationY", 180f, 0.0f).setDuration(300),
                    ObjectAnimator.ofFloat(reg, "alpha", 0, 1.0f).setDuration(150),
                    ObjectAnimator.ofFloat(qrBtn, "alpha", 1.0f, 0).setDuration(0),
                    ObjectAnimator.ofFloat(qrBtn, "rotationY", 180f, 0.0f).setDuration(300),
                    ObjectAnimator.ofFloat(qrBtn, "alpha", 0, 1.0f).setDuration(150)
            );
            animator.start();
            AnimatorSet ani = new AnimatorSet();
            ani.playTogether(
                    ObjectAnimator.ofFloat(progressBar, "rotationY", 0.0f, -180f).setDuration(300),
                    ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0).setDuration(150)
            );
            ani.start();
        } catch (Exception e) {}
    }
    /**
     * Shows the progress bar and flips it in from 180 degrees while the code field and QR button
     * rotate to -180 and fade out. Views are passed in because the bar is looked up from the
     * current layout.
     */
    private static void animateProgressIn (final OnPointOnboardingSlideFragment instance, final ProgressBar progressBar, EditText reg, View qrBtn) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            AnimatorSet ani = new AnimatorSet();
            ani.playTogether(
                    ObjectAnimator.ofFloat(progressBar, "alpha", 1.0f, 0).setDuration(0),
                    ObjectAnimator.ofFloat(progressBar, "rotationY", 180f, 0.0f).setDuration(300),
                    ObjectAnimator.ofFloat(progressBar, "alpha", 0, 1.0f).setDuration(150)
            );
            ani.start();
            AnimatorSet animator = new AnimatorSet();
            animator.playTogether(
                    ObjectAnimator.ofFloat(reg, "rotationY", 0.0f, -180f).setDuration(300),
                    ObjectAnimator.ofFloat(reg, "alpha", 1.0f, 0).setDuration(150),
                    ObjectAnimator.ofFloat(qrBtn, "rotationY", 0.0f, -180f).setDuration(300),
                    ObjectAnimator.ofFloat(qrBtn, "alpha", 1.0f, 0).setDuration(150)
            );
            animator.start();
        } catch (Exception e) {}
    }

    /**
     * Token registration. It stores the gateway as server, turns remember-me on, switches context,
     * and enables tokens. The optional token, password type and re-auth values are stored only
     * when present, and the SSO URL only when non-empty. If gateway_url is missing, the method
     * stops before finishing the activity and shows the registration failure.
     */
    private static void startTokenRegistration (final OnPointOnboardingSlideFragment instance, JSONObject registration) {
        try {
            // Called on the worker thread, so widget updates are posted to the UI thread. Step 2
            // of the progress bar marks the content-server stage.
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getProgressBar(instance).setProgress(2);
                    getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_content_server"));
                }
            });
            // The gateway must be saved first because switchApplicationContext reads the server
            // back from preferences on the next line.
            PrefsUtils.setServer(instance.applicationState, registration.getString("gateway_url"));
            PrefsUtils.setRememberMeStatus(instance.applicationState, true);
            instance.applicationState.switchApplicationContext(PrefsUtils.getServer(instance.applicationState), PrefsUtils.getUserId(instance.applicationState), PrefsUtils.getCustId(instance.applicationState), false);
            // Uses the customer id as it stands after the context switch, so the token preference
            // is stored for that customer.
            instance.applicationState.db.setCustomerPreference(PrefsUtils.getCustId(instance.applicationState), "cust_pref_use_tokens", true);
            if (registration.has ("token")) {
                PrefsUtils.setToken(registration.getString("token"), instance.applicationState);
            }
            if (registration.has ("password_type")) {
                PrefsUtils.setPasswordType(registration.getString("password_type"), instance.applicationState);
            }
            if (registration.has("token_reauth")) {
                PrefsUtils.setTokenReauth(registration.getString("token_reauth"), instance.applicationState);
            }
            if (registration.has("sso_redirect") && registration.getString("sso_redirect").length() > 0) {
                instance.applicationState.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(instance.applicationState), "cust_pref_sso_url", registration.getString("sso_redirect"), instance.applicationState);
            }
            instance.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Intent intent = new Intent();
                        // Step 9 tells the caller that token registration finished.
                        intent.putExtra("step", 9);
                        instance.getActivity().setResult(Activity.RESULT_OK, intent);
                        instance.getActivity().finish();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            showRegistrationFailed(instance);
        }
    }

    /**
     * Restores the code field, QR button and done button after a failed registration.
     */
    private static void showRegistrationFailed (final OnPointOnboardingSlideFragment instance) {
        try {
            // Every widget change is posted to the UI thread because failures are reported from
            // the registration worker.
            instance.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        getProgressBar(instance).setProgress(0); // reset progress
                        getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_failed"));
                        ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                        ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(true);
                        setSwipeEnabled(instance, true); // at least enable swiping
                        // The progress bar is looked up from the current view, so this needs the
                        // slide's view to still exist. The exception guard covers the case where
                        // it does not.
                        fadeProgressOut(instance, (ProgressBar) (instance.getView().findViewById(R.id.progress_bar)), getRegistrationCodeField(instance), getQrButton(instance));
                    } catch (Exception e) {}
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Must be called on the UI thread, because it starts the progress animation and sets the wait
     * text before spawning the worker. The network call and all branching run on a new Thread, and
     * each later widget change is posted back through runOnUiThread.
     */
    private static void triggerRegister (final OnPointOnboardingSlideFragment instance) {
        try {
            animateProgressIn (instance, (ProgressBar) (instance.getView().findViewById(R.id.progress_bar)), instance.registrationCodeTextField, instance.qrBtn);
            // descriptionView is assigned only here, so getDescriptionView in the worker relies on
            // this line having run first.
            instance.descriptionView = (TextView) (instance.getView().findViewById(R.id.description));
            instance.descriptionView.setText(instance.applicationState.phrases.getPhrase("please_wait"));
            new Thread(
                    new Runnable() {
                        public void run() {
                            // Reads the code field from the worker thread and stores the trimmed
                            // text as regCode before any realm splitting.
                            setRegCode (instance, getRegistrationCodeField(instance).getText().toString().trim());
                            // The done button is disabled while the request runs so it cannot
                            // start a second registration. Each failure branch re-enables it.
                            instance.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                                    ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(false);
                                }
                            });
                            // The keyword manual, case-insensitive after trimming, skips
                            // registration and opens the login screen in settings mode.
                            if (getRegistrationCodeField(instance).getText().toString().trim().toLowerCase().equals("manual")) {
                                Intent i = new Intent(instance.getActivity(), LoginScreen.class);
                                i.putExtra("com.garsavo.opmw.settings", true);
                                instance.getActivity().startActivity(i);
                                instance.getActivity().finish();
                            } else {
                                // a code of the form ~realm~code (or ~code) selects the registration realm
                                String realm = "";
                                if (getRegCode(instance).startsWith("~")) {
                                    // Worked example: "~acme~1234" splits into ["", "acme",
                                    // "1234"], giving realm acme and code 1234. "~1234" gives ["",
                                    // "1234"], so realm d and code 1234. "~a~b~c" uses a and b and
                                    // ignores c. A bare "~" leaves an empty code.
                                    String regCodes[] = getRegCode(instance).split("~");
                                    if (regCodes.length > 2) {
                                        realm = regCodes[1];
                                        setRegCode (instance, regCodes[2]);
                                    } else {
                                        setRegCode (instance, regCodes.length > 1 ? regCodes[1] : "");
                                        realm = "d";
                                    }
                                }
                                // An empty code shows the wrong-code message, restores the
                                // widgets, re-enables swiping and returns without contacting the
                                // server.
                                if (getRegCode(instance).length() == 0) {
                                    instance.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            getProgressBar(instance).setProgress(0);
                                            getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_code_wrong_message"));
                                            instance.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                                                    ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(true);
                                                }
                                            });
                                            fadeProgressOut (instance, (ProgressBar)(instance.getView().findViewById(R.id.progress_bar)), getRegistrationCodeField(instance), getQrButton(instance));
                                        }
                                    });
                                    setSwipeEnabled(instance, true); // at least enable swiping
                                    return;
                                }
                                instance.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Step 1 of the progress bar marks the registration-server
                                        // lookup.
                                        getProgressBar(instance).setProgress(1);
                                        getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_reg_server"));
                                    }
                                });
                                String encodedRegCode = getRegCode(instance).trim();
                                // Only the code is encoded here; register encodes the realm itself
                                // when it builds the host name.
                                encodedRegCode = Uri.encode(encodedRegCode);
                                setRegistrationResponse (instance, register(encodedRegCode, realm, instance.applicationState));
                                try {
                                    // Status must be the string "200". A null reply (non-JSON
                                    // body) and the 401 produced for transport failures both go to
                                    // the registration_failed branch. A reply without a status key
                                    // throws, is logged and is reported as a failure.
                                    if (getRegistrationResponse(instance) != null && getRegistrationResponse(instance).getString("status").equals("200")) {
                                        // The token path needs all of the following: a non-empty
                                        // token, a token_reauth key, a non-empty sso_redirect, and
                                        // multiuser_group_id present and equal to 0. It also needs
                                        // the typed text not to end with "~", so a trailing "~"
                                        // skips this path.
                                        if (getRegistrationResponse(instance).has("token") && !getRegistrationResponse(instance).getString("token").equals("") && getRegistrationResponse(instance).has("token_reauth") && getRegistrationResponse(instance).has("sso_redirect") && getRegistrationResponse(instance).getString("sso_redirect").length() > 0 && getRegistrationResponse(instance).has ("multiuser_group_id") && getRegistrationResponse(instance).getInt ("multiuser_group_id") == 0 && getRegistrationCodeField(instance).getText().toString().trim().endsWith("~") == false) {
                                            startTokenRegistration(instance, getRegistrationResponse(instance));
                                            return;
                                        }
                                        // A present but empty sso_redirect is reported as invalid
                                        // server settings. Swiping is disabled, so the user stays
                                        // on this slide.
                                        if (getRegistrationResponse(instance).has("sso_redirect") && getRegistrationResponse(instance).getString("sso_redirect").length() == 0) {
                                            instance.getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    getProgressBar(instance).setProgress(0);
                                                    getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("activation_failed_server_settings_invalid"));
                                                    instance.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                                                            ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(true);
                                                        }
                                                    });
                                                    fadeProgressOut (instance, (ProgressBar)(instance.getView().findViewById(R.id.progress_bar)), getRegistrationCodeField(instance), getQrButton(instance));
                                                }
                                            });
                                            setSwipeEnabled(instance, false);
                                            return;
                                        }
                                        // A non-zero group id sets up multi-user mode. The
                                        // customer id is reset to 0, the gateway is saved as
                                        // server, and the context is switched with user -1. The
                                        // group id is stored as a preference before the group
                                        // record is written.
                                        if (getRegistrationResponse (instance).has ("multiuser_group_id") && getRegistrationResponse (instance).getInt ("multiuser_group_id") != 0 ) {
                                            int groupId = getRegistrationResponse (instance).getInt("multiuser_group_id");
                                            PrefsUtils.setCustId(instance.applicationState, 0);
                                            PrefsUtils.setServer (instance.applicationState, getRegistrationResponse (instance).getString("gateway_url"));
                                            instance.applicationState.switchApplicationContext(PrefsUtils.getServer(instance.applicationState), -1, PrefsUtils.getCustId(instance.applicationState), false);
                                            instance.applicationState.db.setCustomerPreference(PrefsUtils.getCustId(instance.applicationState), "cust_pref_current_group_id", groupId);
                                            try {
                                                // The login is stored as both name and username,
                                                // with the password encrypted. The timeout defaults
                                                // to -1 when absent. A missing login or password is
                                                // swallowed here, but the getString on the next
                                                // statement then throws into the outer JSONException
                                                // handler.
                                                instance.applicationState.db.saveGroup(groupId, getRegistrationResponse(instance).getString("user_login"), getRegistrationResponse(instance).getString("user_login"), Encryption.encryptString(getRegistrationResponse(instance).getString("pswd")), getRegistrationResponse (instance).has("timeout") ? getRegistrationResponse (instance).getInt("timeout") : -1);
                                            } catch (JSONException e) {}
                                            // Fetches the environment with the plain password.
                                            // Only a reply whose status is "200" is parsed, and
                                            // resetUK follows it; anything else is ignored.
                                            JSONObject environment = SessionUtils.registerGetEnvironment(instance.applicationState, getRegistrationResponse(instance).getString("user_login"), getRegistrationResponse(instance).getString("pswd"), PrefsUtils.getServer(instance.applicationState));
                                            if (environment != null) {
                                                try {
                                                    if (environment.getString("status").equals("200")) { // got environment json
                                                        Parser.parseEnvironment(environment.getJSONObject("environment"), instance.applicationState);
                                                        instance.applicationState.resetUK();
                                                    }
                                                } catch (JSONException e) {}
                                            }
                                            Group group = instance.applicationState.db.getGroup(groupId);
                                            JSONObject userList = null;
                                            // A non-empty token_reauth and sso_redirect store the
                                            // token settings and fetch members by token. Otherwise
                                            // members are fetched with the saved login and the
                                            // decrypted password.
                                            if (getRegistrationResponse(instance).has("token_reauth") && !getRegistrationResponse(instance).getString("token_reauth").equals("") && getRegistrationResponse(instance).has("sso_redirect") && !getRegistrationResponse(instance).getString("sso_redirect").equals("")) {
                                                if (getRegistrationResponse(instance).has("password_type")) PrefsUtils.setPasswordType(getRegistrationResponse(instance).getString("password_type"), instance.applicationState);
                                                if (getRegistrationResponse(instance).has("token_reauth")) PrefsUtils.setTokenReauth(getRegistrationResponse(instance).getString("token_reauth"), instance.applicationState);
                                                if (getRegistrationResponse(instance).has("sso_redirect")) instance.applicationState.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(instance.applicationState), "cust_pref_sso_url", getRegistrationResponse(instance).getString("sso_redirect"), instance.applicationState);
                                                userList = StartActivity.getGroupMembersWithTokens (group, instance.applicationState);
                                                instance.applicationState.db.setCustomerPreference(PrefsUtils.getCustId(instance.applicationState), "cust_pref_use_tokens", true);
                                            } else {
                                                userList = StartActivity.getGroupMembers (instance.applicationState, group.getUsername(), Encryption.decryptString(group.getPassword()));
                                            }
                                            // A member list ends at step 5 with step 13 in an OK
                                            // result. A null list reports an unreadable server
                                            // reply and disables swiping.
                                            if (userList != null) {
                                                Parser.parseUserList (userList, instance.applicationState);
                                                instance.getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        getProgressBar(instance).setProgress(5);
                                                        getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_successful"));
                                                    }
                                                });
                                                Intent returnIntent = new Intent();
                                                returnIntent.putExtra("step", 13);
                                                instance.getActivity().setResult(Activity.RESULT_OK, returnIntent);
                                                instance.getActivity().finish();
                                                return;
                                            } else {
                                                instance.getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        getProgressBar(instance).setProgress(0); // reset progress
                                                        getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("cannot_convert_server_response_to_json"));
                                                        instance.getActivity().runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                                                                ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(true);
                                                            }
                                                        });
                                                        setSwipeEnabled(instance, false);
                                                        fadeProgressOut (instance, (ProgressBar)(instance.getView().findViewById(R.id.progress_bar)), getRegistrationCodeField(instance), getQrButton(instance));
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                        // Every 200 reply that took no early return above ends
                                        // here. The cancelled result carries the stripped code,
                                        // and StartActivity registers with it.
                                        Intent returnIntent = new Intent();
                                        // regCode holds the code without its realm prefix, because
                                        // the split above replaced it.
                                        returnIntent.putExtra("regcode", getRegCode(instance));
                                        instance.getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
                                        instance.getActivity().finish();
                                    } else {
                                        // Reached for a null reply or any status other than "200",
                                        // including the 401 that register produces for transport
                                        // errors. It restores the widgets and leaves swiping
                                        // enabled.
                                        instance.getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    getProgressBar(instance).setProgress(0); // reset progress
                                                    getDescriptionView(instance).setText(getApplicationState(instance).phrases.getPhrase("registration_failed"));
                                                    instance.getActivity().runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            ((OnPointOnboarding) instance.getActivity()).setDoneText(instance.applicationState.phrases.getPhrase("register"));
                                                            ((OnPointOnboarding) instance.getActivity()).setProgressButtonEnabled(true);
                                                        }
                                                    });
                                                    setSwipeEnabled(instance, true); // at least enable swiping
                                                    fadeProgressOut(instance, (ProgressBar) (instance.getView().findViewById(R.id.progress_bar)), getRegistrationCodeField(instance), getQrButton(instance));
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }
                                } catch (JSONException je) {
                                    Logger.log(LOG_TAG, je);
                                    showRegistrationFailed(instance);
                                }
                            }
                        }
                    }
            ).start();
        } catch (Exception e) {}
    }
}
