/*
 * Exposes the game_activity_stream layout as typed fields: an empty-state text, a pull-to-refresh
 * list from the handmark library, and the LinearLayout root as parent. The inflate overloads
 * produce the tree and pass it to bind. bind looks up the two children in order and either builds
 * the binding or throws naming the first missing id.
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

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garsavo.opmw.R;

public final class GameActivityStreamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyListView;

  @NonNull
  public final PullToRefreshListView list;

  @NonNull
  public final LinearLayout parent;

  private GameActivityStreamBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyListView, @NonNull PullToRefreshListView list,
      @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.emptyListView = emptyListView;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameActivityStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameActivityStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached by the inflater itself. If attachToParent is true, parent must
    // be a non-null container for the addView below.
    View root = inflater.inflate(R.layout.game_activity_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameActivityStreamBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // The block ends early at the first missing child, so a tree lacking both views reports only
    // empty_list_view.
    missingId: {
      id = R.id.empty_list_view;
      TextView emptyListView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListView == null) {
        break missingId;
      }

      id = R.id.list;
      // The lookup is typed as PullToRefreshListView, so the view with this id must be that
      // library class. Any other class fails with ClassCastException at this assignment instead of
      // the missing-view error.
      PullToRefreshListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // parent aliases the root, because the descendant search cannot return the root view.
      LinearLayout parent = (LinearLayout) rootView;

      return new GameActivityStreamBinding((LinearLayout) rootView, emptyListView, list, parent);
    }
    // getResourceName needs an id that exists in the resources. Here id is always one of the two
    // R.id values just tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
