/*
 * Holds process-wide state for the app: preferences, the database for the current server, the
 * network connector, phrases and images, encryption helpers and two Gson configurations. onCreate
 * sets these up in order and opens the database through switchApplicationContext only when a
 * server is stored and its database file exists. The activity and fragment lifecycle calls store
 * weak references to what is on screen; setActiveActivity and controlFragmentAccess use them to
 * enforce session expiry and an idle timeout by prompting for a password or PIN, or by sending the
 * user to LoginScreen. It also binds the TransferService and SyncManager services, holding work in
 * a queue until the transfer service connects. It builds the credential string uk and manages the
 * transaction token used by requests.
 */
package com.garsavo.opmw;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.MasterKey;

import com.android.vending.licensing.AESObfuscator;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownloadConnectionPool;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.FileTransferConnectionPool;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.TransferService;
import com.garsavo.opmw.connection.WebSocketInitializeEvent;
import com.garsavo.opmw.constants.ImageResources;
import com.garsavo.opmw.constants.InterfaceAdapter;
import com.garsavo.opmw.constants.NullStringTypeAdapter;
import com.garsavo.opmw.constants.OnPointExclusionStrategy;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.i18n.Phrases;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.security.JetpackSecurity;
import com.garsavo.opmw.security.RC4Spec;
import com.garsavo.opmw.sync_engine.SyncManager;
import com.garsavo.opmw.ui.LoginScreen;
import com.garsavo.opmw.ui.OnPointFragmentActivity;
import com.garsavo.opmw.ui.PinFragment;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import opux.sockets.messages.Payload;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system creates one instance per process; onCreateSimpleInit can set up further instances
 * built with new. Other code reads the public fields directly, so a field whose setup step failed
 * in onCreate stays null.
 */
public class ApplicationState extends Application {

    /**
     * Set to the application context in onCreate, or to the caller's context in
     * onCreateSimpleInit; setupEncryption and the Intents below read it.
     */
    public Context context;
    public Connector connector;
    public FileTransferConnectionPool filePool;
    public AssignmentDownloadConnectionPool assignmentPool;
    /**
     * Null until switchApplicationContext opens the database for a server. It is replaced when the
     * server changes and is closed and nulled in onTerminate, so callers check for null first.
     */
    public DB db;
    private static final boolean DBG = false;
    public Phrases phrases;
    public ImageResources images;

    public Intent pendingAction = null;
    /**
     * True while a renewal thread started by getNewTransactionToken is running;
     * getTransactionToken starts no second renewal while it is set. clearPendingTokenRequest and
     * resetTransactionToken clear it.
     */
    private boolean pendingTokenRequest = false;
    /**
     * A fixed pool with one thread, so submitted tasks run one at a time in submission order.
     */
    public ExecutorService executorPool;
    private static final String LOG_TAG = "ApplicationState";
    public SharedPreferences appPrefs;

    private Intent syncManagerIntent;
    /**
     * Wraps syncManagerIntent with request code 0; FLAG_UPDATE_CURRENT reuses any existing
     * PendingIntent for the same Intent instead of creating another.
     */
    public PendingIntent syncManagerPendingIntent;
    public static Timer sessionTimer;

    public SyncManager syncEngine;
    public TelephonyManager tm;
    /**
     * Static, so it keeps the value from the last onCreate; it stays 0 until onCreate measures the
     * screen.
     */
    public static Double diagonalInches = new Double(0);
    /**
     * Cached result of getUK or getTempUK; resetUK clears it whenever the server changes.
     */
    private String uk = null;
    /**
     * Token from the renewal request; null means none has been fetched, and an empty string means
     * the response had no "token" key.
     */
    private String transactionToken = null;
    public AESObfuscator obfuscator;
    public MasterKey mainKey = null;
    /**
     * Stays null when setupEncryption could not build mainKey.
     */
    public RC4Spec encryptor;
    /**
     * Built during field initialisation, before onCreate; it only reads db when one of its getters
     * is called.
     */
    public OPCache OPCache = new OPCache(this);
    /**
     * Static, so one idle check is shared by every instance. runCheck is an anonymous Runnable, so
     * it stays bound to the instance that first built it.
     */
    private static Handler checkUserActivityTimeout;
    private static Runnable runCheck;

    /**
     * Serialises null fields, routes Payload through InterfaceAdapter so the interface type can be
     * written and read, handles Strings with NullStringTypeAdapter, and skips fields excluded by
     * OnPointExclusionStrategy.
     */
    public Gson gson = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(Payload.class, new InterfaceAdapter<Payload>())
            .registerTypeAdapter(String.class, new NullStringTypeAdapter())
            .setExclusionStrategies(new OnPointExclusionStrategy())
            .create();

    /**
     * Same setup as gson but without the Payload adapter.
     */
    public Gson gsonCreate = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(String.class, new NullStringTypeAdapter())
            .setExclusionStrategies(new OnPointExclusionStrategy())
            .create();
    public boolean useSockets = false;

    public void onEncryptionModeChange() {
    }

    private Fragment pendingfragment = null;
    /**
     * Label stored with pendingfragment by setPendingFragment and returned by
     * getPendingFragmentLabel.
     */
    private String pflabel = "";

