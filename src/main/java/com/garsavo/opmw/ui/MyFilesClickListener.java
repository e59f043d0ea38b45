/*
 * Click listener for two MyFilesFragment controls; each handler receives the fragment and the
 * clicked view.
 */
package com.garsavo.opmw.ui;

import android.view.View;

// MyFilesFragment: openMediaFragment / launchFilePicker
public final class MyFilesClickListener implements View.OnClickListener {
    public final MyFilesFragment fragment;
    public final int action;

    public MyFilesClickListener(MyFilesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 runs openMediaFragment; every other code runs launchFilePicker.
        switch (this.action) {
            case 0:
                MyFilesFragment.openMediaFragment(this.fragment, view);
                return;
            default:
                MyFilesFragment.launchFilePicker(this.fragment, view);
        }
    }
}
