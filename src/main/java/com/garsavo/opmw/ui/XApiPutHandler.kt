/*
 * Handles xAPI PUT requests by parsing a JSON body, ticking a registration checkbox in both the
 * live WebView and the stored assignment HTML when the statement's verb is allowed, and then
 * storing the raw request as an XAPI record. After saving, SyncUtils forwards statements whenever
 * userXAPIUpdateExist reports true for the user, and the handler answers 204 No Content with an
 * empty body.
 */
package com.garsavo.opmw.ui

import android.os.Bundle
import com.garsavo.opmw.constants.XAPI
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.DBG
import com.garsavo.opmw.ui.PlayCourseFragment.Companion.LOG_TAG
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SyncUtils
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.json.JSONObject

internal class XApiPutHandler(private val fragment: PlayCourseFragment, private val allowedVerbs : List<String>) : (Request) -> Response {
    companion object {
        fun markCheckboxChecked(fragment: PlayCourseFragment, checkID : String) {
            // JSONObject.quote turns the id into a quoted, escaped JavaScript string literal, so
            // quotes inside it cannot end the getElementById argument early.
            fragment.browser.evaluateJavascript("document.getElementById(${JSONObject.quote(checkID)}).checked = true;", null)
        }
    }

        override fun invoke(req: Request): Response {
            // Only a media type of application/json, ignoring parameters and case, is parsed;
            // 'application/json; charset=utf-8' qualifies, while a missing or different header
            // yields an empty object and skips the checkbox step.
            val values = if (req.header("Content-Type")?.substringBefore(';')?.trim().equals("application/json", ignoreCase = true))
                JSONObject(req.bodyString())
            else
                JSONObject()

            if (values.has("context") && values.getJSONObject("context").has("registration")) {
                // A missing key or null HTML throws inside this try and is only logged, so the
                // statement is still saved below.
                try {
                    val checkboxID = values.getJSONObject("context").getString("registration")
                    val verb = values.getJSONObject("verb").getString("id")
                    if (fragment.assignment != null && allowedVerbs.contains(verb)) {
                        val mainObject = fragment.assignment!!
                        var html = mainObject.cmi5Html
                        // evaluateJavascript is a WebView call and must run on the UI thread,
                        // hence runOnUiThread.
                        fragment.requireActivity().runOnUiThread { markCheckboxChecked(fragment, checkboxID) }
                        // The pattern matches only the exact unchecked markup with the escaped id,
                        // so an input that is already checked or written differently stays as it
                        // is.
                        html = html!!.replace(
                            Regex("<input type=\"checkbox\" id=\"${Regex.escape(checkboxID)}\" disabled>"),
                            "<input type=\"checkbox\" id=\"$checkboxID\" checked disabled>"
                        )
                        if(DBG)Logger.log(LOG_TAG, "Replaced html with $html")
                        fragment.rec.db.updateUserAssignmentMenu(
                            PrefsUtils.getUserId(fragment.rec),
                            fragment.assignment!!.id,
                            fragment.assignment!!.assignmentType,
                            html
                        )
                    }
                } catch (t: Throwable) {
                    if(DBG)Logger.log(LOG_TAG, t)
                }
            }

            // Each record gets id -1, the body's timestamp and statement id when present or else
            // empty strings, and version 0 when the version header is absent.
            fragment.rec.db.saveXApi(
                XAPI(
                    -1,
                    PrefsUtils.getUserId(fragment.rec),
                    if (values.has("timestamp")) values.getString("timestamp") else "",
                    req.uri.path,
                    req.bodyString(),
                    req.uri.query,
                    req.header("Content-Type"),
                    "PUT",
                    req.header("X-Experience-API-Version") ?: "0",
                    if (values.has("id")) values.getString("id") else ""
                )
            )
            val extras = Bundle()
            extras.putBoolean("xapi_only", true)

            if(fragment.rec.db.userXAPIUpdateExist(PrefsUtils.getUserId(fragment.rec)))
                SyncUtils.forwardLRSStatements(fragment.rec)
            return Response(Status.NO_CONTENT).body("")
        }
    }
