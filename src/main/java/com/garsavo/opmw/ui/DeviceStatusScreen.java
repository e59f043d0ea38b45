/*
 * Shows a status page for the device and the app: model, SD card presence, work directory, storage
 * sizes, battery charge, last sync, OpenID token expiry and app version, with every label drawn
 * from the phrase table in the application state. onCreate inflates the layout, registers a
 * battery broadcast receiver and fills all text through i18n, which runs again on language updates
 * and on every resume after the first. The cleanup menu actions run their file deletion on a
 * worker thread and post a progress dialog to the UI thread around it. The receiver registered in
 * onCreate is released in onDestroy.
 */
package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.Date;

/**
 * Implements ApplicationEventListener, but only the language and validation callbacks do any work
 * here; the state and thumbnail callbacks are empty.
 */
public class DeviceStatusScreen extends OnPointFragmentActivity implements
		ApplicationEventListener {

	/**
	 * Set in onCreate and restored in onResume if null; the listener callbacks return early while
	 * it is null.
	 */
	private ApplicationState rec; // provides access to information about the
									// app

	private boolean started = false;

	private static final boolean DBG = false;

	private static final int REMOVING_FILES = 1;

	private static final String LOG_TAG = DeviceStatusScreen.class
			.getSimpleName();

	/**
	 * Static, so the last reading is shared by all instances and survives recreation of the
	 * screen; -1 means no broadcast has arrived yet, and any negative value is shown as the
	 * unknown phrase.
	 */
	private static int batteryLevel = -1;
	/**
	 * Runs for each battery broadcast: it reads the level extra (0 if absent), stores it and
	 * writes it with a percent sign, so 57 becomes 57%. It looks up the view directly, so it
	 * relies on setContentView having run before the receiver was registered.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			setBatteryLevel(intent.getIntExtra("level",0));
			TextView answer = (TextView) findViewById(R.id.battery_strength_answer);
			answer.setText(DeviceStatusScreen.getBatteryLevel() < 0 ? ((ApplicationState) getRec(DeviceStatusScreen.this)).phrases
					.getPhrase("unknown")
					: DeviceStatusScreen.getBatteryLevel() + "%");
		}
	};

	/**
	 * Writes every label and value on the screen, looking each view up with findViewById, so it
	 * only works after setContentView; it is rerun to pick up a new language.
	 */
	private void i18n() {
		setTitle(rec.phrases.getPhrase("status_menu"));
		// set device type
		TextView view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.device_type);
		view.setText(rec.phrases.getPhrase("device_type"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.device_type_answer);
		view.setText(Build.MODEL);
		// set has SD card
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.has_sd_card);
		view.setText(rec.phrases.getPhrase("has_sd_card"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.has_sd_card_answer);
		view.setText(rec.phrases.getPhrase(InfoUtils.hasSDCard() ? "yes"
				: "no"));
		// set use SD card
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.use_sd_card);
		view.setText(rec.phrases.getPhrase("use_sd_card"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.use_sd_card_answer);
		view.setText(rec.phrases.getPhrase(InfoUtils.hasSDCard() ? "yes"
				: "no"));
		// set storage area
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_area);
		view.setText(rec.phrases.getPhrase("storage_area"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_area_answer);
		view.setText(Path.WORK_DIRECTORY);
		// set total storage
		int totalStorage = (int) (InfoUtils.getTotalStorage() / 1024 / 1024);
		int availableStorage = (int) (InfoUtils.getAvailableStorage() / 1024 / 1024);
		int opmwStorage = (int) (InfoUtils.getStorageByOnPoint() / 1024 / 1024);
		// set _last sync
		String lastSync = SyncUtils.getLastSync(rec);
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.total_storage);
		view.setText(rec.phrases.getPhrase("total_storage"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.total_storage_answer);
		view.setText(totalStorage < 0 ? rec.phrases.getPhrase("unknown")
				: String.format(rec.phrases.getPhrase("mb"), totalStorage));
		// set storage available
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_available);
		view.setText(rec.phrases.getPhrase("storage_available"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_available_answer);
		view.setText(availableStorage < 0 ? rec.phrases.getPhrase("unknown")
				: String
						.format(rec.phrases.getPhrase("mb"), availableStorage));
		// set storage used by OPMW
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_by_onpoint);
		view.setText(rec.phrases.getPhrase("storage_by_onpoint"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.storage_by_onpoint_answer);
		view.setText(opmwStorage < 0 ? rec.phrases.getPhrase("unknown")
				: String.format(rec.phrases.getPhrase("mb"), opmwStorage));
		// set battery strength
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.battery_strength);
		view.setText(rec.phrases.getPhrase("battery_strength"));
		// set last sync
		view = (TextView) DeviceStatusScreen.this.findViewById(R.id.last_sync);
		view.setText(rec.phrases.getPhrase("last_sync"));
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.last_sync_answer);
		view
				.setText(lastSync.equals("") ? rec.phrases
						.getPhrase("unknown") : lastSync);
		// maybe set open id expiration date
		boolean uses_open_id = rec.db.getBooleanCustomerPreference(
				PrefsUtils.getCustId(rec), "cust_pref_use_openid", false);
		// The OpenID row is shown when the customer preference is on or the stored username is
		// literally openid; otherwise both of its views are hidden.
		uses_open_id = uses_open_id || PrefsUtils.getUsername(rec).equals("openid");
		if (uses_open_id) {
			Date token_expiration_date = SessionUtils
					.getOpenIDTokenExpirationDate(rec);
			// A null expiry date leaves the text empty, and the unknown phrase is displayed
			// instead.
			String expiration_text = token_expiration_date != null ? TimeUtils
					.getReadableTimeString(token_expiration_date.getTime(), rec)
					: "";
			view = (TextView) DeviceStatusScreen.this
					.findViewById(R.id.open_id);
			view.setText(rec.phrases.getPhrase("openid_login_expires"));
			view = (TextView) DeviceStatusScreen.this
					.findViewById(R.id.open_id_value);
			view.setText(token_expiration_date == null ? rec.phrases
					.getPhrase("unknown") : expiration_text);
		} else {// otherwise hide the open id elements
			view = (TextView) DeviceStatusScreen.this
					.findViewById(R.id.open_id);
			view.setVisibility(View.GONE);
			view = (TextView) DeviceStatusScreen.this
					.findViewById(R.id.open_id_value);
			view.setVisibility(View.GONE);			
		}
		// set version number
		view = (TextView) DeviceStatusScreen.this
				.findViewById(R.id.version_number);
		// The version number fills the app_version phrase as its format argument.
		view.setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils
				.getVersionNumber(rec)));
	}

	/**
	 * Static accessor used by the anonymous receiver and the worker runnables to reach the
	 * application state of a given screen.
	 */
	public static ApplicationState getRec(DeviceStatusScreen screen) {
		return screen.rec;
	}

	public static int getBatteryLevel() {
		return batteryLevel;
	}

	public static void setBatteryLevel(int level) {
		batteryLevel = level;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // retrieve instance variables from
											// the recent activity
		rec = (ApplicationState) getApplication();
		rec.setActiveActivity(this);
		
		// The custom title feature must be requested before setContentView, and only when the
		// screen is opened without the col extra and ActivityHelper.isHoneycomb returns false.
		if (!getIntent().hasExtra("col")) {			
			if(!ActivityHelper.isHoneycomb()){
				requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			}
			
		}
		setContentView(R.layout.statusscreen);
		
		/* setup the view, then save variables */
		if (!getIntent().hasExtra("col")) {			
			// Without the col extra the session title bar is set up; with it, the parent frame
			// takes the onpoint_white background instead.
			SessionUtils.setupTitleBar(this, rec, true);			
		}else {
			((FrameLayout)findViewById(R.id.parent)).setBackgroundResource(R.drawable.onpoint_white);
		}
		// register to pick up battery percentage
		registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// The battery receiver is registered only after setContentView, because it writes into a
		// view; i18n then fills the remaining text.
		i18n();
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// Dialogs requested by ID, such as DialogID.REMOVING_FILES from the menu handlers, are
		// built by SessionUtils with a null second argument.
		return SessionUtils.getSessionDialog(id, null, rec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.statusscreen_menu, menu); //xml file containing menu stuff
		 
		 // The clean and clear titles come from the phrase table; the xAPI erase item is always
		 // hidden here.
		 MenuItem clean = menu.findItem(R.id.clean);
		 clean.setTitle(rec.phrases.getPhrase("clean_working_directory"));
		 MenuItem clear = menu.findItem(R.id.clear);
		 clear.setTitle(rec.phrases.getPhrase("clear_working_directory"));
		 MenuItem eraseXAPI = menu.findItem(R.id.erase_xapi_pending_updates);
		 eraseXAPI.setVisible(false);
		 
		 return true;
	}

	@Override
	public synchronized void onLanguageUpdate() {
		// check null in case app is closing
		if (rec == null)
			return;
		// Any exception from relabelling is swallowed, so a failure leaves the old text in place
		// instead of propagating out of the callback.
		try {
			i18n();
		} catch (Exception e) {
		}
	}

	/*
	 * @see com.garsavo.opmw.connection.ApplicationEventListener#onStateUpdate
	 * (int, android.os.Bundle)
	 */
	@Override
	public void onStateUpdate(int what, Bundle data) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Clean removes assignment files that are not in the sync playlist; the deletion runs on a
		// new thread, while the progress dialog is shown and later removed by posting to the UI
		// thread, where dialogs must be handled.
		if (item.getItemId() == R.id.clean) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showDialog(DialogID.REMOVING_FILES);
						}
					});
					FileUtils.deleteAssignmentFilesNotInSyncPlaylist((ApplicationState)getRec(DeviceStatusScreen.this));
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							removeDialog(DialogID.REMOVING_FILES);
						}
					});
				}
			
			}).start();
		}
		// Clear deletes the whole work directory, using the same dialog sequence around the
		// deletion.
		if(item.getItemId() == R.id.clear){
			new Thread(new Runnable(){
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showDialog(DialogID.REMOVING_FILES);
						}
					});
					FileUtils.deleteWorkDirectory((ApplicationState)getRec(DeviceStatusScreen.this));
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							removeDialog(DialogID.REMOVING_FILES);
						}
					});
				}
			}).start();		
		}
		// Deletes pending xAPI updates for the current user on a background thread, without a
		// dialog.
		if(item.getItemId() == R.id.erase_xapi_pending_updates){
			new Thread(new Runnable(){
				@Override
				public void run() {
					getRec(DeviceStatusScreen.this).db.deleteXAPIUpdates(PrefsUtils.getUserId(getRec(DeviceStatusScreen.this)), null);
				}
			}).start();		
		}		
		// Returns true for every item, including items not matched above.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered once in onCreate, so it is unregistered in onDestroy.
		// An ordinary pause leaves it registered.
		if(isFinishing()){
			// The active activity is reset only when the screen is finishing, so an ordinary pause
			// leaves this screen set as active.
			rec.resetActiveActivity(this);
		}		
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(this.mBatInfoReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// check null in case process was killed
		if (rec == null)
			rec = (ApplicationState) getApplication();
		rec.setActiveActivity(this);
		// The first resume follows onCreate, which already ran i18n, so relabelling happens only
		// on later resumes.
		if (started) {
			i18n();
		}
		started = true;
	}

	@Override
	public synchronized void onValidationUpdate(int code, String message) {
		if (rec == null)
			return;
		try {
			// Validation requests are passed to ValidationUtils, and any exception it throws is
			// dropped.
			ValidationUtils.processActivityValidationRequest(this, code,
					message, rec);
		} catch (Exception e) {
		}
	}

	@Override
	public void setTitle(CharSequence title) {		
		// Routes every title change, including the one from i18n, through SessionUtils instead of
		// the default activity title handling.
		SessionUtils.setTitle(this, title);
	}
	public void onThumbnailDownload(String localFile, int type) {
	}	

}
