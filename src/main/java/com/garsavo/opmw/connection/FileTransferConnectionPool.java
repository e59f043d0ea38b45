/*
 * Runs file downloads and uploads as two separate serial queues. Each direction has one current
 * FileTransfer, which runs on its own thread, and a LinkedList of waiting transfers. The add
 * methods copy the caller's file object, place a new FileTransfer in the queue and start the head
 * when nothing is current. The pool is the status listener for every transfer it builds, so the
 * on* callbacks clear the current slot, requeue or drop the transfer, post EventBus events and
 * poll the next head. The pending-request flags mark a prioritized add that has interrupted the
 * current transfer and is waiting for its callback. Uploads are also recorded in the app database
 * until they complete.
 */
package com.garsavo.opmw.connection;

import android.app.Activity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.FileTransferState;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.ui.ActivityFragment;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.util.PrefsUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.WeakHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Each FileTransfer built here receives this pool as its status listener, so its outcome comes
 * back through the on* callbacks below, and these drive the next poll.
 */
public class FileTransferConnectionPool  implements FileTransferStatusListener {

    private static final boolean DBG = false;

    private static final String LOG_TAG = FileTransferConnectionPool.class.getSimpleName();
    /**
     * Supplies the database, the active activity and the idle-service shutdown used throughout.
     */
    ApplicationState rec;
    /**
     * Holds waiting downloads in run order; downloadNext polls the head. Every method here that
     * changes this list holds the pool's monitor.
     */
    public LinkedList<FileTransfer> fileDownloadQueue;
    public LinkedList<FileTransfer> fileUploadQueue;
    /**
     * Holds the transfer most recently polled by downloadNext, or null. Each terminal callback
     * sets it back to null before polling again.
     */
    FileTransfer currentFileDownload;
    FileTransfer currentFileUpload;
    /**
     * Used as a weak set: the values are always null, and a listener disappears once nothing else
     * references it.
     */
    WeakHashMap<FileTransferProgressListener,Void> currentProgressActivities=new WeakHashMap<FileTransferProgressListener,Void>();
    /**
     * Set by a prioritized addDownload that interrupts a running download, and cleared by each
     * download callback. While it is true, prioritized addDownload returns false.
     */
    boolean pendingDownloadRequest = false;
    /**
     * The upload counterpart, set in addUpload and cleared by the upload callbacks.
     */
    boolean pendingUploadRequest = false;

    /**
     * Both queues start empty, and nothing runs until an add method polls.
     */
    public FileTransferConnectionPool(ApplicationState ac) {
        rec = ac;
        fileDownloadQueue = new LinkedList<FileTransfer>();
        fileUploadQueue = new LinkedList<FileTransfer>();
    }

    /**
     * Static entry point used by the finished-action thread in onTransferCompleted. It does not
     * check whether a download is already current.
     */
    public static void startNextDownload(FileTransferConnectionPool pool){
        pool.downloadNext();
    }
    /**
     * Called from the failure-action thread once the action has run, so the permanent-failure
     * event follows the action.
     */
    public static void failDownloadPermanently(FileTransferConnectionPool pool, DownloadFile file){
        pool.fileDownloadPermanentlyFailed(file);
    }

    /**
     * Copies id, type, item type, file, size, tag, finished action, failure action and hash into a
     * fresh DownloadFile. Queue entries and the match lookups in the add methods use this copy.
     */
    private synchronized DownloadFile copyDownloadFileObject(DownloadFile oldFile) {
        DownloadFile newFile = new DownloadFile(oldFile.getId(), oldFile.getType(), oldFile.getItemType(), oldFile.getFile(), oldFile.getFileSize());
        newFile.setTag(oldFile.getTag());
        newFile.setFinishedAction(oldFile.getFinishedAction());
        newFile.setFailureAction(oldFile.getFailureAction());
        newFile.setHash(oldFile.getHash());
        return newFile;
    }

