/*
 * Turns the app's link URIs into actions: opening screens, launching learning items, queueing xAPI
 * statements, passing local or relayed JSON to web content and building web-app launch URLs.
 * handleCellCastProtocolLinks with a UserEventListener is the dispatcher and the other overloads
 * feed it; launchFragment launches items behind access-hours, session-token and attestation gates,
 * and launchNugget behind the access-hours gate alone. Many branches start a thread and at once
 * return an ArrayList<String> holding a status text or a value for the caller, while the data
 * arrives later through onDataReady or onUserEvent. Screens open by parking a fragment on
 * ApplicationState and starting FullScreenFragmentActivity.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.AuthenticateEvent;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.DelayedLaunchEvent;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.SyncListener;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GenericAssignment;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.db.OPViewModel;
import com.garsavo.opmw.i18n.Phrases;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.ui.AboutScreen;
import com.garsavo.opmw.ui.ActivityOverviewFragment;
import com.garsavo.opmw.ui.AssignmentFragment;
import com.garsavo.opmw.ui.AssignmentScreen;
import com.garsavo.opmw.ui.AssignmentsFragment;
import com.garsavo.opmw.ui.AssignmentsListFragment;
import com.garsavo.opmw.ui.BlogsFragment;
import com.garsavo.opmw.ui.BrandingFragment;
import com.garsavo.opmw.ui.CustomDialogFragment;
import com.garsavo.opmw.ui.DeviceStatusFragment;
import com.garsavo.opmw.ui.FileTransferManagerFragment;
import com.garsavo.opmw.ui.FileTransferManagerScreen;
import com.garsavo.opmw.ui.ForumItemsFragment;
import com.garsavo.opmw.ui.ForumsFragment;
import com.garsavo.opmw.ui.ForumsWebView;
import com.garsavo.opmw.ui.FragmentLayout;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.ui.GameDetailFragment;
import com.garsavo.opmw.ui.GameFragment;
import com.garsavo.opmw.ui.GameHowToPlayFragment;
import com.garsavo.opmw.ui.GameProfileFragment;
import com.garsavo.opmw.ui.GameStreamFragment;
import com.garsavo.opmw.ui.GamesListFragment;
import com.garsavo.opmw.ui.GamesNavigationFragment;
import com.garsavo.opmw.ui.ListMessagesFragment;
import com.garsavo.opmw.ui.LoginScreen;
import com.garsavo.opmw.ui.MainFragment;
import com.garsavo.opmw.ui.MessagesFragment;
import com.garsavo.opmw.ui.MyMediaFragment;
import com.garsavo.opmw.ui.MyNetworksFragment;
import com.garsavo.opmw.ui.MyPicturesFragment;
import com.garsavo.opmw.ui.MyPodcastsFragment;
import com.garsavo.opmw.ui.MyStatusFragment;
import com.garsavo.opmw.ui.MyStatusScreen;
import com.garsavo.opmw.ui.MyVideosFragment;
import com.garsavo.opmw.ui.OnPointFragment;
import com.garsavo.opmw.ui.OnPointFragmentActivity;
import com.garsavo.opmw.ui.PlaylistsFragment;
import com.garsavo.opmw.ui.RecordedMediaFragment;
import com.garsavo.opmw.ui.SearchFragment;
import com.garsavo.opmw.ui.ShortcutFragment;
import com.garsavo.opmw.ui.SkillProfileFragment;
import com.garsavo.opmw.ui.SkillProfileScreen;
import com.garsavo.opmw.ui.StartActivity;
import com.garsavo.opmw.ui.StatusFragment;
import com.garsavo.opmw.ui.ViewAnnouncementScreen;
import com.garsavo.opmw.ui.ViewMessagesFragment;
import com.garsavo.opmw.ui.ViewNotificationScreen;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the one mutable field is handlingDeeplink, which every caller and
 * every thread shares.
 */
public class IntentUtils {
	private static final String LOG_TAG = "IntentUtils";
	private static final boolean DBG = false;

	/**
	 * Set to true by the boolean overload of handleCellCastProtocolLinks before it dispatches.
	 * launchFragment reads it after starting FullScreenFragmentActivity and, when it is true,
	 * finishes the calling activity and sets it back to false. No other path resets it, so a deep
	 * link that ends in a different branch leaves it true until the next launchFragment call
	 * reaches the fragment launch.
	 */
	private static boolean handlingDeeplink = false;

	/**
	 * Public entry to opuxTokenPreparser. The opux data branch runs every response through it,
	 * whether the response was read from the offline cache file or received from the relay, before
	 * handing it to onDataReady.
	 */
	public static String preparseResponse(List<String> params, JSONObject rawResponse, ApplicationState rec ) {
		return opuxTokenPreparser(params, rawResponse, rec);
	}

	/**
	 * Removes the fragment whose tag is "dialog" followed by DIALOG_GENERIC_CONFIRM, through
	 * removeDialogFragment, so it finds a dialog only if it was shown under a tag of that form. It
	 * is called when the attestation dialog is accepted, before the launch is retried.
	 */
	public static void removeAttestationDialog(FragmentActivity activity) {
			removeDialogFragment(activity, DialogID.DIALOG_GENERIC_CONFIRM);
	}

	/** downloads a file while showing a progress dialog and opens it in a viewer once complete */
	private static void downloadAndView(String url, final ApplicationState rec, final FragmentActivity activity ) {
		// Everything runs on a new thread, including creating and showing the dialog. The catch at
		// the end swallows any exception, so a failure leaves neither a dialog nor a queued
		// download, and the caller is never told.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The id is the current time in whole seconds, e.g. 1700000000123 ms gives
					// 1700000000, so two calls made within the same second share an id.
					final int downloadId = (int) (System.currentTimeMillis() / 1000);
					// The local name is the url tail from its last slash on, e.g.
					// ".../docs/guide.pdf" gives "/guide.pdf" under TEMP_DIRECTORY. A url with no
					// slash makes substring(-1) throw, which ends the thread through the empty
					// catch.
					final File outputFile = new File(Path.TEMP_DIRECTORY
							+ url.substring(url.lastIndexOf("/")));
					// The progress listener below checks for the type "raw" before it touches the
					// dialog or opens the file.
					final DownloadFile download = new DownloadFile(
							downloadId, "raw", "brand", outputFile, -1);

					// put the params in bundle and launch dialog
					Bundle dialogParams = new Bundle();
					dialogParams.putBoolean("appUpdate", true);
					// Button 0 cancels the pool's current download. Button 1 shuts the application
					// down when SessionUtils.shouldForceUpdate() is true. Whatever the id, the
					// dialog tagged "dialog15" is then removed if it is attached.
					CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, dialogParams, new DialogEventListener() {

						@Override
						public void onButtonClicked(int buttonId, Bundle param) {
							if (buttonId == 0) {
								rec.filePool.cancelCurrentDownload();
							} else if (buttonId == 1) {
								if (SessionUtils.shouldForceUpdate()) {
									ValidationUtils.shutdownApplication();
								}
							}
							// "dialog15" must match the tag passed to show further down, or
							// neither this listener nor the progress listener can find the dialog
							// to remove it.
							final Fragment prev = activity
									.getSupportFragmentManager().findFragmentByTag(
											"dialog15");
							if (prev != null && prev.isAdded()) {
								activity.getSupportFragmentManager()
										.beginTransaction().remove(prev).commit();
							}
						}

					});
					// The progress subscriber is registered only once the dialog hands over its
					// Dialog object, because the subscriber casts that object and updates it.
					// Events posted before then are not seen.
					dialog.subscribeToDataEvents(new DialogDataListener() {
						
						@Override
						public void onReceiveDialog(Dialog dialog) {
							// Subscribe to progress events to update the dialog and close it upon completion
							FileTransferProgressListener downloadListener = new FileTransferProgressListener() {

								// Reacts to any DownloadFileProgressEvent on the default EventBus,
								// not only to events for this download's id. In the state 10
								// branch it removes the dialog, opens a raw file with ACTION_VIEW
								// and then unregisters itself. In any other state it updates the
								// progress bar for raw downloads.
								@Subscribe
								public void onFileDownloadProgress(
										DownloadFileProgressEvent event) {
									int progress = event.getProgress();
									int state = event.getState();
									DownloadFile download = event.getDownloadFile();

									if (state == 10) {
										if (download.getType().equals(
												"raw")) {
											// launch the file
											final Fragment prev = activity
													.getSupportFragmentManager()
													.findFragmentByTag(
															"dialog15");
											if (prev != null && prev.isAdded()) {
												activity.getSupportFragmentManager()
														.beginTransaction().remove(prev)
														.commit();
											}
											// The MIME type comes from the extension of the remote
											// url, not of the local file. For example, a url
											// ending in ".pdf" yields the type TypeUtils maps for
											// "pdf", while the data is a file Uri built from the
											// downloaded file.
											Intent installIntent = new Intent(
													Intent.ACTION_VIEW)
													.setDataAndType(Uri.fromFile(download
																	.getFile()),
															TypeUtils
																	.getMimeType(FileUtils
																			.getFileExtension(url,
																					false)));
											activity.startActivity(installIntent);
										}
										// unsubscribe
										EventBus.getDefault().unregister(this);
									} else {
										if (download.getType().equals(
												"raw")) {

											// The cast assumes CustomDialogFragment built a
											// ProgressDialog for DIALOG_LOADING_FILE; any other
											// Dialog type throws ClassCastException inside the
											// event handler.
											ProgressDialog progressDialog = (ProgressDialog) dialog;
											// A progress of -1 leaves the bar untouched. The
											// maximum is reset from the file size on every event
											// and narrowed to int, so a size above
											// Integer.MAX_VALUE bytes wraps.
											if (progress > -1) {
												progressDialog
														.setMax((int) download.getFileSize());
												progressDialog.setProgress(progress);
											}

										}
									}
								}
							};
							// Registration happens on whatever thread delivers onReceiveDialog;
							// the handler unregisters itself only in its state 10 branch.
							EventBus.getDefault().register(downloadListener);

						}
					});
					
					// Shown under "dialog15", the tag that the button listener and the progress
					// listener both look up.
					dialog.show(activity.getSupportFragmentManager(), "dialog15");

					// The connector is asked for the remote size of url for this download and id;
					// then the download is tagged with the url and queued in the pool.
					rec.connector.updateRemoteFileSize(url, download, downloadId);
					download.setTag(url);
					rec.filePool.addDownload(download, true);
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	public static ArrayList<String> handleCellCastProtocolLinks(final Uri uri, final ApplicationState rec,
																 final FragmentActivity activity, final boolean forceSync) {
		handlingDeeplink = true;
		if(uri.toString().startsWith("https")) {
			return handleCellCastProtocolLinks(Uri.parse("cellcast://action/externalbrowser/" + URLEncoder.encode(uri.toString())), rec, activity);
		} else {
			return handleCellCastProtocolLinks(uri, rec, activity, null);
		}
	}

	/**
	 * Without a callback, the branches that guard the callback send nothing, and the ones that
	 * call it unguarded throw inside their thread.
	 */
	public static ArrayList<String> handleCellCastProtocolLinks(final Uri uri, final ApplicationState rec, final FragmentActivity activity) {
		return handleCellCastProtocolLinks(uri, rec, activity, (UserEventListener) null);
	}

	/**
	 * Returns true when any installed activity resolves ACTION_VIEW for the uri. It therefore
	 * reports whether some handler exists for that uri, not whether one particular app is
	 * installed. Any Throwable while resolving leaves the result false.
	 */
	public static boolean isAppInstalled(Activity activity, String uri)
	{
		boolean installed = false;
		try {
			PackageManager pm = activity.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			if (intent.resolveActivity(pm) != null) {
				installed =  true;
			}
		} catch (Throwable ignored) {
		}
		return installed;
	}

	/**
	 * Short form that runs every gate, because skipSessionCheck and skipAttestation are both
	 * passed as false.
	 */
	public static void launchFragment(final FragmentActivity activity, final int id, final String assignmentType, final boolean skillProfileMode,
									  final boolean launchContentImmediately, final boolean rateImmediately, final ApplicationState rec) {
		launchFragment(activity, id, assignmentType, skillProfileMode, launchContentImmediately, rateImmediately, rec, false, false);
	}

	/**
	 * Used by the type branches when no activity is given, with the active activity passed in.
	 * Unlike launchFragment, it checks only access hours and then starts SkillProfileScreen or
	 * AssignmentScreen directly, with no session-token or attestation step.
	 */
	public static void launchNugget(final FragmentActivity activity, final int id, final String assignmentType, final boolean skillProfileMode,
									  final boolean launchContentImmediately, final boolean rateImmediately, final ApplicationState rec) {

		if (!AccessHoursUtils.isAccessAllowed(activity, rec)) {
			return;
		}

		// The record is looked up by user id, item id and type. The result decides both the
		// redirect below and the type sent to AssignmentScreen.
		Assignment checkAssignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, assignmentType);

