/*
 * Shows the assignments of a skill profile or of a game in an expandable list, and drives the
 * launch, download and play of the selected item. On each resume it reads the profile or game
 * record and starts an AsyncTaskLoader. The loader fetches the user's assignments and runs them
 * through initializeAssignmentsList, which counts download states, sorts items into in-sync and
 * not-in-sync lists and folds test results. onLoadFinished then fills the group and child maps
 * behind AssignmentsExpandableListAdapter. A play request passes through play, launchAssignment
 * and areDownloadsAllFinishedAndNoProblems, which either opens the item in
 * FullScreenFragmentActivity or queues downloads and sets requestedToLaunch so the download event
 * handler starts play later. Results return through onActivityResult, or through a request code
 * stored in the arguments and replayed on resume, and move the bookmark index; the counters and
 * sync lists are static and so shared by every instance.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.CatalogStatus;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameAssignment;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.OnPointScrollView;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives three kinds of callbacks: application events (language, state and validation updates),
 * download progress reports, and the loader's result for the assignment list. Download completion
 * events arrive separately through the EventBus subscriber, which onResume registers and onPause
 * unregisters.
 */
public class AssignmentsSetFragment extends OnPointFragment implements ApplicationEventListener, 
	AssignmentDownloadProgressListener, LoaderManager.LoaderCallbacks<ArrayList<GameAssignment>> {
	
	private final static String LOG_TAG = "AssignmentsSetFragment";
	private final static boolean DBG = false;

	/**
	 * The only loader id used; loadAssignments, onActivityResult and onStateUpdate all address the
	 * assignment loader through it, so one query is tracked per fragment.
	 */
	private static final int LOADER_ID = 0;
	/**
	 * Request codes written under "requestCode" into the fragment arguments before a full-screen
	 * launch. onResume replays them into onActivityResult: the game code only requests a sync in
	 * game mode, and the skill profile code drives the next, previous and completion handling.
	 */
	private static final int LAUNCH_SKILL_PROFILE_ASSIGNMENT = 0;
	private static final int LAUNCH_GAME_ASSIGNMENT = 1;


	/**
	 * Selects which database query AssignmentsLoader.loadInBackground runs: the user's skill
	 * profile assignments or the user's game assignments for the given id.
	 */
	public class AssignmentSetType {
		public static final int SKILLPROFILE = 0;
		public static final int GAMESET = 1;
	}
	
	/**
	 * Application state holding the database, phrases and download pool. It is taken from the
	 * Activity's Application in onActivityCreated or onResume, and several callbacks return early
	 * while it is still null.
	 */
	private ApplicationState rec;
	
	/**
	 * Read from the user preference user_pref_thumbnail_mode (default true); when set, each bound
	 * row starts a ListImageLoader for its thumbnail instead of showing a small type icon.
	 */
	private boolean thumbnailMode;
	private boolean verboseMode;
	private boolean syncToggle;

    /**
     * Set by requestPlay from the skip dialog's first button and cleared at the start of every
     * play call; the skip dialog checks it right after handling a button to decide whether to
     * continue.
     */
    private boolean playRequested = false;
    /**
     * ProgressDialog handed back by the "dialog15" loading dialog through onReceiveDialog; it
     * stays null until that happens and is set back to null when the dialog closes on completion
     * or permanent failure.
     */
    private ProgressDialog downloadProgressDialog = null;
    /**
     * True while a launch waits on downloads. The download event handler and the progress callback
     * only show dialogs or start play while it is set; cancelling the loading dialog and a delayed
     * launch that has started clear it.
     */
    private boolean requestedToLaunch = false;
    /**
     * When true, the first completed download starts play; when false the handler waits until the
     * completed count reaches the profile's assignment count. The single-item and not-in-order
     * download paths set it together with requestedToLaunch.
     */
    private boolean launchAfterFirstDownloadIsComplete = false;

    /**
     * Copied from the com.garsavo.opmw.launchImmediately argument. onResume consumes it once,
     * clearing it before calling play, so a later resume does not launch again.
     */
    private boolean launchImmediately = false;
    /**
     * Set by the Start/Resume button and by next or previous results when prompts are off. play
     * passes it to launchAssignment only when the profile hides prompts and then clears it, so it
     * applies to a single launch.
     */
    private boolean isOnAutomaticPlay = false;

    /**
     * The gameid argument decides which of these two initializeSkillProfile loads; the other keeps
     * its value, which is null on a new fragment.
     */
    private SkillProfile skillProfile;
    private Game gameDetail;
    private AlertDialog skipAssignmentDialog;
    /**
     * Skill profile id from the com.garsavo.opmw.id argument. It keys the loader query, the
     * bookmark stored through TimeUtils, the bookmark reset and the profile status update.
     */
    private int skillProfileId = 0;
    /**
     * Becomes true in initializeSkillProfile when a gameid argument is present. It switches the
     * title, the launch rules in isItemAllowedToLaunch and launchAssignment, and which request
     * code is stored.
     */
    private boolean gameAssignments = false;

    /**
     * Position of the bookmarked item in assignments. It may equal numOfAssignments after a skip
     * or after the last item completes; play treats that as past the end and offers a restart, and
     * onLoadFinished clamps it back into range.
     */
    private int assignmentIndex = 0;
    /**
     * Default width, replaced in onActivityCreated by 18 scaled by the display density; at
     * scaledDensity 2.0 it becomes 36 pixels.
     */
    private static int syncStatusIconWidth = 18;
    /**
     * Created in onActivityCreated for this skill profile id; getBookmark restores assignmentIndex
     * there, and setBookmark saves it after clamping, launching and navigating.
     */
    TimeUtils timeUtils;

    /**
     * Static summary of the last loaded list, shared by every instance of this fragment.
     * initializeAssignmentsList resets and recounts these on the loader thread, and the download
     * event handler also raises completed when a file finishes.
     */
    private static int numOfAssignments;
    private static int notStarted;
    private static int inProgress;
    private static int completed;
    private static int invalid;
    private static ArrayList<Assignment> inSyncList = new ArrayList<Assignment>();
    private static ArrayList<Assignment> notInSyncList = new ArrayList<Assignment>();

    /**
     * Number of supported items whose status was not attempted or incomplete in the last load;
     * onActivityResult shows the completed-profile dialog when it is zero after an item completes.
     */
    private static int statusIncompleteOrNotAttemptedCount = 0;

    /**
     * Set by initializeAssignmentsList when any item has an unsupported type. While it is true the
     * download check refuses every launch with the lp_problem dialog, and the order check scans
     * earlier items even for an unordered profile.
     */
    private static boolean problem = false;

    /**
     * Rows of the contents group. onLoadFinished refills this same list, and the child maps, the
     * launch code and the download handlers index into it with assignmentIndex or a child
     * position.
     */
    ArrayList<GameAssignment> assignments = new ArrayList<>();

    /**
     * Most recent loader, stored through setLoader each time AssignmentsLoader.onStartLoading
     * runs.
     */
    private static AssignmentsLoader mLoader;
    private DisplayMetrics metrics;

    private Button playContentButton;
    private Button resetBookmarkButton;

    private boolean started = false;
    /**
     * initializedOnce stops initializeUIComponents from rebuilding the list twice for one load;
     * loadAssignments, onActivityResult, onStateUpdate and onCreateView clear it so the next
     * result rebuilds. readyForInitializeUI must also be true, or the rebuild is skipped.
     */
    private boolean initializedOnce = false;
    private boolean readyForInitializeUI = false;

	/**
	 * Static accessors and mutators that take the fragment as an argument. The anonymous
	 * listeners, dialog callbacks and runnables in this class use them to read and change its
	 * private state.
	 */
	public static ApplicationState getApplicationState(AssignmentsSetFragment obj) {
		return obj.rec;
	}

	public static int getSkillProfileId(AssignmentsSetFragment obj) {
		return obj.skillProfileId;
	}

	public static ProgressDialog getDownloadProgressDialog(AssignmentsSetFragment obj) {
		return obj.downloadProgressDialog;
	}

	public static void setDownloadProgressDialog(AssignmentsSetFragment obj, ProgressDialog downloadProgressDialog) {
		obj.downloadProgressDialog = downloadProgressDialog;
	}

	public static boolean isPlayRequested(AssignmentsSetFragment obj) {
		return obj.playRequested;
	}

	public static boolean isRequestedToLaunch(AssignmentsSetFragment obj) {
		return obj.requestedToLaunch;
	}

	public static boolean isLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment obj) {
		return obj.launchAfterFirstDownloadIsComplete;
	}

	public static SkillProfile getSkillProfile(AssignmentsSetFragment obj) {
		return obj.skillProfile;
	}

	public static Game getGameDetail(AssignmentsSetFragment obj) {
		return obj.gameDetail;
	}

	/**
	 * Returns the header map of the contents group, whose "name" entry the expand and collapse
	 * listeners swap between the show and hide phrases.
	 */
	public static HashMap getGroup1(AssignmentsSetFragment obj) {
		return obj.group1;
	}

    public static boolean isOnAutomaticPlay(AssignmentsSetFragment obj) {
        return obj.isOnAutomaticPlay;
    }

    public static boolean isThumbnailMode(AssignmentsSetFragment obj) {
		return obj.thumbnailMode;
	}

	public static int getAssignmentIndex(AssignmentsSetFragment obj) {
		return obj.assignmentIndex;
	}

    public static DisplayMetrics getMetrics(AssignmentsSetFragment obj) {
        return obj.metrics;
    }

    public static int getCompleted() {
        return completed;
    }

    public static ArrayList getInSyncList() {
        return inSyncList;
    }

    public static ArrayList getNotInSyncList() {
        return notInSyncList;
    }

    public static int getNumOfAssignments() {
        return numOfAssignments;
    }

    public static int getStatusIncompleteOrNotAttemptedCount() {
        return statusIncompleteOrNotAttemptedCount;
    }

    public static void setLoader(AssignmentsLoader loader) {
        mLoader = loader;
    }

    /**
     * Entry point the static AssignmentsLoader uses to run the private synchronized
     * initializeAssignmentsList on its background thread.
     */
    public static ArrayList prepareAssignmentsList(ArrayList list, ApplicationState state) {
        return initializeAssignmentsList(list, state);
    }

    public static void setAssignmentIndex(AssignmentsSetFragment obj, int assignment) {
		obj.assignmentIndex = assignment;
	}

	public static void setRequestedToLaunch(AssignmentsSetFragment obj, boolean flag){
		obj.requestedToLaunch = flag;
	}

	public static void setOnAutomaticPlay(AssignmentsSetFragment obj, boolean flag) {
		obj.isOnAutomaticPlay = flag;
	}

	public static void setLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment obj, boolean flag){
		obj.launchAfterFirstDownloadIsComplete = flag;
	}

	/**
	 * Besides returning the answer, the check may show a catalog problem, learning path problem or
	 * cannot-take dialog when it refuses.
	 */
	public static boolean checkItemAllowedToLaunch(AssignmentsSetFragment obj, int position) {
		return obj.isItemAllowedToLaunch(position);
	}
	
	/**
	 * Backing data for the adapter. groupData holds the header maps of the description group and,
	 * when there are items, of the contents group; childData holds one child list per group in the
	 * same order. Later rebuilds clear and refill these lists rather than replace them, because
	 * the adapter keeps references to them.
	 */
	private HashMap<String, String> group1;
	private ArrayList<HashMap<String, Object>>childrenOfGroupDesc;
	private ArrayList<HashMap<String, Object>> childrenOfGroup1;
	private ArrayList<HashMap<String, String>> groupData;
	private ArrayList<ArrayList<HashMap<String, Object>>> childData;
	private ExpandableListAdapter mAdapter;
	ExpandableListView listView;

	private boolean mDualPane;
	
	/**
	 * With null arguments the fragment gets none, and onActivityCreated then shows the
	 * item-not-retrieved toast instead of reading an id.
	 */
	public static AssignmentsSetFragment newInstance(Bundle args){
		AssignmentsSetFragment fragment = new AssignmentsSetFragment();
		if(args != null){
			fragment.setArguments(args);
		}
		return fragment;
	}
	
	/**
	 * onLoadFinished copies the loaded items into assignments, so no reference to the loader's
	 * list needs dropping here.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<GameAssignment>> loader) {
		//Do nothing with this now
	}
	
	/**
	 * Builds the loader arguments: a gameid from the fragment arguments wins, otherwise the skill
	 * profile id is passed.
	 */
	private void loadAssignments(){
		Bundle args = new Bundle();
		if(getArguments() != null && getArguments().containsKey("gameid")){
			args.putInt("gameid", getArguments().getInt("gameid"));
		}
		else{
			args.putInt("skillprofileid", skillProfileId);
		}
		// Destroying first makes initLoader create a new AssignmentsLoader, so every resume runs a
		// fresh query instead of receiving the previous cached list. The flags are set before
		// initLoader so the delivered result rebuilds the list.
		getLoaderManager().destroyLoader(LOADER_ID);
        readyForInitializeUI = true;
		initializedOnce = false;

		getLoaderManager().initLoader(LOADER_ID, args, this);
	}
	
	@Override
	public Loader<ArrayList<GameAssignment>> onCreateLoader(int id, Bundle args) {
		if(args.containsKey("gameid")){
			return new AssignmentsLoader<GameAssignment>(
					this.getActivity(), AssignmentSetType.GAMESET, 
					args.getInt("gameid"), rec);
		}
		else{
			return new AssignmentsLoader<GameAssignment>(
					this.getActivity(), AssignmentSetType.SKILLPROFILE, 
					args.getInt("skillprofileid"), rec);
		}
	}
	
	/**
	 * Loads the assignment list off the main thread and caches it in mAssignments. onStartLoading
	 * delivers the cached list when there is one and forces a load otherwise; onReset drops the
	 * cache, which is why onActivityResult and onStateUpdate call reset before startLoading to get
	 * a fresh query.
	 */
	public static class AssignmentsLoader<E> extends AsyncTaskLoader<ArrayList<E>> {
		ApplicationState rec;
		int setType;
		int id;
		
		ArrayList<E> mAssignments;

		public AssignmentsLoader(Context context,int setType, int id, ApplicationState rec) {
			super(context);
			this.rec = rec;
			this.setType = setType;
			this.id = id;
		}
		
		@Override public void onReset() {
	        super.onReset();
	        onStopLoading();
	        mAssignments = null;
	    }
		
		@Override public void onStartLoading() {
			setLoader(this);

			if (mAssignments == null) {
	            forceLoad();
	        } 
			else {
	            deliverResult(mAssignments);
	        }
	        super.onStartLoading();
	    }

		@SuppressWarnings("unchecked")
		@Override public ArrayList<E> loadInBackground() {
			// Both branches pass the raw database list through prepareAssignmentsList, which fills
			// the static counters and each item's download and test status before returning a list
			// in the same order. Any other set type returns null.
			if(setType == AssignmentSetType.SKILLPROFILE){
				mAssignments = (ArrayList<E>) prepareAssignmentsList(
						rec.db.getUserSkillProfileAssignments(
								PrefsUtils.getUserId(rec), id), rec);
				return mAssignments;
			}
			else if(setType == AssignmentSetType.GAMESET){
				mAssignments = (ArrayList<E>) prepareAssignmentsList(
						rec.db.getUserGameAssignments(PrefsUtils.getUserId(rec), id), rec);
				return mAssignments;
			}
			return null;
		}
	}
	
	/**
	 * Copies the loaded items into assignments, then rebuilds the list or refreshes the existing
	 * rows. Exceptions are swallowed, so a failure leaves the previous rows on screen.
	 */
	@Override public void onLoadFinished(Loader<ArrayList<GameAssignment>> loader, ArrayList<GameAssignment> data) {
		try{
			assignments.clear();
			for (GameAssignment thing : data) {
				assignments.add(thing);
			}
			numOfAssignments = data.size();
			// Keeps the bookmark inside the loaded list and saves the clamped value. With a
			// bookmark of 5 and 3 items it becomes 2; an index equal to the size, such as 3 with 3
			// items, also becomes 2; with no items it passes through -1 and becomes 0.
			if(assignmentIndex >= numOfAssignments){
				assignmentIndex = numOfAssignments - 1;
				if(assignmentIndex < 0){
                    assignmentIndex = 0;
                }
                timeUtils.setBookmark(assignmentIndex);
			}

			// Does work only when readyForInitializeUI is set and initializedOnce is clear;
			// otherwise the notify below refreshes the existing rows.
			initializeUIComponents();

			AssignmentsExpandableListAdapter la = null;
			if(listView != null){
				la = (AssignmentsExpandableListAdapter )listView.getExpandableListAdapter();
			}

			Logger.log(LOG_TAG, "Adapter is null:  " + (la == null ? "true" : "false"));
			Logger.log(LOG_TAG, "mAdapter is null:  " + (mAdapter == null ? "true" : "false"));

			if(la != null){
				la.notifyDataSetChanged();
			}
		}
		catch(Exception e){}

	}
	
	/**
	 * Runs on the loader thread and is synchronized on the class, so two loads cannot interleave
	 * their writes to the static counters and lists. It returns a new list holding every input
	 * item in the same order and sets the download and test status on each supported item.
	 */
	private synchronized static <E> ArrayList<E> initializeAssignmentsList(ArrayList<E> assignments, ApplicationState rec){
		numOfAssignments = assignments.size();
		int assignmentsSize = assignments.size();

		notStarted = 0;
		inProgress = 0;
		completed = 0;
		invalid = 0;
		ArrayList<Assignment> newInSyncList = new ArrayList<Assignment>();
		ArrayList<Assignment> newNotInSyncList = new ArrayList<Assignment>();

		ArrayList<E> existing = new ArrayList<E>();

        statusIncompleteOrNotAttemptedCount = 0;
		for(int i = 0; i < assignmentsSize; i++) {
			E e = assignments.get(i);
			Assignment assignment = (Assignment) e;

            // Unsupported items are counted in invalid, set the problem flag and stay in the
            // result, but get no status count, download status, sync list entry or test status.
            if(!assignment.isTypeSupported()){
                invalid++;
                problem = true;
                existing.add(e);
                continue;
            }

            // 6 = not attempted, 4 = incomplete
            if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED
                            || assignment.getStatus() == AssignmentStatus.INCOMPLETE) {
                statusIncompleteOrNotAttemptedCount = statusIncompleteOrNotAttemptedCount + 1;
            }

			existing.add(e);
			Assignment a = (Assignment)e;

				// The download status is stored on the item so the adapter can choose the red,
				// yellow or green icon. Values 0, 1 and 2 feed notStarted, inProgress and
				// completed; any other value is counted in none of them.
				int status = FileUtils.secureAssignmentDownloadStatus(a, rec);
				a.setDownloadStatus(status);

				if(status == 0){
					notStarted++;
				}
				else if(status == 1){
					inProgress++;
				}
				else if(status == 2){
					completed++;
				}
				// Each supported item goes into exactly one of the two sync lists, depending on
				// whether the database has it in the user's sync playlist.
				if(rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), a.getId(), a.getAssignmentType())){
					newInSyncList.add((Assignment) e);
				}
				else{
					newNotInSyncList.add((Assignment) e);
				}
			
			// The test results fold into one status. If every test is 2 or 1, the status is 1; a
			// list with no tests gives 2, since 0 == 0. Example: [2,1] gives 1. [2,6] gives 4.
			// [6,6] gives 6. [3,6] gives 3. Any mix without a failure is 4, even when some tests
			// passed.
			ArrayList<Test> tests = rec.db.getUserAssignmentTests(PrefsUtils.getUserId(rec),
					a.getId(), a.getAssignmentType());
			boolean isFailed = false;
			boolean isComplete = true;
			int count = 0;
			Test test;
			for(int j = 0; j < tests.size(); j++){
				test = tests.get(j);
				if(test.getStatus() == AssignmentStatus.FAILED){
					isFailed = true;
				}
				if(test.getStatus() == AssignmentStatus.COMPLETED
						|| test.getStatus() == AssignmentStatus.PASSED){
					count++;
				}
				if(test.getStatus() != AssignmentStatus.NOT_ATTEMPTED){
					isComplete = false;
				}
			}
			if(count == tests.size()){
				a.setTestStatus(tests.size() > 0 ? 1 : 2);
			}
			else if(!isFailed && !isComplete){
				a.setTestStatus(AssignmentStatus.INCOMPLETE);
			}
			else if(isComplete){
				a.setTestStatus(AssignmentStatus.NOT_ATTEMPTED);
			}
			else if(isFailed){
				a.setTestStatus(AssignmentStatus.FAILED);
			}
			else {
				a.setTestStatus(-1);
			}
		}

		// The new lists replace the static ones only after the loop, so readers such as the
		// download dialogs see the previous lists until the whole pass is done.
		inSyncList = newInSyncList;
		notInSyncList = newNotInSyncList;

		return existing;
	}

	/**
	 * Sets the Activity title from phrases. In game mode the title is left alone when the embedded
	 * argument is true; getArguments is non-null there because game mode is entered only when a
	 * gameid argument exists.
	 */
	private synchronized void i18n() {
        if(gameAssignments) {
			if (!(getArguments().containsKey("embedded") && getArguments().getBoolean("embedded"))) {
                getActivity().setTitle(rec.phrases.getPhrase("game_assignments"));
            }
        }
        else{
            getActivity().setTitle(rec.phrases.getPhrase("skill_profile_header"));
        }
	}

	/**
	 * Loads the game or skill profile record for the current user before the list loads and takes
	 * its assignment count into numOfAssignments; the next list load replaces that count with the
	 * list's real size.
	 */
	private synchronized void initializeSkillProfile() {
		if (!(getArguments() == null) && getArguments().containsKey("gameid")) {
			gameDetail = rec.db.getUserGame(PrefsUtils.getUserId(rec), 
					getArguments().getInt("gameid"));

			numOfAssignments = gameDetail.getNumOfAssignments();
			gameAssignments = true;

			// Game mode hides the row holding the Start/Resume and reset bookmark buttons.
			getView().findViewById(R.id.button_row).setVisibility(View.GONE);
		} 
		else {
			skillProfile = rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), skillProfileId);

			// A missing profile shows a toast and pops this fragment off the back stack.
			if (skillProfile == null) {
                Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
				getFragmentManager().popBackStack();
				return;
			} else {
				numOfAssignments = skillProfile.getNumOfAssignments();
			}
		}
	}
	
	/**
	 * Builds both groups and their child maps from assignments and numOfAssignments, attaches or
	 * refreshes the adapter, and wires the list, button and group listeners. Any exception ends
	 * the build silently and leaves initializedOnce false, so the next load tries again.
	 */
	private synchronized void initializeUIComponents() {
        try {
            if(!readyForInitializeUI) return;
            if(initializedOnce) return;

            listView = (ExpandableListView) getView().findViewById(R.id.list);
            // When scrolling stops, an enclosing OnPointScrollView in the parent fragment scrolls
            // to its top if the list is empty or its first visible child sits at the top edge, and
            // otherwise to an offset of 10000. Without a parent fragment the exception is ignored.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        try {
                            View parent = getParentFragment().getView().findViewById(R.id.parent);
                            if (parent instanceof OnPointScrollView) {
                                if (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0) {
                                    ((ScrollView) parent).smoothScrollTo(0, 0);
                                } else {
                                    ((ScrollView) parent).smoothScrollTo(0, 10000);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            // The first build creates the backing lists; later builds clear them in place, because
            // the adapter reads these same list objects.
            if(mAdapter == null){
                childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
                childrenOfGroup1 = new ArrayList<HashMap<String, Object>>();
                childrenOfGroupDesc = new ArrayList<HashMap<String, Object>>();
                groupData = new ArrayList<HashMap<String, String>>();
            }
            else{
                childData.clear();
                childrenOfGroup1.clear();
                childrenOfGroupDesc.clear();
                groupData.clear();
            }

            // Group 0 is the description group, with one child holding the game description, or an
            // empty string in skill profile mode.
            HashMap<String, String> grp0 = new HashMap<String, String>();
            grp0.put("name", rec.phrases.getPhrase("description"));

            groupData.add(grp0);

            HashMap<String, Object> desc = new HashMap<String, Object>();
            desc.put("desc", gameDetail != null ? gameDetail.getDescription() : "");
            childrenOfGroupDesc.add(desc);

            childData.add(childrenOfGroupDesc);

            // The contents group header is added only when there are items, and its label starts
            // as the show phrase.
            if (numOfAssignments > 0) {
                group1 = new HashMap<String, String>();
                group1.put("name", rec.phrases.getPhrase("show_skillprofile_contents"));
                groupData.add(group1);
            }

            // One child map per item. The loop expects assignments to hold at least
            // numOfAssignments items, which is true after onLoadFinished sets both from the same
            // data. AssignmentsExpandableListAdapter reads only the assignment and ischild keys.
            for (int i = 0; i < numOfAssignments; i++) {
                HashMap<String, Object> children1 = new HashMap<String, Object>();
                children1.put("assignment", assignments.get(i));
                children1.put("ischild", false);
                children1.put("id", assignments.get(i).getId());
                children1.put("type", assignments.get(i).getAssignmentType());
                children1.put("description", assignments.get(i).getDescription());
                children1.put("status", assignments.get(i).getStatus());
                children1.put("catalogstatus", assignments.get(i).getStatus());
                childrenOfGroup1.add(children1);
            }

            childData.add(childrenOfGroup1);

            // The first build creates the adapter over the backing lists and attaches it; later
            // builds reattach it only if the list view holds a different adapter, then notify it.
            if (mAdapter == null) {
                mAdapter = new AssignmentsExpandableListAdapter(getActivity(),
                        groupData, childData);
                listView.setAdapter(mAdapter);
            }
            else{
                if (listView.getExpandableListAdapter() != mAdapter) {
                    listView.setAdapter(mAdapter);
                }
                try {
                    ((AssignmentsExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
                }
                catch(Exception e){

                }
            }

			// The empty view text starts with the skill profile id, so id 12 shows "12 " followed
			// by the no-items phrase.
			listView.setEmptyView(getView().findViewById(R.id.emptylist));
			TextView tv = ((TextView)
					getView().findViewById(R.id.emptylist));
			tv.setText(skillProfileId + " " + rec.phrases.getPhrase("no_items_to_display"));

			// Changing the group1 map updates the header label the next time the adapter binds the
			// group view.
			listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
				@Override
				public void onGroupExpand(int groupPosition) {
					try {
						getGroup1(AssignmentsSetFragment.this).put("name", 
								getApplicationState(AssignmentsSetFragment.this).phrases.
										getPhrase("hide_skillprofile_contents"));
					}
					catch(Exception e){}
				}
			});
			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
				@Override
				public void onGroupCollapse(int groupPosition) {
					try {
						getGroup1(AssignmentsSetFragment.this).put("name", 
								getApplicationState(AssignmentsSetFragment.this).phrases.
										getPhrase("show_skillprofile_contents"));
					}
					catch(Exception e){}
				}
			});
			// A click launches the clicked item manually: the bookmark moves to that row and
			// automatic play is cleared before launchAssignment runs without immediate start. The
			// click is always reported as handled.
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition,
						long id) {
					try {
						if (checkItemAllowedToLaunch(
								AssignmentsSetFragment.this, childPosition)) {
							setAssignmentIndex(AssignmentsSetFragment.this, childPosition);
							setOnAutomaticPlay(AssignmentsSetFragment.this, false);
							startAssignmentLaunch(AssignmentsSetFragment.this, false);
						}
					}
					catch(Exception e){}
					return true;
				}
			});

			// Expand both groups once the list has been laid out
			Handler handler = new Handler();
			// Runs 150 ms later on the main thread and opens both groups when there are items;
			// failures to expand are ignored.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getNumOfAssignments() > 0) {
						if (listView != null) {
							try {
								listView.expandGroup(0);
								listView.expandGroup(1);
							} catch (Exception e) {
							}
						}
					}
				}
			}, 150);

			// Start/Resume plays from the bookmark with automatic play on, so when the profile
			// hides prompts the launch asks for an immediate start.
			playContentButton = (Button) getView().findViewById(R.id.play_content);
			playContentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						setOnAutomaticPlay(AssignmentsSetFragment.this, true);
						startPlay(AssignmentsSetFragment.this);
					} catch (Exception e) {
					}
				}
			});

			// Reset moves the bookmark to the first item, writes it to the database for this
			// profile, and refreshes the rows so the push pin moves to row 0.
			resetBookmarkButton = (Button) getView().findViewById(R.id.reset_bookmark);
			resetBookmarkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						setOnAutomaticPlay(AssignmentsSetFragment.this, false);
						setAssignmentIndex(AssignmentsSetFragment.this, 0);
						getApplicationState(AssignmentsSetFragment.this).db.updateUserSkillProfileBookmark(
								PrefsUtils.getUserId(getApplicationState(AssignmentsSetFragment.this)),
								getSkillProfileId(AssignmentsSetFragment.this),
								getAssignmentIndex(AssignmentsSetFragment.this));
						((AssignmentsExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});

			// hide buttons based on skill profile contents
			if (numOfAssignments < 1) {
				playContentButton.setVisibility(View.GONE);
			}

			// With one item the play button stays and reset is hidden; with none both are hidden.
			if (numOfAssignments < 2) {
				resetBookmarkButton.setVisibility(View.GONE);
			}

			playContentButton.setText(rec.phrases.getPhrase("button_start_resume"));
			resetBookmarkButton.setText(rec.phrases.getPhrase("reset_bookmark"));

			// Set only after every step has succeeded, so a failed build is retried on the next
			// load.
			initializedOnce = true;
		}
		catch(Exception e){}
	}
	
	public static void showCompletedSkillProfileDialog(AssignmentsSetFragment obj) {
		obj.showDialogCompletedSkillProfile();
	}
	
	public static void callUpdateSkillProfileStatus(AssignmentsSetFragment obj) {
		obj.updateSkillProfileStatus();
	}
	
	public static void dismissCompletedSkillProfileDialog(AssignmentsSetFragment obj) {
		obj.dismissDialogCompletedSkillProfile();
	}
	
	/**
	 * Holds the fragment's lock while the database updates the profile status and a sync is
	 * requested when updates exist.
	 */
	private void updateSkillProfileStatus() {
		synchronized (this) {
			Updater.updateSkillProfileStatus(skillProfileId, rec);
			SyncUtils.syncWhenUpdatesExist(rec);
		}
	}

	/**
	 * Button 0 records the profile status update; any button then removes the dialog by its
	 * "dialog21" tag.
	 */
	private void showDialogCompletedSkillProfile() {
		try {
			CustomDialogFragment.newInstance(DialogID.DIALOG_COMPLETED_SKILL_PROFILE, null, new DialogEventListener() {

				@Override
				public void onButtonClicked(int which, Bundle args) {
					if (which == 0) {
						callUpdateSkillProfileStatus(AssignmentsSetFragment.this);
					}
					dismissCompletedSkillProfileDialog(AssignmentsSetFragment.this);
				}
			}).show(getFragmentManager(), "dialog21");
		}
		catch(Exception e){}
	}
	
	private void dismissDialogCompletedSkillProfile() {
		try {
			FragmentManager fm = getFragmentManager();

			Fragment dialog21 = fm.findFragmentByTag("dialog21");
			fm.beginTransaction().remove(dialog21).commit();
		}
		catch(Exception e) {
			//Do nothing in this case
		}
	}
	
	/**
	 * Opens the loading dialog with the file size as maximum and progress 0.
	 */
	public static void showLoadingFileDialog(AssignmentsSetFragment obj, int filesize) {
		obj.showDialogLoadingFile(filesize, 0);
	}
	
	public static void dismissLoadingFileDialog(AssignmentsSetFragment obj) {
		obj.dismissDialogLoadingFile();
	}

	/**
	 * Removes the "dialog15" loading dialog only when it is attached; downloadProgressDialog is
	 * not cleared here, and the callers that need it cleared do that themselves.
	 */
	private void dismissDialogLoadingFile() {
		try {
			Fragment dialog15 = getFragmentManager().findFragmentByTag("dialog15");
			if (dialog15 != null && dialog15.isAdded()) {
				getFragmentManager().beginTransaction().remove(dialog15).commit();
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Shows at most one loading dialog, since an existing "dialog15" fragment makes the call do
	 * nothing. The ProgressDialog reaches this fragment later through onReceiveDialog, so
	 * downloadProgressDialog stays null until the dialog has been created.
	 */
	private void showDialogLoadingFile(final int filesize, final int progress) {

		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag("dialog15") != null) {
			return;
		}

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(
				DialogID.DIALOG_LOADING_FILE, null,
				new DialogEventListener() {
					@Override
					public void onButtonClicked(int which, Bundle args) {

						// Button 0 cancels the download in progress; either button stops the
						// pending launch and closes the dialog.
						if (which == 0) {
							getApplicationState(AssignmentsSetFragment.this).assignmentPool.cancelCurrentAssignmentDownload();
						}
						setRequestedToLaunch(AssignmentsSetFragment.this, false);
						dismissLoadingFileDialog(AssignmentsSetFragment.this);
					}
				});
		dialog.subscribeToDataEvents(new DialogDataListener() {
			@Override
			public void onReceiveDialog(Dialog dialog) {
				downloadProgressDialog = (ProgressDialog) dialog;

				// Max and progress are set only when both are zero or more; showLoadingFileDialog
				// always passes 0 as progress.
				if (filesize > -1 && progress > -1) {
                    getDownloadProgressDialog(AssignmentsSetFragment.this).setMax(filesize);
                    getDownloadProgressDialog(AssignmentsSetFragment.this).setProgress(progress);
				}
			}
		});

		dialog.show(fm, "dialog15");
	}
	
	public static void showNextAssignmentDialog(AssignmentsSetFragment obj) {
		obj.showDialogLaunchNextAssignment();
	}
	
	/**
	 * The dialog receives the index and count in its arguments; button 0 plays the bookmarked
	 * item.
	 */
	private void showDialogLaunchNextAssignment() {
		try {
			Bundle args = new Bundle();
			args.putInt("assignmentIndex", assignmentIndex);
			args.putInt("numOfAssignments", numOfAssignments);
	
			CustomDialogFragment dialog = CustomDialogFragment.newInstance(
					DialogID.DIALOG_LAUNCH_NEXT_ASSIGNMENT, args,
					new DialogEventListener() {
	
						@Override
						public void onButtonClicked(int which, Bundle args) {
							if (which == 0) {
								startPlay(AssignmentsSetFragment.this);
							}
						}
					});
			dialog.show(getFragmentManager(), "dialog22");
		}
		catch(Exception e){}
	}
	
	/**
	 * Offered when play meets a completed item. Button 0 skips: the index moves on and either the
	 * next item plays or, once the index passes the end, the completed dialog appears; index 2 of
	 * 3 becomes 3 and shows it. Button 1 reopens the completed item, immediately when prompts are
	 * hidden, and turns automatic play off.
	 */
	private void showDialogSkipCompletedAssignment() {
		try {
			Bundle args = new Bundle();
			args.putInt("assignmentIndex", assignmentIndex);
			args.putInt("numOfAssignments", numOfAssignments);

			CustomDialogFragment dialog = CustomDialogFragment.newInstance(
					DialogID.DIALOG_SKIP_COMPLETED_ASSIGNMENT, args,
					new DialogEventListener() {

						@Override
						public void onButtonClicked(int which, Bundle args) {
							if (which == 0) {
								assignmentIndex++;
								((AssignmentsExpandableListAdapter) listView.
										getExpandableListAdapter()).notifyDataSetChanged();
								requestPlay(AssignmentsSetFragment.this);
								
							} 
							else if (which == 1) {
								startAssignmentLaunch(
										AssignmentsSetFragment.this,
										!getSkillProfile(AssignmentsSetFragment.this).isShowPrompts());
								setOnAutomaticPlay(AssignmentsSetFragment.this, false);
							}
							if (isPlayRequested(AssignmentsSetFragment.this)) {
								if (assignmentIndex >= getNumOfAssignments()) {
									AssignmentsSetFragment.showCompletedSkillProfileDialog(AssignmentsSetFragment.this);
								} else {
									startPlay(AssignmentsSetFragment.this);
								}
							}
						}
					});
			dialog.show(getFragmentManager(), "dialog23");
		}
		catch(Exception e){}
	}
	
	/**
	 * Offered when the bookmark is past the last item; button 0 restarts from item 0 and plays it.
	 */
	private void showDialogStartSkillProfileOver() {
		Bundle args = new Bundle();
		args.putInt("assignmentIndex", assignmentIndex);
		args.putInt("numOfAssignments", numOfAssignments);

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(
				DialogID.DIALOG_START_SKILL_PROFILE_OVER, args,
				new DialogEventListener() {

					@Override
					public void onButtonClicked(int which, Bundle args) {
						if (which == 0) {
							assignmentIndex = 0;
							((AssignmentsExpandableListAdapter) listView.
									getExpandableListAdapter()).notifyDataSetChanged();
							startPlay(AssignmentsSetFragment.this);
						}
					}
				});
		dialog.show(getFragmentManager(), "dialog24");
	}
	
	/**
	 * Status 1 to 5 picks the message, and any other value sends the dialog without one. The
	 * dialog shares the "dialog28" tag with showProblemDialog.
	 */
	private void showCatalogProblemDialog(int status) {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("catalog_problem"));
		String message = null;
		switch(status) {
		case 1:
			message = rec.phrases.getPhrase("catalog_problem_assigned_description");
			break;
		case 2:
			message = rec.phrases.getPhrase("catalog_problem_available_description");
			break;
		case 3:
			message = rec.phrases.getPhrase("catalog_problem_unavailable_description");
			break;
		case 4:
			message = rec.phrases.getPhrase("catalog_problem_unsupported_description");
			break;
		case 5:
			message = rec.phrases.getPhrase("games_access_finished");
			break;
		default:
			break;
		}
		if (message != null) {
			args.putString("message", message);
		}
		args.putString("ok", rec.phrases.getPhrase("ok"));

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(
				DialogID.DIALOG_GENERIC_MESSAGE, args);
		dialog.subscribeToDialogEvents(new DialogEventListener() {
			@Override
			public void onButtonClicked(int which, Bundle args) {
			}
		});

		dialog.show(getFragmentManager(), "dialog28");
	}

	private void showDialogCannotTakeAssignment() {
		CustomDialogFragment.newInstance(DialogID.DIALOG_CANNOT_TAKE_ASSIGNMENT,
				null, new DialogEventListener() {

					@Override
					public void onButtonClicked(int which, Bundle args) {

					}
				}).show(getFragmentManager(), "dialog25");
	}
	
	/**
	 * Generic message dialog with the learning path title and the lp_problem text; its listener
	 * ignores the button.
	 */
	private void showProblemDialog() {
		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("learning_path"));
		String message = rec.phrases.getPhrase("lp_problem");
		args.putString("message", message);
		args.putString("ok", rec.phrases.getPhrase("ok"));

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(
				DialogID.DIALOG_GENERIC_MESSAGE, args);
		dialog.subscribeToDialogEvents(new DialogEventListener() {

			@Override
			public void onButtonClicked(int which, Bundle args) {

			}
		});

		dialog.show(getFragmentManager(), "dialog28");
	}

	/**
	 * Only raises the flag; it does not start play.
	 */
	public static void requestPlay(AssignmentsSetFragment obj) {
		obj.playRequested = true;
	}

	public static void startPlay(AssignmentsSetFragment obj) {
		obj.play();
	}

	public static void startAssignmentLaunch(AssignmentsSetFragment obj, boolean launchImmediately) {
		obj.launchAssignment(launchImmediately);
	}

	/**
	 * Opens the bookmarked item in FullScreenFragmentActivity by handing a fragment to
	 * rec.setPendingFragment. The request code is written into the arguments first so onResume can
	 * replay the result through onActivityResult. Exceptions, such as an index outside the list,
	 * end the launch silently.
	 */
	private synchronized void launchAssignment(boolean launchImmediately) {
		try {
			GameAssignment checkItem = null;

			if (gameAssignments) {
				checkItem = (GameAssignment) assignments.get(assignmentIndex);
			}

			// catalog status 2: the item still has to be assigned from the catalog
			if ((checkItem != null) && (checkItem.getCatalogStatus() == CatalogStatus.AVAILABLE)) {
				getFragmentManager().beginTransaction();

				// A catalog item that still has to be assigned opens the catalog item screen with
				// its fields instead of the item itself.
				Bundle bundle = new Bundle();
				bundle.putInt("com.garsavo.opmw.catalogitem.id", checkItem.getId());
				bundle.putString("com.garsavo.opmw.catalogitem.name", checkItem.getName());
				bundle.putString("com.garsavo.opmw.catalogitem.desc", checkItem.getDescription());
				bundle.putString("com.garsavo.opmw.catalogitem.meta", checkItem.getMetatags());
				bundle.putDouble("com.garsavo.opmw.catalogitem.rating", checkItem.getRating());
				bundle.putString("com.garsavo.opmw.catalogitem.type", checkItem.getType());
				bundle.putString("com.garsavo.opmw.catalogitem.mimeType", "");
				bundle.putInt("com.garsavo.opmw.catalogitem.duration", checkItem.getDuration());
				bundle.putString("com.garsavo.opmw.catalogitem.assignmentType", checkItem.getAssignmentType());

				Intent intent = new Intent(getActivity(), FullScreenFragmentActivity.class);
				rec.setPendingFragment(CatalogItemFragment.newInstance(bundle), "catalog");
				intent.putExtra("fragment", "fragmenttransaction");
				getActivity().startActivity(intent);

				if (getArguments() != null) {
					getArguments().putInt("requestCode", LAUNCH_GAME_ASSIGNMENT);
				} else {
					Bundle requestArgs = new Bundle();
					requestArgs.putInt("requestCode", LAUNCH_GAME_ASSIGNMENT);
					setArguments(requestArgs);
				}
			} else if (areDownloadsAllFinishedAndNoProblems()) {
				// Reached only when the download check passes; otherwise that check has shown a
				// dialog or queued downloads, and the launch happens later from the download
				// handler.
				Assignment a = assignments.get(assignmentIndex);
				timeUtils.setBookmark(assignmentIndex);

				Bundle args = new Bundle();
				args.putInt("com.garsavo.opmw.id", a.getId());
				args.putString("com.garsavo.opmw.type", a.getAssignmentType());

				if (getArguments() != null) {
					getArguments().putInt("requestCode", gameAssignments ?
							LAUNCH_GAME_ASSIGNMENT : LAUNCH_SKILL_PROFILE_ASSIGNMENT);
				} else {
					Bundle requestArgs = new Bundle();
					requestArgs.putInt("requestCode", gameAssignments ?
							LAUNCH_GAME_ASSIGNMENT : LAUNCH_SKILL_PROFILE_ASSIGNMENT);
					setArguments(requestArgs);
				}

				// The profile id is passed only when the profile hides prompts.
				if (skillProfile != null && !skillProfile.isShowPrompts()) {
					args.putInt("com.garsavo.opmw.skillprofileid", skillProfileId);
				}

				if (launchImmediately) {
					args.putBoolean("com.garsavo.opmw.launchImmediately", true);
				}

				if ((checkItem == null) || (checkItem.getCatalogStatus() != CatalogStatus.AVAILABLE)) {
					// In game mode a skillprofile item opens SkillProfileFragment and an activity
					// item opens ActivityOverviewFragment. Everything else opens
					// AssignmentFragment, including every skill profile item, since checkItem is
					// null outside game mode.
					if ((a instanceof GameAssignment)
							&& (checkItem != null)
							&& (checkItem.getAssignmentType().equals("skillprofile"))) {
						SkillProfileFragment fragment = SkillProfileFragment.newInstance(args);

						Intent intent = new Intent(getActivity(),
								FullScreenFragmentActivity.class);
						rec.setPendingFragment(fragment, "skillprofile");
						intent.putExtra("fragment", "fragmenttransaction");
						getActivity().startActivity(intent);
					} else if ((checkItem != null) && (checkItem.getAssignmentType().equals("activity"))) {
						ActivityOverviewFragment fragment = ActivityOverviewFragment.newInstance(args);

						Intent intent = new Intent(getActivity(),
								FullScreenFragmentActivity.class);
						rec.setPendingFragment(fragment, "activity");
						intent.putExtra("fragment", "fragmenttransaction");
						getActivity().startActivity(intent);
					} else {
						AssignmentFragment fragment = AssignmentFragment.newInstance(args);

						Intent intent = new Intent(getActivity(),
								FullScreenFragmentActivity.class);
						rec.setPendingFragment(fragment, "assignment");
						intent.putExtra("fragment", "fragmenttransaction");
						getActivity().startActivity(intent);
					}
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * An expired game blocks every launch first. Game items with catalog status 1 or 2 pass, 3 or
	 * 4 show the catalog problem dialog and fail, and any other value falls through to true. In
	 * skill profile mode an unordered profile without problems passes; otherwise earlier items are
	 * scanned, so clicking row 2 while row 1 is incomplete is refused, and row 0 is always
	 * allowed.
	 */
	private synchronized boolean isItemAllowedToLaunch(int position) {
		boolean gameExpired = gameDetail != null && gameDetail.isExpired();
		if (gameExpired) {
			showCatalogProblemDialog(5);
			return false;
		}

		if (gameAssignments) {
			GameAssignment checkItem = (GameAssignment) assignments.get(position);
			int catalogStatus = checkItem.getCatalogStatus();
			if (catalogStatus == 1) {
				return true;
			} else if (catalogStatus == 2) {
				return true;
			} else if ((catalogStatus == 3)
					|| (catalogStatus == 4)) {
				showCatalogProblemDialog(checkItem.getCatalogStatus());
				return false;
			} 
		} else {
			if ((skillProfile != null) && (!skillProfile.isInOrder() && !problem)) {
				return true;
			} else {
				// check if any assignments before selection are "Not Attempted" or "Incomplete"
				for (int iAssignment = position - 1; iAssignment >= 0; iAssignment--) {
					int assignmentStatus = assignments.get(iAssignment).getStatus();
					if ((assignmentStatus == AssignmentStatus.NOT_ATTEMPTED) || (assignmentStatus == AssignmentStatus.INCOMPLETE)) {
						if (problem) {
							showProblemDialog();
						} else {
							showDialogCannotTakeAssignment();
						}
						return false;
					}
				}
			}
		}
		
		return true;
	}

	/** Checks whether the current assignment can be launched right away.
	 * When files are still missing it queues their downloads, shows the matching
	 * dialog and returns false.
	 * @return true if the assignment can be launched now.*/
	private boolean areDownloadsAllFinishedAndNoProblems() {
        // Checks run in order: the problem flag, a single item with nothing downloaded, an
        // in-order profile with files missing, then an unordered profile whose bookmarked item is
        // not downloaded. Game mode has no skillProfile and passes unless one of the first two
        // checks applies. An exception also lets the launch go ahead.
        try {
            if(problem){
                showProblemDialog();
                return false;
            }
            // One item with nothing counted as downloaded: a skillprofile item launches directly.
            // Anything else is queued at high priority, added to the sync playlist if it is
            // outside it, and set to launch when its first download completes.
            if(assignments.size() == 1 && completed == 0){
                final Assignment a = assignments.get(assignmentIndex);
                if(a.getAssignmentType().equals("skillprofile")){
                    return true;
                }

                rec.useTransferService(new Runnable() {
                    @Override
                    public void run() {
                        getApplicationState(AssignmentsSetFragment.this).assignmentPool.addHighPriorityAssignment(a);
                    }
                });
                if(notInSyncList.contains(a)){
                    Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(), rec);
                }

                requestedToLaunch = true;
                launchAfterFirstDownloadIsComplete = true;
                return false;
            }
            //Skill Profile is in order
            if (skillProfile != null && skillProfile.isInOrder()) {
                if (completed < assignments.size()) { //All are not completed yet
                    // In-order profile with files missing. Button 0 adds unsynced items to the
                    // sync playlist, queues all items at low priority and sets only
                    // requestedToLaunch, so play starts once completed reaches the profile's
                    // assignment count. Button 1 leaves this screen.
                    Bundle args = new Bundle();
                    args.putString("title", rec.phrases.getPhrase("assignment_message_download_header"));
                    // The message asks to add items to sync when any are outside the sync
                    // playlist, and otherwise reports that they are downloading.
                    if(notInSyncList.size() > 0){
                        args.putString("message", rec.phrases.getPhrase("lp_add_to_sync"));
                    }
                    else{
                        args.putString("message", rec.phrases.getPhrase("lp_downloading"));
                    }

                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_SKILLPROFILE_DOWNLOAD, args);
                    dialog.subscribeToDialogEvents(new DialogEventListener() {
                        @Override
                        public void onButtonClicked(int which, Bundle args) {
                            if(which == 0) {
                                if (getNotInSyncList().size() > 0) {
                                    for (Assignment a : (ArrayList<Assignment>)getNotInSyncList()) {
                                        Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(),
                                                getApplicationState(AssignmentsSetFragment.this));
                                    }
                                }
                                if (getInSyncList().size() > 0) {
                                    getApplicationState(AssignmentsSetFragment.this).useTransferService(new Runnable(){
                                        @Override
                                        public void run() {
                                            getApplicationState(AssignmentsSetFragment.this).assignmentPool.addLowPriorityAssignments(
                                                    getInSyncList());
                                        }
                                    });
                                }
                                if (getNotInSyncList().size() > 0) {
                                    getApplicationState(AssignmentsSetFragment.this).useTransferService(new Runnable(){
                                        @Override
                                        public void run() {
                                            getApplicationState(AssignmentsSetFragment.this).assignmentPool.addLowPriorityAssignments(
                                                    getNotInSyncList());
                                        }
                                    });
                                }
                                setRequestedToLaunch(AssignmentsSetFragment.this, true);
                            }
                            else if(which == 1){
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
                    dialog.show(getFragmentManager(), "dialog27");

                    return false;
                }
            } else { //The Skill Profile is NOT in order

                // Start downloading the current assignment if it isn't downloaded yet
                if (skillProfile != null && completed < assignments.size() &&
                        2 != FileUtils
                                .secureAssignmentDownloadStatus(assignments.get(assignmentIndex),
                                        rec)) {

                    // Reached only for an unordered profile whose bookmarked item has a download
                    // status other than 2. Both buttons queue that item at high priority and
                    // launch when its first download completes; button 1 also adds unsynced items
                    // to the playlist and puts all items at the top of the low-priority queue.
                    CustomDialogFragment dialog = CustomDialogFragment.newInstance(
                            DialogID.DIALOG_SKILLPROFILE_DOWNLOAD_NOT_IN_ORDER, null);
                    dialog.subscribeToDialogEvents(new DialogEventListener() {
                        @Override
                        public void onButtonClicked(int which, Bundle args) {
                            if (which == 0) {

                                final Assignment a = assignments.get(assignmentIndex);
                                getApplicationState(AssignmentsSetFragment.this).
                                        useTransferService(new Runnable() {
                                    @Override
                                    public void run() {
                                        getApplicationState(AssignmentsSetFragment.this)
                                                .assignmentPool.addHighPriorityAssignment(a);
                                    }
                                });

                                if (getNotInSyncList().contains(a)) {
                                    Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a
                                                    .getAssignmentType(),
                                            getApplicationState(AssignmentsSetFragment.this));
                                }
                                setRequestedToLaunch(AssignmentsSetFragment.this, true);
                                setLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment.this,
                                        true);
                            } else if (which == 1) {
                                final Assignment assignment = assignments.get(assignmentIndex);
                                getApplicationState(AssignmentsSetFragment.this)
                                        .useTransferService(new Runnable() {
                                    @Override
                                    public void run() {
                                        getApplicationState(AssignmentsSetFragment.this)
                                                .assignmentPool.addHighPriorityAssignment
                                                (assignment);
                                    }
                                });

                                if (getNotInSyncList().size() > 0) {
                                    for (Assignment a : (ArrayList<Assignment>) getNotInSyncList()) {
                                        Updater.updateAssignmentAddedToSyncPlaylist(a.getId(),
                                                a.getAssignmentType(),
                                                getApplicationState(AssignmentsSetFragment.this));
                                    }
                                }

                                if (getInSyncList().size() > 0) {
                                    getApplicationState(AssignmentsSetFragment.this)
                                            .useTransferService(new Runnable() {
                                        @Override
                                        public void run() {
                                            getApplicationState(AssignmentsSetFragment.this)
                                                    .assignmentPool
                                                    .addAssignmentsToTopOfLowPriorityQueue(
                                                    getInSyncList());
                                        }
                                    });
                                }
                                if (getNotInSyncList().size() > 0) {
                                    getApplicationState(AssignmentsSetFragment.this)
                                            .useTransferService(new Runnable() {
                                        @Override
                                        public void run() {
                                            getApplicationState(AssignmentsSetFragment.this)
                                                    .assignmentPool
                                                    .addAssignmentsToTopOfLowPriorityQueue(
                                                    getNotInSyncList());
                                        }
                                    });
                                }
                                setRequestedToLaunch(AssignmentsSetFragment.this, true);
                                setLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment.this,
                                        true);
                            }
                        }
                    });
                    dialog.show(getFragmentManager(), "dialog30");

                    return false;
                }
            }

            return true;
        }
        catch(Exception e){
            return true;
        }
	}
	
	/**
	 * Plays the bookmarked item. Past the end it offers a restart, and a completed or
	 * provisionally completed item offers the skip dialog. Any other status launches, immediately
	 * only when prompts are hidden and automatic play is on. playRequested is cleared on entry.
	 */
	private synchronized void play() {
        try {
            playRequested = false;
            if (assignmentIndex >= numOfAssignments) {
                showDialogStartSkillProfileOver();
                return;
            }

            Assignment a = assignments.get(assignmentIndex);

            // 2 = browsed, 8 = provisionally complete
            if ((a.getStatus() == AssignmentStatus.COMPLETED) ||
                    (a.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED)) {
                if (skipAssignmentDialog == null || !skipAssignmentDialog.isShowing()) {
                    showDialogSkipCompletedAssignment();
                }
            } else {
                launchAssignment(!skillProfile.isShowPrompts() && isOnAutomaticPlay);
                isOnAutomaticPlay = false;
            }
        }
        catch(Exception e){}
	}
	
	/**
	 * Reads the arguments and preferences once the Activity exists. Without a com.garsavo.opmw.id
	 * argument it only shows a toast, and the id, preferences and bookmark stay unset.
	 */
	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		if(rec == null){
			rec = (ApplicationState)getActivity().getApplication();
			rec.setActiveFragment(this);
		}

        setHasOptionsMenu(true);

        metrics = new DisplayMetrics();
        this.getActivity().
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: scaledDensity 1.5 gives 27 pixels, and 2.0 gives 36.
        syncStatusIconWidth = (int) ((metrics.scaledDensity) * (18));

		Bundle args = getArguments();
		if(args != null && args.containsKey("com.garsavo.opmw.id")) {
			skillProfileId = args.getInt("com.garsavo.opmw.id", -1);

			ExpandableListView tv = (ExpandableListView) getView().findViewById(R.id.list);
	        tv.setNestedScrollingEnabled(true);

	        if (args.containsKey("com.garsavo.opmw.launchImmediately")) {
	        	launchImmediately = args.getBoolean("com.garsavo.opmw.launchImmediately", false);
	        }

            verboseMode = rec.db.getBooleanUserPreference(
                    PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
    		syncToggle = rec.db.getBooleanUserPreference(
    				PrefsUtils.getUserId(rec), "user_pref_sync_toggle", true);
    		thumbnailMode = rec.db.getBooleanUserPreference(
    				PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);

            timeUtils = new TimeUtils(rec, skillProfileId, "skill_profile");
            // The saved bookmark becomes the starting index; onLoadFinished clamps it once the
            // real list size is known.
            assignmentIndex = timeUtils.getBookmark();

            readyForInitializeUI = true;
        }
		else{
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
		}
	}

	/**
	 * Reloads the assignment list for every result, then handles the request code. Game results
	 * only request a sync. Skill profile results are handled 500 ms later on the main thread: next
	 * and previous move the bookmark by one, and otherwise the current item's status decides
	 * whether to advance, offer the next item or show the completed-profile dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			readyForInitializeUI = true;
			initializedOnce = false;
			// reset drops the loader's cached list so startLoading runs a new query; the cleared
			// flags let that result rebuild the list.
			getLoaderManager().getLoader(LOADER_ID).reset();
			getLoaderManager().getLoader(LOADER_ID).startLoading();
		}
		catch(Exception e){}

		try {
			if (gameAssignments && requestCode == LAUNCH_GAME_ASSIGNMENT) {
				SyncUtils.syncWhenUpdatesExist(rec);
			}
			if (!gameAssignments && requestCode == LAUNCH_SKILL_PROFILE_ASSIGNMENT) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Example: from index 2, next sets 3 and saves the bookmark. With
							// prompts hidden play starts with automatic launch; otherwise the
							// next-assignment dialog asks first.
							if (resultCode == R.id.menu_sp_next) {
								setAssignmentIndex(AssignmentsSetFragment.this,
										getAssignmentIndex(AssignmentsSetFragment.this) + 1);
								timeUtils.setBookmark(getAssignmentIndex(AssignmentsSetFragment.this));
								if (!getSkillProfile(AssignmentsSetFragment.this).isShowPrompts()) {
									setOnAutomaticPlay(AssignmentsSetFragment.this, true);
									startPlay(AssignmentsSetFragment.this);
								} else {
									showNextAssignmentDialog(AssignmentsSetFragment.this);
								}
								return;
							}
							if (resultCode == R.id.menu_sp_previous) {
								setAssignmentIndex(AssignmentsSetFragment.this,
										getAssignmentIndex(AssignmentsSetFragment.this) - 1);
								timeUtils.setBookmark(getAssignmentIndex(AssignmentsSetFragment.this));
								if (!getSkillProfile(AssignmentsSetFragment.this).isShowPrompts()) {
									setOnAutomaticPlay(AssignmentsSetFragment.this, true);
									startPlay(AssignmentsSetFragment.this);
								} else {
									showNextAssignmentDialog(AssignmentsSetFragment.this);
								}
								return;
							}
							// Exit only turns automatic play off, then falls through to the
							// completion handling below.
							if (resultCode == R.id.menu_sp_exit) {
								setOnAutomaticPlay(AssignmentsSetFragment.this, false);
							}

							Assignment a = assignments.get(getAssignmentIndex(AssignmentsSetFragment.this));
							callUpdateSkillProfileStatus(AssignmentsSetFragment.this);
							// A completed item moves the bookmark forward. When the last load
							// still counted unfinished items, the next one is played automatically
							// or offered, and the bookmark is saved; when it counted none, the
							// completed-profile dialog is shown and a sync is requested.
							if (a.getStatus() == AssignmentStatus.COMPLETED || a.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
								setAssignmentIndex(AssignmentsSetFragment.this,
										getAssignmentIndex(AssignmentsSetFragment.this) + 1);
								if (getStatusIncompleteOrNotAttemptedCount() > 0) {
									if (!getSkillProfile(AssignmentsSetFragment.this).isShowPrompts()) {
										if (isOnAutomaticPlay(AssignmentsSetFragment.this)) {
											startPlay(AssignmentsSetFragment.this);
										}
									} else {
										showNextAssignmentDialog(AssignmentsSetFragment.this);
									}
									timeUtils.setBookmark(getAssignmentIndex(AssignmentsSetFragment.this));
								} else {
									showCompletedSkillProfileDialog(AssignmentsSetFragment.this);
									SyncUtils.syncWhenUpdatesExist(getApplicationState(AssignmentsSetFragment.this));
								}
							}
						}
						catch(Exception ex){}
					}
				}, 500);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Uses a white background unless the fragment sits in the left pane, and clears the build
	 * flags so the new view gets its list rebuilt.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.skill_profile, container, false);
		if(getId() != R.id.leftpane){
			((LinearLayout)v.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}

        started = false;
        initializedOnce = false;

		return v;
	}

	/**
	 * Re-applies the title in the current language; does nothing before rec is set.
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		if(rec == null){
			return;
		}
		try {
			i18n();
		}
		catch(Exception e){}
	}
	
	/**
	 * Each resume reloads the record, restarts the assignment query, sets the title, plays once if
	 * launchImmediately was requested, and replays a result stored under requestCode. Any
	 * exception pops the fragment off the back stack.
	 */
	@Override
	public synchronized void onResume(){
		super.onResume();
		
		if(rec == null){
			rec = (ApplicationState)getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// The check is needed because EventBus rejects registering the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

        try {
            initializeSkillProfile();
            loadAssignments();
            i18n();
            if (launchImmediately) {
                launchImmediately = false;
                play();
            }

            Bundle args = getArguments();
            // A result from a screen launched earlier is replayed here. The stored request code is
            // then removed and the activity's result code zeroed.
            if (args != null && args.containsKey("requestCode")) {
                onActivityResult(args.getInt("requestCode"),
                        ((ResultsInterface) getActivity()).getResultCode(),
                        ((ResultsInterface) getActivity()).getResultIntent());
                args.remove("requestCode");
                ((ResultsInterface) getActivity()).setResultCode(0);
            }

            started = true;
        }
        catch(Exception e) {
			getFragmentManager().popBackStack();
		}
	}

    @Override
    public synchronized void onPause(){
        super.onPause();

		// Download events stop arriving while the fragment is paused; onResume registers it again.
		EventBus.getDefault().unregister(this);
    }
	
	/**
	 * Update type 1 reloads the list the same way onActivityResult does; other types are ignored.
	 */
	@Override
	public synchronized void onStateUpdate(int updateType, Bundle args) {
		if(updateType == 1){
			try {
                readyForInitializeUI = true;
                initializedOnce = false;
                getLoaderManager().getLoader(LOADER_ID).reset();
                getLoaderManager().getLoader(LOADER_ID).startLoading();
            }
            catch(Exception e){}
		}
	}
	
	@Override
	public synchronized void onValidationUpdate(int requestType, String errorCode) {
		if(rec == null){
			return;
		}
		try {
            // Hands the validation request to ValidationUtils with the hosting Activity; failures
            // are ignored.
            ValidationUtils.processActivityValidationRequest(getActivity(), requestType, errorCode, rec);
        }
		catch(Exception e){
			
		}
	}
	
	/**
	 * Binds group headers through SimpleExpandableListAdapter's name to R.id.name mapping and
	 * draws description and assignment rows itself in getChildView, so the child key and id arrays
	 * are empty.
	 */
	public class AssignmentsExpandableListAdapter extends
	SimpleExpandableListAdapter{

		LayoutInflater inflater;
		
		public AssignmentsExpandableListAdapter(Activity context, 
				ArrayList<HashMap<String, String>> groupData, 
				ArrayList<ArrayList<HashMap<String, Object>>> childData) {
			super(
					context, 
					groupData,
					R.layout.skill_profile_contents,
					new String[] { "name" },
					new int[] { R.id.name }, 
					childData,
					R.layout.assignmentsrow,
					null,
					new int[]{}
		        );
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			//The description group is not selectable
			return groupPosition > 0;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.SimpleExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View rowView = convertView;
			AssignmentListItemHolder holder = null;
			
			// only assignment rows with a holder are reused
			if(rowView == null || groupPosition == 0 || rowView.getTag() == null
					|| groupPosition != 1){
				// New rows are inflated for the description group, for any group other than 1, and
				// when the recycled view has no holder. Description rows get a null tag, so they
				// are never reused as assignment rows.
				inflater = getActivity().getLayoutInflater();
				if(groupPosition == 0){
					rowView = inflater.inflate(R.layout.description_row, null);
				
					holder = new AssignmentListItemHolder();
                    holder.description = (TextView)rowView.findViewById(R.id.description);
                    rowView.setTag(null);
				}
				else{
					rowView = inflater.inflate(R.layout.assignmentsrow, null);
					holder = new AssignmentListItemHolder();
					holder.layoutParent = (RelativeLayout)rowView.findViewById(R.id.parent);
                    holder.sc = (LinearLayout)rowView.findViewById(R.id.sc);
                    holder.label = (TextView)rowView.findViewById(R.id.label);
					holder.description = (TextView)rowView.findViewById(R.id.description);
					holder.mDownloadStatus = (ImageView)rowView.findViewById(R.id.assignmentDownloadStatusIcon);
					holder.iv = (ImageView)rowView.findViewById(R.id.assignmentStatusIcon);
					holder.test = (ImageView)rowView.findViewById(R.id.testStatusIcon);
					holder.typeIcon = (ImageView)rowView.findViewById(R.id.icon);
					holder.thumbIcon = (ImageView)rowView.findViewById(R.id.thumb);
                    holder.pushPin = (ImageView)rowView.findViewById(R.id.pushpin);
                    holder.gameAction = (TextView)rowView.findViewById(R.id.game_action);
					holder.position = childPosition;
					
					rowView.setTag(holder);
				}
			}
			else{
				holder = (AssignmentListItemHolder)rowView.getTag();
			}

            if(groupPosition == 0){
                // The description group shows the game description parsed as HTML, or empty text
                // in skill profile mode.
                holder.description.setText(Html.fromHtml(gameDetail != null ? gameDetail.getDescription() : ""));
            }
            else {
                try {
                    // A position beyond the current list returns the row without binding it.
                    if(assignments.size() <= childPosition){
                        return rowView;
                    }
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> itemInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);

                    if (itemInfo == null) return rowView;

                    holder.assignment = (Assignment) itemInfo.get("assignment");

                    if (holder.assignment == null) return rowView;

                    // Identity fields are copied into the holder so the download handler can match
                    // visible rows by type and id.
                    holder.id = holder.assignment.getId();
                    holder.assignmentType = holder.assignment.getAssignmentType();

                    if (holder.assignment instanceof Nugget) {
                        holder.assignmentFileType = ((Nugget) holder.assignment)
                                .getType();
                    } else if (holder.assignment instanceof GameAssignment) {
                        holder.assignmentFileType = ((GameAssignment) holder.assignment)
                                .getType();
                    }
                    if (((Boolean) itemInfo.get("ischild")).booleanValue()) {
                        holder.thumbIcon.setPadding(25, 0, 0, 0);
                        holder.layoutParent.setBackgroundColor(Color.parseColor("#18000000"));
                    }
                    if (holder.assignment instanceof GameAssignment) {
                        holder.gameAction.setVisibility(View.VISIBLE);
                        // Game rows keep right padding for the action label: 60 scaled by density,
                        // such as 120 pixels at 2.0. The catalog status sets the action text,
                        // shows the bar only for assigned items, and greys out unavailable and
                        // unsupported ones.
                        holder.description.setPadding(0, 0, (int) ((metrics.scaledDensity) * 60), 0);

                        int gameAssignmentStatus = ((GameAssignment) holder.assignment).getCatalogStatus();
                        switch (gameAssignmentStatus) {
                            case CatalogStatus.AVAILABLE:
                                holder.gameAction.setText(getApplicationState(
                                        AssignmentsSetFragment.this).phrases.getPhrase(
                                        "game_assign"));
                                holder.sc.setVisibility(View.GONE);
                                holder.layoutParent.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                                break;
                            case CatalogStatus.ASSIGNED:
                                holder.gameAction.setText(getApplicationState(
                                        AssignmentsSetFragment.this).phrases.getPhrase(
                                        "game_launch"));
                                holder.sc.setVisibility(View.VISIBLE);
                                holder.layoutParent.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                                break;
                            case CatalogStatus.UNAVAILABLE:
                                holder.gameAction.setText(getApplicationState(
                                        AssignmentsSetFragment.this).phrases.getPhrase(
                                        "game_item_unavailable"));
                                holder.sc.setVisibility(View.GONE);
                                holder.layoutParent.setBackgroundColor(Color.parseColor("#18000000"));
                                break;
                            case CatalogStatus.UNSUPPORTED:
                                holder.gameAction.setText(getApplicationState(
                                        AssignmentsSetFragment.this).phrases.getPhrase(
                                        "game_item_unsupported"));
                                holder.sc.setVisibility(View.GONE);
                                holder.layoutParent.setBackgroundColor(Color.parseColor("#18000000"));
                                break;
                        }
                    }

                    //Unsupported type
                    if (!holder.assignment.isTypeSupported()) {
                        // Unsupported types show the lp_problem label with the raw type and id,
                        // such as "quiz 42", and the notype icon.
                        holder.label.setText(getApplicationState(AssignmentsSetFragment.this)
                                .phrases.getPhrase("lp_problem"));
                        holder.description.setText(holder.assignment.getAssignmentType() + " " +
                                holder.assignment.getId());

                        if (thumbnailMode) {
                            holder.thumbIcon.setImageResource(R.drawable.notype);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.notype);
                        }
                    } else {
                        String assignmentType = holder.assignment.getAssignmentType();
                        holder.label.setText(holder.assignment.getName());
                        String description = holder.assignment.getDescription();
                        // The description is cut to 250 characters before HTML parsing, and "..."
                        // is appended when it was longer; a 300-character text shows its first 250
                        // characters and the dots.
                        holder.description.setText(Html.fromHtml(description.substring(0,
                                description.length() > 250 ? 250 : description.length())) +
                                (description.length() > 250 ? "..." : ""));
                        // The push pin marks the bookmarked row; when the bookmark is past the end
                        // row 0 gets it, so index 3 in a three-item list pins row 0.
                        if (getAssignmentIndex(AssignmentsSetFragment.this) == childPosition) {
                            holder.pushPin.setVisibility(View.VISIBLE);
                        } else if (childPosition == 0 &&
                                getAssignmentIndex(AssignmentsSetFragment.this) >= assignments.size()) {
                            holder.pushPin.setVisibility(View.VISIBLE);
                        } else {
                            holder.pushPin.setVisibility(View.GONE);
                        }

                        // Download status 0, 1 and 2 show the red, yellow and green sync icons for
                        // nugget, course and scorm rows. Other values leave the icon as it was,
                        // and test sets and activities hide it.
                        if (assignmentType.equals("nugget")) {
                            int downloadstatus1 = holder.assignment.getDownloadStatus();
                            if (downloadstatus1 == 0) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
                            } else if (downloadstatus1 == 1) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
                            } else if (downloadstatus1 == 2) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
                            }
                            try {
                                holder.mDownloadStatus.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }
                        } else if (assignmentType.equals("course") || assignmentType.equals("scorm")) {
                            int downloadstatus = holder.assignment.getDownloadStatus();

                            if (downloadstatus == 0) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
                            } else if (downloadstatus == 1) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
                            } else if (downloadstatus == 2) {
                                holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
                            }
                            holder.mDownloadStatus.setVisibility(View.VISIBLE);
                        } else if (assignmentType.equals("testset")) {
                            holder.mDownloadStatus.setVisibility(View.GONE);
                        } else if (assignmentType.equals("activity")) {
                            holder.mDownloadStatus.setVisibility(View.GONE);
                        }

                        if (thumbnailMode) {
                            // Thumbnail mode starts one ListImageLoader per bind, and
                            // AsyncTask.execute runs these one at a time on the default serial
                            // executor. Otherwise a type icon is chosen here and the thumbnail
                            // view is hidden.
                            new ListImageLoader().execute(holder);
                        } else {
                            if (assignmentType.equals("nugget")) {
                                if (holder.assignment instanceof Nugget) {
                                    Nugget n = (Nugget) holder.assignment;

                                    if (n.getType().equals("video")) {
                                        holder.typeIcon.setImageResource(R.drawable.g_video);
                                    } else if (n.getType().equals("audio")) {
                                        holder.typeIcon.setImageResource(R.drawable.g_audio);
                                    } else if (n.getType().equals("powerpoint")) {
                                        holder.typeIcon.setImageResource(R.drawable.g_slides);
                                    } else if (n.getType().equals("cellcast")) {
                                        holder.typeIcon.setImageResource(R.drawable.g_cellcast);
                                    } else if (n.getType().equals("html")) {
                                        holder.typeIcon.setImageResource(R.drawable.g_texthtml);
                                    } else if (n.getType().equals("pdf")) {
                                        holder.typeIcon.setImageResource(R.drawable.pdf_thumb);
                                    } else if (n.getType().equals("epub")) {
                                        holder.typeIcon.setImageResource(R.drawable.epub_thumb);
                                    } else {
                                        holder.typeIcon.setImageResource(R.drawable.notype);
                                    }
                                }
                            } else if (assignmentType.equals("course") || assignmentType.equals("scorm")) {
                                holder.typeIcon.setImageResource(R.drawable.g_courses);
                            } else if (assignmentType.equals("testset")) {
                                holder.typeIcon.setImageResource(R.drawable.g_tests);
                            } else if (holder.assignmentType.equals("activity")) {
                                holder.typeIcon.setImageResource(R.drawable.activity_thumb);
                            }
                            holder.thumbIcon.setVisibility(View.GONE);
                        }

                        if (holder.assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
                            holder.iv.setImageResource(R.drawable.g_not_attempted);
                        } else if (holder.assignment.getStatus() == AssignmentStatus.INCOMPLETE) {
                            holder.iv.setImageResource(R.drawable.g_incomplete);
                        } else if (holder.assignment.getStatus() == AssignmentStatus.COMPLETED) {
                            holder.iv.setImageResource(R.drawable.g_browsed);
                        } else if (holder.assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                            holder.iv.setImageResource(R.drawable.g_provisionally_complete);
                        } else if (holder.assignment.getStatus() == AssignmentStatus.FAILED) {
                            holder.iv.setImageResource(R.drawable.g_failed);
                        }
                        holder.iv.setVisibility(View.VISIBLE);

                        // Status 1 shows a pass, 3 a fail, and 4 or 6 the neutral icon. Any other
                        // value, including 2 from an empty test list, hides the icon.
                        int testStatus = holder.assignment.getTestStatus();
                        if (testStatus == AssignmentStatus.PASSED) {
                            holder.test.setImageResource(R.drawable.g_test_pass);
                            holder.test.setVisibility(View.VISIBLE);
                        } else if (testStatus == AssignmentStatus.INCOMPLETE) {
                            holder.test.setImageResource(R.drawable.g_test_status);
                            holder.test.setVisibility(View.VISIBLE);
                        }
                        else if (testStatus == AssignmentStatus.NOT_ATTEMPTED) {
                            holder.test.setImageResource(R.drawable.g_test_status);
                            holder.test.setVisibility(View.VISIBLE);
                        }
                        else if (testStatus == AssignmentStatus.FAILED) {
                            holder.test.setImageResource(R.drawable.g_test_fail);
                            holder.test.setVisibility(View.VISIBLE);
                        } else {
                            holder.test.setVisibility(View.GONE);
                        }
                    }
                }
                catch(Exception e){
                }
            }
            return rowView;
		}
	}

	/**
	 * View holder stored as the row's tag. The view fields are set once when the row is inflated;
	 * id, type, file type and assignment are overwritten on every bind, and the download handler
	 * reads id and assignmentType from visible rows.
	 */
	public static class AssignmentListItemHolder {
		public Assignment assignment;
		public String assignmentFileType;
		public String assignmentType;
		public TextView description;
		public TextView gameAction;
		public int id;
		public ImageView iv;
		public TextView label;
		public RelativeLayout layoutParent;
		public ImageView mDownloadStatus;
		public int position;
		public ImageView pushPin;
		public LinearLayout sc;
		public ImageView test;
		public ImageView thumbIcon;
		public ImageView typeIcon;
	}

	public void onThumbnailDownload(String thumbnailId, int position) {

    }

	/**
	 * Loads a row thumbnail in the background and uses a cached file only when it holds more than
	 * 48 bytes. Without a usable file it rereads the item from the database into the holder and
	 * returns null, and onPostExecute then shows a placeholder chosen by type and file type.
	 */
	public class ListImageLoader extends AsyncTask<AssignmentListItemHolder, Void, BitmapDrawable> {
		private AssignmentListItemHolder holder;
		
		@Override
		public BitmapDrawable doInBackground(AssignmentListItemHolder... params) {
			try {
                holder = params[0];
                if (thumbnailMode) {
                    //Check if we already have the thumb cached
                    File thumbnailFile = null;
                    File thumbPath = new File(Path.THUMBNAIL_DIRECTORY);

                    FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);

                    // The cached file name is a type prefix plus the id: nugget 17 is "n17",
                    // course or scorm 17 is "c17", testset "a17", skillprofile "s17" and activity
                    // "activity17". Other types get no file.
                    if (holder.assignmentType.equals("nugget")) {
                        thumbnailFile = new File(thumbPath, "n" + holder.id);
                    } else if (holder.assignmentType.equals("course") || holder.assignmentType.equals("scorm")) {
                        thumbnailFile = new File(thumbPath, "c" + holder.id);
                    } else if (holder.assignmentType.equals("testset")) {
                        thumbnailFile = new File(thumbPath, "a" + holder.id);
                    } else if (holder.assignmentType.equals("skillprofile")) {
                        thumbnailFile = new File(thumbPath, "s" + holder.id);
                    } else if (holder.assignmentType.equals("activity")) {
                        thumbnailFile = new File(thumbPath, "activity" + holder.id);
                    }

                    if (thumbnailFile != null && thumbnailFile.exists()) {
                        if (thumbnailFile.length() > 48) {
                            try {
                                return new BitmapDrawable(thumbnailFile.getAbsolutePath());
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                holder.assignment = getApplicationState(AssignmentsSetFragment.this).db
                        .getUserAssignment(PrefsUtils.getUserId(getApplicationState(AssignmentsSetFragment.this)), holder.id,
                                holder.assignmentType);
            }
			catch(Exception e){}
            return null;
		}

		@Override
		public void onPostExecute(BitmapDrawable icon) {
			super.onPostExecute(icon);
            if (icon != null) {
                holder.thumbIcon.setImageDrawable(icon);
            } else {
                if (holder.assignmentType.equals("nugget")) {
                    if (holder.assignmentFileType.equals("video")) {
                        holder.thumbIcon.setImageResource(R.drawable.video_thumb);
                    } else if (holder.assignmentFileType.equals("audio")) {
                        holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
                    } else if (holder.assignmentFileType.equals("powerpoint")) {
                        holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
                    } else if (holder.assignmentFileType.equals("cellcast")) {
                        holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
                    } else if (holder.assignmentFileType.equals("html")) {
                        holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
                    } else if (holder.assignmentFileType.equals("pdf")) {
                        holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
                    } else if (holder.assignmentFileType.equals("epub")) {
                        holder.thumbIcon.setImageResource(R.drawable.epub_thumb);
                    } else {
                        holder.thumbIcon.setImageResource(R.drawable.notype);
                    }
                } else if (holder.assignmentType.equals("course") || holder.assignmentType.equals("scorm")) {
                    holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
                } else if (holder.assignmentType.equals("testset")) {
                    holder.thumbIcon.setImageResource(R.drawable.test_thumb);
                } else if (holder.assignmentType.equals("skillprofile")) {
                    holder.thumbIcon.setImageResource(R.drawable.learning_path_thumb);
                } else if (holder.assignmentType.equals("activity")) {
                    holder.thumbIcon.setImageResource(R.drawable.activity_thumb);
                } else {
                    // A type with no placeholder of its own falls back to the video placeholder.
                    holder.thumbIcon.setImageResource(R.drawable.video_thumb);
                }
            }
            holder.thumbIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Simpler adapter that builds every row, the description group included, from assignmentsrow.
	 * It fills rows from the id, type, name and description keys of the child maps, shows the
	 * action label and hides the download icon.
	 */
	public class SkillProfileAssignmentsExpandableListAdapter extends
		SimpleExpandableListAdapter{

		LayoutInflater inflater;
		Activity context;
		
		public SkillProfileAssignmentsExpandableListAdapter(Activity context, 
				ArrayList<HashMap<String, String>> groupData, 
				ArrayList<ArrayList<HashMap<String, Object>>> childData) {
			super(
					context, 
					groupData,
					R.layout.skill_profile_contents,
					new String[] { "name" },
					new int[] { R.id.name }, 
					childData,
					R.layout.assignmentsrow,
					null,
					new int[]{}
		        );
			
			this.context = context;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			//The description group is not selectable
			return groupPosition > 0;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.SimpleExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View rowView = convertView;
			AssignmentListItemHolder holder = null;
			
			// only assignment rows with a holder are reused
			if(rowView == null || groupPosition == 0 || rowView.getTag() == null
					|| groupPosition != 1){
				inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.assignmentsrow, null);
				holder = new AssignmentListItemHolder();
				
				holder.layoutParent = (RelativeLayout)rowView.findViewById(R.id.parent);
                holder.sc = (LinearLayout)rowView.findViewById(R.id.sc);
				holder.label = (TextView)rowView.findViewById(R.id.label);
				holder.description = (TextView)rowView.findViewById(R.id.description);
				holder.mDownloadStatus = (ImageView)rowView.findViewById(R.id.assignmentDownloadStatusIcon);
				holder.iv = (ImageView)rowView.findViewById(R.id.assignmentStatusIcon);
				holder.test = (ImageView)rowView.findViewById(R.id.testStatusIcon);
				holder.typeIcon = (ImageView)rowView.findViewById(R.id.icon);
				holder.thumbIcon = (ImageView)rowView.findViewById(R.id.thumb);
                holder.pushPin = (ImageView)rowView.findViewById(R.id.pushpin);
                holder.gameAction = (TextView)rowView.findViewById(R.id.game_action);
				holder.position = childPosition;

				rowView.setTag(holder);
			}
			else{
				holder = (AssignmentListItemHolder)rowView.getTag();
			}
			
			try {
				HashMap<String, Object> itemInfo = (HashMap<String, Object>) getChild(groupPosition, childPosition);
				
				holder.id = (Integer)itemInfo.get("id");
				holder.assignmentType = (String) itemInfo.get("type");
				String description;
                holder.gameAction.setVisibility(View.VISIBLE);
                    String name = (String) itemInfo.get("name");
                    holder.label.setText(name);
                    description = (String) itemInfo.get("description");
                    holder.description.setText(description);
                    holder.mDownloadStatus.setVisibility(View.GONE);
			} 
			catch (Exception e) {}
			
			return rowView;
		}
	}

    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload request) {

    }

    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload canceledRequest) {
    }
    
    /**
     * EventBus subscriber for download events; the work is posted to the main thread because it
     * touches views and dialogs. The item is found by type and id, and without rec or a match any
     * loading dialog is closed. A completion updates the counts and the visible row icon; the
     * remaining actions are handled only while a launch is pending.
     */
    @Subscribe
    public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent e) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Assignment incomingAssignmentProgress;
                int assignmentProgressAction = e.getAction();
    			String assignmentProgressType = e.getAssignmentType();
    			int assignmentProgressId = e.getId();
    	        Iterator<GameAssignment> assignmentIterator = assignments.iterator();
    			Assignment element = null;	
    			
    			while (assignmentIterator.hasNext()) {
    				incomingAssignmentProgress = assignmentIterator.next(); 
    				if (incomingAssignmentProgress.getAssignmentType().equals(assignmentProgressType) && 
    						incomingAssignmentProgress.getId() == assignmentProgressId) {
    					element = incomingAssignmentProgress;
    					break;
    				}
    			}	
    			
    			if((getApplicationState(AssignmentsSetFragment.this) == null) ||
    					(element == null)){
    				if(getDownloadProgressDialog(AssignmentsSetFragment.this) != null){
    					dismissLoadingFileDialog(AssignmentsSetFragment.this);
    					setDownloadProgressDialog(AssignmentsSetFragment.this, null);
    				}
    				return;
    			}
    			
    			try {
    				if(!(element.getId() == assignmentProgressId && 
    						element.getAssignmentType().equals(assignmentProgressType))){
    					return;
    				}

    				// action 3: download complete
    				else if (assignmentProgressAction == 3) {
    					// completed rises only on an item's first completion, so repeated
    					// completion events for the same item add one in total.
    					if (element.getDownloadStatus() != 2) {
    						completed++;
    					}
    					element.setDownloadStatus(2);
    					//Turn the download status icon of the matching visible row green
    					try {
    						// Walks the visible rows and turns the download icon green on every
    						// row whose holder matches type and id; the description row has no tag
    						// and is skipped.
    						for (int i = 0; i < listView.getChildCount(); i++) {
    							int visibleIndex = listView.getFirstVisiblePosition();
    							View v = listView.getChildAt(i);
    							AssignmentListItemHolder testAssignment = (AssignmentListItemHolder)v.getTag();
    							if (testAssignment == null) continue;
    							if (testAssignment.id == assignmentProgressId && 
    									testAssignment.assignmentType.equals(assignmentProgressType)) {
    								ImageView test2 = (ImageView) v.findViewById(R.id.assignmentDownloadStatusIcon);
    								test2.setImageResource(R.drawable.g_synced_g);
    							}	
    						}
    					}
    					catch (Exception ex) {} 
    				}
    				
    				if(isRequestedToLaunch(AssignmentsSetFragment.this)){

    					// Action 0 opens the loading dialog sized to the file;
    					// showDialogLoadingFile does nothing when one is already open.
    					if(assignmentProgressAction == 0){

    						showLoadingFileDialog(AssignmentsSetFragment.this, element.getFilesize());
    					}
    					else if(assignmentProgressAction == 3){
    						if(getDownloadProgressDialog(AssignmentsSetFragment.this) != null){
    							if(getDownloadProgressDialog(AssignmentsSetFragment.this).isShowing()){
    								dismissLoadingFileDialog(AssignmentsSetFragment.this);
    								setDownloadProgressDialog(AssignmentsSetFragment.this, null);
    							}
    						}
    						// Play starts after the first finished file in single-item mode.
    						// Otherwise it needs completed to reach the profile's assignment
    						// count. completed is recounted by a list load and raised above when a
    						// file finishes. Both flags are cleared after launching so a later
    						// event cannot start a second play.
    						if(isRequestedToLaunch(AssignmentsSetFragment.this) && 
    								(isLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment.this) || 
    								getCompleted() >= getSkillProfile(AssignmentsSetFragment.this).getNumOfAssignments())){
    							startPlay(AssignmentsSetFragment.this);

    							setRequestedToLaunch(AssignmentsSetFragment.this, false);
    							setLaunchAfterFirstDownloadIsComplete(AssignmentsSetFragment.this, false);
    						}
    					}
    					else if(assignmentProgressAction == 5){
    						// Action 5 closes the dialog but keeps the stored ProgressDialog
    						// reference; action 2 only shows a toast; action 4 closes the dialog,
    						// drops the reference and shows a toast.
    						if(getDownloadProgressDialog(AssignmentsSetFragment.this) != null){
    							if(getDownloadProgressDialog(AssignmentsSetFragment.this).isShowing()){	
    								dismissLoadingFileDialog(AssignmentsSetFragment.this);	
    							}
    						}
    					}
    					else if(assignmentProgressAction == 2){
    						Messenger.displayToast("assignment_file_download_failed", getApplicationState(AssignmentsSetFragment.this));
    					}
    					else if(assignmentProgressAction == 4){
    						if(getDownloadProgressDialog(AssignmentsSetFragment.this) != null){
    							if(getDownloadProgressDialog(AssignmentsSetFragment.this).isShowing()){	
    								dismissLoadingFileDialog(AssignmentsSetFragment.this);
    								setDownloadProgressDialog(AssignmentsSetFragment.this, null);
    							}
    						}
    						Messenger.displayToast("assignment_file_download_permanently_failed", getApplicationState(AssignmentsSetFragment.this));
    					}
    				}
    			}
    			catch (Exception ex) {}
            }
        });
    }



	/**
	 * Progress callback, synchronized on the fragment. It finds the matching item and, while a
	 * launch is pending, keeps one loading dialog open and updates its progress and message;
	 * without rec or a match it closes the dialog.
	 */
	@Override
	public synchronized void onAssignmentFileDownloadProgress(int progress, String assignmentType, int id, int status) {
		Assignment element = null;	
        Iterator<GameAssignment> assignmentIterator = assignments.iterator();
		
		while (assignmentIterator.hasNext()) {
			Assignment incomingAssignmentProgress = assignmentIterator.next(); 
			if (incomingAssignmentProgress.getAssignmentType().equals(assignmentType) && 
					incomingAssignmentProgress.getId() == id) {
				element = incomingAssignmentProgress;
				break;
			}
		}
		
		if ((rec == null) 
				|| (element == null)) {
			if(downloadProgressDialog != null){
				dismissDialogLoadingFile();
				downloadProgressDialog = null;
			}
			return;
		}
		
		try {
			if(requestedToLaunch && element.getId() == id && 
					element.getAssignmentType().equals(assignmentType)){
				
				// The dialog is requested whenever none is showing. Because the ProgressDialog
				// arrives later through onReceiveDialog, early calls may only open it, and
				// downloadProgressDialog stays null until then.
				if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
					showDialogLoadingFile(element.getFilesize(), progress);
				}
				if (downloadProgressDialog != null) {
					// Status 2, 4, 6 and 8 select the downloading, hashing, decompressing and
					// encrypting messages. Other values keep the current message, and the progress
					// is still updated.
					if(status == 2){
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
					}
					else if(status == 4){
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
					}
					else if(status == 6){
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
					}
					else if(status == 8){
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
					}
					downloadProgressDialog.setProgress(progress);
				}
			}
		}
		catch(Exception e){}
	}
	
}
