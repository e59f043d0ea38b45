/*
 * Records microphone audio to a file and plays the finished take back through three buttons:
 * record, play/pause and stop. Button listeners and the playback completion callback call static
 * request wrappers, which run private methods that switch the media objects and set the flags and
 * button states. The static flags decide which action a click takes and which buttons are enabled.
 * configureRecorder builds a new prepared recorder after each stop, together with an unstarted
 * thread; while recording, that thread polls the input level every 50 ms and shows one of four
 * wave images.
 */
package com.garsavo.opmw.ui;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.io.IOException;

/**
******************************************************************************
* PodcastScreen
*****************************************************************************
*/

public class PodcastScreen extends OnPointFragmentActivity implements ApplicationEventListener {

  private static final boolean DBG = false;
  private static final String LOG_TAG = "PodcastScreen";

  /**
   * Application object; this screen registers itself as the active activity in onCreate and
   * onResume, and unregisters in onPause only when finishing.
   */
  private ApplicationState rec; // app state
  /**
   * Stays false until the first onResume, so the title is not reloaded on that first resume.
   */
  private boolean started = false; // started
  /**
   * These fields are static, so they outlive a recreated activity. onPause clears them when the
   * screen is finishing, and onCreate clears the recording and playing flags.
   */
  private static Thread recordingThread = null;
  private static boolean isRecording = false;
  private static boolean isPaused = false;
  private static boolean isPlaying = false;
  /**
   * Set only by stopRecording, and only when the recorder stopped without throwing; the play
   * button depends on it.
   */
  private static boolean hasRecorded = false;
  /**
   * Replaced by configureRecorder after every stop, so other code must read this field each time
   * rather than keep a reference.
   */
  private MediaRecorder recorder = null;
  private static MediaPlayer player = null;
  /**
   * Last reading from getMaxAmplitude; a zero reading is skipped by the polling thread.
   */
  private static int amplitude = 1;
  private static int adjustedAmplitude;
  /**
   * Divisor that scales a reading to the wave levels; for example, 4000 / 20000 * 40 = 8, which
   * shows wave4.
   */
  private static int maxAmplitude = 20000;
  private Button playButton;
  private Button stopButton;
  private Button recordButton;
  private ImageView wave1;
  private ImageView wave2;
  private ImageView wave3;
  private ImageView wave4;
  static final String recordPath = Path.RECORD_DIRECTORY + "/record.mp3";
  /**
   * Receives the record file by rename when a recording stops, so it holds the last take while
   * recordPath is emptied.
   */
  static final String playPath = Path.RECORD_DIRECTORY + "/play.mp3";

  /**
  **************************************************************************
  * onCreate
  **************************************************************************
  */
  @Override
  public synchronized void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Load state
    rec = (ApplicationState) getApplication();
    rec.setActiveActivity(this);
    
    // Make sure the recording directory exists
    FileUtils.ensureDirectory(Path.RECORD_DIRECTORY);
    
    recorder = new MediaRecorder();
    // The player is static, so one left by an earlier instance is released before it is replaced.
    if (player != null) player.release();
    player = new MediaPlayer();
    configureRecorder();

    // A recreated screen has a fresh recorder and player, so only a finished recording carries over.
    isRecording = false;
    isPlaying = false;
    isPaused = false;
    
    // A play file left from a session without a finished recording is removed.
    if (!hasRecorded && FileUtils.fileExists(playPath)) {
      FileUtils.deleteFile(playPath);
    }
    
