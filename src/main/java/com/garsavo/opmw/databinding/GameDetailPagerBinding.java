/*
 * Binds the game_detail_pager layout: a CoordinatorLayout root with an app bar, a collapsing
 * toolbar, tabs, a ViewPager2 and an included header. bind checks the children in field order,
 * sets coordParent to the root, and wraps the header view in its own GameRowBinding. The inflate
 * overloads only create and optionally attach the tree before calling bind. A complete instance
 * comes back, or an exception naming the first missing id at this level.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.garsavo.opmw.R;

public final class GameDetailPagerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final CoordinatorLayout coordParent;

  /**
   * Holds a nested binding rather than a plain View, so header children are reached through
   * header.
   */
  @NonNull
  public final GameRowBinding header;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TabLayout tabLayout;

  private GameDetailPagerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull CoordinatorLayout coordParent, @NonNull GameRowBinding header,
      @NonNull ViewPager2 pager, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.collapsingToolbar = collapsingToolbar;
    this.coordParent = coordParent;
    this.header = header;
    this.pager = pager;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameDetailPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameDetailPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the layout. Callers that set attachToParent must supply a
    // non-null parent for the addView call.
    View root = inflater.inflate(R.layout.game_detail_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameDetailPagerBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // The order here decides which id is reported: appBarLayout first, then collapsing_toolbar,
    // header, pager and tabLayout.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      // coordParent is the root itself, cast because the descendant search never matches the root.
      CoordinatorLayout coordParent = (CoordinatorLayout) rootView;

      // header is looked up as a plain View because its content belongs to another layout; only
      // its presence is checked here.
      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The found header view is passed to GameRowBinding.bind, and the resulting binding is what
      // the constructor stores.
      GameRowBinding binding_header = GameRowBinding.bind(header);

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // rootView and coordParent refer to the same CoordinatorLayout, stored once for getRoot and
      // once as a public field.
      return new GameDetailPagerBinding((CoordinatorLayout) rootView, appBarLayout,
          collapsingToolbar, coordParent, binding_header, pager, tabLayout);
    }
    // Only ids checked at this level reach this point. For example, a missing pager gives the
    // resource name of pager even when header bound successfully.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
