/*
 * Binds the new_skill_profile_top layout, whose root is a LinearLayout, to fields for its bar,
 * text views, icons, rating bar and thumbnail. inflate creates the view tree and passes its root
 * to bind. bind finds ten children by id and stops at the first one missing, throwing a
 * NullPointerException with that id's resource name. The top field is not looked up: bind takes it
 * from the root, so it is the same object that getRoot returns.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class NewSkillProfileTopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout bar;

  @NonNull
  public final TextView descriptionValue;

  @NonNull
  public final ImageView downloadedIcon;

  /**
   * This is the TextView with id R.id.id, separate from idValue. Inside bind its local is named
   * idView, because id there is the int for the current lookup.
   */
  @NonNull
  public final TextView id;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final TextView nameValue;

  @NonNull
  public final TextView numOfRatings;

  @NonNull
  public final RatingBar rating;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final LinearLayout top;

  private NewSkillProfileTopBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout bar,
      @NonNull TextView descriptionValue, @NonNull ImageView downloadedIcon, @NonNull TextView id,
      @NonNull TextView idValue, @NonNull TextView nameValue, @NonNull TextView numOfRatings,
      @NonNull RatingBar rating, @NonNull ImageView statusIcon, @NonNull ImageView thumb,
      @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.bar = bar;
    this.descriptionValue = descriptionValue;
    this.downloadedIcon = downloadedIcon;
    this.id = id;
    this.idValue = idValue;
    this.nameValue = nameValue;
    this.numOfRatings = numOfRatings;
    this.rating = rating;
    this.statusIcon = statusIcon;
    this.thumb = thumb;
    this.top = top;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewSkillProfileTopBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_* attributes are dropped, and the caller must place the
    // view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewSkillProfileTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here. Attaching is done by hand below, so bind
    // receives the new LinearLayout and not the parent.
    View root = inflater.inflate(R.layout.new_skill_profile_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewSkillProfileTopBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Lookups run from bar to thumb in the order written. For example, if both rating and thumb
    // are missing, the exception names rating, since it is searched earlier.
    missingId: {
      id = R.id.bar;
      RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.description_value;
      TextView descriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (descriptionValue == null) {
        break missingId;
      }

      id = R.id.downloaded_icon;
      ImageView downloadedIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadedIcon == null) {
        break missingId;
      }

      id = R.id.id;
      TextView idView = ViewBindings.findChildViewById(rootView, id);
      if (idView == null) {
        break missingId;
      }

      id = R.id.id_value;
      TextView idValue = ViewBindings.findChildViewById(rootView, id);
      if (idValue == null) {
        break missingId;
      }

      id = R.id.name_value;
      TextView nameValue = ViewBindings.findChildViewById(rootView, id);
      if (nameValue == null) {
        break missingId;
      }

      id = R.id.numOfRatings;
      TextView numOfRatings = ViewBindings.findChildViewById(rootView, id);
      if (numOfRatings == null) {
        break missingId;
      }

      id = R.id.rating;
      RatingBar rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // top comes from the root itself and not from a lookup, so no missing-id check applies to
      // it. The cast fails with a ClassCastException when the root is not a LinearLayout.
      LinearLayout top = (LinearLayout) rootView;

      return new NewSkillProfileTopBinding((LinearLayout) rootView, bar, descriptionValue,
          downloadedIcon, idView, idValue, nameValue, numOfRatings, rating, statusIcon, thumb, top);
    }
    // Reached only after a break. The full resource name stored in id is put into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
