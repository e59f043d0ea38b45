/*
 * Runnable that moves one assignment ahead in a transfer queue through the download or the socket
 * adapter of FileTransferManagerFragment.
 */
package com.garsavo.opmw.ui;

import com.garsavo.opmw.containers.Assignment;

// Download: prioritizeAssignment; Socket: prioritizeAssignment
public final class FileTransferAssignmentRunnable implements Runnable {
    public final FileTransferManagerFragment fragment;
    public final Assignment assignment;
    public final int action;

    public FileTransferAssignmentRunnable(FileTransferManagerFragment fragment, Assignment assignment, int action) {
        this.action = action;
        this.fragment = fragment;
        this.assignment = assignment;
    }

    @Override
    public final void run() {
        // Code 0 uses DownloadAdapter.prioritizeAssignment; every other code uses the
        // SocketAdapter version with the same fragment and assignment.
        switch (this.action) {
            case 0:
                FileTransferManagerFragment.DownloadAdapter.prioritizeAssignment(this.fragment, this.assignment);
                return;
            default:
                FileTransferManagerFragment.SocketAdapter.prioritizeAssignment(this.fragment, this.assignment);
        }
    }
}
