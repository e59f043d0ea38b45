/*
 * Binds the larger forum item row, a RelativeLayout root with typed references to twelve views
 * such as the card, the title container, the date, user and approval texts, and the reply, type
 * and attachment images. Calls flow from either inflate overload into bind. bind resolves eleven
 * child ids in a fixed order and reuses the root as background. All fields are final and set once
 * by the private constructor.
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

public final class ForumitemrowLargeBinding implements ViewBinding {
  /**
   * The root this binding was built from, exposed by getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView approval;

  @NonNull
  public final ImageView attached;

  /**
   * Not a child lookup: bind sets this to the root itself, so it refers to the same object as
   * rootView.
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

  private ForumitemrowLargeBinding(@NonNull RelativeLayout rootView, @NonNull TextView approval,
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
    // The covariant return type lets callers use RelativeLayout methods without a cast.
    return rootView;
  }

  @NonNull
  public static ForumitemrowLargeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, so nothing is attached and the root's layout params are not
    // resolved against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForumitemrowLargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the inflated row root, not the parent, reaches bind.
    // Attaching with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.forumitemrow_large, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForumitemrowLargeBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // id tracks the view currently being sought. A break leaves it naming the missing one. For
    // example, if only user is absent, all ten earlier lookups pass and the error names user.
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

      // The cast needs the root to be a RelativeLayout, otherwise ClassCastException is thrown. No
      // id is set for this step, so it never shows up in the missing-view message.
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

      // The root appears twice here, as rootView and as background.
      return new ForumitemrowLargeBinding((RelativeLayout) rootView, approval, attached, background,
          cardContainer, cardView, date, description, replyButton, title, titleContainer, type,
          user);
    }
    // Turns the id left by the failed lookup into its full resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
