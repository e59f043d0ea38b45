/*
 * Runnable that calls one of three static ActivityFragment step-view or pop routines with the
 * stored activity and fragment, chosen by kind.
 */
package com.garsavo.opmw.ui;

import com.garsavo.opmw.containers.Activity;

public final class ActivityFragmentRunnable implements Runnable {
  public final ActivityFragment fragment;
  public final Activity activity;
  public final int kind;

  /**
   * This shorter constructor always sets kind 2, so run takes the default branch and calls
   * updateStepViewForStatus.
   */
  public ActivityFragmentRunnable(Activity activity, ActivityFragment fragment) {
    kind = 2;

    this.activity = activity;
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ActivityFragment fragment = this.fragment;
        ActivityFragment.updateStepViewOnUiThread(this.activity, fragment);
        return;
      case 1:
        fragment = this.fragment;
        ActivityFragment.popWithActivityResult(this.activity, fragment);
        return;
      default:
        ActivityFragment.updateStepViewForStatus(this.activity, this.fragment);
    }
  }

  /**
   * Kinds 0 and 1 select the UI-thread step update and the pop with result. Any other value
   * selects the status update.
   */
  public ActivityFragmentRunnable(ActivityFragment fragment, Activity activity, int kind) {
    this.kind = kind;
    this.fragment = fragment;
    this.activity = activity;
  }
}
