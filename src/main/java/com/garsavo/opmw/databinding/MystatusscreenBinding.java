/*
 * Wraps the mystatusscreen layout, a FrameLayout root with two text views and an
 * ExpandableListView, in an object with typed fields. inflate creates the layout and passes its
 * root to bind, which finds the three children in order, then casts the root into the parent
 * field. A missing child throws a NullPointerException naming its id, and a wrong root type throws
 * ClassCastException only once all three children have been found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class MystatusscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView lastSyncLabel;

  @NonNull
  public final TextView lastSyncValue;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final FrameLayout parent;

  private MystatusscreenBinding(@NonNull FrameLayout rootView, @NonNull TextView lastSyncLabel,
      @NonNull TextView lastSyncValue, @NonNull ExpandableListView list,
      @NonNull FrameLayout parent) {
    this.rootView = rootView;
    this.lastSyncLabel = lastSyncLabel;
    this.lastSyncValue = lastSyncValue;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MystatusscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MystatusscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; addView attaches only when asked, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.mystatusscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MystatusscreenBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.last_sync_label;
      TextView lastSyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncLabel == null) {
        break missingId;
      }

      id = R.id.last_sync_value;
      TextView lastSyncValue = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncValue == null) {
        break missingId;
      }

      // Unlike the list lookups in MystatusBinding and MymediaScreenBinding, this uses the app's
      // own R.id.list, not android.R.id.list, so the layout must declare that id.
      id = R.id.list;
      // The view found is cast to ExpandableListView on assignment, so another view type under
      // this id throws ClassCastException.
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Cast after all the lookups, because the search never returns rootView itself.
      FrameLayout parent = (FrameLayout) rootView;

      return new MystatusscreenBinding((FrameLayout) rootView, lastSyncLabel, lastSyncValue, list,
          parent);
    }
    // For example, if last_sync_value is missing, last_sync_label is found first, id is then set
    // to R.id.last_sync_value, and that name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
