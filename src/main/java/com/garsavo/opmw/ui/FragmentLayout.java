/*
 * Hosts the app's main two-pane screen, a left pane (R.id.leftpane) and a details pane
 * (R.id.details) with a vline view between them, and picks their fragments from the device
 * orientation, any saved state and the user's shortcut preferences. onCreate reads a search or
 * view intent into the query, intentAction and data_uri fields, sends the user to LoginScreen when
 * no session is active, and otherwise lays out the panes through loadProperFragments;
 * onConfigurationChanged and onNewIntent call it again. onResume opens whatever content
 * intentAction asks for, then clears it, and registers with EventBus until onPause. Application
 * events, download progress, key presses, swipe gestures and activity results are fanned out to
 * the fragments in both panes, as listed by getCurrentlyShowingFragments. The options menu
 * switches between the shortcut and classic screens, and switchServer moves the session to another
 * server on a background thread.
 */
package com.garsavo.opmw.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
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
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.SwipeListener;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.InitialChecks;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Layout of two fragments. One on the left for data display/selection
 * and one on the right for data presentation
 *
 */
public class FragmentLayout extends OnPointFragmentActivity implements
	ApplicationEventListener,
	AssignmentDownloadProgressListener,
	FileTransferProgressListener,
	ResultsInterface,
	ForumsWebView.OnFragmentInteractionListener {

	/**
	 * Application-wide state. Nearly every method reads preferences and phrases through rec.db and
	 * rec.phrases. It is taken from getApplication() in onCreate and again in onResume if it is
	 * still null.
	 */
	public ApplicationState rec;
    /**
     * Built in onCreate only after the session check passes, so it can stay null.
     * dispatchTouchEvent checks for null before feeding events to it.
     */
    private GestureDetector mGestureDector;
    /**
     * Kept only for the ResultsInterface getter and setter; nothing else in this class reads it.
     */
    private int myMediaRequestCode = 0;
    /**
     * Exposed through ResultsInterface and overwritten on every onActivityResult, so the getters
     * report the most recent result from any request.
     */
    private int resultCode = 0;
    private Intent resultIntent = null;

	/**
	 * Set from a search or view intent in onCreate and onNewIntent, and read back from intent
	 * extras in onResume. intentAction goes back to "" once onResume has opened the requested
	 * content, so a later resume does not open it again.
	 */
	private String query = "", intentAction = "", data_uri = "";

    /**
     * Opens LoginScreen with CLEAR_TOP and RESET_TASK_IF_NEEDED, then finishes this activity so it
     * leaves the back stack. It is called whenever onCreate or onResume find no active session.
     */
    private void becauseOfNoActiveSessionForwardToLoginScreen()
    {
    	// The active activity is the context here; onCreate sets it to this activity before its
    	// session check runs.
    	Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
		finish();
    }


	/**
	 * Decides what goes in each pane. With orientationMod true (from onConfigurationChanged) it
	 * takes the rotation branch. Otherwise a null savedInstanceState (first start, or any call
	 * from onNewIntent) builds the panes from scratch, and a non-null state re-shows what the
	 * fragment manager already holds. The saved-state and rotation branches apply the same steps.
	 * Any exception ends the layout work silently, and a deeplink extra is still handled
	 * afterwards.
	 */
	private void loadProperFragments(Bundle savedInstanceState, boolean orientationMod)
	{

        try
        {
            // The shortcut type and id are per-user preferences. The id defaults to -1 here, so a
            // missing id fails every "> 0" test below.
            String type = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut", "");
            int shortcutid = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut_id", -1);

            // Fresh layouts and saved-state layouts are handled here; rotations go to the else
            // branch further down.
            if(!orientationMod){
                if(savedInstanceState == null)
                {
                    //Create fragment if it doesn't exist
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

                    // Shortcut mode needs type "no_menu" or "plus_menu" and a stored id above
                    // zero. For example, "plus_menu" with id 7 puts a ShortcutFragment in the
                    // details pane, while "plus_menu" with no stored id falls through to the
                    // classic screen. The id is read again here with a default of 0 instead of
                    // reusing shortcutid.
                    if((type.equals("no_menu") || type.equals("plus_menu"))
                            && rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", 0) > 0)
                    {
                        Bundle args = new Bundle();
                        args.putInt("com.garsavo.opmw.shortcutid", shortcutid);
                        args.putString("query", query);
                        // True only when the launching intent carries the extra and it is true; an
                        // absent extra gives false.
                        boolean nonwifisync = ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false)));
                        args.putBoolean("nonwifisync", nonwifisync);
                        ShortcutFragment shortcutFragment = ShortcutFragment.Companion.newInstance(args);
                        trans.add(R.id.details, shortcutFragment, "shortcut");
                        // commitAllowingStateLoss lets the commit go ahead even if the activity
                        // state has already been saved, where commit() would throw.
                        trans.commitAllowingStateLoss();
                        // SENSOR_LANDSCAPE keeps the shortcut screen in landscape while still
                        // allowing either landscape direction.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    else
                    {
                        // In portrait only the details pane is used. The left pane container and
                        // the vline view are set to GONE, and any fragment in the left pane is
                        // hidden as well.
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            //remove all main content
                            View leftpane = findViewById(R.id.leftpane);
                            if(leftpane != null)
                            {
                                leftpane.setVisibility(View.GONE);
                                leftpane.invalidate();
                            }
                            View view = findViewById(R.id.vline);
                            if(view != null)
                            {
                                view.setVisibility(View.GONE);
                                view.invalidate();
                            }
                            // Hiding the fragment as well as its container means a later show() in
                            // the landscape branches has to reverse both.
                            if(getSupportFragmentManager().findFragmentById(R.id.leftpane) != null)
                                getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentById(R.id.leftpane)).commitAllowingStateLoss();
                        }
                        else
                        {
                            // In landscape both panes are used, so the container and the vline
                            // view are made visible before the classic screen fills them.
                            View leftpane = findViewById(R.id.leftpane);
                            if(leftpane != null)
                            {
                                leftpane.setVisibility(View.VISIBLE);
                                leftpane.invalidate();
                            }
                            View view = findViewById(R.id.vline);
                            if(view != null)
                            {
                                view.setVisibility(View.VISIBLE);
                                view.invalidate();
                            }
                        }

                        // Builds the classic layout: MainFragment in the left pane plus
                        // BrandingFragment in details in landscape, or MainFragment in details in
                        // portrait.
                        initializeClassicMainScreen(query, false);
                    }
                }
                else
                {
                    // State was restored from a saved instance. The fragments already exist in the
                    // manager, so this branch only adjusts visibility and placement.
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.details);

                        if(getSupportFragmentManager().findFragmentById(R.id.leftpane) != null)
                            getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentById(R.id.leftpane)).commitAllowingStateLoss();

                        View leftpane = findViewById(R.id.leftpane);
                        if(leftpane != null)
                        {
                            leftpane.setVisibility(View.GONE);
                            leftpane.invalidate();
                        }
                        View view = findViewById(R.id.vline);
                        if(view != null)
                        {
                            view.setVisibility(View.GONE);
                            view.invalidate();
                        }
                    }
                    else
                    {
                        /*If the main fragment is in the details pane, replace it with the brand fragment*/
                        if(getSupportFragmentManager().findFragmentById(R.id.details) instanceof MainFragment)
                        {
                            Fragment f = new BrandingFragment();
                            f.setArguments(getIntent().getExtras());
                            // The remove and the replace are in one transaction, so the details
                            // pane never shows the MainFragment and the BrandingFragment together.
                            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.details)).replace(R.id.details, f, "brand").commitAllowingStateLoss();
                        }

                        Fragment leftpane = getSupportFragmentManager().findFragmentById(R.id.leftpane);
                        // The left pane is empty. It stays empty in shortcut mode; otherwise a new
                        // MainFragment tagged "main" is added to it.
                        if(leftpane == null)
                        {
                            // Same shortcut test as on a fresh start, but using shortcutid
                            // (default -1), so only a stored positive id selects the shortcut
                            // screen.
                            if((type.equals("no_menu") || type.equals("plus_menu")) && shortcutid > 0)
                            {
                                //Leftpane should be empty
                                View view = findViewById(R.id.vline);
                                if(view != null)
                                    view.setVisibility(View.GONE);

                                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                Bundle args = new Bundle();
                                args.putInt("com.garsavo.opmw.shortcutid", shortcutid);
                                args.putString("query", query);
                                boolean nonwifisync = ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false)));
                                args.putBoolean("nonwifisync", nonwifisync);
                                ShortcutFragment shortcutFragment = ShortcutFragment.Companion.newInstance(args);
                                trans.add(R.id.details, shortcutFragment, "shortcut");
                                trans.commitAllowingStateLoss();
                                // Unlike the fresh-start path, this requests the fixed LANDSCAPE
                                // orientation rather than SENSOR_LANDSCAPE.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            else
                            {
                                Fragment frag = new MainFragment();
                                Bundle b = new Bundle();
                                b.putBoolean("nonwifisync", ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false))));
                                frag.setArguments(b);

                                getSupportFragmentManager().beginTransaction().add(R.id.leftpane, frag, "main").commitAllowingStateLoss();
                                View view = findViewById(R.id.vline);
                                if(view != null)
                                    view.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            // A fragment already sits in the left pane, hidden by an earlier
                            // portrait layout; the container and the fragment are both shown
                            // again. This uses plain commit(), which throws if the state has
                            // already been saved, and the catch below then ends the method's
                            // layout work.
                            View leftpane2 = findViewById(R.id.leftpane);
                            if(leftpane2 != null)
                            {
                                leftpane2.setVisibility(View.VISIBLE);
                                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                trans.show(leftpane);

                                trans.commit();
                            }
                            View view = findViewById(R.id.vline);
                            if(view != null)
                                view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else
            {
                // Rotation branch, reached from onConfigurationChanged. It uses the same portrait
                // and landscape steps as the saved-state branch above.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.details);
                    Fragment leftfrag = getSupportFragmentManager().findFragmentById(R.id.leftpane);
                    if(leftfrag != null)
                    {
                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        trans.hide(leftfrag);

                        trans.commitAllowingStateLoss();
                    }

                    View leftpane = findViewById(R.id.leftpane);
                    if(leftpane != null)
                    {
                        leftpane.setVisibility(View.GONE);
                        leftpane.invalidate();
                    }
                    View view = findViewById(R.id.vline);
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                        view.invalidate();
                    }
                }
                else
                {
                    /*If the main fragment is in the details pane, replace it with the brand fragment*/
                    if(getSupportFragmentManager().findFragmentById(R.id.details) instanceof MainFragment)
                    {
                        Fragment f = new BrandingFragment();
                        f.setArguments(getIntent().getExtras());
                        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.details)).replace(R.id.details, f, "brand").commitAllowingStateLoss();
                    }

                    // In landscape after a rotation the left pane either gets a new MainFragment
                    // or shortcut mode, or its existing fragment is shown again.
                    Fragment leftpane = getSupportFragmentManager().findFragmentById(R.id.leftpane);
                    if(leftpane == null)
                    {
                        if((type.equals("no_menu") || type.equals("plus_menu")) && shortcutid > 0)
                        {
                            //Leftpane should be empty
                            View view = findViewById(R.id.vline);
                            if(view != null)
                                view.setVisibility(View.GONE);

                            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            Bundle args = new Bundle();
                            args.putInt("com.garsavo.opmw.shortcutid", shortcutid);
                            args.putString("query", query);
                            boolean nonwifisync = ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false)));
                            args.putBoolean("nonwifisync", nonwifisync);
                            ShortcutFragment shortcutFragment = ShortcutFragment.Companion.newInstance(args);
                            trans.add(R.id.details, shortcutFragment, "shortcut");
                            trans.commitAllowingStateLoss();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        else
                        {
                            Fragment frag2 = new MainFragment();
                            Bundle b = new Bundle();
                            b.putBoolean("nonwifisync", ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false))));
                            frag2.setArguments(b);

                            getSupportFragmentManager().beginTransaction().add(R.id.leftpane, frag2, "main").commitAllowingStateLoss();
                            View view = findViewById(R.id.vline);
                            if(view != null)
                                view.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // The left pane fragment exists, so the container view and the fragment
                        // are both made visible again.
                        View leftpane2 = findViewById(R.id.leftpane);
                        if(leftpane2 != null)
                        {
                            leftpane2.setVisibility(View.VISIBLE);
                            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            trans.show(leftpane);

                            trans.commit();
                        }
                        View view = findViewById(R.id.vline);
                        if(view != null)
                            view.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
        catch(Exception ex)
        {
        }

        try
        {
            /*Forward a deep link passed in the intent extras*/
            if(getIntent() != null && getIntent().hasExtra("deeplink"))
            {
                // The extra is removed before the link is handled, so a later loadProperFragments
                // call, after a rotation or a new intent, does not handle the same link a second
                // time.
                Uri url = Uri.parse(getIntent().getStringExtra("deeplink"));
                getIntent().removeExtra("deeplink");
                IntentUtils.handleCellCastProtocolLinks(url, rec, this);
            }
        }
        catch(Exception ex){ }

	}

    /**
     * The event is always dispatched to the views first. If any showing fragment is a
     * SwipeListener, the return value comes from the gesture detector, or from the normal dispatch
     * when no detector was built. With no SwipeListener showing, or after an exception, it returns
     * false even when a view consumed the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        try {

            boolean handled = super.dispatchTouchEvent(ev);

            // The loop returns at the first SwipeListener, so the detector sees each event only
            // once even if both panes are listeners.
            for(Fragment fragment : getCurrentlyShowingFragments())
            {
                if(fragment instanceof SwipeListener)
                {
                    if(mGestureDector == null)
                        return handled;
                    else
                        return mGestureDector.onTouchEvent(ev);
                }
            }
        } catch (Exception e) { }

        return false;
    }

    /**
     * Lists the fragments attached to the left pane and then to the details pane, giving zero to
     * two entries. The lookup is by container id, so a hidden fragment is still included. Every
     * fan-out method in this class uses this order, so the left pane fragment is always called
     * first.
     */
    public ArrayList<Fragment> getCurrentlyShowingFragments()
    {
        ArrayList<Fragment> retVal = new ArrayList<Fragment>();

        Fragment leftpane = getSupportFragmentManager().findFragmentById(R.id.leftpane);
        if(leftpane != null)
            retVal.add(leftpane);

        Fragment right = getSupportFragmentManager().findFragmentById(R.id.details);
        if(right != null)
            retVal.add(right);

        return retVal;
    }

	/**
	 * Part of ResultsInterface; fragments read the media request code that was stored with
	 * setMyMediaRequestCode.
	 */
	@Override
	public int getMyMediaRequestCode() {
		return myMediaRequestCode;
	}


	/**
	 * Returns the code from the most recent onActivityResult, or whatever setResultCode stored
	 * after it.
	 */
	@Override
	public int getResultCode() {
		return resultCode;
	}


	/**
	 * Returns the intent from the most recent onActivityResult or setResultIntent call, which may
	 * be null.
	 */
	@Override
	public Intent getResultIntent() {
		return resultIntent;
	}

    @Override
    public void onFragmentInteraction(Uri uri)
    {

    }

    /*
     * Performs actions to go back to the main menu
     */
	public void goHome()
	{
		FragmentManager fragman = getSupportFragmentManager();

		Fragment fragment = fragman.findFragmentById(R.id.leftpane);
		if(fragment != null && (fragment.getClass().getSimpleName().equals("AssignmentFragment") || fragment.getClass().getSimpleName().equals("AssignmentsFragment")))
		{
			// popBackStack only queues the pop, so the direct onResume call below runs on the left
			// fragment before the pop has taken effect.
			fragman.popBackStack();
            if(fragment != null)
                fragment.onResume();
		}
		else
		{
            // Index 0 is the oldest entry. Popping its id with POP_BACK_STACK_INCLUSIVE removes it
            // and everything above it; for example, a stack of three entries becomes empty.
            FragmentManager.BackStackEntry entry = (fragman.getBackStackEntryCount() > 0) ? fragman.getBackStackEntryAt(0) : null;

			if(entry != null) {
				fragman.popBackStack(fragman.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if(fragment != null)
                    fragment.onResume();
            }

			// The home button and Up arrow are turned off only in the clear-all path; the
			// assignment path leaves them as they are.
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}


	/**
	 * EventBus subscriber, live only between register in onResume and unregister in onPause. With
	 * the default delivery mode the event arrives on the posting thread, so the work is moved to
	 * the UI thread before it is fanned out to the fragments.
	 */
	@Subscribe
	public void handleAssignmentFileDownloadProgress(final DownloadProgressEvent e)
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				onAssignmentFileDownloadProgress(e.getProgress(), e.getItemType(), e.getId(), e.getState());
			}
		});

	}


	/**
	 * Unlocks rotation with SENSOR, then builds one transaction. In landscape it puts MainFragment
	 * (tag "main", with query and nonwifisync) in the left pane and BrandingFragment (tag "brand",
	 * with all intent extras) in details. In portrait it puts only MainFragment, untagged and
	 * without the query, in details. gotoFragInBackstack is true when the menu leaves the shortcut
	 * screen, so Back returns to it. Any exception is swallowed.
	 */
	public void initializeClassicMainScreen(String query, boolean gotoFragInBackstack)
	{
	    try
        {
            // SENSOR undoes the landscape lock that shortcut mode sets, so the classic screen can
            // rotate freely.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            /**
             * In landscape the main fragment goes in the left pane and the brand fragment in the right pane
             */
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                //Main fragment
                MainFragment mainFragment = new MainFragment();

                Bundle args = new Bundle();
                args.putBoolean("nonwifisync", ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false))));
                args.putString("query", query);
                mainFragment.setArguments(args);

                trans.replace(R.id.leftpane, mainFragment, "main");

                View view = findViewById(R.id.leftpane);
                if(view != null)
                    view.setVisibility(View.VISIBLE);

                Fragment fragment = new BrandingFragment();
                fragment.setArguments(getIntent().getExtras());

                trans.replace(R.id.details, fragment, "brand");
            }
            else
            {
                Fragment mainFragment = new MainFragment();

                Bundle args = new Bundle();
                args.putBoolean("nonwifisync", ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false))));
                mainFragment.setArguments(args);

                // No tag is given here, so findFragmentByTag("main") will not find this portrait
                // MainFragment.
                trans.replace(R.id.details, mainFragment);
            }

            if(gotoFragInBackstack)
                trans.addToBackStack(null);
            // commit() schedules the transaction and does not run it at once.
            trans.commit();

            //if it exists, show
            Fragment mainFrag = getSupportFragmentManager().findFragmentByTag("main");

            if(mainFrag != null)
            {
                FragmentTransaction trans2 = getSupportFragmentManager().beginTransaction();
                trans2.show(mainFrag);
                trans2.commit();
            }
        }
        catch(Exception ex)
        {
        }
	}

    /**
     * Synchronized, and reached both from the framework and from onFragmentResult. It stores the
     * code and intent for the ResultsInterface getters, then checks whether the result is a
     * barcode scan and hands scanned links with the expected scheme to IntentUtils. Finally it
     * forwards the result to every showing fragment. Any exception stops the remaining steps
     * without notice.
     */
    @Override
    synchronized public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        try
        {
            super.onActivityResult(requestCode, resultCode, intent);
            this.resultCode = resultCode;
            this.resultIntent = intent;

            // The ZXing helper returns null when requestCode is not its own scan request, so
            // ordinary results skip the link check.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            //CellCast protocol check
            if(scanResult != null && scanResult.getContents() != null) {
                if (scanResult.getContents().startsWith("cellcast://")) {

                    try {
                        // A failure while handling the scanned link is caught here on its own, so
                        // the result is still passed on to the fragments below.
                        IntentUtils.handleCellCastProtocolLinks(Uri.parse(scanResult.getContents().toString()), rec, this, null);
                    }
                    catch(Exception ex){
                    }
                }
            }

            // Forwarded to both panes, left first, whatever the request code; each fragment has to
            // ignore codes it did not ask for.
            for(Fragment fragment : getCurrentlyShowingFragments())
            {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
        catch(Exception ex)
        {
        }

    }


	/**
	 * Passes the event to each showing fragment that implements
	 * AssignmentDownloadProgressListener; other fragments are skipped.
	 */
	@Override
	public void onAssignmentFileDownloadPrioritized(AssignmentDownload ad) {

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof AssignmentDownloadProgressListener)
                ((AssignmentDownloadProgressListener)fragment).onAssignmentFileDownloadPrioritized(ad);
        }

	}

	/**
	 * Called on the UI thread by handleAssignmentFileDownloadProgress, and passes the values
	 * unchanged to every listening fragment.
	 */
	@Override
	public void onAssignmentFileDownloadProgress( int progress, String itemType,
													int id, int state) {

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof AssignmentDownloadProgressListener)
                ((AssignmentDownloadProgressListener)fragment).onAssignmentFileDownloadProgress(progress, itemType, id, state);
        }

	}


	/**
	 * Same fan-out as the other download callbacks, for a download removed from the queue.
	 */
	@Override
	public void onAssignmentFileDownloadRemoved(AssignmentDownload ad) {

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof AssignmentDownloadProgressListener)
                ((AssignmentDownloadProgressListener)fragment).onAssignmentFileDownloadRemoved(ad);
        }

	}


	/**
	 * Runs when the activity handles a configuration change itself instead of being recreated.
	 * Passing orientationMod true sends loadProperFragments into its rotation branch with no saved
	 * state.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		loadProperFragments(null, true);

		int orientation = newConfig.orientation;

	}

	/**
	 * Order matters here. The layout must be set before findViewById and the fragment work, and
	 * rec must be the active activity before the session check, because the login redirect uses it
	 * as its context. The early return inside try still runs the finally block, so handleActionBar
	 * runs even when the user is sent to login, but loadProperFragments and the lines after it do
	 * not.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);



        if(rec == null)
            rec = (ApplicationState)getApplication();

		try
		{
	        setContentView(R.layout.fragment_layout);
	        rec.setActiveActivity(this);

	        // The view with id parent is registered for context menus, so long presses on it open
	        // a context menu.
	        registerForContextMenu(findViewById(R.id.parent));

	        Intent intent = getIntent();
	        // Only search and view intents set the fields; for any other action they keep their
	        // empty defaults.
	        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	            intentAction = intent.getAction();
	            query = intent.getStringExtra(SearchManager.QUERY);
	        }
	        else if(Intent.ACTION_VIEW.equals(intent.getAction()))
	        {
	            intentAction = intent.getAction();
	            data_uri = intent.getData().toString();
	        }

	        //Check if there is an active session, if not, redirect to login
	        if(!SessionUtils.isSessionActive(rec)) {
				becauseOfNoActiveSessionForwardToLoginScreen();
				return;
			}

	        // The detector reports to EPubGestureListener, which forwards gestures to
	        // SwipeListener fragments.
	        mGestureDector = new GestureDetector(new EPubGestureListener());
		}
		catch(Exception ex)
		{
		}
        finally {
            handleActionBar();
        }


	    // Runs outside the try, so it also runs when an exception cut the setup above short, but
	    // not after the login redirect's return.
	    loadProperFragments(savedInstanceState, false);

	    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });

	    // The second argument is a mask, so only the show-home and show-title flags are changed
	    // (both turned on) and the other display flags stay as they were.
	    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
	            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

	}

	/**
	 * Builds the menu from default_menu_items and sets visibility from device checks and customer
	 * and user preferences. It returns true, so the menu is shown, only when rec is set and
	 * nothing threw; otherwise it returns false.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {


		try
		{
			// The Up arrow is hidden only while the details pane shows the branding fragment; any
			// other details content shows it.
			if(getSupportFragmentManager().findFragmentById(R.id.details) instanceof BrandingFragment)
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			else
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);


            if(rec != null)
            {
                MenuInflater inflater = getMenuInflater();
                // An inflation failure is swallowed here, so the findItem calls below can return
                // null and throw; the outer catch then makes the method return false.
                try {inflater.inflate(R.menu.default_menu_items, menu); } catch(Exception ex1) {}

                if(!SessionUtils.isKindleFire() && ActivityHelper.isHoneycomb())
                    menu.findItem(R.id.menu_search).setVisible(true);
                else
                    menu.findItem(R.id.menu_search).setVisible(false);

                // This test overrides the one above. Search stays visible only when the Honeycomb
                // check passes and the customer preference cust_pref_menu_search is set to
                // something other than "off"; its default is "off", so a missing preference hides
                // the item.
                if(!ActivityHelper.isHoneycomb() || rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_search", "off").equals("off"))
                {
                    menu.findItem(R.id.menu_search).setVisible(false);
                }
                else
                {
                    // Associate searchable configuration with the SearchView
                    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
                    // Binds the SearchView to this activity's searchable configuration, so a
                    // submitted query comes back as an ACTION_SEARCH intent through onCreate or
                    // onNewIntent.
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }

				// The default for a missing staging URL is the current server, so with no stored
				// staging URL the servers item is shown whenever the current server string is
				// non-empty.
				if(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", PrefsUtils.getServer(rec)).length() > 0)
				{
					menu.findItem(R.id.menu_servers).setTitle(rec.phrases.getPhrase("choose_server"));
					menu.findItem(R.id.menu_servers).setVisible(true);
				}
				else
				{
					MenuItem serversMenu = menu.findItem(R.id.menu_servers);
					if(serversMenu != null)
						serversMenu.setVisible(false);
				}

                String type = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut", "");
                int shortcutid = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut_id", 0);

                // The classic/shortcut toggle appears for "on_menu", or for "plus_menu" with a
                // positive id; "no_menu" never shows it. The id defaults to 0 here.
                if(type.equals("on_menu") || (type.equals("plus_menu") && shortcutid > 0))
                {
                    menu.findItem(R.id.menu_classic).setVisible(true);
                    menu.findItem(R.id.menu_classic).setTitle(rec.phrases.getPhrase("shortcut_menu"));
                }
                else
                {
                    menu.findItem(R.id.menu_classic).setVisible(false);
                }

                return true;
            }
        }
        catch(Exception ex) {}

		return false;
	}

    /**
     * Lets fragments send a result through the activity, so it reaches the scan-link check and
     * every showing fragment, just like a framework result.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first showing fragment that implements KeyDownListener takes over the key. Its return
     * value is final, and the superclass never sees the key, even when the fragment returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		for(Fragment fragment : getCurrentlyShowingFragments())
		{
			if(fragment instanceof KeyDownListener)
			{
				return ((KeyDownListener)fragment).onKeyDown(keyCode, event);
			}
		}

    	return super.onKeyDown(keyCode, event);
    }


    /**
     * The superclass handles the key up first and its result is ignored. The search key opens the
     * search UI and returns true; every other key returns false.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent msg)
    {
        try
        {
            super.onKeyUp(keyCode, msg);
            if(keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                onSearchRequested();
                return true;
            }
        }
        catch(Exception ex) { }

        return false;
    }

	/**
	 * Fan-out to fragments that implement ApplicationEventListener. switchServer's staging path
	 * also calls it on the UI thread after a sync.
	 */
	@Override
	public void onLanguageUpdate() {

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof ApplicationEventListener)
            {
                ((ApplicationEventListener)fragment).onLanguageUpdate();
            }
        }

	}

    /**
     * Called for a new intent sent to this running activity, before the following onResume. The
     * fields set here decide what onResume opens. setIntent makes the new intent current, and the
     * panes are rebuilt as on a fresh start, which also handles any deeplink extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intentAction = intent.getAction();
            query = intent.getStringExtra(SearchManager.QUERY);
            getIntent().putExtra("intent_action", intentAction);
            getIntent().putExtra("query", query);
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            intentAction = intent.getAction();
            data_uri = intent.getData().toString();
            getIntent().putExtra("intent_action", intentAction);
            getIntent().putExtra("data_uri", data_uri);
        }

        setIntent(intent);
        loadProperFragments(null, false);
    }

	/**
	 * Home goes to goHome and returns true. menu_classic toggles between the shortcut screen and
	 * the classic screen, menu_servers opens the server picker, and the add-assignment item is
	 * forwarded to a showing CatalogItemFragment. The classic, add-assignment and unknown items
	 * all fall through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {

            goHome();

            return true;

        } else if (itemId == R.id.menu_classic) {

            // Leaving the shortcut screen: the left pane container is made visible and the classic
            // layout is pushed onto the back stack, so Back returns to the shortcut screen.
            if(getSupportFragmentManager().findFragmentById(R.id.details) instanceof ShortcutFragment)
            {
                View leftpane = findViewById(R.id.leftpane);
                if (leftpane != null) {
                    leftpane.setVisibility(View.VISIBLE);
                }

                initializeClassicMainScreen(null, true);
            }
            else
            {
                // The default here is "none", unlike the "" used elsewhere, so only a user with no
                // stored shortcut type gets no shortcut screen from this item.
                String type = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut", "none");

                if(!type.equals("none"))
                {
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new ShortcutFragment();

                    Bundle args = new Bundle();
                    // The shortcut id defaults to -1 when none is stored and is passed on
                    // unchanged.
                    args.putInt("com.garsavo.opmw.shortcutid", rec.db.getIntUserPreference(PrefsUtils.getUserId(rec) , "user_pref_shortcut_id", -1));
                    args.putBoolean("nonwifisync", ((getIntent().hasExtra("nonwifisync") && getIntent().getBooleanExtra("nonwifisync", false))));
                    fragment.setArguments(args);
                    trans.replace(R.id.details, fragment, "shortcut").addToBackStack(null).commit();
                }
            }

        } else if (itemId == R.id.menu_servers) {

            // Holds the display labels for the picker, production first; an empty URL leaves its
            // entry out.
            final ArrayList<String> serverSettings = new ArrayList<String>();
            String currentServer = PrefsUtils.getServer(rec);
            // After removeProtocol every "/" is removed, so slashes in the stored URL do not stop
            // it from matching the current server string. A missing production URL defaults to the
            // current server and so always matches.
            String prodServer = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
            String stagingServer = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
            // Index of the entry the picker marks as selected. Production is index 0 when present.
            // Staging is at size-1: index 0 if production was left out, 1 otherwise. If neither
            // URL matches the current server it stays 0.
            int initialCurrentServer = 0;

            if(prodServer.length() > 0)
            {
                serverSettings.add(rec.phrases.getPhrase("settings_server_production"));

                if(prodServer.equals(currentServer))
                {
                    initialCurrentServer = 0;
                }
            }
            if(stagingServer.length() > 0)
            {
                serverSettings.add(rec.phrases.getPhrase("settings_server_staging"));

                if(stagingServer.equals(currentServer))
                {
                    initialCurrentServer = serverSettings.size() - 1;
                }
            }

            Bundle args = new Bundle();
            args.putStringArray("servers", serverSettings.toArray(new String[serverSettings.size()]));
            args.putInt("currentServer", initialCurrentServer);
            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_SWITCH_SERVERS, args);
            // The dialog reports the chosen label under "item". switchServer compares that label
            // with the same phrases used to build the list, and the dialog is then removed by the
            // tag it was shown with.
            dialog.subscribeToDialogEvents(new DialogEventListener(){
                @Override
                public void onButtonClicked(int whichButton, Bundle bundle) {

                    final String server = bundle.getString("item");
                    switchServer(server);
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("dialog26")).commit();
                }
            });
            dialog.show(getSupportFragmentManager(), "dialog26");

            return true;

        } else if (itemId == R.id.catalog_item_add_assignment) {

            // The menu item is passed to each showing CatalogItemFragment, and the superclass
            // result is still returned afterwards.
            for (Fragment fragment : getCurrentlyShowingFragments()) {
                if (fragment instanceof Fragment && fragment instanceof CatalogItemFragment) {
                    fragment.onOptionsItemSelected(item);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Synchronized like onResume. Unregistering from EventBus stops download-progress events while
     * the activity is paused; onResume registers again. The active activity is reset only when the
     * activity is finishing, not on an ordinary pause.
     */
    @Override
    synchronized public void onPause() {

    	super.onPause();

    	try
    	{
            EventBus.getDefault().unregister(this);

			if(rec != null && rec.filePool != null)
				rec.filePool.removeCurrentActivity(this);

    		if(isFinishing() && rec != null)
    			rec.resetActiveActivity(this);
    	}
    	catch(Exception ex) {}

    }

    /**
     * The superclass is not called, so neither the framework's view state nor its fragment state
     * is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
         //Do Nothing
    }

	/**
	 * Synchronized. It makes this the active activity again, then reloads intentAction, data_uri
	 * and query from intent extras when present, since these override the fields. With an active
	 * session it opens the content intentAction asks for. It always ensures EventBus registration,
	 * and an invalid OpenID token sends the user to LoginScreen. Any exception ends the method
	 * without notice.
	 */
	@Override
    synchronized public void onResume() {

		super.onResume();



		try
		{
            if(rec == null) {
                rec = (ApplicationState) getApplication();
                rec.setActiveActivity(this);
            }
            else
                rec.setActiveActivity(this);

            if(getIntent().hasExtra("intent_action"))
                intentAction = getIntent().getStringExtra("intent_action");
            if(getIntent().hasExtra("data_uri"))
                data_uri = getIntent().getStringExtra("data_uri");
            if(getIntent().hasExtra("query"))
                query = getIntent().getStringExtra("query");

            getIntent().hasExtra("intent_extra_data_key");

            if(getIntent() != null && getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                }
            }


            //Check if there is an active session, if not, redirect to login
            if(!SessionUtils.isSessionActive(rec)) {
                becauseOfNoActiveSessionForwardToLoginScreen();
            }
            else {

                /*Forward to the content requested by the intent*/
                if(intentAction != null && !intentAction.equals("")) {
                    if (intentAction.equals(Intent.ACTION_VIEW)) {
                        // data_uri is split on "/": "skillprofile/42" gives type "skillprofile"
                        // and id 42. Anything else with two parts opens an assignment of the given
                        // type. A missing or non-numeric id opens nothing; the link is then cleared
                        // like a handled one.
                        try {
                            String[] uriArray = data_uri.split("/");
                            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            Bundle args = new Bundle();

                            // A non-empty value under the key that SearchManager.EXTRA_DATA_KEY
                            // names makes this take the path from the intent's data URI instead of
                            // data_uri. For example, "course/15" looks in library.json for an item
                            // with id 15 and type "course". A path with one part, or with an empty
                            // first part, opens a SearchFragment with the query extra.
                            if (getIntent().hasExtra("intent_extra_data_key") && !getIntent().getStringExtra("intent_extra_data_key").equals("")) {

                                uriArray = getIntent().getData().toString().split("/");

                                if (uriArray.length > 1 && !uriArray[0].equals("")) {
                                    int id = Integer.parseInt(uriArray[1]);

                                    //if catalog item is in library, show catalog item fragment
                                    LibraryItem theItem = null;

                                    try {
                                        // Any failure to read or parse the library file leaves
                                        // theItem null, which shows the not-retrieved toast rather
                                        // than failing.
                                        JSONObject jobj = new JSONObject(Parser.readStringFromFile("library.json", rec, true));

                                        for (LibraryItem item : Parser.parseLibraryItems(jobj)) {
                                            // Both the id and the type must match, so an item of
                                            // another type with the same id is not picked.
                                            if (item.getId() == id && item.getType().equals(uriArray[0])) {
                                                theItem = item;
                                                break;
                                            }
                                        }
                                    }
                                    catch(Exception ex){
                                        //no item available
                                    }

                                    if (theItem != null) {
                                        Bundle b = new Bundle();
                                        b.putInt("com.garsavo.opmw.catalogitem.id", theItem.getId());
                                        b.putString("com.garsavo.opmw.catalogitem.name", theItem.getName());
                                        b.putString("com.garsavo.opmw.catalogitem.desc", theItem.getDescription());
                                        b.putString("com.garsavo.opmw.catalogitem.meta", theItem.getMetaTags());
                                        b.putDouble("com.garsavo.opmw.catalogitem.rating", theItem.getRating());
                                        b.putString("com.garsavo.opmw.catalogitem.type", theItem.getType());
                                        b.putString("com.garsavo.opmw.catalogitem.mimeType", theItem.getMimeType());
                                        b.putInt("com.garsavo.opmw.catalogitem.duration", theItem.getDuration());
                                        b.putString("com.garsavo.opmw.catalogitem.assignmentType", theItem.getAssignmentType());

                                        CatalogItemFragment catFrag = CatalogItemFragment.newInstance(b);

                                        // This branch adds the fragment on top of the current
                                        // details content rather than replacing it, unlike the
                                        // other branches.
                                        trans.add(R.id.details, catFrag, "catalogitem");
                                    } else {
                                        //Catalog Item is not in library, display error message
                                        Messenger.displayToast("generic_error_item_not_retrieved", rec);
                                    }
                                } else {

                                    //this might be a filter search, show search fragment
                                    Bundle b = new Bundle();
                                    b.putString("query", getIntent().getStringExtra("query"));

                                    Fragment f = SearchFragment.newInstance();
                                    f.setArguments(b);

                                    trans.replace(R.id.details, f, "search");
                                }
                            } else {
                                // A path without a second segment makes uriArray[1] throw, and the
                                // catch below then skips the commit, so nothing opens.
                                if ("skillprofile".equals(uriArray[0])) {
                                    int id = Integer.parseInt(uriArray[1]);
                                    args.putInt("com.garsavo.opmw.id", id);
                                    SkillProfileFragment frag = SkillProfileFragment.newInstance(args);
                                    trans.replace(R.id.details, frag, "skillprofile");
                                } else if ("activity".equals(uriArray[0])) {
                                    int id = Integer.parseInt(uriArray[1]);
                                    args.putInt("com.garsavo.opmw.id", id);
                                    ActivityFragment frag = ActivityFragment.Companion.newInstance(args);
                                    trans.replace(R.id.details, frag, "activity");
                                } else {

                                    args.putString("com.garsavo.opmw.type", uriArray[0]);
                                    args.putInt("com.garsavo.opmw.id", Integer.parseInt(uriArray[1]));

                                    AssignmentFragment f = AssignmentFragment.newInstance(args);

                                    trans.replace(R.id.details, f, "assignment");
                                }
                            }

                            // All branches share this one commit. The change goes on the back
                            // stack, so Back returns to the details content shown before. If
                            // parsing threw first, nothing is committed.
                            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            trans.addToBackStack(null);
                            trans.commit();
                        }
                        catch(Exception ex) {}

                        // The action is cleared whether or not the content opened, so a bad link
                        // is not tried again on the next resume.
                        if(getIntent() != null) {
                            getIntent().setAction("");
                            intentAction = "";
                        }
                    } else if (intentAction.equals(Intent.ACTION_SEARCH)) {
                        Bundle b = new Bundle();
                        b.putString("query", query);


                        Fragment f = SearchFragment.newInstance();
                        f.setArguments(b);

                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        trans.replace(R.id.details, f, "search");
                        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        trans.addToBackStack("search");
                        trans.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
                        trans.commit();

                        if(getIntent() != null) {
                            getIntent().setAction("");
                            intentAction = "";
                        }
                    }
                }
            }

            // greenrobot EventBus throws if a subscriber registers twice, so registration is
            // checked first; onPause undoes it.
            if(!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);

            // This check runs even when the session check above has already started LoginScreen.
            // Here the login screen gets the openid extra set to true, and this activity finishes.
            if(!SessionUtils.isOpenIDTokenValid(rec)) {
                Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);
                intent.putExtra("com.garsavo.opmw.openid", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                finish();
            }
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * When the customer preference cust_pref_gdpr_enabled is "On" (default "Off") and the
	 * acceptance value is "", "Pending" (its default) or "Decline", the acceptance dialog is shown
	 * on the UI thread. Any other acceptance value, or a disabled check, runs InitialChecks
	 * instead. The update is then passed to every listening fragment in either case.
	 */
	@Override
	public void onStateUpdate(int updateType, Bundle extras) {

        if(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", "Off").equals("On"))
        {
		    String gdpr_state = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", "Pending");

            if(gdpr_state.equals("") || gdpr_state.equals("Pending") || gdpr_state.equals("Decline")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try{
                            DialogFragment frag = GDPRAcceptanceCheckDialog.Companion.newInstance(null);

                            // The tag check keeps repeated state updates from opening a second
                            // acceptance dialog while one is still attached.
                            if(getSupportFragmentManager().findFragmentByTag("dialog50") == null)
                                frag.show(getSupportFragmentManager(), "dialog50");
                        }
                        catch(Exception ex){
                        }
                    }
                });
            }
            else {
                InitialChecks.canProceedAfterInitialAssignmentLaunch(rec,this);
            }
        }
        else {
            InitialChecks.canProceedAfterInitialAssignmentLaunch(rec,this);
        }

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof ApplicationEventListener)
            {
                ((ApplicationEventListener)fragment).onStateUpdate(updateType, extras);
            }
        }
	}


	/**
	 * Fan-out only; the activity itself does nothing with validation results.
	 */
	@Override
	public void onValidationUpdate(int responseCode, String responseMessage) {

        for(Fragment fragment : getCurrentlyShowingFragments())
        {
            if(fragment instanceof ApplicationEventListener)
            {
                ((ApplicationEventListener)fragment).onValidationUpdate(responseCode, responseMessage);
            }
        }

	}




	/**
	 * Stored for fragments that read it back through getMyMediaRequestCode.
	 */
	@Override
	public void setMyMediaRequestCode(int value) {
		myMediaRequestCode = value;
	}



	@Override
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}



	@Override
	public void setResultIntent(Intent resultIntent) {
		this.resultIntent = resultIntent;
	}

	public void updateRefreshStatus(final boolean enableRefresh)
	{
	}

	/**
	 * Adds a server suffix to every title, but only when a current server exists and a staging URL
	 * is configured. If the current server equals the production URL (protocol and slashes
	 * removed) the suffix is the production phrase; if it equals the staging URL it is the staging
	 * phrase; otherwise it is the server string itself. With no active session the suffix is the
	 * not-logged-in phrase. On any exception the title is used unchanged.
	 */
	@Override
	public void setTitle(CharSequence title) {

		try
		{
			String server = PrefsUtils.getServer(rec);
			String suffix = "";

			if(server != null && server.length() != 0 && rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", "").length() != 0)
			{
				if(SessionUtils.isSessionActive(rec))
				{
					if(server.equals(Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", "")).replace("/", "")))
					{
						suffix = " ("+rec.phrases.getPhrase("settings_server_production")+")";
					}
					else if(server.equals(Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", "")).replace("/", "")))
					{
						suffix = " ("+rec.phrases.getPhrase("settings_server_staging")+")";
					}
					else
					{
						suffix = " ("+server+")";
					}
				}
				else
					suffix = " ("+rec.phrases.getPhrase("not_logged_in")+")";
			}

			title = title + suffix;
		}
		catch(Exception ex){}


		super.setTitle(title);
	}

    /**
     * server is the label picked in the servers dialog and is matched against the production and
     * staging phrases; a label matching neither does nothing. If the target is already the current
     * server, an active session gets an already-on-server dialog, and an inactive one restarts the
     * session only when remember-me is set. Otherwise the switch runs on a new thread and the
     * toast appears at once, before that thread finishes.
     */
    public void switchServer(final String server)
    {
        if(server.equals(rec.phrases.getPhrase("settings_server_production")))
        {
            // A missing production URL defaults to the current server, so choosing production then
            // always takes the already-on-server path.
            final String thisServer = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", PrefsUtils.getServer(rec))).replaceAll("/", "");

            if(PrefsUtils.getServer(rec).equals(thisServer))
            {
                if(SessionUtils.isSessionActive(rec))
                {
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.ALREADY_ON_SELECTED_SERVER, null);
                    dialog.subscribeToDialogEvents(new DialogEventListener(){

                        @Override
                        public void onButtonClicked(int whichButton, Bundle bundle) {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog11");
                }
                else {
                    if(PrefsUtils.getRememberMeStatus(rec) == true)  //if user has stored credentials locally, proceed with using them
                    {
                        SessionUtils.restartSession(rec);
                    }
                }
            }
            else
            {
                // Runs off the UI thread because the first sync blocks until pending updates are
                // sent.
                Thread switchServerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //If we are logged in to the staging server and we switch to production, we are going to need to sync
                        SyncUtils.syncWhenUpdatesExistAndBlock(rec);


                        // The server is saved before the context switch because
                        // switchApplicationContext, restartSession and getEnv all read it back
                        // through PrefsUtils.
                        PrefsUtils.setServer(rec, thisServer);

                        //Switch the app context before performing other actions
                        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                        SessionUtils.restartSession(rec);

                        // Fetches the environment from the new server using the stored username
                        // and password, then starts a non-blocking sync there.
                        SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
                        SyncUtils.sync(rec, false);
                    }
                });

                switchServerThread.start();

                // The toast text is built from the chosen label with an English prefix that does
                // not come from the phrase table.
                String toastMessage = "Server is now "+server;
                Messenger.displayToast(toastMessage, rec);
            }

        }
        else if(server.equals(rec.phrases.getPhrase("settings_server_staging")))
        {

            // Same slash removal as the production path; a missing staging URL defaults to the
            // current server and leads to the already-on-server dialog.
            final String thisServer = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", PrefsUtils.getServer(rec))).replaceAll("/", "");

            if(PrefsUtils.getServer(rec).equals(thisServer))
            {
                if(SessionUtils.isSessionActive(rec))
                {
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.ALREADY_ON_SELECTED_SERVER, null);
                    dialog.subscribeToDialogEvents(new DialogEventListener(){

                        @Override
                        public void onButtonClicked(int whichButton, Bundle bundle) {
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog11");
                }
                else {
                    if(PrefsUtils.getRememberMeStatus(rec) == true)  //if user has stored credentials locally, proceed with using them
                    {
                        SessionUtils.restartSession(rec);
                    }
                }
            }
            else
            {
                Thread switchServerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        //If we are logged in to the production server and we switch to staging, we are going to need to sync
                        SyncUtils.syncWhenUpdatesExistAndBlock(rec);


                        PrefsUtils.setServer(rec, thisServer);

                        //Switch the app context before performing other actions
                        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                        SessionUtils.restartSession(rec);

                        SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
                        SyncUtils.sync(rec, false);

                        // Unlike the production path, this one refreshes language-dependent UI
                        // after the sync, moving back to the UI thread because fragment views may
                        // only be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLanguageUpdate();
                            }
                        });
                    }
                });

                switchServerThread.start();

                String toastMessage = "Server is now "+server;
                Messenger.displayToast(toastMessage, rec);
            }

        }
    }

    /**
     * Gets its events only from mGestureDector, which dispatchTouchEvent feeds only while a
     * SwipeListener fragment is showing. Each gesture is forwarded to every showing SwipeListener,
     * left pane first.
     */
    public class EPubGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal travel for a fling, in pixels, measured between the down and up
         * events.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        /**
         * Minimum horizontal fling speed in pixels per second, checked as an absolute value so
         * both directions use it.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        /**
         * Every SwipeListener fragment gets the long press before the default handling runs.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            for(Fragment fragment : getCurrentlyShowingFragments())
            {
                if(fragment instanceof SwipeListener) {
                    ((SwipeListener)fragment).onLongPress(e);
                }
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only horizontal travel and speed are tested. For example, a down at x=500 and an up
            // at x=300 travel 200 px, more than 120, and a speed of -900 has magnitude 900, more
            // than 200, so every SwipeListener gets next(). A move from 300 to 500 gives
            // previous(). A fling that misses either threshold returns false.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                // Right to left
                for(Fragment fragment : getCurrentlyShowingFragments())
                {
                    if(fragment instanceof SwipeListener)
                        ((SwipeListener)fragment).next(e1, e2);
                }
                return true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                // Left to Right
                for(Fragment fragment : getCurrentlyShowingFragments())
                {
                    if(fragment instanceof SwipeListener)
                        ((SwipeListener)fragment).previous(e1, e2);

                }
                return true;
            }
            return false;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {

            // Taps are forwarded for the confirming ACTION_DOWN or ACTION_UP event, and then reported as consumed.
            if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                for(Fragment fragment : getCurrentlyShowingFragments())
                {
                    if(fragment instanceof SwipeListener)
                        ((SwipeListener)fragment).onTouchUp(ev);
                }
                return true;
            }

            return false;
        }


    }

}
