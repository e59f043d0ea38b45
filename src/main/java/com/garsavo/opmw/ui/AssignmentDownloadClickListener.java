/*
 * Click listener for a cancel control on a download that is not the current one. It keeps the
 * fragment, assignment and download captured at construction and hands them, with the clicked
 * view, to the handler of either the download or the socket adapter.
 */
package com.garsavo.opmw.ui;

import android.view.View;

import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.containers.Assignment;

// Download: onCancelNonCurrentDownloadClick; Socket: onCancelNonCurrentDownloadClick
public final class AssignmentDownloadClickListener implements View.OnClickListener {
    public final FileTransferManagerFragment fragment;
    public final AssignmentDownload download;
    public final Assignment assignment;
    public final int action;

    public AssignmentDownloadClickListener(FileTransferManagerFragment fragment, Assignment assignment, AssignmentDownload download, int action) {
        this.action = action;
        this.fragment = fragment;
        this.assignment = assignment;
        this.download = download;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 selects the DownloadAdapter handler; every other code selects the SocketAdapter
        // one, and both take the same arguments in the same order.
        switch (this.action) {
            case 0: {
                FileTransferManagerFragment.DownloadAdapter.onCancelNonCurrentDownloadClick(this.fragment, this.assignment, this.download, view);
                return;
            }
            default: {
                FileTransferManagerFragment.SocketAdapter.onCancelNonCurrentDownloadClick(this.fragment, this.assignment, this.download, view);
            }
        }
    }
}
