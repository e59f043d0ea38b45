/*
 * Fetches server content for the app. Blog, forum and status JSON are downloaded synchronously
 * through rec.connector, and the blog, forum and status responses are cached to files through
 * Parser. Thumbnails, brand images, SCORM scripts and shortcut packages are either fetched on
 * background threads or queued on rec.filePool inside rec.useTransferService. The static thread
 * fields keep the latest brand, SCORM and assignment-thumbnail workers, so a new call interrupts a
 * still-running worker of the same kind. Shortcut downloads share the static downloadComplete
 * flag, and progress reaches dialogs and image views through EventBus listeners that unregister
 * once their own file reports FINISHED.
 */
package com.garsavo.opmw.sync_engine;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.EncryptionEvent;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.FileTransferState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.BlogContainerInfo;
import com.garsavo.opmw.containers.Branding;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.GenericAssignment;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.ui.CustomDialogFragment;
import com.garsavo.opmw.ui.GameBadgeFragment;
import com.garsavo.opmw.ui.LoadingFragment;
import com.garsavo.opmw.ui.MultiUiSelectionFragment;
import com.garsavo.opmw.ui.OnPointFragmentActivity;
import com.garsavo.opmw.ui.ShortcutFragment;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;
import com.garsavo.opmw.util.Zip;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that handle backend downloads from the server.
 */
public class Downloader {
  private static final boolean DBG      = false; // Display Debug messages.
  private static final String  LOG_TAG  = "Downloader";

  /**
   * Starts true so the first shortcut download can proceed. downloadShortcut sets it to false
   * after queueing a package, and the package's finished action sets it back through
   * markDownloadComplete.
   */
  private static boolean       downloadComplete       = true;

  /**
   * Each field holds the most recently started worker of its kind. The matching method interrupts
   * a live worker before replacing it. Both SCORM methods share downloadScormJavaScriptThread, so
   * either one interrupts the other.
   */
  public static Thread         downloadThumbnailsThread        = null;
  public static Thread         downloadScormJavaScriptThread   = null;
  public static Thread         downloadBrandImageThread        = null;

  private static int           initialRetryAttempts            = 4;

  /**
   * Marks the current shortcut download as finished so another one can be started.
   */
  public static void markDownloadComplete() {
    // Called from the shortcut finished action on both its success path and its exception path,
    // which reopens downloadShortcut's duplicate check.
    downloadComplete = true;
  }

  /**
   * Queues the download of the asset with the given id.
   * @param rec
   */
  public static void addTestAssetDownload(final ApplicationState rec, int assetID, final Runnable runnable) {
    try {
      // The target is the content directory plus "a" plus the id, for example asset 12 gives
      // ".../a12". The -1 size matches what the thumbnail methods pass when no size is known.
      final DownloadFile df = new DownloadFile(assetID,"asset","asset",new File(Path.CONTENT_DIRECTORY+"/a"+assetID), -1);
      df.setFinishedAction(runnable);

      // The pool add runs inside useTransferService, so rec.filePool is touched only when that
      // runnable executes. Any exception during setup is swallowed, which leaves nothing queued
      // and means the runnable is never run.
      rec.useTransferService(new Runnable() {
        @Override
        public void run() {
          rec.filePool.addDownload(df, false);
        }
      });
    } catch (Exception e) {
    }
  }

  /**
   * Queues image downloads in the filetransferpool.
   *
   * @param list
   * @param rec
   */
  public static void downloadActivityThumbnails(ArrayList<Activity> list, ApplicationState rec) {
    downloadGenericThumbnails(list, "activity", rec);
  }

  /**
   * Downloads a single blog feed.
   * @param rec
   * @param blogId
   * @param listener
   * @return
   */
  public static BlogContainerInfo downloadBlogById(ApplicationState rec, int blogId, UserEventListener listener) {
    BlogContainerInfo bi = new BlogContainerInfo();

    try {
      // The holder starts at HTTP_OK and downloadString reports the real status through it. Only a
      // 200 response is parsed; any other code returns the empty container.
      ValueHolder<Integer> responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
      String resp = rec.connector.downloadString(Request.getRSSFeedURL(rec, blogId), responseCodeHolder, 0, true);
      if (responseCodeHolder.getValue() == HttpURLConnection.HTTP_OK) {
        JSONObject jsonObj = new JSONObject(resp);
        // The raw JSON is cached as blog_<id>.json before the item lists are built, so it is saved
        // even if a later item lacks a "title".
        Parser.saveJSONtoFile(jsonObj, "blog_"+blogId+".json", rec);
        bi.feeds = jsonObj.getJSONArray("items");

        bi.itemNames = new ArrayList<String>();
        bi.jsonItems = new ArrayList<JSONObject>();
        // itemIDs receive list positions (0, 1, 2, …) rather than server ids, unlike
        // downloadBlogsList, which stores each feed's "id".
        for (int n = 0; n < bi.feeds.length(); n++) {
          JSONObject obj = bi.feeds.getJSONObject(n);
          bi.jsonItems.add(obj);
          bi.itemNames.add(obj.getString("title"));
          bi.itemIDs.add(n);
        }
      }
    } catch (JSONException e) {
      Logger.log(LOG_TAG, e);
    } catch (Exception e) {
      Logger.log(LOG_TAG, e);
    }

    // The listener is told "complete" on every path, including failures, so it may receive an
    // empty or partly filled container.
    if (listener != null) listener.onUserEvent("complete");
    return bi;
  }

