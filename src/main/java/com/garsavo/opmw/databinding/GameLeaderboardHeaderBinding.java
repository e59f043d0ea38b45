/*
 * Binds the game_leaderboard_header layout, giving typed access to two point texts and an inner
 * LinearLayout under a LinearLayout root. The inflate overloads create the tree and hand it to
 * bind. bind looks up all three children in order and builds the binding, or throws with the first
 * missing name.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

/**
 * There is no parent field here; getRoot returns the outer LinearLayout and leaderHeader is a
 * separate inner one.
 */
public final class GameLeaderboardHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accelPoints;

  @NonNull
  public final LinearLayout leaderHeader;

  @NonNull
  public final TextView totalPoints;

  private GameLeaderboardHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accelPoints, @NonNull LinearLayout leaderHeader,
      @NonNull TextView totalPoints) {
    this.rootView = rootView;
    this.accelPoints = accelPoints;
    this.leaderHeader = leaderHeader;
    this.totalPoints = totalPoints;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameLeaderboardHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameLeaderboardHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent but not attached. When attachToParent is true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.game_leaderboard_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameLeaderboardHeaderBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // Three lookups share the exit below. For example, with accel_points present but leader_header
    // absent, id stays at R.id.leader_header and total_points is never searched.
    missingId: {
      id = R.id.accel_points;
      TextView accelPoints = ViewBindings.findChildViewById(rootView, id);
      if (accelPoints == null) {
        break missingId;
      }

      // leaderHeader is found among the descendants. It is a view distinct from the root, even
      // though both are LinearLayouts.
      id = R.id.leader_header;
      LinearLayout leaderHeader = ViewBindings.findChildViewById(rootView, id);
      if (leaderHeader == null) {
        break missingId;
      }

      id = R.id.total_points;
      TextView totalPoints = ViewBindings.findChildViewById(rootView, id);
      if (totalPoints == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout fails only after all three
      // children exist.
      return new GameLeaderboardHeaderBinding((LinearLayout) rootView, accelPoints, leaderHeader,
          totalPoints);
    }
    // The message carries the full resource name of the missing id, resolved through the root's
    // Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
