/*
 * Builds the home screen's list of sections (assignments, messages, search, media, networks,
 * custom link, status, gamification, shortcut). It shows a branded splash overlay that fades or
 * hides, and opens the chosen section in the details pane through fragment transactions or
 * activity launches. The row texts and icons live in the parallel strings and icons lists, which
 * initializeLists fills from customer preferences and database counts and which IconicAdapter
 * reads by position. Lifecycle methods bind the shared application object rec before the list is
 * built. Sync-state callbacks, event-bus download events and language changes then refresh the
 * list, the sync menu item and the splash, and may redirect to a default shortcut screen.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.PasswordEntryListener;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen that users see that lists out the different application screens
 * available.
 * 
 */
@SuppressWarnings("unchecked")
public class MainFragment extends OnPointListFragment implements ApplicationEventListener, FileTransferProgressListener {

	final static private String LOG_TAG = "MainFragment";
	final static private boolean DBG = false;
	private ApplicationState rec;
	private ArrayList<String> strings= new ArrayList<String>();
	private ArrayList<Integer> icons= new ArrayList<Integer>();
	private View view;
	/**
	 * Counts read from the database by initializeLists and shown by the adapter as "new of total"
	 * text. showChild also uses the totals to refuse opening an empty assignments or messages
	 * section.
	 */
	private int numOfNewAssignments, totalNumOfAssignments, totalNumOfNewAnnouncements, totalNumOfNewNotifications, totalNumOfAnnouncements, totalNumOfNotifications, totalNumOfSearchItems;
	/**
	 * Set after the first shortcut-type download event, so the immediate shortcut check at the top
	 * of onFileDownloadHandler runs once per instance. The later check for action 3 is not limited
	 * by it.
	 */
	private boolean hasRunShortcutCheckOnceRightAway = false;
	/**
	 * Static, so the budget of delayed retries in checkWhetherShortcutMenuShouldBeShown is shared
	 * by every instance. Starting from 3, the post-decrement test passes at 3, 2 and 1, giving
	 * three retries. The fourth failure leaves it at -1, and the else branch sets it back to 3.
	 */
	private static int NUM_OF_RETRY_ATTEMPTS = 3;
	/**
	 * Passed to startActivityForResult for the Preferences screen and matched again in
	 * onActivityResult.
	 */
	private static final int PREFERENCES_SCREEN_REQUEST_CODE = 0;
	/**
	 * Static gate for onCreateOptionsMenu: 0 lets the menu be inflated, and 1 means a menu was
	 * inflated within the last 200 ms. resetTimeRelease and onDestroy put it back to 0.
	 */
	private static int timeRelease;
	/**
	 * True when the activity layout has a leftpane view. onCreate makes that view visible before
	 * testing it.
	 */
	boolean mDualPane;
	/**
	 * Index of the list row last chosen in showChild, or -1 for none. It is saved in
	 * onSaveInstanceState and restored in onActivityCreated.
	 */
	int mCurPosition = -1;
	/**
	 * Index of the section actually opened in the details pane, starting at -2. It is saved and
	 * restored alongside mCurPosition.
	 */
	int mShownPosition = -2;
	/**
	 * When true, progress events for "raw" downloads skip the loading-dialog branch in
	 * onFileDownloadProgressHandler.
	 */
	private boolean cancelLaunch = false;
    private ProgressDialog downloadProgressDialog = null;
    /**
     * Default shortcut id and whether its file existed, both captured in onCreate.
     * onActivityCreated uses them to keep the splash up while that shortcut is still pending.
     */
    int initialShortcutId = -1;
    boolean shortcutInitiallyExists = false;
    private Animation animation;
    private Bundle classArgs;
    /**
     * False until the first onResume finishes. onActivityCreated already builds the components, so
     * only later resumes call initializeComponents again.
     */
    private boolean started = false;
    /**
     * Action view with a spinning icon that replaces the sync menu item while a sync runs.
     * rotateListener reads it through getRefreshView.
     */
    private ConstraintLayout refreshView = null;
    /**
     * Sync menu item that received refreshView. rotateListener clears its action view when syncing
     * stops.
     */
    private MenuItem refreshMenu = null;
    /**
     * Loaded once, then reused each time the sync icon starts spinning.
     */
    private Animation rotateClockwise = null;
    /**
     * Kept from onCreateOptionsMenu so that enableDisableSyncButton can reach the sync item later,
     * from state updates, after the menu was built.
     */
    private Menu mMenu;


    /**
     * An empty Bundle is set so getArguments() is not null for a default-constructed instance,
     * because onResume writes showed_splash_once into it.
     */
    public MainFragment() {
		super();
		setArguments(new Bundle());
	}


	/**
	 * A null args value is replaced with an empty Bundle for the same reason as in the
	 * constructor.
	 */
	public static MainFragment newInstance(Bundle args) {
		MainFragment f = new MainFragment();
		if (args != null) {
			f.setArguments(args);
		} else {
			f.setArguments(new Bundle());
		}
		return f;
	}

	/**
	 * Runs the shortcut menu check for the given fragment.
	 */
	final public static void invokeShortcutMenuCheck(final MainFragment main) {
		// Static entry point used by the delayed retry Runnable inside
		// checkWhetherShortcutMenuShouldBeShown.
		main.checkWhetherShortcutMenuShouldBeShown();
	}
	
