/*
 * Binds the fullscreen_fragment_layout resource, which has one required child, details, under a
 * LinearLayout root. Inflation creates the tree, optionally adds it to a container, and passes it
 * to bind. bind returns an instance only if details is found, and sets parent to the root itself.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FullscreenFragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout details;

  @NonNull
  public final LinearLayout parent;

  private FullscreenFragmentLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout details, @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.details = details;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent without attaching it, so that the manual addView below
    // stays the only attach step.
    View root = inflater.inflate(R.layout.fullscreen_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenFragmentLayoutBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // With a single lookup, this block exits early only when details is absent; the cast below
    // runs only after that check.
    missingId: {
      id = R.id.details;
      FrameLayout details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here instead of the
      // missing-view error.
      LinearLayout parent = (LinearLayout) rootView;

      return new FullscreenFragmentLayoutBinding((LinearLayout) rootView, details, parent);
    }
    // The message ends in the resource name of details, resolved through the root's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