    /**
     * Weak references let finished activities and fragments be garbage collected;
     * getActiveActivity and getActiveFragment return null once that happens.
     */
    private WeakReference<FragmentActivity> activeActivity = null;
    private WeakReference<Activity> previousActivity = null;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Starts true, so the first stopActivityTransitionTimer call made while an activity is active
     * posts a "connect" event.
     */
    public boolean wasAppInBackground = true;
    /**
     * 2 × 60000 = 120000 ms, so the app counts as backgrounded after two minutes without
     * stopActivityTransitionTimer.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2 * 60000;
    private WeakReference<Fragment> activeFragment = null;

    /**
     * Used as a set of fragments: the value is always null, and entries disappear when their
     * fragment is collected.
     */
    private WeakHashMap<Fragment, Void> activeFragments = new WeakHashMap<>();

    /**
     * Listeners are kept in order and each is added once.
     */
    private ArrayList<ApplicationEventListener> listOfApplicationEventListenerClients = new ArrayList<>();
    private com.garsavo.opmw.containers.User lastActiveUser = null;
    private boolean checkedGatewayCompatibility = false;

    public boolean geofenceRestricted = false;
    public boolean geofence_inside_fence = false;

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static and set only on API 26 and later; on older versions it stays null.
     */
    public static String CHANNEL_ID;


    @Override
    public void onCreate() {
        // The whole setup runs in one try, so an exception at any step skips every later step
        // while the app still starts.
        try {
            super.onCreate();

            // context must be set before setupEncryption, because MasterKey.Builder and the
            // ANDROID_ID lookup both use it; appPrefs before the crash-reporting check reads it.
            ApplicationState.this.context = getApplicationContext();
            ApplicationState.this.appPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationState.this.context);
            // Firebase is initialised before the analytics instance is requested.
            // mFirebaseAnalytics stays null when crash reporting is disabled, so users of it must
            // check for null.
            FirebaseApp.initializeApp(this);
            if (!PrefsUtils.isCrashReportingDisabled(ApplicationState.this)) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification channels are required on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = "onpoint_channel_01";// The id of the channel.
                NotificationChannel notification = null;

                notification = new NotificationChannel(CHANNEL_ID, Settings.channelName, NotificationManager.IMPORTANCE_HIGH);
                notification.setLightColor(Color.RED);
                notification.setDescription(Settings.channelDescription);
                notification.enableLights(true);
                notification.enableVibration(true);
                // Android reads the pattern as alternating off and on times in milliseconds,
                // starting with a 100 ms delay before the first buzz.
                notification.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notification.setShowBadge(true);
                notificationManager.createNotificationChannel(notification);
            }

