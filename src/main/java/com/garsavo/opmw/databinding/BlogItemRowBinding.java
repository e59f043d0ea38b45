/*
 * Binds the blog_item_row layout, a RelativeLayout row with title, date and description texts and
 * an ImageView for the item type, into typed fields. The root is exposed as background as well as
 * through getRoot. bind throws on the first missing child id.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class BlogItemRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView title;

  /**
   * An ImageView here, while the assignment_top_verbose binding holds a TextView under the same
   * R.id.type; each binding resolves the id within its own layout.
   */
  @NonNull
  public final ImageView type;

  private BlogItemRowBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout background,
      @NonNull TextView date, @NonNull TextView description, @NonNull TextView title,
      @NonNull ImageView type) {
    this.rootView = rootView;
    this.background = background;
    this.date = date;
    this.description = description;
    this.title = title;
    this.type = type;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlogItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlogItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only for layout parameters; the row is added to parent just when
    // attachToParent is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.blog_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast for background is the first step, so a root that is not a RelativeLayout fails with
   * ClassCastException before any child is checked.
   */
  @NonNull
  public static BlogItemRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      RelativeLayout background = (RelativeLayout) rootView;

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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.type;
      ImageView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      return new BlogItemRowBinding((RelativeLayout) rootView, background, date, description,
          title, type);
    }
    // The message names only the first failing lookup, in the order date, description, title,
    // type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
