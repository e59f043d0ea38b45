/*
 * Binds the new_skill_profile layout, a RelativeLayout root holding a button row, an expandable
 * list and two buttons, to typed final fields. inflate creates the view tree and hands its root to
 * bind. bind looks up the four children by id and either builds the binding or throws a
 * NullPointerException naming the first id not found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class NewSkillProfileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final Button playContent;

  @NonNull
  public final Button resetBookmark;

  private NewSkillProfileBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout buttonRow,
      @NonNull ExpandableListView list, @NonNull Button playContent,
      @NonNull Button resetBookmark) {
    this.rootView = rootView;
    this.buttonRow = buttonRow;
    this.list = list;
    this.playContent = playContent;
    this.resetBookmark = resetBookmark;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewSkillProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_* attributes are ignored until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewSkillProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflation, so bind gets the new root rather than the parent
    // that an attaching inflate would return. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.new_skill_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewSkillProfileBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // The lookup order is button_row, list, play_content, reset_bookmark. If both buttons are
    // missing, the message names only play_content.
    missingId: {
      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      // The cast throws a ClassCastException if the inflated root is not a RelativeLayout.
      return new NewSkillProfileBinding((RelativeLayout) rootView, buttonRow, list, playContent,
          resetBookmark);
    }
    // Only a break reaches this line, and id then holds the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
