package com.garsavo.opmw.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.koushikdutta.async.http.body.StringBody
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.BuildConfig
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.WebSocketLocalEvent
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.constants.XAPI
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.containers.ValueHolder
import com.garsavo.opmw.sync_engine.Downloader
import com.garsavo.opmw.sync_engine.Updater
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.Messenger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.TimeUtils
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import opux.data.Course
import opux.data.Nugget
import opux.data.TestSet
import opux.sockets.messages.Authenticated
import opux.sockets.messages.ConnectionStatus
import opux.sockets.messages.CourseData
import opux.sockets.messages.HierarchyData
import opux.sockets.messages.LastUpdate
import opux.sockets.messages.NuggetData
import opux.sockets.messages.Payload
import opux.sockets.messages.SkillProfileData
import opux.sockets.messages.SocketMessage
import opux.sockets.messages.TestsetData
import org.greenrobot.eventbus.EventBus
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.then
import org.http4k.core.with
import org.http4k.filter.ResponseFilters
import org.http4k.lens.Header
import org.http4k.lens.string
import org.http4k.routing.bind
import org.http4k.routing.path
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.Netty
import org.http4k.server.asServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.net.InetSocketAddress
import java.util.ArrayList

class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener,
    UserEventListener, FileTransferProgressListener, KeyDownListener {
    private val FILECHOOSER_RESULTCODE = 0
    lateinit var browser: WebView
        private set
    private var mUploadMessage: ValueCallback<Uri>? = null
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val client = OkHttpClient()
    private var mDualPane = false
    private lateinit var jsi: JavaScriptInterface
    private lateinit var socketServer: WebSocketServer
    private lateinit var server4k: Http4kServer
    private var uiLastUpdate: Long = 0
    private var uiIsBehind = true
    lateinit var rec: ApplicationState
        private set
    lateinit var animation: Animation
        private set
    var self: Fragment? = null
        private set

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        self = this
        if (DBG) Logger.log(LOG_TAG, "onActivityCreated is called")
        // check current layout mode
        val file_list = activity?.findViewById<View>(R.id.leftpane)
        if (file_list != null) {
            val fm = parentFragmentManager
            if (fm!!.findFragmentById(R.id.leftpane) != null) {
                fm.beginTransaction().hide(fm.findFragmentById(R.id.leftpane)!!).commit()
            }
            file_list.visibility = View.GONE
            val line = activity?.findViewById<View>(R.id.vline)
            line?.visibility = View.GONE
        }
        mDualPane = file_list != null && file_list.visibility == View.VISIBLE

        rec = activity?.application as ApplicationState
        rec.setActiveFragment(this)

        initialLang = if (rec.db != null) {
            rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen")
        } else {
            "defen"
        }

        val args = arguments
        if (args != null && args.containsKey("com.garsavo.opmw.shortcutid")) {
            shortcutId = args.getInt("com.garsavo.opmw.shortcutid", -1)
            try {
                if (DBG) Logger.log(LOG_TAG, "Loading shortcut id = $shortcutId")
                shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutById(shortcutId)
                if(shortcut != null ) {
                    templateId = shortcut!!.templateId
                    rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", shortcut!!.shortcutId)
                    shortcutHash = shortcut!!.fileHash
                }else{
                    shortcutHash =
                        rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_hash", "")
                    showError()
                }

            } catch (ex: Exception) {
                if (DBG) Logger.log(LOG_TAG, ex)
            }
            try {
                val splashLayout = requireView().findViewById<View>(R.id.splash_layout) as LinearLayout
                if (savedInstanceState == null &&
                    (!requireArguments().containsKey("initialLoadComplete") ||
                    !requireArguments().getBoolean("initialLoadComplete"))) {
                    // Flag that the initial load has been done
                    arguments?.putBoolean("initialLoadComplete", true)
                    splashLayout.visibility = View.VISIBLE
                    animation = AnimationUtils.loadAnimation(activity, R.anim.splash)
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            splashLayout.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    animation.reset()
                    //If we don't have a file display Loading message
                    if (!FileUtils.doesShortcutFileExist(rec, templateId)) {
                        if (!Connector.hasInternetConnection(activity)) {
                            //If no network exit to the choice of shortcuts
                            val cellCastUrl = "cellcast://action/selectui"
                            IntentUtils.handleCellCastProtocolLinks(Uri.parse(cellCastUrl), rec, activity)
                            return
                        } else {
                            // Download shortcut from the server
                            if (shortcut != null) {
                                Downloader.downloadShortcut(shortcut!!, rec)
                            } else {
                                showError()
                            }
                        }
                    }
                } else {
                    if (DBG) Logger.log(LOG_TAG, "Shortcut already exists: rotation, so setting splash layout visibility to GONE.")
                    splashLayout.visibility = View.GONE
                }
            } catch (ex: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                if (DBG) Logger.log(LOG_TAG, ex)
            }
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Session token cookie for the server
            val tokenCookie = "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
            cookieManager.setCookie("https://" + PrefsUtils.getServer(rec), tokenCookie)
            browser = requireView().findViewById<View>(R.id.coursebrowser) as WebView
            cookieManager.setAcceptThirdPartyCookies(browser, true)
            browser.setOnTouchListener(null)
            val browserSettings = browser.settings
            browserSettings.javaScriptEnabled = true
            browserSettings.pluginState = WebSettings.PluginState.ON
            browserSettings.domStorageEnabled = true
            browserSettings.cacheMode = WebSettings.LOAD_DEFAULT
            if (!Connector.hasInternetConnection(context)) {
                browserSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            browserSettings.javaScriptCanOpenWindowsAutomatically = true
            // allowing images to show.
            browserSettings.loadsImagesAutomatically = true
            // allow file access
            browserSettings.allowFileAccess = true
            browserSettings.loadWithOverviewMode = true
            // use wide view port to utilize full device screen width and height for
            // css view port width and height
            browserSettings.useWideViewPort = true
            // scroll bars overlay the content at the view's edge
            browser.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            browserSettings.mediaPlaybackRequiresUserGesture = false
            jsi = JavaScriptInterface(activity as FragmentActivity)
            // add the interface to external resource from javascript
            browser.addJavascriptInterface(jsi, "CellCast")
            browserSettings.userAgentString =
                browserSettings.userAgentString.toString() + " " + rec.connector.getUserAgent()
            val storageHandler: HttpHandler = { _: Request -> Response(Status.OK) }
            val getRoute = routes("/{name:.*}" bind Method.GET to storageHandler)
            val xAPIGETHandler = { req: Request ->
                var xAPIRes: Response
                val url = req.query("name")
                val query = req.uri.query
                // search for the latest xapi update to the state_id of the cmi.state
                try {
                    val list = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                    if (list.size > 0) {
                        if (DBG) Logger.log(LOG_TAG, "XAPI response: " + list[0].json)
                        xAPIRes = Response(Status.OK).body(list[0].json)
                    } else {
                        if (DBG) Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                        //Then try a call to the server
                        if (Connector.hasInternetConnection(activity)) {
                            try {
                                val xapiEndpoint = rec.db.getEncryptedStringCustomerPreference(
                                    PrefsUtils.getCustId(rec),
                                    "cust_pref_xapi_endpoint",
                                    "",
                                    rec
                                )
                                val cellCastAPIXAPIURI = Converter.removeProtocol(xapiEndpoint!!)
                                var verboseXAPIGETURLStringPreTrim =
                                    "$cellCastAPIXAPIURI/${Regex(
                                        "/oplrs/rst/"
                                    ).replaceFirst(req.uri.path, "")}${if (query.isNotEmpty()) "?$query" else ""}"
                                val verboseXAPIGETURL =
                                    verboseXAPIGETURLStringPreTrim.replace("//", "/")
                                if (DBG) Logger.log(LOG_TAG, "XAPI GET URL: $verboseXAPIGETURL")
                                val statusCode = ValueHolder(200)
                                var xAPIHelp =
                                    rec.connector.downloadString(verboseXAPIGETURL, statusCode, 0, true)
                                if (DBG) Logger.log(LOG_TAG, "XAPI GET Response: $xAPIHelp")
                                xAPIRes =
                                    Response(org.http4k.core.Status(statusCode.value, "")).body(xAPIHelp)
                            } catch (ex: Exception) {
                                if (DBG) Logger.log(LOG_TAG, ex)
                                xAPIRes = Response(Status.NOT_FOUND).body("")
                            }
                        } else {
                            //This is offline so do a GET that returns a 200 even though there isn't any state data
                            xAPIRes = Response(Status.OK).body("")
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    xAPIRes = Response(Status.NOT_FOUND).body("")
                }
                xAPIRes
            }
            val apiGETHandler = routes("/{name:.*}" bind Method.GET to xAPIGETHandler)
            val xAPIPOSTHandler = { req: Request ->
                var xAPIRes: Response
                val query = req.uri.query
                // update to the state of the cmi.state
                var xapiAssertionObj: JSONObject? = null
                var list: ArrayList<XAPI?> = ArrayList()
                if (req.query("stateId") != null) {
                    list = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                }
                if (list!!.size > 0) {
                    if (DBG) Logger.log(LOG_TAG, "XAPI response: " + list[0]!!.json)
                    xAPIRes = Response(Status.OK).body(list[0]!!.json)
                } else {
                    if (DBG) Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                    //Online: forward the POST to the server synchronously
                    if (Connector.hasInternetConnection(activity)) {
                        try {
                            val xapiEndpoint = rec.db.getEncryptedStringCustomerPreference(
                                PrefsUtils.getCustId(rec),
                                "cust_pref_xapi_endpoint",
                                "",
                                rec
                            )
                            val cellCastAPIXAPIURI = Converter.removeProtocol(xapiEndpoint!!)
                            val verboseXAPIPOSTURLStringPreTrim =
                                "$cellCastAPIXAPIURI/${Regex(
                                    "/oplrs/rst/"
                                ).replaceFirst(req.uri.path, "")}${if (query.isNotEmpty()) "?$query" else ""}"
                            val verboseXAPIPOSTURL = verboseXAPIPOSTURLStringPreTrim.replace("//", "/")
                            if (DBG) Logger.log(LOG_TAG, "XAPI POST URL: $verboseXAPIPOSTURL")
                            val statusCode = ValueHolder(200)
                            var xAPIHelp =
                                rec.connector.downloadString(
                                    verboseXAPIPOSTURL,
                                    statusCode,
                                    0,
                                    req.bodyString(),
                                    true,
                                    true
                                )
                            if (DBG) Logger.log(LOG_TAG, "XAPI POST Response (code ${statusCode.value}): $xAPIHelp")
                            xAPIRes =
                                Response(org.http4k.core.Status(statusCode.value, "")).body(xAPIHelp)
                        } catch (ex: java.lang.Exception) {
                            if (DBG) Logger.log(LOG_TAG, ex)
                            xAPIRes = Response(Status.NOT_FOUND).body("")
                        }
                    } else {
                        //We are offline so store the POST json locally.
                        xapiAssertionObj = JSONObject(req.bodyString())
                        rec.db.saveXApi(
                            XAPI(
                                -1,
                                PrefsUtils.getUserId(rec),
                                xapiAssertionObj.getString("timestamp"),
                                req.uri.path,
                                req.bodyString(),
                                req.uri.query,
                                req.header("Content-Type"),
                                "POST",
                                req.header("X-Experience-API-Version") ?: "0",
                                xapiAssertionObj.getString("id")
                            )
                        )
                        xAPIRes = Response(Status.OK).body("")
                    }
                }
                xAPIRes
            }
            val apiPOSTHandler = routes("/{name:.*}" bind Method.POST to xAPIPOSTHandler)

            val xAPIPUTHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "xAPIPUTHandler " + req.uri.path)
                val xapiAssertionObj = JSONObject(req.bodyString())
                val xapiURLEndpointPathPreReplace = req.uri.path
                //URL Template to be sent to the server for name:.*
                val xapiURLEndpointPathToSync: String = xapiURLEndpointPathPreReplace.replace("//","/")
                rec.db.saveXApi(
                    XAPI(
                        -1,
                        PrefsUtils.getUserId(rec),
                        xapiAssertionObj.getString("timestamp"),
                        xapiURLEndpointPathToSync,
                        req.bodyString(),
                        req.uri.query,
                        req.header("Content-Type"),
                        "PUT",
                        req.header("X-Experience-API-Version") ?: "0",
                        xapiAssertionObj.getString("id")
                    )
                )
                Response(Status.NO_CONTENT).body("")
            }
            val apiPUTHandler = routes("/{name:.*}" bind Method.PUT to xAPIPUTHandler)
            val opuxLens = Header.string().optional("Content-Type")
            val cellcastPOSTHandler = { req: Request ->
                // Handles /cellcast/opstorexapi/<verb> and /cellcast/opux/<path> POSTs
                val parsedPathSegments = req.path("name")?.split("/") ?: emptyList()
                if (DBG) Logger.log(LOG_TAG, "cellcastPOSTHandler $parsedPathSegments")
                var responseToServedClient: Response
                try{
                    if(parsedPathSegments.size > 0 && parsedPathSegments.get(0) == "opstorexapi") {
                        val user = rec.db.getUserById(PrefsUtils.getUserId(rec))
                        val jsonToProxy = JSONObject()
                        jsonToProxy.put("userid", user.oplsID)
                        jsonToProxy.put("custid", user.custID)
                        val jBody = JSONObject("{\"data\": ${req.bodyString()}}")
                        jsonToProxy.put("extensions", jBody.getJSONArray("data"))
                        jsonToProxy.put("verb", parsedPathSegments.get(1))
                        jsonToProxy.put("platform", "android")
                        jsonToProxy.put("token", PrefsUtils.getToken(rec))
                        jsonToProxy.put("timestamp", TimeUtils.getISOTimeString(System.currentTimeMillis()))
                        val toSend = jsonToProxy.toString()
                        Updater.writeOPStoreXApiUpdateToDB(toSend, rec)
                        //Trigger xapi sync of state changes,
                        val bundles = Bundle()
                        bundles.putBoolean("xapi_only", true) //This is a sync trigger to only sync xapi statements
                        SyncUtils.syncWhenUpdatesExist(rec, bundles)
                        responseToServedClient = Response(Status.OK).body("")
                    } else if(parsedPathSegments.size > 0 && parsedPathSegments.get(0) == "opux") {
                        //Proxy the request to the server's opux api.
                        val jsonToProxy = JSONObject()
                        jsonToProxy.put("url", req.uri.path.toString().substringAfter("/cellcast/opux/"))
                        jsonToProxy.put("body", req.bodyString())
                        //If we don't have a network connection then just write the bytes to the db and treat this as delivered.
                        if (Connector.hasInternetConnection(rec)){
                            val request = okhttp3.Request.Builder()
                                .header("Cookie", "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}")
                                .url("https://${PrefsUtils.getServer(rec)}/opux/api/${req.uri.path.toString().substringAfter("/cellcast/opux/")}")
                                .post(StringBody(req.bodyString()).get().toRequestBody("application/json".toMediaType()))
                                .build()
                            val response = client.newCall(request).execute()
                            if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                            responseToServedClient = Response(Status(response.code, "OK"))
                                .body(BufferedInputStream(response.body?.byteStream()), response.body?.contentLength() ?: 0L)
                                .with(opuxLens of response.header("Content-Type"))
                        } else {
                            Updater.writeBufferedOPUXUpdateToDB(jsonToProxy.toString(), rec)
                            responseToServedClient = Response(Status.OK).body("")
                        }
                    }else{
                        responseToServedClient = Response(Status.NOT_FOUND).body("")
                    }
                }catch(ex: Throwable) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    //If we do get an exception then make sure this error gets sent back to the server UI
                    // so it will show up in the test engine feedback
                    if (DBG) {
                        responseToServedClient =
                            Response(Status.INTERNAL_SERVER_ERROR).body("Exception" + ex.message)
                    }else{
                        responseToServedClient =
                            Response(Status.INTERNAL_SERVER_ERROR).body("Exception processing $parsedPathSegments")
                    }
                }
                responseToServedClient
            }
            val cellcastAPIPOSTHandler = routes("/{name:.*}" bind Method.POST to cellcastPOSTHandler)

            val uxProxyHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "uxProxyHandler handling GET request ${req.uri.path}")
                var responseToServedClient: Response
                try {
                    // proxy the GET request to the server:
                    // strip off the portion that is used to route to this method and rebuild the url to send to server.
                    val request = okhttp3.Request.Builder()
                        .header(
                            "Cookie",
                            "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
                        )
                        .url(
                            "https://${PrefsUtils.getServer(rec)}/${
                                req.uri.path.substringAfter("/onpointuxproxy/").replace("//", "/")
                            }${
                                if(req.uri.query.isNotBlank()) "?" else ""
                            }${req.uri.query}"
                        )
                        .build()
                    if (DBG) Logger.log(LOG_TAG, "Built request to the server $request")
                    // send the request
                    val response = client.newCall(request).execute()
                    if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                    // setup the response to send to client.
                    responseToServedClient = Response(Status(response.code, "OK"))
                        .body(
                            BufferedInputStream(response.body?.byteStream()),
                            response.body?.contentLength() ?: 0L
                        )
                        .with(opuxLens of response.header("Content-Type"))
                } catch (ex: Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    responseToServedClient = Response(Status.NOT_FOUND).body("")
                }
                responseToServedClient
            }
            val uxProxyAPIGETHandler = routes("/{name:.*}" bind Method.GET to uxProxyHandler)
            val uxProxyPOSTHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "uxProxyHandler handling POST request ${req.uri.path}")
                var responseToServedClient: Response
                try {
                    // proxy the POST request to the server:
                    // strip off the portion that is used to route to this method and rebuild the url to send to server.
                    // headers that should not be relayed
                    val headersToRemove = listOf(
                        "Host",
                        "Origin",
                        "Referer"
                    )
                    val filteredHeaders = req.headers.filterNot { headersToRemove.contains(it.first) }
                    val headersArray = filteredHeaders.flatMap { listOf(it.first, it.second ?: "") }.toTypedArray()
                    val headers = headersOf(*headersArray)
                    // build request
                    val request = okhttp3.Request.Builder()
                        .post(req.body.payload.array().toRequestBody())
                        .headers(headers)
                        .header(
                            "Cookie",
                            "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
                        )
                        .url(
                            "https://${PrefsUtils.getServer(rec)}/${
                                req.uri.path.substringAfter("/onpointuxproxy/").replace("//", "/")
                            }${
                                if (req.uri.query.isNotBlank()) "?" else ""
                            }${req.uri.query}"
                        )
                    if(req.query("gziponly") != null && req.query("gziponly") == "true") {
                        if (DBG) Logger.log(LOG_TAG, "Removing Accept-Encoding header found in original request")
                        request.removeHeader("Accept-Encoding") //Prevents gzip being set for this call
                    }else{
                        if (DBG) Logger.log(LOG_TAG, "Allowing Accept-Encoding header to transfer from the original request")
                        if (DBG) Logger.log(LOG_TAG, "Accept-Encoding: ${headers.get("Accept-Encoding")}")
                    }
                    if(DBG) Logger.log(LOG_TAG, "All headersArray: ${headersArray.joinToString(", ")}")
                    if (headers.get("content-type") == null) {
                        request.addHeader("Content-Type", "application/json")
                    }
                    // build the proxy request to handle the post data
                    val builtRequest = request.build()
                    if (DBG) Logger.log(LOG_TAG, "Built request to the server $builtRequest")
                    // send the request
                    val response = client.newCall(builtRequest) .execute()
                    if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                    // setup the response to send to client.
                    responseToServedClient = Response(Status(response.code, "OK"))
                        .body(
                            BufferedInputStream(response.body?.byteStream()),
                            response.body?.contentLength() ?: 0L
                        )
                        .with(opuxLens of response.header("Content-Type"))
                } catch (ex: Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    responseToServedClient = Response(Status.NOT_FOUND).body("")
                }
                responseToServedClient
            }
            val uxProxyAPIPOSTHandler = routes("/{name:.*}" bind Method.POST to uxProxyPOSTHandler)

            val app: HttpHandler = routes(
                "/storage" bind Method.GET to getRoute,
                "/cellcast" bind Method.POST to cellcastAPIPOSTHandler,
                "/onpointuxproxy" bind Method.GET to uxProxyAPIGETHandler,
                "/onpointuxproxy" bind Method.POST to uxProxyAPIPOSTHandler,
                "/" bind Method.GET to apiGETHandler,
                "/" bind Method.POST to apiPOSTHandler,
                "/" bind Method.PUT to apiPUTHandler
            )
            val gzipApp = ResponseFilters.GZip().then(app);
            if (::server4k.isInitialized) {
                try {
                    server4k.stop()
                } catch (e: Throwable) {
                    if (DBG) Logger.log(LOG_TAG, e)
                }
            }
            try {
                server4k = gzipApp.asServer(Netty(8081)).start()
            } catch (e: Throwable) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
            try {
                socketServer.stop()
            } catch (e: UninitializedPropertyAccessException) {
                //not initialized yet, nothing to stop
            }
            socketServer = object : WebSocketServer(InetSocketAddress(8082)) {
                override fun onOpen(conn: WebSocket?, handshake: ClientHandshake) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocket onOpen(): ")

                    conn?.send(
                        rec.gsonCreate.toJson(
                            SocketMessage(ConnectionStatus(ConnectionStatus.StatusCode.Ready), 0L)
                        )
                    )
                    val authenticated = Authenticated()
                    authenticated.setAuthenticated(true)
                    authenticated.setCustId(PrefsUtils.getCustId(rec))
                    authenticated.setUserId(PrefsUtils.getUserId(rec))
                    authenticated.setLangId(1)
                    conn?.send(
                        rec.gsonCreate.toJson(
                            SocketMessage(authenticated, 0L)
                        )
                    )
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onOpen", -1
                        )
                    )
                }
                override fun onClose(
                    conn: WebSocket?,
                    code: Int,
                    reason: String,
                    remote: Boolean
                ) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI Websocket onClose(): $code; $reason")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onClose", -1
                        )
                    )
                }
                @Throws(JSONException::class)
                override fun onMessage(
                    conn: WebSocket?,
                    message: String
                ) {
                    if (DBG) Logger.log(LOG_TAG, "UI-to-App WebSocket: onMessage(): $message")
                    val gson = rec.gson
                    val payload = gson.fromJson(message, Payload::class.java)
                    val msg = SocketMessage(payload, 0L)
                    when (msg.message_type) {
                        "AnswerQuestion" -> {
                        }
                        "StartTest" -> {
                            val jsonObj = JSONObject(message)
                            val testID = jsonObj.getInt("test_id")
                            val objectID = jsonObj.getInt("object_id")
                            val objectType = jsonObj.getInt("object_type")
                        }
                        "SubmitTest" -> {
                        }
                        "EndTest" -> {
                        }
                    }
                    // if we have a syncengine intercept the OPUX socket payloads
                    if (rec.syncEngine != null) {
                        if (msg.message_type != "Initialize" && payload !is LastUpdate && rec.syncEngine != null) {
                            //Sync engine is running so allow the sync engine to process messages from the ui
                            rec.syncEngine.sendSocketMessage(message)
                        } else {
                            if (DBG) Logger.log(LOG_TAG, "Intercepted ${msg.message_type} message from UI.")
                        }
                        if (payload is LastUpdate) {
                            uiLastUpdate = payload.lastUpdate
                            val deviceLastUpdate = rec.db.getEncryptedLongUserPreference(
                                PrefsUtils.getUserId(rec), "user_socket_last_update_time", 0L, rec)
                            if (payload.lastUpdate < deviceLastUpdate) {
                                if (rec.useSockets) {
                                    if (DBG) Logger.log(
                                        LOG_TAG,
                                        "Last update from the UI is old (${payload.lastUpdate}); replay from device cache ($deviceLastUpdate)"
                                    )
                                    uiIsBehind = true
                                    val actualData = Converter.AndroidAssignmentToSocketObject(
                                        rec.db.getUserAssignments(PrefsUtils.getUserId(rec)), rec)
                                    actualData.groupBy { it::class.simpleName }
                                        .forEach {
                                            when (it.key?.toLowerCase()) {
                                                "course" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(CourseData(it.value as MutableList<Course>, true),
                                                        deviceLastUpdate)))
                                                }
                                                "testset" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(TestsetData(it.value as MutableList<TestSet>, true),
                                                        deviceLastUpdate)))
                                                }
                                                "nugget" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(NuggetData(it.value as MutableList<Nugget>, true),
                                                        deviceLastUpdate)))
                                                }
                                            }
                                        }
                                    val userSkillProfiles = rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec))
                                    if (userSkillProfiles.size > 0)
                                        sendToAll(
                                            rec.gson.toJson(SocketMessage(SkillProfileData(Converter.skillProfileToOpuxSkillProfile(userSkillProfiles!!, rec), true),
                                            deviceLastUpdate))
                                        )

                                    val hierarchy = Converter.nativeToOpuxHierarchy(rec.db.getHierarchy(PrefsUtils.getUserId(rec)))
                                    if (hierarchy != null && hierarchy.size > 0) {
                                        sendToAll(rec.gson.toJson(SocketMessage(HierarchyData(hierarchy, true), deviceLastUpdate)))
                                    }

                                    var userTests = rec.db.getUserTests(PrefsUtils.getUserId(rec))
                                    if (userTests != null) sendToAll(
                                        rec.gson.toJson(
                                            SocketMessage(object : Payload() {
                                                val data = userTests
                                            },
                                            deviceLastUpdate)
                                        )
                                    )
                                    var userTestResults = rec.db.getUserTestResults(PrefsUtils.getUserId(rec))
                                    if (userTests != null) sendToAll(
                                        rec.gson.toJson(
                                            SocketMessage(object : Payload() {
                                                val data = userTestResults
                                            },
                                            deviceLastUpdate
                                            )
                                        )
                                    )
                                    val lastUpdate = LastUpdate()
                                    lastUpdate.lastUpdate = deviceLastUpdate
                                    sendToAll(rec.gsonCreate.toJson(SocketMessage(lastUpdate, deviceLastUpdate)))
                                    return
                                }
                            }
                            if (DBG) Logger.log(LOG_TAG, "Last update from the UI is equal to or newer than device")
                            uiIsBehind = false
                            //send buffered messages newer than the UI's last update
                            if (rec.syncEngine != null) {
                                val socketBuffer = rec.syncEngine.socketBuffer
                                while (true) {
                                    val polledMessage = socketBuffer.poll() ?: return
                                    if (DBG) Logger.log(LOG_TAG, "Replaying buffered message: $polledMessage")
                                    if (polledMessage.lastUpdate > payload.lastUpdate) sendToAll(polledMessage.toString())
                                }
                            }
                        }
                    }
                }

                override fun onError(
                    conn: WebSocket?,
                    ex: Exception
                ) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocket onError(): ${ex.localizedMessage}")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onError", -1
                        )
                    )
                }

                override fun onStart() {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocketServer started! Listening on ${socketServer.port}")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local server started", -1
                        )
                    )
                }
            }
            socketServer.start()
            browser.settings.allowUniversalAccessFromFileURLs = true
            browser.settings.setSupportMultipleWindows(true)

            class ShortcutWebviewWebChromeClient : WebChromeClient() {
                override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String)
                {
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }
                override fun onCreateWindow(
                    webView: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // handle popup require multiwindow capability
                    if (DBG) Logger.log(
                        LOG_TAG,
                        "Opening a new window from the webview"
                    )
                    val newWebView = WebView(requireContext())
                    newWebView.settings.setJavaScriptEnabled(true)
                    newWebView.settings.setSupportZoom(true)
                    newWebView.settings.setBuiltInZoomControls(true)
                    newWebView.settings.setSupportMultipleWindows(true)
                    webView?.addView(newWebView)
                    val transport = resultMsg?.obj as WebView.WebViewTransport
                    transport.setWebView(newWebView)
                    resultMsg!!.sendToTarget()
                    newWebView.webViewClient = object : WebViewClient() {}
                    return true
                }

                override fun onPermissionRequest(request: PermissionRequest) {
                    // Handle the request to play media, if user is trying to play from localhost or
                    // CellCast URL then permit otherwise deny.
                    if (request.origin.host != "localhost") {
                        val host = request.origin.host
                        if (host == null || !Regex(PrefsUtils.getServer(rec) + "\$").containsMatchIn(host)) {
                            if (DBG) Logger.log(LOG_TAG, "Denied media request to host ${request.origin.host}")
                            request.deny()
                            return
                        }
                    }
                    if (DBG) Logger.log(LOG_TAG, "Granted media request to host ${request.origin.host}")
                    request.grant(request.resources)
                }

                fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                    mUploadMessage = uploadMsg
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = "image/*"
                    val activity = activity
                    activity?.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE
                    )
                }

                override fun onJsPrompt(
                    view: WebView,
                    url: String,
                    message: String,
                    defaultValue: String,
                    result: JsPromptResult
                ): Boolean {
                    return false
                }

                override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                               fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    if (DBG) Logger.log(LOG_TAG, "Trying to open the file chooser")
                    return if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                        uploadMessage = filePathCallback
                        try {
                            val intent = fileChooserParams?.createIntent()
                            if (intent != null) {
                                getActivity()?.startActivityForResult(intent,
                                    FILECHOOSER_RESULTCODE
                                )
                            }
                        } catch (e: ActivityNotFoundException) {   //  Cannot open file chooser
                            uploadMessage = null
                            Toast.makeText(
                                activity,
                                "Cannot open file chooser",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                        true
                    } else {
                        uploadMessage = filePathCallback
                        try {
                            val intent = fileChooserParams?.createIntent()
                            if (intent != null) {
                                getActivity()?.startActivityForResult(
                                    intent, FILECHOOSER_RESULTCODE)
                            }
                        } catch (e: ActivityNotFoundException) {   //  Cannot open file chooser
                            uploadMessage = null
                            Toast.makeText(
                                activity,
                                "Cannot open file chooser",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                        true
                    }
                }
            }
            browser.webChromeClient = ShortcutWebviewWebChromeClient()
            // Don't start a new load while a download is still running
            if (!stillDownloading) {
                LoadShortcutTask().execute(shortcutId)
            }
            browser.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    cookieManager.flush()
                }
            }
            if (arguments != null && arguments?.containsKey("nonwifisync") == true && arguments
                    ?.getBoolean("nonwifisync") == true
            ) {
                showDialogSyncPrompt()
            }
        } else {
            if (DBG) Logger.log(LOG_TAG, "Language was not retrieved.")
            Messenger.displayToast("generic_error_item_not_retrieved", -3, rec)
            val fm = parentFragmentManager
            fm!!.popBackStack()
        }
    }


    companion object {
        val DBG = BuildConfig.DEBUG

        val LOG_TAG = ""

        var shortcut: Shortcut? = null
            private set

        /**
         * Creates a new instance of this fragment
         *
         * @param extras An optional bundle containing values to put into the shortcut arguments
         */
        @JvmStatic
        fun newInstance(extras: Bundle?): ShortcutFragment {
            val f = ShortcutFragment()
            if (extras != null) {
                f.arguments = extras
            } else {
                f.arguments = Bundle()
            }
            return f
        }

        private var shortcutHash: String = ""
        private var shortcutId = 0
        private var templateId = 0
        private var initialLang = ""
        private var stillDownloading = false
    }
}
