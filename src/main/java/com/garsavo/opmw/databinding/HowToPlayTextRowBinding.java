/*
 * Gives typed access to the how_to_play_text_row layout, a RelativeLayout root with two TextViews,
 * bold and text. The inflate overloads load the layout and pass its root to bind. bind finds bold
 * first and then text. If either is missing, it throws a NullPointerException naming the first
 * missing ID.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class HowToPlayTextRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView bold;

  @NonNull
  public final TextView text;

  private HowToPlayTextRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView bold,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.bold = bold;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HowToPlayTextRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HowToPlayTextRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view. The lines below attach it only on
    // request, and throw if parent is null.
    View root = inflater.inflate(R.layout.how_to_play_text_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HowToPlayTextRowBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the ID that was not
    // found.
    missingId: {
      id = R.id.bold;
      TextView bold = ViewBindings.findChildViewById(rootView, id);
      if (bold == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The root is cast only here, after both children are found. A root that is not a
      // RelativeLayout therefore throws ClassCastException rather than the missing-view exception.
      return new HowToPlayTextRowBinding((RelativeLayout) rootView, bold, text);
    }
    // Reached only through a break above. The integer ID is turned into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
