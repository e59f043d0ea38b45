/*
 * Wraps the mypictures layout, a ScrollView root with a description text view, two buttons and an
 * ImageView, in an object with typed final fields. inflate or a direct call to bind leads to one
 * lookup pass over the children in fixed order: description, select_picture, take_picture, then
 * thumbnail. The root is cast into parent partway through that pass. A missing child ends the pass
 * at once with a NullPointerException carrying its resource name, so a layout missing several
 * views reports only the earliest.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class MypicturesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView myPicturesDescription;

  @NonNull
  public final ScrollView parent;

  @NonNull
  public final Button selectPicture;

  @NonNull
  public final Button takePicture;

  @NonNull
  public final ImageView thumbnail;

  /**
   * Private, so every instance is built by bind after each view has been found non-null.
   */
  private MypicturesBinding(@NonNull ScrollView rootView, @NonNull TextView myPicturesDescription,
      @NonNull ScrollView parent, @NonNull Button selectPicture, @NonNull Button takePicture,
      @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.myPicturesDescription = myPicturesDescription;
    this.parent = parent;
    this.selectPicture = selectPicture;
    this.takePicture = takePicture;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MypicturesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MypicturesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added with addView only when attachToParent is true; in that case
    // parent must not be null.
    View root = inflater.inflate(R.layout.mypictures, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MypicturesBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.my_pictures_description;
      TextView myPicturesDescription = ViewBindings.findChildViewById(rootView, id);
      if (myPicturesDescription == null) {
        break missingId;
      }

      // Taken from rootView itself, because findChildViewById only searches below the root; a root
      // of another type throws ClassCastException here, after the description was found.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.select_picture;
      Button selectPicture = ViewBindings.findChildViewById(rootView, id);
      if (selectPicture == null) {
        break missingId;
      }

      id = R.id.take_picture;
      Button takePicture = ViewBindings.findChildViewById(rootView, id);
      if (takePicture == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      return new MypicturesBinding((ScrollView) rootView, myPicturesDescription, parent,
          selectPicture, takePicture, thumbnail);
    }
    // For example, if only thumbnail is absent, the three earlier lookups succeed, id is left at
    // R.id.thumbnail, and that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
