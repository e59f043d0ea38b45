/*
 * Gives typed access to the nine views of the game_stream_row layout: an avatar image, text views
 * for the date, entry action, entry game and user name, and three LinearLayout containers inside a
 * RelativeLayout root. The inflate overloads load the layout and hand its root to bind. bind looks
 * up each required child by ID and fills a binding only when all of them are found. The first ID
 * that cannot be found is reported in a NullPointerException.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class GameStreamRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView entryAction;

  @NonNull
  public final TextView entryGame;

  @NonNull
  public final LinearLayout leftWrapper;

  @NonNull
  public final LinearLayout middle;

  /**
   * This is the same object as rootView. bind casts the root view to fill both fields.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final LinearLayout rightWrapper;

  @NonNull
  public final TextView userName;

  private GameStreamRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageView avatar,
      @NonNull TextView date, @NonNull TextView entryAction, @NonNull TextView entryGame,
      @NonNull LinearLayout leftWrapper, @NonNull LinearLayout middle,
      @NonNull RelativeLayout parent, @NonNull LinearLayout rightWrapper,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.date = date;
    this.entryAction = entryAction;
    this.entryGame = entryGame;
    this.leftWrapper = leftWrapper;
    this.middle = middle;
    this.parent = parent;
    this.rightWrapper = rightWrapper;
    this.userName = userName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GameStreamRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GameStreamRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach the view, so parent only supplies layout parameters.
    // Attaching is done explicitly on the next lines, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.game_stream_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GameStreamRowBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in a fixed order: avatar, date, entry_action, entry_game, left_wrapper,
    // middle, right_wrapper, user_name. Each failure breaks out with id set to the view that
    // failed. So if both date and user_name are missing, only date is named in the exception.
    missingId: {
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.entry_action;
      TextView entryAction = ViewBindings.findChildViewById(rootView, id);
      if (entryAction == null) {
        break missingId;
      }

      id = R.id.entry_game;
      TextView entryGame = ViewBindings.findChildViewById(rootView, id);
      if (entryGame == null) {
        break missingId;
      }

      id = R.id.left_wrapper;
      LinearLayout leftWrapper = ViewBindings.findChildViewById(rootView, id);
      if (leftWrapper == null) {
        break missingId;
      }

      id = R.id.middle;
      LinearLayout middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

      // The root needs no lookup, only a cast. It throws ClassCastException if the root of the
      // layout is not a RelativeLayout.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.right_wrapper;
      LinearLayout rightWrapper = ViewBindings.findChildViewById(rootView, id);
      if (rightWrapper == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // This point is reached only when every lookup above returned a view, so no field of the
      // binding is null.
      return new GameStreamRowBinding((RelativeLayout) rootView, avatar, date, entryAction,
          entryGame, leftWrapper, middle, parent, rightWrapper, userName);
    }
    // This runs only after a break out of the labelled block. id then holds the first missing ID,
    // and getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
