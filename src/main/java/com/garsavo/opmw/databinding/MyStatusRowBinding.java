/*
 * Binds the my_status_row layout, a RelativeLayout holding a thumbnail, a status icon, a center
 * container, and label and review texts. bind looks up each child ID in a fixed order and stops at
 * the first one missing, throwing NullPointerException with that ID's resource name. When all five
 * are found, the constructor stores them with the root as final fields. inflate builds the tree
 * from R.layout.my_status_row and then calls bind.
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

@SuppressWarnings("all")
public final class MyStatusRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView assignmentStatusIcon;

  @NonNull
  public final LinearLayout center;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView review;

  @NonNull
  public final ImageView thumb;

  private MyStatusRowBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView assignmentStatusIcon, @NonNull LinearLayout center,
      @NonNull TextView label, @NonNull TextView review, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.assignmentStatusIcon = assignmentStatusIcon;
    this.center = center;
    this.label = label;
    this.review = review;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyStatusRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyStatusRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root comes back; addView attaches it when asked,
    // throwing if parent is null.
    View root = inflater.inflate(R.layout.my_status_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyStatusRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first, so if this and any later view are both missing, this ID is the one
      // reported.
      id = R.id.assignmentStatusIcon;
      ImageView assignmentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentStatusIcon == null) {
        break missingId;
      }

      // center is a LinearLayout container, so a view with this ID but of another layout type
      // would fail when assigned here.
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

      id = R.id.review;
      TextView review = ViewBindings.findChildViewById(rootView, id);
      if (review == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means all five views exist.
      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after every lookup has passed, so a wrong root
      // type gives ClassCastException rather than a missing-view error.
      return new MyStatusRowBinding((RelativeLayout) rootView, assignmentStatusIcon, center, label,
          review, thumb);
    }
    // Reached only through a break; id holds the ID of the first view not found, and
    // getResourceName turns it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
