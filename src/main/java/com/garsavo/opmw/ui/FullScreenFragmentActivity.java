/*
 * Hosts a single full-screen fragment, chosen by the launching Intent's "fragment" extra and added
 * to the details container, and relays events from the rest of the app to whatever fragments are
 * showing. Key presses, download progress, application state, language and validation updates are
 * fanned out to the fragments in the left pane and details containers. Test dialog calls go only
 * to fragments that registered through addTestResponseListener. The activity registers on the
 * EventBus between onResume and onPause, and it records itself as the application's active
 * activity. Activity results are stored so that fragments can read them back through the
 * ResultsInterface getters.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.containers.ActionBarEvent;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.TestResponseListener;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.VideoEnabled;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implementing the listener interfaces lets this activity stand in wherever such a listener is
 * expected and forward each call to the matching fragments.
 */
public class FullScreenFragmentActivity extends OnPointFragmentActivity
        implements ApplicationEventListener, AssignmentDownloadProgressListener, FileTransferProgressListener,
        TestResponseListener, ResultsInterface, ForumsWebView.OnFragmentInteractionListener {

    /**
     * Tag for the Log.e calls in openCorrectFragment.
     */
    private static final String LOG_TAG = "FullScreenFragmentActivity";
    private static final boolean DBG = false;
    /**
     * Last result code from onActivityResult or setResultCode, whichever ran last; 0 until either
     * runs.
     */
    private int resultCode = 0;
    /**
     * Data Intent paired with resultCode; null until a result arrives or setResultIntent is
     * called.
     */
    private Intent resultIntent = null;
    /**
     * Application object cast to ApplicationState; it is needed for the pending fragment, the
     * active-activity tracking and the link handling in IntentUtils.
     */
    public ApplicationState rec;
    /**
     * Only stored and returned through the ResultsInterface accessors; nothing in this class
     * compares it with incoming request codes.
     */
    private int myMediaRequestCode = 0;
    /**
     * Fragments registered for test callbacks, kept apart from the showing fragments. ArrayList
     * allows duplicates, so a fragment added twice gets each dialog call twice, and one remove
     * call drops only one entry.
     */
    ArrayList<Fragment> testResponseSubscribers = new ArrayList<>();

    /**
     * Builds a new list on each call with at most two entries: the left pane fragment first, then
     * the details fragment. The list is empty when neither container holds a fragment. Every
     * broadcast method uses this order, so the left pane is always told first.
     */
    public ArrayList<Fragment> getCurrentlyShowingFragments() {
        ArrayList<Fragment> shownFragments = new ArrayList<>();
        Fragment left = getSupportFragmentManager().findFragmentById(R.id.leftpane);
        if (left != null)
            shownFragments.add(left);
        Fragment details = getSupportFragmentManager().findFragmentById(R.id.details);
        if (details != null)
            shownFragments.add(details);

        return shownFragments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field starts null, and it must be set before openCorrectFragment reads the pending
        // fragment from it.
        if (rec == null)
            rec = (ApplicationState) getApplication();
        // Portrait is locked only when the SessionUtils device check passes and the requested
        // fragment is TestFragment; the lock is applied before the layout is inflated.
        if (SessionUtils.isCiscoCius()) {
            if (getIntent() != null && getIntent().hasExtra("fragment")) {
                if (getIntent().getStringExtra("fragment").equals("TestFragment")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
        // The layout must be in place before the context menu lookup and before any fragment is
        // added to R.id.details.
        setContentView(R.layout.fullscreen_fragment_layout);
        registerForContextMenu(findViewById(R.id.parent));

        // The ShortcutFragment screen shows the home icon rather than the up arrow, which matches
        // onOptionsItemSelected skipping goHome for it. The mask holds the same two flags as the
        // value, so other display options stay as they were.
        if (getIntent() != null && getIntent().hasExtra("fragment")
                && getIntent().getStringExtra("fragment").equals("ShortcutFragment"))
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        else
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // Any exception from these resource lookups is caught and ignored, so onCreate always goes
        // on to fragment setup.
        try {

            int mTitleResource =
                    getResources().getIdentifier("action_bar_title", "id", getPackageName());
            View mTitleView = getWindow().getDecorView().findViewById(mTitleResource);
            if (mTitleView == null) {
                int mTitleResource2 =
                        getResources().getIdentifier("action_bar_title", "id", getPackageName());
                mTitleView = getWindow().getDecorView().findViewById(mTitleResource2);
            }
            if (mTitleView == null) {
                int actionBarId = getResources().getIdentifier("action_bar", "id", getPackageName());
                getWindow().getDecorView().findViewById(actionBarId);
            }
        } catch (Exception ex) {
        }

        // On recreation the FragmentManager restores the fragment that was already added, so
        // adding it again here would put a second copy into details.
        if (savedInstanceState == null)
            openCorrectFragment();

        handleActionBar();
    }

    /**
     * Picks one branch by the "fragment" extra. Most branches add a new fragment to R.id.details;
     * CustomDialogFragment is shown as a dialog instead. Without the extra, or with a value no
     * branch matches, nothing is added. Errors are logged rather than rethrown, so a failure
     * leaves the container empty while the activity stays open.
     */
    private void openCorrectFragment() {
        try {
            if (getIntent().hasExtra("fragment")) {

                // Clears the flag that a previous intent's playback branch may have set; only the
                // PlayCourseScreen and PlayScormScreen branches add it back.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Bundle b = new Bundle();
                // Having the extra implies getExtras is non-null, so this copy of all the extras
                // can be handed to the newInstance factories.
                b.putAll(getIntent().getExtras());
                String fragmentType = getIntent().getStringExtra("fragment");
                // Depends on a fragment and label stored in ApplicationState before this activity
                // was started; this activity does not check them itself.
                if (fragmentType.equals("fragmenttransaction")) {
                    // just set up the fragment transaction that was saved
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.details, rec.getPendingFragment(),
                            rec.getPendingFragmentLabel())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
                } else if (fragmentType.equals("ShortcutFragment")) {
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = ShortcutFragment.Companion.newInstance(b);
                    // The intent's own extras are set as arguments after construction, so the
                    // fragment sees the full set of extras.
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("PlayCourseScreen")) {

                    // Keeps the display awake for course playback; the flag lasts until the next
                    // openCorrectFragment call that carries a fragment extra, or until the window
                    // goes away.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = PlayCourseFragment.Companion.newInstance(b);
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("PlayScormScreen")) {

                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = PlayScormFragment.newInstance(b);
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("SearchFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = SearchFragment.newInstance(b);
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("ForumItemsFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment frag = ForumItemsFragment.newInstance(b);
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("GamesNavigationFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Created directly with an empty Bundle, not the extras, and tagged "gameNav"
                    // so that it can be found by tag.
                    Fragment frag = new GamesNavigationFragment();
                    frag.setArguments(new Bundle());
                    ft.add(R.id.details, frag, "gameNav");

                    ft.commit();
                } else if (fragmentType.equals("FileTransferManager")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The factory takes no arguments, so the extras reach the fragment only
                    // through setArguments.
                    Fragment frag = FileTransferManagerFragment.Companion.newInstance();
                    frag.setArguments(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("TestFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // These factories take the extras directly, with no separate setArguments
                    // step.
                    TestFragment frag = TestFragment.newInstance(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("UserListFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    UserListFragment frag = UserListFragment.newInstance(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("MyFilesFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    MyFilesFragment frag = MyFilesFragment.newInstance(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("MyMediaFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    MyMediaFragment frag = MyMediaFragment.newInstance(getIntent().getExtras());
                    ft.add(R.id.details, frag);
                    ft.commit();
                } else if (fragmentType.equals("CustomDialogFragment")) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Create and show the dialog.
                    DialogFragment newFragment = CustomDialogFragment.newInstance(getIntent().getIntExtra("_id", -1),
                            getIntent().getExtras(), getSupportFragmentManager());
                    // Shown as a dialog under the tag "dialog15" instead of going into details;
                    // "_id" falls back to -1 when the extra is missing.
                    newFragment.show(getSupportFragmentManager(), "dialog15");
                }
            }
        } catch (Exception ex) {
            // Logged and swallowed, so the deep-link step below still runs.
            Log.e(LOG_TAG, "Could not open fragment", ex);
        }
        // Runs even without a "fragment" extra and even when fragment setup failed, so a launch
        // can carry only a deep link.
        try {
            if (getIntent() != null && getIntent().hasExtra("deeplink"))
                IntentUtils.handleCellCastProtocolLinks(Uri.parse(getIntent().getStringExtra("deeplink")),
                        rec, this, true);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not handle deep link", ex);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every KeyDownListener fragment receives the key, because each call is evaluated before
        // it is OR-ed in. For example, left returns true and details returns false, so handled is
        // true and the superclass is skipped; the superclass runs only when no fragment handled
        // the key.
        boolean handled = false;
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof KeyDownListener) {
                boolean handledValue = ((KeyDownListener) fragment).onKeyDown(keyCode, event);
                handled = handled || handledValue;
            }
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        try {
            EventBus.getDefault().unregister(this);
            if (isFinishing()) {
                rec.resetActiveActivity(this);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The last KeyDownListener in the list wins, so a listening details fragment takes
            // precedence over the left pane.
            boolean listener = false;
            Fragment keyDownFragment = null;
            for (Fragment fragment : getCurrentlyShowingFragments()) {
                if (fragment instanceof KeyDownListener) {
                    listener = true;
                    keyDownFragment = fragment;
                }
            }
            // While any listening fragment is shown, the default back behaviour never runs. If
            // that fragment is also VideoEnabled, back goes to its web chrome client; otherwise
            // back does nothing.
            if (listener) {
                if (keyDownFragment instanceof VideoEnabled) {
                    ((VideoEnabled) keyDownFragment).getWebChromeClient().onBackPressed();
                }
            } else
                super.onBackPressed();
        } catch (Exception ex) {

        }

    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        try {
            if (rec == null)
                rec = (ApplicationState) getApplication();
            // Marks this as the application's active activity on each resume, since another
            // activity may have taken that slot while this one was paused.
            rec.setActiveActivity(this);
            // EventBus rejects registering the same subscriber twice, so registration is guarded.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as those in the options
        // menu code, see the new extras. The new fragment is added to details, not swapped in, so
        // the earlier one stays in the container.
        setIntent(intent);
        openCorrectFragment();
    }

    /************************** ASSIGNMENT PROVIDER INTERFACE METHODS *******************/

    @Subscribe
    public void handleAssignmentFileDownloadProgress(DownloadProgressEvent item) {
        // EventBus delivers on the posting thread by default; the work moves to the UI thread
        // before fragments are looked up and called.
        FullScreenFragmentActivity.this.runOnUiThread(new Runnable() {
            public void run() {

                FullScreenFragmentActivity.this.onAssignmentFileDownloadProgress(item.getProgress(),
                        item.getItemType(), item.getId(), item.getState());

            }
        });
    }

    /**
     * Forwards to each showing fragment that implements the same listener, in left-then-details
     * order.
     */
    @Override
    public void onAssignmentFileDownloadProgress(int current, String itemType, int itemId, int state) {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof AssignmentDownloadProgressListener) {
                ((AssignmentDownloadProgressListener) fragment).onAssignmentFileDownloadProgress(current, itemType,
                        itemId, state);
            }
        }
    }

    /**
     * Same fan-out as progress updates, for a download moved up in priority.
     */
    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload ad) {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof AssignmentDownloadProgressListener) {
                ((AssignmentDownloadProgressListener) fragment).onAssignmentFileDownloadPrioritized(ad);
            }
        }
    }

    /**
     * Same fan-out, for a download taken out of the list.
     */
    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload ad) {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof AssignmentDownloadProgressListener) {
                ((AssignmentDownloadProgressListener) fragment).onAssignmentFileDownloadRemoved(ad);
            }
        }
    }

    /************************** TEST RESPONSE LISTENER DECLARATIONS *******************/
    public void addTestResponseListener(Fragment listener) {
        // Null fragments are ignored; no duplicate check is made.
        if (listener != null && testResponseSubscribers != null)
            testResponseSubscribers.add(listener);
    }

    public void removeTestResponseListener(Fragment listener) {
        if (listener != null && testResponseSubscribers != null)
            testResponseSubscribers.remove(listener);
    }

    /************************** TEST RESPONSE LISTENER METHODS *******************/
    @Override
    public ArrayList<Question> getCurrentUserQuestions() {
        // Answers from the first registered TestResponseListener in registration order, and
        // returns null when none is registered, so callers must handle null. Entries that do not
        // implement the interface are skipped.
        for (Fragment fragment : testResponseSubscribers) {
            if (fragment instanceof TestResponseListener) {
                return ((TestResponseListener) fragment).getCurrentUserQuestions();
            }
        }
        return null;
    }

    @Override
    public void onDismissDialog(int activeQuestion) {
        // Unlike getCurrentUserQuestions, every registered listener is notified, not just the
        // first.
        for (Fragment fragment : testResponseSubscribers) {
            if (fragment instanceof TestResponseListener) {
                ((TestResponseListener) fragment).onDismissDialog(activeQuestion);
            }
        }
    }

    @Override
    public void onShowDialog(int activeQuestion) {
        for (Fragment fragment : testResponseSubscribers) {
            if (fragment instanceof TestResponseListener) {
                ((TestResponseListener) fragment).onShowDialog(activeQuestion);
            }
        }
    }

    /************************** FILE TRANSFER PROGRESS LISTENER METHODS *******************/
    public void onFileUploadPrioritized(UploadFile uf) {
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof FileTransferManagerFragment) {
            }

        }
    }

    /******************** APPLICATION EVENT LISTENER METHODS **************************/
    public void goHome() {
        // When the back stack is non-empty, only its top entry is popped, by id. For example, with
        // a count of 3, index 2 is removed inclusively. A fragment still in the left pane is
        // refreshed by calling onResume directly. A left pane container with no fragment in it
        // means the screen is single-pane, so the activity finishes.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentManager.BackStackEntry bse = null;
            if (fragmentManager.getBackStackEntryCount() > 0)
                bse = fragmentManager
                        .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            if (bse != null) {
                fragmentManager.popBackStack(bse.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment f = fragmentManager.findFragmentById(R.id.leftpane);
                if (f != null) {
                    f.onResume();
                } else if (findViewById(R.id.leftpane) != null) {
                    // only one pane anyhow, so end this activity
                    finish();
                }
            } else {
                // With an empty back stack the activity finishes, unless the application's active
                // fragment is MainFragment; a null active fragment also finishes it.
                if (rec.getActiveFragment() == null
                        || !rec.getActiveFragment().getClass().getName()
                        .equals("com.garsavo.opmw.ui.MainFragment"))
                    finish();
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Finishes immediately, with none of the back-stack handling in goHome.
     */
    public void exitActivity() {
        finish();
    }

    /**
     * Passes the state code and bundle unchanged to each showing ApplicationEventListener
     * fragment.
     */
    @Override
    public void onStateUpdate(int state, Bundle bundle) {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof ApplicationEventListener) {
                ((ApplicationEventListener) fragment).onStateUpdate(state, bundle);
            }
        }
    }

    /**
     * Same fan-out for validation results, with the type and error text passed through.
     */
    @Override
    public void onValidationUpdate(int type, String error) {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof ApplicationEventListener) {
                ((ApplicationEventListener) fragment).onValidationUpdate(type, error);
            }
        }
    }

    /**
     * Same fan-out, so showing fragments can reload their text.
     */
    @Override
    public void onLanguageUpdate() {
        // inform all fragments about this event
        for (Fragment fragment : getCurrentlyShowingFragments()) {
            if (fragment instanceof ApplicationEventListener) {
                ((ApplicationEventListener) fragment).onLanguageUpdate();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // With the custom back action set, the up press becomes an ActionBarEvent for bus
        // subscribers. Otherwise it calls goHome, except on the ShortcutFragment screen, where it
        // is consumed with no effect.
        if (id == android.R.id.home) {
            if (getCustomBackAction()) {
                EventBus.getDefault().post(new ActionBarEvent());
            } else if (getIntent() == null || !getIntent().hasExtra("fragment")
                    || !getIntent().getStringExtra("fragment").equals("ShortcutFragment")) {
                goHome();
            }
            return true;
        } else if (id == R.id.menu_classic) {
            // From the shortcut screen, this asks IntentUtils to switch to the standard view, the
            // same way scanned links and deep links are handled.
            if (getSupportFragmentManager().findFragmentById(R.id.details) instanceof ShortcutFragment)
                IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/showstandard"), rec,
                        this);
            else if (!rec.db
                    .getStringUserPreference(PrefsUtils.getUserId(rec),
                            "user_pref_shortcut", "none")
                    .equals("none")) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment fragment = new ShortcutFragment();
                Bundle args = new Bundle();
                // The stored shortcut id defaults to -1, and "nonwifisync" defaults to false when
                // the intent lacks it.
                args.putInt("com.garsavo.opmw.shortcutid",
                        rec.db.getIntUserPreference(PrefsUtils.getUserId(rec),
                                "user_pref_shortcut_id", -1));
                args.putBoolean("nonwifisync", (getIntent().hasExtra("nonwifisync") ? getIntent()
                                .getBooleanExtra("nonwifisync", false)
                                : false));
                fragment.setArguments(args);
                // Replacing details and adding the change to the back stack lets back or goHome
                // return to the earlier screen.
                ft.replace(R.id.details, fragment, "shortcut").addToBackStack(null).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateRefreshStatus(boolean refreshing) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // For MainFragment the mask includes HOME_AS_UP but the value does not, so the up
            // arrow is cleared and the logo is shown. Any exception, such as having no active
            // fragment, leaves the current options unchanged.
            if (rec != null && rec.getActiveFragment().getClass().getName()
                    .equals("com.garsavo.opmw.ui.MainFragment")) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            } else
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        } catch (Exception ex) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code and data are stored for every request code before the scanner check, so
        // fragments can read any result through the getters.
        this.resultCode = resultCode;
        this.resultIntent = data;
        // Only the scanner's request code is parsed. Only contents that start with the app's link
        // scheme go to IntentUtils; any other scanned text is ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // handle scan result
            IntentResult scanResult =
                    IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // process the scan result
            if (scanResult != null && scanResult.getContents() != null) {
                if (scanResult.getContents().startsWith("cellcast://")) {
                    try {
                        IntentUtils.handleCellCastProtocolLinks(Uri.parse(scanResult.getContents().toString()),
                                rec, this, null);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public int getMyMediaRequestCode() {
        return myMediaRequestCode;
    }

    @Override
    public int getResultCode() {
        // Returns 0 until a result has been received or set.
        return resultCode;
    }

    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    public void setMyMediaRequestCode(int requestCode) {
        // Only stored for later reads through getMyMediaRequestCode.
        this.myMediaRequestCode = requestCode;

    }

    @Override
    public void setResultCode(int resultCode) {
        // Overwrites whatever onActivityResult recorded, so fragments can reset the stored result.
        this.resultCode = resultCode;

    }

    @Override
    public void setResultIntent(Intent data) {
        this.resultIntent = data;

    }

}
