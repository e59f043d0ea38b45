package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.MobileContentTimeoutEvent;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Plays an audio or video nugget in a VideoView with a separate MediaController, keeps play time
 * and the bookmark in TimeUtils, and closes when playback completes or when the content timeout
 * dialog is left unanswered.
 */
public class PlayMediaScreen extends OnPointFragmentActivity implements
        ApplicationEventListener {

    private static final boolean DBG = false;
    private static final String LOG_TAG = "PlayMediaScreen";

    /**
     * The media controller shown in the interface.
     */
    private MediaController mediaController = null;

    /**
     * The video view.
     */
    private VideoView myVideoView = null;

    /**
     * The timer utilities, needed as this activity plays nuggets.
     */
    private TimeUtils timeUtils;

    /**
     * This holds the nugget type. If the nugget type is not video, a background
     * must be set.
     */
    private String nuggetType;

    /**
     * The nugget id. Necessary to grab the thumbnail for this screen.
     */
    private int nuggetId;

    /**
     * The language text and application state object.
     */
    private ApplicationState rec;

    /**
     * The playback monitor, in case the user pauses or otherwise does something
     * to disrupt playback.
     */
    private Timer playPauseMonitor;

    /**
     * Indicates whether the activity has already been resumed once.
     */
    private boolean started = false;

    /**
     * The display rotation when a video was opened.
     */
    private int startingRotation = 0;

    /**
     * The requested orientation when a video was opened, restored when finishing.
     */
    private int startingOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Set when the timeout dialog is shown and cleared by its button, so a second timeout event
     * does not stack another dialog.
     */
    private boolean autoCloseDialogShowing = false;

    /**
     * Created with the activity, so the auto-close runnable runs on the thread that built it, the
     * main thread.
     */
    private Handler autoCloseTimerHandler = new Handler();

    /**
     * Posted for 15 seconds when the timeout dialog appears; a reset event removes it before it
     * fires.
     */
    private Runnable autoCloseTimerRunnable = new Runnable() {
        @Override
        public void run() {

            removeTimeoutDialog(PlayMediaScreen.this);
            finish();
        }
    };


    /**
     * This will force the screen to refresh.
     */
    private void i18n() {

        setTitle(rec.phrases
                .getPhrase("nugget_video_header"));

    }

    /**
     * Check playback, and keep track of timing/bookmark data.
     */
    private void monitorPlayback() {

        // A new Timer is made each time, since onPause cancels the old one and a cancelled
        // java.util.Timer takes no new tasks. The task runs on the timer's own thread, first at
        // once and then every 1000 ms.
        playPauseMonitor = new Timer();

        playPauseMonitor.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // When not playing, or with no VideoView, the time interval is closed and the
                    // position kept as bookmark; when playing, an interval is opened.
                    if (!(getVideoView(PlayMediaScreen.this) != null && getVideoView(
                            PlayMediaScreen.this).isPlaying())) {
                        if (getTimeUtils(PlayMediaScreen.this) != null) {
                            getTimeUtils(PlayMediaScreen.this)
                                    .recordEndTime();
                            getTimeUtils(PlayMediaScreen.this).setBookmark(
                                    getVideoView(PlayMediaScreen.this)
                                            .getCurrentPosition());
                        }
                    } else {
                        if (getTimeUtils(PlayMediaScreen.this) != null) {
                            getTimeUtils(PlayMediaScreen.this)
                                    .recordStartTime();
                        }
                    }
                } catch (Exception ex) {

                }

            }
        }, 0, 1000);

    }

    /**
     * Get the VideoView. We use a getter as we're running in an anonymous
     * class.
     */
    public static VideoView getVideoView(PlayMediaScreen instance) {
        return instance.myVideoView;
    }

    /**
     * Get the timeUtils from the activity, as we need to be able to get to it
     * from an anonymous class.
     *
     * @param instance
     *            The activity.
     * @return the time utilities.
     */
    public static TimeUtils getTimeUtils(PlayMediaScreen instance) {
        return instance.timeUtils;
    }

    /**
     * For audio files, the user needs to see a background image. This sets the
     * background image.
     */
    private void setBackgroundImage() {

        // A video draws its own frames, so only other nugget types get a background.
        if (nuggetType.equals("video")) {
            return;
        }

        // set the background as either the thumbnail or the audio image
        BitmapDrawable d = null;
        Resources r = getResources();

        FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
        // Thumbnails are stored as "n" plus the nugget id, so nugget 42 is read from "n42" in the
        // thumbnail directory.
        String filename = "n" + nuggetId;
        File f = new File(Path.THUMBNAIL_DIRECTORY, filename);
        // A file of 48 bytes or less counts as no thumbnail and the default audio image is used
        // instead.
        if (f.exists() && f.length() > 48) { // See if a thumbnail for the
            // nugget exists
            d = new BitmapDrawable(r, f.getAbsolutePath());
        } else {

            try {
                // If the resource is not a BitmapDrawable the cast throws, d stays null and no
                // background is set.
                d = (BitmapDrawable) r
                        .getDrawable(R.drawable.g_audio);
            } catch (Exception ex) {

            }
        }

        if (d != null) {
            try {
                d.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                myVideoView.setBackgroundDrawable(d);
            } catch (Exception ex) {

            }

        }

    }

    /**
     * Whatever the name, this always clears the flag, so the next timeout event may show the
     * dialog again.
     */
    public static void setAutoCloseDialogShowing(PlayMediaScreen instance) {
        instance.autoCloseDialogShowing = false;
    }

    public static void removeTimeoutDialog(PlayMediaScreen instance) {
        // 34 is the timeout dialog's id; removeDialogFragment looks it up under the tag
        // "dialog34", the same tag used when it is shown.
        instance.removeDialogFragment(34);
    }

    private void removeDialogFragment(int dialogTag) {

        FragmentManager fm = getSupportFragmentManager();
        Fragment df = fm.findFragmentByTag("dialog" + dialogTag);
        if (df != null) {

            fm.beginTransaction().remove(df).commitAllowingStateLoss();
        }

    }

    /**
     * Creation method. Get all the UI elements, and retrieve any information we
     * might need from the starting intent.
     *
     * @param savedInstanceState
     *            The bundle
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save the state we have
        rec = ((ApplicationState) getApplication());
        rec.setActiveActivity(this);

        try {
            Intent i = getIntent(); // Retrieve passed-in data
            // All three extras are required; otherwise the user gets an error toast and the screen
            // closes.
            if (i.hasExtra("com.garsavo.opmw.filename")
                    && i.hasExtra("com.garsavo.opmw.nuggetid")
                    && i.hasExtra("com.garsavo.opmw.nuggettype")) {

                // Grab the file name, nugget type and nugget id
                String filename = getIntent().getStringExtra(
                        "com.garsavo.opmw.filename");
                nuggetType = getIntent().getStringExtra(
                        "com.garsavo.opmw.nuggettype");

                nuggetId = getIntent().getIntExtra(
                        "com.garsavo.opmw.nuggetid", 0);

                // Videos are played in landscape
                if (nuggetType.equals("video")) {

                    Display display = ((WindowManager) getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay();
                    try {
                        // The rotation is kept for reference.
                        // getOrientation serves only if getRotation throws.
                        startingRotation = display.getRotation();
                    } catch (Exception ex) {
                        startingRotation = display.getOrientation();
                    }

                    startingOrientation = this.getRequestedOrientation();

                    // Sensor landscape allows both landscape directions.
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                    Bundle inBundle = getIntent().getExtras();
                    // -1 means no skill profile; the same lookup is repeated for the options menu
                    // and its actions.
                    int skillProfileId = inBundle.containsKey("com.garsavo.opmw.skillprofileid") ? inBundle.getInt("com.garsavo.opmw.skillprofileid") : -1;
                    // With a skill profile the action bar stays visible
                    if (skillProfileId != -1) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().show();
                        }
                    }
                    // Running in fullscreen
                    else {
                        this.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getSupportActionBar().hide();
                    }

                }

                setContentView(R.layout.simplevideo);

                // A negative id leaves timeUtils null, and every later use of timeUtils checks for
                // null. TimeUtils always gets the type "nugget", whatever nuggetType holds.
                if (nuggetId > -1) {
                    timeUtils = new TimeUtils(rec, nuggetId,
                            "nugget");
                }

                // this VideoView does not have a native control bar, we use a
                // separate MediaController
                myVideoView = (VideoView) findViewById(R.id.video_view);
                // A file name containing a path is used as is, otherwise the
                // file is looked up in the content directory.
                if (filename.contains("/")) {
                    // For example "dir/a.mp4" becomes the prefix plus "dir/a.mp4", while "a.mp4"
                    // becomes the prefix plus CONTENT_DIRECTORY plus "/a.mp4".
                    myVideoView.setVideoURI(Uri
                            .parse(Path.CONTENT_PROVIDER_PREFIX
                                    + filename));
                } else {
                    myVideoView
                            .setVideoURI(Uri
                                    .parse(Path.CONTENT_PROVIDER_PREFIX
                                            + Path.CONTENT_DIRECTORY
                                            + "/"
                                            + filename));
                }

                // This keeps the screen from going dark while media is playing.
                myVideoView.setKeepScreenOn(true);

                myVideoView
                        .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            public boolean onError(MediaPlayer mp, int what,
                                                   int extra) {

                                // Returning false leaves the error to VideoView's own handling.
                                return false;
                            }
                        });

                myVideoView
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Center video to screen
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        myVideoView.getLayoutParams());
                                // Centering needs a RelativeLayout parent; the new params copy the
                                // current ones and add only this rule.
                                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                myVideoView.setLayoutParams(params);
                            }
                        });

                // rewind and close when playback completes
                myVideoView
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer perhaps) {
                                // The position is set back to 0 before finishing, since onPause
                                // stores the current position as the bookmark.
                                perhaps.seekTo(0);
                                finish();
                            }
                        });

                // instantiate the media controller
                mediaController = new MediaController(this);

                mediaController.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) { // Clicks on the controller are ignored
                    }
                });

                // listen for focus changes
                myVideoView
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v,
                                                      boolean hasFocus) {
                                // If playing, record start time - otherwise
                                // end time and bookmark.
                                if (getVideoView(PlayMediaScreen.this)
                                        .isPlaying()) {
                                    // When focus changes during playback, timing restarts only if
                                    // an end time was recorded, so an open interval is not started
                                    // again.
                                    if (getTimeUtils(PlayMediaScreen.this) != null
                                            && getTimeUtils(
                                            PlayMediaScreen.this).didRecordEndTime)
                                        getTimeUtils(PlayMediaScreen.this)
                                                .recordStartTime();
                                } else {
                                    if (getTimeUtils(PlayMediaScreen.this) != null) {
                                        getTimeUtils(PlayMediaScreen.this)
                                                .recordEndTime();
                                        getTimeUtils(PlayMediaScreen.this)
                                                .setBookmark(
                                                        getVideoView(
                                                                PlayMediaScreen.this)
                                                                .getCurrentPosition());

                                    }

                                }
                            }
                        });

                // The controller and the view are tied both ways before show(); setBackgroundImage
                // needs myVideoView already found.
                mediaController.setMediaPlayer(myVideoView);
                myVideoView.setMediaController(mediaController);
                setBackgroundImage();
                myVideoView.requestFocus();
                mediaController.show();

                mediaController.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks on the controller are ignored
                    }
                });

            } else {
                // oops, we lost something. Tell the user and get out.
                Messenger.displayToast(
                        "generic_error_item_not_retrieved",
                        -3,
                        rec);
                finish();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * The menu of the activity.
     *
     * @param menu
     *            The Options Menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        Bundle inBundle = getIntent().getExtras();
        int skillProfileId = inBundle.containsKey("com.garsavo.opmw.skillprofileid") ? inBundle.getInt("com.garsavo.opmw.skillprofileid") : -1;
        MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, nuggetId, "nugget");
        return true;
    }

    @Override
    public void onLanguageUpdate() {
        if (rec == null) {
            return;
        }

        try {
            i18n();

        } catch (Exception ex) {

        }
    }

    @Subscribe
    public void onMobileContentTimeout(MobileContentTimeoutEvent event) {

        Fragment df = (Fragment) getSupportFragmentManager()
                .findFragmentByTag("dialog34");

        // Nothing to show if this is a reset or the dialog is already displayed
        if ((event.getParams() != null && event.getParams().containsKey("reset")) || ((df != null && df.isResumed()) || autoCloseDialogShowing))

        {
            // Any event with a reset key shows nothing, but only reset true cancels the pending
            // auto-close.
            if (event.getParams() != null && event.getParams().getBoolean("reset", false)) {
                autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable);
            }

        } else {
            // Tell the user that the content timed out
            Bundle args = new Bundle();
            args.putString("title", rec.phrases
                    .getPhrase("mobile_content_timeout"));
            args.putString("message",
                    rec.phrases.getPhrase("timeout_msg"));
            // Not cancelable, so the dialog ends only by its button or by the auto-close after 15
            // seconds.
            args.putBoolean("cancelable", false);
            args.putString("yes",
                    rec.phrases.getPhrase("dismiss"));
            CustomDialogFragment newDialog = CustomDialogFragment
                    .newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args);
            newDialog
                    .subscribeToDialogEvents(new DialogEventListener() {

                        @Override
                        public void onButtonClicked(int which,
                                                    Bundle buttonBundle) {
                            // Button 0 removes the dialog, posts a reset event, which the handler
                            // above treats as cancelling the auto-close, and clears the flag.
                            // Other buttons do nothing.
                            if (which == 0) {
                                removeTimeoutDialog(PlayMediaScreen.this);

                                Bundle resetParams = new Bundle();
                                resetParams.putBoolean("reset", true);
                                EventBus.getDefault()
                                        .post(new MobileContentTimeoutEvent(
                                                resetParams));
                                setAutoCloseDialogShowing(PlayMediaScreen.this);
                            }

                        }

                    });
            newDialog.show(getSupportFragmentManager(), "dialog34");
            // The flag is set right after show, because the dialog fragment may not be found by
            // its tag until the transaction runs.
            autoCloseDialogShowing = true;

            // Close the screen if the dialog is not dismissed in time
            autoCloseTimerHandler.postDelayed(autoCloseTimerRunnable, 15 * 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Flag from parent - will indicate whether the parent is a skill profile or not
        switch (item.getItemId()) {
            // Up finishes the screen; every other item goes to the skill profile menu handler and
            // counts as handled.
            case android.R.id.home:
                finish();
                return true;
            default:
                Bundle inBundle = getIntent().getExtras();
                int skillProfileId = inBundle.containsKey("com.garsavo.opmw.skillprofileid") ? inBundle.getInt("com.garsavo.opmw.skillprofileid") : -1;
                MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(), skillProfileId, nuggetId, "nugget", this);
                return true;
        }

    }

    /**
     * Pause playback and record the end time and bookmark.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (timeUtils != null) {
                timeUtils.recordEndTime();
            }

            // Cancelling the monitor stops further ticks while paused; onResume starts a new one.
            if (playPauseMonitor != null) {
                playPauseMonitor.cancel();
            }

            if (myVideoView != null) {
                if (timeUtils != null) {
                    timeUtils.setBookmark(myVideoView
                            .getCurrentPosition());
                }
                try {
                    myVideoView.pause();
                } catch (Exception ex) {

                }
            }

            // Orientation and the active activity are restored only when finishing, so a pause
            // that does not finish the screen keeps landscape.
            if (this.isFinishing()) {

                this.setRequestedOrientation(startingOrientation);

                rec.resetActiveActivity(this);

            }

        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        autoCloseTimerHandler.removeCallbacks(autoCloseTimerRunnable);
        super.onDestroy();
    }

    /**
     * Resume playback from the bookmark.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rec == null) {
            rec = (ApplicationState) getApplication();
        }
        rec.setActiveActivity(this);
        if (myVideoView != null) {
            if (timeUtils != null) {
                // Playback resumes from the bookmark stored by onPause or by the monitor.
                myVideoView.seekTo(timeUtils.getBookmark());
            }

            myVideoView.start();
        }

        // Every second, check if the play status has changed, and record a
        // change to update/sync time.
        monitorPlayback();
        // The title is refreshed from the phrases only on resumes after the first.
        if (started) {

            i18n();
        }
        started = true;
    }

    /**
     * Handle validation for the activity.
     */
    @Override
    public synchronized void onValidationUpdate(int messageType,
                                                String errorMessage) {
        if (rec == null) {
            return;
        }
        try {
            ValidationUtils.processActivityValidationRequest(this,
                    messageType, errorMessage, rec);

        } catch (Exception ex) {

        }

    }

    @Override
    public void onStateUpdate(int type, Bundle b) {

    }

    public void onThumbnailDownload(String filePath, int nuggetId) {

    }

}
