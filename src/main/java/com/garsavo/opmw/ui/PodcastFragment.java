/*
 * Drives a screen that records audio from the microphone, plays the take back and then reports a
 * result to the hosting activity. Button listeners set up in onActivityCreated go through static
 * call* wrappers to private start, stop and pause methods. Those methods switch the shared static
 * flags isRecording, isPlaying, isPaused and hasRecorded and enable or grey out the buttons.
 * configureRecorder prepares the MediaRecorder that writes to recordPath, plus a polling thread
 * that maps live amplitude to one of four wave images. stopRecording moves the take to playPath
 * for the MediaPlayer, and onDestroy releases both media objects, deletes the raw recording and
 * clears the flags.
 */
package com.garsavo.opmw.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;

public class PodcastFragment extends OnPointFragment implements ApplicationEventListener {

	private static final String LOG_TAG = "PodcastFragment";
	private static final boolean DBG = false;

	private ApplicationState rec;
	/**
	 * Full-scale value that readings are divided by. With 20000, a reading of 5000 gives
	 * round(5000/20000*40)=10 on the 0-40 adjusted scale.
	 */
	private static int maxAmplitude = 20000;
	private static int amplitude = 1;
	private static int adjustedAmplitude;

	private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

	/**
	 * These flags are static, so every instance shares them and they keep their values into a new
	 * fragment until onDestroy clears them. The click handlers read them through the static
	 * accessors.
	 */
	private static boolean isPlaying;
	private static boolean isPaused;
	private static boolean isRecording;
	private static boolean hasRecorded;
	private Button playButton;
	private Button stopButton;
	private Button recordButton;
	private Button finishedButton;
	private ImageView wave1;
	private ImageView wave2;
	private ImageView wave3;
	private ImageView wave4;
	/**
	 * Set from the wired-headset check at creation and from the headset-plug broadcast. Read by
	 * the record button's dialog check.
	 */
	private boolean microphone_connected = false;
	private BroadcastReceiver headsetReceiver;

	private boolean permissionToRecordAccepted = false;
	private String [] permissions = {Manifest.permission.RECORD_AUDIO};
	private static MediaPlayer player;
	private MediaRecorder recorder;
	private static Thread recordingThread;

	/**
	 * The recorder always writes here, and copyRecordedFile moves the finished take to playPath.
	 */
	static final String recordPath = Path.RECORD_DIRECTORY + "/record.mp3";
	/**
	 * Not final: onActivityCreated replaces it with the com.garsavo.opmw.file argument, and
	 * because it is static the new value also holds for later instances.
	 */
	static String playPath = Path.RECORD_DIRECTORY + "/play.mp3";

