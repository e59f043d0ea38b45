/*
 * Builds an onboarding sequence on the AppIntro library. init adds a welcome slide, an EULA slide
 * when the licence still needs accepting, and pre-registration and registration-code slides. When
 * any permission is missing, it also asks for camera, storage and, on Android 13 and later,
 * notification permissions. Next, done and slide-change events from AppIntro are passed on to the
 * AppIntroEvent subscribers in eventClients. As a ResultsInterface it holds a result code, a
 * result intent and a media request code that onActivityResult and the setters store and the
 * getters return.
 */
package com.garsavo.opmw.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.AppIntroEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.util.Eula;

import java.util.ArrayList;
import java.util.Iterator;

public class OnPointOnboarding extends AppIntro implements ResultsInterface {

	private static final String LOG_TAG = "OnPointOnboarding";
    private static final boolean DBG = false;
 	private ApplicationState rec;
	/**
	 * Static, so it outlives this activity: once init sets it to true, it keeps the EULA slide in
	 * the sequence for later inits in the same process, even after the licence is agreed.
	 */
	private static boolean showAccept = false;
	
	/**
	 * Subscribers in the order they were added; the relay methods iterate it directly, so it must
	 * not change inside a callback, or the fail-fast iterator throws
	 * ConcurrentModificationException.
	 */
	private ArrayList<AppIntroEvent> eventClients = new ArrayList<AppIntroEvent>();
	
