/*
 * Intercepts every navigation in the owning fragment's WebView and routes it by the URL's scheme
 * or shape. Web pages load in place. Data requests under the cellcast scheme are answered by
 * injecting javascript: calls back into the page, and other cellcast links go to IntentUtils.
 * Phone, mail, map, intent, document and file links start external activities. Page start and page
 * finish both lead to runFinished, which saves location.hash into the owner's restorePath, sets
 * titles and fades out the splash. All state lives on the ShortcutFragment passed to the
 * constructor; the cookie manager is only passed on to HandleUrlResultListener.
 */
package com.garsavo.opmw.ui

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.google.zxing.integration.android.IntentIntegrator
import com.garsavo.opmw.R
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.DialogEventListener
import com.garsavo.opmw.ui.ShortcutFragment.Companion.DBG
import com.garsavo.opmw.ui.ShortcutFragment.Companion.LOG_TAG
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.TypeUtils
import java.io.File
import java.net.URISyntaxException
import java.util.ArrayList
import kotlin.text.Regex

open class ShortcutWebViewClient : WebViewClient {

    private var owner: ShortcutFragment
    private var cookieManager: CookieManager

    constructor(owner: ShortcutFragment, cookieManager: CookieManager) : super() {
        this.owner = owner
        this.cookieManager = cookieManager
    }

    /**
     * The backslash is escaped first so the backslashes added for quotes and control characters
     * are not doubled; for example a"b becomes a\"b. A null input becomes the text null through
     * toString.
     */
    private fun jsonEscape(s: String?): String =
        s.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    /**
     * Runs after onPageFinished and again five seconds after onPageStarted, so it can run twice
     * for one page, and every step here must tolerate repetition.
     */
    private fun runFinished(view: WebView, newUrl: String) {
        // Remember the current hash (without its surrounding quotes) so the path can be restored later
        owner.browser.evaluateJavascript("location.hash") { value ->
            if (DBG) { Log.d(LOG_TAG, "The location.hash value is " + value) }

            // evaluateJavascript returns a JSON string literal, so the first and last characters
            // are the quotes; for example "#x" becomes #x. The callback is asynchronous, so
            // restorePath is set after the rest of this method has run.
            owner.restorePath = value!!.substring(1, value.length - 1)
        }

        // Any exception from the title, splash or action bar steps is caught here so it never
        // escapes into the WebView callback.
        try {
            if (DBG) { Logger.log(LOG_TAG, "Just finished loading : " + newUrl) }

            val activity = owner.activity // getActivity()

            // With no attached activity the safe call skips the title update.
            activity?.title = view.title

            // The animation is lateinit and may not have been set yet
            if(runCatching { owner.animation }.isSuccess) {
                val splash: View = owner.requireView().findViewById<LinearLayout>(R.id.splash_layout)!!
                // The fade starts only while the splash is still visible, so a second runFinished
                // call does not restart it.
                if(splash.visibility == View.VISIBLE) {
                    if(DBG) { Logger.log(LOG_TAG, "Starting the splash fade-out animation because the shortcut was successfully downloaded and extracted.") }
                    owner.requireView().findViewById<LinearLayout>(R.id.splash_layout)!!.startAnimation(owner.animation)
                    owner.animation!!.start()
                }
            }

            // Only remote pages, meaning neither the local file prefix nor the cellcast scheme,
            // get the back phrase as the action bar title; a failed cast lands in the catch above.
            if(!newUrl.startsWith(owner.filePathPrefix) && !newUrl.startsWith("cellcast")) {
                (activity as OnPointFragmentActivity).supportActionBar?.title = owner.rec!!.phrases.getPhrase("general_back")
            }
        } catch (e: Exception) {
            if(DBG) { Logger.log(LOG_TAG, e) }
        }
    }

