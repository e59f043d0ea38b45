/*
 * Shows a full-screen, non-cancelable dialog that loads the server's GDPR affirmation page in a
 * WebView and records the user's answer. onCreateView inflates the themed layout, binds the global
 * ApplicationState and sets up the toolbar's unregister item. onActivityCreated then clears
 * cookies, configures the WebView and loads the page with the session token. The WebView client
 * uses two flags to show and hide a spinner. When a finished page from the configured server has
 * "accept" or "decline" in its URL, the client stores the preference and relaunches StartActivity
 * five seconds later. onResume stretches the window to fill the screen.
 */
package com.garsavo.opmw.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.databinding.GdprwebviewBinding
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.onDestroyNullable

class GDPRAcceptanceCheckDialog : DialogFragment() {

    /**
     * Gates most logging, but error codes, visited URLs and cookie removal are logged whatever its
     * value.
     */
    var DBG = false
    val LOG_TAG = "GDPRAcceptanceCheckDialog"
    /**
     * Set in onCreateView and read later by onActivityCreated and the WebView callbacks, so those
     * must not run before the view exists.
     */
    private var binding: GdprwebviewBinding by onDestroyNullable()
    private lateinit var browser: WebView
    /**
     * onPageStarted sets pageStarted and clears pageLoaded, and onPageFinished does the reverse.
     * Both stay false until the first page starts, which is the window onLoadResource checks for.
     */
    var pageLoaded = false
    var pageStarted = false
    lateinit var rec: ApplicationState

    companion object {
        /**
         * Always attaches a non-null Bundle, so the `arguments!!` in onPageStarted does not fail
         * for want of arguments.
         */
        fun newInstance(bundle: Bundle?): GDPRAcceptanceCheckDialog {
            val dialogFragment = GDPRAcceptanceCheckDialog()
            if (bundle != null) {
                dialogFragment.arguments = bundle
            } else {
                dialogFragment.arguments = Bundle()
            }
            return dialogFragment
        }
    }

