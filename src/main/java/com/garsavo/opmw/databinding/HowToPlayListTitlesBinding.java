/*
 * Wraps the how_to_play_list_titles layout, whose root is a single TextView. The same view is
 * exposed both as the root and as name. bind only checks that the root is non-null and casts it.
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

public final class HowToPlayListTitlesBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView name;

  private HowToPlayListTitlesBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HowToPlayListTitlesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HowToPlayListTitlesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached by the inflater. parent only supplies layout parameters unless
    // attachToParent asks for the explicit addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.how_to_play_list_titles, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HowToPlayListTitlesBinding bind(@NonNull View rootView) {
    // A null root fails here with the message "rootView". A non-null root that is not a TextView
    // instead throws ClassCastException on the next cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // name is the root view itself, so there is no child lookup that could fail.
    TextView name = (TextView) rootView;

    return new HowToPlayListTitlesBinding((TextView) rootView, name);
  }
}
