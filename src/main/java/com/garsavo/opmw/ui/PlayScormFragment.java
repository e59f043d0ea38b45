package com.garsavo.opmw.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ListenCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.CellCastJSInterface;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.MobileContentTimeoutEvent;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.ScormInteractionParser;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.VideoEnabled;
import com.garsavo.opmw.containers.VideoEnabledWebChromeClient;
import com.garsavo.opmw.containers.VideoEnabledWebView;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.StringUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayScormFragment extends OnPointFragment implements ApplicationEventListener, KeyDownListener, VideoEnabled {
	private static final String LOG_TAG = "PlayScormFragment";
	private static final boolean DBG = false;
    
    private static String LAST_IP_ADDRESS_AND_PORT = "10.1.10.128:8080";
    
	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
		new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

	/**
	 * Application state supplying phrases, the database and the connector; assigned lazily in
	 * onCreate, onViewCreated and onResume, whichever runs first.
	 */
	private ApplicationState rec;
    /**
     * False means fullscreen with the close button shown; passing true to setSystemUiVisible saves
     * the course data and closes the activity.
     */
    private boolean mSystemUiVisible = false;
	
    /**
     * Both are loaded in onViewCreated. addOrUpdateScormData replaces scormSco after every save,
     * so later saves read the stored first-access date and bookmark.
     */
    ScormCourse scormCourse;
    ScormSco scormSco;
    /**
     * Created in onViewCreated and then used by onResume and onPause to record start and end
     * times, so it must exist before the first pause.
     */
    TimeUtils timeUtils;
	
	private LinearLayout mErrorConsoleContainer;
	private View mContentView;
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	private VideoView mCustomVideoView;
    /**
     * Set in onViewCreated and replaceable through setWebChromeClient; getWebChromeClient hands it
     * to callers.
     */
    public VideoEnabledWebChromeClient webChromeClient;
	
	private VideoEnabledWebView browser;
	private View mFragmentFrame;

    private int courseId;
	/**
	 * Tracks the page now loading: onPageStarted sets both fields, and onPageFinished clears them
	 * only for the same URL. onLoadResource clears the view only while no page is in progress.
	 */
	boolean pageStarted = false;
	private boolean exitingScorm = false;

    /**
     * The value "Y" makes urlLoadLogic open outside http links in an external browser instead of
     * the WebView.
     */
    private String mobilebrowser;
	String pageUrl = "";
    /**
     * Set when the page fires beforeunload; it survives recreation through onSaveInstanceState,
     * and the next onResume reloads the browser and clears it.
     */
    private boolean mustReload = false;
	
	SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Stops a second timeout dialog from opening while one is already up; the dialog's dismiss
     * button clears it.
     */
    private boolean autoCloseDialogShowing = false;
    /**
     * Created when the fragment is constructed, so the auto-close runnable runs on that thread's
     * looper.
     */
    private Handler autoCloseTimerHandler = new Handler();
    // Closes the content when the timeout dialog is left unanswered
    private Runnable autoCloseTimerRunnable = new Runnable() {
        // Removes the timeout dialog, then pops two back-stack entries when the stack has any
        // entry; with an empty stack it finishes the hosting activity instead.
        @Override
        public void run() {
            removeTimeoutDialog(PlayScormFragment.this);
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
            } else {
                getActivity().finish();
            }
        }
    };
	
	/**
	 * onViewCreated and the menu callbacks read the course id, course URL, mobile-browser flag and
	 * skill-profile id from these arguments.
	 */
	public static PlayScormFragment newInstance(Bundle bundle) {
		PlayScormFragment psf = new PlayScormFragment();
		if (bundle != null)
			psf.setArguments(bundle);
		return psf;
	}
	
	/**
	 * Sets the activity title from the phrase table so it follows the current language.
	 */
	private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("view_content"));
	}

	/**
	 * Main file of the course package. Its parent directory receives start.html and
	 * onpoint_saving.html, and the manifest search starts there.
	 */
	File scormFile;
    /**
     * Reset in onCreateView. The first onResume after it skips i18n because onViewCreated already
     * set the title; later resumes refresh it.
     */
    private boolean started = false;
    /**
     * Absolute path of the saving page with the local server prefix in front; the close menu and
     * the back key load it into the page's "main" iframe.
     */
    private String onpoint_saving_url = null;
    /**
     * Assigned from the server thread through setServer and stopped in onDestroy.
     */
    private AsyncHttpServer server;
    private Thread serverThread;
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The separator is appended to the base so that /a/course2 is not taken as inside /a/course,
	 * while /a/course itself and /a/course/x both match. Any IOException counts as outside, so the
	 * server answers 404.
	 */
	private static boolean isWithin(File file, File base) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@TargetApi(11)
	private void disableHardwareAcceleration(WebView view) {
		Logger.log(LOG_TAG, "disable HardwareAcceleration");
		view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Turns a numeric status code into SCORM 1.2 status text, wrapping with modulo 7. For example
	 * "2" gives "completed" and "7" gives "unknown", since 7 % 7 is 0. A non-numeric argument
	 * throws NumberFormatException; both callers first check it against [0-7].
	 */
	private String fixScoForScorm1point2(String statusCode) {
		String statuses[] = new String[] {
				"unknown",
				"passed",
				"completed",
				"failed",
				"incomplete",
				"browsed",
				"not attempted"
		};
		return statuses[(Integer.parseInt(statusCode) % 7)];
	}
	
	/**
	 * Finds imsmanifest.xml and returns the objective ids that ScormInteractionParser reads from
	 * it. It returns null when no manifest is found or any step throws.
	 */
	private ArrayList<String> processScorm2004Objectives() {
		File manifestFile = null;
		
		try {
			String manifestPath = scormFile.getParent() + "/imsmanifest.xml";
            
            Logger.log(LOG_TAG, "Initial manifest guess: " + manifestPath);
			
			manifestFile = new File(manifestPath);
			
			// Each pass moves one directory up from the last guess, at most once per segment of
			// the SCO launch path. For example, a launch page "a/b/index.html" has three segments,
			// so the search goes up to three levels above the course file's directory.
			if (scormSco != null) {
				// Take the launch path and try to pop pieces off until we find the manifest
				String parts[] = scormSco.getScoLaunchPage().split("\\/");
				int depth = parts.length;

				while (!manifestFile.isFile() && (depth > 0)) {
					manifestFile = new File(manifestFile.getParentFile().getParent() + "/imsmanifest.xml");
					depth--;
					Logger.log(LOG_TAG, "Searching for manifest; depth: " + depth + "; directory: " + manifestFile.getAbsolutePath());
				}
			}
				
			if (manifestFile.isFile()) {
				Logger.log(LOG_TAG, "Manifest file found. Parsing..." + manifestFile.getAbsolutePath());
					
				return ScormInteractionParser.parse(manifestFile.getAbsolutePath());
			}
			else {
                Logger.log(LOG_TAG, "Unable to find manifest file: " + manifestFile.getAbsolutePath());
			}
		} 
		catch (Exception e) {
			
		}
		
		return null;
	}
	
	/**
	 * Builds "T", the epoch seconds (integer division drops the milliseconds), a space and the
	 * zone text from TimeUtils.scormUpdateTimeZone. For example, a Date of 90 500 ms gives "T90 "
	 * followed by the formatted zone.
	 */
	public static String getScormUpdateDate(Date theDate) {
		return "T" + theDate.getTime() / 1000 + " " + TimeUtils.scormUpdateTimeZone.format(theDate).toString();
	}
    
    /**
     * Parses the URL-decoded text after "opscorm=" (8 characters, hence startPos+8) as JSON, adds
     * the user, customer, course and SCO ids, and saves it. It returns false on any exception,
     * which lets urlLoadLogic fall through to its other cases. The onSave bridge passes -8 so the
     * whole string is parsed.
     */
    private boolean processScormData(String url, int startPos) {
        try {
            String dateStr = getScormUpdateDate(new Date());

            // Update SCO and course data in local DB
            JSONObject obj = new JSONObject(Uri.decode(url.substring(startPos+8)));

            obj.put("userID", scormCourse.getUserId());
            obj.put("custID", scormCourse.getCustId());
            obj.put("hostCourseID", scormCourse.getId());
            obj.put("scormCourseID", scormCourse.getScormCourseId());
            obj.put("scoID", scormSco.getScoID());

            // Keeps the first-access date once it is stored; the current time is used only while
            // the stored value is empty.
            if (scormSco != null && scormSco.getScoFirstAccessDate().equals(""))
                obj.put("accessTime", dateStr);
            else
                obj.put("accessTime", (scormSco != null) ? scormSco.getScoFirstAccessDate() : "");

            boolean exitPressed = false;

            // Only the string "true" marks an explicit exit; that key is removed before the data
            // is saved.
            if (obj.has("exit")) {
                String exitCode = obj.getString("exit");
                if (exitCode.equals("true")) {
                    exitPressed = true;
                    obj.remove("exit");
                }
            }

            addOrUpdateScormData(rec, obj);

            // The course closes on exit only when the course is set to close on finish. The 750 ms
            // delay lets the save finish first, and any failure to close is ignored.
            if (exitPressed && scormCourse.isScormFinishClose()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ((FullScreenFragmentActivity) getActivity()).exitActivity();
                        } catch (Exception ee) {}
                    }
                }, 750);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Parses the URL-decoded text after "opinteractions=" (15 characters) as JSON. An empty
     * "interactions" array is reported as success without sending anything. Otherwise the JSON
     * gets ids, version, score and statuses and is handed to Updater.updateScormInteractions. Any
     * exception gives false.
     */
    private boolean processScormInteractionsData(String url, int startPos) {
        try {
            getScormUpdateDate(new Date());
            
            // Update SCO and course data in local DB
            JSONObject obj = new JSONObject(Uri.decode(url.substring(startPos + 15)));
            
            if (obj.has("interactions") && obj.getJSONArray("interactions").length() == 0) {
                return true;
            }
            
            obj.put("user_id", scormCourse.getUserId());
            obj.put("cust_id", scormCourse.getCustId());
            obj.put("scorm_course_id", scormCourse.getScormCourseId());
            // The SCO id is read again from the database for the course's first SCO, and not from
            // the scormSco field.
            obj.put("scorm_sco_id", rec.db.getScoById(scormCourse.getScoByIndex(0), PrefsUtils.getUserId(rec)).getScoID());
            obj.put("scorm_version", scormCourse.getScormVersion());
            obj.put("user_score", scormSco.getScoUserScore());
            obj.put("sco_status_code", scormSco.getLessonStatus());
            obj.put("success_status", scormSco.getScoSuccessStatus());
            
            Updater.updateScormInteractions(obj, scormCourse.getScormCourseId(), scormSco.getScoID(), rec);
            
            return true;
        } 
        catch (Exception e) {
            return false;
        } 
    }

    /**
     * Maps the learner data keys onto the stored column names and saves them remotely through
     * Updater and locally through the database. The local ScormSco is then rebuilt from the same
     * values.
     */
    public void addOrUpdateScormData(ApplicationState state, JSONObject obj) {
        try {
            JSONObject scormData = new JSONObject();
            int status;
            // Status codes: text starting "complete" or "pass" (any case) gives 2, "incomplete"
            // gives 4, and a single digit is used as is. Anything else gives 6. For example
            // "Passed" is 2, "3" is 3, and "failed", "12" or an empty string are 6.
            String statusString = obj.optString("cmi.core.lesson_status");
            if (statusString.toLowerCase().startsWith("complete") || statusString.toLowerCase().startsWith("pass")) {
                status = 2;
            } else if (statusString.toLowerCase().startsWith("incomplete")) {
                status = 4;
            } else if (statusString.matches("[0-9]")) {
                status = Integer.parseInt(statusString);
            } else {
                status = 6;
            }
            scormData.put("sco_max_score", obj.optString("cmi.core.score.max"));
            scormData.put("sco_status_code", status);
            scormData.put("first_access_date", obj.optString("accessTime"));
            scormData.put("sco_user_score", obj.optString("cmi.core.score.raw"));
            scormData.put("sco_bookmark", obj.optString("cmi.core.lesson_location"));
            scormData.put("last_access_date", getScormUpdateDate(new Date()));
            scormData.put("sco_min_score", obj.optString("cmi.core.score.min"));
            scormData.put("suspend_data", obj.optString("cmi.suspend_data"));
            // "NONE" is stored when the page sent no success status; an empty value that was sent
            // is kept as empty.
            scormData.put("success_status", obj.has("cmi.success_status") ? obj.optString("cmi.success_status") : "NONE");
            scormData.put("scorm_sco_id", obj.optString("scoID"));
            scormData.put("cust_id", obj.optString("custID"));
            scormData.put("user_id", obj.optString("userID"));
            scormData.put("scorm_course_id", obj.optString("scormCourseID"));
            scormData.put("sco_time_spent", obj.optString("cmi.core.session_time"));
            scormData.put("opls_course_id", obj.optString("hostCourseID"));
            scormData.put("sco_exit_code", obj.optString("cmi.core.exit"));

            // SCORM 1.2 keeps the lesson status as text, not as a numeric code
            String lesson_status = scormData.getString("sco_status_code");
            if (scormCourse.getScormVersion().equals("1.2") && lesson_status.matches("[0-7]")) {
                lesson_status = fixScoForScorm1point2(lesson_status);
            }

            // Updater receives the numeric code, while the local SCO below receives the text for
            // 1.2. A JSONException is ignored, and scormSco is replaced only after the database
            // update.
            Updater.updateScormCourse(scormData, scormCourse.getScormCourseId(), scormSco.getScoID(), state);

            ScormSco updatedSco = new ScormSco(scormData.getString("scorm_sco_id"), scormSco.getScoLaunchPage(),
                    scormSco.getScoTitle(), scormData.getString("sco_bookmark"), scormSco.getDataFromLms(),
                    scormSco.getCoreEntry(), lesson_status, scormData.getString("suspend_data"),
                    scormData.getString("sco_user_score"), scormData.getString("sco_time_spent"),
                    scormData.getString("sco_max_score"), scormData.getString("sco_min_score"),
                    scormData.getString("sco_exit_code"), scormData.getString("first_access_date"),
                    scormData.getString("success_status"));
            state.db.updateSco(PrefsUtils.getUserId(state), updatedSco);
            scormSco = updatedSco;
        } catch (JSONException e) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle bState) {
        // Keeps a pending reload across recreation; onViewCreated reads it back from the saved
        // state.
        bState.putBoolean("mustReload", mustReload);
        super.onSaveInstanceState(bState);
    }
    
    /**
     * Removes the dialog whose tag is "dialog" followed by the id. Nothing happens when the
     * fragment has no fragment manager or no such dialog is shown.
     */
    private void removeDialog(int dialogID) {
    	if (getFragmentManager() != null) {
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog" + dialogID);
	        if (prev != null) {
	    		FragmentTransaction ft = getFragmentManager().beginTransaction();
	            ft.remove(prev);
	            ft.commit();
	        }
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }
        try {
            CookieSyncManager.createInstance(getActivity());
            CookieSyncManager.getInstance().sync();
            if (ActivityHelper.isHoneycomb()) {
                CookieManager.setAcceptFileSchemeCookies(true);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieManager.setCookie("file://", "impforce=webkit");
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
        }
    }

    /**
     * Menu titles come from the phrase table. The skill-profile id is -1 when the arguments do not
     * carry one, and MenuUtils decides whether that menu appears.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.course_menu, menu);
        MenuItem closeItem = menu.findItem(R.id.close_course);
        if (closeItem != null) {
            closeItem.setTitle(rec.phrases.getPhrase("course_exit"));
        }
        MenuItem fullscreenItem = menu.findItem(R.id.fullscreen);
        if (fullscreenItem != null) {
            fullscreenItem.setTitle(rec.phrases.getPhrase("fullscreen"));
        }
        Bundle extras = getArguments();
        int skillProfileId = extras.containsKey("com.garsavo.opmw.skillprofileid")
                ? extras.getInt("com.garsavo.opmw.skillprofileid") : -1;
        MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, courseId, "scorm");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the page's interaction check and data update, then points the "main" iframe at the
        // saving page. The activity closes 750 ms later so the injected script gets to run first.
        if (item.getItemId() == R.id.close_course) {
            browser.loadUrl("javascript:(function() {checkInteractions();updateData();document.getElementById('main').src='"
                    + onpoint_saving_url + "';})()");
            exitingScorm = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((FullScreenFragmentActivity) getActivity()).exitActivity();
                    } catch (Exception ee) {
                    }
                }
            }, 750);
        } else if (item.getItemId() == R.id.fullscreen) {
            setSystemUiVisible(!mSystemUiVisible);
        } else {
            Bundle extras = getArguments();
            int skillProfileId = extras.containsKey("com.garsavo.opmw.skillprofileid")
                    ? extras.getInt("com.garsavo.opmw.skillprofileid") : -1;
            MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(), skillProfileId, courseId, "scorm", this);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playcourse, container, false);
        // A white background is used only when the fragment sits in the details container.
        if (getId() == R.id.details) {
            ((LinearLayout) view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
        }
        started = false;
        return view;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Unregisters from EventBus and releases the active-fragment slot so timeout events and
        // app callbacks stop reaching a paused fragment.
        EventBus.getDefault().unregister(this);
        if (rec != null) {
            rec.resetActiveFragment(this);
        }
        timeUtils.recordEndTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (rec == null) {
                rec = (ApplicationState) getActivity().getApplication();
            }
            rec.setActiveFragment(this);
            // Registers only when not yet registered, because registering the same subscriber
            // twice makes EventBus throw.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            timeUtils.recordStartTime();
            // Reloads once after the page fired beforeunload; the flag is cleared so later resumes
            // do not reload again.
            if (mustReload) {
                browser.reload();
                mustReload = false;
            }
            if (started) {
                i18n();
            }
            started = true;
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the title when the language changes; a fragment without application state ignores
     * the call.
     */
    @Override
    public synchronized void onLanguageUpdate() {
        if (rec == null) {
            return;
        }
        try {
            i18n();
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onStateUpdate(int state, Bundle bundle) {
        if (rec == null) {
            return;
        }
    }

    /**
     * Hands validation results to ValidationUtils; any failure is ignored.
     */
    @Override
    public synchronized void onValidationUpdate(int code, String message) {
        if (rec == null) {
            return;
        }
        try {
            ValidationUtils.processActivityValidationRequest(getActivity(), code, message, rec);
        } catch (Exception e) {
        }
    }

    /**
     * A reset event only cancels a pending auto-close, and only when its "reset" value is true.
     * The same happens when the timeout dialog is already resumed or flagged as showing. Otherwise
     * the dialog is shown, flagged, and the content closes after 15 000 ms unless that timer is
     * cancelled.
     */
    @Subscribe
    public void onMobileContentTimeout(MobileContentTimeoutEvent event) {
        Fragment prev = getFragmentManager().findFragmentByTag("dialog34");
        if ((event.getParams() != null && event.getParams().containsKey("reset"))
                || (prev != null && prev.isResumed()) || autoCloseDialogShowing) {
            if (event.getParams() != null && event.getParams().getBoolean("reset", false)) {
                autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable);
            }
        } else {
            Bundle args = new Bundle();
            args.putString("title", rec.phrases.getPhrase("mobile_content_timeout"));
            args.putString("message", rec.phrases.getPhrase("timeout_msg"));
            args.putBoolean("cancelable", false);
            args.putString("yes", rec.phrases.getPhrase("dismiss"));
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args);
            dialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int button, Bundle bundle) {
                    // Button 0 removes the dialog and posts a reset event. This subscriber
                    // receives that event and cancels the auto-close timer; the showing flag is
                    // then cleared.
                    if (button == 0) {
                        removeTimeoutDialog(PlayScormFragment.this);
                        Bundle params = new Bundle();
                        params.putBoolean("reset", true);
                        EventBus.getDefault().post(new MobileContentTimeoutEvent(params));
                        resetAutoCloseDialogShowing(PlayScormFragment.this);
                    }
                }
            });
            dialog.show(getFragmentManager(), "dialog34");
            autoCloseDialogShowing = true;
            autoCloseTimerHandler.postDelayed(autoCloseTimerRunnable, 15000);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    	try {
    	    if (rec == null) {
    	    	rec = (ApplicationState) getActivity().getApplication();
    	    	rec.setActiveFragment(this);
    	    }
    	    
    	    // Restores a reload requested before the fragment was recreated; it is false when the
    	    // saved state lacks the key.
    	    if (savedInstanceState != null) {
    	    	mustReload = savedInstanceState.containsKey("mustReload") ? savedInstanceState.getBoolean("mustReload") : false;
    	    }
    	    
    	    Bundle extras = getArguments();
    	    
    	    // Setup runs only when the arguments carry a course id; otherwise the user gets an
    	    // error toast and the activity exits.
    	    if (extras.containsKey("com.garsavo.opmw.courseid")) {
                courseId = extras.getInt("com.garsavo.opmw.courseid", -1);
                mobilebrowser = extras.getString("com.garsavo.opmw.mobilebrowser", "");
                setHasOptionsMenu(true);
                
                JSInterface jsinterface = new JSInterface();

                // Starts in fullscreen. This call must pass false here: the true branch uses
                // browser, which is assigned only on the next line.
                setSystemUiVisible(mSystemUiVisible);

                browser = (VideoEnabledWebView) getView().findViewById(R.id.coursebrowser);

                View videoLayout = getView().findViewById(R.id.nonVideoLayout);
                ViewGroup contentView = (ViewGroup) getView().findViewById(R.id.videoLayout);

                View loadingView = getActivity().getLayoutInflater().inflate(R.layout.playcourse, null);

                // Parses the certificate text from StringUtils as X.509. ScormWebViewClient later
                // checks the local server's certificate against this certificate's public key.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(StringUtils.Companion.getSimpleselfkeyCert().getBytes()));

                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }

                // Progress updates are ignored. A beforeunload prompt is confirmed automatically
                // and marks the fragment to reload on its next resume.
                webChromeClient = new VideoEnabledWebChromeClient(
                        videoLayout, contentView, loadingView,
                        browser, jsinterface, requireActivity().getParent()) {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                    }


                    @Override
                    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                        result.confirm();
                        setMustReload(PlayScormFragment.this);
                        return true;
                    }
                };

                webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                    @Override
                    public void toggledFullscreen(boolean fullscreen) {
                        // Fullscreen video also keeps the screen on and dims the system bars;
                        // leaving it clears both flags and shows the bars again.
                        if (fullscreen) {
                            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getActivity().getWindow().setAttributes(attrs);
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                        } else {
                            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            getActivity().getWindow().setAttributes(attrs);
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }

                    }
                });
                browser.setWebChromeClient(webChromeClient);

                // Passing true also clears the disk cache, so course files are fetched fresh from
                // the local server.
                browser.clearCache(true);

                // JavaScript must be on for the SCORM API scripts and the bridge. DOM storage and
                // autoplay without a user gesture serve course media.
                browser.getSettings().setJavaScriptEnabled(true);
                browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                browser.getSettings().setSupportZoom(true);
                browser.getSettings().setBuiltInZoomControls(true);
                try {
                    browser.getSettings().setDisplayZoomControls(false);
                } catch (Exception e) {

                }
                browser.getSettings().setLoadsImagesAutomatically(true);
                browser.getSettings().setAllowFileAccess(true);

                browser.getSettings().setSupportMultipleWindows(false);


                browser.getSettings().setDomStorageEnabled(true);
                browser.getSettings().setMediaPlaybackRequiresUserGesture(false);

                // Bridge used by the SCORM scripts in the page
                browser.addJavascriptInterface(jsinterface, "JStoJ");
                // Bridge used by CellCast calls in the page
                browser.addJavascriptInterface(jsinterface, "CellCast");

                // File URLs get no cross-origin access; course files arrive over the local HTTPS
                // origin instead.
                browser.getSettings().setAllowUniversalAccessFromFileURLs(false);

                if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    // enable Chrome debugging for debuggable builds
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                String userAgent = browser.getSettings().getUserAgentString();
                // Appends the connector's agent text to the WebView's default user agent.
                browser.getSettings().setUserAgentString(
                        userAgent + " - " + rec.connector.getUserAgent());

                // Pages loaded over HTTPS may not load plain-HTTP subresources.
                browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

                // The course id defaults to 0 here, while courseId above defaults to -1.
                timeUtils = new TimeUtils(rec, extras.getInt("com.garsavo.opmw.courseid", 0), "scorm");

                String courseFile = extras.getString("com.garsavo.opmw.courseurl");
                scormFile = new File(courseFile);
                // Loads the user's assignment for this course and casts it to ScormCourse.
                scormCourse = (ScormCourse) rec.db.getUserAssignment(PrefsUtils.getUserId(rec), courseId, "scorm");

                // Only the first SCO of the course is used.
                scormSco = rec.db.getScoById(scormCourse.getScoByIndex(0), PrefsUtils.getUserId(rec));

                // Files of the course package and the shared content folder are served to the viewer
                File courseRoot = scormFile.getAbsoluteFile().getParentFile();
                // Moves up one directory for each launch-path segment beyond the first, stopping
                // at the filesystem root. For example, with launch page "content/m1/index.html" (3
                // segments) and main file /x/pkg/content/m1/index.html, the root goes from m1 up
                // two levels to /x/pkg.
                if (scormSco != null && courseRoot != null) {
                    String launchParts[] = scormSco.getScoLaunchPage().split("\\/");
                    for (int d = launchParts.length - 1; d > 0 && courseRoot.getParentFile() != null; d--) {
                        courseRoot = courseRoot.getParentFile();
                    }
                }
                // Final copies that the server thread's request callback captures.
                final File servedRoot = courseRoot;
                final File contentRoot = new File(String.valueOf(Path.CONTENT_DIRECTORY));
    	    	
                // Build the launch page that hosts the course
                String courseHTML = produceHTML(scormCourse, scormCourse.getId(), scormCourse.getScormVersion(), scormCourse.getUserName(), scormCourse.getUserId());
    	    	
                String filename = scormFile.getParent() + "/start.html";

                // Writing the launch page must succeed; on failure the method returns before
                // starting the server or loading anything.
                if (!FileUtils.saveToFile(courseHTML, filename)) {
                    return;
                }

                String scorm_saving_filepath = scormFile.getParent() + "/onpoint_saving.html";

                // The URL path is the file's absolute path, because the server maps each request
                // path straight onto the filesystem.
                onpoint_saving_url = "https://localhost:8080/" + scorm_saving_filepath;

                String scorm_saving_html = "<html><head><title>Viewer</title><body>Saving course data...</body></html>";

                if (!FileUtils.saveToFile(scorm_saving_html, scorm_saving_filepath)) {
                    return;
                }

                // The same raw keystore resource is loaded twice: once as the server's key
                // material and once as the trust store for the TLS context.
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(getContext().getResources().openRawResource(R.raw.simpleselfkey), "<keystore-password>".toCharArray());
                keyManagerFactory.init(keyStore, "<keystore-password>".toCharArray());

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore keyStoreTrust = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStoreTrust.load(getContext().getResources().openRawResource(R.raw.simpleselfkey), "<keystore-password>".toCharArray());
                trustManagerFactory.init(keyStoreTrust);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                // Binding to the loopback address keeps the server reachable only from this
                // device.
                final InetAddress loopback = InetAddress.getByName("127.0.0.1");

                // Creates the server and its handler on a separate thread. Listening itself runs
                // on the shared AsyncServer loop, so this thread only does the setup.
                serverThread = new Thread(new Runnable() {
                    public void run() {
                        PlayScormFragment.setServer(PlayScormFragment.this, new AsyncHttpServer());
                        HttpServerRequestCallback hsrc = new HttpServerRequestCallback() {
                            @Override
                            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                                String s;
                                if (request.getMethod().equals("GET")) {
                                    if (request.getPath().endsWith(".ico")) {
                                        response.code(404);
                                        response.send("");
                                        response.end();
                                    }
                                    try {
                                        // The decoded request path is the file path. A file is
                                        // sent only if it exists inside the course root or the
                                        // content directory, with the MIME type taken from the
                                        // text after the last dot; for example "/x/pkg/index.html"
                                        // gives "html". Anything else gets a 404.
                                        File file = new File(Uri.decode(request.getPath()));
                                        boolean served = (servedRoot != null && isWithin(file, servedRoot))
                                                || isWithin(file, contentRoot);
                                        if (served && file.exists()) {
                                            s = request.getPath();
                                            s = s.substring(s.lastIndexOf(".") + 1);
                                            response.setContentType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(s));
                                            response.sendFile(file);
                                            response.end();
                                        } else {
                                            response.code(404);
                                            response.send("");
                                            response.end();
                                        }
                                    } catch (Exception ignored) {

                                    }
                                } else {
                                    response.code(404);
                                    response.send("");
                                    response.end();
                                }
                            }
                        };

                        // The pattern "/.*" sends every GET path to the same handler.
                        getServer(PlayScormFragment.this).get("/.*", hsrc);

                        // As listenSecure(8080, sslContext) does, but on 127.0.0.1 only (listenSecure listens on every interface)
                        final ListenCallback listenCallback = getServer(PlayScormFragment.this).getListenCallback();
                        AsyncServer.getDefault().listen(loopback, 8080, new ListenCallback() {
                            @Override
                            public void onAccepted(AsyncSocket socket) {
                                // Each accepted socket goes through a TLS handshake; the false
                                // argument runs it in server mode. A failed handshake yields a
                                // null socket, which is dropped, so only completed TLS sockets
                                // reach the HTTP server.
                                AsyncSSLSocketWrapper.handshake(socket, null, 8080, sslContext.createSSLEngine(), null, null, false, new AsyncSSLSocketWrapper.HandshakeCallback() {
                                    @Override
                                    public void onHandshakeCompleted(Exception e, AsyncSSLSocket socket) {
                                        if (socket != null) listenCallback.onAccepted(socket);
                                    }
                                });
                            }

                            @Override
                            public void onListening(AsyncServerSocket socket) {
                                listenCallback.onListening(socket);
                            }

                            @Override
                            public void onCompleted(Exception ex) {
                                listenCallback.onCompleted(ex);
                            }
                        });

                        // Server errors are only logged.
                        getServer(PlayScormFragment.this).setErrorCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                Logger.log(LOG_TAG, "Error callback: " + ex.toString());
                            }
                        });

                    }
                });
                // Nothing waits for the server to report listening; the launch page load below
                // relies on its 200 ms delay.
                serverThread.start();

                //This handler is being used to change the page loaded in the web view
                try {
                    final String url = filename;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // url is the absolute path of start.html, so the request path
                                    // matches the file the server looks up.
                                    getBrowser(PlayScormFragment.this).loadUrl("https://localhost:8080" + url);
                                }
                            });
                        }
                    }, 200);
                } catch (Exception ignored) {
                }

                // The client is attached before the delayed load runs. Its SSL handling is what
                // lets the page load against the local server's certificate.
                browser.setWebViewClient(new ScormWebViewClient(ca));

                i18n();
    	    }
    	    else {
    	    	// Without a course id the content cannot be found, so the user sees an error and
    	    	// the activity exits.
    	    	Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
                ((FullScreenFragmentActivity) getActivity()).exitActivity();
    	    }
    	} catch (Exception e) {
    		
		}
    }

    @Override
    public VideoEnabledWebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

	public static boolean isSystemUiVisible(PlayScormFragment playScormFragment) {
    	return playScormFragment.mSystemUiVisible;
    }

	public static String getMobileBrowser(PlayScormFragment playScormFragment) {
    	return playScormFragment.mobilebrowser;
    }
    
	public static ApplicationState getApplicationState(PlayScormFragment playScormFragment) {
    	return playScormFragment.rec;
    }

	public static VideoEnabledWebView getBrowser(PlayScormFragment playScormFragment) {
    	return playScormFragment.browser;
    }

	public static AsyncHttpServer getServer(PlayScormFragment playScormFragment) {
        return playScormFragment.server;
    }

	public static void resetAutoCloseDialogShowing(PlayScormFragment playScormFragment) {
        playScormFragment.autoCloseDialogShowing = false;
    }

	public static void setMustReload(PlayScormFragment playScormFragment) {
        playScormFragment.mustReload = true;
    }

    public static void setServer(PlayScormFragment playScormFragment, AsyncHttpServer asyncHttpServer) {
        playScormFragment.server = asyncHttpServer;
    }

	public static void removeTimeoutDialog(PlayScormFragment playScormFragment) {
        playScormFragment.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM);
    }

	/**
	 * Returns whether parsing and saving succeeded; urlLoadLogic consumes an "opscorm=" URL only
	 * on success.
	 */
	public static boolean processScormDataFor(PlayScormFragment playScormFragment, String url, int i) {
        return playScormFragment.processScormData(url, i);
    }

	/**
	 * Discards the result, so an "opinteractions=" URL is consumed even when saving it fails.
	 */
	public static void processScormInteractionsDataFor(PlayScormFragment playScormFragment, String url, int i) {
        playScormFragment.processScormInteractionsData(url, i);
    }

	@Override
	public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the local server and destroys the WebView; errors during teardown are ignored.
            if (server != null)
                server.stop();

            if(browser != null)
                browser.destroy();
        } catch (Exception e) {
        }
    }

    public class JSInterface implements CellCastJSInterface {
        @JavascriptInterface
        public String getToken() {
            // Hands the user's stored token to page script.
            return PrefsUtils.getToken(rec);
        }

        @Override
        @JavascriptInterface
        public void onSave(String saveString) {
            // Routes by marker: "opscorm=" and "opinteractions=" data is parsed from after the
            // marker. Any other string is URL-encoded and passed with -8, so substring(-8 + 8)
            // takes all of it and Uri.decode restores the original text.
            int index;
            if ((index = saveString.indexOf("opscorm=")) > -1)
                processScormDataFor(PlayScormFragment.this, saveString, index);
            else if((index = saveString.indexOf("opinteractions=")) > -1)
                processScormInteractionsDataFor(PlayScormFragment.this, saveString, index);
            else
                processScormDataFor(PlayScormFragment.this, Uri.encode(saveString), -8);
        }

        @JavascriptInterface
        public String version() {
            return "1";
        }
    }

    /**
     * Builds the launch page: the SCORM API scripts, the API object filled with the stored learner
     * data, a 15 s updateData timer, and a full-size "main" iframe that holds the course.
     */
    public String produceHTML(ScormCourse course, int id, String version, String userName, String userId) {
        ScormSco sco = rec.db.getScoById(course.getScoByIndex(0), PrefsUtils.getUserId(rec));
        
        // Version 1.2 expects status text, so a stored numeric code from 0 to 7 is converted
        // before it is written into the page.
        if (course.getScormVersion().equals("1.2")) {
            if (sco.getLessonStatus().matches("[0-7]")) {
                sco.setLessonStatus(fixScoForScorm1point2(sco.getLessonStatus()));
            }   
        }
        
        ArrayList<String> objectives = null;
        
        // Objectives are read from the manifest only for version "1.3".
        if (version.equals("1.3")) {
            objectives = processScorm2004Objectives();
        }

        StringBuilder html = new StringBuilder();
        html.append("<html>\n");

        html.append("\t<head>\n");
        html.append("\t<title>Viewer</title>\n");
        html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
        html.append("var scorm_version = \"" + version + "\";\n");
        html.append("var API;\n");
        html.append("var API_1484_11;\n");
        html.append("</script>\n");
        html.append("<script src=\"" + Path.CONTENT_DIRECTORY + "/json2.js\" type=\"text/javascript\"></script>\n");
        html.append("<script src=\"" + Path.CONTENT_DIRECTORY + "/clientserver.js\" type=\"text/javascript\"></script>\n");

        // Any version other than "1.2" loads the 2004 API script.
        if (version.equals("1.2")) {
            html.append("<script src=\"" + Path.CONTENT_DIRECTORY + "/op_lms_api.js\" type=\"text/javascript\"></script>\n");
        } else {
            html.append("<script src=\"" + Path.CONTENT_DIRECTORY + "/op_lms_api_2004.js\" type=\"text/javascript\"></script>\n");
        }
        html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
        html.append(StringUtils.checkFrameCode());
        html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
        html.append("function checkBlank(param){if (param == ''){return 'BLANK';}else{return param;}}\n");
        // hello() joins eight learner fields with "|~|", writing 'BLANK' for empty ones. It reads
        // the 1.2 API properties or calls the 2004 GetValue, and returns an empty string if the
        // API throws.
        html.append("function hello(){ try{");
        html.append("if (scorm_version == \"1.2\"){");
        html.append(" return checkBlank(API.cmi.core.lesson_location.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.score.raw.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.lesson_status.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.session_time.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.exit.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.score.min.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.core.score.max.cmivalue) + '|~|' ");
        html.append("+ checkBlank(API.cmi.suspend_data.cmivalue);");
        html.append("}");
        html.append("\nelse{");
        html.append(" return checkBlank(API_1484_11.GetValue(\"cmi.location\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.score.raw\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.completion_status\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.session_time\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.exit\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.score.min\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.score.max\")) + '|~|' ");
        html.append("+ checkBlank(API_1484_11.GetValue(\"cmi.suspend_data\"));");
        html.append("}");
        html.append("}catch(err){return ''}}\n");

        // The 1.2 branch sets cmivalue properties directly, while the 2004 branch goes through
        // SetValue. Free-text values have their double quotes backslash-escaped so they stay
        // inside the JavaScript string literals.
        html.append("if (scorm_version == \"1.2\") {\n");
        html.append("\n\tAPI = null;\n");
        html.append("\tAPI = new GenericAPIAdaptor;\n");

        html.append("\tAPI.cmi.core.student_name.cmivalue = \"" + userName + "\";\n");
        html.append("\tAPI.cmi.core.student_id.cmivalue = \"" + userId + "\";\n");
        html.append("\tAPI.cmi.launch_data.cmivalue = \"" + sco.getDataFromLms().replace("\"", "\\\"") + "\";\n");
        html.append("\tAPI.cmi.core.lesson_location.cmivalue = \"" + sco.getLessonLocation().replace("\"", "\\\"") + "\";\n");
        html.append("\tAPI.cmi.core.entry.cmivalue = \"" + sco.getCoreEntry().replace("\"", "\\\"") + "\";\n");
        html.append("\tAPI.cmi.core.lesson_status.cmivalue = \"" + sco.getLessonStatus().replace("\"", "\\\"") + "\";\n");
        html.append("\tAPI.cmi.suspend_data.cmivalue = \"" + sco.getSuspendData().replace("\"", "\\\"") + "\";\n");
        html.append("\tAPI.cmi.core.score.raw.cmivalue = \"" + sco.getScoUserScore() + "\";\n");
        html.append("\tAPI.cmi.core.session_time.cmivalue = \"" + sco.getScoTimeSpent() + "\";\n");
        html.append("\tAPI.cmi.core.score.max.cmivalue = \"" + sco.getScoMaxScore() + "\";\n");
        html.append("\tAPI.cmi.core.score.min.cmivalue = \"" + sco.getScoMinScore() + "\";\n");
        html.append("\tAPI.cmi.core.exit.cmivalue = \"" + sco.getScoExitCode() + "\";\n");
        html.append("} else {\n");
        html.append("\tAPI_1484_11 = new SCORM2004();\n");

        html.append("\tAPI_1484_11.SetValue(\"cmi.learner_name\",\"" + userName + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.learner_id\",\"" + userId + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.launch_data\",\"" + sco.getDataFromLms().replace("\"", "\\\"") + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.location\",\"" + sco.getLessonLocation().replace("\"", "\\\"") + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.entry\",\"" + sco.getCoreEntry().replace("\"", "\\\"") + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.completion_status\",\"" + sco.getLessonStatus().replace("\"", "\\\"") + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.suspend_data\",\"" + sco.getSuspendData().replace("\"", "\\\"") + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.score.raw\",\"" + sco.getScoUserScore() + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.session_time\",\"" + sco.getScoTimeSpent() + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.score.max\",\"" + sco.getScoMaxScore() + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.score.min\",\"" + sco.getScoMinScore() + "\");\n");
        html.append("\tAPI_1484_11.SetValue(\"cmi.exit\",\"" + sco.getScoExitCode() + "\");\n");
        
        // Objective ids are numbered from 0 in list order, for example cmi.objectives.0.id and
        // cmi.objectives.1.id.
        if (objectives != null && objectives.size() > 0) {
            int i = 0;
          
            for (String objective : objectives) {
                html.append("\tAPI_1484_11.SetValue(\"" + ("cmi.objectives." + i + ".id") + "\",\"" + objective + "\");");
                i++;
            }
        }
        

        html.append("}\n");
        html.append("</script>\n");
        html.append("<script language=\"javascript\" type=\"text/javascript\">\n");
        // Runs the page's updateData every 15 000 ms so learner data is saved periodically during
        // the session.
        html.append("setInterval(\"updateData()\", 15000);\n");
        html.append("</script>\n");
        html.append("</head>\n");
        html.append("<body style=\"margin:0px;padding:0px;\">\n");

        html.append("<iframe name=\"main\" id=\"main\" style=\"width:100%;height:100%;border:none;\" src=\""
                + FileUtils.getAssignmentMainFileName(course, true, rec, false)
                + "\"></iframe>\n");
        html.append("</body>\n");
        html.append("</html>\n");

        return html.toString();
    }

    /**
     * Keeps the certificate parsed in onViewCreated so SSL errors from the local server can be
     * checked against it.
     */
    public class ScormWebViewClient extends WebViewClient {
        private final Certificate caCertificate;

        public ScormWebViewClient(Certificate caCertificate) {
            this.caCertificate = caCertificate;
        }

        /**
         * Checks run in order: custom-scheme links, mailto and geo intents, document links,
         * outside http links when the mobile browser flag is "Y", SCORM data URLs, and files whose
         * extension has a known MIME type. True means the WebView must not load the URL; false
         * lets it load normally.
         */
        private boolean urlLoadLogic(String scormUrl) {
            Logger.log(LOG_TAG, "shouldOverrideUrlLoading() Url is " + scormUrl);
            if(scormUrl.startsWith("cellcast://")) {
                ArrayList<String> urlParams = IntentUtils.handleCellCastProtocolLinks(Uri.parse(scormUrl), getApplicationState(PlayScormFragment.this), getActivity());
                // An "exitcourse" action closes the activity. A returned javascript: URL is run
                // inside the course frame instead of the launch page.
                if(urlParams.size() > 0 && urlParams.get(0).contains("exitcourse")) {
                    ((FullScreenFragmentActivity) getActivity()).exitActivity();
                } else if(urlParams.size() > 0 && urlParams.get(0).contains("javascript:")) {
                    // For example "javascript:next()" becomes
                    // "javascript:parent.frames['main'].next()".
                    getBrowser(PlayScormFragment.this).loadUrl(urlParams.get(0).replaceFirst("javascript:", "javascript:parent.frames['main']."));
                }

                return true;
            } else if(scormUrl.startsWith("mailto:")) {
                Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse(scormUrl));

                startActivity(email);
                return true;
            } else if(scormUrl.startsWith("geo:")) {
                Intent location = new Intent(Intent.ACTION_VIEW, Uri.parse(scormUrl));

                startActivity(location);
                return true;
            } else if (scormUrl.contains("/opdoc/GetFile?docid=") || scormUrl.contains("/opdoc/GetDocFile?docid=")) {
                String realurl = scormUrl.replace("file://", "").replace("/GetDocFile", "/GetFile");

                // Credentials are appended only to relative links or links whose host is the
                // configured server.
                if (!scormUrl.startsWith("http") || PrefsUtils.isServerUrl(PlayScormFragment.getApplicationState(PlayScormFragment.this), scormUrl)) {
                    realurl += "&userid=" + PrefsUtils.getUserId(PlayScormFragment.getApplicationState(PlayScormFragment.this)) + "&token=" + PrefsUtils.getToken(PlayScormFragment.getApplicationState(PlayScormFragment.this));
                }

                if (!scormUrl.startsWith("http")) {
                    realurl = "https://" + PrefsUtils.getServer(PlayScormFragment.getApplicationState(PlayScormFragment.this)) + realurl;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realurl));
                startActivity(intent);

                return true;
            } else if (scormUrl.startsWith("http") && PlayScormFragment.getMobileBrowser(PlayScormFragment.this).equals("Y") && !scormUrl.contains("https://localhost:8080")) {
                IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/externalbrowser/" + URLEncoder.encode(scormUrl).toString()), PlayScormFragment.getApplicationState(PlayScormFragment.this), getActivity());

                return true;
            } else if ((scormUrl.indexOf("opscorm=") > -1) && (processScormDataFor(PlayScormFragment.this, scormUrl, scormUrl.indexOf("opscorm=")))) {
                return true;
            } else if ((scormUrl.indexOf("opinteractions=") > -1)) {
                processScormInteractionsDataFor(PlayScormFragment.this, scormUrl, scormUrl.indexOf("opinteractions="));
                
                return true;
            }

            String extension = FileUtils.getFileExtension(scormUrl, false);

            String mime = TypeUtils.getMimeType(extension);

            if (!mime.equals("")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri callingUri = Uri.parse(Path.CONTENT_PROVIDER_PREFIX + scormUrl.replace("https://localhost:8080", ""));

                intent.setDataAndType(callingUri, mime);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the type, a screen is shown that names the file and
                    // its MIME type.
                    Intent i = new Intent(getApplicationState(PlayScormFragment.this), MissingExternalDependency.class);
                    i.putExtra("com.garsavo.opmw.filename", scormUrl);
                    i.putExtra("com.garsavo.opmw.mime", mime);
                    startActivity(i);
                }

                return true;
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String scormUrl) {
            Logger.log(LOG_TAG, "Loading resource " + scormUrl);
            // Blanks the view when an HTML resource loads while no page load is in progress.
            if ((!pageStarted) && (scormUrl.endsWith(".html") || scormUrl.endsWith(".htm"))) {
                view.clearView();
            }
        }

        @Override
        public void onPageFinished(WebView view, String scormUrl) {
            super.onPageFinished(view, scormUrl);
            Logger.log(LOG_TAG, "onPageFinished() Url is " + scormUrl);
            // Clears the tracking only for the URL that started; a finish for any other URL leaves
            // pageStarted set.
            if ((pageStarted) && (scormUrl.equals(pageUrl))) {
                pageStarted = false;
                pageUrl = "";
            }
        }

        @Override
        public void onPageStarted(WebView view, String scormUrl, Bitmap favicon) {
            super.onPageStarted(view, scormUrl, favicon);
            pageStarted = true;
            pageUrl = scormUrl;

            Logger.log(LOG_TAG, "onPageStarted() url is " + scormUrl);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.log(LOG_TAG, errorCode+ ": " + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Continues despite the SSL error only when untrusted is its sole problem and the
            // server certificate's signature verifies against the stored certificate's public key.
            // Any other case, including a verification exception, goes to the default handling,
            // which cancels the load.
            Certificate cert = FileUtils.getX509Certificate(error.getCertificate());
            if (cert != null && FileUtils.isOnlyUntrusted(error)) {
                try {
                    if (caCertificate != null) {
                        cert.verify(caCertificate.getPublicKey());
                        handler.proceed();
                        return;
                    }
                } catch (CertificateException | InvalidKeyException |
                         NoSuchAlgorithmException | NoSuchProviderException |
                         SignatureException ignored) {
                }
            }

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Logger.log(LOG_TAG, "onRenderProcessGone: " + detail.getClass().getCanonicalName());
            return true;
        }

        /**
         * Both overloads share urlLoadLogic so older and newer WebView versions route URLs the
         * same way.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return urlLoadLogic(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return urlLoadLogic(request.getUrl().toString());
        }
    }

    /**
     * Stores the mode and applies it to the window, action bar and close button. Any failure, such
     * as a host activity of another type, is ignored after mSystemUiVisible has already changed.
     */
    public void setSystemUiVisible(boolean visible) {
        mSystemUiVisible = visible;

        try {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            View mDecorView = getView();
            ActionBar actionBar = ((OnPointFragmentActivity) getActivity()).getSupportActionBar();

            // Leaving fullscreen runs the page's save calls and closes the activity 750 ms later;
            // it also restores the bars and action bar and hides the close button.
            if (visible) {
                // Leaving fullscreen saves the course data and closes the course
                Handler handler = new Handler();

                browser.loadUrl("javascript:(function() {" +
                        "checkInteractions();" +
                        "updateData();" +
                        "})()");

                exitingScorm = true;

                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ((FullScreenFragmentActivity) getActivity()).exitActivity();
                        } catch (Exception ee) {}
                    }
                }, 750);


                window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (ActivityHelper.isHoneycomb())
                    mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                actionBar.show();

                getView().findViewById(R.id.closebtn).setVisibility(View.GONE);
            } else {
                // Entering fullscreen hides the action bar and shows a close button. Tapping it
                // calls this method with true, which saves and exits.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (ActivityHelper.isHoneycomb())
                    mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                actionBar.hide();

                ImageButton closeBtn = (ImageButton) getView().findViewById(R.id.closebtn);

                closeBtn.setVisibility(View.VISIBLE);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSystemUiVisible(!isSystemUiVisible(PlayScormFragment.this));
                    }
                });
            }

            window.setAttributes(attrs);
        } catch (Exception e) {

        }
    }

    /**
     * Lets the video support code swap the chrome client that getWebChromeClient returns.
     */
    @Override
    public void setWebChromeClient(VideoEnabledWebChromeClient client) {
        this.webChromeClient = client;
    }

    /**
     * The back key points the "main" iframe at the saving page and closes the activity 750 ms
     * later. Unlike the close menu, it does not call checkInteractions or updateData first. Other
     * keys return false so the host handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String prevUrl = onpoint_saving_url;

            browser.loadUrl("javascript:(function() {document.getElementById('main').src='" + prevUrl + "';})()");

            exitingScorm = true;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        ((FullScreenFragmentActivity) getActivity()).exitActivity();
                    } catch (Exception ee) {
                    }
                }
            }, 750);

            return true;
        }

        return false;
    }

    public void onThumbnailDownload(String url, int itemId) {
    }
}
