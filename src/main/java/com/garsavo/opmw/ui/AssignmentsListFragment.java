/*
 * Shows one of four kinds of learning content from the local database in a two-tab list, picking
 * the kind from the fragment arguments: a playlist's assignments, skill profiles, activities, or
 * the user's assignments. onActivityCreated sets one mode flag. initializeLists then fills the
 * fragment-owned lists, directly for assignments and playlists and through AsyncTasks for the
 * other two. sortForTab reorders them, and each adapter, built over the same list, redraws on
 * notifyDataSetChanged. Action-bar tabs drive a hidden TabHost whose index, tabOpened, picks the
 * ListView and adapter that every sort and refresh touches. Tapping a row opens a detail fragment
 * in the details pane with shared-element transitions.
 */
package com.garsavo.opmw.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.SortMethod;
import com.garsavo.opmw.containers.Activities;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.AssessmentSet;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Assignments;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.Playlist;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.SkillProfiles;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.i18n.Phrases;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the application listener callbacks for language, validation and state updates, and
 * also receives EventBus download events while it is resumed.
 */
public class AssignmentsListFragment extends OnPointFragment implements
ApplicationEventListener {

	private static final String LOG_TAG = "AssignmentsListFragment";
	private static final boolean DBG = false;

	/**
	 * Application object cast from the host activity; it holds the database and phrase lookups
	 * used throughout. It is set lazily in onActivityCreated or onResume, and the listener
	 * callbacks return early while it is null.
	 */
	private ApplicationState rec;
	private boolean mDualPane;
	private Menu mMenu;

	/**
	 * onActivityCreated sets exactly one of these four flags. It checks the argument keys in the
	 * order playlist id, skill profiles, activities; with none of those keys the fragment runs in
	 * assignment mode.
	 */
	private boolean assignmentMode = false;
	private boolean skillProfileMode = false;
	private boolean activitiesMode = false;
	private boolean playlistMode = false;
	/**
	 * Read from the per-user preference with a default of true. When set, rows show a thumbnail
	 * image; otherwise they show a small type icon and the thumbnail view is removed from layout.
	 */
	private boolean thumbnailMode = false;
	/**
	 * Whether download status icons are shown. It starts true in onActivityCreated and is flipped
	 * and stored by the toggle_sync menu item, and changePadding reads it to reserve room for the
	 * icon.
	 */
	private boolean syncToggle;
	/**
	 * Base sizes that onActivityCreated multiplies by the display's scaledDensity; at a density of
	 * 2.0 they become 36 and 60 pixels.
	 */
	private int syncStatusIconWidth = 18;
	private int initialPadding = 30;

	/**
	 * Backing lists owned by the fragment. Each adapter is constructed over one of them, so the
	 * loaders refill them in place with clear and add instead of replacing the reference, which
	 * would leave the adapters showing a stale list.
	 */
	private ArrayList<Assignment> assignments = new ArrayList<Assignment>();
	private ArrayList<SkillProfile> skillProfiles = new ArrayList<SkillProfile>();
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * ListViews for the first tab (all items in the saved sort) and the second tab (by status).
	 * initializeTab assigns them, so either may be null until its tab has been bound.
	 */
	private ListView allAssignmentsListView;
	private ListView assignmentsByStatusListView;

	/**
	 * Loaded in playlist mode from either the group or the user playlist query. Its id drives the
	 * playlist assignment query and its name becomes the activity title.
	 */
	private Playlist playlist = null;

	private Bundle arguments;
	private TabHost tabHost;
	private View view;

	/**
	 * Index of the visible tab, 0 or 1, kept in step by the TabHost change listener. Sorting,
	 * adapter lookups and refreshes all branch on it, so it must be updated before any of them
	 * run.
	 */
	private int tabOpened = 0;
	private static final String TAB_1 = "tab1";
	private static final String TAB_2 = "tab2";

	/**
	 * Set from the group argument in playlist mode; it chooses the group or the user playlist
	 * queries.
	 */
	private boolean group = false;
	/**
	 * Views of the last tapped row, registered as shared elements in the transaction that opens
	 * the detail fragment.
	 */
	private ImageView sharedThumbnail;
	private TextView sharedTitle;

	/**
	 * onCreateView sets this false, so the first onResume, which follows onActivityCreated's own
	 * load, skips reloading; every later resume reloads, resorts and redraws.
	 */
	private boolean started = false;

	/**
	 * A null bundle leaves the arguments unset; onActivityCreated then throws on
	 * arguments.containsKey, and its catch pops this fragment off the back stack.
	 */
	public static AssignmentsListFragment newInstance(Bundle args) {
		AssignmentsListFragment f = new AssignmentsListFragment();

		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}

	/**
	 * Static accessors that let same-package callers such as the sort dialog listener read the
	 * mode and reach the private sort methods.
	 */
	public static boolean isSkillProfileMode(AssignmentsListFragment fragment) {
		return fragment.skillProfileMode;
	}

	public static boolean isActivitiesMode(AssignmentsListFragment fragment) {
		return fragment.activitiesMode;
	}

	public static void applySkillProfilesSort(AssignmentsListFragment fragment, int method) {
		fragment.applySkillProfilesSortMethod(method);
	}

	public static void applyActivitiesSort(AssignmentsListFragment fragment, int method) {
		fragment.applyActivitiesSortMethod(method);
	}

	public static void applyAssignmentsSort(AssignmentsListFragment fragment, int method) {
		fragment.applyAssignmentsSortMethod(method);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.assignmentslist, container, false);
		// When the fragment is hosted in the details container, the tab host gets a white
		// background.
		if (getId() == R.id.details) {
			TabHost tabs = (TabHost) view.findViewById(android.R.id.tabhost);
			tabs.setBackgroundResource(R.drawable.onpoint_white);
		}

		// Reset here so that the next onResume does not repeat the load that onActivityCreated
		// performs.
		started = false;
		return view;

	}

	/**
	 * Runs the setup in an order the rest depends on: application state, density scaling, mode
	 * choice from the arguments, the first load, transitions, then two action-bar tabs paired with
	 * TabHost tabs, and finally the first sort and adapter binding. Any exception pops this
	 * fragment off the back stack.
	 */
	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			/* Retrieve application context */
			arguments = this.getArguments();

			// The first time the application state is obtained, this fragment is also registered
			// with it as the active fragment.
			if (rec == null) {
				rec = (ApplicationState) this.getActivity().getApplication();
				rec.setActiveFragment(this);
			}

			View detailsFrame = getActivity().findViewById(R.id.leftpane);

			mDualPane = detailsFrame != null
					&& detailsFrame.getVisibility() == View.VISIBLE;

			setHasOptionsMenu(true);

			DisplayMetrics metrics = new DisplayMetrics();  
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Scaled sizes used by changePadding. With scaledDensity 1.5 the icon width is 27 and
			// the base padding 45 pixels, because the int cast truncates.
			syncStatusIconWidth = (int) (18 * metrics.scaledDensity);

			initialPadding = (int) (30 * metrics.scaledDensity);

			syncToggle = true;
			thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);

			/* Determine which assignment type should be displayed */
			if (arguments.containsKey("com.garsavo.opmw.playlistid")) {
				/*playlist mode*/
				playlistMode = true;

				// Playlist mode also needs the group key. Without it the user sees a toast and the
				// fragment leaves the back stack before any list is built.
				if (!arguments.containsKey("com.garsavo.opmw.playlistid") || !arguments.containsKey("com.garsavo.opmw.group")) {
					Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
					this.getFragmentManager().popBackStack();
					return;
				}

				int playlistId = arguments.getInt("com.garsavo.opmw.playlistid", -1);
				group = arguments.getBoolean("com.garsavo.opmw.group", false);

				if (group) {
					playlist = rec.db.getUserGroupPlaylist(playlistId);
				} else {
					playlist = rec.db.getUserPlaylist(PrefsUtils.getUserId(rec), playlistId);
				}

				// No playlist matches the id: the same toast is shown and the fragment exits the
				// same way.
				if (playlist == null) {
					Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
					this.getFragmentManager().popBackStack();
					return;
				}	

			} else if (arguments.containsKey("com.garsavo.opmw.skillprofiles")) {
				/*skill profiles mode*/
				skillProfileMode = true;
			} else if (arguments.containsKey("com.garsavo.opmw.activities")) {
				/*activities mode*/
				activitiesMode = true;
			} else {
				/*assignment mode*/
				assignmentMode = true;
			}

			/*initialize components*/
			initializeComponents();			

			// Assigned only after initializeComponents. On a fresh fragment, the tab work inside
			// initializeLists therefore ends in its caught exception, and the list is bound by the
			// initializeTab call at the end of this method.
			tabHost = (TabHost) view.findViewById(android.R.id.tabhost);

			if (tabHost != null) {
				// setup() is required before tabs can be added to a TabHost that is found by id
				// instead of being hosted in a TabActivity.
				tabHost.setup();
			}

			// The same image-transform transition is used for shared elements entering this list
			// and for its exit.
			setSharedElementEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));
			setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(R.transition.change_image_transform));

			getResources();

			((OnPointFragmentActivity) getActivity()).getSupportActionBar()
			.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Each action-bar tab switches the TabHost to the matching index. The TabHost's own
			// indicators are blank TextViews, so the action bar is the only visible tab strip.
			ActionBar.Tab tab1 = ((OnPointFragmentActivity) getActivity())
					.getSupportActionBar()
					.newTab()
					.setIcon(R.drawable.all)
					.setText(rec.phrases.getPhrase("all"))
					.setTabListener(new ActionBar.TabListener() {
						@Override
						public void onTabSelected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
							tabHost.setCurrentTab(0);
						}

						@Override
						public void onTabUnselected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
						}

						@Override
						public void onTabReselected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
						}
					});

			((OnPointFragmentActivity) getActivity()).getSupportActionBar()
			.addTab(tab1);
			tabHost.addTab(tabHost.newTabSpec(TAB_1)
					.setIndicator(new TextView(getActivity()))
					.setContent(R.id.all_assignments_tab));

			ActionBar.Tab tab2 = ((OnPointFragmentActivity) getActivity())
					.getSupportActionBar()
					.newTab()
					.setIcon(R.drawable.by_status)
					.setText(rec.phrases.getPhrase("by_status"))
					.setTabListener(new ActionBar.TabListener() {
						@Override
						public void onTabSelected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
							tabHost.setCurrentTab(1);
						}

						@Override
						public void onTabUnselected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
						}

						@Override
						public void onTabReselected(
								ActionBar.Tab tab,
								FragmentTransaction ft) {
						}
					});

			((OnPointFragmentActivity) getActivity()).getSupportActionBar()
			.addTab(tab2);
			tabHost.addTab(tabHost.newTabSpec(TAB_2)
					.setIndicator(new TextView(getActivity()))
					.setContent(R.id.assignments_by_status_tab));

			// A tab change updates tabOpened before sorting and rebinding, because both read that
			// index. Tab 0 restores the saved sort and tab 1 sorts by status.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					if (tabId.equals(TAB_1)) {
						tabOpened = 0;
					} else if (tabId.equals(TAB_2)) {
						tabOpened = 1;
					}
					sortForTab(tabOpened);
					initializeTab(tabOpened);
				}
			});

			// Initial sort and binding for the default tab 0, run directly because no change event
			// fires for the starting tab.
			sortForTab(tabOpened);
			/*call here - is not a real onTabChanged event*/
			initializeTab(tabOpened);

		} catch (Exception e) {
			// Any setup failure, including missing arguments, removes this fragment by popping the
			// back stack.
			this.getFragmentManager().popBackStack();
			return;
		}

	}

	/**
	 * Always hides toggle_sync. On tab 0 it relabels the sort item, or hides it in playlist mode,
	 * where the loaded playlist order is kept. On tab 1, or before the TabHost exists, the
	 * inflated sort item is left as inflated. The menu is kept in mMenu.
	 */
	@Override
	public synchronized void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/*Inflate the menu; this adds items to the action bar if it is present.*/
		inflater.inflate(R.menu.assignments_menu, menu);

		MenuItem item = menu.findItem(R.id.toggle_sync);
		item.setVisible(false);

		if (tabHost != null && tabHost.getCurrentTab() == 0) {
			// First tab is opened
			if (!playlistMode) {
				MenuItem sortItem = menu.findItem(R.id.sort);
				sortItem.setTitle(rec.phrases.getPhrase("assignments_sort"));
			} else {
				MenuItem sortItem = menu.findItem(R.id.sort);
				sortItem.setVisible(false);
			}
		}
		mMenu = menu;
	}

	/**
	 * Handles the sync toggle and the sort popup; any exception makes the method report the item
	 * as unhandled.
	 */
	@Override
	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == R.id.toggle_sync) {
				// The flipped value is stored per user, then the visible rows are patched in place
				// without rebinding the adapter.
				syncToggle = !syncToggle;
				rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_toggle", syncToggle);

				/*refresh each objects*/
				ListView list = (ListView) view.findViewById(R.id.all_assignments_list);
				// Walks only the row views currently attached to the list; rows off screen pick up
				// syncToggle when the adapter next binds them.
				for (int i=0; i<list.getChildCount(); i++){
					int firstPos = list.getFirstVisiblePosition();
					View listItem = list.getChildAt(i); 

					ImageView mDownloadStatus = (ImageView) listItem.findViewById(R.id.assignmentDownloadStatusIcon);
					if (skillProfileMode) {

						if (mDownloadStatus.getVisibility() == View.VISIBLE) {
							mDownloadStatus.setVisibility(View.GONE);
						} else {
							mDownloadStatus.setVisibility(View.VISIBLE);
						}

					} else {

						// Converts a child index to a data position: with the first visible item
						// at 10, child 2 shows list item 12.
						Assignment a = assignments.get(firstPos + i);

						// The adapter never shows the sync icon for cellcast nuggets or test sets,
						// so only their padding is reset; changePadding with false always gives
						// the base padding.
						if (a.getAssignmentType().equals("nugget") && ((Nugget) a).getType().equals("cellcast")) {
							/*hide*/
							changePadding(listItem, false);
						} else if (a.getAssignmentType().equals("testset")) {
							changePadding(listItem, false);
						} else {
							/*show*/
							if (mDownloadStatus.getVisibility() == View.VISIBLE) {
								mDownloadStatus.setVisibility(View.GONE);
							} else {
								mDownloadStatus.setVisibility(View.VISIBLE);
							}
							// changePadding reads the already flipped syncToggle, so turning icons
							// on widens the right padding and turning them off narrows it.
							changePadding(listItem, true);
						}
					}

				}

				return false;
			} else if (item.getItemId() == R.id.sort) {	
				// Six labels in the same row order as the methods array below.
				Phrases.PhraseHolder[] phrases = new Phrases.PhraseHolder[6];
				phrases[0] = rec.phrases.getPhrasePair("sort_A_to_Z");
				phrases[1] = rec.phrases.getPhrasePair("sort_Z_to_A");
				phrases[2] = rec.phrases.getPhrasePair("sort_by_status");
				phrases[3] = rec.phrases.getPhrasePair("sort_by_duration");
				phrases[4] = rec.phrases.getPhrasePair("sort_by_type");
				phrases[5] = rec.phrases.getPhrasePair("sort_by_size");

				try {
					String objectType;
					if (skillProfileMode) {
						objectType = "skillprofile";
					} else if (activitiesMode) {
						objectType = "activity";
					} else {
						objectType = "assignment";
					}

					// Skill profiles and activities get only the first four rows, so the type and
					// size options are not offered.
					if (!objectType.equals("assignment")) {
						/*disable last two ordering options*/
						phrases = Arrays.copyOfRange(phrases, 0, 4);
					}

				} catch (Exception e) {

				}

				// One preference key is shared by every mode. A method saved while six options were
				// shown may not be among four; then the first option shows the check.
				int sortOption = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", SortMethod.BY_NAME_ASC);

				// The popup is anchored to the view in the activity layout that carries the menu
				// item's id.
				PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
				// The sort method number of each row in phrases: A-Z 0, Z-A 1, status 5,
				// duration 3 (an activity's due date), type 2, size 4.
				int[] methods = {0, 1, 5, 3, 2, 4};
				for (int i = 0; i < phrases.length; i++) {
					// Each popup item id is its row's sort method number, which is passed unchanged.
					popup.getMenu().add(0, methods[i], i, phrases[i].getValue());
				}
				// Exclusive checkable group, so checking one row clears the others.
				popup.getMenu().setGroupCheckable(0, true, true);
				MenuItem checked = popup.getMenu().findItem(sortOption);
				(checked != null ? checked : popup.getMenu().getItem(0)).setChecked(true);

				// Choosing a row applies the sort for the current mode at once, then saves the
				// method so that sortForTab reuses it whenever tab 0 is sorted again.
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {		    	 
						int menuOption = item.getItemId();
						if (skillProfileMode) {
							applySkillProfilesSortMethod(menuOption);	
						} else if (activitiesMode) {
							applyActivitiesSortMethod(menuOption);	
						} else {
							applyAssignmentsSortMethod(menuOption);
						}
						rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", menuOption);
						return false;	    	      
					}
				});
				popup.show();
				return true;

			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Re-obtains the application state if needed and registers for EventBus download events. On
	 * every resume after the first, the lists are reloaded, resorted for the open tab and redrawn.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();

		if (rec == null)
		{
			rec = (ApplicationState) this.getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// Guarded because EventBus rejects a second registration of the same subscriber.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (started)
		{
			initializeComponents();
			sortForTab(tabOpened);
			refreshArrayAdapter();
		}   

		started = true;
	}

	/**
	 * Undoes onResume's EventBus registration and removes the action-bar tabs, returning the bar
	 * to standard navigation.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		((OnPointFragmentActivity) getActivity()).getSupportActionBar().removeAllTabs();
		((OnPointFragmentActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	/**
	 * Loads the lists and then sets the activity title. Errors from either step are swallowed, so
	 * a failed load leaves the previous list contents in place.
	 */
	public void initializeComponents() {
		/* Pertains to UI items */
		try {
			initializeLists();
			i18n();
		} catch (Exception e) {

		}
	}

	/**
	 * Removes, in one transaction, the detail fragments added by the item click listener under the
	 * tags "skillprofile" and "assignment", skipping any that are already being removed.
	 */
	public void removeFragments() {

		try {
			FragmentManager fragmentManager = this.getFragmentManager();
			FragmentTransaction ft = fragmentManager
					.beginTransaction();
			Fragment assignments_fragment = (Fragment) fragmentManager
					.findFragmentByTag("skillprofile");
			if (assignments_fragment != null && !assignments_fragment.isRemoving()) {
				ft.remove(assignments_fragment);
			}
			assignments_fragment = (Fragment) fragmentManager
					.findFragmentByTag("assignment");
			if (assignments_fragment != null && !assignments_fragment.isRemoving()) {
				ft.remove(assignments_fragment);
			}
			ft.commit();
		} catch (Exception e) {

		}

	}

	/**
	 * Sets the activity title from the phrase table in skill profile and assignment modes, or to
	 * the playlist name in playlist mode; activities mode leaves the title unchanged.
	 */
	private void i18n() {
		try {
			if (skillProfileMode) {
				this.getActivity().setTitle(rec.phrases.getPhrase("assignments_learning_path"));
			} else if (assignmentMode) {
				this.getActivity().setTitle(rec.phrases.getPhrase("general_assignments"));
			} else if (playlistMode && playlist != null) {
				this.getActivity().setTitle(playlist.getName());
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Loads skill profiles off the UI thread and delivers them in onPostExecute on the UI thread.
	 * onPostExecute is the only place the skillProfiles list is refilled.
	 */
	public class GetSkillProfilesTask extends
	AsyncTask<SkillProfilesAdapter, Integer, ArrayList<SkillProfile>> {

		SkillProfilesAdapter skillProfilesAdapter = null;

		private GetSkillProfilesTask() {
		}

		/**
		 * Runs on a worker thread and loads the skill profiles for the backing list of the
		 * skill-profiles adapter. Any exception is swallowed, and the task may then return null.
		 */
		@Override
		public ArrayList<SkillProfile> doInBackground(
				SkillProfilesAdapter... adapter) {

			ArrayList<SkillProfile> results = null;

			try {

				if (adapter != null && adapter.length > 0) {
					skillProfilesAdapter = adapter[0];
				}

				results = rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec));

				int numResults = results.size();

				// Each profile's assignments are loaded separately. A failure for one profile
				// skips setAssignments for it, and the loop continues with the next profile.
				for (int i = 0; i < numResults; i++) {
					SkillProfile sp = results.get(i);
					try {
						ArrayList<Assignment> assignments = rec.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(rec), sp.getId());
						sp.setAssignments(assignments);
					} catch (Exception e) {
						/*intentionally - no harm no foul*/
					}

				}

				// Download status is computed here on the worker thread for every loaded
				// assignment, because the row colour logic in SkillProfilesAdapter only reads the
				// stored value.
				for (SkillProfile s : results) {
					for (Assignment a : s.getAssignments()) {
						a.setDownloadStatus(FileUtils.secureAssignmentDownloadStatus(a, rec));
					}
				}

			} catch (Exception e) {

			}

			return results;
		}

		/**
		 * Runs on the UI thread. A null result keeps the previous profiles; otherwise the shared
		 * list is refilled in place, then sorted for the open tab and redrawn.
		 */
		@Override
		public void onPostExecute(ArrayList<SkillProfile> result) {
			if (result != null) {
				skillProfiles.clear();
				for (SkillProfile sp : result) {
					skillProfiles.add(sp);
				}
			}
			sortForTab(tabOpened);
			refreshArrayAdapter();
		}
	}

	/**
	 * Loads activities in the same way as the skill-profile task. The required and optional
	 * argument flags choose the query; required wins when both are true, and with neither all of
	 * the user's activities are loaded.
	 */
	public class GetActivitiesTask extends
	AsyncTask<ActivitiesAdapter, Integer, ArrayList<Activity>> {

		ActivitiesAdapter activitiesAdapter = null;

		private GetActivitiesTask() {
		}

		@Override
		public ArrayList<Activity> doInBackground(
				ActivitiesAdapter... adapter) {

			ArrayList<Activity> results = null;

			if (adapter != null && adapter.length > 0) {
				activitiesAdapter = adapter[0];
			}		

			if (arguments.containsKey("com.garsavo.opmw.required") && arguments.getBoolean("com.garsavo.opmw.required", false)) {
				/*required activities*/
				results = rec.db.getUserRequiredActivities(PrefsUtils.getUserId(rec));
			} else if (arguments.containsKey("com.garsavo.opmw.optional") && arguments.getBoolean("com.garsavo.opmw.optional", false)) {
				/*optional activities*/
				results = rec.db.getUserOptionalActivities(PrefsUtils.getUserId(rec));
			} else {
				/*general activities*/
				results = rec.db.getUserActivities(PrefsUtils.getUserId(rec));
			}

			results.size();

			return results;
		}

		@Override
		public void onPostExecute(ArrayList<Activity> result) {

			// A null result keeps the current activities; otherwise they are replaced in place
			// before sorting and redrawing.
			if (result != null) {
				activities.clear();
				for (Activity a : result) {
					activities.add(a);
				}
			}
			sortForTab(tabOpened);
			refreshArrayAdapter();

		}
	}

	/**
	 * Rebinds the open tab, then reloads data for the current mode. Playlist and assignment modes
	 * query synchronously and fill assignments here. Skill profile and activity modes start a task
	 * whose onPostExecute fills the list and refreshes. Errors in the two halves are swallowed
	 * independently.
	 */
	private void initializeLists() {
		try {
			/* Load assignment list data */
			tabHost.setCurrentTab(tabOpened);
			initializeTab(tabOpened);
		} catch (Exception e) {

		}

		try {
			// Finds the open tab's adapter so it can be handed to the task or notified after the
			// reload. Automatic notification is turned off first, so only explicit
			// notifyDataSetChanged calls redraw.
			AssignmentsAdapter assignmentAdapter = null;
			SkillProfilesAdapter skillProfilesAdapter = null;
			ActivitiesAdapter activitiesAdapter = null;

			if (skillProfileMode) {
				/*get list objects*/
				if (tabOpened == 0 && allAssignmentsListView != null) {
					skillProfilesAdapter = (SkillProfilesAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					skillProfilesAdapter = (SkillProfilesAdapter) assignmentsByStatusListView.getAdapter();
				}

				/*null check*/
				if (skillProfilesAdapter != null) {
					skillProfilesAdapter.setNotifyOnChange(false);
				}
			} else if (activitiesMode) {
				/*get list objects*/
				if (tabOpened == 0 && allAssignmentsListView != null) {
					activitiesAdapter = (ActivitiesAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					activitiesAdapter = (ActivitiesAdapter) assignmentsByStatusListView.getAdapter();
				}				
			} else {
				/*get list objects*/
				if (tabOpened == 0 && allAssignmentsListView != null) {
					assignmentAdapter = (AssignmentsAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					assignmentAdapter = (AssignmentsAdapter) assignmentsByStatusListView.getAdapter();
				}

				/*null check*/
				if (assignmentAdapter != null) {
					assignmentAdapter.setNotifyOnChange(false);
				}
			}

			/* When running in playlist mode */
			if (playlistMode) {

				ArrayList<Assignment> results = new ArrayList<Assignment>();

				// Group playlists and user playlists come from different queries, both keyed by
				// the user id and the playlist id.
				if (group) {
					results = rec.db.getUserGroupPlaylistAssignments(PrefsUtils.getUserId(rec), playlist.getId());
				} else {
					results = rec.db.getUserPlaylistAssignments(PrefsUtils.getUserId(rec), playlist.getId());
				}

				int numResults = results.size();

				assignments.clear();
				for (int i = 0; i < numResults; i++) {
					assignments.add(results.get(i));
				}
			} else if (skillProfileMode) {

				new GetSkillProfilesTask().execute(skillProfilesAdapter);

			} else if (activitiesMode) {

				new GetActivitiesTask().execute(activitiesAdapter);

			} else if (assignmentMode) {

				ArrayList<Assignment> results = new ArrayList<Assignment>();

				// Required wins over optional when both flags are true; with neither, all of the
				// user's assignments are loaded.
				if (arguments.containsKey("com.garsavo.opmw.required") && arguments.getBoolean("com.garsavo.opmw.required", false)) {
					results = rec.db.getUserRequiredAssignments(PrefsUtils.getUserId(rec));
				} else if (arguments.containsKey("com.garsavo.opmw.optional") && arguments.getBoolean("com.garsavo.opmw.optional", false)) {
					results = rec.db.getUserOptionalAssignments(PrefsUtils.getUserId(rec));
				} else {
					results = rec.db.getUserAssignments(PrefsUtils.getUserId(rec));
				}

				int numResults = results.size();

				assignments.clear();
				for (int i = 0; i < numResults; i++) {
					assignments.add(results.get(i));
				}

				// Each status is recomputed with FileUtils.secureAssignmentDownloadStatus; its
				// value, 0, 1 or 2, picks the red, yellow or green sync icon in the row.
				for (Assignment a : assignments) {
					a.setDownloadStatus(FileUtils.secureAssignmentDownloadStatus(a, rec));
				}
			}

			/* Display to new list to user */
			if (!skillProfileMode) {
				if (assignmentAdapter != null) {
					assignmentAdapter.notifyDataSetChanged();
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Tab 0 applies the user's saved sort method, except in playlist mode, where the loaded order
	 * is kept. Tab 1 always sorts by status, whatever method is saved. Any other tab value does
	 * nothing.
	 */
	private void sortForTab(int tab) {
		if (tab == 0) {
			// First tab is opened
			if (!playlistMode) {

				int sortOption = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", SortMethod.BY_NAME_ASC);

				if (skillProfileMode) {
					applySkillProfilesSortMethod(sortOption);	
				} else if (activitiesMode) {
					applyActivitiesSortMethod(sortOption);
				} else {
					applyAssignmentsSortMethod(sortOption);
				}
			}

		} else if (tab == 1) {
			// Second tab is opened, sorted by status
			if (skillProfileMode) {
				applySkillProfilesSortMethod(SortMethod.BY_STATUS);
			} else if (activitiesMode) {
				applyActivitiesSortMethod(SortMethod.BY_STATUS);
			} else {
				applyAssignmentsSortMethod(SortMethod.BY_STATUS);
			}
		}
	}

	/**
	 * Selects the tab, creates a fresh adapter over the mode's shared list for that tab's
	 * ListView, and attaches the click listener. It runs on every tab change and every load, so a
	 * tab's adapter is replaced each time, never reused.
	 */
	private synchronized void initializeTab(int tab) {

		try {
			/* Set whichever tab is open to match the assignment we want to view */
			tabHost.setCurrentTab(tab);

		} catch (Exception e) {
		}

		/* Initialize fields */
		AdapterView.OnItemClickListener assignmentsListClickListener = new AdapterView.OnItemClickListener() {
			// Builds the detail fragment for the tapped position from the list that matches the
			// mode. It replaces the details pane with that fragment on the back stack under
			// "movelistleft", so Back returns to this list.
			public void onItemClick(AdapterView<?> parent, View clickedView,
					final int position, long id) {
				Bundle args = new Bundle();
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				sharedThumbnail = (ImageView) clickedView.findViewById(R.id.thumb);
				sharedTitle = (TextView) clickedView.findViewById(R.id.label);
				args.putInt("previous_position", position);
				String tag = "";
				// Each row view carries a position-suffixed transition name set by the adapters,
				// such as "ThumbnailTransition4" for row 4. addSharedElement maps it to the fixed
				// name given here, which is the same for every row.
				ft.addSharedElement(sharedThumbnail, "ThumbnailTransition");
				ft.addSharedElement(sharedTitle, "TitleTransition");
				ft.addSharedElement(clickedView.findViewById(R.id.parent), "BackgroundTransition");
				ft.addSharedElement(clickedView.findViewById(R.id.assignmentDownloadStatusIcon), "DownloadStatusTransition");
				ft.addSharedElement(clickedView.findViewById(R.id.testStatusIcon), "TestStatusTransition");
				ft.addSharedElement(clickedView.findViewById(R.id.assignmentStatusIcon), "AssignmentStatusTransition");
				ft.addSharedElement(clickedView.findViewById(R.id.description), "DescriptionTransition");

				Fragment movelistleftfragment;
				if(skillProfileMode) {
					args.putInt("com.garsavo.opmw.id",skillProfiles.get(position).getId());
					movelistleftfragment = SkillProfileFragment.newInstance(args);
					movelistleftfragment.setSharedElementEnterTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					movelistleftfragment.setExitTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					tag = "skillprofile";
				} else if (activitiesMode) {
					args.putInt("com.garsavo.opmw.id",activities.get(position).getId());
					movelistleftfragment = ActivityFragment.Companion.newInstance(args);
					movelistleftfragment.setSharedElementEnterTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					movelistleftfragment.setExitTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					tag = "activityoverview";
				}
				else {
					// Assignments pass both type and id to the detail fragment; skill profiles and
					// activities pass only the id.
					args.putString("com.garsavo.opmw.type",assignments.get(position).getAssignmentType());
					args.putInt("com.garsavo.opmw.id",assignments.get(position).getId());
					movelistleftfragment = AssignmentFragment.newInstance(args);
					movelistleftfragment.setSharedElementEnterTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					movelistleftfragment.setExitTransition(TransitionInflater.from(AssignmentsListFragment.this.getActivity()).inflateTransition(R.transition.change_image_transform));
					tag = "assignment";
				}
				// The tag given to replace is what removeFragments later looks up.
				ft.replace(R.id.details, movelistleftfragment, tag).addToBackStack("movelistleft");
				ft.setBreadCrumbTitle(getActivity().getTitle());
				ft.commit();
			}
		};

		/*attempt loading*/
		if (tab == 0) {

			/*get list view*/
			allAssignmentsListView = (ListView) view.findViewById(R.id.all_assignments_list);

			/* Assign adapter to List */
			int numList = 0;

			// On tab 0, skill profile and activity modes get an empty view, which the ListView
			// shows while the adapter has no rows.
			if (skillProfileMode) {
				allAssignmentsListView.setEmptyView(getView().findViewById(R.id.emptylist));
				allAssignmentsListView.setAdapter(new SkillProfilesAdapter(
						getActivity()));
				numList = skillProfiles.size();

			} else if (activitiesMode) {
				allAssignmentsListView.setEmptyView(getView().findViewById(R.id.emptylist));
				allAssignmentsListView.setAdapter(new ActivitiesAdapter(
						getActivity()));
				numList = activities.size();

			} else {
				allAssignmentsListView.setAdapter(new AssignmentsAdapter(
						getActivity()));
				numList = assignments.size();
			}

			/*adjust listview size*/
			if (numList > 0) {
				adjustAllAssignmentsListViewSize();
			}

			/* Assign listener to List */
			allAssignmentsListView
			.setOnItemClickListener(assignmentsListClickListener);

		} else if (tab == 1) {

			/*get list view*/
			assignmentsByStatusListView = (ListView) view.findViewById(R.id.assignments_by_status_list);

			int numList = 0;

			if (skillProfileMode) {
				assignmentsByStatusListView.setAdapter(new SkillProfilesAdapter(
						getActivity()));
				numList = skillProfiles.size();

			} else if (activitiesMode) {
				assignmentsByStatusListView.setEmptyView(getView().findViewById(R.id.emptylist));
				assignmentsByStatusListView.setAdapter(new ActivitiesAdapter(
						getActivity()));
				numList = activities.size();

			} else {
				assignmentsByStatusListView.setAdapter(new AssignmentsAdapter(
						getActivity()));
				numList = assignments.size();
			}

			/*adjust listview size*/
			if (numList > 0) {
				adjustAssignmentsByStatusListViewSize();
			}

			/* Assign listener to List */
			assignmentsByStatusListView
			.setOnItemClickListener(assignmentsListClickListener);

		}
	}

	/**
	 * Copies the list's current layout parameters into a new LinearLayout.LayoutParams with
	 * MATCH_PARENT height. Setting the new object makes the list request a fresh layout.
	 */
	private void adjustAllAssignmentsListViewSize() {

		if (allAssignmentsListView != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allAssignmentsListView.getLayoutParams());
			//get the layout params and modify so setLayoutParams has an effect.
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			allAssignmentsListView.setLayoutParams(params);
		}
	}

	private void adjustAssignmentsByStatusListViewSize() {

		if (assignmentsByStatusListView != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(assignmentsByStatusListView.getLayoutParams());
			//get the layout params and modify so setLayoutParams has an effect.
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			assignmentsByStatusListView.setLayoutParams(params);
		}
	}

	/**
	 * Notifies the adapter of the open tab's ListView for the current mode, so its rows rebind
	 * from the shared lists. The other tab is left alone because initializeTab rebuilds its
	 * adapter when that tab opens.
	 */
	private void refreshArrayAdapter() {
		try {
			SkillProfilesAdapter skillProfileAdapter = null;
			AssignmentsAdapter assignmentAdapter = null;
			ActivitiesAdapter activityAdapter = null;

			if (skillProfileMode) {
				if (tabOpened == 0 && allAssignmentsListView != null) {
					skillProfileAdapter = (SkillProfilesAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					skillProfileAdapter = (SkillProfilesAdapter) assignmentsByStatusListView.getAdapter();						
				}
				if (skillProfileAdapter != null) {
					skillProfileAdapter.notifyDataSetChanged();
				}
			} else if (activitiesMode) {
				if (tabOpened == 0 && allAssignmentsListView != null) {
					activityAdapter = (ActivitiesAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					activityAdapter = (ActivitiesAdapter) assignmentsByStatusListView.getAdapter();						
				}
				if (activityAdapter != null) {
					activityAdapter.notifyDataSetChanged();
				}				
			} else {
				if (tabOpened == 0 && allAssignmentsListView != null) {
					assignmentAdapter = (AssignmentsAdapter) allAssignmentsListView.getAdapter();
				} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
					assignmentAdapter = (AssignmentsAdapter) assignmentsByStatusListView.getAdapter();						
				}
				if (assignmentAdapter != null) {
					assignmentAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {

		}

	} 

	/**
	 * Binds skill profiles from skillProfiles into the shared row layout, reusing the view holder
	 * kept in each row's tag. The sync icon colour summarises its assignments' download states,
	 * and the thumbnail loads asynchronously.
	 */
	public class SkillProfilesAdapter extends ArrayAdapter<SkillProfile> {
		android.app.Activity context;
		LayoutInflater inflater;

		public SkillProfilesAdapter(android.app.Activity context) {
			super(context, R.layout.assignmentsrow, R.id.label,
					skillProfiles);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AssignmentListItemHolder holder = null;

			// A row is inflated only when the ListView has none to recycle; its child views are
			// looked up once and cached in a holder.
			if (row == null) {
				inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.assignmentsrow, null);
				holder = new AssignmentListItemHolder();
				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row.findViewById(R.id.description);
				holder.mDownloadStatus = (ImageView) row.findViewById(R.id.assignmentDownloadStatusIcon);
				holder.iv = (ImageView) row.findViewById(R.id.assignmentStatusIcon);

				holder.typeIcon = (ImageView) row.findViewById(R.id.icon);
				holder.thumbIcon = (ImageView) row.findViewById(R.id.thumb);
				row.setTag(holder);			

			} else {
				holder = (AssignmentListItemHolder) row.getTag();
			}

			/* Make sure the content is available, and add icon for type */
			try {

				// A position beyond the list returns the row without rebinding it.
				if (skillProfiles.size() <= position) {
					return row;
				}

				SkillProfile s = skillProfiles.get(position);

				if (s == null) {
					return row;
				}

				/*lookup the remaining assignments*/
				ArrayList<Assignment> assignments = s.getAssignments();

				holder.position = position;
				holder.id = s.getId();
				holder.description.setText(Html.fromHtml(s.getDescription()));
				holder.label.setText(skillProfiles.get(position).getName());
				// Transition names carry the position, so every row's views have unique names for
				// the shared-element mapping in the click listener.
				holder.thumbIcon.setTransitionName("ThumbnailTransition"+position);
				holder.label.setTransitionName("TitleTransition"+position);
				row.findViewById(R.id.parent).setTransitionName("BackgroundTransition"+position);
				holder.mDownloadStatus.setTransitionName("DownloadStatusTransition"+position);
				holder.iv.setTransitionName("AssignmentStatusTransition"+position);
				holder.description.setTransitionName("DescriptionTransition"+position);
				/*count down models*/
				int numUnknown = 0;
				int numNotComplete = 0;
				int numComplete = 0;

				// Counts download states 0 (unknown), 1 (not complete) and 2 (complete). Statuses
				// [2, 0] give one complete and one unknown, so the icon is yellow; [0, 0] or no
				// assignments give red; [2, 2] gives green. The loop stops at an unknown once a
				// not-complete has been counted, because the icon is yellow either way.
				for (Assignment assignment : assignments) {

					/*loop through assignments and count status - unknown, pending, downloaded*/
					int downloadStatus = assignment.getDownloadStatus();

					if (downloadStatus == 0) {
						numUnknown++;
						/*save the lookup, we know for sure if there is a pending*/
						if (numNotComplete > 0) {
							break;
						}
					} else if (downloadStatus == 1) {
						numNotComplete++;
					} else if (downloadStatus == 2) {
						numComplete++;
					}
				}

				/*display as following: if a mix, show yellow; if unknown and downloaded, show yellow; if all unknowns, show red; if all downloaded, show green*/
				if (numNotComplete > 0 || (numUnknown > 0 && numComplete > 0)) {
					/*show yellow*/
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
				} else if (numComplete == 0) {
					/*show red*/
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
				} else {
					/*show green*/
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
				}			

				// Hidden icons are INVISIBLE, not GONE, so they keep their space in the row.
				if (syncToggle) {
					holder.mDownloadStatus.setVisibility(View.VISIBLE);
				} else {
					holder.mDownloadStatus.setVisibility(View.INVISIBLE);
				}

				// Always asks for the wider padding; changePadding narrows it when syncToggle is
				// off.
				changePadding(row, true);

				// In thumbnail mode the image loads in the background with the prefix "s" and the
				// profile id. Otherwise a fixed learning-path icon shows and the thumbnail view is
				// removed from layout.
				if (thumbnailMode) {
					new ListImageLoader("s").execute(holder);
				} else {
					holder.typeIcon.setImageResource(R.drawable.g_learning_paths);
					holder.thumbIcon.setVisibility(View.GONE);
				}

				holder.iv.setVisibility(View.VISIBLE);
				// A status outside these five leaves whatever icon the recycled row had.
				if (s.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {					
					holder.iv.setImageResource(R.drawable.g_not_attempted);
				} else if (s.getStatus() == AssignmentStatus.INCOMPLETE) {
					holder.iv.setImageResource(R.drawable.g_incomplete);
				} else if (s.getStatus() == AssignmentStatus.COMPLETED) {
					holder.iv.setImageResource(R.drawable.g_browsed);
				} else if (s.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
					holder.iv.setImageResource(R.drawable.g_provisionally_complete);
				} else if (s.getStatus() == AssignmentStatus.FAILED) {
					holder.iv.setImageResource(R.drawable.g_failed);
				}
			} catch (Exception e) {

			}

			return (row);
		}
	}

	/**
	 * Binds activities into the same row layout. The download icon, test icon and description are
	 * hidden, and the status icon follows the activity's status text.
	 */
	public class ActivitiesAdapter extends ArrayAdapter<Activity> {
		android.app.Activity context;
		LayoutInflater inflater;

		public ActivitiesAdapter(android.app.Activity context) {
			super(context, R.layout.assignmentsrow, R.id.label,
					activities);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AssignmentListItemHolder holder = null;

			if (row == null) {
				inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.assignmentsrow, null);

				holder = new AssignmentListItemHolder();
				holder.label = (TextView) row.findViewById(R.id.label);
				holder.description = (TextView) row.findViewById(R.id.description);
				holder.mDownloadStatus = (ImageView) row.findViewById(R.id.assignmentDownloadStatusIcon);
				holder.iv = (ImageView) row.findViewById(R.id.assignmentStatusIcon);
				holder.testStatusIcon = (ImageView) row.findViewById(R.id.testStatusIcon);

				holder.typeIcon = (ImageView) row.findViewById(R.id.icon);
				holder.thumbIcon = (ImageView) row.findViewById(R.id.thumb);
				row.setTag(holder);			

			} else {
				holder = (AssignmentListItemHolder) row.getTag();
			}

			/* Make sure the content is available, and add icon for type */
			try {

				if (activities.size() <= position) {
					return row;
				}
				Activity a = activities.get(position);
				if (a == null) {
					return row;
				}
				holder.position = position;
				holder.id = a.getId();
				// The description text is set but kept hidden, so only the name is visible.
				holder.description.setVisibility(View.GONE);
				holder.description.setText(Html.fromHtml(a.getDescription()));
				holder.label.setText(activities.get(position).getName());

				holder.mDownloadStatus.setVisibility(View.GONE);
				holder.testStatusIcon.setVisibility(View.GONE);
				holder.thumbIcon.setTransitionName("ThumbnailTransition"+position);
				holder.label.setTransitionName("TitleTransition"+position);
				row.findViewById(R.id.parent).setTransitionName("BackgroundTransition"+position);
				holder.mDownloadStatus.setTransitionName("DownloadStatusTransition"+position);
				holder.testStatusIcon.setTransitionName("TestStatusTransition"+position);
				holder.iv.setTransitionName("AssignmentStatusTransition"+position);
				holder.description.setTransitionName("DescriptionTransition"+position);
				changePadding(row, true);

				// A placeholder shows at once and is replaced if a file with the "activity" prefix
				// and this id loads.
				if (thumbnailMode) {
					holder.thumbIcon.setImageResource(R.drawable.activity_thumb);					
					new ListImageLoader("activity").execute(holder);
				} else {
					holder.typeIcon.setImageResource(R.drawable.activity_thumb);
					holder.thumbIcon.setVisibility(View.GONE);
				}

				holder.iv.setVisibility(View.VISIBLE);

				// Status strings are matched exactly. "Participated" and "Not Completed" share the
				// incomplete icon, and any other value keeps the recycled row's icon.
				if (a.getActivityStatus().equals("Pending")) {					
					holder.iv.setImageResource(R.drawable.g_not_attempted);
				} else if (a.getActivityStatus().equals("Participated")) {
					holder.iv.setImageResource(R.drawable.g_incomplete);
				} else if (a.getActivityStatus().equals("Not Completed")) {
					holder.iv.setImageResource(R.drawable.g_incomplete);
				} else if (a.getActivityStatus().equals("Completed")) {
					holder.iv.setImageResource(R.drawable.g_browsed);
				}

			} catch (Exception e) {

			}

			return (row);
		}
	} 

	/**
	 * Binds assignments of type nugget, course, scorm or testset, each with its own sync icon,
	 * thumbnail and type icon rules, plus a rating and a test status. Thumbnails here are decoded
	 * synchronously inside getView.
	 */
	public class AssignmentsAdapter extends ArrayAdapter<Assignment> {
		android.app.Activity context;
		LayoutInflater inflater;

		public AssignmentsAdapter(android.app.Activity context) {
			super(context, R.layout.assignmentsrow, R.id.label,
					assignments);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			AssignmentListItemHolder holder = null;

			if (row == null) {
				try {
					inflater = context.getLayoutInflater();
					row = inflater.inflate(R.layout.assignmentsrow, null);
					holder = new AssignmentListItemHolder();
					holder.label = (TextView) row.findViewById(R.id.label);
					holder.description = (TextView) row.findViewById(R.id.description);
					holder.mDownloadStatus = (ImageView) row.findViewById(R.id.assignmentDownloadStatusIcon);
					holder.iv = (ImageView) row.findViewById(R.id.assignmentStatusIcon);
					holder.testStatusIcon = (ImageView) row.findViewById(R.id.testStatusIcon);

					holder.typeIcon = (ImageView) row.findViewById(R.id.icon);
					holder.thumbIcon = (ImageView) row.findViewById(R.id.thumb);

					holder.ratingContainer = (LinearLayout) row.findViewById(R.id.ratingContainer);
					holder.rating = (RatingBar) row.findViewById(R.id.rating);

					row.setTag(holder);			
				} catch (Exception e) {
					return null;
				}

			} else {
				try {
					holder = (AssignmentListItemHolder) row.getTag();
				} catch (Exception e) {
					return null;
				}
			}

			try {
				Assignment a = assignments.get(position);
				/* Make sure the content is available, and add icon for type */
				Nugget nugget = null;
				Course course = null;
				ScormCourse scorm = null;
				AssessmentSet set = null;
				// The type string decides which cast is made; any other type leaves all four
				// references null, so only the generic parts of the row are bound.
				if (a.getAssignmentType().equals("nugget")) {
					nugget = (Nugget) a;
				} else if (a.getAssignmentType().equals("course")) {
					course = (Course) a;
				} else if (a.getAssignmentType().equals("scorm")) {
					scorm = (ScormCourse) a;
				} else if (a.getAssignmentType().equals("testset")) {
					set = (AssessmentSet) a;
				}

				// Only the first 250 characters of the raw description are converted from HTML. A
				// 300-character description shows the converted first 250 followed by "...", while
				// one of 250 or fewer is shown whole with no ellipsis.
				holder.description.setText(Html.fromHtml((a.getDescription().substring(0, a.getDescription().length() > 250 ? 250 : a.getDescription().length()))) + (a.getDescription().length() > 250 ? "..." : ""));
				holder.label.setText(assignments.get(position).getName());
				holder.thumbIcon.setTransitionName("ThumbnailTransition"+position);
				holder.label.setTransitionName("TitleTransition"+position);
				row.findViewById(R.id.parent).setTransitionName("BackgroundTransition"+position);
				holder.mDownloadStatus.setTransitionName("DownloadStatusTransition"+position);
				holder.testStatusIcon.setTransitionName("TestStatusTransition"+position);
				holder.iv.setTransitionName("AssignmentStatusTransition"+position);
				holder.description.setTransitionName("DescriptionTransition"+position);

				double rating = a.getRating();
				double userRating = a.getUserRating();

				// The rating row shows when either rating is positive or rating is allowed. The
				// user's own rating wins: rating 3.5 with userRating 0 shows 3.5, and userRating 4
				// shows 4.
				if (rating > 0 || userRating > 0 || a.isRatingAllowed()) {
					holder.ratingContainer.setVisibility(View.VISIBLE);
					holder.rating.setRating(userRating > 0 ? (float) userRating : (float) rating);
				} else {
					holder.ratingContainer.setVisibility(View.GONE);
				}

				if (nugget != null) {

					// Download status 0, 1 or 2 picks red, yellow or green; any other value keeps
					// the recycled row's image.
					int downloadStatus = a.getDownloadStatus();

					if (downloadStatus == 0) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
					} else if (downloadStatus == 1) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
					} else if (downloadStatus == 2) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);

					}

					// Cellcast nuggets, compared without regard to case, never show the icon and
					// always get the base padding, whatever syncToggle holds.
					if (syncToggle && !nugget.getType().toLowerCase().equals("cellcast")) {
						holder.mDownloadStatus.setVisibility(View.VISIBLE);
						changePadding(row, true);
					} else {
						holder.mDownloadStatus.setVisibility(View.INVISIBLE);
						changePadding(row, false);
					}

				} else if (course != null || scorm != null) {

					int downloadStatus = a.getDownloadStatus();

					if (downloadStatus == 0) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
					} else if (downloadStatus == 1) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
					} else if (downloadStatus == 2) {
						holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);

					}

					if (syncToggle) {
						holder.mDownloadStatus.setVisibility(View.VISIBLE);
					} else {
						holder.mDownloadStatus.setVisibility(View.INVISIBLE);
					}
					// Courses and SCORM courses always ask for the wider padding, which
					// changePadding applies only while syncToggle is on.
					changePadding(row, true);

				} else if (set != null) {

					// Test sets have no download icon and get the base padding.
					holder.mDownloadStatus.setVisibility(View.INVISIBLE);
					changePadding(row, false);

				}

				/*load thumbnail*/
				if (thumbnailMode) {

					// The file name is the assignment's image name when it has one; otherwise it
					// is a type prefix plus the id, so a nugget with id 42 and no image uses
					// "n42".
					File thumbnail = new File(Path.THUMBNAIL_DIRECTORY);

					if (a.getImage() != null && !a.getImage().equals("")) {
						thumbnail = new File(Path.THUMBNAIL_DIRECTORY, a.getImage());
					} else if (nugget != null) {
						thumbnail = new File(Path.THUMBNAIL_DIRECTORY, "n" + assignments.get(position).getId());
					} else if (course != null || scorm != null) {
						thumbnail = new File(Path.THUMBNAIL_DIRECTORY, "c" + assignments.get(position).getId());
					} else if (set != null) {
						thumbnail = new File(Path.THUMBNAIL_DIRECTORY, "a" + assignments.get(position).getId());
					} else if (activitiesMode) {
						thumbnail = new File(Path.THUMBNAIL_DIRECTORY, "activity" + assignments.get(position).getId());
					}

					// Stays true unless a file larger than 48 bytes decodes into a drawable; in
					// that case no type placeholder is needed.
					boolean noThumbnail = true;
					if (thumbnail.exists()) {

						/*catch files of 48 bytes or less*/
						if (thumbnail.length() > 48) {
							try {
								BitmapDrawable d = new BitmapDrawable(thumbnail.getAbsolutePath());
								holder.thumbIcon.setImageDrawable(d);
								noThumbnail = false;
							} catch (Exception e) {
								noThumbnail = true;
							}
						}
					}

					// The placeholder is chosen by the nugget type string or is a course or test
					// image; other types set none and keep the recycled image.
					if (noThumbnail) {

						if (nugget != null) {
							if (nugget.getType().equals("video")) {
								holder.thumbIcon.setImageResource(R.drawable.video_thumb);
							} else if (nugget.getType().equals("audio")) {
								holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
							} else if (nugget.getType().equals("powerpoint")) {
								holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
							} else if (nugget.getType().equals("cellcast")) {
								holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
							} else if (nugget.getType().equals("html")) {
								holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
							} else if (nugget.getType().equals("pdf")) {
								holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
							} else if (nugget.getType().equals("epub")) {
								holder.thumbIcon.setImageResource(R.drawable.epub_thumb);
							} else {
								holder.thumbIcon.setImageResource(R.drawable.notype);
							}
						} else if (course != null || scorm != null) {
							holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
						} else if (set != null) {
							holder.thumbIcon.setImageResource(R.drawable.test_thumb);
						} 
					}

					holder.thumbIcon.setVisibility(View.VISIBLE);
				} else {

					// Without thumbnails, the small type icon follows the same type rules, and the
					// thumbnail view is removed from layout.
					if (nugget != null) {
						if (nugget.getType().equals("video")) {
							holder.typeIcon.setImageResource(R.drawable.g_video);
						} else if (nugget.getType().equals("audio")) {
							holder.typeIcon.setImageResource(R.drawable.g_audio);
						} else if (nugget.getType().equals("powerpoint")) {
							holder.typeIcon.setImageResource(R.drawable.g_slides);
						} else if (nugget.getType().equals("cellcast")) {
							holder.typeIcon.setImageResource(R.drawable.g_cellcast);
						} else if (nugget.getType().equals("html")) {
							holder.typeIcon.setImageResource(R.drawable.g_texthtml);
						} else if (nugget.getType().equals("pdf")) {
							holder.typeIcon.setImageResource(R.drawable.g_pdf);
						} else if (nugget.getType().equals("epub")) {
							holder.typeIcon.setImageResource(R.drawable.g_epub);
						} else {
							holder.typeIcon.setImageResource(R.drawable.notype);
						}
					} else if (course != null || scorm != null) {
						holder.typeIcon.setImageResource(R.drawable.g_courses);
					} else if (set != null) {
						holder.typeIcon.setImageResource(R.drawable.g_tests);
					} 

					holder.thumbIcon.setVisibility(View.GONE);
				}

				holder.iv.setVisibility(View.VISIBLE);
				if (a.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {					
					holder.iv.setImageResource(R.drawable.g_not_attempted);
				} else if (a.getStatus() == AssignmentStatus.INCOMPLETE) {
					holder.iv.setImageResource(R.drawable.g_incomplete);
				} else if (a.getStatus() == AssignmentStatus.COMPLETED) {
					holder.iv.setImageResource(R.drawable.g_browsed);
				} else if (a.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
					holder.iv.setImageResource(R.drawable.g_provisionally_complete);
				} else if (a.getStatus() == AssignmentStatus.FAILED) {
					holder.iv.setImageResource(R.drawable.g_failed);
				}	

				// No tests hides the test icon; one test shows that test's own status; more than
				// one shows a generic test icon.
				int numTests = a.getNumOfTests();

				if (numTests >= 1) {
					/*make sure test status is visible*/
					holder.testStatusIcon.setVisibility(View.VISIBLE);
				}

				if (numTests > 1) {
					/*more than one test, leverage multiple status*/
					holder.testStatusIcon.setImageResource(R.drawable.test);
				} else if (numTests == 1) {

					/*show iconic test status*/	
					Test t = rec.db.getUserTest(PrefsUtils.getUserId(rec), a.getTestByIndex(0), a.getAssignmentType(), a.getId());
					// The single test is looked up by the assignment's first test index, type and
					// id. A missing record, or a status outside the listed ones, leaves the
					// previous image.
					if (t != null) {
						int testStatus = t.getStatus();
						if (testStatus == AssignmentStatus.NOT_ATTEMPTED) {
							holder.testStatusIcon.setImageResource(R.drawable.g_test_status);
						} else if (testStatus == AssignmentStatus.INCOMPLETE) {
							holder.testStatusIcon.setImageResource(R.drawable.g_test_status);
						} else if (testStatus == AssignmentStatus.PROVISIONALLY_COMPLETED) {
							holder.testStatusIcon.setImageResource(R.drawable.g_provisionally_complete);
						} else if (testStatus == AssignmentStatus.COMPLETED) {
							holder.testStatusIcon.setImageResource(R.drawable.g_test_pass);
						} else if (testStatus == AssignmentStatus.PASSED) {
							holder.testStatusIcon.setImageResource(R.drawable.g_test_pass);
						} else if (testStatus == AssignmentStatus.FAILED) {
							holder.testStatusIcon.setImageResource(R.drawable.g_test_fail);
						} 
					}	
				} else {
					holder.testStatusIcon.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				return null;
			}
			return (row);
		}
	} 

	/**
	 * Per-row cache of child views, stored in the row's tag, plus the bound item's id and
	 * position; ListImageLoader reads id to build the thumbnail file name.
	 */
	public static class AssignmentListItemHolder {
		public int id;
		public int position;
		public TextView label;
		public TextView description;
		public ImageView iv;
		public ImageView typeIcon;
		public ImageView thumbIcon;
		public ImageView mDownloadStatus;
		public ImageView testStatusIcon;
		public LinearLayout ratingContainer;
		public RatingBar rating;
	}

	/**
	 * Refreshes only the activity title in the new language; rows already drawn are not rebound
	 * here.
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) {
			return;
		}

		try {
			i18n();
		} catch (Exception e) {

		}
	}

	/**
	 * Passes validation results to ValidationUtils with the host activity; calls that arrive
	 * before the application state is set are ignored.
	 */
	@Override
	public synchronized void onValidationUpdate(int statusCode, String path) {

		if (rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), statusCode, path, rec);
		} catch (Exception e) {

		}

	}

	/**
	 * State 1 reloads the lists, sorts them for the open tab and redraws; other states are
	 * ignored, as are calls that arrive before the application state is set.
	 */
	@Override
	public synchronized void onStateUpdate(int state, Bundle extra) {
		if (rec == null) {
			return;
		}

		if (skillProfileMode && skillProfiles == null) {
			return;
		} 

		if (!skillProfileMode && assignments == null) {
			return;
		} 

		if (state == 1) {
			try {
				initializeLists();
				sortForTab(tabOpened);
				refreshArrayAdapter();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * EventBus calls this only while the fragment is registered, between onResume and onPause. The
	 * work is posted to the UI thread because the profiles' assignments are the objects the
	 * adapter reads.
	 */
	@Subscribe
	public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent e) {
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				/*refresh the download status of the downloaded assignment within the skill profiles*/
				int action = e.getAction();
				String type = e.getAssignmentType();
				int id = e.getId();

				// Only action 3 is handled. The first assignment in any skill profile whose type
				// and id match gets its download status recomputed, then both loops stop; rows
				// show the new colour the next time they bind.
				if (action == 3) {

					boolean updateObject = false;

					for (SkillProfile s : skillProfiles) {
						for (Assignment a : s.getAssignments()) {
							if (a.getAssignmentType().equals(type) && a.getId() == id) {
								a.setDownloadStatus(FileUtils.secureAssignmentDownloadStatus(a, rec));
								updateObject = true;
							}
							if (updateObject) {
								break;
							}
						} 
						if (updateObject) {
							break;
						}
					} 	
				}
			}
		});
	}

	/**
	 * Sorts through an Assignments wrapper over the shared list, then notifies the open tab's
	 * adapter, which reads that same list. Any method number not listed here, including the
	 * default, sorts by name ascending.
	 */
	private synchronized void applyAssignmentsSortMethod(int method) {

		try {

			Assignments assignmentsObj = new Assignments(assignments);				

			if (method == SortMethod.BY_NAME_DESC) {
				assignmentsObj.sortAssignmentsByNameDesc();
			} else if (method == SortMethod.BY_TYPE) {
				assignmentsObj.sortAssignmentsByType();
			} else if (method == SortMethod.BY_DURATION) {
				assignmentsObj.sortAssignmentsByDuration();
			} else if (method == SortMethod.BY_SIZE) {
				assignmentsObj.sortAssignmentsBySize();
			} else if (method == SortMethod.BY_STATUS) {
				assignmentsObj.sortAssignmentsByStatus();
			} else {
				assignmentsObj.sortAssignmentsByNameAsc();
			}

			/*arrange order*/
			AssignmentsAdapter adapter = null;

			ListView list = null;
			if (tabOpened == 0 && allAssignmentsListView != null) {
				list = allAssignmentsListView;
			} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
				list = assignmentsByStatusListView;
			}

			if (list != null && list.getAdapter() != null) {			
				adapter = (AssignmentsAdapter) list.getAdapter();
			}


			/*update list*/
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Supports name descending, status, and the literal 3, the popup's duration row, which sorts
	 * activities by date; anything else sorts by name ascending.
	 */
	private synchronized void applyActivitiesSortMethod(int method) {

		try {

			Activities activitiesObj = new Activities(activities);			

			if (method == SortMethod.BY_NAME_DESC) {
				activitiesObj.sortActivitiesByNameDesc();
			} else if (method == SortMethod.BY_STATUS) {
				activitiesObj.sortActivitiesByStatus();
			} else if (method == 3) {
				activitiesObj.sortActivitiesByDate();
			} else {
				activitiesObj.sortActivitiesByNameAsc();
			}

			/*arrange order*/
			ActivitiesAdapter adapter = null;

			ListView list = null;
			if (tabOpened == 0 && allAssignmentsListView != null) {
				list = allAssignmentsListView;
			} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
				list = assignmentsByStatusListView;
			}

			if (list != null && list.getAdapter() != null) {			
				adapter = (ActivitiesAdapter) list.getAdapter();
			}


			/*update list*/
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Skill profiles sort only by name descending or by status; every other method number falls
	 * back to name ascending.
	 */
	private synchronized void applySkillProfilesSortMethod(int method) {

		try {

			SkillProfiles skillProfilesObj = new SkillProfiles(skillProfiles);				

			if (method == SortMethod.BY_NAME_DESC) {
				skillProfilesObj.sortSkillProfilesByNameDesc();
			} else if (method == SortMethod.BY_STATUS) {
				skillProfilesObj.sortSkillProfilesByStatus();
			} else {
				skillProfilesObj.sortSkillProfilesByNameAsc();
			}

			/*arrange order*/
			SkillProfilesAdapter adapter = null;

			ListView list = null;
			if (tabOpened == 0 && allAssignmentsListView != null) {
				list = allAssignmentsListView;
			} else if (tabOpened == 1 && assignmentsByStatusListView != null) {
				list = assignmentsByStatusListView;
			}

			if (list != null && list.getAdapter() != null) {			
				adapter = (SkillProfilesAdapter) list.getAdapter();
			}


			/*update list*/
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * On a worker thread, loads the file named prefix plus holder id from the thumbnail directory.
	 * The thumbnail view then gets that image, or a fallback chosen by the prefix. Each instance
	 * serves the one holder it is executed with.
	 */
	public class ListImageLoader extends AsyncTask<AssignmentListItemHolder, Void, BitmapDrawable>{  
		private AssignmentListItemHolder holder;
		private String prefix;

		public ListImageLoader(String prefix) {
			this.prefix = prefix;

		}

		/*Load thumbnail*/
		@Override  
		public BitmapDrawable doInBackground(AssignmentListItemHolder... holders) {  			
			holder = holders[0];

			if (thumbnailMode) {
				File smallPictures = new File(Path.THUMBNAIL_DIRECTORY);
				File spic = new File(smallPictures, prefix + holder.id);
				// Files of 48 bytes or fewer are treated as missing, as in AssignmentsAdapter.
				if (spic.exists() && spic.length() > 48) {
					try {
						BitmapDrawable This = new BitmapDrawable(spic.getAbsolutePath());
						return This;
					} catch (Exception e) {
						return null;
					}
				}
			}
			return null;
		}  

		@Override  
		public void onPostExecute(BitmapDrawable d) {  
			super.onPostExecute(d);  
			if (d != null) {
				holder.thumbIcon.setImageDrawable(d);
			} else {
				// The prefixes "activity" and "s" have their own fallbacks; any other prefix gets
				// a generic image.
				if (prefix.equals("activity")) {
					holder.thumbIcon.setImageResource(R.drawable.activity_thumb);
				} else if (prefix.equals("s")) {
					holder.thumbIcon.setImageResource(R.drawable.learning_path_thumb);
				} else {
					holder.thumbIcon.setImageResource(R.drawable.subtle_image);
				}
			}
			holder.thumbIcon.setVisibility(View.VISIBLE); 
		}  
	}  

	/**
	 * The wider right padding makes room for the sync icon. At scaledDensity 2.0 it is 60 + 36 =
	 * 96 pixels, against 60 when syncToggle is off or small is false.
	 */
	private void changePadding(View view, boolean small) {
		TextView label = (TextView) view.findViewById(R.id.label);
		TextView description = (TextView) view.findViewById(R.id.description);

		if (syncToggle && small) {
			label.setPadding(0, 0, initialPadding + syncStatusIconWidth, 0);
			description.setPadding(0, 0, initialPadding + syncStatusIconWidth, 0);
		} else {
			label.setPadding(0, 0, initialPadding, 0);
			description.setPadding(0, 0, initialPadding, 0);
		}
	}
}
