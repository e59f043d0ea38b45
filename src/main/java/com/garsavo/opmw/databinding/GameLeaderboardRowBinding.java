/*
 * Binds the views of the game_leaderboard_row resource, including a CustomProgress, to typed final
 * fields. inflate always ends in bind, which looks up each child in a fixed order and throws on
 * the first required one that is absent. Two fields, centerWrapper and middle, are optional and
 * stay null when absent, so code that reads them must check for null.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;
import com.garsavo.opmw.ui.CustomProgress;

public final class GameLeaderboardRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accelPoints;

  @NonNull
  public final ImageView avatar;

  /**
   * Null when the inflated layout has no center_wrapper child; bind never fails because of it.
   */
  @Nullable
  public final RelativeLayout centerWrapper;

  @NonNull
  public final TextView count;

  @NonNull
  public final LinearLayout leftWrapper;

  @NonNull
  public final ImageView medal;

  /**
   * Null when the layout has no middle child, like centerWrapper.
   */
  @Nullable
  public final LinearLayout middle;

  @NonNull
  public final CustomProgress progress;

  @NonNull
  public final LinearLayout rightWrapper;

  @NonNull
  public final TextView totalPoints;

  @NonNull
  public final TextView userName;

  private GameLeaderboardRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accelPoints, @NonNull ImageView avatar,
      @Nullable RelativeLayout centerWrapper, @NonNull TextView count,
      @NonNull LinearLayout leftWrapper, @NonNull ImageView medal, @Nullable LinearLayout middle,
      @NonNull CustomProgress progress, @NonNull LinearLayout rightWrapper,
      @NonNull TextView totalPoints, @NonNull TextView userName) {
    this.rootView = rootView;
    this.accelPoints = accelPoints;
    this.avatar = avatar;
    this.centerWrapper = centerWrapper;
    this.count = count;
    this.leftWrapper = leftWrapper;
    this.medal = medal;
    this.middle = middle;
    this.progress = progress;
    this.rightWrapper = rightWrapper;
    this.totalPoints = totalPoints;
    this.userName = userName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameLeaderboardRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameLeaderboardRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent with attach false gives the root layout params suited to that parent. With
    // attachToParent true the caller must pass a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.game_leaderboard_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameLeaderboardRowBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; the first missing one is reported by its id.
    int id;
    // Any break jumps past the return to the throw, so reaching the constructor means every
    // required view was found. For example, with accel_points and avatar present but count absent,
    // id ends as R.id.count and the message names count.
    missingId: {
      id = R.id.accel_points;
      TextView accelPoints = ViewBindings.findChildViewById(rootView, id);
      if (accelPoints == null) {
        break missingId;
      }

      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // Optional lookup: it neither assigns id nor breaks. A missing center_wrapper leaves the
      // field null and can never be the id reported in the error.
      RelativeLayout centerWrapper = ViewBindings.findChildViewById(rootView, R.id.center_wrapper);

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.left_wrapper;
      LinearLayout leftWrapper = ViewBindings.findChildViewById(rootView, id);
      if (leftWrapper == null) {
        break missingId;
      }

      id = R.id.medal;
      ImageView medal = ViewBindings.findChildViewById(rootView, id);
      if (medal == null) {
        break missingId;
      }

      // Optional like center_wrapper; only the required lookups around it decide whether bind
      // throws.
      LinearLayout middle = ViewBindings.findChildViewById(rootView, R.id.middle);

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

      id = R.id.total_points;
      TextView totalPoints = ViewBindings.findChildViewById(rootView, id);
      if (totalPoints == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the bound view is not a LinearLayout; it runs
      // only after every required lookup has passed.
      return new GameLeaderboardRowBinding((LinearLayout) rootView, accelPoints, avatar,
          centerWrapper,count, leftWrapper, medal, middle, progress, rightWrapper, totalPoints,
          userName);
    }
    // The numeric id becomes its package:id/name resource name so the message says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
