/*
 * Wraps the games_list_heading layout, whose root is a single TextView. The same view is exposed
 * both as the root and as title. bind checks only that the root is non-null and casts it, so no
 * child lookup can fail here.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garsavo.opmw.R;

public final class GamesListHeadingBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private GamesListHeadingBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static GamesListHeadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GamesListHeadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view. The explicit addView below does
    // it, and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.games_list_heading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GamesListHeadingBinding bind(@NonNull View rootView) {
    // A null root is reported with the message "rootView" rather than failing later at the cast. A
    // root that is not a TextView still throws ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The title is the root view itself, not a child found by ID.
    TextView title = (TextView) rootView;

    return new GamesListHeadingBinding((TextView) rootView, title);
  }
}
