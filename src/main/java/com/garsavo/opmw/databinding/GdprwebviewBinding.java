/*
 * Gives typed access to the gdprwebview layout: a LinearLayout root holding a toolbar, a cancel
 * button, a WebView, and a progress container with a progress bar and wait text. The inflate
 * overloads load the layout and pass its root to bind. bind looks up all six children by ID in a
 * fixed order. It either returns a binding with every field set or throws a NullPointerException
 * that names the first child it could not find.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GdprwebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar gdprToolbar;

  @NonNull
  public final Button openidCancel;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView waitText;

  @NonNull
  public final WebView webview;

  private GdprwebviewBinding(@NonNull LinearLayout rootView, @NonNull Toolbar gdprToolbar,
      @NonNull Button openidCancel, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull TextView waitText,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.gdprToolbar = gdprToolbar;
    this.openidCancel = openidCancel;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.waitText = waitText;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GdprwebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GdprwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here, so parent only supplies layout parameters. The
    // explicit addView below handles attaching, and needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.gdprwebview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GdprwebviewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup below sets id before searching, so a break leaves id holding the ID that failed.
    missingId: {
      // The order of lookups decides which ID is reported when several are missing. For example,
      // if both progress_bar and webview are absent, only progress_bar appears in the message,
      // because it is checked earlier.
      id = R.id.gdpr_toolbar;
      Toolbar gdprToolbar = ViewBindings.findChildViewById(rootView, id);
      if (gdprToolbar == null) {
        break missingId;
      }

      id = R.id.openid_cancel;
      Button openidCancel = ViewBindings.findChildViewById(rootView, id);
      if (openidCancel == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.wait_text;
      TextView waitText = ViewBindings.findChildViewById(rootView, id);
      if (waitText == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. The root is cast to LinearLayout here, so a
      // different root type throws ClassCastException even when every child was found.
      return new GdprwebviewBinding((LinearLayout) rootView, gdprToolbar, openidCancel, progressBar,
          progressContainer, waitText, webview);
    }
    // Runs only after a break out of the labelled block. It converts the first missing ID into its
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
