/*
 * Shows one skill profile as a header plus an expandable list of its assignments, and lets the
 * user play them from a saved bookmark while queuing any downloads they need. onCreate reads the
 * profile id from the intent, loads the profile, then initializeAssignmentsList builds the shared
 * state: the supported assignments, per-status download counters, sync-playlist lists and per-row
 * test icon codes. The header, the list adapter, the launch gate and the download event handlers
 * all read that state. A launch passes through areDownloadsAllFinishedAndNoProblems, which can
 * show a download dialog and set requestedToLaunch. Later download events then drive the progress
 * dialog and call play, and onActivityResult advances the bookmark once an assignment finishes.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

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
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.PasswordEntryListener;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registered with EventBus only between onResume and onPause. It also receives download and state
 * callbacks through the two listener interfaces it implements.
 */
public class SkillProfileScreen extends OnPointFragmentActivity implements ApplicationEventListener, AssignmentDownloadProgressListener {
	
	private static final String LOG_TAG = "SkillProfileScreen";
	private static final boolean DBG = false;
	
	// Dialogs
	private static final int DIALOG_SKIP_COMPLETED_ASSIGNMENT     = 0;
	/**
	 * Ids passed to showDialog and built on first use in onCreateDialog. Any id not matched there
	 * is handed to SessionUtils.getSessionDialog.
	 */
	private static final int DIALOG_LAUNCH_NEXT_ASSIGNMENT        = 1;
	private static final int DIALOG_COMPLETED_SKILL_PROFILE       = 2;
	private static final int DIALOG_START_SKILL_PROFILE_OVER      = 3;
	private static final int DIALOG_CANNOT_TAKE_ASSIGNMENT 	      = 4;
	/**
	 * Closed with removeDialog rather than dismiss, so the next showDialog builds a fresh
	 * ProgressDialog and reassigns downloadProgressDialog.
	 */
	private static final int DIALOG_LOADING_FILE				  = 32;	
	
	//Activity List
	private static final int LAUNCH_SKILL_PROFILE_ASSIGNMENT 	  = 0;
	
	private boolean verboseMode;
	private boolean syncToggle;
	private boolean thumbnailMode;
	private DisplayMetrics metrics;
	/**
	 * Holds a default of 18 until onCreate replaces it with 18 scaled by the display's
	 * scaledDensity. At a density of 2.0 that gives 36 px, which changePadding adds to the row's
	 * right padding.
	 */
	private static int syncStatusIconWidth = 18;
	
    
	private ApplicationState rec;
	private SkillProfile skillProfile;
	private int skillProfileId = 0;
	/**
	 * The bookmark, an index into assignments for the next item to play. It can reach
	 * numOfAssignments after the last item finishes, and play treats that value as a request to
	 * start over.
	 */
	private int assignmentIndex = 0;
	private int numOfAssignments = 0;
	/**
	 * Set once the user accepts a download dialog. While it is true, download events show the
	 * progress dialog, and a finished download may call play.
	 */
	private boolean requestedToLaunch = false;
	/**
	 * Set by the not-in-order download dialog so that the next finished download starts play.
	 * Without it, play waits until completed reaches the profile's assignment count.
	 */
	private boolean launchAfterFirstDownloadIsComplete = false;
	private ArrayList<Assignment> assignments = new ArrayList<Assignment>();
	/**
	 * Parallel to assignments: one test icon code per supported assignment, at the same index,
	 * read by getChildView.
	 */
	private ArrayList<Integer> testStatuses = new ArrayList<Integer>();
	private AlertDialog skipAssignmentDialog;
	private Button playContentButton;
	private Button resetBookmarkButton;
	/**
	 * Read from the intent and consumed once, on the first onResume.
	 */
	private boolean launchImmediately = false;
	/**
	 * Stays false until the first onResume completes, so that resume skips a refresh onCreate has
	 * just done.
	 */
	private boolean started = false;
	/**
	 * Set by the Yes button of the skip dialog. The dialog's dismiss listener reads it to move on
	 * to the next item.
	 */
	private boolean playRequested = false;
	/**
	 * The single group row's data map. The expand and collapse listeners swap its "name" text
	 * between the show and hide phrases.
	 */
	private HashMap<String,String> group1;
	TimeUtils timeUtils;
	
	// UI
	View headerView; 
	ExpandableListView listView;
	private ProgressDialog downloadProgressDialog = null;
	