	/**
	 * Cleared in onCreateView and set at the end of onResume.
	 */
	private	boolean		started = false;
	private	boolean		mDualPane;	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments given to newInstance can name a different playback file.
		Bundle savedInstance = getArguments();
		if (savedInstance != null && savedInstance.containsKey("com.garsavo.opmw.file")) {
			playPath = savedInstance.getString("com.garsavo.opmw.file");
		}

		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}

		// Any failure while reading the headset state or registering leaves headsetReceiver null,
		// and onDestroyView checks for that before unregistering.
		try {
			//Using android.media.AudioManager
			AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			microphone_connected = mgr.isWiredHeadsetOn();

			//Also register to catch headset plugs and unplugs
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			headsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Headset-plug intents carry a microphone extra of 1 when the plugged headset
					// has a mic. Any other value marks the mic missing and shows the dialog.
					if (intent.hasExtra("microphone")) {
						int microphone = intent.getIntExtra("microphone", 0);
						if (microphone == 1) {
							setMicrophoneConnected(PodcastFragment.this, true);
						} else {
							setMicrophoneConnected(PodcastFragment.this, false);
							showNoMicrophoneDialog();
						}
					}
				}
			};
			getActivity().registerReceiver(headsetReceiver, intentFilter);
		} catch (Exception e) {
			headsetReceiver = null;
		}

		FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);
		// If permission is not yet granted, this bare recorder stays. Otherwise configureRecorder
		// releases it and builds a configured one.
		recorder = new MediaRecorder();
		player = new MediaPlayer();
		configureRecorder();

		// A file left at playPath, including one named in the arguments, is removed before any new
		// take exists.
		if (FileUtils.fileExists(playPath)) {
			FileUtils.deleteFile(playPath);
		}

		wave1 = (ImageView)getView().findViewById(R.id.wave1);
		wave2 = (ImageView)getView().findViewById(R.id.wave2);
		wave3 = (ImageView)getView().findViewById(R.id.wave3);
		wave4 = (ImageView)getView().findViewById(R.id.wave4);
		
		playButton = (Button)getView().findViewById(R.id.play);
		playButton.setBackgroundResource(R.drawable.play_disabled);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until a take exists. After that the button toggles between
				// pause and start, and startPlaying resumes without reloading when isPaused is
				// set.
				if (hasRecorded)
					if (isPlaying())
						pausePlayback(PodcastFragment.this);
					else
						callStartPlaying(PodcastFragment.this);
			}
		});

		playButton.setEnabled(false);

		stopButton = (Button)getView().findViewById(R.id.stop);
		stopButton.setBackgroundResource(R.drawable.stop_disabled);		
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When deciding what stop ends, playback (running or paused) is checked before
				// recording.
				if (isPlaying() || isPaused())
					callStopPlaying(PodcastFragment.this, false);
				else if (isRecording())
					callStopRecording(PodcastFragment.this);
			}
		});

		stopButton.setEnabled(false);

		recordButton = (Button)getView().findViewById(R.id.record);
		recordButton.setBackgroundResource(R.drawable.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    //On Kindle Fire, check whether a microphone is connected before recording
                AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                // When SessionUtils.isKindleFire() is true, the dialog is shown instead of
                // recording if the mic is muted, no wired headset is on, or the receiver has
                // marked the mic missing.
                boolean showDialog = SessionUtils.isKindleFire()
                        && (mgr.isMicrophoneMute() || !mgr.isWiredHeadsetOn() || !isMicrophoneConnected(PodcastFragment.this));

                if (showDialog) {
                    callShowNoMicrophoneDialog(PodcastFragment.this);

                } else {
                    // Record works as a start/stop toggle but does nothing while playback is
                    // running or paused.
                    if (!isPlaying() && !isPaused()) {
                        if (isRecording())
                            callStopRecording(PodcastFragment.this);
                        else
                            callStartRecording(PodcastFragment.this);
                    }
                }
			}
		});
		
		finishedButton = (Button)getView().findViewById(R.id.btn_finished);
		finishedButton.setText(rec.phrases.getPhrase("save_and_upload"));
		// The host activity must implement ResultsInterface. It is marked RESULT_OK, and then this
		// fragment is popped off the back stack.
		finishedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ResultsInterface)getActivity()).setResultCode(Activity.RESULT_OK);
				getFragmentManager().popBackStack();
			}});
	}

	/**
	 * Null arguments leave the fragment without arguments, so onActivityCreated keeps the current
	 * static playPath.
	 */
	public static PodcastFragment newInstance(Bundle arguments) {
		PodcastFragment pf = new PodcastFragment();
		
		if (arguments != null) 
			pf.setArguments(arguments);
		
		return pf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View focusedView = inflater.inflate(R.layout.podcast, container, false);
		
		// When the fragment is hosted in the details container, its scroll view gets the white
		// background.
		if (getId() == R.id.details)
			((ScrollView) focusedView.findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		
		// Because this is reset on each new view, the first onResume after the view is built skips
		// the title refresh.
		started = false;
		return focusedView;
	}
	
	
	/**
	 * Without RECORD_AUDIO, this only requests the permission, and onRequestPermissionsResult
	 * calls back here once it is granted. With the permission, the recorder is rebuilt with the
	 * MIC source, the 3GPP container and AMR narrowband encoding into recordPath, then prepared.
	 */
	private void configureRecorder() {
		try {
			// Check permissions at runtime
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
			} else {
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(recordPath);
				
				try {
					recorder.prepare();					
				} catch (IllegalStateException ise) {
				} catch (IOException ioe) {
				}

				// A Thread can be started only once, so each call builds a new poller. A
				// still-running poller from the previous take is interrupted first.
				if (recordingThread != null && recordingThread.isAlive())
					recordingThread.interrupt();
				
				// Polls the recorder's amplitude and shows the matching wave image while recording
				recordingThread = new Thread(new Runnable() {							
					@Override
					public void run() {		
						try {
							// The loop runs only while isRecording is true, so startRecording must
							// set the flag before starting this thread. The loop ends if
							// getMaxAmplitude throws.
							while (isRecording) {
								try {
									setAmplitude(recorder.getMaxAmplitude());
								} catch (Exception e) {
									break;
								}
								
								// A zero reading skips the UI update and also the 50 ms sleep,
								// going straight to the next poll.
								if (getAmplitude() == 0)
									continue;

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run()
									{

										// Scales the reading to 0-40 against maxAmplitude. For
										// example, 1500 gives round(1500/20000*40)=3, which shows
										// wave2, and 200 gives round(0.4)=0, which hides all four.
										setAdjustedAmplitude(Math.round((((float)getAmplitude()) / (((float)getMaxAmplitude()) * 1f)) * 40f));

										// Exactly one wave is visible per band: 8 and up shows
										// wave4, 5-7 wave3, 2-4 wave2, 1 wave1, and 0 none.
										if (getAdjustedAmplitude() >= 8) {
											wave1.setVisibility(ImageView.INVISIBLE);	
											wave2.setVisibility(ImageView.INVISIBLE);
											wave3.setVisibility(ImageView.INVISIBLE);
											wave4.setVisibility(ImageView.VISIBLE);

										} else if (getAdjustedAmplitude() >= 5) {
											wave1.setVisibility(ImageView.INVISIBLE);	
											wave2.setVisibility(ImageView.INVISIBLE);
											wave3.setVisibility(ImageView.VISIBLE);
											wave4.setVisibility(ImageView.INVISIBLE);

										} else if (getAdjustedAmplitude() >= 2) {
											wave1.setVisibility(ImageView.INVISIBLE);	
											wave2.setVisibility(ImageView.VISIBLE);
											wave3.setVisibility(ImageView.INVISIBLE);
											wave4.setVisibility(ImageView.INVISIBLE);

										} else if (getAdjustedAmplitude() >= 1) {
											wave1.setVisibility(ImageView.VISIBLE);	
											wave2.setVisibility(ImageView.INVISIBLE);
											wave3.setVisibility(ImageView.INVISIBLE);
											wave4.setVisibility(ImageView.INVISIBLE);

										} else {
											wave1.setVisibility(ImageView.INVISIBLE);	
											wave2.setVisibility(ImageView.INVISIBLE);
											wave3.setVisibility(ImageView.INVISIBLE);
											wave4.setVisibility(ImageView.INVISIBLE);
										}
									}
								});
								
								try {
									// Sets the 50 ms polling rate. An interrupt only cuts the
									// sleep short, and the loop still checks isRecording before
									// going on.
									Thread.sleep(50);
								} catch (InterruptedException ie) {
								}
							}
							
							// After the loop ends, all waves are hidden on the UI thread so none
							// stays lit after the take.
							getActivity().runOnUiThread(new Runnable() {							
								@Override
								public void run() {
									try {
										wave1.setVisibility(ImageView.INVISIBLE);	
										wave2.setVisibility(ImageView.INVISIBLE);
										wave3.setVisibility(ImageView.INVISIBLE);
										wave4.setVisibility(ImageView.INVISIBLE);
									} catch (Exception e) {	
									}
								}
							});

						} catch (Exception e) {	
						}
					}
				});
			}

		} catch (IllegalStateException ise) {
		}
	}

	/**
	 * Moves rather than copies: after the rename, recordPath no longer holds the take. Deleting an
	 * existing playPath first leaves the name free, and if no recording exists, playPath simply
	 * stays deleted.
	 */
	private void copyRecordedFile() {
		File source = new File(recordPath);
		File dest = new File(playPath);
		
		if (FileUtils.fileExists(playPath)) {
			FileUtils.deleteFile(playPath);
		}
		
		//Move the recording to the playback path
		if (FileUtils.fileExists(recordPath)) {
			source.renameTo(dest);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result for another request code leaves permissionToRecordAccepted as it was. For any
		// code, the fragment then either configures the recorder or pops itself off the back
		// stack.
		if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION)
			permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

		if (permissionToRecordAccepted)
			configureRecorder();
		else
			getFragmentManager().popBackStack();
    }

	@Override
	public void onDestroyView() {
		// Undoes the registration made in onActivityCreated, if that registration succeeded.
		if (headsetReceiver != null) {
			getActivity().unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Frees both media objects, deletes the raw take at recordPath and clears the static flags
		// so the next instance starts idle. The moved take at playPath is not deleted here.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		
		if (player != null) {
			player.release();
			player = null;
		}
		
		if (FileUtils.fileExists(recordPath)) {
			FileUtils.deleteFile(recordPath);
		}
		
		isPlaying = false;
		isPaused = false;
		isRecording = false;
		hasRecorded = false;
		super.onDestroy();
	}

	@Override
	public void onLanguageUpdate() {
		// There are no phrases to look up until onActivityCreated or onResume has set rec.
		if (rec == null)
			return;

		try {
			i18n();
		} catch (Exception e) {			
		}
	}

	@Override
	public void onStateUpdate(int eventCode, Bundle optValues) {
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(this);
		}
			
		// Only resumes after the first one refresh the title, because started is false until the
		// end of the first resume.
		if (started)
			i18n();
			
		started = true;
	}
	
	
	@Override
	public synchronized void onValidationUpdate(int validReturnCode, String value) {
		if (rec == null)
			return;
		
		try {
			ValidationUtils.processActivityValidationRequest(getActivity(), validReturnCode, value, rec);
		} catch (Exception e) {			
		}			
	}
	

	private void i18n() {
		getActivity().setTitle(rec.phrases.getPhrase("record_podcast_title"));
	}

	public static boolean isMicrophoneConnected(PodcastFragment podcastFragment) {
		return podcastFragment.microphone_connected;
	}

	public static void setMicrophoneConnected(PodcastFragment podcastFragment, boolean connected) {
		podcastFragment.microphone_connected = connected;
	}

	/**
	 * Finds the dialog by the same dialog28 tag that showNoMicrophoneDialog uses, and removes it
	 * if it is showing.
	 */
	private void dismissNoMicrophoneDialog() {
		FragmentManager fm = getFragmentManager();
		Fragment dialog = fm.findFragmentByTag("dialog28");
		if (dialog != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(dialog);
			transaction.commit();
		}
	}

	/**
	 * The message and button text come from rec.phrases, so rec must already be set.
	 */
	private void showNoMicrophoneDialog() {
		Bundle args = new Bundle();
		args.putString("message", rec.phrases.getPhrase("no_microphone"));
		args.putString("ok", rec.phrases.getPhrase("ok"));
		CustomDialogFragment dialog  = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);
		dialog.show(getFragmentManager(), "dialog28");
	}

	/**
	 * The player keeps its position, so startPlaying can resume from here. Record stays disabled
	 * while paused, and stop stays enabled to end playback.
	 */
	private void pause() {
		if (null != player) {
			player.pause();
		}
		
		playButton.setBackgroundResource(R.drawable.play);
		isPlaying = false;
		isPaused = true;
		isRecording = false;

		stopButton.setEnabled(true);
		stopButton.setBackgroundResource(R.drawable.stop);
	
		recordButton.setEnabled(false);
		recordButton.setBackgroundResource(R.drawable.record_disabled);
	}
	
	/**
	 * The recorder is released but the field is not cleared. stopPlaying later finds it non-null,
	 * and configureRecorder rebuilds it.
	 */
	private void startPlaying() {
		if (recorder != null) {
			recorder.release();
		}
		
		if (player != null) {
			// When resuming from pause, the prepared source is kept. Otherwise the player is reset
			// and reloaded from playPath.
			if (!isPaused) {
				try {
					player.reset();
					player.setDataSource(playPath);
					player.prepare();

					// Stop playing when end is reached
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// complete=true tells stopPlaying that the player has already ended,
							// so it is not paused or stopped again.
							callStopPlaying(PodcastFragment.this, true);
						}
					});
				} catch (Exception e) {
					// A missing or unreadable playPath ends up here, handled as if playback had
					// completed, which restores the idle buttons.
					stopPlaying(true);
					return;
				}
			}				
			player.start();
		}
		
		playButton.setBackgroundResource(R.drawable.pause);
		isPlaying = true;
		isPaused = false;
		isRecording = false;
		
		stopButton.setEnabled(true);
		stopButton.setBackgroundResource(R.drawable.stop);
		
		recordButton.setEnabled(false);
		recordButton.setBackgroundResource(R.drawable.record_disabled);
	}

	/**
	 * Clears hasRecorded so play does nothing until this take is stopped. An IllegalStateException
	 * from start, such as on an unprepared recorder, leaves every flag and button unchanged.
	 */
	private void startRecording() {
		try {
			recorder.start();
			isPlaying = false;
			isPaused = false;
			isRecording = true;
			hasRecorded = false;

			// Starts the poller built by configureRecorder. isRecording was set above, so its loop
			// runs.
			if (recordingThread != null && !recordingThread.isAlive())
				recordingThread.start();
			
			playButton.setEnabled(false);
			playButton.setBackgroundResource(R.drawable.play_disabled);
			
			stopButton.setEnabled(true);
			stopButton.setBackgroundResource(R.drawable.stop);
			
			// Stays hidden until stopRecording shows it again.
			finishedButton.setVisibility(View.GONE);
			
		} catch (IllegalStateException ise) {
		}
	}

	private void stopPlaying(boolean complete) {
    // When complete is true, the player has finished or failed to load, so only the recorder,
    // flags and buttons are reset.
    if (null != player && !complete) {
			player.pause();
			player.stop();
		}
		
		if (recorder != null)
			configureRecorder();
		
		playButton.setBackgroundResource(R.drawable.play);
		isPlaying = false;
		isPaused = false;
		isRecording = false;

		stopButton.setEnabled(false);
		stopButton.setBackgroundResource(R.drawable.stop_disabled);
	
		recordButton.setEnabled(true);
		recordButton.setBackgroundResource(R.drawable.record);
	}

	private void stopRecording() {
		if (recorder != null) {
			try {
				// stop throws a RuntimeException, for example when no audio was captured. In that
				// case the file move is skipped, but the recorder is still rebuilt and the flags
				// and buttons below are set the same way.
				recorder.stop();
				copyRecordedFile();
			} catch (RuntimeException re) {
			}
			configureRecorder();
		}
		
		isPlaying = false;
		isPaused = false;
		isRecording = false;
		hasRecorded = true;

		playButton.setEnabled(true);
		playButton.setBackgroundResource(R.drawable.play);

		stopButton.setEnabled(false);
		stopButton.setBackgroundResource(R.drawable.stop_disabled);
		
		recordButton.setEnabled(true);
		recordButton.setBackgroundResource(R.drawable.record);
		
		finishedButton.setVisibility(View.VISIBLE);
	}
	
	public static void setAmplitude(int ampVal) {
        amplitude = ampVal;
    }
	
	public static int getAmplitude() {
		return amplitude;
	}
	
	public static void setAdjustedAmplitude(int ampVal) {
        adjustedAmplitude = ampVal;
    }
	
	public static int getAdjustedAmplitude() {
		return adjustedAmplitude;
	}
	
	public static boolean hasRecorded() {
		return hasRecorded;
	}

	public static boolean isPaused() {
		return isPaused;
	}

	public static boolean isPlaying() {
		return isPlaying;
	}
	
	/**
	 * Static forwarders used by the click and completion listeners. Each one calls the matching
	 * private method on the given instance.
	 */
	public static void callStartPlaying(PodcastFragment podcastFragment) {
		podcastFragment.startPlaying();
	}
	
	public static void callStartRecording(PodcastFragment podcastFragment) {
		podcastFragment.startRecording();
	}

	public static void callStopPlaying(PodcastFragment podcastFragment, boolean complete) {
		podcastFragment.stopPlaying(complete);
	}

	public static void callStopRecording(PodcastFragment podcastFragment) {
		podcastFragment.stopRecording();
	}

	public static boolean isRecording() {
		return isRecording;
	}
	
	/**
	 * Divisor used for the wave scaling in configureRecorder's poller.
	 */
	public static int getMaxAmplitude() {
		return maxAmplitude;
	}
	
	public static void pausePlayback(PodcastFragment podcastFragment) {
		podcastFragment.pause();		
	}
	
	public static ImageView getWave1(PodcastFragment podcastFragment) {
		return podcastFragment.wave1;
	}
	
	public static ImageView getWave2(PodcastFragment podcastFragment) {
		return podcastFragment.wave2;
	}
	
	public static ImageView getWave3(PodcastFragment podcastFragment) {
		return podcastFragment.wave3;
	}
	
	public static ImageView getWave4(PodcastFragment podcastFragment) {
		return podcastFragment.wave4;
	}

	public static MediaRecorder getRecorder(PodcastFragment podcastFragment) {
		return podcastFragment.recorder;
	}

	public static void callShowNoMicrophoneDialog(PodcastFragment podcastFragment) {
		podcastFragment.showNoMicrophoneDialog();
	}
}
