/*
 * Runs as an Android service that schedules repeating data syncs through AlarmManager, runs
 * one-off syncs on background threads, and keeps one websocket connection to the server.
 * startSyncing reads the sync period and mode from the database, re-arms the alarm and hands the
 * work to sync(), which refuses overlapping runs before delegating to SyncUtils.doSync. The
 * websocket side is driven through EventBus: onCreate posts a connect event, onInitializeEvent
 * opens or closes the socket, and the listener built in connectToSocket routes text messages by
 * type, stores binary files described by an earlier FileInfo message, and schedules reconnects
 * with growing random delays. A ping timer checks that the socket is still alive, and
 * setNotificationMessage builds the status bar summary of unread items.
 */
package com.garsavo.opmw.sync_engine

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.text.Html

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.Settings
import com.garsavo.opmw.connection.BinaryFileTransferCompleteEvent
import com.garsavo.opmw.connection.BinaryFileTransferProgressEvent
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.connection.WebSocketEvent
import com.garsavo.opmw.connection.WebSocketInitializeEvent
import com.garsavo.opmw.connection.WebSocketPongEvent
import com.garsavo.opmw.constants.FileTransferState
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.Nugget
import com.garsavo.opmw.containers.ScormCourse
import com.garsavo.opmw.ui.StartActivity
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.garsavo.opmw.util.StringUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.Zip

import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.min
import kotlin.math.pow

import opux.data.SkillProfile
import opux.sockets.messages.Authenticated
import opux.sockets.messages.FileInfo
import opux.sockets.messages.Initialize
import opux.sockets.messages.LastUpdate
import opux.sockets.messages.LastUpdates
import opux.sockets.messages.Payload
import opux.sockets.messages.SkillProfileData
import opux.sockets.messages.SocketMessage

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

/**
 * This service is in charge of syncing data with the customer server and of keeping the websocket
 * connection to it.
 */
class SyncManager : Service() {
    val LOG_TAG = "SyncManager"
    /**
     * Every debug log call is gated by this flag; the setter is private and nothing in this class
     * assigns it, so it keeps its initial false.
     */
    var DBG = false
        private set

    /**
     * Assigned in onCreate from the Application object; every method reads the database,
     * preferences and helpers through it, so no method may run before onCreate or the lateinit
     * access throws.
     */
    lateinit var rec: ApplicationState
    /**
     * True only while sync() is inside SyncUtils.doSync; restartSyncing and onStart skip their
     * work while it is set, and stopSyncing clears it.
     */
    var isSyncing = false

    //vars for debugging the file transfer via socket
    var frames = 0

    //vars for debugging the pong reply
    var pong = 0
    /**
     * Set when a ping is sent; pongTime is set when a pong arrives, so pongTime < pingTime means
     * no pong has come back since the latest ping.
     */
    var pingTime: Long = 0
    var pongTime: Long = 0

    /**
     * Created at the end of onCreate; every use goes through a safe call, so notification updates
     * made before then do nothing.
     */
    var notificationManager: NotificationManagerCompat? = null

    /**
     * onBind returns this same binder for every bind, so all bound clients reach this one service
     * instance.
     */
    val binder = SyncEngineBinder()



    /**
     * This method allows for multiple threads to call startSyncing and stopSyncing without causing a
     * concurrent modification of an object's internal state
     *
     * @param showNotification whether to update the status bar notification
     */
    @JvmOverloads
    @Synchronized
    fun startSyncing(showNotification: Boolean, flags: Bundle? = Bundle()) {
        try {
            if (DBG) Logger.log(LOG_TAG, "startSyncing of the SyncManager is called: " + (if (isSyncing) "syncing" else "not syncing") + "; flags size=${flags?.size() ?: "null"}")

            // With no open database, the stored server, user and customer ids are used to switch
            // the application context, so the rec.db calls below have a database to read.
            if (rec.db == null) {
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec))
            }

            // The period is in minutes, as the next line shows; when the user has no stored value,
            // entry 7 of Settings.SYNC_PERIODS is used.
            val syncPeriod: Int = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", Settings.SYNC_PERIODS[7])
            // Minutes to milliseconds: a period of 30 gives 30 * 60 * 1000 = 1,800,000 ms.
            val repeatingInterval: Long = (syncPeriod * 60 * 1000).toLong()

            val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The old alarm is cancelled before either branch, so manual mode leaves no repeating
            // alarm behind and auto mode re-arms it with a fresh start time.
            mgr.cancel(rec.syncManagerPendingIntent)

