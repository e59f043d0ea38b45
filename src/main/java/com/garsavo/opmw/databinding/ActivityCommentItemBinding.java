/*
 * Binds the comment item layout, a LinearLayout root holding one included forum item row. bind
 * finds that row by id and wraps it in its own ForumitemrowBinding, so its views are reached
 * through the forumitemrow field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ActivityCommentItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ForumitemrowBinding forumitemrow;

  private ActivityCommentItemBinding(@NonNull LinearLayout rootView,
      @NonNull ForumitemrowBinding forumitemrow) {
    this.rootView = rootView;
    this.forumitemrow = forumitemrow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCommentItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree for callers that attach it themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCommentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // An attachToParent value of true requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_comment_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCommentItemBinding bind(@NonNull View rootView) {
    int id;
    // If the included row is absent, the break carries id out of the block so the exception names
    // it.
    missingId: {
      id = R.id.forumitemrow;
      View forumitemrow = ViewBindings.findChildViewById(rootView, id);
      if (forumitemrow == null) {
        break missingId;
      }
      ForumitemrowBinding binding_forumitemrow = ForumitemrowBinding.bind(forumitemrow);

      // Throws ClassCastException when the root is not a LinearLayout.
      return new ActivityCommentItemBinding((LinearLayout) rootView, binding_forumitemrow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
