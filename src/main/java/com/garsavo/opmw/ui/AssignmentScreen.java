package com.garsavo.opmw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Cellcast;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.impatica.ui.Launcher;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.ui.epub.PlayEPubScreen;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives state, validation and language callbacks as an ApplicationEventListener and per-file
 * progress as an AssignmentDownloadProgressListener. Most callbacks and helpers are synchronized
 * on the activity, so a callback cannot run in the middle of a lifecycle or dialog handler that
 * holds the same lock.
 */
public class AssignmentScreen extends OnPointFragmentActivity implements ApplicationEventListener, AssignmentDownloadProgressListener {
	
	private static final String LOG_TAG = "AssignmentScreen";
	
	private static final boolean DBG = false;
	
	/**
	 * Ids for Android's managed dialogs. showDialog(id) makes onCreateDialog build the dialog once
	 * per id and reuse it on later calls, and onPrepareDialog runs before every show.
	 * removeDialog(id) discards the instance so that the next show builds a new one.
	 */
	private static final int DIALOG_LOADING_FILE = 1;
	private static final int DIALOG_ASSIGNMENT_COMPLETE = 2;
	private static final int DIALOG_DOWNLOAD_CONTENT = 3;
	private static final int DIALOG_TAKE_TEST = 4;
	private static final int DIALOG_DECRYPTING_ASSIGNMENT = 5;
	private static final int DIALOG_OBFUSCATING_ASSIGNMENT = 6;
	private static final int DIALOG_SKIP_COMPLETED_TEST = 7;
	private static final int DIALOG_LAUNCH_NEXT_TEST = 8;
	private static final int DIALOG_START_ASSIGNMENT_OVER = 9;
	private static final int DIALOG_CANNOT_TAKE_TEST = 10;
	
	/**
	 * Tell onActivityResult whether the returning activity was a content viewer started by
	 * completePlay() or a test started by launchTest().
	 */
	private static final int REQUEST_CODE_COMPLETED_CONTENT = 1;
	private static final int REQUEST_CODE_COMPLETED_TEST = 2;
	
	/**
	 * Application object that holds the database (db), phrase lookup (phrases), download pool
	 * (assignmentPool) and connector used everywhere below. onResume reassigns it if it is null.
	 */
	private ApplicationState rec;
	
	/**
	 * Read from the intent extras. Together with assignmentType it selects the row in every
	 * database and Updater call made here.
	 */
	private int assignmentId;
	/**
	 * Compared against "nugget", "course", "scorm" and "testset" to choose layouts, icons, viewers
	 * and status rules. Any other value matches none of those branches.
	 */
	private String assignmentType;
	/**
	 * Set by initializeAssignment() and null until then, which is why the download callbacks
	 * return early while it is null. For nuggets the same object is also held in nugget.
	 */
	private Assignment assignment;
	
	/**
	 * User preference that chooses the verbose header (text values) or the compact header (icons).
	 * It is read once in onCreate, and many view ids exist in only one of the two layouts, so each
	 * branch must keep to its own views.
	 */
	private boolean verboseMode;
	
	/**
	 * Tests of this assignment in list order, rebuilt by initializeTestList(). The adapters,
	 * dialogs and isTestAllowedToLaunch index into it by position.
	 */
	private ArrayList<Test> tests = new ArrayList<Test>();
	/**
	 * Holds exactly one entry after initializeTestList(): a summary code for the whole set, which
	 * updateUIStatus() reads from index 0.
	 */
	private ArrayList<Integer> testStatuses = new ArrayList<Integer>();
	/**
	 * Position of the current test, i.e. the bookmark. After the last test it can equal
	 * numOfTests; launchNextTest treats that as a finished run and offers to start over, and the
	 * adapter then pins row 0.
	 */
	private int testIndex = 0;
	/**
	 * Set when the user agrees to skip an already finished test, so that the skip dialog's dismiss
	 * listener goes on to the next one. launchNextTest() clears it.
	 */
	private boolean testLaunchRequested = false;
	/**
	 * True while the user wants the content opened once its download is done. The download
	 * callbacks show progress or auto-play only while it is set, and dismissing the progress
	 * dialog clears it.
	 */
	private boolean requestedToLaunch = false;
	/**
	 * Copied from the launchImmediately intent extra and consumed by the first onResume.
	 */
	private boolean launchImmediately = false;
	
	/**
	 * False until the first onResume finishes, so that call skips reloading what onCreate has just
	 * loaded.
	 */
	private boolean started = false;
	
	/**
	 * Test count from the last reload. testIndex is checked against it to choose between
	 * launching, skipping, finishing and starting over.
	 */
	private int numOfTests = 0;
	/**
	 * Header inflated into the list by initializeListViewComponents(). i18n() and the cellcast
	 * setup look up views inside it.
	 */
	private View headerView;
	/**
	 * User preference that decides whether each test row shows a thumbnail.
	 */
	private boolean thumbnailMode;
	/**
	 * Reads and writes the test bookmark for this assignment, keyed by the id and type it was
	 * built with.
	 */
	private TimeUtils timeUtils;
	ExpandableListView listView;
	/**
	 * The assignment cast to Nugget. It is set only when assignmentType is "nugget", and every
	 * nugget.getType() call below is guarded by that type check.
	 */
	private Nugget nugget;
	
	/**
	 * Data map of the single group row. The expand and collapse listeners rewrite its "name" entry
	 * to swap the show and hide labels. It exists only when there is at least one test.
	 */
	private HashMap<String,String> listGroup;
	
	/**
	 * Latest instances built by onCreateDialog for these ids. Callbacks keep them so they can
	 * check isShowing() before dismissing or updating a dialog.
	 */
	private ProgressDialog downloadProgressDialog;
	private AlertDialog downloadPromptDialog;
	private ProgressDialog decryptionProgressDialog;
	private ProgressDialog obfuscationProgressDialog;
	private AlertDialog skipTestDialog;
	
	/**
	 * Reads the required id and type extras, then loads preferences, tests, the assignment and the
	 * bookmark, builds the list and header, and applies status and language text. Without either
	 * extra it shows an error toast and finishes.
	 */
	@Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Register the activity with the application class.
        rec = (ApplicationState)getApplication();
        // Registers this screen as the active activity so that application-wide callbacks reach
        // it.
        rec.setActiveActivity(this);
        
        // Read any intent extras, and fail out if any of the required ones are missing.
        Intent assignmentIntent = getIntent();
        if (assignmentIntent.hasExtra("com.garsavo.opmw.id") && assignmentIntent.hasExtra("com.garsavo.opmw.type")){
	        
	        // Extract the information specific to this assignment.
	        this.assignmentId = assignmentIntent.getIntExtra("com.garsavo.opmw.id",-1);
	        this.assignmentType = assignmentIntent.getStringExtra("com.garsavo.opmw.type");
	        
	        if (assignmentIntent.hasExtra("com.garsavo.opmw.launchImmediately")){
	        	this.launchImmediately = assignmentIntent.getBooleanExtra("com.garsavo.opmw.launchImmediately", false);
	        }
	        
	        // For devices earlier than Honeycomb, request a custom title bar.
			if (!this.getIntent().hasExtra("col") && !ActivityHelper.isHoneycomb()){
				// requestWindowFeature must be called before setContentView, which is why this
				// comes first. The "col" extra skips the custom title bar on older devices.
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			}
	        
			// Set the content view.
	        setContentView(R.layout.assignment);
	        
	        // With the "col" extra there is no title bar setup; the root layout gets a plain white
	        // background instead.
	        if (!this.getIntent().hasExtra("col")){
		        // Set up the title bar.
		        SessionUtils.setupTitleBar(this,rec,true);
	        } else {
	        	((RelativeLayout)findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
	        }
	        
	        // The order matters here: tests load before the assignment;
	        // initializeListViewComponents needs the assignment's name and numOfTests;
	        // updateUIStatus and i18n both look up views in the header it creates. Any exception
	        // ends the rest of this setup without a message.
	        try {
	        
		        // Determine if the user prefers verbose mode.
		        verboseMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_verbose_mode", false);
		        
		        // Determine if the user prefers thumbnail mode.
		        thumbnailMode = rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_thumbnail_mode", true);
		        
		        // Retrieve the assignment tests from the database.
		    	initializeTestList();
		    	
		    	// Retrieve the current assignment from the database, or fail out.
		    	initializeAssignment();
		    	
		    	// Retrieve and cache the most recent bookmark.
		    	timeUtils = new TimeUtils(rec, this.assignmentId, this.assignmentType);
		    	// The bookmark is restored before the list is built, so the pushpin appears on the
		    	// right row the first time the rows are drawn.
		    	this.testIndex = timeUtils.getTestBookmark();
		    	
		    	// Initialize the list component.
		    	initializeListViewComponents(assignmentId);
		    
		    	// Update the UI for the current user preferences.
		    	updateUIStatus();
		    	
		    	// Update the language for the page.
		    	i18n();
		    	
	        } catch (Exception ex){
	        }
        } else {
        	// The error code goes with the toast so the failure can be told apart from other
        	// item-retrieval errors.
        	Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
        	finish();
        }
    }
    
    @Override 
    public synchronized void onResume(){
    	// Registers for events and as the active activity, reloads data on each resume after the
    	// first one, and plays the content if the intent asked for that.
    	super.onResume();
    	
    	// Register the activity with the application class, if it wasn't already registered.
    	if (this.rec == null){
    		this.rec = (ApplicationState)getApplication();
    	}
    	
    	// Register for events.
    	if (!EventBus.getDefault().isRegistered(this)) {
    		// EventBus throws if a subscriber that is already registered registers again, so the
    		// check keeps repeated resumes from failing.
    		EventBus.getDefault().register(this);
    	}
    	
    	this.rec.setActiveActivity(this);
    	
    	try { 
	    	
    		// Runs when returning from a viewer or test screen so that statuses written there
    		// appear. The list itself is not rebuilt; the adapter is only notified from
    		// initializeTestList().
    		if (this.started){
	        	// Retrieve the assignment tests from the database.
		    	initializeTestList();
		    	
		    	// Retrieve the current assignment from the database, or fail out.
		    	initializeAssignment();
		    	
		    	// Update the UI for the current user preferences.
		    	updateUIStatus();
		    	
		    	// Update the language for the page.
		    	i18n();	
		    }
    		
    		// If this flag is set, launch this assignment immediately.
    		if (this.launchImmediately){
    			// Cleared before play() so that a later resume does not open the content again.
    			launchImmediately = false;
    			
    			// If this is a testset, no need to trigger the play action for it.
    			if (!assignmentType.equals("testset")){
    				// Test sets have no content; their play button is hidden as well.
    				play();
    			}
    		}
    		
    		this.started = true;
        
        } catch (Exception ex){
        }
    }
    
