package com.garsavo.opmw.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.SyncCompleteEvent;
import com.garsavo.opmw.connection.SyncListener;
import com.garsavo.opmw.constants.UpdateType;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Branding;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.UserState;
import com.garsavo.opmw.containers.UserUpdate;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Constructor;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Downloader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Runs the sync with the gateway: the queued updates are sent, the user's data is pulled (a full
 * sync object the first time, afterwards only the sections the state call reports as changed) and
 * parsed into the database, which acknowledges it, and the files the data names are queued.
 */
public class SyncUtils {
	private static final boolean DBG = false;
	private static final String LOG_TAG = "SyncUtils";

	/**
	 * Called with each JSON object that genericDownloadAndParse obtains.
	 */
	public interface RunnableArg<T extends JSONObject> {
		void run(T object);
	}

	private static final Object LOCK = new Object();
	private static volatile boolean syncing = false;
	private static volatile boolean manualSync = false;
	private static final List<SyncListener> listeners = new CopyOnWriteArrayList<SyncListener>();

	/** Pending update types sent in one request each, with their wrapper and URL (see Updater). */
	private static final int[] BATCHED_UPDATE_TYPES = {UpdateType.STANDARD, UpdateType.STATUS, UpdateType.ASSESSMENT,
			UpdateType.PAGETIME, UpdateType.SCORM, UpdateType.SCORM_INTERACTIONS, UpdateType.ACTIVITY, UpdateType.CHALLENGE_LIST,
			UpdateType.RATING, UpdateType.LIKE, UpdateType.FAVORITES, UpdateType.LOG_ACCESS};
	/** Pending update types sent one row per request: buffered xAPI and OPUX. */
	private static final int[] SINGLE_UPDATE_TYPES = {UpdateType.OP_BUFFERED_XAPI, UpdateType.OP_BUFFERED_SEARCH_XAPI,
			UpdateType.OP_OPSTORE_XAPI, UpdateType.OP_BUFFERED_OPUX};

	public static boolean isSyncing() {
		return syncing;
	}

	/**
	 * True while a sync asked for by the user (or by the app on the user's behalf) is pending or
	 * running, as opposed to the scheduled background sync.
	 */
	public static boolean isManualSync() {
		return manualSync;
	}

