/*
 * Binds the prereqs_list layout: a LinearLayout root with a ListView and a prerequisite text
 * label. inflate builds the tree and calls bind. bind finds each child by ID, exposes the root
 * also as parent, and throws a NullPointerException naming the first missing view.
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

public final class PrereqsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final TextView prereqText;

  private PrereqsListBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout parent, @NonNull TextView prereqText) {
    this.rootView = rootView;
    this.list = list;
    this.parent = parent;
    this.prereqText = prereqText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrereqsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrereqsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.prereqs_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrereqsListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The list is found through the platform ID android.R.id.list rather than an app ID. If it
      // is missing, the error names it under the android package.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root doubles as parent. This step does no lookup, cannot fail the ID check, and throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.prereq_text;
      TextView prereqText = ViewBindings.findChildViewById(rootView, id);
      if (prereqText == null) {
        break missingId;
      }

      // Reached only after both lookups succeed. rootView and parent are passed as the same
      // object.
      return new PrereqsListBinding((LinearLayout) rootView, list, parent, prereqText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
