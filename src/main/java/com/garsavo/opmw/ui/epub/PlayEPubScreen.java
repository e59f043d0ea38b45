package com.garsavo.opmw.ui.epub;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.containers.SwipeListener;
import com.garsavo.opmw.ui.OnPointFragmentActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity that hosts the ePub playback fragment and forwards gestures and events to it.
 **/
public class PlayEPubScreen extends OnPointFragmentActivity implements ApplicationEventListener, AssignmentDownloadProgressListener, FileTransferProgressListener {

	private static final String LOG_TAG = "PlayEPubScreen";
	private static final boolean DBG = false;
	private int resultCode = 0;

	/* Members */
	public ApplicationState rec;

	private GestureDetector mGestureDector;

	public class EPubGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 500;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				// Swipe to next page
				for (Fragment f : getCurrentlyShowingFragments()) {
					// Check if fragment implements the listener
					if (f instanceof SwipeListener) {
						((SwipeListener) f).next(e1, e2);
					}
				}
				return true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				// Swipe to previous page
				for (Fragment f : getCurrentlyShowingFragments()) {
					// Check if fragment implements the listener
					if (f instanceof SwipeListener) {
						((SwipeListener) f).previous(e1, e2);
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

			// Check if on Long Press for the fragments
			for (Fragment f : getCurrentlyShowingFragments()) {
				// Check if fragment implements the listener
				if (f instanceof SwipeListener) {
					((SwipeListener) f).onLongPress(e);
				}
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			super.onSingleTapUp(e);

			if (e.getAction() == MotionEvent.ACTION_UP) {
				// Check if on touch Up for the fragments
				for (Fragment f : getCurrentlyShowingFragments()) {
					// Check if fragment implements the listener
					if (f instanceof SwipeListener) {
						((SwipeListener) f).onTouchUp(e);
					}
				}
				return true;
			}

			return false;
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);

		return mGestureDector.onTouchEvent(ev);
	}

	/**
	 * Set the result code to be returned after finish is called
	 * @param resultCode
	 */
	public void setResultCode(int resultCode){
		this.resultCode = resultCode;
	}

	/**
	 * Get result code of activity<br>
	 * @return Activity result code
	 */
	public int getResultCode(){
		return resultCode;
	}
	
	/**
	 * Exits from the current activity.
	 */
	public void exitActivity() {
		finish();
	}

	
	/**
	 * Method gets all fragments that are currently being shown on the screen.
	 * This might be only one fragment for not DetailsActivity classes.
	 * 
	 * @return list of fragments that are currently being shown on the screen.
	 */
	public ArrayList<Fragment> getCurrentlyShowingFragments() {
		ArrayList<Fragment> result = new ArrayList<Fragment>();

		Fragment detailsFrag = getSupportFragmentManager().findFragmentById(R.id.details);
		if (detailsFrag != null) {
			result.add(detailsFrag);
		}
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garsavo.opmw.connection.AssignmentDownloadProgressListener#onAssignmentFileDownloadProgress(int, java.lang.String, int, int)
	 */
	@Override
	public void onAssignmentFileDownloadProgress(int progress, String itemType, int id, int state) {
		// go through all fragments and notify them about operations progress
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof AssignmentDownloadProgressListener) {
				((AssignmentDownloadProgressListener) f).onAssignmentFileDownloadProgress(progress, itemType, id, state);
			}
		}
	}

	/*
	 * ASSIGNMENT DOWNLOAD CALL BACKS 
	 */
	
	@Override
	public void onAssignmentFileDownloadRemoved(AssignmentDownload assignment) {
		// go through all fragments and notify them about operations progress
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof AssignmentDownloadProgressListener) {
				((AssignmentDownloadProgressListener) f).onAssignmentFileDownloadRemoved(assignment);
			}
		}
	}

	@Override
	public void onAssignmentFileDownloadPrioritized(AssignmentDownload assignment) {
		// go through all fragments and notify them about operations progress
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof AssignmentDownloadProgressListener) {
				((AssignmentDownloadProgressListener) f).onAssignmentFileDownloadPrioritized(assignment);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// first update all application state flags
			if (rec == null) {
				rec = (ApplicationState) getApplication();
			}

			setContentView(R.layout.fullscreen_fragment_layout);
			mGestureDector = new GestureDetector(new EPubGestureListener());
	
			if (savedInstanceState == null && getIntent().hasExtra("fragment")) {

				Bundle arguments = new Bundle();
				arguments.putAll(getIntent().getExtras()); // get arguments from the intent and set them as arguments of newly created fragment

				if (getIntent().getStringExtra("fragment").equals("PlayEPubScreen")) {

					FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
					Fragment details = PlayEPubFragment.newInstance(arguments);
					details.setArguments(getIntent().getExtras());
					ft.add(R.id.details, details);
					ft.commit();
				}
			}
	
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
					ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		} catch (Exception e) {
			// failures while setting up the screen are ignored
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		try {
			// first update all application state flags
			if (rec == null) {
				rec = (ApplicationState)getApplication();
			}
	
			rec.setActiveActivity(this);
	
			// register to receive broadcasted events
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		} catch (Exception e) {
			// failures while resuming are ignored
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

		// unregister the class from broadcasted events
		EventBus.getDefault().unregister(this);

		if (this.isFinishing()) {
			// reset the active activity only when this activity is finishing
			rec.resetActiveActivity(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onStateUpdate(int, android.os.Bundle)
	 */
	@Override
	public void onStateUpdate(int state, Bundle b) {
		// go through all fragments and notify them about the state update
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof ApplicationEventListener) {
				((ApplicationEventListener) f).onStateUpdate(state, b);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onValidationUpdate(int, java.lang.String)
	 */
	@Override
	public void onValidationUpdate(int code, String msg) {
		// go through all fragments and notify them about the validation update
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof ApplicationEventListener) {
				((ApplicationEventListener) f).onValidationUpdate(code, msg);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onLanguageUpdate()
	 */
	@Override
	public void onLanguageUpdate() {
		// go through all fragments and notify them about the language update
		for (Fragment f : getCurrentlyShowingFragments()) {
			// Check if fragment implements the listener
			if (f instanceof ApplicationEventListener) {
				((ApplicationEventListener) f).onLanguageUpdate();
			}
		}
	}
	
	/**
	 * Receives broadcasted download progress events and forwards them on the UI thread
	 * to the fragments that are currently shown.
	 * @param e
	 */
	@Subscribe
	public void handleAssignmentFileDownloadProgress(final DownloadProgressEvent e) {
		runOnUiThread(new Runnable() {
			public void run() {
				onAssignmentFileDownloadProgress(e.getProgress(), e.getItemType(), e.getId(), e.getState());
			}
		});
	}

}
