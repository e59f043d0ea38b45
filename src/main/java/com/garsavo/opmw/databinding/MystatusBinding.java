/*
 * Wraps the mystatus layout, a LinearLayout root with a text view and an ExpandableListView, in an
 * object with typed fields. inflate builds the layout and hands the root to bind, which looks up
 * the two children in order and throws on the first one missing. Unlike the other bindings with a
 * parent field, the root is reachable here only through getRoot.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class MystatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyListView;

  @NonNull
  public final ExpandableListView list;

  private MystatusBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyListView,
      @NonNull ExpandableListView list) {
    this.rootView = rootView;
    this.emptyListView = emptyListView;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MystatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MystatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by addView only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.mystatus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MystatusBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.empty_list_view;
      TextView emptyListView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListView == null) {
        break missingId;
      }

      // Uses the platform id android.R.id.list; the result is cast to ExpandableListView on
      // assignment, so a plain ListView at that id throws ClassCastException instead of reaching
      // the missing-view branch.
      id = android.R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new MystatusBinding((LinearLayout) rootView, emptyListView, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