	/**
	 * checks to see whether the user has opted to switch to the vertical menu that shows the shortcut menu
	 */
	final private void checkWhetherShortcutMenuShouldBeShown() {
		// Acts only when the shortcut preference is "no_menu" or "plus_menu" and a shortcut is
		// known. If the shortcut file is present, ShortcutFragment takes over the details pane; if
		// no single shortcut is selected, StartActivity is relaunched in multi_ui mode. When the
		// fragment is not yet added, the check is retried after 5 seconds. Every exception is
		// swallowed.
		try {
			
			//if we simply want to show the standard ui with no shortcut menu 
			if (getArguments() != null && getArguments().getBoolean("forceStandardUi")) {
				// Removing the flag makes it suppress a single check, so the next resume, sync
				// completion or download event checks again.
				getArguments().remove("forceStandardUi");
				return;
			}
		if (isAdded()) {
        	// The "" default never equals "no_menu" or "plus_menu", so a user without the
        	// preference is left on this screen.
        	String itemTitle = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
        	int defaultShortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
        	int numOfShortcuts = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getNumOfShortcuts();
        	
        	// Example: title "plus_menu", stored id -1 and two shortcuts. The test passes on the
        	// count, the loop finds no id equal to -1, shortcut stays null, and the else branch
        	// opens the multi_ui start screen.
        	if ((itemTitle.equals("no_menu") || itemTitle.equals("plus_menu")) && (defaultShortcutId > 0 || numOfShortcuts > 0)) {
        		Shortcut shortcut = null;

        		// With exactly one shortcut, its id replaces the stored default, even a stored -1,
        		// so that shortcut is always used.
        		if (numOfShortcuts == 1) {
        			shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutByIndex(0);
        			defaultShortcutId = shortcut.getShortcutId();
        		} else if (numOfShortcuts > 1) {
        			// With several shortcuts, only the one whose id equals the stored default is
        			// chosen. If none matches, shortcut stays null.
        			for (Shortcut tempShortcut : rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcuts()) {
        				if (tempShortcut.getShortcutId() == defaultShortcutId) {
        					shortcut = tempShortcut;
        					break;
        				}
        			}
        		}

        		if (defaultShortcutId > 0 && shortcut != null) {

            		// Existence is checked by the shortcut's template id. After the download
            		// starts, the current screen stays until onFileDownloadHandler receives the
            		// shortcut download event and calls this method again.
            		if (!FileUtils.doesShortcutFileExist(rec, shortcut.getTemplateId())) {
            			Downloader.downloadShortcut(shortcut, rec);
            			return; //We don't want to continue as we need to wait for download to finish.
            		}

            		FragmentTransaction ft = getFragmentManager().beginTransaction();
            		
            		ShortcutFragment demo = new ShortcutFragment();
            				
            		Bundle args = new Bundle();
            		// ShortcutFragment reads the shortcut id under this key.
            		args.putInt("com.garsavo.opmw.shortcutid", defaultShortcutId);
            		demo.setArguments(args);

            		// Replace whatever is in the details view with this fragment,
            		ft.replace(R.id.details, demo, "shortcut");

            		//remove the fragment in the left pane.
            		Fragment sections = getFragmentManager().findFragmentById(R.id.left);
            		// The left-pane fragment and this fragment are both removed in the same
            		// transaction, so only the shortcut screen remains.
            		if (sections != null) {
            			ft.remove(sections);
            		}
            		ft.remove(this);

            		// Commit the transaction
            		ft.commit();
            	} else {
            		//just show the shortcut menu
    				Intent startActivity = new Intent(getActivity(), StartActivity.class);
    				// CLEAR_TOP plus CLEAR_TASK, followed by finish(), makes the start screen the
    				// root of a fresh task, so Back does not return here.
    				startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
    						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
    				startActivity.putExtra("overrideAction", "multi_ui");
    				startActivity(startActivity);
    				getActivity().finish();                		
            	}					
        		
        	}
		} else {
			//fragment is not added yet, retry later.
			if (NUM_OF_RETRY_ATTEMPTS-- > 0) {
				// new Handler() binds to the looper of the calling thread, so this path needs a
				// thread with a looper, such as the main thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
			        @Override
					public void run() {
						invokeShortcutMenuCheck(MainFragment.this);
			        }
			    }, 5000); 
			} else {
				//reset
				NUM_OF_RETRY_ATTEMPTS = 3;
			}
			return;
		}
		} catch (Exception err) {
		}
	}

	
	public static void resetTimeRelease() {
		timeRelease = 0;
	}

	/**
	 * Binds rec and registers this as the active fragment, restores the saved positions, and
	 * applies branding to the splash. It then decides whether the splash stays, fades after 5
	 * seconds, or gives way to BrandingFragment, and finally builds the list and opens search for
	 * a pending query. Everything sits inside one catch-all, so a failure at any step skips the
	 * remaining steps without a message.
	 */
	@Override
	public synchronized void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		try {
				//Higher scoped 'rec' variable so that all methods have 
				//access to it without having to worry about null exceptions.
				rec = (ApplicationState) getActivity().getApplication();
				rec.setActiveFragment(MainFragment.this);

				if (savedState != null) {
					// Restore last state for checked position.
					mCurPosition = savedState.getInt("position", -1);
					mShownPosition = savedState.getInt("shownPosition", -2);
				}
				
				//if rec.filePool is not null, set the current activity associated
				// with this connection.
				if (rec.filePool != null) {
					// Lets the shared file pool know which activity is current. onPause removes it
					// again when the activity finishes.
					rec.filePool.setCurrentActivity(getActivity());	
				}
				
				//apply the branding image and colors
				try {
					final LinearLayout splashLayout = (LinearLayout)view.findViewById(R.id.splash_layout);
		        	try {

		        		// The branding image is keyed by customer id. A null result leaves the
		        		// layout's default logo.
		        		Bitmap brandingImage = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
		        		if (brandingImage != null) {
		        			ImageView logo = (ImageView) view.findViewById(R.id.logo);
		        			logo.setImageBitmap(brandingImage);
		        		}

		        		String backgroundColor = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", "#202020");	            		
		        		// Values shorter than 6 characters fall back to "#202020": "#fff" (4
		        		// characters) is replaced, while "#1a2b3c" (7) is kept. Color.parseColor
		        		// throws on other bad strings, and the surrounding catch absorbs that,
		        		// skipping the remaining colour steps.
		        		if (backgroundColor.length() < 6) {
		        			backgroundColor = "#202020";
		        		}
		        		// Text on the splash uses a colour derived from the background so it stays
		        		// readable on it.
		        		String complementaryColor = InfoUtils.getComplemntaryColor(backgroundColor);

		        		getView().findViewById(R.id.splash_layout).setBackgroundColor(Color.parseColor(backgroundColor));
		        		((TextView)getView().findViewById(R.id.powered)).setTextColor(Color.parseColor(complementaryColor));
		        		((TextView)getView().findViewById(R.id.app_version)).setTextColor(Color.parseColor(complementaryColor));
		        		((TextView)getView().findViewById(R.id.app_copyright)).setTextColor(Color.parseColor(complementaryColor));
		        		((TextView)getView().findViewById(R.id.cellcast)).setTextColor(Color.parseColor(complementaryColor));
		        		((TextView)getView().findViewById(R.id.loading_wait)).setTextColor(Color.parseColor(complementaryColor));

		        	} catch (OutOfMemoryError err) {
		        	} catch (Exception er) {
		        	}
		        	// Without a database, nothing on this screen can be built, so the activity
		        	// closes.
		        	if (rec.db == null) {
		        		//the db object was not initialized in application state.
		        		getActivity().finish();
		        		return;
		        	}

		        	//check if downloading a shortcut [has a shortcut been saved as the default and is its associated shortcut file not on the device].
		        	FileTransfer curDownload = rec.filePool != null ? rec.filePool.getCurrentDownload() : null;
		        	// The splash stays up when a default shortcut id was set in onCreate but its
		        	// file was missing and the left pane does not hold this fragment. It also
		        	// stays up while the file pool's current download is a shortcut. In every
		        	// other case it is animated away or hidden.
		        	if (!(getFragmentManager().findFragmentById(R.id.leftpane) instanceof MainFragment) && initialShortcutId > 0 && !shortcutInitiallyExists) {
		        		//leave the splash screen up while the shortcut is pending.
		        	} else if (curDownload != null && curDownload.getDownloadFile().getType().equals("shortcut")) {
	        			//leave the splash screen up while the shortcut is downloading.
		        	} else {
		        		// The animation plays only in portrait, with this fragment in the details
		        		// pane, and before showed_splash_once is set. onResume sets that flag, so
		        		// later recreations skip the animation.
		        		if (getFragmentManager().findFragmentById(R.id.details) instanceof MainFragment 
		        				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
		        				&& (getArguments() == null  || !getArguments().getBoolean("showed_splash_once"))) {
		        			//animate from splash screen to main screen
		        			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash);            

		        			animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		        			// With a 5000 ms start offset, the splash stays fully visible for 5
		        			// seconds before the animation runs.
		        			animation.setStartOffset(5000);
		        			animation.setAnimationListener(new Animation.AnimationListener() {


		        				@Override
		        				public void onAnimationEnd(Animation arg0) {
		        					try {
		        						// The overlay is removed from layout once the animation
		        						// ends, so it no longer covers the list.
		        						splashLayout.setVisibility(View.GONE);
		        					} catch (Exception err) {
		        					}
		        				}

		        				@Override
		        				public void onAnimationRepeat(Animation arg0) {

		        				}

		        				@Override
		        				public void onAnimationStart(Animation arg0) {

		        				}
		        			});
		        			animation.reset();
		        			animation.start();

		        			splashLayout.setAnimation(animation);
		        			
		        		} else if (getFragmentManager().findFragmentById(R.id.details) instanceof MainFragment
		        				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
		        				&& ApplicationState.diagonalInches >= 6.75) {
		        			
		        			// On landscape screens with a diagonal of at least 6.75 inches,
		        			// BrandingFragment fills the details pane instead. The splash logo
		        			// bitmap is dropped so it is no longer held by the view.
		        			getFragmentManager().beginTransaction().replace(R.id.details, new BrandingFragment()).commit();
		        			splashLayout.setVisibility(View.GONE);
		        			if (view != null) {ImageView logo = (ImageView) view.findViewById(R.id.logo); logo.setImageBitmap(null);}		        			
		        			
		        		} else {
		        			splashLayout.setVisibility(View.GONE);
		        			if (view != null) {ImageView logo = (ImageView) view.findViewById(R.id.logo); logo.setImageBitmap(null);}
		        		}
		        	}

				} catch (Exception err) {
				}

				// On first run getListAdapter() is still null, so the lists are filled without
				// notifications. The adapter built next wraps the same strings list object.
				initializeComponents();

				setListAdapter(new IconicAdapter(getActivity()));

				// In dual-pane mode a restored position is highlighted, unless BrandingFragment
				// currently occupies the details pane.
				if (mDualPane && mCurPosition > -1) {

					// In dual-pane mode, the list view highlights the selected item.
					getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// Make sure our UI is in the correct state.
					if (!(getFragmentManager().findFragmentById(R.id.details) instanceof BrandingFragment)) {
						getListView().setSelection(mCurPosition);
					}
				}

				//Handle search request when a search suggestion is clicked.
				if (getArguments() != null) {
					// A non-empty "query" argument opens search. indexOf returns -1 when search is
					// not in the menu, and showChild ignores -1.
					if (getArguments().containsKey("query")) {
						if (!getArguments().getString("query").equals("")) {
							//show the search screen
								showChild(strings.indexOf(rec.phrases.getPhrase("search")));
						}
					}
				}
		} catch (Exception err) {
		}
	}

    /**
     * A result of 1 from the Preferences screen schedules the WIDGET_VERSION dialog 500 ms later
     * under tag "dialog18". Any exception while showing it is swallowed.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		/*
		 * if we returned from the Preferences screen with result 1, show the
		 * follow-up dialog on top of the main screen
		 */
		if (requestCode == PREFERENCES_SCREEN_REQUEST_CODE && resultCode == 1) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
                public void run() {					
					try {
						CustomDialogFragment.newInstance(DialogID.WIDGET_VERSION, null, rec.getActiveFragment().getFragmentManager()).show(getFragmentManager(), "dialog18");	
					} catch (Exception err) {};
				}
			}, 500);
		}
	}

	/**
	 * Captures the default shortcut id and whether its file exists before any download can change
	 * that, makes the left pane visible, and settles dual-pane mode. It may also start the
	 * cellular sync prompt and enables the options menu.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		try {
			//Higher scoped 'rec' variable so that all methods have 
			//access to it without having to worry about null exceptions.
			if (rec == null) {
				rec = (ApplicationState)getActivity().getApplication();
	        	rec.setActiveFragment(MainFragment.this);
			}

			if (rec != null && rec.db != null) {
				initialShortcutId =rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
				// The existence check is keyed by the shortcut id here, while
				// checkWhetherShortcutMenuShouldBeShown checks by template id.
				shortcutInitiallyExists = FileUtils.doesShortcutFileExist(rec, initialShortcutId);
			}
			
			View mLeftFrame = getActivity().findViewById(R.id.leftpane);
			if (mLeftFrame != null) {
				mLeftFrame.setVisibility(View.VISIBLE);			
			}
			// Because the pane was just made visible, mDualPane is true exactly when the layout
			// contains a leftpane view.
			mDualPane = mLeftFrame != null && mLeftFrame.getVisibility() == View.VISIBLE;

			//in dual-pane mode, pop back to the state saved before rotation.
			if (mDualPane) {
				if (getFragmentManager().findFragmentById(R.id.details) instanceof MainFragment) {
					// Flag 0 pops every entry above the one named "beforeRotation" and leaves that
					// entry itself on the stack.
					getFragmentManager().popBackStack("beforeRotation", 0);
				}
			}
			
			// The cast requires the host activity to provide getSupportActionBar through that
			// type.
			ActionBar bar = ((OnPointFragmentActivity)getActivity()).getSupportActionBar();
			if (bar != null) {
				bar.show();
			}

			// containsKey is checked first, so a missing key cannot be read as an unintended
			// value.
			if (getArguments() != null && getArguments().containsKey("nonwifisync") && getArguments().getBoolean("nonwifisync")) {
				 showDialogSyncPrompt();	
			}		
			
			setHasOptionsMenu(true);
		} catch (Exception err) {
		}
	}

	//start Sync Prompt Dialog
	private void showDialogSyncPrompt() {
		// Runs on a background thread. It totals the assignments that still need their files and,
		// if any do, shows a yes/no dialog with the count and size in megabytes. Answering with
		// button 0 syncs only those assignments on another thread. Exceptions end the thread
		// silently.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					Bundle args = new Bundle();
					
					final ArrayList<Assignment> assignments = rec.db.getUserSyncPlaylistAssignments(PrefsUtils.getUserId(rec));

					final ArrayList <Assignment> prunedList = new ArrayList<Assignment>();
					int numOfAssignmentsOnCellular = 0;
					double downloadSize = 0;				
					for (Assignment assignment : assignments) {
						if (FileUtils.needToDownloadAssignmentFile(assignment, rec)) {
							downloadSize = downloadSize + assignment.getFilesize();
							numOfAssignmentsOnCellular = numOfAssignmentsOnCellular + 1;
							prunedList.add(assignment);
						}
					}
					
					if (numOfAssignmentsOnCellular > 0 && downloadSize > 0) {
						args.putString("title", rec.phrases.getPhrase("general_sync"));
						// Example: two pending files of 3145728 and 2097152 bytes give 5242880 /
						// 1024 / 1024 = 5.00. "{1}" becomes "2" and "{2}" becomes "5.00".
						args.putString("message", rec.phrases.getPhrase("prompt_synch_download_3g").replace("{1}", numOfAssignmentsOnCellular + "").replace("{2}", String.format("%.2f", (downloadSize/1024/1024))));
						args.putSerializable("yes", rec.phrases.getPhrase("yes"));
						args.putSerializable("no", rec.phrases.getPhrase("no"));

						CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args);
						dialogFragment.subscribeToDialogEvents(new DialogEventListener() {

							@Override
							public void onButtonClicked(int buttonId, Bundle args) {
								// Only button id 0 starts the sync, and only prunedList is passed,
								// not every playlist assignment.
								if (buttonId == 0) {
									new Thread(new Runnable() {
										public void run() {
											SyncUtils.syncAssignmentFiles(rec, prunedList);
										}
									}).start();
								}
							}
						});

						// An existing "dialog34" is removed first, so a repeated prompt replaces
						// the old one instead of stacking on it.
						Fragment prev = ((OnPointFragmentActivity)rec.getActiveActivity()).getSupportFragmentManager().findFragmentByTag("dialog34");
						if (prev != null) {
							((OnPointFragmentActivity)rec.getActiveActivity()).getSupportFragmentManager().beginTransaction().remove(prev).commit();
						}

						dialogFragment.show(((OnPointFragmentActivity)rec.getActiveActivity()).getSupportFragmentManager(), "dialog34");
					}	
				} catch (Exception er) {}
			}
		}).start();		
	}

	
	//end Sync Prompt Dialog
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            super.onCreateOptionsMenu(menu, inflater);

            //done to prevent duplicate menu items.
            if (MainFragment.timeRelease == 0) {
                MainFragment.timeRelease = 1;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MainFragment.resetTimeRelease();
                    }

                }, 200);

                inflater.inflate(R.menu.menu, menu);

                // Menu titles come from the phrase table, so they follow the current language.
                menu.findItem(R.id.preferences).setTitle(rec.phrases.getPhrase("preferences"));
                menu.findItem(R.id.login).setTitle(rec.phrases.getPhrase("settings"));
                mMenu = menu;
                // mMenu must be set before this call, because enableDisableSyncButton returns
                // early while it is null.
                enableDisableSyncButton();                

                //Show the switch users menu item when a current group is set.
                if (rec.db != null) {
                    int currentGroupId = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0); 

                    // A non-zero current group id adds a "switch users" item shown in the action
                    // bar and hides the login item.
                    if (currentGroupId != 0) {
                        menu.add(0, R.id.menu_user_list, 0, rec.phrases.getPhrase("switch_users"));
                        menu.findItem(R.id.menu_user_list).setIcon(R.drawable.ic_menu_cc);
                        menu.findItem(R.id.menu_user_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);

                        MenuItem loginItem = menu.findItem(R.id.login);
                        loginItem.setVisible(false);
                    }
                }

                menu.findItem(R.id.syncnow).setTitle(rec.phrases.getPhrase("sync"));

                mMenu = menu;
            }
        } catch (Exception err) {

        }
	}
	
    /**
     * Returns while no menu exists. During a sync, it disables the sync item and gives it a
     * freshly inflated, spinning action view. Otherwise it only re-enables the item, and
     * rotateListener removes the spinner when its current rotation ends.
     */
    private void enableDisableSyncButton() {
		try {

			if (mMenu == null) {
				return;
			}
			if (SyncUtils.isSyncing()) {
				MenuItem syncMenu = mMenu.findItem(R.id.syncnow);
				if (syncMenu != null) {
					syncMenu.setEnabled(false);
				}

				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				refreshView = (ConstraintLayout)inflater.inflate(R.layout.refresh_menu_button, null);

				TextView refreshText = (TextView)refreshView.findViewById(R.id.refresh_text);
				refreshText.setText(rec.phrases.getPhrase("sync"));

				// Created once, with rotateListener attached, so every restart reuses the same
				// animation object.
				if (rotateClockwise == null) {
					rotateClockwise = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
					rotateClockwise.setAnimationListener(rotateListener);
				}
				refreshView.findViewById(R.id.refresh).startAnimation(rotateClockwise);

				refreshMenu = mMenu.findItem(R.id.syncnow);
				MenuItemCompat.setActionView(refreshMenu, refreshView);

			} else {

				MenuItem syncMenu = mMenu.findItem(R.id.syncnow);
				if (syncMenu != null) {
					syncMenu.setEnabled(true);
				}					

			}
		} catch (Exception err) {}
	}
	
	/**
	 * At the end of each rotation, it checks sync state again. If syncing continues, the rotation
	 * restarts, giving a continuous spin; if not, the spin stops and the plain menu item returns.
	 */
	private Animation.AnimationListener rotateListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			try {
			if (!SyncUtils.isSyncing()) {
				getRefreshView().findViewById(R.id.refresh).clearAnimation();
				MenuItemCompat.setActionView(getRefreshMenu(), null);
			} else {
				getRefreshView().findViewById(R.id.refresh).startAnimation(getRotateClockwise());
			}
			} catch (Exception er) {}
			
		}
		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};
	
	private ConstraintLayout getRefreshView() {
		return refreshView;
	}
	
	private MenuItem getRefreshMenu() {
		return refreshMenu;
	}
	
	private Animation getRotateClockwise() {
		return rotateClockwise;
	}

	/**
	 * With no container nothing is inflated and null is returned. Otherwise the inflated layout is
	 * kept in view for later lookups.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		
		view = inflater.inflate(R.layout.main, container, false);
		return view;
	}

	/**
	 * Resetting timeRelease lets the next instance build its menu at once, and the logo bitmap is
	 * released. In portrait, with this fragment in the details pane and an empty back stack, the
	 * activity is finished as well.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		timeRelease = 0;
		if (view != null) {
			ImageView logo = (ImageView) view.findViewById(R.id.logo);
			logo.setImageBitmap(null);
		}
		//close the activity when the main screen is the last screen in portrait mode.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& getFragmentManager().findFragmentById(R.id.details) instanceof MainFragment
				&& getFragmentManager().getBackStackEntryCount() <= 0) {
			getActivity().finish();
		}
	}

	/**
	 * Fills the title and splash texts from the phrase table. The app_version phrase is used as a
	 * format string that receives the version number. The OpenID expiry row appears only when the
	 * customer preference is on and the stored username is "openid".
	 */
	private void i18n() {

		try {
			getActivity().setTitle(rec.phrases.getPhrase("app_home"));
			((TextView) view.findViewById(R.id.app_version)).setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)));
			((TextView) view.findViewById(R.id.powered)).setText(rec.phrases.getPhrase("app_powered_by_onpoint"));
			((TextView) view.findViewById(R.id.app_copyright)).setText(rec.phrases.getPhrase("app_copyright"));
			((TextView) view.findViewById(R.id.loading_wait)).setText(rec.phrases.getPhrase("loading_wait"));



			//OpenID login: show when the token expires and a green or red indicator for whether it is still valid.
			if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_openid", false) && PrefsUtils.getUsername(rec).equals("openid")) {
				Date openIDExpiration = SessionUtils.getOpenIDTokenExpirationDate(rec);
				String openIDExpirationStr = "";
				if (openIDExpiration != null) {
					// A null expiry leaves the string empty, and the row then shows the "unknown"
					// phrase instead.
					openIDExpirationStr =  TimeUtils.getReadableTimeString(openIDExpiration.getTime(), rec);
				}
				((TextView) getView().findViewById(R.id.open_id)).setText(rec.phrases.getPhrase("openid_login_expires"));
				((TextView) getView().findViewById(R.id.open_id_value)).setText(openIDExpiration == null ? rec.phrases.getPhrase("unknown") : openIDExpirationStr);
				// Green or red depending on whether the stored token is still valid.
				if (SessionUtils.isOpenIDTokenValid(rec)) {
					((ImageView)getView().findViewById(R.id.open_id_status_indicator)).setImageResource(R.drawable.green_circle);
				} else {
					((ImageView)getView().findViewById(R.id.open_id_status_indicator)).setImageResource(R.drawable.red_circle);
				}
			} else {
				((TextView) getView().findViewById(R.id.open_id)).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.open_id_value)).setVisibility(View.GONE);
			}
		} catch (Exception err) {

		}		
	}

	/**
	 * Texts first, then lists. Each step also catches its own errors, so a failure in i18n does
	 * not stop the list rebuild.
	 */
	private void initializeComponents() {

		try {
			i18n();
			initializeLists();
		} catch (Exception err) {
		}
	}
	
	//Obsolete gateways use a rigid order for the vertical menu list items.
	private void initializeLists() {
		
		// SyncUtils compares the gateway against "4.0.4". Obsolete gateways get the fixed order,
		// and all others get slots taken from customer preferences.
		if (SyncUtils.isGatewayObsolete(rec, "4.0.4")) {
			initializeListsRigid();
		} else {			
			initializeListsCustomOrder();
		}
	}
	
	// custom menu item 
	public class CustomMenuItem {

		public int icon;
		public String title;
		public int order;

		public CustomMenuItem(String order, String title, int icon) {
			this.icon = icon;
			this.title = title;
			try {
				this.order = Integer.parseInt(order);
			} catch (NumberFormatException e) {}
		}
	}
	
	/**
	 * Each cust_pref_menu_* preference holds the 1-based slot of its section, and "off" hides the
	 * section. Sections share a map keyed by slot, so two sections given the same slot keep only
	 * the one put later. Counts are refreshed from the database before the lists are rebuilt.
	 */
	private void initializeListsCustomOrder() {
		
		boolean showMyMedia = false;
        
		if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_audio", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", false)) {
			showMyMedia = true;
		}
		
		IconicAdapter adapter = (IconicAdapter)getListAdapter();
		if (adapter != null) {
			// Automatic change notification is turned off. The lists are rebuilt directly and
			// refreshed with a single notifyDataSetChanged at the end.
			adapter.setNotifyOnChange(false);
		}
		
		HashMap<String, CustomMenuItem> customMenuItems = new HashMap<String, CustomMenuItem>();
		String menuItem = "off";
		
		// The preference value is assigned and tested in one expression. The same value then
		// serves as the map key and as the item's order.
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_assignments", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("general_assignments"), R.drawable.g_assignments));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_messages", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("general_messages"), R.drawable.g_messages));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_search", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("search"), R.drawable.g_search));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mynetworks", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("networks"), R.drawable.g_networks));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mymedia", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("general_mymedia"), R.drawable.g_media));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("general_customlink"), R.drawable.custom_link));
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_status", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("status_menu"), R.drawable.g_status));			
		}
		if (!(menuItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_gamification", "off")).equals("off")) {
			customMenuItems.put(menuItem, new CustomMenuItem(menuItem, rec.phrases.getPhrase("general_gamification"), R.drawable.star));			
		}
		
		//add the shortcut menu item at position 8 when a default shortcut is set.
		int maxCount = 8;
		String itemTitle = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
    	int defaultShortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
    	// A default shortcut always takes slot 8, replacing any section configured for slot 8, and
    	// extends the scan by one slot.
    	if ((itemTitle.equals("no_menu") || itemTitle.equals("plus_menu")) && defaultShortcutId > 0) {
    		customMenuItems.put(maxCount + "", new CustomMenuItem(maxCount + "", rec.phrases.getPhrase("shortcut_menu"), R.drawable.g_status));				
    		maxCount++;
    	}
    	
		// The assignment counts include activities, with false giving totals and true giving only
		// new items.
		totalNumOfAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), false);
		totalNumOfAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, false);			
		numOfNewAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), true);
		numOfNewAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, true);

		totalNumOfNewAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true);
		totalNumOfNewNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true);
		totalNumOfAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), false);
		totalNumOfNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), false);
		totalNumOfSearchItems = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "local_search_screen_items_count", 0);

		// strings is the same list object the adapter displays, so clearing it here empties the
		// adapter's data until it is refilled.
		strings.clear();
		icons.clear();	
		// Slots 1 to maxCount are scanned in order, and gaps are skipped. Example: assignments
		// "1", messages "2", status "9" and no shortcut give maxCount 8, so status is left out.
		// With a shortcut, maxCount becomes 9 and status follows the shortcut.
		for (int i = 0; i < maxCount; i++) {
			if (customMenuItems.containsKey((i + 1) + "")) {
				strings.add(customMenuItems.get((i + 1) + "").title);
				icons.add(customMenuItems.get((i + 1) + "").icon);
			}
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Fixed order: assignments, messages, search, My Media (only when audio, image or video media
	 * is enabled), networks, status, shortcut. That gives 7 rows with media and 6 without, with
	 * strings and icons kept the same length.
	 */
	private void initializeListsRigid() {
		
		boolean showMyMedia = false;
        
		if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_audio", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", false)) {
			showMyMedia = true;
		}
		
		IconicAdapter adapter = (IconicAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setNotifyOnChange(false);
		}

		totalNumOfAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), false);
		totalNumOfAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, false);			
		numOfNewAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), true);
		numOfNewAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, true);

		totalNumOfNewAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true);
		totalNumOfNewNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true);
		totalNumOfAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), false);
		totalNumOfNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), false);
		totalNumOfSearchItems = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "local_search_screen_items_count", 0);

		strings.clear();
		icons.clear();
		
		strings.add(rec.phrases.getPhrase("general_assignments"));
		icons.add(R.drawable.g_assignments);
		strings.add(rec.phrases.getPhrase("general_messages"));
		icons.add(R.drawable.g_messages);
		strings.add(rec.phrases.getPhrase("search"));
		icons.add(R.drawable.g_search);

		if (showMyMedia) {
			strings.add(rec.phrases.getPhrase("general_mymedia"));
		}
		if (showMyMedia) {
			icons.add(R.drawable.g_media);
		}

		strings.add(rec.phrases.getPhrase("networks"));
		icons.add(R.drawable.g_networks);

		strings.add(rec.phrases.getPhrase("status_menu"));
		icons.add(R.drawable.g_status);			

		strings.add(rec.phrases.getPhrase("shortcut_menu"));
		icons.add(R.drawable.g_status);	
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * The adapter is backed by the shared strings list. Each row is styled by comparing its label
	 * with phrase values rather than by position, so both menu orders render correctly.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {

		Activity context;
		LayoutInflater inflater;

		public IconicAdapter(Activity context) {
			super(context, R.layout.row, R.id.label, strings);
			this.context = context;
			inflater = context.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			boolean isSyncing = SyncUtils.isSyncing();
			MainScreenItemsListItemHolder holder;
			View row;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				row = inflater.inflate(R.layout.row, null);
				holder = new MainScreenItemsListItemHolder();
				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row.findViewById(R.id.secondLine);
				holder.progress = (ProgressBar) row.findViewById(R.id.progress_bar);
				holder.icon = (ImageView) row.findViewById(R.id.icon);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (MainScreenItemsListItemHolder) row.getTag();
			}

			String label = strings.get(position);
			holder.label.setText(label);
			if (label.equals(rec.phrases.getPhrase("general_assignments"))) {
				// The count_m_of_n phrase is used as a format string with two integers. For
				// example, 2 new out of 10 total shows the phrase with 2 and 10. The progress bar
				// appears while a sync runs.
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"), numOfNewAssignments, totalNumOfAssignments));

				if (isSyncing) {
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					holder.progress.setVisibility(View.GONE);
				}				
			} else if (label.equals(rec.phrases.getPhrase("general_messages"))) {
				// The messages row adds announcements and notifications together for both the new
				// and the total counts.
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"), totalNumOfNewAnnouncements + totalNumOfNewNotifications, totalNumOfAnnouncements + totalNumOfNotifications));

				if (isSyncing) {
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					holder.progress.setVisibility(View.GONE);
				}				
			} else if (label.equals(rec.phrases.getPhrase("search"))) {
				holder.description.setText(String.format(rec.phrases.getPhrase("count_n"), totalNumOfSearchItems));
				holder.progress.setVisibility(View.GONE);
			} else {
				holder.description.setText("");		
				holder.progress.setVisibility(View.GONE);
			}
			holder.description.setGravity(Gravity.RIGHT);

			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Rows with no matching icon entry fall back to the default icon instead of failing.
			if (icons.size() > position) {
				holder.icon.setImageResource(icons.get(position));	
			} else {
				holder.icon.setImageResource(R.drawable.icon);
			}

			return (row);
		}
	}

	/**
	 * Caches a row's child views in the row's tag so getView does not look them up again.
	 */
	static public class MainScreenItemsListItemHolder {
		public TextView label;
		public TextView description;
		public ImageView icon;
		public ProgressBar progress;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The fragments found by tag are popped before the new section is opened.
		removeFragments();
		showChild(position);
	}

	/**
	 * Pops the assignments, status and search fragments off the back stack
	 * before another item is shown.
	 */
	public void removeFragments() {
		 
		// Pops one back-stack entry for each assignments, status or search fragment that is
		// present and not already being removed. Each popBackStack call removes the top entry
		// asynchronously. Other sections, such as messages, trigger no pop.
		try {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment assignmentsFragment = fm.findFragmentByTag("assignments");

			Fragment brand = fm.findFragmentByTag("brand");

			if (assignmentsFragment != null) {
				if (!assignmentsFragment.isRemoving()) {
					fm.popBackStack();
				}
			}

			Fragment status = fm.findFragmentByTag("status");
			if (status != null) {
				if (!status.isRemoving()) {
					fm.popBackStack();
				}
			}
			Fragment search = fm.findFragmentByTag("search");
			if (search != null) {
				if (!search.isRemoving()) {
					fm.popBackStack();
				}
			}
			ft.commit();
		} catch (Exception err) {
		}
	}

	/**
	 * Dispatches on the row label compared with translated phrases, so the labels must equal the
	 * phrase values. An index of -1 is ignored. Fragment sections replace the details pane under a
	 * tag, add a named back-stack entry and record mShownPosition. Assignments and messages show a
	 * toast instead when their totals are zero.
	 */
	public void showChild(int index) {

		if (index == -1) {
			return;
		}

		String label = strings.get(index);
		mCurPosition = index;

		Intent intent = null;
		if (label.equals(rec.phrases.getPhrase("general_assignments"))) {

			if (totalNumOfAssignments > 0) {
				
				AssignmentsFragment assignments =  AssignmentsFragment.newInstance();

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, assignments, "assignments");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack("assignments");
				ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
				ft.commit();

				mShownPosition = index;
			} else {					
				Messenger.displayToast("no_items_to_display", rec);
			}
		} else if (label.equals(rec.phrases.getPhrase("general_messages"))) {

			if (totalNumOfAnnouncements + totalNumOfNotifications <= 0) {
				Messenger.displayToast("no_items_to_display", rec);
			} else {
				MessagesFragment messages =  MessagesFragment.newInstance();

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, messages, "messages");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack("messages");
				ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
				ft.commit();

				mShownPosition = index;
			}
		} else if (label.equals(rec.phrases.getPhrase("search"))) {
			
			SearchFragment search = SearchFragment.newInstance();

			// This fragment's own arguments, including any "query", are handed on so that search
			// starts with that text.
			if (getArguments() != null) {search.setArguments(getArguments());} //automatically launch the search from search string
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, search, "search");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("search");
			ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
			ft.commit();

			mShownPosition = index;

		} else if (label.equals(rec.phrases.getPhrase("about"))) {				
			intent = new Intent(getActivity(), AboutScreen.class);
		} else if (label.equals(rec.phrases.getPhrase("status_menu"))) {
			StatusFragment status = StatusFragment.newInstance();

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, status, "status");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("status");
			ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
			ft.commit();
			mShownPosition = index;

		} else if (label.equals(rec.phrases.getPhrase("general_mymedia"))) {
			MyMediaFragment mymedia = MyMediaFragment.newInstance(null);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, mymedia, "mymedia");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("mymedia");
			ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
			ft.commit();
			mShownPosition = index;

		} else if (label.equals(rec.phrases.getPhrase("networks"))) {
			MyNetworksFragment mynetworks = MyNetworksFragment.newInstance(null);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, mynetworks, "mynetworks");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("mynetworks");
			ft.setBreadCrumbTitle(rec.phrases.getPhrase("app_name"));
			ft.commit();
			mShownPosition = index;

		} else if (label.equals(rec.phrases.getPhrase("general_customlink"))) {

			// URLs with the app's own scheme prefix are handled inside the app; any other URL goes
			// to ACTION_VIEW. The early return skips the shared intent launch at the end.
			String url = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink_url", "content.example");
			if (url.startsWith("cellcast://")) {
				Uri data = Uri.parse(url);
				IntentUtils.handleCellCastProtocolLinks(data, rec, getActivity());
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
			}

			return;
		} else if (label.equals(rec.phrases.getPhrase("shortcut_menu"))) {
			this.checkWhetherShortcutMenuShouldBeShown();
		} else if (label.equals(rec.phrases.getPhrase("general_gamification"))) {

			// The back-stack name "mygames" differs from the fragment tag "gameNav".
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			GamesNavigationFragment games =  GamesNavigationFragment.newInstance(null);
			Bundle gamesArgs = new Bundle();
			games.setArguments(gamesArgs);
			
			ft.replace(R.id.details, games, "gameNav");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("mygames");
			ft.commit();				
		}
		
		// Only the about item sets intent. Without a "col" extra the activity starts directly;
		// otherwise the parent activity opens it as a child in column 0, keyed by the intent
		// string plus the label.
		if (intent != null) {
			if (!getActivity().getIntent().hasExtra("col")) {
				startActivity(intent.putExtra("col", 0));
			} else {
				((TabletInterface)getActivity().getParent()).startChildActivity(intent.toString() + label, intent.putExtra("col", 0), 0);
			}
		}
	}

	/**
	 * Opens the user list on a cleared task and finishes this activity, so Back does not return
	 * here.
	 */
	public void continueToUserList() {

		Intent userListActivity = new Intent(getActivity(), FullScreenFragmentActivity.class);
		userListActivity.putExtra("fragment", "UserListFragment");        			
		userListActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(userListActivity);
		getActivity().finish();
	}

	/**
	 * Always returns true, including for items this method does not recognise. Preferences is
	 * opened for a result so that onActivityResult can react to it. The QR scan starts from the
	 * active activity, so its result goes there.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.preferences) {

			final Intent intent = new Intent(getActivity(), Preferences.class);
			if (!getActivity().getIntent().hasExtra("col")) {
				startActivityForResult(intent, PREFERENCES_SCREEN_REQUEST_CODE);
			} else {
				((TabletInterface)getActivity().getParent()).startChildActivity(intent.toString() + "login", intent.putExtra("col", 1), 1);
			}
		} else if (item.getItemId() == R.id.syncnow) {
			SyncUtils.sync(rec, true);
		} else if (item.getItemId() == R.id.login) {
			Intent intent = new Intent(getActivity(), LoginScreen.class);
			intent.putExtra("com.garsavo.opmw.settings", true);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_user_list) {
			continueToUserList();
		} else if (item.getItemId() == R.id.qr) {
		    // initialize QRCode scanner
			IntentIntegrator integrator = new IntentIntegrator(rec.getActiveActivity());
			integrator.initiateScan();
		}
		return true;
	}

	/**
	 * Event-bus delivery stops while paused, and onResume registers again. Only when the activity
	 * is finishing does this end the user session (unless the "col" extra exists), clear the
	 * active fragment (only if this fragment is being removed) and detach the activity from the
	 * file pool.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		if (getActivity().isFinishing()) {
			if (!getActivity().getIntent().hasExtra("col")) {
				SessionUtils.endUserSession(rec);
			}
			if (rec != null && isRemoving()) {
				rec.resetActiveFragment(MainFragment.this);	
			}
			
			//remove currentActivity from filepool.
			if (rec != null && rec.filePool != null) {
				rec.filePool.removeCurrentActivity(getActivity());
			}
		}
	}

	/**
	 * Marks the splash as shown and registers on the event bus once, guarded by isRegistered. If
	 * the session has lapsed, it asks for the PIN or restarts the session, depending on a customer
	 * preference. Otherwise it runs the shortcut check for "no_menu" users. Components are rebuilt
	 * only on resumes after the first.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		try {
			getArguments().putBoolean("showed_splash_once", true);
			if (rec == null) {
				rec = (ApplicationState)getActivity().getApplication();
				rec.setActiveFragment(MainFragment.this);
			}
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			rec.setActiveActivity(getActivity());
			if (started) {
				initializeComponents();
			}
			if (!SessionUtils.isSessionActive(rec)) {
				if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", false)) {
					// The listener compares the entry with the stored password. A match restarts
					// the session and updates the title bar on the UI thread; a mismatch asks
					// again until the attempt limit is reached.
					SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
						
						@Override
						public synchronized void onPasswordEntry(String entryPassword) {
							if (entryPassword.equals(PrefsUtils.getPassword(rec))) {
								SessionUtils.restartSession(rec);
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										FragmentActivity activeActivity = rec.getActiveActivity();
										if (activeActivity != null) {
											SessionUtils.setupTitleBar(activeActivity, rec, false);
										}
									}
								});
							} else {
								if (!SessionUtils.hasExceededNumberOfLoginAttempts(rec)) {
									getActivity().showDialog(DialogID.SESSION_PIN);	
								}
							}							
						}
					});
					getActivity().showDialog(DialogID.SESSION_PIN);
				} else {
					// Without the PIN preference, a lapsed session is restarted without asking.
					SessionUtils.restartSession(rec);
					SessionUtils.setupTitleBar(rec.getActiveActivity(), rec, false);
				}
			} else {
				String itemTitle = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
				if (itemTitle.equals("no_menu")) {
					checkWhetherShortcutMenuShouldBeShown();
				}
			}
			
			// Set at the end, so the first resume skips initializeComponents, which
			// onActivityCreated has already run.
			started = true;		
			
		} catch (Exception err) {
		}
	}

	/**
	 * Delivered on the main thread. A shortcut download triggers the shortcut check once when
	 * first seen and again at action 3. A "raw" file at action 3 is opened in the package
	 * installer through a FileProvider URI with read permission, and then the application is shut
	 * down.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event) {
		int status = event.getAction();
		DownloadFile data = event.getDownloadFile();
		try {

			if (!hasRunShortcutCheckOnceRightAway && data != null && data.getType() != null && data.getType().equals("shortcut")) {
				checkWhetherShortcutMenuShouldBeShown();
				hasRunShortcutCheckOnceRightAway = true;
			}

			if (status == 3) {

				// Open Auto Update apk
				if (data != null && data.getType() != null && data.getType().equals("raw")) {
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(getActivity(), Path.FILE_PROVIDER, data.getFile()), "application/vnd.android.package-archive")
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
					ValidationUtils.shutdownApplication();
				} else if (data != null && data.getType() != null && data.getType().equals("shortcut")) {
					checkWhetherShortcutMenuShouldBeShown();
				}

			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * Delivered on the main thread. A "raw" download goes to the loading-file dialog path unless
	 * cancelLaunch is set. A "brandfile" at state 3 reapplies the logo and colours exactly as
	 * onActivityCreated does. A null file makes getType throw, and the catch absorbs it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileDownloadProgressHandler(DownloadFileProgressEvent event) {
		
		int progress = event.getProgress();
		int status = event.getState();
		DownloadFile data = event.getDownloadFile();
		try {

			if (!cancelLaunch && data.getType().equals("raw")) {

				if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
					getActivity().showDialog(DialogID.DIALOG_LOADING_FILE);
				}
				downloadProgressDialog.setMax((int)data.getFileSize());
				downloadProgressDialog.setProgress(progress);

			//brandfile has just finished downloading, set the logo to the custom logo, and the background color to the custom color.
			} else if (data.getType().equals("brandfile") && status == 3) {

				Bitmap brandingImage = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
				if (brandingImage != null) {
					ImageView logo = (ImageView) view.findViewById(R.id.logo);
					logo.setImageBitmap(brandingImage);
				}

				
				String backgroundColor = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", "#202020");	            		
        		if (backgroundColor.length() < 6) {
        			backgroundColor = "#202020";
        		}
        		String complementaryColor = InfoUtils.getComplemntaryColor(backgroundColor);

        		getView().findViewById(R.id.splash_layout).setBackgroundColor(Color.parseColor(backgroundColor));
        		((TextView)getView().findViewById(R.id.powered)).setTextColor(Color.parseColor(complementaryColor));
        		((TextView)getView().findViewById(R.id.app_version)).setTextColor(Color.parseColor(complementaryColor));
        		((TextView)getView().findViewById(R.id.app_copyright)).setTextColor(Color.parseColor(complementaryColor));
        		((TextView)getView().findViewById(R.id.cellcast)).setTextColor(Color.parseColor(complementaryColor));
        		((TextView)getView().findViewById(R.id.loading_wait)).setTextColor(Color.parseColor(complementaryColor));

			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * Saves only the two positions. onActivityCreated reads them back with the same defaults, -1
	 * and -2.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putInt("position", mCurPosition);
		outState.putInt("shownPosition", mShownPosition);

	}
	
	/**
	 * Returns early until rec is bound. On STATE_UPDATE_STARTED it redraws the rows so their
	 * progress bars appear and updates the sync button. On STATE_UPDATE_COMPLETED it rebuilds the
	 * lists from fresh counts, redraws, updates the button and may show the cellular prompt. It
	 * then checks for app updates and the PIN setup, and runs the shortcut check for "no_menu"
	 * users.
	 */
	@Override
	public synchronized void onStateUpdate(int state, Bundle args) {
		if (rec == null) {
			return;
		}
		try {
			IconicAdapter adapter = (IconicAdapter)getListAdapter();
			if (adapter != null) {
				if (state == ApplicationEventListener.STATE_UPDATE_STARTED) {					
					adapter.notifyDataSetChanged();
                    enableDisableSyncButton();
				} else if (state == ApplicationEventListener.STATE_UPDATE_COMPLETED) {					
					initializeLists();
					adapter.notifyDataSetChanged();
                    enableDisableSyncButton();
					if (args != null  && args.containsKey("background_assignment_download")) {
														
						// The prompt appears only when the update reports
						// background_assignment_download as false and this fragment was created
						// with nonwifisync true.
						if (!args.getBoolean("background_assignment_download") 
								&& getArguments().containsKey("nonwifisync") 
								&& getArguments().getBoolean("nonwifisync")) {
						 	showDialogSyncPrompt();	
						}			
					}

					SessionUtils.handleNewAppVersionUpdates(getActivity(), rec, MainFragment.this);
					SessionUtils.pinPromptSetCorrectly(rec, getActivity());					
					
					String itemTitle = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
					if (itemTitle.equals("no_menu")) {
			        	checkWhetherShortcutMenuShouldBeShown();
			        }
					
					// With no default shortcut id (-1 or 0) the splash is hidden here. For
					// example, an id of 5 leaves it up for the shortcut flow to replace.
					if (rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1) <= 0) {
						
						if (view != null && view.findViewById(R.id.splash_layout) != null && view.findViewById(R.id.splash_layout).getVisibility() != View.GONE) {
							LinearLayout splashLayout = ((LinearLayout)view.findViewById(R.id.splash_layout));
							splashLayout.setVisibility(View.GONE);
						}
					}
					
				}
			}    
		} catch (Exception err) {
		}
	}	

	/**
	 * Rebuilds the texts and lists so the labels match the new phrases, which both the adapter and
	 * showChild compare against.
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) {
			return;
		}
		try {

			initializeComponents();

		} catch (Exception err) {
		}
	}
	
	/**
	 * Ignored until rec is bound, then passed with the host activity to ValidationUtils. Any
	 * exception is swallowed.
	 */
	@Override
	public synchronized void onValidationUpdate(int requestType, String message) {
		if (rec == null) {
			return;
		}
		
		try {
			ValidationUtils.processActivityValidationRequest(this.getActivity(), requestType, message, rec);
		} catch (Exception err) {
		}
	}

}
