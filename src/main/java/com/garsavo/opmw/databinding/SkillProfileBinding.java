/*
 * Binds the skill_profile layout, rooted in a NestedScrollView, to final fields for a button row
 * with two buttons, an expandable list, an empty-list text view and an inner layout. inflate
 * inflates the layout detached, adds it to the given parent if asked, and then calls bind. bind
 * looks up the six child ids in declaration order, stops at the first one absent and throws an
 * exception naming it. The binding is constructed only when all six are found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SkillProfileBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final TextView emptylist;

  @NonNull
  public final ExpandableListView list;

  /**
   * A descendant found under R.id.parent, distinct from rootView.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final Button playContent;

  @NonNull
  public final Button resetBookmark;

  private SkillProfileBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout buttonRow,
      @NonNull TextView emptylist, @NonNull ExpandableListView list, @NonNull LinearLayout parent,
      @NonNull Button playContent, @NonNull Button resetBookmark) {
    this.rootView = rootView;
    this.buttonRow = buttonRow;
    this.emptylist = emptylist;
    this.list = list;
    this.parent = parent;
    this.playContent = playContent;
    this.resetBookmark = resetBookmark;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SkillProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkillProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.skill_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkillProfileBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it.
    int id;
    // Each step stores its resource id in id before the lookup, so when a check breaks out, the
    // code after the block knows which view was missing.
    missingId: {
      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.emptylist;
      TextView emptylist = ViewBindings.findChildViewById(rootView, id);
      if (emptylist == null) {
        break missingId;
      }

      // For example, if play_content is absent, the lookups for button_row through parent succeed,
      // id then becomes R.id.play_content, and the exception names that id.
      id = R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.parent;
      LinearLayout parent = ViewBindings.findChildViewById(rootView, id);
      if (parent == null) {
        break missingId;
      }

      id = R.id.play_content;
      Button playContent = ViewBindings.findChildViewById(rootView, id);
      if (playContent == null) {
        break missingId;
      }

      id = R.id.reset_bookmark;
      Button resetBookmark = ViewBindings.findChildViewById(rootView, id);
      if (resetBookmark == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches only below it;
      // a root that is not a NestedScrollView throws ClassCastException.
      return new SkillProfileBinding((NestedScrollView) rootView, buttonRow, emptylist, list,
          parent, playContent, resetBookmark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
