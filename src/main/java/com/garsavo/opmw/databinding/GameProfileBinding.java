/*
 * Binds the views of the game_profile resource to typed final fields. Its root is a ScrollView,
 * with a TabLayout and a ViewPager2 among the children that bind searches. Both inflate overloads
 * pass the view tree to bind, which checks each required child in a fixed order and throws, naming
 * the first one absent. Otherwise the private constructor stores every reference once. Callers
 * reach the views through these fields and getRoot, and the instance holds no other state.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.garsavo.opmw.R;

public final class GameProfileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView activegames;

  @NonNull
  public final ImageView avatarlayers;

  @NonNull
  public final RelativeLayout headerWrapper;

  @NonNull
  public final TextView numOfGames;

  /**
   * Not a child: bind sets it to the root ScrollView itself, so it and getRoot refer to one
   * object.
   */
  @NonNull
  public final ScrollView parent;

  @NonNull
  public final ViewPager2 profilepager;

  @NonNull
  public final LinearLayout tabcontainer;

  @NonNull
  public final TabLayout titles;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userTitle;

  private GameProfileBinding(@NonNull ScrollView rootView, @NonNull TextView activegames,
      @NonNull ImageView avatarlayers, @NonNull RelativeLayout headerWrapper,
      @NonNull TextView numOfGames, @NonNull ScrollView parent, @NonNull ViewPager2 profilepager,
      @NonNull LinearLayout tabcontainer, @NonNull TabLayout titles,
      @NonNull ImageView userAvatar, @NonNull TextView userName, @NonNull TextView userTitle) {
    this.rootView = rootView;
    this.activegames = activegames;
    this.avatarlayers = avatarlayers;
    this.headerWrapper = headerWrapper;
    this.numOfGames = numOfGames;
    this.parent = parent;
    this.profilepager = profilepager;
    this.tabcontainer = tabcontainer;
    this.titles = titles;
    this.userAvatar = userAvatar;
    this.userName = userName;
    this.userTitle = userTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GameProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing attach false lets the inflater pick layout params for it without
    // adding the view. When attachToParent is true, parent must be non-null or the addView call
    // throws.
    View root = inflater.inflate(R.layout.game_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameProfileBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; the first missing one is reported by its id.
    int id;
    // Each failed lookup breaks past the return to the throw. If activegames and avatarlayers are
    // found but header_wrapper is missing, id is R.id.header_wrapper, the message names it, and
    // the seven lookups after it never run.
    missingId: {
      id = R.id.activegames;
      TextView activegames = ViewBindings.findChildViewById(rootView, id);
      if (activegames == null) {
        break missingId;
      }

      id = R.id.avatarlayers;
      ImageView avatarlayers = ViewBindings.findChildViewById(rootView, id);
      if (avatarlayers == null) {
        break missingId;
      }

      id = R.id.header_wrapper;
      RelativeLayout headerWrapper = ViewBindings.findChildViewById(rootView, id);
      if (headerWrapper == null) {
        break missingId;
      }

      id = R.id.num_of_games;
      TextView numOfGames = ViewBindings.findChildViewById(rootView, id);
      if (numOfGames == null) {
        break missingId;
      }

      // A cast, not a lookup, so id is untouched. A root that is not a ScrollView throws
      // ClassCastException here, before profilepager is searched.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.profilepager;
      ViewPager2 profilepager = ViewBindings.findChildViewById(rootView, id);
      if (profilepager == null) {
        break missingId;
      }

      id = R.id.tabcontainer;
      LinearLayout tabcontainer = ViewBindings.findChildViewById(rootView, id);
      if (tabcontainer == null) {
        break missingId;
      }

      id = R.id.titles;
      TabLayout titles = ViewBindings.findChildViewById(rootView, id);
      if (titles == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_title;
      TextView userTitle = ViewBindings.findChildViewById(rootView, id);
      if (userTitle == null) {
        break missingId;
      }

      // Reached only when all ten looked-up views are non-null; the root is cast again for the
      // rootView field.
      return new GameProfileBinding((ScrollView) rootView, activegames, avatarlayers, headerWrapper,
          numOfGames, parent, profilepager, tabcontainer, titles, userAvatar, userName, userTitle);
    }
    // Resolves the id of the first missing view to its package:id/name resource name, for example
    // one ending in id/user_title when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
