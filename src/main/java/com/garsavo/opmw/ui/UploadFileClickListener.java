/*
 * Click listener bound to one UploadFile, sending that file and the clicked view to the upload
 * adapter of FileTransferManagerFragment.
 */
package com.garsavo.opmw.ui;

import android.view.View;

import com.garsavo.opmw.containers.UploadFile;

// Upload adapter: onUploadNowClick, onCancelUploadClick
public final class UploadFileClickListener implements View.OnClickListener {
    public final FileTransferManagerFragment fragment;
    public final UploadFile file;
    public final int action;

    public UploadFileClickListener(FileTransferManagerFragment fragment, UploadFile file, int action) {
        this.action = action;
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 reaches onUploadNowClick; any other code reaches onCancelUploadClick.
        switch (this.action) {
            case 0:
                FileTransferManagerFragment.UploadAdapter.onUploadNowClick(this.fragment, this.file, view);
                return;
            default:
                FileTransferManagerFragment.UploadAdapter.onCancelUploadClick(this.fragment, this.file, view);
        }
    }
}
