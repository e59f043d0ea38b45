/*
 * Posts one of four fragment jobs that each take one argument. The argument is kept as Object and
 * is cast to the type the chosen handler needs only when the Runnable runs.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garsavo.opmw.containers.UploadFile;

import java.util.ArrayList;

// uploadSelectedFile, queueUpload, syncPrunedAssignments, completeSsoResponse (fragment + data)
public final class FragmentActionRunnable implements Runnable {
    public final OnPointFragment fragment;
    public final Object argument;
    public final int action;

    public FragmentActionRunnable(OnPointFragment fragment, Object argument, int action) {
        this.action = action;
        this.fragment = fragment;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each code fixes both casts: 0 needs ActivityFragment with Intent, 1
        // FileTransferManagerFragment with UploadFile, 2 ShortcutFragment with ArrayList, and
        // anything else TokenAuthenticationFragment with Bundle. A mismatch throws
        // ClassCastException at run time, not at construction.
        switch (this.action) {
            case 0:
                ActivityFragment.uploadSelectedFile((ActivityFragment) this.fragment, (Intent) this.argument);
                return;
            case 1:
                FileTransferManagerFragment.UploadAdapter.queueUpload((FileTransferManagerFragment) this.fragment, (UploadFile) this.argument);
                return;
            case 2:
                ShortcutFragment.syncPrunedAssignments((ShortcutFragment) this.fragment, (ArrayList) this.argument);
                return;
            default:
                TokenAuthenticationFragment.completeSsoResponse((TokenAuthenticationFragment) this.fragment, (Bundle) this.argument);
        }
    }
}
