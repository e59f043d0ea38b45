package com.garsavo.opmw.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.BuildConfig
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.json.Parser
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger

class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener,
    UserEventListener, FileTransferProgressListener, KeyDownListener {

    inner class JavaScriptInterface {
        internal lateinit var mContext: Context

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        fun getData(scurl: String): String {
            var response = ""
            if (DBG) {
                Logger.log(LOG_TAG, "getData() called for $scurl")
            }

            //respond via callback in UI/webView
            var isLegacyUi = uiVersion > 1
            val methodName: String =
                if (scurl.substring(11)
                        .split("/")
                        .size >= 4
                ) scurl.substring(11).split("/")[3]
                else if (scurl.substring(11)
                        .split("/")
                        .size >= 3
                ) scurl.substring(11).split("/")[2]
                else ""

            // check for active request
            if (activeReqeusts.containsKey(scurl)
                && (activeReqeusts.get(scurl) ?: 0L) > System.currentTimeMillis() - 10000) {
                response =
                    "{\"scurl\": \"" + scurl + "\", \"status\": \"There is a pending request for this data already active or an identical request was made within the last 10 seconds.\"}"

                //use cached if there was one
                if (DBG)
                    Logger.log(LOG_TAG, "Using cached data " + lastReqeustData[scurl]?.subSequence(0, Math.min(25, lastReqeustData[scurl]?.length ?: 0)))
                if (isLegacyUi) {
                    //defer response
                    val apActivity = activity
                    if (DBG)
                        Logger.log(LOG_TAG, "Sending cached data via callback $methodName")
                    apActivity?.runOnUiThread(
                        ShortcutUrlRunnable(
                            this@ShortcutFragment,
                            methodName,
                            scurl,
                            0
                        )
                    )
                }
                //respond
                return lastReqeustData[scurl] ?: response
            }
            // start new request
            activeReqeusts[scurl] = System.currentTimeMillis()
            try {
                val readyVariables: HashMap<String, Boolean> = HashMap<String, Boolean>()
                var jsonFilePathResult = HashMap<String, String>()
                readyVariables["proceed"] = false
                readyVariables["abort"] = false

                //adjust UI script behavior to target version
                if (scurl.substring(11)
                        .split("/")
                        .size >= 3 && scurl.substring(11)
                        .split("/")[1] == "environment"
                ) {
                    uiVersion = scurl.substring(11)
                        .split("/")[2].toInt()
                }
                if (DBG)
                    Logger.log(LOG_TAG, "UIVersion = $uiVersion")

                //send command and wait for response
                val commandResult = IntentUtils.handleCellCastProtocolLinks(
                    Uri.parse(scurl), rec, activity,
                    GetDataResponse(
                        this@ShortcutFragment, readyVariables, jsonFilePathResult, scurl, isLegacyUi,
                        methodName
                    )
                )
                if (scurl.startsWith("cellcast://data")
                    || (scurl.startsWith("cellcast://gettoken"))
                    || scurl.startsWith("cellcast://getuk")
                ) {
                    if (commandResult.size > 0) {
                        if (commandResult.get(0).contains("onDataReady")) response =
                            "{\"status\": \"processing\", \"details\": \"will make callback to " + methodName + "() when ready\"}"
                    }
                    if (commandResult.size <= 0) {
                        return response
                    }
                    if (commandResult.size > 0 && commandResult.get(0)
                            .contains("onDataReady") && isLegacyUi
                    ) {
                        return response
                    }
                    // wait for the data to become available
                    if (DBG)
                        Logger.log(LOG_TAG, "Waiting for JSON to become available...")
                    if (DBG) {
                        for (cmd in commandResult) {
                            Logger.log(LOG_TAG, cmd)
                        }
                    }
                    var i = 0
                    while (!(readyVariables["proceed"]!!) && i < 320) {
                        if (readyVariables["abort"]!!) {
                            //bail!
                            return response
                        }
                        val exp = i % 12
                        val `val` = Math.pow(1.3, exp.toDouble()).toInt() * 10
                        try {
                            Thread.sleep(`val`.toLong())
                        } catch (e: InterruptedException) {
                            if (DBG) Logger.log(
                                LOG_TAG,
                                e
                            )
                        }
                        i++
                    }

                    // read JSON from file or return the data directly
                    if (readyVariables["abort"]!!) {
                        //bail!
                        return response
                    }

                    var jsonPath = jsonFilePathResult["jsonFilePath"]
                    if (!jsonPath.isNullOrEmpty()) return Parser.readStringFromFile(
                        jsonPath,
                        rec,
                        false
                    ).let {
                        if (it.isNullOrEmpty()) "{}" else it
                    }

                    return if (jsonFilePathResult.containsKey("data")) jsonFilePathResult["data"]!!
                    else ""
                } else if (scurl.startsWith("cellcast://get/xapibaseurl")) {
                    // fixed base URL for xAPI requests
                    return "http://localhost:8081/"
                }
            } catch (e: Exception) {
                if (DBG)
                    Logger.log(LOG_TAG, e)
                return response
            }
            return ""
        }

        @JavascriptInterface
        fun isReady(): Boolean {
            // always reports ready
            return true
        }

        @JavascriptInterface
        fun pageWillNotifyWhenReady() {
            // nothing to do
        }

        @JavascriptInterface
        fun pageReady() {
            // nothing to do
        }

        @JavascriptInterface
        fun requestPermissions(): String {
            var permCount = 0
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.MODIFY_AUDIO_SETTINGS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.MODIFY_AUDIO_SETTINGS"), 250
                )
            } else permCount++
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.RECORD_AUDIO"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.RECORD_AUDIO"), 200
                )
            } else permCount++
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.CAMERA"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.CAMERA"), 300
                )
            } else permCount++
            return "$permCount of 3 permissions granted"
        }

        @JavascriptInterface
        fun scurl(scurl: String): String {
            if (scurl.startsWith("cellcast://data/getpaths")) {
                val activity: Activity? = activity
                val assignmentPath = filePathPrefix
                val js = StringBuilder()
                js.append("javascript:(")
                js.append(scurl.replace("cellcast://data/getpaths/", ""))
                js.append("(\"").append(assignmentPath)
                    .append(Path.THUMBNAIL_DIRECTORY)
                    .append("/\",\"")
                    .append("android")
                    .append("\")")
                js.append(")")
                val jsStr = js.toString()
                if (DBG)
                    Logger.log(LOG_TAG, jsStr)

                //execute webview method on the UI thread
                if (activity != null)
                    activity.runOnUiThread(
                        ShortcutStringRunnable(
                            this@ShortcutFragment,
                            jsStr,
                            1
                        )
                    )
                return ""
            }
            //route everything through the getData method
            return getData(scurl)
        }
    }

    companion object {
        internal val LOG_TAG = ShortcutFragment::class.java.simpleName
        internal val DBG = BuildConfig.DEBUG
    }



    lateinit var rec: ApplicationState
    var uiVersion = 1
    var filePathPrefix = ""
    private val activeReqeusts = HashMap<String, Long>()
    val lastReqeustData = HashMap<String, String>()



}
