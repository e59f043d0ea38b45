/*
 * Binds the forum "more" row: a RelativeLayout root with a text view and a progress bar under it.
 * Both inflate overloads end in bind, which looks up the two children and uses the root itself as
 * background.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ForummorerowBinding implements ViewBinding {
  /**
   * Same object as background; returned by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root itself, set by cast in bind.
   */
  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final TextView moreitems;

  @NonNull
  public final ProgressBar progressBar;

  private ForummorerowBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout background,
      @NonNull TextView moreitems, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.background = background;
    this.moreitems = moreitems;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForummorerowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForummorerowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.forummorerow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForummorerowBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    missingId: {
      // The cast runs before any id is set, so a root that is not a RelativeLayout throws
      // ClassCastException before either lookup.
      RelativeLayout background = (RelativeLayout) rootView;

      id = R.id.moreitems;
      TextView moreitems = ViewBindings.findChildViewById(rootView, id);
      if (moreitems == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // rootView and background receive the same root object.
      return new ForummorerowBinding((RelativeLayout) rootView, background, moreitems,
          progressBar);
    }
    // Names whichever of moreitems or progress_bar was not found first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
