/*
 * Runs one upload or download as a Runnable: it picks the server URL by file type, hands the work
 * to the application's connector, and reports the result to a connection pool. Connector state for
 * each instance is keyed by a hash captured at construction. run() sets the task lock for that key
 * to true, and pause() and cancel() set it back to false through interrupt(). The connector's
 * result code then selects the completed, paused, canceled, interrupted, failed or permanently
 * failed callback. A resume offset (transferState) is kept between runs and passed back to the
 * connector, so a paused or interrupted transfer can be run again. Failure paths reset that offset
 * to zero and count the attempt.
 */
package com.garsavo.opmw.connection;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;

public class FileTransfer implements Runnable
{
    // Constants
    private static final boolean DBG = false;
    private static final String TAG = FileTransfer.class.getSimpleName();

    // Variables
    private int attemptCount;
    private FileTransferConnectionPool connectionPool;
    private DownloadFile downloadFile;
    private int downloadedBytes;
    /**
     * Key for the connector's task lock and transfer state. It is captured once in the
     * constructor, so every run, pause and cancel of this instance uses the same key.
     */
    private int hashCode;
    private boolean isDownload;
    private boolean isRunning;
    private ApplicationState rec;
    /**
     * Offset handed to the connector as the starting point. Zero means a fresh start, and any
     * other value makes run() report a resume first.
     */
    private int transferState;
    private boolean transferCanceled;
    private boolean transferCompleted;
    private boolean transferPaused;
    /**
     * Held in a ValueHolder and passed to the connector's uploadFile, so upload progress is read
     * through it by getTransferredBytes.
     */
    private ValueHolder<Integer> uploadedBytes;
    private UploadFile uploadFile;

    /**
     * Download constructor; uploadFile stays null, so only matches(DownloadFile) can return true
     * for this instance.
     */
    public FileTransfer(ApplicationState rec, FileTransferConnectionPool connectionPool, DownloadFile downloadFile)
    {
        this.isDownload = true;
        this.isRunning = false;
        this.transferCompleted = false;
        this.attemptCount = 0;
        this.transferCanceled = false;
        this.transferPaused = false;
        this.hashCode = hashCode();
        this.rec = rec;
        this.connectionPool = connectionPool;
        this.downloadFile = downloadFile;
        this.transferState = 0;
        this.downloadedBytes = 0;
        this.uploadedBytes = new ValueHolder<Integer>(0);
        this.isDownload = true;
    }

    /**
     * Upload constructor; isDownload ends false after the final assignment, and downloadFile stays
     * null.
     */
    public FileTransfer(ApplicationState rec, FileTransferConnectionPool connectionPool, UploadFile uploadFile)
    {
        this.isDownload = true;
        this.isRunning = false;
        this.transferCompleted = false;
        this.attemptCount = 0;
        this.transferCanceled = false;
        this.transferPaused = false;
        this.hashCode = hashCode();
        this.rec = rec;
        this.connectionPool = connectionPool;
        this.uploadFile = uploadFile;
        this.transferState = 0;
        this.downloadedBytes = 0;
        this.uploadedBytes = new ValueHolder<Integer>(0);
        this.isDownload = false;
    }

    /**
     * Sets the canceled flag before interrupting, so when the connector returns an interrupted
     * code run() takes the canceled branch rather than the paused or unknown one. For uploads it
     * also removes the pending-upload row, keyed by the file's absolute path or, without a file,
     * by its tag.
     */
    public void cancel()
    {
        this.transferCanceled = true;

        if(!this.isDownload && (this.uploadFile.getFile() != null || this.uploadFile.getTag() != null))
        {
            // Delete the file reference (a stream's tag, under which it is saved) from the pending uploads database table
            rec.db.deleteUserPendingUpload(this.uploadFile.getFile() != null ? this.uploadFile.getFile().getAbsolutePath() : this.uploadFile.getTag());
        }

        this.interrupt();
    }

    public int getAttemptCount()
    {
        return this.attemptCount;
    }

    public DownloadFile getDownloadFile()
    {
        return this.downloadFile;
    }

    public int getTransferState()
    {
        return this.transferState;
    }

    /**
     * Downloads report the int counter; uploads report the holder the connector was given.
     */
    public int getTransferredBytes()
    {
        if(this.isDownload)
        {
            return this.downloadedBytes;
        }

        else
        {
            return this.uploadedBytes.getValue().intValue();
        }
    }

