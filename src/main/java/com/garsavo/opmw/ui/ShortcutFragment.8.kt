package com.garsavo.opmw.ui

import android.os.AsyncTask
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import java.io.File

class ShortcutFragment : OnPointFragment(), ApplicationEventListener,
    AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener {

    inner class LoadShortcutTask : AsyncTask<Int, Int, File?>() {
        override fun doInBackground(vararg ids: Int?): File? {
            if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask: doInBackground() called")
            try {
                // A shortcut download still in progress yields null, and onPostExecute then loads
                // nothing; a later run has to load it.
                if (rec.filePool != null)
                    if (rec.filePool!!.currentDownload != null)
                        if (rec.filePool!!.currentDownload.downloadFile != null)
                            if (rec.filePool!!.currentDownload.downloadFile.type == "shortcut") {
                                if (DBG) Logger.log(LOG_TAG, "the shortcut is still being downloaded, so we wait")
                                return null
                            }
                // Only one run decrypts at a time; an overlapping run returns null.
                if (decryptionRunning) {
                    //do nothing, decryption is still running
                    return null
                } else {
                    decryptionRunning = true
                }

                if (ids.isNotEmpty()) {
                    val sc = rec.db.getUserShortuts(PrefsUtils.getUserId(rec))
                    // A null id is looked up as 0.
                    shortcut = sc.getShortcutById(ids[0] ?: 0)

                    val sourcePath: String = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, false)
                    val targetPath: String = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, true)

                    if (DBG) Logger.log(LOG_TAG, "Calling FileUtils.secureFileLaunch()")

                    FileUtils.secureFileLaunch(targetPath, sourcePath, rec)

                    if (DBG) Logger.log(LOG_TAG, "FileUtils.secureFileLaunch() returned.")

                    // The flag stays set through this pause, so a task started meanwhile still
                    // backs off.
                    Thread.sleep(250)
                    decryptionRunning = false

                    // Same path as sourcePath, so the browser is pointed at the launch source
                    // directory, not at targetPath.
                    val path = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, false)
                    val returnedFile = File(path)
                    return returnedFile
                }
            } catch (t: Exception) {
                // Cleared on failure too, or every later task would return null.
                decryptionRunning = false
                if (DBG) {
                    Logger.log(LOG_TAG, t)
                }
                return null
            }
            return null
        }

        /*
        * Runs on the UI thread after [.doInBackground]. The
        * specified result is the value returned by [.doInBackground].
        */
        override fun onPostExecute(file: File?) {
            try {
                // The fragment may have been detached while decryption ran, and requireActivity()
                // throws when it is not added.
                if (!isAdded) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the fragment is not added to an activity")
                    return
                }
                if (requireActivity().isDestroyed) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the activity that we were in was destroyed")
                    return
                }
                // This task clears its own flag before returning, so a true value here means
                // another run has started decrypting; loading now could show half-written files.
                if (decryptionRunning) {
                    //do nothing, decryption is still running
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the decryption was still running.")
                    return
                }
                if (file == null) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): file is null. Returning.")
                    return
                } else {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): file not null: " + file.absolutePath)
                }

                //Here we load the file path found above into the browser
                val languageCode = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen")
                if (DBG) Logger.log(LOG_TAG, "Preferred language: $languageCode")
                // Records which language this load used.
                languageWhenLoaded = languageCode
                if (DBG) Logger.log(LOG_TAG, file.absolutePath + "/index_" + languageCode + ".html " + if (File(file.absolutePath + "/index_" + languageCode + ".html").exists()) "exists" else "is not found")

                requireActivity().runOnUiThread {
                    browser.clearCache(true)
                    // A language-specific index page is used when one exists for a non-English language
                    if (rec.db != null && languageCode != "defen" && languageCode != "en" && File(file.absolutePath + "/index_" + languageCode + ".html").exists()) {
                        if (DBG) Logger.log(LOG_TAG, "Loading language-specific custom UI: " + file.absolutePath + "/index_" + languageCode + ".html" + restorePath)
                        browser.loadUrl(filePathPrefix + file.absolutePath + "/index_" + languageCode + ".html" + restorePath)
                    } else {
                        if (DBG) Logger.log(LOG_TAG, "Loading custom UI: " + file.absolutePath + "/index.html" + restorePath)
                        browser.loadUrl(filePathPrefix + file.absolutePath + "/index.html" + restorePath)
                    }
                    shortcutHash = shortcut!!.fileHash

                    // The action bar is hidden only while the custom UI is shown
                    val url = browser.url
                    // The action bar is hidden only when the current URL starts with
                    // filePathPrefix or "cellcast"; otherwise it stays visible.
                    if (url == null || !url.startsWith(filePathPrefix)) {
                        val currentUrl = browser.url
                        if (currentUrl == null || !currentUrl.startsWith("cellcast")) {
                            return@runOnUiThread
                        }
                    }
                    (activity as OnPointFragmentActivity).supportActionBar?.hide()
                }
            } catch (t: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, t)
                }
            }
        }
    }
}
