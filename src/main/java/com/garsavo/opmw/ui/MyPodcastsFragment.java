/*
 * Lets the user supply audio for upload, either by recording a podcast in a PodcastFragment or by
 * picking a file with the system content picker, and then launches UploadFileScreen with that
 * file's path. Results arrive in onActivityResult, either from the platform or replayed by
 * onResume from the "requestCode" kept in the arguments plus the result code held by the host
 * activity through ResultsInterface. The static playPath names the recording file. A recording is
 * offered for upload, directly when "isActivity" is set and otherwise through a yes/no dialog, and
 * it is deleted when the user declines or, in some cases, after the upload screen returns.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.ValidationUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyPodcastsFragment extends OnPointFragment implements ApplicationEventListener {
	
	
	private static final String LOG_TAG = "MyPodcastsFragment";
	private static final boolean DBG = false;
	private boolean started = false;
	private boolean mDualPane;
	private ApplicationState appState;
	
	/**
	 * PODCAST_RECORDED is never passed to startActivityForResult. It is stored in the arguments by
	 * the record button and replayed from onResume.
	 */
	private static final int PODCAST_RECORDED = 0; 
	private static final int UPLOAD_FILE = 1;
	private static final int AUDIO_SELECTED = 2;
	/**
	 * Computed once when the class loads, so every instance in the process shares one recording
	 * file name until onActivityResult overwrites playPath.
	 */
	private static String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	private String callingActivity = "MyPodcastsScreen";	
	/**
	 * Static accessor whose value is sent as the "from" extra on the audio picker intent.
	 */
	public static String getCallingActivity(MyPodcastsFragment uF) {
		return uF.callingActivity;
	}

	private static String playPath = Path.RECORD_DIRECTORY + "/play_" + timestamp+".mp3";
	
	/**
	 * Static wrappers let the anonymous dialog listener and the delayed Runnable reach the private
	 * methods.
	 */
	public static void uploadPodcast(MyPodcastsFragment uF) {
		uF.doUpload();
	}
	
	public static void showUploadDialog(MyPodcastsFragment uF) {
		uF.showUploadFileDialog();
	}
	
	private void dismissNoMicrophoneDialog() {
		// The tag must match the one used in showNoMicrophoneDialog, or the dialog will not be
		// found.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog28");
		if (prev != null) {
				getFragmentManager().beginTransaction().remove(prev).commit();
		}
	}

	private void doUpload() {
		Intent i = new Intent(getActivity(), UploadFileScreen.class);
		i.putExtra("com.garsavo.opmw.type", "audio");          		  		 
		i.putExtra("com.garsavo.opmw.from", "recording");
		i.putExtra("com.garsavo.opmw.file", playPath);         		  		 
    	  		 					
		// getArguments() is non-null here only for instances built through newInstance.
		i.putExtra("isActivity", getArguments().getBoolean("isActivity", false));
		
		startActivityForResult(i,UPLOAD_FILE);
	}

	public static String getPlayPath() {
		return playPath;
	}
	
	/**
	 * Needs both the inflated view and appState, so it runs only from onActivityCreated, from
	 * onResume after the first resume, and from onLanguageUpdate.
	 */
	private void i18n() {
		getActivity().setTitle(appState.phrases.getPhrase("my_podcasts"));
		((TextView) getView().findViewById(R.id.my_podcasts_description)).setText(appState.phrases.getPhrase("my_podcasts_description"));
		((TextView) getView().findViewById(R.id.record_podcast)).setText(appState.phrases.getPhrase("record_podcast"));
		((TextView) getView().findViewById(R.id.select_podcast)).setText(appState.phrases.getPhrase("select_podcast"));
		
	}

	/**
	 * Always sets an arguments bundle, possibly empty, because the record button, doUpload and
	 * onActivityResult read and write it without null checks.
	 */
	public static MyPodcastsFragment newInstance(Bundle data) {
		MyPodcastsFragment mPF = new MyPodcastsFragment();
		if(data != null) {
			mPF.setArguments(data);
		} else {
			mPF.setArguments(new Bundle());
		}
		return mPF;
	}
	
	private void showNoMicrophoneDialog() {
		Bundle b = new Bundle();
		b.putString("message", appState.phrases.getPhrase("no_microphone"));
		b.putString("ok", appState.phrases.getPhrase("ok"));
			CustomDialogFragment dNoMic = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, b);
			dNoMic.show(getFragmentManager(), "dialog28"); 
	
	}
	private void showUploadFileDialog() {
		Logger.log("MyPodcastsFragment", "showUploadFileDialog() called");
			Bundle b = new Bundle();
			b.putString("title", appState.phrases.getPhrase("save_podcast_dialog_title"));
			b.putString("message", appState.phrases.getPhrase("save_podcast_dialog_text"));
			b.putSerializable("yes", appState.phrases.getPhrase("yes"));
			b.putSerializable("no", appState.phrases.getPhrase("no"));
			CustomDialogFragment dUpload = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, b);
			dUpload.subscribeToDialogEvents(new DialogEventListener() {

				@Override
				public void onButtonClicked(int which, Bundle data) {
					// Button 0 is "yes" and starts the upload. Button 1 is "no" and deletes the
					// recording so it is not left on disk.
					switch (which) {
					case 0:
						uploadPodcast(MyPodcastsFragment.this);
						break;
					case 1:
						if(FileUtils.fileExists(MyPodcastsFragment.getPlayPath()))
							FileUtils.deleteFile(MyPodcastsFragment.getPlayPath());
						break;
					default :
						break;
				}
				
				}
				
			});
			
			dUpload.show(getFragmentManager(), "dialog34"); 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		View leftPane = getActivity().findViewById(R.id.leftpane);
		// Dual pane holds only when the activity's layout has a visible left pane.
		mDualPane = leftPane != null && leftPane.getVisibility() == View.VISIBLE;
		if(appState==null) {
			appState = (ApplicationState)getActivity().getApplication();
			appState.setActiveFragment(this);
		}		

		((Button)getView().findViewById(R.id.record_podcast)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
									
				// Storing the request code and file in this fragment's own arguments lets onResume
				// see them after PodcastFragment is popped and replay them as a result. The same
				// bundle is also handed to PodcastFragment.
				int request = PODCAST_RECORDED;
				Bundle arguments = getArguments();
				arguments.putInt("requestCode", request);
				arguments.putString("com.garsavo.opmw.file", getPlayPath());
				arguments.putBoolean("isActivity", getArguments().getBoolean("isActivity", false));
				MyPodcastsFragment.this.setArguments(arguments);
				getFragmentManager().beginTransaction()
				.replace(R.id.details, PodcastFragment.newInstance(getArguments()))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.commit();		

			}

			
			
		});
		((Button)getView().findViewById(R.id.select_podcast)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.putExtra("com.garsavo.opmw.from", getCallingActivity(MyPodcastsFragment.this));
				intent.setType("audio/*");
				// Started through the host activity rather than the fragment, so the activity
				// receives this result first.
				getActivity().startActivityForResult(intent, AUDIO_SELECTED);
			}
			
		});	
		i18n();
	}
	
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {	
				
		super.onActivityResult(requestCode, resultCode, data);
		
		String path;
		boolean isActivity = getArguments().getBoolean("isActivity", false);
		// DATA can be null for some providers, so FileUtils.getPath resolves the URI instead. If
		// the cursor is null or empty, no upload screen is started.
		if(requestCode == AUDIO_SELECTED && resultCode == Activity.RESULT_OK) {
			Uri contentUri = data.getData();
			
	        String[] proj = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };	        
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {  
			        int column_index = cursor.getColumnIndexOrThrow(proj[0]);
			        int column_index1 = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
			        path = cursor.getString(column_index);  			      
			        cursor.getString(column_index1);
			        
				 if( path == null) path = FileUtils.getPath(getActivity(), data.getData());
				 
		         cursor.close();
				 										
		         
		    	Intent i = new Intent(getActivity(), UploadFileScreen.class);
		    	i.putExtra("com.garsavo.opmw.type", "audio");          		  		 
		    	i.putExtra("com.garsavo.opmw.from", "recording");
		    	i.putExtra("isActivity", getArguments().getBoolean("isActivity", false));
		    	i.putExtra("com.garsavo.opmw.file", path);
		    	startActivityForResult(i,UPLOAD_FILE);	
			    }
										
			} catch (Exception e) {
				// Any failure, including a missing column from getColumnIndexOrThrow, is only
				// logged, and no upload starts.
				Logger.log(LOG_TAG, "Selected audio could not be read: " + e);
			} finally {
			    if (cursor != null) {
			        cursor.close();
			    }
			}			

						
			
		}else if(resultCode == Activity.RESULT_OK && isActivity) {
			// In activity mode, any OK result except a picked file ends here. playPath takes the
			// returned file if present, the result intent is handed to the host and also set on
			// the activity, and this fragment is popped.
			if(data.getExtras().containsKey("com.garsavo.opmw.file")) playPath = data.getExtras().getString("com.garsavo.opmw.file");
			Intent i = new Intent();				
			i.putExtra("com.garsavo.opmw.type", "audio");
       	    i.putExtra("com.garsavo.opmw.file", playPath);       	    
       	    		if(data.hasExtra("isActivity")) i.putExtra("isActivity", data.getBooleanExtra("isActivity", false));
       	    ((ResultsInterface)getActivity()).setResultIntent(i);
       	    getActivity().setResult(Activity.RESULT_CANCELED, i);
			getFragmentManager().popBackStack();
       	    
       	    return;
       	    
			}
			// Reached for a replayed recording result. Nothing happens unless the recording file
			// exists.
			if(requestCode == PODCAST_RECORDED ) {
			   if(FileUtils.fileExists(playPath)) {
				   if(isActivity) {
					   doUpload();
				   } else {
						// The 500 ms delay postpones the dialog until after the resume that
						// replayed this result. Any exception from showing it is swallowed.
						new Handler().postDelayed(new Runnable() {
		                    @Override
		                    public void run() {                        
		                        try {
									MyPodcastsFragment.showUploadDialog(MyPodcastsFragment.this);
								} catch (Exception e) {
									//ignore
								}
		                    }
						}, 500);
				   }
					
				}
				
			} else if (requestCode == UPLOAD_FILE) {							
				// Once the upload screen returns without taking the early branch above, the local
				// recording is removed.
				if(FileUtils.fileExists(playPath))FileUtils.deleteFile(playPath);
			}
		}	
	
	@Override
	public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        View v = i.inflate( R.layout.mypodcasts, c, false);
        // A white background is set only when the fragment sits in the details container.
        if(this.getId() == R.id.details)
        	((ScrollView)v.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
        // Reset so that the first onResume skips i18n, which onActivityCreated has already
        // applied.
        started = false;
        return v;
    }

	@Override
	public synchronized void onLanguageUpdate() {
		// appState is null until onActivityCreated or onResume sets it.
		if(appState==null) return;//application state not set yet
		try {
        	i18n();
        } catch(Exception e) {
        	
        }
	}

	
	@Override
	public synchronized void onPause() {		
		super.onPause();	
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if(appState==null) {
			appState = (ApplicationState)getActivity().getApplication();
			appState.setActiveFragment(this);
		}		
		// Replay only while visible. For example, after recording, the arguments hold requestCode
		// 0 and the file path, so onActivityResult(0, hostCode, data) checks that playPath exists
		// and offers the upload.
		if(isVisible()) {
			Bundle args = getArguments();
			if(args.containsKey("requestCode")) {
				int requestCode = args.getInt("requestCode");
				int resultCode = ((ResultsInterface)getActivity()).getResultCode();
				Intent data = new Intent();
				data.putExtras(args);
				onActivityResult(requestCode, resultCode, data);
				// The result code is reset to 0 and the requestCode key is removed after the
				// replay.
				args.remove("requestCode");
				((ResultsInterface)getActivity()).setResultCode(0);
			}			
		}	
		// Reapplies phrases on later resumes in case the language changed while paused.
		if(started) {
		        	i18n();	          
		}
		started = true;
	}

	@Override
	public synchronized void onValidationUpdate(int eventId, String data) {
		if(appState==null) return;//application state not set yet
		try {
			// Validation events are delegated along with the activity and appState, and any
			// exception is dropped.
			ValidationUtils.processActivityValidationRequest(getActivity(), eventId, data, appState);
		} catch(Exception e) {
			
		}
	}

	@Override
	public void onStateUpdate(int eventId, Bundle data) {
		
	}


}
