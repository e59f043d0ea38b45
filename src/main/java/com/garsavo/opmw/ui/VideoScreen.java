package com.garsavo.opmw.ui;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.camera.Preview;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;

/**
 * Video screen for recording and playing videos
 * 
 */
public class VideoScreen extends OnPointFragmentActivity implements ApplicationEventListener {

	private static final String LOG_TAG = "VideoScreen";
	private static final boolean DBG = false;

	// Recording and playback state, shared with the button handlers
	private static boolean isRecording = false;
	private static boolean isPlaying = false;
	private static boolean isPaused = false;
	private static boolean hasRecorded = false;

	private MediaRecorder recorder = null;
	private static MediaPlayer player = null;

	/**
	 * Every take is written to recordPath and then moved to playPath, so a new recording never
	 * writes into the file being played back.
	 */
	static final String recordPath = Path.RECORD_DIRECTORY + "/record.mp4";
	static final String playPath = Path.RECORD_DIRECTORY + "/play.mp4";

	private RelativeLayout.LayoutParams layoutParams;
	private RelativeLayout videoLayout;
	private Preview mPreview = null;
	ImageView recIcon = null;
	Animation animation;

	// Buttons for controlling the video recording
	Button playButton;
	Button stopButton;
	Button recordButton;
	private ApplicationState rec;

