/*
 * Click listener for PlayCourseFragment views that passes the fragment and the clicked view to a
 * handler. Kind 0 calls the close button handler, and any other kind toggles the system UI.
 */
package com.garsavo.opmw.ui;

import android.view.View;

public final class PlayCourseClickListener implements View.OnClickListener {
  public final PlayCourseFragment fragment;
  public final int kind;

  public PlayCourseClickListener(PlayCourseFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        PlayCourseFragment.onCloseButtonClick(fragment, view);
        return;
      default:
        PlayCourseFragment.toggleSystemUiOnClick(fragment, view);
    }
  }
}
