/*
 * Binds the views of the game_peer_selection resource to typed final fields. The inflate overloads
 * build the view tree and pass it to bind, which requires every looked-up child and throws, naming
 * the first one missing. Otherwise the private constructor stores the references, and the instance
 * keeps no other state.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GamePeerSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomRow;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView empty;

  @NonNull
  public final GridView gridview;

  @NonNull
  public final Button okButton;

  /**
   * Holds the root view itself, filled in bind by a cast rather than a lookup, so it equals
   * getRoot.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final ImageButton searchBtn;

  @NonNull
  public final EditText searchName;

  @NonNull
  public final LinearLayout topRow;

  private GamePeerSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomRow, @NonNull Button cancelButton, @NonNull TextView empty,
      @NonNull GridView gridview, @NonNull Button okButton, @NonNull LinearLayout parent,
      @NonNull ImageButton searchBtn, @NonNull EditText searchName, @NonNull LinearLayout topRow) {
    this.rootView = rootView;
    this.bottomRow = bottomRow;
    this.cancelButton = cancelButton;
    this.empty = empty;
    this.gridview = gridview;
    this.okButton = okButton;
    this.parent = parent;
    this.searchBtn = searchBtn;
    this.searchName = searchName;
    this.topRow = topRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GamePeerSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached view with no parent layout params; attaching it is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GamePeerSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here. The view joins it on the next line
    // when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.game_peer_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GamePeerSelectionBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; the first missing one is reported by its id.
    int id;
    // Lookups run in the order listed and the first failure wins. If cancel_button is missing, id
    // holds R.id.cancel_button and empty, gridview and the rest are not searched. Breaking skips
    // the return and reaches the throw.
    missingId: {
      id = R.id.bottomRow;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.gridview;
      GridView gridview = ViewBindings.findChildViewById(rootView, id);
      if (gridview == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // The root is cast here, between lookups, without touching id; a root that is not a
      // LinearLayout throws ClassCastException at this line.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.search_btn;
      ImageButton searchBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.search_name;
      EditText searchName = ViewBindings.findChildViewById(rootView, id);
      if (searchName == null) {
        break missingId;
      }

      id = R.id.topRow;
      LinearLayout topRow = ViewBindings.findChildViewById(rootView, id);
      if (topRow == null) {
        break missingId;
      }

      return new GamePeerSelectionBinding((LinearLayout) rootView, bottomRow, cancelButton, empty,
          gridview, okButton, parent, searchBtn, searchName, topRow);
    }
    // Turns the id left by the failing lookup into its package:id/name resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as an unchecked NullPointerException, so callers are not forced
    // to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
