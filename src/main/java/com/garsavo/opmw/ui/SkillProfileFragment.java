/*
 * Shows one skill profile's assignments in an expandable list with a single group, and plays them
 * in turn from a stored bookmark index. A background loader builds the assignment list and fills
 * in each item's download, sync-playlist and test status, writing summary counts into static
 * fields. onLoadFinished copies the list into the instance and builds the UI. Playback runs from
 * play to launchAssignment, which first calls areDownloadsAllFinishedAndNoProblems; that check may
 * queue downloads and defer the launch until EventBus download events report completion. The
 * launched screen's result is stored on the activity and replayed in onResume, which moves the
 * bookmark and decides what plays next.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Nugget;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the listener for application and download callbacks and as the receiver of loader
 * callbacks for the assignment list. Many public static methods take an instance and only forward
 * to a private member or field, so anonymous listeners and dialog callbacks reach the fragment's
 * state through them.
 */
public class SkillProfileFragment extends OnPointFragment 
	implements ApplicationEventListener, AssignmentDownloadProgressListener,
	LoaderManager.LoaderCallbacks<ArrayList<Assignment>> {

	private static final String LOG_TAG = "SkillProfileFragment";
	private static final boolean DBG = false;
	
    /**
     * Request code that launchAssignment stores in this fragment's arguments. onResume finds it
     * there and replays the activity's stored result through onActivityResult, which acts only on
     * this code.
     */
    private static final int LAUNCH_SKILL_PROFILE_ASSIGNMENT = 0;

	/**
	 * Application object giving access to the database, phrases, assignment pool and transfer
	 * service. It is set by whichever of onActivityCreated or onResume runs first, and the
	 * download handlers return early while it is null.
	 */
	private ApplicationState rec;

	/**
	 * Read from the "com.garsavo.opmw.id" argument in onActivityCreated. It keys the database
	 * lookups, the bookmark and the header thumbnail file name ("s" followed by the id).
	 */
	private int skillProfileId = 0;

	private View view;
	/**
	 * Created once per view in initializeUIComponents and null before that, so code that touches
	 * it runs only after the UI is built or catches the failure.
	 */
	ExpandableListView listView;
	View headerView;
	private SkillProfile skillProfile;

	/**
	 * Backing map for the only group row. The expand and collapse listeners swap its "name" entry
	 * between the show and hide phrases.
	 */
	private HashMap<String, String> group1;

	private ExpandableListAdapter mAdapter;

	private Button playContentButton;
	private Button resetBookmarkButton;

	/**
	 * User preference, default true. It decides whether download icons appear on rows and whether
	 * changePadding reserves space for them.
	 */
	private boolean syncToggle;

	/**
	 * User preference, default false, that picks the verbose or plain header layout.
	 */
	private boolean verboseMode;

	private DisplayMetrics metrics;

	/**
	 * Static, so every instance shares it. onActivityCreated replaces the default with 18 scaled
	 * by screen density; for example a scaledDensity of 2.0 gives 36 pixels, and the text padding
	 * becomes 36 + 30 = 66.
	 */
	private static int syncStatusIconWidth = 18;

	/**
	 * User preference, default true. When set, rows load thumbnail images through ListImageLoader
	 * instead of using type icons.
	 */
	private boolean thumbnailMode;

	/**
	 * Static download counts from the last list build, assigned together at the end of
	 * initializeAssignmentsList. Only completed is read here, by the check in the not-in-order
	 * branch of areDownloadsAllFinishedAndNoProblems.
	 */
	private static int notStarted;

	private static int inProgress;

	private static int completed;

	private static int invalid;

	private boolean mDualPane;

	/**
	 * Set by the skip dialog through requestPlay and cleared at the start of play, so it tells the
	 * dialog callback whether another play step is pending.
	 */
	private boolean playRequested = false;

	private AlertDialog skipAssignmentDialog;

	/**
	 * The ProgressDialog instance that CustomDialogFragment hands back through the data listener.
	 * It stays null until that arrives and is reset to null when a download completes, fails
	 * permanently or cannot be matched.
	 */
	private ProgressDialog downloadProgressDialog = null;

	/**
	 * True once the user asked to play and downloads were queued first. Progress and completion
	 * events only show the loading dialog or start playback while it holds, and cancelling the
	 * loading dialog clears it.
	 */
	private boolean requestedToLaunch = false;
	/**
	 * When true, the next completed download of an assignment in the list starts playback. When
	 * false, playback waits until countDownloadedAssignments reaches the list size.
	 */
	private boolean launchAfterFirstDownloadIsComplete = false;

	/**
	 * Static reference set by the loader's onStartLoading, so onStateUpdate can ask it to reload
	 * without holding the loader itself.
	 */
	private static SkillProfileAssignemntsLoader mLoader;

	/**
	 * Static lists replaced as a whole on each list build. Each holds the supported assignments
	 * other than activity and testset types, split by whether they are in the user's sync
	 * playlist; the download dialogs queue these lists.
	 */
	private static ArrayList<Assignment> inSyncList = new ArrayList<Assignment>();
	private static ArrayList<Assignment> notInSyncList = new ArrayList<Assignment>();
	/**
	 * Static and written in three places: the list build (total including unsupported items),
	 * initializeSkillProfile (the profile's own count) and onLoadFinished (loaded list size). The
	 * last write wins, and the child rows and the bounds in play depend on it.
	 */
	private static int numOfAssignments;
	/**
	 * Counts supported assignments whose status is not attempted or incomplete at the last list
	 * build. onActivityResult uses it to decide between moving to the next assignment and showing
	 * the completed dialog.
	 */
	private static int statusIncompleteOrNotAttemptedCount = 0;
	
	/**
	 * Static flag that marks a run started by the Play button or by next or previous with prompts
	 * off. When prompts are off, play passes it on as launchImmediately and then clears it.
	 */
	private static boolean isOnAutomaticPlay = false;
	private static int tempCount;

	/**
	 * Instance copy of the loaded list, filled in onLoadFinished. Child positions in the list view
	 * and assignmentIndex both index into it.
	 */
	ArrayList<Assignment> assignments = new ArrayList<Assignment>();

	public static void refreshSkillProfileStatus(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.updateSkillProfileStatus();
	}

	public static void refreshUIStatus(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.updateUIStatus(true);
	}

	public static int getCompleted() {
		return completed;
	}

	public static ArrayList getInSyncList() {
		return inSyncList;
	}
	
	public static boolean isOnAutomaticPlay() {
		return isOnAutomaticPlay;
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

	public static void setOnAutomaticPlay(boolean onAutomaticPlay) {
		SkillProfileFragment.isOnAutomaticPlay = onAutomaticPlay;
	}

	public static void setLoader(SkillProfileAssignemntsLoader mLoader) {
		SkillProfileFragment.mLoader = mLoader;
	}

	/**
	 * Public entry point used by the static loader on its background thread; it returns the list
	 * that initializeAssignmentsList builds.
	 */
	public static ArrayList buildAssignmentsList(ArrayList userSkillProfileAssignments, ApplicationState rec) {
		return initializeAssignmentsList(userSkillProfileAssignments, rec);
	}

	/**
	 * Returns true when the assignment at assignmentIndex can be launched now. It returns false
	 * after queueing downloads or showing a dialog, and in that case playback resumes later from
	 * onAssignmentFileDownloadHandler. There are three cases: a single assignment not yet
	 * downloaded, an in-order profile with any assignment not downloaded, and a free-order profile
	 * whose current assignment is not downloaded.
	 */
	private boolean areDownloadsAllFinishedAndNoProblems() {
		
		try {
			
			// With exactly one assignment and none counted as downloaded, the download is queued
			// at high priority without asking. The download status is checked fresh here, not
			// taken from the last list load.
			if(assignments.size() == 1 && FileUtils.secureAssignmentDownloadStatus(assignments.get(assignmentIndex), rec) != 2) {
				// Download states are queried again here rather than read from the values stored
				// at load time, so a download finished since the last load counts.
				final Assignment a = assignments.get(assignmentIndex);
				rec.useTransferService(new Runnable() {
					
					@Override
					public void run() {
						rec.assignmentPool.addHighPriorityAssignment(a);
						
					}
				});
				
				// Only assignments outside the sync playlist are added to it. This keeps the
				// playlist from getting duplicate entries for items already in it.
				if(notInSyncList.contains(a)) {
					Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(), rec);
				}
				
				requestedToLaunch = true;
				this.launchAfterFirstDownloadIsComplete  = true;
				return false;
			}
			
			// An in-order profile needs every assignment before it starts. For example, with 5
			// assignments, 3 downloaded and 1 unsupported, the count is 4 (unsupported items count
			// as downloaded), 4 < 5, so the dialog appears.
			if(skillProfile.isInOrder()) {
				if(countDownloadedAssignments() < assignments.size()) {
					Bundle args = new Bundle();
					args.putString("title", rec.phrases.getPhrase("assignment_message_download_header"));
					
					// The message depends on whether some items still have to join the sync
					// playlist or are only waiting to download.
					if(notInSyncList.size() > 0) {
						
						args.putString("message", rec.phrases.getPhrase("lp_add_to_sync"));
						
					} else {
						
						args.putString("message", rec.phrases.getPhrase("lp_downloading"));
						
					}
	
					CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_SKILLPROFILE_DOWNLOAD, args);
	
					dialog.subscribeToDialogEvents(new DialogEventListener() {
						
						@Override
						public void onButtonClicked(int button, Bundle data) {
							// Playlist entries are added before queueing, and
							// launchAfterFirstDownloadIsComplete stays false here. Playback then
							// waits in the download handler until every assignment in the list is
							// downloaded or unsupported.
							if(button == 0) { //Yes
								
								if(notInSyncList.size() > 0) {
									
									for(Assignment assignment : notInSyncList) {
										Updater.updateAssignmentAddedToSyncPlaylist(assignment.getId(), assignment.getAssignmentType(), rec);
									}
									
								}
								
								if(inSyncList.size() > 0) {
									
									rec.useTransferService(new Runnable() {
										
										@Override
										public void run() {
											// In-sync items are queued before items that only now
											// joined the playlist, both at low priority.
											rec.assignmentPool.addLowPriorityAssignments(inSyncList);
											
										}
									});

								}
								
								if(notInSyncList.size() > 0) {
									
									rec.useTransferService(new Runnable() {
										
										@Override
										public void run() {
											rec.assignmentPool.addLowPriorityAssignments(notInSyncList);
											
										}
									});

								}
								
								requestedToLaunch = true;
								
							} else if(button == 1) { //Cancel
								// Cancel pops this fragment itself, so the user leaves the skill
								// profile screen instead of staying on it without downloads.
								getFragmentManager().popBackStack();
							}
							
						}
					});
	
					dialog.show(getFragmentManager(), "dialog27");
	
					return false;
				}
			} else {
			
				// completed is the static count from the last load and includes only supported
				// items, so a list containing unsupported items always reaches the fresh check on
				// the current assignment below.
				if(completed < assignments.size()) {
					
					// 2 means the download is complete
					if(FileUtils.secureAssignmentDownloadStatus(assignments.get(assignmentIndex), rec) != 2) {

						CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_SKILLPROFILE_DOWNLOAD_NOT_IN_ORDER, null);
	
						dialog.subscribeToDialogEvents(new DialogEventListener() {
							
							@Override
							public void onButtonClicked(int button, Bundle data) {
								
								if(button == 0) { //means this one
									
									// "This one" puts only the current assignment at high priority
									// and launches as soon as a download completes.
									final Assignment a = assignments.get(assignmentIndex);
									
									rec.useTransferService(new Runnable() {
										
										@Override
										public void run() {
											rec.assignmentPool.addHighPriorityAssignment(a);
											
										}
									});

									if(notInSyncList.contains(a)) {
										Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(), rec);
									}

									requestedToLaunch = true;
									launchAfterFirstDownloadIsComplete = true;
									
								} else if(button == 1) { //means all
									
									// "All" still puts the current assignment first and moves the
									// others to the top of the low-priority queue. The launch flag
									// is set the same way as for "this one", so playback does not
									// wait for the rest.
									final Assignment a = assignments.get(assignmentIndex);
									
									rec.useTransferService(new Runnable() {
										
										@Override
										public void run() {
											rec.assignmentPool.addHighPriorityAssignment(a);
											
										}
									});
									
									if(notInSyncList.size() > 0) {
										
										for(Assignment assignment : notInSyncList) {
											Updater.updateAssignmentAddedToSyncPlaylist(assignment.getId(), assignment.getAssignmentType(), rec);
										}
										
									}
									
									if(inSyncList.size() > 0) {

										rec.useTransferService(new Runnable() {
											
											@Override
											public void run() {
												rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(inSyncList);
												
											}
										});

									}
									
									if(notInSyncList.size() > 0) {

										rec.useTransferService(new Runnable() {
											
											@Override
											public void run() {
												rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(notInSyncList);
												
											}
										});

									}
									
									requestedToLaunch = true;
									launchAfterFirstDownloadIsComplete = true;
								}
								
							}
						});
	
						dialog.show(getFragmentManager(), "dialog30");
	
						return false;
						
					}
					
				}
			}
		} catch (Exception e) {
			
		}
		
		// Reached when nothing needs downloading for the chosen case, or when an exception inside
		// the checks is caught.
		return true;
	}

	public static int getAssignmentIndex(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.assignmentIndex;
	}

	/**
	 * Counts assignments that are ready to play. Unsupported items count as ready so they never
	 * hold up an in-order launch, and each status is queried fresh rather than read from
	 * getDownloadStatus.
	 */
	private int countDownloadedAssignments() {
		int count = 0;
		for(Assignment a : assignments) {
			if(!a.isTypeSupported() || FileUtils.secureAssignmentDownloadStatus(a, rec) == 2) {
				count++;
			}
		}
		return count;
	}

	public static ProgressDialog getDownloadProgressDialog(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.downloadProgressDialog;
	}

	/**
	 * Sets the right padding of the row's title and description. 30 pixels are always kept, plus
	 * the scaled sync icon width when sync icons show and the caller does not hide them.
	 */
	private synchronized void changePadding(View view, boolean hideSyncIcon) {
		TextView title = ((TextView)view.findViewById(R.id.label));
		TextView description = (TextView)view.findViewById(R.id.description);	

		if(syncToggle && !hideSyncIcon) {
			title.setPadding(0, 0, syncStatusIconWidth + 30, 0);
			description.setPadding(0, 0, syncStatusIconWidth + 30, 0);
		} else {
			title.setPadding(0, 0, 30, 0);
			description.setPadding(0, 0, 30, 0);
		}
	}

	public static HashMap getGroup1(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.group1;
	}

	/**
	 * Removes the completed dialog shown under tag "dialog21". Any exception from the lookup or
	 * removal is ignored.
	 */
	private void dismissDialogCompletedSkillProfile() {
		
		try {
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("dialog21")).commit();
		} catch (Exception e) {
			
		}

	}

	/**
	 * Removes the loading dialog under tag "dialog15" if present. The downloadProgressDialog field
	 * is left as it is, so callers clear it themselves when needed.
	 */
	private void dismissDialogLoadingFile() {

	
		try {
            Fragment dialog = getFragmentManager().findFragmentByTag("dialog15");

            if(dialog != null) {
		    	getFragmentManager().beginTransaction().remove(dialog).commit();
            }
		} catch (Exception e) {
			
		}
	}

	public static boolean isLaunchAfterFirstDownloadIsComplete(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.launchAfterFirstDownloadIsComplete;
	}
	
	public static boolean isPlayRequested(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.playRequested;
	}

	public static ApplicationState getRec(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.rec;
	}
	
	public static boolean isRequestedToLaunch(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.requestedToLaunch;
	}
	
	public static SkillProfile getSkillProfile(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.skillProfile;
	}

	/**
	 * Needs an attached activity and a created view. Callers wrap it in try blocks because getView
	 * may return null.
	 */
	private synchronized void i18n() {
		// update action bar
		getActivity().setTitle(rec.phrases.getPhrase("skill_profile_header"));

		// update view
		((TextView)getView().findViewById(R.id.emptylist)).setText(rec.phrases.getPhrase("lp_no_assignments") + ": ID=" + skillProfileId);
		
	}

	/**
	 * Runs on the loader thread and is synchronized on the class, because it writes static fields.
	 * Every input item is added to the result in input order, unsupported ones included, but
	 * unsupported ones only raise invalidCount and skip all status work. The static fields are
	 * assigned together at the end, so readers see the previous build's values until the loop
	 * finishes.
	 */
	private static synchronized ArrayList<Assignment> initializeAssignmentsList(ArrayList<Assignment> usp, ApplicationState rec) {

		ArrayList<Assignment> c = new ArrayList<Assignment>();

		int size = usp.size();
		numOfAssignments = size;
		int notStartedCount = 0;
		int inProgressCount = 0;
		int completedCount = 0;
		int invalidCount = 0;
		ArrayList<Assignment> inSync = new ArrayList<Assignment>();
		ArrayList<Assignment> notInSync = new ArrayList<Assignment>();
		int incompleteOrNotAttempted = 0;

		for( int i = 0 ; i < size ; i ++) {
			Assignment assignment = usp.get(i);
			if(assignment.isTypeSupported()) {

				// 6 = not attempted, 4 = incomplete
				if(assignment.getStatus() == 6 || assignment.getStatus() == 4) {
					incompleteOrNotAttempted++;
				}

				c.add(assignment);
			}

			else { invalidCount += 1; c.add(assignment); continue; }
			
			int secureAssignmentDownloadStatus = FileUtils.secureAssignmentDownloadStatus(assignment, rec);

			// Stored on the assignment so getChildView can draw the row's download icon without
			// querying again.
			assignment.setDownloadStatus(secureAssignmentDownloadStatus);

			// 0 = not started, 1 = in progress, 2 = complete
			if(secureAssignmentDownloadStatus == 0) {notStartedCount += 1;}
			else if(secureAssignmentDownloadStatus == 1) {inProgressCount += 1;}
			else if(secureAssignmentDownloadStatus == 2) {completedCount += 1;}

			/*****sync logic starts here*****/
			if(rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignment.getId(), assignment.getAssignmentType())) {
				// Activity and testset items are kept out of both sync lists, so the download
				// dialogs never queue them.
				if(!"activity".equals(assignment.getAssignmentType()) &&
						!"testset".equals(assignment.getAssignmentType())){
					inSync.add(assignment);
				}

			} else {
				if(!"activity".equals(assignment.getAssignmentType()) &&
						!"testset".equals(assignment.getAssignmentType())){					
					notInSync.add(assignment);
				}

			}
			/*****sync logic ends here*******/
			
			ArrayList<Test> usat = rec.db.getUserAssignmentTests(PrefsUtils.getUserId(rec), assignment.getId() , assignment.getAssignmentType());

			int tsize = usat.size();

			int failedCount = 0;
			int passedCount  = 0;
			boolean allNotAttempted = true;

			for(int j = 0; j < tsize ; j++) {

				Test t = usat.get(j);

				if(t.getStatus() == 3) {
					failedCount += 1;
				}

				if(t.getStatus() == 2 || t.getStatus() == 1) {
					passedCount += 1;
				}

				if(t.getStatus() != 6) {
					allNotAttempted = false;
				}
			}

			// Tests with status 3 count as failed, 1 or 2 as passed, and any status but 6 clears
			// allNotAttempted. Worked examples: {2, 1} gives 1; {6, 6} gives 6; {6, 4} has no
			// failures and is not all untouched, so 4; {2, 3} gives 3. An assignment with no tests
			// has passedCount == tsize == 0 and so gets 2.
			if(passedCount == tsize) {
				assignment.setTestStatus(tsize > 0 ? 1 : 2);
			} else if(failedCount == 0 && !allNotAttempted) {
				assignment.setTestStatus(4);
			} else if(allNotAttempted) {
				assignment.setTestStatus(6);
			} else if(failedCount != 0) {
				assignment.setTestStatus(3);
			} else {
				assignment.setTestStatus(-1);
			}

		}		

		notStarted = notStartedCount;
		inProgress = inProgressCount;
		completed = completedCount;
		invalid = invalidCount;
		inSyncList = inSync;
		notInSyncList = notInSync;
		statusIncompleteOrNotAttemptedCount = incompleteOrNotAttempted;

		return c;
	}

	/**
	 * Loads the profile for this user. If none is found it shows a toast and pops the fragment;
	 * otherwise it takes the profile's assignment count until onLoadFinished replaces it with the
	 * loaded size.
	 */
	private synchronized void initializeSkillProfile() {
		skillProfile = rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), skillProfileId);
		if(skillProfile == null) {
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
			getFragmentManager().popBackStack();
			return;
		}
		
		numOfAssignments = skillProfile.getNumOfAssignments();

	}

	/**
	 * Builds the header, list, listeners and buttons, at most once per view. It is called from
	 * both onResume and onLoadFinished and returns early until onActivityCreated has started the
	 * loader. Any exception leaves initializedOnce false, so the next call tries again; a missing
	 * skillProfile, for example, fails at the header text.
	 */
	private synchronized void initializeUIComponents() {
		try {

			if(!readyForInitializeUI) {
				return;
			}

			if(initializedOnce) {
				return;
			}

			if(verboseMode) {
				// getArguments may be null here; the inflater overload receives it as saved state.
				headerView = getLayoutInflater(getArguments()).inflate(R.layout.skill_profile_top_verbose, null);
			} else {
				headerView = getLayoutInflater(getArguments()).inflate(R.layout.skill_profile_top , null);
			}
			// The header is display-only, so it takes no focus or clicks.
			headerView.setEnabled(false);
			headerView.setFocusable(false);

			((TextView)headerView.findViewById(R.id.id_value)).setText(new StringBuilder().append(skillProfile.getId()).toString());
			((TextView)headerView.findViewById(R.id.title)).setText(skillProfile.getName());
			((TextView)headerView.findViewById(R.id.description_value)).setText(Html.fromHtml(skillProfile.getDescription()));

			listView = (ExpandableListView) view.findViewById(R.id.list);
			listView.addHeaderView(headerView);
			listView.setSelectionAfterHeaderView();
			listView.setEmptyView(view.findViewById(R.id.emptylist));


			//Then the children of the group
			ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
			ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();

			//First we construct the groups
			ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();

			// With no assignments no group is added, so the list shows the empty view instead.
			if(numOfAssignments > 0) {
				group1 = new HashMap<String, String>();
				group1.put("name", rec.phrases.getPhrase("show_skillprofile_contents"));
				groupData.add(group1);
			}

			//Construct the children of this group
			for(int j = 0 ; j < numOfAssignments; ++j) {
				HashMap<String, Object> child = new HashMap<String, Object>();
				children.add(child);
			}

			/* Add the children to the only group */
			childData.add(children);

			mAdapter = new AssignmentsExpandableListAdapter(getActivity(), groupData, childData);

			listView.setAdapter(mAdapter);

			listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

				@Override
				public void onGroupExpand(int groupPosition) {
					getGroup1(SkillProfileFragment.this).put("name", getRec(SkillProfileFragment.this).phrases.getPhrase("hide_skillprofile_contents"));
				}

			});

			listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

				@Override
				public void onGroupCollapse(int groupPosition) {
					getGroup1(SkillProfileFragment.this).put("name", getRec(SkillProfileFragment.this).phrases.getPhrase("show_skillprofile_contents"));

				}
			});

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View clickedView,
                                            int groupPosition, int childPosition, long id) {

                //There is only one group here so we ignore this value

                    if(isItemAllowedToLaunch(childPosition)) {
                        // Clicking a row makes it the current assignment, turns off automatic play
                        // and launches without launchImmediately, so the prompt screen still shows
                        // if the profile has prompts.
                        assignmentIndex = childPosition;
						isOnAutomaticPlay = false;
                        startAssignment(SkillProfileFragment.this, false);
                    } else {
                        showDialogCannotTakeAssignment(getFragmentManager());
                    }

                    return true;
                }
            });
			
			Handler handler = new Handler();
			// Expands the single group 150 milliseconds after setup instead of at once. Failures,
			// such as the group not being there, are ignored.
			handler.postDelayed(new Runnable() {

				public void run() {
					
					if(getNumOfAssignments() > 0) {
						
						if(listView != null) {
							
							try {
								listView.expandGroup(0);
							} catch (Exception e) {
								
							}
							
						}
					}
				}
			}
			, 150);

			playContentButton = (Button) view.findViewById(R.id.play_content);
			playContentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Marks the run as automatic so that, with prompts off, play launches directly
					// and onActivityResult keeps going to the next item.
					isOnAutomaticPlay = true;
					playContent(SkillProfileFragment.this);
				}
			});

			resetBookmarkButton = (Button) view.findViewById(R.id.reset_bookmark);
			
			resetBookmarkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Writes index 0 straight to the database bookmark and redraws rows so the
					// pushpin moves to the first one.
					isOnAutomaticPlay = false;
					assignmentIndex = 0;
					getRec(SkillProfileFragment.this).db.updateUserSkillProfileBookmark(PrefsUtils.getUserId(getRec(SkillProfileFragment.this)), getSkillProfileId(SkillProfileFragment.this), getAssignmentIndex(SkillProfileFragment.this));
					((AssignmentsExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
				}
			});
			
			//Hide the buttons that make no sense for short lists
			if(numOfAssignments < 1) {
				playContentButton.setVisibility(View.GONE);
			}

			if(numOfAssignments < 2) {
				resetBookmarkButton.setVisibility(View.GONE);
			}

			((TextView)headerView.findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
			playContentButton.setText(rec.phrases.getPhrase("button_start_resume"));
			resetBookmarkButton.setText(rec.phrases.getPhrase("reset_bookmark"));

			
			
			initializedOnce = true;
		} catch(Exception e) { }
	}

	/**
	 * Free-order profiles allow any row. In-order profiles block a row while any earlier supported
	 * assignment is not attempted (6) or incomplete (4). For example, statuses [2, 6, 4] allow
	 * position 1 but not position 2, and position 0 is always allowed.
	 */
	private synchronized boolean isItemAllowedToLaunch(int position) {

		if(!skillProfile.isInOrder()) {
			return true;
		}

		// an earlier supported assignment that is not attempted (6) or incomplete (4) blocks this one
		for(int i=position-1; i >= 0 ; --i) {
			int assignmentStatus = assignments.get(i).getStatus();
			if((assignmentStatus == 4 || assignmentStatus == 6) 
					&& assignments.get(i).isTypeSupported()) {
				return false;
			}
		}

		return true;
	}

	public static int getSkillProfileId(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.skillProfileId;
	}

	public static boolean isSyncToggle(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.syncToggle;
	}

	public static boolean isThumbnailMode(SkillProfileFragment skillProfileFragment) {
		return skillProfileFragment.thumbnailMode;
	}

	/**
	 * Index of the current or next assignment. It comes from the TimeUtils bookmark in
	 * onActivityCreated, is clamped into range in onLoadFinished, and is saved again before each
	 * launch and after navigation.
	 */
	private int assignmentIndex = 0;
	/**
	 * One-shot flag from the fragment arguments. onResume plays once and clears it.
	 */
	private boolean launchImmediately = false;
	/**
	 * False after onCreateView and true after the first onResume, so later resumes only reload the
	 * profile and texts instead of rebuilding the UI.
	 */
	private boolean started = false;
	private boolean initializedOnce = false;
	/**
	 * Set only after onActivityCreated has read the arguments and started the loader. Until then
	 * initializeUIComponents does nothing.
	 */
	private boolean readyForInitializeUI = false;
	TimeUtils timeUtils;

	/**
	 * The download check runs first and may defer everything. After that the bookmark is saved,
	 * the request code goes into this fragment's arguments for the result replay in onResume, and
	 * the assignment fragment replaces the details container on the back stack, so back returns
	 * here. Activity items open ActivityOverviewFragment and all other types open
	 * AssignmentFragment.
	 */
	private synchronized void launchAssignment(boolean launchImmediately) {

		try {

			if(!areDownloadsAllFinishedAndNoProblems()) {
				return;
			}

			Assignment assignment = assignments.get(assignmentIndex);	
			
			timeUtils.setBookmark(assignmentIndex);
			
			Bundle bundle = new Bundle();
			bundle.putInt("com.garsavo.opmw.id", assignment.getId());
			bundle.putString("com.garsavo.opmw.type", assignment.getAssignmentType());
			getArguments().putInt("requestCode", LAUNCH_SKILL_PROFILE_ASSIGNMENT);

			// The skill profile id is passed on only when prompts are off.
			if(!skillProfile.isShowPrompts()) {
				bundle.putInt("com.garsavo.opmw.skillprofileid", skillProfileId);
			}

			if(launchImmediately) {
				bundle.putBoolean("com.garsavo.opmw.launchImmediately", true);
			}
			
			OnPointFragment ass;
			
			if(assignment.getAssignmentType().equals("activity")) {
				ass = ActivityOverviewFragment.newInstance(bundle);
			} else {
				ass = AssignmentFragment.newInstance(bundle);
			}

			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.details, ass).setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
		} catch(Exception e) {
			
		}
	}

	public static void setAssignmentIndex(SkillProfileFragment skillProfileFragment, int newIndex) {
		skillProfileFragment.assignmentIndex = newIndex;
	}

	public static void setDownloadProgressDialog(SkillProfileFragment skillProfileFragment, ProgressDialog downloadProgressDialog) {
		skillProfileFragment.downloadProgressDialog = downloadProgressDialog;		
	}

	public static SkillProfileFragment newInstance(Bundle bundle) {

		SkillProfileFragment skillProfileFragment = new SkillProfileFragment();

		if(bundle != null) {
			skillProfileFragment.setArguments(bundle);			
		}

		return skillProfileFragment;
	}	

	public static void setLaunchAfterFirstDownloadIsComplete(SkillProfileFragment skillProfileFragment, boolean launchAfterFirstDownloadIsComplete) {
		skillProfileFragment.launchAfterFirstDownloadIsComplete = launchAfterFirstDownloadIsComplete;
	}

	public static void requestPlay(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.playRequested  = true;
	}

	/**
	 * Plays the assignment at assignmentIndex. An index at or past the end offers to start over,
	 * and a completed item (status 2 or 8) offers to skip or retake. Any other item launches
	 * directly, with launchImmediately only when prompts are off and play is automatic. The
	 * automatic flag is cleared even if the launch is deferred for downloads.
	 */
	private synchronized void play() {

		try {
			playRequested = false;
			//assignmentIndex contains the index of the next assignment to play

			if(assignmentIndex >= numOfAssignments) {
				showDialogStartSkillProfileOver();
				return;
			}

			Assignment assignment = assignments.get(assignmentIndex);

			// 2 and 8 mark an already completed assignment
			if (assignment.getStatus() == 2 || assignment.getStatus() == 8) {

				if(skipAssignmentDialog == null || !skipAssignmentDialog.isShowing()) {
					showDialogSkipCompletedAssignment();
				}


			} else {

				launchAssignment((!skillProfile.isShowPrompts() && isOnAutomaticPlay));
				isOnAutomaticPlay  = false;

			}
		} catch (Exception e) {
			
		}
	}

	public static void setRequestedToLaunch(SkillProfileFragment skillProfileFragment, boolean requestedToLaunch) {
		skillProfileFragment.requestedToLaunch = requestedToLaunch;
	}

	public static void dismissCompletedSkillProfileDialog(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.dismissDialogCompletedSkillProfile();
	}

	public static void showDialogCannotTakeAssignment(FragmentManager fragmentManager) {
		// Information-only dialog whose button callback does nothing. It takes a FragmentManager
		// so the click listener can call it statically.
		CustomDialogFragment.newInstance(DialogID.DIALOG_CANNOT_TAKE_ASSIGNMENT, null, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle data) { }
		}).show(fragmentManager, "dialog25");
	}

	private void showDialogCompletedSkillProfile() {

		try {
			CustomDialogFragment.newInstance(DialogID.DIALOG_COMPLETED_SKILL_PROFILE, null, new DialogEventListener() {

				@Override
				public void onButtonClicked(int button, Bundle data) {
					dismissCompletedSkillProfileDialog(SkillProfileFragment.this);
				}
			}).show(getFragmentManager(), "dialog21");
		} catch (Exception e) { }
	}

	/**
	 * Passes the current index and total to the dialog for display. Button 0 continues through
	 * play with the index already advanced by the caller.
	 */
	private void showDialogLaunchNextAssignment() {

		try {
			Bundle args = new Bundle();
			args.putInt("assignmentIndex", assignmentIndex);
			args.putInt("numOfAssignments", numOfAssignments);

			CustomDialogFragment.newInstance(DialogID.DIALOG_LAUNCH_NEXT_ASSIGNMENT, args, new DialogEventListener() {

				@Override
				public void onButtonClicked(int button, Bundle data) {
					if(button == 0) {
						playContent(SkillProfileFragment.this);
					}
				}
			}).show(getFragmentManager(), "dialog22");
		} catch (Exception e) { }
	}

	/**
	 * Shows at most one loading dialog, and returns if tag "dialog15" is already present. Button 0
	 * cancels the pool's current download. Every button clears requestedToLaunch so later
	 * completions do not start playback, then closes the dialog. The ProgressDialog arrives
	 * asynchronously through the data listener, which is why the starting size and progress are
	 * captured here and applied when it arrives, and only when both are non-negative.
	 */
	private void showDialogLoadingFile(final int fileSize, final int progress) {

		if(getFragmentManager().findFragmentByTag("dialog15") != null) {
			return;
		}

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, null, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle data) {
				if(button == 0 && getRec(SkillProfileFragment.this).assignmentPool != null) {
					getRec(SkillProfileFragment.this).assignmentPool.cancelCurrentAssignmentDownload();
				}
				setRequestedToLaunch(SkillProfileFragment.this, false);
				dismissLoadingFileDialog(SkillProfileFragment.this);
			}
		});

		dialog.subscribeToDataEvents(new DialogDataListener() {

			@Override
			public void onReceiveDialog(Dialog receivedDialog) {
				setDownloadProgressDialog(SkillProfileFragment.this, (ProgressDialog) receivedDialog);
				if(fileSize > -1 && progress > -1) {
					getDownloadProgressDialog(SkillProfileFragment.this).setMax(fileSize);
					getDownloadProgressDialog(SkillProfileFragment.this).setProgress(progress);
				}
			}
		});

		dismissDialogLoadingFile();
		dialog.show(getFragmentManager(), "dialog15");
	}

	/**
	 * Button 0 advances the index and requests another play step; the check after the branches
	 * then either shows the completed dialog or plays again. Playing again can show this dialog
	 * for the next completed item, chaining skips. For example, at index 2 of 3, skipping gives
	 * index 3 ≥ 3, so the completed dialog appears. Button 1 retakes the same item, launching
	 * directly when prompts are off.
	 */
	private void showDialogSkipCompletedAssignment() {

		try {
			Bundle args = new Bundle();
			args.putInt("assignmentIndex", assignmentIndex);
			args.putInt("numOfAssignments", numOfAssignments);

			CustomDialogFragment.newInstance(DialogID.DIALOG_SKIP_COMPLETED_ASSIGNMENT, args, new DialogEventListener() {

				@Override
				public void onButtonClicked(int button, Bundle data) {
					if(button == 0) { //skip to the next one
						setAssignmentIndex(SkillProfileFragment.this, getAssignmentIndex(SkillProfileFragment.this) + 1);
						((AssignmentsExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
						requestPlay(SkillProfileFragment.this);
					} else if(button == 1) { //take it again
						startAssignment(SkillProfileFragment.this, !getSkillProfile(SkillProfileFragment.this).isShowPrompts());
						setOnAutomaticPlay(false);
					}

					if(isPlayRequested(SkillProfileFragment.this)) {
						if(getAssignmentIndex(SkillProfileFragment.this) >= getNumOfAssignments()) {
							showCompletedSkillProfileDialog(SkillProfileFragment.this);
						} else {
							playContent(SkillProfileFragment.this);
						}
					}
				}
			}).show(getFragmentManager(), "dialog23");
		} catch (Exception e) { }
	}

	/**
	 * Button 0 resets the index to 0 and plays. The bookmark is saved later when launchAssignment
	 * runs.
	 */
	private void showDialogStartSkillProfileOver() {

		Bundle args = new Bundle();
		args.putInt("assignmentIndex", assignmentIndex);
		args.putInt("numOfAssignments", numOfAssignments);

		CustomDialogFragment.newInstance(DialogID.DIALOG_START_SKILL_PROFILE_OVER, args, new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle data) {
				if(button == 0) {
					setAssignmentIndex(SkillProfileFragment.this, 0);
					((AssignmentsExpandableListAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
					playContent(SkillProfileFragment.this);
				}
			}
		}).show(getFragmentManager(), "dialog24");
	}

	/**
	 * Generic message dialog with no button action, shown when updateUIStatus is called with
	 * success false.
	 */
	private void showProblemDialog() {

		Bundle args = new Bundle();
		args.putString("title", rec.phrases.getPhrase("learning_path"));
		args.putString("message", rec.phrases.getPhrase("lp_problem"));
		args.putString("ok", rec.phrases.getPhrase("ok"));

		CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);

		dialog.subscribeToDialogEvents(new DialogEventListener() {

			@Override
			public void onButtonClicked(int button, Bundle data) { }
		});

		dialog.show(getFragmentManager(), "dialog28");
	}

	public static void dismissLoadingFileDialog(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.dismissDialogLoadingFile();
	}

	public static boolean canLaunchItem(SkillProfileFragment skillProfileFragment, int position) {
		return skillProfileFragment.isItemAllowedToLaunch(position);
	}

	/**
	 * Recomputes the profile's stored status and then syncs if updates exist. It does not reload
	 * the assignment list.
	 */
	private synchronized void updateSkillProfileStatus() {
		Updater.updateSkillProfileStatus(skillProfileId, rec);
		SyncUtils.syncWhenUpdatesExist(rec);
	}

	/**
	 * Draws the header status icon, the combined download icon and the thumbnail. Any exception,
	 * such as a header not yet built, is ignored.
	 */
	private synchronized void updateUIStatus(boolean success) {

		if(!success) {
			showProblemDialog();
			return;
		}

		try {
			int count = numOfAssignments;

			ImageView statusIcon = (ImageView) headerView.findViewById(R.id.assignmentStatusIcon);
			ImageView downloadStatusIcon = (ImageView) headerView.findViewById(R.id.assignmentDownloadStatusIcon);
			ImageView thumb = (ImageView) headerView.findViewById(R.id.thumb);

			statusIcon.setVisibility(View.VISIBLE);

			if(skillProfile.getStatus() == 6) {
				statusIcon.setImageResource(R.drawable.g_not_attempted);
			} else if(skillProfile.getStatus() == 4) {
				statusIcon.setImageResource(R.drawable.g_incomplete);
			} else if(skillProfile.getStatus() == 2) {
				statusIcon.setImageResource(R.drawable.g_browsed);
			} else if(skillProfile.getStatus() == 3) {
				statusIcon.setImageResource(R.drawable.g_failed);
			} else if(skillProfile.getStatus() == 8) {
				statusIcon.setImageResource(R.drawable.g_provisionally_complete);
			}

			// Summarize the download state: any in progress or a mix of done and not started shows yellow
			int notStartedCount = 0;
			int completedCount = 0;
			boolean downloadInProgress = false;

			for(int i = 0; i < count; i++) {
				int downloadStatus;
				try {
					downloadStatus = FileUtils.secureAssignmentDownloadStatus(assignments.get(i), rec);
				} catch (Exception e) {
					continue;
				}

				if(downloadStatus == 0) {
					notStartedCount++;
					if(completedCount > 0) {
						break;
					}
				} else if(downloadStatus == 1) {
					downloadInProgress = true;
					break;
				} else if(downloadStatus == 2) {
					completedCount++;
				}
			}

			downloadStatusIcon.setVisibility(View.VISIBLE);

			if(downloadInProgress || (notStartedCount > 0 && completedCount > 0)) {
				downloadStatusIcon.setImageResource(R.drawable.g_synced_y);
			} else if(completedCount == 0) {
				downloadStatusIcon.setImageResource(R.drawable.g_synced_r);
			} else {
				downloadStatusIcon.setImageResource(R.drawable.g_synced_g);
			}

			File directory = new File(Path.THUMBNAIL_DIRECTORY);
			File thumbnailFile = new File(directory, "s" + skillProfileId);
			FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);

			// A thumbnail file of 48 bytes or less is not used, and the header keeps its layout
			// default.
			if(thumbnailFile.exists() && thumbnailFile.length() > 48L) {
				thumb.setImageDrawable(new BitmapDrawable(thumbnailFile.getAbsolutePath()));
			}
		} catch (Exception e) { }
	}

	public static void startAssignment(SkillProfileFragment skillProfileFragment, boolean launchImmediately) {
		skillProfileFragment.launchAssignment(launchImmediately);
	}

	public static void playContent(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.play();
	}

	public static void showCompletedSkillProfileDialog(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.showDialogCompletedSkillProfile();
	}

	public static void showLaunchNextAssignmentDialog(SkillProfileFragment skillProfileFragment) {
		skillProfileFragment.showDialogLaunchNextAssignment();
	}

	/**
	 * Progress starts at 0 so the dialog opens with an empty bar scaled to the file size.
	 */
	public static void showLoadingFileDialog(SkillProfileFragment skillProfileFragment, int fileSize) {
		skillProfileFragment.showDialogLoadingFile(fileSize, 0);
	}

	/**************************************
	 * USER INTERFACE VIEW HELPER CLASS
	 */

	public static class AssignmentListItemHolder {
		public int id;
		public String assignmentType;

		public Assignment assignment;
		public int position;
		public TextView label, description;
		public ImageView mDownloadStatus, iv , test, typeIcon, thumbIcon, pushPin;
	}

	/**************************************
	 * USER INTERFACE HELPER CLASS
	 */
	public static void updatePadding(SkillProfileFragment skillProfileFragment, View view, boolean hideSyncIcon) {
		skillProfileFragment.changePadding(view, hideSyncIcon);		
	}

	/**
	 * Uses the base adapter only for the group row, binding "name" to R.id.name. Child rows get no
	 * key mapping and are drawn entirely in getChildView from the fragment's assignments list.
	 */
	public class AssignmentsExpandableListAdapter extends SimpleExpandableListAdapter {

		Activity context;
		LayoutInflater inflater;

		public AssignmentsExpandableListAdapter(Activity context, ArrayList<HashMap<String, String>> groupData,
				ArrayList<ArrayList<HashMap<String, Object>>> childData) {

			super(context,
					groupData,
					R.layout.skill_profile_contents,
					new String[] {"name" }, 
					new int[] {R.id.name},
					childData,
					R.layout.assignmentsrow,
					null,
					new int[] {}
					);

			this.context = context;

		}

		/**
		 * Inflates a row and its holder only when no view is recycled, so position in the holder
		 * records the first position bound, not the current one. Rows past the end of the loaded
		 * list, such as before the load finishes while numOfAssignments already holds the profile
		 * count, come back unfilled.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			AssignmentListItemHolder listItemHolder = null;

			if(convertView == null) {
				
				inflater = context.getLayoutInflater();
                convertView = inflater.inflate(R.layout.assignmentsrow, null);
                
                listItemHolder = new AssignmentListItemHolder();

                listItemHolder.label = (TextView) convertView.findViewById(R.id.label);
                listItemHolder.description = (TextView) convertView.findViewById(R.id.description);

                listItemHolder.mDownloadStatus = (ImageView) convertView.findViewById(R.id.assignmentDownloadStatusIcon);
                listItemHolder.iv = (ImageView)convertView.findViewById(R.id.assignmentStatusIcon);
                listItemHolder.test = (ImageView)convertView.findViewById(R.id.testStatusIcon);
                listItemHolder.typeIcon = (ImageView)convertView.findViewById(R.id.icon);
                listItemHolder.thumbIcon = (ImageView)convertView.findViewById(R.id.thumb);
                listItemHolder.pushPin = (ImageView)convertView.findViewById(R.id.pushpin);

                listItemHolder.position = childPosition;

                convertView.setTag(listItemHolder);
                // ListItemHolder acts as a ViewHolder..

            }else {

                listItemHolder = (AssignmentListItemHolder) convertView.getTag();
            }

			try {

				if(assignments.size() <= childPosition) {
					return convertView;
				}

				Assignment assignment = assignments.get(childPosition);

				listItemHolder.id = assignment.getId();
				listItemHolder.assignmentType = assignment.getAssignmentType();
				listItemHolder.assignment = assignment;

				String type = assignment.getAssignmentType();

				// Unsupported items show the problem phrase with their type and id, and all status
				// icons hidden.
				if(!assignment.isTypeSupported()) {

					listItemHolder.label.setText(rec.phrases.getPhrase("lp_problem"));
					listItemHolder.pushPin.setVisibility(View.GONE);
					listItemHolder.iv.setVisibility(View.GONE);
					listItemHolder.mDownloadStatus.setVisibility(View.GONE);
					listItemHolder.test.setVisibility(View.GONE);
					listItemHolder.description.setText(assignment.getAssignmentType() + " " + assignment.getId() );

					if(isThumbnailMode(SkillProfileFragment.this)) {
						listItemHolder.thumbIcon.setImageResource(R.drawable.notype);
					} else {
						listItemHolder.typeIcon.setImageResource(R.drawable.notype);
					}
				}
				else {

					listItemHolder.label.setText(assignment.getName());

					listItemHolder.description.setText(Html.fromHtml(assignment.getDescription() != null ? assignment.getDescription() : ""));

					// The pushpin marks the bookmarked row. When the index is past the end, as
					// after the last item, it marks the first row instead.
					if(getAssignmentIndex(SkillProfileFragment.this) == childPosition 
							|| (childPosition == 0 
								&& getAssignmentIndex(SkillProfileFragment.this) >= assignments.size())) {
						//Highlight if none has been played yet or the current assignment index is the one
						// we've more recently played 
						listItemHolder.pushPin.setVisibility(View.VISIBLE);
					} else {
						listItemHolder.pushPin.setVisibility(View.GONE);
					}

					if(type.equals("nugget")) {

						int statusResourceId = 0;
						int downloadStatus = assignment.getDownloadStatus();

						if(downloadStatus == 0) {
							statusResourceId = R.drawable.g_synced_r;
						} else if(downloadStatus == 1) {
							statusResourceId = R.drawable.g_synced_y;
						} else if(downloadStatus == 2) {
							statusResourceId = R.drawable.g_synced_g;
						}

						if(statusResourceId != 0) {
							listItemHolder.mDownloadStatus.setImageResource(statusResourceId);
						}

						// Cellcast nuggets never show the download icon, and their padding drops
						// the space for it.
						if(isSyncToggle(SkillProfileFragment.this) && !((Nugget)assignment).getType().toLowerCase().equals("cellcast")) {
							listItemHolder.mDownloadStatus.setVisibility(View.VISIBLE);
							updatePadding(SkillProfileFragment.this, convertView ,false);
						} else {
							updatePadding(SkillProfileFragment.this, convertView , true);
							listItemHolder.mDownloadStatus.setVisibility(View.GONE);
						}
					}

					else if(type.equals("course") || type.equals("scorm")) {

						int statusResourceId = 0;
						int downloadStatus = assignment.getDownloadStatus();
						
						if(downloadStatus == 0) {
							statusResourceId = R.drawable.g_synced_r;
						} else if(downloadStatus == 1) {
							statusResourceId = R.drawable.g_synced_y;
						} else if(downloadStatus == 2) {
							statusResourceId = R.drawable.g_synced_g;
						}

						if(statusResourceId != 0) {
							listItemHolder.mDownloadStatus.setImageResource(statusResourceId);
						}

						if(isSyncToggle(SkillProfileFragment.this)) {
							listItemHolder.mDownloadStatus.setVisibility(View.VISIBLE);
						} else {
							listItemHolder.mDownloadStatus.setVisibility(View.GONE);
						}

						updatePadding(SkillProfileFragment.this, convertView, false);
					} else if(type.equals("testset")) {
						listItemHolder.mDownloadStatus.setVisibility(View.GONE);
					}

					//pick the details and update Status icons
					if(isThumbnailMode(SkillProfileFragment.this)) {						
						ListImageLoader ili =  new ListImageLoader();
						ili.execute(listItemHolder);
					} else {

						if(type.equals("nugget")) {		
							Nugget n = ((Nugget)assignment);
							if(n.getType().equals("video")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.g_video);
							} else if(n.getType().equals("audio")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.g_audio);
							} else if(n.getType().equals("powerpoint")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.g_slides);
							} else if(n.getType().equals("cellcast")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.g_cellcast);
							} else if(n.getType().equals("html")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.g_texthtml);
							} else if(n.getType().equals("pdf")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.pdf_thumb);
							} else if(n.getType().equals("epub")) {
								listItemHolder.typeIcon.setImageResource(R.drawable.epub_thumb);
							} else {
								listItemHolder.typeIcon.setImageResource(R.drawable.notype);
							}
						}
						else if(type.equals("course") || type.equals("scorm")) {
							listItemHolder.typeIcon.setImageResource(R.drawable.g_courses);
						}
						else if(type.equals("testset")) {
							listItemHolder.typeIcon.setImageResource(R.drawable.g_tests);
						} else if(type.equals("activity")) {
							listItemHolder.typeIcon.setImageResource(R.drawable.activity_thumb);
						}

						listItemHolder.thumbIcon.setVisibility(View.GONE);
					}


					if(assignment.getStatus() == 6) {
						listItemHolder.iv.setImageResource(R.drawable.g_not_attempted);
					} else if(assignment.getStatus() == 4) {
						listItemHolder.iv.setImageResource(R.drawable.g_incomplete);
					} else if(assignment.getStatus() == 2) {
						listItemHolder.iv.setImageResource(R.drawable.g_browsed);
					} else if(assignment.getStatus() == 8) {
						listItemHolder.iv.setImageResource(R.drawable.g_provisionally_complete);
					} else if(assignment.getStatus() == 3) {
						listItemHolder.iv.setImageResource(R.drawable.g_failed);
					}

					listItemHolder.iv.setVisibility(View.VISIBLE);

					// Mapping of the status computed at load time: 3 shows fail, 1 shows pass, 4
					// and 6 show the neutral icon, and anything else hides it. An assignment with
					// no tests gets status 2 and so shows no test icon.
					int testStatusResource = assignment.getTestStatus();

					if(testStatusResource == 3) {
						listItemHolder.test.setImageResource(R.drawable.g_test_fail);
						listItemHolder.test.setVisibility(View.VISIBLE);

					}
					else if(testStatusResource == 1) {
						listItemHolder.test.setImageResource(R.drawable.g_test_pass);
						listItemHolder.test.setVisibility(View.VISIBLE);
					} else {
						if(testStatusResource == 4) {
							listItemHolder.test.setImageResource(R.drawable.g_test_status);
							listItemHolder.test.setVisibility(View.VISIBLE);
						} else if(testStatusResource == 6) {
							listItemHolder.test.setImageResource(R.drawable.g_test_status);
							listItemHolder.test.setVisibility(View.VISIBLE);
						} else {
							listItemHolder.test.setVisibility(View.GONE);
						}

					}
				}

			} catch(Exception e) { }

			return convertView;
        }
	}

	/**************************************
	 * MEDIA AND FILE HANDLER CLASS
	 */

	@Subscribe
    public void handleAssignmentFileDownloadProgress(DownloadProgressEvent e) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAssignmentFileDownloadProgress(e.getProgress(), e.getItemType(), e.getId(), e.getState());
            }
        });
    }


    /**
     * Loads a row's thumbnail file off the UI thread. The file name is a type prefix plus the id:
     * "n" for nugget, "c" for course or scorm, "a" for testset, "activity" for activity. Files of
     * 48 bytes or less are skipped, and onPostExecute then falls back to a bundled drawable for
     * the type.
     */
    public class ListImageLoader extends AsyncTask<AssignmentListItemHolder, Void, BitmapDrawable> {

		private AssignmentListItemHolder holder;

		@Override
		public BitmapDrawable doInBackground(AssignmentListItemHolder... params) {
			holder = params[0];

			if(isThumbnailMode(SkillProfileFragment.this)) {
				File directory  = new File(Path.THUMBNAIL_DIRECTORY);
				File image = null;

				FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);

				if(holder.assignmentType.equals("nugget")) {
					image  = new File(directory, "n" + holder.id);
				} else if(holder.assignmentType.equals("course") || holder.assignmentType.equals("scorm")) {
					image  = new File(directory, "c" + holder.id);
				} else if(holder.assignmentType.equals("testset")) {
					image = new File(directory, "a" + holder.id );
				} else if(holder.assignmentType.equals("activity")) {
					image = new File(directory , "activity" + holder.id);
				}

				if(image != null && image.exists() && image.length() > 48L) {
					try {
						return new BitmapDrawable(image.getAbsolutePath());
					} catch (Exception e) {}
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);
			if(result != null) {
				// Runs on the UI thread and writes to the holder captured in doInBackground.
				holder.thumbIcon.setImageDrawable(result);
			} else {
				if(holder.assignmentType.equals("nugget")) {
					Nugget n = ((Nugget)holder.assignment);
					if(n.getType().equals("video")) {
						holder.thumbIcon.setImageResource(R.drawable.video_thumb);
					} else if(n.getType().equals("audio")) {
						holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
					} else if(n.getType().equals("powerpoint")) {
						holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
					} else if(n.getType().equals("cellcast")) {
						holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
					} else if(n.getType().equals("html")) {
						holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
					} else if(n.getType().equals("pdf")) {
						holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
					} else if(n.getType().equals("epub")) {
							holder.thumbIcon.setImageResource(R.drawable.epub_thumb);
					}  else {
						holder.thumbIcon.setImageResource(R.drawable.notype);
					}
				}
				else if(holder.assignmentType.equals("course") || holder.assignmentType.equals("scorm")) {
					holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
				}
				else if(holder.assignmentType.equals("testset")) {
					holder.thumbIcon.setImageResource(R.drawable.test_thumb);
				} else if(holder.assignmentType.equals("activity")) {
					holder.thumbIcon.setImageResource(R.drawable.activity_thumb);
				}
			}
			holder.thumbIcon.setVisibility(View.VISIBLE);
		}
		
	}

	/***********
	 * Fragment Callbacks
	 */

	@Override
	public synchronized void onActivityCreated(Bundle savedInstanceState) {

		// Lifecycle setup. It reads display metrics for the icon width, then the arguments and
		// user preferences, then loads the bookmark and starts loader 0. readyForInitializeUI is
		// set last, so the UI can only be built once the loader is running. Without the id
		// argument it shows a toast and pops itself.
		super.onActivityCreated(savedInstanceState);	

		if(rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		setHasOptionsMenu(true);


		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		syncStatusIconWidth = ((int)(metrics.scaledDensity * 18.0F)); 

		Bundle args = getArguments();
		if(args.containsKey("com.garsavo.opmw.id")) {
			skillProfileId = args.getInt("com.garsavo.opmw.id", -1);

			if(args.containsKey("com.garsavo.opmw.launchImmediately")) {
				launchImmediately = args.getBoolean("com.garsavo.opmw.launchImmediately",  false);
			}

			verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
			syncToggle = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_toggle", true);
			thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);
			
			timeUtils = new TimeUtils(rec, skillProfileId, "skill_profile");
			// The bookmark is keyed by this skill profile's id and the "skill_profile" kind.
			assignmentIndex = timeUtils.getBookmark();

			Bundle bundle = new Bundle();
			bundle.putInt("skillprofileid", skillProfileId);
			getLoaderManager().initLoader(0, bundle, this);
			readyForInitializeUI = true;
		} else {
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
			getFragmentManager().popBackStack();
		}

	}

	/**
	 * Called from onResume with the result code stored on the activity. Next and previous move and
	 * save the index, then either play at once (prompts off) or ask first, and return. Exit and
	 * any other code go on to the delayed check below. For example, next at index 1 of 3 with
	 * prompts off gives index 2, bookmark 2, and play launches item 2.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == LAUNCH_SKILL_PROFILE_ASSIGNMENT) {

			if(resultCode == R.id.menu_sp_next) {
				++assignmentIndex;
				timeUtils.setBookmark(assignmentIndex);
				if(!skillProfile.isShowPrompts()) {
					isOnAutomaticPlay = true;
					play();
				} else {
					showDialogLaunchNextAssignment();
				}
				return;
			} else if(resultCode == R.id.menu_sp_previous) {
				// The index does not drop below 0.
				assignmentIndex = Math.max(0, assignmentIndex - 1);
				timeUtils.setBookmark(assignmentIndex);
				if(!skillProfile.isShowPrompts()) {
					isOnAutomaticPlay = true;
					play();
				} else {
					showDialogLaunchNextAssignment();
				}
				return;
			} else if(resultCode  == R.id.menu_sp_exit ) {
			    isOnAutomaticPlay = false;
            }

			Handler handler = new Handler();
			// After 500 milliseconds the current item is checked. If it is completed (2 or 8), the
			// index moves past it and the bookmark is saved; then, if the count from the last load
			// still shows unfinished items, either automatic play continues or the next-assignment
			// dialog appears. Otherwise the profile counts as done and a sync is requested. The
			// item's status is the one from the last load, since the list is not reloaded here.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					try {

						Assignment a = assignments.get(assignmentIndex);

						refreshSkillProfileStatus(SkillProfileFragment.this);

						if(a.getStatus() == 2 || a.getStatus() == 8) {

							setAssignmentIndex(SkillProfileFragment.this, getAssignmentIndex(SkillProfileFragment.this) + 1);	

							if(getStatusIncompleteOrNotAttemptedCount() > 0) {

								if(!getSkillProfile(SkillProfileFragment.this).isShowPrompts()) {

									if(isOnAutomaticPlay()) {
										playContent(SkillProfileFragment.this);
									}				

								} else {
									showLaunchNextAssignmentDialog(SkillProfileFragment.this);
								}

								timeUtils.setBookmark(getAssignmentIndex(SkillProfileFragment.this));
							} else {
								//All completed!
								showCompletedSkillProfileDialog(SkillProfileFragment.this);
								SyncUtils.syncWhenUpdatesExist(getRec(SkillProfileFragment.this));
							}
						}

					} catch(Exception e) {

					}

				}
			}, 500);
		}
	}

	/** 
	 * Subscribers
	 */
	@Subscribe
    public void onAssignmentFileDownloadHandler(AssignmentFileDownloadEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // actions: 0 started, 2 failed, 3 completed, 4 failed permanently, 5 cancelled
                int action = event.getAction();
                String assignmentType = event.getAssignmentType();
                int id = event.getId();

                Assignment assignment = null;

                for(Assignment a : assignments) {
                    if(a.getAssignmentType().equals(assignmentType)) {
                        if(a.getId() == id) {
                            assignment = a;
                            break;
                        }
                    }
                }

                if(rec == null || assignment == null) {
                    if(downloadProgressDialog != null) {
                        dismissDialogLoadingFile();
                        downloadProgressDialog = null;
                    }
                    return;
                }

                if(action == 3) {
                    refreshUIStatus(SkillProfileFragment.this);
                }

                try {

                    if(assignment.getId() == id && assignment.getAssignmentType().equals(assignmentType)) {

                        if(action == 3) {
                            assignment.setDownloadStatus(2);

                            // We want to update the sync indicator when the download completes, but not recreate the whole list.

                            try {

                                // Only visible rows exist as views, so it walks the list's current
                                // children and matches each by its holder's id and type.
                                // Off-screen rows take the new status from the assignment when
                                // next bound.
                                int c = listView.getChildCount();

                                ImageView mSync = null;

                                for(int i = 0; i < c; i++) {
                                    int position = listView.getFirstVisiblePosition();
                                    View view = listView.getChildAt(i);
                                    AssignmentListItemHolder holder = (AssignmentListItemHolder)view.getTag();


                                    if(holder != null) {

                                        if(holder.id == id && holder.assignmentType.equals(assignmentType)) {

                                            mSync = ((ImageView) view.findViewById(R.id.assignmentDownloadStatusIcon));
                                            mSync.setImageResource(R.drawable.g_synced_g);

                                        }
                                    }
                                }

                            } catch (Exception e) {

                            }

                        }

                        if(isRequestedToLaunch(SkillProfileFragment.this)) {

                            if(action == 0) {
                                showLoadingFileDialog(SkillProfileFragment.this, assignment.getFilesize());
                            }
                            else if(action == 3) {
                                if(downloadProgressDialog != null) {
                                    if(downloadProgressDialog.isShowing()) {
                                        dismissDialogLoadingFile();
                                        setDownloadProgressDialog(SkillProfileFragment.this, null);
                                    }
                                }

                                if(SkillProfileFragment.isRequestedToLaunch(SkillProfileFragment.this)) {

                                    // Launches after this completion when the first download was
                                    // enough, or when every assignment in the list is downloaded
                                    // or unsupported. Both flags are then cleared so later
                                    // completions do not launch again.
                                    if((isLaunchAfterFirstDownloadIsComplete(SkillProfileFragment.this)) || (countDownloadedAssignments() >= assignments.size()) ) { 
                                        playContent(SkillProfileFragment.this);
                                        SkillProfileFragment.setRequestedToLaunch(SkillProfileFragment.this, false);
                                        setLaunchAfterFirstDownloadIsComplete(SkillProfileFragment.this, false);
                                    }  
                                }
                            }
                            else if(action == 5) {
                                if(downloadProgressDialog != null) {
                                    if(downloadProgressDialog.isShowing()) {
                                        dismissDialogLoadingFile();
                                    }
                                }
                            }
                            else if(action == 2) {
                                Messenger.displayToast("assignment_file_download_failed", getRec(SkillProfileFragment.this));
                            }
                            else if(action == 4) {
                                if(downloadProgressDialog != null) {
                                    if(downloadProgressDialog.isShowing()) {
                                        dismissDialogLoadingFile();
                                        setDownloadProgressDialog(SkillProfileFragment.this, null);
                                    }
                                }
                                Messenger.displayToast("assignment_file_download_permanently_failed", getRec(SkillProfileFragment.this));
                            }
                        }
                    }
                } catch(Exception e) { }
            }
        });
    }

	/**
	 * Reached on the UI thread through the EventBus progress handler. It opens the loading dialog
	 * for an assignment in the list only while a launch is pending, passing the current progress
	 * so the dialog starts there once its instance arrives. The state value picks the phrase shown
	 * above the bar.
	 */
	@Override
    public synchronized void onAssignmentFileDownloadProgress(final int progress, String assignmentType, int id, final int state) {  // state hashing or downloading, etc

        Assignment assignment = null;

        for(Assignment a : assignments) {
            if(a.getAssignmentType().equals(assignmentType)) {
                if(a.getId() == id) {
                    assignment = a;
                    break;
                }
            }
        }

        if(rec == null || assignment == null) {
            if(downloadProgressDialog != null) {
                dismissDialogLoadingFile();
                downloadProgressDialog = null;
            }
            return;
        }

        try {
            if(requestedToLaunch){
                if(assignment.getId() == id && assignment.getAssignmentType().equals(assignmentType)) {
                    if(downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
                        showDialogLoadingFile(assignment.getFilesize(), progress);
                    }


                    if(downloadProgressDialog != null) {

                        // states: 2 downloading, 4 hashing, 6 decompressing, 8 encrypting
                        if(state == 2) {
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
                        } else if(state == 4) {
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
                        } else if(state == 6) {
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
                        } else if(state == 8) {
                            downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
                        }

                        downloadProgressDialog.setProgress(progress);
                    }
                } 
            }
        } catch (Exception e) { }
    }

    public void onThumbnailDownload(String url, int downloadingType) {
	}	

	/**
	 * Re-applies translated texts when the language changes. It does nothing until rec is set, and
	 * failures such as a missing view are ignored.
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		if(rec == null) {
			return;
		}

		try {
			i18n();
		} catch(Exception e) { }		
	}

	/**
	 * Unregistering here stops download events reaching a fragment that is not in front; onResume
	 * registers it again.
	 */
	@Override
	public synchronized void onPause() {
		//unregister self from event bus
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The first resume after onCreateView builds the UI, and later resumes only reload the profile
	 * and texts; failures in either path pop the fragment. The one-shot launchImmediately argument
	 * then triggers play. The isRegistered check matters because EventBus rejects registering the
	 * same subscriber twice.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();

		if(rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

		if(started) {
			try {
				initializeSkillProfile();
				i18n();
			} catch(Exception e) {
				getFragmentManager().popBackStack();
			}

		} else {
			try {				
				initializeSkillProfile();
				try {
					initializeUIComponents();
				} catch (Exception e){}
				
				i18n();
			} catch(Exception e) {				
				getFragmentManager().popBackStack();
			}
		}

		if(launchImmediately) {
			launchImmediately = false;
			play();
		}
		
		// Replays the launched screen's result, which was stored on the activity. launchAssignment
		// put requestCode in the arguments. The key is removed after use, so only the first
		// resume after a launch passes through onActivityResult, and the activity's result code
		// is reset to 0 below.
		Bundle args = getArguments();
		// Replays the launched screen's result, which the activity stores. Removing the key and
		// resetting the code to 0 makes this happen only once per launch.
		if(args != null && args.containsKey("requestCode")) {
			onActivityResult(args.getInt("requestCode"), ((ResultsInterface)getActivity()).getResultCode(), ((ResultsInterface)getActivity()).getResultIntent());
			args.remove("requestCode");
			((ResultsInterface)getActivity()).setResultCode(0);
		}
		
		started = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// Inflating a new view resets started and initializedOnce, so the next onResume builds the
		// list, header and buttons again for the new view.
		view = inflater.inflate(R.layout.skill_profile, parent, false);

		if(getId() == R.id.details) {			
			((LinearLayout)view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}

		started = false;
		initializedOnce = false;
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A user state update marks the loader's content as changed. A started loader then reloads in
	 * the background and onLoadFinished redraws the list.
	 */
	@Override
	public synchronized void onStateUpdate(int type, Bundle bundle) {
		// 1 signals a user state update
		if(type == 1) {
			if(mLoader != null) {
				mLoader.onContentChanged();
			}
		}
	}

	@Override
	public synchronized void onValidationUpdate(int activityId, String status) {
		if(rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), activityId, status, rec);
		} catch(Exception e) { }
	}	

	@Override
	public void onAssignmentFileDownloadPrioritized(AssignmentDownload download) { }

	@Override
	public void onAssignmentFileDownloadRemoved(AssignmentDownload download) { }

	/**
	 * The skill profile id comes from the "skillprofileid" entry of the bundle built in
	 * onActivityCreated.
	 */
	@Override
	public Loader<ArrayList<Assignment>> onCreateLoader(int id, Bundle args) {
		return new SkillProfileAssignemntsLoader(getActivity(), args.getInt("skillprofileid") , rec);
	}

	/**
	 * Copies the loaded items into the instance list, so the adapter's source stays the same list
	 * object. It then clamps the bookmark into range: a bookmark of 7 with 5 items becomes 4, and
	 * with no items size - 1 = -1 becomes 0; either way it is saved. The UI is built here when
	 * onResume could not build it yet, and header icons are drawn only once the profile has been
	 * loaded.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<Assignment>> loader,
			ArrayList<Assignment> assignments) {
		
		this.assignments.clear();

		for(Assignment assignment : assignments) {
			this.assignments.add(assignment);
		}
		
		int size = assignments.size();
		numOfAssignments = size;
		
		if(assignmentIndex >= size) {
			assignmentIndex = size - 1;
			assignmentIndex = assignmentIndex < 0 ? 0 : assignmentIndex;
			timeUtils.setBookmark(assignmentIndex);
		}
		
		AssignmentsExpandableListAdapter aa = null;
		
		if(listView != null) {
			aa = (AssignmentsExpandableListAdapter) listView.getExpandableListAdapter();
		}
		
		Logger.log(LOG_TAG, "Adapter is null:  " + (aa == null ? "true" : "false"));
		Logger.log(LOG_TAG, "mAdapter is null:  " + (mAdapter == null ? "true" : "false"));
		
		if(aa != null) {
			aa.notifyDataSetChanged();
		}
		
		initializeUIComponents();
		if(skillProfile != null) {			
			updateUIStatus(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Assignment>> loader) { }

	/**************** 
	 * Our Loader
	 ***************/
	public static class SkillProfileAssignemntsLoader extends AsyncTaskLoader<ArrayList<Assignment>> {

		ApplicationState rec;		
		int skillProfileId;
		ArrayList<Assignment> mAssignments;

		public SkillProfileAssignemntsLoader(Context context, int skillProfileId, ApplicationState rec) {
			super(context);
			this.rec = rec;
			this.skillProfileId = skillProfileId;
		}

		/**
		 * Registers itself in the fragment's static loader field so onStateUpdate can trigger a
		 * reload. With no cached list and the loader started, it forces a background load;
		 * otherwise it delivers the cached value.
		 */
		@Override
		public void onStartLoading() {
			setLoader(this);

			if(mAssignments == null && isStarted()) {
				forceLoad();
			} else {
				deliverResult(mAssignments);
			}

			super.onStartLoading();
		}

		@Override
		public ArrayList<Assignment> loadInBackground() {

			// Runs off the UI thread. It reads the user's assignments for this profile from the
			// database and fills in their statuses, which also updates the fragment's static
			// counts and sync lists.
			return buildAssignmentsList(rec.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(rec), skillProfileId), rec);

		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override public void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// Dropping the cached list makes the next start run a full background load again.
			mAssignments = null;

		}

	}

}
