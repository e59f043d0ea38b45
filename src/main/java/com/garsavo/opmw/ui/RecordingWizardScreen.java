/*
 * Shows a screen with a button that calls the customer's cellcast number, and while the screen is
 * visible it drives a four-step microphone level meter. onResume stops any earlier meter thread
 * and starts a new one, which records to /dev/null with MediaRecorder and polls the peak amplitude
 * about every 50 ms. Each reading is posted to the UI thread, where it is scaled and shown as one
 * of four wave images. onPause clears the static tIsRunning flag, which ends the loop so the
 * thread stops and releases the recorder. The amplitude fields are static and are shared between
 * the polling thread and the UI runnables.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.containers.Cellcast;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.IOException;

public class RecordingWizardScreen extends OnPointFragmentActivity implements ApplicationEventListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "RecordingWizardScreen";

	/** Tells us if we should be displaying lower level debugging information. */
	@SuppressWarnings("unused")
	private static final boolean DBG = false;

	/** Tracks if this is the first run or not. */
	private boolean started = false;

	private ApplicationState rec;

	/**
	 * Static so that onResume can find and stop a thread started by an earlier instance.
	 */
	private static Thread recordingThread;

	/**
	 * Volatile so the polling loop sees the false written by onPause.
	 */
	private static volatile boolean tIsRunning;

	private static int adjustedAmplitude;
	private static int amplitude = 1;
	/**
	 * Full-scale reading for the meter: adjusted = round(amplitude / 20000 * 40). For example,
	 * 2500 gives 5 (wave3), 4000 gives 8 (wave4), and 200 gives 0 (no wave).
	 */
	private static int maxAmplitude = 20000;

	Cellcast cellcast;

	/**
	 * Sets the labels for the i18n text.
	 */
	private void i18n() {
		setTitle(rec.phrases.getPhrase("recording_wizard"));
		((TextView) findViewById(R.id.recording_wizard_description)).setText(rec.phrases.getPhrase("recording_wizard_description"));
		((TextView) findViewById(R.id.button_text_call_wizard)).setText(rec.phrases.getPhrase("button_text_call_wizard"));
	}

	public static int getAdjustedAmplitude() {
		return adjustedAmplitude;
	}

	public static int getAmplitude() {
		return amplitude;
	}

	public static int getMaxAmplitude() {
		return maxAmplitude;
	}

	public static boolean isRunning() {
		return tIsRunning;
	}

	public static void setAdjustedAmplitude(int adjustedAmplitude) {
		RecordingWizardScreen.adjustedAmplitude = adjustedAmplitude;
	}

	public static void setAmplitude(int amplitude) {
		RecordingWizardScreen.amplitude = amplitude;
	}

	public RecordingWizardScreen() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			rec = (ApplicationState) getApplication();
			rec.setActiveActivity(this);

			/** Set the content view from the XML resource. */
			setContentView(R.layout.recordingwizard);
			// The cellcast may be null, so the click handler checks it before dialing.
			cellcast = rec.db.getCustomerCellcast(PrefsUtils.getCustId(rec));

			/** Initialize the call button. */
			Button button = findViewById(R.id.button_text_call_wizard);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// ACTION_CALL places the call directly to the tel: URI instead of opening the
					// dialer.
					if (cellcast != null)startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cellcast.getOpriNumber())));
				}
			});

			i18n();

		} catch (Exception e) {
			/* Won't crash if an error occurs, just won't update itself */
		}

	}

	@Override
	public synchronized void onLanguageUpdate() {
		if (rec == null) { return; }
		try {
			i18n();
		} catch (Exception e) {
			/* So that this doesn't crash */
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause stops the meter loop; onResume starts a new one.
		if (isFinishing()) {
			rec.resetActiveActivity(this);
		}
		tIsRunning = false;

	}

	@Override
	public void onResume() {
		super.onResume();
		try {

			if (rec == null) {
				rec = (ApplicationState) getApplication();
			}
			rec.setActiveActivity(this);

			if (started) {
				i18n();
			}
			started = true;

			// An old thread that is still alive is stopped and joined first, so only one recorder
			// loop polls the microphone.
			if (recordingThread != null && recordingThread.isAlive()) {
				tIsRunning = false;
				recordingThread.interrupt();
				recordingThread.join();
			}
			if (recordingThread == null || !recordingThread.isAlive()) {
				recordingThread = new Thread(new Runnable() {
					public void run() {
						MediaRecorder recorder = new MediaRecorder();
						try {
							recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
							recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
							recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							// The recorded audio is discarded; only the amplitude readings are
							// used.
							recorder.setOutputFile("/dev/null");
							recorder.prepare();
							recorder.start();
						} catch (RuntimeException | IOException ignore) {
							recorder.release();
							return;
						}

						final ImageView wave1 = findViewById(R.id.wave1);
						final ImageView wave2 = findViewById(R.id.wave2);
						final ImageView wave3 = findViewById(R.id.wave3);
						final ImageView wave4 = findViewById(R.id.wave4);

						while (isRunning()) {
							// getMaxAmplitude returns the peak since its previous call.
							setAmplitude(recorder.getMaxAmplitude());
							// A zero reading skips both the UI update and the sleep, and polls
							// again at once.
							if (getAmplitude() == 0) {
								continue;

							}

							runOnUiThread(new Runnable() {
								public void run() {
									// The runnable reads the static amplitude when it runs, which
									// may be newer than the reading that posted it.
									setAdjustedAmplitude(Math.round(getAmplitude() / (getMaxAmplitude() * 1.0F) * 40));
									if (getAdjustedAmplitude() >= 8) {
										wave1.setVisibility(View.INVISIBLE);
										wave2.setVisibility(View.INVISIBLE);
										wave3.setVisibility(View.INVISIBLE);
										wave4.setVisibility(View.VISIBLE);
									} else if (getAdjustedAmplitude() >= 5) {
										wave1.setVisibility(View.INVISIBLE);
										wave2.setVisibility(View.INVISIBLE);
										wave3.setVisibility(View.VISIBLE);
										wave4.setVisibility(View.INVISIBLE);
									} else if (getAdjustedAmplitude() >= 2) {
										wave1.setVisibility(View.INVISIBLE);
										wave2.setVisibility(View.VISIBLE);
										wave3.setVisibility(View.INVISIBLE);
										wave4.setVisibility(View.INVISIBLE);
									} else if (getAdjustedAmplitude() >= 1) {
										wave1.setVisibility(View.VISIBLE);
										wave2.setVisibility(View.INVISIBLE);
										wave3.setVisibility(View.INVISIBLE);
										wave4.setVisibility(View.INVISIBLE);
									} else {
										wave1.setVisibility(View.INVISIBLE);
										wave2.setVisibility(View.INVISIBLE);
										wave3.setVisibility(View.INVISIBLE);
										wave4.setVisibility(View.INVISIBLE);
									}
								}
							});
							try {
								Thread.sleep(50);
							} catch (InterruptedException ignored) {}
						}
						// stop() can throw if nothing was recorded, so it is wrapped, and
						// release() still runs afterward.
						try {
							recorder.stop();
						} catch (RuntimeException ignored) {}
						recorder.release();

					}
				});
				// The flag is set before start so the loop's first isRunning check passes.
				tIsRunning = true;
				recordingThread.start();

			}

		} catch (Exception e) {
			/* Won't crash if an error occurs, just won't update itself */
		}

	}

	@Override
	public synchronized void onValidationUpdate(int eventType, String result) {
		if (rec == null) { return; }
		try {
			ValidationUtils.processActivityValidationRequest(this, eventType, result, rec);
		} catch (Exception e) {
			/* So that this doesn't crash */
		}
	}

	@Override
	public void onStateUpdate(int type, Bundle cxt) {

	}

}
