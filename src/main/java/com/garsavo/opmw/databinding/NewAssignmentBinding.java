/*
 * Binds the views of the new_assignment layout to typed final fields so callers can reach its
 * buttons, icons, texts and rating bar without their own lookups. The root is a RelativeLayout.
 * The inflate methods build the view tree and pass its root to bind. bind can also be called
 * directly on a view that is already inflated. bind looks up each required child by id in a fixed
 * order. It either builds the binding with all of them or throws a NullPointerException naming the
 * first id it could not find. The private constructor sets every field once, and none is
 * reassigned afterwards.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class NewAssignmentBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to RelativeLayout, so a layout with
   * another root type fails with a ClassCastException rather than producing a binding.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button assignmentButtonCellcast;

  @NonNull
  public final Button assignmentButtonPlayContent;

  @NonNull
  public final Button assignmentButtonTest;

  @NonNull
  public final ImageView assignmentStatusIcon;

  @NonNull
  public final ImageView assignmentTypeIcon;

  @NonNull
  public final RelativeLayout bar;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView downloadStatusIcon;

  @NonNull
  public final ImageView durationIcon;

  @NonNull
  public final TextView id;

  @NonNull
  public final TextView idHeader;

  @NonNull
  public final TextView numOfRatings;

  @NonNull
  public final RatingBar rating;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  /**
   * The constructor is private, so instances come only from bind, which has already checked each
   * child for null before calling it.
   */
  private NewAssignmentBinding(@NonNull RelativeLayout rootView,
      @NonNull Button assignmentButtonCellcast, @NonNull Button assignmentButtonPlayContent,
      @NonNull Button assignmentButtonTest, @NonNull ImageView assignmentStatusIcon,
      @NonNull ImageView assignmentTypeIcon, @NonNull RelativeLayout bar,
      @NonNull LinearLayout buttonRow, @NonNull TextView description,
      @NonNull ImageView downloadStatusIcon, @NonNull ImageView durationIcon, @NonNull TextView id,
      @NonNull TextView idHeader, @NonNull TextView numOfRatings, @NonNull RatingBar rating,
      @NonNull ImageView thumb, @NonNull TextView title, @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.assignmentButtonCellcast = assignmentButtonCellcast;
    this.assignmentButtonPlayContent = assignmentButtonPlayContent;
    this.assignmentButtonTest = assignmentButtonTest;
    this.assignmentStatusIcon = assignmentStatusIcon;
    this.assignmentTypeIcon = assignmentTypeIcon;
    this.bar = bar;
    this.buttonRow = buttonRow;
    this.description = description;
    this.downloadStatusIcon = downloadStatusIcon;
    this.durationIcon = durationIcon;
    this.id = id;
    this.idHeader = idHeader;
    this.numOfRatings = numOfRatings;
    this.rating = rating;
    this.thumb = thumb;
    this.title = title;
    this.top = top;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewAssignmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the LayoutInflater ignores the root's layout_* attributes, and
    // the caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewAssignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is always done without attaching, because inflating with attachment returns the
    // parent rather than the new root. The parent is still passed so the inflater can build layout
    // params for the root, and the root is added by hand below so bind receives the layout's own
    // root.
    View root = inflater.inflate(R.layout.new_assignment, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Succeeds only if every one of the seventeen ids is found among the descendants of rootView.
   * findChildViewById searches below the given view, not the view itself.
   */
  @NonNull
  public static NewAssignmentBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Each break jumps past the return to the throw at the end, with id still holding the lookup
    // that failed. For example, if both description and thumb are absent, only R.id.description is
    // reported, because it is searched first.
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

      id = R.id.assignment_button_test;
      Button assignmentButtonTest = ViewBindings.findChildViewById(rootView, id);
      if (assignmentButtonTest == null) {
        break missingId;
      }

      id = R.id.assignmentStatusIcon;
      ImageView assignmentStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentStatusIcon == null) {
        break missingId;
      }

      id = R.id.assignmentTypeIcon;
      ImageView assignmentTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentTypeIcon == null) {
        break missingId;
      }

      id = R.id.bar;
      RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.downloadStatusIcon;
      ImageView downloadStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusIcon == null) {
        break missingId;
      }

      id = R.id.durationIcon;
      ImageView durationIcon = ViewBindings.findChildViewById(rootView, id);
      if (durationIcon == null) {
        break missingId;
      }

      id = R.id.id;
      // The local is named idView because the name id is already taken by the int that tracks the
      // current lookup.
      TextView idView = ViewBindings.findChildViewById(rootView, id);
      if (idView == null) {
        break missingId;
      }

      id = R.id.idHeader;
      TextView idHeader = ViewBindings.findChildViewById(rootView, id);
      if (idHeader == null) {
        break missingId;
      }

      id = R.id.numOfRatings;
      TextView numOfRatings = ViewBindings.findChildViewById(rootView, id);
      if (numOfRatings == null) {
        break missingId;
      }

      id = R.id.rating;
      // findChildViewById returns whatever type the assignment expects, so a view of another class
      // under this id fails with a ClassCastException here rather than being reported as missing.
      RatingBar rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top;
      LinearLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // This is reached only when all lookups found a view. The cast fixes getRoot's return type
      // as RelativeLayout.
      return new NewAssignmentBinding((RelativeLayout) rootView, assignmentButtonCellcast,
          assignmentButtonPlayContent, assignmentButtonTest, assignmentStatusIcon,
          assignmentTypeIcon, bar, buttonRow, description, downloadStatusIcon, durationIcon, idView,
          idHeader, numOfRatings, rating, thumb, title, top);
    }
    // This is reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the message names the layout entry instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
