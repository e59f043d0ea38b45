/*
 * Binds an inflated assignment layout, rooted at a RelativeLayout, to fields for three buttons, a
 * button row and an ExpandableListView. inflate builds the views and hands them to bind, which
 * resolves each child by id and builds the binding, or throws with the first missing id's resource
 * name. The public parent field is the root view itself.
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

public final class AssignmentBinding implements ViewBinding {
  /**
   * Returned by getRoot; the parent field refers to this same RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button assignmentButtonCellcast;

  @NonNull
  public final Button assignmentButtonPlayContent;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final ExpandableListView list;

  /**
   * Holds the bound root, not the ViewGroup a caller passes to inflate as its parent.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final Button resetBookmark;

  private AssignmentBinding(@NonNull RelativeLayout rootView,
      @NonNull Button assignmentButtonCellcast, @NonNull Button assignmentButtonPlayContent,
      @NonNull LinearLayout buttonRow, @NonNull ExpandableListView list,
      @NonNull RelativeLayout parent, @NonNull Button resetBookmark) {
    this.rootView = rootView;
    this.assignmentButtonCellcast = assignmentButtonCellcast;
    this.assignmentButtonPlayContent = assignmentButtonPlayContent;
    this.buttonRow = buttonRow;
    this.list = list;
    this.parent = parent;
    this.resetBookmark = resetBookmark;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssignmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Here parent is the container to attach to; it must be non-null when attachToParent is true,
   * because attaching is done by a direct addView call.
   */
  @NonNull
  public static AssignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.assignment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssignmentBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the code after the labelled block can name the
    // missing view.
    int id;
    missingId: {
      id = R.id.assignment_button_cellcast;
      Button assignmentButtonCellcast = ViewBindings.findChildViewById(rootView, id);
      if (assignmentButtonCellcast == null) {
        break missingId;
      }

      id = R.id.assignment_button_play_content;
      Button assignmentButtonPlayContent = ViewBindings.findChildViewById(rootView, id);
      if (assignmentButtonPlayContent == null) {
        break missingId;
      }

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

      // Taken by casting rather than searching, because findChildViewById only looks below the
      // given view; a root that is not a RelativeLayout throws ClassCastException.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.reset_bookmark;
      Button resetBookmark = ViewBindings.findChildViewById(rootView, id);
      if (resetBookmark == null) {
        break missingId;
      }

      return new AssignmentBinding((RelativeLayout) rootView, assignmentButtonCellcast,
          assignmentButtonPlayContent, buttonRow, list, parent, resetBookmark);
    }
    // For example, a layout lacking reset_bookmark passes the first four lookups and breaks at the
    // last, so the message names reset_bookmark's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
