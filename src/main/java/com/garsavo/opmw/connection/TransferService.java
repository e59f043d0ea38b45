/*
 * Keeps one ongoing notification that shows the progress of assignment downloads, file downloads
 * and file uploads, from a bound, sticky Android service. Transfer events come in through the
 * default EventBus, which onCreate subscribes the service to. Each subscriber method passes its
 * event on to the inner DisplayCustomNotifications object when that object exists. That object
 * stores the last progress of each transfer kind. In setNotificationMessage it rebuilds a custom
 * RemoteViews layout from those values and from the current items of the two connection pools,
 * then posts it under one fixed id, or cancels it once every kind is idle. onCreate must run
 * first, because it sets the static application state, the pools, the builder and the notification
 * manager that the later calls read.
 */
package com.garsavo.opmw.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TransferService extends Service
{
    private static final String LOG_TAG = "TransferService";
    /**
     * Always false, so every DBG-guarded Log.d call is skipped; set it true to trace which handler
     * ran and on which thread.
     */
    private static final boolean DBG = false;

    /**
     * The same instance is handed to every client in onBind; clients in this process cast it to
     * TransferServiceBinder to reach the service.
     */
    private final IBinder binder = new TransferServiceBinder();
    /**
     * Null when notifications were off in customer preferences at creation, and after onDestroy;
     * while null, every event subscriber below does nothing.
     */
    public DisplayCustomNotifications displayNotifications;
    /**
     * Created in onCreate; setNotificationMessage reads the pools' current assignment, download
     * and upload to get names and sizes.
     */
    public AssignmentDownloadConnectionPool assignmentPool;
    public FileTransferConnectionPool filePool;
    /**
     * Static, so it is shared by every instance; it stays null until onCreate casts the
     * Application into it.
     */
    private static ApplicationState applicationState;
    private NotificationManager notificationManager;

	/**
	 * One id serves notify, cancel and startForeground, so all three transfer kinds share a single
	 * notification.
	 */
	private static final int TRANSFER_NOTIFICATION = 2;
    /**
     * Time in milliseconds of the last allowed upload redraw; static, so the 250 ms throttle is
     * not tied to one service instance.
     */
    private static long lastUpdate = 0;

    /**
     * Reused across redraws so the icon level, number and content carry over; onCreate leaves it
     * null when notifications are off below Android O.
     */
    private NotificationCompat.Builder builder;

    /**
     * The inner notification class reaches the builder and the manager through these static
     * accessors, passing TransferService.this.
     */
    public static NotificationCompat.Builder getBuilder(TransferService transferService)
    {
        return transferService.builder;
    }


    public static NotificationManager getNotificationManager(TransferService transferService)
    {
        return transferService.notificationManager;
    }
    
    public static long getLastUpdate()
    {
        return lastUpdate;
    }

    public static ApplicationState getApplicationState()
    {
        return applicationState;
    }
    
    /**
     * EventBus's default mode runs each subscriber on the posting thread, so these handlers, and
     * setNotificationMessage, may be entered from several threads.
     */
    @Subscribe
    public void handleApplicationDownload(ApplicationDownloadEvent event)
    {
        // When notifications were off at creation, the event is dropped here, not queued for
        // later.
        if (displayNotifications != null)
        {
            displayNotifications.onFileDownloadHandler(event.getAction(), event.getDownloadFile());
        }
    }

    @Subscribe
    public void handleApplicationUpload(ApplicationUploadEvent event)
    {
        if (displayNotifications != null)
        {
            displayNotifications.onFileUploadHandler(event.getAction(), event.getUploadFile());
        }
    }

    @Subscribe
    public void handleAssignmentFileDownload(AssignmentFileDownloadEvent event)
    {
        if (displayNotifications != null)
        {
            displayNotifications.onAssignmentFileDownloadHandler(event.getAction(), event.getAssignmentType(),
                    event.getId());
        }
    }

    @Subscribe
    public void handleAssignmentFileDownloadProgress(DownloadProgressEvent event)
    {
        if (displayNotifications != null)
        {
            displayNotifications.onAssignmentFileDownloadProgress(event.getProgress(), event.getItemType(),
                    event.getId(), event.getState());
        }
    }

    @Subscribe
    public void handleFileDownloadProgress(DownloadFileProgressEvent event)
    {
        if (displayNotifications != null)
        {
            displayNotifications.onFileDownloadProgressHandler(event.getProgress(), event.getState(),
                    event.getDownloadFile());
        }
    }

    @Subscribe
    public void handleFileUploadProgress(UploadFileProgressEvent event)
    {
        if (displayNotifications != null)
        {
            displayNotifications.onFileUploadProgressHandler(event.getProgress(), event.getState(),
                    event.getUploadFile());
        }
    }

    /**
     * Stores one progress value and one label for each transfer kind and turns every event into a
     * setNotificationMessage call with at most one argument that isn't -1. The methods that only
     * log are there to fill out the listener interfaces.
     */
    public class DisplayCustomNotifications implements ApplicationEventListener, FileTransferProgressListener, AssignmentDownloadProgressListener
    {
        /**
         * -1 marks a kind with no active transfer; once all three are -1, setNotificationMessage
         * cancels the notification.
         */
        private int progressUpload = -1;
        private int progressDownload = -1;
        private int progressAssignment = -1;
        private String uploadMessage = "";
        private String assignmentMessage = "";
        private String downloadMessage = "";
        private boolean changeNotificationMessage = false;

        public void onAssignmentFileDownloadHandler(int action, String assignmentType, int id)
        {
            if (DBG) Log.d(LOG_TAG, "onAssignmentFileDownloadHandler");

            // Any action other than added or started marks the assignment kind idle. The all -1
            // call that follows then either cancels the notification or redraws the kinds still
            // active.
            if (action != ASSIGNMENT_FILE_DOWNLOAD_ADDED && action != ASSIGNMENT_FILE_DOWNLOAD_STARTED)
            {
                progressAssignment = -1;
                setNotificationMessage(-1, -1, -1);
            }
        }
        @Override
        public void onAssignmentFileDownloadPrioritized(AssignmentDownload assignment)
        {
            if (DBG) Log.d(LOG_TAG, "onAssignmentFileDownloadPrioritized");
        }

        @Override
        public void onAssignmentFileDownloadRemoved(AssignmentDownload assignment)
        {
            if (DBG) Log.d(LOG_TAG, "onAssignmentFileDownloadRemoved");
        }

        /**
         * Synchronized on the same monitor as setNotificationMessage; the progress goes into the
         * first slot, so it takes precedence over the other kinds in that method's else-if chain.
         */
        @Override
        public synchronized void onAssignmentFileDownloadProgress(int progress, String itemType, int id, int state)
        {
        	if (DBG) Log.d(LOG_TAG, "onAssignmentFileDownloadProgress: "+progress+" action: "+state+" Thread: "+Thread.currentThread().getName());

        	setNotificationMessage(progress, -1, -1);
        }

        public void onFileDownloadHandler(int action, DownloadFile dlFile)
        {
            if (DBG) Log.d(LOG_TAG, "onFileDownloadHandler");

            if (action != FILE_TRANSFER_ADDED && action != FILE_TRANSFER_STARTED)
            {
                progressDownload = -1;
                setNotificationMessage(-1, -1, -1);
            }
        }

        public void onFileDownloadProgressHandler(int progress, int state, DownloadFile dlFile)
        {
        	if (DBG) Log.d(LOG_TAG, "onFileDownloadProgressHandler: "+progress+" action: "+state+" Thread: "+Thread.currentThread().getName());

        	// Download progress goes into the second slot; unlike uploads it is not throttled, so
        	// every event redraws.
        	setNotificationMessage(-1, progress, -1);
        }

        public void onFileUploadHandler(int action, UploadFile ulFile)
        {
            if (DBG) Log.d(LOG_TAG, "onFileUploadHandler");

            if (action != FILE_TRANSFER_ADDED && action != FILE_TRANSFER_STARTED)
            {
                progressUpload = -1;
                setNotificationMessage(-1, -1, -1);
            }
        }

        public void onFileUploadProgressHandler(int progress, int state, UploadFile ulFile)
        {
        	if (DBG) Log.d(LOG_TAG, "onFileUploadProgressHandler: "+progress+" action: "+state+" Thread: "+Thread.currentThread().getName());

            // Redraws at most once per 250 ms. With lastUpdate 1000, an event at 1200 fails 1000 <
            // 950 and is dropped, and one at 1300 passes 1000 < 1050. A dropped value is not
            // stored, so the upload bar can lag until the next event that passes.
            if (getLastUpdate() < System.currentTimeMillis() - 250) 
            {
                setNotificationMessage(-1, -1, progress);
                // The clock is read again after the redraw, so the 250 ms window starts once
                // drawing has finished.
                setLastUpdate(System.currentTimeMillis());
            }
        }

        @Override
        public void onValidationUpdate(int request, String section) 
        {
            if (DBG) Log.d(LOG_TAG, "onValidationUpdate");
        }

        @Override
        public void onLanguageUpdate() 
        {
            if (DBG) Log.d(LOG_TAG, "onLanguageUpdate");
        }

        /**
         * Applies the first argument that isn't -1, in the order assignment, download, upload, to
         * its stored progress and label. It then redraws all three sections from the stored values
         * and the pools. Any exception, such as one from a null state, pool or builder, is caught
         * and ignored, so a failed redraw leaves the last posted notification as it was.
         */
        public synchronized void setNotificationMessage(int paramProgressAssignment, int paramProgressDownload, int paramProgressUpload)
        {
            if (DBG) Log.d(LOG_TAG, "setNotificationMessage");

            try
            {
                // Checked on every call, so turning the preference off stops updates but does not
                // cancel a notification that is already posted.
                if (!getApplicationState().OPCache.isCustomerPreferencesShowNotifications())
                {
                    return;
                }

                if (paramProgressAssignment != -1)
                {
                    progressAssignment = paramProgressAssignment;
                    // The label is the phrase formatted with at most the first 15 characters of
                    // the current assignment's name, so inventory_report_final.pdf gives
                    // inventory_repor. With no current assignment download the argument is an
                    // empty string.
                    String string = String.format(getApplicationState().phrases.getPhrase("notification_transfer"), assignmentPool.currentAssignmentDownload != null ? assignmentPool.currentAssignmentDownload.getAssignment().getName().substring(0, Math.min(assignmentPool.currentAssignmentDownload != null ? assignmentPool.currentAssignmentDownload.getAssignment().getName().length() : 15, 15)) : "");

                    if (!assignmentMessage.equals(string))
                    {
                        assignmentMessage = string;
                        changeNotificationMessage = true;
                    }
                }
                else if (paramProgressDownload != -1)
                {
                    progressDownload = paramProgressDownload;
                    // Same 15-character cut, applied to the name of the file behind the pool's
                    // current download.
                    String string = String.format(getApplicationState().phrases.getPhrase("notification_transfer"), filePool.currentFileDownload != null ? filePool.currentFileDownload.getDownloadFile().getFile().getName().substring(0, Math.min(filePool.currentFileDownload != null ? filePool.currentFileDownload.getDownloadFile().getFile().getName().length() : 15, 15)) : "");
                    if (!downloadMessage.equals(string))
                    {
                        downloadMessage = string;
                        changeNotificationMessage = true;
                    }
                }
                else if (paramProgressUpload != -1)
                {
                    progressUpload = paramProgressUpload;
                    // Same 15-character cut, applied to the name of the pool's current upload.
                    String string = String.format(getApplicationState().phrases.getPhrase("notification_transfer"), filePool.currentFileUpload != null ? filePool.currentFileUpload.getUploadFile().getName().substring(0, Math.min(filePool.currentFileUpload != null ? filePool.currentFileUpload.getUploadFile().getName().length() : 15, 15)) : "");

                    if (!uploadMessage.equals(string))
                    {
                        uploadMessage = string;
                        changeNotificationMessage = true;
                    }
                }

                // With every kind idle, the notification is removed instead of showing an empty
                // layout.
                if (progressAssignment == -1 && progressDownload == -1 && progressUpload == -1)
                {
                    if (getNotificationManager(TransferService.this) != null)
                    {
                        getNotificationManager(TransferService.this).cancel(TRANSFER_NOTIFICATION);
                    }
                }
                else
                {
                    // Built fresh on each call, so any text, bar or visibility not set below falls
                    // back to the layout's defaults.
                    RemoteViews rv=new RemoteViews(getApplicationState().context.getPackageName(),R.layout.custom_notification_progress);

                    if (changeNotificationMessage)
                    {
                        changeNotificationMessage = false;
                    }

                    // Builds a throwaway notification only to read the icon level last set on the
                    // builder, then advances it so the transfer icon moves one frame per redraw.
                    // Levels run 1 to 6 and wrap back to 1, so 3 becomes 4 and 6 becomes 1; level
                    // 0 appears only before the first redraw.
                    int icon_level = getBuilder(TransferService.this).build().iconLevel;
                    if (icon_level == 6)
                    {
                        getBuilder(TransferService.this).setSmallIcon(R.drawable.transfer_icon, 1);
                    }
                    else
                    {
                        getBuilder(TransferService.this).setSmallIcon(R.drawable.transfer_icon, ((icon_level + 1) % 7));
                    }

                    rv.setImageViewResource(R.id.image, R.drawable.onpoint_notify);
                    rv.setImageViewResource(R.id.dl_icon, R.drawable.dl_notify4);

                    // Size of the current assignment, or -1 when there is none; it is both the
                    // divisor for the percentage and the bar's maximum.
                    int bomSize = assignmentPool.currentAssignmentDownload != null ? assignmentPool.currentAssignmentDownload.getAssignment().getFilesize() : -1;

                    // The section is made visible when there is either a progress value or a
                    // current assignment. With only the size known, its text and bar keep the
                    // layout defaults.
                    if (progressAssignment != -1 || bomSize != -1)
                    {
                        if (progressAssignment != -1)
                        {
                            // Percent done, so 300 of 1200 gives round(25.0) = 25. A size of 0
                            // makes the quotient infinite or NaN, which Math.round turns into
                            // Long.MAX_VALUE or 0. A size of -1 gives a negative value. Both cases
                            // end up in the clamps below.
                            long progress = Math.round((progressAssignment + 0.0) / bomSize * 100);
                            // An out-of-range percent first cancels the posted notification; the
                            // rebuilt one is posted again at the end of this call with the clamped
                            // value.
                            if (progress > 100)
                            {
                                if (getNotificationManager(TransferService.this) != null)
                                {
                                    getNotificationManager(TransferService.this).cancel(TRANSFER_NOTIFICATION);
                                }
                                progress = 100;
                            }
                            else if (progress < 0)
                            {
                                if (getNotificationManager(TransferService.this) != null)
                                {
                                    getNotificationManager(TransferService.this).cancel(TRANSFER_NOTIFICATION);
                                }
                                progress = 0;
                            }

                            rv.setTextViewText(R.id.text_assignment, getApplicationState().phrases.getPhrase("assignment_file_download"));
                            // setProgressBar takes the maximum and then the current value, both in
                            // the units the events report; only the text shows a percentage.
                            rv.setProgressBar(R.id.progress_bar_assignment, bomSize, progressAssignment, false);
                            rv.setTextViewText(R.id.assignment, progress + "%");
                        }
                        rv.setViewVisibility(R.id.text_assignment, View.VISIBLE);
                        rv.setViewVisibility(R.id.assignment, View.VISIBLE);
                        rv.setViewVisibility(R.id.assignment_wrapper, View.VISIBLE);
                    }
                    else
                    {
                        rv.setTextViewText(R.id.text_assignment, getApplicationState().phrases.getPhrase("assignment_file_download"));
                        rv.setProgressBar(R.id.progress_bar_assignment, 0, 0, false);
                        rv.setTextViewText(R.id.assignment, "");

                        rv.setViewVisibility(R.id.text_assignment, View.GONE);
                        rv.setViewVisibility(R.id.assignment, View.GONE);
                        rv.setViewVisibility(R.id.assignment_wrapper, View.GONE);
                    }

                    // Narrowed to int because RemoteViews.setProgressBar accepts only int maximum
                    // and progress.
                    int downloadSize = filePool.currentFileDownload != null ? (int) filePool.currentFileDownload.getDownloadFile().getFileSize() : -1;
                    // Unlike the other two sections, this one needs both a progress value and a
                    // current download, so it stays hidden until the first progress event, even
                    // while a download is active.
                    if (progressDownload != -1 && downloadSize != -1)
                    {
                        if (progressDownload != -1)
                        {
                            // Same rounding and range limits as for assignments, so 512 of 2048
                            // gives 25, but an out-of-range value is clamped without cancelling
                            // the notification.
                            long progress = Math.round((progressDownload + 0.0) / downloadSize * 100);
                            if (progress > 100)
                            {
                                progress = 100;
                            }
                            else if (progress < 0)
                            {
                                progress = 0;
                            }

                            rv.setTextViewText(R.id.text_download, getApplicationState().phrases.getPhrase("file_download"));
                            rv.setProgressBar(R.id.progress_bar_download, downloadSize, progressDownload, false);
                            rv.setTextViewText(R.id.download, progress+"%");
                        }
                        rv.setViewVisibility(R.id.text_download, View.VISIBLE);
                        rv.setViewVisibility(R.id.download, View.VISIBLE);
                        rv.setViewVisibility(R.id.download_wrapper, View.VISIBLE);
                    }
                    else
                    {
                        rv.setTextViewText(R.id.text_download, getApplicationState().phrases.getPhrase("file_download"));
                        rv.setProgressBar(R.id.progress_bar_download, 0, 0, false);
                        rv.setTextViewText(R.id.download, "");

                        rv.setViewVisibility(R.id.text_download, View.GONE);
                        rv.setViewVisibility(R.id.download, View.GONE);
                        rv.setViewVisibility(R.id.download_wrapper, View.GONE);
                    }

                    int uploadSize = filePool.currentFileUpload != null? (int) filePool.currentFileUpload.getUploadFile().getSize() : -1;
                    // Either a progress value or a current upload leads into this branch, but the
                    // views are filled and made visible only when progress is known. With only the
                    // size, the fresh views keep their layout defaults.
                    if (progressUpload != -1 || uploadSize != -1)
                    {
                        if (progressUpload != -1)
                        {
                            long progress = Math.round((progressUpload + 0.0) / uploadSize * 100);
                            if (progress > 100)
                            {
                                progress = 100;
                            }
                            else if (progress < 0)
                            {
                                progress = 0;
                            }

                            rv.setTextViewText(R.id.text_upload, getApplicationState().phrases.getPhrase("file_upload"));
                            rv.setProgressBar(R.id.progress_bar_upload, uploadSize, progressUpload, false);
                            rv.setTextViewText(R.id.upload, progress + "%");
                            rv.setViewVisibility(R.id.text_upload, View.VISIBLE);
                            rv.setViewVisibility(R.id.upload, View.VISIBLE);
                            rv.setViewVisibility(R.id.upload_wrapper, View.VISIBLE);
                        }
                    }
                    else
                    {
                        rv.setTextViewText(R.id.text_upload, getApplicationState().phrases.getPhrase("file_upload"));
                        rv.setProgressBar(R.id.progress_bar_upload, 0, 0, false);
                        rv.setTextViewText(R.id.upload, "");

                        rv.setViewVisibility(R.id.text_upload, View.GONE);
                        rv.setViewVisibility(R.id.upload, View.GONE);
                        rv.setViewVisibility(R.id.upload_wrapper, View.GONE);
                    }

                    // Counts the kinds that have a current item in the pools, whether or not they
                    // have progress. A download and an upload give 2, shown as the notification
                    // number; a single item shows no number (0).
                    int numDownloads = 0;
                    if (downloadSize != -1) numDownloads += 1;
                    if (uploadSize != -1) numDownloads += 1;
                    if (bomSize != -1) numDownloads += 1;

                    if (numDownloads > 1)
                    {
                        getBuilder(TransferService.this).setNumber(numDownloads);
                    }
                    else
                    {
                        getBuilder(TransferService.this).setNumber(0);
                    }

                    getBuilder(TransferService.this).setContent(rv);

                    // Tapping opens the full-screen activity on the file transfer screen;
                    // SINGLE_TOP reuses an instance already at the top of the stack instead of
                    // adding another.
                    Intent transferIntent = new Intent(getApplicationState().context, FullScreenFragmentActivity.class);
                    transferIntent.putExtra("fragment", "FileTransferManager");
                    transferIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // Android 12 and later need an explicit mutability flag on a PendingIntent;
                    // request code 0 and an equal intent on every call make each redraw ask for
                    // the same PendingIntent.
                    int flags = PendingIntent.FLAG_IMMUTABLE;

                    PendingIntent intent = PendingIntent.getActivity(getApplicationState().context,
                            0, transferIntent, flags);
                    getBuilder(TransferService.this).setContentIntent(intent);

                    try
                    {
                        // Keeps the frequent redraws from sounding or vibrating again after the
                        // first post.
                        getBuilder(TransferService.this).setOnlyAlertOnce(true);
                    }
                    catch (Exception e) {}

                    // Posting and startForeground use the same id, so on Android O and later each
                    // redraw also refreshes the foreground notification.
                    if (getNotificationManager(TransferService.this) != null)
                    {
                        Notification notification = getBuilder(TransferService.this).build();
                        getNotificationManager(TransferService.this).notify(TRANSFER_NOTIFICATION, notification);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            startForeground(TRANSFER_NOTIFICATION, notification);
                        }
                    }
                }
            }
            catch (Exception e) {}
        }

        @Override
        public void onStateUpdate(int messageType, Bundle params) {
            if (DBG) Log.d(LOG_TAG, "onStateUpdate");        
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Sets up the shared state in this order: application state, the pools that take it, EventBus
     * registration, notification manager, then builder. displayNotifications is created only here,
     * so turning the preference on later has no effect until the service is created again. An
     * exception stops the remaining steps without any report.
     */
    @Override
    public void onCreate()
    {
        if (DBG) Log.d(LOG_TAG, "onCreate");

        super.onCreate();

        try
        {
            applicationState = (ApplicationState) getApplication();

            assignmentPool = new AssignmentDownloadConnectionPool(applicationState);
            filePool = new FileTransferConnectionPool(applicationState);

            // EventBus throws when a subscriber registers twice, so registration is checked first.
            if (!EventBus.getDefault().isRegistered(this))
            {
                if (DBG) Log.d(LOG_TAG, "Register EventBus");
                EventBus.getDefault().register(this);
            }

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // With notifications on, both the progress renderer and a low-priority builder are
            // created.
            if (applicationState != null && applicationState.OPCache != null &&
                    applicationState.OPCache.isCustomerPreferencesShowNotifications())
            {
                displayNotifications = new DisplayCustomNotifications();

                builder = new NotificationCompat.Builder(applicationState.context, ApplicationState.CHANNEL_ID);
                builder.setPriority(NotificationCompat.PRIORITY_LOW);

                builder.setSmallIcon(R.drawable.transfer_icon).setWhen(System.currentTimeMillis());
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.transfer_icon));
            }
            else
            {
                displayNotifications = null;
                // With notifications off, older Android versions clear all of the app's
                // notifications. Android O and later still get a builder, because a foreground
                // service there must show a notification.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                {
                    notificationManager.cancelAll();
                }
                else
                {
                    builder = new NotificationCompat.Builder(applicationState.context, ApplicationState.CHANNEL_ID);
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                    builder.setSmallIcon(R.drawable.transfer_icon).setWhen(System.currentTimeMillis());
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.transfer_icon));
                }
            }

            // This header is the first notification shown; the first progress redraw replaces it
            // with the custom layout under the same id.
            builder.setContentTitle(applicationState.phrases.getPhrase("sync_service_notification_header")).setWhen(System.currentTimeMillis());
            Notification notification = builder.build();

            if (notificationManager != null)
            {
                notificationManager.notify(TRANSFER_NOTIFICATION, notification);
            }

            // On Android O and later the same notification also makes the service run in the
            // foreground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                startForeground(TRANSFER_NOTIFICATION, notification);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Unregisters from EventBus before dropping the renderer, so no later event reaches it; all of
     * the app's notifications are cleared here only below Android O.
     */
    @Override
    public void onDestroy()
    {
        if (DBG) Log.d(LOG_TAG, "onDestroy");

        super.onDestroy();

        EventBus.getDefault().unregister(this);
        displayNotifications = null;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
        {
            notificationManager.cancelAll();
        }
    }

    /**
     * Deprecated start path; because onStartCommand below does not call super, the framework does
     * not route start requests through here, and handleCommand runs once per start.
     */
    @Override
    public void onStart(Intent intent, int startId)
    {
        if (DBG) Log.d(LOG_TAG, "onStart Build: "+Build.VERSION.SDK_INT);

        super.onStart(intent, startId);

        handleCommand(intent);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, later calling this
     * method with a null intent; handleCommand only logs, so a null intent changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (DBG) Log.d(LOG_TAG, "onStartCommand Build: "+Build.VERSION.SDK_INT);

        handleCommand(intent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Repeated on each start request, not only in onCreate, using whatever the builder
            // currently holds, so the foreground notification shows the latest layout.
            startForeground(TRANSFER_NOTIFICATION, builder.build());
        }

        return Service.START_STICKY;
    }

    @Override
    public void onRebind(Intent intent)
    {
        if (DBG) Log.d(LOG_TAG, "onRebind");
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        if (DBG) Log.d(LOG_TAG, "onUnbind");

        return true;
    }

    /**
     * Both start paths call this; it only logs the platform version.
     */
    @SuppressWarnings("deprecation")
    private void handleCommand(Intent intent)
    {
        if (DBG) Log.d(LOG_TAG, "handleCommand Build: "+Build.VERSION.SDK_INT);
    }

    /**
     * Local binder; a client in the same process calls getService to reach the live service and
     * its pools.
     */
    public class TransferServiceBinder extends Binder
    {
        public TransferService getService()
        {
            return TransferService.this;
        }
    }

    /**
     * Pairs with getLastUpdate; the upload progress handler stamps it after each redraw it allows.
     */
    public static void setLastUpdate(long lastUpdate)
    {
        TransferService.lastUpdate = lastUpdate;
    }
}
