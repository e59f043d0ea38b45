/*
 * Shows the assignment downloads and file uploads that are running or queued, in two tabs, each a
 * ListView whose adapter reads straight from the shared downloads or uploads list. Null entries in
 * those lists act as section headers. Downloads hold a high-priority header, the high items, a
 * low-priority header and then the low items, and uploads hold one header at index 0. Pool
 * callbacks and EventBus events edit the lists in place, update the cached row of the running
 * transfer and then call notifyDataSetChanged. The screen registers for EventBus in onResume and
 * unregisters in onPause, so events arrive only while it is resumed.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.ApplicationUploadEvent;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.connection.DownloadProgressEvent;
import com.garsavo.opmw.connection.FileDownloadAddedEvent;
import com.garsavo.opmw.connection.FileTransfer;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.UploadFileProgressEvent;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class handles the UI for file transfer activities that occur in this program as they relate
 * to the particular features of this class. All files presently being downloaded or uploaded will
 * share the spotlight here with all of their available actions available at the user's command.
 */
public class FileTransferManagerScreen extends OnPointFragmentActivity
        implements ApplicationEventListener, AssignmentDownloadProgressListener,
        FileTransferProgressListener {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "FileTransferManagerScreen";

    /**
     * Tab tags. onTabChanged maps TAB_1 to index 0 (downloads) and TAB_2 to index 1 (uploads),
     * which are the indexes initializeTab expects.
     */
    private static final String TAB_1 = "tab1";
    private static final String TAB_2 = "tab2";

    /**
     * This object represents the list item for a download.
     */
    public static class DownloadListItemHolder {
        /**
         * Views of one download row. They are looked up once with findViewById when the row is
         * inflated and stored as the view's tag, so a recycled row skips the lookups. Header rows
         * get no tag, which is how getView tells a recycled item view from a header view.
         */
        public TextView title;
        public TextView action;
        public ProgressBar progressBar;
        public Button cancelButton;
        public ToggleButton pauseButton;
        public Button downloadButton;

        public ImageView typeIcon;
        /**
         * Shows the assignment's completion status; upload rows have no counterpart.
         */
        public ImageView statusIcon;
    }

    /**
     * This object represents the list item for a upload.
     */
    public static class UploadListItemHolder {
        /**
         * Plays the same role as DownloadListItemHolder for upload rows, with an upload button in
         * place of the download button and no status icon.
         */
        public TextView title;
        public TextView action;
        public ProgressBar progressBar;
        public Button cancelButton;
        public ToggleButton pauseButton;
        public Button uploadButton;

        public ImageView typeIcon;
    }

    /**
     * This method adjusts the download list view size according to what is present.
     */
    private void adjustDownloadListViewSize() {
        // Both list views are created lazily in initializeTab, so this check covers calls made
        // before the downloads tab was first built.
        if (downloadListView != null) {
            // Copies the current layout params and changes only the height, so the width and other
            // settings from the layout file are kept.
            final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(downloadListView.getLayoutParams());

            params.height = LinearLayout.LayoutParams.FILL_PARENT;
            downloadListView.setLayoutParams(params);
        }
    }

    /**
     * This method adjusts the upload list view size according to what is present.
     */
    private void adjustUploadListViewSize() {
        // Same as adjustDownloadListViewSize. The upload list exists only after the uploads tab
        // has been opened once.
        if (uploadListView != null) {
            final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(uploadListView.getLayoutParams());

            params.height = LinearLayout.LayoutParams.FILL_PARENT;
            uploadListView.setLayoutParams(params);
        }
    }

    /**
     * This class handles the functionality associated with downloaded files.
     */
    public class DownloadAdapter extends ArrayAdapter<AssignmentDownload> {
        Activity context;
        LayoutInflater inflater;

        public DownloadAdapter(final Activity context) {
            // The adapter wraps the current downloads list object, so in-place edits to that list
            // appear on notifyDataSetChanged. initializeTab refreshes the list before it creates
            // the adapter for this reason. If the downloads field later points to a new list, this
            // adapter still reads the old one.
            super(context, R.layout.file_transfer_manager_download_item, R.id.title, downloads);

            this.context = context;
            this.inflater = this.context.getLayoutInflater();
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            // A null entry marks a section header; updateDownloads describes where the headers
            // sit.
            final AssignmentDownload assignmentDownload = downloads.get(position);
            final boolean isSeparator = (assignmentDownload == null);

            DownloadListItemHolder listItemHolder = null;
            ImageView img = null;

            // With no view to recycle, the layout is chosen by row kind, and only item rows get a
            // holder tag.
            if (v == null) {
                if (!isSeparator) {
                    v = this.inflater.inflate(R.layout.file_transfer_manager_download_item, null);
                    final DownloadListItemHolder item = new DownloadListItemHolder();
                    item.title = (TextView) v.findViewById(R.id.title);
                    item.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                    item.cancelButton = (Button) v.findViewById(R.id.cancel_download);
                    item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_download);
                    item.downloadButton = (Button) v.findViewById(R.id.download_now);
                    item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                    item.statusIcon = (ImageView) v.findViewById(R.id.status_icon);
                    item.action = (TextView) v.findViewById(R.id.action);
                    v.setTag(item);
                    listItemHolder = item;
                } else {
                    v = this.inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                }
            } else {
                // Item rows carry a DownloadListItemHolder tag and header rows carry none. The tag
                // shows which layout a recycled view has, and a view of the wrong kind is replaced
                // by a freshly inflated one.
                final Object tag = v.getTag();

                if (!isSeparator) {
                    if (tag instanceof DownloadListItemHolder) {
                        listItemHolder = (DownloadListItemHolder) v.getTag();
                    } else {
                        v = this.inflater.inflate(R.layout.file_transfer_manager_download_item,
                            null);
                        final DownloadListItemHolder item = new DownloadListItemHolder();
                        item.title = (TextView) v.findViewById(R.id.title);
                        item.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                        item.cancelButton = (Button) v.findViewById(R.id.cancel_download);
                        item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_download);
                        item.downloadButton = (Button) v.findViewById(R.id.download_now);
                        item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_download);
                        item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                        item.statusIcon = (ImageView) v.findViewById(R.id.status_icon);
                        item.action = (TextView) v.findViewById(R.id.action);
                        v.setTag(item);
                        listItemHolder = item;
                    }
                } else {
                    // A recycled header view is reused as it is, because the header branch below
                    // resets both of its texts.
                    if (tag instanceof DownloadListItemHolder) {
                        v = this.inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                    }
                }
            }

            if (!isSeparator) {

                // The row's title is the assignment name. The assignment is also the key the pool
                // uses for isDownloading and for the cancel and download calls below.
                final Assignment assignment = assignmentDownload.getAssignment();
                listItemHolder.title.setText(assignment.getName());

                boolean status0 = false;

                // Download Now or pause (Download wait/pause)
                if ((rec.assignmentPool != null) && rec.assignmentPool.isDownloading(assignment)) {
                    // Only the row of the assignment the pool is downloading now gets a pause
                    // button. Its progress bar, action text and position are cached so progress
                    // callbacks can update that row without rebuilding the list. Each bind of that
                    // row overwrites the cache.
                    currentDownloadProgressBar = listItemHolder.progressBar;
                    currentDownloadActionText = listItemHolder.action;
                    currentDownloadItemPosition = position;
                    listItemHolder.pauseButton.setVisibility(View.VISIBLE);
                    listItemHolder.downloadButton.setVisibility(View.GONE);

                    // While the state code is encrypting, the pause button is disabled and the bar
                    // spins. The cancel and download clicks below are also ignored in this state.
                    if (currentDownloadStateCode == ENCRYPTING_CODE) {
                        listItemHolder.pauseButton.setEnabled(false);
                        listItemHolder.progressBar.setIndeterminate(true);
                    } else {
                        // Hashing and decompressing show a spinning bar instead of a byte count,
                        // and every other code shows the byte count.
                        if ((currentDownloadStateCode == HASHING_CODE)
                                || (currentDownloadStateCode == DECOMPRESSING_CODE)) {
                            listItemHolder.progressBar.setIndeterminate(true);
                        } else {
                            listItemHolder.progressBar.setIndeterminate(false);
                        }

                        // The pause button is enabled only when the pool's paused flag agrees with
                        // the state code. A paused download needs PAUSED_DOWNLOAD_CODE (7) or no
                        // state yet (-1), and a running one needs any code but 7. Example: the
                        // download reports paused while the last code is still 2, so status0 is
                        // false and the button stays disabled until code 7 arrives.
                        if (assignmentDownload.isPaused()) {
                            status0 = (currentDownloadStateCode == PAUSED_DOWNLOAD_CODE)
                                || (currentDownloadStateCode < 0);
                            listItemHolder.pauseButton.setEnabled(status0);
                        } else {
                            status0 = (currentDownloadStateCode != PAUSED_DOWNLOAD_CODE)
                                || (currentDownloadStateCode < 0);
                            listItemHolder.pauseButton.setEnabled(status0);
                        }
                    }

                    // -1 means no state has been received and there is no phrase to show. Codes 0
                    // to 11 index downloadPhrases directly.
                    if (currentDownloadStateCode > -1) {
                        currentDownloadActionText.setText(downloadPhrases[currentDownloadStateCode]);
                    }

                    listItemHolder.downloadButton.setEnabled(true);
                    listItemHolder.cancelButton.setEnabled(true);

                    // Checked means paused, and the drawable then shows the resume image,
                    // otherwise the pause image. With no pool the button is shown unchecked.
                    listItemHolder.pauseButton.setChecked(rec.assignmentPool != null ?
                        rec.assignmentPool.isCurrentDownloadPaused() : false);
                    listItemHolder.pauseButton.setButtonDrawable(
                        listItemHolder.pauseButton.isChecked() ?
                        R.drawable.file_transfer_download_resume :
                        R.drawable.file_transfer_pause);

                    // The toggle has already flipped when onClick runs, so checked is the state
                    // the user asked for: checked pauses and unchecked resumes. The button stays
                    // disabled until a later bind enables it again from the state code.
                    listItemHolder.pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final ToggleButton pauseResumeButton = (ToggleButton) v;
                            final boolean checked = pauseResumeButton.isChecked();
                            pauseResumeButton.setEnabled(false);

                            if (rec.assignmentPool != null) {
                                if (checked) {
                                    rec.assignmentPool.pauseCurrentAssignmentDownload();
                                } else {
                                    rec.assignmentPool.resumeCurrentAssignmentDownload();
                                }
                            }
                        }
                    });

                    listItemHolder.cancelButton.setOnClickListener(
                            new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Cancel is ignored while encrypting. Otherwise the button is disabled
                            // to block repeat clicks until the list is redrawn.
                            if (currentDownloadStateCode != ENCRYPTING_CODE) {
                                final Button cancelButton = (Button) v;
                                cancelButton.setEnabled(false);

                                if (rec.assignmentPool != null) {
                                    rec.assignmentPool.cancelCurrentAssignmentDownload();
                                }
                            }
                        }
                    });
                } else {
                    // Queued rows show a download button instead of a pause button. They also
                    // clear the action text and the indeterminate flag, which a recycled row may
                    // still carry from the running download.
                    listItemHolder.downloadButton.setEnabled(true);
                    listItemHolder.cancelButton.setEnabled(true);
                    listItemHolder.progressBar.setIndeterminate(false);
                    listItemHolder.pauseButton.setVisibility(View.GONE);
                    listItemHolder.downloadButton.setVisibility(View.VISIBLE);
                    listItemHolder.action.setText("");

                    listItemHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Same encrypting guard as the cancel button of the running row.
                            if (currentDownloadStateCode != ENCRYPTING_CODE) {
                                final Button downloadButton = (Button) v;
                                downloadButton.setEnabled(false);

                                // The pool call runs through useTransferService. When
                                // addHighPriorityAssignment returns false, a toast with the
                                // download_window_enforce phrase is shown.
                                rec.useTransferService(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!rec.assignmentPool.addHighPriorityAssignment(assignment)) {
                                            Messenger.displayToast("download_window_enforce", rec);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // A queued entry is cancelled through the pool, passing its priority together
                    // with the assignment.
                    listItemHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final Button cancelButton = (Button) v;
                            cancelButton.setEnabled(false);

                            if (rec.assignmentPool != null) {
                                rec.assignmentPool.cancelNonCurrentAssignmentDownload(
                                        assignment, assignmentDownload.getPriority());
                            }
                        }
                    });
                }

                // The bar's maximum is the assignment's file size and its progress is the bytes
                // downloaded so far, so a partly downloaded queued entry shows its partial
                // progress.
                listItemHolder.progressBar.setMax(assignment.getFilesize());
                listItemHolder.progressBar.setProgress(assignmentDownload.getDownloadedBytes());

                // Nugget rows pick an icon from the nugget's own type string, and an unrecognised
                // type gets the no-type icon. Course and SCORM assignments share one icon.
                if (assignment.getAssignmentType().equals("nugget")) {
                    final Nugget nugget = (Nugget) assignment;
                    final String type = nugget.getType();
                    img = listItemHolder.typeIcon;

                    if (type.equals("video")) {
                        img.setImageResource(R.drawable.video_small);
                    } else if (type.equals("audio")) {
                        img.setImageResource(R.drawable.audio_small);
                    } else if (type.equals("powerpoint")) {
                        img.setImageResource(R.drawable.slides_small);
                    } else if (type.equals("cellcast")) {
                        img.setImageResource(R.drawable.cellcast_small);
                    } else if (type.equals("html")) {
                        img.setImageResource(R.drawable.html_small);
                    } else {
                        img.setImageResource(R.drawable.notype_small);
                    }
                } else if (assignment.getAssignmentType().equals("course")
                        || assignment.getAssignmentType().equals("scorm")) {

                    img = listItemHolder.typeIcon;
                    img.setImageResource(R.drawable.course_small);
                }

                img = listItemHolder.statusIcon;

                // Status values not listed here clear the status icon, so a recycled row does not
                // show the previous row's icon.
                if (assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
                    img.setImageResource(R.drawable.g_not_attempted);
                } else if (assignment.getStatus() == AssignmentStatus.INCOMPLETE) {
                    img.setImageResource(R.drawable.g_incomplete);
                } else if (assignment.getStatus() == AssignmentStatus.COMPLETED) {
                    img.setImageResource(R.drawable.g_browsed);
                } else if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                    img.setImageResource(R.drawable.g_provisionally_complete);
                } else if (assignment.getStatus() == AssignmentStatus.FAILED) {
                    img.setImageResource(R.drawable.g_failed);
                } else {
                    img.setImageDrawable(null);
                }

            } else {
                // Header rows use the same layout for both sections. The header text names the
                // section, and the none text appears when that section has no items.
                final TextView header = (TextView) v.findViewById(R.id.header);
                final TextView none = (TextView) v.findViewById(R.id.none);
                String tag;

                // Position 0 is the high-priority header. Its none text shows when index 1 is also
                // null, which means the low-priority header follows at once. Example: [null, null,
                // L1] shows none under the high header.
                if (position == 0) {
                    tag = rec.phrases.getPhrase("transfer_high");

                    if (downloads.get(1) == null) {
                        none.setText(rec.phrases.getPhrase("transfer_none"));
                        none.setVisibility(View.VISIBLE);
                    } else {
                        none.setVisibility(View.GONE);
                    }
                } else {
                    // Any other null position is the low-priority header, which is the last entry
                    // when there are no low items. Example: [null, H1, null] has size 3 and the
                    // header at position 2, so 3 == 2 + 1 and none is shown.
                    tag = rec.phrases.getPhrase("transfer_low");

                    if (downloads.size() == (position + 1)) {
                        none.setText(rec.phrases.getPhrase("transfer_none"));
                        none.setVisibility(View.VISIBLE);
                    } else {
                        none.setVisibility(View.GONE);
                    }
                }

                header.setText(tag);
            }

            v.setId(position);
            return v;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Header rows report disabled, so the ListView does not treat them as clickable items.
            return downloads.get(position) != null;
        }
    }

    /**
     * This class handles the functionality associated with uploaded files.
     */
    public class UploadAdapter extends ArrayAdapter<FileTransfer> {
        Activity context;
        LayoutInflater inflater;

        public UploadAdapter(final Activity context) {
            // Wraps the current uploads list object, for the same reason as DownloadAdapter does
            // with downloads.
            super(context, R.layout.file_transfer_manager_upload_item, R.id.title, uploads);

            this.context = context;
            this.inflater = context.getLayoutInflater();
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            // A null entry is the single header at index 0.
            final FileTransfer fileTransfer = uploads.get(position);
            final boolean isSeparator = (fileTransfer == null);

            UploadListItemHolder listItemHolder = null;
            ImageView img = null;

            if (v == null) {
                if (!isSeparator) {
                    v = this.inflater.inflate(R.layout.file_transfer_manager_upload_item, null);
                    final UploadListItemHolder item = new UploadListItemHolder();
                    item.title = (TextView) v.findViewById(R.id.title);
                    item.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                    item.cancelButton = (Button) v.findViewById(R.id.cancel_upload);
                    item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_upload);
                    item.uploadButton = (Button) v.findViewById(R.id.upload_now);
                    item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                    item.action = (TextView) v.findViewById(R.id.action);
                    v.setTag(item);
                    listItemHolder = item;
                } else {
                    v = this.inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                }
            } else {
                // Same tag-based check as in DownloadAdapter, using UploadListItemHolder.
                final Object tag = v.getTag();

                if (!isSeparator) {
                    if (tag instanceof UploadListItemHolder) {
                        listItemHolder = (UploadListItemHolder) v.getTag();
                    } else {
                        v = this.inflater.inflate(R.layout.file_transfer_manager_upload_item,
                            null);
                        final UploadListItemHolder item = new UploadListItemHolder();
                        item.title = (TextView) v.findViewById(R.id.title);
                        item.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                        item.cancelButton = (Button) v.findViewById(R.id.cancel_upload);
                        item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_upload);
                        item.uploadButton = (Button) v.findViewById(R.id.upload_now);
                        item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                        item.action = (TextView) v.findViewById(R.id.action);
                        v.setTag(item);
                        listItemHolder = item;
                    }
                } else {
                    if (tag instanceof UploadListItemHolder) {
                        v = this.inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                    }
                }
            }

            if (!isSeparator) {
                final UploadFile uploadFile = fileTransfer.getUploadFile();
                // The row's title is the upload file's title.
                listItemHolder.title.setText(uploadFile.getTitle());

                boolean status0 = true;

                // Upload now or pause (Upload wait/pause)
                if ((rec.filePool != null) && rec.filePool.isUploading(uploadFile)) {
                    // The row of the upload the pool is sending now caches its bar, action text
                    // and position for the progress handler, in the same way as for downloads.
                    currentUploadProgressBar = listItemHolder.progressBar;
                    currentUploadActionText = listItemHolder.action;
                    currentUploadItemPosition = position;
                    listItemHolder.pauseButton.setVisibility(View.VISIBLE);
                    listItemHolder.uploadButton.setVisibility(View.GONE);

                    // Same agreement rule as for downloads, with PAUSED_UPLOAD_CODE (4) as the
                    // paused code. Uploads have no encrypting state.
                    if (fileTransfer.isPaused()) {
                        status0 = (currentUploadStateCode == PAUSED_UPLOAD_CODE)
                            || (currentUploadStateCode < 0);
                        listItemHolder.pauseButton.setEnabled(status0);
                    } else {
                        status0 = (currentUploadStateCode != PAUSED_UPLOAD_CODE)
                            || (currentUploadStateCode < 0);
                        listItemHolder.pauseButton.setEnabled(status0);
                    }

                    // -1 means no upload state yet. Codes 0 to 8 index uploadPhrases.
                    if (currentUploadStateCode > -1) {
                        currentUploadActionText.setText(uploadPhrases[currentUploadStateCode]);
                    }

                    if (rec.filePool != null) {
                        listItemHolder.pauseButton.setChecked(rec.filePool.isCurrentUploadPaused());
                    }

                    // A paused upload shows the platform's play icon as the resume image.
                    listItemHolder.pauseButton.setButtonDrawable(
                        listItemHolder.pauseButton.isChecked() ?
                            android.R.drawable.ic_media_play : R.drawable.file_transfer_pause);
                    // As with downloads, checked is the requested state after the flip: checked
                    // pauses and unchecked resumes. The button stays disabled until the next bind.
                    listItemHolder.pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final ToggleButton pauseResumeButton = (ToggleButton) v;
                            final boolean checked = pauseResumeButton.isChecked();
                            pauseResumeButton.setEnabled(false);

                            if (rec.filePool != null) {
                                if (checked) {
                                    rec.filePool.pauseCurrentUpload();
                                } else {
                                    rec.filePool.resumeCurrentUpload();
                                }
                            }
                        }
                    });
                } else {
                    // Queued uploads get an upload button that hands the file to the pool's
                    // addUpload. The button is not disabled on click.
                    listItemHolder.progressBar.setIndeterminate(false);
                    listItemHolder.pauseButton.setVisibility(View.GONE);
                    listItemHolder.uploadButton.setVisibility(View.VISIBLE);
                    listItemHolder.action.setText("");
                    listItemHolder.uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (rec.filePool != null) {
                                rec.filePool.addUpload(uploadFile);
                            }
                        }
                    });
                }

                // The long size is capped at Integer.MAX_VALUE before it is narrowed to int for the
                // bar.
                listItemHolder.progressBar.setMax((int) Math.min(uploadFile.getSize(),
                    Integer.MAX_VALUE));
                // Progress is the number of bytes transferred so far.
                listItemHolder.progressBar.setProgress(fileTransfer.getTransferredBytes());

                // The icon comes from the type that TypeUtils derives from the file's absolute
                // path. Anything other than video, audio or image gets the no-type icon.
                final String type = TypeUtils.getNuggetType(
                    uploadFile.getFile().getAbsolutePath());

                if (type.equals("video")) {
                    img = listItemHolder.typeIcon;
                    img.setImageResource(R.drawable.video_small);
                } else if (type.equals("audio")) {
                    img = listItemHolder.typeIcon;
                    img.setImageResource(R.drawable.audio_small);
                } else if (type.equals("image")) {
                    img = listItemHolder.typeIcon;
                    img.setImageResource(R.drawable.image_small);
                } else {
                    img = listItemHolder.typeIcon;
                    img.setImageResource(R.drawable.notype_small);
                }
            } else {
                final TextView header = (TextView) v.findViewById(R.id.header);
                final TextView none = (TextView) v.findViewById(R.id.none);
                // Uploads have one header, covering all entries. When the header is the only entry
                // (size 1), the none text shows.
                final String tag = rec.phrases.getPhrase("transfer_all");

                if (uploads.size() == 1) {
                    none.setText(rec.phrases.getPhrase("transfer_none"));
                    none.setVisibility(View.VISIBLE);
                } else {
                    none.setVisibility(View.GONE);
                }

                header.setText(tag);
            }

            return v;
        }

        @Override
        public boolean isEnabled(final int position) {
            // The header row reports disabled, as in DownloadAdapter.
            return uploads.get(position) != null;
        }
    }

    /**
     * Action text of the running download's row, cached by DownloadAdapter.getView so progress
     * callbacks can write to it directly.
     */
    private TextView currentDownloadActionText;
    /**
     * Progress bar of that row. It is set to null on finish, cancel, permanent failure and pause
     * events, and the next bind of the running row sets it again.
     */
    private ProgressBar currentDownloadProgressBar;
    /**
     * Latest download state as an index into downloadPhrases (0 to 11), where -1 means none
     * received yet. It is one value for the whole screen and is read on every row bind.
     */
    private int currentDownloadStateCode = -1;
    /**
     * List position of the cached row. It is compared with the visible range before the cached
     * views are written to.
     */
    private int currentDownloadItemPosition = -1;
    /**
     * Upload counterparts of the four fields above. Their codes index uploadPhrases (0 to 8).
     */
    private TextView currentUploadActionText;
    private ProgressBar currentUploadProgressBar;
    private int currentUploadStateCode = -1;
    private int currentUploadItemPosition = -1;
    private ListView downloadListView;
    private ListView uploadListView;

    /**
     * Download rows mixed with null header entries. The list is built by updateDownloads and
     * edited in place by the event handlers.
     */
    private ArrayList<AssignmentDownload> downloads;
    /**
     * Upload rows, preceded by a null header at index 0.
     */
    private ArrayList<FileTransfer> uploads;
    /**
     * Application object that gives access to the assignment and file pools and to the phrase
     * table.
     */
    private ApplicationState rec;


    /**
     * Download state codes. Each one is an index into downloadPhrases, and the handlers map pool
     * states and event actions onto them.
     */
    private final int PREPARING_DOWNLOAD_CODE = 0;
    private final int STARTED_DOWNLOAD_CODE = 1;
    private final int DOWNLOADING_CODE = 2;
    private final int HASHING_CODE = 3;
    private final int DECOMPRESSING_CODE = 4;
    private final int ENCRYPTING_CODE = 5;
    private final int COMPLETED_DOWNLOAD_CODE = 6;
    private final int PAUSED_DOWNLOAD_CODE = 7;
    private final int RESUMED_DOWNLOAD_CODE = 8;
    private final int FAILED_DOWNLOAD_CODE = 9;
    private final int PERMANENTLY_FAILED_DOWNLOAD_CODE = 10;
    private final int CANCELED_DOWNLOAD_CODE = 11;
    /**
     * Upload state codes use their own numbering, separate from the download codes, and each one
     * is an index into uploadPhrases.
     */
    private final int PREPARING_UPLOAD_CODE = 0;
    private final int STARTED_UPLOAD_CODE = 1;
    private final int UPLOADING_CODE = 2;
    private final int COMPLETED_UPLOAD_CODE = 3;
    private final int PAUSED_UPLOAD_CODE = 4;
    private final int RESUMED_UPLOAD_CODE = 5;
    private final int FAILED_UPLOAD_CODE = 6;
    private final int PERMANENTLY_FAILED_UPLOAD_CODE = 7;
    private final int CANCELED_UPLOAD_CODE = 8;

    /**
     * Sized to hold one phrase per code: 12 download codes (0 to 11) and 9 upload codes (0 to 8).
     * Both arrays are filled by initializeWordArrays.
     */
    private String[] downloadPhrases = new String[12];
    private String[] uploadPhrases = new String[9];

    /**
     * This method i18n's the contents on this screen.
     */
    private void i18n() {
        // setTitle is overridden at the end of this class to go through SessionUtils.
        setTitle(rec.phrases.getPhrase("downloads_utility"));
    }

    /**
     * This method initializes the contents of this screen according to what tab is currently active.
     *
     * @param idx The tab index
     * @param force Whether or not to force the initialize
     */
    private synchronized void initializeTab(final int idx, final boolean force) {
        // Each list is built the first time its tab is shown. force rebuilds it from fresh pool
        // data, which onCreate does, and which the handlers do when no adapter is set. The data is
        // refreshed before the adapter is made, because the adapter wraps whatever list object the
        // field holds at that moment.
        if (idx == 0) {
            if (force || (downloadListView == null)) {
                updateDownloads();

                downloadListView = (ListView) findViewById(R.id.download_list);
                downloadListView.setAdapter(new DownloadAdapter(this));
                adjustDownloadListViewSize();
            }
        } else if (idx == 1) {
            if (force || (uploadListView == null)) {
                updateUploads();

                uploadListView = (ListView) findViewById(R.id.upload_list);
                uploadListView.setAdapter(new UploadAdapter(this));
                adjustUploadListViewSize();
            }
        }
    }

    /**
     * This method initializes the word arrays needed for this class for display of status text.
     */
    private void initializeWordArrays() {
        // Phrases are stored by code so that a state can be shown with a single array lookup.
        // onLanguageUpdate calls this again to pick up a new language.
        downloadPhrases[DOWNLOADING_CODE] = rec.phrases.getPhrase("assignment_message_downloading");
        downloadPhrases[PREPARING_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_preparing");
        downloadPhrases[STARTED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_started");
        downloadPhrases[HASHING_CODE] = rec.phrases.getPhrase("assignment_message_hashing");
        downloadPhrases[DECOMPRESSING_CODE] =
            rec.phrases.getPhrase("assignment_message_decompressing");
        downloadPhrases[ENCRYPTING_CODE] =
            rec.phrases.getPhrase("assignment_message_encrypting");
        downloadPhrases[COMPLETED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_completed");

        downloadPhrases[PAUSED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_paused");
        downloadPhrases[RESUMED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_resumed");
        downloadPhrases[FAILED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_failed");
        downloadPhrases[PERMANENTLY_FAILED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_permanently_failed");
        downloadPhrases[CANCELED_DOWNLOAD_CODE] =
            rec.phrases.getPhrase("assignment_message_canceled");

        // Upload phrases are looked up under their keys exactly as spelled here.
        uploadPhrases[UPLOADING_CODE] = rec.phrases.getPhrase("tranfser_manager_uploading");
        uploadPhrases[PREPARING_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_preparing_upload");
        uploadPhrases[STARTED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_started");
        uploadPhrases[COMPLETED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_completed");
        uploadPhrases[PAUSED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_paused");
        uploadPhrases[RESUMED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_resumed");
        uploadPhrases[FAILED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_failed");
        uploadPhrases[PERMANENTLY_FAILED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_permanently_failed");
        uploadPhrases[CANCELED_UPLOAD_CODE] =
            rec.phrases.getPhrase("tranfser_manager_upload_canceled");
    }

    /**
     * State updates are not handled by this screen.
     */
    @Override
    public void onStateUpdate(final int idx, final Bundle extras) {

    }

    /**
     * This method removes a finished assignment download. This method is used over a new or modified
     * object as the assignment download could have been updated due to a reprioritizing
     * operation.
     *
     * @param id The assignment ID
     * @param type The assignment type
     */
    private synchronized void removeFinishedAssignmentDownload(final int id, final String type) {
        // Index 1 holds null only when the high-priority section is empty, so the low header sits
        // at 1 and every entry from 2 onward is a real download. Otherwise the scan starts at 1
        // and skips the null low header. The first entry whose assignment matches both id and type
        // is removed.
        if (downloads.get(1) == null) {
            for (int i = 2, size = downloads.size(); i < size; ++i) {
                final AssignmentDownload assignmentDownload = downloads.get(i);
                final Assignment assignment = assignmentDownload.getAssignment();

                if ((assignment.getId() == id) && assignment.getAssignmentType().equals(type)) {
                    downloads.remove(i);
                    break;
                }
            }
        } else {
            for (int i = 1, size = downloads.size(); i < size; ++i) {
                final AssignmentDownload assignmentDownload = downloads.get(i);

                if (assignmentDownload != null) {
                    final Assignment assignment = assignmentDownload.getAssignment();

                    if ((assignment.getId() == id) && assignment.getAssignmentType().equals(type)) {
                        downloads.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * This method removes the first upload entry matching the given upload file.
     *
     * @param uploadFile The upload file
     */
    private void removeFinishedUpload(final UploadFile uploadFile) {
        // Index 0 is the header, so the scan starts at 1. Only the first matching entry is
        // removed.
        for (int i = 1, size = uploads.size(); i < size; ++i) {
            final FileTransfer fileTransfer = uploads.get(i);

            if ((fileTransfer != null) && fileTransfer.matches(uploadFile)) {
                uploads.remove(i);
                break;
            }
        }
    }

    /**
     * This method updates the downloads for this screen.
     */
    private void updateDownloads() {
        // Does nothing without an application state or an assignment pool, and then downloads
        // keeps its previous value.
        if ((rec != null) && (rec.assignmentPool != null)) {
            downloads = rec.assignmentPool.getAllAssignmentDownloads();
            final int size = downloads.size();

            // Wrap the download priorities: the high priority section ends at the first low one
            int firstLow = size;

            // The scan stops at the first entry with priority 0. Entries before it count as high
            // priority, and firstLow stays at size when none has priority 0.
            for (int i = 0; i < size; ++i) {
                if (downloads.get(i).getPriority() == 0) {
                    firstLow = i;
                    break;
                }
            }

            // Example: [H1, H2, L1] gives firstLow 2. Adding null at 0 gives [null, H1, H2, L1],
            // and adding null at 3 gives [null, H1, H2, null, L1]. [H1] becomes [null, H1, null],
            // [L1] becomes [null, null, L1] and an empty list becomes [null, null].
            if (firstLow > 0) {
                downloads.add(0, null);
                downloads.add(firstLow + 1, null);
            } else {
                downloads.add(0, null);
                downloads.add(1, null);
            }
        }
    }

    /**
     * This method updates the uploads for this screen.
     */
    private void updateUploads() {
        // Only the leading header is added. Without a file pool, uploads keeps its previous value.
        if (rec.filePool != null) {
            uploads = rec.filePool.getAllUploads();
            uploads.add(0, null);
        }
    }

    /**
     * @see android.app.Activity.onCreate().
     */
    @Override
    public synchronized void onCreate(final Bundle icycle) {
        super.onCreate(icycle);
        // The application object is fetched first because the title bar, the phrases and the tabs
        // all read from it.
        rec = (ApplicationState) getApplication();
        rec.setActiveActivity(this);

        // Without the col extra the screen sets up a custom title bar. The window feature has to
        // be requested before setContentView, and the request is skipped when
        // ActivityHelper.isHoneycomb() returns true.
        if (!getIntent().hasExtra("col")) {
            if (!ActivityHelper.isHoneycomb()) {
                this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            }
        }

        setContentView(R.layout.file_transfer_manager_screen);

        if (!getIntent().hasExtra("col")) {
            SessionUtils.setupTitleBar(this, rec, true);
        }

        // Phrases must be loaded before any row is drawn, because rows read downloadPhrases and
        // uploadPhrases.
        initializeWordArrays();

        final TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
        // Tab labels come from the phrase table. onLanguageUpdate relabels the tabs by their child
        // indexes 0 and 1, the order in which they are added here.
        tabhost.addTab(tabhost.newTabSpec(TAB_1).setIndicator(rec.phrases.getPhrase("transfer_downloads"))
            .setContent(R.id.download_tab));
        tabhost.addTab(tabhost.newTabSpec(TAB_2).setIndicator(rec.phrases.getPhrase("transfer_uploads"))
            .setContent(R.id.upload_tab));
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                // Unknown tab ids fall back to the downloads tab. Switching tabs builds a list
                // only the first time, because force is false.
                final int idx = (tabId.equals(TAB_1) ? 0 : (tabId.equals(TAB_2) ? 1 : 0));
                initializeTab(idx, false);
            }
        });

        // The downloads tab is shown first, so its list is built now. The uploads list waits until
        // its tab is opened.
        initializeTab(0, true);
    }

    /**
     * @see android.app.Activity.onResume().
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        // rec is fetched again here in case it is still null.
        if (rec == null) {
            rec = (ApplicationState) getApplication();
        }

        rec.setActiveActivity(this);

        // The isRegistered check keeps a repeated onResume from registering twice, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The title is applied again on every resume.
        i18n();
    }

    /**
     * @see android.app.Activity.onPause().
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        // After this call, EventBus events posted while the screen is paused are not delivered to
        // it.
        EventBus.getDefault().unregister(this);

        // The active activity is reset only when the screen is finishing, not on a plain pause.
        if (isFinishing()) {
            rec.resetActiveActivity(this);
        }
    }

    /**
     * This method re-applies the phrases of the current language to this screen.
     */
    @Override
    public synchronized void onLanguageUpdate() {
        if (rec == null) {
            return;
        }

        // Exceptions are caught and dropped. A step that throws, such as reading the adapter of a
        // list that has not been built yet, skips the steps after it.
        try {
            initializeWordArrays();
            i18n();

            final TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
            // Tab titles are found by child index: 0 is downloads and 1 is uploads, the order in
            // which onCreate added them.
            final TextView tab1 = (TextView) tabhost.getTabWidget().getChildAt(0)
                .findViewById(android.R.id.title);

            if (tab1 != null) {
                tab1.setText(rec.phrases.getPhrase("transfer_downloads"));
            }

            final TextView tab2 = (TextView) tabhost.getTabWidget().getChildAt(1)
                .findViewById(android.R.id.title);

            if (tab2 != null) {
                tab2.setText(rec.phrases.getPhrase("transfer_uploads"));
            }

            // Notifying the adapters redraws the rows with the new phrases.
            final DownloadAdapter adapter1 = (DownloadAdapter) downloadListView.getAdapter();

            if (adapter1 != null) {
                adapter1.notifyDataSetChanged();
            }

            final UploadAdapter adapter2 = (UploadAdapter) uploadListView.getAdapter();

            if (adapter2 != null) {
                adapter2.notifyDataSetChanged();
            }
        } catch (final Exception ex) {

        }
    }

    /**
     * This method passes a validation request on to the validation utilities.
     */
    @Override
    public synchronized void onValidationUpdate(final int idx, final String errorMessage) {
        if (rec == null) {
            return;
        }

        try {
            // Exceptions from the validation request are caught and dropped.
            ValidationUtils.processActivityValidationRequest(this, idx, errorMessage, rec);
        } catch (final Exception ignore) {

        }
    }

    /**
     * This method handles the file upload prioritization operation. Once an upload file is
     * prioritized, it will be moved to the array list's second position.
     *
     * @param uploadFile The upload file
     */
    public synchronized void onFileUploadPrioritized(final UploadFile uploadFile) {
        // There is nothing to reorder before the uploads list exists.
        if (uploadListView == null) {
            return;
        }

        final UploadAdapter adapter = (UploadAdapter) uploadListView.getAdapter();
        final int size = uploads.size();

        // Index 0 is the header, so the search starts at 1, and the first match is moved to index
        // 1. Example: [null, A, B, C] with C prioritised becomes [null, C, A, B].
        for (int i = 1; i < size; ++i) {
            if (uploads.get(i) != null) {
                final FileTransfer fileTransfer = uploads.get(i);

                if (fileTransfer.matches(uploadFile)) {
                    final FileTransfer removedObject = uploads.remove(i);
                    uploads.add(1, removedObject);
                    break;
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @see AssignmentDownloadProgressListener#onAssignmentFileDownloadRemoved(AssignmentDownload)
     */
    @Override
    public synchronized void onAssignmentFileDownloadRemoved(final AssignmentDownload removedItem) {
        // Removal events before the downloads tab is built are ignored.
        if (downloadListView == null) {
            return;
        }

        final DownloadAdapter adapter = (DownloadAdapter) downloadListView.getAdapter();
        final Assignment assignment;

        // With no adapter, the download list is rebuilt from the pool instead of being edited.
        if (adapter == null) {
            initializeTab(0, true);
        } else {
            final int size = downloads.size();
            boolean trigger = false;
            assignment = removedItem.getAssignment();
            int i = 0;

            // Priority 1 items live in the high section, so that scan stops at the first null,
            // which is the low header. For any other priority, trigger becomes true at the first
            // null after index 0, and matching starts only past it.
            if (removedItem.getPriority() == 1) {
                for (i = 1; i < size; ++i) {
                    final AssignmentDownload download = downloads.get(i);

                    if (download == null) {
                        break;
                    }

                    if (download.matches(assignment)) {
                        downloads.remove(i);
                        break;
                    }
                }
            } else {
                for (i = 1; i < size; ++i) {
                    final AssignmentDownload download = downloads.get(i);

                    if (download == null) {
                        trigger = true;
                        continue;
                    }

                    if (trigger) {
                        if (download.matches(assignment)) {
                            downloads.remove(i);
                            break;
                        }
                    }
                }
            }

            // The list is redrawn and resized even when no matching entry was found.
            adapter.notifyDataSetChanged();
            adjustDownloadListViewSize();
        }
    }

    /**
     * This method passes download progress events on to the progress display on the UI thread.
     *
     * @param event The download progress event
     */
    @Subscribe
    public void handleAssignmentFileDownloadProgress(final DownloadProgressEvent event) {
        // @Subscribe without a thread mode delivers on the posting thread, so the work is moved to
        // the UI thread before any view is touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAssignmentFileDownloadProgress(event.getProgress(), event.getItemType(),
                        event.getId(), event.getState());
            }
        });
    }

    /**
     * @see AssignmentDownloadProgressListener#onAssignmentFileDownloadProgress(int, String, int, int)
     */
    @Override
    public synchronized void onAssignmentFileDownloadProgress(final int progress,
            final String type, final int id, final int state) {

        // Pool state numbers are mapped to download codes: 1 to preparing (0), 2 to downloading
        // (2), 4 to hashing (3), 6 to decompressing (4) and 8 to encrypting (5). Any other state
        // keeps the previous code, so the action text stays as it was.
        if (state == 1) {
            currentDownloadStateCode = 0;
        } else if (state == 2) {
            currentDownloadStateCode = 2;
        } else if (state == 4) {
            currentDownloadStateCode = 3;
        } else if (state == 6) {
            currentDownloadStateCode = 4;
        } else if (state == 8) {
            currentDownloadStateCode = 5;
        }

        // The cached views are null before the running row is first bound, and the bar is also
        // null after a finish, cancel or pause event clears it.
        if ((currentDownloadProgressBar != null)
                && (currentDownloadActionText != null)) {

            // The cached views belong to the row that last bound them, so they are written only
            // while the running item's position is on screen. Example: first visible position 3
            // with 5 children covers positions 3 to 7, so a cached position 9 is left alone until
            // the row is bound again.
            final int firstPosition = downloadListView.getFirstVisiblePosition();
            final int lastPosition = firstPosition + downloadListView.getChildCount();

            if ((currentDownloadItemPosition >= firstPosition)
                    && (currentDownloadItemPosition < lastPosition)) {
                currentDownloadProgressBar.setProgress(progress);

                if (currentDownloadStateCode > -1) {
                    currentDownloadActionText.setText(downloadPhrases[currentDownloadStateCode]);
                }

                // Any raw state above 2 switches the bar to indeterminate. The next bind of the
                // row sets the flag again from the state code.
                if (state > DOWNLOADING_CODE) {
                    currentDownloadProgressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * @see AssignmentDownloadProgressListener#onAssignmentFileDownloadPrioritized(AssignmentDownload)
     */
    @Override
    public synchronized void onAssignmentFileDownloadPrioritized(
            final AssignmentDownload prioritizedItem) {

        // Priority is read from the item itself: 1 moves the item to the top of the high section,
        // and any other value applies the extra step below.
        final int priority = prioritizedItem.getPriority();
        final Assignment assignment;

        if (downloadListView == null) {
            return;
        }

        final DownloadAdapter adapter = (DownloadAdapter) downloadListView.getAdapter();
        final int size = downloads.size();

        assignment = prioritizedItem.getAssignment();

        // The first matching entry, wherever it is, is moved to index 1, the top of the high
        // section.
        for (int i = 1; i < size; ++i) {
            final AssignmentDownload download = downloads.get(i);

            if (download == null) {
                continue;
            }

            if (download.matches(assignment)) {
                if (priority == 1) {
                    final AssignmentDownload removedObject = downloads.remove(i);
                    downloads.add(1, removedObject);
                } else {
                    // For a priority other than 1, after the move, when index 2 is null and the
                    // list has more than 3 entries, the entry at index 3 is moved to the end.
                    // Example: [null, null, L1, L2, L3] with L2 gives [null, L2, null, L1, L3],
                    // and then L1 moves to the end: [null, L2, null, L3, L1].
                    final AssignmentDownload removedObject = downloads.remove(i);
                    downloads.add(1, removedObject);

                    if ((downloads.get(2) == null) && (downloads.size() > 3)) {
                        final AssignmentDownload removedObject2 = downloads.remove(3);
                        downloads.add(removedObject2);
                    }
                }

                break;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This method adds a new assignment download to the list, within its priority section.
     *
     * @param event The added download event
     */
    @Subscribe
    public void onAssignmentFileDownloadAdded(final FileDownloadAddedEvent event) {
        // Additions before the downloads tab is built are ignored, and the entry then appears when
        // the tab is built from the pool.
        if (downloadListView == null) {
            return;
        }

        final DownloadAdapter adapter = (DownloadAdapter) downloadListView.getAdapter();

        // With no adapter, the list is rebuilt from the pool instead of being edited.
        if (adapter == null) {
            initializeTab(0, true);
        } else {
            // A high-priority entry goes to index 1 when the high section is empty, otherwise to
            // index 2, behind the first high entry. Any other priority is appended to the end of
            // the low section. Example: [null, H1, null] with a new high H2 gives [null, H1, H2,
            // null].
            if (event.getAssignmentDownload().getPriority() == 1) {
                if (downloads.get(1) == null) {
                    downloads.add(1, event.getAssignmentDownload());
                } else {
                    downloads.add(2, event.getAssignmentDownload());
                }
            } else {
                downloads.add(event.getAssignmentDownload());
            }

            adapter.notifyDataSetChanged();
            adjustDownloadListViewSize();
        }
    }

    /**
     * This method handles graphical updating and indicating for assignment download events. It
     * will adjust the download list according to the action performed by the download.
     *
     * @param event The assignment download event
     */
    @Subscribe
    public void onAssignmentFileDownloadHandler(final AssignmentFileDownloadEvent event) {
        // Runs on the UI thread for the same reason as handleAssignmentFileDownloadProgress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int idx = event.getAction();
                final String type = event.getAssignmentType();
                final int id = event.getId();

                // Any exception, including one raised while downloadListView has not been built
                // yet, drops the event without a trace.
                try {
                    final DownloadAdapter adapter = (DownloadAdapter) downloadListView.getAdapter();

                    if (adapter == null) {
                        initializeTab(0, true);
                    } else {
                        // Event actions map to download codes: 0 started (1), 1 paused (7), 2
                        // failed (9), 3 completed (6), 4 permanently failed (10), 5 cancelled (11)
                        // and 7 resumed (8). Any other action keeps the previous code but still
                        // redraws the list.
                        if (idx == 0) {
                            currentDownloadStateCode = 1;
                        } else if (idx == 2) {
                            currentDownloadStateCode = 9;
                        } else if (idx == 5) {
                            currentDownloadStateCode = 11;
                            // Ending actions remove the entry by id and type and clear the cached
                            // bar, so later progress callbacks cannot draw into a row that now
                            // shows another item.
                            removeFinishedAssignmentDownload(id, type);
                            currentDownloadProgressBar = null;
                        } else if (idx == 3) {
                            currentDownloadStateCode = 6;
                            removeFinishedAssignmentDownload(id, type);
                            currentDownloadProgressBar = null;
                        } else if (idx == 4) {
                            currentDownloadStateCode = 10;
                            removeFinishedAssignmentDownload(id, type);
                            currentDownloadProgressBar = null;
                        } else if (idx == 1) {
                            currentDownloadStateCode = 7;
                            // Pausing clears only the bar reference. The next bind of the running
                            // row caches it again.
                            currentDownloadProgressBar = null;
                        } else if (idx == 7) {
                            currentDownloadStateCode = 8;
                        }

                        // The redraw rebinds every visible row, which applies the new state code
                        // to the pause button, the bar and the action text.
                        adapter.notifyDataSetChanged();
                        adjustDownloadListViewSize();
                    }
                } catch (final Exception ignore) {

                }
            }
        });
    }

    /**
     * This method handles graphical updating and indicating for upload events. It will adjust the
     * upload list according to the action performed by the resulting upload request
     *
     * @param event The upload event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileUploadHandler(final ApplicationUploadEvent event) {
        // The thread mode is MAIN, so views can be touched directly here.
        final int idx = event.getAction();
        final UploadFile uploadFile = event.getUploadFile();

        if (uploadListView == null) {
            return;
        }

        final UploadAdapter adapter = (UploadAdapter) uploadListView.getAdapter();

        // With no adapter, the upload list is rebuilt from the pool instead of being edited.
        if (adapter == null) {
            initializeTab(1, true);
        } else {
            // Finished uploads are removed by matching the event's upload file against the list.
            if (idx == 0) {
                // Upload actions use the same numbers as download actions: 0 started (1), 1 paused
                // (4), 2 failed (6), 3 completed (3), 4 permanently failed (7), 5 cancelled (8)
                // and 7 resumed (5).
                currentUploadStateCode = 1;
            } else if (idx == 2) {
                currentUploadStateCode = 6;
            } else if (idx == 5) {
                currentUploadStateCode = 8;
                removeFinishedUpload(uploadFile);
                currentUploadProgressBar = null;
            } else if (idx == 3) {
                currentUploadStateCode = 3;
                removeFinishedUpload(uploadFile);
                currentUploadProgressBar = null;
            } else if (idx == 4) {
                currentUploadStateCode = 7;
                removeFinishedUpload(uploadFile);
                currentUploadProgressBar = null;
            } else if (idx == 1) {
                currentUploadStateCode = 4;
                currentUploadProgressBar = null;
            } else if (idx == 7) {
                currentUploadStateCode = 5;
            }

            // The list is redrawn after every action, including ones that keep the previous code.
            adapter.notifyDataSetChanged();
            adjustUploadListViewSize();
        }
    }

    /**
     * This method handles graphical updating and indicating for upload progress.
     *
     * @param event The upload progress event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadProgressHandler(final UploadFileProgressEvent event) {
        // Delivered on the main thread by its thread mode, so the cached views can be written
        // without posting.
        final int progress = event.getProgress();
        final int state = event.getState();
        event.getUploadFile();

        // Only state 1 (preparing, code 0) and state 2 (uploading, code 2) change the code. Other
        // states keep the last one.
        if (state == 1) {
            currentUploadStateCode = 0;
        } else if (state == 2) {
            currentUploadStateCode = 2;
        }

        // Same null checks and visible-range check as in onAssignmentFileDownloadProgress, without
        // the switch to indeterminate.
        if ((currentUploadProgressBar != null)
                && (currentUploadActionText != null)) {

            final int firstPosition = uploadListView.getFirstVisiblePosition();
            final int lastPosition = firstPosition + uploadListView.getChildCount();

            if ((currentUploadItemPosition >= firstPosition)
                    && (currentUploadItemPosition < lastPosition)) {
                currentUploadProgressBar.setProgress(progress);

                if (currentUploadStateCode > -1) {
                    currentUploadActionText.setText(uploadPhrases[currentUploadStateCode]);
                }
            }
        }
    }

    /**
     * @see android.app.Activity#setTitle(CharSequence)
     */
    @Override
    public void setTitle(final CharSequence title) {
        // Every title change, including the one from i18n, goes through SessionUtils.setTitle
        // instead of the default Activity title.
        SessionUtils.setTitle(this, title);
    }
}
