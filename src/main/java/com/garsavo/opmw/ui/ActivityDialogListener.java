/*
 * Routes dialog button clicks and a Play services task completion back to static handlers on
 * OnPointFragmentActivity, passing the stored activity along. The kind code only decides which
 * dialog handler gets a click, and onComplete ignores it.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.garsavo.opmw.containers.DialogEventListener;

public final class ActivityDialogListener implements DialogEventListener, OnCompleteListener {

  public final OnPointFragmentActivity activity;
  public final int kind;

  public ActivityDialogListener(OnPointFragmentActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onButtonClicked(int clickedButton, Bundle extraData) {
    // Kind 0 goes to the permission dialog handler. Every other value, not just 1, goes to the
    // rationale handler.
    switch (kind) {
      case 0:
        OnPointFragmentActivity.onPermissionDialogResult(activity, clickedButton, extraData);
        return;
      default:
        OnPointFragmentActivity.onPermissionRationaleResult(activity, clickedButton, extraData);
    }
  }

  @Override
  public void onComplete(Task task) {
    OnPointFragmentActivity.onLocationSettingsChecked(activity, task);
  }
}
