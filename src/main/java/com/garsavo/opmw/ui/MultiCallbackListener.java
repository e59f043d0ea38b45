/*
 * Implements four callback interfaces in one object and casts the untyped target to whatever the
 * called method needs. The action code steers only onConfigureTab and onButtonClicked;
 * onMenuItemClick and onSuccess ignore it. The code numbers are shared across methods, so whoever
 * creates an instance must pair the code and target with the interface it is registered under.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garsavo.opmw.containers.DialogEventListener;

import kotlin.jvm.functions.Function1;

// Shared callback for tab configuration, dialog buttons, toolbar menu clicks and task success;
// the action code selects which target handler runs.
public final class MultiCallbackListener implements TabLayoutMediator.TabConfigurationStrategy, DialogEventListener, Toolbar.OnMenuItemClickListener, OnSuccessListener {
    public final Object target;
    public final int action;

    public MultiCallbackListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    // Tab configuration (TabLayoutMediator.TabConfigurationStrategy.onConfigureTab)
    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        // Codes 0, 3 and 4 route to the LoadGameDetail, GameDetailFragment and GameProfileFragment
        // handlers. Every other code, including 1 and 2, expects a RobustTestActivity target.
        switch (this.action) {
            case 0:
                GameDetailFragment.LoadGameDetail.applyTabTitle((GameDetailFragment.LoadGameDetail) this.target, tab, position);
                return;
            case 3:
                GameDetailFragment.applyTabTitle((GameDetailFragment) this.target, tab, position);
                return;
            case 4:
                GameProfileFragment.applyTabTitle((GameProfileFragment) this.target, tab, position);
                return;
            default:
                RobustTestActivity.updateTabTitle((RobustTestActivity) this.target, tab, position);
        }
    }

    // DialogEventListener.onButtonClicked
    @Override
    public void onButtonClicked(int buttonIndex, Bundle extras) {
        // Code 1 sends the result to ForumsWebView; every other code, including the tab codes,
        // expects a MyFilesFragment target.
        switch (this.action) {
            case 1:
                ForumsWebView.onOfflineDialogResult((ForumsWebView) this.target, buttonIndex, extras);
                return;
            default:
                MyFilesFragment.handleUploadDialogResult((MyFilesFragment) this.target, buttonIndex, extras);
        }
    }

    // Toolbar menu
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Runs for any code, so target must be a GDPRAcceptanceCheckDialog whenever this instance
        // is set as a toolbar menu listener. The handler's boolean goes back to the toolbar
        // unchanged.
        return GDPRAcceptanceCheckDialog.onToolbarMenuItemClick((GDPRAcceptanceCheckDialog) this.target, item);
    }

    // Task success: hands the result to the wrapped Function1
    @Override
    public void onSuccess(Object result) {
        // Any code works here; target must be the Function1 that receives the result.
        OnPointFragmentActivity.invokeCallback((Function1) this.target, result);
    }
}
