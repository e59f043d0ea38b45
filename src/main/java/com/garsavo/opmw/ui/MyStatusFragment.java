package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.MyStatus.MyStatusExpandableListAdapter;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MyStatusFragment extends OnPointFragment implements
		ApplicationEventListener, UserEventListener {
	private static final String LOG_TAG = "MyStatusFragment";
	private static final boolean DBG = false;

	private boolean mDualPane;

	// -- Record of the app, used to access resources and variables
	private ApplicationState rec;
	// -- The current context activity
	private static Activity context;
	// -- A reference to the fragment/screen
	private MyStatusFragment fragment;
	// -- The data for the parent and child views of the expandable list
	private ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList();
	private ArrayList<HashMap<String, String>> groupData = new ArrayList();
	// -- The adapter for displaying the expandable list
	private ExpandableListAdapter mAdapter;
	// -- The object that stores the data related to this screen
	private MyStatus myStatus;

	public class StatusChild {
		String name;
		int score;
		boolean isTest;
	}

	// -------------------------------------------
	// --- Getters & Setters ---------------------
	// -------------------------------------------

	public static ArrayList getChildData(MyStatusFragment ourInstance) {
		return ourInstance.childData;
	}

	public static MyStatusFragment getFragment(MyStatusFragment ourInstance) {
		return ourInstance.fragment;
	}

	public static ArrayList getGroupData(MyStatusFragment ourInstance) {
		return ourInstance.groupData;
	}

	public static ExpandableListAdapter getAdapter(MyStatusFragment ourInstance) {
		return ourInstance.mAdapter;
	}

	public static MyStatus getMyStatus(MyStatusFragment ourInstance) {
		return ourInstance.myStatus;
	}

	// ---------------------------------------------------------------
	// --- Rebuild the expandable list data and refresh the UI -------
	// ---------------------------------------------------------------

	/**
	 * Rebuilds the groupData and childData arrays, which are used to create the
	 * expandable list. Then, queues a request on the main UI thread. The
	 * expandable list is only updated whenever the activity is displaying.
	 * 
	 * @param ms
	 *            the status data to display
	 */
	private void fillExpandableList(MyStatus ms) {
		// Fresh lists are built here and swapped in on the UI thread, so a null status leaves an
		// empty list.
		final ArrayList<HashMap<String, String>> newGroupData = new ArrayList<HashMap<String, String>>();
		final ArrayList<ArrayList<HashMap<String, Object>>> newChildData = new ArrayList<ArrayList<HashMap<String, Object>>>();

		if (ms != null) {

			// --- PREPARE CHILD DATA: GROUPS ---
			String title = "";
			String type = "";
			ArrayList<MyStatusItem> childdata = null;

			Iterator<MyStatusItem> it = null;
			// Groups are built in a fixed order: courses, assessment sets, nuggets, then skill
			// profiles.
			for (int i = 0; i < 4; i++) {
				switch (i) {
				case 0:
					childdata = ms.getCourses();
					title = rec.phrases.getPhrase("mystatus_courses");
					type = "course";
					break;
				case 1:
					childdata = ms.getAssessmentSets();
					title = rec.phrases.getPhrase("mystatus_assessment");
					type = "testset";
					break;
				case 2:
					childdata = ms.getNuggets();
					title = rec.phrases.getPhrase("mystatus_nuggets");
					type = "nugget";
					break;
				case 3:
					childdata = ms.getSkillProfiles();
					title = rec.phrases.getPhrase("mystatus_skillprofile");
					type = "";
					break;
				}

				// it is only reassigned when the list is non-null, so it can still hold the
				// previous group's iterator. The check below skips the group in that case, so the
				// stale iterator is never read.
				if (childdata != null) {
					it = childdata.iterator();
				}

				// A group is added only for a non-null, non-empty list with a non-empty title. Its
				// index in groupData can therefore be lower than i, but groupData and childData
				// always grow together, so their indexes stay aligned.
				if (childdata != null && childdata.size() > 0 && !title.equals("")) {
					HashMap<String, String> curGroupMap = new HashMap<String, String>();
					newGroupData.add(curGroupMap);
					curGroupMap.put("name", title);

					// --- PREPARE CHILD DATA: CHILDREN ---
					// children data is stored as arrays inside of the parent
					// level array
					ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
					// Each item row is followed at once by its own test rows in the same flat
					// child list, so child positions count tests too. A course with two tests
					// takes positions 0, 1 and 2, and the next course starts at 3.
					while (it.hasNext()) {
						HashMap<String, Object> curChildMapTop = new HashMap<String, Object>();
						MyStatusItem msi = it.next();
						curChildMapTop.put("name", msi.getName());
						curChildMapTop.put("type", type);
						curChildMapTop.put("status", msi.getStatus());
						// The click listener reads "isTest" from every row without a null check,
						// so every row has to set it, item rows included.
						curChildMapTop.put("isTest", false);
						curChildMapTop.put("id", msi.getId());
						children.add(curChildMapTop);

						// --- Do we have test data? ---
						ArrayList<MyStatusTest> mytests = msi.getMyStatusTests();
						if (mytests != null && mytests.size() > 0) {
							for (MyStatusTest mst : mytests) {
								HashMap<String, Object> curChildMap = new HashMap<String, Object>();
								curChildMap.put("name", mst.getTestName());
								curChildMap.put("parentType", type);
								curChildMap.put("parentId", msi.getId());
								curChildMap.put("status", mst.getTestStatus());
								curChildMap.put("score", mst.getTestScore());
								curChildMap.put("review", mst.isTestReview());
								// Test rows carry "review", "parentType" and "parentId", which the
								// click listener unboxes and casts. Item rows never reach that
								// code because their "isTest" is false.
								curChildMap.put("isTest", true);
								curChildMap.put("id", mst.getTestId());
								children.add(curChildMap);

							}
						}
					}
					newChildData.add(children);
				}
			}
		} // done processing the my status object

		// --- REFRESH THE MY STATUS SCREEN ---
		try {
			// This method is called from background threads, so the adapter and list view are only
			// touched on the UI thread. If the fragment is detached, getActivity() returns null
			// and the exception is swallowed below.
			getActivity().runOnUiThread(
					(new Runnable() {
						@Override
						public void run() {
							groupData = newGroupData;
							childData = newChildData;
							if (getContextActivity() == null) {
								return;
							}

							setAdapter(MyStatusFragment.this, new MyStatusExpandableListAdapter(getContextActivity(),
									getGroupData(MyStatusFragment.this), getChildData(MyStatusFragment.this)));

							// The adapter is stored even when the view is gone, but the list is
							// only bound once a view exists.
							if (getView() == null) {
								return;
							}

							ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.list);
							listView.setAdapter(getAdapter(MyStatusFragment.this));
							registerForContextMenu(listView);

							// --- EXPAND THE SUBLISTS (PARENTS) ---
							for (int i = 0; i < getAdapter(MyStatusFragment.this).getGroupCount(); i++) {
								// expand each non-empty group
								if (getAdapter(MyStatusFragment.this).getChildrenCount(i) > 0) {
									listView.expandGroup(i);
								}
							}

							// -- Selects a given item in the list
							listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
								public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
										int childPosition, long id) {
									// Clicks on test rows open results only when review is set.
									// Every click is reported as handled, item rows included.
									if (((HashMap<String, Object>) ((ArrayList) getChildData(MyStatusFragment.this)
											.get(groupPosition)).get(childPosition)).get("isTest").equals(true)) {
										// -- If this is a test, display test
										// results if review is available
										if ((Boolean) ((HashMap<String, Object>) ((ArrayList) getChildData(MyStatusFragment.this)
												.get(groupPosition)).get(childPosition)).get("review")) {
											Bundle extras = new Bundle();
											extras.putString("com.garsavo.opmw.type", (String) ((HashMap<String, Object>) ((ArrayList) getChildData(MyStatusFragment.this)
													.get(groupPosition)).get(childPosition)).get("parentType"));
											extras.putInt("com.garsavo.opmw.objectid", (Integer) ((HashMap<String, Object>) ((ArrayList) getChildData(MyStatusFragment.this)
													.get(groupPosition)).get(childPosition)).get("parentId"));
											extras.putInt("com.garsavo.opmw.testid", (Integer) ((HashMap<String, Object>) ((ArrayList) getChildData(MyStatusFragment.this)
													.get(groupPosition)).get(childPosition)).get("id"));
											getFragmentManager()
													.beginTransaction()
													.replace(R.id.details, TestResultsFragment.newInstance(extras))
													// fragment fade transition
													.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
													.addToBackStack(null).commit();
										}
										return true; // responding to child
														// click event
									}

									return true;
								}
							});

						}
					}));
		} catch (Exception e) {
			// the activity may already be gone
		}
	}

	// ---------------------------------------
	// --- i18n, multi-language ---------
	// ---------------------------------------
	private void i18n() {
		// This runs from onResume and on language change, and it needs both the activity and the
		// view.
		getActivity().setTitle(rec.phrases.getPhrase("my_status"));
		((TextView) getView().findViewById(R.id.last_sync_label)).setText(rec.phrases.getPhrase("last_sync"));
		updateLastSyncDisplay();
	}

	// ---------------------------------------------------
	// --- Updates the expandable list display ----------
	// ---------------------------------------------------
	public static void refreshExpandableList(MyStatusFragment ourInstance, MyStatus ms) {
		ourInstance.fillExpandableList(ms);
	}

	// ----------------------------
	// --- Getters & Setters
	// ----------------------------
	public static Activity getContextActivity() {
		return context;
	}

	// -------------------------------------------------------------------------
	// --- Load the data from the local cache ------------------------------
	// -------------------------------------------------------------------------
	private void loadCachedData() {
		// The database read runs off the UI thread. Any failure is logged and the list keeps its
		// current contents.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					refreshExpandableList(MyStatusFragment.this, rec.db.getMyStatus(PrefsUtils.getUserId(rec)));
				} catch (Exception ex) {
					Log.e(LOG_TAG, "Loading cached status failed", ex);
				}
			}
		}).start();
	}

	// -------------------------------------------------
	// --- DEFAULT INSTANCE -------------------------
	// -------------------------------------------------
	public static MyStatusFragment newInstance() {
		return new MyStatusFragment();
	}

	// ----------------------------------------------------------
	// --- Updates the last sync time display on the screen
	// ----------------------------------------------------------
	private void updateLastSyncDisplay() {
		try {

			// The stored value is a millisecond string. When it is missing, the current time is
			// shown.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Without a database there is no stored time, so the label keeps its previous
					// text.
					if (rec.db != null) {
						// The millis are formatted to this pattern first because
						// TimeUtils.formatReadableDateTime takes the formatted string.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						((TextView) getView().findViewById(R.id.last_sync_value)).setText(TimeUtils
								.formatReadableDateTime(
										sdf.format(new Date((Long.parseLong(rec.db.getStringUserPreference(
												PrefsUtils.getUserId(rec), "user_my_status_last_update_time",
												"" + System.currentTimeMillis()))))), true, rec));
					}
				}

			});
		} catch (Exception ex) {
			// the activity may already be gone
		}
	}

	// -------------------------------------------------
	// --- Async request to update the my status data
	// -------------------------------------------------
	private void updateMyStatusData() {
		new Thread(new Runnable() {
			public void run() {
				// fragment is assigned in onResume, so it can be null if this runs first.
				JSONObject json = Downloader.getMyStatusDataFromServer(rec, fragment);
				// When the download yields nothing, the previously held status is shown again. If
				// none was ever set, the list is cleared.
				if (json != null) {
					setMyStatus(MyStatusFragment.this, Parser.parseMyStatus(json, rec));
				}
				refreshExpandableList(MyStatusFragment.this, getMyStatus(MyStatusFragment.this));
			}
		}).start();

	}

	// -----------------------------------------
	// --- SETTERS & GETTERS
	// -----------------------------------------

	public static void setAdapter(MyStatusFragment ourInstance, MyStatusExpandableListAdapter x) {
		ourInstance.mAdapter = x;
	}

	public static void setMyStatus(MyStatusFragment ourInstance, MyStatus myStatus) {
		ourInstance.myStatus = myStatus;
	}

	public static ApplicationState getRec(MyStatusFragment ourInstance) {
		return ourInstance.rec;
	}

	// ---------------------------------------------------
	// --- CALLBACKS ---------------------------------
	// ---------------------------------------------------

	/**
	 * Called when the activity is created. Sets up the screen and loads the
	 * status data, either from the local cache or from the server.
	 * 
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rec = (ApplicationState) getActivity().getApplication();
		rec.setActiveFragment(this);

		// -- CHECK WIDTH OF THE SCREEN --
		View leftPane = getActivity().findViewById(R.id.leftpane);
		// Dual pane is assumed only when the left pane exists and is visible.
		mDualPane = leftPane != null && leftPane.getVisibility() == View.VISIBLE;
		// ------------------------------------

		// -- Load cached data unless it hasnt been downloaded on this device or
		// data has been updated internally
		if (rec.db != null) {
			long lastUpdate = Long.parseLong(rec.db.getStringUserPreference(PrefsUtils.getUserId(rec),
					"user_my_status_last_update_time", "0"));
			long lastDirtyFlag = Long
					.parseLong(rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_last_dirty_flag_time",
							"" + System.currentTimeMillis()));
			if (lastUpdate > lastDirtyFlag) {
				loadCachedData();
			} else {
				updateMyStatusData();
			}
		}

		// The static context is the Activity that the UI-thread runnable in fillExpandableList
		// passes to the new adapter.
		context = getActivity();
		setHasOptionsMenu(true);
	}

	/**
	 * Called when a context menu for the view is about to be shown. Nothing is
	 * added to the menu here.
	 * 
	 * @param menu
	 * @param v
	 * @param menuInfo
	 * 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Called when an item in a context menu is selected.
	 * 
	 * @param item
	 * 
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Extract data about currently chosen (right-clicked for
		// context menu) parent/child (group/item) from item and use.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		// The row view is cast to TextView, so child and group layouts must have a TextView as
		// their root.
		String title = ((TextView) info.targetView).getText().toString();

		// Check if context menu requested for a single item or an
		// entire group by looking at the 'packed position type':
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Packed positions encode both group and child, and the type tells which of them applies.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// If this is a child item:
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			// Handle contextual request to act on a specific item here (we
			// demo with just a Toast):
			Toast.makeText(getActivity(), title + ": Child " + childPos + " clicked in group " + groupPos,
					Toast.LENGTH_SHORT).show();
			return true;
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// If this is a group item:
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			// Handle contextual request to act on a whole group of
			// items here (we demo with just a Toast):
			Toast.makeText(getActivity(), title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Creates the options menu with the reload item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mystatus_menu, menu);
		// i18n
		menu.findItem(R.id.refresh).setTitle(rec.phrases.getPhrase("reload"));
	}

	/**
	 * Called to have the fragment instantiate its user interface view. The
	 * layout is inflated without attaching it to the container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.mystatusscreen, container, false);

		// The white background is applied only when this fragment is hosted in the details
		// container.
		if (getId() == R.id.details) {
			FrameLayout flv = (FrameLayout) v.findViewById(R.id.parent);
			flv.setBackgroundResource(R.drawable.onpoint_white);
		}

		return v;
	}

	/**
	 * Called by each fragment when the user starts an operation that needs to
	 * update validate the on-screen UI info.
	 * 
	 * @param validationType
	 *            code of the action
	 * @param extraData
	 *            extra data for the request
	 */
	@Override
	public synchronized void onValidationUpdate(int validationType, String extraData) {
		// rec is set in onActivityCreated or onResume, and events arriving before then are
		// ignored.
		if (rec == null)
			return;
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), validationType, extraData, rec);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called by each fragment when it is not longer on screen.
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (context == getActivity()) {
			context = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by each fragment when language is changed.
	 * 
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		// Language changes before rec is set are ignored. Failures, such as having no view yet,
		// are swallowed.
		if (rec == null)
			return;
		try {
			i18n();
		} catch (Exception ex) {

		}
	}

	/**
	 * Called by each fragment when it appears on screen.
	 * 
	 */
	@Override
	public void onResume() {
		super.onResume();
		// rec is normally set in onActivityCreated, but it is fetched again here if that has not
		// happened.
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
		// getFragment and the download call read this reference.
		fragment = this;
		i18n();
	}

	/**
	 * Called by the app event controlling object indicating some state
	 * change. Nothing is done here.
	 * 
	 * @param state
	 * @param extraData
	 */
	@Override
	public void onStateUpdate(int state, Bundle extraData) {
	}

	/**
	 * Called when data is ready to be loaded.
	 * 
	 * @param relativePath
	 */
	@Override
	public void onDataReady(String relativePath) {
	}

	/**
	 * Called when a thumbnail is successfully downloaded.
	 * 
	 * @param relativePath
	 * @param dimension
	 */
	public void onThumbnailDownload(String relativePath, int dimension) {
	}

	@Override
	public void onUserEvent(String eventDesc) {
		// Only these two event names are handled, and any other name is ignored.
		if (eventDesc.equals("loadCachedData")) {
			loadCachedData();
		} else if (eventDesc.equals("updateLastSyncDisplay")) {
			updateLastSyncDisplay();
		}
	}

	/**
	 * This is called whenever an item in your options menu is selected. The
	 * reload item requests fresh status data; false is always returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			updateMyStatusData();
			// Reload starts in the background, and false is returned whether or not the item was
			// handled.
			return false;
		}
		return false;
	}
}
