/*
 * Binds the assignments layout, a LinearLayout holding a ListView and a TextView for the empty
 * state, into typed fields. inflate builds the view and hands it to bind, which checks both
 * children and throws if either is missing.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AssignmentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyListView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout parent;

  /**
   * parent and rootView are the same LinearLayout, exposed under two names.
   */
  private AssignmentsBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyListView,
      @NonNull ListView list, @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.emptyListView = emptyListView;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssignmentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssignmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout parameters, but the view is added only when
    // attachToParent is true, in which case parent must not be null.
    View root = inflater.inflate(R.layout.assignments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssignmentsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.empty_list_view;
      TextView emptyListView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListView == null) {
        break missingId;
      }

      // Uses the platform id android.R.id.list rather than an app id, so a missing list is
      // reported under the android package name.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Cast rather than searched because it is the root itself; a root of another type fails here
      // with ClassCastException.
      LinearLayout parent = (LinearLayout) rootView;

      return new AssignmentsBinding((LinearLayout) rootView, emptyListView, list, parent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