    /**
     * Builds a fresh UploadFile from its constructor fields plus tag, type, replace flag,
     * category, finished action and input stream. No failure action is carried over.
     */
    private synchronized UploadFile copyUploadFileObject(UploadFile oldFile) {
        UploadFile newFile;

        newFile = new UploadFile(oldFile.isMediaItem(), oldFile.getFile(), oldFile.getName(), oldFile.getTitle(), oldFile.getDescription(), oldFile.getSize(), oldFile.isShared(), oldFile.getAssociatedAssignmentType(), oldFile.getAssociatedAssignmentId());
        newFile.setTag(oldFile.getTag());
        newFile.setType(oldFile.getType());
        newFile.setShouldReplace(oldFile.getShouldReplace());
        newFile.setCategory(oldFile.getCategory());
        newFile.setFinishedAction(oldFile.getFinishedAction());
        newFile.setFileInputStream(oldFile.getFileInputStream());
        return newFile;
    }

    /**
     * Overwrites currentFileDownload without checking it, so callers either clear it first or call
     * this only when it is null. When the queue is empty, the current slot is left as it was and
     * rec decides whether the service can stop.
     */
    private synchronized void downloadNext() {
        if (!fileDownloadQueue.isEmpty()) {
            currentFileDownload = fileDownloadQueue.poll();

            // The start event is posted before the worker thread is created.
            fileDownloadStarted(currentFileDownload.getDownloadFile());
            Thread t = new Thread(currentFileDownload);
            t.start();
        } else {
            rec.endServiceIfAllIdle();
        }

        logState();
    }