            // The customer sync mode defaults to "manual" when unset.
            val sync = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mobile_sync", "manual")
            // Automatic syncing only when no group is currently selected
            if ("auto" == sync && rec.db != null && rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) == 0) {
                // RTC alarms do not wake the device; the first firing is one interval from now,
                // then roughly every interval.
                mgr.setInexactRepeating(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + repeatingInterval,
                    repeatingInterval,
                    rec.syncManagerPendingIntent
                )

                if (showNotification) {
                    if(DBG) Logger.log(LOG_TAG, "start syncing; show message")
                    setNotificationMessage(rec, true)
                }

                // Each call starts its own HandlerThread, and the posted block quits it in
                // finally, so the thread lives only for this one delayed sync.
                val ht = HandlerThread("SyncThread")
                ht.start()
                val handler = Handler(ht.looper)
                handler.postDelayed({
                    try {
                        // only sync once a server and a token are known
                        if (PrefsUtils.getServer(rec) != "" && PrefsUtils.getToken(rec) != "") {
                            if(DBG) Logger.log(LOG_TAG, "Calling sync() from SyncManager delayed handler; flags size=${flags?.size() ?: "null"}")
                            // This runs on the HandlerThread 500 ms later, after startSyncing has
                            // returned and released the monitor that sync() also takes.
                            sync(flags)
                        }
                    } catch (e: Exception) {
                        if(DBG) Logger.log(LOG_TAG, e)
                    } finally {
                        ht.quit()
                    }
                }, 500)
            } else if (SyncUtils.isManualSync()) { // manual sync: run a single sync on its own thread
                // The one-time sync runs on a plain thread; an exception from sync() is not caught
                // in this block.
                Thread {
                    Thread.currentThread().name = "OneTimeSync"
                    sync(flags)
                }.start()
            }
        } catch (e: Exception) {
            // Failures anywhere above, including a null database, are swallowed and logged only
            // when DBG is set.
            if(DBG) Logger.log(LOG_TAG, e)
        }
    }


    /**
     * This method allows for multiple threads to call startSyncing and stopSyncing without causing a
     * concurrent modification of an object's internal state
     *
     * @param showNotification whether to update the status bar notification
     */
    @Synchronized
    fun stopSyncing(showNotification: Boolean) {
        if(DBG) Logger.log(LOG_TAG, "stopSyncing() called; showNotification=$showNotification")
        try {
            // Because sync() holds the same monitor for its whole run, this call waits until a
            // running sync has finished before cancelling the alarm.
            val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mgr.cancel(rec.syncManagerPendingIntent)
            isSyncing = false

            if (showNotification) {
                if(DBG) Logger.log(LOG_TAG, "stop syncing; show message")
                // With running = false, setNotificationMessage cancels the status bar
                // notification.
                setNotificationMessage(rec, false)
            }
        } catch (e: Exception) {
            if(DBG) Logger.log(LOG_TAG, e)
        }
    }

    /***
     * Stops the scheduled syncing and starts it again, unless a sync is currently running
     */
    @JvmOverloads
    @Synchronized
    fun restartSyncing(flags: Bundle? = Bundle()) {
        if(DBG) Logger.log(LOG_TAG, "restartSyncing() called; flags size=${flags?.size() ?: "null"}")
        // Returns without touching the alarm while isSyncing is set.
        if (isSyncing) return
        // Stop and start both run under the monitor already held here, and neither updates the
        // notification.
        stopSyncing(false)
        startSyncing(false, flags)
    }

    /**
     * This method allows for multiple threads to call sync without causing internal state changes to be missed
     */
    @JvmOverloads
    @Synchronized
    fun sync(flags: Bundle? = Bundle()) {
        if(DBG) Logger.log(LOG_TAG, "sync() called; flags size=${flags?.size() ?: "null"}")
        // A sync runs only if this instance is not syncing and Connector reports an internet
        // connection; when SyncUtils itself reports a sync in progress, the call returns with no
        // log.
        if (!isSyncing && Connector.hasInternetConnection(rec.context)) {
            if (!SyncUtils.isSyncing()) {
                // The flag is set before doSync and cleared in finally, so it goes back to false
                // even when doSync throws; the exception still reaches the caller.
                isSyncing = true
                try {
                    SyncUtils.doSync(rec, flags)
                } finally {
                    isSyncing = false
                }
            }
        } else {
            // The log repeats the connectivity check, so it reports the state at logging time.
            if(DBG) Logger.log(LOG_TAG, "Already syncing ($isSyncing) or no internet connection (hasInternet=${Connector.hasInternetConnection(rec.context)})")
        }
    }

    override fun onBind(arg0: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // rec must be assigned first, because the event handling and socket code started below all
        // read it.
        rec = getApplication() as ApplicationState

        //register eventbus
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        decideWhenToConnectToSocket()
        // Until this line runs, notification updates are silently skipped.
        notificationManager = NotificationManagerCompat.from(getApplicationContext())
    }

    override fun onDestroy() {
        super.onDestroy()
        //close the websocket
        socket?.disconnect()
        rec.useSockets = false

        EventBus.getDefault().unregister(this)
        // stopSyncing(true) cancels the alarm and, through setNotificationMessage(running =
        // false), removes the notification.
        stopSyncing(true)
    }

    /**
     * Runs for each start request; syncing begins with a notification unless a sync is in
     * progress.
     */
    override fun onStart(intent: Intent?, startid: Int) {
        super.onStart(intent, startid)
        if(DBG) Logger.log(LOG_TAG, "onStart of the SyncManager is called: " + if (isSyncing) "syncing" else "not syncing")
        if (!isSyncing) startSyncing(true)
    }

    /**
     * *************************
     * binder
     * ******************************
     */
    inner class SyncEngineBinder : Binder() {
        /**
         * Returns the outer service instance to bound clients.
         */
        val service: SyncManager
            get() = this@SyncManager
    }

    /**
     * *************************
     * websocket
     * ******************************
     */
    var socket: WebSocket? = null
    /**
     * Each text message that parses without a JSONException is appended in arrival order; the
     * concurrent queue allows the socket thread to add while other threads read.
     */
    var socketBuffer = ConcurrentLinkedQueue<SocketMessage>()
    /**
     * FIFO pairing of metadata with binary payloads: each binary frame updates the head's
     * progress, and each complete binary message polls one entry, so FileInfo messages must arrive
     * before their binary data and in the same order.
     */
    var socketFileInfo = ConcurrentLinkedQueue<FileInfo>()
    /**
     * One-shot timer for the pong timeout, replaced on every ping.
     */
    var socketIntervalHandler: Timer? = null
    /**
     * Repeating timer that sends the pings.
     */
    var socketPingHandler: Timer? = null
    /**
     * Set by onError and reset just before each connection task is started.
     */
    var socketError = false
    /**
     * Starts at 1, grows on each connectToSocket that needs a new socket, and returns to 1 on a
     * successful connect or a disconnect event; it is the exponent for the retry delay, and
     * retries stop once it reaches MAX_SOCKET_ATTEMPTS.
     */
    var socketAttempts = 1
    /**
     * Pings are sent every 20 s, and each pong must arrive within 3 s.
     */
    val PING_INTERVAL: Long = 20000
    val PING_TIMEOUT: Long = 3000   //pong has to come back within this time
    /**
     * Time of the last connectToSocket call; 0, set by onError and the disconnect event, lets the
     * next call through at once.
     */
    private var lastConnectAttempt: Long = 0
    private val MAX_SOCKET_ATTEMPTS = 10

    fun decideWhenToConnectToSocket() {
        try {
            // The communication method defaults to "sync" when the customer has none stored.
            val comm: String = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_communication_method", "sync")
            // The connect event is posted when the method is "hybrid" or "sockets", or when the
            // server begins with "10.1." or contains "opvm2"; onInitializeEvent repeats this test.
            if (comm == "hybrid" || comm == "sockets" || PrefsUtils.getServer(rec).startsWith("10.1.") || PrefsUtils.getServer(rec).contains("opvm2")) {
                if (DBG) Logger.log(Converter.LOG_TAG, "WebSocketInitializeEvent message posted")
                EventBus.getDefault().post(WebSocketInitializeEvent("connect"))
            } else if (DBG) {
                Logger.log(Converter.LOG_TAG, "WebSocketInitializeEvent message NOT posted since server=" + PrefsUtils.getServer(rec))
            }
        } catch (e: Exception) {
            // Any failure, such as a missing database, is swallowed, so no socket is opened.
            if(DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, so the connect posted
     * from onCreate is handled on the main thread.
     */
    @Subscribe
    fun onInitializeEvent(event: WebSocketInitializeEvent) {
        if(DBG) Logger.log(LOG_TAG, "WebSocketInitializeEvent handled")
        if (event.action == "connect") {
            val comm: String = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_communication_method", "sync")
            // The test is repeated here because a "connect" event may come from other posters that
            // have not checked it.
            if (PrefsUtils.getServer(rec).startsWith("10.1.") || PrefsUtils.getServer(rec).contains("opvm2") || comm == "hybrid" || comm == "sockets") {
                if(DBG) Logger.log(Converter.LOG_TAG, "WebSocketInitializeEvent connect message handled")
                connectToSocket()
            } else if (DBG) {
                Logger.log(Converter.LOG_TAG, "WebSocketInitializeEvent connect message NOT handled since server=" + PrefsUtils.getServer(rec))
            }
        } else if (event.action == "disconnect") {
            if(DBG) Logger.log(LOG_TAG, "Shutting down the websocket connection")
            // Disconnect resets the frame count, the attempt count and the throttle, so a later
            // connect starts fresh.
            this.frames = 0
            socketAttempts = 1
            lastConnectAttempt = 0
            socketIntervalHandler?.cancel()
            socketPingHandler?.cancel()
            // A close started by the client arrives in onDisconnected with closedByServer false,
            // so no reconnect is scheduled afterwards.
            socket?.sendClose()
            rec.useSockets = false
        }
    }

    /**
     * Connect to the main socket
     */
    fun connectToSocket() {
        // Calls within 2000 ms of the previous one are refused but still move the timestamp: calls
        // at t = 0, 1500 and 3000 ms run, refuse, refuse, because each gap from the latest stamp
        // is 1500 ms.
        if ((System.currentTimeMillis() - lastConnectAttempt) < 2000) {
            if(DBG) Logger.log(LOG_TAG, "connectToSocket() called but not enough time passed since the last time it was called. Aborting.")
            lastConnectAttempt = System.currentTimeMillis()
            return
        } else lastConnectAttempt = System.currentTimeMillis()

        // useSockets is set even when the existing socket is reused.
        rec.useSockets = true
        if(DBG) Logger.log(LOG_TAG, "connectToSocket() called")

        // no new socket necessary if previously established
        if (socket?.isOpen == true && PrefsUtils.getServer(rec) == socket?.getURI()?.host) {
            if(DBG) Logger.log(LOG_TAG, "connectToSocket not reestablished since it is already open and connected to the correct endpoint: " + socket?.getURI()?.host)
            return
        } else {
            // The counter grows before the attempt: after onConnected resets it to 1 and the
            // server drops the link, the delay uses k = 1 and the retry raises it to 2.
            socketAttempts++
        }

        // Create a websocket connection in a background thread
        val connectionTask: AsyncTask<Array<Any>, Void, Any> = @SuppressLint("StaticFieldLeak")
        // execute() runs doInBackground on AsyncTask's background executor, so the blocking
        // connect does not run on the caller's thread.
        object : AsyncTask<Array<Any>, Void, Any>() {
            override fun doInBackground(vararg params: Array<Any>): Any {
                if(DBG) Logger.log(LOG_TAG, "Server-to-App Running websocket AsyncTask")
                try {
                    val factory = WebSocketFactory()
                    val server = PrefsUtils.getServer(rec)

                    //shutdown any old connection
                    if (socket != null) {
                        // The old socket's timers are cancelled and a close frame is sent; since
                        // the client closes it, its onDisconnected does not schedule a reconnect.
                        socketIntervalHandler?.cancel() //stop the ping scheduler
                        socketPingHandler?.cancel()
                        if (socket != null) socket!!.sendClose()
                    }

                    //open a new connection
                    val newSocket = factory.createSocket("wss://$server/opux/ws", 10000)

                    //provide the user-agent in the header
                    //set the connect to use the application-wide user agent
                    val connector = rec.connector
                    // The user agent is refreshed on the connector first, so the header below
                    // carries the application-wide value.
                    if (connector != null) {
                        connector.setUserAgent(rec)
                    }
                    //apply the header
                    newSocket.addHeader("User-Agent", rec.connector?.getUserAgent())

                    //bus pong
                    EventBus.getDefault().post(WebSocketPongEvent("connecting to $server", pong, newSocket!!))

                    //start listening
                    newSocket.addListener(object : WebSocketAdapter() {

                        /**
                         * A frame of a binary file arrived; report the transfer progress
                         */
                        @Throws(Exception::class)
                        override fun onBinaryFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
                            super.onBinaryFrame(websocket, frame)
                            // peek leaves the entry queued, so each frame's payload length adds to
                            // the progress of the same FileInfo that onBinaryMessage later polls.
                            val info = socketFileInfo.peek()
                            info.progress = info.progress + (frame?.payloadLength ?: 0)
                            EventBus.getDefault().post(BinaryFileTransferProgressEvent(info.progress, info.fileSize, info.fileName, info.objectType, info.objectId))
                        }

                        /**
                         * A binary file was sent by the server.
                         * Process it according to the file info
                         */
                        @Throws(Exception::class)
                        override fun onBinaryMessage(websocket: WebSocket?, binary: ByteArray?) {
                            super.onBinaryMessage(websocket, binary)
                            if (DBG) Logger.log(LOG_TAG, "Server-to-App WebSocket Received binary file of size " + binary?.size, 3)

                            // get the non-binary file info
                            var fileInfo = socketFileInfo.poll()
                            if (fileInfo == null) {
                                // With no queued info, a FileInfo is built from fixed values and
                                // the payload size, so the data still runs through the dispatch
                                // below.
                                fileInfo = FileInfo("unknown.bin", "binary", -1, binary?.size ?: 0, "")
                            }

                            if (DBG) Logger.log(LOG_TAG, "Server-to-App WebSocket Binary file is ${fileInfo.objectType} ${fileInfo.fileName}", 2)

                            // process the binary file based on extension, object type, etc
                            val isEncrypting = if (rec != null && rec.db != null) rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", false) else false
                            // These locals are captured and reassigned by the Runnable; type
                            // chooses the post-processing after the hash check.
                            var file = ""
                            var encryptedFile = ""
                            var mode = ""
                            var type = ""       //the type of unzip operation
                            val bin = binary
                            // The sanitized name is used only for files written to the cache
                            // directory.
                            val sanitizedFileName = StringUtils.sanitizeFileName(fileInfo.fileName)

                            // do the work in a threadpool so as to not tie up the websocket
                            rec.executorPool.submit(
                                Runnable {
                                    // The object type, and for nuggets the nugget type, decide the
                                    // path the payload is written to.
                                    when (fileInfo.objectType) {
                                        "course" -> {
                                            // Course zips go to the path derived from the user's
                                            // assignment with this id.
                                            val a = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), fileInfo.objectId, fileInfo.objectType)
                                            file = FileUtils.getCourseZipPath(rec, a)
                                            mode = "zipfile"
                                            type = "course"
                                        }
                                        "nugget" -> {
                                            // Nugget payloads get a path from their nugget type;
                                            // every nugget branch ends with type "nugget", which
                                            // has no post-processing.
                                            val nugget: Nugget = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), fileInfo.objectId, fileInfo.objectType) as Nugget
                                            when (nugget.getType()) {
                                                "file_locker" -> {
                                                    val canEncrypt = rec.OPCache.isCurrentUserEncryptingData()
                                                    file = FileUtils.getLockerPath(nugget, false, rec)
                                                    mode = "file_locker"
                                                }
                                                "html5" -> {
                                                    file = FileUtils.getHTML5Path(rec, nugget)
                                                    mode = "zipfile"
                                                }
                                                "epub" -> {
                                                    file = FileUtils.getEPubZipPath(rec, nugget)
                                                    mode = "zipfile"
                                                }
                                                else -> {
                                                    val canEncrypt = rec.OPCache.isCurrentUserEncryptingData()
                                                    file = FileUtils.getAssignmentContentPath(nugget, false, rec)
                                                    mode = "nuggetfile"
                                                }
                                            }
                                            type = "nugget"
                                        }
                                        "shortcut" -> {
                                            // Shortcuts are written as a zip beside the shortcut
                                            // folder, and are unzipped into that folder after the
                                            // hash check.
                                            file = FileUtils.getShortcutPath(rec, fileInfo.objectId, false) + ".zip"
                                            encryptedFile = FileUtils.getShortcutPath(rec, fileInfo.objectId, true) + ".zip"
                                            mode = "shortcut"
                                            type = "shortcut"
                                        }
                                        "scorm" -> {
                                            val sc = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), fileInfo.objectId, fileInfo.objectType)
                                            file = FileUtils.getScormCourseZipPath(rec, sc as ScormCourse)
                                            mode = "zipfile"
                                            type = "scorm"
                                        }
                                        else -> {
                                            // Any other object type is stored in the cache
                                            // directory under its sanitized name.
                                            file = Path.CACHE_DIRECTORY + sanitizedFileName
                                            mode = "asset"
                                            type = "asset"
                                        }
                                    }

                                    /**
                                     * write the binary file to disk, in its folder (made if missing)
                                     */
                                    FileUtils.ensureDirectory(File(file).parent)
                                    try {
                                        // On a write failure, FAILED is posted with the full size
                                        // as progress and the Runnable ends without a complete
                                        // event.
                                        val fos = FileOutputStream(File(file))
                                        fos.use { it.write(bin) }
                                    } catch (e: Exception) {
                                        if (DBG) Logger.log(LOG_TAG, e)
                                        EventBus.getDefault().post(BinaryFileTransferProgressEvent(fileInfo.fileSize, fileInfo.fileSize, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.FAILED))
                                        return@Runnable
                                    }

                                    // Inform the client we just received a binary file
                                    EventBus.getDefault().post(BinaryFileTransferProgressEvent(fileInfo.fileSize, fileInfo.fileSize, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.HASHING))


                                    // The hash is computed from the file on disk, so it covers
                                    // what was actually written.
                                    val computedFileHash = FileUtils.computeFileHash(file)
                                    // simple checks of the file compared to the hash of what was sent
                                    if (computedFileHash != fileInfo.hash) {
                                        if (DBG) Logger.log(LOG_TAG, "The binary file is corrupt upon receipt. The expected has ${fileInfo.hash} does not match the calculated value $computedFileHash")
                                        // A file that fails the check is removed, securely when
                                        // the current user encrypts data, and FAILED is posted
                                        // with no complete event.
                                        if (rec.OPCache.isCurrentUserEncryptingData()) {
                                            FileUtils.secureFileDisposal(File(file).absolutePath, rec)
                                        } else {
                                            File(file).delete()
                                        }
                                        // inform the client that this file has been corrupted on receipt
                                        EventBus.getDefault().post(BinaryFileTransferProgressEvent(fileInfo.fileSize, fileInfo.fileSize, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.FAILED))

                                        return@Runnable
                                    }
                                    // HASHED is posted only after the hash matches.
                                    EventBus.getDefault().post(BinaryFileTransferProgressEvent(fileInfo.fileSize, fileInfo.fileSize, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.HASHED))


                                    // Now do any additional handling and unzipping
                                    if (rec.OPCache.isCurrentUserEncryptingData()) EventBus.getDefault().post(BinaryFileTransferProgressEvent(0, 100, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.ENCRYPTING))
                                    // Only shortcuts get further work here; every other object
                                    // type goes straight to the complete event.
                                    when (type) {
                                        "shortcut" -> {
                                            val newShortcutId = fileInfo.objectId
                                            val unencrypted = File(FileUtils.getShortcutPath(rec, newShortcutId, false))
                                            val encrypted = File(FileUtils.getShortcutPath(rec, newShortcutId, true))
                                            try {
                                                // A failed unzip posts FAILED and ends the Runnable,
                                                // leaving the zip on disk.
                                                Zip.unzip(File(file), unencrypted.absolutePath, null, fileInfo)
                                            } catch (e: Exception) {
                                                if (DBG) Logger.log(LOG_TAG, e)
                                                EventBus.getDefault().post(BinaryFileTransferProgressEvent(fileInfo.fileSize, fileInfo.fileSize, fileInfo.fileName, fileInfo.objectType, fileInfo.objectId, FileTransferState.FAILED))
                                                return@Runnable
                                            }


                                            // With the customer encrypt preference on,
                                            // secureFileSaving stores the unzipped shortcut in the
                                            // encrypted location; when it returns false,
                                            // secureFileCancellation runs on the same paths;
                                            // without encryption the zip is deleted.
                                            val canEncrypt = if (rec != null && rec.db != null) rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", false) else false
                                            if (canEncrypt) {
                                                if (!FileUtils.secureFileSaving(encrypted.absolutePath, unencrypted.absolutePath, file, rec)) {
                                                    FileUtils.secureFileCancellation(unencrypted.absolutePath, file, rec)
                                                }
                                            } else {
                                                FileUtils.deleteFile(file)
                                            }
                                            if (DBG) Logger.log(LOG_TAG, "Unzipped shortcut and deleted zip file $file")

                                            // Store the filesize in the database
                                            rec.db.updateOpuiDownloadedFilesize(newShortcutId, fileInfo.fileSize)

                                            // Store this hash of the shortcut
                                            rec.db.updateOpuiDownloadedHash(newShortcutId, fileInfo.hash)
                                        }
                                        "nugget" -> {
                                            // Nothing to do here in this case
                                        }
                                        else -> if (DBG) Logger.log(LOG_TAG, "We are not handling ${fileInfo.objectType} type files correctly yet", 1)
                                    }
                                    // Inform the client this file is completely downloaded
                                    EventBus.getDefault().post(BinaryFileTransferCompleteEvent(fileInfo.fileName, fileInfo.objectType, fileInfo.objectId))
                                },
                            )   //run()
                        }   //onBinaryMessage

                        @Throws(Exception::class)
                        override fun onConnected(websocket: WebSocket?, headers: Map<String, List<String>>?) {
                            // A successful connect resets the retry counter and makes this socket
                            // the current one before the ping timer starts.
                            socketAttempts = 1
                            socket = websocket
                            startTimerToCheckConnectivity()
                            if (DBG) Logger.log(LOG_TAG, "Server-to-App WebSocket opened: $socket", 3)

                            //bus pong
                            EventBus.getDefault().post(WebSocketPongEvent("onConnected", pong, websocket!!))

                            //say init
                            val init = Initialize()
                            // The token is added to the init message only when one is stored.
                            if (PrefsUtils.getToken(rec).length != 0) {
                                init.token = PrefsUtils.getToken(rec)
                            }
                            // The stored last update time, defaulting to 0, goes with the init
                            // message.
                            val socketLastUpdateTime = rec.db.getEncryptedLongUserPreference(PrefsUtils.getUserId(rec), "user_socket_last_update_time", 0, rec)
                            val message = SocketMessage(init, socketLastUpdateTime)
                            val json = rec.gsonCreate.toJson(message)
                            if(DBG) Logger.log(LOG_TAG, "App-to-Server Sending json init onConnected: $json", 3)
                            if (socket != null) {
                                socket!!.sendText(json)
                            }
                        }   //onConnected

                        // Called for every close, whether started by the client or by the server.
                        override fun onDisconnected(websocket: WebSocket?, serverCloseFrame: WebSocketFrame?, clientCloseFrame: WebSocketFrame?, closedByServer: Boolean) {
                            // true: Server closed the connection
                            if(DBG) Logger.log(LOG_TAG, "Server-to-App Websocket onDisconnected: closed by server? $closedByServer; client close message: ${clientCloseFrame?.getPayload()}; server close message: ${serverCloseFrame?.getPayload()}}")

                            // bus pong
                            EventBus.getDefault().post(WebSocketPongEvent("onDisconnected", pong, websocket!!))

                            // cancel the ping scheduler
                            socketPingHandler?.cancel()
                            if (closedByServer) {
                                if (DBG) Logger.log(LOG_TAG, "Server-to-App Websocket onDisconnected and closed by server; socket reconnect attempts:$socketAttempts")
                                // Only server-side closes retry here, and only while fewer than
                                // MAX_SOCKET_ATTEMPTS attempts have been made; the delay runs on
                                // the main looper.
                                if (socketAttempts < MAX_SOCKET_ATTEMPTS) {
                                    Handler(Looper.getMainLooper()).postDelayed({ connectToSocket() }, generateInterval(socketAttempts).toLong())
                                } else if (DBG) {
                                    Logger.log(LOG_TAG, "Server-to-App Failed to reconnect to socket after $MAX_SOCKET_ATTEMPTS attempts")
                                }
                            }
                        }

                        @Throws(Exception::class)
                        override fun onError(websocket: WebSocket?, cause: WebSocketException?) {
                            if (DBG) Logger.log(LOG_TAG, "Server-to-App Websocket onError: " + cause!!.message)

                            // bus pong
                            EventBus.getDefault().post(WebSocketPongEvent("onError", pong, websocket!!))

                            // flag the error so that upstream code knows that sockets just died
                            socketError = true
                            lastConnectAttempt = 0

                            // cancel the ping scheduler
                            socketPingHandler?.cancel()

                            // The retry is scheduled here whether or not a disconnect callback
                            // follows.
                            if (socketAttempts < MAX_SOCKET_ATTEMPTS) {
                                Handler(Looper.getMainLooper()).postDelayed({ connectToSocket() }, generateInterval(socketAttempts).toLong())
                            } else if (DBG) {
                                Logger.log(LOG_TAG, "Failed to reconnect to socket after $MAX_SOCKET_ATTEMPTS attempts")
                            }
                        }

                        override fun onPongFrame(websocket: WebSocket?, frame: WebSocketFrame?) {
                            // The round-trip time logged and posted is pongTime minus the last
                            // pingTime.
                            pongTime = System.currentTimeMillis()
                            if (DBG) Logger.log(LOG_TAG, "Server-to-App Pong frame received (" + (pongTime - pingTime) + " ms)", 3)

                            // bus pong
                            EventBus.getDefault().post(WebSocketPongEvent("pong ${pongTime - pingTime} ms", ++pong, websocket!!))
                        }

                        @Throws(Exception::class)
                        override fun onTextMessage(websocket: WebSocket?, theJson: String?) {
                            // Every text message is counted, including ones that fail to parse.
                            frames++

                            // The socket messages arrive as JSON carrying a last_update field
                            var json: JSONObject? = null
                            try {
                                // The text is parsed twice: gson builds the typed payload and
                                // org.json reads last_update; a missing last_update throws
                                // JSONException, so the message is not buffered and listeners get
                                // an empty string. gson's own parse errors are not JSONException
                                // and are not caught here.
                                val p = rec.gson.fromJson(theJson, Payload::class.java)
                                val last_update = JSONObject(theJson).getLong("last_update")
                                val message = SocketMessage(p, last_update)

                                if (DBG) Logger.log(LOG_TAG, "Server-to-App WebSocket Received payload:$theJson", 2)

                                // Dispatch on the message type; unknown types, "ShortcutInfo" and
                                // "ConnectionStatus" change no state.
                                when (message.message_type) {
                                    // A successful Authenticated will always be followed by a request for updates
                                    "Authenticated" -> if (p !is Authenticated || p.authenticated == true) {
                                        if (p is Authenticated) {
                                            val auth: Authenticated = p
                                            val langId = auth.langId
                                            val userId = auth.userId
                                            val custId = auth.custId
                                            val authenticated = auth.authenticated
                                            // The customer and user ids are stored and the session
                                            // restarted before the loop below, so the per-type
                                            // times are read for the newly authenticated user.
                                            PrefsUtils.setCustId(rec, custId)
                                            PrefsUtils.setUserId(rec, userId)
                                            SessionUtils.restartSession(rec)
                                        }
                                        val lastUpdates = ArrayList<LastUpdate>()
                                        val message2 = LastUpdates(lastUpdates)
                                        val arr = arrayOf(
                                            "activities",
                                            "courses",
                                            "nuggets",
                                            "skillprofiles",
                                            "testsets"
                                        )

                                        // One LastUpdate per content type, each with the time
                                        // stored under "user_socket_last_update_time_" plus the
                                        // type name, defaulting to 0.
                                        for (x in arr.indices) {
                                            val lastupdate = LastUpdate()
                                            lastupdate.type = arr[x]
                                            val lastUpdateTime = rec.db.getEncryptedLongUserPreference(PrefsUtils.getUserId(rec), "user_socket_last_update_time_" + arr[x], 0, rec)
                                            lastupdate.lastUpdate = lastUpdateTime
                                            message2.updates?.add(lastupdate)
                                        }
                                        val socketTime = rec.db.getEncryptedLongUserPreference(PrefsUtils.getUserId(rec), "user_socket_last_update_time", 0, rec)
                                        val json2 = SocketMessage(message2, socketTime)
                                        val jsonMessage2 = rec.gsonCreate.toJson(json2)

                                        //send request for all updates on listened content
                                        websocket?.sendText(jsonMessage2)
                                        if(DBG) Logger.log(LOG_TAG, "Sending last updates$jsonMessage2")
                                    }
                                    "LastUpdate" -> if (p is LastUpdate) {
                                        // prepare to handle the lastupdate
                                        val lastupdate = p

                                        // Save the socket time
                                        rec.db.setEncryptedUserPreference(PrefsUtils.getUserId(rec), "user_socket_last_update_time", lastupdate.lastUpdate, rec)
                                        websocket?.sendText(rec.gsonCreate.toJson(message))
                                    }
                                    "FileInfo" -> {
                                        // Buffer the file info for the next binary file
                                        if (p is FileInfo) socketFileInfo.add(p)
                                    }
                                    "SkillProfileData" -> if (p is SkillProfileData) parseSkillProfile(p.data)
                                    "ShortcutInfo" -> {
                                        // Not yet handled here
                                    }
                                    "ConnectionStatus" ->
                                        if (DBG) Logger.log(LOG_TAG, "Got ConnectionStatus message_type")
                                    else -> {
                                    }
                                }

                                // store for later
                                json = JSONObject(theJson)
                                if (DBG) Logger.log(LOG_TAG, "Server-to-App Websocket onMessage: $json")
                                socketBuffer.add(message)
                            } catch (e: JSONException) {
                                if (DBG) Logger.log(LOG_TAG, e)
                            }

                            // Pass the JSON on to the listeners
                            val bundle = Bundle()
                            // Listeners receive the raw JSON text and the frame count for every
                            // text message.
                            bundle.putString("socket_message", if (json != null) json.toString() else "")
                            bundle.putInt("frames", this@SyncManager.frames) //debugging
                            EventBus.getDefault().post(WebSocketEvent("message", pong, bundle, websocket!!))
                        } //onTextMessage

                    } /* WebSocketHandler */
                    )

                    if (DBG) Logger.log(LOG_TAG, "Server-to-App Running websocket connect()")
                    newSocket.connect()
                } catch (e: Exception) {
                    if (DBG) Logger.log(LOG_TAG, "Server-to-App Failed to connect to websocket: ${e.message}; line ${e.stackTrace[0].lineNumber}")
                    if (socketAttempts < MAX_SOCKET_ATTEMPTS) {
                        Handler(Looper.getMainLooper()).postDelayed({ connectToSocket() }, generateInterval(socketAttempts).toLong())
                    } else if (DBG) {
                        Logger.log(LOG_TAG, "Server-to-App Failed to reconnect to socket after $MAX_SOCKET_ATTEMPTS attempts")
                    }
                }   //try
                return "done"
            }   //doInBackground()
        }

        socketError = false
        connectionTask.execute(*arrayOf<Array<Any>>())
    }   //connectToSocket

    /**
     * Retry delay in ms, random in [0, min((2^k - 1) * 1000, 60000)); for k = 3, 2^3 - 1 = 7 gives
     * a ceiling of 7000 ms, and for k = 6, 63000 is capped at 60000.
     */
    fun generateInterval(k: Int): Int {
        // enforce a ceiling on the interval to keep reasonable timings
        val max = 60 * 1000
        // timeinterval: TI = (2^k – 1) * 1000
        var timeInterval = (2.0.pow(k.toDouble()) - 1).toInt() * 1000
        // enforce upper limit
        if (timeInterval > max) timeInterval = max
        // spread these by taking a random part of the interval
        timeInterval = (Math.random() * timeInterval).toInt()
        if(DBG) Logger.log(LOG_TAG, "Waiting for reconnect $timeInterval ms")

        return timeInterval
    }

    fun parseSkillProfile(data: List<SkillProfile>) {
        // For each profile, the user's state, the profile definition, its custom fields and its
        // item assignments are saved in that order.
        for (sp in data) {
            // Create the SkillProfile local in the DB
            rec.db.saveUserSkillProfile(
                PrefsUtils.getUserId(rec), sp.id, sp.status, sp.favorite, sp.favorite_date,
                sp.recommended, sp.recommended_by_id, sp.recommended_by_name,
                sp.recommended_date, sp.reinforced_by_id, sp.reinforced_by_name,
                sp.reinforced_date, sp.percent_complete, false, false,
                "", "", "", ""
            )
            rec.db.saveSkillProfile(
                sp.id, sp.name, sp.type, sp.description, sp.in_order,
                sp.show_prompts, sp.skills_required, sp.image, sp.image_size.toInt(),
                sp.game_score_type, sp.game_score,
                sp.metatags, sp.display_tags, sp.language, false
            )
            // Update the Custom tags information locally
            val a = Assignment(PrefsUtils.getUserId(rec), sp.id, "skillprofile", sp.name, true, false)
            a.custom1 = sp.custom1 ?: ""
            a.custom2 = sp.custom2 ?: ""
            a.custom3 = sp.custom3 ?: ""
            a.custom4 = sp.custom4 ?: ""
            a.custom5 = sp.custom5 ?: ""

            // Only keys already present in a.params are filled, each from the same key in
            // sp.params.
            if (a.params != null) {
                for (key in a.params.keys) a.params[key] = sp.params[key]!!
            }
            rec.db.saveUserCustomFields(PrefsUtils.getUserId(rec), a)
            if (sp.items != null) {
                for (spi in sp.items!!) {
                    // Skip items that are skill profiles themselves
                    if (spi.type == "skillprofile") continue
                    rec.db.saveSkillProfileAssignment(sp.id, spi.id, spi.mobile, spi.name, spi.description, 0, spi.sequence, false, spi.type)
                }   // for spi
            }   //if
        }   //for sp
    }   // parseSkillProfile()

    /**
     * @function sendSocketMessage
     * @description Convenience method to send a socket message
     * @param s message to be transmitted
     */
    fun sendSocketMessage(s: String) {
        // The message is sent only when a socket object exists; whether it is open is not checked
        // here.
        if(DBG) Logger.log(LOG_TAG, "App-to-Server Sending socket message: $s", 2)
        if (socket != null) {
            socket!!.sendText(s)
        }
    }

    /**
     * Update the status bar notification. Can be called concurrently by multiple threads.
     *
     * @param rec the application state
     * @param running Indicates whether or not the syncmanager is (re)starting the syncing.
     */
    @Synchronized
    fun setNotificationMessage(rec: ApplicationState, running: Boolean) {
        try {
            // Only shown while running, when the user has not hidden notifications
            // and the customer allows them
            if (running && !rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_hide_notifications", true)) {
                val isSyncServiceNotificationOn = rec.OPCache.isCustomerPreferencesShowNotifications()
                // The customer's show-notifications flag must also be on.
                if (isSyncServiceNotificationOn!!) {
                    val builder = NotificationCompat.Builder(rec.context, ApplicationState.CHANNEL_ID)
                                        .setSmallIcon(R.drawable.onpoint_notify)
                                        .setContentTitle(rec.phrases.getPhrase("sync_service_notification_running"))
                                        .setWhen(System.currentTimeMillis())

                    //get counts for the current user
                    val assignmentCount = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), true)
                    val announcementCount = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true)
                    val notificationCount = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true)

                    // With nothing new to show, any existing notification is removed.
                    if (assignmentCount + announcementCount + notificationCount == 0) {
                        notificationManager?.cancel(SYNC_NOTIFICATION)
                        return
                    }

                    // Provide at top level
                    val messageCount = announcementCount + notificationCount
                    // The larger group leads: 3 announcements plus 2 notifications give 5
                    // messages, against 1 assignment, so the text reads "5 new messages (1 new
                    // assignments)" in the user's phrases.
                    if (messageCount > assignmentCount) builder.setContentText((messageCount.toString() + " " + rec.phrases.getPhrase("notification_new_messages") + (if (assignmentCount > 0) " (" + assignmentCount + " " + rec.phrases.getPhrase("notification_new_assignments") + ")" else "")))
                    else builder.setContentText((assignmentCount.toString() + " " + rec.phrases.getPhrase("notification_new_assignments") + (if (messageCount > 0) " (" + messageCount + " " + rec.phrases.getPhrase("notification_new_messages") + ")" else "")))

                    // The large icon is decoded from the same drawable as the small icon.
                    val icon: Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.onpoint_notify)
                    builder.setLargeIcon(icon)

                    //compose the big fields in the exposed notification
                    val inboxStyle: NotificationCompat.InboxStyle = NotificationCompat.InboxStyle()
                    val notifications = rec.db.getNotifications(PrefsUtils.getUserId(rec), true)
                    var limitNotif: Int = notifications.size
                    val announcements = rec.db.getAnnouncements(PrefsUtils.getUserId(rec), true)
                    var limitAnnoun: Int = announcements.size
                    val assignments = rec.db.getUserAssignments(PrefsUtils.getUserId(rec), null, false, false, true)
                    var limitAssign: Int = assignments.size
                    var totalCount = limitNotif + limitAnnoun + limitAssign

                    //only show 4 lines total
                    val MAX_LINES = 4
                    // Over four items, each list gets a rounded share of four lines: 6, 2 and 4
                    // items (total 12) give 2, 1 and 1. Rounding can sum to more than four, such
                    // as 3, 3 and 2 giving 2, 2 and 1, and the loops below then stop at four
                    // lines.
                    if (totalCount > MAX_LINES) {
                        limitNotif = Math.round(limitNotif.toDouble() / totalCount.toDouble() * MAX_LINES.toDouble()).toInt()
                        limitAnnoun = Math.round(limitAnnoun.toDouble() / totalCount.toDouble() * MAX_LINES.toDouble()).toInt()
                        limitAssign = Math.round(limitAssign.toDouble() / totalCount.toDouble() * MAX_LINES.toDouble()).toInt()
                    }
                    if(DBG) Logger.log(LOG_TAG, "limitNotif=$limitNotif; limitAnnoun=$limitAnnoun; limitAssign=$limitAssign")

                    // The expanded title uses the line limits, not the database counts.
                    if (limitNotif + limitAnnoun > limitAssign) {
                        inboxStyle.setBigContentTitle((rec.phrases.getPhrase("notification_most_recent") + " " + (limitNotif + limitAnnoun) + " " + rec.phrases.getPhrase("notification_new_messages") + (if (limitAssign > 0) " (" + limitAssign + " " + rec.phrases.getPhrase("notification_new_assignments") + ")" else "")))
                    } else {
                        inboxStyle.setBigContentTitle((rec.phrases.getPhrase("notification_most_recent") + " " + limitAssign + " " + rec.phrases.getPhrase("notification_new_assignments") + (if (limitNotif + limitAnnoun > 0) " (" + (limitNotif + limitAnnoun) + " " + rec.phrases.getPhrase("notification_new_messages") + ")" else "")))
                    }

                    //sort out MAX_LINES of content to show -- notifications, announcements, assignments
                    //in that order
                    var count = 0
                    // Notification lines come first, then announcements, then assignments, each up
                    // to its limit and four lines in all; titles and texts are cut to 30
                    // characters, and totalCount drops per line so it ends as the number of items
                    // not shown.
                    for (i in notifications.indices) {
                        val notification = notifications[i]
                        if ((count < MAX_LINES) && (i < limitNotif)) {
                            if(DBG) Logger.log(LOG_TAG, "Added line notif " + notification.getTitle() + " which was item " + i + "; count=" + totalCount + "; max=" + (MAX_LINES - count) + "; limitNotif=" + limitNotif)
                            inboxStyle.addLine(Html.fromHtml("<strong>" + notification.getTitle().substring(0, min(notification.getTitle().length, 30)) + "</strong> " + notification.getText().substring(0, min(notification.getText().length, 30))))
                            count++
                            totalCount--
                        }
                    }
                    for (i in announcements.indices) {
                        val announcement = announcements[i]
                        if ((count < MAX_LINES) && (i < limitAnnoun)) {
                            if(DBG) Logger.log(LOG_TAG, "Added line " + announcement.getAuthor().substring(0, min(announcement.getAuthor().length, 30)) + " which was item " + i + "; count=" + totalCount + "; max=" + (MAX_LINES - count) + "; limitAnnoun=" + limitAnnoun)
                            inboxStyle.addLine(Html.fromHtml("<strong>" + announcement.getAuthor().substring(0, min(announcement.getAuthor().length, 30)) + "</strong> " + announcement.getText().substring(0, min(announcement.getText().length, 30))))
                            count++
                            totalCount--
                        }
                    }
                    for (i in assignments.indices) {
                        val assignment = assignments[i]
                        if ((count < MAX_LINES) && (i < limitAssign)) {
                            if(DBG) Logger.log(LOG_TAG, "Added line " + assignment.name + " which was item " + i + "; count=" + totalCount + "; max=" + (MAX_LINES - count) + "; limitAssign=" + limitAssign)
                            inboxStyle.addLine(Html.fromHtml("<strong>" + assignment.name!!.substring(0, min(assignment.name!!.length, 30)) + "</strong> " + assignment.description!!.substring(0, min(assignment.description!!.length, 30))))
                            count++
                            totalCount--
                        }
                    }

                    // Summarize the items that are not shown
                    if (totalCount > 0) {
                        // For example, 12 items with 4 lines shown give "+8 more".
                        inboxStyle.setSummaryText("+$totalCount more")
                    }
                    builder.setStyle(inboxStyle)
                    // The badge number uses the database counts, not the list sizes.
                    builder.setNumber(messageCount + assignmentCount)

                    // Open the app when the notification is clicked
                    val notificationIntent = Intent(rec.context, StartActivity::class.java)
                    // CLEAR_TOP brings an existing StartActivity to the front instead of stacking
                    // a new one.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Only users with no shortcuts get a data URI, opening the messages menu when
                    // messages outnumber assignments and the assignments menu otherwise.
                    if (rec.db != null && rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getNumOfShortcuts() == 0) {
                        if (messageCount > assignmentCount) notificationIntent.setData(Uri.parse("cellcast://menu/messages"))
                        else notificationIntent.setData(Uri.parse("cellcast://menu/assignments"))
                    }
                    // Request code 0 with FLAG_IMMUTABLE; the intent is rebuilt on every update.
                    val contentIntent = PendingIntent.getActivity(rec.context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
                    builder.setContentIntent(contentIntent)
                    val notification = builder.build()

                    // Clean out any previous notifications
                    notificationManager?.cancel(SYNC_NOTIFICATION)
                    notificationManager?.notify(SYNC_NOTIFICATION, notification)
                    return
                }
            }   // "Do Not Receive Notifications" setting is user based

            // Reached when not running, when notifications are hidden, or when the customer flag
            // is off.
            notificationManager?.cancel(SYNC_NOTIFICATION)
        } catch (e: Exception) {
            // Any failure, such as a null database, is swallowed, leaving the previous
            // notification as it was.
            if(DBG) Logger.log(LOG_TAG, e)
        }
    }

    fun startTimerToCheckConnectivity() {
        // The old timer is stopped and a new one created, because a cancelled Timer cannot accept
        // new tasks.
        socketPingHandler?.cancel()
        socketPingHandler?.purge()
        socketPingHandler = Timer()
        if(DBG) Logger.log(LOG_TAG, "Starting socketHandler postDelayed with interval $PING_INTERVAL ms")

        try {
            // The first ping goes out 20 s after connecting, then every 20 s.
            socketPingHandler?.schedule(PongRunnable(), PING_INTERVAL, PING_INTERVAL)
            if(DBG) Logger.log(LOG_TAG, "socketHandler added runnable via postDelayed with interval $PING_INTERVAL ms")
        } catch (e: Exception) {
            if(DBG) Logger.log(LOG_TAG, e)
        }

    }   //startTimerToCheckConnectivity()

    inner class PongRunnable : TimerTask() {
        override fun run() {
            if(DBG) Logger.log(LOG_TAG, "Ping runnable called", 3)

            // pingTime is set before the ping is sent, so a pong cannot be stamped earlier than
            // this ping.
            pingTime = System.currentTimeMillis()
            socket?.sendPing()
            // Each ping replaces the previous timeout check with a new one-shot timer firing 3 s
            // later.
            socketIntervalHandler?.cancel()
            socketIntervalHandler = Timer()
            socketIntervalHandler?.schedule(object : TimerTask() {
                override fun run() {
                    //no pong was received in last PING_TIMEOUT so the ping scheduler is stopped and the socket reconnected
                    if (pongTime < pingTime) {
                        if(DBG) Logger.log(LOG_TAG, "the pong failed to return within the limit $PING_TIMEOUT", 3)

                        // The close is started by the client, so onDisconnected does not also
                        // reconnect; the reconnect here is still subject to the 2 s throttle in
                        // connectToSocket.
                        socket?.sendClose() // force immediate reconnect
                        socketPingHandler?.cancel()
                        connectToSocket()
                    }   // rejoin
                }   // run PONG TIMEOUT postDelayed
            }, PING_TIMEOUT)
        }   // run
    }   //PongRunnable

    companion object {
        /**
         * The one id used for every cancel and notify of the sync notification.
         */
        const val SYNC_NOTIFICATION = 1

    }
} // class