    @Override
    public synchronized void onPause(){
    	// Unregisters from EventBus so that no events arrive while paused. The active-activity
    	// slot is released only when finishing, so a screen that is paused but still alive stays
    	// registered with the application.
    	super.onPause();
    	
    	// Unregister for events.
    	EventBus.getDefault().unregister(this);
    	
    	if (this.isFinishing()) {
    		rec.resetActiveActivity(this);
    	}
    }
    
    @Override
    public synchronized void onPrepareDialog(int id, Dialog dialog){
    	
    	if (id == DIALOG_SKIP_COMPLETED_TEST){
    		// Managed dialogs are built once, so titles that contain the position are re-formatted
    		// here before each show. For example, testIndex 1 of 3 tests formats the header with 2
    		// and 3.
    		dialog.setTitle(String.format(rec.phrases.getPhrase("assignment_skip_completed_test_header"), this.testIndex+1, this.numOfTests));
    	} else
    	if (id == DIALOG_LAUNCH_NEXT_TEST){
    		// A "Feedback" test type at testIndex selects the feedback header instead of the test
    		// header.
    		dialog.setTitle(String.format("Feedback".equals(tests.get(testIndex).getTestType()) ? rec.phrases.getPhrase("assignment_launch_next_feedback_header") : rec.phrases.getPhrase("assignment_launch_next_test_header"), this.testIndex+1, this.numOfTests));
    	}
    }
    
    @Override 
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two kinds of return: from a content viewer (re-secure files, then prompt for
        // tests or completion) and from a test (advance the bookmark, prompt, update status,
        // sync).
        super.onActivityResult(requestCode, resultCode, data);
        
        boolean lastTestReached = false;
        
        // The content branch runs only when the viewer returns a result code other than RESULT_OK.
        if (requestCode == REQUEST_CODE_COMPLETED_CONTENT && resultCode != Activity.RESULT_OK){
        	
        	// This activity result is from the content screen.
        	
        	// If decryption is enabled, obfuscate the assignment on return from the screen.
        	if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data",false)){

    			// When the customer preference cust_pref_encrypt_data is on, a spinner stays up
    			// while FileUtils.secureAssignmentFileDisposal runs on a worker thread, which
    			// keeps the UI responsive. The thread dismisses the spinner itself; the isShowing
    			// check and the catch cover an activity that has already gone.
    			showDialog(DIALOG_OBFUSCATING_ASSIGNMENT);
				
    			// Obfuscate (and dispose of the decrypted file) in a new thread to prevent the UI from locking.
				new Thread(new Runnable(){
					public void run(){
						
						FileUtils.secureAssignmentFileDisposal(assignment, rec);
						
						try {
							if (obfuscationProgressDialog != null && obfuscationProgressDialog.isShowing()){
								dismissDialog(DIALOG_OBFUSCATING_ASSIGNMENT);
							}
						} catch (Exception e){
						}
					}
				}).start();
			
        	}
        	
        	// Only an INCOMPLETE assignment prompts further. With no tests the completion prompt
        	// appears (except for SCORM); otherwise the take-test prompt appears, which reads the
        	// test at testIndex.
        	if (assignment.getStatus() == AssignmentStatus.INCOMPLETE){
	        	if (assignment.getNumOfTests() == 0){
	        		// If this is a SCORM course, do not launch the Assignment Completion dialog.
	        		if (!assignment.getAssignmentType().equals("scorm")){
	        			showDialog(DIALOG_ASSIGNMENT_COMPLETE);
	        		} 
	        	} else {
	        		showDialog(DIALOG_TAKE_TEST);
	        	}
        	}
        	
        } else if (requestCode == REQUEST_CODE_COMPLETED_TEST) {
        	
        	// This activity result is from the Test Screen.
        	
        	// Refresh the test statuses.
        	initializeTestList();
        	
        	// initializeTestList() has just reloaded the tests, so the status of the test just
        	// taken is current. A bookmark past the end (for example testIndex equal to the test
        	// count) returns here without any status change or sync.
        	Test currentTest = null;
        	
        	if (testIndex < tests.size()){
        		currentTest = tests.get(testIndex);
        	}
        	
        	if (currentTest == null){
        		return;
        	}
        	
        	// Handle presenting the next test dialog if necessary.
        	if (currentTest.getStatus() == AssignmentStatus.PASSED || currentTest.getStatus() == AssignmentStatus.COMPLETED || currentTest.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED){
        		
        		// For example, with 3 tests and testIndex 1 PASSED, the index becomes 2, is saved
        		// as the bookmark, and the next-test prompt opens. With testIndex 2 it becomes 3,
        		// the completion prompt opens and lastTestReached is set.
        		testIndex++;
        		
        		if (testIndex < numOfTests){
        			
        			timeUtils.setTestBookmark(testIndex);
        			
        			showDialog(DIALOG_LAUNCH_NEXT_TEST);
        		} else {
        			showDialog(DIALOG_ASSIGNMENT_COMPLETE);
        			lastTestReached = true;
        		}
        	}
        	
        	// If the assignment is not yet complete, and all tests have been completed, update the assignment status.
        	if ((assignment.getStatus() == AssignmentStatus.INCOMPLETE || assignment.getStatus() == AssignmentStatus.FAILED) && lastTestReached && (currentTest.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED || currentTest.getStatus() == AssignmentStatus.COMPLETED || currentTest.getStatus() == AssignmentStatus.PASSED)){
        		// The status advances here only when the test just finished was the last one and
        		// counts as done. An INCOMPLETE or FAILED assignment then goes through
        		// updateAssignmentStatus, besides the completion prompt's own Yes button.
        		updateAssignmentStatus();
        	}
        	
        	// A test set still NOT_ATTEMPTED moves to INCOMPLETE after the first return from any
        	// test, whatever its result.
        	if (assignmentType.equals("testset")){
        		if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
        			updateAssignmentStatus();
        		}
        	}
        	
