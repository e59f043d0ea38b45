/*
 * Shows the detail screen for one test or feedback item of an assignment, loading both records
 * from the local database by the assignment id, type and test id passed in the fragment arguments.
 * onActivityCreated reads those arguments, fills the view through initializeTest and
 * updateTestStatus, and wires the start button, which refuses, shows a maximum-attempts dialog, or
 * launches RobustTestActivity for a result. When that activity returns, or when a sync finishes
 * (state 1 in onStateUpdate), the records are reloaded and redrawn, and under further conditions a
 * results fragment is pushed. onResume relabels the screen through i18n and replays a result the
 * host activity stored when the arguments carry "requestCode".
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

public class TestDetailFragment extends OnPointFragment implements ApplicationEventListener{
	private static final String LOG_TAG = "TestFragment";
	
	private static final boolean DBG = false;
	/**
	 * Request code for RobustTestActivity; onActivityResult reloads the records only when this
	 * code comes back.
	 */
	private static final int REQUEST_CODE_COMPLETED_TEST = 2;

	private int assignmentId;
	private String type;
	private int testId;
	/**
	 * Copied from the assignment by initializeTest; the start button refuses to launch while it is
	 * 6 on an assignment whose type is not "testset".
	 */
	private int status = 0;
	
	private Assignment assignment;
	private Test test;
	private ApplicationState rec;
	private boolean launchResults = false;
	
	private FragmentActivity activity;
	/**
	 * Target for barcode scan contents written in onActivityResult; a scan result is ignored while
	 * this is null.
	 */
	private TextView activeTextView;

	/**
	 * A test whose type is "Test" gets the test header, score row and start text; any other type,
	 * or a null test, gets the feedback wording with the score row hidden. Needs rec set and the
	 * view created, since every label is looked up through getView().
	 */
	private void i18n(){
		if(test!=null && "Test".equals(test.getTestType())) {
			getActivity().setTitle(rec.phrases.getPhrase("test_header"));
		} else {
			getActivity().setTitle(rec.phrases.getPhrase("feedback_header"));
		}

		((TextView)getView().findViewById(R.id.loading_text)).setText(rec.phrases.getPhrase("sync_service_notification_running"));
		((TextView)getView().findViewById(R.id.type)).setText(rec.phrases.getPhrase("type"));
		if(test!=null && "Test".equals(test.getTestType())) {
			((TextView)getView().findViewById(R.id.score)).setText(rec.phrases.getPhrase("score"));
		} else{
			((TextView)getView().findViewById(R.id.score)).setVisibility(View.GONE);
			((TextView)getView().findViewById(R.id.test_score_value)).setVisibility(View.GONE);
		}
		((TextView)getView().findViewById(R.id.times_taken)).setText(rec.phrases.getPhrase("test_timestaken") + ": ");
		if(test!=null && "Test".equals(test.getTestType())) {
			((TextView) getView().findViewById(R.id.test_button_start_test)).setText(rec.phrases.getPhrase("test_button_start_test"));
		} else{
			((TextView) getView().findViewById(R.id.test_button_start_test)).setText(rec.phrases.getPhrase("feedback_button_start_test"));
		}

		// The download status icon is set to the synced image each time labels are refreshed.
		ImageView img = ((ImageView)getView().findViewById(R.id.assignmentDownloadStatusIcon));
		img.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.g_synced_g);
	}

	/**
	 * Both lookups use the current user id from preferences and the same type. Only when both
	 * records are found is the assignment status copied and the view redrawn; otherwise a toast is
	 * shown and the fragment pops the back stack.
	 */
	private void initializeTest(int id, String type, int testId){
		assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, type);
		test = rec.db.getUserTest(PrefsUtils.getUserId(rec), testId, type, id);
		
		if(test!=null && assignment!=null){
			status = assignment.getStatus();
			updateTestStatus();
		} else{
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Shows a cancelable generic message dialog with a single OK button whose listener does
	 * nothing, so pressing it just closes the dialog. Any exception while building or showing it
	 * is swallowed and no dialog appears.
	 */
	private void maximumNumberOfAttemptsReached(){
		try{
			Bundle b = new Bundle();
			if ("Test".equals(test.getTestType())) {
				b.putString("title", rec.phrases.getPhrase("test_header"));
			} else{
				b.putString("title", rec.phrases.getPhrase("feedback_header"));
			}
			b.putString("message", rec.phrases.getPhrase("test_max_attempts"));
			b.putSerializable("ok", rec.phrases.getPhrase("ok"));
			b.putBoolean("setCancelable", true);
			CustomDialogFragment custom = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, b);
			custom.subscribeToDialogEvents(
				new DialogEventListener() {
					@Override
					public void onButtonClicked(int id, Bundle b) {
						return;
					}
				}
			);
			custom.show(getActivity().getSupportFragmentManager(), "dialog28");
		}catch(Exception e){
		}
	}
	/**
	 * Arguments are attached only when b is non-null; onActivityCreated expects the id, type and
	 * test id keys in them.
	 */
	public static TestDetailFragment newInstance(Bundle b){
		TestDetailFragment details = new TestDetailFragment();
		if(b!=null){
			details.setArguments(b);
		}
		
		return details;
	}
	
	/**
	 * Relies on test being non-null, which initializeTest checks before calling. The description
	 * is rendered as HTML, and the last score is shown only for the "Test" type.
	 */
	private void updateTestStatus(){
		((TextView)getView().findViewById(R.id.type_value)).setText(test.getTestType() + "");
		((TextView)getView().findViewById(R.id.title)).setText(test.getName());
		((TextView)getView().findViewById(R.id.testdescription_value)).setText(Html.fromHtml(test.getDesc()));
		if("Test".equals(test.getTestType())) {
			((TextView) getView().findViewById(R.id.test_score_value)).setText(test.getLastScore() + "");
		}
		((TextView)getView().findViewById(R.id.times_taken_value)).setText(test.getNumOfAttempts() + "");
		// Status values other than those listed below leave the icon with whatever image it
		// already had, so a reload from 3 to, say, 5 keeps the failed image.
		ImageView img = ((ImageView)getView().findViewById(R.id.assignmentStatusIcon));
		img.setVisibility(View.VISIBLE);
				
		//images here
		if(test.getStatus()==6){
			//not started
			img.setImageResource(R.drawable.g_not_attempted);
		} else if(test.getStatus()==4){
			//incompletes.. exited in middle of test
			img.setImageResource(R.drawable.g_incomplete);
		} else if(test.getStatus()==8){
			//Finished status ie feedback
			img.setImageResource(R.drawable.g_provisionally_complete);
		} else if(test.getStatus()==2){
			//passed
			img.setImageResource(R.drawable.g_passed);
		}  else if(test.getStatus()==1){
			img.setImageResource(R.drawable.g_passed);//or completed.. same
		} else if(test.getStatus()==3){
			img.setImageResource(R.drawable.g_failed);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// rec is taken from the application only once and this fragment registered as active;
		// onResume makes the same check, so whichever runs first does it.
		if(rec==null){
			this.rec = (ApplicationState) getActivity().getApplication();
			this.rec.setActiveFragment(this);
		}
		Bundle args = getArguments();
		// All three keys are required; if any is missing the user gets a toast and the fragment
		// leaves instead of loading.
		if(!args.containsKey("com.garsavo.opmw.id") || !args.containsKey("com.garsavo.opmw.type") || !args.containsKey("com.garsavo.opmw.testid")){
			Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
			getFragmentManager().popBackStack();
		}else{
			this.assignmentId = args.getInt("com.garsavo.opmw.id",-1);
			this.type = args.getString("com.garsavo.opmw.type");
			this.testId = args.getInt("com.garsavo.opmw.testid",0);
			this.activity = getActivity();
			initializeTest(assignmentId, type, testId);
			setHasOptionsMenu(true);
			((Button)getView().findViewById(R.id.test_button_start_test)).setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// Example: status 6 with assignment type "testset" passes this check,
						// while status 6 with any other type falls to the "test_not_allowed"
						// toast.
						if(!(status == 6 && !assignment.getAssignmentType().equals("testset"))){
							// Attempts beyond the allowed retakes block a new run: 3 attempts with
							// 2 retakes gives 1 > 0, so the dialog shows; 2 attempts with 2
							// retakes gives 0, so the test launches.
							if(test.getNumOfAttempts() - test.getTestRetakes() > 0){
								maximumNumberOfAttemptsReached();
							}else{
					       	  		Bundle b = new Bundle();
					       	  		b.putInt("com.garsavo.opmw.id", assignment.getId());
					       	  		b.putString("com.garsavo.opmw.type", assignment.getAssignmentType());
					       	  		b.putInt("com.garsavo.opmw.testid", testId);
									// The skill profile id is forwarded to the test activity only
									// when this fragment received one.
									if(getArguments().containsKey("com.garsavo.opmw.skillprofileid")){
										b.putInt("com.garsavo.opmw.skillprofileid", getArguments().getInt("com.garsavo.opmw.skillprofileid"));
									}
									Intent intent = new Intent(rec.context, RobustTestActivity.class);
									intent.putExtras(b);
									startActivityForResult(intent, REQUEST_CODE_COMPLETED_TEST);
							}
						} else {
							Messenger.displayToast("test_not_allowed", rec);
						}
					}
				}
			);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    // The records are reloaded whatever the result code, so the attempt count and status icon
	    // reflect the finished run.
	    if (requestCode == REQUEST_CODE_COMPLETED_TEST) {
	    	initializeTest(assignmentId, type, testId);
	    }
		// Every result also passes through the barcode parser; contents are written only when it
		// returns a result and a target view is set, posted through the active activity's UI
		// thread.
		final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(scanResult!=null && activeTextView!=null){
			rec.getActiveActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					activeTextView.setText(scanResult.getContents());
				}
			});
		}
	  }
	
	 @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }

	 @Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		    super.onCreateOptionsMenu(menu, inflater);
		    // -1 is passed when the arguments hold no skill profile id; onOptionsItemSelected and
		    // onStateUpdate use the same rule.
		    int skillProfileId = -1;
		    Bundle b = getArguments();
		    if(b.containsKey("com.garsavo.opmw.skillprofileid")){
		    	skillProfileId = b.getInt("com.garsavo.opmw.skillprofileid");
		    }
	    	MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, assignmentId, type);
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.test_screen_shell, container,false);
		// Gets a white background when hosted in the details container.
		if(getId()==R.id.details){
			((ScrollView)view.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}
		return view;
	 }
	 
	 @Override
	 public void onDestroy() {
		 super.onDestroy();
	 }
	 
	 @Override
		public void onLanguageUpdate() {
			// Does nothing until rec has been set, and any exception thrown by i18n is dropped.
			if(rec==null){
				return;
			}
			try{
				//then update ui
				i18n();
			} catch(Exception e){
				
			}
			
		}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
			int skillProfileId = -1;
		    Bundle b = getArguments();
		    if(b.containsKey("com.garsavo.opmw.skillprofileid")){
		    	skillProfileId = b.getInt("com.garsavo.opmw.skillprofileid");
		    }
		    
		    MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(), skillProfileId,assignmentId,type, this);
		    // Every item is reported as handled, whatever MenuUtils did with it.
		    return true;
	}
	 
	 /**
	  * Unregisters from the host's test responses, casting the host to FullScreenFragmentActivity,
	  * so the fragment must live inside one.
	  */
	 @Override
	 public void onPause() {
		super.onPause();
		((FullScreenFragmentActivity)getActivity()).removeTestResponseListener(this);
	 }
	 
		@Override
		public void onResume() {
			super.onResume();
			if(rec==null){
				this.rec = (ApplicationState) getActivity().getApplication();
				this.rec.setActiveFragment(this);
			}
			activity = getActivity();
			Bundle args = getArguments();
			// Replays a result the host stored: its result code and intent are fed to
			// onActivityResult as if delivered directly.
			if(args.containsKey("requestCode")){
				int requestCode = args.getInt("requestCode");
				int resultCode = ((ResultsInterface)getActivity()).getResultCode();
				Intent resultIntent = ((ResultsInterface)getActivity()).getResultIntent();
				onActivityResult( requestCode, resultCode,  resultIntent);
				// Both the argument and the host's result code are reset to 0, so the next resume
				// does not replay the same result.
				args.putInt("requestCode",0);
				((ResultsInterface)getActivity()).setResultCode(0);
			}
			// Runs on every resume so labels follow the current language.
			i18n();
		}
	
		@Override
		public void onStateUpdate(int state, Bundle b) {
			if(!isVisible()){//check if visible
				return;//don't update display.. show up to date when visible
			}
			// State 0 shows the loading panel and state 1 hides it and reloads the records; other
			// states change nothing here. Panel changes go through runOnUiThread so they run on
			// the UI thread.
			if(state==0){
				// entering loading state
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						((LinearLayout)getView().findViewById(R.id.loading)).setVisibility(View.VISIBLE);
					}
				});
			} else if(state==1){
				// leaving loading state
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						((LinearLayout)getView().findViewById(R.id.loading)).setVisibility(View.GONE);
					}
				});
				initializeTest(assignmentId, type, testId);
			}
			
			// The results screen is pushed only after a sync ends (state 1), with launchResults
			// set, the gateway not obsolete against 4.0.18, the device online and the test's
			// results display positive.
			if( state == 1 && launchResults && 
					!SyncUtils.isGatewayObsolete(rec,"4.0.18") &&  Connector.hasInternetConnection(rec.getActiveActivity())
					&& test.getResultsDisplay() > 0){
				// Replaces the incoming bundle; the skill profile id is always sent, -1 when
				// absent.
				b = new Bundle();
				b.putString("com.garsavo.opmw.type", type);
				b.putInt("com.garsavo.opmw.objectid", assignmentId);
				b.putInt("com.garsavo.opmw.testid", testId);
				int skillProfileId = -1;
				if(getArguments().containsKey("com.garsavo.opmw.skillprofileid")){
					skillProfileId = getArguments().getInt("com.garsavo.opmw.skillprofileid");
				}
				b.putInt("com.garsavo.opmw.skillprofileid", skillProfileId);
				getFragmentManager().beginTransaction().add(R.id.details, TestResultsFragment.newInstance(b),"testresults")
		    	.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
			} 
		}
		@Override
	    public synchronized void onValidationUpdate(int statusCode,String message){
			if(rec==null){
				return;
			}
			try{
				// Validation status goes to ValidationUtils with the host activity; any exception
				// it throws is dropped.
				ValidationUtils.processActivityValidationRequest( getActivity(),  statusCode, message, rec);
			}catch(Exception e){
			}
		}

	/**
	 * Thumbnail downloads are ignored by this screen; the body is empty.
	 */
	public void onThumbnailDownload(String expected_thumbnailid, int id) {
	}
}
