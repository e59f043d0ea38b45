/*
 * Binds the sync_period layout, a ScrollView holding three clock ImageViews, a SeekBar and two
 * TextViews. inflate delegates to bind. bind checks six ids in order and builds the binding from
 * all six views, or throws with the resource name of the first missing one. The binding is built
 * once through the private constructor and its fields are final, so it keeps pointing at the views
 * found at bind time.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SyncPeriodBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView clock;

  @NonNull
  public final ImageView clockHour;

  @NonNull
  public final ImageView clockMinute;

  @NonNull
  public final TextView syncPeriodHeader;

  @NonNull
  public final SeekBar syncPeriodSeekbar;

  @NonNull
  public final TextView syncPeriodText;

  private SyncPeriodBinding(@NonNull ScrollView rootView, @NonNull ImageView clock,
      @NonNull ImageView clockHour, @NonNull ImageView clockMinute,
      @NonNull TextView syncPeriodHeader, @NonNull SeekBar syncPeriodSeekbar,
      @NonNull TextView syncPeriodText) {
    this.rootView = rootView;
    this.clock = clock;
    this.clockHour = clockHour;
    this.clockMinute = clockMinute;
    this.syncPeriodHeader = syncPeriodHeader;
    this.syncPeriodSeekbar = syncPeriodSeekbar;
    this.syncPeriodText = syncPeriodText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncPeriodBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a container the root is returned detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncPeriodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params because attachToRoot is false; attaching
    // happens below.
    View root = inflater.inflate(R.layout.sync_period, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncPeriodBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    // If only sync_period_seekbar is missing, the four lookups before it succeed, id ends at
    // R.id.sync_period_seekbar, and sync_period_text is left unchecked.
    missingId: {
      id = R.id.clock;
      ImageView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.clock_hour;
      ImageView clockHour = ViewBindings.findChildViewById(rootView, id);
      if (clockHour == null) {
        break missingId;
      }

      id = R.id.clock_minute;
      ImageView clockMinute = ViewBindings.findChildViewById(rootView, id);
      if (clockMinute == null) {
        break missingId;
      }

      id = R.id.sync_period_header;
      TextView syncPeriodHeader = ViewBindings.findChildViewById(rootView, id);
      if (syncPeriodHeader == null) {
        break missingId;
      }

      id = R.id.sync_period_seekbar;
      // The generic lookup takes SeekBar from the assignment. A view with this id but another
      // class throws ClassCastException here instead of reaching the missing-view message.
      SeekBar syncPeriodSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (syncPeriodSeekbar == null) {
        break missingId;
      }

      id = R.id.sync_period_text;
      TextView syncPeriodText = ViewBindings.findChildViewById(rootView, id);
      if (syncPeriodText == null) {
        break missingId;
      }

      // Only a ScrollView root passes this cast; any other root type throws ClassCastException
      // after all six views were found.
      return new SyncPeriodBinding((ScrollView) rootView, clock, clockHour, clockMinute,
          syncPeriodHeader, syncPeriodSeekbar, syncPeriodText);
    }
    // id holds the failed lookup. For example, com.garsavo.opmw:id/clock_hour is reported if that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
