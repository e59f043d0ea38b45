/*
 * Wraps the myfiles layout, a ScrollView root with a text view and two buttons, in an object with
 * typed fields. Each inflate method builds the layout and hands its root to bind, which finds the
 * children by id in order and throws on the first one missing. The root is exposed twice, through
 * getRoot and through the public parent field, and both refer to the same ScrollView.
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

public final class MyfilesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView myPicturesDescription;

  @NonNull
  public final ScrollView parent;

  @NonNull
  public final Button selectPicture;

  @NonNull
  public final Button useMyMedia;

  private MyfilesBinding(@NonNull ScrollView rootView, @NonNull TextView myPicturesDescription,
      @NonNull ScrollView parent, @NonNull Button selectPicture, @NonNull Button useMyMedia) {
    this.rootView = rootView;
    this.myPicturesDescription = myPicturesDescription;
    this.parent = parent;
    this.selectPicture = selectPicture;
    this.useMyMedia = useMyMedia;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MyfilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyfilesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching, so the layout params come from parent when one is given; if
    // attaching is requested, addView does it and needs a non-null parent.
    View root = inflater.inflate(R.layout.myfiles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyfilesBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.my_pictures_description;
      TextView myPicturesDescription = ViewBindings.findChildViewById(rootView, id);
      if (myPicturesDescription == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the child search covers only views below
      // rootView; a root that is not a ScrollView throws ClassCastException here.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.select_picture;
      Button selectPicture = ViewBindings.findChildViewById(rootView, id);
      if (selectPicture == null) {
        break missingId;
      }

      id = R.id.use_my_media;
      Button useMyMedia = ViewBindings.findChildViewById(rootView, id);
      if (useMyMedia == null) {
        break missingId;
      }

      return new MyfilesBinding((ScrollView) rootView, myPicturesDescription, parent, selectPicture,
          useMyMedia);
    }
    // id holds whichever lookup failed first. For example, if select_picture is missing, the
    // description is found, parent is cast, and the message names R.id.select_picture.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
