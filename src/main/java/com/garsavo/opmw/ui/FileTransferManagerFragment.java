/*
 * Shows the assignment downloads and file uploads held by the application's pools in two lists,
 * under two tabs when the layout has a tab host, and sends row button clicks to the pools to
 * pause, resume, cancel or start transfers. updateDownloads and updateUploads rebuild the shared
 * downloads and uploads lists from rec's pools, adding null header entries, and the two adapters
 * bind rows from those lists, reading the fragment's current state codes and phrase arrays.
 * Main-thread bus events set currentDownloadStateCode and currentUploadStateCode, then either
 * rebuild a list or patch the progress of the visible row directly. onViewCreated must run first,
 * because it sets rec and the phrase arrays. The bus subscription is only active between onResume
 * and onPause.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.garsavo.opmw.connection.UploadFileProgressEvent;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The transfer manager as a fragment (FileTransferManagerScreen is the activity form): the
 * assignment downloads by priority and the uploads, each with pause/resume, cancel and "now".
 * Its rows use the same layouts, holders (FileTransferManagerScreen.DownloadListItemHolder and
 * UploadListItemHolder), phrases and state codes as the screen.
 */
public class FileTransferManagerFragment extends OnPointFragment implements ApplicationEventListener, AssignmentDownloadProgressListener {
    /**
     * Tab tags only name the two tab specs added in onViewCreated.
     */
    private static final String TAB_1 = "tab1";
    private static final String TAB_2 = "tab2";

    // Row state codes, as in FileTransferManagerScreen (they index downloadPhrases/uploadPhrases)
    private static final int DOWNLOADING_CODE = 2, HASHING_CODE = 3, DECOMPRESSING_CODE = 4, ENCRYPTING_CODE = 5, PAUSED_DOWNLOAD_CODE = 7;
    /**
     * Upload state codes index uploadPhrases, so 4 is the "upload_paused" entry in
     * initializeWordArrays' key order.
     */
    private static final int PAUSED_UPLOAD_CODE = 4;

    /**
     * newInstance only calls the constructor and sets no argument bundle.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public FileTransferManagerFragment newInstance() {
            return new FileTransferManagerFragment();
        }
    }

    /**
     * Set in onViewCreated from the activity's Application. It is null before that, which is why
     * updateDownloads and onLanguageUpdate check it.
     */
    ApplicationState rec;
    private ListView downloadListView;
    private ListView uploadListView;
    /**
     * These lists are the adapters' backing lists, so they are changed in place with clear and
     * addAll. Assigning a new list would leave the adapters showing the old one.
     */
    private ArrayList<AssignmentDownload> downloads = new ArrayList<AssignmentDownload>();
    private ArrayList<FileTransfer> uploads = new ArrayList<FileTransfer>();
    /**
     * -1 means no state is known yet. Otherwise the value is an index into downloadPhrases, and
     * every row bind of the current transfer reads it.
     */
    private int currentDownloadStateCode = -1;
    private int currentUploadStateCode = -1;
    /**
     * The sizes 12 and 9 match the key arrays in initializeWordArrays, one phrase per state code.
     */
    private final String[] downloadPhrases = new String[12];
    private final String[] uploadPhrases = new String[9];

    /**
     * The assignment download rows; a null entry is a section header (high, then low priority).
     */
    public static class DownloadAdapter extends ArrayAdapter<AssignmentDownload> {
        final FileTransferManagerFragment fragment;

        public DownloadAdapter(FileTransferManagerFragment fragment) {
            // The fragment's own downloads list is given to ArrayAdapter, so notifyDataSetChanged
            // after updateDownloads shows the rebuilt contents.
            super(fragment.getActivity(), R.layout.file_transfer_manager_download_item, R.id.title, fragment.downloads);
            this.fragment = fragment;
        }

        public static void prioritizeAssignment(FileTransferManagerFragment fragment, Assignment assignment) {
            // When the pool refuses the high priority move, the phrase keyed
            // "download_window_enforce" is shown as a toast.
            if (!fragment.rec.assignmentPool.addHighPriorityAssignment(assignment)) {
                Messenger.displayToast("download_window_enforce", fragment.rec);
            }
        }

