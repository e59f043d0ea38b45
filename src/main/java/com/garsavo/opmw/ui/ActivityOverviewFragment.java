/*
 * Shows one activity's details, loaded off the main thread, and lets the user open it to complete
 * it or rate it. onResume reads the activity id from the arguments and restarts loader 0.
 * ActivityLoader fetches the record through the database and the shared view model, and
 * onLoadFinished fills the views and sets the status icon and the complete button's state. When
 * the arguments ask for an immediate rating, onLoadFinished also opens the rating or message
 * dialog. onStateUpdate shows the loading panel for state 0, and for state 1 hides it and reloads
 * the record. The static exitImmediately flag links the rating path to exitFromFragment, which
 * leaves the screen once a dialog is answered.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.db.OPViewModel;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ActivityOverviewFragment  extends OnPointFragment implements ApplicationEventListener, FileTransferProgressListener, LoaderManager.LoaderCallbacks<Activity>

{
	/**
	 * True once onResume has run for the current view; onCreateView clears it so onResume
	 * reapplies translations only on later resumes.
	 */
	private boolean started = false ;
    private static final String LOG_TAG = "ActivityOverviewFragment";
    private static final boolean DBG = false;
    private static final int ACTIVITY_DETAILS = 1;
	/**
	 * Last loader that began loading, set in onStartLoading; being static, it is shared by every
	 * instance of this fragment.
	 */
	private static ActivityLoader mLoader;

    /**
     * Id of the activity to show; stays -1 until onResume finds "com.garsavo.opmw.id" in the
     * arguments.
     */
    private int activityId = -1;
	private Activity activity;
	private ApplicationState rec;
	private Fragment fragment;
	private boolean mDualPane;
	private ActivityOverviewFragment activityOverviewFragment;

	/**
	 * Static, so it outlives a single instance; it is set when the arguments ask for an immediate
	 * rating, and dialog callbacks read it to decide whether to leave the screen after the user
	 * answers.
	 */
	private static boolean exitImmediately;

	/**
	 * Loads one Activity on a background thread; the fragment passed in is used only to reach its
	 * host activity, from which the view model is obtained.
	 */
	public static class ActivityLoader extends AsyncTaskLoader<Activity> {
		Activity mActivity;
		int activityId;
		private Fragment activityOverviewFragment;
		ApplicationState rec;

		public ActivityLoader(Context context, int activityId,
				Fragment activityOverviewFragment, ApplicationState rec) {
			super(context);

			this.rec = rec;
			this.activityId = activityId;
			this.activityOverviewFragment = activityOverviewFragment;

		}

		@Override
		public void onReset() {
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// Drops the cached result that onStartLoading would otherwise deliver again.
			mActivity = null;
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		public void onStartLoading() {
			mLoader = this;

			if (mActivity != null | !isStarted()) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(mActivity);

			} else {
				forceLoad();

			}

			super.onStartLoading();
		}

		@Override
		public Activity loadInBackground() {
			// The database lookup serves as an existence check: a missing record returns null,
			// which onLoadFinished treats as an item removed on the server.
			mActivity = rec.db.getUserActivity(
					PrefsUtils.getUserId(rec),activityId);
			if (mActivity == null) return null;
			
			// The record actually returned comes from the view model, queried synchronously with
			// the id of the row just found, so this call must stay on the loader's background
			// thread.
			mActivity = new ViewModelProvider(activityOverviewFragment.getActivity()).get(OPViewModel.class).getActivitySynchronous(PrefsUtils.getUserId(rec),mActivity.getId());
			return mActivity;
		}

	}
 
	/**
	 * 
	 * Helper function closes the current activity when it is a FullScreenFragmentActivity,
	 * otherwise removes the fragment from the back stack
	 * 
	 */
	private void exitFromFragment() {
		// Any failure, such as a fragment with no host activity left, is swallowed, so calling
		// this after detachment does nothing.
		try {
			// The host is matched by simple class name; any other host pops this fragment from the
			// parent manager's back stack instead.
			if (getActivity().getClass().getSimpleName()
					.equals("FullScreenFragmentActivity")) {
				getActivity().finish();
			} else {
				getParentFragmentManager()
						.popBackStack();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Abstract class that overrides default behavior of touch intercepts
	 * touch taps on URLs and processes them as desired.
	 *
	 */
	public abstract class TextViewLinkHandler extends LinkMovementMethod {
	    /**
	     * Maps a finished tap to a character offset and reports the first URLSpan at that offset
	     * to onLinkClick.
	     */
	    @Override public boolean onTouchEvent(
	        TextView widget, Spannable text, MotionEvent event)
	    {
	        // Only ACTION_UP is intercepted; presses and moves go to the default link handling.
	        if (event.getAction() != MotionEvent.ACTION_UP)
	        return super.onTouchEvent( widget, text, event );

	        int x = (int) event.getX();
	        int y = (int) event.getY();

	        // Converts view coordinates to layout coordinates by removing padding and adding
	        // scroll: a tap at x=50 with 10px left padding and 20px horizontal scroll lands at
	        // layout x=60.
	        x -= widget.getTotalPaddingLeft();
	        y -= widget.getTotalPaddingTop();

	        x += widget.getScrollX();
	        y += widget.getScrollY();

	        Layout layout = widget.getLayout();
	        int line = layout.getLineForVertical(y);
	        int off = layout.getOffsetForHorizontal( line, x);

	        URLSpan[] link = text.getSpans(off, off, URLSpan.class);

	        if (link.length!=0)
	        	onLinkClick(link[0].getURL());
	        // Consumes every ACTION_UP, even one that hits no link, so the default movement method
	        // never opens the URL itself.
	        return true;
	    }
	    
	    /**
	     * Called with the URL of the tapped link.
	     * @param urlString
	     */
	    public abstract void onLinkClick(String urlString);
	}
	/**
	 * Initialize Translations
	 */
	private void i18n() {
		// Any failure, such as no view existing yet, is ignored and leaves the labels as they are.
		try {
			getActivity().setTitle(rec.phrases.getPhrase("activity"));

			((TextView) getView().findViewById(R.id.duedate)).setText(rec.phrases
					.getPhrase("activity_due_date"));
			
			
			
			((TextView) getView().findViewById(R.id.duration)).setText(rec.phrases
					.getPhrase("duration"));
			
			((TextView) getView().findViewById(R.id.closure)).setText(rec.phrases
					.getPhrase("activity_closure"));
			
			((Button)getView().findViewById(R.id.complete_activity_btn)).setText(rec.phrases
					.getPhrase("activity_complete"));
			
			((TextView)getView().findViewById(R.id.loading_text)).setText(rec.phrases
					.getPhrase("sync_service_notification_running"));
			

		} catch (Exception e) {
		}
	}

	
	/**
	 * Create a dialog to rate and/or comment based on customer preferences and activity rating settings.
	 * @param data
	 * @return whether a dialog was shown
	 */
	private boolean showRateAndCommentDialogIfNecessary(final Activity data) {
		// No dialog appears when rating is not allowed and no forum is linked; if either is
		// present, the customer preference decides.
		if (!data.getUser_rating() && data.getLinked_forum()==0) return false;
		
		
		// Falls back to "Scale" when the preference is not stored; a stored value other than the
		// three names leaves ratingMode at -1, which the default branch treats like Scale.
		String currentRatingPref = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_rating", "Scale");
		int ratingMode = -1;
		//None = 0, Like = 1, Scale = 2
		switch (currentRatingPref)
		{
			case "None": ratingMode = 0; break;
			case "Like": ratingMode = 1; break;
			case "Scale": ratingMode = 2; break;
		}

		CustomDialogFragment newFragment;

		switch (ratingMode)
		{
		case 0: 
			return false;
		// Like mode: the dialog returns a thumbs_up boolean. It is saved as "yes" or "neutral",
		// both on data and as a queued update, before a sync is requested.
		case 1: 
			Bundle arguments = new Bundle();
			arguments.putString("title", rec.phrases.getPhrase("rate_title"));
			arguments.putString("rate", data.getUser_like());
			arguments.putBoolean("is_rating_allowed", data.getUser_rating());
			newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_LIKE,arguments);
			newFragment.subscribeToDialogEvents(new DialogEventListener() {			
				@Override
				public void onButtonClicked(int index, Bundle results) {
					if (index == 0)
					{
						Updater.updateUserAssignmentLike("activity", data.getId(), results.getBoolean("thumbs_up") ? "yes" : "neutral", rec);
						data.setUser_like(results.getBoolean("thumbs_up") ? "yes" : "neutral");
						SyncUtils.syncWhenUpdatesExist(rec);
						// The static flag is cleared before exiting so it cannot make a later
						// dialog leave the screen.
						if (exitImmediately)
						{
							exitImmediately = false;
							exitFromFragment();
						}
						
					}					
				}
			});
			newFragment.show(getParentFragmentManager(), "dialog" + 51);
			return true;
		// Scale mode, also reached for an unrecognised preference; it is skipped for already rated
		// or "Not Completed" activities and inside a skill profile.
		default:
			// Only offer the rating dialog for unrated, not failed activities outside of a skill profile
			if (data.getRating_user() != 0 || "Not Completed".equals(data.getActivityStatus())
					|| (getArguments() != null && getArguments().containsKey("com.garsavo.opmw.skillprofileid")))
				return false;
			arguments = new Bundle();
			arguments.putString("title", rec.phrases.getPhrase("rate_title"));
			// The forum id lets the dialog offer a comment and a link to that forum.
			arguments.putInt("linked_forum_id", data.getLinked_forum());  arguments.putBoolean("is_rating_allowed", data.getUser_rating());
			newFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_RATE_AND_COMMENT,arguments);
			final CustomDialogFragment dialog = newFragment;
			newFragment.subscribeToDialogEvents(new DialogEventListener() {			
				@Override
				public void onButtonClicked(int index, final Bundle results) {
					// Button 0 submits, button 2 opens the linked forum, and any other index only
					// dismisses the dialog.
					if (index == 0)
					{
						Updater.updateUserAssignmentRating( "activity", data.getId(), results.getFloat("rating"), rec);
						// A comment is posted only when it is non-empty and a forum is linked; the
						// request runs on its own thread, off the UI thread.
						if (results.containsKey("comment") && !results.getString("comment").equals("") && data.getLinked_forum()!=0)
						{
							new Thread(new Runnable() {
								public void run() {
									rec.connector.sendUpdateRequest(Request.getForumPostItemURL(rec, data.getLinked_forum()), results.getString("post_json"), 0);
								}
							}).start();
						}
						dialog.dismiss();
						SyncUtils.syncWhenUpdatesExist(rec);
						if (exitImmediately)
						{
							exitImmediately = false;
							exitFromFragment();
						}
					}
					else if (index == 2)
					{
						// Opens the linked forum through the app's own link scheme and leaves the
						// dialog open.
						IntentUtils.handleCellCastProtocolLinks(Uri.parse( "cellcast://menu/forums/" + data.getLinked_forum()), rec, getActivity());
					}
					else
					{
						dialog.dismiss();
						
					}
				}
			});
			newFragment.show(getParentFragmentManager(), "dialog" + 41);
			return true;
		}
	}
	

	/**
	 * Initialize Components
	 *  
	 */
	public void initializeComponents() {
		// Only reapplies translated labels; the activity's data is filled in by onLoadFinished.
		i18n();
	

	}
 
	
    /**
     * Method invoked on creation
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        

		View leftPaneFragment = (View)getActivity().findViewById(R.id.leftpane);
		// Dual pane means the host layout shows a visible left pane.
		mDualPane = leftPaneFragment != null && leftPaneFragment.getVisibility() == View.VISIBLE;
		
		// Kept so onCreateLoader can hand this fragment to the loader.
		activityOverviewFragment = this;
		
		// Registers this fragment with the application state the first time rec is obtained;
		// onResume repeats the same check.
		if (rec == null) 
        {
			rec = (ApplicationState)(getActivity().getApplication());
			rec.setActiveFragment(this);
        }

		this.initializeComponents();

		
    }

    

    /**
     * Method invoked at the time of result return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
    }

     




    
	/**
	 * Async Task Loader Callback 
	 */
	@Override
	public Loader<Activity> onCreateLoader(int id, Bundle args) {
		 // The id comes from the "activityid" argument built in onResume or onStateUpdate.
		 return new ActivityLoader(getActivity(), args.getInt("activityid"),activityOverviewFragment,rec);
	}

	/**
	 * OnCreate View 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.activity_overview_screen, container, false);
			// Reset with each new view, so the first onResume skips the extra translation pass
			// that onActivityCreated has already done.
			started = false;
		
			return v;

		  

	}

	/**
	 * onLanguageUpdate
	 */
	@Override
	public synchronized void onLanguageUpdate() {
		// Language updates that arrive before rec is set are ignored.
		if (rec == null) {
			return;
		}
		try {
			initializeComponents();
		} catch (Exception e) {
		}
	}

	/**
	 * onPause 
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
	    
	}

	/**
	 * onResume --> refreshes the translations, takes the activity id from the arguments
	 * and restarts the loader
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		fragment =this;

		if (rec == null) {
			rec = (ApplicationState)(this.getActivity().getApplication());
		      rec.setActiveFragment(this);

		}
		
		// On the first resume after a new view, onActivityCreated has already applied the
		// translations.
		if (started)
		{	
	        initializeComponents();

		}
		
		Bundle args = getArguments();
        // Keeps the previous activityId when the argument is absent.
        if (args != null && args.containsKey("com.garsavo.opmw.id") )
        {

        	activityId = args.getInt("com.garsavo.opmw.id", -1);
        }

		Bundle arguments = new Bundle();      
		arguments.putInt("activityid", activityId);
	       
		// Destroying first makes initLoader build a new ActivityLoader with the current id instead
		// of reusing the old loader and its arguments.
		getLoaderManager().destroyLoader(0);
		getLoaderManager().initLoader(0, arguments, this);

		// The complete button stores ACTIVITY_DETAILS as requestCode before it opens the details.
		// On return, the result held by the host activity is forwarded here, and both values are
		// set to 0 so the same result is not forwarded twice.
		if (isVisible() && args != null && args.containsKey("requestCode")) {
			//We have results. Retrieve them and pass them to onActivityResult
        	
			onActivityResult(args.getInt("requestCode"),
					((ResultsInterface)getActivity()).getResultCode(),
					((ResultsInterface)getActivity()).getResultIntent());

			//Clear related values of the bundle and activity
			args.putInt("requestCode",0);
			((ResultsInterface)getActivity()).setResultCode(0);
		}
		
		// Shows the loading panel if a sync is already running; onStateUpdate state 1 hides it.
		if (SyncUtils.isSyncing()) {
			
			((LinearLayout)getView().findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		}

		started = true;
	
	}

	/**
	 * on On State Update use for progress bar updates during the time we are doing communication 
	 */
	@Override
	public void onStateUpdate(int state, Bundle bundle) {
		try {
			// View changes are posted to the UI thread because this callback may arrive on another
			// thread; all failures are swallowed.
			if (state == 0)
			{
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						((LinearLayout)getView().findViewById(R.id.loading)).setVisibility(View.VISIBLE);

					}
				});

			}
			else if (state == 1)
			{
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						((LinearLayout)getView().findViewById(R.id.loading)).setVisibility(View.GONE);

					}
				});
				Intent results =  ((ResultsInterface)getActivity()).getResultIntent();
				
				// Setting the extra to 0 clears the disabled-button mark that onLoadFinished
				// checks on the reload below.
				if (results != null)
					results.putExtra("disableCompleteButton", 0);
				getLoaderManager().destroyLoader(0);
				Bundle arguments = new Bundle();      
				arguments.putInt("activityid", activityId);
			       
				getLoaderManager().initLoader(0, arguments, this);
				
			}

		} catch (Exception e) {
		}
	}

	/**
	 * onValidation Update depending on request from opmw we validate activity
	 */
	@Override
	public synchronized void onValidationUpdate(int requestType, String result) {
		// Validation results are ignored until rec is set, and exceptions from processing are
		// swallowed.
		if (rec == null) {
			return;
		}

		try {
				
			ValidationUtils.processActivityValidationRequest(getActivity(),requestType, result,rec);
			
		

		} catch (Exception e) {
		}

	}






	/**
	 * Async Loader on Load Finished populates the screen with the loaded activity.
	 */
	@Override
	public void onLoadFinished(Loader<Activity> loader, final Activity data) {
		try {
			
			// A null result means the record no longer exists locally: the user is told, and the
			// screen is left.
			if (data == null) {
				Messenger.displayToast("generic_error_item_removed_on_server", -4, rec);
				if (getActivity() instanceof FullScreenFragmentActivity)
					 getActivity().finish();
	            else
	            {
                    // The pop is posted to the main looper rather than run directly, which defers
                    // the transaction until this callback has returned.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        public void run() { getFragmentManager().popBackStack();   }
                    });
	            }

				return; // Do nothing.
			}
			
			activity = data;
			getActivity().setTitle(activity.getName());


			((TextView) getView().findViewById(R.id.title)).setText(data.getName());

			((TextView) getView().findViewById(R.id.testdescription_value)).setText(Html.fromHtml(data.getDescription()));
			((TextView) getView().findViewById(R.id.testdescription_value)).setMovementMethod(new TextViewLinkHandler() {
			    @Override public void onLinkClick( String urlString )
			    {   
			    	// Links in the description open through the app's browser action, with the URL
			    	// encoded as a single path segment.
			    	IntentUtils.handleCellCastProtocolLinks(Uri.parse( "cellcast://action/newbrowser/"+Uri.encode(urlString)), rec, getActivity());
			    }
			});


			
			
			
			
			((TextView) getView().findViewById(R.id.closure_value)).setText(data.getActivityClosure().equals("") ?  rec.phrases.getPhrase("transfer_none") :
				Html.fromHtml(data.getActivityClosure()));
			
			((TextView) getView().findViewById(R.id.duedate_value)).setText(TimeUtils.formatReadableDateTime(data.getActivityDateDue(),true, rec));

			
			
			// Only exactly 1 gets the singular phrase, so 0 and 5 both use "minutes"; each phrase
			// is a format string that receives the number.
			String duration = data.getDuration() != 1 ? String.format(rec.phrases.getPhrase("minutes"),data.getDuration()) : String.format(rec.phrases.getPhrase("minute"),data.getDuration());
			
			((TextView) getView().findViewById(R.id.duration_value)).setText(duration);
			
			SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    		java.util.Date date = null;
    		boolean dateExists = false;

			// Setup date due

            try {
				// An unparsable due date is logged and counts as no date.
				date = dateForm.parse(data.getActivityDateDue());
				dateExists = true;
            } catch (ParseException ex) {
            	Logger.log("ActivityOverviewFragment", ex);
            }
            if (dateExists)
			if ( date.getTime() < (24 * 60 * 60 * 1000) )
			{
				(((TextView)getView().findViewById(R.id.duedate_value))).setVisibility(View.INVISIBLE);
				(((TextView)getView().findViewById(R.id.duedate))).setVisibility(View.INVISIBLE);

			}
            
			// && binds tighter than ||: the button is disabled when no date parsed, or when the
			// due time is before now and more than one day after the epoch. A due time of one hour
			// ago disables it; a time near the epoch does not.
			if ( !dateExists || date.getTime() < System.currentTimeMillis() && date.getTime() > (24 * 60 * 60 * 1000) )
			{
				(((Button)getView().findViewById(R.id.complete_activity_btn))).setEnabled(false);
				(((Button)getView().findViewById(R.id.complete_activity_btn))).setText(rec.phrases
						.getPhrase("activity_overdue"));
			}
			
			ImageView thumbnail = (ImageView) getView()
					.findViewById(R.id.thumb);
			File imgFile = new File(Path.THUMBNAIL_DIRECTORY,
					"activity" + activityId);

			boolean thumbnailLoaded = false;
			// Files of 48 bytes or fewer are skipped; those files and any decode failure fall back
			// to the default thumbnail.
			if (imgFile.exists() && imgFile.length() > 48) {

				try {
					Drawable drawable = new BitmapDrawable(
							imgFile.getAbsolutePath());
					thumbnail.setImageDrawable(drawable);
					thumbnailLoaded = true;

				} catch (Exception e) {
				}

			}

			if (!thumbnailLoaded) { 
				thumbnail
				.setImageResource(R.drawable.activity_thumb);
				}
			
			
			getView().findViewById(R.id.testStatusIcon).setVisibility(View.GONE);
			
			ImageView assignmentStatusIcon = ((ImageView)getView().findViewById(R.id.assignmentStatusIcon));
			assignmentStatusIcon.setVisibility(View.VISIBLE);
			
			
			
			// Update the status icon according to the completion status of the activity
			
			
			if (data.getActivityStatus().equals("Pending"))
			{
				assignmentStatusIcon.setImageResource(R.drawable.g_not_attempted);
			}
			else if (data.getActivityStatus().equals("Participated"))
			{
				assignmentStatusIcon.setImageResource(R.drawable.g_incomplete);
			}
			else if (data.getActivityStatus().equals("Not Completed"))
			{
				assignmentStatusIcon.setImageResource(R.drawable.g_incomplete);
			}
			else if (data.getActivityStatus().equals("Completed"))
			{
				assignmentStatusIcon.setImageResource(R.drawable.g_browsed);
				// Disable complete button if activity has already been completed
				((Button)getView().findViewById(R.id.complete_activity_btn)).setEnabled(false);
				
				((Button)getView().findViewById(R.id.complete_activity_btn)).setText(rec.phrases
						.getPhrase("activity_confirmation"));
			}
			
			
			((Button)getView().findViewById(R.id.complete_activity_btn)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Marks this fragment's arguments with ACTIVITY_DETAILS so that onResume
					// forwards the result when the user returns; newInstance ensures the bundle
					// exists.
					Bundle args = getArguments();
					
					args.putInt("requestCode", ACTIVITY_DETAILS);
					
					Bundle arguments = new Bundle();
                    arguments.putInt("com.garsavo.opmw.id", activityId);

                    // The back stack entry lets the back button return to this overview from the
                    // details.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.details, ActivityFragment.Companion.newInstance(arguments), "activitydetails")
                            .addToBackStack(null)
                            .commit();
				}
			});
			
			
			// The host's result intent carries the id of an activity whose complete button must
			// stay disabled; when the id differs, the extra is reset to 0.
			Intent intent = ((ResultsInterface)getActivity()).getResultIntent();
			
			if (intent != null && intent.getIntExtra("disableCompleteButton", 0) == activity.getId())
			{
				((Button)getView().findViewById(R.id.complete_activity_btn)).setEnabled(false);

			}
			else if (intent != null)
				intent.putExtra("disableCompleteButton", 0);
			
		
            boolean linearfromNotification = false;
            Bundle args = getArguments();
            // The rateImmediately argument both sets the static exit flag and starts the rating
            // flow at once.
            if (args != null && args.getBoolean("com.garsavo.opmw.rateImmediately", false) )
            {
               
            	exitImmediately = true;
            	linearfromNotification = true;
            }
            
            if (linearfromNotification)
            {

            	// Pending activities get a not-attempted message. Others get the rating dialog or,
            	// when none is shown, an already-rated message; each message dialog leaves the
            	// screen on close while exitImmediately is set.
            	if (!data.getActivityStatus().equals("Pending")) {
            		if (!showRateAndCommentDialogIfNecessary(data)) {
						Bundle arguments = new Bundle();
						arguments.putString("message", rec.phrases.getPhrase("rating_already_rated"));
						arguments.putString("ok", rec.phrases.getPhrase("ok"));
						CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, arguments);
						dialog.subscribeToDialogEvents((index, results) -> {
							if (exitImmediately) {
								exitFromFragment();
							}
						});
						dialog.show(getParentFragmentManager(), "dialog" + 28);
					}
            	} else {
            		Bundle arguments = new Bundle();
					arguments.putString("message", rec.phrases.getPhrase("rating_assignment_not_attempted"));
					arguments.putString("ok", rec.phrases.getPhrase("ok"));
					CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, arguments);
					dialog.subscribeToDialogEvents((index, results) -> {
						if (exitImmediately) {
							exitFromFragment();
						}
					});
					dialog.show(getParentFragmentManager(), "dialog" + 28);
            	}
            		
            }
			
		}

	   
		catch (Exception exception) {
		}
	}



	//On Load Reset
	@Override
	public void onLoaderReset(Loader<Activity> arg0) {
		
	}

	/**
	 * Always gives the fragment an arguments bundle, an empty one when null is passed, so later
	 * code can store values in it without a null check.
	 */
	public static ActivityOverviewFragment newInstance(Bundle args) {
		ActivityOverviewFragment f = new ActivityOverviewFragment();

		if (args != null)
		{
			
			f.setArguments(args);
		}
		else
		{
			f.setArguments(new Bundle());
			
		}

		return f;
	}


}
