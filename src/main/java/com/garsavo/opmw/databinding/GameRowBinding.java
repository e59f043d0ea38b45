/*
 * Binds the views of the game_row resource, including a CustomProgress, to typed final fields.
 * inflate always hands the new tree to bind, which looks up children in a fixed order. It throws,
 * naming the first absent required one, and otherwise stores all of them through the private
 * constructor. Two containers, accelPoints and accelPointsLayout, are optional and stay null when
 * the layout lacks them, so code that reads those two must check for null.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;
import com.garsavo.opmw.ui.CustomProgress;

public final class GameRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound to R.id.accelPoints, a LinearLayout id distinct from R.id.accel_points, which
   * accelPoints1 uses; null when absent.
   */
  @Nullable
  public final LinearLayout accelPoints;

  @NonNull
  public final TextView accelPoints1;

  @NonNull
  public final TextView accelPointsLabel;

  /**
   * Null when the layout has no accelPointsLayout child; bind does not fail because of it.
   */
  @Nullable
  public final LinearLayout accelPointsLayout;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final LinearLayout centerWrapper;

  @NonNull
  public final LinearLayout completedPointsWrapper;

  @NonNull
  public final TextView expiresDate;

  @NonNull
  public final TextView expiresLabel;

  /**
   * Bound to R.id.gamePoints, a LinearLayout; the TextView gamePoints1 uses the separate id
   * R.id.game_points. Both are required.
   */
  @NonNull
  public final LinearLayout gamePoints;

  @NonNull
  public final TextView gamePoints1;

  @NonNull
  public final TextView gamePointsLabel;

  @NonNull
  public final TextView name;

  @NonNull
  public final CustomProgress progress;

  @NonNull
  public final LinearLayout rightWrapper;

  @NonNull
  public final ImageView thumb;

  private GameRowBinding(@NonNull LinearLayout rootView, @Nullable LinearLayout accelPoints,
      @NonNull TextView accelPoints1, @NonNull TextView accelPointsLabel,
      @Nullable LinearLayout accelPointsLayout, @NonNull LinearLayout bottomRow,
      @NonNull LinearLayout centerWrapper, @NonNull LinearLayout completedPointsWrapper,
      @NonNull TextView expiresDate, @NonNull TextView expiresLabel,
      @NonNull LinearLayout gamePoints, @NonNull TextView gamePoints1,
      @NonNull TextView gamePointsLabel, @NonNull TextView name, @NonNull CustomProgress progress,
      @NonNull LinearLayout rightWrapper, @NonNull ImageView thumb) {
    this.rootView = rootView;
    this.accelPoints = accelPoints;
    this.accelPoints1 = accelPoints1;
    this.accelPointsLabel = accelPointsLabel;
    this.accelPointsLayout = accelPointsLayout;
    this.bottomRow = bottomRow;
    this.centerWrapper = centerWrapper;
    this.completedPointsWrapper = completedPointsWrapper;
    this.expiresDate = expiresDate;
    this.expiresLabel = expiresLabel;
    this.gamePoints = gamePoints;
    this.gamePoints1 = gamePoints1;
    this.gamePointsLabel = gamePointsLabel;
    this.name = name;
    this.progress = progress;
    this.rightWrapper = rightWrapper;
    this.thumb = thumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view with no parent layout params; the caller is responsible for adding
    // it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, the parent only supplies layout params here. The parent gets the view on
    // the next line when attachToParent is true, and in that case it must be non-null.
    View root = inflater.inflate(R.layout.game_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameRowBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; the first missing one is reported by its id.
    int id;
    // A failed required lookup breaks past the return to the throw, so the constructor is reached
    // only when every required view exists. For example, if name is the first required id missing,
    // id equals R.id.name and progress, right_wrapper and thumb are never searched.
    missingId: {
      // Optional lookup done first, without assigning id: a missing accelPoints yields null, and
      // no error can name it.
      LinearLayout accelPoints = ViewBindings.findChildViewById(rootView, R.id.accelPoints);

      id = R.id.accel_points;
      TextView accelPoints1 = ViewBindings.findChildViewById(rootView, id);
      if (accelPoints1 == null) {
        break missingId;
      }

      id = R.id.accel_points_label;
      TextView accelPointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (accelPointsLabel == null) {
        break missingId;
      }

      // Also optional; its absence neither stops the binding nor changes which id an error
      // reports.
      LinearLayout accelPointsLayout = ViewBindings.findChildViewById(rootView, R.id.accelPointsLayout);

      id = R.id.bottomRow;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.center_wrapper;
      LinearLayout centerWrapper = ViewBindings.findChildViewById(rootView, id);
      if (centerWrapper == null) {
        break missingId;
      }

      id = R.id.completed_points_wrapper;
      LinearLayout completedPointsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (completedPointsWrapper == null) {
        break missingId;
      }

      id = R.id.expires_date;
      TextView expiresDate = ViewBindings.findChildViewById(rootView, id);
      if (expiresDate == null) {
        break missingId;
      }

      id = R.id.expires_label;
      TextView expiresLabel = ViewBindings.findChildViewById(rootView, id);
      if (expiresLabel == null) {
        break missingId;
      }

      id = R.id.gamePoints;
      LinearLayout gamePoints = ViewBindings.findChildViewById(rootView, id);
      if (gamePoints == null) {
        break missingId;
      }

      id = R.id.game_points;
      TextView gamePoints1 = ViewBindings.findChildViewById(rootView, id);
      if (gamePoints1 == null) {
        break missingId;
      }

      id = R.id.game_points_label;
      TextView gamePointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (gamePointsLabel == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      CustomProgress progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.right_wrapper;
      LinearLayout rightWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rightWrapper == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      // The cast to LinearLayout comes after all fourteen required lookups; a root of another type
      // throws ClassCastException here.
      return new GameRowBinding((LinearLayout) rootView, accelPoints, accelPoints1,
          accelPointsLabel, accelPointsLayout, bottomRow, centerWrapper, completedPointsWrapper,
          expiresDate, expiresLabel, gamePoints, gamePoints1, gamePointsLabel, name, progress,
          rightWrapper, thumb);
    }
    // Turns the last assigned id, that of the failing required view, into its package:id/name
    // resource name; optional ids never reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