    /**
     * Pre-N overload; both overloads defer to handleUrl, where true means this client consumed the
     * URL and false lets the WebView load it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if(DBG) { Log.d(LOG_TAG, "The original webview is loading " + url) }

        return handleUrl(Uri.parse(url))
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if(DBG) { Logger.log(LOG_TAG, "The original webview is loading " + request?.url) }

        return handleUrl(request?.url, request)
    }

    fun handleUrl(url: Uri?, request: WebResourceRequest? = null): Boolean {
        val urlString = url.toString()

        Logger.log(LOG_TAG, "Url is $urlString")

        // Marks this fragment as active before any branch runs, so the helpers called below work
        // against it.
        owner.rec!!.setActiveFragment(owner.self)

        if (urlString.startsWith("http")) {
            if(DBG) { Logger.log(LOG_TAG, "Allowing webview to handle $urlString") }
            return false
        } else if(urlString.startsWith("cellcast://data/getassignments")) {
            val assignments: ArrayList<Assignment> = owner.rec!!.db!!.getUserAssignments(PrefsUtils.getUserId(owner.rec!!))

            for (assignment in assignments) {
                // Types other than the three checked below keep the bare directory as their image
                // path.
                var imageFile: File = File(Path.THUMBNAIL_DIRECTORY)
                var imageFileExists = false

                // Thumbnail names are a type letter plus the id; for example a course with id 42
                // maps to c42 in the thumbnail directory.
                if (assignment.assignmentType == "nugget") {
                    imageFile = File(Path.THUMBNAIL_DIRECTORY, "n" + assignment.id)
                }

                if (assignment.assignmentType == "course" || assignment.assignmentType == "scorm") {
                    imageFile = File(Path.THUMBNAIL_DIRECTORY, "c" + assignment.id)
                }

                if (assignment.assignmentType == "testset") {
                    imageFile = File(Path.THUMBNAIL_DIRECTORY, "a" + assignment.id)
                }

                // Files of 48 bytes or less count as missing, and the image field is then sent
                // empty.
                imageFileExists = imageFile.exists() && imageFile.length() > 48

                // Every value is sent as a JSON string, so optional is the text true or false. The
                // whole object is URL-encoded so its quotes and spaces survive inside the
                // javascript: URL. Only name and description go through jsonEscape.
                var webviewAddObj: String =
                    "javascript:(" +
                            "processAssignment(\"" +
                                Uri.encode(
                                    "{\"id\":\"" + assignment.id + "\"" +
                                    ", \"name\":\"" + jsonEscape(assignment.name) + "\"" +
                                    ", \"description\":\"" + jsonEscape(assignment.description) + "\"" +
                                    ", \"duration\":\"" + assignment.duration + "\"" +
                                    ", \"status\":\"" + assignment.status + "\"" +
                                    ", \"optional\":\"" + (if (assignment.isOptional) "true" else "false") + "\"" +
                                    ", \"type\":\"" + assignment.assignmentType + "\"" +
                                    ", \"asset_filesize\":\"" + assignment.filesize + "\"" +
                                    ", \"image\":\"" + (if (imageFileExists) owner.filePathPrefix + "/" +
                                    imageFile.absolutePath else "") + "\" }") +
                            "\"" +
                        "));"

                if(DBG) { Logger.log(LOG_TAG, webviewAddObj) }

                // One loadUrl per assignment, so the page's processAssignment is called once for
                // each row; an empty list calls it zero times.
                owner.browser.loadUrl(webviewAddObj)
            }
            return true
        } else if (urlString.startsWith("cellcast://data/getpaths")) {
            // What follows the prefix is used as a JavaScript function name. For example, a
            // request ending in /setPaths loads javascript:(setPaths("<prefix><thumbnail
            // dir>/","android")).
            val command = urlString.replace("cellcast://data/getpaths/", "")
            val pathVariable = StringBuilder()

            pathVariable.append("javascript:(").append(command)
            pathVariable.append("(\"").append(owner.filePathPrefix).append(Path.THUMBNAIL_DIRECTORY).append("/").append("\"").append(",").append("\"android\"").append("))")

            val javascriptCommand: String = pathVariable.toString()

            if(DBG) { Logger.log(LOG_TAG, javascriptCommand) }

            owner.browser.loadUrl(javascriptCommand)

            return true
        } else if(urlString.startsWith("cellcast://action/qrcode")) {
            var intentIntegrator = IntentIntegrator.PRODUCT_CODE_TYPES

            // The scan is started from the active activity held by rec, so that activity receives
            // the scan result.
            var scanIntegrator: IntentIntegrator = IntentIntegrator(owner.rec!!.activeActivity)

            scanIntegrator.initiateScan()

            // Records the scan request code in the fragment arguments; when the fragment has no
            // arguments nothing is stored.
            owner.arguments?.putInt("requestCode", IntentIntegrator.REQUEST_CODE)

            return true
        } else if(urlString.startsWith("cellcast://")) {
            val type = if (urlString.substring(11).split("/").size >= 4) urlString.substring(11).split("/")[3] else if (urlString.substring(11).split("/").size >= 3) urlString.substring(11).split("/")[2] else ""
            val parsedUrl = Uri.parse(urlString)

            var result = IntentUtils.handleCellCastProtocolLinks(parsedUrl, owner.rec!!, owner.activity, HandleUrlResultListener(owner, cookieManager, type))

            if (urlString.substring(11).split("/").size >= 3) {
                if (urlString.substring(11).split("/")[1] == "environment") {
                    owner.uiVersion = urlString.substring(11).split("/")[2].toInt()
                }
            }

            // Only the first result element is examined, for exitcourse, then javascript:, then
            // startsyncing. Every outcome of this branch returns true.
            if (result.isNotEmpty() && result[0].toString().indexOf("exitcourse") > -1) {
                if(DBG) { Logger.log(LOG_TAG, "Exit course called with result: $result") }
                return true
            }

            if (result.isNotEmpty() && result[0].toString().indexOf("javascript:") > -1) {
                owner.browser.loadUrl(result[0].toString())
                return true
            }

            if (result.isNotEmpty() && result[0].toString().indexOf("startsyncing") > -1) {
                owner.showSyncingDialog()
                return true
            }

            if(DBG) { Logger.log(LOG_TAG, "Result: $result") }

            return true
        } else if (urlString.startsWith("tel:")) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                owner.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(urlString)))
            } catch (e: ActivityNotFoundException) {
                var dialogData = Bundle()

                dialogData.putString("title", owner.rec!!.phrases.getPhrase("action_not_supported_title"))
                dialogData.putString("message", owner.rec!!.phrases.getPhrase("action_not_supported"))
                dialogData.putSerializable("ok", owner.rec!!.phrases.getPhrase("ok"))

                val dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, dialogData)
                // The listener does nothing, so closing the dialog has no side effect.
                val dialogClosed: DialogEventListener? = DialogEventListener { requestCode, data -> }

                dialog.subscribeToDialogEvents(dialogClosed)
                (owner.rec!!.activeActivity as OnPointFragmentActivity).supportFragmentManager.findFragmentByTag("dialog28")?.let {
                    (owner.rec!!.activeActivity as OnPointFragmentActivity).supportFragmentManager.beginTransaction().remove(
                        it
                    ).commit()
                }

                dialog.show((owner.rec!!.activeActivity as OnPointFragmentActivity).supportFragmentManager, "dialog28")
            }
            return true
        } else if (urlString.startsWith("mailto:")) {
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))

            try {
                // A missing handler is logged and the link is still consumed, so the WebView never
                // tries to load mailto itself.
                owner.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                if(DBG) { Logger.log(LOG_TAG, e) }
            }
            return true
        } else if (urlString.startsWith("geo:")) {
            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))

            try {
                owner.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                if(DBG) { Logger.log(LOG_TAG, e) }
            }
            return true
        } else if(urlString.contains("/opdoc/GetFile?docid=") || urlString.contains("/opdoc/GetDocFile?docid=")) {
            var url = urlString.replace("file://", "").replace("/GetDocFile", "/GetFile")
            if (!urlString.startsWith("http") || PrefsUtils.isServerUrl(owner.rec!!, urlString)) {
                url = url + "&userid=" + PrefsUtils.getUserId(owner.rec!!) + "&token=" + PrefsUtils.getToken(owner.rec!!)
            }

            if (!urlString.startsWith("http")) {
                url = "https://" + PrefsUtils.getServer(owner.rec!!) + url
            }

            owner.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } else if (urlString.startsWith("intent:")) {
            try {
                // The non-greedy match takes the text up to the first semicolon; with no scheme
                // parameter the result is just ://.
                var scheme: String = Regex("scheme=(.+?);").find(urlString)?.groupValues?.get(1) ?: ""
                scheme = "$scheme://"

                if(IntentUtils.isAppInstalled(owner.activity, scheme)) {
                    var uri: String = Regex("intent://(.+?)#").find(urlString)?.groupValues?.get(1) ?: ""

                    val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme + uri))

                    owner.startActivity(intent)
                    return true
                }

                // When no app handles the scheme, the full intent URL is passed to
                // MissingExternalDependency with an empty mime type.
                val intent = Intent(owner.rec!!, MissingExternalDependency::class.java)
                intent.putExtra("com.garsavo.opmw.filename", urlString)
                intent.putExtra("com.garsavo.opmw.mime", "")

                owner.startActivity(intent)
                return true
            } catch (e: URISyntaxException) {
                if (DBG) { Log.d(LOG_TAG, "Can't resolve intent://\n" + Log.getStackTraceString(e)) }
                return false
            }
        } else {
            // For file links, identify the file extension,
            // and launch the appropriate external application.

            // TODO: Check that the file exists before launching an Intent

            val extension = FileUtils.getFileExtension(urlString, false)

            if(DBG) { Logger.log(LOG_TAG, "The extension is '$extension'") }

            // An extension of com, org or net, or none at all, means the link is treated as a web
            // address rather than a file.
            if(extension == "com" || extension == "org" || extension == "net" || extension == "") {
                // Launch an external webbrowser app

                if (IntentUtils.isAppInstalled(owner.activity, urlString)) {
                    val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))

                    owner.startActivity(intent)

                    return true
                }

                // Launch the 'get external dependency' activity
                // with the urlString in the extras as the
                // filename

                val intent = Intent(owner.rec!!, MissingExternalDependency::class.java)
                intent.putExtra("com.garsavo.opmw.filename", urlString)
                intent.putExtra("com.garsavo.opmw.mime", "")

                owner.startActivity(intent)

                return true
            } else {
                val mimetype = TypeUtils.getMimeType(extension)

                if(mimetype != "") {
                    // The file URI is rebuilt from the work directory onward, dropping any prefix
                    // before it. When the directory is absent, nothing launches, yet the URL is
                    // still consumed.
                    val anchor = urlString.indexOf(Path.WORK_DIRECTORY)

                    if(anchor > -1) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        val uri = "file://" + urlString.substring(anchor)
                        val data = Uri.parse(uri)

                        intent.setDataAndType(data, mimetype)

                        if(DBG) { Logger.log("starting activity for $uri") }
                        try {
                            owner.startActivity(intent)
                        } catch(e: ActivityNotFoundException) {
                            if(DBG) { Logger.log(LOG_TAG, e) }
                        }
                    }

                    return true
                } else {
                    // An unknown mime type hands the URL back to the WebView to load.
                    return false
                }
            }
        }
    }

    override fun onLoadResource(view: WebView, url: String) {
        // Logs each resource unconditionally, not only when DBG is set.
        Log.d(LOG_TAG, "onLoadResource() called, url: " + url)
        super.onLoadResource(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        runFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        Logger.log(LOG_TAG, "starting a new page: " + url)

        // The delayed call makes the title and splash update happen even if onPageFinished never
        // arrives; runOnUiThread puts it on the main thread, and it is skipped once the activity
        // is gone.
        Handler().postDelayed(
            { owner.activity?.runOnUiThread { runFinished(view, url) } },
            5000
        )

        // Local content hides the action bar and passes false to customBackAction; remote pages
        // show the bar and pass true.
        if(url.startsWith(owner.filePathPrefix) || url.startsWith("cellcast")) {
            (owner.activity as OnPointFragmentActivity).customBackAction(false)

            (owner.activity as OnPointFragmentActivity).supportActionBar?.hide()
        } else {
            (owner.activity as OnPointFragmentActivity).customBackAction(true)

            (owner.activity as OnPointFragmentActivity).supportActionBar?.show()
        }
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // The error is only logged under DBG, and the superclass method is not called.
        if(DBG) { Logger.log(LOG_TAG, "$errorCode: $description") }
    }
}