        public static void onDownloadNowClick(FileTransferManagerFragment fragment, Assignment assignment, View v) {
            // No other download is started while the current one is encrypting.
            if (fragment.currentDownloadStateCode != ENCRYPTING_CODE) {
                // The button is disabled before the runnable is handed over, so repeated taps
                // start no second request. getView enables it again on the next bind.
                v.setEnabled(false);
                fragment.rec.useTransferService(new FileTransferAssignmentRunnable(fragment, assignment, 0));
            }
        }

        public static void onCancelNonCurrentDownloadClick(FileTransferManagerFragment fragment, Assignment assignment, AssignmentDownload download, View v) {
            // Disabled until the list is rebound. Nothing happens in the pool when assignmentPool
            // is null.
            v.setEnabled(false);
            if (fragment.rec.assignmentPool != null) {
                fragment.rec.assignmentPool.cancelNonCurrentAssignmentDownload(assignment, download.getPriority());
            }
        }

        public static void onPauseToggleClick(FileTransferManagerFragment fragment, View v) {
            // A ToggleButton has already flipped its checked state when the click arrives, so
            // checked means the user asked to pause.
            boolean checked = ((ToggleButton) v).isChecked();
            // Stays disabled until getView finds the state code agreeing with the download's
            // paused flag.
            v.setEnabled(false);
            if (fragment.rec.assignmentPool != null) {
                if (checked) fragment.rec.assignmentPool.pauseCurrentAssignmentDownload();
                else fragment.rec.assignmentPool.resumeCurrentAssignmentDownload();
            }
        }

        public static void onCancelCurrentDownloadClick(FileTransferManagerFragment fragment, View v) {
            // Cancel clicks are ignored while the current download is encrypting.
            if (fragment.currentDownloadStateCode != ENCRYPTING_CODE) {
                v.setEnabled(false);
                if (fragment.rec.assignmentPool != null) fragment.rec.assignmentPool.cancelCurrentAssignmentDownload();
            }
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Positions index downloads directly, null header entries included, so row positions
            // and list indices stay equal.
            final AssignmentDownload download = fragment.downloads.get(position);
            LayoutInflater inflater = fragment.getLayoutInflater();
            if (download == null) {
                // Header views carry no tag. A recycled view with a tag is a download row and
                // cannot be reused as a header, so a new header is inflated.
                if (v == null || v.getTag() != null) v = inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                TextView none = (TextView) v.findViewById(R.id.none);
                // Position 0 heads the high priority section, the other null the low one
                boolean empty = position == 0 ? fragment.downloads.get(1) == null : fragment.downloads.size() == position + 1;
                ((TextView) v.findViewById(R.id.header)).setText(fragment.rec.phrases.getPhrase(position == 0 ? "transfer_high" : "transfer_low"));
                none.setText(fragment.rec.phrases.getPhrase("transfer_none"));
                // Example: with downloads [null, null, d1], position 0 sees get(1) null and shows
                // "none" for high priority. Position 1 sees size 3 not equal to 2 and hides it for
                // low priority.
                none.setVisibility(empty ? View.VISIBLE : View.GONE);
                return v;
            }

            FileTransferManagerScreen.DownloadListItemHolder item;
            // Only a view already tagged with a download holder is reused. Header views and new
            // rows are inflated and get a fresh holder.
            if (v != null && v.getTag() instanceof FileTransferManagerScreen.DownloadListItemHolder) {
                item = (FileTransferManagerScreen.DownloadListItemHolder) v.getTag();
            } else {
                v = inflater.inflate(R.layout.file_transfer_manager_download_item, null);
                item = new FileTransferManagerScreen.DownloadListItemHolder();
                item.title = (TextView) v.findViewById(R.id.title);
                item.progressBar = (android.widget.ProgressBar) v.findViewById(R.id.progress_bar);
                item.cancelButton = (Button) v.findViewById(R.id.cancel_download);
                item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_download);
                item.downloadButton = (Button) v.findViewById(R.id.download_now);
                item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                item.statusIcon = (ImageView) v.findViewById(R.id.status_icon);
                item.action = (TextView) v.findViewById(R.id.action);
                v.setTag(item);
            }

