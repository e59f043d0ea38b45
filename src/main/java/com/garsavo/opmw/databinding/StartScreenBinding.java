/*
 * Wraps an inflated start_screen layout in an object holding typed references to its views.
 * inflate builds the view tree and hands the root to bind. bind looks up each required child by id
 * in a fixed order and returns a StartScreenBinding, or throws naming the first id it could not
 * find. The splash_layout child is wrapped in its own nested SplashLayoutBinding, and the root
 * also fills the parent field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class StartScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout frame;

  /**
   * Same object as rootView: bind casts the root instead of searching for it, so parent ==
   * getRoot().
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final SplashLayoutBinding splashLayout;

  @NonNull
  public final TextView versionNumber;

  private StartScreenBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout frame,
      @NonNull RelativeLayout parent, @NonNull SplashLayoutBinding splashLayout,
      @NonNull TextView versionNumber) {
    this.rootView = rootView;
    this.frame = frame;
    this.parent = parent;
    this.splashLayout = splashLayout;
    this.versionNumber = versionNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params from parent
    // without adding the view; the next step does any attaching. With attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.start_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartScreenBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.frame;
      FrameLayout frame = ViewBindings.findChildViewById(rootView, id);
      if (frame == null) {
        break missingId;
      }

      // The root is cast, not searched for. A root that is not a RelativeLayout throws
      // ClassCastException here, after frame was found and before splash_layout is checked.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.splash_layout;
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      // The nested binding is created before version_number is checked, so
      // SplashLayoutBinding.bind has already run when a missing version_number is reported.
      SplashLayoutBinding binding_splashLayout = SplashLayoutBinding.bind(splashLayout);

      id = R.id.version_number;
      TextView versionNumber = ViewBindings.findChildViewById(rootView, id);
      if (versionNumber == null) {
        break missingId;
      }

      return new StartScreenBinding((RelativeLayout) rootView, frame, parent, binding_splashLayout,
          versionNumber);
    }
    // id still holds the one lookup that failed. For R.id.frame the message names
    // com.garsavo.opmw:id/frame.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
