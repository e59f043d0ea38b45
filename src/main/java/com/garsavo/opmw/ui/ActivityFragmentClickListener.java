/*
 * Forwards view clicks to one of four static ActivityFragment handlers, passing the stored
 * fragment and the clicked view. The handler is picked by the kind code fixed at construction.
 */
package com.garsavo.opmw.ui;

import android.view.View;

public final class ActivityFragmentClickListener implements View.OnClickListener {
  public final ActivityFragment fragment;
  public final int kind;

  public ActivityFragmentClickListener(ActivityFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    // Kinds 0 to 2 map to cancel, resume and dismiss, and any other value falls through to attach.
    switch (kind) {
      case 0:
        ActivityFragment.onCancelUploadClick(fragment, view);
        return;
      case 1:
        ActivityFragment.onResumeUploadClick(fragment, view);
        return;
      case 2:
        ActivityFragment.onDismissLoadingClick(fragment, view);
        return;
      default:
        ActivityFragment.onAttachClick(fragment, view);
    }
  }
}
