/*
 * Routes dialog button clicks to one of three static ActivityFragment result handlers chosen by
 * kind, together with the clicked button code and the extra bundle.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.garsavo.opmw.containers.DialogEventListener;

public final class FragmentDialogListener implements DialogEventListener {
  public final int kind;
  public final ActivityFragment fragment;

  public FragmentDialogListener(ActivityFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final void onButtonClicked(int clickedButton, Bundle extraData) {
    // Kind 0 handles the overdue dialog, kind 1 handles the upload dialog closing, and every other
    // value handles the upload confirmation.
    switch (kind) {
      case 0:
        ActivityFragment.onOverdueDialogResult(fragment, clickedButton, extraData);
        return;
      case 1:
        ActivityFragment.onUploadDialogClosed(fragment, clickedButton, extraData);
        return;
      default:
        ActivityFragment.onUploadConfirmed(fragment, clickedButton, extraData);
    }
  }
}