	/**
	 * Count supported assignments by download status 0, 1 and 2. Rebuilt from zero on each
	 * initializeAssignmentsList.
	 */
	private int notStarted = 0;
	private int inProgress = 0;
	private int completed = 0;
	/**
	 * Counts unsupported assignments; any one of them also sets problem.
	 */
	private int invalid = 0;
	/**
	 * Split the supported assignments by whether they are already in the user's sync playlist. The
	 * download dialogs use the two lists to decide what to add to the playlist and what to queue.
	 */
	private ArrayList<Assignment> inSyncList = new ArrayList<Assignment>();
	private ArrayList<Assignment> notInSyncList = new ArrayList<Assignment>();
	/**
	 * Set when an unsupported assignment is seen. It makes isItemAllowedToLaunch apply the order
	 * check, and makes the launch gate show the problem dialog.
	 */
	private boolean problem = false;
	private ExpandableListAdapter mAdapter;
	
	
	/**
	 * Events may arrive off the UI thread, so the handler hops to it before touching the progress
	 * dialog.
	 */
	@Subscribe
	public void handleAssignmentFileDownloadProgress(final DownloadProgressEvent e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onAssignmentFileDownloadProgress(e.getProgress(), e.getItemType(), e.getId(), e.getState());
			}
		});
		
	}
    
    public synchronized void initializeComponents() {
    	initializeAssignmentsList();
    }
    
    /**
     * Reloads the assignments from the database, drops unsupported ones and recomputes every
     * counter and list. It must run before initializeUIComponents, which sizes the list from
     * numOfAssignments.
     */
    private synchronized void initializeAssignmentsList() {
    	ArrayList<Assignment> skillProfileAssignments = rec.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(rec), skillProfileId);
    	// This counts every row returned, including unsupported ones, until the loop below has run.
    	numOfAssignments = skillProfileAssignments.size();
    	
    	int count = skillProfileAssignments.size();
    	
    	notStarted = 0;
		inProgress = 0;
		completed = 0;
		invalid = 0;
		inSyncList.clear();
		notInSyncList.clear();
    	
    	BaseExpandableListAdapter adapter = null;
    	// listView is still null on the first call from onCreate, because the UI is built
    	// afterwards. In that case nothing is notified.
    	if (listView!=null) {
    		adapter = (AssignmentsExpandableListAdapter)listView.getExpandableListAdapter();
    	}
    	// Both lists are cleared together so that testStatuses stays index-aligned with
    	// assignments.
    	assignments.clear();
    	testStatuses.clear();
		for (int i = 0; i < count; i++) {
			Assignment assignment = skillProfileAssignments.get(i);
			if (!assignment.isTypeSupported()) {
				invalid++;
				problem = true;
			} else {
				assignments.add(assignment);
				
				// Statuses 0, 1 and 2 are counted as not started, in progress and completed; any
				// other value is counted nowhere.
				int status = FileUtils.secureAssignmentDownloadStatus(assignment, rec);  
				if (status == 0) {
					notStarted++;
				} else if (status == 1) {
					inProgress++;
				} else if (status == 2) {
					completed++;
				}
				
				// Sync Icon
				if (rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignment.getId(), assignment.getAssignmentType())) {
					inSyncList.add(assignment);
				} else {
					notInSyncList.add(assignment);
				}
				
				// Test Icon
				ArrayList<Test> tests = rec.db.getUserAssignmentTests(PrefsUtils.getUserId(rec), assignment.getId(), assignment.getAssignmentType());
				int testCount = tests.size();
				int testCompleteCount = 0;
				boolean error = false;
				boolean pass = true;
				// Folds all of an assignment's tests into one icon code. [2,1] gives 1, [6,6]
				// gives 6, [6,3] gives 3 and [4] gives 4. An assignment with no tests gives 2,
				// because 0 == 0.
				for(int t=0; t<testCount; t++) {
					Test test = tests.get(t);
					if(test.getStatus()==3) {
						error = true;
					} 
					// Test statuses 1 and 2 count as complete, 3 marks an error, and any status
					// other than 6 clears pass.
					if(test.getStatus()==2 || test.getStatus()==1) {
						testCompleteCount++;
					}
					if(test.getStatus()!=6) {
						pass = false;	
					}
				}
				if (testCompleteCount==testCount) {
					testStatuses.add(testCount > 0 ? 1 : 2);
				} else if (!error && !pass) {
					// A mix without errors takes this branch before the pass and error checks:
					// [4,6] gives 4, while [3,4] has an error and gives 3.
					testStatuses.add(4);
				} else if (pass) {
					testStatuses.add(6);
				} else if (error) {
					testStatuses.add(3);
				} else {
					testStatuses.add(-1);
				}
			}
		}
		// From here the count covers supported assignments only. Child rows, the bookmark bounds
		// and play all rely on this count.
		numOfAssignments = assignments.size();
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		}
    }
    
    /**
     * On a missing profile this shows a toast and finishes the activity. Callers check
     * skillProfile for null afterwards so they stop their own work.
     */
    private synchronized void initializeSkillProfile() {
    	skillProfile = rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), skillProfileId);
    	if (skillProfile==null) {
    		Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
    		finish();
    		return;
    	}
    }
    
    /**
     * Right padding is 30 px, plus the sync icon width when that icon is shown, so the text does
     * not run under it. For example, 36 + 30 = 66 px at a density of 2.0.
     */
    private synchronized void changePadding(View view, boolean noSync) {
		TextView label = (TextView)view.findViewById(R.id.label);
        TextView descText = (TextView)view.findViewById(R.id.description);
        if (syncToggle && !noSync) {
        	label.setPadding(0, 0, syncStatusIconWidth+30, 0);
        	descText.setPadding(0, 0, syncStatusIconWidth+30, 0);
        } else {
           	label.setPadding(0, 0, 30, 0);
           	descText.setPadding(0, 0, 30, 0);
        }
	}
	
	
    /**
     * Needs skillProfile and numOfAssignments to be loaded already. It builds the header, list,
     * listeners and buttons once per activity instance.
     */
    private synchronized void initializeUIComponents() {
    	if (verboseMode) {
    		headerView = View.inflate(this, R.layout.skill_profile_top_verbose, null);
    	} else {
    		headerView = View.inflate(this, R.layout.skill_profile_top, null);
    	}

    	// Header is not interactive
    	headerView.setEnabled(false);
    	headerView.setFocusable(false);
    	
    	((TextView)headerView.findViewById(R.id.id_value)).setText(""+skillProfile.getId());
    	((TextView)headerView.findViewById(R.id.name_value)).setText(skillProfile.getName());
		((TextView)headerView.findViewById(R.id.description_value)).setText(skillProfile.getDescription());
		
		listView = (ExpandableListView)findViewById(R.id.list);
		listView.addHeaderView(headerView);
		listView.setSelectionAfterHeaderView();
		
		ArrayList<HashMap<String,String>> groupData = new ArrayList<HashMap<String,String>>();
		
		ArrayList<ArrayList<HashMap<String,Object>>> childData = new ArrayList<ArrayList<HashMap<String,Object>>>();
		ArrayList<HashMap<String,Object>> children = new ArrayList<HashMap<String,Object>>();
		// The group row exists only when there are assignments, but childData always gets one
		// child list.
		if (numOfAssignments>0) {
			group1 = new HashMap<String,String>();
			group1.put("name",rec.phrases.getPhrase("show_skillprofile_contents"));
			groupData.add(group1);
		}
		// The child maps are empty placeholders. getChildView reads assignments directly and
		// getChildrenCount returns assignments.size(), so these maps only give the adapter its
		// shape.
		for (int i=0;i<numOfAssignments;i++) {
			HashMap<String,Object> child = new HashMap<String,Object>();
			children.add(child);
		}
		childData.add(children);
		mAdapter = new AssignmentsExpandableListAdapter(this, groupData, childData);
		listView.setAdapter(mAdapter);
		
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				group1.put("name",rec.phrases.getPhrase("hide_skillprofile_contents"));
			}
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				group1.put("name",rec.phrases.getPhrase("show_skillprofile_contents"));
			}
		});
			
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Consumes every child click. If the row is blocked, the problem dialog is shown
				// when problem is set, otherwise the cannot-take dialog.
				if (isItemAllowedToLaunch(childPosition)) {
					// Launch Assignment.
					assignmentIndex = childPosition;
					launchAssignment();
				} else {
					if(problem) {
						showProblemDialog();
					} else {
						showDialog(DIALOG_CANNOT_TAKE_ASSIGNMENT);
					}
				}
				
				return true;
			}
		});
        
		// The group starts expanded, so the assignment rows are visible on entry.
		if (numOfAssignments>0 && listView!=null) {
			listView.expandGroup(0);
		}
		
		playContentButton = (Button)findViewById(R.id.play_content);
		playContentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				play();
			}
		});
		
		resetBookmarkButton = (Button)findViewById(R.id.reset_bookmark);
		resetBookmarkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Moves the bookmark back to the first row and writes 0 to the stored bookmark,
				// then redraws so the push pin moves.
				assignmentIndex = 0;
				rec.db.updateUserAssignmentBookmark(PrefsUtils.getUserId(rec), skillProfileId, "nugget", 0);
				((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
			}
		});
		
		// Adjust visibility of buttons based on number of assignments
		if(numOfAssignments < 1) {
			playContentButton.setVisibility(View.GONE);
		}
		if(numOfAssignments < 2) {
			resetBookmarkButton.setVisibility(View.GONE);
		}
		
		
    }
    
    /**
     * Recomputes the profile status from its assignments, then starts a sync if there are pending
     * updates.
     */
    private synchronized void updateSkillProfileStatus() {
    	Updater.updateSkillProfileStatus(skillProfileId, rec);
    	SyncUtils.syncWhenUpdatesExist(rec);
    }
    
    /**
     * Fills the header status from the profile's status code, as text in verbose mode or as an
     * icon otherwise. It then summarises the download state of all supported assignments.
     */
    private synchronized void updateUIStatus() {
    	int assignmentCount = numOfAssignments;
    	
    	if (verboseMode) {
    		TextView status = (TextView)headerView.findViewById(R.id.status_value);
    		TextView download = (TextView)headerView.findViewById(R.id.downloaded_value);
    		
    		// Update Status
    		if (skillProfile.getStatus()==6) {
    			status.setText(rec.phrases.getPhrase("status_not_attempted"));
    		} else if (skillProfile.getStatus()==4) {
    			 status.setText(rec.phrases.getPhrase("status_incomplete"));
    		} else if (skillProfile.getStatus()==2) {
    			status.setText(rec.phrases.getPhrase("status_completed"));
    		} else if (skillProfile.getStatus()==3) {
    			status.setText(rec.phrases.getPhrase("status_failed"));
    		} else if (skillProfile.getStatus()==8) {
    			 status.setText(rec.phrases.getPhrase("status_provisionally_completed"));
    		} 
    		
    		// Update Downloaded
    		int inProgress = 0;
			int completed = 0;
			
			boolean downloadComplete = false;
			
			// Scans in order: a status 1 stops the scan as in progress, and a 0 after any 2 stops
			// it too. For example, [2,0] and [0,2] show in progress, [0,0] not started and [2,2]
			// completed.
			for(int i=0; i<assignmentCount; i++) {
				int downloadStatus = FileUtils.secureAssignmentDownloadStatus(assignments.get(i), rec);
				if(downloadStatus==0) {
					inProgress++;
					if(completed > 0) {
						break;
					}
				} else if (downloadStatus==1) {
	    				downloadComplete = true;
	    				break;
	    		} else if (downloadStatus==2) {
					completed++;
				}
			}
			if(!downloadComplete) {
				if(inProgress > 0 && completed > 0) {
					download.setText(rec.phrases.getPhrase("download_in_progress"));
				} else if (completed == 0) {
					download.setText(rec.phrases.getPhrase("download_not_started"));
				} else {
					download.setText(rec.phrases.getPhrase("download_completed"));
				}
			} else {
				download.setText(rec.phrases.getPhrase("download_in_progress"));
			}
    	} else {
    		// Same scan and rules as the verbose branch, with red, yellow and green sync icons in
    		// place of phrases.
    		ImageView status = (ImageView)headerView.findViewById(R.id.status_icon);
    		ImageView download = (ImageView)headerView.findViewById(R.id.downloaded_icon);
    		
    		// Update Status
    		if (skillProfile.getStatus()==6) {
    			status.setImageResource(R.drawable.g_not_attempted);
    		} else if (skillProfile.getStatus()==4) {
    			 status.setImageResource(R.drawable.g_incomplete);
    		} else if (skillProfile.getStatus()==2) {
    			status.setImageResource(R.drawable.g_browsed);
    		} else if (skillProfile.getStatus()==3) {
    			status.setImageResource(R.drawable.g_failed);
    		} else if (skillProfile.getStatus()==8) {
				status.setImageResource(R.drawable.g_provisionally_complete);
		    } 
    		
    		// Update Downloaded
    		int inProgress = 0;
			int completed = 0;
			
			boolean downloadComplete = false;
			
			for(int i=0; i<assignmentCount; i++) {
				int downloadStatus = FileUtils.secureAssignmentDownloadStatus(assignments.get(i), rec);
				if(downloadStatus==0) {
					inProgress++;
					if(completed > 0) {
						break;
					}
				} else if (downloadStatus==1) {
	    				downloadComplete = true;
	    				break;
	    		} else if (downloadStatus==2) {
					completed++;
				}
			}
			if(!downloadComplete) {
				if(inProgress > 0 && completed > 0) {
					download.setImageResource(R.drawable.g_synced_y);
				} else if (completed == 0) {
					download.setImageResource(R.drawable.g_synced_r);
				} else {
					download.setImageResource(R.drawable.g_synced_g);
				}
			} else {
				download.setImageResource(R.drawable.g_synced_y);
			}
    	}
    }
    
    /**
     * Returns without launching if the gate fails; the gate may have shown a dialog first. The
     * bookmark is saved before the child screen starts, and its result comes back in
     * onActivityResult.
     */
    private synchronized void launchAssignment() {
    	if ( !areDownloadsAllFinishedAndNoProblems() ) {
    		return;
    	}
    	
    	Assignment assignment = assignments.get(assignmentIndex);
        Intent intent = new Intent(SkillProfileScreen.this, AssignmentScreen.class);
        intent.putExtra("com.garsavo.opmw.id", assignment.getId());
        intent.putExtra("com.garsavo.opmw.type", assignment.getAssignmentType());
        if (!skillProfile.isShowPrompts()) {
        	intent.putExtra("com.garsavo.opmw.launchImmediately", true);
        }
        timeUtils.setBookmark(assignmentIndex);
        startActivityForResult(intent, LAUNCH_SKILL_PROFILE_ASSIGNMENT);
        
    }
    
    /**
     * playRequested is cleared first, so a later dismiss of the skip dialog cannot chain again. An
     * index past the end offers a start-over, and an item with status 2 or 8 offers a skip unless
     * that dialog is already showing.
     */
    private synchronized void play() {
    	playRequested = false;
    	if (assignmentIndex>=numOfAssignments) {
    		showDialog(DIALOG_START_SKILL_PROFILE_OVER);
    		return;
    	}
    	Assignment assignment = assignments.get(assignmentIndex);
    	if ((assignment.getStatus()==2)||(assignment.getStatus()==8)) {
    		if (skipAssignmentDialog==null || !skipAssignmentDialog.isShowing()) {
    			showDialog(DIALOG_SKIP_COMPLETED_ASSIGNMENT);
    		}
    	} else {
    		launchAssignment();
    	}
    }
    
    /**
     * Any row is allowed only when the profile is not in order and there is no problem. Otherwise
     * an earlier row with status 4 or 6 blocks it. With statuses [2,4,6], row 1 is allowed and row
     * 2 is blocked; row 0 is always allowed.
     */
    private synchronized boolean isItemAllowedToLaunch(int childPosition) {
    	if (!skillProfile.isInOrder() && !problem) return true;
    	
    	for (int i=childPosition-1;i>=0;i--) {
    		int status = assignments.get(i).getStatus();
    		if ((status==4) || (status==6)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Needs headerView and both buttons to exist, so it runs after initializeUIComponents.
     */
    private synchronized void i18n() {
    	setTitle(rec.phrases.getPhrase("skill_profile_header"));
		((TextView)headerView.findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
		((TextView)headerView.findViewById(R.id.name)).setText(rec.phrases.getPhrase("name"));
		((TextView)headerView.findViewById(R.id.description)).setText(rec.phrases.getPhrase("description"));
		playContentButton.setText(rec.phrases.getPhrase("view_content"));
		resetBookmarkButton.setText(rec.phrases.getPhrase("reset_bookmark"));
    	if (verboseMode) {
    		((TextView)headerView.findViewById(R.id.download)).setText(rec.phrases.getPhrase("download"));
    		((TextView)headerView.findViewById(R.id.status)).setText(rec.phrases.getPhrase("status"));
    	}
    }
    
    /**
     * Returns true only when there is no problem and the needed files are downloaded. Otherwise it
     * shows a dialog, registers a one-shot answer listener and returns false; any launch then
     * happens later from the download events.
     */
    private boolean areDownloadsAllFinishedAndNoProblems() {
    	
    	// Problem
    	if ( problem ) {
    		showProblemDialog();
    		return false;
    	}
    	
    	// In order, every supported assignment must be downloaded. The check uses the completed
    	// count from the last initializeAssignmentsList.
    	if ( skillProfile.isInOrder()) {
    		
    		// Are all downloads completed?
			if ( completed < assignments.size()) { 
				
				Bundle args = new Bundle();
				args.putString("title", rec.phrases.getPhrase("assignment_message_download_header"));
				
				// The message asks to add items to sync only when some assignment is outside the
				// sync playlist.
				if (notInSyncList.size() > 0)
				{
					args.putString("message", rec.phrases.getPhrase("lp_add_to_sync"));
				} else {					
					args.putString("message", rec.phrases.getPhrase("lp_downloading"));
				}
								
				// On "yes" this adds the missing items to the sync playlist and puts both lists at
				// the top of the low-priority queue. It then sets requestedToLaunch so the events
				// can start play. Any other answer finishes the activity.
				SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
					@Override	
					public void onPasswordEntry(String answer) {
							
						if ( answer.equals("yes")) {
							
							// Add assignments to the sync playlist and the download queue
							if (SkillProfileScreen.this.notInSyncList.size() > 0)
							{
								for(Assignment a : SkillProfileScreen.this.notInSyncList) {
									
									Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(), SkillProfileScreen.this.rec);
								}
			    			}
							
							if (SkillProfileScreen.this.inSyncList.size() > 0) {
								SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
									public void run() {
										SkillProfileScreen.this.rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(SkillProfileScreen.this.inSyncList);
									}
								});
							}
							if (SkillProfileScreen.this.notInSyncList.size() > 0) {
								SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
									public void run() {
										SkillProfileScreen.this.rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(SkillProfileScreen.this.notInSyncList);
									}
								});
							}
							
							// Launch
							requestedToLaunch = true;
							
						} else {
							// Stop
							finish();
						}
					}
				});
		
				showDialog(DialogID.DIALOG_SKILLPROFILE_DOWNLOAD);
				
				return false;
			}
    	} else {
    		// is the current assignment downloaded?
			if ( completed < assignments.size() &&
				 2 != FileUtils.secureAssignmentDownloadStatus(assignments.get(assignmentIndex), rec)) {

				SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
					@Override	
					public void onPasswordEntry(String answer) {
						
						// "single" queues only the current item at high priority and adds it to
						// sync if needed. Any other answer also queues every other item at low
						// priority. Both set launchAfterFirstDownloadIsComplete, so the next
						// finished download starts play.
						if ( answer.equals("single") ) {
							
								// Captured as a final local so the Runnable still queues this item
								// even if the bookmark changes meanwhile.
								final Assignment target = assignments.get(assignmentIndex);
								
								SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
									public void run() {
										
										SkillProfileScreen.this.rec.assignmentPool.addHighPriorityAssignment(target);
									}
								});
								
								if (SkillProfileScreen.this.notInSyncList.contains(target)) {									
									Updater.updateAssignmentAddedToSyncPlaylist(target.getId(), target.getAssignmentType(), SkillProfileScreen.this.rec);
								}
								
								requestedToLaunch = true;
								launchAfterFirstDownloadIsComplete = true;
								
								
						} else {
							final Assignment assignment = assignments.get(assignmentIndex);
							
							SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
								public void run() {
									
								SkillProfileScreen.this.rec.assignmentPool.addHighPriorityAssignment(assignment);
								}
							});
							
							if (SkillProfileScreen.this.notInSyncList.size() > 0)
							{
								
								for(Assignment a : SkillProfileScreen.this.notInSyncList) {
									
									Updater.updateAssignmentAddedToSyncPlaylist(a.getId(), a.getAssignmentType(), SkillProfileScreen.this.rec);
									
								}
							}
							if (SkillProfileScreen.this.inSyncList.size() > 0) {
								SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
									public void run() {
										SkillProfileScreen.this.rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(SkillProfileScreen.this.inSyncList);
									}
								});
							}
							if (SkillProfileScreen.this.notInSyncList.size() > 0) {
								SkillProfileScreen.this.rec.useTransferService(new Runnable() { 
									public void run() {
										SkillProfileScreen.this.rec.assignmentPool.addAssignmentsToTopOfLowPriorityQueue(SkillProfileScreen.this.notInSyncList);
									}
								});
							}
							
							requestedToLaunch = true;
							launchAfterFirstDownloadIsComplete = true;
						}
					}
				});
		
				showDialog(DialogID.DIALOG_SKILLPROFILE_DOWNLOAD_NOT_IN_ORDER);
				return false;
			}
    	}
		return true;

    }
    
    /**
     * Posts through runOnUiThread so it can be called from any thread.
     */
    private void showProblemDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(DialogID.DIALOG_LP_PROBLEM);
			}
		});
    }
    
    // Interface Overrides
    
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        rec = (ApplicationState)getApplication();
		
        // Android requires requestWindowFeature before setContentView. The custom title is skipped
        // when the intent carries "col" and on Honeycomb and later.
        if (!getIntent().hasExtra("col") && !ActivityHelper.isHoneycomb()) {
	    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.skill_profile);
        
        if (!getIntent().hasExtra("col")) {
        	SessionUtils.setupTitleBar(this, rec, true);
        }
        
        metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        syncStatusIconWidth = (int)(18 * metrics.scaledDensity);
        
        Intent intent = getIntent();
        // Without a profile id the screen cannot load anything, so it shows a toast and finishes.
        if (intent.hasExtra("com.garsavo.opmw.id")) {
        	skillProfileId = intent.getIntExtra("com.garsavo.opmw.id", -1);
        	if (intent.hasExtra("com.garsavo.opmw.launchImmediately")) {
        		launchImmediately = intent.getBooleanExtra("com.garsavo.opmw.launchImmediately", false);
        	}
        } else {
        	Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
        	finish();
        	return;
        }
        
        verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
        syncToggle = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_toggle", true);
        thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);
        
        initializeSkillProfile();
        // initializeSkillProfile has already called finish; this return stops the rest of the
        // setup.
        if (skillProfile == null) {
        	return;
        }
        
        timeUtils = new TimeUtils(rec, skillProfileId, "skill_profile");
        // Restores the bookmark that earlier sessions stored for this profile.
        assignmentIndex = timeUtils.getBookmark();
        
        // The order matters: the list first sets numOfAssignments, the UI then creates headerView,
        // and the status and phrase updates write into that header.
        initializeComponents();
        initializeUIComponents();
        updateUIStatus();
        i18n();
    }

    /**
     * Registers with EventBus and marks this activity as the active one for the session. When
     * returning to the screen it reloads all data, and it runs a launch the intent asked for.
     */
    @Override
    public synchronized void onResume() {
	   super.onResume();
	   
	   // Set Instance Variables
       if (rec==null) {
    	   rec = (ApplicationState)getApplication();
       }
       
       // greenrobot EventBus rejects a second registration of the same subscriber, so registration
       // is checked first.
       if(!EventBus.getDefault().isRegistered(this)) {
   		EventBus.getDefault().register(this);
   	   }
       
       // Assigning this Activity as the active one for session's purpose.
       rec.setActiveActivity(this);
       
       // Refresh contents when returning to the screen
       if (started) {
	        initializeSkillProfile();
	        if (skillProfile == null) {
	        	return;
	        }
	        initializeComponents();
	        updateUIStatus();
	        i18n();
       }
       
       // Launch
       if (launchImmediately) {
       	// Cleared before play so the launch happens only once, even if the screen resumes again.
       	launchImmediately = false;
       	play();
       }
       
       started = true;
    }
    
    /**
     * Matches the event to an assignment by type and id, and closes the progress dialog if none
     * matches. It rebuilds the list, and while a launch is requested it handles actions 0, 2, 3, 4
     * and 5 as the branches below do.
     */
    @Subscribe
    public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent e) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int action = e.getAction();
				String itemType = e.getAssignmentType();
				int id = e.getId(); 
				
				Assignment target = null;
					
				for(Assignment a : assignments) {
						
					if ( a.getAssignmentType().equals(itemType) && a.getId() == id ) {
						
						target = a;
						break;
					}
				}
				
				if ( rec == null || target == null ) {
					removeDialog(DIALOG_LOADING_FILE);
					downloadProgressDialog = null;
					return;
				}
				
				try {
					// Is it worth updating at all?
					if ( target.getId() != id || !itemType.equals(itemType) ) {
						return;
					}
					
					// Rebuilt so that completed and the row icons reflect the new file state
					// before any launch check.
					initializeAssignmentsList();
				
					if ( requestedToLaunch ) {
						if ( action == 0 ) {
							showDialog(DIALOG_LOADING_FILE);
							
							// showDialog has just built the dialog through onCreateDialog, which
							// sets downloadProgressDialog, so its bar can be sized to the file.
							downloadProgressDialog.setMax(target.getFilesize());
							downloadProgressDialog.setProgress(0);
						} else if (action == 3 ) {
							if ( downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
								removeDialog(DIALOG_LOADING_FILE);
								downloadProgressDialog = null;
							}
							
							// The in-order path waits until completed reaches the profile's
							// assignment count; the not-in-order path launches on the first
							// finish. Both flags are then cleared so later completions do not
							// relaunch.
							if ( requestedToLaunch && ( launchAfterFirstDownloadIsComplete || completed >= skillProfile.getNumOfAssignments() )) {

								play();
								
								requestedToLaunch = false;
								launchAfterFirstDownloadIsComplete = false;
							}
							
						} else if ( action == 2) {
							Messenger.displayToast("assignment_file_download_failed", rec);
						} else if ( action == 4) {
							if ( downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
								removeDialog(DIALOG_LOADING_FILE);
								downloadProgressDialog = null;
							}
							
							Messenger.displayToast("assignment_file_download_permanently_failed", rec);
						} else if ( action == 5) {
							if ( downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
								removeDialog(DIALOG_LOADING_FILE);
								downloadProgressDialog = null;
							}
						}
					}
				} catch (Exception ex) {
					// Ignored
				}
			}	
		});
	}
    
	/**
	 * Runs on the UI thread through handleAssignmentFileDownloadProgress. It only shows progress
	 * while a launch is requested, sizes the bar to the file size, and sets the message for states
	 * 2, 4, 6 and 8. Other states keep the current message.
	 */
	@Override
	public synchronized void onAssignmentFileDownloadProgress(final int amountComplete, String itemType, int id, int state) {
		
		Assignment target = null;
		
		for(Assignment a : assignments) {
			
			if ( a.getAssignmentType().equals(itemType) && a.getId() == id ) {
				
				target = a;
				break;
			}
		}
		
		// A progress event for an item not in this profile closes any open progress dialog.
		if ( target == null ) {
			removeDialog(DIALOG_LOADING_FILE);
			downloadProgressDialog = null;
			return;
		}
		
		final Assignment t = target;
		
		try {
			// Is it worth updating at all?
			if ( !requestedToLaunch || ( t.getId() != id )) 
				return;
	
			if ( requestedToLaunch ) {
				// Check to see if dialog is already created and showing
				if ( downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
					showDialog(DIALOG_LOADING_FILE);
				}
				
				if(downloadProgressDialog != null) {
					downloadProgressDialog.setMax(t.getFilesize());
					downloadProgressDialog.setProgress(amountComplete);
					if (state == 2) {
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
					} else if (state == 4) {
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
					} else if (state == 6) {
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
					} else if (state == 8) {
						downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
					}
				}
			}	
		} catch ( Exception e ) {
			// Ignored
		}
	}
	
	@Override
 	public void onAssignmentFileDownloadPrioritized(AssignmentDownload download) {
 		
 	}

 	@Override
 	public void onAssignmentFileDownloadRemoved(AssignmentDownload download) {
 		
 	}

 	public void onThumbnailDownload(String assignmentType, int id) {
 		
 	}

    /**
     * Unregisters here to pair with the registration in onResume, and hands the session back.
     */
    @Override
    public synchronized void onPause() {
       super.onPause();
       EventBus.getDefault().unregister(this);
       // Resetting Session variables
       rec.resetActiveActivity(this);
    }

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec==null) return;
		try {
			i18n();
		} catch (Exception e) {
    		// Ignored
	    }
	}

	/**
	 * Type 1 reloads the profile; if it is gone the screen shows a toast and finishes. Otherwise
	 * it rebuilds the list, refreshes the header if the profile changed, clamps and saves the
	 * bookmark, and invalidates the list.
	 */
	@Override
	public synchronized void onStateUpdate(int stateUpdateType, Bundle bundle) {
		if (stateUpdateType==1) {
			SkillProfile newSkillProfile = rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), skillProfileId);
			if (newSkillProfile==null) {
				Messenger.displayToast("generic_error_item_removed_on_server", -4, rec);
				finish();
				return;
			} else {
				// Update number of assignments
	    		initializeAssignmentsList();
	    		
     			if (!newSkillProfile.equals(skillProfile)) {
     				initializeSkillProfile();
     				try {
     					updateUIStatus();
     				} catch (Exception e) {
     					// Ignored
     				}
     			}
				// From here numOfAssignments follows the supported assignments in the rebuilt list.
				numOfAssignments = assignments.size();
				
				// Reverify Bookmark
				if (assignmentIndex>=numOfAssignments) {
					assignmentIndex = Math.max(numOfAssignments-1, 0);
				}
				for (int i=assignmentIndex;i>0;i--)	{
	    			Assignment assignment = assignments.get(i);
	    			int status = assignment.getStatus();
	    			if((status==1) && (status==8)) {
	    				assignmentIndex--;
	    			}
	    		}
				// Saves the bookmark after clamping so a later session does not restore an
				// out-of-range index.
				timeUtils.setBookmark(assignmentIndex);
				
				((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetInvalidated();
			}
		}
	}
	
	@Override
	public synchronized void onValidationUpdate(int validationType, String validatedValue) {
		if (rec==null) return;
		try {
			ValidationUtils.processActivityValidationRequest(this, validationType, validatedValue, rec);
		} catch (Exception e) {
    		// Ignored
	    }
	}
    
    /**
     * After an assignment returns, this rebuilds the list and recomputes the profile status. If
     * the item is now status 2 or 8, it advances the bookmark. With 3 items and item 1 just
     * finished, the index becomes 2 and the next dialog is shown with 3 and 3.
     */
    @Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    	case LAUNCH_SKILL_PROFILE_ASSIGNMENT:
    		initializeAssignmentsList();
    		// Read after the rebuild, so the status checked is the one the assignment screen just
    		// saved.
    		Assignment assignment = assignments.get(assignmentIndex);
    		updateSkillProfileStatus();
    		if ((assignment.getStatus()==2)||(assignment.getStatus()==8)) {
    			assignmentIndex++;
    			if (assignmentIndex<numOfAssignments) {
    				showDialog(DIALOG_LAUNCH_NEXT_ASSIGNMENT);
    				// Saved only when another item remains. After the last item, the in-memory
    				// index equals numOfAssignments, which play treats as a start-over.
    				timeUtils.setBookmark(assignmentIndex);
    			} else {
    				if (skillProfile.isInOrder()) {
    					showDialog(DIALOG_COMPLETED_SKILL_PROFILE);
    					SyncUtils.syncWhenUpdatesExist(rec);
    				}
    			}
    		}
    		break;
    	}
    }
    
    /**
     * Managed dialogs are built once per id and cached until removeDialog. onPrepareDialog
     * refreshes the titles that depend on assignmentIndex.
     */
    @Override
	public synchronized Dialog onCreateDialog(int id) {
    	if(id == DIALOG_LOADING_FILE) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
			progress.setIndeterminate(false);
			progress.setCancelable(true);
			progress.setOnDismissListener( new Dialog.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {}
			});
			// Cancel stops the current transfer in the pool. Hide clears requestedToLaunch so
			// later progress events stop reopening the dialog.
			progress.setButton(rec.phrases.getPhrase("cancel_download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					rec.assignmentPool.cancelCurrentAssignmentDownload();
				}	
			});
			progress.setButton2(rec.phrases.getPhrase("hide_download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requestedToLaunch = false;
					removeDialog(DIALOG_LOADING_FILE);
				}
			});

			
			// Kept in a field so the download event handlers can update its progress and message.
			downloadProgressDialog = progress;
			return downloadProgressDialog;
		} else if(id == DIALOG_SKIP_COMPLETED_ASSIGNMENT) {
    		// Yes advances the bookmark and sets playRequested; No launches the completed item
    		// anyway. The dismiss listener then moves on, so completed items 0 and 1 with item 2
    		// pending give two skip prompts and then a launch of item 2.
    		skipAssignmentDialog = new AlertDialog.Builder(SkillProfileScreen.this)
    															        .setTitle(String.format(rec.phrases.getPhrase("skill_profile_skip_completed_assignment_header"), assignmentIndex+1, numOfAssignments))
																	 	.setMessage(rec.phrases.getPhrase("skill_profile_skip_completed_assignment_text"))
																        .setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
																             public void onClick(DialogInterface dialog, int whichButton) {
																            	 assignmentIndex++;
																            	 ((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
																            	 playRequested = true;
																             }
																         }
																        )
																        .setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
																            public void onClick(DialogInterface dialog, int whichButton) {
																               launchAssignment();
																            }
																        })
																     .create();
    		skipAssignmentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs after either button dismisses the dialog, but only the Yes path set
					// playRequested.
					if (playRequested) {
						if (assignmentIndex>=numOfAssignments) {
				    		showDialog(DIALOG_COMPLETED_SKILL_PROFILE);
				    	}else{
				    		play();	
				    	}
					}
					
				}
			});
    		return skipAssignmentDialog;
    	} else if(id == DIALOG_LAUNCH_NEXT_ASSIGNMENT) {
    		// The bookmark was already advanced in onActivityResult, so Yes plays the next item
    		// directly.
    		return new AlertDialog.Builder(SkillProfileScreen.this)
    																         .setTitle(String.format(rec.phrases.getPhrase("skill_profile_launch_next_assignment_header"), assignmentIndex+1, numOfAssignments))
    																         .setMessage(rec.phrases.getPhrase("skill_profile_launch_next_assignment_text"))
    																         .setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    																             public void onClick(DialogInterface dialog, int whichButton) {
    																            	 play();
    																             }
    																          }
    																         )
    																         .setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    																            public void onClick(DialogInterface dialog, int whichButton) {
    																            }
    																          }
    																         )
    																         .create();
    	} else if(id == DIALOG_COMPLETED_SKILL_PROFILE) {
    		return new AlertDialog.Builder(SkillProfileScreen.this)
			         										 .setTitle(rec.phrases.getPhrase("skill_profile_completed_header"))
			         										 .setMessage(rec.phrases.getPhrase("skill_profile_completed_text"))
			         										 .setPositiveButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {
			         											 public void onClick(DialogInterface dialog, int whichButton) {
			         												 // Recomputes the profile status and starts a sync if
			         												 // there are pending updates.
			         												 updateSkillProfileStatus();
			         											 }
														      })
														 .create();
    	} else if(id == DIALOG_START_SKILL_PROFILE_OVER) {
    		return new AlertDialog.Builder(SkillProfileScreen.this)
			 										 .setTitle(rec.phrases.getPhrase("skill_profile_start_over_header"))
			 										 .setMessage(rec.phrases.getPhrase("skill_profile_start_over_text"))
			 										 .setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
			 											 public void onClick(DialogInterface dialog, int whichButton) {
			 												// Moves the bookmark back to the first row and
			 												// replays from there.
			 												assignmentIndex=0;
			 												 ((BaseExpandableListAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
			 												 play();
			 											 }
			 										 }
			 										 )
			 										 .setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
			 											 public void onClick(DialogInterface dialog, int whichButton) {
			 												
			 											 }
			 										 }
			 										 )
			 										 .create();
		} else if(id == DIALOG_CANNOT_TAKE_ASSIGNMENT) {
		  		  return new AlertDialog.Builder(SkillProfileScreen.this)
		  		                               .setTitle(rec.phrases.getPhrase("skill_profile_cannot_take_assignment_header"))
		  		                               .setMessage(rec.phrases.getPhrase("skill_profile_cannot_take_assignment_text"))
		  		  							   .setPositiveButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {
		  		                                    public void onClick(DialogInterface dialog, int whichButton) {
		  		                                    }
		  		                               })
		  		                               .create();
			} 
    	// Other ids, such as the download and problem dialogs from DialogID, are built by the
    	// shared session code.
    	return SessionUtils.getSessionDialog(id, null, rec);
	}
    
    @Override
    public synchronized void onPrepareDialog(int id, Dialog dialog) {
    	// Cached dialogs would otherwise keep the position numbers from when they were first
    	// built.
    	if (id==DIALOG_SKIP_COMPLETED_ASSIGNMENT) {
    		dialog.setTitle(String.format(rec.phrases.getPhrase("skill_profile_skip_completed_assignment_header"), assignmentIndex+1, numOfAssignments));
    	} else if (id==DIALOG_LAUNCH_NEXT_ASSIGNMENT) {
    		dialog.setTitle(String.format(rec.phrases.getPhrase("skill_profile_launch_next_assignment_header"), assignmentIndex+1, numOfAssignments));
    	}
	}
    
    @Override 
	public void setTitle (CharSequence title) {
    	// Sends title changes to the session title bar rather than the default window title.
    	SessionUtils.setTitle(this, title);
	}


    // UI/UX Classes
    
    public static class AssignmentListItemHolder {
		/**
		 * Stored in each row's tag so that recycled rows skip findViewById.
		 */
		public TextView label;
		public TextView description;
		public ImageView mDownloadStatus;
		public ImageView iv;
		public ImageView test;
		public ImageView typeIcon;
		public ImageView thumbIcon;
		public ImageView pushPin;
	}


	/**
	 * One group whose "name" binds to the header text. Children bind nothing through the base
	 * class (null from, empty to) and are drawn from the outer assignments in getChildView.
	 */
	public class AssignmentsExpandableListAdapter extends SimpleExpandableListAdapter {

		LayoutInflater inflater;
		Activity context;
		
		public AssignmentsExpandableListAdapter(Activity context2,
				ArrayList<HashMap<String, String>> groupData,
				ArrayList<ArrayList<HashMap<String, Object>>> childData) {
			
			super(
                    context2,
                    groupData,
                    R.layout.skill_profile_contents,
                    new String[] { "name" },
                    new int[] { R.id.name },
                    childData,
                    R.layout.assignmentsrow,						// childView resource ID
                    null,											// from
                    new int[] {} 									// to
            );
			
			context = context2;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Follows the live assignments list rather than the placeholder childData, so the row
			// count updates after each rebuild.
			return assignments.size();
		}
		
		 @Override
		 public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			 View rowView = null;
			 AssignmentListItemHolder holder;
		       	 
			// Do Content
			if (convertView == null) {
				inflater = context.getLayoutInflater();
				
	            rowView = inflater.inflate(R.layout.assignmentsrow, null);
				
                holder = new AssignmentListItemHolder();
                holder.label = (TextView)rowView.findViewById(R.id.label);
                holder.description = (TextView)rowView.findViewById(R.id.description);
                holder.mDownloadStatus =(ImageView)rowView.findViewById(R.id.assignmentDownloadStatusIcon);
                holder.iv = (ImageView)rowView.findViewById(R.id.assignmentStatusIcon);
                holder.test = (ImageView)rowView.findViewById(R.id.testStatusIcon);
                holder.typeIcon = (ImageView)rowView.findViewById(R.id.icon);
                holder.thumbIcon = (ImageView) rowView.findViewById(R.id.thumb);
                holder.pushPin = (ImageView) rowView.findViewById(R.id.pushpin);
                
                rowView.setTag(holder);
            } else {
            	holder = (AssignmentListItemHolder) convertView.getTag();
            	rowView = convertView;
            }
       		
            Assignment assignment = assignments.get(childPosition);
			String itemType = assignment.getAssignmentType();
			
			holder.label.setText(assignment.getName());
			holder.description.setText(assignment.getDescription());
			
			// The push pin marks the bookmarked row. When the bookmark is past the end, the pin
			// moves to the first row to show that play will start over.
			if (assignmentIndex == childPosition)
			{
				holder.pushPin.setVisibility(View.VISIBLE);
			} else if (( childPosition == 0 ) && (assignmentIndex >= assignments.size()) )
			{
				holder.pushPin.setVisibility(View.VISIBLE);
			} else {
				holder.pushPin.setVisibility(View.GONE);
			}
			
			// Do Download Icon
			if (itemType.equals("nugget")) {
				int status = FileUtils.secureAssignmentDownloadStatus(assignment, rec);  
				if (status == 0) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);	
				} else if (status == 1) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);	
				} else if (status == 2) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
				}
				// Nugget rows hide the download icon when sync is toggled off or the nugget type
				// is cellcast. Padding then drops the icon's extra width.
				if(syncToggle && !((Nugget)assignment).getType().toLowerCase().equals("cellcast"))
				{
					holder.mDownloadStatus.setVisibility(View.VISIBLE);
					changePadding(rowView, false);
				}else
				{
					holder.mDownloadStatus.setVisibility(View.GONE);
					changePadding(rowView, true);
				}
				
				
			} else if (itemType.equals("course") || itemType.equals("scorm")) {
				int status = FileUtils.secureAssignmentDownloadStatus(assignment, rec);  
				if (status == 0) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);	
				} else if (status == 1) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);	
				} else if (status == 2) {
					holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
				}
				if(syncToggle) {
					holder.mDownloadStatus.setVisibility(View.VISIBLE);
				} else {
					holder.mDownloadStatus.setVisibility(View.GONE);
				}
				changePadding(rowView, false);
			} else if (itemType.equals("testset")) {
				// Test sets have no downloaded file, so no download icon is shown.
				holder.mDownloadStatus.setVisibility(View.GONE);
			}
			
			// Do Thumbnail
			if(thumbnailMode) {
				File directory = new File(Path.THUMBNAIL_DIRECTORY);
                FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
				if (itemType.equals("nugget")) {
					directory = new File(directory,"n"+assignment.getId());
				} else if (itemType.equals("course") || itemType.equals("scorm")) {
					directory = new File(directory,"c"+assignment.getId());
				} else if (itemType.equals("testset")) {
					directory = new File(directory,"a"+assignment.getId());
				}
				
				
				 boolean notype = false;
				 if(directory.exists() && (directory.length()>48)) {
					 try {
						 BitmapDrawable bd = new BitmapDrawable(directory.getAbsolutePath());
						 holder.thumbIcon.setImageDrawable(bd);
					 } catch(Exception e) {
						 notype = true;
					 }
				 } else {
					 notype = true;
				 }
				 if(notype) {
					if (itemType.equals("nugget")) {
						Nugget n = (Nugget) assignment;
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
						} else {
							holder.thumbIcon.setImageResource(R.drawable.notype);
						}
					} else if (itemType.equals("course") || itemType.equals("scorm")) {
						holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
					} else if (itemType.equals("testset")) {
						holder.thumbIcon.setImageResource(R.drawable.test_thumb);
					}
				 }
				 holder.thumbIcon.setVisibility(View.VISIBLE);
			} else {
				// Do Type Icon
				if (itemType.equals("nugget")) {
					Nugget n = (Nugget) assignment;
					if(n.getType().equals("video")) {
						holder.typeIcon.setImageResource(R.drawable.g_video);
					} else if(n.getType().equals("audio")) {
						holder.typeIcon.setImageResource(R.drawable.g_audio);
					} else if(n.getType().equals("powerpoint")) {
						holder.typeIcon.setImageResource(R.drawable.g_slides);
					} else if(n.getType().equals("cellcast")) {
						holder.typeIcon.setImageResource(R.drawable.g_cellcast);
					} else if(n.getType().equals("html")) {
						holder.typeIcon.setImageResource(R.drawable.g_texthtml);
					} else if(n.getType().equals("pdf")) {
						holder.typeIcon.setImageResource(R.drawable.pdf_thumb);
					} else {
						holder.typeIcon.setImageResource(R.drawable.notype);
					}
				} else if (itemType.equals("course") || itemType.equals("scorm")) {
					holder.typeIcon.setImageResource(R.drawable.g_courses);
				} else if (itemType.equals("testset")) {
					holder.typeIcon.setImageResource(R.drawable.g_tests);
				}
				holder.thumbIcon.setVisibility(View.GONE);
			}
			
			// Handle Assignment Status
			
			if (assignment.getStatus()==6) { 
		    	holder.iv.setImageResource(R.drawable.g_not_attempted);
		    } else if (assignment.getStatus()==4) {
		    	holder.iv.setImageResource(R.drawable.g_incomplete);
		    } else if (assignment.getStatus()==2) {
		    	   holder.iv.setImageResource(R.drawable.g_browsed);
		    } else if (assignment.getStatus()==8) {
	    	   holder.iv.setImageResource(R.drawable.g_provisionally_complete);
		    } else if (assignment.getStatus()==3) {
			    	   holder.iv.setImageResource(R.drawable.g_failed);
		    }
			// Show iv
			holder.iv.setVisibility(View.VISIBLE);
			
			// Handle Test Status
			
			int testStatus = testStatuses.get(childPosition);
			
		    if(testStatus==1) {
		    	holder.test.setImageResource(R.drawable.g_test_pass);
		    	holder.test.setVisibility(View.VISIBLE);
			} else if(testStatus==4) {
		    	holder.test.setImageResource(R.drawable.g_test_status);
		    	holder.test.setVisibility(View.VISIBLE);
		    } else if(testStatus==6) {
		    	holder.test.setImageResource(R.drawable.g_test_status);
		    	holder.test.setVisibility(View.VISIBLE);
		    } else if(testStatus==3) {
		    	holder.test.setImageResource(R.drawable.g_test_fail);
		    	holder.test.setVisibility(View.VISIBLE);
		    } else {
		    	holder.test.setVisibility(View.GONE);
		    }
			
			return rowView;
	    }
		
	}
	
	
}