    // Display data
    this.setContentView(R.layout.podcast);
    wave1 = (ImageView) findViewById(R.id.wave1);
    wave2 = (ImageView) findViewById(R.id.wave2);
    wave3 = (ImageView) findViewById(R.id.wave3);
    wave4 = (ImageView) findViewById(R.id.wave4);
    playButton = (Button) findViewById(R.id.play);
    playButton.setBackgroundResource(R.drawable.play_disabled);
    playButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Toggles between pause and play; while paused, startPlaying resumes from the paused
        // position.
        if (hasRecorded) {
          if (isPlaying) {
            requestPause(PodcastScreen.this);
          } else {
            requestStartPlaying(PodcastScreen.this);
          }
        }
      }
    });
    playButton.setEnabled(false);
    if (hasRecorded) {
      playButton.setEnabled(true);
      playButton.setBackgroundResource(R.drawable.play);
    }
    stopButton = (Button) findViewById(R.id.stop);
    stopButton.setBackgroundResource(R.drawable.stop_disabled);
    stopButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Playback, whether playing or paused, takes priority over recording when deciding what
        // stop ends.
        if (isPlaying || isPaused) {
          requestStopPlaying(PodcastScreen.this, false);
        } else if (isRecording) {
          requestStopRecording(PodcastScreen.this);
        }
      }
    });
    stopButton.setEnabled(false);
    recordButton = (Button) findViewById(R.id.record);
    recordButton.setBackgroundResource(R.drawable.record);
    recordButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Record clicks are ignored during playback or pause; otherwise they toggle recording.
        if (!isPlaying && !isPaused) {
          if (isRecording) {
            requestStopRecording(PodcastScreen.this);
          } else {
            requestStartRecording(PodcastScreen.this);
          }
        }
      }
    });

  } // End: onCreate

  
  /**
   * Releases the current recorder and builds a new one that takes the microphone into 3GPP with
   * AMR-NB at recordPath, then prepares it. It also builds a new, unstarted polling thread,
   * because a Thread object can be started only once.
   */
  private void configureRecorder() {
    // Reset
    if (recorder != null) {
      recorder.release();
    }
  
    recorder = new MediaRecorder();
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    recorder.setOutputFile(recordPath);
    
    try
    {
        recorder.prepare();
    }
    catch (IllegalStateException e)
    {
    }
    catch (IOException e)
    {
    }

    // Interrupting an old polling thread only ends its sleep early; it exits once isRecording() is
    // false or reading the amplitude throws.
    if (recordingThread != null && recordingThread.isAlive()) {
      recordingThread.interrupt();
    }

    // Polls the recorder level and shows the matching wave image while recording
    recordingThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Reads the static flag, so stopping or pausing ends the loop.
        while (isRecording()) {
          try {
            // Reads the recorder through the field, so this follows the current recorder; if
            // reading throws, the loop stops and all waves are hidden.
            setAmplitude(getRecorder(PodcastScreen.this).getMaxAmplitude());
          } catch (Exception e) {
            break;
          }
          // A zero reading leaves the images unchanged and goes straight to the next poll.
          if (getAmplitude() == 0) continue;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The reading is scaled to 0–40: 2500 gives 5 (wave3), 1000 gives 2 (wave2), 400
              // rounds to 1 (wave1), and 200 rounds to 0, which hides all images.
              setAdjustedAmplitude(Math.round((float) getAmplitude() / ((float) getMaxAmplitude() * 1) * 40));
              // Each branch shows at most one of the four images, with thresholds checked from
              // highest to lowest.
              if (getAdjustedAmplitude() >= 8) {
                getWave1(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave2(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave3(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave4(PodcastScreen.this).setVisibility(View.VISIBLE);
              } else if (getAdjustedAmplitude() >= 5) {
                getWave1(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave2(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave3(PodcastScreen.this).setVisibility(View.VISIBLE);
                getWave4(PodcastScreen.this).setVisibility(View.INVISIBLE);
              } else if (getAdjustedAmplitude() >= 2) {
                getWave1(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave2(PodcastScreen.this).setVisibility(View.VISIBLE);
                getWave3(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave4(PodcastScreen.this).setVisibility(View.INVISIBLE);
              } else if (getAdjustedAmplitude() >= 1) {
                getWave1(PodcastScreen.this).setVisibility(View.VISIBLE);
                getWave2(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave3(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave4(PodcastScreen.this).setVisibility(View.INVISIBLE);
              } else {
                getWave1(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave2(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave3(PodcastScreen.this).setVisibility(View.INVISIBLE);
                getWave4(PodcastScreen.this).setVisibility(View.INVISIBLE);
              }
            }
          });
          try {
            // A 50 ms interval between polls; an interrupt is ignored and the loop condition
            // decides.
            Thread.sleep(50);
          } catch (InterruptedException e) {

          }
        }
        // Once the loop ends, all wave images are hidden on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            getWave1(PodcastScreen.this).setVisibility(View.INVISIBLE);
            getWave2(PodcastScreen.this).setVisibility(View.INVISIBLE);
            getWave3(PodcastScreen.this).setVisibility(View.INVISIBLE);
            getWave4(PodcastScreen.this).setVisibility(View.INVISIBLE);
          }
        });
      }
    });

  }
  
  /**
   * Deletes any old play file first, then moves the record file onto the play path if one exists.
   */
  private void copyRecordedFile() {
    File recordFile = new File(recordPath);
    File playFile = new File(playPath);
    if (FileUtils.fileExists(playPath)) {
      FileUtils.deleteFile(playPath);
    }
    if (FileUtils.fileExists(recordPath)) {
      recordFile.renameTo(playFile);
    }
  }
  
  /**
   * Sets the window title from the phrase table using the key record_podcast_title.
   */
  private void i18n() {
    // Set title
    this.setTitle(rec.phrases.getPhrase("record_podcast_title"));

  } // End: i18n

  /**
  **************************************************************************
  * onLanguageUpdate
  **************************************************************************
  */
  public void onLanguageUpdate() {
    // Called before onCreate has set rec, there is nothing to update yet.
    if (rec == null)
      return;

    try {
      // Re-internationalize
      i18n();
    }

    catch (Exception e) {
      // Don't do anything
    }

  } // End: onLanguageUpdate

  /**
   * Static entry point, called by the play button listener.
   */
  public static void requestStartPlaying(PodcastScreen context) {
    context.startPlaying();
  }

  /**
   * Releases the recorder while playing. Unless resuming from pause, it loads playPath again and
   * sets a completion handler that stops playback with playCompleted true. If loading fails, the
   * recorder is rebuilt and the flags and buttons stay unchanged.
   */
  private void startPlaying() {
    if (recorder != null) recorder.release();
    if (player != null) {
      if (!isPaused) {
        try {
          player.reset();
          player.setDataSource(playPath);
          player.prepare();
          player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              requestStopPlaying(PodcastScreen.this, true);
            }
          });
        } catch (Exception e) {
          // The recorder was released above, so it is rebuilt here and recording still works.
          configureRecorder();
          return;
        }
      }
      player.start();
    }
    // During playback, the play button shows pause, stop is enabled and record is disabled.
    playButton.setBackgroundResource(R.drawable.pause);
    isPlaying = true;
    isPaused = false;
    isRecording = false;
    stopButton.setEnabled(true);
    stopButton.setBackgroundResource(R.drawable.stop);
    recordButton.setEnabled(false);
    recordButton.setBackgroundResource(R.drawable.record_disabled);
  }

  public static void requestStartRecording(PodcastScreen context) {
    context.startRecording();
  }

  /**
   * start throws IllegalStateException if the recorder is not prepared; that is caught, and no
   * flag or button changes. A new take clears hasRecorded, which disables play even though the
   * play file remains.
   */
  private void startRecording() {
    try {
      recorder.start();
      isPlaying = false;
      isPaused = false;
      isRecording = true;
      hasRecorded = false;
      // Starts the thread built by configureRecorder only if it is not already running.
      if (recordingThread != null && !recordingThread.isAlive()) {
        recordingThread.start();
      }
      playButton.setEnabled(false);
      playButton.setBackgroundResource(R.drawable.play_disabled);
      stopButton.setEnabled(true);
      stopButton.setBackgroundResource(R.drawable.stop);
    } catch (IllegalStateException e) {
    }
  }

  public static void requestPause(PodcastScreen context) {
    context.pause();
  }

  /**
   * Keeps the player's position, and isPaused makes the next startPlaying skip reloading.
   */
  private void pause() {
    if (player != null) {
      player.pause();
    }
    isPaused = true;
    isPlaying = false;
    isRecording = false;
    playButton.setBackgroundResource(R.drawable.play);
    stopButton.setEnabled(true);
    stopButton.setBackgroundResource(R.drawable.stop);
    recordButton.setEnabled(false);
    recordButton.setBackgroundResource(R.drawable.record_disabled);
  }

  public static void requestStopPlaying(PodcastScreen context, boolean playCompleted) {
    context.stopPlaying(playCompleted);
  }

  /**
   * When playCompleted is true, the player has already finished, so it is not paused or stopped
   * here. hasRecorded is left as it was, so the take can be played again.
   */
  private void stopPlaying(boolean playCompleted) {
    isPlaying = false;
    isPaused = false;
    isRecording = false;
    if (player != null & !playCompleted) { 
      player.pause();
      player.stop();
    }
    if (recorder != null) {
      // Replaces the recorder released by startPlaying, so record works again.
      configureRecorder();
    }
    playButton.setBackgroundResource(R.drawable.play);
    stopButton.setEnabled(false);
    stopButton.setBackgroundResource(R.drawable.stop_disabled);
    recordButton.setEnabled(true);
    recordButton.setBackgroundResource(R.drawable.record);
  }

  public static void requestStopRecording(PodcastScreen context) {
    context.stopRecording();
  }

  /**
   * MediaRecorder.stop throws a RuntimeException when no valid audio was captured; in that case
   * the file is not moved and the take counts as not recorded.
   */
  private void stopRecording() {
    boolean recorded = true;
    if (recorder != null) {
      try {
        recorder.stop();
        copyRecordedFile();
      } catch (RuntimeException e) {
        recorded = false;
      }
      // Prepares a fresh recorder and polling thread for the next take, whether or not stop
      // succeeded.
      configureRecorder();
    }
    isPlaying = false;
    isPaused = false;
    isRecording = false;
    // Reflects only this attempt, so a failed stop disables play even if an older play file
    // exists.
    hasRecorded = recorded;
    playButton.setEnabled(recorded);
    playButton.setBackgroundResource(recorded ? R.drawable.play : R.drawable.play_disabled);
    stopButton.setEnabled(false);
    stopButton.setBackgroundResource(R.drawable.stop_disabled);
    recordButton.setEnabled(true);
    recordButton.setBackgroundResource(R.drawable.record);
  }

  /**
   * Static accessors that the polling thread and its UI runnables use to read shared state.
   */
  public static boolean isRecording() { return isRecording; }

  public static boolean isPlaying() { return isPlaying; }

  public static boolean isPaused() { return isPaused; }

  public static boolean hasRecorded() { return hasRecorded; }

  public static int getAmplitude() { return amplitude; }

  public static void setAmplitude(int amplitude) { PodcastScreen.amplitude = amplitude; }

  public static int getAdjustedAmplitude() { return adjustedAmplitude; }

  public static void setAdjustedAmplitude(int amplitude) { PodcastScreen.adjustedAmplitude = amplitude; }

  public static MediaRecorder getRecorder(PodcastScreen context) { return context.recorder; }

  public static int getMaxAmplitude() { return maxAmplitude; }

  public static ImageView getWave1(PodcastScreen context) { return context.wave1; }

  public static ImageView getWave2(PodcastScreen context) { return context.wave2; }

  public static ImageView getWave3(PodcastScreen context) { return context.wave3; }

  public static ImageView getWave4(PodcastScreen context) { return context.wave4; }

  @Override
  public synchronized void onPause() {
    super.onPause();

    // Resources and state are dropped only when leaving for good, so a recreated activity keeps
    // its finished recording. Only the record file is deleted here, and the play file is cleared in onCreate.
    if (this.isFinishing()) {
      // Done only when finishing; a screen being recreated keeps its registration and static
      // state.
      rec.resetActiveActivity(this);

      if (recorder != null) {
        recorder.release();
        recorder = null;
      }
      if (player != null) {
        player.release();
        // Nulled because the static player would otherwise outlive this instance; onCreate creates
        // a new one.
        player = null;
      }

      if (FileUtils.fileExists(recordPath)) {
        FileUtils.deleteFile(recordPath);
      }
      
      isRecording = false;
      isPlaying = false;
      isPaused = false;
      hasRecorded = false;
    }

  } // End: onPause

  /**
   * Releases this instance's recorder on every destroy; the static player is left for onPause or
   * the next onCreate to release.
   */
  @Override
  public void onDestroy() {
    if (recorder != null) {
      recorder.release();
      recorder = null;
    }
    super.onDestroy();
  }

  /**
  **************************************************************************
  * onResume
  **************************************************************************
  */
  public synchronized void onResume() {
    super.onResume();

    // Covers a resume without rec set, so the registration below always has an application object.
    if (rec == null)
      rec = (ApplicationState) getApplication();
    rec.setActiveActivity(this); // ensure this is set

    // Not on the first resume
    if (started)
      i18n();
    started = true;

  } // End: onResume

  /**
  **************************************************************************
  * onStateUpdate
  **************************************************************************
  */
  public void onStateUpdate(int state, Bundle parameters) {
  } // End: onStateUpdate

  /**
  **************************************************************************
  * onThumbnailDownload
  **************************************************************************
  */
  public void onThumbnailDownload(String file, int index) {
  } // End: onThumbnailDownload

  /**
  **************************************************************************
  * onValidationUpdate
  **************************************************************************
  */
  public synchronized void onValidationUpdate(int code, String message) {
    // With no application state there is nothing to validate against; otherwise handling is
    // delegated and any exception is ignored.
    if (rec == null)
      return;

    try {
      // Run default validation processing
      ValidationUtils.processActivityValidationRequest(this, code, message, rec);
    }

    catch (Exception e) {
      // Don't do anything
    }

  } // End: onValidationUpdate


} // End: PodcastScreen
