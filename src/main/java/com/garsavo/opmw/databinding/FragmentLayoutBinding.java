/*
 * Makes the views of the fragment_layout resource available as typed fields, so callers need no id
 * lookups of their own. Both inflate overloads build the view tree and hand its root to bind,
 * which finds each required child and returns a filled instance or throws. The parent field is the
 * root itself, cast rather than searched for. Every field is final, so one instance always
 * describes one inflated tree.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout details;

  @NonNull
  public final FrameLayout leftpane;

  @NonNull
  public final LinearLayout paneContainer;

  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final LinearLayout vline;

  private FragmentLayoutBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout details,
      @NonNull FrameLayout leftpane, @NonNull LinearLayout paneContainer,
      @NonNull LinearLayout parent, @NonNull LinearLayout vline) {
    this.rootView = rootView;
    this.details = details;
    this.leftpane = leftpane;
    this.paneContainer = paneContainer;
    this.parent = parent;
    this.vline = vline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false because attaching is done by hand below. Passing parent still lets
    // it build the root's layout params for that container.
    View root = inflater.inflate(R.layout.fragment_layout, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLayoutBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first null breaks out of this block with id still naming
    // that view. Only a complete set reaches the return.
    missingId: {
      id = R.id.details;
      FrameLayout details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.leftpane;
      FrameLayout leftpane = ViewBindings.findChildViewById(rootView, id);
      if (leftpane == null) {
        break missingId;
      }

      id = R.id.pane_container;
      LinearLayout paneContainer = ViewBindings.findChildViewById(rootView, id);
      if (paneContainer == null) {
        break missingId;
      }

      // findChildViewById searches the root's descendants and not the root itself, so the root is
      // cast to serve as parent. A root of another type throws ClassCastException here.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.vline;
      LinearLayout vline = ViewBindings.findChildViewById(rootView, id);
      if (vline == null) {
        break missingId;
      }

      return new FragmentLayoutBinding((LinearLayout) rootView, details, leftpane, paneContainer,
          parent, vline);
    }
    // getResourceName turns the numeric id into package:type/name form. For example,
    // package:id/leftpane when details exists but leftpane does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
