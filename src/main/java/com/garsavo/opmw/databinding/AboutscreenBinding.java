/*
 * Binds the about screen layout. inflate builds the view tree, and bind looks up each required
 * child by id, wrapping the included splash layout in its own binding. The fields give typed
 * access to those views, and getRoot returns the FrameLayout root. bind either finds every view or
 * throws, so a binding it returns has no null fields.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AboutscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView aboutTerms;

  @NonNull
  public final TextView aboutText;

  @NonNull
  public final TextView appCopyright;

  @NonNull
  public final TextView appCopyrightAdditional;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final ScrollView description;

  @NonNull
  public final ImageView innerLogo;

  @NonNull
  public final TextView onpointTerms;

  @NonNull
  public final RelativeLayout relParent;

  @NonNull
  public final SplashLayoutBinding splashLayout;

  /**
   * Private, so instances come only from bind, which has already checked each view.
   */
  private AboutscreenBinding(@NonNull FrameLayout rootView, @NonNull TextView aboutTerms,
      @NonNull TextView aboutText, @NonNull TextView appCopyright,
      @NonNull TextView appCopyrightAdditional, @NonNull TextView appName,
      @NonNull TextView appVersion, @NonNull ScrollView description, @NonNull ImageView innerLogo,
      @NonNull TextView onpointTerms, @NonNull RelativeLayout relParent,
      @NonNull SplashLayoutBinding splashLayout) {
    this.rootView = rootView;
    this.aboutTerms = aboutTerms;
    this.aboutText = aboutText;
    this.appCopyright = appCopyright;
    this.appCopyrightAdditional = appCopyrightAdditional;
    this.appName = appName;
    this.appVersion = appVersion;
    this.description = description;
    this.innerLogo = innerLogo;
    this.onpointTerms = onpointTerms;
    this.relParent = relParent;
    this.splashLayout = splashLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree, for callers that add the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent's layout parameters without
    // attaching; addView below does the attaching. With attachToParent true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.aboutscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutscreenBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out of this block leaves id naming the
    // first missing view, for example R.id.app_name when that text view is absent; later lookups
    // are skipped.
    missingId: {
      id = R.id.about_terms;
      TextView aboutTerms = ViewBindings.findChildViewById(rootView, id);
      if (aboutTerms == null) {
        break missingId;
      }

      id = R.id.about_text;
      TextView aboutText = ViewBindings.findChildViewById(rootView, id);
      if (aboutText == null) {
        break missingId;
      }

      id = R.id.app_copyright;
      TextView appCopyright = ViewBindings.findChildViewById(rootView, id);
      if (appCopyright == null) {
        break missingId;
      }

      id = R.id.app_copyright_additional;
      TextView appCopyrightAdditional = ViewBindings.findChildViewById(rootView, id);
      if (appCopyrightAdditional == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.description;
      ScrollView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.innerLogo;
      ImageView innerLogo = ViewBindings.findChildViewById(rootView, id);
      if (innerLogo == null) {
        break missingId;
      }

      id = R.id.onpoint_terms;
      TextView onpointTerms = ViewBindings.findChildViewById(rootView, id);
      if (onpointTerms == null) {
        break missingId;
      }

      id = R.id.relParent;
      RelativeLayout relParent = ViewBindings.findChildViewById(rootView, id);
      if (relParent == null) {
        break missingId;
      }

      // The included splash layout is found as a plain View and then wrapped by
      // SplashLayoutBinding.bind.
      id = R.id.splash_layout;
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      SplashLayoutBinding binding_splashLayout = SplashLayoutBinding.bind(splashLayout);

      // The root is cast to FrameLayout, so binding a view of another type throws
      // ClassCastException.
      return new AboutscreenBinding((FrameLayout) rootView, aboutTerms, aboutText, appCopyright,
          appCopyrightAdditional, appName, appVersion, description, innerLogo, onpointTerms,
          relParent, binding_splashLayout);
    }
    // getResourceName turns the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends in a NullPointerException carrying that name rather than a null return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
