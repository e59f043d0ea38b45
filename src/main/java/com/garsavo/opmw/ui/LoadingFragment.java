/*
 * Shows a branded loading screen while the app syncs, and decides when to move on to the next
 * step. On resume it registers with EventBus, runs sync work in a background AsyncTask, and starts
 * a thread that moves the progress bar from 0 toward 70 in 200 ms steps. Shortcut download events
 * then fill the remaining 30 points, or show an error if a download fails for good. When an update
 * completes, the code checks the customer's GDPR preference, language list and shortcut setup,
 * then posts a NextStepAfterFinishingEvent with code 4 or 5 for other components to act on.
 */
package com.garsavo.opmw.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.InitialChecks;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingFragment extends OnPointFragment 
implements ApplicationEventListener, FileTransferProgressListener
{

	private static final boolean DBG = false;
	private static final String LOG_TAG = "LoadingFragment";

	private ApplicationState applicationState = null;
	private ProgressBar progressBar = null;
	private TextView progressText = null;

	/**
	 * Set only in onStateUpdate, from InitialChecks, when GDPR is off or has already been
	 * answered. It stays false while acceptance is pending or declined, and then neither
	 * onStateUpdate nor the download-complete handler posts code 4.
	 */
	private boolean GDPR_PASS = false;
	
	/**
	 * Thread that animates the first 70% of the bar. A null value means none has started yet or it
	 * was stopped after a permanent download failure; i18n starts a new one only while this is
	 * null, so language updates do not restart it.
	 */
	private Thread timer = null;
	
	/**
	 * Applies translated phrases and binds the progress views, so it must run after onCreateView.
	 * Any failure, such as a null getView() before the view exists, is swallowed and leaves
	 * progressBar null, which makes onStateUpdate skip its later steps.
	 */
	private void i18n() {
		try {
			
			getActivity().setTitle(applicationState.phrases
					.getPhrase("loading_wait"));

			progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
			progressText = (TextView) getView().findViewById(R.id.progress_detail);
			progressText.setText(applicationState.phrases.getPhrase("sync_process"));
			
			if(timer == null) {
				progressBar.setMax(100);
				progressBar.setProgress(0);
				timer = new Thread(new Runnable() {
					   
					public void run() {
						
						final long timerStepms = 200;
						// The number of steps is fixed when the thread starts: starting from 0 it
						// runs 70 iterations, or about 70 * 200 ms = 14 s. The count does not
						// follow later changes to the bar's actual value.
						int currentProgress = progressBar.getProgress();
						int lastProgress = 70;
							
						while (currentProgress < lastProgress) {
							try {
								// Update the progress bar
								if(getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											progressBar.setProgress(progressBar.getProgress()+1);
										}
									});
								}
								
								Thread.sleep(timerStepms);
								
							} catch (InterruptedException e) {
								return;
							} catch (Exception e) {
								
							}
							currentProgress++;
						}
					}
				});
				timer.start();
			}
		} catch(Exception e) { }		
	}
	
	/**
	 * Always attaches a non-null Bundle, so later getArguments() calls in onStateUpdate and the
	 * AsyncTask can call containsKey without a null check.
	 */
	public static LoadingFragment newInstance(Bundle args) {
		
		LoadingFragment frag = new LoadingFragment();
		
		if(args != null)
			frag.setArguments(args);
		else
			frag.setArguments(new Bundle());	
		
		return frag;
	}

	/**
	 * Applies the customer logo, a background colour, and a text colour derived from it as its
	 * complement to the splash labels, then fills in the phrase texts. If any step throws, for
	 * example Color.parseColor on a malformed stored value, the remaining styling is silently
	 * skipped.
	 */
	private void setBranding(View view) {

		try {
			Bitmap branding = FileUtils.getBrandingImage(PrefsUtils.getCustId(applicationState));

			if(branding != null) {
				ImageView logo = (ImageView) view.findViewById(R.id.logo);
				logo.setImageBitmap(branding);
			}
			
			String backgroundColor = applicationState.db.getStringCustomerPreference(PrefsUtils.getCustId(applicationState), 
					"cust_pref_background", "#202020");
			// A stored value such as "#FFF" (length 4) falls back to the default, while "#FFFFFF"
			// is kept.
			if(backgroundColor.length() < 6)
				backgroundColor = "#202020";
			
			String textColor = InfoUtils.getComplemntaryColor(backgroundColor);
			
			View lay = view.findViewById(R.id.splash_layout);
			lay.setBackgroundColor(Color.parseColor(backgroundColor));
		
			((TextView)lay.findViewById(R.id.powered)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.app_version)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.app_copyright)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.cellcast)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.loading_wait)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.progress_detail)).setTextColor(Color.parseColor(textColor));
			((TextView)lay.findViewById(R.id.error_detail)).setTextColor(Color.parseColor(textColor));
						
			((TextView)view.findViewById(R.id.app_version)).setText(String.format(applicationState.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(applicationState)));
			((TextView)view.findViewById(R.id.cellcast)).setText(applicationState.phrases.getPhrase("cellcast"));
			((TextView)view.findViewById(R.id.powered)).setText(applicationState.phrases.getPhrase("app_powered_by_onpoint"));
			((TextView)view.findViewById(R.id.app_copyright)).setText(applicationState.phrases.getPhrase("app_copyright"));

			((TextView)lay.findViewById(R.id.app_version)).setVisibility(View.INVISIBLE);
			
			
		} catch (Exception ex) {  }	
	}

	/**
	 * Resolves applicationState if onCreateView has not already done so, and points the file pool
	 * at the current activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		try {
			if(applicationState == null) {
				applicationState = (ApplicationState) getActivity().getApplication();
				applicationState.setActiveFragment(this);
			}
			
			if(applicationState.filePool != null)
				applicationState.filePool.setCurrentActivity(getActivity());

			setHasOptionsMenu(true);				
		} catch(Exception e) { }
	}

	/**
	 * Only defers to the superclass; onResume replays stored results through this method.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Inflates with the StyledIndicators theme wrapper instead of the supplied inflater. It shows
	 * the registration block, hides the loading_wait label, and returns null on any failure.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			inflater = (LayoutInflater) new ContextThemeWrapper(getActivity(), R.style.StyledIndicators)
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = inflater.inflate(R.layout.loading_screen, container, false); 

			
			if(applicationState == null) {
				applicationState = (ApplicationState) getActivity().getApplication();
				applicationState.setActiveFragment(this);
			}
			
			final View v = view.findViewById(R.id.registration);
			v.setVisibility(View.VISIBLE);

			final View v2 = view.findViewById(R.id.loading_wait);
			v2.setVisibility(View.GONE);

			
			setBranding(view);
			
			return view;
		} catch(Exception e) { return null; }
	}


	/**
	 * This method gets an event async from EventBus informing the file 
	 * transfer state machine progressed or terminated (success or error).
	 * @param de instance for the progress event 
	 */
	@Subscribe(threadMode=ThreadMode.MAIN)
	public void onFileDownloadProgressHandler(DownloadFileProgressEvent de) {

		// Example: progress 512 of a 2048-byte shortcut file gives 512/2048 = 0.25, times 30 =
		// 7.5, truncated to 7, so the bar shows 77 and the text shows "25.00%". State 10 and
		// negative progress values leave the bar unchanged.
		int progress = de.getProgress();
		int downloadState = de.getState();
		DownloadFile p = de.getDownloadFile();

		try {
			if(downloadState == 10) {
				if(p.getType().equals("shortcut")) {
										
				}
			} else {
				// Downloads cover the last 30% of the progress bar.

				if(p.getType().equals("shortcut")) {
					if(progress > -1) {
						progressBar.setProgress(   70 + (int)(((double) progress / p.getFileSize()) * 30) );

						String getDetail = applicationState.phrases.getPhrase("downloading_ui") 
								+ " " + p.getId() + ": " + (String.format("%.2f", (double) progress / p.getFileSize() * 100.0)) + "%";
						
						progressText.setText(getDetail );

					}
				} 
			}			

		} catch(Exception e) {  }		
	}

	/**
	 * This method gets an event async from EventBus informing the file 
	 * download has completed or permanently failed.
	 * @param event instance for the download event.
	 */	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event) {

		// Action 3, a finished shortcut download, posts code 4 only once GDPR_PASS is set. Action
		// 4, a permanent failure, replaces the progress views with the error text and stops the
		// timer so it cannot keep advancing the hidden bar.
		int action = event.getAction();
		DownloadFile p = event.getDownloadFile();

		try {
			if(action == 3) {
				if(p.getType().equals("shortcut") && GDPR_PASS) {
					EventBus.getDefault().post(new NextStepAfterFinishingEvent(4, null));
				}

				
			} else if(action == 4) {
				if(p.getType().equals("shortcut")) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								progressBar.setProgress(0);
								progressBar.setVisibility(View.GONE);
								progressText.setVisibility(View.GONE);
								// If the view has already been destroyed, getView() returns null
								// and the exception is swallowed after the bar has been hidden.
								TextView txt =  ((TextView)getView().findViewById(R.id.error_detail));
								txt.setVisibility(View.VISIBLE);
								
								if(timer != null) {
									timer.interrupt();
									timer = null;
								}
								
								txt.setText(applicationState.phrases.getPhrase("file_download_permanently_failed"));	
							} catch(Exception e) { }
						}});
				}
			}

		} catch(Exception ex) {  }	

	}

	/**
	 * Reruns i18n so the title and progress text follow the new language; the running timer is
	 * kept.
	 */
	@Override
	public void onLanguageUpdate() {
		try {
			i18n();
		} catch(Exception e) {}
	}
	
	/**
	 * Reacts only to STATE_UPDATE_COMPLETED. It first settles GDPR_PASS, then checks the language
	 * and shortcut setup, and posts code 5 for a missing registration language or code 4 to
	 * continue.
	 */
	@Override
	public void onStateUpdate(int state, Bundle data) {

		try {
			if(state == ApplicationEventListener.STATE_UPDATE_COMPLETED) {

				if(applicationState.db.getStringCustomerPreference(PrefsUtils.getCustId(applicationState), "cust_pref_gdpr_enabled", "Off").equals("On")) {
					String CUST_PREF_GDPR_ACCEPTED_str = applicationState.db.getStringCustomerPreference(PrefsUtils.getCustId(applicationState), "cust_pref_gdpr_accepted", "Pending");
					
					// Any stored value other than "", "Pending" or "Decline" counts as an answer;
					// otherwise the acceptance dialog is shown.
					if(!CUST_PREF_GDPR_ACCEPTED_str.equals("") && !CUST_PREF_GDPR_ACCEPTED_str.equals("Pending") && !CUST_PREF_GDPR_ACCEPTED_str.equals("Decline")) {
							GDPR_PASS = InitialChecks.canProceedAfterInitialAssignmentLaunch(applicationState, getActivity());							
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									DialogFragment frag = GDPRAcceptanceCheckDialog.Companion.newInstance(null);
									// The tag lookup prevents stacking a second dialog when
									// several updates arrive.
									if(getFragmentManager().findFragmentByTag("dialog50") == null) {
										frag.show(getFragmentManager(), "dialog50");
									}
								} catch(Exception e) { }
							}
						} );
					}	
				}
				else {
					GDPR_PASS = InitialChecks.canProceedAfterInitialAssignmentLaunch(applicationState, getActivity());
				}				

				
				// Every later step needs i18n to have bound the views.
				if(progressBar != null) {

					// The language check runs unless skipLanguageCheck is present and true. If the
					// customer has a language list that lacks the registration language, it posts
					// code 5 and returns before any shortcut handling.
					if(!getArguments().containsKey("skipLanguageCheck") || !getArguments().getBoolean("skipLanguageCheck")) {
						if(timer != null) {
							progressBar.setProgress(70);
							progressText.setText(applicationState.phrases.getPhrase("downloading_language"));
						}
						
						Languages langs = applicationState.db.getCustomerLanguages(PrefsUtils.getCustId(applicationState));
						if(langs != null && langs.getLanguageByCode(PrefsUtils.getRegistrationLanguageCode(applicationState)) == null) {
							EventBus.getDefault().post(new NextStepAfterFinishingEvent(5, data));
							return;
						}						
					} 

					String shortcutName = applicationState.db.getStringUserPreference(PrefsUtils.getUserId(applicationState), "user_pref_shortcut", "");
					int shortcutId = applicationState.db.getIntUserPreference(PrefsUtils.getUserId(applicationState), "user_pref_shortcut_id", -1);
					int numberOfShortcuts = applicationState.db.getUserShortuts(PrefsUtils.getUserId(applicationState)).getNumOfShortcuts();
					
					// For a menu setting of no_menu or plus_menu with shortcuts, one shortcut is
					// chosen. With exactly one shortcut, index 0 is used whatever the stored id
					// is. Otherwise the code searches by id: with three shortcuts and a stored id
					// of 7, the one whose id is 7 is used. If none matches, shortcut stays null
					// and nothing is posted.
					if((shortcutName.equals("no_menu") || shortcutName.equals("plus_menu")) && 
							(shortcutId > 0 || numberOfShortcuts > 0)) {

						Shortcut shortcut = null;
						if(numberOfShortcuts == 1) {
							shortcut = applicationState.db.getUserShortuts(PrefsUtils.getUserId(applicationState)).getShortcutByIndex(0);
							shortcut.getShortcutId();
						} else {

							for(Shortcut shorty : applicationState.db.getUserShortuts(PrefsUtils.getUserId(applicationState)).getShortcuts()) {
								if(shorty.getShortcutId() == shortcutId) {
									shortcut = shorty;
									break;
								}
							}
						}
						
						// proceed only when the shortcut's template file is present
						if(shortcut != null && FileUtils.doesShortcutFileExist(applicationState, shortcut.getTemplateId())) {

			   				if(GDPR_PASS) {
								EventBus.getDefault().post(new NextStepAfterFinishingEvent(4, data));
			   				}			   				
						} 
					}
					else
					{
						if(getActivity() != null && GDPR_PASS) {
							EventBus.getDefault().post(new NextStepAfterFinishingEvent(4, data));
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ignored until applicationState is resolved; otherwise passes the request to ValidationUtils
	 * with the current activity.
	 */
	@Override
	public void onValidationUpdate(int type, String msg) {

		if(applicationState == null)
			return;

		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), type, msg, applicationState);			
		} catch (Exception e) {
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns false, so this fragment never consumes a menu selection.
		item.getItemId();

		return false;
	}

	/**
	 * While paused no events reach this fragment; onResume registers it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Order matters here: register for events before sync work can produce them, replay any
	 * pending activity result, start the background sync, then run i18n to bind the views and
	 * start the timer.
	 */
	@SuppressLint("StaticFieldLeak")
	@Override
	public void onResume() {

		super.onResume();

		try {

			if(applicationState == null)
				applicationState = (ApplicationState) getActivity().getApplication();

			// The isRegistered check avoids registering twice when onPause has not run in between.
			if(!EventBus.getDefault().isRegistered(this))
				EventBus.getDefault().register(this);

			if(isVisible()) {
				Bundle args = getArguments();
				if(args != null && args.containsKey("requestCode")) {
					onActivityResult(args.getInt("requestCode"), ((ResultsInterface)getActivity()).getResultCode(), ((ResultsInterface)getActivity()).getResultIntent());
					// The request code and the activity's result code are reset to 0, so the same
					// result is not processed again with its original code on the next resume.
					args.putInt("requestCode", 0);

					((ResultsInterface)getActivity()).setResultCode(0);
				} 
			}

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final int cntSync = applicationState.db.getSyncCount(PrefsUtils.getUserId(applicationState));
					
					if(applicationState != null) {
						if( applicationState.syncEngine != null) {
							applicationState.syncEngine.decideWhenToConnectToSocket();
						}
					}
					
					// A forced sync runs for registration, erase-and-resync, or a shared group id
					// above 0. Otherwise an auto sync runs only when the stored sync count is 0,
					// and a non-zero count is updated instead.
					if((getArguments().containsKey("isregistration") && getArguments().getBoolean("isregistration")) ||
						(getArguments().containsKey("eraseandresync") && getArguments().getBoolean("eraseandresync")) || 
						(getArguments().containsKey("sharedGroup") && getArguments().getInt("sharedGroup") > 0) ) {
		       			SyncUtils.sync(applicationState, true, getArguments());
		       		} else {
		       			if(cntSync == 0) {
		       				SyncUtils.syncIfAutoSync(applicationState);
		       		    } else {
		       		    	applicationState.db.updateSyncCount(PrefsUtils.getUserId(applicationState), false);
		       		    }
		       		}

					applicationState.checkSyncEngineState(PrefsUtils.getUserId(applicationState));
					
					// This post depends only on the stored GDPR preference, not on GDPR_PASS. It
					// runs on the background thread, with null data.
					if(applicationState.db.getStringCustomerPreference(PrefsUtils.getCustId(applicationState), "cust_pref_gdpr_enabled", "Off").equals("On")) {
						String CUST_PREF_GDPR_ACCEPTED_str = applicationState.db.getStringCustomerPreference(PrefsUtils.getCustId(applicationState), "cust_pref_gdpr_accepted", "Pending");
						if(!CUST_PREF_GDPR_ACCEPTED_str.equals("") && !CUST_PREF_GDPR_ACCEPTED_str.equals("Pending") && !CUST_PREF_GDPR_ACCEPTED_str.equals("Decline")) {
				   			EventBus.getDefault().post(new NextStepAfterFinishingEvent(4, null));
						}		
					}
					else 
						EventBus.getDefault().post(new NextStepAfterFinishingEvent(4, null));

		       		return null;
				}
			}.execute();

			// Runs after the task has started, so on the first resume that has a view, the timer
			// starts here.
			i18n();

		} catch(Exception e) {}
	}

}
