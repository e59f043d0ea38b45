/*
 * Acts as both a dialog listener and a fullscreen toggle callback for PlayCourseFragment,
 * forwarding each event to a static handler with the stored fragment.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.VideoEnabledWebChromeClient;

public final class PlayCourseDialogListener implements DialogEventListener, VideoEnabledWebChromeClient.ToggledFullscreenCallback {
  public final int kind;
  public final PlayCourseFragment fragment;

  public PlayCourseDialogListener(PlayCourseFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public void onButtonClicked(int clickedButtonCode, Bundle extraData) {
    // Kind 0 is the timeout dialog, 1 is the password dialog, and any other value is the close
    // dialog.
    switch (kind) {
      case 0:
        PlayCourseFragment.onTimeoutDialogResult(fragment, clickedButtonCode, extraData);
        return;
      case 1:
        PlayCourseFragment.onPasswordDialogResult(fragment, clickedButtonCode, extraData);
        return;
      default:
        PlayCourseFragment.onCloseDialogResult(fragment, clickedButtonCode, extraData);
    }
  }

  /**
   * Kind is not consulted here, so an instance of any kind can serve as the fullscreen callback.
   */
  @Override
  public void toggledFullscreen(boolean fullscreen) {
    PlayCourseFragment.onFullscreenToggled(fragment, fullscreen);
  }
}