    /**
     * Exceptions from the base dismissal are swallowed and logged only when DBG is on.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (DBG) Logger.log(LOG_TAG, "onDismiss() called")
        try {
            super.onDismiss(dialog)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (DBG) Logger.log(LOG_TAG, "onCreateView() is called")
        // Inflating through a ContextThemeWrapper lets the layout pick up the StyledIndicators
        // style rather than only the activity's theme.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.StyledIndicators)
        val localInflater = contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = localInflater.inflate(R.layout.gdprwebview, container, false)
        binding = GdprwebviewBinding.bind(view)

        //first get reference to global state
        if(!this::rec.isInitialized) {
            // Assigned only once, even if the view is recreated. The cast throws if the
            // application object is not an ApplicationState.
            rec = activity?.application as ApplicationState
            rec.activeFragment = this
        }
        // Back presses and outside touches cannot close the dialog. It is left through a page
        // result, the unregister item or the no-internet cancel button.
        isCancelable = false

        // Setup the menu
        val menuBar = view.findViewById<View>(R.id.gdpr_toolbar) as Toolbar
        menuBar.inflateMenu(R.menu.menu_gdpr)
        // Assumes the unregister entry is the first item in menu_gdpr.
        val unregisterMenuItem = menuBar.menu.getItem(0)
        unregisterMenuItem.title = rec.phrases.getPhrase("device_unregister")
        // Returns true for every item, so each click counts as handled even when it is not the
        // unregister item.
        menuBar.setOnMenuItemClickListener { menuItem: MenuItem ->
            try {
                if (menuItem.itemId == R.id.menu_unregister) {
                    SessionUtils.showFragmentDialogConfirmUnregister(requireActivity())
                }
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
            true
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (DBG) Logger.log(LOG_TAG, "onActivityCreated() is called")
        browser = binding.webview
        // Removal completes asynchronously, so the page load below may begin before the callback
        // logs its result.
        CookieManager.getInstance().removeAllCookies { value ->
            Logger.log(LOG_TAG, "Cookie removed: $value")
        }
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.settings.javaScriptCanOpenWindowsAutomatically = true
        browser.settings.setSupportZoom(true)
        browser.settings.builtInZoomControls = true
        browser.settings.loadsImagesAutomatically = true
        browser.settings.allowFileAccess = true
        // Sends the same user agent as the app's Connector, so the server sees one client
        // identity.
        browser.settings.userAgentString = rec.connector.userAgent
        browser.settings.loadWithOverviewMode = true
        browser.settings.useWideViewPort = true

        browser.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Logger.log(LOG_TAG, "$errorCode: $description")
            }

            override fun onLoadResource(view: WebView, url: String) {
                // Example: if a resource ending in ".html" loads before any onPageStarted, both
                // flags are false and the view is cleared. Once a page has started, the view is no
                // longer cleared.
                if (!pageStarted && !pageLoaded && (url.endsWith(".html") || url.endsWith(".htm"))) {
                    if (DBG) Logger.log(LOG_TAG, "clearing the view")
                    view.clearView()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Logger.log(LOG_TAG, "Url is $url")
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                try {
                    super.onPageStarted(view, url, favicon)
                    // For a gateway nonce URL, the result Intent carries that URL plus all of the
                    // fragment's arguments. Only the result is set; the activity is not finished
                    // here.
                    if (url.contains("/opmgw/nonce/")) {
                        if (DBG) Logger.log("onPageStarted Received the response URL from the gateway: $url")
                        val returnIntent = Intent()
                        returnIntent.putExtra("url", url)
                        returnIntent.putExtras(arguments!!)
                        activity!!.setResult(Activity.RESULT_OK, returnIntent)
                    }

                    // Display the spinner
                    binding.waitText.text = rec.phrases.getPhrase("please_wait")
                    binding.progressContainer.visibility = View.VISIBLE
                    pageStarted = true
                    pageLoaded = false
                } catch (e: Exception) {
                    if (DBG) Logger.log(LOG_TAG, e)
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                try {
                    super.onPageFinished(view, url)
                    // Only hides the spinner when a matching start was seen, so a finish without a
                    // start leaves the flags alone.
                    if (pageStarted) {

                        // Remove the spinner from view
                        pageStarted = false
                        pageLoaded = true
                        val linearLayout = this@GDPRAcceptanceCheckDialog.view!!.findViewById<View>(R.id.progress_container) as LinearLayout
                        linearLayout.visibility = View.GONE
                    }
                    if (DBG) Logger.log("onPageFinished loading url $url")

                    // Look for the user's acceptance or refusal in the loaded url
                    val fromServer = PrefsUtils.isServerUrl(rec, url)
                    if (fromServer && url.contains("accept")) {
                        rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", "Accept")
                        // The preference is written before the sync, so the sync runs after the
                        // stored value is "Accept".
                        SyncUtils.sync(rec, true, arguments)
                        // With no argument, Handler uses the looper of the calling thread, which
                        // here is the WebView callback's thread.
                        val handler = Handler()
                        val runnable = Runnable {
                            activity?.runOnUiThread(Runnable {
                                val i = Intent(activity,StartActivity::class.java)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                IntentUtils.startActivityWithIntentClearAll(activity, i, "StartActivity", 0)

                                // dismiss() is skipped when the fragment is not visible, such as
                                // after it has already been torn down.
                                if (isVisible) dismiss()
                            })
                        }

                        // 5000 ms pass before the relaunch; if the activity is gone by then,
                        // `activity?` makes the runnable do nothing.
                        handler.postDelayed(runnable, 5000)

                    }else if(fromServer && url.contains("decline")){
                        rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", "Decline")
                        val handler = Handler()
                        val runnable = Runnable {
                            activity?.runOnUiThread(Runnable {
                                val i = Intent(activity,StartActivity::class.java)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                i.putExtra("com.garsavo.opmw.useraction", true)
                                i.putExtra("com.garsavo.opmw.action", 6)
                                i.putExtra("com.garsavo.opmw.actionmsg", "Declined GDPR Affirmation")
                                IntentUtils.startActivityWithIntentClearAll(activity, i, "StartActivity", 0)
                            })
                        }

                        handler.postDelayed(runnable, 5000)
                    }
                } catch (e: Exception) {
                    // Logging is wrapped in its own try, so nothing thrown here leaves the
                    // callback.
                    try {
                        if (DBG) Logger.log(LOG_TAG, e)
                    } catch (ex: Exception) {
                        if (DBG) Logger.log(LOG_TAG, ex)
                    }

                }
            }
        }

        try {
            // The stored server address has its scheme removed and is always rebuilt with https
            // below.
            val url = Converter.removeProtocol(PrefsUtils.getServer(rec))
            val authUrl = "https://$url/opux/page/gdpr?token=${PrefsUtils.getToken(rec)}"
            // The logged URL leaves out the token query parameter.
            if (DBG) Logger.log(LOG_TAG, "GDPR Loading the https://$url/opux/page/gdpr url for GDPR affirmation")
            tryToLoadAuthUrl(authUrl)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
        setHasOptionsMenu(true)
    }

    private fun tryToLoadAuthUrl(url: String) {
        // Each retry checks connectivity again and may open another alert, repeating until the
        // check passes or the user cancels. Cancel finishes the host activity.
        if (Connector.hasInternetConnection(activity)) browser.loadUrl(url) else AlertDialog.Builder(activity)
            .setTitle(rec.phrases.getPhrase("error"))
            .setMessage(rec.phrases.getPhrase("no_internet"))
            .setNeutralButton(rec.phrases.getPhrase("general_retry")) { dialog: DialogInterface?, which: Int -> tryToLoadAuthUrl(url) }
            .setNegativeButton(rec.phrases.getPhrase("cancel")) { dialog: DialogInterface?, which: Int -> activity?.finish() }.show()
    }

    override fun onResume() {
        try {
            // The window attributes are changed before super.onResume, so the dialog shows at full
            // width and height.
            val attributes = dialog?.window?.attributes
            attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog?.window?.setAttributes(attributes as WindowManager.LayoutParams)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
        super.onResume()
    }
}
