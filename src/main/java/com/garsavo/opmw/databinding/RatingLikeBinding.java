/*
 * Binds the rating_like layout, whose ConstraintLayout root holds an image button and two text
 * labels. inflate creates the tree and passes it to bind. bind requires after_rating, btn_up and
 * like_desc in that order. The first one not found ends the search and is named in a
 * NullPointerException.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class RatingLikeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView afterRating;

  @NonNull
  public final ImageButton btnUp;

  @NonNull
  public final TextView likeDesc;

  private RatingLikeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView afterRating,
      @NonNull ImageButton btnUp, @NonNull TextView likeDesc) {
    this.rootView = rootView;
    this.afterRating = afterRating;
    this.btnUp = btnUp;
    this.likeDesc = likeDesc;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingLikeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatingLikeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent for layout parameters but never attached here. The view is added
    // below only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.rating_like, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingLikeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a null result breaks out with id pointing at the view that was
    // not found.
    missingId: {
      id = R.id.after_rating;
      TextView afterRating = ViewBindings.findChildViewById(rootView, id);
      if (afterRating == null) {
        break missingId;
      }

      id = R.id.btn_up;
      ImageButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.like_desc;
      TextView likeDesc = ViewBindings.findChildViewById(rootView, id);
      if (likeDesc == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout. Any other root type throws
      // ClassCastException.
      return new RatingLikeBinding((ConstraintLayout) rootView, afterRating, btnUp, likeDesc);
    }
    // Turns the failing numeric ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