  /**
   * Returns a string of names of feeds from the rss-feeds list.
   *
   * @param rec
   * @param listener
   *
   * @return String
   */
  public static BlogContainerInfo downloadBlogsList(ApplicationState rec, UserEventListener listener) {
    BlogContainerInfo bi = new BlogContainerInfo();

    try {
      ValueHolder<Integer> responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
      // The response is expected to hold a "feeds" array whose entries carry "name" and "id".
      String resp = rec.connector.downloadString(Request.getRSSFeedsURL(rec), responseCodeHolder, 0, true);
      if (responseCodeHolder.getValue() == HttpURLConnection.HTTP_OK) {
        JSONObject jsonObj = new JSONObject(resp);
        Parser.saveJSONtoFile(jsonObj, "blogs.json", rec);
        bi.feeds = jsonObj.getJSONArray("feeds");
        for (int n = 0; n < bi.feeds.length(); n++) {
          JSONObject obj = bi.feeds.getJSONObject(n);
          bi.items.add(obj.getString("name"));
          bi.itemIDs.add(obj.getInt("id"));
        }
      }
    } catch (JSONException e) {
      Logger.log(LOG_TAG, e);
    } catch (Exception e) {
      Logger.log(LOG_TAG, e);
    }

    // Built after the try block so it is set on every path. It is an empty array when the request
    // failed. If the third feed lacks "name", the JSONException stops the loop and the array holds
    // only the first two names.
    bi.arrayOfItems = bi.items.toArray(new String[bi.items.size()]);

    if (listener != null) listener.onUserEvent("complete");
    return bi;
  }

