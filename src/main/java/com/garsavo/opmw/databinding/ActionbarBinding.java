/*
 * Wraps the action bar layout without child fields, so the binding exposes only its root view.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.garsavo.opmw.R;

public final class ActionbarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ActionbarBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout to parent, so parent itself becomes the
    // binding's root.
    inflater.inflate(R.layout.actionbar, parent);
    return bind(parent);
  }

  @NonNull
  public static ActionbarBinding bind(@NonNull View rootView) {
    // The check is explicit because the annotation alone does not stop a null at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActionbarBinding(rootView);
  }
}
