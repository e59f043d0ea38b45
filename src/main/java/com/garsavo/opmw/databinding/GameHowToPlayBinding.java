/*
 * Exposes the game_how_to_play layout: an empty-state text, an expandable list, and the
 * LinearLayout root as parent. Both inflate overloads produce the tree and delegate to bind. bind
 * finds the two children in order and returns a binding, or throws naming the first one that is
 * absent.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GameHowToPlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptylist;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final LinearLayout parent;

  private GameHowToPlayBinding(@NonNull LinearLayout rootView, @NonNull TextView emptylist,
      @NonNull ExpandableListView list, @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.emptylist = emptylist;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameHowToPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameHowToPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is not left to the inflater, so the flag below is the only thing that adds the
    // root to parent.
    View root = inflater.inflate(R.layout.game_how_to_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameHowToPlayBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // emptylist is checked before list, so a tree missing both reports emptylist.
    missingId: {
      id = R.id.emptylist;
      TextView emptylist = ViewBindings.findChildViewById(rootView, id);
      if (emptylist == null) {
        break missingId;
      }

      id = R.id.list;
      // The view under this id is assigned as ExpandableListView. A plain ListView with the same
      // id fails with ClassCastException, not the missing-view message.
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root doubles as parent, because the child search cannot return the root view.
      LinearLayout parent = (LinearLayout) rootView;

      return new GameHowToPlayBinding((LinearLayout) rootView, emptylist, list, parent);
    }
    // id still holds whichever of the two lookups returned null, and its resource name completes
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
