/*
 * Click listener that holds a fragment and a CustomFieldsAndParams item. When clicked, it narrows
 * the item to Assignment or Activity and runs either a download-now action or an activity submit.
 */
package com.garsavo.opmw.ui;

import android.view.View;

import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.CustomFieldsAndParams;

// onDownloadNowClick (Download adapter, Socket adapter) and ActivityFragment.onSubmitClick
public final class FragmentClickListener implements View.OnClickListener {
    public final OnPointFragment fragment;
    public final CustomFieldsAndParams params;
    public final int action;

    public FragmentClickListener(OnPointFragment fragment, CustomFieldsAndParams params, int action) {
        this.action = action;
        this.fragment = fragment;
        this.params = params;
    }

    @Override
    public final void onClick(View view) {
        // Codes 0 and 1 both need a FileTransferManagerFragment and an Assignment and differ only
        // in the adapter; any other code needs an ActivityFragment with an Activity.
        switch (this.action) {
            case 0:
                FileTransferManagerFragment.DownloadAdapter.onDownloadNowClick((FileTransferManagerFragment) this.fragment, (Assignment) this.params, view);
                return;
            case 1:
                FileTransferManagerFragment.SocketAdapter.onDownloadNowClick((FileTransferManagerFragment) this.fragment, (Assignment) this.params, view);
                return;
            default:
                ActivityFragment.onSubmitClick((ActivityFragment) this.fragment, (Activity) this.params, view);
        }
    }
}
