/*
 * Gives typed access to the views of the game_stream_gap_row layout, a RelativeLayout root holding
 * one TextView. Both inflate overloads load that layout and pass its root to bind. bind finds the
 * TextView by its ID and returns a binding, or throws a NullPointerException that names the
 * missing ID. The parent and rootView fields hold the same object, because bind takes both from
 * rootView.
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

public final class GameStreamGapRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final TextView text;

  private GameStreamGapRowBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout parent, @NonNull TextView text) {
    this.rootView = rootView;
    this.parent = parent;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameStreamGapRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameStreamGapRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so parent only supplies layout parameters here.
    // Attaching happens just below. If attachToParent is true while parent is null, the addView
    // call throws.
    View root = inflater.inflate(R.layout.game_stream_gap_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameStreamGapRowBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block while id still holds the ID being
    // looked up. That lets the code after the block name the exact view that is missing.
    missingId: {
      // The root view must itself be a RelativeLayout. Any other root type makes this cast throw
      // ClassCastException.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new GameStreamGapRowBinding((RelativeLayout) rootView, parent, text);
    }
    // getResourceName turns the integer ID into its resource name, so the exception message says
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
