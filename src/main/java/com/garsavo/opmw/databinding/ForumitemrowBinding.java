/*
 * Binds a forum item row whose root is a RelativeLayout, giving direct access to twelve views,
 * among them the card container, card view, title block and the reply, type and attachment images.
 * Both inflate overloads lead to bind. bind looks up eleven ids one at a time and takes background
 * straight from the root rather than by id. The binding cannot change once built.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ForumitemrowBinding implements ViewBinding {
  /**
   * Holds the same object as background; this copy backs getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView approval;

  @NonNull
  public final ImageView attached;

  /**
   * The root view itself, not a separate child, so it can never be reported missing.
   */
  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final RelativeLayout cardContainer;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView replyButton;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final ImageView type;

  @NonNull
  public final TextView user;

  private ForumitemrowBinding(@NonNull RelativeLayout rootView, @NonNull TextView approval,
      @NonNull ImageView attached, @NonNull RelativeLayout background,
      @NonNull RelativeLayout cardContainer, @NonNull CardView cardView, @NonNull TextView date,
      @NonNull TextView description, @NonNull ImageView replyButton, @NonNull TextView title,
      @NonNull LinearLayout titleContainer, @NonNull ImageView type, @NonNull TextView user) {
    this.rootView = rootView;
    this.approval = approval;
    this.attached = attached;
    this.background = background;
    this.cardContainer = cardContainer;
    this.cardView = cardView;
    this.date = date;
    this.description = description;
    this.replyButton = replyButton;
    this.title = title;
    this.titleContainer = titleContainer;
    this.type = type;
    this.user = user;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Narrows the return type to RelativeLayout for callers.
    return rootView;
  }

  @NonNull
  public static ForumitemrowBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForumitemrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the returned view as the row's own root. The manual addView then
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.forumitemrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForumitemrowBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // Any null lookup jumps past the return to the throw below. For example, if card_view is
    // missing, approval, attached and card_container succeed first. Then id becomes
    // R.id.card_view, the lookup fails, and the exception names card_view.
    missingId: {
      id = R.id.approval;
      TextView approval = ViewBindings.findChildViewById(rootView, id);
      if (approval == null) {
        break missingId;
      }

      id = R.id.attached;
      ImageView attached = ViewBindings.findChildViewById(rootView, id);
      if (attached == null) {
        break missingId;
      }

      // Taken from the root with a cast and not looked up, so id keeps its last value here. A root
      // that is not a RelativeLayout throws ClassCastException before the later lookups run.
      RelativeLayout background = (RelativeLayout) rootView;

      id = R.id.card_container;
      RelativeLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.reply_button;
      ImageView replyButton = ViewBindings.findChildViewById(rootView, id);
      if (replyButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.type;
      ImageView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      // rootView and background are passed as the same object.
      return new ForumitemrowBinding((RelativeLayout) rootView, approval, attached, background,
          cardContainer, cardView, date, description, replyButton, title, titleContainer, type,
          user);
    }
    // Only reached through a break, so id holds the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
