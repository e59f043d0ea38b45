/*
 * Plays a downloaded course in a WebView and serves the course's files and an xAPI endpoint to it
 * from an http4k server on localhost port 8080. onCreate sets a file-scheme cookie for the course
 * folder. onViewCreated checks the arguments, loads the assignment, configures the WebView and
 * starts the server. It then loads one of three things: a generated embedding page for .swf files,
 * a generated multi-AU cmi5 page, or the course URL with the local endpoint appended. xAPI GETs
 * are answered from stored updates or forwarded to the customer's endpoint. POSTs are forwarded
 * when online with nothing pending, and otherwise saved and queued for sync.
 */
package com.garsavo.opmw.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.ErrorCode
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.constants.XAPI
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.MobileContentTimeoutEvent
import com.garsavo.opmw.containers.ValueHolder
import com.garsavo.opmw.containers.VideoEnabledWebView
import com.garsavo.opmw.util.ActivityHelper
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.MenuUtils
import com.garsavo.opmw.util.Messenger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.StringUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.TimeUtils
import com.garsavo.opmw.util.ValidationUtils
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.http4k.core.ContentType
import org.http4k.core.Method.GET
import org.http4k.core.Method.POST
import org.http4k.core.Method.PUT
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.Status.Companion.NOT_FOUND
import org.http4k.core.Status.Companion.OK
import org.http4k.core.then
import org.http4k.core.with
import org.http4k.filter.ResponseFilters
import org.http4k.lens.Header
import org.http4k.routing.bind
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.asServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ApplicationEventListener for language, state and validation callbacks, and
 * KeyDownListener so the host activity can pass back-key presses here. Lifecycle callbacks keep
 * the application's active-fragment pointer, the EventBus registration and the TimeUtils start and
 * end times paired.
 */
@SuppressLint("NewApi")
class PlayCourseFragment : OnPointFragment(), ApplicationEventListener, KeyDownListener {

    /**
     * The helpers here take the fragment as an explicit parameter. Listener lambdas elsewhere pass
     * `this` into them, so they work on whichever instance registered the listener.
     */
    companion object {
        const val LOG_TAG = "PlayCourseFragment"
        const val DBG = false
        /**
         * Fling thresholds for MyGestureDetector, in pixels and pixels per second. A fling counts
         * only when its vertical drift stays within SWIPE_MAX_OFF_PATH and both its distance and
         * speed pass the other two limits.
         */
        private const val SWIPE_MIN_DISTANCE = 120
        private const val SWIPE_MAX_OFF_PATH = 250
        private const val SWIPE_THRESHOLD_VELOCITY = 200
        internal val COVER_SCREEN_GRAVITY_CENTER = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        /**
         * Lives in the companion, so it outlives any single fragment for the life of the process.
         * It prefills the host-and-port dialog and is replaced by whatever the user confirms in
         * onPasswordDialogResult.
         */
        private var LAST_IP_ADDRESS_AND_PORT: String? = "10.1.10.128:8080"

        /**
         * Arguments are attached only when supplied. onViewCreated calls requireArguments(), which
         * throws if none were set, so callers must always pass a bundle with the course URL, id
         * and type.
         */
        fun newInstance(args: Bundle?): PlayCourseFragment {
            val f = PlayCourseFragment()
            if (args != null) {
                f.arguments = args
            }
            return f
        }

        /**
         * Called by the web chrome client when video enters or leaves fullscreen. Entering adds
         * the fullscreen and keep-screen-on window flags and switches the system bars to low
         * profile. It also shows the close button, whose click restores the system UI.
         */
        private fun onFullscreenToggled(fragment: PlayCourseFragment, visible: Boolean) {
            if (DBG) Logger.log("LOG_TAG", "setOnToggledFullscreen: $visible")

            if (visible) {
                val attrs = fragment.requireActivity().window.attributes
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                fragment.requireActivity().window.attributes = attrs

                fragment.requireActivity().window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LOW_PROFILE

                // The `!!` makes a layout without R.id.closebtn throw here. Setting the click
                // listener again replaces the one setSystemUiVisible may have installed.
                val cButton = fragment.requireView().findViewById<ImageButton>(R.id.closebtn)!!
                cButton.visibility = View.VISIBLE
                cButton.setOnClickListener { onCloseButtonClick(fragment, it) }
            } else {
                val attrs = fragment.requireActivity().window.attributes
                // ANDing with the inverted mask clears only these two bits and keeps every other
                // window flag as it was.
                attrs.flags = attrs.flags and (WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON).inv()
                fragment.requireActivity().window.attributes = attrs

                fragment.requireActivity().window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_VISIBLE
            }
        }

        /**
         * Result handler for the cmi5 offline dialog. Button 0 removes the dialog and leaves the
         * player, and any other result is ignored. The `!!` cast throws if the host is not a
         * FullScreenFragmentActivity.
         */
        private fun onCloseDialogResult(fragment: PlayCourseFragment, result: Int, input: Bundle?) {
            if (DBG) Logger.log(LOG_TAG, "Button $result")
            when (result) {
                0 -> {
                    fragment.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM)
                    val act = (fragment.activity as FullScreenFragmentActivity?)!!
                    act.exitActivity()
                }
                else -> {}
            }
        }

        /**
         * Runs 150 ms after goBack() in onKeyDown. If the WebView still reports the URL it had
         * before going back, the history step did not change the page, so the back press closes
         * the player instead.
         */
        private fun exitIfAtUrl(fragment: PlayCourseFragment, connectUrl: String?) {
            if (fragment.browser.url == connectUrl) {
                val act = (fragment.activity as FullScreenFragmentActivity?)!!
                act.exitActivity()
            }
        }

        private fun toggleSystemUiOnClick(fragment: PlayCourseFragment, view: View?) {
            fragment.setSystemUiVisible(!fragment.mSystemUiVisible)
        }

        /**
         * Result handler for the debug host-and-port dialog. Button 0 remembers the typed value
         * and, in debug builds only, injects a script element into the page that loads
         * target-script-min.js from that host. Button 1 only removes the dialog.
         */
        private fun onPasswordDialogResult(
            fragment: PlayCourseFragment, result: Int,
            input: Bundle,
        ) {
            if (DBG) Logger.log(
                LOG_TAG,
                "Button $result clicked"
            )
            when (result) {
                0 -> {
                    val url = input.getString("input_text")
                    LAST_IP_ADDRESS_AND_PORT = url
                    if (DBG) {
                        fragment.browser.loadUrl("javascript:(function(e){e.setAttribute(\"src\",\"http://$url/target/target-script-min.js\");document.getElementsByTagName(\"body\")[0].appendChild(e);})(document.createElement(\"script\"));void(0);")
                    }
                    fragment.removeDialog(DialogID.DIALOG_GENERIC_TEXT_INPUT)
                }
                1 -> {
                    fragment.removeDialog(DialogID.DIALOG_GENERIC_TEXT_INPUT)
                }
                else -> {}
            }
        }