    public UploadFile getUploadFile()
    {
        return this.uploadFile;
    }

    /**
     * Sets the connector's task lock for this key to false; run() set the same key to true before
     * starting the transfer.
     */
    public void interrupt()
    {
        this.rec.connector.putTaskLock(this.hashCode, false);
    }

    public boolean isDownload()
    {
        return this.isDownload;
    }

    public boolean isPaused()
    {
        return this.transferPaused;
    }

    public boolean isTransferCompleted()
    {
        return this.transferCompleted;
    }

    /**
     * Id and file size must be equal. Type, item type, file, tag and hash are compared only when
     * the argument's value is non-null, so a null field in the query acts as a wildcard. Any
     * exception during the comparison gives false.
     */
    public boolean matches(DownloadFile downloadFile)
    {
        try
        {
            if (this.downloadFile != null && downloadFile != null && downloadFile.getId() == this.downloadFile.getId() && (downloadFile.getType() == null || downloadFile.getType().equals(this.downloadFile.getType())) && (downloadFile.getItemType() == null || downloadFile.getItemType().equals(this.downloadFile.getItemType())) && (downloadFile.getFile() == null || downloadFile.getFile().equals(this.downloadFile.getFile())) && downloadFile.getFileSize() == this.downloadFile.getFileSize() && (downloadFile.getTag() == null || downloadFile.getTag().equals(this.downloadFile.getTag())) && (downloadFile.getHash() == null || downloadFile.getHash().equals(this.downloadFile.getHash())))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Every field must be equal, and the argument's file must be non-null. A null name,
     * description or title in the argument throws, which is caught and gives false.
     */
    public boolean matches(UploadFile uploadFile)
    {
        try
        {
            if (this.uploadFile != null && uploadFile != null && uploadFile.isMediaItem() == this.uploadFile.isMediaItem() && uploadFile.getName().equals(this.uploadFile.getName()) && uploadFile.getDescription().equals(this.uploadFile.getDescription()) && uploadFile.getTitle().equals(this.uploadFile.getTitle()) && uploadFile.getFile() != null && uploadFile.getFile().equals(this.uploadFile.getFile()) && uploadFile.getSize() == this.uploadFile.getSize())
            {
                return true;
            }

            else
            {
                return false;
            }
        }

        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Only the first call interrupts; while already paused, further calls do nothing.
     */
    public void pause()
    {
        if(!this.transferPaused)
        {
            this.transferPaused = true;
            this.interrupt();
        }
    }

    @Override
    public void run()
    {
        // A second call while a run is in progress returns at once without touching any state.
        if(this.isRunning == true)
        {
            return;
        }
        
        if(this.isDownload)
        {
            // The thread is named after the item type and id, or the upload's name and type, so it
            // can be picked out in thread dumps.
            Thread.currentThread().setName("FileDwnld-" + this.downloadFile.getItemType() + "-" + this.downloadFile.getId());
        }

        else
        {
            Thread.currentThread().setName("FileUpload-" + this.uploadFile.getName() + "-" + this.uploadFile.getType());
        }

        try
        {
            int responseCode = 0;
            this.isRunning = true;
            // The task lock is set before any transfer starts. Clearing the paused flag lets a
            // paused transfer proceed when it is run again.
            this.rec.connector.putTaskLock(this.hashCode, true);
            this.transferPaused = false;

            // If the downloaded file is complete, no need to download it again
            if(this.isDownload && FileUtils.fileExists(this.downloadFile.getFile().getAbsolutePath()))
            {
                // If file length equals file size OR (file size is unknown AND file is not empty AND there is no hash), we don't need to download this file again
                if(this.downloadFile.getFileSize() == -1 && this.downloadFile.getFile().length() != 0 && this.downloadFile.getHash() == null || (this.downloadFile.getFile().length() == this.downloadFile.getFileSize()))
                {
                    this.transferCompleted = true;
                    this.downloadedBytes = (int)this.downloadFile.getFile().length();
                }
            }

            // Download is complete
            if(this.transferCompleted)
            {
                this.connectionPool.onTransferCompleted(this);
                this.transferState = 0;
                this.isRunning = false;
                return;
            }

            // A previously started transfer is being resumed
            if(this.transferState != 0)
            {
                this.connectionPool.onTransferResumed(this);
            }

            if(this.isDownload)
            {
                // Download raw files
                if(this.downloadFile.getType().equals("raw"))
                {
                    // Raw downloads use the file's tag directly as the URL; the other types build
                    // their URL through Request.
                    responseCode = this.rec.connector.downloadFile(this.downloadFile.getTag(), this.downloadFile, this.transferState, this.hashCode);
                }

                // Download hierarchy files
                else if(this.downloadFile.getType().equals("hierarchy"))
                {
                    String hierarchyUrl = Request.getHierarchyURL(this.downloadFile.getTag(), this.rec);
                    responseCode = this.rec.connector.downloadFile(hierarchyUrl, this.downloadFile, this.transferState, this.hashCode);
                }

                // Download zip files
                else if(this.downloadFile.getType().equals("hierarchythumbnailzip"))
                {
                    String hierarchyThumbZipUrl = Request.getFileDownloadURL(this.rec);
                    responseCode = this.rec.connector.downloadFile(hierarchyThumbZipUrl, this.downloadFile, this.transferState, this.hashCode);

                    // for zip files if no bytes have been downloaded (the connector reports the download empty) we return, 200 for success
                    if(responseCode == ErrorCode.FILE_DOWNLOAD_WAS_EMPTY)
                    {
                        // An empty zip download is treated as a success.
                        responseCode = 200;
                    }
                }

                else
                {
                    String downloadFileUrl = Request.getFileDownloadURL(this.rec);
                    responseCode = this.rec.connector.downloadFile(downloadFileUrl, this.downloadFile, this.transferState, this.hashCode);
                }
            }

            else
            {
                if(this.uploadFile.isMediaItem())
                {
                    responseCode = this.rec.connector.uploadFile(Request.getFileUploadURL(this.rec), this.uploadFile, this.transferState, this.uploadedBytes, this.hashCode);
                }
                
                // Activity
                else if(uploadFile.getType() == 1)
                {
                    responseCode = this.rec.connector.uploadFile(Request.getActivityFileUploadURL(this.rec), this.uploadFile, this.transferState, this.uploadedBytes, this.hashCode);
                }

                //File Locker
                else if(this.uploadFile.getAssociatedAssignmentType().equals("file_locker"))
                {
                    responseCode = this.rec.connector.uploadFile(Request.getLockerFileUploadURL(this.rec), this.uploadFile, this.transferState, this.uploadedBytes, this.hashCode);
                    // Any positive locker response is turned into 200; the success check below
                    // already accepts any positive upload code.
                    if( responseCode>0 )
                    	responseCode=200;
                }
                
                //User Picture
                else
                {
                    responseCode = this.rec.connector.uploadFile(Request.getUserPictureUploadURL(this.rec), this.uploadFile, this.transferState, this.uploadedBytes, this.hashCode);
                }
            }

            // Downloads need exactly 200, while uploads accept any positive code. For media
            // uploads that code is passed on as the third argument of updateUserMedia.
            if((responseCode == 200 && this.isDownload) || (responseCode > 0 && !this.isDownload)) // Transfer complete
            {
                if(!this.isDownload && this.uploadFile.isMediaItem())
                {
                    // Update the user's media record
                    this.rec.db.updateUserMedia(PrefsUtils.getUserId(this.rec), this.uploadFile.getName(), responseCode);
                }
                if(!this.isDownload && (this.uploadFile.getFile() != null || this.uploadFile.getTag() != null))
                {
                    // Delete the file reference (a stream's tag, under which it is saved) from the pending uploads database table
                    this.rec.db.deleteUserPendingUpload(this.uploadFile.getFile() != null ? this.uploadFile.getFile().getAbsolutePath() : this.uploadFile.getTag());
                }
                
                // Mark the file as successfully transferred, and deliver this to the UI
                this.transferCompleted = true;
                this.connectionPool.onTransferCompleted(this);
                this.transferState = 0;
            }

            else if(responseCode == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) // Transfer paused
            {
                // pause() sets the paused flag and clears the task lock before the pool is told
                // the transfer is paused.
                this.pause();
                this.transferCompleted = false;
                this.connectionPool.onTransferPaused(this);
            }

            else if(responseCode == ErrorCode.FILE_DOWNLOAD_INTERRUPTED || responseCode == ErrorCode.FILE_UPLOAD_INTERRUPTED) // Transfer interrupted
            {
                int connectorTransferState = this.rec.connector.getTransferState(this.hashCode);
                // Keeps the larger offset so a resume never moves backward; for example, an own
                // state of 0 and a connector state of 4096 give 4096.
                this.transferState = connectorTransferState > this.transferState ? connectorTransferState : this.transferState;

                if(this.transferCanceled) // Transfer canceled
                {
                    // Progress counters are zeroed and, for downloads, the partial file is
                    // deleted. Deletion errors are ignored.
                    this.downloadedBytes = 0;
                    this.uploadedBytes.setValue(0);

                    try{
                        if(this.isDownload)
                        {
                            this.downloadFile.getFile().delete();
                        }
                    } catch(Exception e){}

                    // Calling cancel() again removes the pending-upload row and clears the task
                    // lock. The flag is then reset so a later run of this instance is not treated
                    // as canceled.
                    this.cancel();
                    this.transferCanceled = false;
                    this.connectionPool.onTransferCanceled(this);
                }

                else if(this.transferPaused) // Transfer paused
                {
                    this.connectionPool.onTransferPaused(this);
                }

                else // Transfer interrupted for some other unknown reason
                {
                    this.connectionPool.onTransferInterrupted(this);

                    // Negative counters are clamped to zero so the reported progress stays
                    // non-negative.
                    if(this.downloadedBytes < 0)
                    {
                        this.downloadedBytes = 0;
                    }

                    if(this.uploadedBytes.getValue().intValue() < 0)
                    {
                        this.uploadedBytes.setValue(0);
                    }
                }
            }

            else if(responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED || responseCode == ErrorCode.FILE_UPLOAD_FILE_DOES_NOT_EXIST || responseCode == ErrorCode.FILE_DOWNLOAD_PARENT_DIRECTORY_MISSING || responseCode == ErrorCode.FILE_DOWNLOAD_CANNOT_SAVE_FILE) // Transfer permanently failed
            {
                // Each permanent failure resets the offset and counters, so any later run starts
                // from zero.
                this.attemptCount++;
                this.connectionPool.onTransferPermanentlyFailed(this);
                this.transferState = 0;
                this.downloadedBytes = 0;
                this.uploadedBytes.setValue(0);
            }

            else if(responseCode == ErrorCode.FILE_UPLOAD_CANNOT_BE_READ_FROM_SD_CARD || responseCode == ErrorCode.FILE_DOWNLOAD_COULD_NOT_WRITE_TO_SD_CARD) // Transfer permanently failed
            {
                this.attemptCount++;
                this.connectionPool.onTransferPermanentlyFailed(this);
                this.transferState = 0;
                this.downloadedBytes = 0;
                this.uploadedBytes.setValue(0);
            }

            else if(responseCode == ErrorCode.FILE_UPLOAD_CANNOT_BE_CONTINUED_FROM_LAST_POINT) // Transfer failed, partial file is kept
            {
                // Unlike the generic failure below, the local file is not deleted here.
                this.attemptCount++;
                this.isRunning = false;
                this.connectionPool.onTransferFailed(this);
                this.transferState = 0;
                this.downloadedBytes = 0;
                this.uploadedBytes.setValue(0);
            }

            else // Transfer failed
            {
                // Any unlisted result code lands here, and for downloads the partial file is
                // discarded before the counters are reset.
                if(this.isDownload)
                {
                    try{this.downloadFile.getFile().delete();}catch(Exception e){}
                }
                this.attemptCount++;
                this.isRunning = false;
                this.connectionPool.onTransferFailed(this);
                this.transferState = 0;
                this.downloadedBytes = 0;
                this.uploadedBytes.setValue(0);
            }

            // Clears the connector's state for this key after every result code. The early
            // completed return skips it; exceptions reset it in the catch below.
            this.rec.connector.resetTransferState(this.hashCode);
        }
        catch(Exception e)
        {
            // Any exception is reported as an ordinary failure; the offset and the connector's
            // state for this key are reset.
            this.attemptCount++;
            this.transferState = 0;
            this.rec.connector.resetTransferState(this.hashCode);
            this.isRunning = false;
            this.connectionPool.onTransferFailed(this);
        }
        // Reached even after a handled exception, so a later run() is not blocked.
        this.isRunning = false;
    }

    /**
     * Only clears the flag; it neither resets the task lock nor restarts the transfer, and run()
     * clears the flag itself anyway.
     */
    public void unpause()
    {
        this.transferPaused = false;
    }
}
