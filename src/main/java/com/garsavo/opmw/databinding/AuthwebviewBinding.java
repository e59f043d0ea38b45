/*
 * Binds the authwebview layout, a LinearLayout with a WebView, a cancel button and a progress area
 * holding a bar and a wait text, into typed fields. As in the sibling bindings, inflate ends in
 * bind, which resolves the five children by id and throws on the first absent one.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AuthwebviewBinding implements ViewBinding {
  /**
   * Reached only through getRoot; this layout gives its root no public field of its own.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button openidCancel;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Looked up from the root like every other field; bind does not check which views sit inside
   * this container.
   */
  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView waitText;

  @NonNull
  public final WebView webview;

  private AuthwebviewBinding(@NonNull LinearLayout rootView, @NonNull Button openidCancel,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer,
      @NonNull TextView waitText, @NonNull WebView webview) {
    this.rootView = rootView;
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
  public static AuthwebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthwebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters during inflation; the view joins parent only through
    // addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.authwebview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Casts rootView to LinearLayout only at the final return, after all five lookups have passed,
   * so a wrong root type shows up there as ClassCastException.
   */
  @NonNull
  public static AuthwebviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The order of lookups decides which id the message names when several are missing;
      // openid_cancel is checked first.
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

      return new AuthwebviewBinding((LinearLayout) rootView, openidCancel, progressBar,
          progressContainer, waitText, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
