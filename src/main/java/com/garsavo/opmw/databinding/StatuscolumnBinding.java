/*
 * Gives typed access to the three status icons in the statuscolumn layout, whose root is a
 * LinearLayout. Callers either inflate a fresh tree, optionally attaching it to a parent, or pass
 * an existing root to bind. Both paths end in bind, which checks the three icon ids in order,
 * stops at the first absent one and throws with its resource name.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class StatuscolumnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView assignmentDownloadStatusIcon;

  @NonNull
  public final ImageView assignmentStatusIcon;

  @NonNull
  public final ImageView testStatusIcon;

  private StatuscolumnBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView assignmentDownloadStatusIcon, @NonNull ImageView assignmentStatusIcon,
      @NonNull ImageView testStatusIcon) {
    this.rootView = rootView;
    this.assignmentDownloadStatusIcon = assignmentDownloadStatusIcon;
    this.assignmentStatusIcon = assignmentStatusIcon;
    this.testStatusIcon = testStatusIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatuscolumnBinding inflate(@NonNull LayoutInflater inflater) {
    // With no container, the root gets no layout params from a parent and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatuscolumnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not the parent, comes back; addView below does
    // the attach and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.statuscolumn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StatuscolumnBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    // If assignmentStatusIcon is missing, id is left at R.id.assignmentStatusIcon and
    // testStatusIcon is never looked up.
    missingId: {
      id = R.id.assignmentDownloadStatusIcon;
      ImageView assignmentDownloadStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentDownloadStatusIcon == null) {
        break missingId;
      }

      id = R.id.assignmentStatusIcon;
      ImageView assignmentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentStatusIcon == null) {
        break missingId;
      }

      id = R.id.testStatusIcon;
      ImageView testStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (testStatusIcon == null) {
        break missingId;
      }

      // The cast succeeds only for a LinearLayout root; any other root throws ClassCastException
      // even though all three icons were found.
      return new StatuscolumnBinding((LinearLayout) rootView, assignmentDownloadStatusIcon,
          assignmentStatusIcon, testStatusIcon);
    }
    // getResourceName yields the package:type/name form, such as
    // com.garsavo.opmw:id/testStatusIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