	/**
	 * Helper method for setting recording parameters
	 * 
	 */
	private void configureRecorder() {
		// Reset returns the recorder to its initial state so it can be set up again after stop().
		// MediaRecorder needs this order: sources, then output format, then encoders and output
		// file.
		recorder.reset();
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPath);
	}

	/**
	 * Moves the recorded video to a location from where it can be played back
	 * 
	 */
	private void copyFile() {
		File recordFile = new File(recordPath);
		File playFile = new File(playPath);

		// The old playback file is deleted first so that the rename below has no existing target
		// to replace.
		if(FileUtils.fileExists(playPath))
			FileUtils.deleteFile(playPath);
		
		if (FileUtils.fileExists(recordPath)) {
			// After the rename recordPath no longer exists. The next take creates it again.
			recordFile.renameTo(playFile);
		}
	}

	/**
	 * Helper method for preparing the recorder
	 * 
	 */
	private void prepareRecorder() {
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Pauses playback from the recorded video
	 * 
	 */
	private void pause() {
		// The player is created in onCreate and set to null only in onPause when the activity
		// finishes.
		if (player != null) {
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
	 * Starts playback from the recorded video
	 * 
	 */
	private void startPlaying() {
		// The recorder is left in its initial state while playing. stopPlaying configures and
		// prepares it again before recording can resume.
		if (recorder != null)
			recorder.reset();

		if (player != null) {
			// When resuming from a pause, reset and prepare are skipped so playback continues from
			// the paused position.
			if (!isPaused) {
				try {
					player.reset();
					player.setDataSource(playPath);
					player.setDisplay(mPreview.getHolder());
					player.prepare();

					// Passing true tells stopPlaying that the player has already completed, so it
					// does not call pause() or stop().
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer m) {
							stopPlaying(true);
						}
					});
				} catch (Exception e) {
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
	 * Begins video recording
	 * 
	 */
	private void startRecording() {

		// Only start() is called here, so the recorder must already be configured and prepared.
		// stopRecording and stopPlaying prepare it again for the next take.
		try {
			recorder.start();

			isPlaying = false;
			isPaused = false;
			isRecording = true;
			// Cleared so that play stays unavailable until this take is stopped and moved to
			// playPath.
			hasRecorded = false;

			playButton.setEnabled(false);
			playButton.setBackgroundResource(R.drawable.play_disabled);

			stopButton.setEnabled(true);
			stopButton.setBackgroundResource(R.drawable.stop);

			// A start time of Animation.START_ON_FIRST_FRAME makes the blink begin on the next
			// drawn frame.
			animation.setStartTime(Animation.START_ON_FIRST_FRAME);
			animation.reset();
			animation.start();
			recIcon.setAnimation(animation);
			recIcon.setVisibility(View.VISIBLE);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Stops playback from the recorded video
	 * 
	 */
	private void stopPlaying(boolean finished) {
		if (player != null) {
			// finished is true only when the call comes from the completion listener.
			if (!finished) {
				player.pause();
				player.stop();
			}
		}

		// The recorder is prepared here so that the record button can start a take straight away.
		if (recorder != null) {
			configureRecorder();
			recorder.setPreviewDisplay(mPreview.getSurface());
			prepareRecorder();
		}

		playButton.setBackgroundResource(R.drawable.play);
		isPlaying = false;
		isPaused = false;
		isRecording = false;

		stopButton.setEnabled(false);
		stopButton.setBackgroundResource(R.drawable.stop_disabled);

		recordButton.setEnabled(true);
		recordButton.setBackgroundResource(R.drawable.record);

	}

	/**
	 * Stops video recording
	 * 
	 */
	private void stopRecording() {

		if (recorder != null) {
			// stop() finishes the file before copyFile moves it.
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// No valid data was recorded, so the unfinished file is discarded.
				if (FileUtils.fileExists(recordPath))
					FileUtils.deleteFile(recordPath);
			}
			copyFile();
			// After stop() the recorder must be fully configured again before the next prepare().
			configureRecorder();
			recorder.setPreviewDisplay(mPreview.getSurface());
			prepareRecorder();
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

		recIcon.setVisibility(View.GONE);
	}

	/**
	 * ---------------------------------------------------------------------
	 * METHODS TO BE USED FROM THE BUTTON HANDLER
	 * ---------------------------------------------------------------------
	 */

	public static void pauseScreen(VideoScreen vid) {
		vid.pause();
	}

	public static void startPlayingScreen(VideoScreen vid) {
		vid.startPlaying();
	}

	public static void startRecordingScreen(VideoScreen vid) {
		vid.startRecording();
	}

	public static void stopPlayingScreen(VideoScreen vid, boolean finished) {
		vid.stopPlaying(finished);
	}

	public static void stopRecordingScreen(VideoScreen vid) {
		vid.stopRecording();
	}

	public static boolean getHasRecorded() {
		return hasRecorded;
	}

	public static boolean getIsPaused() {
		return isPaused;
	}

	public static boolean getIsPlaying() {
		return isPlaying;
	}

	public static boolean getIsRecording() {
		return isRecording;
	}

	/**
	 * Initializes the activity
	 * 
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		rec = ((ApplicationState) getApplication());
		rec.setActiveActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);

		// The recorder must exist and be configured before Preview is built around it.
		recorder = new MediaRecorder();
		player = new MediaPlayer();
		configureRecorder();

		setContentView(R.layout.video);

		mPreview = new Preview(this, recorder);
		videoLayout = (RelativeLayout) findViewById(R.id.video);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// Index 0 puts the preview under the buttons and the recording icon.
		videoLayout.addView(mPreview, 0, layoutParams);

		recIcon = (ImageView) findViewById(R.id.recording);

		animation = AnimationUtils.loadAnimation(this, R.anim.recording);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation is restarted only while recording, so the blinking stops once
				// recording ends.
				if (getIsRecording()) {
					animation.reset();
					animation.start();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		recIcon.setAnimation(animation);
		recIcon.setVisibility(View.GONE);

		playButton = (Button) findViewById(R.id.play);
		playButton.setBackgroundResource(R.drawable.play_disabled);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play does nothing before a finished take. It switches between pause and play.
				if (getHasRecorded()) {
					if (getIsPlaying()) {
						pauseScreen(VideoScreen.this);
					} else {
						startPlayingScreen(VideoScreen.this);
					}
				}
			}
		});

		playButton.setEnabled(false);

		stopButton = (Button) findViewById(R.id.stop);
		stopButton.setBackgroundResource(R.drawable.stop_disabled);

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is checked before recording, so stop ends whichever of the two is
				// active.
				if (getIsPlaying() || getIsPaused()) {
					stopPlayingScreen(VideoScreen.this, false);
				} else if (getIsRecording()) {
					stopRecordingScreen(VideoScreen.this);
				}
			}
		});

		stopButton.setEnabled(false);

		recordButton = (Button) findViewById(R.id.record);
		recordButton.setBackgroundResource(R.drawable.record);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Record is ignored while the player is playing or paused.
				if (!getIsPlaying() && !getIsPaused()) {
					if (getIsRecording()) {
						VideoScreen.stopRecordingScreen(VideoScreen.this);

					} else {
						VideoScreen.startRecordingScreen(VideoScreen.this);

					}
				}
			}
		});
	}

	/**
	 * Handles the pausing of the activity state
	 * 
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Resources and the static state are cleared only when the activity is finishing. The
		// static flags would otherwise carry over to the next instance.
		if (isFinishing()) {
			releaseRecorderAndPlayer();
			String persistedRecord = recordPath;
			if (FileUtils.fileExists(persistedRecord))
				FileUtils.deleteFile(persistedRecord);

			isRecording = false;
			isPlaying = false;
			isPaused = false;
			hasRecorded = false;
			
			rec.resetActiveActivity(this);
		}
	}
	
	/**
	 * Releases the recorder and player when the activity is destroyed
	 * 
	 */
	@Override
	public void onDestroy() {
		releaseRecorderAndPlayer();
		super.onDestroy();
	}

	private void releaseRecorderAndPlayer() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Handles the resumption of the activity state
	 * 
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		if(rec == null)
			rec = ((ApplicationState) getApplication());
	
		rec.setActiveActivity(this);
		
	}

	/**
	 * Updates validation state for the activity
	 * 
	 */
	@Override
	public synchronized void onValidationUpdate(int presentationElementCode, String debugMessage) {
		
		if(rec == null)
			return ;
		
		try
		{
			ValidationUtils.processActivityValidationRequest(this, presentationElementCode, debugMessage, rec);
		}
		catch(Exception e)
		{
		}
	}
	
	public void onThumbnailDownload(String url, int id) {
		// Not implemented by this activity
	}

	@Override
	public void onLanguageUpdate() {
		// Not Implemented by this activity
	}
	
	@Override
	public void onStateUpdate(int messageType, Bundle data)
	{
		// Not implemented by this activity
	}
}
