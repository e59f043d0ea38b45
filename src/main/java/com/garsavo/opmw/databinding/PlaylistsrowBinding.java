/*
 * Binds the playlistsrow layout, a RelativeLayout root holding an icon and two text labels.
 * inflate creates the view tree and hands it to bind. bind requires icon, label and numberofitems,
 * and throws a NullPointerException naming the first ID it cannot find.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class PlaylistsrowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView numberofitems;

  private PlaylistsrowBinding(@NonNull RelativeLayout rootView, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull TextView numberofitems) {
    this.rootView = rootView;
    this.icon = icon;
    this.label = label;
    this.numberofitems = numberofitems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistsrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistsrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout parameters without attaching, then adds the view only
    // when attachToParent is true. In that case parent must be non-null.
    View root = inflater.inflate(R.layout.playlistsrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistsrowBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in order icon, label, numberofitems. A null result breaks out with id still set
    // to the failing lookup. For example, a missing label stops the search before numberofitems is
    // checked.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.numberofitems;
      TextView numberofitems = ViewBindings.findChildViewById(rootView, id);
      if (numberofitems == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a layout with a different root type fails here with
      // ClassCastException.
      return new PlaylistsrowBinding((RelativeLayout) rootView, icon, label, numberofitems);
    }
    // Builds the failure message from the resource name of whichever ID was set last when the
    // break happened.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
