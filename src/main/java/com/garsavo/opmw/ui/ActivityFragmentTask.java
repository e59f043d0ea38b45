/*
 * Runnable that dispatches to one of six static ActivityFragment actions covering upload, dialogs
 * and popping the fragment. The action is picked by the kind code.
 */
package com.garsavo.opmw.ui;

public final class ActivityFragmentTask implements Runnable {
  public final ActivityFragment fragment;
  public final int kind;

  public ActivityFragmentTask(ActivityFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    // Kinds 0 through 4 each name their own action. Any other value, such as 5, shows the overdue
    // dialog.
    switch (kind) {
      case 0:
        ActivityFragment.recordUploadAndSubmit(fragment);
        return;
      case 1:
        ActivityFragment.queueUploadAfterDialog(fragment);
        return;
      case 2:
        ActivityFragment.onUploadFileReady(fragment);
        return;
      case 3:
        ActivityFragment.queueUploadAfterPrompt(fragment);
        return;
      case 4:
        ActivityFragment.popFragment(fragment);
        return;
      default:
        ActivityFragment.showOverdueDialog(fragment);
    }
  }
}
