/*
 * Binds the views of the game_leaderboard_layout resource to typed final fields so callers do no
 * lookups of their own. Both inflate overloads end in bind, which checks each required child in a
 * fixed order. It then either builds the instance through the private constructor or throws,
 * naming the first absent id.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garsavo.opmw.R;

public final class GameLeaderboardLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button challengebtn;

  @NonNull
  public final Button groupbtn;

  @NonNull
  public final TextView lastUpdated;

  @NonNull
  public final PullToRefreshListView list;

  @NonNull
  public final Button overallbtn;

  /**
   * Not looked up among the children: bind fills it with the root view itself, the same object
   * getRoot returns.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final Button peerlist;

  private GameLeaderboardLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button challengebtn, @NonNull Button groupbtn, @NonNull TextView lastUpdated,
      @NonNull PullToRefreshListView list, @NonNull Button overallbtn,
      @NonNull RelativeLayout parent, @NonNull Button peerlist) {
    this.rootView = rootView;
    this.challengebtn = challengebtn;
    this.groupbtn = groupbtn;
    this.lastUpdated = lastUpdated;
    this.list = list;
    this.overallbtn = overallbtn;
    this.parent = parent;
    this.peerlist = peerlist;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameLeaderboardLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameLeaderboardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params for that parent
    // without adding the view. When attachToParent is true, parent must be non-null or the addView
    // call throws.
    View root = inflater.inflate(R.layout.game_leaderboard_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameLeaderboardLayoutBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; the first missing one is reported by its id.
    int id;
    // A failed lookup breaks out of this labeled block to the throw below, so the return at its
    // end is the only normal exit. If challengebtn is found but groupbtn is not, id still holds
    // R.id.groupbtn and the later views are never searched.
    missingId: {
      id = R.id.challengebtn;
      Button challengebtn = ViewBindings.findChildViewById(rootView, id);
      if (challengebtn == null) {
        break missingId;
      }

      id = R.id.groupbtn;
      Button groupbtn = ViewBindings.findChildViewById(rootView, id);
      if (groupbtn == null) {
        break missingId;
      }

      id = R.id.last_updated;
      TextView lastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdated == null) {
        break missingId;
      }

      id = R.id.list;
      PullToRefreshListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.overallbtn;
      Button overallbtn = ViewBindings.findChildViewById(rootView, id);
      if (overallbtn == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound view is not a RelativeLayout; it records
      // no id.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.peerlist;
      Button peerlist = ViewBindings.findChildViewById(rootView, id);
      if (peerlist == null) {
        break missingId;
      }

      return new GameLeaderboardLayoutBinding((RelativeLayout) rootView, challengebtn, groupbtn,
          lastUpdated, list, overallbtn, parent, peerlist);
    }
    // Converts the numeric id to its package:id/name resource name so the message says which view
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
