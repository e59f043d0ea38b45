/*
 * Binds the views of the shortcut_screen layout, whose root is a RelativeLayout, to typed final
 * fields, so callers reach the web view, reload button, status switcher and nested splash views
 * without their own lookups. Both inflate overloads end in bind, which looks up each child id in a
 * fixed order and throws on the first one absent. The splash children are bound inside the same
 * pass by SplashLayoutBinding.bind. Instances come only from bind, so a returned binding has every
 * field set, and no field changes afterwards.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ShortcutScreenBinding implements ViewBinding {
  /**
   * Same object as parent; getRoot hands it out.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView coursebrowser;

  @NonNull
  public final LinearLayout mainLayout;

  /**
   * The root RelativeLayout itself, not a child view.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final Button reloadShortcutBtn;

  /**
   * A whole nested binding rather than a bare view, so splash children are reached as
   * splashLayout.retryBtn and the like.
   */
  @NonNull
  public final SplashLayoutBinding splashLayout;

  @NonNull
  public final TextSwitcher websocketStatus;

  private ShortcutScreenBinding(@NonNull RelativeLayout rootView, @NonNull WebView coursebrowser,
      @NonNull LinearLayout mainLayout, @NonNull RelativeLayout parent,
      @NonNull Button reloadShortcutBtn, @NonNull SplashLayoutBinding splashLayout,
      @NonNull TextSwitcher websocketStatus) {
    this.rootView = rootView;
    this.coursebrowser = coursebrowser;
    this.mainLayout = mainLayout;
    this.parent = parent;
    this.reloadShortcutBtn = reloadShortcutBtn;
    this.splashLayout = splashLayout;
    this.websocketStatus = websocketStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShortcutScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the layout's own root, which is what bind expects.
    View root = inflater.inflate(R.layout.shortcut_screen, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutScreenBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.coursebrowser;
      WebView coursebrowser = ViewBindings.findChildViewById(rootView, id);
      if (coursebrowser == null) {
        break missingId;
      }

      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so the root-level view is taken by cast,
      // and a root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.reload_shortcut_btn;
      Button reloadShortcutBtn = ViewBindings.findChildViewById(rootView, id);
      if (reloadShortcutBtn == null) {
        break missingId;
      }

      id = R.id.splash_layout;
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      // The nested bind throws with its own missing id, so a missing splash child is reported
      // before websocket_status is checked.
      SplashLayoutBinding binding_splashLayout = SplashLayoutBinding.bind(splashLayout);

      id = R.id.websocket_status;
      TextSwitcher websocketStatus = ViewBindings.findChildViewById(rootView, id);
      if (websocketStatus == null) {
        break missingId;
      }

      return new ShortcutScreenBinding((RelativeLayout) rootView, coursebrowser, mainLayout,
          parent, reloadShortcutBtn, binding_splashLayout, websocketStatus);
    }
    // id still holds the last id tried, so the message names the first view missing; for example,
    // if main_layout is absent the name ends in id/main_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