        /**
         * Acknowledging the timeout dialog posts a MobileContentTimeoutEvent carrying reset=true.
         * onMobileContentTimeout recognises the reset key and cancels the pending auto-close
         * runnable instead of showing another dialog. The flag is then cleared, so a later timeout
         * can prompt again.
         */
        private fun onTimeoutDialogResult(fragment: PlayCourseFragment, result: Int, input: Bundle?) {
            if (DBG) Logger.log(LOG_TAG, "Button $result")
            when (result) {
                0 -> {
                    fragment.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM)

                    val eventParams = Bundle()
                    eventParams.putBoolean("reset", true)
                    EventBus.getDefault().post(MobileContentTimeoutEvent(eventParams))
                    fragment.autoCloseDialogShowing = false
                }
                else -> {}
            }
        }

        /**
         * setSystemUiVisible(true) shows the action bar and status bar again and hides this close
         * button.
         */
        private fun onCloseButtonClick(
            fragment: PlayCourseFragment,
            view: View?,
        ) {
            fragment.setSystemUiVisible(true)
        }
    }

    /**
     * Assigned in onViewCreated only after the argument check and the cmi5 offline check pass.
     * onDestroy wraps its use in a try block, which covers the case where it was never set.
     */
    internal lateinit var browser: VideoEnabledWebView
    /**
     * Taken from the activity's Application in onCreate unless it is already initialised. The xAPI
     * route handlers reach the database, connector and phrases through it.
     */
    internal lateinit var rec: ApplicationState
    /**
     * Loaded from the database on the IO dispatcher in onViewCreated. When it is null, or not of
     * course type cmi5, the plain course URL is loaded.
     */
    internal var assignment: Assignment? = null
    private var assignmentId = 0
    /**
     * Saved in onSaveInstanceState and restored in onViewCreated. When set, onResume reloads the
     * WebView once and clears the flag. It is internal, so code elsewhere in the module can
     * request a reload.
     */
    internal var mustReload = false
    private var type: String? = null

    /**
     * Starts true, so the setSystemUiVisible(!mSystemUiVisible) call in onViewCreated opens the
     * player with the system UI hidden. setSystemUiVisible updates it only when the fragment has a
     * view.
     */
    private var mSystemUiVisible = true
    /**
     * Internal page-load state for the helpers that receive this fragment, the web view client and
     * the PUT handler. This class only declares these fields.
     */
    internal var pageLoaded = false
    internal var pageStarted = false
    internal var pageUrl = ""

    private val client:OkHttpClient;

    /**
     * Debug builds add Stetho's network interceptor so this client's traffic shows up in Stetho's
     * inspector. Other builds use a default client.
     */
    init {
        if (DBG) {
            client = OkHttpClient().newBuilder().addNetworkInterceptor(StethoInterceptor()).build();
        } else {
            client = OkHttpClient()
        }
    }

    /**
     * Comes from the arguments and is empty when absent. For non-cmi5 loads, its tail from "&auth"
     * on is appended to the local endpoint query.
     */
    private var xapi_launch_url: String? = ""
    private var course_type: String? = ""

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. The runnable below
     * therefore runs on that thread.
     */
    private val autoCloseTimerHandler = Handler()
    /**
     * Scheduled 15 s after the timeout dialog appears, and cancelled by acknowledgment or by
     * onPause. It removes the dialog, then queues two back-stack pops when the parent manager has
     * any entries. With an empty back stack it finishes the activity instead.
     */
    private val autoCloseTimerRunnable = Runnable {
        if (DBG) {
            Logger.log(LOG_TAG, "autoCloseTimerRunnable() is called")
        }
        this.removeDialog(DialogID.DIALOG_GENERIC_CONFIRM)

        parentFragmentManager.run {
            backStackEntryCount.takeIf { it > 0 }?.let {
                popBackStack()
                popBackStack()
            } ?: run {
                activity?.finish()
            }
        }
    }

    /**
     * Sets the activity title from the "view_content" phrase. It runs on the first onResume after
     * a view is created and again on every language update.
     */
    private fun i18n() {
        val rootActivity = requireActivity()
        rootActivity.let {
            rootActivity.title = rec!!.phrases.getPhrase("view_content")
        }
    }

    /**
     * Reset to false in onCreateView and set true at the end of onResume. This makes i18n() run
     * once per created view rather than on every resume.
     */
    private var started = false

    /**
     * Created in onViewCreated once the assignment id and type are known. onResume records a start
     * time on it and onPause an end time, so each visible period is measured.
     */
    internal lateinit var timeUtils: TimeUtils;

    /**
     * Registers this fragment as the application's active fragment, then prepares a cookie for the
     * course folder. Every cookie step sits in one try block, so a missing argument or a bad URL
     * only skips the cookie setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DBG) {
            Logger.log(LOG_TAG, "onCreate() is called")
        }
        if (!::rec.isInitialized) {
            rec = requireActivity().application as ApplicationState
        }
        rec.activeFragment = this

        try {
            if (ActivityHelper.isHoneycomb()) {
                // The platform requires setAcceptFileSchemeCookies before any CookieManager
                // instance exists, so it runs before getInstance() below.
                CookieManager.setAcceptFileSchemeCookies(true)
            }

            CookieSyncManager.createInstance(activity)
            CookieSyncManager.getInstance().sync()

            val cookieExpirationDate = Date()
            // 86,400,000 ms is 24 × 60 × 60 × 1000, so the cookie expires one day from now.
            val twentyFourHoursMilliSecifMore = 86400000.toLong()
            cookieExpirationDate.time += twentyFourHoursMilliSecifMore

            // The Locale.US and GMT pair always gives English day and month names in the expires
            // attribute, whatever the device locale.
            val sdf = SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz",
                Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")

            val cookieString = "expires=" + sdf.format(cookieExpirationDate)
            val mgr = CookieManager.getInstance()
            // Clears session cookies before the course cookie is added.
            mgr.removeSessionCookie()

            //enable
            mgr.setAcceptCookie(true)

            //expire 24 hours from now
            val urlPath = requireArguments().getString("com.garsavo.opmw.courseurl")!!
            mgr.setCookie(
                "file://" + urlPath.substring(0,
                    requireArguments().getString("com.garsavo.opmw.courseurl")!!
                        .lastIndexOf("/")),
                "impforce=webkit;path=/;$cookieString")

            if (DBG) {
                Logger.log(LOG_TAG, "Cookies " + if (mgr.hasCookies()) { "are set" } else { "are not set for this app." })
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * Inflates the course menu and localises the exit and fullscreen titles. The JS-injection item
     * is shown only in debug builds. The skill-profile entries get the origin tab from the
     * arguments, or -1 when it is absent.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (DBG) {
            Logger.log(LOG_TAG, "onCreateOptionsMenu() called")
        }
        inflater.inflate(R.menu.course_menu, menu)

        menu.findItem(R.id.close_course)?.title = rec!!.phrases.getPhrase("course_exit")
        menu.findItem(R.id.fullscreen)?.title = rec!!.phrases.getPhrase("fullscreen")

        if (DBG) {
            menu.findItem(R.id.inject_js).isVisible = true
        }

        val bundle = requireArguments()
        val origin_tab = if (bundle.containsKey("com.garsavo.opmw.skillprofileid")) bundle.getInt("com.garsavo.opmw.skillprofileid") else -1
        MenuUtils.displaySkillProfileMenuIfNeeded(rec!!,menu,origin_tab,assignmentId,type);
    }

    /**
     * When the fragment sits in the R.id.details container, the root layout gets a white
     * background. Resetting started makes the next onResume set the title for this new view.
     * Touches on the root view are fed to MyGestureDetector.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.playcourse, container, false)
        if (id == R.id.details)
        {
            val parentLayout = view.findViewById<LinearLayout>(R.id.parent)!!
            parentLayout.setBackgroundResource(R.drawable.onpoint_white)
        }
        started = false

        val gestureDetector = GestureDetector(MyGestureDetector())
        view.setOnTouchListener { v: View?, event: MotionEvent -> gestureDetector.onTouchEvent(event) }
        return view
    }

    /**
     * Stops the local server and destroys the WebView. Failures, including a browser that was
     * never assigned, are logged only in debug builds.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            server4k?.stop()
            browser.destroy()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * For the back key with WebView history, this goes back one page and returns true, so the
     * activity does not handle the key. exitIfAtUrl then checks 150 ms later whether the page
     * actually changed. Other keys, or back with no history, return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> if (browser.canGoBack()) {
                val url = browser.url
                if (DBG) {
                    Logger.log(LOG_TAG, "Before: $url")
                }
                browser.goBack()
                Handler().postDelayed({ exitIfAtUrl(this, url) }, 150)
                return true
            }
        }
        return false
    }

    @Synchronized
    override fun onLanguageUpdate() {
        try {
            this.i18n()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * Delivered only between onResume's register and onPause's unregister. Three cases skip the
     * dialog: an event carrying a "reset" key, which cancels the auto-close timer only when true;
     * a resumed dialog tagged "dialog34"; or a dialog this fragment already showed. Otherwise a
     * non-cancelable dialog appears and auto-close is scheduled 15 s later.
     */
    @Subscribe
    fun onMobileContentTimeout(evt: MobileContentTimeoutEvent) {
        if (DBG) {
            Logger.log("\tonMobileContentTimeout event $evt")
        }
        // if there is a resume event already disregard this
        if ((evt.params != null && evt.params?.containsKey("reset") == true) ||
            (parentFragmentManager.findFragmentByTag("dialog34")?.isResumed == true) ||
            autoCloseDialogShowing
        ){
            evt.params?.let {
                val shouldReset = it.getBoolean("reset", false)
                if (shouldReset) {
                    if (DBG) {
                        Logger.log("stop the auto-close since the user has acknowledged the prompt")
                    }
                    autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable)
                }
            }

        } else {
            val title = rec!!.phrases.getPhrase("mobile_content_timeout")
            val message = rec!!.phrases.getPhrase("timeout_msg")
            val input = Bundle()
            input.putString("title", title)
            input.putString("message", message)
            input.putBoolean("cancelable", false)
            input.putString("yes", rec!!.phrases.getPhrase("dismiss"))
            val cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, input)
            cdf.subscribeToDialogEvents { result, bundle -> onTimeoutDialogResult(this, result, bundle) }
            // "dialog${34}" evaluates to "dialog34". removeDialog(DialogID.DIALOG_GENERIC_CONFIRM)
            // looks the dialog up by "dialog" plus that id, so the two tags must agree for it to
            // be removed.
            cdf.show(parentFragmentManager, "dialog${34}")
            autoCloseDialogShowing = true


            //kick off auto-close work
            autoCloseTimerHandler.postDelayed(autoCloseTimerRunnable, 15000)
        }
    }

    /**
     * Always returns true. Exit leaves the activity, fullscreen toggles the system UI, and the
     * debug item asks for a host and port. Every other item goes to MenuUtils with the same origin
     * tab that onCreateOptionsMenu computed.
     */
    override fun onOptionsItemSelected(m: MenuItem): Boolean {
        super.onOptionsItemSelected(m)
        if (m.itemId == R.id.close_course) {
            // requireActivity() never returns null, but the cast throws if the host is another
            // activity type.
            val activity: FullScreenFragmentActivity? = requireActivity() as FullScreenFragmentActivity
            activity!!.exitActivity()
        } else if (m.itemId == R.id.fullscreen) {
            setSystemUiVisible(!mSystemUiVisible)
        } else if (DBG && m.itemId == R.id.inject_js) {
            val title = rec!!.phrases.getPhrase("enter_host_name_and_port")
            val message = rec!!.phrases.getPhrase("enter_the_host_name_and_port")
            val input = Bundle()
            input.putString("title", title)
            input.putString("message", message)
            // Button indices match onPasswordDialogResult: 0 is OK, 1 is Cancel, and button 2 is
            // disabled.
            input.putBoolean("enable2", false)
            input.putString("button2text", "")
            input.putBoolean("enable1", true)
            input.putString("button1text", rec!!.phrases.getPhrase("cancel"))
            input.putBoolean("enable0", true)
            input.putString("button0text", rec!!.phrases.getPhrase("ok"))
            input.putString("default_text", LAST_IP_ADDRESS_AND_PORT)
            val cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_TEXT_INPUT, input)
            cdf.subscribeToDialogEvents { result, bundle -> onPasswordDialogResult(this, result, bundle) }
            cdf.show(parentFragmentManager, "dialog"+40)
        }else{
            val bundle = requireArguments()
            val origin_tab = if (bundle.containsKey("com.garsavo.opmw.skillprofileid")) bundle.getInt("com.garsavo.opmw.skillprofileid") else -1
            MenuUtils.handleSkillProfileMenuAction(rec!!,m,m.itemId,origin_tab, assignmentId,type,this)
        }
        return true
    }

    /**
     * Undoes onResume in reverse order of concern: it clears the active fragment, stops event
     * delivery and cancels a pending auto-close. A dialog already shown stays, but cannot close
     * the player while paused. It also records the end time.
     */
    @Synchronized
    override fun onPause() {
        super.onPause()
        if (DBG) {
            Logger.log(LOG_TAG, "onPause is called")
        }
        rec!!.resetActiveFragment(this)
        EventBus.getDefault().unregister(this)
        autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable)
        timeUtils.recordEndTime();
    }

    @Synchronized
    override fun onResume() {
        super.onResume()
        if (DBG) {
            Logger.log(LOG_TAG, "onResume is called")
        }
        rec!!.activeFragment = this
        // EventBus throws when a subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        if (mustReload) {
            browser.reload()
            mustReload = false
        }
        // Paired with recordEndTime in onPause. timeUtils must already exist, which it does once
        // onViewCreated has got past the argument checks.
        timeUtils.recordStartTime();
        if (!started) {
            this.i18n()
        }
        started = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored before super so the flag survives recreation. onViewCreated reads it back.
        outState.putBoolean("mustReload", mustReload)
        super.onSaveInstanceState(outState)
    }

    /**
     * State updates from the application need no action in this player, so the body is empty.
     */
    override fun onStateUpdate(recordtype: Int, record: Bundle?) {
    }

    @Synchronized
    override fun onValidationUpdate(validationType: Int, validationMessage: String) {
        try {
            ValidationUtils.processActivityValidationRequest(
                activity,
                validationType,
                validationMessage,
                rec!!
            )
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    fun onThumbnailDownload(assignmentType: String, id: Int) {}

    /**
     * Runs the whole player setup inside one try block. Any exception thrown before a page is
     * loaded leaves the player blank, and the failure is logged only in debug builds. Early
     * returns handle missing arguments, cmi5 offline, and a server that fails to start.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (DBG) {
            Logger.log(LOG_TAG, "onViewCreated() is called")
        }

        // mSystemUiVisible is still true here, so this hides the action bar and status bar and
        // shows the close button.
        setSystemUiVisible(!mSystemUiVisible)

        try {
            assignmentId = 0
            type = ""

            // A missing saved state or a missing key both give false.
            mustReload = savedInstanceState?.let {
                it.containsKey("mustReload") && it.getBoolean("mustReload")
            } ?: false

            val bundle = requireArguments()
            // The course URL, id and type are all required. If any is missing, the user sees a
            // toast and the activity exits before anything else is set up.
            if (!(bundle.containsKey("com.garsavo.opmw.courseurl") &&
                        bundle.containsKey("com.garsavo.opmw.id") &&
                        bundle.containsKey("com.garsavo.opmw.type"))
            ) {
                if (DBG) {
                    Logger.log(LOG_TAG, "Assignment was not retrieved.")
                }
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec!!)
                val act = (activity as FullScreenFragmentActivity?)!!
                act.exitActivity()
                return
            }

            val courseurl = bundle.getString("com.garsavo.opmw.courseurl")
            assignmentId = bundle.getInt("com.garsavo.opmw.id", 0)
            type = bundle.getString("com.garsavo.opmw.type")
            course_type = bundle.getString("com.garsavo.opmw.course_type")
            xapi_launch_url = if (bundle.containsKey("com.garsavo.opmw.xapi_launch_url")) bundle.getString("com.garsavo.opmw.xapi_launch_url") else ""
            timeUtils = TimeUtils(rec, assignmentId, type)

            if (DBG) {
                Logger.log(LOG_TAG, "Load id=$id; type=$type; url=$courseurl")
            }

            // cmi5 courses need the network. Offline, a toast and a non-cancelable dialog appear,
            // and dismissing the dialog exits. The return leaves browser and the server unset.
            if (type == "cmi5") {
                if (!Connector.hasInternetConnection(rec)) {
                    Messenger.displayToast("cmi5_offline_msg", -3, rec)
                    val title = rec!!.phrases.getPhrase("cmi5_offline_msg")
                    val message = ""
                    val input = Bundle()
                    input.putString("title", title)
                    input.putString("message", message)
                    input.putBoolean("cancelable", false)
                    input.putString("yes", rec!!.phrases.getPhrase("dismiss"))
                    val cdf = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, input)
                    cdf.subscribeToDialogEvents { result, dialogBundle -> onCloseDialogResult(this, result, dialogBundle) }
                    cdf.show(parentFragmentManager, "dialog${34}")
                    return
                }
            }

            // runBlocking suspends the calling thread until the IO-dispatcher query returns, so
            // the assignment is ready before the load choice below.
            runBlocking(Dispatchers.IO) {
                assignment = rec!!.db.getUserAssignment(
                    PrefsUtils.getUserId(rec),
                    assignmentId,
                    type
                )
            }

            setHasOptionsMenu(true)
            if (DBG) {
                Logger.log(LOG_TAG, "Set the action bar options")
            }

            val root = requireView()

            browser = root.findViewById<VideoEnabledWebView>(R.id.coursebrowser)!!
            if (DBG) {
                Logger.log(LOG_TAG, "Loaded VideoEnabledWebView: " + browser.javaClass.canonicalName)
            }
            // clearCache(true) also deletes disk-cached files, so each launch fetches fresh
            // content through the local server.
            browser.clearCache(true)
            browser.settings.javaScriptEnabled = true

            //enable local storage
            browser.settings.domStorageEnabled = true

            browser.settings.setJavaScriptCanOpenWindowsAutomatically(true)

            browser.settings.setSupportZoom(true)
            browser.settings.builtInZoomControls = true
            try {
                browser.settings.displayZoomControls = false
            } catch (e: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, e)
                }
            }
            browser.settings.loadsImagesAutomatically = true
            browser.settings.allowFileAccess = true
            browser.settings.loadWithOverviewMode = true
            browser.settings.useWideViewPort = true
            browser.settings.mediaPlaybackRequiresUserGesture = false
            // The JSInterface methods annotated with @JavascriptInterface become callable from
            // page scripts under this global name. The generated cmi5 page calls its menuClick.
            val jsi = JSInterface()
            browser.addJavascriptInterface(jsi, "CellCast")
            browser.settings.userAgentString = "Mozilla/5.0 - mobile android webkit compatible - " + rec!!.connector.userAgent
            // File pages may not reach other origins, and HTTPS pages may not load plain-HTTP
            // resources.
            browser.settings.allowUniversalAccessFromFileURLs = false

            browser.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            val nonVideoLayout = requireView().findViewById<View>(R.id.nonVideoLayout)!!
            val videoLayout = requireView().findViewById<ViewGroup>(R.id.videoLayout)!!

            // This is the same view as browser, since both lookups use R.id.coursebrowser. The
            // chrome client receives it together with the video and non-video containers, so
            // fullscreen video can be moved between them.
            val webview = requireView().findViewById<VideoEnabledWebView>(R.id.coursebrowser)!!
            browser = webview
            val inflater = requireActivity().layoutInflater
            val loadingView = inflater.inflate(R.layout.playcourse, null)
            val act = requireActivity()
            val webChromeClient = PlayCourseWebChromeClient(nonVideoLayout, videoLayout, loadingView, webview, act)

            webChromeClient.setOnToggledFullscreen { fullscreen -> onFullscreenToggled(this, fullscreen) }
            browser.webChromeClient = webChromeClient

            // The certificate parsed here is later handed to PlayCourseWebViewClient.
            val cf = CertificateFactory.getInstance("X.509")
            var certificate: Certificate? = null

            StringUtils.simpleselfkeyCert.byteInputStream().buffered().use { cert ->
                 certificate = cf.generateCertificate(cert)
            }

            // The key managers and trust managers are both loaded from the same raw keystore
            // resource, so this TLS context presents and trusts the same key material.
            val kmf = KeyManagerFactory.getInstance("X509")
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())

            resources.openRawResource(R.raw.simpleselfkey).use {
                ks.load(it, "KEYSTORE_PASSWORD".toCharArray())
            }
            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray())

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            val store = KeyStore.getInstance(KeyStore.getDefaultType())
            resources.openRawResource(R.raw.simpleselfkey).use {
                store.load(it, "KEYSTORE_PASSWORD".toCharArray())
            }
            tmf.init(store)

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(kmf.keyManagers, tmf.trustManagers, null)

            // Any GET path under /storage is served by StorageHandler.
            val storageRoutes = routes(
                "/{name:.*}" bind GET to StorageHandler
            )

            // GET flow: the first stored update for this user and the request's stateId is
            // returned with 200. With no stored update and a connection, the request is forwarded
            // to the customer's xAPI endpoint. Offline, the route answers 200 with an empty body,
            // and any exception gives 404 with an empty body.
            val xapiGetRoutes = routes(
                "/{name:.*}" bind GET to { req: Request ->
                    val name = req.query("name")
                    val queryParams = req.uri.query

                    try {
                        val updatesForThisUser = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                        if (updatesForThisUser.size > 0) {
                            if (DBG) {
                                Logger.log(LOG_TAG,"XAPI response: " + updatesForThisUser[0].json)
                            }
                            
                            Response(OK).body(updatesForThisUser[0].json)
                        } else {
                            if (DBG) {
                                Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                            }
                            if (Connector.hasInternetConnection(activity)) {
                                try {
                                    //get this value from xapi endpoint provided in settings
                                    val endpoint = Converter.removeProtocol(rec.db.getEncryptedStringCustomerPreference(
                                        PrefsUtils.getCustId(rec),
                                        "cust_pref_xapi_endpoint",
                                        "",
                                        rec))
                                    val url = "$endpoint/${req.uri.path.replaceFirst("/oplrs/rst/".toRegex(), "")}${if (queryParams.length > 0) "?"+queryParams else "" }"
                                            .replace("//", "/")

                                    if (DBG) {
                                        Logger.log(LOG_TAG, "XAPI GET URL: $url");
                                    }

                                    // vh starts at 200. Whatever status it holds after
                                    // downloadString is returned to the page, with a JSON content
                                    // type.
                                    val vh = ValueHolder(HttpURLConnection.HTTP_OK)
                                    val response = rec.connector.downloadString(url, vh, 0, true)
                                    if (DBG) {
                                        Logger.log(LOG_TAG, "XAPI GET Response: $response");
                                    }
                                    Response(Status(vh.value as Int, "")).with(
                                            Header.CONTENT_TYPE of ContentType.Text("application/json")
                                        )
                                        .body(
                                        response
                                    )
                                } catch (e: Exception) {
                                    if (DBG) {
                                        Logger.log(LOG_TAG, e);
                                    }
                                    Response(NOT_FOUND).body("")
                                }
                            } else {
                                Response(OK).body("")
                            }
                        }
                    } catch (e: Exception) {
                        if (DBG) {
                            Logger.log(LOG_TAG, e);
                        }
                        Response(NOT_FOUND).body("")
                    }
                }
            )

            // POST flow: when a stateId is given, pending stored updates for it are looked up.
            // Without a stateId the list is empty, so the request is forwarded whenever the device
            // is online.
            val xapiPostRoutes = routes(
                "/{name:.*}" bind POST to { req: Request ->

                    val queryParams = req.uri.query
                    var updatesForThisUser:ArrayList<XAPI>;
                    if (req.query("stateId") != null) {
                        updatesForThisUser = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                    } else {
                        updatesForThisUser = java.util.ArrayList<XAPI>();
                    }

                    // A POST is always forwarded or stored; one for a stateId still stored (not yet synced) replaces that
                    // stored one, and the sync sends it, so the older state is not sent after it.
                    run {
                        if (DBG) {
                            Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                        }
                        if (updatesForThisUser.isEmpty() && Connector.hasInternetConnection(activity)) {
                            try {

                                val endpoint:String = Converter.removeProtocol(rec.db.getEncryptedStringCustomerPreference(
                                    PrefsUtils.getCustId(rec),
                                    "cust_pref_xapi_endpoint",
                                    "",
                                    rec))
                                val url = "$endpoint/${req.uri.path.replaceFirst("/oplrs/rst/".toRegex(), "")}${if (queryParams.length > 0) "?"+queryParams else "" }"
                                    .replace("//", "/")

                                if (DBG) {
                                    Logger.log(LOG_TAG, "XAPI POST URL: $url");
                                }

                                val vh = ValueHolder(HttpURLConnection.HTTP_OK);

                                // The request body is forwarded unchanged. The returned status
                                // again comes from vh.
                                val response = rec.connector.downloadString(url, vh, 0, req.bodyString(), true, true)

                                if (DBG) {
                                    Logger.log(LOG_TAG, "XAPI POST Response (code ${vh.value}): $response");
                                }

                                Response(Status(vh.value as Int, "")).body(response)
                            } catch (e: Exception) {
                                if (DBG) {
                                    Logger.log(LOG_TAG, e);
                                }
                                Response(NOT_FOUND).body("")
                            }
                        } else {
                            // The body is parsed only when the Content-Type, ignoring parameters
                            // after ';', is application/json. For example, "application/json;
                            // charset=UTF-8" qualifies. An array body, which is a batch of
                            // statements, gives an empty object, so the timestamp and id recorded
                            // below are blank.
                            val rawContent = if (req.header("Content-Type")?.substringBefore(';')?.trim().equals("application/json", ignoreCase = true)) {
                                val body = req.bodyString();
                                if (body.trimStart().startsWith("[")) JSONObject() else JSONObject(body);
                            } else { JSONObject(); }

                            // The record uses id -1, meaning not yet stored. The
                            // X-Experience-API-Version header defaults to "0", and the timestamp
                            // and id are blank when the body lacks them. The full body, query and
                            // content type are kept so the sync can replay the request.
                            val xapi = XAPI(-1, PrefsUtils.getUserId(rec), when (rawContent.has("timestamp")) { true ->{rawContent.getString("timestamp")} else -> ""},
                            req.uri.path,
                                req.bodyString(),
                                req.uri.query,
                                req.header("Content-Type"),
                                "POST",
                                req.header("X-Experience-API-Version") ?: "0",
                                when (rawContent.has("id")) { true -> {rawContent.getString("id")} else -> "" }
                            );

                            rec.db.saveXApi(xapi);

                            val params = Bundle();
                            // xapi_only tells the sync to send only the queued xAPI records.
                            params.putBoolean("xapi_only", true);

                            SyncUtils.syncWhenUpdatesExist(rec, params);

                            Response(OK).body("");
                        }
                    }
                }
            )

            // The passed, failed and completed verb IRIs are handed to XApiPutHandler together
            // with this fragment. All PUTs under /oplrs/rst go to that handler.
            val xapiPutStateIdsRoutes = listOf(
                "http://adlnet.gov/expapi/verbs/passed",
                "http://adlnet.gov/expapi/verbs/failed",
                "http://adlnet.gov/expapi/verbs/completed")
            val xapiPutHandler = XApiPutHandler(this, xapiPutStateIdsRoutes)
            val xapiPutRoutes = routes(
                "/{name:.*}" bind PUT to xapiPutHandler
            )

            // A single router dispatches /storage GETs and the /oplrs/rst GET, POST and PUT
            // routes. Its request paths are the ones built into the endpoint parameter of every
            // course URL below.
            val handler = routes(
                "/storage" bind GET to storageRoutes,
                "/oplrs/rst" bind GET to xapiGetRoutes,
                "/oplrs/rst" bind POST to xapiPostRoutes,
                "/oplrs/rst" bind PUT to xapiPutRoutes
            )

            // Every response passes through the GZip response filter.
            val gzipper = ResponseFilters.GZip().then(handler)

            // Port 8080 can be bound only once, so a server left from a previous view of this
            // fragment is stopped first. Errors here are ignored.
            try {
                server4k?.stop()
            } catch (e: Throwable) {
                if (DBG) {
                    Logger.log(LOG_TAG, e);
                }
            }
            
            try {
                // Every URL loaded below points at port 8080, so if the server cannot start, the
                // player shows a toast and exits instead of loading content.
                server4k = gzipper.asServer(LoopbackNetty(8080)).start()
            } catch (e:Throwable) {
                if (DBG) {
                    Logger.log(LOG_TAG, e);
                }
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec!!)
                (activity as FullScreenFragmentActivity?)!!.exitActivity()
                return
            }

            val createdDt = TimeUtils.updateDateFormat

            // .swf courses get a generated page that embeds the file via
            // Path.CONTENT_PROVIDER_PREFIX plus the course URL. This page is loaded as data and
            // does not go through the local server.
            if (courseurl!!.endsWith(".swf")) {
                val html: String =
                    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" /><title>Flash Content</title></head><body><object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" width=\"100%\" height=\"100%\" id=\"FlashID\" title=\"flash content\"><param name=\"movie\" value=\"" +
                            Path.CONTENT_PROVIDER_PREFIX + courseurl +
                            "\" /><param name=\"quality\" value=\"high\" /><param name=\"wmode\" value=\"opaque\" /><param name=\"swfversion\" value=\"9.0.45.0\" /><!--[if !IE]>--><object type=\"application/x-shockwave-flash\" data=\"" +
                            Path.CONTENT_PROVIDER_PREFIX + courseurl +
                            "\" width=\"100%\" height=\"100%\"><!--<![endif]--><param name=\"quality\" value=\"high\" /><param name=\"wmode\" value=\"opaque\" /><param name=\"swfversion\" value=\"9.0.45.0\" /><div><h4>Content on this page requires a newer version of Adobe Flash Player.</h4><p><a href=\"http://www.adobe.com/go/getflashplayer\"><img src=\"http://www.adobe.com/images/shared/download_buttons/get_flash_player.gif\" alt=\"Get Adobe Flash player\" width=\"112\" height=\"33\" /></a></p></div><!--[if !IE]>--></object><!--<![endif]--></object><script type=\"text/javascript\">swfobject.registerObject(\"FlashID\");</script></body></html>"

                Logger.log(LOG_TAG, "Loading: $html")
                browser.loadData(
                    html,
                    "text/html",
                    "UTF-8"
                )
            }else{
                rec!!.db.getUserById(PrefsUtils.getUserId(rec))

                // Takes the tail of the launch URL from "&auth" on, or "" when there is no launch
                // URL. For example, "x?endpoint=e&auth=t&actor=a" gives "&auth=t&actor=a".
                val launch_url_extraction = if (xapi_launch_url != null && xapi_launch_url!!.isNotEmpty()) {
                        val extraction = launchParams(xapi_launch_url!!, "&auth")
                        Logger.log(LOG_TAG, "launch_url_extraction: $extraction")
                        extraction
                    } else {
                        ""
                    }
                val currentAssignment = assignment
                // Only an assignment whose stored course type is cmi5 takes this path. Every other
                // course loads the plain local URL with the auth tail.
                if (currentAssignment != null && currentAssignment.getCourseType() == "cmi5") {
                    val cmi5Obj =  JSONObject(
                        currentAssignment.getCmi5Json()
                    );

                    var auList:JSONArray? = null;

                    // With blocks, every block's au_list is appended into the first block's array
                    // in order, so blocks of 2 and 3 AUs give a list of 5. Without blocks, the
                    // top-level au_list is used. A missing au_list makes getJSONArray throw into
                    // the outer catch.
                    if (cmi5Obj.has("blocks")) {
                        val blocks:JSONArray = cmi5Obj.getJSONArray("blocks");

                        for (x in 0 until blocks.length()) {
                            val blockObj:JSONObject = blocks.getJSONObject(x);

                            if (auList == null) {
                                auList = blockObj.getJSONArray("au_list");
                            } else {
                                val blockAuList:JSONArray = blockObj.getJSONArray("au_list");
                                for (y in 0 until blockAuList.length()) {
                                    auList.put(blockAuList.getJSONObject(y))
                                }
                            }
                        }
                    } else {
                        auList = cmi5Obj.getJSONArray("au_list");
                    }

                    val auCount: Int = if (auList !== null) {
                        auList.length()
                    } else {
                        0
                    }

                    // With more than one AU, the page launches the first AU whose is_satisfied is
                    // false, or the last AU when all are satisfied. For example, [true, false,
                    // false] picks index 1, and three satisfied AUs pick index 2.
                    if (auCount > 1) {
                        var firstAuLaunch:String = "";
                        //get the first incomplete au
                        var endedWithAllCompleted:Boolean = true

                        for (i in 0 until auCount) {
                            val au = if (auList !== null ) auList.getJSONObject(i) else null;
                            if (au !== null && !au.getBoolean("is_satisfied")) {
                                endedWithAllCompleted = false
                                firstAuLaunch = au.getString("au_launch")
                                break
                            }
                        }

                        if (endedWithAllCompleted) {
                            val au = if (auList !== null ) auList.getJSONObject((auCount -1)) else null;
                            firstAuLaunch = if (au !== null) au.getString("au_launch") else ""
                        }

                        // launchParams keeps the AU's launch string from "&registration" on. That
                        // tail is appended after the encoded local endpoint in the iframe URL.
                        val fistAuLaunchParams = launchParams(firstAuLaunch, "&registration")

                        val extendedTab = currentAssignment.getCmi5Html();

                        // Double quotes are escaped because the phrase is placed inside a
                        // double-quoted JavaScript string literal in the page below.
                        val extendedTabNotice = rec.phrases.getPhrase("cmi5_multi_au_intro").replace("\"", "\\\"");

                        // The generated page frames the chosen AU from the local server. A menu
                        // button opens a panel holding the assignment's cmi5 HTML, and an intro
                        // notice points at that button for 10 seconds. loadAu swaps the iframe to
                        // an AU path relative to the current one and reports the click through
                        // menuClick.
                        var html = """
                            <!DOCTYPE html>
                            <html lang="en">

                            <head>
                              <meta charset="utf-8">
                              <meta name="viewport" content="width=device-width, initial-scale=1">
                              <title>OnPoint CellCast CMI5 Course Player</title>
                            
                              <style>
                                body {
                                  margin: 0;
                                  padding: 0;
                                }
                                .iframe-container {
                                  position: relative;
                                  width: 100%;
                                  height: 100vh;
                                }
                                .iframe-container iframe {
                                  position: absolute;
                                  top: 0;
                                  left: 0;
                                  width: 100%;
                                  height: 100%;
                                  border: none;
                                }
                                .floating-div {
                                  position: absolute;
                                  right: 0;
                                  background-color: rgba(255, 255, 255, 0.8);
                                  padding: 20px;
                                  border-radius: 10px;
                                  box-shadow: 0 0 10px rgba(0, 0, 0, 0.5);
                                  transition: width 0.3s ease; /* Add a smooth transition effect */
                                  display: none;
                                  z-index:1000;
                                }
                                .floating-div.open {
                                  display: block;
                                }
                                .transparent-button {
                                  background-color: transparent;
                                  border:0;
                                }
                                .floating-div button {
                                  position: absolute;
                                  top: 5px;
                                  right: 10px;
                                  /*background-color: transparent;*/
                                  padding:5px;
                                  padding-left:15px;
                                  padding-right:15px;
                                  font-size: 18px;
                                  cursor: pointer;
                                  border-radius: 10px;
                                  opacity: 0.5;
                                }
                                
                                
                                  .intro-overlay {
                                    font-family: sans-serif;
                                    position: fixed;
                                    display: inline-block;
                                    top: 20px;
                                    right:65px;
                                    background: rgba(0, 0, 0, 0.5);
                                    color: #fff;
                                    font-size: 16px;
                                    width:70%;
                                    padding: 10px;
                                    border-radius: 4px;
                                    transition: right 0.3s ease-in-out; /* Add a smooth transition effect */
                                    z-index: 400;
                                    opacity: 0;
                                    -webkit-transition: opacity 2s ease-in;
                                    -moz-transition: opacity 2s ease-in;
                                    -o-transition: opacity 2s ease-in;
                                    -ms-transition: opacity 2s ease-in;
                                    transition: opacity 2s ease-in;

                                  }
                                  .intro-overlay.fade-in {
                                    opacity: 1;
                                  }

                                  .arrow {
                                      position: absolute;
                                      width: 0;
                                      height: 0;
                                      top:0;
                                      right:0;
                                      margin-right: -20px;
                                      border-top: 10px solid transparent;
                                      border-bottom: 10px solid transparent;
                                      border-left: 10px solid rgba(0, 0, 0, 0.5);
                                  }
                                
                              </style>
                            </head>
                            <body>
                              <div class="iframe-container">
                              <button class="transparent-button" id="menuBtn" onclick="document.getElementById('floating-div').classList.add('open')" style="position:absolute;right:0px;z-index:100;">
                              <svg xmlns="http://www.w3.org/2000/svg" width="25" height="45" viewBox="0 0 256 256"><path fill="#bcbcbc" d="M118 .588C84.493 4.409 60.207 15.759 37.983 37.983-29.58 105.546-1.916 220.197 89 249.416c59.87 19.241 124.908-8.08 153.221-64.365C249.04 171.495 255 150.237 255 139.471c0-2.394.45-4.631 1-4.971.55-.34 1-3.768 1-7.618 0-4.412-.37-6.772-1-6.382-.61.377-1-1.127-1-3.853 0-6.446-2.533-18.741-6.014-29.19-14.425-43.298-52.173-76.319-97.062-84.907C144.074 1.048 124.097-.107 118 .588m-7.607 25.437c-38.864 6.98-70.383 35.582-82.07 74.475-2.517 8.378-2.704 10.279-2.704 27.5 0 21.313 1.598 28.717 9.816 45.5 12.785 26.107 36.011 45.446 65.065 54.177 13.475 4.049 41.525 4.049 55 0 35.521-10.674 61.503-36.656 72.177-72.177 4.049-13.475 4.049-41.525 0-55-10.682-35.547-36.998-61.835-72.177-72.098-9.972-2.909-34.846-4.22-45.107-2.377M66 89.5V99h126V80H66v9.5m0 38.5v10h126v-20H66v10M.336 128c0 4.125.177 5.813.392 3.75.216-2.062.216-5.437 0-7.5-.215-2.062-.392-.375-.392 3.75M66 166.5v9.5h126v-19H66v9.5" fill-rule="evenodd"/></svg>
                              </button>
                                <iframe src="http://localhost:8080${courseurl}?endpoint=http%3A%2F%2Flocalhost%3A8080%2Foplrs%2Frst%2F${fistAuLaunchParams}" width="100%" height="100%" class="contentFrame" id="contentFrame"></iframe>
                                <div class="floating-div" id="floating-div">
                                 <button onclick="document.getElementById('floating-div').classList.remove('open')">Close</button><br />
                                  ${extendedTab}
                                </div>
                              </div>
                              
                              <script>
                              window.addEventListener('load', function() {
                                var button = document.getElementById('menuBtn');
                                if (button) {
                                  var overlay = document.createElement('div');
                                  overlay.style.position = 'fixed';
                                  overlay.style.top = '0';
                                  overlay.style.left = '0';
                                  overlay.style.width = '100%';
                                  overlay.style.height = '100%';
                                  overlay.style.backgroundColor = 'rgba(0, 0, 0, 0.5)';
                                  overlay.style.zIndex = '200';
                                  overlay.addEventListener('click', function() {
                                    overlay.parentNode.removeChild(overlay);
                                    arrow.parentNode.removeChild(arrow);
                                    childDiv.parentNode.removeChild(childDiv);
                                  });
                                  document.body.appendChild(overlay);

                                  var childDiv = document.createElement('div');
                                  childDiv.id = "introOverlay";
                                  childDiv.classList = "intro-overlay";
                                  childDiv.innerHTML = "${extendedTabNotice}";
                                  var arrow = document.createElement("div");
                                  arrow.id = "arrow";
                                  arrow.classList = "arrow";
                                  childDiv.appendChild(arrow);
                                  document.body.appendChild(childDiv);

                                  setTimeout(function() {

                                      childDiv.classList.add("fade-in");
                                    }, 200);

                                  setTimeout(function() {
                                    overlay.parentNode.removeChild(overlay);
                                    arrow.parentNode.removeChild(arrow);
                                    childDiv.parentNode.removeChild(childDiv);
                                    }, 10000);


                                  var buttonOverlay = document.createElement('div');
                                  buttonOverlay.style.position = 'absolute';
                                  buttonOverlay.style.border = '2px solid #f00';
                                  buttonOverlay.style.borderRadius = '5px';
                                  buttonOverlay.style.width = button.offsetWidth + 'px';
                                  buttonOverlay.style.height = button.offsetHeight + 'px';
                                  buttonOverlay.style.top = button.offsetTop + 'px';
                                  buttonOverlay.style.left = button.offsetLeft + 'px';
                                  buttonOverlay.style.zIndex = '200';
                                  buttonOverlay.style.pointerEvents = 'none';
                                  overlay.appendChild(buttonOverlay);


                                }
                              });
                              
                               function loadViewer(message) {
                                   var url = new URL(document.getElementById("contentFrame").src);
                                   
                                   document.getElementById("contentFrame").src = url.origin + url.pathname.substring(0, url.pathname.lastIndexOf("/")) + "/" + message.replace("http://localhost:8080/","");
                               }
                              
                              function loadAu(obj) {loadViewer(obj);CellCast.menuClick(obj);}
                              
                              </script>
                            </body>

                            </html>
                        """.trimIndent().replace("\n", "")

                        // Newlines are removed above, and here every run of two or more whitespace
                        // characters is deleted, which strips indentation. This also applies
                        // inside the inserted cmi5 HTML and the notice text, while single spaces
                        // stay.
                        html = html.replace("(\\s\\s+)".toRegex(), "");

                        // WebView requires non-base64 loadData content to have characters such as
                        // '#' and '%' escaped. Base64-encoding the page avoids that for the CSS
                        // colours and the SVG path.
                        browser.loadData(
                            Base64.getEncoder().encodeToString(html.toByteArray()),
                            "text/html; charset=UTF-8",
                            "base64"
                        )
                    } else {
                        // A single AU loads directly with its registration tail. A null list loads
                        // a short placeholder message instead.
                        val au = if (auList !== null ) auList.getJSONObject(0) else null;
                        if (au !== null) {
                            val auUrlParams = launchParams(au.getString("au_launch"), "&registration")

                            browser.loadUrl("http://localhost:8080" + courseurl + "?endpoint=http%3A%2F%2Flocalhost%3A8080%2Foplrs%2Frst%2F" + auUrlParams)
                        } else {
                            browser.loadUrl("data:text/html,Missing course data")
                        }
                    }
                } else {
                    // Non-cmi5 content loads through the local server with the encoded endpoint
                    // and the auth tail from the launch URL.
                    browser.loadUrl("http://localhost:8080" + courseurl + "?endpoint=http%3A%2F%2Flocalhost%3A8080%2Foplrs%2Frst%2F" + launch_url_extraction)
                }
            }

            Logger.log(LOG_TAG, "we need path " + Path.CONTENT_PROVIDER_PREFIX + "/" + courseurl)
            // The web view client receives the certificate parsed above and this fragment.
            browser.setWebViewClient(PlayCourseWebViewClient(certificate, this))
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * The server this fragment started. onViewCreated stops any earlier one before starting a new
     * one, and onDestroy stops it.
     */
    private var server4k: Http4kServer? = null

    /**
     * Showing clears the fullscreen flag, shows the action bar and hides the close button. Hiding
     * requires a view: it sets the fullscreen flag, hides the action bar and shows the close
     * button, which toggles the UI back. The flag is updated only when the view exists, and any
     * exception, such as a missing action bar, is logged only in debug builds.
     */
    @SuppressLint("NewApi")
    internal fun setSystemUiVisible(visible: Boolean) {
        try {
            val win = requireActivity().window
            val winParams = win.attributes
            val tview = view
            val actionBar = (activity as OnPointFragmentActivity).supportActionBar
            if (visible) {
                win.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                if (ActivityHelper.isHoneycomb()) {
                    requireView().systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
                actionBar!!.show()
                val cButton = requireView().findViewById<ImageButton>(R.id.closebtn)!!
                cButton.visibility = View.GONE
            } else if (tview != null) {

                win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)

                actionBar!!.hide()

                val cButton = tview.findViewById<ImageButton>(R.id.closebtn)!!
                cButton.visibility = View.VISIBLE
                cButton.setOnClickListener { toggleSystemUiOnClick(this, it) }
            }
            win.attributes = winParams
            if (tview != null) {
                mSystemUiVisible = visible
            }

        }catch(e:Exception){
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }
    /**
     * Set when the timeout dialog is shown and cleared when the user acknowledges it. It keeps
     * onMobileContentTimeout from stacking a second dialog or timer.
     */
    private var autoCloseDialogShowing = false

    /**
     * Returns the tail of launch starting at the first occurrence of key, or "" when key is
     * absent. For example, ("a?x=1&registration=r&y=2", "&registration") gives
     * "&registration=r&y=2". Because the key includes '&', a parameter that comes straight after
     * '?' is not matched.
     */
    private fun launchParams(launch: String, key: String): String {
        val index = launch.indexOf(key)
        return if (index >= 0) launch.substring(index) else ""
    }

    /**
     * Finds a dialog by the "dialog" plus id tag and removes it in a transaction. This does
     * nothing when no fragment has that tag. commit() is asynchronous and is not permitted after
     * the fragment manager has saved its state.
     */
    private fun removeDialog(dialogId:Int){
        val theDialog = parentFragmentManager.findFragmentByTag("dialog"+dialogId)
        theDialog?.let{
            parentFragmentManager.beginTransaction().remove(theDialog).commit()
        }
    }

    /**
     * Only a downward fling toggles the system UI, and the left and right branches do nothing. A
     * missing start event counts as (0, 0). For example, start y 100, end y 300 and velocityY 500
     * gives a drift of 200, which is within 250; the distance is over 120 and the speed over 200,
     * so the UI toggles. Downward flings longer than 250 px are rejected by the off-path check. It
     * always returns false.
     */
    inner class MyGestureDetector: GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                val x1 = e1?.x ?:0.0f
                val y1 = e1?.y ?:0.0f
                val x2 = e2.x
                val y2 = e2.y

                if (abs(y1 - y2) > SWIPE_MAX_OFF_PATH) return false

                // right to left swipe
                if (x1 - x2 > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                } else if (x2 - x1 > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                } else if (y2 - y1 > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    setSystemUiVisible(!mSystemUiVisible)
                }
            } catch (e: Exception) {
                //do nothing
            }
            return false
        }
    }

    /**
     * The WebView runs these methods on its own background thread, not the UI thread. getToken
     * hands the stored user token to any script in the loaded page. menuClick and interceptAjax
     * only log, and only in debug builds.
     */
    inner class JSInterface {

        @JavascriptInterface
        fun getToken(): String {
            return PrefsUtils.getToken(rec)
        }

        @JavascriptInterface
        fun menuClick(content:String) {
            if (DBG) Logger.log(LOG_TAG, "Recorded click on: $content")
        }

        @JavascriptInterface
        fun interceptAjax(body:String) {
            if (DBG) {
                try {
                    Logger.log(LOG_TAG, "Intercepting Ajax: $body");
                } catch (e:Exception) {
                    if (DBG) Logger.log(LOG_TAG, e);
                }
            }
        }
    }

}