  /**
   * Downloads Customer Branding Image.
   * @param rec
   */
  public static void downloadBrandImage(final Branding branding, final ApplicationState rec) {
    // A running brand download is interrupted so only the newest call's worker continues.
    if (downloadBrandImageThread != null && downloadBrandImageThread.isAlive()) {
      try {
        downloadBrandImageThread.interrupt();
      } catch (Exception e) {
      }
    }

    downloadBrandImageThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("BrandingImageDownloadThread");

        File dir = new File(Path.BRANDING_DIRECTORY);
        // If the directory cannot be created, a toast is shown and the worker ends without any
        // request.
        if (!FileUtils.ensureDirectory(Path.BRANDING_DIRECTORY)) {
          Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
          return;
        }

        try {
          // The image is stored under the customer id, so each customer keeps one branding file.
          File external = new File(dir, "" + PrefsUtils.getCustId(rec));
          // The download is skipped when the local file's length exactly equals the branding
          // filesize. For example, 20480 bytes on disk against a filesize of 20480 makes no
          // request, while 20000 bytes re-downloads.
          if (external.exists() && external.length() == branding.getFilesize()) {
            return;
          }

          DownloadFile df = new DownloadFile(branding.getId(), "brandfile", "brand",external, branding.getFilesize());
          // Downloads synchronously on this worker thread instead of through the transfer pool.
          int responseCode = rec.connector.downloadFile(Request.getFileDownloadURL(rec), df, 0);
          if (responseCode != HttpURLConnection.HTTP_OK) {
            // Any non-200 response deletes the file, so no partial or error body is kept and the
            // size check fails on the next call.
            external.delete();
          }
        } catch (Exception e) {
        }
      }
    });

    downloadBrandImageThread.start();
  }

  /**
   * Returns a string of names of feeds from the forum list.
   *
   * @param rec
   * @param listener
   *
   * @return
   */
  public static BlogContainerInfo downloadForumsList(ApplicationState rec, UserEventListener listener) {
    BlogContainerInfo bi = new BlogContainerInfo();

    try {
      ValueHolder<Integer> responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
      // The response is expected to hold a "forums" array; "desc" is optional per entry.
      String resp = rec.connector.downloadString(Request.getForumListURL(rec), responseCodeHolder, 0, true);
      if (responseCodeHolder.getValue() == HttpURLConnection.HTTP_OK) {
        JSONObject jsonObj = new JSONObject(resp);
        Parser.saveJSONtoFile(jsonObj, "forums.json", rec);
        bi.feeds = jsonObj.getJSONArray("forums");
        for (int n = 0; n < bi.feeds.length(); n++) {
          JSONObject obj = bi.feeds.getJSONObject(n);
          bi.items.add(obj.getString("name"));
          // A missing description becomes "", which keeps descs index-aligned with items and
          // itemIDs.
          bi.descs.add(obj.has("desc") ? obj.getString("desc") : "");
          bi.itemIDs.add(obj.getInt("id"));
        }
      }
    } catch (JSONException e) {
      Logger.log(LOG_TAG, e);
    } catch (Exception e) {
      Logger.log(LOG_TAG, e);
    }

    bi.arrayOfItems = bi.items.toArray(new String[bi.items.size()]);

    if (listener != null) listener.onUserEvent("complete");
    return bi;
  }

  /**
   * Receives a list of assignments and downloads thumbnails to local storage.
   *
   * @param list
   *        can be accepted as an ArrayList<Activity> or ArrayList<SkillProfile>
   */
  public static <E extends GenericAssignment> void downloadGenericThumbnails(final ArrayList<E> list, final String fileType,
                                                                                final ApplicationState rec) {
    // This thread is not stored in a static field, so concurrent calls each run their own worker
    // and none is interrupted.
    final Thread downloadGenericThumbnailsThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("GenericThumbThread");

        if (!FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY)) {
          Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
          return;
        }

        File dir = new File(Path.THUMBNAIL_DIRECTORY);
        File f = null;

        final ArrayList<DownloadFile> downloadFiles = new ArrayList<DownloadFile>();
        String prefix = "";
        for (int n = 0; n < list.size(); n++) {
          try {
            GenericAssignment ga = list.get(n);

            // A custom image name is used as the file name when present. Otherwise the name is
            // fileType plus id, for example "activity42" or "s7".
            if (ga.getImage() != null && !ga.getImage().equals("")) {
              f = new File(dir, ga.getImage());
            } else {
              f = new File(dir, fileType + ga.getId());
            }

            // The server-side prefix is chosen from fileType. Any other fileType leaves prefix as
            // "".
            if (fileType.equals("s")) {
              prefix = "skillprofileimage";
            } else if (fileType.equals("activity")) {
              prefix = "activityimage";
            } else if (fileType.equals("game")) {
              prefix = "gamethumbnail";
            }

            // An entry is queued only when the server reports a non-zero size and the local file
            // is missing or differs in length. For example, 5000 bytes local against 5120 reported
            // queues a re-download, while a reported size of 0 is always skipped.
            if ((!f.exists() || f.length() != ga.getImage_size()) && ga.getImage_size() != 0) {
              DownloadFile df = new DownloadFile(ga.getId(), prefix, "thumbnail", f, ga.getImage_size());
              // The tag records the fileType that produced this download.
              df.setTag(fileType);
              downloadFiles.add(df);
            }
          } catch (Exception e) {
          }
        }

        // Wait before queueing the downloads.
        try {
          // A fixed ten-second pause runs before anything is queued. An interrupt only ends the
          // wait early, and queueing still follows.
          Thread.sleep(10 * 1000);
        } catch (InterruptedException e) {
        }

        // An empty list, or a list whose files are all current, queues nothing.
        if (downloadFiles.size() > 0) {
          rec.useTransferService(new Runnable() {
            @Override
            public void run() {
              rec.filePool.addDownloads(downloadFiles);
            }
          });
        }
      }
    });
    downloadGenericThumbnailsThread.start();
  }

  /**
   * Downloads all SCORM javascript files to the Content directory so we can use it during SCORM launches.
   *
   * @param rec
   */
  public static void downloadScormJavascriptFiles(final ApplicationState rec) {
    if (downloadScormJavaScriptThread != null && downloadScormJavaScriptThread.isAlive()) {
      try {
        downloadScormJavaScriptThread.interrupt();
      } catch (Exception e) {
      }
    }

    downloadScormJavaScriptThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("ScormAPIDownloadThread");

        try {
          File dir = new File(Path.CONTENT_DIRECTORY);
          if (!FileUtils.ensureDirectory(Path.CONTENT_DIRECTORY)) {
            Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
            return;
          }

          // Each flag is true when its script file is missing from the content directory, whatever
          // the flag's name suggests.
          final boolean isScormV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/clientserver.js");
          final boolean isJsonV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/json2.js");
          final boolean isApiV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api.js");
          final boolean isApiV2004 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api_2004.js");

          // A download is needed when any of the four files is missing, or when the stored
          // downloaded version is lower than the customer's current SCORM API version. For
          // example, downloaded 2 against current 3 triggers it; both default to 0.
          if ((isScormV12 || isJsonV12 || isApiV12 || isApiV2004)
              || (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version_downloaded", 0) < rec.db.getIntCustomerPreference(
                  PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version", 0))) {

            final File f = new File(dir, "scorm.zip");
            // The archive has id -1 and unknown size -1; the server identifies it by its "scorm"
            // prefix and type.
            final DownloadFile df = new DownloadFile(-1, "scorm", "scorm", f, -1);
            // After the transfer, the zip is unzipped into the content directory and the current
            // version is recorded as downloaded. If unzip throws, the version is not recorded, so
            // the next call downloads again. The zip is deleted in either case.
            df.setFinishedAction(new Runnable() {
              @Override
              public void run() {
                try {
                  Zip.unzip(f, new File(Path.CONTENT_DIRECTORY).getAbsolutePath(), df);

                  rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version_downloaded", rec.db.getIntCustomerPreference(
                      PrefsUtils.getCustId(rec), "cust_pref_scorm_api_version", 0));
                } catch (Exception e) {
                }

                try {
                  f.delete();
                } catch (Exception e) {
                }
              }
            });

            // Before downloading, check to see if we have the Scorm Javascript library currently downloading.
            if (rec.filePool != null) {
              // If any pool download already has type "scorm", the method returns without
              // queueing, so repeated calls do not stack archives. This check is skipped when
              // filePool is null.
              for (FileTransfer transfer : rec.filePool.getAllDownloads()) {
                if (transfer.getDownloadFile().getType().equals("scorm")) {
                  return;
                }
              }
            }

            rec.useTransferService(new Runnable() {
              @Override
              public void run() {
                rec.filePool.addDownload(df, false);
              }
            });
          }
        } catch (Exception e) {
        }
      }
    });

    downloadScormJavaScriptThread.start();
  }

  /**
   * Downloads each missing SCORM javascript file separately from the distribution server.
   *
   * @param rec
   */
  public static void downloadScormJavascriptFilesFrom12(final ApplicationState rec) {
    if (downloadScormJavaScriptThread != null && downloadScormJavaScriptThread.isAlive()) {
      try {
        downloadScormJavaScriptThread.interrupt();
      } catch (Exception e) {
      }
    }

    downloadScormJavaScriptThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("ScormAPIDownloadThread-=-Old");

        File dir = new File(Path.CONTENT_DIRECTORY);
        if (!FileUtils.ensureDirectory(Path.CONTENT_DIRECTORY)) {
          Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
          return;
        }

        // These are the same four missing-file checks as downloadScormJavascriptFiles, but each
        // file is fetched separately with no version comparison.
        final boolean isScormV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/clientserver.js");
        final boolean isJsonV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/json2.js");
        final boolean isApiV12 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api.js");
        final boolean isApiV2004 = !FileUtils.fileExists(Path.CONTENT_DIRECTORY + "/op_lms_api_2004.js");

        // Each index maps to one script and is downloaded only when that script is missing;
        // present files fall through to continue.
        for (int n = 0; n < 4; n++) {
          String filename = "";
          if (n == 0 && isScormV12) {
            filename = "clientserver.js";
          } else if (n == 1 && isJsonV12) {
            filename = "json2.js";
          } else if (n == 2 && isApiV12) {
            filename = "op_lms_api.js";
          } else if (n == 3 && isApiV2004) {
            filename = "op_lms_api_2004.js";
          } else {
            continue;
          }

          try {
            File f = new File(dir, filename);
            // Uses the "brandfile"/"brand" descriptor with size 0; only the file target matters to
            // downloadPlainFile here.
            DownloadFile df = new DownloadFile(-1, "brandfile", "brand", f, 0);
            // Fetched synchronously on this worker from a fixed distribution URL built from the
            // file name.
            int responseCode = rec.connector.downloadPlainFile("https://files.example/cmw/dist/android/" + filename, df, 0);
            // The file is kept only when downloadPlainFile returns 0; any other result deletes it,
            // so the missing-file check triggers again next time.
            if (responseCode != 0) {
              f.delete();
            }
          } catch (Exception e) {
          }
        }
      }
    });
    downloadScormJavaScriptThread.start();
  }

  /**
   * Downloads a shortcut.
   *
   * @param opui
   * @param rec
   */
  public synchronized static void downloadShortcut(final Shortcut opui, final ApplicationState rec) {
    // Being synchronized static, calls lock on the class, so two callers cannot interleave the
    // duplicate check with clearing downloadComplete.
    try {
      // Establish necessary initialization of variables.
      int shortcutId = (opui == null) ? rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", 0) : opui.getShortcutId();
      int filesize = (opui == null) ? rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_filesize", 0) : opui.getFileSize();
      String hash = (opui == null) ? rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_hash", "") : opui.getFileHash();
      final int templateId = (opui == null) ? rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutById(shortcutId).getTemplateId() : opui.getTemplateId();

      // The zip is placed beside the shortcut path with ".zip" appended; the finished action
      // unzips it into that path.
      String path = FileUtils.getShortcutPath(rec, templateId, false);
      final String zipFile = path + ".zip";

      final DownloadFile df = new DownloadFile(templateId, "shortcut", "shortcut", new File(zipFile), filesize, hash);

      // Stop duplicate attempts.
      if (rec.filePool != null) {
        // The method returns when the pool is already downloading or queuing this file, or when an
        // earlier shortcut has not yet finished. None of these checks apply when filePool is null.
        if (rec.filePool.isDownloading(df) || rec.filePool.isQueued(df) || !downloadComplete) {
          return;
        } else if (rec.filePool.getCurrentDownload() != null && rec.filePool.getCurrentDownload().getDownloadFile().getType().equals("shortcut")
            && rec.filePool.getCurrentDownload().getDownloadFile().getId() == df.getId()) {
          return; // There is already a download in progress for this shortcut.
        }
      }

      // Purge all UI's that are not linked to User account.
      try {
        // The set of names to keep covers every shortcut of every stored user. For example,
        // template 9 keeps s9, s9.zip, aaas9 and aaas9.zip.
        ArrayList<String> uiHashesStored = new ArrayList<String>();
        for (User user : rec.db.getUsers()) {
          for (Shortcut shortcut : rec.db.getUserShortuts(user.getUserID()).getShortcuts()) {
            uiHashesStored.add("s" + shortcut.getTemplateId());
            uiHashesStored.add("s" + shortcut.getTemplateId() + ".zip");

            uiHashesStored.add("aaas" + shortcut.getTemplateId());
            uiHashesStored.add("aaas" + shortcut.getTemplateId() + ".zip");
          }
        }

        // Scans the directory holding the shortcut path. Entries starting with "s" or "aaas" that
        // are not in the keep set go to secureFileDisposal. Any exception in the purge is
        // swallowed, and the download still proceeds.
        File dir = new File(path).getParentFile();
        for (File file : dir.listFiles()) {
          if (file.getName().startsWith("s") || file.getName().startsWith("aaas")) {
            if (!uiHashesStored.contains(file.getName())) {
              FileUtils.secureFileDisposal(file.getAbsolutePath(), rec);
            }
          }
        }
        
        // Clears the cache for the aaas cache data.
        if(rec.getActiveActivity() != null) {
          // Deletes the WebView database files through the active activity's context, clearing
          // cached web data before the new package arrives.
          rec.getActiveActivity().deleteDatabase("webview.db");
          rec.getActiveActivity().deleteDatabase("webviewCache.db");
        }
      } catch (Exception e) {
      }

      /*
       * The progress dialog can only be shown when the active activity
       * is an OnPointFragmentActivity.
       */
      final FragmentActivity activity = rec.getActiveActivity();
      // No dialog is shown for other activity types, but the download is still queued.
      if (activity != null && activity instanceof OnPointFragmentActivity) {
        final Bundle data = new Bundle();
        data.putString("title", rec.phrases.getPhrase("downloading_ui"));
        data.putBoolean("setCancelable", false);
        data.putBoolean("hideButtons", true);

        // The fixed tag lets a repeated call reuse an existing dialog instead of stacking a new
        // one. The finished action uses the same tag to remove it.
        String dialogTag = "dialog15";
        Fragment prevFrag = ((OnPointFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(dialogTag);
        final CustomDialogFragment dialog = (prevFrag != null) ? (CustomDialogFragment) prevFrag : CustomDialogFragment.newInstance(
            DialogID.DIALOG_LOADING_FILE, data, new DialogEventListener() {
              @Override
              public void onButtonClicked(int id, Bundle data) {
                // Button 0 cancels the pool's current download. Button 1 shuts the app down only
                // when a forced update is required. Either way, the tagged dialog is then removed.
                switch (id) {
                  case 0:
                    if (rec.filePool != null) rec.filePool.cancelCurrentDownload();
                    break;
                  case 1:
                    if (SessionUtils.shouldForceUpdate()) ValidationUtils.shutdownApplication();
                    break;
                }

                // Remove dialog once clicked.
                Fragment dialog = null;
                if (((OnPointFragmentActivity) activity).getSupportFragmentManager() != null) {
                  String dialogTag = "dialog15";
                  dialog = ((OnPointFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(dialogTag);
                }
                if (dialog != null) {
                  ((OnPointFragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(dialog).commit();
                }
              }
            });

        // Runs once the fragment has built its Dialog, which is cast to ProgressDialog. A new
        // progress listener is registered each time this callback fires.
        dialog.subscribeToDataEvents(new DialogDataListener() {

          @Override
          public void onReceiveDialog(Dialog theDialog) {
            final ProgressDialog dialog = (ProgressDialog) theDialog;
            FileTransferProgressListener ftListener = new FileTransferProgressListener() {
              // numOfFilesInZip is captured from the progress value during DECOMPRESSING and later
              // serves as the maximum for encryption progress. currentEncryptCount advances by one
              // per qualifying encryption event.
              private int     numOfFilesInZip    = 0;
              private int     currentEncryptCount= 0;

              @Subscribe
              public void onFileDownloadProgress(DownloadFileProgressEvent event) {
                int progress  = event.getProgress();
                int state     = event.getState();
                DownloadFile currDownload = event.getDownloadFile();

                // Nothing to update once the download has finished.
                if (state == FileTransferState.FINISHED) {
                  // The listener unregisters only when the finished file is this shortcut's zip.
                  // FINISHED events for other files simply return.
                  if (currDownload != null && currDownload.getFile().equals(df.getFile())) EventBus.getDefault().unregister(this);
                  return;
                }

                try {
                  // Only shortcut transfers with progress of 0 or more update the dialog, with the
                  // maximum set to the file size.
                  if (currDownload != null && currDownload.getType().equals("shortcut") && progress > -1) {
                    dialog.setMax((int) currDownload.getFileSize());
                    dialog.setProgress(progress);

                    // During DECOMPRESSING, the progress value is treated as the number of files
                    // in the zip and stored for the encryption phase.
                    if (state == FileTransferState.DECOMPRESSING) {
                      rec.getActiveActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                          dialog.setMessage(rec.phrases.getPhrase("assignment_message_decompressing"));
                          numOfFilesInZip = progress;
                        }
                      });
                    }
                  }
                } catch (Exception e) {
                }
              }

              @Subscribe
              public void onMessage(EncryptionEvent event) {
                // The if governs only the posted update, so the message, count and maximum change
                // only when an event's progress has reached its maximum.
                if ( event.getProgress() >= event.getMax())
                rec.getActiveActivity().runOnUiThread(() -> {
                  dialog.setMessage(rec.phrases.getPhrase("assignment_message_encrypting"));
                  dialog.setProgress(currentEncryptCount++);
                  dialog.setMax(numOfFilesInZip);
                });
              }
            };

            // Registered with the default EventBus, which calls the @Subscribe methods for
            // matching event types.
            EventBus.getDefault().register(ftListener);
          }
        });

        // The dialog is shown only when a new fragment was created and the activity is not
        // finishing.
        if (prevFrag == null && !activity.isFinishing()) dialog.show(activity.getSupportFragmentManager(), dialogTag);
      }

      (df).setFinishedAction(new Runnable() {
        @Override
        public void run() {
          // Runs as the finished action once the pool completes the zip. Every path ends in
          // markDownloadComplete.
          try {
            // dir is the unzip target; shortcutDirFile, the path variant built with true, is only
            // passed to secureFileSaving.
            File dir = new File(FileUtils.getShortcutPath(rec, templateId, false));
            File shortcutDirFile = new File(FileUtils.getShortcutPath(rec, templateId, true));

            boolean unzipped = false;
            try {
              // An unzip failure is logged rather than rethrown, so the dialog is still dismissed
              // and the flag reset. The database is then left unchanged.
              Zip.unzip(new File(zipFile), dir.getAbsolutePath(), df);
              unzipped = true;
            } catch (Exception e) {
              Logger.log(LOG_TAG, e);
            }

            // Handle saving to database.
            boolean isEncryptionEnabled = false;
            // With encryption enabled, the paths go to secureFileSaving, and a false result calls
            // secureFileCancellation. Without encryption, the downloaded zip is simply deleted.
            if(rec != null && rec.db  != null)
                isEncryptionEnabled = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_encrypt_data", false);
            if( isEncryptionEnabled ) {
              if ( !FileUtils.secureFileSaving(
                  shortcutDirFile.getAbsolutePath(),
                  dir.getAbsolutePath(),
                  zipFile, rec) )
              {  FileUtils.secureFileCancellation(dir.getAbsolutePath(), zipFile, rec); }
            }else {
              FileUtils.deleteFile(df.getFile().getAbsolutePath());
            }

            // Dismiss the dialog.
            if (activity != null) {
              // Removes the progress dialog by its shared tag, if it is still attached.
              Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog15");
              if (dialog != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(dialog).commit();
              }
            }

            if (unzipped) {
              // The stored size and hash are updated only after a successful unzip.
              rec.db.updateOpuiDownloadedFilesize(shortcutId, filesize);
              rec.db.updateOpuiDownloadedHash(shortcutId, hash);
            }

            // Update the shortcut fragment based on being in a state update.
            if (rec != null && rec.getActiveFragment() != null && (rec.getActiveFragment() instanceof MultiUiSelectionFragment || rec.getActiveFragment() instanceof LoadingFragment)) {
              // When a selection or loading screen is active, it is told through event 7 which
              // shortcut id finished.
              Bundle params = new Bundle();
              params.putInt("opui_id", shortcutId);
              EventBus.getDefault().post(new NextStepAfterFinishingEvent(7,params));
            }

            // Update the state of the Shortcut Fragment.
            if (rec != null && rec.getActiveFragment() instanceof ShortcutFragment) {
              ((ShortcutFragment) rec.getActiveFragment()).onStateUpdate(ApplicationEventListener.STATE_UPDATE_COMPLETED, null);
            }

            // Reopens shortcut downloads for the next call.
            markDownloadComplete();
          } catch (Exception e) {
            // Also reopens downloads after an unexpected failure, so an error does not block
            // shortcut downloads for the rest of the process.
            markDownloadComplete();
          }
        }
      });

      // The shortcut is queued with true as addDownload's second argument, unlike the other
      // callers here, which pass false.
      rec.useTransferService(new Runnable() {
        @Override
        public void run() {
          rec.filePool.addDownload(df, true);
        }
      });

      // Cleared only after the finished action is attached and queueing is requested. An exception
      // before this line leaves the flag unchanged.
      downloadComplete = false;
    } catch (Exception e) {}
  }


  /**
   * Receives a list of assignments and downloads thumbnails to local storage.
   *
   * @param list
   */
  public static void downloadSkillProfileThumbnails(ArrayList<SkillProfile> list, ApplicationState rec) {
    // Uses file type "s", so files without a custom image are named "s<id>" and fetched with the
    // "skillprofileimage" prefix.
    downloadGenericThumbnails(list, "s", rec);
  }

  /**
   * Receives a list of assignments and downloads thumbnails to local storage.
   *
   * @param list
   */
  public static void downloadThumbnails(final ArrayList<Assignment> list, final ApplicationState rec) {
    // A live assignment-thumbnail worker is interrupted before a new one starts.
    if (downloadThumbnailsThread != null && downloadThumbnailsThread.isAlive()) {
      try {
        downloadThumbnailsThread.interrupt();
      } catch (Exception e) {
      }
    }

    downloadThumbnailsThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setName("DownloadThumbnailsThread");

        File dir = new File(Path.THUMBNAIL_DIRECTORY);
        if (!FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY)) {
          Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, rec);
          return;
        }

        ArrayList<DownloadFile> downloadFiles = new ArrayList<DownloadFile>();

        File f = null;
        String prefix = "";
        for (int n = 0; n < list.size(); n++) {
          try {
            Assignment a = list.get(n);

            // A nugget maps to n<id>, course and scorm share c<id> with "courseimage", and a
            // testset maps to a<id>. For any other type, f and prefix keep the values of the
            // previous entry, or null and "" for the first entry.
            if (a.getAssignmentType().equals("nugget")) {
              f = new File(dir, "n" + a.getId());
              prefix = "nuggetimage";
            } else if (a.getAssignmentType().equals("course")) {
              f = new File(dir, "c" + a.getId());
              prefix = "courseimage";
            } else if (a.getAssignmentType().equals("scorm")) {
              f = new File(dir, "c" + a.getId());
              prefix = "courseimage";
            } else if (a.getAssignmentType().equals("testset")) {
              f = new File(dir, "a" + a.getId());
              prefix = "testsetimage";
            }

            // We support custom image names for thumbnails.
            if (a.getImage() != null && !a.getImage().equals("")) {
              // A custom image name overrides the type-based file name.
              f = new File(dir, a.getImage());
            }

            // f is null only for a first entry of unknown type with no custom image, and such an
            // entry is skipped. The size rules match downloadGenericThumbnails.
            if (f != null && (!f.exists() || f.length() != a.getImage_size()) && a.getImage_size() != 0)
              downloadFiles.add(new DownloadFile(a.getId(), prefix, "thumbnail", f, a.getImage_size()));
          } catch (Exception e) {
          }
        }

        if (downloadFiles.size() > 0) {
          rec.useTransferService(new Runnable() {
            @Override
            public void run() {
              // Unlike downloadGenericThumbnails, this method has no ten-second delay and checks
              // filePool for null before adding.
              if (rec.filePool != null) rec.filePool.addDownloads(downloadFiles);
            }
          });
        }
      }
    });

    downloadThumbnailsThread.start();
  }

  /**
   * Shows the game thumbnail in the image view, downloading it first when it is missing or outdated.
   * A default image is shown when the thumbnail cannot be stored or is empty.
   *
   * @param rec
   *        activity
   * @param game
   *        to get the id.
   * @param iv
   *        imageview where the results will be displayed.
   */
  public static void getGameThumbnail(final ApplicationState rec, Game game, final ImageView iv) {
    // A null game or a reported size of 0 leaves the view untouched and queues nothing.
    if (game == null || game.getImageSize() == 0)
      return;

    Logger.log(LOG_TAG, "getGameThumbnail() called for " + game.getId() + " " + game.getName());

    final File file = new File(Path.THUMBNAIL_DIRECTORY + "/gamethumbnail" + game.getId());
    final DownloadFile df;

    boolean b = FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
    // A directory failure shows the default star, but the method continues to the cache check and
    // download.
    if (!b && iv != null) {
      iv.setImageResource(R.drawable.star);
    }

    // A cached file is shown only when its length exactly matches the game's image size.
    if (file.exists() && file.length() > 0 && file.length() == game.getImageSize() && iv != null) {
      Logger.log(LOG_TAG, "Skipping game thumbnail download for " + game.getId() + ".");
      BitmapDrawable dr = new BitmapDrawable(file.getAbsolutePath());
      iv.setImageDrawable(dr);
    }

    // The image is downloaded when the file is missing or its length differs from the reported
    // size, replacing the view's image when it arrives.
    if (!FileUtils.fileExists(file.getAbsolutePath()) || file.length() != game.getImageSize()) {
      Logger.log(LOG_TAG, "Game thumbnail download for id " + game.getId() + ".");
      try {
        df = new DownloadFile(game.getId(), "gamethumbnail", "thumbnail", file, (game.getImageSize() == 0) ? -1
            : game.getImageSize());

        // The listener reacts only to FINISHED events for this file and updates the view on the UI
        // thread. An empty file gets the star background; after handling, the listener
        // unregisters.
        FileTransferProgressListener ftListener = new FileTransferProgressListener() {
          @Subscribe
          public void onFileDownloadProgressHandler(DownloadFileProgressEvent event) {
            int progress = event.getProgress();
            int state = event.getState();
            DownloadFile currDownload = event.getDownloadFile();

            if (state == FileTransferState.FINISHED && currDownload.getFile().equals(df.getFile())) {
              Logger.log(LOG_TAG, "Game thumbnail download finished " + currDownload.getFile().getName() + ".");

              rec.getActiveActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (iv != null) {
                    if (currDownload.getFile().length() > 0) {
                      BitmapDrawable dr = new BitmapDrawable(currDownload.getFile().getAbsolutePath());
                      iv.setImageDrawable(dr);
                    } else {
                      iv.setBackgroundResource(R.drawable.star);
                    }
                  }
                }
              });

              // Unsubscribe from event bus.
              EventBus.getDefault().unregister(this);
            }
          }
        };
        // Registered before the download is queued, so the FINISHED event cannot arrive before the
        // listener exists.
        EventBus.getDefault().register(ftListener);

        rec.useTransferService(new Runnable() {
          @Override
          public void run() {
            rec.filePool.addDownload(df, false);
          }
        });
      } catch (Exception e) {
      }
    }
  }

  /**
   * Queries the server for your status.
   *
   * @param rec
   *
   *        return is a JSONObject that is parsed later.
   */
  public static JSONObject getMyStatusDataFromServer(ApplicationState rec, UserEventListener listener) {
    JSONObject obj = null;

    ValueHolder<Integer> responseCodeHolder = new ValueHolder<Integer>(HttpURLConnection.HTTP_OK);
    // Blocks until the request returns; the holder carries the status code or an ErrorCode value.
    String response = rec.connector.downloadString(Request.getMyStatusURL(rec), responseCodeHolder, 0, true);
    int responseCode = responseCodeHolder.getValue();
    if (responseCode != HttpURLConnection.HTTP_OK) {
      // With no internet, the listener is asked to load cached data and null is returned without a
      // toast. Other failures show a toast matched to the error and also return null.
      if (responseCode == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
        if (listener != null) listener.onUserEvent("loadCachedData");
        return obj;
      } else if (responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
        Messenger.displayToast("connection_ssl_failed", responseCode, rec);
      } else if (responseCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
        Messenger.displayToast("connection_timeout", responseCode, rec);
      } else {
        Messenger.displayToast("connection_failed", responseCode, rec);
      }
      return null;
    }

    try {
      // A body that is not valid JSON shows a conversion toast and returns null; valid JSON is
      // cached as my_status.json.
      obj = new JSONObject(response);
      Parser.saveJSONtoFile(obj, "my_status.json", rec);
    } catch (Exception e) {
      Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, rec);
      return null;
    }

    if (rec.db != null) {
      // The sync time is stored as epoch milliseconds, and only when a database exists, so the
      // listener's refresh happens only then.
      rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_my_status_last_update_time", "" + System.currentTimeMillis());
      if (listener != null) listener.onUserEvent("updateLastSyncDisplay");
    }

    return obj;
  }

  /**
   * Downloads the thumbnail of the UI Shortcut when it is missing or outdated.
   *
   * @param rec
   *        activity
   * @param opui
   * @param runnable
   *        called once finished.
   */
  public static void getUiThumbnail(final ApplicationState rec, final Shortcut opui, Runnable runnable) {
    Logger.log(LOG_TAG, "getUiThumbnail() called for " + opui.getShortcutId() + " " + opui.getName());

    // The thumbnail is keyed by shortcut id as "ui<id>". The result of ensureDirectory is ignored
    // here.
    final File file = new File(Path.THUMBNAIL_DIRECTORY + "/ui" + opui.getShortcutId());
    final DownloadFile df;

    FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);

    // An up-to-date file returns early, and the runnable does not run in this case.
    if (file.exists() && file.length() > 0 && file.length() == opui.getThumbnailSize()) {
      Logger.log(LOG_TAG, "Skipping UI thumbnail download for " + opui.getTemplateId() + ".");
      return;
    }

    if (!FileUtils.fileExists(file.getAbsolutePath()) || file.length() != opui.getThumbnailSize()) {
      Logger.log(LOG_TAG, "OPUI thumbnail download for id " + opui.getShortcutId() + ".");
      try {
        // A thumbnail size of 0 is passed as -1, the unknown-size value.
        df = new DownloadFile(opui.getShortcutId(), "shortcutthumbnail", "thumbnail", file, (opui.getThumbnailSize() == 0) ? -1
            : opui.getThumbnailSize());
        // The runnable runs as the pool's finished action for this file.
        df.setFinishedAction(runnable);

        rec.useTransferService(new Runnable() {
          @Override
          public void run() {
            rec.filePool.addDownload(df, false);
          }
        });
      } catch (Exception e) {
      }
    }
  }

  /**
   * Shows the game badge in the view holder, downloading it first when it is missing or empty.
   * A default image is shown when the badge cannot be stored or is empty.
   *
   * @param rec
   *        activity
   * @param gameBadge
   *        to get the id.
   * @param viewholder
   *        imageview where the results will be displayed.
   */
  public static void getUserBadge(final ApplicationState rec, GameBadge gameBadge, final GameBadgeFragment.ViewHolder viewholder) {
    Logger.log(LOG_TAG, "getUserBadge() called for " + gameBadge.getId() + " " + gameBadge.getName());

    // The badge file is named "badge<id>" in the thumbnail directory.
    final File file = new File(Path.THUMBNAIL_DIRECTORY + "/badge" + gameBadge.getId());
    final DownloadFile df;

    boolean b = FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
    // A directory failure sets the default badge background, but the method continues.
    if (!b && viewholder != null) {
      viewholder.iv.setBackgroundResource(R.drawable.badge);
    }

    // Any non-empty cached badge is shown as-is; unlike game thumbnails, its size is not compared
    // with the server's badge size.
    if (file.exists() && file.length() > 0 && viewholder != null) {
      Logger.log(LOG_TAG, "Skipping badge download for " + gameBadge.getId() + ".");
      if (file.length() > 0) {
        BitmapDrawable dr = new BitmapDrawable(file.getAbsolutePath());
        viewholder.iv.setImageDrawable(dr);
      } else {
        viewholder.iv.setBackgroundResource(R.drawable.badge);
      }
    }

    // A download happens only when the file is missing or empty, so a cached badge is never
    // refreshed on a size change.
    if (!FileUtils.fileExists(file.getAbsolutePath()) || file.length() == 0) {
      Logger.log(LOG_TAG, "Badge download for id " + gameBadge.getId() + ".");
      try {
        // A badge size of 0 is passed as -1, the unknown-size value.
        df = new DownloadFile(gameBadge.getId(), "gamebadge", "thumbnail", file, (gameBadge.getBadgeSize() == 0) ? -1 : gameBadge.getBadgeSize());

        FileTransferProgressListener ftListener = new FileTransferProgressListener() {
          @Subscribe
          public void onFileDownloadProgressHandler(DownloadFileProgressEvent event) {
            int progress = event.getProgress();
            int state = event.getState();
            DownloadFile currDownload = event.getDownloadFile();

            // The listener handles only the FINISHED event for this badge file, updates the holder
            // on the UI thread, then unregisters itself.
            if (state == FileTransferState.FINISHED && currDownload.getFile().equals(df.getFile())) {
              Logger.log(LOG_TAG, "Badge download finished " + currDownload.getFile().getName() + ".");

              if (viewholder != null) {
                rec.getActiveActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (currDownload.getFile().length() > 0) {
                      BitmapDrawable dr = new BitmapDrawable(currDownload.getFile().getAbsolutePath());
                      viewholder.iv.setImageDrawable(dr);
                    } else {
                      viewholder.iv.setBackgroundResource(R.drawable.badge);
                    }
                  }
                });
              }

              // Unsubscribe from event bus.
              EventBus.getDefault().unregister(this);
            }
          }
        };
        // Registered before queueing so the FINISHED event for this file is delivered.
        EventBus.getDefault().register(ftListener);

        rec.useTransferService(new Runnable() {
          @Override
          public void run() {
            rec.filePool.addDownload(df, false);
          }
        });
      } catch (Exception e) {
      }
    }
  }
}
