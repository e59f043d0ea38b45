/*
 * Steers a course page's WebView by tracking page-load state in flags on the owning fragment,
 * checking server certificates against an optional CA, and routing links. onPageStarted sets
 * pageStarted, pageLoaded and pageUrl; onPageFinished clears them only for the same URL;
 * onLoadResource reads them to decide when to blank the view. shouldOverrideUrlLoading tests
 * custom-scheme, mail, map, document, external-browser and known-MIME links in that order, hands
 * each to another app or helper and returns true. For anything else it returns false, so the
 * WebView loads the URL itself.
 */
package com.garsavo.opmw.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.DBG
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.LOG_TAG
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.TypeUtils
import java.net.URLEncoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateException

class PlayCourseWebViewClient(private val ca : Certificate?, private val fragment: PlayCourseFragment) : WebViewClient() {

    override fun onLoadResource(view: WebView, url: String) {
        Logger.log(LOG_TAG, "onLoadResource() called on url $url")
        // Both flags are false after onPageFinished has matched the started URL and before the
        // next onPageStarted, so an .html resource seen then belongs to a fresh load.
        if (!fragment.pageStarted && !fragment.pageLoaded) {
            // This callback gets called for both css, img, js and html. but we only want to clear the
            // view when we load a new page. So clear the view when a new page is being loaded
            if (url.endsWith(".html") || url.endsWith(".htm")) {
                if (DBG)Logger.log(LOG_TAG, "clearing the view")
                view.clearView()
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Logger.log(LOG_TAG, "onPageFinished() called $url")
        // A finish for any URL other than the one recorded in onPageStarted leaves the flags
        // untouched, so starting a.html and then finishing b.html keeps pageStarted true.
        if (fragment.pageStarted && url == fragment.pageUrl) {
            fragment.pageStarted = false
            fragment.pageLoaded = true
            fragment.pageUrl = ""
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.log(LOG_TAG, "starting a new page $url")
        // These three fields are what onPageFinished compares against and onLoadResource checks.
        fragment.pageStarted = true
        fragment.pageLoaded = false
        fragment.pageUrl = url
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        //TODO we need to be able to handle different errors differently
        if (DBG) Logger.log(LOG_TAG, "$errorCode: $description")
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError) {
        // If we have a CA certificate, attempt to validate the server certificate against it
        val cert = FileUtils.getX509Certificate(error.certificate)

        // The CA check runs only when both certificates exist and FileUtils.isOnlyUntrusted
        // accepts the error; every other case, and any exception from verify, falls through to the
        // default handling below.
        if(cert != null && ca != null && FileUtils.isOnlyUntrusted(error)) {
            try {
                // verify throws when the server certificate's signature does not check out with
                // the CA public key, so proceed is reached only when it returns normally.
                cert.verify(ca.publicKey)
                handler.proceed()
                if(DBG)Logger.log(LOG_TAG, "SSL Certificate is valid: ${error.certificate}")
                // Returning here skips the super call, which would otherwise act on the same
                // handler again.
                return
            }catch(e: CertificateException)
            {
                if(DBG)Logger.log(LOG_TAG, "SSL CertificateException Error: ${e.localizedMessage}")
            } catch (e: InvalidKeyException) {
                if(DBG)Logger.log(LOG_TAG, "SSL InvalidKeyException Error: ${e.localizedMessage}")
            } catch (e: NoSuchAlgorithmException) {
                if(DBG)Logger.log(LOG_TAG, "SSL NoSuchAlgorithmException Error: ${e.localizedMessage}")
            } catch (e: NoSuchProviderException) {
                if(DBG)Logger.log(LOG_TAG, "SSL NoSuchProviderException Error: ${e.localizedMessage}")
            } catch (e: SignatureException) {
                if(DBG)Logger.log(LOG_TAG, "SSL SignatureException Error: ${e.localizedMessage}")
            }
        }

        if(DBG)Logger.log(LOG_TAG, "SSL Error: ${error.primaryError}")
        if(DBG)Logger.log(LOG_TAG, "SSL Error: ${error.certificate}")

        // The base WebViewClient implementation cancels the load, so every path that reaches this
        // line ends the request.
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.log(LOG_TAG,"Url is $url")

        // Links with this scheme are always consumed, whether or not the helper returns a command.
        if (url.startsWith("cellcast://")) {
            val uri = Uri.parse(url)
            //Pass in the context helper class
            val result = IntentUtils.handleCellCastProtocolLinks(uri, fragment.rec, fragment.activity)
            // The first element of the helper's result is read as a command string, and one
            // containing exitcourse closes the hosting activity.
            if(result.size > 0) {
                val command = result[0] as CharSequence
                if (command.contains("exitcourse")) {
                    if (DBG)Logger.log(LOG_TAG, "Exiting course with result: $result")
                    (fragment.activity as FullScreenFragmentActivity).exitActivity()
                    return true
                }
            }
            if (DBG)Logger.log(LOG_TAG, "Result: $result")
            return true
        }

        if (url.startsWith("mailto:")) {
            val uri = Uri.parse(url)
            val sendMail = Intent(Intent.ACTION_VIEW, uri)
            // A missing mail app is only logged; the link still counts as handled.
            try {
                fragment.startActivity(sendMail)
            } catch (e: ActivityNotFoundException) {
                if (DBG)Logger.log(LOG_TAG, e)
            }
            return true
        }

        if (url.startsWith("geo:")) {
            val uri = Uri.parse(url)
            val showMap = Intent(Intent.ACTION_VIEW, uri)
            fragment.startActivity(showMap)
            return true
        }

        if (url.contains("/opdoc/GetFile?docid=") || url.contains("/opdoc/GetDocFile?docid=")) {
            var url2 = url.replace("file://", "")
            url2 = url2.replace("/GetDocFile", "/GetFile")
            val userid = PrefsUtils.getUserId(fragment.rec)
            // Both tests use the original url rather than url2; relative links and http links
            // accepted by PrefsUtils.isServerUrl get userid and token, other hosts get only the
            // rewritten path.
            if (!url.startsWith("http") || PrefsUtils.isServerUrl(fragment.rec, url)) {
                url2 = url2 + "&userid=" + userid + "&token=" + PrefsUtils.getToken(fragment.rec)
            }
            if (!url.startsWith("http")) {
                url2 = "https://" + PrefsUtils.getServer(fragment.rec) + url2
            }

            val uri = Uri.parse(url2)
            val showPDF = Intent(Intent.ACTION_VIEW, uri)
            fragment.startActivity(showPDF)
            return true
        }

        // When the assignment asks for the mobile browser, web links are wrapped as an encoded
        // externalbrowser cellcast URI and passed to the same helper as above.
        if (url.startsWith("http") && fragment.assignment != null && fragment.assignment?.mobileBrowser == "Y") {
            val uri = Uri.parse("cellcast://action/externalbrowser/" + URLEncoder.encode(url))
            //Pass in the context helper class
            IntentUtils.handleCellCastProtocolLinks(uri, fragment.rec, fragment.activity)
            fragment.mustReload = true //Exiting the course refresh this list
            return true
        }

        // Remaining links are matched by file extension; a non-empty MIME type from TypeUtils
        // means an outside viewer is asked to open the URL with that type.
        val ext_suffix = FileUtils.getFileExtension(url, false)
        val mime_cast = TypeUtils.getMimeType(ext_suffix)
        if (DBG)Logger.log(LOG_TAG, "Mime type is $mime_cast")
        // An empty string means no known type, and the URL drops through to the final return
        // false.
        if (mime_cast != "") {
            val t = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            t.setDataAndType(uri, mime_cast)
            if (DBG)Logger.log("starting activity for $uri")
            try {
                fragment.startActivity(t)
            } catch (e: ActivityNotFoundException) {
                //Need to ask user to download the supporting file, show a screen that helps walk through this.
                val i = Intent(fragment.rec, MissingExternalDependency::class.java)
                // MissingExternalDependency receives the URL and MIME type under these extra keys.
                i.putExtra("com.garsavo.opmw.filename", url)
                i.putExtra("com.garsavo.opmw.mime", mime_cast)
                fragment.startActivity(i)
                if (DBG)Logger.log(LOG_TAG, e)
            }

            return true
        }

        // Returning false lets the WebView load the URL itself.
        return false
    }


}
