/*
 * Binds the tablet_interface layout, a LinearLayout with a required left pane and a right pane
 * that may be absent. bind treats them differently. A missing left throws with its resource name,
 * while a missing right just leaves the field null. Callers must null-check right but can use left
 * directly.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class TabletInterfaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout left;

  /**
   * Null whenever the root has no child with R.id.right; bind never throws over it.
   */
  @Nullable
  public final LinearLayout right;

  private TabletInterfaceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout left,
      @Nullable LinearLayout right) {
    this.rootView = rootView;
    this.left = left;
    this.right = right;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabletInterfaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabletInterfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated root is returned and handed to bind; attaching, if
    // asked, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.tablet_interface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabletInterfaceBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.left;
      LinearLayout left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      // Optional: not present in every layout variant.
      LinearLayout right = ViewBindings.findChildViewById(rootView, R.id.right);

      // A root that is not a LinearLayout throws ClassCastException here, regardless of which
      // panes were found.
      return new TabletInterfaceBinding((LinearLayout) rootView, left, right);
    }
    // Only left can land here, so the message names com.garsavo.opmw:id/left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
