/*
 * Maps the game_badges layout, a NestedScrollView root holding two buttons, an empty-state text, a
 * grid and a LinearLayout named parent. The inflate overloads build the tree and pass its root to
 * bind, which finds all five children in order. The result is a binding with every field non-null;
 * if any child is absent, bind throws instead. In this file parent is a real child found by id,
 * not the root.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GameBadgesBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnBadges;

  @NonNull
  public final Button btnTrophies;

  @NonNull
  public final TextView empty;

  @NonNull
  public final GridView gridview;

  @NonNull
  public final LinearLayout parent;

  private GameBadgesBinding(@NonNull NestedScrollView rootView, @NonNull Button btnBadges,
      @NonNull Button btnTrophies, @NonNull TextView empty, @NonNull GridView gridview,
      @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.btnBadges = btnBadges;
    this.btnTrophies = btnTrophies;
    this.empty = empty;
    this.gridview = gridview;
    this.parent = parent;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GameBadgesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameBadgesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the root out of any container until the addView below, and
    // only if the caller asks for it.
    View root = inflater.inflate(R.layout.game_badges, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameBadgesBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // Five lookups share one exit. The first null leaves id on that view, so only the earliest gap
    // in this order is reported.
    missingId: {
      id = R.id.btn_badges;
      Button btnBadges = ViewBindings.findChildViewById(rootView, id);
      if (btnBadges == null) {
        break missingId;
      }

      id = R.id.btn_trophies;
      Button btnTrophies = ViewBindings.findChildViewById(rootView, id);
      if (btnTrophies == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.gridview;
      GridView gridview = ViewBindings.findChildViewById(rootView, id);
      if (gridview == null) {
        break missingId;
      }

      // The root here is a NestedScrollView, so parent cannot be the root cast. It must exist as
      // its own descendant with the parent id, or bind fails here.
      id = R.id.parent;
      LinearLayout parent = ViewBindings.findChildViewById(rootView, id);
      if (parent == null) {
        break missingId;
      }

      // Casting the root to NestedScrollView happens only after all five children are found. A
      // wrong root type therefore surfaces last.
      return new GameBadgesBinding((NestedScrollView) rootView, btnBadges, btnTrophies, empty,
          gridview, parent);
    }
    // For example, a layout without gridview ends here with the resource name of gridview, after
    // the two buttons and empty were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
