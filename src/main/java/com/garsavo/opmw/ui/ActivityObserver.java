/*
 * Observer that casts each changed value to Activity and passes it, with the stored fragment, to
 * ActivityFragment.onActivityLoaded.
 */
package com.garsavo.opmw.ui;

import androidx.lifecycle.Observer;

import com.garsavo.opmw.containers.Activity;

public final class ActivityObserver implements Observer {
  public final ActivityFragment fragment;

  public ActivityObserver(ActivityFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onChanged(Object value) {
    ActivityFragment.onActivityLoaded((Activity) value, fragment);
  }
}
