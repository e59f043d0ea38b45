/*
 * Wraps the my_status_row_test layout, whose root is a RelativeLayout holding two image views, a
 * LinearLayout and two text views, in an object with one typed final field per view. Callers
 * either inflate the layout through one of the two inflate methods or pass an existing root to
 * bind. Both paths end in bind, which looks up each child by id in a fixed order and stops at the
 * first one it cannot find. Once built, the object only holds references, and getRoot returns the
 * same RelativeLayout that bind received.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class MyStatusRowTestBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView assignmentStatusIcon;

  @NonNull
  public final LinearLayout center;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView score;

  @NonNull
  public final ImageView thumb;

  /**
   * Private, so every instance comes from bind, which has already found all five child views
   * non-null.
   */
  private MyStatusRowTestBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView assignmentStatusIcon, @NonNull LinearLayout center,
      @NonNull TextView label, @NonNull TextView score, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.assignmentStatusIcon = assignmentStatusIcon;
    this.center = center;
    this.label = label;
    this.score = score;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyStatusRowTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyStatusRowTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so that parent only supplies layout params; the attaching
    // itself is done by addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.my_status_row_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyStatusRowTestBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.assignmentStatusIcon;
      // findChildViewById searches the views below rootView, not rootView itself.
      ImageView assignmentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentStatusIcon == null) {
        break missingId;
      }

      id = R.id.center;
      LinearLayout center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.score;
      TextView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a RelativeLayout, and it runs
      // only after all five lookups succeed.
      return new MyStatusRowTestBinding((RelativeLayout) rootView, assignmentStatusIcon, center,
          label, score, thumb);
    }
    // Reached only through a break, with id holding the first id not found; if label is missing,
    // the lookups stop there and the message ends in the resource name of R.id.label, in the form
    // package:id/label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