            // The custom factory only names the single thread, so it is easy to pick out in thread
            // dumps.
            executorPool = Executors.newFixedThreadPool(
                    1,
                    new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "executor-pool-thread");
                        }
                    }
            );
            // readAgain is true, so the defaults from R.xml.preferences are applied on every
            // start; keys that already hold a value are not overwritten.
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
            ApplicationState.this.connector = new Connector(ApplicationState.this);
            ApplicationState.this.phrases = new Phrases(ApplicationState.this);
            ApplicationState.this.images = new ImageResources(ApplicationState.this);
            ApplicationState.this.syncManagerIntent = new Intent(this.context, SyncManager.class);
            // FLAG_IMMUTABLE is required for PendingIntents on recent API levels, and the Intent
            // is not changed after this.
            ApplicationState.this.syncManagerPendingIntent = PendingIntent.getService(this, 0, syncManagerIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

            tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // Runs after connector, phrases and images exist and before the database is opened.
            setupEncryption();

            // Default phrases and images are loaded first; switchApplicationContext below may then
            // apply the user's preferred language.
            ApplicationState.this.phrases.setDefaultPhrases();
            ApplicationState.this.images.setDefaultImages();

            String servername = PrefsUtils.getServer(this);
            // Runs even when no server is stored, in which case the name is the empty string.
            Path.reinitializePaths(servername, this);

            boolean dbExists = DB.databaseExists(this);

            // A fresh install, or one without a database file, keeps db null until a server is
            // chosen; setActiveActivity repeats this check later.
            if (!servername.equals("") && dbExists)
                switchApplicationContext(PrefsUtils.getServer(this), PrefsUtils.getUserId(this), PrefsUtils.getCustId(this));

            //Calculate screen size.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            float scaleFactor = dm.density;
            // Pixels divided by density give dp. smallestWidth is computed, but only the inch
            // values below are used.
            float widthDp = widthPixels / scaleFactor;
            float heightDp = heightPixels / scaleFactor;
            float smallestWidth = Math.min(widthDp, heightDp);
            float widthDpi = dm.xdpi;
            float heightDpi = dm.ydpi;
            // Inches are pixels over dots per inch on each axis. For example, 1200 × 1920 px at
            // 240 dpi gives 5 × 8 in.
            float widthInches = widthPixels / widthDpi;
            float heightInches = heightPixels / heightDpi;
            // Pythagoras on the two sides: for 5 × 8 in, sqrt(25 + 64) ≈ 9.43 in, while 1080 ×
            // 2340 px at 420 dpi gives about 6.14 in.
            diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
            // Only the tablet case changes DEVICE_OS_CODE; below 6.75 in the default in Settings
            // stays in place.
            if (diagonalInches >= 6.75) {
                Settings.DEVICE_OS_CODE = "android_tablet";
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the ID stored in preferences when there is one; otherwise it builds an ID, stores it
     * and returns it, so later calls return the same value.
     */
    private String generateDeviceId() {
        String device_uid = PrefsUtils.getUniqueId(this);
        if (!device_uid.equals("")) return device_uid;
        // Emulators report the brand "generic"; their ID is "emulator" followed by a random double
        // in [0, 1000).
        if ("generic".equals(Build.BRAND.toLowerCase())) {
            String emulatorID = "emulator" + Math.random() * 1000;
            PrefsUtils.setUniqueId(emulatorID, this);
            return emulatorID;
        }
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String wlanMAC = manager.getConnectionInfo().getMacAddress();
        // Prefixing "" makes a missing ANDROID_ID the text "null" instead of a null reference.
        String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The two string hashes become the high and low 64 bits of the UUID, so the same inputs
        // always give the same ID.
        UUID deviceUuid = new UUID(androidId.hashCode(), wlanMAC.hashCode());
        String resultID = deviceUuid.toString();
        PrefsUtils.setUniqueId(resultID, this);
        return resultID;
    }

    private void setupEncryption() {
        try {
            // If the key cannot be built (no AndroidKeyStore), mainKey stays null and there is no
            // encryptor; the steps after this one still run.
            mainKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Built only when a key exists; with no key, encryptor stays null.
        if (mainKey != null)
            encryptor = new JetpackSecurity(mainKey, context, 8192);

        String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String packageName = context.getPackageName();
        obfuscator = new AESObfuscator(Settings.SALT, packageName, android_id);
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so this teardown cannot be relied on to run.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // The connector is closed first; the service unbinds below depend only on their flags.
        ApplicationState.this.connector.close();
        if (transferIsBound) {
            unbindService(transferConnection);
            stopTransferService();
            transferIsBound = false;
        }
        if (syncEngineIsBound) {
            unbindService(syncEngineConnection);
            syncEngineIsBound = false;
        }
        SessionUtils.endUserSession(this);

        ApplicationState.this.executorPool.shutdownNow();
        // Database preferences are read before db is closed at the end. A group id other than -1
        // clears the stored token.
        if (ApplicationState.this.db != null && ApplicationState.this.db.getIntCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_current_group_id", -1) != -1)
            PrefsUtils.setToken("", this);
        // The sync service is stopped only when the user turned auto-sync off; with the default of
        // true it keeps running.
        if (ApplicationState.this.db != null && false == ApplicationState.this.db.getBooleanUserPreference(PrefsUtils.getUserId(this), "user_pref_auto_sync", true))
            stopService(syncManagerIntent);
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        if (ApplicationState.this.db != null) {
            ApplicationState.this.db.close();
            ApplicationState.this.db = null;
        }
    }

    /**
     * A lighter init for an instance made with new (the system never attached it): it is attached
     * to the caller-supplied context, so it works as a Context (getUK checks a permission through
     * it). It sets prefs, connector, telephony and encryption but opens no database and loads no
     * phrases or images.
     */
    public void onCreateSimpleInit(android.content.Context context) {
        attachBaseContext(context);
        ApplicationState.this.context = context;
        ApplicationState.this.appPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationState.this.context);
        ApplicationState.this.connector = new Connector(ApplicationState.this);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        setupEncryption();
    }

    /**
     * Does nothing when no database is open. Auto-sync defaults to true, so a missing preference
     * starts the engine; when it is off, the connection is unbound before the service is stopped.
     */
    public void checkSyncEngineState(int userId) {
        try {
            if (this.db != null) {
                if (this.db.getBooleanUserPreference(userId, "user_pref_auto_sync", true))
                    ApplicationState.this.startSyncEngine();
                else {
                    if (ApplicationState.this.syncEngineIsBound) {
                        unbindService(syncEngineConnection);
                        ApplicationState.this.syncEngineIsBound = false;
                    }
                    stopService(syncManagerIntent);
                }
            }
        } catch (SQLiteException ignored) {
        }
    }

    public void switchApplicationContext(String servername, int userId, int custId) {
        // Applies the user's language by default.
        switchApplicationContext(servername, userId, custId, true);
    }

    /**
     * Only servername, and userId for the language check, are used; custId is not read. Every
     * failure is swallowed, so a partly switched state can remain.
     */
    public void switchApplicationContext(String servername, int userId, int custId, boolean languageSet) {
        try {
            // Lowercased, so "Alpha" and "alpha" use the same database name.
            servername = servername.toLowerCase();

            // Database names start with "opmw-" plus the server. For example, if "opmw-alpha" is
            // open and the server is "beta", the open transaction is finished and the database
            // closed before a new one is opened.
            if (this.db != null && !this.db.getCurrentDatabaseName().startsWith("opmw-" + servername)) {
                this.db.finishTransaction();
                this.db.close();
                this.db = null;
            }
            if (servername.length() > 0 && this.db == null) {
                // The file name uses the server without its protocol and with every "/" removed.
                this.db = new DB(this.context, Converter.INSTANCE.removeProtocol(servername).replaceAll("/",""), this);
            }
            // The cached uk and transaction token belong to the old server, so both are dropped
            // and getUK rebuilds uk.
            resetUK();
            if (this.connector != null) {
                this.connector.setUserAgent(this);
            }
            // Resetting the cache makes its getters read the new database's preferences.
            if (this.OPCache == null) {
                this.OPCache = new OPCache(this);
            } else {
                this.OPCache.reset();
            }
            Path.reinitializePaths(servername, this);
            if (languageSet) {
                useUsersPreferedLanguagePhrases(userId);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * userId only decides whether to run (-1 skips); the preference is read for the user id stored
     * in prefs. The language is reapplied only when it differs from the current one, so repeated
     * calls do not reload phrases.
     */
    public void useUsersPreferedLanguagePhrases(int userId) {
        try {
            if (this.db != null && userId != -1) {
                String pref = ApplicationState.this.db.getStringUserPreference(PrefsUtils.getUserId(this), "user_pref_language_code", "defen");
                if (!ApplicationState.this.phrases.getCurrentWorkingLanguageCode().equals(pref))
                    ApplicationState.this.phrases.applyLanguage(pref, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * With no assignment pool, no queue is checked and the service is stopped. Otherwise any
     * pending request or non-empty queue, or a missing file pool, cancels the stop.
     */
    public void endServiceIfAllIdle() {
        if (this.assignmentPool != null) {
            if (this.assignmentPool.isPendingAssignmentDownloadRequest())
                return;
            if (this.filePool == null || this.filePool.isPendingDownloadRequest() || this.filePool.isPendingUploadRequest() || !this.assignmentPool.highPriorityQueue.isEmpty() || !this.assignmentPool.lowPriorityQueue.isEmpty() || !this.filePool.fileDownloadQueue.isEmpty() || !this.filePool.fileUploadQueue.isEmpty())
                return;
        }

        // The queues are checked only now; the stop after 10 seconds runs without checking them
        // again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTransferService();
            }
        }, 10000);
    }

    /**
     * Rebuilds uk on every call. With a stored token it encrypts "t:<token>|k:<deviceID>", for
     * example "t:abc|k:xyz"; without one it encrypts the login credentials. If anything throws,
     * the previously cached uk is returned.
     */
    public String getUK() {
        try {
            String token = PrefsUtils.getToken(this);
            // The permission result only decides whether a missing TelephonyManager is fetched
            // again.
            final int phoneReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            String deviceID = generateDeviceId();
            PrefsUtils.setUniqueId(deviceID, this);
            if (token == null || token.equals("")) {
                String phoneNumber = "";
                if (this.tm == null && phoneReadPermission == PackageManager.PERMISSION_GRANTED)
                    this.tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (this.tm != null) {
                    phoneNumber = this.tm.getLine1Number();
                }
                // An unknown number is sent as the text "null", so this field is never empty.
                if (phoneNumber == null || "".equals(phoneNumber)) phoneNumber = "null";
                String username = PrefsUtils.getUsername(this);
                // The user name "openid" means a nonce is sent in place of the stored password.
                String password = (PrefsUtils.getUsername(this).equals("openid")) ? PrefsUtils.getNonce(this) : PrefsUtils.getPassword(this);
                // In DEBUG builds fixed values replace the real phone number and device ID.
                uk = Encryption.encryptCredentials(this, username, password, Settings.DEVICE_OS_CODE, Settings.DEBUG ? "2345551212" : phoneNumber, Settings.DEBUG ? "A0001234567891" : deviceID);
            } else {
                uk = Encryption.encryptString("t:" + token + "|k:" + deviceID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uk;
    }

    public void resetUK() {
        uk = null;
        resetTransactionToken();
    }

    /**
     * Also clears the pending flag, so a renewal thread still running can no longer block new
     * requests.
     */
    public void resetTransactionToken() {
        transactionToken = null;
        pendingTokenRequest = false;
    }

    public static String readTransactionToken(ApplicationState state) {
        return state.transactionToken;
    }

    public static void setTransactionToken(ApplicationState state, String transactionToken) {
        state.transactionToken = transactionToken;
    }

    /**
     * The value returned by onTokenObtained is not used by getNewTransactionToken.
     */
    public interface TokenCallback {
        /**
         * Called when the token is retrieved
         * @param tokenValue current token value
         * @return returns token as string
         */
        String onTokenObtained(String tokenValue);
    }

    /**
     * With a cached token and a callback, the callback runs at once on the caller's thread.
     * Otherwise a new thread requests a token and calls the callback there, so a null callback
     * with no cached token fails inside that thread.
     */
    public void getNewTransactionToken(TokenCallback callback) {
        try {
            /**
             * Return if token auth is not enabled
             */
            if (!SessionUtils.isAuthUsingTokens(this)) {
                return;
            }

            /**
             * Return if token is not null and callback is not null
             */
            if (this.transactionToken != null && callback != null) {
                callback.onTokenObtained(this.transactionToken);
                return;
            }

            /**
             * Otherwise, token is being renewed and pending request is true
             */
            pendingTokenRequest = true;

            // Named so the Runnable below can pass the outer instance to helper methods.
            final ApplicationState rec = this;
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("TransactionTokenRenewalThread");
                    try {
                        // Passes the current token, which may be null, so the server can renew it.
                        SyncUtils.genericDownloadAndParse(rec, Request.getTransactionTokenURL(true, readTransactionToken(ApplicationState.this), rec), new SyncUtils.RunnableArg() {
                            @Override
                            public void run(JSONObject responseObject) {
                                try {
                                    // A response without "token" stores "", which
                                    // getTransactionToken treats as no token and renews again.
                                    setTransactionToken(ApplicationState.this, responseObject.has("token") ? responseObject.getString("token") : "");
                                    /**
                                     * Callback with the token value or an empty string
                                     */
                                    callback.onTokenObtained(responseObject.has("token") ? responseObject.getString("token") : "");
                                } catch (JSONException ignored) {
                                }
                            }
                        });
                        // The flag is cleared after a parse completes, and also after a failure,
                        // so getTransactionToken can request again.
                        clearPendingTokenRequest(ApplicationState.this);
                    } catch (OnPointParseException opex) {
                        clearPendingTokenRequest(ApplicationState.this);
                        // Passes the HTTP status and code from the failed parse, so SyncUtils can
                        // decide whether token authorisation still holds.
                        SyncUtils.isTokenStillAuthorized(rec, opex.getStatusCode(), opex.getvCode(), true);
                    } catch (Exception ignored) {
                        clearPendingTokenRequest(ApplicationState.this);
                    }
                }
            })).start();
        } catch (Exception ignored) {

        }
    }

    public static void clearPendingTokenRequest(ApplicationState state) {
        state.pendingTokenRequest = false;
    }

    /**
     * Ends the current transaction token.
     */

    public void endTransactionToken() {
        try {
            if (this.transactionToken != null) {
                final ApplicationState rec = this;
                (new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... args) {
                        try {
                            // Starts as HTTP_OK and is handed to downloadString to hold the
                            // response status.
                            ValueHolder vh = new ValueHolder<>(HttpURLConnection.HTTP_OK);
                            ApplicationState.this.connector.downloadString(Request.getTransactionTokenURL(false, args[0], rec), vh, 0, true);
                        } catch (Exception ignored) {
                        }
                        return null;
                    }
                }).execute(this.transactionToken);
                resetTransactionToken();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a uk from the given values instead of stored preferences and also overwrites the
     * cached uk. With tokens it uses the same "t:…|k:…" form as getUK; otherwise token and
     * decryptedSubject fill the user name and password slots.
     */
    public String getTempUK(boolean useTokens, String token, String decryptedSubject) {
        try {
            final int phoneStateperms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            String deviceID = null;

            if (useTokens) {
                if (this.tm == null && phoneStateperms == PackageManager.PERMISSION_GRANTED)
                    this.tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                deviceID = generateDeviceId();
                PrefsUtils.setUniqueId(deviceID, this);
                uk = Encryption.encryptString("t:" + token + "|k:" + deviceID);
            } else {
                String phoneNo = "";
                if (this.tm == null && phoneStateperms == PackageManager.PERMISSION_GRANTED) {
                    this.tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // Only when the TelephonyManager had to be fetched here: non-CDMA phones with
                    // a radio use the subscriber ID, CDMA phones or devices without a radio use
                    // the device ID, and any other case uses the generated ID.
                    if (this.tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA &&
                            this.tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        deviceID = this.tm.getSubscriberId();
                    } else {
                        deviceID = this.tm.getDeviceId();
                    }
                } else {
                    deviceID = generateDeviceId();
                }
                phoneNo = this.tm.getLine1Number();
                if (phoneNo == null || "".equals(phoneNo)) phoneNo = "null";
                uk = Encryption.encryptCredentials(this, token, decryptedSubject, Settings.DEVICE_OS_CODE, Settings.DEBUG ? "2345551212" : phoneNo, Settings.DEBUG ? "A0001234567891" : deviceID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uk;
    }

    public Fragment getPendingFragment() {
        if (this.pendingfragment == null) return null;
        else return this.pendingfragment;
    }

    /**
     * The fragment and label are stored as a pair; getPendingFragment and getPendingFragmentLabel
     * return them.
     */
    public void setPendingFragment(Fragment f, String label) {
        this.pendingfragment = f;
        this.pflabel = label;
    }

    public String getPendingFragmentLabel() {
        return this.pflabel;
    }

    public FragmentActivity getActiveActivity() {
        if (this.activeActivity != null)
            return this.activeActivity.get();
        return null;
    }

    /**
     * Returns the raw reference, which may be null; the idle check calls get() on it.
     */
    public static WeakReference getActiveActivityReference(ApplicationState appState) {
        return appState.activeActivity;
    }

    public static ServiceConnection getSyncEngineConnection(ApplicationState appState) {
        return appState.syncEngineConnection;
    }

    public static ServiceConnection getTransferConnection(ApplicationState appState) {
        return appState.transferConnection;
    }

    /**
     * Extends the session first. With no database it tries to open one; with a group id above 0 it
     * either restarts an active session or, when expired, prompts or redirects. The new activity
     * is stored afterwards, even after a redirect.
     */
    public void setActiveActivity(FragmentActivity a) {
        try {
            SessionUtils.extendSession(this);
            if (this.db == null) {
                if (!PrefsUtils.getServer(this).equals("") && DB.databaseExists(this))
                    this.switchApplicationContext(PrefsUtils.getServer(this), PrefsUtils.getUserId(this), PrefsUtils.getCustId(this), true);
            } else if (this.db != null && this.db.getIntCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_current_group_id", 0) > 0) {
                if (SessionUtils.isSessionActive(this)) {
                    SessionUtils.restartSession(this);
                } else {
                    // These four screens are left alone when the session has expired.
                    if (a.getClass().getName().equals("com.garsavo.opmw.ui.LoginScreen") ||
                            a.getClass().getName().equals("com.garsavo.opmw.ui.StartActivity") ||
                            a.getClass().getName().equals("com.garsavo.opmw.ui.MainScreen") ||
                            a.getClass().getName().equals("com.garsavo.opmw.ui.FullScreenFragmentActivity")) {
                    } else if (this.getActiveFragment() != null) {
                        if (a instanceof OnPointFragmentActivity) {
                            OnPointFragmentActivity fa = (OnPointFragmentActivity) a;
                            // "dialog39" tags the password and PIN dialogs, so a dialog that is
                            // already open is not shown again.
                            Fragment fm = fa.getSupportFragmentManager().findFragmentByTag("dialog39");
                            if (fm == null) {
                                // getActiveActivity still returns the activity registered before
                                // this call, because the new one is stored only below.
                                SessionUtils.showPasswordDialog(PrefsUtils.getUserId(this), getActiveActivity(), this, true);
                            }
                        }
                    } else {
                        Intent i = new Intent(this, com.garsavo.opmw.ui.LoginScreen.class);
                        // CLEAR_TOP removes activities above an existing LoginScreen, and the
                        // current activity is finished, so Back does not return to it.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        a.startActivity(i);
                        a.finish();
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            this.activeActivity = new WeakReference<>(a);
        } catch (Exception e) {

        }
    }

    /**
     * Clears only when the same instance is registered, so a late call from an old activity cannot
     * wipe a newer one.
     */
    public void resetActiveActivity(Activity a) {
        if (this.activeActivity != null && this.activeActivity.get() != null && this.activeActivity.get() == a)
            this.activeActivity = null;
    }

    public Fragment getActiveFragment() {
        if (this.activeFragment != null) {
            return this.activeFragment.get();
        }
        return null;
    }

    /**
     * Removes the previous primary fragment from the set, makes f the primary one and adds it,
     * then runs the session and idle checks for it.
     */
    public void setActiveFragment(Fragment f) {
        try {
            if (this.activeFragment != null)
                this.activeFragments.remove(this.activeFragment.get());
        } catch (Exception e) {

        }
        this.activeFragment = new WeakReference<>(f);
        this.activeFragments.put(f, null);
        controlFragmentAccess(f);
    }

    /**
     * Adds f to the set of active fragments without changing the primary fragment; it also extends
     * the session.
     */
    public void addActiveFragment(Fragment f) {
        SessionUtils.extendSession(this);
        if (!this.activeFragments.containsKey(f))
            this.activeFragments.put(f, null);
    }

    /**
     * keySet is a live view backed by the WeakHashMap, so it shrinks as fragments are collected.
     */
    public Set<Fragment> getActiveFragments() {
        if (this.activeFragments != null)
            return this.activeFragments.keySet();
        return null;
    }

    /**
     * Clears the primary fragment only if it is f, and removes f from the set either way.
     */
    public void resetActiveFragment(Fragment f) {
        if (this.activeFragment != null && this.activeFragment.get() == f)
            this.activeFragment = null;
        if (this.activeFragments.containsKey(f))
            this.activeFragments.remove(f);
    }

    public Activity getPreviousActivity() {
        if (this.previousActivity != null)
            return this.previousActivity.get();
        return null;
    }

    public void setPreviousActivity(Activity a) {
        this.previousActivity = new WeakReference<>(a);
    }

    /**
     * After two minutes on the Timer thread it marks the app as backgrounded, asks the web socket
     * to disconnect and unbinds both services. Each call replaces both fields, so
     * stopActivityTransitionTimer can cancel only the timer from the latest call.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasAppInBackground = true;
                EventBus.getDefault().post(new WebSocketInitializeEvent("disconnect"));
                if (transferIsBound) {
                    unbindService(transferConnection);
                    stopTransferService();
                    transferIsBound = false;
                }
                if (syncEngineIsBound) {
                    unbindService(syncEngineConnection);
                    syncEngineIsBound = false;
                }
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Reconnects only when an activity is active and the app had been backgrounded; with no active
     * activity, wasAppInBackground is left unchanged.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        if (getActiveActivity() != null) {
            if (wasAppInBackground) {
                EventBus.getDefault().post(new WebSocketInitializeEvent("connect"));
            }
            wasAppInBackground = false;
        }
    }

    public void addApplicationEventListener(ApplicationEventListener listener) {
        if (!this.listOfApplicationEventListenerClients.contains(listener))
            this.listOfApplicationEventListenerClients.add(listener);
    }

    public void removeApplicationEventListener(ApplicationEventListener listener) {
        if (this.listOfApplicationEventListenerClients.contains(listener))
            this.listOfApplicationEventListenerClients.remove(listener);
    }

    public boolean checkedGatewayCompatibility() {
        return this.checkedGatewayCompatibility;
    }

    public void setCheckedGatewayCompatibility(boolean checked) {
        this.checkedGatewayCompatibility = checked;
    }

    /**
     * With an active session it restarts the session and re-arms the idle check; with an expired
     * one it redirects to LoginScreen or shows the password dialog, except on the listed screens.
     */
    public void controlFragmentAccess(final Fragment f) {
        if (SessionUtils.isSessionActive(this)) {
            SessionUtils.restartSession(this);
            long timeoutSetting;
            try {
                timeoutSetting = Long.parseLong(obfuscator.unobfuscate(this.db.getStringCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_idle_timeout", "30")));
            } catch (Exception ex) {
                try {
                    this.db.setCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_idle_timeout", obfuscator.obfuscate("30"));
                } catch (Exception ignored) {

                }
                return;
            }
            // No idle check is scheduled without a group id above 0 or with a timeout of 0 or
            // less.
            if (this.db.getIntCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_current_group_id", 0) > 0 && timeoutSetting > 0) {
                try {
                    // Removes the pending run so each call restarts the countdown instead of
                    // adding a second one.
                    if (checkUserActivityTimeout != null && runCheck != null) checkUserActivityTimeout.removeCallbacks(runCheck);
                    // runCheck is static and built only once, so it reads the active fragment
                    // when it runs. Later calls only remove the pending post and schedule
                    // it again.
                    if (runCheck == null) {
                        final ApplicationState rec = this;
                        runCheck = new Runnable() {
                            public void run() {
                                try {
                                    Fragment cf = getActiveFragment();
                                    // A password or PIN dialog is already showing, so no further
                                    // prompt is stacked.
                                    if (cf != null && cf.getFragmentManager() != null && cf.getFragmentManager().findFragmentByTag("dialog39") != null)
                                        return;
                                    // The check does not post itself again; a still-active session
                                    // only restarts here, and the next controlFragmentAccess call
                                    // re-arms it.
                                    if(SessionUtils.isSessionActive(rec)) {
                                        SessionUtils.restartSession(rec);
                                    } else {
                                        Activity current = (Activity) getActiveActivityReference(ApplicationState.this).get();
                                        String activityName = current != null ? current.getClass().getName() : "";
                                        if (!activityName.equals("com.garsavo.opmw.ui.OnPointOnboarding") &&
                                                !activityName.equals("com.garsavo.opmw.ui.LoginScreen") &&
                                                !activityName.equals("com.garsavo.opmw.ui.StartActivity") &&
                                                !activityName.equals("com.garsavo.opmw.ui.MainScreen") &&
                                                !activityName.equals("com.garsavo.opmw.ui.FullScreenFragmentActivity")) {
                                            if (getActiveFragment() != null) {
                                                if (SessionUtils.isAuthUsingTokens(rec)) {
                                                    if (!rec.getActiveFragment().getClass().getName().equals("com.garsavo.opmw.ui.PinFragment")) {
                                                        Bundle arg = new Bundle();
                                                        arg.putBoolean("setpin", false);
                                                        // setpin false asks for the existing PIN; the
                                                        // "dialog39" tag is what the check above looks for.
                                                        PinFragment pin = PinFragment.newInstance(arg);
                                                        pin.show(ApplicationState.this.getActiveActivity().getSupportFragmentManager(), "dialog39");
                                                    }
                                                } else {
                                                    SessionUtils.showPasswordDialog(PrefsUtils.getUserId(rec), getActiveActivity(), rec, true);
                                                }
                                            } else {
                                                Activity a = (Activity) getActiveActivityReference(ApplicationState.this).get();
                                                if (a != null) {
                                                    Intent i = new Intent(a, com.garsavo.opmw.ui.LoginScreen.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                    a.startActivity(i);
                                                    a.finish();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        };
                    }
                    // The no-argument Handler uses the calling thread's Looper; on a thread
                    // without one it throws, and the catch skips the scheduling.
                    checkUserActivityTimeout = new Handler();
                    // Delay to verify whether the user has been idle
                    checkUserActivityTimeout.postDelayed(runCheck, 1000 + (timeoutSetting * 60000));
                } catch (Exception ignored) {
                }
            }
        } else {
            try {
                // With no fragment, the app goes to LoginScreen through the stored activity, if it
                // is still alive.
                if (f == null) {
                    Intent i = new Intent(this, com.garsavo.opmw.ui.LoginScreen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    FragmentActivity a = this.activeActivity.get();
                    if (a != null) {
                        a.startActivity(i);
                        a.finish();
                    }
                } else {
                    // These hosts and fragments are left alone when the session has expired.
                    if (
                            f.getActivity().getClass().getName().equals("com.garsavo.opmw.ui.FullScreenFragmentActivity") ||
                                    (this.getActiveActivity() != null && this.getActiveActivity().getClass().getName().equals("com.garsavo.opmw.ui.StartActivity")) ||
                                    f.getClass().getName().equals("com.garsavo.opmw.ui.UserListFragment") ||
                                    f.getClass().getName().equals("com.garsavo.opmw.ui.CustomDialogFragment") ||
                                    f.getClass().getName().equals("com.garsavo.opmw.ui.TokenAuthenticationFragment") ||
                                    f.getClass().getName().equals("com.garsavo.opmw.ui.OnPointOnboarding")) {
                    } else if (this.db.getIntCustomerPreference(PrefsUtils.getCustId(this), "cust_pref_current_group_id", 0) > 0) {
                        Fragment fm = f.getFragmentManager().findFragmentByTag("dialog39");
                        if (fm == null) {
                            SessionUtils.showPasswordDialog(PrefsUtils.getUserId(this), getActiveActivity(), this, true);
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        }
    }

    //region Transfer Service Lifecycle Methods
    Intent transferIntent;
    public TransferService transfer;
    public boolean transferIsBound = false;
    /**
     * Android calls these callbacks on the main thread, so the queued Runnables also run there.
     */
    private ServiceConnection transferConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Any other binder type is ignored, leaving transferIsBound false.
            if(serviceBinder instanceof TransferService.TransferServiceBinder) {
                TransferService.TransferServiceBinder binder = (TransferService.TransferServiceBinder) serviceBinder;
                //get service
                transfer = binder.getService();
                transferIsBound = true;
                //pass list
                assignmentPool = transfer.assignmentPool;
                filePool = transfer.filePool;
                while (!transferServiceRunnableQueue.isEmpty()) {
                    try {
                        // Each queued Runnable runs once, in order; a failing one is skipped so
                        // the rest still run.
                        transferServiceRunnableQueue.poll().run();
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // assignmentPool and filePool are left as they are here; stopTransferService nulls
            // them.
            if (transfer != null) {
                transfer = null;
            }
            transferIsBound = false;
        }
    };

    /**
     * Holds work passed to startTransferService until the service connects; it is a concurrent
     * queue so any thread may add to it.
     */
    ConcurrentLinkedQueue<Runnable> transferServiceRunnableQueue = new ConcurrentLinkedQueue<>();

    /**
     * Queues m before starting, so the connection callback runs it. Returns whether the service
     * start succeeded; the bind result is not part of it. On API 26 and later the service is
     * started as a foreground service.
     */
    public boolean startTransferService(Runnable m) {
        boolean result = false;
        if(m != null)
            transferServiceRunnableQueue.add(m);
        try {
            boolean started;
            transferIntent = new Intent(context, TransferService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                started = this.startForegroundService(transferIntent) == null ? false : true;
            } else {
                started = this.startService(transferIntent) == null ? false : true;
            }
            bindService(transferIntent, transferConnection, Context.BIND_AUTO_CREATE);
            result = started;
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Nulls the pools and flag before stopping, so callers stop using them at once. An unbind when
     * not bound throws, and the catch absorbs it.
     */
    public void stopTransferService() {
        try {
            filePool = null;
            assignmentPool = null;
            transferIsBound = false;
            stopService(transferIntent);
            unbindService(transferConnection);
        } catch (Exception e) {

        }
    }

    /**
     * When bound, m runs at once on the caller's thread; otherwise it waits in the queue until the
     * service connects.
     */
    public void useTransferService(Runnable m) {
        if(!transferIsBound) {
            startTransferService(m);
        } else {
            m.run();
        }
    }

    /**
     * Does not block: it returns the current value, which may be null or "", and at most starts a
     * renewal. The callback does nothing, so the new token appears only on a later call.
     */
    public String getTransactionToken() {
        if(!pendingTokenRequest) {
            if (this.transactionToken == null || this.transactionToken.equals("")) {
                this.getNewTransactionToken(new TokenCallback() {
                    @Override
                    public String onTokenObtained(String tokenValue) {
                        return null;
                    }
                });
            }
        }
        return this.transactionToken;
    }
    //endregion

    //region Sync Service Lifecycle Methods
    public boolean syncEngineIsBound = false;
    /**
     * Until the connection callback sets syncEngineIsBound, repeated calls start and bind again;
     * once bound, they only ask the engine to sync.
     */
    public void startSyncEngine() {
        if (!syncEngineIsBound) {
            startService(syncManagerIntent);
            bindService(syncManagerIntent, syncEngineConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncEngine.startSyncing(true);
        }
    }
    private ServiceConnection syncEngineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            SyncManager.SyncEngineBinder binder = (SyncManager.SyncEngineBinder) arg1;
            syncEngine = binder.getService();
            syncEngineIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (syncEngine != null) {
                syncEngine = null;
            }
            syncEngineIsBound = false;
        }
    };

    //endregion


    public class OPCache {
        private Boolean currentUserEncryptingData = null;
        private Boolean customerPreferencesShowNotifications = null;

        ApplicationState rec;

        public OPCache(ApplicationState rec) {
            this.rec = rec;
        }

        /**
         * Returns null and caches nothing while no database is open.
         */
        public Boolean isCustomerPreferencesShowNotifications() {
            if (this.customerPreferencesShowNotifications == null && rec.db != null) {
                this.customerPreferencesShowNotifications = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_show_notifications", true);
            }
            return this.customerPreferencesShowNotifications;
        }

        /**
         * Reads rec.db without a null check, so call it only after a database is open.
         */
        public boolean isCurrentUserEncryptingData() {
            if (this.currentUserEncryptingData == null) {
                this.currentUserEncryptingData = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", false);
            }
            return this.currentUserEncryptingData;
        }

        public void reset() {
            this.currentUserEncryptingData = null;
            this.customerPreferencesShowNotifications = null;
        }

        /**
         * Sets the cached value directly; null makes the next call read the database again.
         */
        public void setCustomerPreferencesShowNotifications(Boolean val) {
            this.customerPreferencesShowNotifications = val;
        }
    }
}