        	// Pushes any queued status changes to the server if updates exist.
        	SyncUtils.syncWhenUpdatesExist(rec);
        }
    }
    
    @Override
    public synchronized void onStateUpdate(int code, Bundle data){
    	
    	if (rec == null || assignment == null){
    		return;
    	}
    	
    	if (code == 1){
    		
    		try {
    			
    			Assignment persistedAssignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), assignmentId, assignmentType);
    			
    			// A missing row means the assignment is gone from the database, so the screen
    			// closes after a toast with error code -4.
    			if (persistedAssignment == null){
    				// If this assignment has been deleted from the database, remove the activity from the stack.
    				Messenger.displayToast("generic_error_item_removed_on_server", -4, rec);
    				this.finish();
    			} else {
		    
		    		// Reload the tests from the database.
		    		initializeTestList();
		    		
		    		// equals decides whether the header must be redrawn. The test list is reloaded
		    		// in either case so that the adapter shows fresh statuses.
		    		if (!persistedAssignment.equals(this.assignment)){
		    			// If the assignment changed, update the UI to reflect the new values.
		    		
		    			initializeAssignment();
				    	
		    			updateUIStatus();
		    		}
				}
    		} catch (Exception ex){
    		}	
    	}
    }
    
    @Override
    public synchronized void onValidationUpdate(int validationCodes, String failures){
    	
    	// Ensure that the activity has not been deregistered from the application class.
    	if (rec == null) return;
    	
    	try {
    		// Validation results are handed to ValidationUtils with this activity as the target;
    		// any exception it throws is ignored.
    		ValidationUtils.processActivityValidationRequest(this, validationCodes, failures, rec);
    	} catch (Exception ex){
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.assignment_menu, menu);
		
    	MenuItem addToSyncFolder = menu.findItem(R.id.add_to_sync_folder);
    	MenuItem removeFromSyncFolder = menu.findItem(R.id.remove_from_sync_folder); 
    	MenuItem removeOptionalAssignment = menu.findItem(R.id.remove_optional_assignment);
    	
    	if (!rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignmentId, assignmentType)){
    		addToSyncFolder.setTitle(rec.phrases.getPhrase("assignment_add_to_sync_folder"));
    		removeFromSyncFolder.setVisible(false);
    	} else {
    		removeFromSyncFolder.setTitle(rec.phrases.getPhrase("assignment_remove_from_sync_folder"));
    		addToSyncFolder.setVisible(false);
    	}
    	
    	if (assignment.isOptional()){
    		removeOptionalAssignment.setTitle(rec.phrases.getPhrase("assignment_remove_optional"));
    		removeOptionalAssignment.setVisible(true);
    	} else {
    		removeOptionalAssignment.setVisible(false);
    	}
    	
    	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.add_to_sync_folder){
			Updater.updateAssignmentAddedToSyncPlaylist(assignment.getId(), assignmentType, rec);
			
		} else if (item.getItemId() == R.id.remove_from_sync_folder){
			Updater.updateAssignmentRemovedFromSyncPlaylist(assignment.getId(), assignmentType, rec);
			
		} else if (item.getItemId() == R.id.remove_optional_assignment){
			Updater.updateAssignmentUnassigned(assignment.getId(), assignmentType, rec);
		}

		Messenger.displayToast("assignment_change_reflected_on_sync", rec);
		
		return true;
	}
    
    @Override
    public Dialog onCreateDialog(int id){
    	
    	if (id == DIALOG_LOADING_FILE) {
    		
            // Horizontal, cancelable progress dialog for the content download. Its max and
            // progress are set by the download callbacks, not here.
            ProgressDialog loadingDialog = new ProgressDialog(this);
            
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(true);
            
            // Any dismissal, including Cancel, Hide or the back key, clears requestedToLaunch, so
            // a download that finishes later does not auto-play.
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					AssignmentScreen.this.requestedToLaunch = false;
				}
			});
            
            // Cancel stops whatever download the pool is running, if a pool exists.
            loadingDialog.setButton(rec.phrases.getPhrase("cancel_download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (rec.assignmentPool != null){
						rec.assignmentPool.cancelCurrentAssignmentDownload();
					}
				}
			});
            
            // Hide discards the managed instance. The next showDialog builds a new dialog, and
            // onCreateDialog stores it in downloadProgressDialog.
            loadingDialog.setButton2(rec.phrases.getPhrase("hide_download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_LOADING_FILE);
				}
			});
            
            this.downloadProgressDialog = loadingDialog;
            
            return loadingDialog;
            
            
        } else if (id == DIALOG_ASSIGNMENT_COMPLETE){
        	
        	// Yes moves the status one step through updateAssignmentStatus, e.g. INCOMPLETE
        	// becomes PROVISIONALLY_COMPLETED. No leaves the status unchanged.
        	return new AlertDialog.Builder(this).setTitle(rec.phrases.getPhrase("assignment_completion_header")).setMessage(rec.phrases.getPhrase("assignment_completion_text")).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.updateAssignmentStatus();
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}).create();
        	
        } else if (id == DIALOG_DOWNLOAD_CONTENT){
        	
        	// Yes puts the assignment in the sync playlist, keeps requestedToLaunch set so
        	// completion auto-plays, and queues the assignment at high priority through
        	// rec.useTransferService. If the pool rejects it, a toast keyed
        	// download_window_enforce is shown. No clears the launch request.
        	this.downloadPromptDialog =  new AlertDialog.Builder(this).setTitle(rec.phrases.getPhrase("assignment_message_download_header")).setMessage(rec.phrases.getPhrase("assignment_message_download_now")).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Add this assignment to the sync playlist.
    				AssignmentScreen.this.putAssignmentInSyncPlaylist(); 
    				AssignmentScreen.this.requestedToLaunch = true;
    				rec.useTransferService(new Runnable(){
    					public void run(){
    						if (!rec.assignmentPool.addHighPriorityAssignment(AssignmentScreen.this.assignment)){
    							Messenger.displayToast("download_window_enforce", rec);
    						}
    					}
    				});
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.requestedToLaunch = false;
    			}
    		}).create();
        	
        	return this.downloadPromptDialog;
        	
        } else if (id == DIALOG_TAKE_TEST){
        	
        	// The title and message are chosen once, on first build, from the test type at
        	// testIndex. testIndex must therefore be inside tests the first time this dialog is
        	// shown.
        	return new AlertDialog.Builder(this).setTitle(this.getCurrentTestType().equals("Feedback") ? rec.phrases.getPhrase("feedback_take_test_header") : rec.phrases.getPhrase("assignment_take_test_header")).setMessage(this.getCurrentTestType().equals("Feedback") ? rec.phrases.getPhrase("feedback_take_test_message") : rec.phrases.getPhrase("assignment_take_test_message")).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.launchTest();
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}).create();
        	
        } else if (id == DIALOG_DECRYPTING_ASSIGNMENT){

            // Non-cancelable spinner shown while play() decrypts on a worker thread.
            // completePlay() dismisses it.
            ProgressDialog decryptionDialog = new ProgressDialog(this);
            
            decryptionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            decryptionDialog.setMessage(rec.phrases.getPhrase("assignment_decryption_message"));
            decryptionDialog.setIndeterminate(true);
            decryptionDialog.setCancelable(false);
            
            this.decryptionProgressDialog = decryptionDialog;
            
            return decryptionDialog;
            
        } else if (id == DIALOG_OBFUSCATING_ASSIGNMENT){
        	
        	// Non-cancelable spinner. The worker thread started in onActivityResult dismisses it
        	// when file disposal ends.
        	ProgressDialog obfuscationDialog = new ProgressDialog(this);
            
        	obfuscationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	obfuscationDialog.setMessage(rec.phrases.getPhrase("assignment_obfuscation_message"));
        	obfuscationDialog.setIndeterminate(true);
        	obfuscationDialog.setCancelable(false);
            
            this.obfuscationProgressDialog = obfuscationDialog;
            
            return obfuscationDialog;
            
        } else if (id == DIALOG_SKIP_COMPLETED_TEST){
        	
        	// Yes moves the index past the finished test, redraws the pushpin and marks a launch
        	// request. No retakes the same test through launchTest().
        	this.skipTestDialog = new AlertDialog.Builder(this).setTitle(String.format(rec.phrases.getPhrase("assignment_skip_completed_test_header"), this.testIndex+1, this.numOfTests)).setMessage(rec.phrases.getPhrase("assignment_skip_completed_test_text")).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Increment the test index, reload the list, and move on to the next test.
    				AssignmentScreen.this.testIndex = AssignmentScreen.this.testIndex+1;
    				TestsExpandableListAdapter listViewAdapter = (AssignmentScreen.TestsExpandableListAdapter)(listView.getExpandableListAdapter());
    				
    				if (listViewAdapter != null){
    					listViewAdapter.notifyDataSetChanged();
    				}
    				
    				AssignmentScreen.this.testLaunchRequested = true;
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.launchTest();
    			}
    		}).create();
        	
        	// Runs after either button. Only the Yes path continues: e.g. with 3 tests and test 2
        	// skipped, the index 3 is not below 3, so the completion prompt opens. Otherwise
        	// launchNextTest runs, and it can show this dialog again for the next finished test
        	// because this one is no longer showing.
        	this.skipTestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (AssignmentScreen.this.testLaunchRequested){
						if (testIndex >= numOfTests){
			        		showDialog(DIALOG_ASSIGNMENT_COMPLETE);
			        	} else {
			        		AssignmentScreen.this.launchNextTest();
			        	}
					}
				}
			});
        	
        	return this.skipTestDialog;
        	
        } else if (id == DIALOG_LAUNCH_NEXT_TEST){
        	
        	// Set the title and description for the dialog based on the previous and next test types.
        	String dialogTitle = "Feedback".equals(tests.get(testIndex).getTestType()) ? rec.phrases.getPhrase("assignment_launch_next_feedback_header") : rec.phrases.getPhrase("assignment_launch_next_test_header");
        	// Reads the test before testIndex, so this dialog must only be shown with testIndex of
        	// at least 1. onActivityResult shows it right after incrementing testIndex.
        	String previousAssessmentType = "Feedback".equals(tests.get(testIndex-1).getTestType()) ? rec.phrases.getPhrase("feedback") : rec.phrases.getPhrase("test");
        	String nextAssessmentType = "Feedback".equals(tests.get(testIndex).getTestType()) ? rec.phrases.getPhrase("feedback") : rec.phrases.getPhrase("test");
        	
        	// replaceFirst takes a regular expression, hence the escaped braces. For a test
        	// followed by a feedback, {1} becomes the "test" phrase and {2} the "feedback" phrase.
        	String dialogDescription = rec.phrases.getPhrase("assignment_launch_next_assessment_text").replaceFirst("\\{1\\}", previousAssessmentType).replaceFirst("\\{2\\}", nextAssessmentType);
        	
        	// The title uses the same one-based position as onPrepareDialog, e.g. "2" and "3" for
        	// testIndex 1 of 3.
        	return new AlertDialog.Builder(this).setTitle(String.format(dialogTitle, this.testIndex+1, this.numOfTests)).setMessage(dialogDescription).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.launchNextTest();
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}).create();
        } else if (id == DIALOG_START_ASSIGNMENT_OVER) {
        	// Yes resets the bookmark to 0, moves the pushpin and calls launchNextTest. That
        	// either starts test 0 or, if test 0 is already finished, offers to skip it.
        	return new AlertDialog.Builder(this).setTitle(rec.phrases.getPhrase("assignment_start_over_header")).setMessage(rec.phrases.getPhrase("assignment_start_over_text")).setPositiveButton(rec.phrases.getPhrase("yes"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				AssignmentScreen.this.testIndex = 0;
    				TestsExpandableListAdapter listViewAdapter = (AssignmentScreen.TestsExpandableListAdapter)(listView.getExpandableListAdapter());
    				
    				if (listViewAdapter != null){
    					listViewAdapter.notifyDataSetChanged();
    				}
    				
    				AssignmentScreen.this.launchNextTest();
    			}
    			
    		}).setNegativeButton(rec.phrases.getPhrase("no"), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}).create();
        	
        } else if (id == DIALOG_CANNOT_TAKE_TEST) {
        	
        	// This dialog indicates that the user cannot take this test due to having not yet completed a prior test.
        	return new AlertDialog.Builder(this).setTitle(rec.phrases.getPhrase("assignment_cannot_take_test_header")).setMessage(rec.phrases.getPhrase("assignment_cannot_take_test_text")).setPositiveButton(rec.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {}
    		}).create();
        	
        }
		
		// Ids not handled above fall back to the superclass, which returns no dialog of its own.
		return super.onCreateDialog(id);
    }
    
    @Override
	public void setTitle(CharSequence title){
    	SessionUtils.setTitle(this, title);
    }
    
    @Override
    public synchronized void onLanguageUpdate(){
    	if (rec == null) return;
    	
    	try {
    		
    		i18n();
            
            // If the UI is in verbose mode, we will need to perform a full UI refresh to update the dynamic language-dependent statuses.
            if (verboseMode){
            	
            	updateUIStatus();
            }
            
    	} catch (Exception ex){
		}
    }
    
    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload downloadEvent){}
    
    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload downloadEvent){}
    
    @Override
    public synchronized void onAssignmentFileDownloadProgress(final int progress, final String assignmentType, final int assignmentId, final int messageType){
    	
    	// Defer execution if the assignment has not yet been set.
    	if (this.assignment == null) return;
    	
    	try {
			// Update the progress dialog if it is visible.
			if (this.requestedToLaunch && this.assignment.getId() == assignmentId && this.assignmentType.equals(assignmentType)){
				
				// Show the progress dialog if it is not visible.
				if (this.downloadProgressDialog == null || !this.downloadProgressDialog.isShowing()){
					this.showDialog(DIALOG_LOADING_FILE);
				}
				
				this.downloadProgressDialog.setMax(this.assignment.getFilesize());
				this.downloadProgressDialog.setProgress(progress);
				
				// Update the message on the download dialog, for hashing and compression messages.
				if (messageType == 2){
					this.downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
				} else if (messageType == 4){
					this.downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_hashing"));
				} else if (messageType == 6){
					this.downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
				} else if (messageType == 8){
					this.downloadProgressDialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
				}
			}
    	}
    	catch (Exception ex){
    	}
	}
    
    @Subscribe
	public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent e) {
    	
		// Ensure that the activity has not been deregistered from the application class, and that the assignment has been set.
		if (rec == null || this.assignment == null) return;
		
		runOnUiThread(new Runnable() {
			
			public void run() {
		    	int downloadStatus = e.getAction();
		    	final String assignmentType = e.getAssignmentType();
		    	final int assignmentId = e.getId();
		    	
		    	try {
		    		if (AssignmentScreen.this.assignment.getId() == assignmentId && AssignmentScreen.this.assignmentType.equals(assignmentType)){
			    		
			    		// The header's download indicator updates for every event about this
			    		// assignment, even when no launch was requested.
			    		updateDownloadStatus(downloadStatus);
			    		
			    		// Launch this assignment if it has been requested to be.
			    		if (AssignmentScreen.this.requestedToLaunch){
			    				    			
			    			// Event actions handled while a launch is requested: 0 closes the
			    			// prompt and opens progress at 0; 3 closes progress and plays; 5 only
			    			// closes progress; 2 shows the download-failed toast; 4 closes
			    			// progress and shows the permanently-failed toast.
			    			if (downloadStatus == 0){
			    				
			    				// Hide the prompt dialog, and bring up the progress dialog.
			    				if (AssignmentScreen.this.downloadPromptDialog != null && AssignmentScreen.this.downloadPromptDialog.isShowing()){
			    					AssignmentScreen.this.dismissDialog(DIALOG_DOWNLOAD_CONTENT);
			    				}
			    				
			    				AssignmentScreen.this.showDialog(DIALOG_LOADING_FILE);
		    	    			AssignmentScreen.this.downloadProgressDialog.setMax(AssignmentScreen.this.assignment.getFilesize());
		    	    			AssignmentScreen.this.downloadProgressDialog.setProgress(0);
		    			    } else
		    			    if (downloadStatus == 3){
		    			    	// Hide the download dialog.
		    			    	if (AssignmentScreen.this.downloadProgressDialog != null && AssignmentScreen.this.downloadProgressDialog.isShowing()){
		    			    		AssignmentScreen.this.dismissDialog(DIALOG_LOADING_FILE);
		    			    	}
		    			    	
		    			    	// Only auto-launch if the assignment was requested to.
		    			    	if (AssignmentScreen.this.requestedToLaunch){
		    			    		AssignmentScreen.this.play();
		    			    	}
		    			    } else
		    			    if (downloadStatus == 5){
		    			    	// Hide the download dialog if it has not yet been hidden.
		    			    	if (AssignmentScreen.this.downloadProgressDialog != null && AssignmentScreen.this.downloadProgressDialog.isShowing()){
		    			    		AssignmentScreen.this.dismissDialog(DIALOG_LOADING_FILE);
		    			    	}
		    			    	
		    			    } else
		    			    if (downloadStatus == 2){
		    			    	Messenger.displayToast("assignment_file_download_failed", rec);
		    			    } else
		    			    if (downloadStatus == 4){
		    			    	if (AssignmentScreen.this.downloadProgressDialog != null && AssignmentScreen.this.downloadProgressDialog.isShowing()){
		    			    		AssignmentScreen.this.dismissDialog(DIALOG_LOADING_FILE);
		    			    	}
		    			    	Messenger.displayToast("assignment_file_download_permanently_failed", rec);
		    			    }		
			    		}
			    	}
		    	} catch (Exception ex){
		    	}
			}
		});
    }
	
	@Subscribe (threadMode=ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent e) {
		
		int downloadEventStatus = e.getAction();
		DownloadFile df = e.getDownloadFile();
		
		// Ensure that the file downloaded is applicable to this assignment, and the type of the file.
		if (downloadEventStatus == 3 && df.getId() == assignmentId && df.getType().equals(assignmentType)){
    		setCustomThumbnailIfExists();
        }
    }

	/**
	 * Mirrors a download event action into the header: action 3 maps to the completed text or
	 * green icon, 0 to in progress or yellow, and any other value to not started or red. Cellcast
	 * nuggets return first because their download indicator is hidden.
	 */
	private void updateDownloadStatus(int downloadEventStatus) {
		if (assignmentType.equals("nugget") && nugget.getType().equals("cellcast")){
    		// Cellcasts have no download status to show.
    		return;
    	}
    	
		
		if (this.verboseMode){
	    	// Update the download status in the UI.
	    	TextView downloadedText = (TextView)findViewById(R.id.assignmentdownloaded_value);
	    	
			if (downloadEventStatus == 3) {
				downloadedText.setText(rec.phrases.getPhrase("download_completed"));
			} else
			if (downloadEventStatus == 0){
				downloadedText.setText(rec.phrases.getPhrase("download_in_progress"));
			} else {
				downloadedText.setText(rec.phrases.getPhrase("download_not_started"));
			}
    	} else {
    		ImageView downloadIcon = (ImageView)findViewById(R.id.assignmentDownloadStatusIcon);
    		
    		if (downloadEventStatus == 3){
    			downloadIcon.setImageResource(R.drawable.g_synced_g);
    		} else
    		if (downloadEventStatus == 0){
    			downloadIcon.setImageResource(R.drawable.g_synced_y);
    		} else {
    			downloadIcon.setImageResource(R.drawable.g_synced_r);
    		}
    	}
    }

    /**
     * Redraws the header from assignment, nugget and testStatuses. The verbose branch writes text
     * and the compact branch sets icons, each touching only views that its layout contains.
     */
    private synchronized void updateUIStatus(){
    	
    	String durationText;
    	// Only a duration of exactly 1 uses the singular phrase: 1 gives the "minute" phrase
    	// formatted with 1, while 0 or 5 use the plural "minutes" phrase.
    	if(assignment.getDuration() != 1){
    		durationText = String.format(rec.phrases.getPhrase("minutes"), assignment.getDuration());
    	}
    	else
    		durationText = String.format(rec.phrases.getPhrase("minute"), assignment.getDuration());
    	TextView duration = (TextView)findViewById(R.id.duration);
    	
    	if (assignmentType.equals("testset")){
    		duration.setVisibility(View.GONE);
    	} else {
    		duration.setText(durationText);
    	}

    	// The download state 0, 1 or 2 is shown below as not started, in progress or completed, as
    	// text or a red, yellow or green icon.
    	int status = FileUtils.secureAssignmentDownloadStatus(assignment, rec);
    	
    	if (verboseMode){
    		TextView statusValue = (TextView)findViewById(R.id.assignment_status_value);
        	TextView assignmentDownloadedValue = (TextView)findViewById(R.id.assignmentdownloaded_value);
        	TextView typeText = (TextView)findViewById(R.id.assignment_type_value);
        	
        	if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
        		statusValue.setText(rec.phrases.getPhrase("status_not_attempted"));
        	} else
        	if (assignment.getStatus() == AssignmentStatus.INCOMPLETE){
        		statusValue.setText(rec.phrases.getPhrase("status_incomplete"));
        	} else
        	if (assignment.getStatus() == AssignmentStatus.COMPLETED){
        		statusValue.setText(rec.phrases.getPhrase("status_completed"));
        	} else
        	if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED){
        		statusValue.setText(rec.phrases.getPhrase("status_provisionally_completed"));
        	}
        	
        	// Test sets have no file, so the download row is hidden instead of filled.
        	if (assignmentType.equals("testset")){
        		findViewById(R.id.download_line).setVisibility(View.GONE);
        	} else
        	if (status == 2){
        		assignmentDownloadedValue.setText(rec.phrases.getPhrase("download_completed"));
        	} else
        	if (status == 1){
        		assignmentDownloadedValue.setText(rec.phrases.getPhrase("download_in_progress"));
        	} else
        	if (status == 0){
        		assignmentDownloadedValue.setText(rec.phrases.getPhrase("download_not_started"));
        	}
        	
        	// Unrecognized nugget types get an empty type label in verbose mode.
        	if (assignmentType.equals("nugget")){
        		if (nugget.getType().equals("video")){
        			typeText.setText(rec.phrases.getPhrase("type_video"));
        		} else if (nugget.getType().equals("audio")){
        			typeText.setText(rec.phrases.getPhrase("type_audio"));
        		} else if (nugget.getType().equals("powerpoint")){
        			typeText.setText(rec.phrases.getPhrase("type_slides"));
        		} else if (nugget.getType().equals("cellcast")){
        			typeText.setText(rec.phrases.getPhrase("type_cellcast"));
        		} else if (nugget.getType().equals("html")){
        			typeText.setText(rec.phrases.getPhrase("type_html"));
        		} else if (nugget.getType().equals("pdf")){
        			typeText.setText(rec.phrases.getPhrase("type_pdf"));
        		} else if (nugget.getType().equals("epub")){
        			typeText.setText(rec.phrases.getPhrase("type_epub"));
        		} else {
        			typeText.setText("");
        		}
        	} else if (assignmentType.equals("course")){
        		typeText.setText(rec.phrases.getPhrase("type_course"));
        	} else if (assignmentType.equals("scorm")){
        		typeText.setText(rec.phrases.getPhrase("type_course"));
        	} else if (assignmentType.equals("testset")){
        		typeText.setText(rec.phrases.getPhrase("type_testset"));
        	}
    	} else {
    		ImageView assignmentStatusIcon = (ImageView)findViewById(R.id.assignmentStatusIcon);
    		ImageView assignmentDownloadedIcon = (ImageView)findViewById(R.id.assignmentDownloadStatusIcon);
    		ImageView assignmentTypeIcon = (ImageView)findViewById(R.id.assignmentTypeIcon);
    		ImageView thumb = (ImageView)findViewById(R.id.thumb);
    		TextView typeName = (TextView)findViewById(R.id.typeDescription);
    		
    		// A cached custom thumbnail takes precedence. Stock images by type are used only when
    		// none loads.
    		if (!setCustomThumbnailIfExists()){
	    		if (assignmentType.equals("nugget")){
	    			if (nugget.getType().equals("video")){
	    				thumb.setImageResource(R.drawable.video_thumb);
	    			} else if (nugget.getType().equals("audio")){
	    				thumb.setImageResource(R.drawable.audio_thumb);
	    			} else if (nugget.getType().equals("powerpoint")){
	    				thumb.setImageResource(R.drawable.ppt_thumb);
	    			} else if (nugget.getType().equals("cellcast")){
	    				thumb.setImageResource(R.drawable.cellcast_thumb);
	    			} else if (nugget.getType().equals("html")){
	    				thumb.setImageResource(R.drawable.texthtml_thumb);
	    			} else if (nugget.getType().equals("pdf")){
	    				thumb.setImageResource(R.drawable.pdf_thumb);
	    			} else if (nugget.getType().equals("epub")){
	    				thumb.setImageResource(R.drawable.epub_thumb);
	    			} else {
	    				thumb.setImageResource(R.drawable.notype);
	    			}
	    		} else
	    		if (assignmentType.equals("course") || assignmentType.equals("scorm")){
	    			thumb.setImageResource(R.drawable.courses_thumb);
	    		} else
	    		if (assignmentType.equals("testset")){
	    			thumb.setImageResource(R.drawable.test_thumb);
	    		}
    		}
    		
    		// The status icon is made visible before its image is picked. A status outside the
    		// five listed keeps whatever image the layout gave it.
    		assignmentStatusIcon.setVisibility(View.VISIBLE);
    		
    		if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
    			assignmentStatusIcon.setImageResource(R.drawable.g_not_attempted);
    		} else
    		if (assignment.getStatus() == AssignmentStatus.INCOMPLETE){
    			assignmentStatusIcon.setImageResource(R.drawable.g_incomplete);
    		} else
    		if (assignment.getStatus() == AssignmentStatus.COMPLETED){
    			assignmentStatusIcon.setImageResource(R.drawable.g_browsed);
    		} else
    		if (assignment.getStatus() == AssignmentStatus.FAILED){
    			assignmentStatusIcon.setImageResource(R.drawable.g_failed);
    		} else
    		if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED){
    			assignmentStatusIcon.setImageResource(R.drawable.g_provisionally_complete);
    		}
    		
    		// Test sets hide the download icon and the duration header. Cellcast nuggets hide only
    		// the download icon, which is still given an image below.
    		if (this.assignmentType.equals("testset")){
    			assignmentDownloadedIcon.setVisibility(View.INVISIBLE);
    			findViewById(R.id.durationHeader).setVisibility(View.GONE);
    		} else {
    			
    			assignmentDownloadedIcon.setVisibility(View.VISIBLE);
    			
    			if (assignmentType.equals("nugget") && nugget.getType().equals("cellcast")){
    				assignmentDownloadedIcon.setVisibility(View.INVISIBLE);
    			}
    			
    			if (status == 0){
    				assignmentDownloadedIcon.setImageResource(R.drawable.g_synced_r);
    			} else
    			if (status == 1){
    				assignmentDownloadedIcon.setImageResource(R.drawable.g_synced_y);
    			} else
    			if (status == 2){
    				assignmentDownloadedIcon.setImageResource(R.drawable.g_synced_g);
    			}
    		}
    		
    		if (assignmentType.equals("nugget")){
    			if (nugget.getType().equals("video")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_video_small);
    				typeName.setText(rec.phrases.getPhrase("type_video"));
    			} else if (nugget.getType().equals("audio")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_audio_small);
    				typeName.setText(rec.phrases.getPhrase("type_audio"));
    			} else if (nugget.getType().equals("powerpoint")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_slides_small);
    				typeName.setText(rec.phrases.getPhrase("type_slides"));
    			} else if (nugget.getType().equals("cellcast")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_cellcast);
    				typeName.setText(rec.phrases.getPhrase("type_cellcast"));
    			} else if (nugget.getType().equals("html")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_texthtml);
    				typeName.setText(rec.phrases.getPhrase("type_html"));
    			} else if (nugget.getType().equals("pdf")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_pdf);
    				typeName.setText(rec.phrases.getPhrase("type_pdf"));
    			} else if (nugget.getType().equals("epub")){
    				assignmentTypeIcon.setImageResource(R.drawable.g_epub);
    				typeName.setText(rec.phrases.getPhrase("type_epub"));
    			} else {
    				// Unknown nugget types get the notype icon and their raw type with the first
    				// letter upper-cased, e.g. "image" shows as "Image".
    				assignmentTypeIcon.setImageResource(R.drawable.notype);
    				// Capitalize the raw type name.
    				typeName.setText(nugget.getType().toUpperCase().substring(0, 1) + nugget.getType().substring(1));
    			}
    		} else 
    		if (assignmentType.equals("course") || assignmentType.equals("scorm")){
    			assignmentTypeIcon.setImageResource(R.drawable.g_courses_small);
    			typeName.setText(rec.phrases.getPhrase("type_course"));
    		} else 
    		if (assignmentType.equals("testset")){
    			assignmentTypeIcon.setImageResource(R.drawable.g_tests_small);
    			typeName.setText(rec.phrases.getPhrase("type_testset"));
    		}
    		
    		// The summary code built by initializeTestList() is compared against AssignmentStatus
    		// constants. A code that matches none of them hides the test icon.
    		if (testStatuses.size() > 0){
	    		 
    			int testSetStatus = testStatuses.get(0);
    			
	    		 if (testSetStatus == AssignmentStatus.PASSED || testSetStatus == AssignmentStatus.COMPLETED){
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setImageResource(R.drawable.g_test_pass);
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setVisibility(View.VISIBLE);
	    		 } else
	    		 if (testSetStatus == AssignmentStatus.INCOMPLETE){
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setImageResource(R.drawable.g_test_status);
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setVisibility(View.VISIBLE);
	    		 } else 
	    		 if (testSetStatus == AssignmentStatus.NOT_ATTEMPTED){
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setImageResource(R.drawable.g_test_status);
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setVisibility(View.VISIBLE);
	    		 } else
	    		 if (testSetStatus == AssignmentStatus.FAILED){
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setImageResource(R.drawable.g_test_fail);
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setVisibility(View.VISIBLE);
	    		 } else {
	    			 ((ImageView)findViewById(R.id.testStatusIcon)).setVisibility(View.GONE);
	    		 }
      	     }
    		
    		// This runs after the summary branch, so its choice wins: with any tests the icon ends
    		// up visible, and with none it is invisible.
    		if (tests.size() == 0){
    			findViewById(R.id.testStatusIcon).setVisibility(View.INVISIBLE);
    		} else {
    			findViewById(R.id.testStatusIcon).setVisibility(View.VISIBLE);
    		}
    		
    		// The reset-bookmark button is hidden when there are fewer than 2 tests; nothing in
    		// this screen shows it again.
    		if (numOfTests < 2){
    			findViewById(R.id.reset_bookmark).setVisibility(View.GONE);
    		}
    	}
    }
        
    /**
     * Reloads the tests from the database, refills tests in place and stores one summary code in
     * testStatuses. The adapter is notified when the list already exists. Any exception leaves the
     * previous contents, or cleared lists if it came after the clear.
     */
    private synchronized void initializeTestList(){
    	
    	try {
    		
    		ArrayList<Test> assignmentTests = rec.db.getUserAssignmentTests(PrefsUtils.getUserId(rec), assignmentId, assignmentType);
    		
    		// numOfTests is updated before the lists are refilled; both values come from the same
    		// query, so they match once the loop ends.
    		this.numOfTests = assignmentTests.size();
    		
        	int numTests = assignmentTests.size();
        	
        	tests.clear();
        	testStatuses.clear();
        	
        	boolean testSetHasFailure = false;
        	int completeTests = 0;
        	boolean allNotAttempted = true;
    		
        	// Example: [PASSED, FAILED, NOT_ATTEMPTED] gives completeTests 1 of 3, a failure, and
        	// not every test unattempted, so the failure branch adds 3. An empty list matches the
        	// first branch, because completeTests 0 equals size 0.
        	for (int i = 0; i < numTests; i++){
    			
        		Test activeTest = assignmentTests.get(i);
        		
        		if (activeTest.getStatus() == AssignmentStatus.FAILED){
        			testSetHasFailure = true;
        		}
        		
        		if (activeTest.getStatus() == AssignmentStatus.COMPLETED || activeTest.getStatus() == AssignmentStatus.PASSED){
        			completeTests++;
        		}
        		
        		if (activeTest.getStatus() != AssignmentStatus.NOT_ATTEMPTED){
        			allNotAttempted = false;
        		}
    			
    			tests.add(activeTest);
    			
    		}
        	
        	// Summarize the status of the whole test set.
        	if (completeTests == tests.size()){
    			 testStatuses.add(2);
    		 } else 
    		 if (!testSetHasFailure && !allNotAttempted){
    			 testStatuses.add(4);
    		 } else 
    		 if (allNotAttempted){
    			 testStatuses.add(6);
    		 } else
    		 if (testSetHasFailure){
    			 testStatuses.add(3);
    		 } else {
    			 testStatuses.add(-1);
    		 }
        	
        	// On the first call from onCreate the list view does not exist yet, so nothing is
        	// notified.
        	if(listView != null){
        		TestsExpandableListAdapter listViewAdapter = (TestsExpandableListAdapter)(listView.getExpandableListAdapter());
        		if(listViewAdapter != null){
        			listViewAdapter.notifyDataSetChanged();
        		}
        	}
    	} catch (Exception ex){
    	}
    }
    
    /**
     * Loads the assignment row for this user, id and type. A missing row shows an error toast and
     * finishes the screen, and nugget is set only for nugget assignments.
     */
    private synchronized void initializeAssignment(){
    	
    	// Retrieve the assignment from the data model.
    	assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), assignmentId, assignmentType);
    	
    	// Validate the assignment.
    	if (assignment == null){
    		Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
    		this.finish();
    		return;
    	}
    	
    	if (this.assignmentType.equals("nugget")){
    		this.nugget = (Nugget)assignment;
    	}
    }
    
    /**
     * Builds the header and the single-group test list, wires group, child and button listeners,
     * and shows either the play or the cellcast button according to the assignment type.
     */
    private synchronized void initializeListViewComponents(int assignmentId){
    	
    	if (verboseMode){
    		headerView = View.inflate(this, R.layout.assignment_top_verbose, null);
    	} else {
    		headerView = View.inflate(this, R.layout.assignment_top, null);
    	}
    	
    	// Disabled and not focusable, so the header does not act as a clickable list row.
    	headerView.setEnabled(false);
    	headerView.setFocusable(false);
    	
    	TextView title = (TextView)headerView.findViewById(R.id.title);
    	title.setText(assignment.getName());
    	
    	TextView description = (TextView)headerView.findViewById(R.id.description);
    	description.setText(assignment.getDescription());
    	
    	listView = (ExpandableListView)findViewById(R.id.list);
    	// The header view is added before setAdapter below, which older ListView versions require.
    	listView.addHeaderView(headerView);
    	listView.setSelectionAfterHeaderView();
 	    
    	ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
    	ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
        
    	ArrayList<HashMap<String, String>> groupData = new ArrayList<HashMap<String, String>>();
	    
	    // Add a heading group prompting user to show contents
		if(numOfTests > 0){	
			// The group row exists only when there are tests, so a list with no tests shows just
			// the header.
			listGroup = new HashMap<String,String>();				
			listGroup.put("name", this.rec.phrases.getPhrase("show_contents"));
				 
			groupData.add(listGroup);
		}
	 
		//initialize a list for each group with a hashmap for each child
		for(int i = 0;i < numOfTests;i++){ //test index
			// One empty placeholder map per test. Rows are drawn from tests in getChildView, so
			// the child count is fixed here at numOfTests.
			children.add(new HashMap<String, Object>());
		}
		
		//add test list to a childArray
		childData.add(children);
		
		// Only the group label is bound through the adapter's mappings; children are drawn by the
		// overridden getChildView.
		TestsExpandableListAdapter testListAdapter = new TestsExpandableListAdapter(this, groupData ,childData);	    
	    listView.setAdapter(testListAdapter);
	    
	    // Add event listener to expand/collapse box
	    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener( ) {
	    	
	    	@Override
			public void onGroupExpand(int groupPosition) {
				// The label map is changed in place. It shows on screen the next time the adapter
				// redraws the group row.
				listGroup.put("name", rec.phrases.getPhrase("hide_contents"));

			}
		
		});
	    
	    // Add event listener to show/hide tests change event handler - show/hide tests
	    listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){

	        @Override
	        public void onGroupCollapse(int groupPosition) {				
	            listGroup.put("name", rec.phrases.getPhrase("show_contents"));

	        }
	    });
	    
	    // Add event listener for each item in the test list
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
	    	   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                   int childPosition, long id) {
	    		   
	    		   	// Tests outside a testset are not allowed while the assignment is not yet attempted.
	    		   	if (assignmentType.equals("testset") || assignment.getStatus() != AssignmentStatus.NOT_ATTEMPTED){
	    		   		// Outside test sets, tests open only after the content has been started
	    		   		// (status not NOT_ATTEMPTED). A test is also blocked while an earlier one
	    		   		// is INCOMPLETE or NOT_ATTEMPTED: tapping child 2 with tests [PASSED,
	    		   		// INCOMPLETE, ...] shows DIALOG_CANNOT_TAKE_TEST.
	    		   		if (isTestAllowedToLaunch(childPosition)){
		                	testIndex = childPosition;
		                	launchTest();
		                } else {
		                	showDialog(DIALOG_CANNOT_TAKE_TEST);
		                }
	    		   	} else {
	    		   		Messenger.displayToast("test_not_allowed", rec);
	    		   	}
	                	                              
	                // Returning true consumes the click, so the list does not run its default
	                // child handling.
	                return true;
	           }            
	    }); 	

		// Check element is not null 
		if((listView != null) && (numOfTests > 0)){	
			// The group starts expanded, which also triggers the expand listener's label change;
			// this is only done when the group exists.
			listView.expandGroup(0);			
		}
		
		// Attach the play listener on the play button.
		Button playButton = (Button)findViewById(R.id.assignment_button_play_content);
		// Test sets have no content to play, so their play button is removed.
		if (assignmentType.equals("testset")){
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					AssignmentScreen.this.play();
				}
			});
		}
		
		// For a cellcast, show the cellcast button instead of the play button.
		Button cellcastButton =  (Button)findViewById(R.id.assignment_button_cellcast);
		
		if (assignmentType.equals("nugget")){
			// The type is compared in lower case here but exactly elsewhere.
			if (!nugget.getType().toLowerCase().equals("cellcast")){
	
				cellcastButton.setVisibility(View.GONE);
			
	   		} else {

	   			// For cellcast nuggets the play button is removed and the download indicator is
	   			// hidden in whichever header layout is in use.
	   			findViewById(R.id.assignment_button_play_content).setVisibility(View.GONE);
 				
	   			if (verboseMode){
	   				headerView.findViewById(R.id.download).setVisibility(View.GONE);
	   				headerView.findViewById(R.id.assignmentdownloaded_value).setVisibility(View.GONE);
	   			} else {
	   				headerView.findViewById(R.id.assignmentDownloadStatusIcon).setVisibility(View.INVISIBLE);
	   			}
	   			
	   			cellcastButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						AssignmentScreen.this.callCellcast();
					}
				});
	   		}
		} else {
			cellcastButton.setVisibility(View.GONE);
		}
		
		Button resetBookmark = (Button)findViewById(R.id.reset_bookmark);
		resetBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Resets the in-memory bookmark and writes 0 straight to the database, then
				// redraws the pushpin.
				testIndex = 0;
				
				rec.db.updateUserAssignmentTestBookmark(PrefsUtils.getUserId(rec), AssignmentScreen.this.assignmentId, assignmentType, 0);
				
				TestsExpandableListAdapter listViewAdapter = (AssignmentScreen.TestsExpandableListAdapter)(listView.getExpandableListAdapter());
				if (listViewAdapter != null){
					listViewAdapter.notifyDataSetChanged();
				}
			}
		});
	    
    }
    
    /**
     * Starts TestScreen for the test at testIndex, so testIndex must be below tests.size(). The
     * bookmark is saved first, so a later return or restart resumes from this test.
     */
    private synchronized void launchTest(){
    	
    	// Launch the test at the current bookmark.
    	Intent i = new Intent();
    	i.setClass(this.getApplicationContext(), TestScreen.class);
    	i.putExtra("com.garsavo.opmw.id", assignment.getId());
    	i.putExtra("com.garsavo.opmw.type", assignment.getAssignmentType());
    	i.putExtra("com.garsavo.opmw.testid", tests.get(testIndex).getId());
    	
    	// Store the bookmark of the test we are about to launch.
    	timeUtils.setTestBookmark(this.testIndex);
    	
    	startActivityForResult(i, REQUEST_CODE_COMPLETED_TEST);
    }
    
    /**
     * Same precondition as launchTest: testIndex must index into tests.
     */
    private String getCurrentTestType(){
    	return tests.get(testIndex).getTestType();
    }
    
    /**
     * Sets the screen title by assignment type, then the button labels, then the header labels,
     * which differ between the verbose and compact layouts. The header view must already exist.
     */
    private void i18n() {
    	
    	if (assignmentType.equals("nugget")){
    		setTitle(rec.phrases.getPhrase("nugget_header"));
    	} else 
    	if (assignmentType.equals("course") || assignmentType.equals("scorm")){
    		setTitle(rec.phrases.getPhrase("course_header"));
    	} else 
    	if (assignmentType.equals("testset")){
    		setTitle(rec.phrases.getPhrase("assessment_set_header"));
    	}
    	
    	((TextView)findViewById(R.id.assignment_button_play_content)).setText(rec.phrases.getPhrase("button_start_resume"));
    	((TextView)findViewById(R.id.assignment_button_cellcast)).setText(rec.phrases.getPhrase("assignment_button_cellcast"));
    	((Button)findViewById(R.id.reset_bookmark)).setText(rec.phrases.getPhrase("reset_test_bookmark"));
    	
    	if (verboseMode){
	    	((TextView) headerView.findViewById(R.id.name)).setText(rec.phrases.getPhrase("name"));
	    	((TextView) headerView.findViewById(R.id.description)).setText(rec.phrases.getPhrase("description"));
	    	((TextView) headerView.findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
	    	((TextView) headerView.findViewById(R.id.duration)).setText(rec.phrases.getPhrase("duration"));
	    	((TextView) headerView.findViewById(R.id.download)).setText(rec.phrases.getPhrase("download"));
	    	((TextView) headerView.findViewById(R.id.status)).setText(rec.phrases.getPhrase("status"));
	    	((TextView) headerView.findViewById(R.id.type)).setText(rec.phrases.getPhrase("type"));
    	} else {
    		((TextView) headerView.findViewById(R.id.durationHeader)).setText(rec.phrases.getPhrase("d"));
    		((TextView) headerView.findViewById(R.id.typeHeader)).setText(rec.phrases.getPhrase("t"));
    	}
    }
    
    private void putAssignmentInSyncPlaylist(){
    	// Checked first so that a play confirmation does not queue a second add for an assignment
    	// already in the playlist.
    	if (!rec.db.isAssignmentInSyncPlaylist(PrefsUtils.getUserId(rec), assignmentId, assignmentType)){
			Updater.updateAssignmentAddedToSyncPlaylist(assignmentId, assignmentType, rec);
		}
    }
    
    /**
     * Walks backwards from the test before index. Any earlier INCOMPLETE or NOT_ATTEMPTED test
     * blocks the launch, while FAILED or finished ones do not. Index 0 is always allowed. Example:
     * index 2 with [PASSED, FAILED, ...] is allowed, but with [PASSED, NOT_ATTEMPTED, ...] it is
     * not.
     */
    private boolean isTestAllowedToLaunch(int index){
    	
    	int i = index-1; 
    	
    	// A test may only be launched if no earlier test is incomplete or not attempted.
    	while (i >= 0){
    		
    		Test t = tests.get(i);
    		int testStatus = t.getStatus();
    		
    		if (testStatus == AssignmentStatus.INCOMPLETE || testStatus == AssignmentStatus.NOT_ATTEMPTED){
    			
    			return false;
    		}
    	
    		i--;
    		
    	}
    	
    	return true;
    }
    
    private synchronized void launchNextTest(){
    		// Clearing the flag first means a skip dialog shown from here needs a new Yes before
    		// the chain continues.
    		this.testLaunchRequested = false;
    	
    		// A bookmark at or past the end means every test has been passed, so the user is asked
    		// whether to start over.
    		if (testIndex >= numOfTests){
        		showDialog(DIALOG_START_ASSIGNMENT_OVER);
        	} else {
        		Test nextTest = tests.get(testIndex);
    	        	
	        	// A test not yet PASSED, COMPLETED or PROVISIONALLY_COMPLETED launches directly. A
	        	// finished one asks whether to skip it, unless that dialog is already on screen.
	        	if (nextTest.getStatus() != AssignmentStatus.PASSED && nextTest.getStatus() != AssignmentStatus.COMPLETED && nextTest.getStatus() != AssignmentStatus.PROVISIONALLY_COMPLETED){
	        		this.launchTest();
	        	} else {
	        		if (this.skipTestDialog == null || !this.skipTestDialog.isShowing()){
	        			showDialog(DIALOG_SKIP_COMPLETED_TEST);
	        		}
	        	}
        	}
    }
    
    /**
     * Three cases: a download in progress gets priority and the progress dialog; a file not fully
     * downloaded gets the download prompt; a downloaded file is decrypted if the customer
     * preference asks for it, then opened by completePlay().
     */
    private synchronized void play(){
    	
    	// If the assignment files are being downloaded, bring up a dialog indicating download progress.
		if (rec.assignmentPool != null && rec.assignmentPool.isDownloading(assignment)){
			
			// Add this assignment to the top of the download queue.
			if (!rec.assignmentPool.addHighPriorityAssignment(assignment)){
				// addHighPriorityAssignment returning false means the pool refused the request;
				// the flag and dialog below are still set either way.
				Messenger.displayToast("download_window_enforce", rec);
			}
			
			requestedToLaunch = true;
			
			showDialog(DIALOG_LOADING_FILE);
		} else
		if (FileUtils.secureAssignmentDownloadStatus(assignment, rec) != 2) {

			// Any download state other than 2 (shown as completed by updateUIStatus) brings up the
			// download prompt. Yes there queues the file and keeps this flag, so completion
			// auto-plays.
			requestedToLaunch = true;
				    			
			showDialog(DIALOG_DOWNLOAD_CONTENT);
		} else {
			
			// If the assignment has already been downloaded, execute a decryption action if this mode is turned on in preferences.
			if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data",false)){

    			// Decryption runs on a worker thread, and completePlay is posted back with
    			// runOnUiThread because it dismisses dialogs and starts activities.
    			this.showDialog(DIALOG_DECRYPTING_ASSIGNMENT);
				
				// Decrypt in a new thread to prevent the UI from locking.
				new Thread(new Runnable(){
					public void run(){
						
						FileUtils.secureAssignmentFileLaunch(assignment, rec);
			    		
			    		runOnUiThread(new Runnable(){
			    			public void run(){
			    				completePlay();

			    			}
			    		});
					}
				}).start();
				
			} else {
				// Complete the play operation.
				this.completePlay();
			}
		}
    }
    
    // Completes the play operation after the file has been decrypted. If decryption is not turned on, this method is executed immediately.
	private synchronized void completePlay(){
    	
    	Intent i = null;
    	
    	// Dismiss the decryption dialog if it has been displayed.
		try {
			// Only present when play() went through decryption; the catch covers a dialog that was
			// never managed.
			if (this.decryptionProgressDialog != null && this.decryptionProgressDialog.isShowing()){
				dismissDialog(DIALOG_DECRYPTING_ASSIGNMENT);
			}
		} catch (Exception e){}
		
		rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data",false);
		
		// Update the status of an unattempted assignment before presenting it.
    	if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
    		// A first play moves NOT_ATTEMPTED to INCOMPLETE before the viewer opens, so on return
    		// onActivityResult sees INCOMPLETE and prompts for tests or completion.
    		updateAssignmentStatus();
    	}
		
    	if (assignmentType.equals("nugget")){
			// Media nuggets open in PlayMediaScreen, which receives the main file name, the id and
			// the media type.
			if (nugget.getType().equals("video") || nugget.getType().equals("audio")){
				i = new Intent();
				i.setClass(rec, PlayMediaScreen.class);
				i.putExtra("com.garsavo.opmw.filename", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
				i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());
				i.putExtra("com.garsavo.opmw.nuggettype", nugget.getType());
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
				
			} else
			if (nugget.getType().equals("powerpoint")){
				// Slide nuggets open in Launcher with the main file name and the nugget id.
				i = new Intent();
    			i.setClass(rec, Launcher.class);
    			i.putExtra("com.garsavo.opmw.filename", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
    			i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
			} else
			if (nugget.getType().equals("image")){
				i = new Intent(Intent.ACTION_VIEW);
    			String fileName = FileUtils.getAssignmentMainFileName(assignment, true, rec, true);
    			fileName = "file://"+fileName;
    			i.setDataAndType(Uri.parse(fileName), "image/png");
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
			} else
			if (nugget.getType().equals("pdf")){
		    		// PDFs are served through the content provider prefix. If TypeUtils finds no
		    		// viewer for that URI, MissingExternalDependency is shown with the file and
		    		// MIME type.
		    		if (!TypeUtils.supportsType("application/pdf", Uri.parse(Path.CONTENT_PROVIDER_PREFIX+FileUtils.getAssignmentMainFileName(assignment, true, rec, true)), rec)){
		    			
		    			i = new Intent(rec, MissingExternalDependency.class);
		    			i.putExtra("com.garsavo.opmw.filename", Path.CONTENT_PROVIDER_PREFIX+FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
				    	i.putExtra("com.garsavo.opmw.mime", "application/pdf");
				    			
				    	startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
		    		
		    		} else {
			    		i = new Intent(Intent.ACTION_VIEW);
			    		i.setDataAndType(Uri.parse(Path.CONTENT_PROVIDER_PREFIX+FileUtils.getAssignmentMainFileName(assignment, true, rec, true)), "application/pdf");
			    		// Grants the external viewer read access to the content URI.
			    		i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    		
			    		try {
				    	
				    		// If no activity handles the intent after all, the same
				    		// MissingExternalDependency screen is used; any other exception opens
				    		// nothing.
				    		startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
			    		} catch (ActivityNotFoundException ex){
			    			i = new Intent(rec, MissingExternalDependency.class);
			    			i.putExtra("com.garsavo.opmw.filename", Path.CONTENT_PROVIDER_PREFIX+FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
					    	i.putExtra("com.garsavo.opmw.mime", "application/pdf");
					    			
					    	startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
					    	
			    		} catch (Exception ex){
			    			
			    		}
		    		}
			} else 
			if(nugget.getType().equals("epub")){
	    		// EPUB nuggets open in PlayEPubScreen, which receives the fragment name and the
	    		// nugget id.
	    		i = new Intent(this, PlayEPubScreen.class);
	    		i.putExtra("fragment", "PlayEPubScreen");
				i.putExtra("com.garsavo.opmw.nuggetid", assignment.getId());
				
				startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
	    	} else {
    			// Every other nugget type opens in PlayCourseScreen, with its main file passed as
    			// the course URL.
    			i = new Intent();
    			i.setClass(rec, PlayCourseScreen.class);
    			i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
    			i.putExtra("com.garsavo.opmw.id", assignment.getId());
    			i.putExtra("com.garsavo.opmw.type", assignmentType);
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
	    	}
		} else {
			if (assignmentType.equals("course")){
				i = new Intent();
    			i.setClass(rec, PlayCourseScreen.class);
    			i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
    			i.putExtra("com.garsavo.opmw.id", assignment.getId());
    			i.putExtra("com.garsavo.opmw.type", assignmentType);
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
			}
			else
			if (assignmentType.equals("scorm")){
				// SCORM courses open in a full-screen fragment host named by the "fragment" extra.
				// The application's active activity is used as the intent's context.
				i = new Intent(rec.getActiveActivity(), FullScreenFragmentActivity.class);
				i.putExtra("fragment", "PlayScormScreen");
    			i.putExtra("com.garsavo.opmw.courseurl", FileUtils.getAssignmentMainFileName(assignment, true, rec, true));
    			i.putExtra("com.garsavo.opmw.courseid", assignment.getId());
    			startActivityForResult(i,REQUEST_CODE_COMPLETED_CONTENT);
			}
		}
       	
    }
    
    /**
     * Runs on a worker thread because it reads the database and sends a network request. It needs
     * the customer's cellcast record and a nonzero mobile or primary number before it sends the
     * browse request for this assignment.
     */
    private synchronized void callCellcast(){
    	new Thread(new Runnable(){
    		public void run(){
    			
    	    	// Retrieve the customer's cellcast information from the database.
		    	Cellcast cellcast = rec.db.getCustomerCellcast(PrefsUtils.getCustId(rec));
		    	
		    	// Get the phone number on the Cellcast object.
		    	long phoneNumber = cellcast.getMobileNumber() != 0 ? cellcast.getMobileNumber() : (cellcast.getPrimaryNumber() != 0 ? cellcast.getPrimaryNumber() : 0);
		    	
		        // The mobile number wins, then the primary number; if both are 0, a missing-number
		        // toast is shown. E.g. mobile 0 with a nonzero primary uses the primary.
		        if (phoneNumber != 0){
		        	
		        	// Send the browse request for this assignment.
		        	int connectorStatus = rec.connector.sendRequest(Request.getBrowseURL(rec, assignment.getId()), 0);
		        	
		        	// A no-internet result gets its own toast; any other nonzero status gets the
		        	// browse-failed toast with that code.
		        	if (connectorStatus == ErrorCode.CONNECTION_GENERAL_NO_INTERNET){
		     			Messenger.displayToast("no_internet", connectorStatus, rec);
		     		} else
		     		if (!(connectorStatus == 0)){
		     			Messenger.displayToast("assignment_error_cellcast_browse_failed", connectorStatus, rec);
		     		}
		        	
		        	// Shown after every attempt, whatever the request returned.
		        	Messenger.displayToast("calling_phone_numbers_not_allowed_by_current_permissions", rec);
		        	
		        } else {
		        	Messenger.displayToast("assignment_error_cellcast_number_missing", rec);
		        }
    		}
    	}).start();
    }
    
    /**
     * Moves the status one step and queues the change: NOT_ATTEMPTED becomes INCOMPLETE,
     * INCOMPLETE becomes PROVISIONALLY_COMPLETED, and later statuses only refresh the test set and
     * sync. The header is updated in place instead of through updateUIStatus.
     */
    private synchronized void updateAssignmentStatus(){
        // Only the first test uses this snapshot. The else-if chain re-reads the status, but since
        // the first branch sets INCOMPLETE, one call never runs two branches.
        int status = assignment.getStatus();
        
        // Advance the assignment status, update the UI and queue the change for sync.
        if (status == AssignmentStatus.NOT_ATTEMPTED){
       		
       		if (verboseMode){
       			((TextView)findViewById(R.id.assignment_status_value)).setText(rec.phrases.getPhrase("status_incomplete"));
       		} else {
       			((ImageView)findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.g_incomplete);
       		}
        	
       		// The in-memory object is changed first so that later checks in this screen see the
       		// new status at once.
       		assignment.setStatus(AssignmentStatus.INCOMPLETE);
       		
       		// True once the bookmark has moved past the last test, e.g. testIndex 3 of 3.
       		boolean lastTestReached = testIndex >= numOfTests;
       		
       		// SCORM assignments are not reported through Updater here. This branch also does not
       		// sync by itself.
       		if (!assignment.getAssignmentType().equals("scorm")){
       			Updater.updateAssignmentStatus(assignment.getId(), assignmentType, 4, lastTestReached, rec);
       		}
   		} else
        if (assignment.getStatus() == AssignmentStatus.INCOMPLETE){
       		
       		// If the UI is in verbose mode, update the status.
       		if (verboseMode){
       			((TextView)findViewById(R.id.assignment_status_value)).setText(rec.phrases.getPhrase("status_provisionally_completed"));
       		} else {
       			((ImageView)findViewById(R.id.assignmentStatusIcon)).setImageResource(R.drawable.g_provisionally_complete);
       		}
       		
       		// Reaching PROVISIONALLY_COMPLETED is local until Updater and the sync below report
       		// it.
       		assignment.setStatus(AssignmentStatus.PROVISIONALLY_COMPLETED);
       		
       		// Update the last test flag.
       		boolean lastTestReached = testIndex >= numOfTests;
       		
       		if (assignmentType.equals("course") || assignmentType.equals("nugget")){
       			// Courses and nuggets pass 8 with lastTestReached true when the bookmark is past
       			// the last test, otherwise 4 and false. E.g. testIndex 3 of 3 gives 8, testIndex 1
       			// of 3 gives 4. SCORM matches neither branch here.
       			Updater.updateAssignmentStatus(assignment.getId(), assignmentType, lastTestReached ? 8 : 4, lastTestReached, rec);
       		} else
       		if (assignmentType.equals("testset")){
    			// Test sets are reported as a whole through updateTestSetStatus instead of with a
    			// status code.
    			Updater.updateTestSetStatus(assignment.getId(), rec);
    		}
       		
       		SyncUtils.syncWhenUpdatesExist(rec);
        } else
       	if ((assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) || (assignment.getStatus() == AssignmentStatus.FAILED) || assignment.getStatus() == AssignmentStatus.COMPLETED){
       		
       		// From PROVISIONALLY_COMPLETED, FAILED or COMPLETED only test sets recompute their set
       		// status, but a sync is requested for every type.
       		if (assignmentType.equals("testset")){
       			Updater.updateTestSetStatus(assignment.getId(), rec);
       		}
       		
       		SyncUtils.syncWhenUpdatesExist(rec);
        }
    }
    
    /**
     * Group rows come from groupData bound to the "name" key. Child rows are built entirely in
     * getChildView from the activity's tests, since no child mappings are given to the superclass.
     */
    public class TestsExpandableListAdapter extends SimpleExpandableListAdapter{
    	
    	LayoutInflater inflater;
    	Activity context;
    	
    	public TestsExpandableListAdapter(Activity context , ArrayList<HashMap<String, String>> groupData,
				ArrayList<ArrayList<HashMap<String, Object>>> childData) {
			// The group layout maps "name" to R.id.name; the child from-array is null and the
			// to-array empty, so the superclass binds nothing on child rows.
			super(context, groupData, R.layout.assignment_contents, new String[]{"name"}, new int[]{R.id.name}, childData,
					R.layout.assignmentsrow, null, new int[0]);
			
			this.context = context;
			inflater = context.getLayoutInflater();
		}
    	
    	@Override    	
    	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
    		
    		// Recycled rows carry a TestListItemHolder tag, which avoids repeating findViewById
    		// for each bind.
    		TestListItemHolder testHolder;
    		
    		if (convertView == null){	
    			
    			// Create the layout for the test item row.
    			convertView = inflater.inflate(R.layout.assignmentsrow, null);
    			
    			// Create a holder and populate it with references to views on the layout.
    			testHolder = new TestListItemHolder();
    			testHolder.label = (TextView)convertView.findViewById(R.id.label);
    			testHolder.description = (TextView)convertView.findViewById(R.id.description); 
    			testHolder.status = (ImageView)convertView.findViewById(R.id.testStatusIcon);
    			testHolder.thumbIcon = (ImageView)convertView.findViewById(R.id.thumb);
    			testHolder.pushPin = (ImageView)convertView.findViewById(R.id.pushpin);
    			
    			// Set the holder as the tag for the view.
    			convertView.setTag(testHolder);
    		} else {
    			testHolder = (TestListItemHolder)convertView.getTag();
    		}
    			
    		// populate the row with the value of the element in testList
    		Test test = tests.get(childPosition);
    			
    		testHolder.label.setText(test.getName());
    		testHolder.description.setText(test.getDesc());
    		
    		
    		// The pushpin marks the bookmark. A bookmark past the end pins row 0: with 3 tests and
    		// testIndex 3 only the first row shows it.
    		if(testIndex == childPosition){
    			testHolder.pushPin.setVisibility(View.VISIBLE);
    		} else 
    		if (childPosition == 0 && testIndex >= tests.size()){
    			testHolder.pushPin.setVisibility(View.VISIBLE);
    		} else {
    			testHolder.pushPin.setVisibility(View.GONE);
    		}
    		
    		// enable thumbnail
    		if(thumbnailMode){
	    		testHolder.thumbIcon.setImageResource(R.drawable.assessment_setthumb);
	    		testHolder.thumbIcon.setVisibility(View.VISIBLE);
    		}
    		else{
	    		testHolder.thumbIcon.setImageResource(R.drawable.g_tests);
	    		testHolder.thumbIcon.setVisibility(View.GONE);
    		}
    		    				
    		// Show the status icon.
    		testHolder.status.setVisibility(View.VISIBLE);
    		
    		// set the icon for the status
    		if (test.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
    		    testHolder.status.setImageResource(R.drawable.g_test_status);
    		} else
    		if (test.getStatus() == AssignmentStatus.INCOMPLETE){
    			testHolder.status.setImageResource(R.drawable.g_test_status);
    		} else 
    		if (test.getStatus() == AssignmentStatus.COMPLETED){
    			testHolder.status.setImageResource(R.drawable.g_test_pass);
    		} else
    		if (test.getStatus() == AssignmentStatus.PASSED){
    			testHolder.status.setImageResource(R.drawable.g_test_pass);
    		} else 
    		if (test.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED){
    			testHolder.status.setImageResource(R.drawable.g_provisionally_complete);
    		} else
    		if (test.getStatus() == AssignmentStatus.FAILED){
    			testHolder.status.setImageResource(R.drawable.g_test_fail);
    		}
    		
    		return convertView;
    	}
    	
    }
    
    /**
     * Single-choice list adapter over the activity's tests. Rows whose test isTestAllowedToLaunch
     * rejects are drawn disabled.
     */
    public class IconicAdapter extends ArrayAdapter<Test>{
    	
        Activity context;
    	LayoutInflater inflater;
    
    	public IconicAdapter(Activity context){
    		super(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, AssignmentScreen.this.tests);
    		this.context = context;
    		inflater = context.getLayoutInflater();
    	}
    	
    	@Override
    	public View getView(int position, View convertView,
    						ViewGroup parent){
    		
    		TextView holder;
    		
    		if (convertView == null){	
    			// Create the layout for the test item row.
    			convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
    			
    			// The tag holds the text view directly, since it is the only view this row
    			// updates.
    			holder = (TextView)convertView.findViewById(android.R.id.text1);
    			convertView.setTag(holder);
    		} else {
    			holder = (TextView)convertView.getTag();
    		}
    		
    		holder.setText(tests.get(position).getName());
    		
    		// Applies the same earlier-test rule as child clicks in the expandable list.
    		if (isTestAllowedToLaunch(position)){
    			convertView.setEnabled(true);
    		} else {
    			convertView.setEnabled(false);
    		}
    		
    		return convertView;
    	}
    	
    	
    }
    
    /**
     * View references for one test row, filled once per inflated row and stored as its tag.
     */
    public static class TestListItemHolder {
    	public ImageView thumbIcon; 
    	public TextView label; 
    	public TextView description; 
    	public ImageView status; 
    	public ImageView pushPin;
    	
    }
    
    /**
     * Loads the cached thumbnail named by a type prefix and the id, e.g. "n42" for nugget 42 or
     * "c7" for course or SCORM 7, from THUMBNAIL_DIRECTORY. Returns true only when the file
     * exists, is longer than 48 bytes and decodes into a drawable; otherwise callers fall back to
     * stock images.
     */
    private boolean setCustomThumbnailIfExists(){
    	// Set the thumbnail as the offline thumbnail, if it exists in the cache.
    	ImageView t = (ImageView)findViewById(R.id.thumb);

        File thumbDir = new File(Path.THUMBNAIL_DIRECTORY);
    	// Starts as the directory itself, so a type other than the three below checks the
    	// directory and not a file.
    	File thumbFile = thumbDir;
    	
    	if (assignmentType.equals("nugget")){
    		thumbFile = new File(Path.THUMBNAIL_DIRECTORY, "n"+assignment.getId());
		} else
		if (assignmentType.equals("course") || assignmentType.equals("scorm")){
			thumbFile = new File(Path.THUMBNAIL_DIRECTORY, "c"+assignment.getId());
		} else
		if (assignmentType.equals("testset")){
			thumbFile = new File(Path.THUMBNAIL_DIRECTORY, "a"+assignment.getId());
		}
    	
    	if (thumbFile.exists() && thumbFile.length() > 48){
    		try {
    			// A decoding failure is caught and reported as false, which leaves the current
    			// image in place.
    			t.setImageDrawable(new BitmapDrawable(thumbFile.getAbsolutePath()));
    			return true;
    		} catch (Exception e){
    		}
    	}
    	
    	return false;
    }
}
