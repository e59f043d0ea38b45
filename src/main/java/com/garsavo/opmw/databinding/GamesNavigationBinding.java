/*
 * Gives typed access to the games_navigation layout: a LinearLayout root holding a ListView and a
 * TextView meant for an empty list. The inflate overloads load the layout and hand its root to
 * bind. bind finds the empty-list text first, then the list, and stops at the first one that is
 * missing. The missing ID is then reported in a NullPointerException. The parent field is the root
 * itself.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GamesNavigationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyListView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout parent;

  private GamesNavigationBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyListView,
      @NonNull ListView list, @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.emptyListView = emptyListView;
    this.list = list;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GamesNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GamesNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so parent only supplies layout
    // parameters. The following lines attach it only on request, and a null parent then throws.
    View root = inflater.inflate(R.layout.games_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GamesNavigationBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id holding the ID that was not found.
    missingId: {
      id = R.id.empty_list_view;
      TextView emptyListView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListView == null) {
        break missingId;
      }

      // The list is looked up by the platform's android.R.id.list, not by an app-defined ID. The
      // layout's ListView must carry that platform ID.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException. The root is used
      // as parent without any lookup.
      LinearLayout parent = (LinearLayout) rootView;

      return new GamesNavigationBinding((LinearLayout) rootView, emptyListView, list, parent);
    }
    // getResourceName also resolves platform IDs, so a missing list is named with the android
    // package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
