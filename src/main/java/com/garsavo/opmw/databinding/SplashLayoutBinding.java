package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SplashLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so only View methods are available through it.
   */
  @NonNull
  public final View anchor;

  @NonNull
  public final TextView appCopyright;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final LinearLayout ccPw;

  @NonNull
  public final TextView cellcast;

  @NonNull
  public final TextView errorDetail;

  @NonNull
  public final TextView loadingWait;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView powered;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressDetail;

  @NonNull
  public final LinearLayout registration;

  @NonNull
  public final Button retryBtn;

  /**
   * The root itself, not a child; the same object as rootView.
   */
  @NonNull
  public final LinearLayout splashLayout;

  private SplashLayoutBinding(@NonNull LinearLayout rootView, @NonNull View anchor,
      @NonNull TextView appCopyright, @NonNull TextView appVersion, @NonNull LinearLayout ccPw,
      @NonNull TextView cellcast, @NonNull TextView errorDetail, @NonNull TextView loadingWait,
      @NonNull ImageView logo, @NonNull TextView powered, @NonNull ProgressBar progressBar,
      @NonNull TextView progressDetail, @NonNull LinearLayout registration,
      @NonNull Button retryBtn, @NonNull LinearLayout splashLayout) {
    this.rootView = rootView;
    this.anchor = anchor;
    this.appCopyright = appCopyright;
    this.appVersion = appVersion;
    this.ccPw = ccPw;
    this.cellcast = cellcast;
    this.errorDetail = errorDetail;
    this.loadingWait = loadingWait;
    this.logo = logo;
    this.powered = powered;
    this.progressBar = progressBar;
    this.progressDetail = progressDetail;
    this.registration = registration;
    this.retryBtn = retryBtn;
    this.splashLayout = splashLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned root is the inflated layout, not parent, because attachToRoot is false;
    // attaching happens next, and only when requested.
    View root = inflater.inflate(R.layout.splash_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashLayoutBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it.
    int id;
    // The lookup order decides which id is reported when several are missing; with both logo and
    // retry_btn absent, the message names logo because it is checked first.
    missingId: {
      id = R.id.anchor;
      View anchor = ViewBindings.findChildViewById(rootView, id);
      if (anchor == null) {
        break missingId;
      }

      id = R.id.app_copyright;
      TextView appCopyright = ViewBindings.findChildViewById(rootView, id);
      if (appCopyright == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.cc_pw;
      LinearLayout ccPw = ViewBindings.findChildViewById(rootView, id);
      if (ccPw == null) {
        break missingId;
      }

      id = R.id.cellcast;
      TextView cellcast = ViewBindings.findChildViewById(rootView, id);
      if (cellcast == null) {
        break missingId;
      }

      id = R.id.error_detail;
      TextView errorDetail = ViewBindings.findChildViewById(rootView, id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.loading_wait;
      TextView loadingWait = ViewBindings.findChildViewById(rootView, id);
      if (loadingWait == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.powered;
      TextView powered = ViewBindings.findChildViewById(rootView, id);
      if (powered == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_detail;
      TextView progressDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressDetail == null) {
        break missingId;
      }

      id = R.id.registration;
      LinearLayout registration = ViewBindings.findChildViewById(rootView, id);
      if (registration == null) {
        break missingId;
      }

      id = R.id.retry_btn;
      Button retryBtn = ViewBindings.findChildViewById(rootView, id);
      if (retryBtn == null) {
        break missingId;
      }

      // When called from ShortcutScreenBinding, rootView is the view found there under
      // R.id.splash_layout, and this cast requires it to be a LinearLayout.
      LinearLayout splashLayout = (LinearLayout) rootView;

      return new SplashLayoutBinding((LinearLayout) rootView, anchor, appCopyright, appVersion, ccPw,
          cellcast, errorDetail, loadingWait, logo, powered, progressBar, progressDetail,
          registration, retryBtn, splashLayout);
    }
    // Only a break reaches this point, so id always holds the id whose lookup just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