	/**
	 * Renders text into a square bitmap whose side is the larger of text width and line height,
	 * with the text centred horizontally. For example, text 40 wide and 20 tall gives a 40x40
	 * bitmap, drawn at x = 20 - 20 = 0 and y = 10 + baseline.
	 */
	public static Bitmap textAsBitmap(String text, float textSize, int textColor, Context context) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				textSize, context.getResources().getDisplayMetrics()));
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		float baseline = -paint.ascent(); // ascent() is negative
		float width = paint.measureText(text);
		float height = baseline + paint.descent();
        if(width>height) {
            height = width;
        } else {
            width = height;
        }
		// The (int) casts drop fractions, so a measured side of 40.7 gives a 40-pixel bitmap;
		// empty text still gets a square the size of the line height.
		Bitmap image = Bitmap.createBitmap((int) (width), (int) (height),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		// Each offset is half the spare space: horizontally the side minus the text width,
		// vertically the side minus the line height, with baseline added because drawText takes
		// the y of the baseline.
		canvas.drawText(text, (int)width/2-(int)(paint.measureText(text))/2, (int)(height-(baseline+paint.descent()))/2+baseline, paint);
		return image;
	}

	/**
	 * Duplicates are kept, so a subscriber added twice is notified twice for each event.
	 */
	public void addSubscriber(AppIntroEvent event) {
		if (eventClients!=null) {
			eventClients.add(event);
		}
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it affect who is notified.
	 */
	public ArrayList<AppIntroEvent> getEventClients() {
		return eventClients;
	}
	
	/**
	 * Stores the returned code and intent for the ResultsInterface getters, replacing whatever the
	 * setters stored before.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.resultCode = resultCode;
		this.resultIntent = data;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		
		// rec is taken from the Application only once; its phrases supply every slide's title and
		// text.
		if(rec==null)
			rec = (ApplicationState)this.getApplication();
		
        try {

			setNextPageSwipeLock(false);

            int writePermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            // Stays 0 below API 33, where the condition below does not look at it.
            int notificationPermission = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS);
            }

            // True only when every needed permission is already granted; in that case the swipe
            // hint is added to the welcome text and no permission request is made.
            boolean swipeAble = false;
            if (!(writePermission == PackageManager.PERMISSION_GRANTED
                    && cameraPermission == PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationPermission == PackageManager.PERMISSION_GRANTED))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The slide number uses showAccept and Eula.hasAgreed, the same check that
                    // decides below whether the EULA slide is added.
                    askForPermissions(
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.POST_NOTIFICATIONS
                            },
                            !showAccept && Eula.hasAgreed(OnPointOnboarding.this) ? 1
                                    : 2);
                } else {
                    // Example: with showAccept false and the EULA already agreed, the request goes
                    // with slide 1; in every other case it goes with slide 2.
                    askForPermissions(
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            !showAccept && Eula.hasAgreed(OnPointOnboarding.this) ? 1
                                    : 2);
                }
            } else {
                swipeAble = true;
            }

            // The welcome slide comes first, so the sequence has three slides without the EULA and
            // four with it.
            addSlide(OnPointOnboardingSlideFragment.newInstance(
                    rec.phrases.getPhrase("tmo_welcome_title"),
                    rec.phrases.getPhrase("tmo_welcome_text") + (swipeAble ? rec.phrases.getPhrase("welcome_text_swipe") : ""),
                    R.drawable.onboarding_cellcast, R.layout.onboarding_slide, false));

			// showAccept is set before the EULA slide is added, so on later inits the permission
			// slide number and the EULA slide stay in agreement.
			if(showAccept || !Eula.hasAgreed(this)) {
				showAccept = true;
				addSlide(OnboardEula.newInstance());
			}

			addSlide(OnPointOnboardingSlideFragment.newInstance(
					rec.phrases.getPhrase("pre_reg_title"),
					rec.phrases.getPhrase("pre_reg_text"),
					R.drawable.onboard_reg, R.layout.onboarding_slide, false));

			addSlide(OnPointOnboardingSlideFragment.newInstance(
					rec.phrases.getPhrase("reg_title"),
					rec.phrases.getPhrase("reg_text"),
					R.drawable.onboard_code, R.layout.onboarding_regcode, false));



			// Show and Hide Skip/Done button
			showSkipButton(false);
			// Lets AppIntro blend background colours between slides.
			setColorTransitionsEnabled(true);

		} catch (Exception e) {
        }

	}

	/**
	 * Tells each subscriber "done" with the pager's current index; the activity itself is not
	 * finished here.
	 */
	@Override
	public void onDonePressed(Fragment currentFragment) {
		Iterator<AppIntroEvent> iterator = this.getEventClients().iterator();
		while (iterator.hasNext()) {
			AppIntroEvent event = (AppIntroEvent) iterator.next();
			event.onMessageReceived("done", pager.getCurrentItem());
		}
	}

	/**
	 * Sends "next" with the index of the page that was showing when Next was pressed.
	 */
	@Override
	public void onNextPressed() {
		Iterator<AppIntroEvent> iterator = this.getEventClients().iterator();
		while (iterator.hasNext()) {
			AppIntroEvent event = (AppIntroEvent) iterator.next();
			event.onMessageReceived("next", pager.getCurrentItem());
		}
	}

	/**
	 * Ends the activity; init's showSkipButton(false) hides the button that triggers this.
	 */
	@Override
	public void onSkipPressed(Fragment currentFragment) {
		// Do something when users tap on Skip button.
		finish();
	}

	/**
	 * Announces the newly shown slide as "active"; a null new slide or a null subscriber entry is
	 * skipped.
	 */
	@Override
	public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
		if (newFragment == null)
			return;

		Iterator<AppIntroEvent> iterator = getEventClients().iterator();
		while (iterator.hasNext()) {
			AppIntroEvent event = (AppIntroEvent) iterator.next();
			if (event != null) {
				event.onMessageReceived("active", newFragment);
			}
		}

	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a subscriber added twice needs two
	 * calls.
	 */
	public void removeSubscriber(AppIntroEvent event) {
		if (eventClients!=null) {
			eventClients.remove(event);
		}
	}

	/**
	 * Restores AppIntro's forward arrow on its next button; the change is posted through
	 * runOnUiThread, so any thread may call this.
	 */
	public void resetNextImage() {
		
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageButton b = (ImageButton) findViewById(com.github.paolorotolo.appintro.R.id.next);
				b.setImageResource(com.github.paolorotolo.appintro.R.drawable.ic_arrow_forward_white);
			}
		});
	}

	/**
	 * Replaces the next button's image with any bitmap, such as one made by textAsBitmap, on the
	 * UI thread.
	 */
	public void setImageNext(final Bitmap myImage) {
		
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageButton b = (ImageButton) findViewById(com.github.paolorotolo.appintro.R.id.next);
				b.setImageBitmap(myImage);
			}
		});

	}

	/**
	 * Shows AppIntro's done check on the next button, posted to the UI thread.
	 */
	public void switchNextImageToAccept() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageButton b = (ImageButton) findViewById(com.github.paolorotolo.appintro.R.id.next);
				b.setImageResource(com.github.paolorotolo.appintro.R.drawable.ic_done_white);
			}
		});
	}
	/**
	 * Back the ResultsInterface methods; myMediaRequestCode is 0 until setMyMediaRequestCode
	 * changes it.
	 */
	private int resultCode;
	private Intent resultIntent;
	private int myMediaRequestCode = 0;

	/**
	 * Replaces only the intent; resultCode keeps its last value.
	 */
	@Override
	public void setResultIntent(Intent resultIntent) {
		this.resultIntent = resultIntent;
	}

	@Override
	public int getResultCode() {
		return this.resultCode;
	}

	@Override
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public Intent getResultIntent() {
		return this.resultIntent;
	}

	@Override
	public int getMyMediaRequestCode() {
		return this.myMediaRequestCode;
	}

	@Override
	public void setMyMediaRequestCode(int code) {
		this.myMediaRequestCode = code;
	}
}
