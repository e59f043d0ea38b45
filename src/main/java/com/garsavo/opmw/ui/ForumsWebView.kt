/*
 * Shows the forum viewer in an embedded WebView. It builds the page URL from the saved server and
 * token, adding a forum id when the arguments carry one. WebView callbacks keep a progress overlay
 * in step with page loads and route login prompts through a username/password dialog. They also
 * pass file-picker requests to a system chooser, and onActivityResult hands the picked files back
 * to the page. onStart shows a dialog that sends the user back when there is no connection.
 */
package com.garsavo.opmw.ui

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.containers.DialogDataListener
import com.garsavo.opmw.databinding.FragmentForumsWebViewBinding
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.onDestroyNullable
import com.garsavo.opmw.util.PrefsUtils

/**
 * A simple [Fragment] subclass.
 * Use the [ForumsWebView.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ForumsWebView : OnPointFragment() {
    private var stop = false
    /**
     * View binding that is set in onCreateView and read by the WebView callbacks to update the
     * progress overlay.
     */
    private var binding by onDestroyNullable<FragmentForumsWebViewBinding>()

    private val LOG_TAG = "ForumsWebView"
    private var mListener: OnFragmentInteractionListener? = null
    /**
     * pageStarted and pageLoaded form a small state machine: onPageStarted sets started and clears
     * loaded, onPageFinished reverses that, and onLoadResource reads both.
     */
    private var pageStarted = false
    private var pageLoaded = false
    /**
     * Application object set in onCreate; it must be set before onCreateView, which reads its
     * phrases, connector and preferences.
     */
    private lateinit var rec: ApplicationState
    private var DBG = false
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-file callback from onShowFileChooser; it must be answered exactly once, either
     * in onActivityResult or when the next chooser replaces it.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Request code shared by both chooser paths so onActivityResult can recognise their results.
     */
    private val FILECHOOSER_RESULTCODE = 1
    private lateinit var browser: WebView


    /**
     * Removes a dialog fragment found by the tag "dialog" plus its id; nothing happens when no
     * fragment has that tag.
     */
    private fun dismissDialogById(id: Int) {
        val dialog = parentFragmentManager.findFragmentByTag("dialog" + id)
        if (dialog != null) {
            parentFragmentManager.beginTransaction()?.remove(dialog)?.commit()
        }
    }

    /**
     * Builds the offline notice from localized phrases and shows it as a generic message dialog.
     */
    private fun showOfflineDialog() {
        val args = Bundle()
        args.putString("title", rec.phrases.getPhrase("offline_mode"))
        args.putString("message", rec.phrases.getPhrase("forums_offline"))
        args.putString("ok", rec.phrases.getPhrase("ok"))

        // Both button ids pop the back stack, so either choice leaves this screen; id 0 also
        // removes the dialog fragment first.
        CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args, { id, _ ->
            when (id) {
                0 -> {
                    dismissDialogById(DialogID.DIALOG_GENERIC_MESSAGE)
                    parentFragmentManager.popBackStack()
                }
                1 -> {
                    parentFragmentManager.popBackStack()
                }
            }
        }).apply {
            subscribeToDataEvents(object : DialogDataListener {
                override fun onReceiveDialog(d: Dialog) {
                    // no dialog data to handle
                }

            })
            show(this@ForumsWebView.parentFragmentManager, "dialog28")
        }
    }

    /**
     * Only results with FILECHOOSER_RESULTCODE are handled, and only while a multi-file callback
     * is waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (DBG)
            Logger.log(LOG_TAG, "onActivityResult() is called; requestCode=" + requestCode + "; resultCode=" + resultCode)

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.uploadMessage)
                return
            if (intent != null && resultCode == Activity.RESULT_OK) {
                intent.data
            }
            if (uploadMessage == null)
                return
            // parseResult turns the result code and intent into the selected Uri array, or null
            // when the user cancels. The callback is then cleared so a later chooser starts fresh.
            uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            uploadMessage = null
        }

    }

    /**
     * The host must implement OnFragmentInteractionListener; any other host makes attachment
     * throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Forwards a Uri to the host only while attached, since onDetach clears mListener.
     */
    fun onButtonPressed(uri: Uri) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        // Assumes the application object is an ApplicationState; any other type throws
        // ClassCastException here.
        rec = context?.applicationContext as ApplicationState
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        binding = FragmentForumsWebViewBinding.inflate(inflater, container, false)
        var view = binding.root
        // The !! makes view creation fail at once if the inflated layout has no webview.
        browser = view.findViewById<WebView>(R.id.webview)!!
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.settings.javaScriptCanOpenWindowsAutomatically = true
        browser.settings.setSupportZoom(true)
        browser.settings.builtInZoomControls = true
        browser.settings.loadsImagesAutomatically = true
        browser.settings.allowFileAccess = true
        // Pages see the same user agent string that the app's connector reports.
        browser.settings.userAgentString = rec.connector.getUserAgent()
        // Chrome client that bridges page file inputs to system pickers.
        browser.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                    webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?): Boolean {


                if (DBG)
                    Logger.log(LOG_TAG, "Trying to open the file chooser")
                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // Any earlier callback is answered with null, which cancels it, before the new
                    // one is stored.
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }

                uploadMessage = filePathCallback

                var intent: Intent? = null
                try {
                    intent = fileChooserParams?.createIntent()
                    if (intent != null)
                        // If no intent is created, nothing is launched but true is still
                        // returned. The stored callback then stays pending until the next
                        // onShowFileChooser call answers it with null.
                        startActivityForResult(intent, FILECHOOSER_RESULTCODE)
                } catch (e: ActivityNotFoundException) {
                    // Launching failed, so the callback is dropped and false is returned, which
                    // tells the WebView that no chooser is open.
                    uploadMessage = null
                    Toast.makeText(this@ForumsWebView.activity, "Cannot open file chooser", Toast.LENGTH_LONG).show()
                    return false
                }

                return true
            }

            // Single-file variant: it keeps the callback in mUploadMessage and opens a GET_CONTENT
            // chooser for openable images through the host activity, using the same request code.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                this@ForumsWebView.mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                activity?.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)

            }
        })
        // Page client that drives the progress overlay and handles login prompts, SSL errors and
        // navigation.
        browser.setWebViewClient(object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // Clears the view when an .html or .htm resource loads before any page has started
                // or finished. For example, loading "index.html" on a fresh fragment triggers
                // this, but it does not once onPageStarted has run.
                if (!pageStarted && !pageLoaded && (url.endsWith(".html") || url.endsWith(".htm"))) {
                    if (DBG)
                        Logger.log(LOG_TAG, "clearing the view")

                    view.clearView()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (DBG)
                    Logger.log(LOG_TAG, "onPageFinished() " + url)

                // The overlay is hidden only when a matching start was seen, so a finish event
                // with no start leaves it alone.
                if (pageStarted) {
                    pageStarted = false
                    pageLoaded = true
                    binding.progressContainer?.visibility = View.GONE
                }

            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (DBG)
                    Logger.log(LOG_TAG, "onPageStarted() " + url)

                binding.waitText?.text = rec.phrases.getPhrase("loading_wait")
                binding.progressContainer?.visibility = View.VISIBLE
                // Marks the page as in progress so the next onPageFinished hides the overlay.
                pageStarted = true
                pageLoaded = false
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Logger.log(LOG_TAG, errorCode.toString() + ": " + description)
            }

            // Answers an HTTP auth challenge with a dialog whose title is the host and whose
            // description is the realm; only buttons 0 (OK) and 1 (Cancel) are enabled.
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                if (DBG)
                    Logger.log(LOG_TAG, "HTTP Auth Request: " + host + " -- " + realm)

                val args = Bundle()
                args.putString("title", host)
                args.putString("description", realm)
                args.putString("username_label", rec.phrases.getPhrase("username"))
                args.putString("message", rec.phrases.getPhrase("password"))
                args.putBoolean("password", true)
                args.putBoolean("enable2", false)
                args.putString("button2text", "")
                args.putBoolean("enable1", true)
                args.putString("button1text", rec.phrases.getPhrase("cancel"))
                args.putBoolean("enable0", true)
                args.putString("button0text", rec.phrases.getPhrase("ok"))
                args.putString("default_text", "")

                CustomDialogFragment.newInstance(DialogID.DIALOG_USERNAME_PASSWORD, args).apply {
                    subscribeToDialogEvents { id, bundle ->
                        if (DBG)
                            Logger.log(LOG_TAG, "Button " + id + " clicked with username: " + bundle.getString("input2_text"))
                        when (id) {
                            0 -> {
                                // input2_text is passed as the username and input_text as the
                                // password. Each branch dismisses the dialog after answering the
                                // handler.
                                handler.proceed(bundle.getString("input2_text"), bundle.getString("input_text"))
                                this.dismiss()
                            }
                            1 -> {
                                handler.cancel()
                                this.dismiss()
                            }
                        }
                    }
                    show(this@ForumsWebView.parentFragmentManager, "dialog49")
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                if (DBG)
                    Logger.log(LOG_TAG, "SSL Error " + error)
                // Any certificate error cancels the load.
                handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Logger.log(LOG_TAG, "Url is " + url)
                // Returning false lets the WebView itself load every URL, so links stay inside
                // this view.
                return false
            }

        })

        try {
            // Only an arguments bundle without the id key opens the forum index; otherwise the id
            // is added to the path.
            if (arguments?.containsKey("com.garsavo.opmw.id") == false) {
                val server = PrefsUtils.getServer(rec)
                val host = "https://$server/opux/viewer/forum?token=${PrefsUtils.getToken(rec)}"
                browser.loadUrl(host)
            } else {
                val server = PrefsUtils.getServer(rec)
                val host = "https://$server/opux/viewer/forum/${arguments?.getLong("com.garsavo.opmw.id")}?token=${PrefsUtils.getToken(rec)}"
                browser.loadUrl(host)

            }
        } catch (ex: Exception) {
            // Any failure while building or loading the URL is logged in debug mode only; the view
            // is still returned and stays blank.
            if (DBG)
                Logger.log(LOG_TAG, ex)

        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the host reference makes onButtonPressed do nothing after detachment.
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onStart() {
        super.onStart()
        // Without a webview in the binding, it returns before the connectivity check, so no
        // offline dialog appears.
        if (binding.webview == null) {
            Toast.makeText(context, "WebView not available. Please try again later.", Toast.LENGTH_LONG)
            if (DBG)
                Logger.log(LOG_TAG, "WebView not available. Something is wrong with the layout inflation.")

            return
        }

        // The page has already been requested in onCreateView; this only tells the user when no
        // connection is available.
        if (!Connector.hasInternetConnection(rec)) {
            showOfflineDialog()
        }
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param bundle
         * @return A new instance of fragment ForumsWebView.
         */
        fun newInstance(bundle: Bundle = Bundle()) =
                ForumsWebView().apply {
                    // The bundle becomes the fragment arguments; its "com.garsavo.opmw.id" entry
                    // selects the forum that onCreateView opens.
                    arguments = bundle
                }
    }
}
