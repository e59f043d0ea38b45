/*
 * Binds the main layout: a RelativeLayout root containing a list, a layout container, an open_id
 * label with its value and status image, and an embedded splash sub-layout. bind checks each child
 * ID in order and builds the instance only when all are found. The splash view is handed on to
 * SplashLayoutBinding.bind, so its views are resolved in the same call. inflate creates the view
 * tree from R.layout.main and then delegates to bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

@SuppressWarnings("all")
public final class MainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Looked up with the platform ID android.R.id.list rather than an ID from the app's own R class.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextView openId;

  @NonNull
  public final ImageView openIdStatusIndicator;

  @NonNull
  public final TextView openIdValue;

  /**
   * The same object as rootView; bind assigns it from the root without a lookup.
   */
  @NonNull
  public final RelativeLayout parent;

  /**
   * A nested binding rather than a View, built from the view found under R.id.splash_layout.
   */
  @NonNull
  public final SplashLayoutBinding splashLayout;

  private MainBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout mainLayout, @NonNull TextView openId,
      @NonNull ImageView openIdStatusIndicator, @NonNull TextView openIdValue,
      @NonNull RelativeLayout parent, @NonNull SplashLayoutBinding splashLayout) {
    this.rootView = rootView;
    this.list = list;
    this.mainLayout = mainLayout;
    this.openId = openId;
    this.openIdStatusIndicator = openIdStatusIndicator;
    this.openIdValue = openIdValue;
    this.parent = parent;
    this.splashLayout = splashLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is passed as false so the inflated root, not the parent, is returned; attaching
    // happens through addView, which throws if parent is null.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // A view in the layout must carry the framework list ID; a view with an app-defined ID of
      // the same name would not match.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.open_id;
      TextView openId = ViewBindings.findChildViewById(rootView, id);
      if (openId == null) {
        break missingId;
      }

      id = R.id.open_id_status_indicator;
      ImageView openIdStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (openIdStatusIndicator == null) {
        break missingId;
      }

      id = R.id.open_id_value;
      TextView openIdValue = ViewBindings.findChildViewById(rootView, id);
      if (openIdValue == null) {
        break missingId;
      }

      // No lookup is needed because the root itself fills this field; a root that is not a
      // RelativeLayout throws ClassCastException here.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.splash_layout;
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      // Any exception from the nested bind passes straight out of this method, with the message
      // coming from that binding.
      SplashLayoutBinding binding_splashLayout = SplashLayoutBinding.bind(splashLayout);

      return new MainBinding((RelativeLayout) rootView, list, mainLayout, openId,
          openIdStatusIndicator, openIdValue, parent, binding_splashLayout);
    }
    // Reached only when a lookup above breaks out, with id naming the first view found missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
