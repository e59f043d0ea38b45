/*
 * Binds the three children of the announcementsrow layout, whose root is a RelativeLayout, to
 * typed fields. inflate builds the tree and passes it to bind, and bind can also wrap an existing
 * tree. bind checks each required id in turn and throws before construction if one is absent, so
 * every returned binding has all its fields filled.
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

public final class AnnouncementsrowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView announcementdate;

  @NonNull
  public final ImageView announcementicon;

  @NonNull
  public final TextView announcementlabel;

  private AnnouncementsrowBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView announcementdate, @NonNull ImageView announcementicon,
      @NonNull TextView announcementlabel) {
    this.rootView = rootView;
    this.announcementdate = announcementdate;
    this.announcementicon = announcementicon;
    this.announcementlabel = announcementlabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnnouncementsrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnnouncementsrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with attach set to false, so LayoutInflater builds layout params suited to
    // that parent without adding the row to it.
    View root = inflater.inflate(R.layout.announcementsrow, parent, false);
    // parent must be non-null here, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnnouncementsrowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup so the error path can name the view that was missing; for
      // example, if only the date is found, the message names announcementicon.
      id = R.id.announcementdate;
      TextView announcementdate = ViewBindings.findChildViewById(rootView, id);
      if (announcementdate == null) {
        break missingId;
      }

      id = R.id.announcementicon;
      ImageView announcementicon = ViewBindings.findChildViewById(rootView, id);
      if (announcementicon == null) {
        break missingId;
      }

      id = R.id.announcementlabel;
      TextView announcementlabel = ViewBindings.findChildViewById(rootView, id);
      if (announcementlabel == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all three children are found, and a root of any
      // other class throws ClassCastException.
      return new AnnouncementsrowBinding((RelativeLayout) rootView, announcementdate,
          announcementicon, announcementlabel);
    }
    // Converts the failing id into its resource name, so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
