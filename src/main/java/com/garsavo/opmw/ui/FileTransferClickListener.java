/*
 * Click listener for the pause and cancel controls of the current download or upload. It carries
 * only the fragment, so the handlers get everything else from it and from the clicked view.
 */
package com.garsavo.opmw.ui;

import android.view.View;

// Download: onPauseToggleClick, onCancelCurrentDownloadClick; Upload: onPauseToggleClick, onCancelCurrentUploadClick
public final class FileTransferClickListener implements View.OnClickListener {
    public final FileTransferManagerFragment fragment;
    public final int action;

    public FileTransferClickListener(FileTransferManagerFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 and 1 go to DownloadAdapter for the pause toggle and cancel. Code 2 goes to the
        // upload pause toggle, and any other value cancels the current upload.
        switch (this.action) {
            case 0:
                FileTransferManagerFragment.DownloadAdapter.onPauseToggleClick(this.fragment, view);
                return;
            case 1:
                FileTransferManagerFragment.DownloadAdapter.onCancelCurrentDownloadClick(this.fragment, view);
                return;
            case 2:
                FileTransferManagerFragment.UploadAdapter.onPauseToggleClick(this.fragment, view);
                return;
            default:
                FileTransferManagerFragment.UploadAdapter.onCancelCurrentUploadClick(this.fragment, view);
        }
    }
}