		// fall back to the SCORM record when the course record is missing or unsupported
		if (assignmentType.equals("course") && (checkAssignment == null || !checkAssignment.isTypeSupported())) {
			checkAssignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, "scorm");
		}


		// A known but unsupported item is sent again as an assign action with no activity. For
		// example, nugget 42 with launchContentImmediately true becomes host "action" with path
		// "assign/nugget/42/true". The assign branch syncs the item and, after the sync ends,
		// launches it only if it then reports a supported type. A missing record skips this
		// redirect.
		if(!(rec.db == null) && !(checkAssignment == null) && !checkAssignment.isTypeSupported()) {
			handleCellCastProtocolLinks(Uri.parse("cellcast://action/assign/" + assignmentType + "/" + id + "/" + launchContentImmediately), rec, null);
			return;
		}


		Intent i = new Intent();

		if (skillProfileMode) {
			i.setClass(activity, SkillProfileScreen.class);
			i.putExtra("com.garsavo.opmw.id", id);
			i.putExtra("com.garsavo.opmw.launchImmediately", launchContentImmediately);
			i.putExtra("com.garsavo.opmw.rateImmediately", rateImmediately);

		} else if (assignmentType.equals("test")) {
			// assessments have no assignment screen
		} else {
			// Uses the type stored on the record, so a "course" request that resolved to the SCORM
			// record opens as "scorm". With a null record this line throws NullPointerException to
			// the caller.
			i.setClass(activity, AssignmentScreen.class);
			i.putExtra("com.garsavo.opmw.type", checkAssignment.getAssignmentType());
			i.putExtra("com.garsavo.opmw.id", id);
			i.putExtra("com.garsavo.opmw.launchImmediately", launchContentImmediately);
			i.putExtra("com.garsavo.opmw.rateImmediately", rateImmediately);
		}

		// A "col" extra on the calling activity's intent suppresses the start. It is checked last,
		// so the lookups and the unsupported-item redirect above have already run.
		if ((activity.getIntent().hasExtra("col"))) {
			return;
		} else {
			activity.startActivity(i);
		}
	}

	private static String opuxTokenPreparser(List<String> params, JSONObject rawResponse, final ApplicationState rec ){
		String processedResponse =  rawResponse.toString();
		if (params.size() >= 2 && params.get(1).equals("news") ){//news
			try {
				JSONArray jsonArray = rawResponse.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject newsColumnObj = jsonArray.getJSONObject(i);
					JSONArray newsItemsArray = newsColumnObj.getJSONArray("items");
					for (int j = 0; j < newsItemsArray.length(); j++) {
						JSONObject newsItem = newsItemsArray.getJSONObject(j);
						if (newsItem.has("image_file")) {
							newsItem.put("image_file", "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) +
									newsItem.getString("image_file") + "?token=" + PrefsUtils.getToken(rec));
						}
					}
				}
				// On success the returned text is the "data" array alone, e.g.
				// "[{"items":[...]}]", not the outer object with its "data" key.
				processedResponse =  jsonArray.toString();
			} catch (JSONException e) {

			}
		}

		return processedResponse;

	}

	/**
	 * EventBus subscriber, delivered on the main thread, that resumes a launch stopped by the
	 * session check. It reads the five keys launchFragment wrote into its pending bundle. It
	 * retries with skipSessionCheck true, so the expired-token check cannot stop the launch again.
	 * skipAttestation stays false, so an attestation still shows.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public static void reactionToSuccessfulTokenRenewal(DelayedLaunchEvent event) {
		Bundle bundle =event.getBundle();

		launchFragment(event.getActivity(), bundle.getInt("id"), bundle.getString("assignmentType"), bundle.getBoolean("skillProfileMode"),
				bundle.getBoolean("launchContentImmediately"), bundle.getBoolean("rateImmediately"), event.getRec(), true, false);

	}

	/**
	 * Looks up "dialog" plus the numeric id, e.g. id 7 gives "dialog7", and removes it without
	 * checking isAdded. A missing fragment does nothing.
	 */
	private static void removeDialogFragment(FragmentActivity activity, int dialogId) {
		final Fragment prev = activity.getSupportFragmentManager()
				.findFragmentByTag("dialog" + dialogId);
		if (prev != null) {
			activity.getSupportFragmentManager()
					.beginTransaction().remove(prev)
					.commit();
		}
	}

	/**
	 * Uses the phrase key "prompt_coursenotavailable_title" as the title.
	 */
	public static void showMessageDialog(ApplicationState rec, String message) {
		showMessageDialog(rec, message, "prompt_coursenotavailable_title");
	}
	
	/**
	 * Delegates unchanged to startActivityWithIntentClearAll.
	 */
	public static void startActivityWithIntent(final Activity activity, final Intent intent, final String cellcastProtocolUrl, final int accessSource) {
		startActivityWithIntentClearAll(activity, intent, cellcastProtocolUrl, accessSource);
	}

	/**
	 * Starts the intent as given; despite the method name, no flags are added. A "col" extra on
	 * the current activity's intent suppresses the start.
	 */
	public static void startActivityWithIntentClearAll(final Activity activity, final Intent intent, final String cellcastProtocolUrl, final int accessSource) {
		if ((activity.getIntent().hasExtra("col"))) {
			return;
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Full launch path, in order: access hours, session token (unless skipped), attestation
	 * (unless skipped), unsupported-type handling, then the fragment choice and hand-off to
	 * FullScreenFragmentActivity. Each gate returns early. Retries from the token-renewal event
	 * and from the attestation dialog re-enter here with skip flags set, so the gates already
	 * passed are not repeated.
	 */
	public static void launchFragment(final FragmentActivity activity, final int id, final String assignmentType, final boolean skillProfileMode,
									  final boolean launchContentImmediately, final boolean rateImmediately, final ApplicationState rec,
									  final boolean skipSessionCheck, final boolean skipAttestation) {
		Logger.log(LOG_TAG, "launchFragment called for " + assignmentType + " " + id
				+ "; launch content immediately? " + launchContentImmediately
				+ "; rate immediately? " + rateImmediately);

		Bundle bundle = new Bundle();

		//access hours check
		if (!AccessHoursUtils.isAccessAllowed(activity, rec)) {
			// Access hours are checked before the session, so a blocked launch never starts a
			// token check.
			return;
		}

		//session check
		if( !skipSessionCheck ) {
			// The keys written here are exactly the ones reactionToSuccessfulTokenRenewal reads
			// back from a DelayedLaunchEvent bundle. Renaming a key on one side only loses that
			// value when the launch resumes.
			Bundle pendingBundle = new Bundle();

			pendingBundle.putInt("id", id);
			pendingBundle.putString("assignmentType", assignmentType);
			pendingBundle.putBoolean("skillProfileMode", skillProfileMode);
			pendingBundle.putBoolean("launchContentImmediately", launchContentImmediately);
			pendingBundle.putBoolean("rateImmediately", rateImmediately);

			// A true result stops the launch here; the pending bundle has gone along with the
			// call.
			if (OnPointFragmentActivity.Companion.checkWhetherSessionTokenHasExpired(activity, rec, pendingBundle)) {
				return;
			}
		}

		// Same lookup and SCORM fallback as in launchNugget. The record found decides the
		// attestation, the unsupported path and the fragment's type.
		Assignment checkAssignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, assignmentType);

		// fall back to the SCORM record when the course record is missing or unsupported
		if (assignmentType.equals("course") && (checkAssignment == null || !checkAssignment.isTypeSupported())) {
			checkAssignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, "scorm");
		}

		// The attestation dialog appears when it is not skipped, the record's attest id is
		// positive and its message is non-empty. A null record throws here unless skipAttestation
		// is true, because only then does the && stop before getAttestId.
		if (!skipAttestation && checkAssignment.getAttestId() > 0 && !checkAssignment.getAttestMsg().equals("") ) {
			//show server attestation msg
			Bundle attestationBundle = new Bundle();
			attestationBundle.putString("message", checkAssignment.getAttestMsg());
			attestationBundle.putBoolean("cancelable", false);
			attestationBundle.putBoolean("html", true);
			// The accept phrase goes under "no" and the reject phrase under "yes"; the listener
			// below treats button id 1 as the go-ahead.
			attestationBundle.putString("no", rec.phrases.getPhrase("general_accept"));
			attestationBundle.putString("yes", rec.phrases.getPhrase("general_reject"));

			// The dialog is not cancelable. Button 1 removes it and calls launchFragment again
			// with both skips set, so neither the token check nor this dialog runs twice. Other
			// button ids fall through the switch with no action.
			CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, attestationBundle);
			dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
				@Override
				public void onButtonClicked(int buttonId, Bundle bundle) {
					switch (buttonId) {
						case 1:
							removeAttestationDialog(activity);
							launchFragment(activity, id, assignmentType, skillProfileMode, launchContentImmediately, rateImmediately, rec, true, true);
							break;
					}
				}
			});
			// Returns right after showing the dialog; the launch continues only from the listener.
			dialogFragment.show((activity).getSupportFragmentManager(),
					"dialog34");

			return;
		}


		// Skipped in skill-profile mode. For an unsupported record, a thread fetches the library
		// listing. Every item whose type and id match the request is sent again as an assign
		// action. If the list is non-empty but has no match, the "missing_assignment" message is
		// shown. A null or empty listing shows nothing.
		if(!skillProfileMode && !(rec.db == null) && !(checkAssignment == null) && !checkAssignment.isTypeSupported()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ArrayList<LibraryItem> items = SearchFragment.startLibraryUpdateDownloadThread(rec, null, null, null, null, true);

						if (items != null && items.size() > 0) {
							boolean foundMatch = false;

							for (LibraryItem item : items) {
								if (item.getAssignmentType().equals(assignmentType) && item.getId() == id) {
									foundMatch = true;
									// For example, type "course", id 8 and
									// launchContentImmediately false give path
									// "assign/course/8/false" under host "action"; the fourth
									// segment becomes the assign branch's launch flag.
									handleCellCastProtocolLinks(Uri.parse("cellcast://action/assign/" + assignmentType + "/" + id + "/" + launchContentImmediately), rec, activity);
								}
							}

							if (!foundMatch) {
								showMessageDialog(rec, "missing_assignment");
							}
						}

					} catch (Exception e) {
					}
				}
			}).start();

			return;
		}

		// Skill-profile mode gives SkillProfileFragment. "test" gives no fragment, so nothing
		// opens. "activity" gives ActivityOverviewFragment carrying the requested type. Every
		// other type gives AssignmentFragment carrying the record's type.
		OnPointFragment fragment = null;

		if (skillProfileMode) { // Launch a new skillprofile fragment
				bundle = new Bundle();
				bundle.putInt("com.garsavo.opmw.id", id);
				bundle.putBoolean("com.garsavo.opmw.launchImmediately", launchContentImmediately);
				fragment = SkillProfileFragment.newInstance(bundle);

		} else if (assignmentType.equals("test")) {
			// assessments have no fragment
		} else {
			// Launch a new assignmentDetail fragment
			if(assignmentType.equals("activity")) {
				bundle = new Bundle();
				bundle.putString("com.garsavo.opmw.type", assignmentType);
				bundle.putInt("com.garsavo.opmw.id", id);
				bundle.putBoolean("com.garsavo.opmw.launchImmediately", launchContentImmediately);
				bundle.putBoolean( "com.garsavo.opmw.rateImmediately", rateImmediately);
				fragment = ActivityOverviewFragment.newInstance(bundle);
			} else {
				bundle = new Bundle();
				bundle.putString("com.garsavo.opmw.type", checkAssignment.getAssignmentType());
				bundle.putInt("com.garsavo.opmw.id", id);
				bundle.putBoolean("com.garsavo.opmw.launchImmediately", launchContentImmediately);
				bundle.putBoolean( "com.garsavo.opmw.rateImmediately", rateImmediately);
				fragment = AssignmentFragment.newInstance(bundle);
			}

		}

		// The fragment is parked on ApplicationState under a tag, and FullScreenFragmentActivity
		// is started with "fragment" set to "fragmenttransaction". The dispatcher opens most
		// screens with this same pair of steps, setting the pending fragment before startActivity.
		if(fragment != null) {

			rec.setPendingFragment(fragment, "assignment");
			Intent fragmentTransactionIntent = new Intent( activity, FullScreenFragmentActivity.class );
			fragmentTransactionIntent.putExtra("fragment", "fragmenttransaction");
			activity.startActivity(fragmentTransactionIntent);
			// When the launch came from a deep link, the receiving activity is finished and the
			// flag is cleared, so that activity does not stay under the new screen.
			if(handlingDeeplink) {
				activity.finish();
				handlingDeeplink = false;
			}
		}
	}

	/**
	 * The title and message arguments are phrase keys, e.g. "missing_assignment", resolved through
	 * rec.phrases. The dialog is shown on rec.getActiveActivity() under "dialog28". Any exception,
	 * such as having no active activity, drops the message silently. Some callers reach this
	 * method from background threads.
	 */
	public static void showMessageDialog(ApplicationState rec, String message, String title) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("title", rec.phrases.getPhrase( title ));
			bundle.putString("message", rec.phrases.getPhrase( message ));
			bundle.putString("ok", rec.phrases.getPhrase("ok"));

			CustomDialogFragment dialogFragment = CustomDialogFragment
					.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, bundle);
			// The listener ignores every button.
			dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
				@Override
				public void onButtonClicked(int buttonId, Bundle param) {

				}
			});
			dialogFragment.show((rec.getActiveActivity()).getSupportFragmentManager(),
					"dialog28");

		} catch (Exception e) {
			// ignore message
		}
	}

	/**
	 * Central dispatcher: the host picks the action, and the decoded path segments are its
	 * parameters. It returns an ArrayList<String> that is empty for branches that break out or
	 * fail. Otherwise the list holds a status text, or a value meant for the caller such as
	 * "exitcourse", a "javascript:" string or an epub bookmark. Data for web content comes later
	 * through the callback, mostly from threads started here.
	 */
	public static ArrayList<String> handleCellCastProtocolLinks(final Uri uri, final ApplicationState rec,
                                                                final FragmentActivity activity, final UserEventListener callback) {
    	// Only the "activities" data branch reads the view model. With a null activity the view
    	// model stays null, and that branch throws inside its thread and delivers nothing.
    	OPViewModel listViewmodel = activity == null ? null : new ViewModelProvider(activity).get(OPViewModel.class);

    	// The action is the lowercased host, e.g. host "Course" selects "course"; the path
    	// segments keep their case. A URI without a host gives "", which reaches the default case.
    	String uriAction = "";

        // getPathSegments returns decoded segments, e.g. path "/opux/news%20feed" gives ["opux",
        // "news feed"].
        List<String> params  = uri.getPathSegments();

    	if ( uri.getHost() != null ) {
    		uriAction = uri.getHost().toLowerCase();
    	}
		// any failure while handling a link is ignored and yields an empty response
		try {
    	switch(uriAction) {
			// The enclosing catch catches this exception, so the call returns an empty list
			// instead of ending the app.
			case "forcecrash":
				throw new RuntimeException("crash testing");
    		// Posts the first segment as "url" in an AuthenticateEvent. With no segments, get(0)
    		// throws and the call returns an empty list.
    		case "authenticate":
    			Bundle bundle = new Bundle();
    			bundle.putString("url", params.get(0));
    			EventBus.getDefault().post(new AuthenticateEvent(bundle));
    			break;
    	    case "opui":
    	    	// client side url listener only
    			if (params.size() >= 1 && !params.get(0).equals("")) {	
    				// A thread embeds the first segment in an opui.topage JavaScript string and
    				// hands it to the callback; without a callback nothing happens.
    				new Thread(new Runnable() {
    					public void run() {
    					  try  {
    						  if(callback != null) {
    							  callback.onUserEvent("javascript:void(opui.topage(\"" + params.get(0) + "\"");
    						  }
    					  } catch(Exception e) {
    						  
    					  }
    					  
    				  }
    				}).start();
    			}

    			break;
			// Runs on the caller's thread. It builds a search record with the user's ids, the
			// search text, the session token and an ISO timestamp, buffers the record in the
			// database, and then starts a sync limited to xAPI updates.
			case "xapisearch":
				if (params.size() >= 1 && !params.get(0).equals("")) {
					String searchText = params.get(0);

					User currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("userid", currentUser.getOplsID());
					jsonObject.put("custid", currentUser.getCustID());
					jsonObject.put("searchtext", searchText);
					jsonObject.put("searchtype", "mobilesearch" );
					jsonObject.put("token", PrefsUtils.getToken(rec));
					jsonObject.put("timestamp", TimeUtils.getISOTimeString(System.currentTimeMillis()));

					Updater.writeBufferedSearchXApiUpdateToDB(jsonObject.toString(), rec);

					Bundle syncParams = new Bundle();
					syncParams.putBoolean("xapi_only", true);
					SyncUtils.syncWhenUpdatesExist(rec, syncParams);
				}
				break;
			// Segments are read as extension, value and verb, in that order. For example, host
			// "genericxapi" with path "page/5/viewed" gives extension "page", value "5" and verb
			// "viewed". The record is buffered like the search record and followed by an xAPI-only
			// sync.
			case "genericxapi":
				if (params.size() >= 3 && !params.get(0).equals("")) {
					String extension = params.get(0);
					String value = params.get(1);
					String verb = params.get(2);

					User currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("userid", currentUser.getOplsID());
					jsonObject.put("custid", currentUser.getCustID());
					jsonObject.put("extension", extension);
					jsonObject.put("verb", verb);
					jsonObject.put("value", value);
					jsonObject.put("token", PrefsUtils.getToken(rec));
					jsonObject.put("timestamp", TimeUtils.getISOTimeString(System.currentTimeMillis()));

					Updater.writeBufferedXApiUpdateToDB(jsonObject.toString(), rec);

					Bundle syncParams = new Bundle();
					syncParams.putBoolean("xapi_only", true);
					SyncUtils.syncWhenUpdatesExist(rec, syncParams);
				}
				break;
    	    // Needs three segments: item type, item id and verb. A thread builds an xAPI statement
    	    // with the actor's name and mailto login, a verb id made of a fixed base plus the
    	    // verb, and an object id made of a fixed base plus the user's id, the type and the id.
    	    // The statement is stored as a queued PUT with a fresh UUID, and then an xAPI-only
    	    // sync starts.
    	    case "xapi":
				if (params.size() >= 3 && !params.get(0).equals("")) {

					new Thread(new Runnable() {
						public void run() {
							try {
								String itemType = params.get(0);
								String itemId = params.get(1);
								String verb = params.get(2);
								User currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));

								String statementId = UUID.randomUUID().toString();

								// The pattern's Z gives a numeric offset such as -0500, without a
								// colon, in the device's time zone.
								String stemp = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
								SimpleDateFormat sdf = new SimpleDateFormat(stemp);

								String timestamp = sdf.format(new Date(System.currentTimeMillis()));

								JSONObject jsonStatementObj = new JSONObject(); // root object
								jsonStatementObj.put("timestamp", timestamp);

								JSONObject jsonStatementObjActor = new JSONObject();
								jsonStatementObjActor.put("name", currentUser.getName());
								jsonStatementObjActor.put("mbox", "mailto:" + currentUser.getUserLogin());
								jsonStatementObj.put("actor", jsonStatementObjActor);

								JSONObject jsonStatementObjVerb = new JSONObject();
								jsonStatementObjVerb.put("id",
										"http://adlnet.gov/expapi/verbs/" + verb);
								jsonStatementObj.put("verb", jsonStatementObjVerb);

								JSONObject jsonStatementObjObject = new JSONObject();
								jsonStatementObjObject.put("id", "http://activities.example/activities/" + currentUser.getOplsID() + "/" + itemType + "/" + itemId);
								jsonStatementObj.put("object", jsonStatementObjObject);

								// The same UUID goes into the query string "statementId=<uuid>"
								// and into the record's last field.
								rec.db.saveXApi(new XAPI(-1, PrefsUtils.getUserId(rec), timestamp,
										"/oplrs/rst/statements", jsonStatementObj.toString(),
										"statementId=" + statementId,
										"application/json", "PUT", "1.0.1",
										statementId));

								// Only "event_session" items show a confirmation, titled with the
								// "app_name" phrase, before the sync starts.
								if (itemType.equals("event_session")) {
									IntentUtils.showMessageDialog(rec, "event_attendance_submission", "app_name");
								}
								Bundle syncParams = new Bundle();
								syncParams.putBoolean("xapi_only", true);
								SyncUtils.syncWhenUpdatesExist(rec, syncParams);
							} catch (Exception e) {
							}

						}
					}).start();
				}
    			break;
    		// Segments are title, description, location, start and an optional end, with dates in
    		// "yyyy-MM-dd HH:mm:ss" read in the device's time zone. The space in a date arrives
    		// encoded in the URI and is decoded in the segment. Without an end, the end is now
    		// plus one hour (3,600,000 ms), not start plus one hour. A ParseException opens
    		// nothing, and fewer than four segments throw into the outer catch.
    		case "calendar":
    				try {
						String title = params.get(0);
						String description = params.get(1);
						String location = params.get(2);

						DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date startDate = format.parse(params.get(3));
						long startTimeInMillisFromEpoch = startDate.getTime();

						long endTimeInMillisFromEpoch = 0;

						if (params.size() >= 5) {
							Date endDate = format.parse(params.get(4));
							endTimeInMillisFromEpoch = endDate.getTime();
						}

						Calendar cal = Calendar.getInstance();
						// An ACTION_EDIT with the calendar event item type opens an event editor
						// prefilled with these extras.
						Intent intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("beginTime", startTimeInMillisFromEpoch);
						if (endTimeInMillisFromEpoch == 0) {
							intent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);

						} else {
							intent.putExtra("endTime", endTimeInMillisFromEpoch);
						}
						intent.putExtra("title", title);
						intent.putExtra("description", description);
						intent.putExtra("eventLocation", location);

						rec.getActiveActivity().startActivity(intent);
					} catch (ParseException pe) {
    					
    				}
					break;

    		// The first segment is the id; the optional second is the launch flag, defaulting to
    		// true. Boolean.valueOf is true only for "true" in any case, so path "12/yes" gives
    		// false. With no activity, launchNugget opens a screen on the active activity;
    		// otherwise launchFragment runs the full gated path. A non-numeric id throws
    		// NumberFormatException and the call returns an empty list.
    		case "nugget":
    			boolean launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}

    			if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "nugget", false,
							launchImmediately, false, rec);
				} else{
					launchFragment(activity, Integer.parseInt(params.get(0)), "nugget", false,
							launchImmediately, false, rec);
				}

    			break;
    		// Same as "nugget" with type "course"; both launch paths then fall back to the SCORM
    		// record when the course record is missing or unsupported.
    		case "course":
    			launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}
    			if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "course", false,
							launchImmediately, false, rec);
				} else{
					launchFragment(activity, Integer.parseInt(params.get(0)), "course", false,
							launchImmediately, false, rec);
				}
    			break;
    		// Same as "nugget" with type "scorm".
    		case "scorm":
    			launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}
    			if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "scorm", false,
							launchImmediately, false, rec);
				} else {
					launchFragment(activity, Integer.parseInt(params.get(0)), "scorm", false,
							launchImmediately, false, rec);
				}

    			break;
    		// Same as "nugget" with type "testset".
    		case "testset":
    			launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}
    			if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "testset", false,
							launchImmediately, false, rec);
				} else {
					launchFragment(activity, Integer.parseInt(params.get(0)), "testset", false,
							launchImmediately, false, rec);
				}

    			break;
    		// Four or more segments (profile id, item type, item id, launch flag) launch one item
    		// inside the profile on a thread. Fewer segments open the profile itself.
    		// rateImmediately stays false on both paths.
    		case "skillprofile":
    			boolean rateImmediately = false;
    			if (params.size() > 3) {
					final int spId = Integer.parseInt(params.get(0));
					final String itemType =  params.get(1);
					final int itemId = Integer.parseInt(params.get(2));
					// The size test repeats the enclosing one, so the flag is always read from the
					// fourth segment.
					final boolean launchContentImmediately = (params.size() > 3) ? Boolean.valueOf(params.get(3)) : true;
					new Thread(new Runnable() {

						public void run() {
							try {
								GenericAssignment assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), itemId, itemType);
								ArrayList<Assignment> assignments = rec.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(rec), spId);
								SkillProfile skillProfile = rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), spId);

								// In an in-order profile, an item is blocked when any earlier
								// supported item is incomplete or not attempted. For example, with
								// [A complete, B incomplete, C], launching C gives index 2, the
								// loop checks B, and the refusal dialog is shown. indexOf relies
								// on the records' equals; an item that is not found gives -1, the
								// loop does not run, and the item launches.
								if (skillProfile != null && skillProfile.isInOrder()) {
									// an in-order skill profile blocks items behind unfinished ones
									boolean canLaunch = true;
									int index = assignments.indexOf(assignment);
									for (int i = index - 1; i >= 0; --i) {
										if ((assignments.get(i).getStatus() == AssignmentStatus.INCOMPLETE
												|| assignments.get(i).getStatus() == AssignmentStatus.NOT_ATTEMPTED) && assignments.get(i).isTypeSupported()) {
											canLaunch = false;
										}
									}
									if (canLaunch) {
										// access hours check
										if (!AccessHoursUtils.isAccessAllowed(activity, rec)) {
											return;
										}
										// Launch a new assignment
										Bundle assignmentBundle = new Bundle();
										assignmentBundle.putInt("com.garsavo.opmw.id", assignment.getId());
										assignmentBundle.putString("com.garsavo.opmw.type", assignment.getAssignmentType());
										assignmentBundle.putBoolean("com.garsavo.opmw.launchImmediately", launchContentImmediately);
										OnPointFragment fragment = null;

										if(assignment.getAssignmentType().equals("activity")) {
											fragment = ActivityOverviewFragment.newInstance(assignmentBundle);
										} else {
											fragment = AssignmentFragment.newInstance(assignmentBundle);
										}

										// Uses the passed activity directly, unlike the type
										// branches that fall back to the active activity, so a
										// null activity cannot open anything here. The pending
										// fragment is parked under "viewmessage".
										Intent intent = new Intent( activity, FullScreenFragmentActivity.class );
										rec.setPendingFragment(fragment, "viewmessage");
										intent.putExtra("fragment", "fragmenttransaction");
										activity.startActivity(intent);
									} else {
										SkillProfileFragment.showDialogCannotTakeAssignment(activity.getSupportFragmentManager());
									}
								} else {
									// For a profile that is not in order, any existing profile
									// lets the item launch after the access-hours check. An
									// unknown profile shows the same refusal dialog.
									if (skillProfile != null) {
										// access hours check
										if (!AccessHoursUtils.isAccessAllowed(activity, rec)) {
											return;
										}
										// Launch a new assignment
										Bundle assignmentBundle = new Bundle();
										assignmentBundle.putInt("com.garsavo.opmw.id", assignment.getId());
										assignmentBundle.putString("com.garsavo.opmw.type", assignment.getAssignmentType());
										assignmentBundle.putBoolean("com.garsavo.opmw.launchImmediately", launchContentImmediately);
										OnPointFragment fragment = null;

										if(assignment.getAssignmentType().equals("activity")) {
											fragment = ActivityOverviewFragment.newInstance(assignmentBundle);
										} else {
											fragment = AssignmentFragment.newInstance(assignmentBundle);
										}

										Intent intent = new Intent( activity, FullScreenFragmentActivity.class );
										rec.setPendingFragment(fragment, "viewmessage");
										intent.putExtra("fragment", "fragmenttransaction");
										activity.startActivity(intent);
									} else {
										SkillProfileFragment.showDialogCannotTakeAssignment(activity.getSupportFragmentManager());
									}
									}
							} catch (Exception e) {
							}
						}
					}).start();
				} else {
					// Profile-only form: the launch flag defaults to false here, unlike the other
					// branches. launchFragment or launchNugget receives type "" with skill-profile
					// mode on.
					launchImmediately = false;
					if (params.size() > 1) {
						launchImmediately = Boolean.valueOf(params.get(1));
					}

					if (activity == null) {
						launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "", true,
								launchImmediately, rateImmediately, rec);
					}
					else{
						launchFragment(activity, Integer.parseInt(params.get(0)), "", true,
								launchImmediately, rateImmediately, rec);
					}
				}


				break;
    		// "assessment" maps to type "test". launchFragment makes no fragment for "test", so
    		// nothing opens on that route; launchNugget reaches startActivity with an intent that
    		// names no class.
    		case "assessment":
    			launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}

				if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "test", false,
							launchImmediately, false, rec);
				} else {
					launchFragment(activity, Integer.parseInt(params.get(0)), "test", false,
							launchImmediately, false, rec);
				}


    			break;
    		// Same as "nugget" with type "activity"; launchFragment then opens
    		// ActivityOverviewFragment.
    		case "activity":
    			launchImmediately = true;
    			if (params.size() > 1) {
    				launchImmediately = Boolean.valueOf(params.get(1));
    			}
    			if (activity == null) {
					launchNugget(rec.getActiveActivity(), Integer.parseInt(params.get(0)), "activity", false,
							launchImmediately, false, rec);
				} else{
					launchFragment(activity, Integer.parseInt(params.get(0)), "activity", false,
							launchImmediately, false, rec);
				}
    			break;
			// Without an activity, ViewAnnouncementScreen opens on the active activity with the
			// id. With an activity, ViewMessagesFragment opens full screen. The fragment route
			// calls rec.getActiveFragment() first, so with no active fragment it throws and
			// nothing opens.
			case "announcement":
    			if (activity == null) {
        			Intent i = new Intent();
        			i.setClass(rec.getActiveActivity(), ViewAnnouncementScreen.class);
        			i.putExtra("com.garsavo.opmw.announcementid", Integer.parseInt(params.get(0)));
        			rec.getActiveActivity().startActivity(i);
    			} else {
					rec.getActiveFragment().getFragmentManager()
							.beginTransaction();

					bundle = new Bundle();
					bundle.putInt("com.garsavo.opmw.announcementid", Integer.parseInt(params.get(0)));
					Intent intent = new Intent( activity, FullScreenFragmentActivity.class );
					rec.setPendingFragment(ViewMessagesFragment.newInstance(bundle), "viewmessage");
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				}
    			break;
			// Same two routes as "announcement", using the notification id key and
			// ViewNotificationScreen.
			case "notification":
    			if (activity == null) {
					Intent i = new Intent();
					i.setClass(rec.getActiveActivity(), ViewNotificationScreen.class);
					i.putExtra("com.garsavo.opmw.notificationid", Integer.parseInt(params.get(0)));
					rec.getActiveActivity().startActivity(i);
        		} else {
    				rec.getActiveFragment().getFragmentManager().beginTransaction();
    				bundle = new Bundle();
    				bundle.putInt("com.garsavo.opmw.notificationid", Integer.parseInt(params.get(0)));
					Intent intent = new Intent( activity, FullScreenFragmentActivity.class );
					rec.setPendingFragment(ViewMessagesFragment.newInstance(bundle), "viewmessage");
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
    			}
    			
    			break;
    		// data requests from web content; results go to the callback or the active fragment
    		case "data":
    			// A thread refreshes the library listing. Once it is done, the callback gets the
    			// path of library.json. When the active fragment is a UserEventListener and a
    			// second segment exists, the fragment gets "javascript:<name>()", e.g. host "data"
    			// with path "library/onLib" calls onLib(). The status text is returned before the
    			// refresh finishes.
    			if (params.size() >= 1 && params.get(0).equals("library")) {
    				new Thread(new Runnable() {
    					public void run() {
							SearchFragment.startLibraryUpdateDownloadThread(rec, null, null, null, new UserEventListener() {

								@Override
								public void onUserEvent(String event) {
									try {
										if (callback != null) {
											callback.onUserEvent(Path.SECURE_DIRECTORY + "/library.json");
										}

										if (rec.getActiveFragment() instanceof UserEventListener) {
											if (params.size() > 1) {
												((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
											}
										}
									} catch (Exception e) {

									}
								}

								@Override
								public void onDataReady(String data) {

								}

							}, true);
    					}}).start();
    				ArrayList<String> response = new ArrayList<>();
    				response.add("processing library data response");
    				return response;
    			} else if (params.size() >= 1 && params.get(0).equals("blogs")) {
    	    			// Same shape as "library", using Downloader.downloadBlogsList and
    	    			// blogs.json.
    	    			new Thread(new Runnable() {
    	    				public void run() {
    	    					try {
	    						Downloader.downloadBlogsList(rec, new UserEventListener() {

	    							@Override
									public void onUserEvent(String event) {
										try {
	    								if (callback != null) {
	    									callback.onUserEvent(Path.SECURE_DIRECTORY + "/blogs.json");
	    								}
	
	    								if (rec.getActiveFragment() instanceof UserEventListener) {
	    									if (params.size() > 1) {
	    										((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
	    									}
	    								}
									} catch (Exception e) {
	
	    							}
								}

								@Override
	    						public void onDataReady(String data) {
	
	    						}
	
	    						});
	    					} catch (Exception e) {
	
	    				}
	    					
	    					}}).start();
	    				
	    				ArrayList<String> response = new ArrayList<String>();
	    				response.add("processing blogs response");
	    				return response;
    				
    			} else if (params.size() >= 1 && params.get(0).equals("blog")) {
	    				// The second segment is the blog id and the third is the JavaScript
	    				// function. For example, path "blog/9/show" gives the callback the path of
	    				// blog_9.json and gives the active fragment "javascript:show()". A
	    				// non-numeric id throws inside the thread and nothing is delivered.
	    				new Thread(new Runnable() {
	    				public void run() {
	    					try {

								Downloader.downloadBlogById(rec, Integer.parseInt(params.get(1)), new UserEventListener() {

	    							@Override
									public void onUserEvent(String event) {
										try {
	    								if (callback != null) {
	    									callback.onUserEvent(Path.SECURE_DIRECTORY + "/blog_" +
														Integer.parseInt(params.get(1))+ ".json");
	    								}
	
	    								if (rec.getActiveFragment() instanceof UserEventListener) {
	    									if (params.size() > 1) {
	    										((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(2) + "()");
	    									}
	    								}
									} catch (Exception e) {

	    							}
								}

								@Override
	    						public void onDataReady(String data) {

	    						}

	    						});
	    					} catch (Exception e) {

	    				}
	    					
	    					}}).start();
	    				
	    				ArrayList<String> response = new ArrayList<String>();
	    				response.add("processing blog response");
	    				return response;
    			} else {			
    				// generics opux interface
    				if (params.size() >= 1 && params.get(0).equals("opux") ) {
    					// Relay for web content: the segments are "opux", the relay app, an
    					// entity, then extra path parts. Offline, the cached response is read.
    					// Online, the relay URL is fetched, responses are cached, and a 401 falls
    					// back to the cache. Either result passes through preparseResponse to
    					// onDataReady. Both routes call the callback unguarded, so a missing
    					// callback ends in the thread's catch.
    					new Thread(new Runnable() {
        					public void run() {
        						try {
        							String entity = "";

									if (params.size() >= 3) {
        								entity = params.get(2);
        							}

        							// create the extra params as a string
									StringBuilder extraParams = new StringBuilder();
        							// Segments from index 3 on become the relay path, each with a
        							// leading slash, e.g. ["opux","news","x","items","5"] gives
        							// "/items/5". The entity at index 2 is not part of that path.
        							if( params.size() > 3 ) {
        								for( String param : params.subList(3, params.size())) {
        									extraParams.append( "/" + param );
        								}
        							}

        							if (!Connector.hasInternetConnection(rec)) {
										String opuxResponse = "";
        								// The cache name uses only the app and the fourth segment,
        								// e.g. "opux_<userId>_news_items.json" for the example
        								// above. Requests that differ only after the fourth
        								// segment therefore share one cache file. Both parts pass
        								// through sanitizeFileName.
        								if (params.size() >= 4) {
        									opuxResponse = Parser.readStringFromFile(
        											"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + "_" + StringUtils.sanitizeFileName(params.get(3)) + ".json", rec, true);
        								} else {
											opuxResponse = Parser.readStringFromFile(
        											"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + ".json", rec, true);
        								}
        								opuxResponse = preparseResponse(params, new JSONObject(opuxResponse), rec);
        								callback.onDataReady(opuxResponse);
        							} else {
    									String extraParamsAsString = extraParams.toString();

    									// The query is passed still encoded unless encodingLevel
    									// is above 1, e.g. "q=a%20b&encodingLevel=2" is passed as
    									// "q=a b&encodingLevel=2". A non-numeric encodingLevel
    									// throws NumberFormatException, which this catch does not
    									// cover, so the outer catch ends the request silently.
    									String additionalQueryParams = uri.getEncodedQuery();

										try {
											String encodingLevel = uri.getQueryParameter("encodingLevel");
											if (encodingLevel != null && Integer.parseInt(encodingLevel) > 1) {
												additionalQueryParams = uri.getQuery();
											}
										} catch (NullPointerException ignored) {

										}

										// For example, extra path "/items/5" with query "q=1"
										// gives "/items/5?q=1"; an empty or missing query adds no
										// "?".
										String urlString =  extraParamsAsString + (additionalQueryParams == null || additionalQueryParams.length() <= 0 ?
												"" : "?" + additionalQueryParams);

										SyncUtils.genericDownloadAndParse(rec,
												Request.getOpuxRelayURL(rec, params.get(1), urlString), new SyncUtils.RunnableArg<JSONObject>() {

        						            @Override
											public void run(JSONObject jsonSyncItem) {
												jsonSyncItem.toString();

												try {
													// cache good responses; on 401 fall back to the cached copy
													if ((jsonSyncItem.has("status") && jsonSyncItem.getInt("status") != 401)|| !jsonSyncItem.has("status")) {
        							            		if (params.size() >= 4) {
        							            			Parser.saveJSONtoFile(jsonSyncItem,"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + "_" + StringUtils.sanitizeFileName(params.get(3)) + ".json", rec);
        							            		} else {
        							            			Parser.saveJSONtoFile(jsonSyncItem,"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + ".json", rec);
        							            		}
													} else {
														String opuxResponse = "";

														if (params.size() >= 4) {
															opuxResponse = Parser.readStringFromFile(
																	"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + "_" + StringUtils.sanitizeFileName(params.get(3)) + ".json", rec, true);
														} else {
															opuxResponse = Parser.readStringFromFile(
																	"opux_" + PrefsUtils.getUserId(rec) + "_" + StringUtils.sanitizeFileName(params.get(1)) + ".json", rec, true);
														}
														jsonSyncItem = new JSONObject(opuxResponse);
													}
													// When the current group id preference is above its
													// default of 0 and the fourth segment contains
													// "environment", the first "data" element gets that
													// group's name as "group_name".
													int groupId = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0);

													if (params.size() > 3 && params.get(3).contains("environment") && groupId > 0) {
														jsonSyncItem.getJSONArray("data").getJSONObject(0).put("group_name", rec.db.getGroup(groupId).getName());
													}
												} catch (JSONException je) {

												}

												String preparsedResponse = IntentUtils.preparseResponse(params, jsonSyncItem, rec);
        						            
        						                callback.onDataReady(preparsedResponse);
        						          
        						            }
        						        });
        							}
		        					
        						} catch (OnPointParseException e) {
        							// A parse failure is answered with only its status code, e.g.
        							// 403 gives {"status": 403}.
        							callback.onDataReady("{\"status\": " + e.getStatusCode() + "}");
        						}  catch (Exception e) {

        						}
                			}}).start();
		        	
		        	ArrayList<String> response = new ArrayList<String>();
		        	response.add("processing opux relay request and will send via onDataReady");
		        	return response;
    				} else if (params.size() >= 1 && params.get(0).equals("forums")) {
        				// Same shape as "library", using Downloader.downloadForumsList and
        				// forums.json.
        				new Thread(new Runnable() {
        					public void run() {
        						try {
									Downloader.downloadForumsList(rec, new UserEventListener() {
        						
	        						   
										@Override
										public void onUserEvent(String userEvent) {
	        								try {
	        									if (callback != null) {
	        										callback.onUserEvent(Path.SECURE_DIRECTORY + "/forums.json");
	        									}
	
	        									if (rec.getActiveFragment() instanceof UserEventListener) {
	        										if (params.size() > 1) {
	        											((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
	        										}
	        									}
	        								} catch (Exception e) {
	
	        								}
	        							}
	
										@Override
	        							public void onDataReady(String json) {
	
	        							}
	
	        						});
        						} catch (Exception e) {
        						}
        					
        				}}).start();
		        	
		        	ArrayList<String> response = new ArrayList<String>();
		        	response.add("processing forums response");
		        	return response;
				} else if (params.size() >= 1 && params.get(0).equals("mystatus")) {
					// Same shape as "library", using Downloader.getMyStatusDataFromServer and
					// my_status.json.
					new Thread(new Runnable() {
						public void run() {
							try {
								Downloader.getMyStatusDataFromServer(rec, new UserEventListener() {

									@Override
									public void onUserEvent(String userEvent) {
										try {
											if (callback != null) {
												callback.onUserEvent(Path.SECURE_DIRECTORY + "/my_status.json");
											}

											if (rec.getActiveFragment() instanceof UserEventListener) {
												if (params.size() > 1) {
													((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
												}
											}
										} catch (Exception e) {

										}
									}

									@Override
									public void onDataReady(String json) {

									}

								});
							} catch (Exception e) {
							}

						}}).start();

					ArrayList<String> response = new ArrayList<String>();
					response.add("processing mystatus response");
					return response;
				} else if (params.size() >= 1 && (params.get(0).equals("nuggets") || params.get(0).equals("announcements") ||
						params.get(0).equals("notifications") || params.get(0).equals("testsets") || params.get(0).equals("courses") ||
						params.get(0).equals("skillprofiles") || params.get(0).equals("scorm") || params.get(0).equals("activities") ||
						params.get(0).equals("games") || params.get(0).equals("assessments") || params.get(0).equals("hierarchies") ||
						params.get(0).equals("curriculum") )) {
        				new Thread(new Runnable() {
		        			public void run() {
		        				try {
									// Maps the segment to a record type and a root key. nuggets,
									// testsets, courses, activities, games and assessments use
									// their own name as root. "scorm" uses root "courses", and
									// announcements and notifications both use "messages".
									// skillprofiles, curriculum and hierarchies start with no
									// root. The initial "scorm"/"activities" pair is always
									// overwritten.
									String type = "scorm";
									String rootNode = "activities";

									if (params.get(0).equals("nuggets")) {
										type = "nugget";
										rootNode = "nuggets";
									} else if (params.get(0).equals("testsets")) {
										type = "testset";
										rootNode = "testsets";
									} else if (params.get(0).equals("courses")) {
										type = "course";
										rootNode = "courses";
									} else if (params.get(0).equals("skillprofiles")) {
										type = "skillprofile";
										rootNode = null;
									} else if (params.get(0).equals("curriculum")) {
										type = "curriculum";
										rootNode = null;
									} else if (params.get(0).equals("hierarchies")) {
										type = "hierarchy";
										rootNode = null;
									} else if (params.get(0).equals("scorm")) {
										type = "scorm";
										rootNode = "courses";
									} else if (params.get(0).equals("activities")) {
										type = "activity";
										rootNode = "activities";
									} else if (params.get(0).equals("games")) {
										type = "game";
										rootNode = "games";
									} else if (params.get(0).equals("assessments")) {
										type = "assessments";
										rootNode = "assessments";
									} else if (params.get(0).equals("announcements")) {
										type = "announcements";
										rootNode = "messages";
									} else if (params.get(0).equals("notifications")) {
										type = "notifications";
										rootNode = "messages";
									} else {
										type = null;
										rootNode = null;
									}

									JSONArray assignmentsRawList;
									JSONObject rootObject = new JSONObject();

									// Games, skill profiles, hierarchy, tests, activities,
									// announcements and notifications each have their own query;
									// other types go through getUserAssignments filtered by type.
									// Each list is turned into JSON with rec.gson and parsed back
									// into a JSONArray, so field names follow the Gson mapping of
									// the record classes.
									if ("game".equals(type)) {
										ArrayList<Game> games = rec.db.getUserGames(PrefsUtils.getUserId(rec));
										assignmentsRawList = new JSONArray(rec.gson.toJson(games));
									} else if ("curriculum".equals(type)) {
										// Curriculum and skill profiles come from one table, split
										// by the SQL fragment on skill_profile_type. Curriculum
										// then gets root "data", while skill profiles keep no root
										// and are sent as a bare array.
										assignmentsRawList = new JSONArray(rec.gson.toJson(rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec), "AND skill_profile_type = 'Curriculum' ")));
										rootNode = "data";
									} else if ("skillprofile".equals(type)) {
										assignmentsRawList = new JSONArray(rec.gson.toJson(rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec), "AND skill_profile_type != 'Curriculum' ")));
									} else if ("hierarchy".equals(type)) {
										// Hierarchy gets root "nodes" and the fixed wrapper fields
										// added below.
										assignmentsRawList = new JSONArray(rec.gson.toJson(rec.db.getHierarchy(PrefsUtils.getUserId(rec))));
										rootNode = "nodes";
									} else if ("assessments".equals(type)) {
										ArrayList<Test> tests = rec.db.getUserTests(PrefsUtils.getUserId(rec));
										assignmentsRawList = new JSONArray(rec.gson.toJson(tests));
									} else if ("activity".equals(type)) {
										ArrayList<com.garsavo.opmw.containers.Activity> activities = rec.db.getUserActivities(PrefsUtils.getUserId(rec));

										// replace the lite records with full activity details
										for (int i = 0; i < activities.size(); i++) {
											com.garsavo.opmw.containers.Activity activityLiteObject = activities.get(i);

											// Each lite record is replaced by the full one from
											// the view model, with one synchronous query per
											// activity on this background thread.
											com.garsavo.opmw.containers.Activity fullActivity = listViewmodel.getActivitySynchronous(PrefsUtils.getUserId(rec), activityLiteObject.getId());

											activities.set(i, fullActivity);

										}

										assignmentsRawList = new JSONArray(rec.gson.toJson(activities));
									} else if ("announcements".equals(type)) {
										ArrayList<Announcement> announcements = rec.db.getAnnouncements(PrefsUtils.getUserId(rec));
										assignmentsRawList = new JSONArray(rec.gson.toJson(announcements));
									} else if ("notifications".equals(type)) {
										ArrayList<Notification> notifications = rec.db.getNotifications(PrefsUtils.getUserId(rec));
										assignmentsRawList = new JSONArray(rec.gson.toJson(notifications));
									} else {
										ArrayList<Assignment> assignments = rec.db.getUserAssignments(PrefsUtils.getUserId(rec), null,
												false, false, false, true, type);
										assignmentsRawList = new JSONArray(rec.gson.toJson(assignments));
									}

									// With a root key, the array is wrapped in an object with
									// extra fields; without one, it is sent bare.
									if (rootNode != null) {

										if ("games".equals(rootNode)) {
											// Each game gets a "badges" array and a "trophies"
											// array, both from getUserGameBadges with last
											// argument 0 and 1 respectively, looked up by the
											// game's "game_id" field.
											for (int i = 0; i < assignmentsRawList.length(); i++) {
												assignmentsRawList.getJSONObject(i).put("badges",
														new JSONArray(rec.gson.toJson(
																rec.db.getUserGameBadges(PrefsUtils.getUserId(rec), assignmentsRawList.getJSONObject(i).getInt("game_id"), 0))));

												assignmentsRawList.getJSONObject(i).put("trophies",
														new JSONArray(rec.gson.toJson(
																rec.db.getUserGameBadges(PrefsUtils.getUserId(rec), assignmentsRawList.getJSONObject(i).getInt("game_id"), 1))));

											}

											rootObject.put("profile", new JSONObject(rec.gson
													.toJson(rec.db.getUserById(PrefsUtils.getUserId(rec)))));
											// An empty avatar hash gives an empty avatar;
											// otherwise the avatar is "gravatar" plus the user id,
											// e.g. user_id 17 gives "gravatar17".
											if (rootObject.getJSONObject("profile").getString("avatar_hash").equals("")) { // no avatar hash, so return an empty string
												rootObject.getJSONObject("profile").put("avatar",
														"");
											} else {
												rootObject.getJSONObject("profile").put("avatar",
														("gravatar" + rootObject
																.getJSONObject("profile")
																.getInt("user_id")));
											}

										} else if ("notifications".equals(type)) {
											// new_items is the count with the flag true, and
											// total_items the count with the flag false.
											rootObject.put("new_items", rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), true));
											rootObject.put("total_items", rec.db.getNumOfNotifications(PrefsUtils.getUserId(rec), false));
										} else if ("announcements".equals(type)) {
											rootObject.put("new_items", rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), true));
											rootObject.put("total_items", rec.db.getNumOfAnnouncements(PrefsUtils.getUserId(rec), false));
										} else if("data".equals(rootNode)) {
											// Curriculum output is
											// {"name":"curriculum","total_items":n,"data":[...]}.
											rootObject.put("name", "curriculum");
											rootObject.put("total_items", assignmentsRawList.length());
											rootObject.put("data", assignmentsRawList);
										} else if("nodes".equals(rootNode)) {
											// Hierarchy output carries a fixed status 200, vcode 0
											// and an empty vmsg beside name, total_items and
											// "nodes".
											rootObject.put("status", 200);
											rootObject.put("vcode", 0);
											rootObject.put("vmsg", "");
											rootObject.put("name", "hierarchy");
											rootObject.put("total_items", assignmentsRawList.length());
											rootObject.put("nodes", assignmentsRawList);
										}

										// None of the mapped roots is "raw", so here the array
										// always lands under the root key, e.g. under "messages"
										// for announcements.
										if ( !"raw".equals(rootNode)) {
											rootObject.put(rootNode, assignmentsRawList);
										}

										// Both routes here require a callback; without one the
										// call throws inside the thread and nothing is delivered.
										callback.onDataReady(rootObject.toString());
									} else {
										callback.onDataReady(assignmentsRawList.toString());
									}

								} catch(Exception e) {

								}

		        			}
		        		}).start();
		        	
		        	ArrayList<String> response = new ArrayList<String>();
		        	response.add("processing new GSON response for " + params.get(0) + "  and will send via onDataReady");
		        	return response;
    				} else if (params.size() >= 1 && (params.get(0).equals("playlists") || params.get(0).equals("branding") || params.get(0).equals("environment"))) {
        				new Thread(new Runnable() {
		        			public void run() {
		        				try {
		        					
									if (callback != null) {
										callback.onUserEvent(Path.SECURE_DIRECTORY + "/" + params.get(0) + ".json");
									} else {
										if (params.get(0).equals("environment")) {
											JSONObject obj = new JSONObject();
											obj.put("imgpath", Path.CONTENT_PROVIDER_PREFIX +  Path.THUMBNAIL_DIRECTORY + "/");
											obj.put("image_path", Path.CONTENT_PROVIDER_PREFIX +  Path.THUMBNAIL_DIRECTORY + "/");
											obj.put("platform", "android");
											
											if (rec.getActiveFragment() instanceof UserEventListener) {
												if (params.size() > 1) {
													((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "(\"" + URLEncoder.encode(obj.toString()) + "\")");
												}
											}
										}
									} 
		        				} catch (Exception e) {
		        				}
		        					
		        			}}).start();
		        	
		        	ArrayList<String> response = new ArrayList<String>();
		        	response.add("processing old .json file " + params.get(0) + " response");
		        	return response;
				} else if (params.size() >= 1 && params.get(0).equals("language")) {
					new Thread(new Runnable() {
						public void run() {
							try {
								if (callback != null) {
									// The language code preference defaults to "defen" when unset.
									// Phrases resolves the code to a file, and that file's
									// absolute path goes to the callback.
									String fileName = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen");
									File langFile = Phrases.getLanguageFile(fileName, false, rec);
									callback.onUserEvent(langFile.getAbsolutePath());
								}
							} catch (Exception e) {
							}
						}
					}).start();

					ArrayList<String> response = new ArrayList<String>();
					response.add("processing language response");
					return response;
					} else if (params.size() >= 1 && params.get(0).equals("games") && SyncUtils.isGatewayObsolete(rec, "5.6.0")) {
							
		    			new Thread(new Runnable() {
		    				public void run() {
		    					try {
		    						
		    						JSONObject gamesObj;
		    						if (!new File(Path.SECURE_DIRECTORY + "/game_list.json").exists()) {
		    							Parser.saveJSONtoFile("{\"status\": 204}", Path.CONTENT_DIRECTORY + "/games.json", rec, false);
		    						} else {
		    							gamesObj = new JSONObject(Parser.readStringFromFile(Path.SECURE_DIRECTORY + "/game_list.json", rec, false));
		    							final JSONArray games = gamesObj.getJSONArray("games");
		    							if (Connector.hasInternetConnection(rec)) {
		    								final JSONObject fgameObj = gamesObj;	
											SyncUtils.genericDownloadAndParse(rec, Request.getGameProfileURL(rec), new SyncUtils.RunnableArg<JSONObject>() {

												@Override
												public void run(JSONObject gameProfile) {
													Parser.parseGameProfile(gameProfile, rec);
		    							            
		    										try {
		    											JSONObject profileObj = gameProfile
		    													.getJSONObject("profile");
		    											
		    											if (profileObj.getString("avatar_hash").equals("")) { // no avatar hash, so return an empty string
		    												profileObj.put("avatar", "");
		    											} else {
		    												profileObj.put("avatar", ("gravatar" + profileObj.getInt("user_id")));
		    											}
		    											fgameObj.put("profile", profileObj);
		    										} catch (JSONException e) {
		    											
		    										}
												}});
										} else {
		    								// Offline, the avatar is a thumbnail path, e.g.
		    								// user_id 17 gives THUMBNAIL_DIRECTORY +
		    								// "/gravatar17". Online it is the bare "gravatar17".
		    								JSONObject profileObj = new JSONObject(Parser.readStringFromFile(Path.SECURE_DIRECTORY + "/game_profile.json", rec, false)).getJSONObject("profile");
		    								profileObj.put("avatar", Path.THUMBNAIL_DIRECTORY + "/" + "gravatar" + profileObj.getInt("user_id"));
		    								profileObj.put("avatar", Path.THUMBNAIL_DIRECTORY + "/" + "gravatar" + profileObj.getInt("user_id"));

		    								gamesObj.put("profile", profileObj);
		    							}

										for (int i = 0, size = games.length(); i < size; i++) {
											JSONObject game = games.getJSONObject(i);
		    								int gameId = game.getInt("game_id");
		    								if (Connector.hasInternetConnection(rec)) {		
		    									JSONObject objectItem = game;
		    									SyncUtils.genericDownloadAndParse(rec, Request.getGameBadgesURL(rec, game.getInt("game_id")), new SyncUtils.RunnableArg<JSONObject>() {

													@Override
													public void run(JSONObject gameBadges) {
														try {
		    													Parser.parseGameBadges(gameBadges, gameId, rec);

		    													String[] badgeTypes = new String[]{"badges", "trophies"};

		    													for (int j = 0; j < badgeTypes.length; j++) {
		    														String badgeType = badgeTypes[j];

		    														JSONArray objects = gameBadges.getJSONArray(badgeType);
		    														for (int k = 0, size2 = objects.length(); k < size2; k++) {
		    															JSONObject item = objects.getJSONObject(k);
		    															// Each badge gets a thumbnail path, e.g. badge_id 3
		    															// gives THUMBNAIL_DIRECTORY + "/badge3".
		    															item.put("badge_file", Path.THUMBNAIL_DIRECTORY + "/" + "badge" + item.getInt("badge_id"));
		    														}

		    														objectItem.put(badgeType, objects);
		    													}
													} catch (JSONException je) {
		    													
		    												}
													}});
		    								} else {
		    									JSONObject gameBadges = new JSONObject(Parser.readStringFromFile(Path.SECURE_DIRECTORY + "/game_badge_" + game.getInt("game_id") + ".json", rec, false));
		    		    							
												try {
		    										Parser.parseGameBadges(gameBadges, gameId, rec);

													String[] badgeTypes = new String[]{"badges", "trophies"};

													for (int j = 0; j < badgeTypes.length; j++) {
														String badgeType = badgeTypes[j];

														JSONArray objects = gameBadges.getJSONArray(badgeType);
														for (int k = 0, size2 = objects.length(); k < size2; k++) {
															JSONObject objectItem = objects.getJSONObject(k);
															objectItem.put("badge_file", Path.THUMBNAIL_DIRECTORY + "/" + "badge" + objectItem.getInt("badge_id"));
														}

														game.put(badgeType, objects);
													}
												} catch (JSONException je) {
													
												}
		    								}
										}

		    							Parser.saveJSONtoFile(gamesObj.toString(), Path.CONTENT_DIRECTORY + "/games.json", rec, false);
		    						}
		    						
		    						if (callback != null) {
		    							callback.onUserEvent(Path.CONTENT_DIRECTORY + "/games.json");
									}
		    					} catch (Exception e) {
		    						
		    					}
		    				}
		    			}).start();
		    			
		    			ArrayList<String> response = new ArrayList<String>();
		    			response.add("processing massive games response");
		    			return response;
		    			
    				} else if (params.size() >= 3 && params.get(0).equals("game") && params.get(1).equals("leaderboard")) {
            			//pull leaderboard from connector
    				
            			new Thread(new Runnable() {
        					// The third segment is the game id. Online, the leaderboard is
        					// downloaded and saved as "/leaderboard<id>.json", its sync time is
        					// stored, and its leaders are parsed; a parse failure goes to the
        					// token check. Offline, a {"status": 204} placeholder is written only
        					// if no cached file exists. The callback gets the SECURE_DIRECTORY
        					// path either way.
        					public void run() {
	        					try {
	        						
	        						final int gameId = Integer.parseInt(params.get(2));
	        						String JSONLeaderboardFile = "/leaderboard" + gameId + ".json";

									if( Connector.hasInternetConnection(rec)) {
										try {
											final ArrayList<JSONObject> leaderboards = new ArrayList<JSONObject>();

											SyncUtils.genericDownloadAndParse(rec,
													Request.getGameLeaderboardURL(rec, gameId), new SyncUtils.RunnableArg<JSONObject>() {

														@Override
														public void run(JSONObject gameLeaderboards) {
															Parser.saveJSONtoFile(gameLeaderboards, JSONLeaderboardFile, rec);

															if (rec.db != null) {
																rec.db.updateLeaderboardLastSyncTime(gameId, System.currentTimeMillis());
															}

															leaderboards.add(gameLeaderboards);

															Parser.parseGameLeaders(gameLeaderboards, gameId, rec);
														}
													});

										}  catch (OnPointParseException pe) {
											SyncUtils.isTokenStillAuthorized(rec, pe.getStatusCode(), pe.getvCode(), true);
										}

									} else {
										if (!(new File(Path.SECURE_DIRECTORY + JSONLeaderboardFile).exists())) {
											Parser.saveJSONtoFile("{\"status\": 204}", Path.SECURE_DIRECTORY + JSONLeaderboardFile, rec, false);
										}

									}

	        						if (callback != null) {
	        							callback.onUserEvent(Path.SECURE_DIRECTORY + JSONLeaderboardFile);
	        						}
	        					} catch (Exception e) {
	        						
	        					}
        					}
            			}).start();
    				
            			ArrayList<String> response = new ArrayList<String>();
  			    		response.add("processing leaderboard response");
  			    		return response;
    						
    				} else if (params.size() >= 1 && params.get(0).equals("game")) {
    					// With gamification off for the customer, the callback gets "" and
    					// "javascript:void()" is returned at once, before any game sub-command
    					// runs.
    					if (!rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_enabled_gamification", false)) {
    						if (callback != null) {
    							callback.onUserEvent("");
    						}
    						
    						ArrayList<String> response = new ArrayList<String>();
        			    	response.add("javascript:void()");
        			    	return response;
    					}
						// "list" fetches the thumbnail of each of the user's games in turn before
						// the callback gets the path of game_list.json. "profile" reads the
						// current user and gives the path of game_profile.json.
						if (params.size() >= 2 && (params.get(1).equals("profile") || params.get(1).equals("list"))) {
		        			// list downloads the game thumbnails
		        			new Thread(new Runnable() {
		        				public void run() {
		        					try {
		        						if (params.get(1).equals("list")) {
		        							for (Game game : rec.db.getUserGames(PrefsUtils.getUserId(rec))) {
		        								Downloader.getGameThumbnail(rec, game, null);
		        							}
		        						}
		        						
		        						if (params.get(1).equals("profile")) {
		        							final User currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));
		        							
		        							new Thread(new Runnable() {
												
												@Override
												public void run() {

													FileUtils.getUserGravatar(rec, 0, 
															currentUser.getOplsID(), ("avatar" + currentUser.getUserID()), currentUser.getAvatarSize(), false);
												}
											});
		        						}

		        						if (callback != null) {
		        							callback.onUserEvent(Path.SECURE_DIRECTORY + "/game_" + params.get(1) + ".json");
		        						}
		        					} catch (Exception e) {

		        					}
		        				}

		        			}).start();
	        				
		        		} else if (params.size() >= 2 && params.get(1).equals("badges") && params.size() >= 3 && !params.get(2).equals("")) {
		            			// Needs a non-empty third segment, which only names the file sent
		            			// to the callback, e.g. "game/badges/all" gives
		            			// game_badges_all.json. Badges are fetched for every game of the
		            			// user, and a parse failure sends that game's status to the token
		            			// check.
		            			new Thread(new Runnable() {
		            				public void run() {
		            					
		            					for (Game game : rec.db.getUserGames(PrefsUtils.getUserId(rec))) {
			            					int gameId = game.getId();
		            						try {
		            							
												SyncUtils.genericDownloadAndParse(rec, Request.getGameBadgesURL(rec, gameId), new SyncUtils.RunnableArg<JSONObject>() {

													@Override
													public void run(JSONObject jsonSyncItem) {
		            						            	Parser.parseGameBadges(jsonSyncItem, gameId, rec);
		            						            }});
		            						} catch (OnPointParseException pe) {
		            							SyncUtils.isTokenStillAuthorized(rec, pe.getStatusCode(), pe.getvCode(), true);
		            						}
		            					
		            					}
		            					try {
		    	        					if (callback != null) {
		    	        						callback.onUserEvent(Path.SECURE_DIRECTORY + "/game_" + params.get(1) + "_" + params.get(2) + ".json");
		    	        					}
		    	        				} catch (Exception e) {
		
		    	        				}
		            				}
		            			}).start();
		        		}
	        		}
	        	}
	        	
				break;
			case "epub":
				// Answered synchronously, e.g. path "bookmark/ch3/12" returns
				// ["epub-bookmark","ch3","12"]; the third element appears only when it is given.
				if (params.size() >= 2 && params.get(0).equals("bookmark")) {
					ArrayList<String> bookmarkResponse = new ArrayList<String>();
					bookmarkResponse.add("epub-bookmark");
					bookmarkResponse.add(params.get(1));
					if (params.size() > 2) {
						bookmarkResponse.add(params.get(2));
					}
					return bookmarkResponse;
				}
				break;
			case "game":
				if (params.size() >= 2 && params.get(0).equals("demo")) {
					// "demo" adds a GameFragment for the game url in the second segment to
					// R.id.details of the passed activity, with a back-stack entry. It therefore
					// needs a non-null activity that has that container.
					FragmentTransaction gameTransaction = activity.getSupportFragmentManager().beginTransaction();
					bundle = new Bundle();
					bundle.putString("com.garsavo.opmw.gameurl", params.get(1));
					GameFragment gameFragment = GameFragment.newInstance(bundle);
					gameTransaction.add(R.id.details, gameFragment, "game");
					gameTransaction.addToBackStack(null);
					gameTransaction.commit();
				} else if (params.size() >= 2 && params.get(0).equals("leaderboard")) {
					activity.getSupportFragmentManager().beginTransaction();
					// "leaderboard" opens GameDetailFragment full screen for the id in the second
					// segment, on its "leaders" tab.
					bundle = new Bundle();
					bundle.putInt("com.garsavo.opmw.id", Integer.parseInt(params.get(1)));
					bundle.putString("tab", "leaders");
					rec.setPendingFragment(GameDetailFragment.newInstance(bundle), "game");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				}
				break;
			case "register":
				// The registration code is the first segment. The intent is built from the active
				// activity but is started on the passed activity, which is then finished, and
				// activities above StartActivity are cleared.
				if (params.size() >= 1) {
					Intent intent = new Intent(rec.getActiveActivity(), StartActivity.class);
					intent.putExtra("com.garsavo.opmw.register", true);
					intent.putExtra("com.garsavo.opmw.registercode", params.get(0));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					activity.startActivity(intent);
					activity.finish();
				}
				break;
			case "menu":
				// In the two-pane layout (a FragmentLayout whose left pane is a visible
				// MainFragment), the assignments list replaces the details pane in place with a
				// back-stack entry; otherwise it opens full screen.
				if (params.size() >= 1 && params.get(0).equals("assignments")) {
					if (activity != null && activity instanceof FragmentLayout
							&& activity.getSupportFragmentManager().findFragmentById(R.id.leftpane).isVisible()
							&& activity.getSupportFragmentManager().findFragmentById(R.id.leftpane).getClass().getSimpleName().equals("MainFragment")) {
						activity.getSupportFragmentManager().beginTransaction()
								.replace(R.id.details, AssignmentsFragment.newInstance(), "assignments")
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack("assignments")
								.setBreadCrumbShortTitle(rec.phrases.getPhrase("app_name"))
								.commit();
					} else {
						Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
						rec.setPendingFragment(AssignmentsFragment.newInstance(), "assignments");
						intent.putExtra("fragment", "fragmenttransaction");
						activity.startActivity(intent);
					}
				} else if (params.size() >= 1 && params.get(0).equals("game")) {
					// Same result as the "game" host's leaderboard action, with the id read from
					// the third segment.
					if (params.size() >= 3 && params.get(1).equals("leaderboard")) {
						activity.getSupportFragmentManager().beginTransaction();
						bundle = new Bundle();
						bundle.putInt("com.garsavo.opmw.id", Integer.parseInt(params.get(2)));
						bundle.putString("tab", "leaders");
						rec.setPendingFragment(GameDetailFragment.newInstance(bundle), "game");
						Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "fragmenttransaction");
						activity.startActivity(intent);
					}
				} else if (params.size() >= 1 && params.get(0).equals("required")) {
					// required, optional and learningpaths all open AssignmentsListFragment, each
					// setting one different boolean flag and parking the fragment under its own
					// tag.
					bundle = new Bundle();
					bundle.putBoolean("com.garsavo.opmw.required", true);
					rec.setPendingFragment(AssignmentsListFragment.newInstance(bundle), "required");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("optional")) {
					bundle = new Bundle();
					bundle.putBoolean("com.garsavo.opmw.optional", true);
					rec.setPendingFragment(AssignmentsListFragment.newInstance(bundle), "optional");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("learningpaths")) {
					bundle = new Bundle();
					bundle.putBoolean("com.garsavo.opmw.skillprofiles", true);
					rec.setPendingFragment(AssignmentsListFragment.newInstance(bundle), "learningpaths");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("playlists")) {
					bundle = new Bundle();
					bundle.putBoolean("com.garsavo.opmw.group", true);
					rec.setPendingFragment(PlaylistsFragment.newInstance(bundle), "playlists");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("activities")) {
					// "activities" sets both the activities flag and the required flag.
					bundle = new Bundle();
					bundle.putBoolean("com.garsavo.opmw.activities", true);
					bundle.putBoolean("com.garsavo.opmw.required", true);
					rec.setPendingFragment(AssignmentsListFragment.newInstance(bundle), "activities");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("messages")) {
					rec.setPendingFragment(MessagesFragment.newInstance(), "messages");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("announcements")) {
					bundle = new Bundle();
					bundle.putString("com.garsavo.opmw.messagetype", "announcement");
					rec.setPendingFragment(ListMessagesFragment.newInstance(bundle), "listmessages");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("notifications")) {
					bundle = new Bundle();
					bundle.putString("com.garsavo.opmw.messagetype", "notification");
					rec.setPendingFragment(ListMessagesFragment.newInstance(bundle), "listmessages");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("search")) {
					rec.setPendingFragment(SearchFragment.newInstance(null), "search");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("networks")) {
					rec.setPendingFragment(MyNetworksFragment.newInstance(null), "networks");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("blogs")) {
					rec.setPendingFragment(BlogsFragment.newInstance(null), "blogs");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("forums")) {
					// For example, "forums/12/Help" opens forum 12 titled "Help"; an empty name
					// falls back to the "forums" phrase. Gateways obsolete against "6.7.0" get the
					// native fragments, and newer ones the web view. A non-numeric id opens
					// nothing, and the break leaves the whole switch, so the forum list is not
					// opened instead.
					if (params.size() >= 2 && !params.get(1).equals("")) {
						try {
							int forumId = Integer.parseInt(params.get(1));
							String forumName = "";
							if (params.size() >= 3) {
								forumName = params.get(2);
							}
							bundle = new Bundle();
							bundle.putString("com.garsavo.opmw.forum", forumName.equals("") ? rec.phrases.getPhrase("forums") : forumName);
							bundle.putLong("com.garsavo.opmw.id", forumId);
							if (SyncUtils.isGatewayObsolete(rec, "6.7.0")) {
								rec.setPendingFragment(ForumItemsFragment.newInstance(bundle), "forumid");
							} else {
								rec.setPendingFragment(ForumsWebView.Companion.newInstance(bundle), "forumid");
							}
							Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
							intent.putExtra("fragment", "fragmenttransaction");
							activity.startActivity(intent);
						} catch (NumberFormatException nfe) {
						}
						break;
					}
					if (SyncUtils.isGatewayObsolete(rec, "6.7.0")) {
						rec.setPendingFragment(ForumsFragment.newInstance(null), "forums");
					} else {
						rec.setPendingFragment(ForumsWebView.Companion.newInstance(new Bundle()), "forums");
					}
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("mymedia")) {
					rec.setPendingFragment(MyMediaFragment.newInstance(null), "mymedia");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("images")) {
					rec.setPendingFragment(MyPicturesFragment.newInstance(null), "images");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("video")) {
					rec.setPendingFragment(MyVideosFragment.newInstance(null), "video");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("audio")) {
					rec.setPendingFragment(MyPodcastsFragment.newInstance(null), "audio");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("uploadhistory")) {
					rec.setPendingFragment(RecordedMediaFragment.newInstance(null), "uploadhistory");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("status")) {
					rec.setPendingFragment(StatusFragment.newInstance(), "status");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("mystatus")) {
					// Without an activity, the standalone MyStatusScreen opens on the active
					// activity; with one, the full-screen fragment route is used.
					if (activity == null) {
						Intent intent = new Intent(rec.getActiveActivity(), MyStatusScreen.class);
						rec.getActiveActivity().startActivity(intent);
					} else {
						rec.setPendingFragment(MyStatusFragment.newInstance(), "mystatus");
						Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "fragmenttransaction");
						activity.startActivity(intent);
					}
				} else if (params.size() >= 1 && params.get(0).equals("devicestatus")) {
					rec.setPendingFragment(DeviceStatusFragment.Companion.newInstance(), "devicestatus");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("downloadutility")) {
					// Same choice as "mystatus", between FileTransferManagerScreen and its
					// fragment.
					if (activity == null) {
						Intent intent = new Intent(rec.getActiveActivity(), FileTransferManagerScreen.class);
						rec.getActiveActivity().startActivity(intent);
					} else {
						rec.setPendingFragment(FileTransferManagerFragment.Companion.newInstance(), "downloadutility");
						Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "fragmenttransaction");
						activity.startActivity(intent);
					}
				} else if (params.size() >= 1 && params.get(0).equals("about")) {
					Intent intent = new Intent(rec.getActiveActivity(), AboutScreen.class);
					rec.getActiveActivity().startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("setup")) {
					// Opens LoginScreen in settings mode and clears the activities above it.
					Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);
					intent.putExtra("com.garsavo.opmw.settings", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					rec.getActiveActivity().startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("games")) {
					rec.setPendingFragment(GamesNavigationFragment.newInstance(null), "gameNav");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("gameprofiles")) {
					// For example, "gameprofiles/4/leaders" opens game 4 on tab "leaders"; without
					// a third segment the tab is "". A non-numeric id opens nothing. With no id,
					// the games list opens only when an activity was passed.
					if (params.size() >= 2 && !params.get(1).equals("")) {
						try {
							int gameId = Integer.parseInt(params.get(1));
							bundle = new Bundle();
							bundle.putInt("com.garsavo.opmw.id", gameId);
							bundle.putString("tab", params.size() >= 3 ? params.get(2) : "");
							rec.setPendingFragment(GameDetailFragment.newInstance(bundle), "gameid");
							Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
							intent.putExtra("fragment", "fragmenttransaction");
							activity.startActivity(intent);
						} catch (NumberFormatException nfe) {
						}
						break;
					}
					if (activity != null) {
						rec.setPendingFragment(GamesListFragment.newInstance(), "gameprofiles");
						Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
						intent.putExtra("fragment", "fragmenttransaction");
						activity.startActivity(intent);
					}
				} else if (params.size() >= 1 && params.get(0).equals("myprofile")) {
					rec.setPendingFragment(GameProfileFragment.newInstance(null), "myprofile");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && params.get(0).equals("activitystream")) {
					rec.setPendingFragment(GameStreamFragment.newInstance(), "activitystream");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				} else if (params.size() >= 1 && (params.get(0).equals("howtoplay") || params.get(0).equals("howto"))) {
					rec.setPendingFragment(GameHowToPlayFragment.newInstance(null), "gamehowtoplay");
					Intent intent = new Intent(activity, FullScreenFragmentActivity.class);
					intent.putExtra("fragment", "fragmenttransaction");
					activity.startActivity(intent);
				}
				break;
    		case "action":
			    // The first segment picks the sub-action; a link with no segments throws here and
			    // returns an empty list.
			    switch(params.get(0)) {
					// Only the caller handles this; it receives "exitcourse" as the single
					// element.
					case "exitcourse":
						ArrayList<String> forwardResponse = new ArrayList<String>();
						forwardResponse.add("exitcourse");

						return forwardResponse;

					// For example, "proxyjs/doX()" returns "javascript:doX()" for the caller to
					// run. With a single segment, only the empty list comes back.
					case "proxyjs":
				        if (params.size() >= 2) {
				        	ArrayList<String> forwardResponse2 = new ArrayList<String>();
				        	forwardResponse2.add("javascript:" + params.get(1));
		    	        	
			    	        return forwardResponse2;
	    	        	}
	    	        	break;
					case "qrcode":
						// The zxing integrator starts the scan from the active activity, and the
						// scan result is delivered to that activity, not here.
						new IntentIntegrator(rec.getActiveActivity()).initiateScan();
						break;
				    case "taketest":
				    	if (params.size() >= 2) {
			        		// Sent again as host "assessment" with launch flag "true", and then
			        		// "forwarded_request" is returned.
			        		handleCellCastProtocolLinks(Uri.parse("cellcast://assessment/" + params.get(1) + "/true"), rec, activity);

			        		ArrayList<String> forwardResponseTaketest = new ArrayList<String>();
			        		forwardResponseTaketest.add("forwarded_request");

							return forwardResponseTaketest;
				        }
				    	break;
				    case "keyboard":
				    	InputMethodManager imm = (InputMethodManager) rec.getSystemService(
			                    Context.INPUT_METHOD_SERVICE);
			            // Toggles the soft keyboard: it shows as forced when hidden, and hides
			            // only when it was shown implicitly.
			            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				    	break;
				    case "downloadupdate":
				    		
				    		// Asks FullScreenFragmentActivity to show a CustomDialogFragment with
				    		// _id 18. It passes the url from the second segment and the version
				    		// from the third when present, and clears the current task.
				    		Intent intent = new Intent(rec.context,
									FullScreenFragmentActivity.class);
				    		
				    		intent.putExtra("fragment",
									"CustomDialogFragment");
				            intent.putExtra("_id", 18);
				    		if (params.size() >= 2) {
				    			intent.putExtra("url", Uri.parse(params.get(1)).toString());
				    		}
				    		if (params.size() >= 3) {
				    			intent.putExtra("version", params.get(2));
				    		}
			    	        
					        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		                   
		                    rec.startActivity(intent);
				    	break;
				    // "newbrowser" and "externalbrowser" share one path. The second segment is the
				    // target url, already decoded, such as the one wrapped by the https handling
				    // of external links.
				    case "newbrowser":
				    case "externalbrowser":
				    	if (params.size() >= 2) {
				    		Uri myUri = Uri.parse(params.get(1));
				    		
				    		// With no Custom Tabs browser, the ACTION_VIEW handlers for text/html
				    		// are collected, skipping one fixed package. With two or more, the
				    		// first becomes the chooser target and the rest its initial intents,
				    		// e.g. A, B, C gives a chooser on A that also offers B and C. With one
				    		// or none, the untargeted view intent is started on the active
				    		// activity, and a missing handler is ignored.
				    		if ( CustomTabsHelper.getPackageNameToUse(activity) == null) {
				    		Intent newBrowser = new Intent(Intent.ACTION_VIEW);
				    	      newBrowser.setDataAndType(myUri, "text/html");
				    	      PackageManager pm = activity.getPackageManager();
				    	      
				    	      List<ResolveInfo> resInfos = pm.queryIntentActivities(newBrowser, 0);
				    	      
				    	      // offer every handler except the excluded package
				    	      List<Intent> targetedShareIntents = new ArrayList<Intent>();
				    	      for (ResolveInfo resInfo : resInfos) {
				    	                String packageNameInner = resInfo.activityInfo.packageName;
				    	                if(!"com.example.hostapp".equals(packageNameInner)) {
					    	                Intent intentInner = new Intent(Intent.ACTION_VIEW);
					    	                intentInner.setDataAndType(myUri, "text/html");
					    	                intentInner.setPackage(packageNameInner);
					    	                targetedShareIntents.add(intentInner);
				    	                }
				    	      }
				    		  if (targetedShareIntents.size() > 1) {
				    			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Open file with");
				    	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

				    	        activity.startActivity(chooserIntent);
				    		  } else {
										try {
											rec.getActiveActivity().startActivity(newBrowser);
										} catch (ActivityNotFoundException notFound) {
										}

				    		  }
				    		} else {
							// When a Custom Tabs browser is available, the tab gets a dark grey
							// toolbar, is pinned to one fixed browser package, and carries a
							// referrer extra made of "2//" plus the app's package name.
							CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        	builder.setToolbarColor(Color.DKGRAY);
                        	CustomTabsIntent customTabsIntent = builder.build();
                        	customTabsIntent.intent.setPackage("com.android.chrome");
                        	customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                                    2 + "//" + rec.getPackageName());

							customTabsIntent.launchUrl(rec.getActiveActivity(), myUri);
				    		}
				    	} 
				    	break;
					case "open_secure":
						if (params.size() >= 2) {
							String integrativeApp = params.get(1);
							String paramString = "";
							if (params.size() >= 3) {
								paramString = Uri.decode(params.get(2)) + "&";
							}
							Uri myUri = Uri.parse("https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/" +
									Uri.decode(integrativeApp) + "/?" + paramString + "token=" + PrefsUtils.getToken(rec));
							Intent secureViewer = new Intent(Intent.ACTION_VIEW);
							secureViewer.setDataAndType(myUri, "text/html");

							try{
								rec.getActiveActivity().startActivity(secureViewer);
							} catch (ActivityNotFoundException notFound) {
							}
						}
						break;
				    case "openapp":
				    	if (params.size() >= 2) {
				    			final String delimiter = "|";
								// The credentials are the session token under token auth and the
								// stored password otherwise. Each app below joins fields with "|"
								// and Base64-encodes the result. Base64.DEFAULT output contains
								// line breaks, ending with one, and is appended to the URL as
								// produced.
								String sessionCredentials = SessionUtils.isAuthUsingTokens(rec) ? PrefsUtils.getToken(rec) : PrefsUtils.getPassword(rec);
								String saveDocURL;
				    			if (params.get(1).equals("opdirectory")) {
				    				// For opdirectory, "<user>|<credentials>|opdirectory|0" is
				    				// encoded into mpp, and segments from index 2 on are appended,
				    				// joined by "&".
				    				String oppm = PrefsUtils.getUsername(rec) +  delimiter + sessionCredentials + delimiter + "opdirectory" ;
									oppm += delimiter + 0;
					
									String token = Base64.encodeToString(oppm.getBytes(), Base64.DEFAULT);
					
									saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/"
											+ "opdirectory/" + "Launch" + "?mpp=" + token;
									
									if (params.size() > 2) {
		    							saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(2, params.size()), "&");
		    						}
				    			} else if (params.get(1).equals("oppm")) {
									// For oppm, e.g. user "u" and token "t" under token auth with
									// third segment "5" encode "u|t|token|5"; without a third
									// segment the last field is "0". Extras start at index 3.
									String oppm = PrefsUtils.getUsername(rec) +  delimiter + sessionCredentials
												+ delimiter + ( SessionUtils.isAuthUsingTokens(rec) ? "token" : "standard");

									oppm += delimiter + (params.size() > 2 ? params.get(2) : "0");
				        	
				        		String token = Base64.encodeToString(oppm.getBytes(), Base64.DEFAULT);
				        		
				        		saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/"
										+ "oppm" + "?mpp="
										+ token;
				        		
				        		if (params.size() > 3) {
	        						saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(3, params.size()), "&");
	        					}
				        } else if (params.get(1).equals("opportal")) {
							String opportal = "";

							// opportal fills the string only when the third segment is "library";
							// otherwise an empty string is encoded.
							if (params.size() >= 3 && params.get(2).equals("library")) {
								opportal = PrefsUtils.getUsername(rec) + delimiter + sessionCredentials
										+ delimiter + (SessionUtils.isAuthUsingTokens(rec) ? "token" : "standard") + delimiter + "library";
							}

							String token = Base64.encodeToString(opportal.getBytes(), Base64.DEFAULT);

							saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/"
									+ "opportal" + "?mpp=" + token;

							if (params.size() > 3) {
								saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(3, params.size()), "&");
							}
				        } else if (params.get(1).equals("opcv")) {
							String opcv = "";
							
							// For opcv, the user name is included only without token auth, and the
							// parameter key is "mtp" under token auth and "mpp" otherwise. For
							// example, token auth with segments "x" and "2" encodes "t|x|2".
							// Extras start at index 4.
							if (!SessionUtils.isAuthUsingTokens(rec)) {
								opcv += PrefsUtils.getUsername(rec) +  "|";
							}
							
							opcv += sessionCredentials + "|";
	    				    
	    				    if (params.size() > 2) {
	    				    	opcv += params.get(2);
	    				    }
	    				    
	    				    opcv += "|" + (params.size() > 3 ? params.get(3) : "0");
				        	
				        	String token = Base64.encodeToString(opcv.getBytes(), Base64.DEFAULT);
				        	
				        	saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/"
				        			+ "opcv/launch" + "?" + (SessionUtils.isAuthUsingTokens(rec) ? "mtp" : "mpp") + "="
									+ token;
						if (params.size() > 4) {
	        						saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(4, params.size()), "&");
	        					}
		    	        	} else if (params.get(1).equals("opdoc")) {
							String opdoc = "";
							
							// opdoc uses the same layout as opcv, with "0" defaults for both
							// fields and the key "uxpp".
							if (!SessionUtils.isAuthUsingTokens(rec)) {
								opdoc += PrefsUtils.getUsername(rec) +  "|";
							}
							
				    			opdoc += sessionCredentials + "|" + (params.size() > 2 ? params.get(2) : "0") + "|" + (params.size() > 3 ? params.get(3) : "0");
				        	
				        	String token = Base64.encodeToString(opdoc.getBytes(), Base64.DEFAULT);
				        	
				        	saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec))
				        			+ "/" + "opdoc/Launch" + "?" + "uxpp" + "="
										+ token;

				        	if (params.size() > 4) {
        						saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(4, params.size()), "&");
        					} 
				    	} else if (params.get(1).equals("opux")) {
				    	String opux = "";
						
						// opux uses the same layout as opdoc, sent to "opux/login" under the key
						// "mtp" whatever the auth mode.
						if (!SessionUtils.isAuthUsingTokens(rec)) {
							opux += PrefsUtils.getUsername(rec) +  "|";
						}
						
			    			opux += sessionCredentials + "|"
					    			+ (params.size() > 2 ? params.get(2) : "0") + "|"
					    			+ (params.size() > 3 ? params.get(3) : "0");
			        	
			        	String token = Base64.encodeToString(opux.getBytes(), Base64.DEFAULT);
			        	
			        	saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec))
			        			+ "/" + "opux/login" + "?" + "mtp" + "="
									+ token;

			        	if (params.size() > 4) {
    						saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(4, params.size()), "&");
    					} 
				    	} else if(params.get(1).equals("opuxviewer")){

						    // opuxviewer sends no encoded string: the remaining segments form the
						    // path and the credentials go as the plain token parameter. For
						    // example, "openapp/opuxviewer/reports/7" gives
						    // ".../opux/viewer/reports/7?token=<credentials>". With no further
						    // segments, the path ends in "/".
						    StringBuilder viewerURL = new StringBuilder();
						    viewerURL.append("https://");
						    viewerURL.append(Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)));
						    viewerURL.append("/");
						    viewerURL.append("opux/viewer");
						    viewerURL.append("/");
						    viewerURL.append(StringUtils.joinArrayToString(params.subList(2, params.size()), "/"));
						    viewerURL.append("?");
						    viewerURL.append("token=");
						    viewerURL.append(sessionCredentials);

						    saveDocURL = viewerURL.toString();
					    } else {
			        		// any other app name is used as the launch path
			        		String appLaunch = "";
			        		
			        		// Any other name becomes the path, under mpp, with an empty default
			        		// for the third field and "0" for the fourth.
			        		if (!SessionUtils.isAuthUsingTokens(rec)) {
								appLaunch += PrefsUtils.getUsername(rec) +  "|";
							}
							
				    			appLaunch += sessionCredentials + "|"
				    				+ (params.size() > 2 ? params.get(2) : "") + "|"
					    			+ (params.size() > 3 ? params.get(3) : "0");
				        	String token = Base64.encodeToString(appLaunch.getBytes(), Base64.DEFAULT);
				        	
				        	saveDocURL = "https://" + Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec))
				        			+ "/" + params.get(1) + "?" + "mpp" + "="
									+ token;

				        	if (params.size() > 4) {
        						saveDocURL += "&" + StringUtils.joinArrayToString(params.subList(4, params.size()), "&");
        					} 
					    }

				    	// The link's own query is appended after an "&".
				    	if (uri.getQuery() != null) {
				    		saveDocURL += "&" + uri.getQuery();
				    	}

				    	// A callback receives the URL and loads it itself. Without a callback, a
				    	// Custom Tabs tab is launched from the application context, which needs
				    	// FLAG_ACTIVITY_NEW_TASK. The service binding warms the client when it
				    	// connects, and the launch does not wait for it.
				    	if (callback != null) {
				    		callback.onUserEvent(saveDocURL);
				    	} else {
				    		Uri appUri = Uri.parse(saveDocURL);
				    		CustomTabsServiceConnection mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
				                @Override
				                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
				                    client.warmup(0);
				                    client.newSession(null);
				                }
				                @Override
								public void onServiceDisconnected(ComponentName name) {
				                }
				            };
				            CustomTabsClient.bindCustomTabsService(rec.context, rec.getPackageName(), mCustomTabsServiceConnection);
					    	CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
				            CustomTabsIntent customTabsIntent = builder.build();
				            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, 2 + "//" + rec.getPackageName());
				            customTabsIntent.launchUrl(rec.context, appUri);
				    	}
				    }     		
				    	break;
				    case "downloadandview":
				    	if (params.size() >= 1) {
				    	 
						// The url is the second segment, so a link holding only "downloadandview"
						// throws here and returns an empty list.
						final String url = params.get(1);
						downloadAndView(url, rec, activity);
				    	}
				    	break;
				    case "sync":
				    	// Starts a full sync and returns "startsyncing" at once.
				    	SyncUtils.sync(rec, true);
				    	ArrayList<String> forwardResponseSync = new ArrayList<String>();
			        	forwardResponseSync.add("startsyncing");
			    	        
				        return forwardResponseSync;
				    case "rating":
	    				
	    				// For example, "rating/nugget/42" opens nugget 42 through the full gated
	    				// path, with rating requested and content not launched at once.
	    				if (params.size() >= 3 && !params.get(1).equals("")) {
		    				String type = params.get(1);
		    				launchFragment(activity, Integer.parseInt(params.get(2)), type, false, false, true, rec);
	    				}
	    				break;
				    case "assign":
				    	// Segments are type, id, an optional launch flag (default true) and an
				    	// optional detail flag (default true), e.g. "assign/course/8/true/false".
				    	// A syncing dialog tagged "dialog43" is shown, the item is added and
				    	// synced, and a listener launches it once the sync ends. "assigned" is
				    	// returned in every case, even when segments are missing or a step fails.
				    	if (params.size() >= 3 && !params.get(1).equals("")) {
				    		try {
				    			final String syncItemType = params.get(1);
		    					final int itemId = Integer.parseInt(params.get(2));

		    					boolean launchContentImmediately = true;
		    					if (params.size() >= 4) {
		    						launchContentImmediately = Boolean.valueOf(params.get(3));
		    					}

								boolean showCourseDetailScreen = true;
								if (params.size() >= 5) {
									showCourseDetailScreen = Boolean.valueOf(params.get(4));
								}
								boolean showCourseDetailScreenInner = showCourseDetailScreen;

		    					// Show the syncing item dialog only if not already showing
		    					try {
			    					// The lookup uses the active fragment's manager, or the passed
			    					// activity's when there is no active fragment; the dialog is
			    					// then shown in that same place.
			    					Fragment fm = rec.getActiveFragment();
			    				
			    					Fragment prev = null;
			    					if (fm != null) {
			    						if (rec.getActiveFragment().getFragmentManager() != null) {
			    							prev = rec.getActiveFragment().getFragmentManager().findFragmentByTag("dialog43");
			    						}
			    					} else {
			    						if (activity != null && activity.getSupportFragmentManager() != null) {
			    							prev = activity.getSupportFragmentManager().findFragmentByTag("dialog43");
			    						}
			    					}
			    					
			    					if (prev == null) {

			    						Bundle bundleInner = new Bundle();
			    						bundleInner.putString("message", rec.phrases.getPhrase("syncing_item"));
			    						CustomDialogFragment dialogFragment = CustomDialogFragment
			    								.newInstance(DialogID.SYNCING, bundleInner);
			    						dialogFragment.subscribeToDialogEvents(new DialogEventListener() {
			    							@Override
			    							public void onButtonClicked(int buttonId,
			    									Bundle param) {

			    								if (buttonId == 0 && param.containsKey("cancel")) {
			    									param.getBoolean("cancel");
			    								}
			    							}
			    						});
			    						if (rec.getActiveFragment() != null) {
			    							dialogFragment.show(rec.getActiveFragment().getFragmentManager(), "dialog43");
			    						} else {
			    							if (activity != null) {
			    								dialogFragment.show(activity.getSupportFragmentManager(), "dialog43");
			    							}
			    						}
			    					}
		    					} catch (Exception e) {
		    					}
                    
		    					//store offline so that if the app is removed it continues to persist
		    					if (SyncUtils.isGatewayObsolete(rec, "6.0.0") || syncItemType.equals("skillprofile")) { 
                                    Updater.updateAssignmentAddedToSyncPlaylist(itemId, syncItemType, rec);
                    			}

								// curricula are added as skill profiles
								String addItemType = syncItemType;
								// Curriculum items are added and synced under the skill-profile
								// type.
								if (syncItemType.equals("curriculum")) {
									addItemType = "skillprofile";
								}

		    					Updater.addAssignment(itemId, addItemType, rec);
                    
		    					final String syncItemTypeInner = syncItemType;
				    			if (syncItemType.equals("skillprofile") && SyncUtils.isGatewayObsolete(rec, "6.8.80.3")) {
									SyncUtils.syncWhenUpdatesExist(rec);
                				} else {
                					SyncUtils.syncItem(rec, addItemType, itemId);
                				}

				    			final boolean launchImmediatelyFinal = launchContentImmediately;
								final boolean showCourseDetailScreenFinal = showCourseDetailScreenInner;
				    			
				    			// Registered after the sync request. It reacts only to SYNC_END
				    			// and removes itself then, so a later sync end does not launch
				    			// again.
				    			SyncUtils.addSyncListener(new SyncListener() {

								@Override
								public void onSyncStatusChanged(
										String[] message, Bundle bundle,
										int syncStatus) {

									if (syncStatus == SyncListener.SYNC_END) {
										// remove the sync dialog when done syncing
										if (rec.getActiveFragment() != null) {
											Fragment prev = rec.getActiveFragment().getFragmentManager()
													.findFragmentByTag("dialog43");
											if (prev != null && prev.isAdded()) {
												rec.getActiveFragment().getFragmentManager().beginTransaction()
														.remove(prev).commit();
											}
										}

										// For example, "assign/course/8/true/false" with a
										// supported SCORM record re-dispatches host "scorm" with
										// path "8/false", so the detail flag lands in the
										// launch-flag position of the type branch. Skill profiles
										// are never launched here.
										if (launchImmediatelyFinal && !syncItemTypeInner.equals("skillprofile")) {
											
											
											String itemType = syncItemTypeInner;
											
											// a course may be stored as a SCORM item
											if (syncItemTypeInner.equals("course")) {
												Assignment check = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), itemId, "scorm");
										
												if (check != null && check.isTypeSupported()) {
													itemType = "scorm";
												}
											}
											
											Assignment assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), itemId, itemType);
												
											// unsupported items are not launched
											if (assignment != null && assignment.isTypeSupported()) {
												
												Uri uri = Uri.parse("cellcast://" + itemType + "/" + itemId + "/" + showCourseDetailScreenFinal);
												
												handleCellCastProtocolLinks(uri, rec, rec.getActiveActivity());
											}
										}
                                    
										// The listener removes itself on the first SYNC_END,
										// before the delayed reset below.
										SyncUtils.removeSyncListener(this);
										//remove launch flag to prevent triggering cellcast action with every message open event
										new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
											public void run() {
												InitialChecks.setWAITING_FOR_INITIAL_LAUNCH_SYNCITEM(false);
											}
										}, 1500);
									}
                                
								}
							});
                    
	    				}catch(Exception e) {

                    }
	    			}
			    	ArrayList<String> forwardResponseAssign = new ArrayList<String>();
			    	forwardResponseAssign.add("assigned");
			    	return forwardResponseAssign;
				case "unassign":
					// The id defaults to 0 without a third segment. For example,
					// "unassign/nugget/42/onDone" marks nugget 42 unassigned, syncs, and sends
					// javascript:onDone("nugget",42) to the callback. "unassigned" is returned
					// whatever happened.
					if (params.size() >= 2 && !params.get(1).equals("")) {
						try {
							String unassignType = params.get(1);
							int unassignId = 0;
							if (params.size() >= 3) {
								unassignId = Integer.parseInt(params.get(2));
							}
							Updater.updateAssignmentUnassigned(unassignId, unassignType, rec);
							SyncUtils.syncWhenUpdatesExist(rec);
							if (params.size() >= 4) {
								String jsCallback = params.get(3);
								if (callback != null) {
									callback.onUserEvent("javascript:" + jsCallback + "(\"" + unassignType + "\"," + unassignId + ")");
								}
							}
						} catch (Exception e) {
						}
					}
					ArrayList<String> forwardResponseUnassign = new ArrayList<String>();
					forwardResponseUnassign.add("unassigned");
					return forwardResponseUnassign;
				case "getlibrary":
					// Not wrapped in a new thread here, unlike the data library branch. When the
					// refresh reports back, the active fragment's JavaScript function named in the
					// second segment is called; a missing second segment throws inside that
					// handler and is swallowed.
					SearchFragment.startLibraryUpdateDownloadThread(rec, null, null, null, new UserEventListener() {

						@Override
						public void onUserEvent(String event) {
							try {
								if (rec.getActiveFragment() instanceof UserEventListener) {
									((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
								}
							} catch (Exception e) {

							}
						}

						@Override
						public void onDataReady(String data) {

						}

					}, true);
					break;
				case "getstatus":
					// Same download as the data mystatus branch, but it answers only the active
					// fragment, by calling the JavaScript function in the second segment.
					new Thread(new Runnable() {
						public void run() {
							try {
								Downloader.getMyStatusDataFromServer(rec, new UserEventListener() {

									@Override
									public void onUserEvent(String userEvent) {
										try {
											if (rec.getActiveFragment() instanceof UserEventListener) {
												((UserEventListener) rec.getActiveFragment()).onUserEvent("javascript:" + params.get(1) + "()");
											}
										} catch (Exception e) {

										}
									}

									@Override
									public void onDataReady(String json) {

									}

								});
							} catch (Exception e) {
							}
						}}).start();
					break;
				case "delete":
					// The id defaults to 0. A thread deletes four content files derived from the
					// stored record: both content paths, the encrypted path and the secure main
					// file. The database record itself is not touched here.
					if (params.size() >= 2 && !params.get(1).equals("")) {
						try {
							final String deleteType = params.get(1);
							final int deleteId = params.size() >= 3 ? Integer.parseInt(params.get(2)) : 0;
							// remove the downloaded content files of the item
							new Thread(new Runnable() {
								public void run() {
									Assignment assignment = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), deleteId, deleteType);
									new File(FileUtils.getAssignmentContentPath(assignment, true, rec)).delete();
									new File(FileUtils.getAssignmentContentPath(assignment, false, rec)).delete();
									new File(FileUtils.getEncryptedAssignmentContentPath(assignment, false, rec)).delete();
									new File(FileUtils.secureAssignmentMainFilePath(assignment, rec)).delete();
								}
							}).start();
						} catch (NumberFormatException nfe) {
						}
					}
					break;
				case "favorite":
					// Needs four segments: type, id and a flag read with Boolean.parseBoolean, so
					// only "true" in any case counts as true, e.g. "favorite/nugget/42/true". The
					// update is then synced.
					if (params.size() >= 4 && !params.get(1).equals("")) {
						try {
							Updater.updateFavorite(rec, params.get(1),
									params.size() >= 3 ? Integer.parseInt(params.get(2)) : 0,
									params.size() >= 4 ? Boolean.parseBoolean(params.get(3)) : false);
							SyncUtils.syncWhenUpdatesExist(rec);
						} catch (NumberFormatException nfe) {
						}
					}
					break;
				case "showstandard":
					// If the details pane already holds a ShortcutFragment, the left pane is made
					// visible on the UI thread in a FragmentLayout. Otherwise, a saved shortcut (a
					// preference other than "none") is placed in the details pane with its saved
					// id, defaulting to -1.
					if(activity != null) {
						if (activity.getSupportFragmentManager().findFragmentById(R.id.details) instanceof ShortcutFragment) {
							if (activity instanceof FragmentLayout) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										final View view = activity.findViewById((R.id.leftpane));
										if (view != null) {
											view.setVisibility(View.VISIBLE);
										}
									}

								});
							}
						} else {
							if (!rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut",
									"none").equals("none")) {
								FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

								Fragment fragment = new ShortcutFragment();
								Bundle argumentsForShortcutFragment = new Bundle();
								argumentsForShortcutFragment.putInt("com.garsavo.opmw.shortcutid",
										rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1));
								fragment.setArguments(argumentsForShortcutFragment);

								fragmentTransaction.replace(R.id.details, fragment, "shortcut").addToBackStack(null).commit();
							}
						}
					}

					// Whatever happened above, the standard UI is then rebuilt on the UI thread.
					// In landscape, a MainFragment forced to standard UI goes in the left pane and
					// a BrandingFragment with the activity's extras goes in details. In portrait,
					// a MainFragment goes in details. With a null activity this line throws, and
					// the call returns an empty list instead of "showstandard".
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
							if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								Bundle arg = new Bundle();
								arg.putBoolean("forceStandardUi", true);
								MainFragment mainFragment = MainFragment.newInstance(arg);
								fragmentTransaction.replace(R.id.leftpane, mainFragment, "main");

								Fragment fragment = new BrandingFragment();
								fragment.setArguments(activity.getIntent().getExtras());
								fragmentTransaction.replace(R.id.details, fragment, "brand");
							} else {
								MainFragment fragment = new MainFragment();
								fragmentTransaction.replace(R.id.details, fragment);
							}


							fragmentTransaction.commit();

							// commit only schedules the transaction, so this lookup can still
							// return a "main" fragment from before it runs; whichever fragment is
							// found is shown.
							Fragment fragmentTagMain = activity.getSupportFragmentManager().findFragmentByTag("main");
							if (fragmentTagMain != null) {
								activity.getSupportFragmentManager().beginTransaction().show(fragmentTagMain).commit();
							}

						}

					});
					
	    			ArrayList<String> forwardResponseShowStandard = new ArrayList<String>();
		    		forwardResponseShowStandard.add("showstandard");
		    			
		    		return forwardResponseShowStandard;
				case "logout":
					// The session is ended first. If there is an active activity, it is finished
					// and then used to start StartActivity with the back stack cleared; otherwise
					// the application context starts it with FLAG_ACTIVITY_NEW_TASK.
					SessionUtils.endUserSession(rec);
					Intent intentLogout = new Intent(rec.getActiveActivity(), StartActivity.class);
                    intentLogout
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (rec.getActiveActivity() != null) {
                        rec.getActiveActivity().finish();

                        rec.getActiveActivity().startActivity(intentLogout);
                    } else {
                        intentLogout
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        rec.startActivity(intentLogout);
                    }
                    
                    ArrayList<String> forwardResponseLogout = new ArrayList<String>();
			    	forwardResponseLogout.add("logged out");
			    	
			        return forwardResponseLogout;
		    	case "selectui": case "chooseui":
					// Resets the saved shortcut id to -1 before restarting StartActivity with
					// overrideAction "multi_ui". Here the new activity is started before the
					// current one is finished, the reverse of the logout order.
					rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
					Intent intentSelectUi = new Intent(rec.getActiveActivity(), StartActivity.class);
                    intentSelectUi
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intentSelectUi.putExtra("overrideAction", "multi_ui");

                    if (rec.getActiveActivity() != null) {
                        rec.getActiveActivity().startActivity(intentSelectUi);
                        rec.getActiveActivity().finish();
                    } else {
                        intentSelectUi
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        rec.startActivity(intentSelectUi);
                    }
                    
                    ArrayList<String> forwardResponseSelectUi = new ArrayList<String>();
			    	forwardResponseSelectUi.add("select ui: StartActive called with extra overrideAction=multi_ui");
			    	
			        return forwardResponseSelectUi;
				case "updateavatar":
					// Opens MyPicturesFragment full screen from the active activity, in a
					// self-contained avatar-upload mode with a phrase-based title and description.
					Bundle pictureBundle = new Bundle();
					pictureBundle.putString("com.garsavo.opmw.from", "forumAvatar");
					pictureBundle.putBoolean("selfcontained", true);
					pictureBundle.putString("title", rec.phrases.getPhrase("upload_avatar"));
					pictureBundle.putString("description", rec.phrases.getPhrase("upload_avatar_description"));

					rec.setPendingFragment(MyPicturesFragment.newInstance(pictureBundle), "mypictures");

					Intent intentAvatar = new Intent(rec.getActiveActivity(),
							FullScreenFragmentActivity.class);
					intentAvatar.putExtra("fragment", "fragmenttransaction");
					rec.getActiveActivity().startActivity(intentAvatar);

					break;
				case "notification":
					// For example, "notification/delete/5" deletes notification 5 and syncs;
					// "delete" without an id throws and returns an empty list.
					if (params.size() >= 2 && (params.get(1).equals("delete"))) {
						Updater.deleteNotification(Integer.parseInt(params.get(2)), rec);
						SyncUtils.syncWhenUpdatesExist(rec);
					}
					break;

				}
    			break;
    		default:
    			break;
    	}
		} catch (Exception e) {
		}
		// Reached by every branch that breaks, by unknown hosts and sub-actions, and after any
		// swallowed exception.
		return new ArrayList<String>();
    }


	
}
