/*
 * Shows the signed-in user's game profile screen: name, title, avatar, a count of assigned games,
 * and a pager holding a single badges tab. Each resume registers with EventBus, makes the avatar
 * open a full-screen picture picker, and starts UserProfileSync. That task downloads and parses
 * the profile in the background and counts games, then on the main thread loads the user from the
 * DB, fills the header and avatar, and reapplies phrases. A picked picture arrives through
 * onActivityResult, either directly or replayed in onResume from the arguments' "requestCode",
 * which opens the "dialog15" progress dialog and queues an UploadFile. Upload events from the bus
 * then drive that dialog; when the upload completes, another sync runs.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.ApplicationUploadEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.UploadFileProgressEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.OPTabPagerAdapter;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class GameProfileFragment extends OnPointFragment implements ApplicationEventListener,
        FileTransferProgressListener {

    private static final String LOG_TAG = "GameProfileFragment";
    private static final boolean DBG = false;
    /**
     * Application-wide state, set by whichever of onActivityCreated, onCreateView or onResume runs
     * first; the validation and language callbacks return early while it is still null.
     */
    private ApplicationState rec;
    private Activity context;
    private OPTabPagerAdapter mAdapter;
    private ViewPager2 mPager;
    /**
     * Stays -1 when the arguments carry no "com.garsavo.opmw.id"; this value is handed to the
     * badges tab.
     */
    private int gameId = -1;
    /**
     * True only when the hosting activity has a visible leftpane view.
     */
    private boolean mDualPane = false;
    /**
     * Written on the background thread by UserProfileSync and read by i18n on the main thread; a
     * value of 1 selects the singular phrase.
     */
    private int numberOfAssignedGames = 0;
    /**
     * Set to true when an upload reports state 5 and reset to false at the start of every sync's
     * background work.
     */
    private boolean clearProfileCache = false;
    /**
     * Null until a sync's onPostExecute loads the user from the DB; updateUserDetails and the
     * avatar lookup depend on it.
     */
    private User currentUser;

    /**
     * Filled in by the dialog's onReceiveDialog callback, so the upload handlers test it for null
     * before touching the dialog.
     */
    private ProgressDialog mProgress = null;
    /**
     * Used both as the startActivityForResult request code and as the "requestCode" value stored
     * in this fragment's arguments for replay.
     */
    private static final int AVATAR_IMAGE_SELECTED = 1;
    UploadFile uploadFile = null;
    /**
     * Path of the picked picture; it must be set before showDialogUploadUserAvatar builds the
     * UploadFile from it.
     */
    private String avatar_file = "";

    public static GameProfileFragment newInstance(Bundle args) {
        GameProfileFragment f = new GameProfileFragment();
        // A null args still yields an empty Bundle, so getArguments() is non-null here, and the
        // avatar click listener writes "requestCode" into it.
        if (args != null)
            f.setArguments(args);
        else
            f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so menu selections are left to the activity or other
        // fragments.
        switch (item.getItemId()) {
            default:
                break;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the first lifecycle method to find rec null calls setActiveFragment.
        if (rec == null) {
            rec = (ApplicationState) this.getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        View v = getActivity().findViewById(R.id.leftpane);
        mDualPane = v != null && v.getVisibility() == View.VISIBLE;
        context = this.getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public synchronized void onValidationUpdate(int vCode,
            String message) {
        if (rec == null)
            return;
        try {
            // Any exception thrown while handling the validation code is swallowed.
            ValidationUtils.processActivityValidationRequest(
                    GameProfileFragment.this.getActivity(), vCode, message, rec);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStateUpdate(int state, Bundle args) {
    }

    @Override
    public synchronized void onLanguageUpdate() {

        if (rec == null)
            return;
        try {
            // i18n reads getView(); if the view is not created yet, the exception is swallowed
            // here.
            i18n();
        } catch (Exception e) {
        }
    }

    /**
     * Only request code 1 (AVATAR_IMAGE_SELECTED) with a non-empty "com.garsavo.opmw.file" extra
     * starts an upload. avatar_file must be set before showDialogUploadUserAvatar runs, because
     * that method reads it. Any exception here drops the result silently.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        try {
            Logger.log(LOG_TAG, "Has file? " +
                    (data != null ? data.hasExtra("com.garsavo.opmw.file") : "null") +
                            "; requestCode = " + requestCode);
            if (requestCode == AVATAR_IMAGE_SELECTED && data != null) {
                // The path must be present and non-empty; an extra holding "" opens no dialog and
                // starts no upload.
                if (data.hasExtra("com.garsavo.opmw.file") &&
                    !data.getExtras().getString("com.garsavo.opmw.file").equals("")) {
                    avatar_file = data.getExtras().getString("com.garsavo.opmw.file");
                    // Passing -1 for both arguments means the new dialog gets no preset max or
                    // progress.
                    showDialogUploadUserAvatar(-1, -1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating through a themed context makes the tab indicators use the StyledIndicators
        // style.
        Context ctx = new ContextThemeWrapper(this.getActivity(), R.style.StyledIndicators);
        LayoutInflater localInflater =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = localInflater.inflate(R.layout.game_profile, container, false);
        // When this fragment is not hosted in the leftpane container, the root gets a white
        // background.
        if (getId() != R.id.leftpane) {
            View p = v.findViewById(R.id.parent);
            p.setBackgroundResource(R.drawable.onpoint_white);
        }

        if (rec == null) {
            rec = (ApplicationState) this.getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        mPager = v.findViewById(R.id.profilepager);

        mAdapter = new OPTabPagerAdapter(getChildFragmentManager(), getActivity(), mPager);

        // If the key is missing, the current value of gameId is kept as the default.
        if (getArguments() != null)
            gameId = getArguments().getInt("com.garsavo.opmw.id", gameId);

        final Bundle badgesArgs = new Bundle();
        badgesArgs.putInt("com.garsavo.opmw.id", gameId);
        badgesArgs.putBoolean("allbadges", true);
        // The tab title is looked up once, at creation; later language changes do not rename it.
        mAdapter.addTab("badges", GameBadgeFragment.class, badgesArgs, rec.phrases.getPhrase("game_badges"));

        mPager.setAdapter(mAdapter);
        TabLayout mTabs = v.findViewById(R.id.titles);
        // The mediator asks for each tab's text by position, which setTabTitle reads from the
        // adapter's tab list.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabs, mPager,
                (tab, position) -> applyTabTitle(GameProfileFragment.this, tab, position));
        tabLayoutMediator.attach();

        return v;
    }

    /**
     * Every "picfile" download replaces the avatar image with that file; other file types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileDownloadHandler(ApplicationDownloadEvent downloadEvent) {
        // Unwrap the download event.
        int action = downloadEvent.getAction();
        DownloadFile downloadFile = downloadEvent.getDownloadFile();

        // We only care about pictures here.
        if (downloadFile.getType().equals("picfile")) {
            updateUserAvatar(downloadFile.getFile().getAbsolutePath());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileUploadHandler(ApplicationUploadEvent uploadEvent) {
        // Unwrap the upload event.
        int action = uploadEvent.getAction();
        UploadFile uploadFile = uploadEvent.getUploadFile();

        // 3: upload completed
        if (action == 3 && mProgress != null) {
            Button b;

            b = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setText(rec.phrases.getPhrase("ok"));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog(GameProfileFragment.this);
                }
            });

        // 4: upload error
        } else if (action == 4) {
            Button b;

            if (mProgress != null) {
                // On an error, the dialog message is swapped for the upload failure phrase, and
                // the button is set up the same way as on completion.
                mProgress.setMessage(rec.phrases.getPhrase("upload_screen_error_could_not_upload"));

                b = mProgress.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setText(rec.phrases.getPhrase("ok"));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(GameProfileFragment.this);
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadProgressHandler(UploadFileProgressEvent progressEvent) {
        int progress = progressEvent.getProgress();
        int uploadState = progressEvent.getState();
        UploadFile uploadFile = progressEvent.getUploadFile();

        try {
            if (mProgress != null) {
                // The max is reset from the file size, cast to int, on every event before the
                // progress value is applied.
                if (uploadFile != null)
                    mProgress.setMax((int)uploadFile.getSize());

                // 2: uploading, 5: upload completed
                if (uploadState == 2)
                    mProgress.setMessage(rec.phrases.getPhrase("avatar_message_uploading"));
                else if (uploadState == 5) {
                    mProgress.setMessage(rec.phrases.getPhrase("upload_completed"));
                    // The flag is raised here, and the sync started on the next line clears it
                    // again in doInBackground.
                    clearProfileCache = true;
                    // Update profile details just in case.
                    new UserProfileSync().execute();
                }
                mProgress.setProgress(progress);
            }

        } catch (Exception e) {
        }
    }

    private void showDialogUploadUserAvatar(final int fileSize, final int progress) {
        // While a "dialog15" fragment exists, this returns before building the dialog or queuing
        // an upload, so a second pick made during an upload is dropped.
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog15");
        if (dialog != null) {
            return;
        }

        // Construct a bundle to pass the file type.
        Bundle args = new Bundle();
        args.putString("type", "upload");

        CustomDialogFragment newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, args,
                new DialogEventListener() {
                    @Override
                    public void onButtonClicked(int button, Bundle data) {
                        // Button 0 cancels the pool's current upload; every button, including 0,
                        // then removes the dialog.
                        if (button == 0) // Cancel Current
                        {
                            getAppState(GameProfileFragment.this).filePool.cancelCurrentUpload();
                        }
                        dismissDialog(GameProfileFragment.this);
                    }
                });

        // Construct a closure to grab the ProgressBar reference so later, dismissing the
        // dialog breaks the reference back to this dialog to prevent leaking the activity.
        newFragment
                .subscribeToDataEvents(new DialogDataListener() {
                    @Override
                    public void onReceiveDialog(Dialog dialog) {
                        // The shown dialog is cast to ProgressDialog and stored in mProgress. The
                        // preset max and progress apply only when both arguments are at least 0.
                        setProgressDialog(GameProfileFragment.this, (ProgressDialog) dialog);
                        if (fileSize > -1 && progress > -1) {
                            getProgressDialog(GameProfileFragment.this).setMax(fileSize);
                            getProgressDialog(GameProfileFragment.this).setProgress(progress);
                        }
                    }
                });

        newFragment.show(getFragmentManager(), "dialog15");

        File file = new File(avatar_file);

        // The size comes from file.length(), which is also the max that the progress handler later
        // sets on the dialog.
        uploadFile = new UploadFile(false, file, file.getName(), "", "",
                file.length(), false, "forum_avatar", 0);

        // Adding the upload to filePool is wrapped in a Runnable that is handed to
        // useTransferService, not run directly here.
        rec.useTransferService(new Runnable() {
            @Override
            public void run() {
                getAppState(GameProfileFragment.this).filePool.addUpload(uploadFile);
            }
        });

    }


    /**
     * Needs a created view. A count of 0 or 2 shows the plural "game_profile_active_games" phrase,
     * and a count of 1 shows the singular "game_profile_active_game".
     */
    private void i18n() {

        getActivity().setTitle(rec.phrases.getPhrase("game_profile"));
        // Update all phrases here!
        TextView num_of_games = getView().findViewById(R.id.num_of_games);
        // Concatenating with "" turns the int into text, because TextView.setText(int) would treat
        // the number as a resource id.
        num_of_games.setText("" + numberOfAssignedGames);
        if (numberOfAssignedGames != 1) {
            TextView activegames = (TextView) getView().findViewById(R.id.activegames);
            activegames.setText(rec.phrases.getPhrase("game_profile_active_games"));
        } else {
            TextView activegames = (TextView) getView().findViewById(R.id.activegames);
            activegames.setText(rec.phrases.getPhrase("game_profile_active_game"));
        }
    }

    /**
     * Static accessors like this let the anonymous listeners and UserProfileSync reach instance
     * fields and methods through an explicit fragment reference.
     */
    private static ProgressDialog getProgressDialog(GameProfileFragment gameProfileFragment) {
        return gameProfileFragment.mProgress;
    }

    private void dismissDialogLoadingFile() {
        // Removes the dialog fragment by tag in a new transaction; it does nothing if no
        // "dialog15" fragment is attached.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog15");
        if (prev != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(prev);
            ft.commit();
        }
    }

    private static void dismissDialog(GameProfileFragment gameProfileFragment) {
        gameProfileFragment.dismissDialogLoadingFile();
    }

    private static void refreshI18n(GameProfileFragment gameProfileFragment) {
        gameProfileFragment.i18n();
    }

    private static void setUserAvatar(GameProfileFragment gameProfileFragment, String absolutePath) {
        gameProfileFragment.updateUserAvatar(absolutePath);
    }

    private static User getCurrentUser(GameProfileFragment gameProfileFragment) {
        return gameProfileFragment.currentUser;
    }

    private static void setNumberOfAssignedGames(GameProfileFragment gameProfileFragment, int numberOfAssignedGames) {
        gameProfileFragment.numberOfAssignedGames = numberOfAssignedGames;
    }

    private static void resetProfileCache(GameProfileFragment gameProfileFragment) {
        gameProfileFragment.clearProfileCache = false;
    }

    public static void setCurrentUser(GameProfileFragment gameProfileFragment, User currentUser) {
        gameProfileFragment.currentUser = currentUser;
    }

    private static void refreshUserDetails(GameProfileFragment gameProfileFragment) {
        gameProfileFragment.updateUserDetails();
    }

    /**
     * Needs currentUser to be non-null and the view to exist; it is called only from
     * onPostExecute, whose catch absorbs a failure.
     */
    private void updateUserDetails() {
        TextView user_name = getView().findViewById(R.id.user_name);
        user_name.setText(currentUser.getName());
        TextView user_title = getView().findViewById(R.id.user_title);
        user_title.setText(currentUser.getTitle());
    }

    public static void setProgressDialog(GameProfileFragment gameProfileFragment, ProgressDialog progressDialog) {
        gameProfileFragment.mProgress = progressDialog;
    }

    private static ApplicationState getAppState(GameProfileFragment gameProfileFragment) {
        return gameProfileFragment.rec;
    }

    private void updateUserAvatar(String absolutePath) {
        ImageView user_avatar = getView().findViewById(R.id.user_avatar);
        // The drawable is decoded from the file at the given path and then shown in the avatar
        // ImageView.
        Drawable userAvatar = new BitmapDrawable(absolutePath);
        user_avatar.setImageDrawable(userAvatar);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops bus events from reaching this fragment while it is paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rec == null)
            rec = (ApplicationState) this.getActivity().getApplication();

        // Register here so we may receive events.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        Bundle args;

        // The picker was started on the activity, so its result goes to the activity (as
        // ResultsInterface) and is replayed here. Afterwards "requestCode" becomes 0, so a later
        // resume calls onActivityResult with code 0, which matches nothing.
        if (isVisible() &&
                (args = getArguments()) != null) {
            if (args.containsKey("requestCode")) {
                onActivityResult(args.getInt("requestCode"),
                        ((ResultsInterface) getActivity()).getResultCode(),
                        ((ResultsInterface) getActivity()).getResultIntent());

                args.putInt("requestCode", 0);
                ((ResultsInterface) getActivity()).setResultCode(0);
            }
        }

        if (getArguments() != null) {
            // Bundle.getInt without a default returns 0 when the key is absent, unlike
            // onCreateView, which keeps -1.
            gameId = getArguments().getInt("com.garsavo.opmw.id");
        }
        mPager = (ViewPager2) requireView().findViewById(R.id.pager);
        i18n();

        // Set up handler when clicking on the avatar.
        requireView().findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the request code in this fragment's arguments so that onResume replays
                // the picker result after the activity returns.
                getArguments().putInt("requestCode", AVATAR_IMAGE_SELECTED);
                Bundle args = new Bundle();
                args.putString("com.garsavo.opmw.from", "forumAvatar");
                args.putString("title",rec.phrases.getPhrase("upload_avatar"));
                args.putString("description",rec.phrases.getPhrase("upload_avatar_description"));
                // MyPicturesFragment is registered as the pending fragment under "mypictures"
                // before the full-screen activity is launched with the "fragmenttransaction"
                // extra.
                getAppState(GameProfileFragment.this).setPendingFragment(
                        MyPicturesFragment.newInstance(args), "mypictures");

                Intent intent = new Intent(getActivity(), FullScreenFragmentActivity.class);
                intent.putExtra("fragment", "fragmenttransaction");

                // Launch our activity so the user can pick an avatar picture.
                requireActivity().startActivityForResult(intent, AVATAR_IMAGE_SELECTED);

            }
        });

        // A fresh profile sync starts on every resume.
        new UserProfileSync().execute();
    }

    private void setTabTitle(TabLayout.Tab tab, int position)
    {
        // Throws if position is outside the adapter's tab list.
        tab.setText(mAdapter.mTabs.get(position).title);
    }

    private static void applyTabTitle(GameProfileFragment gameProfileFragment, TabLayout.Tab tab, int position) {
        gameProfileFragment.setTabTitle(tab,position);
    }

    /**
     * Represents an asynchronous Game Profile Sync task used to synchronize
     * game between the local DB and online server.
     */
    public class UserProfileSync extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the main thread. Its only outputs are what the parser writes through the app
         * state and the game count stored in numberOfAssignedGames.
         */
        @Override
        public Void doInBackground(Void... params) {
            resetProfileCache(GameProfileFragment.this);

            try {
                // The profile URL is fetched and each JSON object is handed to
                // Parser.parseGameProfile.
                SyncUtils.genericDownloadAndParse(GameProfileFragment.this.getAppState(GameProfileFragment.this), Request.getGameProfileURL(GameProfileFragment.this
                                .getAppState(GameProfileFragment.this)),
                        new SyncUtils.RunnableArg() {
                            @Override
                            public void run(JSONObject arg) {
                                Parser.parseGameProfile(arg, GameProfileFragment.this
                                        .getAppState(GameProfileFragment.this));
                            }
                        });
            } catch (OnPointParseException e) {
                // Check if we need to invalidate our access token.
                SyncUtils.isTokenStillAuthorized(GameProfileFragment.this.getAppState(GameProfileFragment.this),
                        e.getStatusCode(),
                        e.getvCode(),
                        true);
            }

            // The count comes from the local DB for the stored user id, whether or not the
            // download succeeded.
            setNumberOfAssignedGames(GameProfileFragment.this, getAppState(GameProfileFragment.this).db.getUserGameCount(PrefsUtils.getUserId(GameProfileFragment.this.
                    getAppState(GameProfileFragment.this)), true));
            return null;
        }

        @Override
        public void onPostExecute(Void empty) {
            // Runs on the main thread. The user is read from the DB first, because
            // updateUserDetails and the avatar lookup both dereference currentUser.
            try {
                // We have to do some refreshing of info from the DB after getting it
                // from the server.
                setCurrentUser(GameProfileFragment.this, getAppState(GameProfileFragment.this).db.getUserById(
                                PrefsUtils.getUserId(GameProfileFragment.this.
                                                getAppState(GameProfileFragment.this))));

                refreshUserDetails(GameProfileFragment.this);

                // Get the user's avatar.
                File file = FileUtils.getUserGravatar(GameProfileFragment.this.getAppState(GameProfileFragment.this), 0,
                        getCurrentUser(GameProfileFragment.this).getOplsID(),
                        "avatar" + getCurrentUser(GameProfileFragment.this).getUserID(),
                        getCurrentUser(GameProfileFragment.this).getAvatarSize(),
                        false);

                // Set the user's avatar if we have one.
                if (file != null)
                    setUserAvatar(GameProfileFragment.this, file.getAbsolutePath());

                // Reinstantiate all the i18n components.
                refreshI18n(GameProfileFragment.this);
            } catch (Exception e) {
                // We'll catch any exception and die gracefully and not display anything.
            }
        }
    }
}
