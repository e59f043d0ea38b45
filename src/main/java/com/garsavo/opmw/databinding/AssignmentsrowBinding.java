/*
 * Binds the assignmentsrow layout, a RelativeLayout row with an icon, a thumbnail, texts, a rating
 * bar and an included status column, into typed fields. bind resolves each child by id in a fixed
 * order and throws on the first one missing. The included column is not stored as a raw view: the
 * view under R.id.sc is handed to StatuscolumnBinding.bind, and the row binding keeps the
 * resulting nested binding, through which that column's own views are reached.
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

public final class AssignmentsrowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout center;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView gameAction;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView numOfRatings;

  /**
   * Same object as rootView, typed as RelativeLayout.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final ImageView pushpin;

  @NonNull
  public final RatingBar rating;

  @NonNull
  public final LinearLayout ratingContainer;

  /**
   * Nested binding for the included column rather than a View; it is built from the view found
   * under R.id.sc.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final ImageView thumb;

  private AssignmentsrowBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout center,
      @NonNull TextView description, @NonNull TextView gameAction, @NonNull ImageView icon,
      @NonNull TextView label, @NonNull TextView numOfRatings, @NonNull RelativeLayout parent,
      @NonNull ImageView pushpin, @NonNull RatingBar rating, @NonNull LinearLayout ratingContainer,
      @NonNull StatuscolumnBinding sc, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.center = center;
    this.description = description;
    this.gameAction = gameAction;
    this.icon = icon;
    this.label = label;
    this.numOfRatings = numOfRatings;
    this.parent = parent;
    this.pushpin = pushpin;
    this.rating = rating;
    this.ratingContainer = ratingContainer;
    this.sc = sc;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssignmentsrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssignmentsrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent so layout parameters match it; attaching happens only on request and
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.assignmentsrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs rootView to be a RelativeLayout; the cast for parent happens partway through, so a wrong
   * root type surfaces as ClassCastException only after center through numOfRatings have all been
   * found.
   */
  @NonNull
  public static AssignmentsrowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.center;
      LinearLayout center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.game_action;
      TextView gameAction = ViewBindings.findChildViewById(rootView, id);
      if (gameAction == null) {
        break missingId;
      }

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

      id = R.id.numOfRatings;
      TextView numOfRatings = ViewBindings.findChildViewById(rootView, id);
      if (numOfRatings == null) {
        break missingId;
      }

      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.pushpin;
      ImageView pushpin = ViewBindings.findChildViewById(rootView, id);
      if (pushpin == null) {
        break missingId;
      }

      id = R.id.rating;
      RatingBar rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.ratingContainer;
      LinearLayout ratingContainer = ViewBindings.findChildViewById(rootView, id);
      if (ratingContainer == null) {
        break missingId;
      }

      id = R.id.sc;
      // Typed as a plain View since it is passed on to StatuscolumnBinding.bind instead of being
      // stored itself.
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      // Built before thumb is checked, so a missing thumb discards this nested binding and still
      // throws for R.id.thumb.
      StatuscolumnBinding binding_sc = StatuscolumnBinding.bind(sc);

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      return new AssignmentsrowBinding((RelativeLayout) rootView, center, description, gameAction,
          icon, label, numOfRatings, parent, pushpin, rating, ratingContainer, binding_sc, thumb);
    }
    // Only ids looked up in this method reach this message; any exception thrown inside
    // StatuscolumnBinding.bind passes straight out of that call instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
