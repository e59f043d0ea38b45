/*
 * Runnable that holds an application state, a timestamp, arguments and a fragment activity, and on
 * run hands all four to one of two OnPointFragmentActivity companion methods. One method checks
 * the token after a delay, and the other resumes after renewal.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;

public final class DeferredFragmentActionRunnable implements Runnable {
  public final int kind;
  public final ApplicationState state;
  public final long timestamp;
  public final Bundle arguments;
  public final FragmentActivity activity;

  public DeferredFragmentActionRunnable(ApplicationState state, long timestamp, FragmentActivity activity, int kind, Bundle arguments) {
    this.kind = kind;
    this.state = state;
    this.timestamp = timestamp;
    this.arguments = arguments;
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Kind 0 runs the delayed token check, and every other value resumes after renewal.
    switch (kind) {
      case 0:
        OnPointFragmentActivity.Companion.checkTokenAfterDelay(this.state, this.timestamp, this.arguments, this.activity);
        return;
      default:
        OnPointFragmentActivity.Companion.resumeAfterTokenRenewal(this.state, this.timestamp, this.arguments, this.activity);
    }
  }
}
