/*
 * Gives typed access to the games_list_layout layout, a FrameLayout root holding an
 * ExpandableListView. The inflate overloads load the layout and pass its root to bind. bind finds
 * the list by its app ID and returns the binding, or throws a NullPointerException that names the
 * ID if the list is absent. The parent field and the root both refer to the root view.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GamesListLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final FrameLayout parent;

  private GamesListLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ExpandableListView list, @NonNull FrameLayout parent) {
    this.rootView = rootView;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GamesListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GamesListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only takes layout parameters from parent and does not attach the view. The
    // explicit addView below attaches it, and throws if attachToParent is true while parent is
    // null.
    View root = inflater.inflate(R.layout.games_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GamesListLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A missing list breaks out of this block with id still set, so the code after it can name the
    // view.
    missingId: {
      id = R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // This cast assumes the root of the layout is a FrameLayout and throws ClassCastException
      // otherwise. The same object also becomes the root.
      FrameLayout parent = (FrameLayout) rootView;

      return new GamesListLayoutBinding((FrameLayout) rootView, list, parent);
    }
    // Reached only through the break above. The integer ID is turned into its resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