            final Assignment assignment = download.getAssignment();
            ApplicationState rec = fragment.rec;
            int code = fragment.currentDownloadStateCode;
            item.title.setText(assignment.getName());
            // Click handlers disable these buttons, so each bind enables them again, or a recycled
            // row would keep a disabled button.
            item.downloadButton.setEnabled(true);
            item.cancelButton.setEnabled(true);
            // Only the assignment the pool is downloading now gets the pause toggle and the
            // current-download cancel. Every other row gets download-now and a cancel for a
            // waiting download.
            if (rec.assignmentPool != null && rec.assignmentPool.isDownloading(assignment)) {
                item.pauseButton.setVisibility(View.VISIBLE);
                item.downloadButton.setVisibility(View.GONE);
                // Hashing, decompressing and encrypting report no byte progress, so the bar turns
                // indeterminate in those states.
                item.progressBar.setIndeterminate(code == ENCRYPTING_CODE || code == HASHING_CODE || code == DECOMPRESSING_CODE);
                // The pause button waits for the state to agree with the paused flag; not while encrypting
                boolean paused = download.isPaused();
                // Example: paused true with code 7 enables the toggle. Paused true while code is
                // still 2 keeps it disabled until the paused event arrives. Code -1 enables it.
                item.pauseButton.setEnabled(code != ENCRYPTING_CODE && (code < 0 || (paused == (code == PAUSED_DOWNLOAD_CODE))));
                // With code -1 the action text is not set here, so it keeps its earlier value.
                if (code > -1) item.action.setText(fragment.downloadPhrases[code]);
                item.pauseButton.setChecked(rec.assignmentPool.isCurrentDownloadPaused());
                // The checked (paused) toggle shows the resume drawable, the unchecked one shows
                // the pause drawable.
                item.pauseButton.setButtonDrawable(item.pauseButton.isChecked() ? R.drawable.file_transfer_download_resume : R.drawable.file_transfer_pause);
                // Listener modes 0 and 1 serve the current download row. Upload rows use modes 2
                // and 3 of the same listener class.
                item.pauseButton.setOnClickListener(new FileTransferClickListener(fragment, 0));
                item.cancelButton.setOnClickListener(new FileTransferClickListener(fragment, 1));
            } else {
                item.progressBar.setIndeterminate(false);
                item.pauseButton.setVisibility(View.GONE);
                item.downloadButton.setVisibility(View.VISIBLE);
                item.action.setText("");
                item.downloadButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onDownloadNowClick(fragment, assignment, view);
                    }
                });
                // Cancel on a waiting row uses AssignmentDownloadClickListener with mode 0,
                // carrying both the assignment and its download.
                item.cancelButton.setOnClickListener(new AssignmentDownloadClickListener(fragment, assignment, download, 0));
            }
            // The bar spans the whole package: the maximum is the assignment's file size and the
            // progress is the bytes downloaded so far.
            item.progressBar.setMax(assignment.getFilesize());
            item.progressBar.setProgress(download.getDownloadedBytes());

            if (assignment.getAssignmentType().equals("nugget")) {
                String type = ((Nugget) assignment).getType();
                item.typeIcon.setImageResource(type.equals("video") ? R.drawable.video_small : type.equals("audio") ? R.drawable.audio_small
                        : type.equals("powerpoint") ? R.drawable.slides_small : type.equals("cellcast") ? R.drawable.cellcast_small
                        : type.equals("html") ? R.drawable.html_small : R.drawable.notype_small);
            } else if (assignment.getAssignmentType().equals("course") || assignment.getAssignmentType().equals("scorm")) {
                item.typeIcon.setImageResource(R.drawable.course_small);
            }
            int status = assignment.getStatus();
            // Each known assignment status has its own icon. Any other status clears the icon.
            if (status == AssignmentStatus.NOT_ATTEMPTED) item.statusIcon.setImageResource(R.drawable.g_not_attempted);
            else if (status == AssignmentStatus.INCOMPLETE) item.statusIcon.setImageResource(R.drawable.g_incomplete);
            else if (status == AssignmentStatus.COMPLETED) item.statusIcon.setImageResource(R.drawable.g_browsed);
            else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED) item.statusIcon.setImageResource(R.drawable.g_provisionally_complete);
            else if (status == AssignmentStatus.FAILED) item.statusIcon.setImageResource(R.drawable.g_failed);
            else item.statusIcon.setImageDrawable(null);
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header entries are null, so they cannot be clicked or selected.
            return fragment.downloads.get(position) != null;
        }
    }

    /**
     * Files that arrive over the socket are assignment packages too: their row actions are the
     * download ones.
     */
    public static class SocketAdapter {
        /**
         * Socket rows reuse DownloadAdapter's actions, except download-now, which gives
         * FileTransferAssignmentRunnable 1 instead of 0.
         */
        public static void prioritizeAssignment(FileTransferManagerFragment fragment, Assignment assignment) {
            DownloadAdapter.prioritizeAssignment(fragment, assignment);
        }

        public static void onDownloadNowClick(FileTransferManagerFragment fragment, Assignment assignment, View v) {
            // Like the download row, this does nothing while the current download is in the
            // encrypting state.
            if (fragment.currentDownloadStateCode != ENCRYPTING_CODE) {
                v.setEnabled(false);
                fragment.rec.useTransferService(new FileTransferAssignmentRunnable(fragment, assignment, 1));
            }
        }

        public static void onCancelNonCurrentDownloadClick(FileTransferManagerFragment fragment, Assignment assignment, AssignmentDownload download, View v) {
            DownloadAdapter.onCancelNonCurrentDownloadClick(fragment, assignment, download, v);
        }
    }

    /**
     * The upload rows, after one header (null) entry.
     */
    public static class UploadAdapter extends ArrayAdapter<FileTransfer> {
        final FileTransferManagerFragment fragment;

        public UploadAdapter(FileTransferManagerFragment fragment) {
            super(fragment.getActivity(), R.layout.file_transfer_manager_upload_item, R.id.title, fragment.uploads);
            this.fragment = fragment;
        }

        public static void queueUpload(FileTransferManagerFragment fragment, UploadFile uploadFile) {
            // Does nothing when filePool is null.
            if (fragment.rec.filePool != null) fragment.rec.filePool.addUpload(uploadFile);
        }

        public static void onUploadNowClick(FileTransferManagerFragment fragment, final UploadFile uploadFile, View v) {
            // A final copy of the fragment, which the anonymous Runnable captures.
            final FileTransferManagerFragment f = fragment;
            // queueUpload runs inside the Runnable passed to useTransferService, not directly in
            // the click.
            fragment.rec.useTransferService(new Runnable() {
                public void run() {
                    queueUpload(f, uploadFile);
                }
            });
        }

        public static void onCancelUploadClick(FileTransferManagerFragment fragment, UploadFile uploadFile, View v) {
            v.setEnabled(false);
            // The button stays disabled until the list is rebound.
            if (fragment.rec.filePool != null) fragment.rec.filePool.cancelArbitraryFileUpload(uploadFile);
        }

        public static void onPauseToggleClick(FileTransferManagerFragment fragment, View v) {
            boolean checked = ((ToggleButton) v).isChecked();
            // Stays disabled until getView finds the upload state agreeing with the transfer's
            // paused flag.
            v.setEnabled(false);
            if (fragment.rec.filePool != null) {
                if (checked) fragment.rec.filePool.pauseCurrentUpload();
                else fragment.rec.filePool.resumeCurrentUpload();
            }
        }

        public static void onCancelCurrentUploadClick(FileTransferManagerFragment fragment, View v) {
            v.setEnabled(false);
            if (fragment.rec.filePool != null) fragment.rec.filePool.cancelCurrentUpload();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            FileTransfer transfer = fragment.uploads.get(position);
            LayoutInflater inflater = fragment.getLayoutInflater();
            if (transfer == null) {
                // As for downloads, a tagged recycled view is an upload row, so a new header is
                // inflated.
                if (v == null || v.getTag() != null) v = inflater.inflate(R.layout.file_transfer_manager_header_item, null);
                TextView none = (TextView) v.findViewById(R.id.none);
                ((TextView) v.findViewById(R.id.header)).setText(fragment.rec.phrases.getPhrase("transfer_all"));
                none.setText(fragment.rec.phrases.getPhrase("transfer_none"));
                // A size of 1 means the list holds only the header, so there are no uploads to
                // show.
                none.setVisibility(fragment.uploads.size() == 1 ? View.VISIBLE : View.GONE);
                return v;
            }

            FileTransferManagerScreen.UploadListItemHolder item;
            if (v != null && v.getTag() instanceof FileTransferManagerScreen.UploadListItemHolder) {
                item = (FileTransferManagerScreen.UploadListItemHolder) v.getTag();
            } else {
                v = inflater.inflate(R.layout.file_transfer_manager_upload_item, null);
                item = new FileTransferManagerScreen.UploadListItemHolder();
                item.title = (TextView) v.findViewById(R.id.title);
                item.progressBar = (android.widget.ProgressBar) v.findViewById(R.id.progress_bar);
                item.cancelButton = (Button) v.findViewById(R.id.cancel_upload);
                item.pauseButton = (ToggleButton) v.findViewById(R.id.pause_upload);
                item.uploadButton = (Button) v.findViewById(R.id.upload_now);
                item.typeIcon = (ImageView) v.findViewById(R.id.type_icon);
                item.action = (TextView) v.findViewById(R.id.action);
                v.setTag(item);
            }

            UploadFile uploadFile = transfer.getUploadFile();
            ApplicationState rec = fragment.rec;
            int code = fragment.currentUploadStateCode;
            item.title.setText(uploadFile.getTitle());
            item.cancelButton.setEnabled(true);
            item.uploadButton.setEnabled(true);
            if (rec.filePool != null && rec.filePool.isUploading(uploadFile)) {
                item.pauseButton.setVisibility(View.VISIBLE);
                item.uploadButton.setVisibility(View.GONE);
                // Example: code 4 (paused) with isPaused true enables the toggle. Unlike
                // downloads, no state blocks it apart from this mismatch.
                item.pauseButton.setEnabled(code < 0 || (transfer.isPaused() == (code == PAUSED_UPLOAD_CODE)));
                if (code > -1) item.action.setText(fragment.uploadPhrases[code]);
                item.pauseButton.setChecked(rec.filePool.isCurrentUploadPaused());
                // The paused toggle shows the platform play drawable as its resume icon.
                item.pauseButton.setButtonDrawable(item.pauseButton.isChecked() ? android.R.drawable.ic_media_play : R.drawable.file_transfer_pause);
                item.pauseButton.setOnClickListener(new FileTransferClickListener(fragment, 2));
                item.cancelButton.setOnClickListener(new FileTransferClickListener(fragment, 3));
            } else {
                item.progressBar.setIndeterminate(false);
                item.pauseButton.setVisibility(View.GONE);
                item.uploadButton.setVisibility(View.VISIBLE);
                item.action.setText("");
                item.uploadButton.setOnClickListener(new UploadFileClickListener(fragment, uploadFile, 0));
                item.cancelButton.setOnClickListener(new UploadFileClickListener(fragment, uploadFile, 1));
            }
            // The long size is clamped to fit the int maximum of ProgressBar. A 3 GB file gets a
            // maximum of 2147483647.
            item.progressBar.setMax((int) Math.min(uploadFile.getSize(), Integer.MAX_VALUE));
            item.progressBar.setProgress(transfer.getTransferredBytes());

            // Without a file the type is empty, so the generic icon is shown.
            String type = uploadFile.getFile() != null ? TypeUtils.getNuggetType(uploadFile.getFile().getAbsolutePath()) : "";
            item.typeIcon.setImageResource(type.equals("video") ? R.drawable.video_small : type.equals("audio") ? R.drawable.audio_small
                    : type.equals("image") ? R.drawable.image_small : R.drawable.notype_small);
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return fragment.uploads.get(position) != null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.file_transfer_manager_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rec must be set before initializeWordArrays, because that method reads rec.phrases.
        rec = (ApplicationState) getActivity().getApplication();
        initializeWordArrays();
        downloadListView = (ListView) view.findViewById(R.id.download_list);
        uploadListView = (ListView) view.findViewById(R.id.upload_list);
        try {
            TabHost tabhost = (TabHost) view.findViewById(android.R.id.tabhost);
            // TabHost needs setup() before addTab when it is not hosted by a TabActivity.
            tabhost.setup();
            tabhost.addTab(tabhost.newTabSpec(TAB_1).setIndicator(rec.phrases.getPhrase("transfer_downloads")).setContent(R.id.download_tab));
            tabhost.addTab(tabhost.newTabSpec(TAB_2).setIndicator(rec.phrases.getPhrase("transfer_uploads")).setContent(R.id.upload_tab));
        } catch (Exception e) {
            // a layout without a full tab host shows both lists
        }
        // The lists are filled at once, so the view has rows before onResume refreshes them again.
        updateDownloads();
        updateUploads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check matters because EventBus throws when an already registered
        // subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (getActivity() != null) getActivity().setTitle(rec.phrases.getPhrase("downloads_utility"));
        updateDownloads();
        updateUploads();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so events that come while the fragment is
        // paused do not touch its views.
        EventBus.getDefault().unregister(this);
    }

    private void initializeWordArrays() {
        String[] download = {"preparing", "started", "downloading", "hashing", "decompressing", "encrypting", "completed", "paused", "resumed", "failed", "permanently_failed", "canceled"};
        // Index i of each key array becomes state code i. For example index 5, "encrypting", is
        // ENCRYPTING_CODE and index 7, "paused", is PAUSED_DOWNLOAD_CODE.
        for (int i = 0; i < download.length; i++) downloadPhrases[i] = rec.phrases.getPhrase("assignment_message_" + download[i]);
        String[] upload = {"preparing_upload", "upload_started", "uploading", "upload_completed", "upload_paused", "upload_resumed", "upload_failed", "upload_permanently_failed", "upload_canceled"};
        for (int i = 0; i < upload.length; i++) uploadPhrases[i] = rec.phrases.getPhrase("tranfser_manager_" + upload[i]);
    }

    /**
     * Reloads the downloads from the pool, with a header (null) before the high and before the low
     * priority ones.
     */
    private void updateDownloads() {
        // This method needs the pool to list high priority downloads before the priority 0 ones.
        // The low header goes before the first priority 0 entry.
        downloads.clear();
        if (rec != null && rec.assignmentPool != null) downloads.addAll(rec.assignmentPool.getAllAssignmentDownloads());
        // If no download has priority 0, firstLow stays at the end, so the low header is placed
        // last.
        int firstLow = downloads.size();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).getPriority() == 0) {
                firstLow = i;
                break;
            }
        }
        downloads.add(0, null);
        // The +1 accounts for the shift caused by the first header. Example: [H1, H2, L1] gives
        // firstLow 2, then [null, H1, H2, L1], then [null, H1, H2, null, L1]. An empty pool gives
        // [null, null].
        downloads.add(firstLow + 1, null);
        if (downloadListView != null) {
            // The adapter is created once and only notified afterwards, since it already holds
            // this same list.
            if (downloadListView.getAdapter() == null) downloadListView.setAdapter(new DownloadAdapter(this));
            else ((DownloadAdapter) downloadListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateUploads() {
        uploads.clear();
        if (rec != null && rec.filePool != null) uploads.addAll(rec.filePool.getAllUploads());
        // The upload list always starts with one header entry, even when filePool is null.
        uploads.add(0, null);
        if (uploadListView != null) {
            if (uploadListView.getAdapter() == null) uploadListView.setAdapter(new UploadAdapter(this));
            else ((UploadAdapter) uploadListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /** The pool tells the screen, not the bus, when a waiting download is removed or moved up. */
    @Override
    public void onAssignmentFileDownloadPrioritized(AssignmentDownload download) {
        updateDownloads();
    }

    @Override
    public void onAssignmentFileDownloadRemoved(AssignmentDownload download) {
        // The list is rebuilt from the pool rather than removing the entry in place, so the header
        // positions are computed again.
        updateDownloads();
    }

    /**
     * Progress for this listener is ignored, because progress is taken from DownloadProgressEvent
     * on the bus.
     */
    @Override
    public void onAssignmentFileDownloadProgress(int progress, String assignmentType, int assignmentId, int state) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssignmentFileDownloadAdded(FileDownloadAddedEvent event) {
        // An added download can change priority order, so the whole list and its headers are
        // rebuilt.
        updateDownloads();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssignmentFileDownloadHandler(AssignmentFileDownloadEvent event) {
        // event actions 0..7 (started, paused, failed, completed, permanently failed, canceled, -, resumed)
        int[] codes = {1, 7, 9, 6, 10, 11, -1, 8};
        // Example: action 1 sets code 7 (paused) and action 3 sets code 6 (completed). Action 6
        // maps to -1 and out-of-range actions fail the bounds check, so both leave the code
        // unchanged.
        int action = event.getAction();
        if (action >= 0 && action < codes.length && codes[action] >= 0) currentDownloadStateCode = codes[action];
        updateDownloads();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleAssignmentFileDownloadProgress(DownloadProgressEvent event) {
        // Progress states 1, 2, 4, 6 and 8 become preparing, downloading, hashing, decompressing
        // and encrypting. Any other state leaves the code unchanged.
        int state = event.getState();
        if (state == 1) currentDownloadStateCode = 0;
        else if (state == 2) currentDownloadStateCode = DOWNLOADING_CODE;
        else if (state == 4) currentDownloadStateCode = HASHING_CODE;
        else if (state == 6) currentDownloadStateCode = DECOMPRESSING_CODE;
        else if (state == 8) currentDownloadStateCode = ENCRYPTING_CODE;
        // Rows are patched in place instead of rebuilding the list on every progress event.
        for (int i = 0; downloadListView != null && i < downloads.size(); i++) {
            AssignmentDownload download = downloads.get(i);
            // A row matches the event only when both the assignment id and the assignment type are
            // equal.
            if (download != null && download.getAssignment().getId() == event.getId() && download.getAssignment().getAssignmentType().equals(event.getItemType())) {
                // Child views are counted from the first visible position. An off-screen row gives
                // null and is skipped, and it shows its progress at its next bind.
                View row = downloadListView.getChildAt(i - downloadListView.getFirstVisiblePosition());
                if (row != null && row.getTag() instanceof FileTransferManagerScreen.DownloadListItemHolder) {
                    FileTransferManagerScreen.DownloadListItemHolder item = (FileTransferManagerScreen.DownloadListItemHolder) row.getTag();
                    item.progressBar.setProgress(event.getProgress());
                    item.progressBar.setIndeterminate(state > DOWNLOADING_CODE);
                    if (currentDownloadStateCode > -1) item.action.setText(downloadPhrases[currentDownloadStateCode]);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadHandler(ApplicationUploadEvent event) {
        // Example: action 1 sets code 4 (upload_paused) and action 3 sets code 3
        // (upload_completed). Action 6 maps to -1 and leaves the code unchanged.
        int[] codes = {1, 4, 6, 3, 7, 8, -1, 5};
        int action = event.getAction();
        if (action >= 0 && action < codes.length && codes[action] >= 0) currentUploadStateCode = codes[action];
        updateUploads();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadProgressHandler(UploadFileProgressEvent event) {
        // State 1 becomes preparing (0) and state 2 becomes uploading (2). Other states leave the
        // code unchanged.
        if (event.getState() == 1) currentUploadStateCode = 0;
        else if (event.getState() == 2) currentUploadStateCode = 2;
        for (int i = 0; uploadListView != null && i < uploads.size(); i++) {
            FileTransfer transfer = uploads.get(i);
            // Rows are matched by the pool's current upload, not by any id in the event, so only
            // that row is patched.
            if (transfer != null && rec.filePool != null && rec.filePool.isUploading(transfer.getUploadFile())) {
                View row = uploadListView.getChildAt(i - uploadListView.getFirstVisiblePosition());
                if (row != null && row.getTag() instanceof FileTransferManagerScreen.UploadListItemHolder) {
                    FileTransferManagerScreen.UploadListItemHolder item = (FileTransferManagerScreen.UploadListItemHolder) row.getTag();
                    item.progressBar.setProgress(event.getProgress());
                    if (currentUploadStateCode > -1) item.action.setText(uploadPhrases[currentUploadStateCode]);
                }
            }
        }
    }

    /**
     * State updates are not handled by this fragment.
     */
    @Override
    public void onStateUpdate(int messageType, Bundle params) {
    }

    @Override
    public void onLanguageUpdate() {
        // Before onViewCreated there are no phrases or lists to refresh.
        if (rec == null) return;
        // Phrases are reloaded before the lists are rebuilt, so the rebound rows and headers use
        // the new language.
        initializeWordArrays();
        updateDownloads();
        updateUploads();
    }

    @Override
    public void onValidationUpdate(int request, String section) {
        // Validation is handed to ValidationUtils only while the fragment is attached to an
        // activity.
        if (rec != null && getActivity() != null) ValidationUtils.processActivityValidationRequest(getActivity(), request, section, rec);
    }
}
