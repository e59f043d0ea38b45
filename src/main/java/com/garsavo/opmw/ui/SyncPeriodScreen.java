/*
 * Lets the user choose how often to sync by moving a seek bar over the fixed period table in
 * Settings.SYNC_PERIODS. It shows a localized description and animates clock hands to the chosen
 * number of minutes. onCreate reads the saved period from user preferences, maps it back to a bar
 * position and draws the starting state. Each bar change updates the text and animates from the
 * minutes held in lastMinutes. Releasing the bar sets the activity result code to the selected
 * minutes.
 */
package com.garsavo.opmw.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.Settings;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.HashMap;
import java.util.Iterator;

public class SyncPeriodScreen extends OnPointFragmentActivity implements 
																			SeekBar.OnSeekBarChangeListener,
																			ApplicationEventListener {
	private static final String LOG_TAG = "SyncPeriodScreen";
	private static final boolean DBG = false;
	
	/**
	 * Maps each bar position to its minutes, one entry per index of SYNC_PERIODS.
	 */
	private HashMap<Integer, Integer> seekBarValues;
	private TextView syncPeriodText;
	private SeekBar syncPeriodSeekBar;
	private boolean started = false;
	/**
	 * Minutes the clock currently shows. Each animation starts from this value, which is then set
	 * to the target.
	 */
	private int lastMinutes;
	private ApplicationState rec;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		rec = (ApplicationState)getApplication();
		rec.setActiveActivity(this);
		
		setContentView(R.layout.sync_period);
		
		lastMinutes = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", Settings.SYNC_PERIODS[7]);
		
		seekBarValues = new HashMap<Integer, Integer>();
		for(int i = 0, len = Settings.SYNC_PERIODS.length; i < len; i++) {
			seekBarValues.put(i, Settings.SYNC_PERIODS[i]);
		}
		
		syncPeriodText = (TextView)findViewById(R.id.sync_period_text);
		syncPeriodSeekBar = (SeekBar)findViewById(R.id.sync_period_seekbar);
		
		syncPeriodSeekBar.setOnSeekBarChangeListener(this);
		
		// Saved period in minutes, defaulting to the table entry at index 7.
		int initValue = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", Settings.SYNC_PERIODS[7]);
		
		// Default position
		int startPosition = 7;
		// Finds the bar position whose minutes match the saved value. getKeyFromValue falls back
		// to position 7 when none match.
		Integer position = getKeyFromValue(seekBarValues, initValue);
		if(position != null) {
			startPosition = position.intValue();
		}
		
		lastMinutes = initValue;
		
		// The result code carries the minutes, so the caller gets the saved value even if the bar
		// is never moved.
		setResult(initValue, null);
		
		// The listener is already attached, so if this changes the bar's progress,
		// onProgressChanged also runs and starts an animation.
		syncPeriodSeekBar.setProgress(startPosition);
		
		int toMinutes = seekBarValues.get(position);
		animateClock(lastMinutes, toMinutes);
		lastMinutes = toMinutes;
		
		syncPeriodText.setText(getSyncPeriodText(syncPeriodSeekBar.getProgress()));
		
		i18n();
	}

	/**
	 * The hour hand turns 30 degrees per hour and the minute hand 6 degrees per minute, so 90
	 * minutes gives 45 and 540 degrees. Each RotateAnimation runs from old-minus-new degrees back
	 * to 0 over one second around the view centre. When it starts, the hand image is swapped for
	 * one already rotated to the target, so the swing ends at the new angle.
	 */
	private void animateClock(long fromMinutes, long toMinutes) {
		float hourMinutes = toMinutes / 60.0f;
		final float toHours = hourMinutes * 360.0f / 12.0f;
		final float toMins = toMinutes * 6;

		final ImageView clockHour = (ImageView)findViewById(R.id.clock_hour);
		final ImageView clockMinute = (ImageView)findViewById(R.id.clock_minute);

		hourMinutes = fromMinutes / 60.0f;
		float fromHours = hourMinutes * 360.0f / 12.0f;
		float hourDelta = fromHours - toHours;

		RotateAnimation hourRotation = new RotateAnimation(hourDelta, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		hourRotation.setDuration(1000);
		hourRotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Turning off scaling keeps the bitmap at its stored pixel size, so the crop
				// offsets below match it.
				opt.inScaled = false;

				Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.clock_hour, opt);

				int origWidth = original.getWidth();
				int origHeight = original.getHeight();

				Matrix m = clockHour.getImageMatrix();
				m.postRotate(toHours);
				Bitmap rotated = Bitmap.createBitmap(original, 0, 0, origWidth, origHeight, m, false);
				// Rotation enlarges the bitmap's bounds, so the centre region of the original size
				// is cut back out. For example, a 100 px square turned 45 degrees grows to 141 px
				// and is cropped from offset 20.
				float x = (rotated.getWidth() - origWidth) / 2;
				float y = (rotated.getHeight() - origHeight) / 2;
				Bitmap cropped = Bitmap.createBitmap(rotated, (int)x, (int)y, origWidth, origHeight);
				BitmapDrawable result = new BitmapDrawable(getResources(), cropped);

				clockHour.setImageDrawable(result);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Converts the old minutes to minute-hand degrees, 6 per minute, reusing the parameter.
		fromMinutes *= 6;

		float minuteDelta = fromMinutes - toMins;
		RotateAnimation minuteRotation = new RotateAnimation(minuteDelta, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		minuteRotation.setDuration(1000);
		minuteRotation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inScaled = false;

				Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.clock_minute, opt);

				Matrix m = clockMinute.getImageMatrix();
				m.postRotate(toMins);
				// The minute hand is rotated and cropped as a fixed 130 by 130 pixel square,
				// centred the same way as the hour hand.
				Bitmap rotated = Bitmap.createBitmap(original, 0, 0, 130, 130, m, false);
				float x = (rotated.getWidth() - 130) / 2;
				float y = (rotated.getHeight() - 130) / 2;
				Bitmap cropped = Bitmap.createBitmap(rotated, (int)x, (int)y, 130, 130);
				BitmapDrawable result = new BitmapDrawable(getResources(), cropped);

				clockMinute.setImageDrawable(result);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Both hands start together and have the same duration, so they move in step.
		clockHour.startAnimation(hourRotation);
		clockMinute.startAnimation(minuteRotation);
	}
	
	private void i18n() {
		setTitle(rec.phrases.getPhrase("pref_sync_period_set_period_header"));
		
		((TextView)findViewById(R.id.sync_period_header)).setText(rec.phrases.getPhrase("pref_sync_period_set_period_subheader"));
	}
	
	/**
	 * Scans every entry for a key whose mapped value equals the given one. If nothing matches,
	 * position 7 is returned, so the result is never null.
	 */
	public static Integer getKeyFromValue(HashMap<Integer, Integer> m, Integer value) {
		Iterator<Integer> iterator = m.keySet().iterator();
		Integer key;
		while (iterator.hasNext()) {
			key = iterator.next();
			if (m.get(key).equals(value)) return key;
		}
		return 7;
	}

	/**
	 * Picks a phrase by minutes: 2880 and 1440 have fixed phrases, 60 or more splits into hours
	 * and leftover minutes, and anything below 60 uses the minute phrases. For 90 this gives 1
	 * hour and 30 minutes, so every_hour_minutes with 30; for 180 it gives every_hours with 3.
	 */
	private String getSyncPeriodText(int progress) {
		String syncPeriodText;
		int value = seekBarValues.get(progress);
		if(value == 2880) {
			syncPeriodText = rec.phrases.getPhrase("every_other_day");
		} else if(value == 1440) {
			syncPeriodText = rec.phrases.getPhrase("once_a_day");
		} else if(value >= 60) {
			long hourlyPeriod = value / 60;
			long minutes = value % 60;

			if(hourlyPeriod == 1) {
				if(minutes == 0) {
					syncPeriodText = rec.phrases.getPhrase("every_hour");
				} else {
					syncPeriodText = String.format(rec.phrases.getPhrase("every_hour_minutes"), minutes);
				}
			} else {
				if(minutes == 0) {
					syncPeriodText = String.format(rec.phrases.getPhrase("every_hours"), hourlyPeriod);
				} else {
					syncPeriodText = String.format(rec.phrases.getPhrase("every_hours_minutes"), hourlyPeriod, minutes);
				}
			}
		} else {
			if(value == 1) {
				syncPeriodText = rec.phrases.getPhrase("every_minute");
			} else {
				// The value is passed as a long, matching the long arguments given to the hour
				// formats.
				syncPeriodText = String.format(rec.phrases.getPhrase("every_minutes"), (long) value);
			}
		}

		return syncPeriodText;
	}

	/**
	 * Runs for both user drags and programmatic setProgress calls, since fromUser is not checked.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String syncPeriodText = getSyncPeriodText(progress);

		this.syncPeriodText.setText(syncPeriodText);

		int toMinutes = seekBarValues.get(progress);
		animateClock(lastMinutes, toMinutes);
		lastMinutes = toMinutes;
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * The result is set only when a drag ends, not at each position passed through.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		setResult(seekBarValues.get(seekBar.getProgress()), null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(rec == null) {
			rec = (ApplicationState)getApplication();
		}
		
		// Re-registers as the active activity on every resume. The title is refreshed only on
		// later resumes, because onCreate already ran i18n.
		rec.setActiveActivity(this);
		
		if(started) {
			i18n();
		}
		
		started = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Unregisters only when the activity is really closing, not on a temporary pause.
		if(isFinishing()) {
			rec.resetActiveActivity(this);
		}
	}

	/**
	 * Validation events are ignored until rec is set, and any exception from the handler is
	 * swallowed.
	 */
	public synchronized void onValidationUpdate(int type, String message) {
		if(rec == null) {
			return;
		}
		
		try {
			ValidationUtils.processActivityValidationRequest(this, type, message, rec);
		} catch(Exception ex) {}
	}

	/**
	 * Reapplies the localized title and header on a language change, ignoring any failure.
	 */
	public synchronized void onLanguageUpdate() {
		if(rec == null) {
			return;
		}
		
		try {
			i18n();
		} catch(Exception ex) {}
	}

	public void onStateUpdate(int state, Bundle data) {
		
	}
	
	public void onThumbnailDownload(String layoutIndex, int thumbIndex) {
		
	}
}
