/*
 * Binds the syncscreen layout, a ScrollView with start and stop Buttons and three TextViews. A
 * binding is created through inflate or directly through bind. bind looks up the five ids in
 * order, start button first and sync_state_value last, and returns a binding only when every one
 * is present. The fields are final and set once in the private constructor, so a binding keeps the
 * views of the tree it was built from.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SyncscreenBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button syncServiceButtonStart;

  @NonNull
  public final Button syncServiceButtonStop;

  @NonNull
  public final TextView syncServiceStatus;

  @NonNull
  public final TextView syncStateDebug;

  @NonNull
  public final TextView syncStateValue;

  private SyncscreenBinding(@NonNull ScrollView rootView, @NonNull Button syncServiceButtonStart,
      @NonNull Button syncServiceButtonStop, @NonNull TextView syncServiceStatus,
      @NonNull TextView syncStateDebug, @NonNull TextView syncStateValue) {
    this.rootView = rootView;
    this.syncServiceButtonStart = syncServiceButtonStart;
    this.syncServiceButtonStop = syncServiceButtonStop;
    this.syncServiceStatus = syncServiceStatus;
    this.syncStateDebug = syncStateDebug;
    this.syncStateValue = syncStateValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // One-argument form: no container, so the root is returned detached with no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root is what bind receives; the parent only supplies
    // layout params here.
    View root = inflater.inflate(R.layout.syncscreen, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncscreenBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    // If both buttons exist but sync_service_status does not, id is R.id.sync_service_status when
    // the block exits, and the two TextViews after it are not searched.
    missingId: {
      id = R.id.sync_service_button_start;
      // The Button type comes from the assignment; a view with this id that is not a Button throws
      // ClassCastException rather than the missing-view message.
      Button syncServiceButtonStart = ViewBindings.findChildViewById(rootView, id);
      if (syncServiceButtonStart == null) {
        break missingId;
      }

      id = R.id.sync_service_button_stop;
      Button syncServiceButtonStop = ViewBindings.findChildViewById(rootView, id);
      if (syncServiceButtonStop == null) {
        break missingId;
      }

      id = R.id.sync_service_status;
      TextView syncServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncServiceStatus == null) {
        break missingId;
      }

      id = R.id.sync_state_debug;
      TextView syncStateDebug = ViewBindings.findChildViewById(rootView, id);
      if (syncStateDebug == null) {
        break missingId;
      }

      id = R.id.sync_state_value;
      TextView syncStateValue = ViewBindings.findChildViewById(rootView, id);
      if (syncStateValue == null) {
        break missingId;
      }

      // The root must be a ScrollView for this cast to succeed.
      return new SyncscreenBinding((ScrollView) rootView, syncServiceButtonStart,
          syncServiceButtonStop, syncServiceStatus, syncStateDebug, syncStateValue);
    }
    // getResourceName gives package:type/name. For example, com.garsavo.opmw:id/sync_state_debug.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