	public static void addSyncListener(SyncListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public static void removeSyncListener(SyncListener listener) {
		listeners.remove(listener);
	}

	public static void sync(ApplicationState rec, boolean isManual) {
		sync(rec, isManual, new Bundle());
	}

	/**
	 * Starts a sync on its own thread unless one is already running. The flags are passed to the
	 * listeners and the SyncCompleteEvent; "eraseandresync", "isregistration", "sharedGroup" > 0 or
	 * "fullsync" ask for a full sync, "xapi_only" sends only the stored xAPI statements.
	 */
	public static void sync(final ApplicationState rec, boolean isManual, final Bundle flags) {
		if (isManual) manualSync = true;
		new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName("SyncThread");
				if (!isSyncing()) doSync(rec, flags);
			}
		}).start();
	}

	public static void syncIfAutoSync(ApplicationState rec) {
		if (rec.db != null && rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_sync", true)) {
			sync(rec, false);
		}
	}

	public static void syncWhenUpdatesExist(ApplicationState rec) {
		syncWhenUpdatesExist(rec, new Bundle());
	}

	public static void syncWhenUpdatesExist(ApplicationState rec, Bundle flags) {
		if (rec.db == null) return;
		int userId = PrefsUtils.getUserId(rec);
		if (rec.db.userUpdatesExist(userId, false) || rec.db.userXAPIUpdateExist(userId)) {
			sync(rec, false, flags);
		}
	}

	/**
	 * Sends the queued updates on the calling thread and returns when they are sent (waiting for a
	 * running sync first).
	 */
	public static void syncWhenUpdatesExistAndBlock(ApplicationState rec) {
		if (rec.db == null) return;
		synchronized (LOCK) {
			int userId = PrefsUtils.getUserId(rec);
			if (rec.db.userUpdatesExist(userId, true) || rec.db.userXAPIUpdateExist(userId)) {
				sendPendingUpdates(rec, true, false);
			}
		}
	}

	/**
	 * Forwards the stored xAPI statements to the LRS on its own thread.
	 */
	public static void forwardLRSStatements(ApplicationState rec) {
		Bundle flags = new Bundle();
		flags.putBoolean("xapi_only", true);
		sync(rec, false, flags);
	}

	public static void doSync(ApplicationState rec) {
		doSync(rec, new Bundle());
	}

	/**
	 * The whole sync, run on the calling thread. Listeners, the active screen and EventBus
	 * (SyncCompleteEvent) hear of its start and end.
	 */
	public static void doSync(ApplicationState rec, Bundle flags) {
		if (flags == null) flags = new Bundle();
		synchronized (LOCK) {
			syncing = true;
			try {
				notifyStateChange(rec, SyncListener.SYNC_START, flags);
				if (rec.db == null || PrefsUtils.getServer(rec).equals("") || !Connector.hasInternetConnection(rec.context)) return;
				int userId = PrefsUtils.getUserId(rec);
				boolean xapiOnly = flags.getBoolean("xapi_only", false);

				sendPendingUpdates(rec, manualSync, xapiOnly);
				if (xapiOnly) return;

				resumePendingUploads(rec);

				boolean full = flags.getBoolean("eraseandresync", false) || flags.getBoolean("isregistration", false)
						|| flags.getInt("sharedGroup", 0) > 0 || flags.getBoolean("fullsync", false) || getLastLoginTime(rec) == -1;
				int status = full ? fullSync(rec) : deltaSync(rec);
				if (DBG) Logger.log(LOG_TAG, "sync (full=" + full + ") ended with " + status);
				if (status == HttpURLConnection.HTTP_OK) {
					rec.db.updateLastSyncTime(userId, rec.obfuscator.obfuscate("lastsync" + System.currentTimeMillis()));
					rec.db.updateSyncCount(userId, false);
					queueDownloads(rec);
				}
			} catch (Exception e) {
				if (DBG) Logger.log(LOG_TAG, e);
			} finally {
				syncing = false;
				manualSync = false;
				notifyStateChange(rec, SyncListener.SYNC_END, flags);
				EventBus.getDefault().post(new SyncCompleteEvent(flags));
			}
		}
	}

	/**
	 * Sends the queued updates, then fetches and stores the one item (for example one just
	 * assigned from the catalog).
	 */
	public static void syncItem(final ApplicationState rec, final String type, final int id) {
		new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName("SyncItemThread");
				Bundle flags = new Bundle();
				flags.putString("syncitem", type);
				flags.putInt("syncitemid", id);
				synchronized (LOCK) {
					syncing = true;
					try {
						notifyStateChange(rec, SyncListener.SYNC_START, flags);
						if (rec.db == null || !Connector.hasInternetConnection(rec.context)) return;
						sendPendingUpdates(rec, true, false);
						ValueHolder<Integer> code = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
						JSONObject item = downloadJSON(rec, Request.getSyncItemURL(rec, type, id), code);
						if (item != null && isResponseValid(rec, item)) {
							Parser.parseDirtySections(item, null, true, rec, true);
							queueDownloads(rec);
						}
					} catch (Exception e) {
						if (DBG) Logger.log(LOG_TAG, e);
					} finally {
						syncing = false;
						notifyStateChange(rec, SyncListener.SYNC_END, flags);
						EventBus.getDefault().post(new SyncCompleteEvent(flags));
					}
				}
			}
		}).start();
	}

	/**
	 * Queues the assignments' package downloads in the low priority queue.
	 */
	public static void syncAssignmentFiles(final ApplicationState rec, final ArrayList<Assignment> assignments) {
		rec.useTransferService(new Runnable() {
			public void run() {
				if (rec.assignmentPool != null) rec.assignmentPool.addLowPriorityAssignments(assignments);
			}
		});
	}

	public static void syncSharedContentCatalog(final int sharedCatalogId, final String groupPassword, final ApplicationState rec) {
		new Thread(new Runnable() {
			public void run() {
				Thread.currentThread().setName("SharedCatalogThread");
				try {
					genericDownloadAndParse(rec, Request.getSharedContentCatalogURL(sharedCatalogId, groupPassword, rec), new RunnableArg<JSONObject>() {
						public void run(JSONObject catalog) {
							Parser.parseSharedContentCatalog(catalog, rec);
						}
					});
					notifyActiveScreen(rec, ApplicationEventListener.STATE_UPDATE_COMPLETED, new Bundle());
				} catch (OnPointParseException e) {
					isTokenStillAuthorized(rec, e.getStatusCode(), e.getvCode(), false);
				} catch (Exception e) {
					if (DBG) Logger.log(LOG_TAG, e);
				}
			}
		}).start();
	}

	/**
	 * Downloads the URL (on the calling thread) and hands its JSON to the runnable. Throws when the
	 * download fails, the answer is no JSON, or it carries a validation code.
	 */
	public static void genericDownloadAndParse(ApplicationState rec, String url, RunnableArg runnable) throws OnPointParseException {
		ValueHolder<Integer> code = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
		String response = rec.connector.downloadString(url, code, 0, true);
		if (response == null || code.getValue() != HttpURLConnection.HTTP_OK) {
			throw new OnPointParseException("download failed", code.getValue() == HttpURLConnection.HTTP_OK ? -602 : code.getValue());
		}
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
			throw new OnPointParseException("not a JSON object", code.getValue());
		}
		int vCode = json.optInt("vcode", 0);
		if (vCode != 0) {
			throw new OnPointParseException("validation code " + vCode, json.optInt("status", code.getValue()), vCode, json.optString("vmsg", ""));
		}
		runnable.run(json);
	}

	/**
	 * Acts on a failed answer: a validation code goes to the validation handling (token renewal
	 * for codes 11 and 12), a 401 with token authentication renews the token. Returns whether the
	 * credentials are still good.
	 */
	public static boolean isTokenStillAuthorized(ApplicationState rec, int status, int vCode, boolean isUserRequestedAction) {
		return isTokenStillAuthorized(rec, status, vCode, "", isUserRequestedAction);
	}

	private static boolean isTokenStillAuthorized(ApplicationState rec, int status, int vCode, String vMessage, boolean isUserRequestedAction) {
		if (vCode != 0) {
			Activity activity = rec.getActiveActivity();
			if (activity != null) {
				ValidationUtils.processActivityValidationRequest(activity, vCode, vMessage, isUserRequestedAction, rec);
			} else if (vCode == 11 || vCode == 12) {
				SessionUtils.tokenReauth(SessionUtils.TOKEN_REAUTH_END_ACTION_SYNC, vCode, 200, null, true, rec);
			}
			return false;
		}
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			if (SessionUtils.isAuthUsingTokens(rec)) {
				SessionUtils.tokenReauth(SessionUtils.TOKEN_REAUTH_END_ACTION_SYNC, 12, 200, null, isUserRequestedAction, rec);
			}
			return false;
		}
		return true;
	}

	/**
	 * True when the gateway's version (customer preference) is older than the given dotted
	 * version; an unknown version counts as older.
	 */
	public static boolean isGatewayObsolete(ApplicationState rec, String version) {
		String gateway = "0";
		try {
			gateway = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gateway_version", "0");
		} catch (Exception e) {
		}
		String[] have = gateway.trim().split("\\.");
		String[] want = version.trim().split("\\.");
		for (int i = 0; i < Math.max(have.length, want.length); i++) {
			int h = i < have.length ? versionPart(have[i]) : 0;
			int w = i < want.length ? versionPart(want[i]) : 0;
			if (h != w) return h < w;
		}
		return false;
	}

	private static int versionPart(String part) {
		try {
			return Integer.parseInt(part.replaceAll("[^0-9].*$", ""));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The time of the last successful sync, readable, or "" when there was none.
	 */
	public static String getLastSync(ApplicationState rec) {
		long time = getLastLoginTime(rec);
		return time == -1 ? "" : TimeUtils.getReadableTimeString(time, rec);
	}

	/**
	 * The time (ms) the user last reached the gateway with a successful sync, -1 when never.
	 */
	public static long getLastLoginTime(ApplicationState rec) {
		try {
			return Long.parseLong(rec.obfuscator.unobfuscate(rec.db.getLastSyncTime(PrefsUtils.getUserId(rec))).replace("lastsync", ""));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The full sync object (or the changes since timeStamp), {} when it cannot be had.
	 */
	public static JSONObject getSyncObject(ApplicationState rec, String timeStamp, ValueHolder<Integer> errorCode) {
		errorCode.setValue(HttpURLConnection.HTTP_OK);
		JSONObject json = downloadJSON(rec, timeStamp == null ? Request.getSyncURL(rec) : Request.getSyncURL(rec, timeStamp), errorCode);
		return json != null ? json : new JSONObject();
	}

	public static void notifyOfSyncProgress(String progress, ApplicationState rec) {
		Bundle bundle = new Bundle();
		bundle.putString("progress", progress);
		notifyStateChange(rec, SyncListener.SYNC_STATUS, bundle);
	}

	private static int fullSync(ApplicationState rec) {
		ValueHolder<Integer> code = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
		String url = "syncchange".equals(getSyncMethod(rec)) ? Request.getSyncChangeURL(rec, true) : Request.getSyncURL(rec);
		JSONObject json = downloadJSON(rec, url, code);
		if (json == null) return code.getValue();
		if (!isResponseValid(rec, json)) return -1;
		Parser.parseAllSections(json, rec);
		return HttpURLConnection.HTTP_OK;
	}

	/**
	 * Asks the gateway which sections changed and pulls only those.
	 */
	private static int deltaSync(ApplicationState rec) {
		ValueHolder<Integer> code = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
		JSONObject stateJson = downloadJSON(rec, Request.getUserStateURL(rec), code);
		if (stateJson == null) return code.getValue();
		UserState state = Parser.parseUserState(stateJson);
		if (state.getVCode() != 0 || state.getStatus() != HttpURLConnection.HTTP_OK) {
			isTokenStillAuthorized(rec, state.getStatus(), state.getVCode(), state.getVMessage(), manualSync);
			return -1;
		}
		String sections = getDirtySections(state);
		if (sections.length() == 0) return HttpURLConnection.HTTP_OK;

		// the changes since the last acknowledged sync; the answer may name its sections itself
		JSONObject json = downloadJSON(rec, Request.getSyncChangeURL(rec, false), code);
		if (json == null) return code.getValue();
		if (!isResponseValid(rec, json)) return -1;
		Parser.parseDirtySections(json, json.optString("sections", sections), false, rec, true);
		return HttpURLConnection.HTTP_OK;
	}

	private static String getSyncMethod(ApplicationState rec) {
		return rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sync_method", "sync2");
	}

	/**
	 * The section names that Parser.parseDirtySections matches, for the flags the state call set.
	 */
	private static String getDirtySections(UserState state) {
		StringBuilder sb = new StringBuilder();
		if (state.isEnvironmentDirty()) sb.append("env,");
		if (state.areNuggetsDirty() || state.areSyncNuggetDirty()) sb.append("nugget,");
		if (state.areCoursesDirty() || state.areSyncCourseDirty()) sb.append("course,");
		if (state.areScormCoursesDirty()) sb.append("scorm,");
		if (state.areTestSetsDirty()) sb.append("testset,");
		if (state.areSkillProfilesDirty()) sb.append("skillprofiles,");
		if (state.areActivitiesDirty()) sb.append("activities,");
		if (state.areEventsDirty()) sb.append("event,");
		if (state.areAssessmentsDirty()) sb.append("assessments,");
		if (state.areNotificationsDirty()) sb.append("notifications,");
		if (state.areAnnouncementsDirty()) sb.append("announcements,");
		if (state.arePlaylistsDirty()) sb.append("playlists,");
		if (state.arePhoneNumbersDirty()) sb.append("phonenumbers,");
		if (state.isBrandingDirty()) sb.append("branding,");
		if (state.areLanguagesDirty()) sb.append("languages,");
		if (state.isAccessMapDirty()) sb.append("accesshours,");
		if (state.isShortcutDirty()) sb.append("shortcut,ui1,");
		if (state.isHierarchyDirty()) sb.append("display_hierarchy,");
		return sb.toString();
	}

	/**
	 * A sync answer with a validation code is handed to the validation handling and not parsed.
	 */
	private static boolean isResponseValid(ApplicationState rec, JSONObject json) {
		int vCode = json.optInt("vcode", 0);
		if (vCode == 0) return true;
		isTokenStillAuthorized(rec, json.optInt("status", HttpURLConnection.HTTP_OK), vCode, json.optString("vmsg", ""), manualSync);
		return false;
	}

	private static JSONObject downloadJSON(ApplicationState rec, String url, ValueHolder<Integer> code) {
		String response = rec.connector.downloadString(url, code, 0, true);
		if (response == null || code.getValue() != HttpURLConnection.HTTP_OK) {
			if (code.getValue() == HttpURLConnection.HTTP_UNAUTHORIZED) isTokenStillAuthorized(rec, code.getValue(), 0, manualSync);
			return null;
		}
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			code.setValue(-602);
			return null;
		}
	}

	/**
	 * Sends the queued updates (Updater) and the stored xAPI statements; each row is removed once
	 * the gateway accepted it. Unless forced, rows tried in the last ten minutes wait.
	 */
	private static void sendPendingUpdates(ApplicationState rec, boolean force, boolean xapiOnly) {
		int userId = PrefsUtils.getUserId(rec);
		if (!xapiOnly) {
			for (int type : BATCHED_UPDATE_TYPES) {
				ArrayList<UserUpdate> updates = rec.db.getUserUpdates(userId, type, true, force);
				if (updates.isEmpty()) continue;
				String combined = Constructor.combineUpdates(updates);
				String url, body;
				switch (type) {
					case UpdateType.ASSESSMENT: url = Request.getAssessmentResultsURL(rec); body = Constructor.wrapAssessmentUpdateJSON(combined); break;
					case UpdateType.PAGETIME: url = Request.getPagetimeURL(rec); body = Constructor.wrapPagetimeUpdateJSON(combined); break;
					case UpdateType.SCORM: url = Request.getScormUpdateURL(rec); body = Constructor.wrapScormUpdateJSON(combined); break;
					case UpdateType.ACTIVITY: url = Request.getActivitiesUpdateURL(rec); body = Constructor.wrapActivitiesUpdateJSON(combined); break;
					case UpdateType.CHALLENGE_LIST: url = Request.postChallengeListURL(rec); body = Constructor.wrapChallengeListUpdateJSON(combined); break;
					case UpdateType.RATING: url = Request.getRatingsUpdateURL(rec); body = Constructor.wrapRatingsUpdateJSON(combined); break;
					case UpdateType.LOG_ACCESS: url = Request.postLogAccessURL(rec); body = Constructor.wrapGenericUpdateJSON(combined, "logaccess"); break;
					case UpdateType.SCORM_INTERACTIONS: url = Request.getScormInteractionsUpdateURL(rec); body = Constructor.wrapScormInteractionsUpdateJSON(combined); break;
					case UpdateType.FAVORITES: url = Request.getFavoritesURL(rec); body = Constructor.wrapFavoritesUpdateJSON(combined); break;
					case UpdateType.LIKE: url = Request.getLikesUpdateURL(rec); body = Constructor.wrapLikeUpdateJSON(combined); break;
					default: url = Request.getUpdateURL(rec); body = Constructor.wrapUpdateJSON(combined); break;
				}
				if (rec.connector.sendUpdateRequest(url, body, 0) == HttpURLConnection.HTTP_OK) {
					for (UserUpdate update : updates) rec.db.deleteUserPendingUpdate(update.getUpdateID());
				}
			}
		}

		for (int type : SINGLE_UPDATE_TYPES) {
			for (UserUpdate update : rec.db.getUserUpdates(userId, type, true, force)) {
				String url, body = update.getUpdateText();
				if (type == UpdateType.OP_BUFFERED_XAPI) url = Request.getGenericBufferedXApiURL(rec);
				else if (type == UpdateType.OP_BUFFERED_SEARCH_XAPI) url = Request.getSearchBufferedXApiURL(rec);
				else if (type == UpdateType.OP_OPSTORE_XAPI) url = Request.getOPStoreXApiURL(rec);
				else {
					try {
						JSONObject opux = new JSONObject(body);
						url = Request.getOpuxRelayURL(rec, opux.getString("url"), null);
						body = opux.optString("body", "");
					} catch (Exception e) {
						rec.db.deleteUserPendingUpdate(update.getUpdateID());
						continue;
					}
				}
				if (rec.connector.sendUpdateRequest(url, body, 0) == HttpURLConnection.HTTP_OK) {
					rec.db.deleteUserPendingUpdate(update.getUpdateID());
				}
			}
		}

		sendLRSStatements(rec, userId);
	}

	/**
	 * Sends the statements the players stored (table xapi) to the customer's LRS, each with its
	 * own method, query, content type and xAPI version.
	 */
	private static void sendLRSStatements(ApplicationState rec, int userId) {
		ArrayList<XAPI> statements = rec.db.getXAPIUpdates(userId);
		if (statements == null || statements.isEmpty()) return;
		String endpoint = Converter.INSTANCE.removeProtocol(rec.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(rec),
				"cust_pref_xapi_endpoint", PrefsUtils.getServer(rec) + "/oplrs/rst", rec));
		StringBuilder sent = new StringBuilder();
		for (XAPI xapi : statements) {
			String query = xapi.getQuerystring();
			String url = (endpoint + "/" + xapi.getUrl().replaceFirst("^/?oplrs/rst/", "")
					+ (query != null && query.length() > 0 ? "?" + query : "")).replace("//", "/");
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", xapi.getType() != null && xapi.getType().length() > 0 ? xapi.getType() : "application/json");
			headers.put("X-Experience-API-Version", xapi.getHeader() != null && !xapi.getHeader().equals("0") ? xapi.getHeader() : "1.0.1");
			int code = rec.connector.sendLRSRequest(url, headers, xapi.getMethod(), xapi.getJson(), 0);
			// 204 is the LRS answer to a stored PUT
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT) {
				sent.append(sent.length() > 0 ? "," : "").append(xapi.getId());
			}
		}
		if (sent.length() > 0) rec.db.deleteXAPIUpdates(userId, sent.toString());
	}

	/**
	 * Uploads left unfinished (table user_pending_upload) are queued again.
	 */
	private static void resumePendingUploads(final ApplicationState rec) {
		final ArrayList<UploadFile> uploads = rec.db.getUserPendingUploads(PrefsUtils.getUserId(rec), rec);
		if (uploads == null || uploads.isEmpty()) return;
		rec.useTransferService(new Runnable() {
			public void run() {
				if (rec.filePool == null) return;
				ArrayList<UploadFile> waiting = new ArrayList<UploadFile>();
				for (UploadFile upload : uploads) {
					if (!rec.filePool.isUploading(upload) && !rec.filePool.isQueued(upload)) waiting.add(upload);
				}
				if (!waiting.isEmpty()) rec.filePool.addUploads(waiting);
			}
		});
	}

	/**
	 * After a sync: thumbnails and the branding image, and on Wi-Fi the packages of the sync
	 * playlist (on other networks the screens ask first).
	 */
	private static void queueDownloads(ApplicationState rec) {
		int userId = PrefsUtils.getUserId(rec);
		try {
			Downloader.downloadThumbnails(rec.db.getUserAssignments(userId), rec);
			Downloader.downloadSkillProfileThumbnails(rec.db.getUserSkillProfiles(userId), rec);
			Downloader.downloadActivityThumbnails(rec.db.getUserActivities(userId), rec);
			Branding branding = rec.db.getCustomerBranding(PrefsUtils.getCustId(rec));
			if (branding != null && branding.getFilesize() > 0) Downloader.downloadBrandImage(branding, rec);
		} catch (Exception e) {
			if (DBG) Logger.log(LOG_TAG, e);
		}
		if (Request.isConnectedToWifi(rec)) {
			ArrayList<Assignment> toDownload = new ArrayList<Assignment>();
			for (Assignment assignment : rec.db.getUserSyncPlaylistAssignments(userId)) {
				if (FileUtils.needToDownloadAssignmentFile(assignment, rec)) toDownload.add(assignment);
			}
			if (!toDownload.isEmpty()) syncAssignmentFiles(rec, toDownload);
		}
	}

	/**
	 * Tells the sync listeners and the active screen (an ApplicationEventListener activity, else
	 * fragment) on the main thread.
	 */
	private static void notifyStateChange(final ApplicationState rec, final int syncStatus, final Bundle bundle) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (SyncListener listener : listeners) {
					try {
						listener.onSyncStatusChanged(new String[0], bundle, syncStatus);
					} catch (Exception e) {
						if (DBG) Logger.log(LOG_TAG, e);
					}
				}
			}
		});
		// SyncListener and ApplicationEventListener use the same numbers for start, end and status
		notifyActiveScreen(rec, syncStatus, bundle);
	}

	private static void notifyActiveScreen(final ApplicationState rec, final int state, final Bundle bundle) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					Activity activity = rec.getActiveActivity();
					Fragment fragment = rec.getActiveFragment();
					if (activity instanceof ApplicationEventListener) {
						((ApplicationEventListener) activity).onStateUpdate(state, bundle);
					} else if (fragment instanceof ApplicationEventListener) {
						((ApplicationEventListener) fragment).onStateUpdate(state, bundle);
					}
				} catch (Exception e) {
					if (DBG) Logger.log(LOG_TAG, e);
				}
			}
		});
	}
}