    private void fileDownloadCanceled(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_CANCELED, downloadFile));
    }

    /**
     * Public and static so the finished-action thread can post it. The progress event reports the
     * full size, narrowed to int, with state FINISHED.
     */
    public static void fileDownloadCompleted(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_COMPLETED, downloadFile));
        EventBus.getDefault().post(new DownloadFileProgressEvent((int)downloadFile.getFileSize(),FileTransferState.FINISHED,downloadFile));
    }

    /**
     * Also posts a FAILED progress event at full size, which the cancel, pause, resume and start
     * notifications do not do.
     */
    private void fileDownloadFailed(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_FAILED, downloadFile));
        EventBus.getDefault().post(new DownloadFileProgressEvent((int)downloadFile.getFileSize(),FileTransferState.FAILED,downloadFile));
    }

    private void fileDownloadPaused(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_PAUSED, downloadFile));
    }

    /**
     * Posts the same FAILED progress event as a retryable failure, after the permanent-failure
     * event.
     */
    private void fileDownloadPermanentlyFailed(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_PERMANENTLY_FAILED, downloadFile));
        EventBus.getDefault().post(new DownloadFileProgressEvent((int)downloadFile.getFileSize(),FileTransferState.FAILED,downloadFile));

    }

    /**
     * Posts no event; a prioritized download is only moved in the queue.
     */
    private void fileDownloadPrioritized(DownloadFile downloadFile) {
    }

    private void fileDownloadResumed(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_RESUMED, downloadFile));
    }

    private void fileDownloadStarted(DownloadFile downloadFile) {
        EventBus.getDefault().post(new ApplicationDownloadEvent(ApplicationEventListener.FILE_TRANSFER_STARTED, downloadFile));
    }

    private void fileUploadCanceled(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_CANCELED, uploadFile));
    }

    private void fileUploadCompleted(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_COMPLETED, uploadFile));
    }

    private void fileUploadFailed(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_FAILED, uploadFile));
    }

    private void fileUploadPaused(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_PAUSED, uploadFile));
    }

    private void fileUploadPermanentlyFailed(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_PERMANENTLY_FAILED, uploadFile));
    }

    /**
     * Uses no EventBus event. It calls the active activity directly on its UI thread, and only
     * when that activity is a FullScreenFragmentActivity; otherwise nothing is notified.
     */
    private void fileUploadPrioritized(UploadFile uploadFile) {
        final Activity al = rec.getActiveActivity();

        if( al != null && al instanceof FullScreenFragmentActivity ) {
            al.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullScreenFragmentActivity fsfa = (FullScreenFragmentActivity) al;
                    fsfa.onFileUploadPrioritized(uploadFile);
                }
            });
        }
    }

    private void fileUploadResumed(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_RESUMED, uploadFile));
    }

    private void fileUploadStarted(UploadFile uploadFile) {
        EventBus.getDefault().post(new ApplicationUploadEvent(ApplicationEventListener.FILE_TRANSFER_STARTED, uploadFile));
    }

    /**
     * Scans linearly with FileTransfer.matches and returns the first matching position. A null
     * file, no match or any exception during the scan all give -1.
     */
    private synchronized int getDownloadIndex(DownloadFile downloadFile) {
        int index;

        if (downloadFile == null) {
            return -1;
        }

        try {
            int downloadCount = fileDownloadQueue.size();

            for (index = 0; index < downloadCount; index++) {
                FileTransfer ft = fileDownloadQueue.get(index);

                if (ft.matches(downloadFile)) {
                    return index;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same scan over the upload queue, with the same -1 cases.
     */
    private synchronized int getUploadIndex(UploadFile uploadFile) {
        int index;

        if (uploadFile == null) {
            return -1;
        }

        try {
            int uploadCount = fileUploadQueue.size();

            for (index = 0; index < uploadCount; index++) {
                FileTransfer ft = fileUploadQueue.get(index);
                if (ft.matches(uploadFile)) {
                    return index;
                }
             }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Formats a file as its name followed by type and tag in parentheses, joined by a hyphen.
     */
    private static String describeDownloadFile(DownloadFile downloadFile) {
        return downloadFile.getFile().getName() + " (" + downloadFile.getType() + "-" + downloadFile.getTag() + ")";
    }

    private synchronized void logState() {
    }

    /**
     * Static and unsynchronized, so it posts without taking the pool's lock.
     */
    public static void updateDownloadProgress(int progress, int type, DownloadFile downloadFile) {
        EventBus.getDefault().post(new DownloadFileProgressEvent( progress, type, downloadFile));
    }

    public static void updateUploadProgress(int progress, int type, UploadFile file) {
        EventBus.getDefault().post(new UploadFileProgressEvent( progress, type, file));
    }

    /**
     * Mirrors downloadNext: it overwrites currentFileUpload with the head, or asks rec to end the
     * service when the queue is empty.
     */
    private synchronized void uploadNext() {
        if (!fileUploadQueue.isEmpty()) {
            currentFileUpload = fileUploadQueue.poll();

            fileUploadStarted(currentFileUpload.getUploadFile());
            (new Thread(currentFileUpload)).start();
        } else {
            rec.endServiceIfAllIdle();
        }

        logState();
    }

    /**
     * Unsynchronized, unlike setCurrentActivity, which writes to the same map.
     */
    public void addFileTransferProgressListener(FileTransferProgressListener l){
        currentProgressActivities.put(l, null);
    }

    /**
     * Delegates with force set to false.
     */
    public synchronized boolean addDownload(DownloadFile downloadFile, boolean prioritize) {
        return addDownload(downloadFile, prioritize, false);
    }

    /**
     * The list is walked from the end and each file is inserted at the old end of the queue, so
     * [a, b, c] is queued as a, b, c. Files already queued are skipped; the current transfer is
     * not checked. A paused current download is replaced as current by the queue head and put
     * back at the front of the queue.
     */
    public synchronized void addDownloads(ArrayList<DownloadFile> downloadFiles) {
        // A null or empty list gives -1, so the loop is skipped but the start check below still
        // runs.
        int index = (downloadFiles != null ? downloadFiles.size() : 0) - 1;
        int queueEnd = fileDownloadQueue.size();

        for (; index >= 0; index--) {
            FileTransfer ft;
            // The copy is made before the lookup, so matching uses the copied fields.
            DownloadFile df = copyDownloadFileObject(downloadFiles.get(index));
            int downloadIndex= getDownloadIndex(df);

            if (downloadIndex==-1) {
                ft = new FileTransfer(rec, this, df);
                fileDownloadQueue.add(queueEnd, ft);
            }
        }

        // For example, with P current and paused and queue [x, a]: downloadNext makes x current,
        // and P is unpaused and requeued, giving [P, a]. If the queue is empty, current stays P
        // and it is neither unpaused nor requeued.
        if (currentFileDownload == null || currentFileDownload.isPaused()) {
            FileTransfer pausedDownload = currentFileDownload;
            downloadNext();
            if (pausedDownload != null && currentFileDownload != pausedDownload) {
                pausedDownload.unpause();
                fileDownloadQueue.addFirst(pausedDownload);
            }
        }
    }

    /**
     * Returns false while an earlier preemption is pending. Otherwise the requested upload always
     * ends up at the front, and any current upload is preempted. This differs from addDownload,
     * where queuing behind the current transfer is possible.
     */
    public synchronized boolean addUpload(UploadFile uploadFile) {
        if (pendingUploadRequest) {
            return false;
        } else {
            UploadFile newUploadFile = copyUploadFileObject(uploadFile);

            // An upload that is already current returns true with no queue change and no database
            // write.
            if (currentFileUpload != null && currentFileUpload.matches(newUploadFile)) {
                return true;
            }

            int uploadIndex = getUploadIndex(newUploadFile);

            if (uploadIndex > -1) {
                // The activity is notified with the caller's object rather than the copy.
                fileUploadPrioritized(uploadFile);
                FileTransfer ft = fileUploadQueue.remove(uploadIndex);
                fileUploadQueue.addFirst(ft);
            } else {
                FileTransfer ft = new FileTransfer(rec, this, newUploadFile);
                fileUploadQueue.addFirst(ft);

                // The record is keyed by absolute path, or by tag when there is no File. The
                // timestamp is taken modulo Integer.MAX_VALUE so it fits an int. The attempt count
                // is 0 and the last argument is empty here, whereas addUploads passes the tag.
                rec.db.saveUserPendingUpload(PrefsUtils.getUserId(rec),
                        newUploadFile.getName(),
                        newUploadFile.getTitle(),
                        newUploadFile.getDescription(),
                        "" + newUploadFile.getType(),
                        newUploadFile.getAssociatedAssignmentType(),
                        newUploadFile.getAssociatedAssignmentId(),
                        (newUploadFile.getFile() != null ? newUploadFile.getFile().getAbsolutePath() : newUploadFile.getTag()),
                        (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                        0, "");
            }

            // Any current upload gives way to the new head.
            if (currentFileUpload != null) {
                pendingUploadRequest = true;
                FileTransfer inProgressUpload = currentFileUpload;

                // From here until the preempted upload is requeued, isUploading, getAllUploads and
                // getNumOfUploads no longer count it.
                currentFileUpload = null;

                // A paused upload is swapped out without waiting for a callback. The requested
                // upload at the head is polled and started, and the paused one is unpaused and put
                // at the front to run next.
                if (inProgressUpload.isPaused()) {
                    if (pendingUploadRequest) {
                        pendingUploadRequest = false;
                        uploadNext();
                        inProgressUpload.unpause();
                        fileUploadQueue.addFirst(inProgressUpload);
                    } else {
                        inProgressUpload.unpause();
                        fileUploadQueue.addFirst(inProgressUpload);
                        pendingUploadRequest = false;
                        uploadNext();
                    }
                } else {
                    // A running upload is only asked to stop. Current is already null and the flag
                    // stays true, so onTransferInterrupted later polls the new head first and then
                    // puts the interrupted transfer in front.
                    inProgressUpload.interrupt();
                }
            } else {
                uploadNext();
            }

            return true;
        }
    }

    public synchronized void addUploads(ArrayList<UploadFile> uploadFiles) {
        try {
            int index = (uploadFiles != null ? uploadFiles.size() : 0) - 1;

            // Walking backwards with addFirst keeps the caller's order at the front: [a, b, c]
            // ends up as a, b, c ahead of older entries. After any exception here, queued uploads
            // are still started when none is current.
            for (; index >= 0; index--) {
                FileTransfer ft;
                UploadFile uploadFile = copyUploadFileObject(uploadFiles.get(index));
                // Only queued entries are compared; the current upload is not checked.
                if (getUploadIndex(uploadFile) == -1) {
                    ft = new FileTransfer(rec,this, uploadFile);
                    fileUploadQueue.addFirst(ft);
                    // Unlike addUpload, the tag is passed as the last argument.
                    rec.db.saveUserPendingUpload(PrefsUtils.getUserId(rec),
                            uploadFile.getName(),
                            uploadFile.getTitle(),
                            uploadFile.getDescription(),
                            "" + uploadFile.getType(),
                            uploadFile.getAssociatedAssignmentType(),
                            uploadFile.getAssociatedAssignmentId(),
                            (uploadFile.getFile() != null ? uploadFile.getFile().getAbsolutePath() : uploadFile.getTag()),
                            (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                            0,
                            uploadFile.getTag());
                }
            }

            // For example, with P current and paused and queue [u, a], u becomes current and the
            // queue becomes [P, a]. With an empty queue, P stays current and paused.
            if (currentFileUpload == null || currentFileUpload.isPaused()) {
                FileTransfer pausedUpload = currentFileUpload;
                uploadNext();
                if (pausedUpload != null && currentFileUpload != pausedUpload) {
                    pausedUpload.unpause();
                    fileUploadQueue.addFirst(pausedUpload);
                }
            }
        } catch (Exception e) {
            if (currentFileUpload == null) {
                uploadNext();
            }
        }
    }

    /**
     * The queues are emptied before the current transfers are cancelled. So unless something is
     * added meanwhile, the cancel callback's poll finds nothing and asks rec to end the service.
     * Entries removed from the queues get no cancel event.
     */
    public synchronized void cancelAllFileTransfers() {
        fileDownloadQueue.clear();
        fileUploadQueue.clear();

        if (currentFileDownload != null) {
            cancelCurrentDownload();
        }

        if (currentFileUpload != null) {
            cancelCurrentUpload();
        }
    }

    /**
     * Calls cancel on the queued entry but leaves it in fileUploadQueue; the effect on a transfer
     * that has not started is up to FileTransfer. When nothing matches, get(-1) throws and the
     * catch turns the call into a no-op.
     */
    public synchronized void cancelArbitraryFileUpload(UploadFile uploadFile) {
        try {
            int index = getUploadIndex(uploadFile);
            FileTransfer ft = fileUploadQueue.get(index);
            ft.cancel();
        } catch (Exception e){

        }
    }


    /**
     * Only signals the transfer; pool state changes later, in onTransferCanceled.
     */
    public synchronized void cancelCurrentDownload() {
        if (currentFileDownload != null) {
            currentFileDownload.cancel();
        }
    }

    public synchronized void cancelCurrentUpload() {
        if (currentFileUpload != null) {
            currentFileUpload.cancel();
        }
    }

    /**
     * Returns a new list with the current transfer first, then the queue in order. For example,
     * current c and queue [a, b] give [c, a, b]. The FileTransfer objects themselves are shared.
     */
    public synchronized ArrayList<FileTransfer> getAllDownloads() {
        int downloadCount = fileDownloadQueue.size();
        ArrayList<FileTransfer> downloads = new ArrayList<FileTransfer>();

        if (currentFileDownload != null) {
            downloads.add(currentFileDownload);
        }

        for (int i = 0; i < downloadCount; i++) {
            downloads.add(fileDownloadQueue.get(i));
        }

        return downloads;
    }

    public synchronized ArrayList<FileTransfer> getAllUploads() {
        int uploadCount = fileUploadQueue.size();
        ArrayList<FileTransfer> uploads = new ArrayList<FileTransfer>();

        if (currentFileUpload != null) {
            uploads.add(currentFileUpload);
        }

        for (int i = 0; i < uploadCount; i++) {
            uploads.add(fileUploadQueue.get(i));
        }

        return uploads;
    }

    public synchronized FileTransfer getCurrentDownload() {
        return currentFileDownload;
    }

    /**
     * The count includes the current transfer, so one running download and two queued gives 3.
     */
    public synchronized int getNumOfDownloads() {
        if (currentFileDownload != null) {
            return fileDownloadQueue.size() + 1;
        }

        return fileDownloadQueue.size();
    }

    public synchronized int getNumOfUploads() {
        if (currentFileUpload != null) {
            return fileUploadQueue.size() + 1;
        }

        return fileUploadQueue.size();
    }


    /**
     * Returns false when nothing is current.
     */
    public synchronized boolean isCurrentDownloadPaused() {
        if (currentFileDownload != null) {
            return currentFileDownload.isPaused();
        }

        return false;
    }

    public synchronized boolean isCurrentUploadPaused() {
        if (currentFileUpload != null) {
            return currentFileUpload.isPaused();
        }

        return false;
    }

    /**
     * Compares only with the current transfer; isQueued covers the queue.
     */
    public synchronized boolean isDownloading(DownloadFile downloadFile) {
        if (currentFileDownload == null) {
            return false;
        } else {
            return currentFileDownload.matches(downloadFile);
        }
    }

    /**
     * Read without the lock.
     */
    public boolean isPendingDownloadRequest() {
        return pendingDownloadRequest;
    }

    public boolean isPendingUploadRequest() {
        return pendingUploadRequest;
    }

    /**
     * Delegates to the queue scan, so the current download does not count.
     */
    public synchronized boolean isQueued(DownloadFile downloadFile) {
        return getDownloadIndex(downloadFile) != -1;
    }


    public synchronized boolean isUploading(UploadFile uploadFile) {
        if (currentFileUpload == null) {
            return false;
        } else {
            return currentFileUpload.matches(uploadFile);
        }
    }

    @Override
    public synchronized void onTransferCanceled(FileTransfer t) {
        if (t.isDownload()){
            DownloadFile df = currentFileDownload.getDownloadFile();
            currentFileDownload = null;
            fileDownloadCanceled(df);
            // Clearing the flag lets later prioritized adds proceed.
            pendingDownloadRequest = false;
            downloadNext();
        }else {
            UploadFile uf = currentFileUpload.getUploadFile();
            currentFileUpload = null;
            fileUploadCanceled(uf);
            pendingUploadRequest = false;
            uploadNext();
        }
    }

    @Override
    public synchronized void onTransferCompleted(FileTransfer t) {
        if(t.isDownload()) {
            pendingDownloadRequest = false;
            currentFileDownload = null;
            // A download with no file is treated as having no finished action.
            Runnable finishedAction=t.getDownloadFile()==null?null:t.getDownloadFile().getFinishedAction();
            final DownloadFile downloadFile=t.getDownloadFile();

            if (finishedAction==null) {
                fileDownloadCompleted(downloadFile);
                downloadNext();
            } else {
                final Runnable r=finishedAction;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        r.run();
                        fileDownloadCompleted(downloadFile);
                        // The action ran without the lock, so another add may have started a
                        // download meanwhile. Polling only when the slot is still empty avoids
                        // overwriting that transfer.
                        synchronized (FileTransferConnectionPool.this) {
                            if (currentFileDownload == null) {
                                startNextDownload(FileTransferConnectionPool.this);
                            }
                        }

                    }
                }).start();
            }
        } else {
            pendingUploadRequest = false;
            UploadFile uf = t.getUploadFile();
            currentFileUpload = null;

            // The pending record is deleted by the key it was saved under: the absolute path, or
            // the tag for uploads with no File.
            if( uf.getFile() != null || uf.getTag() != null ) {
                rec.db.deleteUserPendingUpload(uf.getFile() != null ? uf.getFile().getAbsolutePath() : uf.getTag());
            }

            Runnable finishedAction=uf.getFinishedAction();

            if (finishedAction == null) {
                // Type 1 marks the associated assignment's activity as uploaded, storing the path
                // or a fixed text, with status 1. It then saves and submits the activity. Any
                // exception is swallowed, so the completion event and the next poll still happen.
                if (uf.getType() == 1) {

                    try {
                        final com.garsavo.opmw.containers.Activity activity = rec.db.getUserActivity(PrefsUtils.getUserId(rec), uf.getAssociatedAssignmentId());
                        activity.setUserActivityUploadFile(uf.getFile() != null ? uf.getFile().getAbsolutePath() : "using file descriptor");
                        activity.setUserActivityUploadFileStatus(1);
                        rec.db.saveUserActivity(activity, PrefsUtils.getUserId(rec));
                        ActivityFragment.Companion.submitActivityUpdate(activity,rec);
                    } catch (Exception e) {
                    }
                }

                fileUploadCompleted(uf);
                uploadNext();
            } else {
                // The finished action runs on the calling thread while holding the pool lock,
                // unlike downloads. The type-1 activity update is skipped when an action exists.
                finishedAction.run();
                fileUploadCompleted(uf);
                uploadNext();
            }
        }
    }

    @Override
    public synchronized void onTransferFailed(FileTransfer t) {
        if(t.isDownload()){
            DownloadFile df = t.getDownloadFile();
            currentFileDownload = null;

            // A preemption is pending, so the prioritized head is polled first and the failed
            // download is requeued behind it, running right after.
            if(pendingDownloadRequest){
                pendingDownloadRequest = false;
                downloadNext();
                if (t.getAttemptCount() < 3) {
                    fileDownloadFailed(df);
                    fileDownloadQueue.addFirst(t);
                }else {
                    Runnable r=df.getFailureAction();
                    if( r != null ) {
                        final Runnable fr=r;
                        final DownloadFile cfil=df;
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                fr.run();
                                failDownloadPermanently(FileTransferConnectionPool.this,cfil);
                            }
                        }).start();
                    } else
                        fileDownloadPermanentlyFailed(df);
                }
            }else {
                // With no preemption, the failed download is put at the front before polling, so a
                // retry starts at once.
                if (t.getAttemptCount() < 3) {
                    fileDownloadFailed(df);
                    fileDownloadQueue.addFirst(t);
                }else {
                    Runnable r=df.getFailureAction();
                    if( r != null ) {
                        final Runnable fr=r;
                        final DownloadFile cfil=df;
                        new Thread(new Runnable(){
                            @Override
                            public void run() {
                                fr.run();
                                failDownloadPermanently(FileTransferConnectionPool.this,cfil);                            }
                        }).start();
                    } else
                        fileDownloadPermanentlyFailed(df);
                }
                pendingDownloadRequest = false;
                downloadNext();
            }
        }else {
            // The pending record is saved again with the current attempt count on every upload
            // failure, including permanent ones. Uploads have no failure action.
            UploadFile uf = t.getUploadFile();
            currentFileUpload = null;
            rec.db.saveUserPendingUpload(PrefsUtils.getUserId(rec),
                    t.getUploadFile().getName(),
                    t.getUploadFile().getTitle(),
                    t.getUploadFile().getDescription(),
                    "" + t.getUploadFile().getType(),
                    t.getUploadFile().getAssociatedAssignmentType(),
                    t.getUploadFile().getAssociatedAssignmentId(),
                    (t.getUploadFile().getFile() != null ? t.getUploadFile().getFile().getAbsolutePath() : t.getUploadFile().getTag()),
                    (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                    t.getAttemptCount(),
                    t.getUploadFile().getTag());

            if(pendingUploadRequest){
                pendingUploadRequest = false;
                uploadNext();
                // Uploads are retried only while the count is below 2, fewer times than downloads.
                if (t.getAttemptCount() < 2) {
                    fileUploadFailed(uf);
                    fileUploadQueue.addFirst(t);
                }else {
                    fileUploadPermanentlyFailed(uf);
                }
            }else {
                if (t.getAttemptCount() < 2) {
                    fileUploadFailed(uf);
                    fileUploadQueue.addFirst(t);
                }else {
                    fileUploadPermanentlyFailed(uf);
                }
                pendingUploadRequest = false;
                uploadNext();
            }
        }
    }

    @Override
    public synchronized void onTransferInterrupted(FileTransfer t) {
        if(t.isDownload()){
            currentFileDownload = null;
            if(pendingDownloadRequest){
                pendingDownloadRequest = false;
                downloadNext();
                fileDownloadQueue.addFirst(t);
            }else {
                fileDownloadQueue.addFirst(t);
                pendingDownloadRequest = false;
                downloadNext();
            }
        }else {
            currentFileUpload = null;
            if(pendingUploadRequest){
                pendingUploadRequest = false;
                uploadNext();
                fileUploadQueue.addFirst(t);
            }else {
                fileUploadQueue.addFirst(t);
                pendingUploadRequest = false;
                uploadNext();
            }
        }
    }


    @Override
    public synchronized void onTransferPaused(FileTransfer t) {
        if(t.isDownload()){
            DownloadFile df = t.getDownloadFile();
            fileDownloadPaused(df);
            pendingDownloadRequest = false;
        }else {
            UploadFile uf = t.getUploadFile();
            fileUploadPaused(uf);
            pendingUploadRequest = false;
        }
    }

    @Override
    public synchronized void onTransferPermanentlyFailed(FileTransfer t) {
        if(t.isDownload()){
            DownloadFile df = t.getDownloadFile();
            currentFileDownload = null;
            fileDownloadPermanentlyFailed(df);
            pendingDownloadRequest = false;
            downloadNext();
        }else {
            UploadFile uf = t.getUploadFile();
            currentFileUpload = null;
            fileUploadPermanentlyFailed(uf);
            pendingUploadRequest = false;
            uploadNext();
        }
    }

    @Override
    public synchronized void onTransferResumed(FileTransfer t) {
        if(t.isDownload()){
            DownloadFile df = t.getDownloadFile();
            fileDownloadResumed(df);
            pendingDownloadRequest = false;
        }else {
            UploadFile uf = t.getUploadFile();
            fileUploadResumed(uf);
            pendingUploadRequest = false;
        }
    }

    /**
     * Only signals the transfer; onTransferPaused posts the event afterwards.
     */
    public synchronized void pauseCurrentDownload() {
        if (currentFileDownload != null) {
            currentFileDownload.pause();
        }
    }

    public synchronized void pauseCurrentUpload() {
        if (currentFileUpload != null) {
            currentFileUpload.pause();
        }
    }

    /**
     * Removes the activity used as a key by setCurrentActivity.
     */
    public synchronized void removeCurrentActivity(Activity activity) {
       currentProgressActivities.remove(activity);
    }

    public void removeFileTransferProgressListener(FileTransferProgressListener l){
        currentProgressActivities.remove(l);
    }

    /**
     * Starts a new thread on the same FileTransfer without unpausing it or touching the queues.
     * How run treats a paused transfer is up to FileTransfer.
     */
    public synchronized void resumeCurrentDownload() {
        if (currentFileDownload != null) {
            (new Thread(currentFileDownload)).start();
        }
    }

    public synchronized void resumeCurrentUpload() {
        if (currentFileUpload != null) {
            (new Thread(currentFileUpload)).start();
        }
    }

    /**
     * The activity has to implement FileTransferProgressListener, or the cast throws
     * ClassCastException.
     */
    public synchronized void setCurrentActivity(Activity activity) {
         currentProgressActivities.put((FileTransferProgressListener) activity, null);
    }

    /**
     * There are three modes. A prioritized download goes to the front and preempts the current
     * one. A forced download goes to the front without preempting. Otherwise the download is
     * appended. Only the prioritized mode checks for duplicates.
     */
    public synchronized boolean addDownload(DownloadFile downloadFile, boolean prioritize, boolean force) {
        DownloadFile df = copyDownloadFileObject(downloadFile);
        if (prioritize) {
            // Returns false while an earlier preemption is still waiting for its callback.
            if(pendingDownloadRequest){
                return false;
            }else {
                // A download that is already current returns true with nothing changed.
                if (currentFileDownload != null && currentFileDownload.matches(df)) {
                    return true;
                }
                int downloadIndex = getDownloadIndex(df);
                if (downloadIndex > -1) {
                    FileTransfer ft = fileDownloadQueue.remove(downloadIndex);
                    fileDownloadPrioritized(downloadFile);
                    fileDownloadQueue.addFirst(ft);
                } else {
                    FileTransfer ft = new FileTransfer(rec,this, df);
                    fileDownloadQueue.addFirst(ft);
                }
                // Mirrors addUpload's preemption, with no database record for downloads.
                if (currentFileDownload != null) {
                    pendingDownloadRequest = true;
                    FileTransfer inProgressDownload = currentFileDownload;
                    currentFileDownload = null;
                    // A paused download is swapped out at once without an interrupt. The flag set
                    // just above is cleared again and the requested head starts.
                    if (inProgressDownload.isPaused()) {
                        if (pendingDownloadRequest) {
                            pendingDownloadRequest = false;
                            downloadNext();
                            inProgressDownload.unpause();
                            // The head was already polled by downloadNext, so the paused download
                            // goes in behind the next queued entry, or first when none is left.
                            // For example, [new, a, b]
                            // becomes [a, b] after the poll and [a, paused, b] after this insert.
                            fileDownloadQueue.add(Math.min(1, fileDownloadQueue.size()), inProgressDownload);
                        } else {
                            inProgressDownload.unpause();
                            fileDownloadQueue.add(1, inProgressDownload);
                            pendingDownloadRequest = false;
                            downloadNext();
                        }
                    } else {
                        // The running download is asked to stop. onTransferInterrupted then polls
                        // the requested head and requeues this one right behind it, leaving it at
                        // the front.
                        inProgressDownload.interrupt();
                    }
                } else {
                    downloadNext();
                }
                return true;
            }
        } else {
            // No match check is done, so the same file can be queued more than once.
            FileTransfer ft = new FileTransfer(rec,this, df);
            // Forcing puts the download at the front without preempting. With x current and queue
            // [a], the result is [f, a], and f runs once x ends.
            if (force) {
                fileDownloadQueue.addFirst(ft);
            } else {
                fileDownloadQueue.add(ft);
            }

            // A paused current download blocks the start, because current is not null.
            if (currentFileDownload == null) {
                downloadNext();
            }
        }

        return true;
    }

    /**
     * Like the download overload, only the queue is checked, not the current upload.
     */
    public synchronized boolean isQueued(UploadFile uploadFile) {
        return getUploadIndex(uploadFile) != -1;
    }
}
