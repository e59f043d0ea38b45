/*
 * Home activity shown after login. It either redirects to a configured shortcut screen, or shows a
 * branded splash that fades out over a list of menu entries built from preferences in the local
 * database. The visible entries live in the parallel `strings` and `icons` lists. The
 * initializeLists methods refill them along with the count fields, and IconicAdapter renders them
 * with those counts. Sync, download and validation events arrive through listener callbacks and
 * EventBus handlers, which are registered in onResume and unregistered in onPause. These events
 * refresh the list, show download progress, send the user to login, or rebuild the database.
 */
package com.garsavo.opmw.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.PasswordEntryListener;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.AccessHoursUtils;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainScreen extends OnPointFragmentActivity implements ApplicationEventListener,
		FileTransferProgressListener {
	/**
	 * Application state fetched in onCreate (and again in onResume if still null); every database,
	 * phrase, session and file-pool access goes through it.
	 */
	private ApplicationState rec;
	private static final String LOG_TAG = "MainScreen";
	private static final boolean DBG = false;
	/**
	 * Always this activity, set in onCreate; used where an explicit FragmentActivity is passed,
	 * such as the access-hours check and validation processing.
	 */
	private FragmentActivity activity;
	private Animation animation;
	/**
	 * Bundle handed to session dialogs when onCreateDialog(int) is called without a bundle; filled
	 * by onValidationUpdate for action 1 and by setClassArgs.
	 */
	private Bundle classArgs;
	private Menu mMenu;
	/**
	 * The counts below are reloaded by both initializeLists variants; the adapter shows them as
	 * row descriptions and the click handler uses them to refuse empty screens.
	 */
	private int numOfNewAssignments;
	private int totalNumOfAnnouncements;
	private int totalNumOfAssignments;
	private int totalNumOfNewAnnouncements;
	private int totalNumOfNewNotifications;
	private int totalNumOfNotifications;
	private int totalNumOfSearchItems;

	/**
	 * Titles of the visible menu rows, index-aligned with icons; the adapter is built on this same
	 * list, so it is always cleared and refilled in place, never replaced.
	 */
	private ArrayList<String> strings = new ArrayList<String>();
	private ArrayList<Integer> icons = new ArrayList<Integer>();
	private ListView lv = null;
	/**
	 * Set once the download progress dialog is dismissed or setCancelLaunch is called; while true,
	 * raw download progress no longer reopens the dialog.
	 */
	private boolean cancelLaunch = false;
	/**
	 * The progress dialog last built by onCreateDialog, kept so progress events can update its
	 * bar.
	 */
	private ProgressDialog downloadProgressDialog = null;
	/**
	 * Shortcut id from user_pref_shortcut_id at creation time; -1 when none is stored.
	 */
	int initialShortcutId = -1;
	boolean shortcutInitiallyExists = false;

	/**
	 * Leaves this screen when user_pref_shortcut is "no_menu" or "plus_menu" and a shortcut id or
	 * at least one shortcut exists; any exception leaves the user here.
	 */
	private void checkWhetherShortcutMenuShouldBeShown() {
		try {
			String showShortcuts = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec),
					"user_pref_shortcut", "");
			int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
			int numOfShortcuts =  rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getNumOfShortcuts();

			// Example: "plus_menu" with a stored id of -1 and two shortcuts passes this test, but
			// no shortcut ends up with an id above zero, so the StartActivity branch below runs.
			if ((showShortcuts.equals("no_menu") || showShortcuts.equals("plus_menu"))
					&& (shortcutId > 0 || (numOfShortcuts > 0 ))) {
				// main shortcut
				Shortcut shortcut = null;

				// If there is only one shortcut, use that one
				if (numOfShortcuts != 1) {
					for (Shortcut s : rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcuts()) {
						if (s.getShortcutId() == shortcutId) {
							shortcut = s;
							break;
						}
					}
				} else {
					shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutByIndex(0);
					shortcutId = shortcut.getShortcutId();
				}

				if (shortcut != null && shortcutId > 0) {
					// When the template file is missing, the download is started instead;
					// onFileDownloadHandler calls this method again once a shortcut download
					// reports action 3, and then the else branch opens it.
					if (!FileUtils.doesShortcutFileExist(rec, shortcut.getTemplateId())) {
						Downloader.downloadShortcut(shortcut, rec);
					} else {
						Bundle args = new Bundle();
						args.putInt("com.garsavo.opmw.shortcutid", shortcutId);
						Intent intent = new Intent(rec.context, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "ShortcutFragment");
						intent.putExtras(args);
						// CLEAR_TOP plus finish() removes this screen so back does not return to
						// the menu.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
						finish();
					}
				} else {
					// No usable shortcut: restart the start flow with overrideAction "multi_ui",
					// clearing the whole task.
					Intent intent = new Intent(this, StartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("overrideAction", "multi_ui");
					startActivity(intent);
					finish();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Enable or disable the sync button depending on whether a sync is in
	 * progress
	 */
	private void enableDisableSyncButton() {
		// mMenu stays null until onCreateOptionsMenu has run, so early state events skip this.
		if (mMenu == null) {
			return;
		}

		// Same rule as onPrepareOptionsMenu, applied directly so an already built menu follows
		// sync start and completion events.
		if (SyncUtils.isSyncing()) {
			MenuItem item = mMenu.findItem(R.id.syncnow);
			if (item != null) {
				item.setEnabled(false);
			}
		} else {
			MenuItem item = mMenu.findItem(R.id.syncnow);
			if (item != null) {
				item.setEnabled(true);
			}
		}
	}

	/**
	 * Internationalize the items on this screen
	 */
	private void i18n() {

		// Every label comes from rec.phrases, so onLanguageUpdate re-runs this to show the new
		// language.
		setTitle(rec.phrases.getPhrase("app_home"));

		TextView tv = (TextView) this.findViewById(R.id.app_version);
		// The app_version phrase is a format string with one slot for the version number.
		tv.setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)));

		tv = (TextView) this.findViewById(R.id.powered);
		tv.setText(rec.phrases.getPhrase("app_powered_by_onpoint"));

		tv = (TextView) this.findViewById(R.id.app_copyright);
		tv.setText(rec.phrases.getPhrase("app_copyright"));

		tv = (TextView) this.findViewById(R.id.loading_wait);
		tv.setText(rec.phrases.getPhrase("loading_wait"));

		// openid
		if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_openid", false)
				&& PrefsUtils.getUsername(rec).equals("openid")) {
			Date openIDTokenExpDate = SessionUtils.getOpenIDTokenExpirationDate(rec);
			String time = "";

			if (openIDTokenExpDate != null) {
				time = TimeUtils.getReadableTimeString(openIDTokenExpDate.getTime(), rec);
			}
			tv = (TextView) this.findViewById(R.id.open_id);
			tv.setText(rec.phrases.getPhrase("openid_login_expires"));

			tv = (TextView) this.findViewById(R.id.open_id_value);
			// A missing expiry date shows the "unknown" phrase instead of an empty time.
			tv.setText(openIDTokenExpDate == null ? rec.phrases.getPhrase("unknown") : time);

			ImageView circle = (ImageView) this.findViewById(R.id.open_id_status_indicator);
			// The indicator is green while the token is valid and red otherwise, independent of
			// whether an expiry date was found.
			if (SessionUtils.isOpenIDTokenValid(rec)) {
				circle.setImageResource(R.drawable.green_circle);
			} else {
				circle.setImageResource(R.drawable.red_circle);
			}
		} else {
			tv = (TextView) this.findViewById(R.id.open_id);
			tv.setVisibility(View.GONE);
			tv = (TextView) this.findViewById(R.id.open_id_value);
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Labels are set before the list is rebuilt; an exception from either ends the call quietly,
	 * so an i18n failure also leaves the list as it was.
	 */
	private void initializeComponents() {
		try {
			i18n();
			initializeLists();
		} catch (Exception e) {
		}
	}

	// Gateways older than 4.0.4 get the fixed menu order
	private void initializeLists() {
		// Both branches refill the same strings, icons and count fields; only the source of the
		// order differs.
		if (SyncUtils.isGatewayObsolete(rec, "4.0.4")) {
			initializeListsRigid();
		} else {
			initializeListsCustomOrder();
		}
	}

	/**
	 * Each cust_pref_menu_* preference holds "off" or a slot string; enabled items are stored
	 * under that string, then slots "1" to max are read in order. Example: messages "1",
	 * assignments "2", search "off" gives the rows messages, assignments. Two items in the same
	 * slot keep only the later put, and slot values outside 1..max or not numeric never appear.
	 */
	private void initializeListsCustomOrder() {

		// Called from onCreate and state updates; returns without touching the list when the
		// database is gone, such as during recreateDatabaseAndSync.
		if (rec == null || rec.db == null) {
			return;
		}

		boolean hasMyMedia = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
				"cust_pref_mymedia_audio", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", false);

		// get the list adapter
		IconicAdapter adapter = (IconicAdapter) lv.getAdapter();
		// The lists below are edited directly rather than through the adapter, so the refresh is
		// done once by notifyDataSetChanged at the end.
		if (adapter != null) {
			adapter.setNotifyOnChange(false);
		}

		// get a map of menu items
		HashMap<String, CustomMenuItem> menuItems = new HashMap<String, CustomMenuItem>();

		String assignmentsItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_assignments", "off");
		if (!assignmentsItem.equals("off")) {
			menuItems.put(assignmentsItem, new CustomMenuItem(assignmentsItem, rec.phrases.getPhrase("general_assignments"),
					R.drawable.g_assignments));
		}

		String messagesItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_messages", "off");
		if (!messagesItem.equals("off")) {
			menuItems.put(messagesItem, new CustomMenuItem(messagesItem, rec.phrases.getPhrase("general_messages"),
					R.drawable.g_messages));
		}

		String searchItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_search", "off");
		if (!searchItem.equals("off")) {
			menuItems.put(searchItem, new CustomMenuItem(searchItem, rec.phrases.getPhrase("search"), R.drawable.g_search));
		}

		String networksItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mynetworks", "off");
		if (!networksItem.equals("off")) {
			menuItems.put(networksItem,
					new CustomMenuItem(networksItem, rec.phrases.getPhrase("networks"), R.drawable.g_networks));
		}

		String mymediaItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_mymedia", "off");
		if (!mymediaItem.equals("off")) {
			menuItems.put(mymediaItem,
					new CustomMenuItem(mymediaItem, rec.phrases.getPhrase("my_media"), R.drawable.g_media));
		}

		String customlinkItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_customlink", "off");
		if (!customlinkItem.equals("off")) {
			menuItems.put(customlinkItem, new CustomMenuItem(customlinkItem,
					rec.phrases.getPhrase("general_customlink"), R.drawable.custom_link));
		}

		String statusItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_menu_status", "off");
		if (!statusItem.equals("off")) {
			menuItems.put(statusItem,
					new CustomMenuItem(statusItem, rec.phrases.getPhrase("status_menu"), R.drawable.g_status));
		}

		String gamificationItem = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
				"cust_pref_menu_gamification", "off");
		if (!gamificationItem.equals("off")) {

			menuItems.put(
					gamificationItem,
					new CustomMenuItem(gamificationItem, rec.phrases.getPhrase("general_gamification"),
							R.drawable.star));
		}

		// The loop reads keys "1" through String.valueOf(max), so 9 covers the nine customer
		// slots.
		int max = 9;

		String classicItem = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "");
		if (classicItem.equals("on_menu") || classicItem.equals("plus_menu")) {

			// The shortcut entry always takes slot "9", replacing any customer item configured
			// there, and raising max to 10 also lets a customer item in slot "10" appear.
			menuItems.put("9",
					new CustomMenuItem("9", rec.phrases.getPhrase("shortcut_menu"), R.drawable.g_status));
			max = 10;
		}

		// assignments
		totalNumOfAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), false);
		// The assignments count includes activities, both for the total and for the new count.
		totalNumOfAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, false);
		// new assignments
		numOfNewAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), true);
		numOfNewAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, true);
		// new announcements
		totalNumOfNewAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true);
		// new notifications
		totalNumOfNewNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true);
		// announcements
		totalNumOfAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), false);
		// notifications
		totalNumOfNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), false);

		// The search count is read from a customer preference, defaulting to 0, rather than
		// counted from the database.
		totalNumOfSearchItems = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec),
				"local_search_screen_items_count", 0);

		// Cleared in place because the adapter holds a reference to these same lists.
		strings.clear();
		icons.clear();

		// Example: max 9 with items keyed "3" and "1" adds the item for "1" first, then "3",
		// keeping titles and icons at the same indexes.
		for (int i = 0; i < max; i++) {
			String key = String.valueOf(i + 1);
			if (menuItems.containsKey(key)) {
				strings.add(menuItems.get(key).title);
				icons.add(menuItems.get(key).icon);
			}
		}

		// Without this the list view keeps drawing the old rows, since direct list edits do not
		// notify the adapter.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Fixed order: assignments, messages, search, my media, networks, status; my media is included
	 * only when any of the audio, image or video preferences is true. Titles and icons are added
	 * under the same condition so their indexes stay paired: without media there are five rows and
	 * index 3 is networks with g_networks.
	 */
	private void initializeListsRigid() {
		boolean hasMyMedia = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
				"cust_pref_mymedia_audio", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_image", false)
				|| rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_mymedia_video", false);

		// get the list adapter
		IconicAdapter adapter = (IconicAdapter) lv.getAdapter();

		if (adapter != null) {
			adapter.setNotifyOnChange(false);
		}

		// assignments
		totalNumOfAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), false);
		totalNumOfAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, false);
		// new assignments
		numOfNewAssignments = rec.db.getNumOfAssignments(PrefsUtils.getUserId(rec), true);
		numOfNewAssignments += rec.db.getNumOfActivities(PrefsUtils.getUserId(rec), null, true);
		// new announcements
		totalNumOfNewAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true);
		// new notifications
		totalNumOfNewNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true);
		// announcements
		totalNumOfAnnouncements = rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), false);
		// notifications
		totalNumOfNotifications = rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), false);
		// search items
		totalNumOfSearchItems = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec),
				"local_search_screen_items_count", 0);

		strings.clear();
		icons.clear();

		strings.add(rec.phrases.getPhrase("general_assignments"));
		strings.add(rec.phrases.getPhrase("general_messages"));
		strings.add(rec.phrases.getPhrase("search"));
		if (hasMyMedia) {
			strings.add(rec.phrases.getPhrase("my_media"));
		}
		strings.add(rec.phrases.getPhrase("networks"));
		strings.add(rec.phrases.getPhrase("status_menu"));

		icons.add(R.drawable.g_assignments);
		icons.add(R.drawable.g_messages);
		icons.add(R.drawable.g_search);
		if (hasMyMedia) {
			icons.add(R.drawable.g_media);
		}
		icons.add(R.drawable.g_networks);
		icons.add(R.drawable.g_status);

		if (adapter != null)
			adapter.notifyDataSetChanged();

	}

	/**
	 * Runs on a worker thread because it checks every sync-playlist assignment for a needed file
	 * download.
	 */
	private void showDialogSyncPrompt() {

		new Thread(new Runnable() {
			public void run() {
				try {

					Bundle args = new Bundle();
					ArrayList<Assignment> assignments = rec.db.getUserSyncPlaylistAssignments(PrefsUtils.getUserId(rec));
					final ArrayList<Assignment> prunedList = new ArrayList<Assignment>();

					double totalCount = 0;
					double totalSize = 0;

					// Only assignments that still need a download go into prunedList, and only
					// they count toward the prompt totals.
					for (Assignment a : assignments) {
						if (FileUtils.needToDownloadAssignmentFile(a, rec)) {
							totalCount += 1;
							totalSize += a.getFilesize();
							prunedList.add(a);
						}
					}

					// No prompt when nothing is pending or the pending files report zero total
					// size.
					if (totalCount > 0 && totalSize > 0) {
						args.putString("title", rec.phrases.getPhrase("general_sync"));
						// {1} is the file count and {2} the size divided by 1024 twice with two
						// decimals; example: 3 files totalling 5242880 gives "3" and "5.00".
						args.putString(
								"message",
								rec.phrases.getPhrase("prompt_synch_download_3g").replace("{1}", (int) totalCount + "")
										.replace("{2}", String.format("%.2f", totalSize / 1024 / 1024)));
						args.putSerializable("yes", rec.phrases.getPhrase("yes"));
						args.putSerializable("no", rec.phrases.getPhrase("no"));

						CustomDialogFragment prompt = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args);
						prompt.subscribeToDialogEvents(new DialogEventListener() {
							public void onButtonClicked(int button, Bundle args) {

								// Button 0 starts the download of exactly the pruned assignments
								// on a new thread; other buttons do nothing.
								if (button == 0) {
									new Thread(new Runnable() {
										public void run() {
											SyncUtils.syncAssignmentFiles(rec, prunedList);
										}
									}).start();
								}
							}
						});

						// Any earlier prompt under the "dialog34" tag is removed first so only one
						// stays on screen; the prompt uses the active activity's fragment manager,
						// which can belong to another screen.
						Fragment oldPrompt = rec.getActiveActivity()
								.getSupportFragmentManager().findFragmentByTag("dialog34");
						if (oldPrompt != null) {
							rec.getActiveActivity().getSupportFragmentManager().beginTransaction()
									.remove(oldPrompt).commit();
						}
						prompt.show(rec.getActiveActivity().getSupportFragmentManager(), "dialog34");
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Handle a server selection from the context menu
	 */
	public boolean onContextItemSelected(MenuItem item) {

		// Items are matched by title against the phrase, not by id. The target is the production
		// URL preference (defaulting to the current server) with its protocol removed by Converter
		// and every "/" deleted, so it compares with the stored server string.
		if (item.getTitle().equals(rec.phrases.getPhrase("settings_server_production"))) {
			String production = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
					"cust_pref_production_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
			// Selecting the current server changes nothing: an active session gets a dialog, an
			// inactive one is restarted only when remember-me is set.
			if (PrefsUtils.getServer(rec).equals(production)) {
				// If the session is active show the session dialog,
				// otherwise restart the session when remember me is set
				if (SessionUtils.isSessionActive(rec))
					runOnUiThread(new Runnable() {
						public void run() {
							MainScreen.this.showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
						}
					});
				else if (PrefsUtils.getRememberMeStatus(rec)) {
					SessionUtils.restartSession(rec);
				}
			} else {

				// The server is saved first because the calls below read it back from preferences.
				// The context is switched for the new server, then the session is restarted, the
				// title bar updated, validation run and a sync started.
				PrefsUtils.setServer(rec, production);

				// Switch application context
				rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec),
						PrefsUtils.getCustId(rec));
				// Start session
				SessionUtils.restartSession(rec);
				SessionUtils.setupTitleBar(this, rec, false);
				// validate
				SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
				// sync
				SyncUtils.sync(rec, true);
				// The toast is built from the menu title with fixed English text, not from a
				// phrase key.
				Messenger.displayToast("Server is now " + item.getTitle(), rec);
			}
		} else if (item.getTitle().equals(rec.phrases.getPhrase("settings_server_staging"))) {
			// Same steps as production, with the staging URL preference.
			String staging = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
					"cust_pref_staging_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
			if (PrefsUtils.getServer(rec).equals(staging)) {
				if (SessionUtils.isSessionActive(rec))
					runOnUiThread(new Runnable() {
						public void run() {
							MainScreen.this.showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
						}
					});
				else if (PrefsUtils.getRememberMeStatus(rec)) {
					SessionUtils.restartSession(rec);
				}
			} else {
				PrefsUtils.setServer(rec, staging);

				// Switch application context
				rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec),
						PrefsUtils.getCustId(rec));
				SessionUtils.restartSession(rec);
				SessionUtils.setupTitleBar(this, rec, false);
				// validate
				SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
				// sync
				SyncUtils.sync(rec, true);
				Messenger.displayToast("Server is now " + item.getTitle(), rec);
			}
		}

		// Always false, so the item is not reported as consumed.
		return false;
	}

	// This is called when the activity is first created.
	public synchronized void onCreate(Bundle savedInstanceState) {
		// checkWhetherShortcutMenuShouldBeShown below may call finish(), but onCreate still
		// continues and builds the layout.
		super.onCreate(savedInstanceState);
		try {

			rec = (ApplicationState) getApplication();

			this.activity = this;

			// Without a database nothing on this screen can be built, so it closes immediately.
			if (rec.db == null) {
				finish();
				return;
			}

			initialShortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);

			shortcutInitiallyExists = false;

			int shortcutTemplateId = -1;
			// A failed shortcut lookup leaves the template id at -1 and is ignored.
			try {
				Shortcut shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutById(initialShortcutId);
				if (shortcut != null) {
					shortcutTemplateId = shortcut.getTemplateId();
				}
			} catch (Exception e) {
				// Do nothing
			}

			// Records whether the configured shortcut's file was already present, which decides
			// below whether the splash fades.
			shortcutInitiallyExists = FileUtils.doesShortcutFileExist(rec, shortcutTemplateId);

			checkWhetherShortcutMenuShouldBeShown();

			setContentView(R.layout.main);

			// grab the active activity in the app state
			rec.setActiveActivity(this);

			// grab the active activity in the pool
			if (rec.filePool != null) {
				rec.filePool.setCurrentActivity(this);
			}

			final LinearLayout splashLayout = (LinearLayout) this
					.findViewById(R.id.splash_layout);

			// look for a branding image and set it up
			try {
				Bitmap imageBitmap = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
				if (imageBitmap != null) {
					((ImageView) findViewById(R.id.logo)).setImageBitmap(imageBitmap);
				}

				// Branding defaults to "#202020"; any value shorter than 6 characters is replaced
				// by it, and the text colour is the complementary colour of the background.
				String backgroundColor = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
						"cust_pref_background", "#202020");
				if (backgroundColor.length() < 6) {
					backgroundColor = "#202020";
				}
				String textColor = InfoUtils.getComplemntaryColor(backgroundColor);
				View main = this.findViewById(R.id.splash_layout);
				main.setBackgroundColor(Color.parseColor(backgroundColor));
				((TextView) main.findViewById(R.id.powered)).setTextColor(Color.parseColor(textColor));
				((TextView) main.findViewById(R.id.app_version)).setTextColor(Color.parseColor(textColor));
				((TextView) main.findViewById(R.id.app_copyright)).setTextColor(Color.parseColor(textColor));
				((TextView) main.findViewById(R.id.cellcast)).setTextColor(Color.parseColor(textColor));
				((TextView) main.findViewById(R.id.loading_wait)).setTextColor(Color.parseColor(textColor));

			} catch (OutOfMemoryError o) {

			} catch (Exception e) {
			}

			if (rec.db == null) {
				finish();
				return;
			}

			// Reads the file pool's current download so a shortcut download in progress keeps the
			// splash up.
			FileTransfer fileTransfer = rec != null && rec.filePool != null ? rec.filePool.getCurrentDownload()
					: null;

			// check if something is in progress
			if (!(initialShortcutId > 0 && !shortcutInitiallyExists)
					&& (fileTransfer == null || !fileTransfer.getDownloadFile().getType()
							.equals("shortcut"))) {
				// Inside the column layout the fade runs only in portrait; otherwise the splash is
				// hidden at once.
				if (!getIntent().hasExtra("col")
						|| (getIntent().hasExtra("col")
								&& ((TabletInterface) getParent()).getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT)) {

					// fade the splash screen
					animation = AnimationUtils.loadAnimation(this, R.anim.splash);
					// -1 is Animation.START_ON_FIRST_FRAME, so the fade starts when first drawn.
					animation.setStartTime(-1);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation arg0) {
							try {
								splashLayout.setVisibility(View.GONE);
							} catch (Exception e) {
							}
						}

						public void onAnimationRepeat(Animation arg0) {
						}

						public void onAnimationStart(Animation arg0) {
						}

					});

					animation.reset();
					animation.start();

					splashLayout.setAnimation(animation);
				} else {
					splashLayout.setVisibility(View.GONE);
				}
			}

			// assign a list adapter
			lv = (ListView) findViewById(android.R.id.list);
			// Built on the strings list, which initializeComponents fills below.
			lv.setAdapter(new IconicAdapter(this));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Intent intent = null;

					// Rows are identified by their title, not their position, because positions
					// depend on the configured order.
					String item = strings.get(pos);

					try {
						// When user_pref_limit_access is set and the current time is outside
						// access hours, the click only shows a toast.
						if (rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_limit_access",
								false)) {
							if (!AccessHoursUtils.isAccessAllowed(activity, rec)) {
								Messenger.displayToast("outside_access_hours", rec);
								return;
							}
						}
					} catch (Exception e) {
						// Doesn't matter, even if we can't get this preference,
						// don't
						// restrict usage
					}

					// Assignments Menu
					if (item.equals(rec.phrases.getPhrase("general_assignments"))) {
						// Counts come from the last list rebuild; an empty section shows
						// "no_items_to_display" instead of opening.
						if (totalNumOfAssignments > 0) {
							// The fragment is handed over through rec.setPendingFragment, and the
							// full-screen activity is started with fragment "fragmenttransaction".
							rec.setPendingFragment(AssignmentsFragment.newInstance(), "assignments");
							Intent fragmentIntent = new Intent(rec, FullScreenFragmentActivity.class);
							fragmentIntent.putExtra("fragment", "fragmenttransaction");
							startActivity(fragmentIntent);
						} else {
							Messenger.displayToast("no_items_to_display", rec);
						}
					}
					// Messages Menu
					else if (item.equals(rec.phrases.getPhrase("general_messages"))) {
						// Messages open when announcements plus notifications total above zero.
						int totalNumOfMessages = totalNumOfAnnouncements + totalNumOfNotifications;

						if (totalNumOfMessages > 0) {
							rec.setPendingFragment(MessagesFragment.newInstance(), "messages");
							Intent fragmentIntent = new Intent(rec, FullScreenFragmentActivity.class);
							fragmentIntent.putExtra("fragment", "fragmenttransaction");
							startActivity(fragmentIntent);
						} else {
							Messenger.displayToast("no_items_to_display", rec);
						}
					}
					// search menu
					else if (item.equals(rec.phrases.getPhrase("search"))) {
						// Search and about only build an intent here; the code after the chain
						// starts it, respecting the column layout.
						intent = new Intent(rec.context, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "SearchFragment");
					} else if (item.equals(rec.phrases.getPhrase("about"))) {
						intent = new Intent(rec, AboutScreen.class);
					} else if (item.equals(rec.phrases.getPhrase("status_menu"))) {
						rec.setPendingFragment(StatusFragment.newInstance(), "status");
						Intent fragmentIntent = new Intent(rec, FullScreenFragmentActivity.class);
						fragmentIntent.putExtra("fragment", "fragmenttransaction");
						startActivity(fragmentIntent);
					} else if (item.equals(rec.phrases.getPhrase("my_media"))) {
						rec.setPendingFragment(MyMediaFragment.newInstance(null), "mymedia");

						Intent fragmentIntent = new Intent(rec, FullScreenFragmentActivity.class);
						fragmentIntent.putExtra("fragment", "fragmenttransaction");
						startActivity(fragmentIntent);
					} else if (item.equals(rec.phrases.getPhrase("networks"))) {
						rec.setPendingFragment(MyNetworksFragment.newInstance(null), "mynetworks");

						Intent fragmentIntent = new Intent(rec, FullScreenFragmentActivity.class);
						fragmentIntent.putExtra("fragment", "fragmenttransaction");
						startActivity(fragmentIntent);
					} else if (item.equals(rec.phrases.getPhrase("general_customlink"))) {
						// Opens the configured custom link URL in an external viewer; the
						// preference default is used when none is stored.
						Uri url = Uri.parse(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
								"cust_pref_menu_customlink_url", "content.vendor.example"));
						intent = new Intent(Intent.ACTION_VIEW).setData(url);
						startActivity(intent);
						return;
					} else if (item.equals(rec.phrases.getPhrase("shortcut_menu"))) {
						// The shortcut row runs the same redirect check as startup.
						checkShortcutMenu(MainScreen.this);
						return;

					} else if (item.equals(rec.phrases.getPhrase("general_gamification"))) {
						intent = new Intent(rec.context, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "GamesNavigationFragment");
						startActivity(intent);
						return;
					}
					// Reached only for search and about. In the column layout the child activity
					// is keyed by the intent string plus the title and placed in column 0.
					if (intent != null) {
						// For triple column layout
						if (MainScreen.this.getIntent().hasExtra("col")) {

							((TabletInterface) getParent()).startChildActivity(intent.toString() + item,
									intent.putExtra("col", 0), 0);

						} else {
							startActivity(intent);
						}
					}
				}
			});

			// Must follow the adapter assignment: the list builders read lv.getAdapter() and lv
			// must not be null.
			initializeComponents();

			// prompt for downloads on a non-wifi sync
			if (this.getIntent() != null && this.getIntent().hasExtra("nonwifisync")) {
				showDialogSyncPrompt();
			}

		} catch (Exception e) {
		} finally {
			// Runs on every exit path, including the early finish() returns and swallowed
			// exceptions.
			handleActionBar();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(rec.phrases.getPhrase("choose_server"));

		// Both URL preferences default to the current server, so an item is offered whenever the
		// preference is missing and a server is set.
		String production = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url",
				PrefsUtils.getServer(rec));
		if (production.length() > 0) {
			menu.add(rec.phrases.getPhrase("settings_server_production"));
		}

		String staging = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url",
				PrefsUtils.getServer(rec));
		if (staging.length() > 0) {
			menu.add(rec.phrases.getPhrase("settings_server_staging"));
		}
	}

	/**
	 * Create a dialog
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public Dialog onCreateDialog(int id) {
		try {
			// Delegates with a null bundle, which makes the two-argument version fall back to
			// classArgs.
			return onCreateDialog(id, null);
		} catch (Exception e) {
		}

		return null;
	}

	public Dialog onCreateDialog(int id, Bundle bundle) {

		// Horizontal progress dialog for a raw download; dismissing it by any means sets
		// cancelLaunch, so later progress events do not bring it back.
		if (id == DialogID.DIALOG_LOADING_FILE) {
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(rec.phrases.getPhrase("assignment_message_downloading"));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					cancelLaunch = true;
				}
			});
			progressDialog.setButton(rec.phrases.getPhrase("cancel_download"),
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (rec.filePool != null) {
								// Cancels the pool's current download; the dialog closes through
								// the standard button handling.
								rec.filePool.cancelCurrentDownload();
							}
						}
					});
			// When an update is forced, the second button reads "exit" and shuts the application
			// down after removing the dialog; otherwise it only hides the progress.
			progressDialog.setButton2(SessionUtils.shouldForceUpdate() ? rec.phrases.getPhrase("exit") : rec.phrases
					.getPhrase("hide_download"), new android.content.DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int view) {
					removeDialog(DialogID.DIALOG_LOADING_FILE);
					if (SessionUtils.shouldForceUpdate()) {
						ValidationUtils.shutdownApplication();
					}
				}
			});
			downloadProgressDialog = progressDialog;
			return progressDialog;

		} else {
			// Other ids are session dialogs; the explicit bundle is preferred, else classArgs.
			return SessionUtils.getSessionDialog(id, bundle == null ? classArgs : bundle, rec);
		}
	}

	/**
	 * Create the options menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// Kept so enableDisableSyncButton can change the sync item outside onPrepareOptionsMenu.
		mMenu = menu;
		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onFileDownloadHandler(ApplicationDownloadEvent event) {
		int action = event.getAction();
		DownloadFile downloadFile = event.getDownloadFile();

		// Only action 3 is handled; other actions are ignored.
		if (action == 3) {
			// install a downloaded application package
			if (downloadFile.getType().equals("raw")) {
				String command = "android.intent.action.VIEW";
				String type = "application/vnd.android.package-archive";
				Intent intent = new Intent(command);

				// The downloaded file is exposed through the FileProvider authority with a read
				// grant and opened as an Android package install, then the application shuts down.
				Uri data = FileProvider.getUriForFile(this, Path.FILE_PROVIDER, downloadFile.getFile());

				intent.setDataAndType(data, type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);

				ValidationUtils.shutdownApplication();
			} else if (downloadFile.getType().equals("shortcut")) {
				// A finished shortcut download re-runs the redirect check, which now finds the
				// file and opens the shortcut.
				checkWhetherShortcutMenuShouldBeShown();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileDownloadProgressHandler(DownloadFileProgressEvent event) {
		int currBytes = event.getProgress();
		int state = event.getState();
		DownloadFile downloadFile = event.getDownloadFile();
		try {
			// check to see if we are downloading anything.
			// if so we need to update a progress bar
			if (!cancelLaunch && downloadFile.getType().equals("raw")) {
				// show the loading dialog
				if (downloadProgressDialog == null || !downloadProgressDialog.isShowing()) {
					showDialog(DialogID.DIALOG_LOADING_FILE);
				}

				// update the progress count
				downloadProgressDialog.setMax((int) downloadFile.getFileSize());
				downloadProgressDialog.setProgress(currBytes);

			}
			// if this is a brand file we might need to change it realtime
			else if (downloadFile.getType().equals("brandfile") && state == 3) {
				Bitmap imageBitmap = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
				if (imageBitmap != null) {
					((ImageView) findViewById(R.id.logo)).setImageBitmap(imageBitmap);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Called after a language update; rebuilds labels and list titles in the new language.
	 */
	public synchronized void onLanguageUpdate() {

		if (rec == null) {
			return;
		}

		try {
			initializeComponents();
		} catch (Exception e) {
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Once no exception occurs the method returns true for every item, including ones not
			// handled below.
			if (item.getItemId() == R.id.preferences) {
				// open the preferences screen
				Intent settingsActivity = new Intent(this, Preferences.class);

				// for triple column layout
				if (!this.getIntent().hasExtra("col")) {
					startActivity(settingsActivity);
				} else {
					((TabletInterface) getParent()).startChildActivity(settingsActivity.toString() + "login",
							settingsActivity.putExtra("col", 1), 1);
				}

			} else if (item.getItemId() == R.id.syncnow) {
				SyncUtils.sync(rec, true);
			} else if (item.getItemId() == R.id.login) {
				Intent loginIntent = new Intent(this, LoginScreen.class);
				loginIntent.putExtra("com.garsavo.opmw.settings", true);
				startActivity(loginIntent);
			} else if (item.getItemId() == R.id.menu_classic) {
				// Straight away start the shortcut screen if configured
				int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
				// Unlike the startup redirect, this opens the shortcut whenever an id is stored,
				// without checking its file.
				if (shortcutId > 0) {
					Bundle args = new Bundle();
					args.putInt("com.garsavo.opmw.shortcutid", shortcutId);
					Intent intent = new Intent(rec.context, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "ShortcutFragment");
					intent.putExtras(args);
					startActivity(intent);
					finish();
				}
			}

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	public synchronized void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so events are delivered only while this screen
		// is in the foreground.
		EventBus.getDefault().unregister(this);

		// The active-activity reference is cleared only when the screen is finishing, so a merely
		// paused screen remains the active one.
		if (isFinishing()) {
			rec.resetActiveActivity(this);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		try {
			// Titles are set each time the menu is prepared so they follow the current language.
			menu.findItem(R.id.preferences).setTitle(rec.phrases.getPhrase("preferences"));
			menu.findItem(R.id.login).setTitle(rec.phrases.getPhrase("login"));
			menu.findItem(R.id.syncnow).setTitle(rec.phrases.getPhrase("sync"));

			if (SyncUtils.isSyncing()) {
				menu.findItem(R.id.syncnow).setEnabled(false);
			} else {
				menu.findItem(R.id.syncnow).setEnabled(true);
			}

			String showShortcuts = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec),
					"user_pref_shortcut", "");
			// The shortcut item shows for "on_menu", or for "plus_menu" when a shortcut id above
			// zero is stored; otherwise it is hidden.
			if (showShortcuts.equals("on_menu") ||
					(showShortcuts.equals("plus_menu") && rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", 0) > 0)) {
				MenuItem classicMenu = menu.findItem(R.id.menu_classic);
				if (classicMenu != null) {
					classicMenu.setVisible(true);
					classicMenu.setTitle(rec.phrases.getPhrase("shortcut_menu"));
				}
			} else {
				MenuItem classicMenu = menu.findItem(R.id.menu_classic);
				if (classicMenu != null) {
					classicMenu.setVisible(false);
				}
			}

			return true;
		} catch (Exception e) {
		}

		return false;
	}

	public synchronized void onResume() {
		super.onResume();

		if (rec == null) {
			rec = (ApplicationState) getApplication();
		}

		// The check avoids registering twice, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		rec.setActiveActivity(this);

		// started is false on the first resume, when onCreate has just built the screen; later
		// resumes rebuild labels and list to catch changes made elsewhere.
		if (this.started) {
			initializeComponents();
		}

		// does the intent include close and open screen info
		Intent intent = getIntent();
		try {
			// An intent carrying an action code and message is replayed through onValidationUpdate
			// on every resume while the intent keeps the extra.
			if (intent.hasExtra("com.garsavo.opmw.action")) {
				int action = intent.getIntExtra("com.garsavo.opmw.action", 0);
				String msg = intent.getStringExtra("com.garsavo.opmw.actionmsg");
				onValidationUpdate(action, msg);
			}
		} catch (Exception e) {
			// do nothing
		}

		// Ask for the password if it has not been asked yet
		if (!SessionUtils.isSessionActive(rec)) {
			// With cust_pref_prompt_password set, an inactive session needs the password again
			// through the PIN dialog; otherwise it is restarted directly.
			if (rec != null && rec.db != null &&
					rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", false)) {

				SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
					public synchronized void onPasswordEntry(String password) {
						// A wrong password shows the PIN dialog again until the allowed login
						// attempts are exceeded; a correct one restarts the session and refreshes
						// the title bar on the UI thread.
						if (!password.equals(PrefsUtils.getPassword(rec))) {
							if (!SessionUtils.hasExceededNumberOfLoginAttempts(rec)) {
								showDialog(DialogID.SESSION_PIN);
							}
						} else {
							SessionUtils.restartSession(rec);
							runOnUiThread(new Runnable() {
								public void run() {
									FragmentActivity activity = rec.getActiveActivity();
									if (activity != null)
										SessionUtils.setupTitleBar(activity, rec, false);
								}
							});
						}
					}
				});

				showDialog(DialogID.SESSION_PIN);
			} else {
				SessionUtils.restartSession(rec);
				SessionUtils.setupTitleBar(rec.getActiveActivity(), rec, false);
			}
		}

		// Set last so the first resume after onCreate skips the rebuild above.
		this.started = true;
	}

	/**
	 * Sync lifecycle callback; every step needs the list view's adapter, so nothing happens before
	 * onCreate has set it up.
	 */
	public synchronized void onStateUpdate(int action, Bundle args) {

		if (rec == null) {
			return;
		}

		try {
			// get the list adapter
			IconicAdapter adapter = (IconicAdapter) lv.getAdapter();

			if (adapter != null) {

				// On start only the rows are redrawn, which shows their progress bars, and the
				// sync item is disabled.
				if (action == ApplicationEventListener.STATE_UPDATE_STARTED) {
					adapter.notifyDataSetChanged();
					enableDisableSyncButton();
				} else if (action == ApplicationEventListener.STATE_UPDATE_COMPLETED) {
					// On completion the list and counts are rebuilt, the sync item is re-enabled
					// and new app versions are handled.
					initializeLists();
					adapter.notifyDataSetChanged();
					enableDisableSyncButton();

					// The download prompt appears only when the args explicitly report
					// background_assignment_download as false; a missing key means no prompt.
					if (args != null && args.containsKey("background_assignment_download")
							&& !args.getBoolean("background_assignment_download")) {
						showDialogSyncPrompt();
					}

					SessionUtils.handleNewAppVersionUpdates(this, rec, getSupportFragmentManager());

					// hide the splash screen when no shortcut is configured
					int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
					// The splash is hidden here only when no shortcut is configured; with one, the
					// redirect check below takes over.
					if (shortcutId <= 0) {
						((LinearLayout) findViewById(R.id.splash_layout)).setVisibility(View.GONE);
					}
					checkWhetherShortcutMenuShouldBeShown();
				}
			}
		} catch (Exception e) {
		}
	}

	public synchronized void onValidationUpdate(int action, String msg) {
		// With openid enabled only validation updates 2 and 6 are handled here
		if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_openid", true)) {
			if (action != 2
					&& action != 6
					&& action != 6) {
				return;
			}
		}

		if (action == 1) {

			// Action 1 builds classArgs with vcode and vmsg and shows the password change prompt
			// on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					classArgs = new Bundle();
					classArgs.putInt("vcode", action);
					classArgs.putString("vmsg", msg);
					LoginScreen.showDialogPasswordChangePrompt(classArgs, activity);
				}
			});

		} else if (action == 6) {
			// force the login screen to appear, need to disable
			// the login dialog as well
			Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);
			intent.putExtra("com.garsavo.opmw.wipe", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else if (action == 3) {

			// shutdown the entire application
			if (rec != null && rec.syncEngine != null) {
				rec.syncEngine.stopSyncing(true);

			}
			finish();

		} else if (action == 2) {

			// shutdown the entire application
			if (rec != null && rec.syncEngine != null) {
				rec.syncEngine.stopSyncing(true);

			}
			finish();

		} else if (action == 7) {
			// force the login screen to appear, need to disable
			// the login dialog as well
			Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);
			intent.putExtra("com.garsavo.opmw.vcode7", true);
			intent.putExtra("com.garsavo.opmw.vmsg", msg);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (action == 9) {
			// If validation code 9 is receive from server then we will stop
			// syncing,
			// close current database, delete the current database,
			// repopulate new database redo the sync from new server
			recreateDatabaseAndSync();

		} else if (action == 10) {
			// Action 10 first deletes the work directory on a worker thread; the dialog calls and
			// the database rebuild are posted back to the UI thread.
			new Thread(new Runnable() {
				public void run() {

					// Show progress
					runOnUiThread(new Runnable() {
						public void run() {
							showDialog(DialogID.REMOVING_FILES);
						}
					});

					// first delete all the files
					FileUtils.deleteWorkDirectory(rec);

					// hide progress
					runOnUiThread(new Runnable() {
						public void run() {
							removeDialog(DialogID.REMOVING_FILES);
						}
					});

					// If code 10 is received from server then database should
					// be
					// destroyed and recreated

					runOnUiThread(new Runnable() {
						public void run() {
							recreateDatabaseAndSync();
						}
					});
				}
			}).start();
		} else {

			try {
				// Any other action goes to the shared validation handler; its failures are
				// ignored.
				ValidationUtils.processActivityValidationRequest(activity, action, msg, rec);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Stops syncing, deletes the current database, opens a new one and syncs again.
	 */
	private void recreateDatabaseAndSync() {
		// The sync engine is stopped before the database closes so no sync keeps writing to it.
		if (rec != null) {
			if (rec.syncEngine != null) {
				rec.syncEngine.stopSelf();
				rec.syncEngine.stopSyncing(true);
			}
		}
		rec.db.close();

		// delete DB to avoid inconsistency
		DB.deleteDatabase(PrefsUtils.getServer(rec), rec);
		rec.db = null;

		// Switch application context
		rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec),
				PrefsUtils.getCustId(rec));

		// startup a sync
		SyncUtils.sync(rec, true);
	}

	public void onWindowFocusChanged(boolean hasFocus) {

		if (hasFocus) {
			try {
				// Gives the list view selection whenever the window regains focus.
				findViewById(android.R.id.list).setSelected(true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The static methods below give other classes access to a given instance's private state and
	 * redirect logic.
	 */
	public static void checkShortcutMenu(final MainScreen parent) {
		parent.checkWhetherShortcutMenuShouldBeShown();
	}

	public static void setCancelLaunch(MainScreen parent) {
		parent.cancelLaunch = true;
	}

	public static FragmentActivity getActivity(MainScreen parent) {
		return parent.activity;
	}

	public static Bundle getClassArgs(MainScreen parent) {
		return parent.classArgs;
	}

	public static void setClassArgs(MainScreen parent, Bundle classArgs) {
		parent.classArgs = classArgs;
	}

	/**
	 * Returns the live list the adapter uses, so changes made through it show on the next redraw.
	 */
	public static ArrayList getStrings(MainScreen parent) {
		return parent.strings;
	}

	public static int getTotalNewNotifications(MainScreen parent) {
		return parent.totalNumOfNewNotifications;
	}

	public static int getTotalNotifications(MainScreen parent) {
		return parent.totalNumOfNotifications;
	}

	public static int getTotalNumOfAnnouncements(MainScreen parent) {
		return parent.totalNumOfAnnouncements;
	}

	public static int getTotalNumOfAssignments(MainScreen parent) {
		return parent.totalNumOfAssignments;
	}

	public static int getTotalNumOfNewAnnouncements(MainScreen parent) {
		return parent.totalNumOfNewAnnouncements;
	}

	public static ArrayList getIcons(MainScreen parent) {
		return parent.icons;
	}

	public static int getNumOfNewAssignments(MainScreen parent) {
		return parent.numOfNewAssignments;
	}

	public static int getTotalSearchItems(MainScreen parent) {
		return parent.totalNumOfSearchItems;
	}

	public static ApplicationState getRec(MainScreen parent) {
		return parent.rec;
	}

	/**
	 * UI items for displaying a data in re-usable list view
	 * 
	 */
	public class CustomMenuItem {
		public int icon;
		public String title;
		public int order;

		public CustomMenuItem(String o, String title, int icon) {
			this.icon = icon;
			this.title = title;
			try {
				this.order = Integer.parseInt(o);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * UI Icon items for displaying a data in re-usable list view
	 * 
	 */
	public static class MainScreenItemsListItemHolder {
		public TextView label;
		public TextView description;
		public ProgressBar progress;
		public ImageView icon;
	}

	/**
	 * Adapter over this screen's strings list; rows are inflated from R.layout.row and filled from
	 * the count fields.
	 */
	public class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		LayoutInflater inflator;

		public IconicAdapter(Activity context) {
			super(context, R.layout.row, R.id.label, getStrings(MainScreen.this));

			this.context = context;
			inflator = context.getLayoutInflater();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			MainScreenItemsListItemHolder holder;
			// A new row is inflated only when there is none to reuse; reused rows carry their
			// holder as the tag.
			if (convertView == null) {

				convertView = inflator.inflate(R.layout.row, null);
				final MainScreenItemsListItemHolder myHolder = new MainScreenItemsListItemHolder();
				myHolder.label = (TextView) convertView.findViewById(R.id.label);
				myHolder.description = (TextView) convertView.findViewById(R.id.secondLine);
				myHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				myHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(myHolder);
				holder = myHolder;
			} else
				holder = (MainScreenItemsListItemHolder) convertView.getTag();

			final String title = strings.get(position);

			holder.label.setText(title);

			boolean isSyncing = SyncUtils.isSyncing();

			// The description is chosen by title: assignments show new of total, messages show new
			// announcements plus notifications of their total, search shows its count, and other
			// rows show nothing. Progress bars appear only on the first two while syncing.
			if (title.equals(rec.phrases.getPhrase("general_assignments"))) {
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"),
						numOfNewAssignments, totalNumOfAssignments));

				if (isSyncing) {
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					holder.progress.setVisibility(View.GONE);
				}
			} else if (title.equals(rec.phrases.getPhrase("general_messages"))) {
				holder.description.setText(String.format(rec.phrases.getPhrase("count_m_of_n"),
						totalNumOfNewAnnouncements + totalNumOfNewNotifications, totalNumOfAnnouncements
								+ totalNumOfNotifications));

				if (isSyncing) {
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					holder.progress.setVisibility(View.GONE);
				}
			} else if (title.equals(rec.phrases.getPhrase("search"))) {
				holder.description.setText(String.format(
						rec.phrases.getPhrase("count_n"),
						totalNumOfSearchItems));
				holder.progress.setVisibility(View.GONE);
			} else {
				holder.description.setText("");
				holder.progress.setVisibility(View.GONE);
			}

			holder.description.setGravity(Gravity.RIGHT);
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Falls back to the app icon when icons has fewer entries than the row position.
			if (icons.size() > position) {
				holder.icon.setImageResource((Integer) icons.get(position));
			} else {
				holder.icon.setImageResource(R.drawable.icon);
			}
			return convertView;
		}
	}

	// used as a marker to determine whether the parent activity has
	// received a start event or not. on an start event we want to
	// reload all the text so the user sees translated values
	private boolean started = false;

	/**
	 * Upload progress has no effect on this screen.
	 */
	public void onFileUploadProgress(int currentProgress, int totalSize, UploadFile uploadFile) {
	}

	/**
	 * Thumbnail downloads have no effect on this screen.
	 */
	public void onThumbnailDownload(String serial, int type) {
	}

}
