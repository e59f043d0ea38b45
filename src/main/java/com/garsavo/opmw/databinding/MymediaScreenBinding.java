/*
 * Wraps the mymedia_screen layout, a LinearLayout root holding a text view and a ListView, in an
 * object with typed fields. inflate creates the layout and passes the root to bind, which looks up
 * both children in order and throws a NullPointerException naming the first absent id. The root is
 * reachable both through getRoot and through the parent field.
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

public final class MymediaScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyListView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout parent;

  private MymediaScreenBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyListView,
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
  public static MymediaScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MymediaScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and then added with addView only on request; attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.mymedia_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MymediaScreenBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.empty_list_view;
      TextView emptyListView = ViewBindings.findChildViewById(rootView, id);
      if (emptyListView == null) {
        break missingId;
      }

      // The list is found by the platform id android.R.id.list, not an id from the app's R class,
      // so the layout must use that id; if it is missing, the error names the platform resource.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Cast rather than searched for, since the search skips rootView itself; any other root type
      // throws ClassCastException.
      LinearLayout parent = (LinearLayout) rootView;

      return new MymediaScreenBinding((LinearLayout) rootView, emptyListView, list, parent);
    }
    // id still holds the failed lookup, so an absent empty_list_view is reported before list is
    // ever searched for.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
