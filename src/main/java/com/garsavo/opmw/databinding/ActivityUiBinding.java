/*
 * Binds the views of the activity_ui layout to typed fields, so callers can reach each widget
 * without their own findViewById calls. Both inflate methods build the view tree and then pass it
 * to bind, and bind can also wrap a tree that already exists. bind looks up every required child
 * by id and calls the private constructor only after all of them are found. If a child is missing,
 * bind throws before any object is created, so a returned binding always has all thirty-three
 * child fields set. getRoot returns the CoordinatorLayout at the top of the tree.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.garsavo.opmw.R;
import com.shuhart.stepview.StepView;

/**
 * Holds no state beyond the references captured at construction, and every field is final, so a
 * binding never switches to views from a different inflation; a new tree needs a new binding.
 */
public final class ActivityUiBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, whose return type is CoordinatorLayout rather
   * than plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Comes from the com.shuhart.stepview library rather than the platform or AndroidX, and bind
   * requires it like any other child.
   */
  @NonNull
  public final StepView activityStatus;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageButton attachButton;

  /**
   * A ConstraintLayout Group draws nothing itself; it applies visibility and elevation changes to
   * the views it references, so one call on it changes several widgets at once.
   */
  @NonNull
  public final Group attachGroup;

  @NonNull
  public final Space closureSpace;

  @NonNull
  public final TextView closureText;

  @NonNull
  public final TextView closureTitle;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  @NonNull
  public final EditText commentText;

  @NonNull
  public final TextView commentTitle;

  @NonNull
  public final TextView commentTitle2;

  @NonNull
  public final TextView completeHeader;

  @NonNull
  public final Space dateSpace;

  @NonNull
  public final TextView descriptionExpandTextView;

  @NonNull
  public final TextView descriptionTitle;

  /**
   * Typed as plain View, so callers get no widget-specific methods, and the lookup accepts any
   * view class that carries this id.
   */
  @NonNull
  public final View divider2;

  @NonNull
  public final TextView dueDateText;

  @NonNull
  public final TextView dueDateTitle;

  @NonNull
  public final Space durationSpace;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView durationTitle;

  @NonNull
  public final TextView filePath;

  /**
   * A Guideline draws nothing; changing it, for example with setGuidelinePercent or
   * setGuidelineBegin, moves every view constrained to it.
   */
  @NonNull
  public final Guideline guideline7;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView noCommentsNotice;

  @NonNull
  public final RecyclerView recyclerViewComments;

  @NonNull
  public final Space requiredSpace;

  @NonNull
  public final Button submitButton;

  /**
   * This is the AppCompat Toolbar, not android.widget.Toolbar, so the view under this id must be
   * that class or a subclass, or the assignment in bind fails.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Space topSpace;

  @NonNull
  public final TextView typeText;

  @NonNull
  public final TextView typeTitle;

  @NonNull
  public final Guideline verticalGuideline;

  /**
   * Only bind calls this, and only after every lookup has returned a view, so the constructor
   * stores its arguments without checking any of them.
   */
  private ActivityUiBinding(@NonNull CoordinatorLayout rootView, @NonNull StepView activityStatus,
      @NonNull AppBarLayout appBarLayout, @NonNull ImageButton attachButton,
      @NonNull Group attachGroup, @NonNull Space closureSpace, @NonNull TextView closureText,
      @NonNull TextView closureTitle, @NonNull CollapsingToolbarLayout collapsingToolbar,
      @NonNull EditText commentText, @NonNull TextView commentTitle,
      @NonNull TextView commentTitle2, @NonNull TextView completeHeader,
      @NonNull Space dateSpace, @NonNull TextView descriptionExpandTextView,
      @NonNull TextView descriptionTitle, @NonNull View divider2, @NonNull TextView dueDateText,
      @NonNull TextView dueDateTitle, @NonNull Space durationSpace,
      @NonNull TextView durationText, @NonNull TextView durationTitle,
      @NonNull TextView filePath, @NonNull Guideline guideline7, @NonNull ImageView imageView,
      @NonNull TextView noCommentsNotice, @NonNull RecyclerView recyclerViewComments,
      @NonNull Space requiredSpace, @NonNull Button submitButton, @NonNull Toolbar toolbar,
      @NonNull Space topSpace, @NonNull TextView typeText, @NonNull TextView typeTitle,
      @NonNull Guideline verticalGuideline) {
    this.rootView = rootView;
    this.activityStatus = activityStatus;
    this.appBarLayout = appBarLayout;
    this.attachButton = attachButton;
    this.attachGroup = attachGroup;
    this.closureSpace = closureSpace;
    this.closureText = closureText;
    this.closureTitle = closureTitle;
    this.collapsingToolbar = collapsingToolbar;
    this.commentText = commentText;
    this.commentTitle = commentTitle;
    this.commentTitle2 = commentTitle2;
    this.completeHeader = completeHeader;
    this.dateSpace = dateSpace;
    this.descriptionExpandTextView = descriptionExpandTextView;
    this.descriptionTitle = descriptionTitle;
    this.divider2 = divider2;
    this.dueDateText = dueDateText;
    this.dueDateTitle = dueDateTitle;
    this.durationSpace = durationSpace;
    this.durationText = durationText;
    this.durationTitle = durationTitle;
    this.filePath = filePath;
    this.guideline7 = guideline7;
    this.imageView = imageView;
    this.noCommentsNotice = noCommentsNotice;
    this.recyclerViewComments = recyclerViewComments;
    this.requiredSpace = requiredSpace;
    this.submitButton = submitButton;
    this.toolbar = toolbar;
    this.topSpace = topSpace;
    this.typeText = typeText;
    this.typeTitle = typeTitle;
    this.verticalGuideline = verticalGuideline;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same instance on every call: the view that was passed to bind, cast to
    // CoordinatorLayout.
    return rootView;
  }

  @NonNull
  public static ActivityUiBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so LayoutInflater builds no layout params for the root from its
    // layout_ attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to LayoutInflater, even when attachToParent is true. The parent is used
    // only to build matching layout params, and attaching is done by hand below, so bind receives
    // the layout root rather than the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_ui, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, otherwise addView throws
    // a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so if a child is missing the exception is thrown while
    // the root already sits inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityUiBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. It is set before each search, so after a break it
    // names exactly the view that was not found.
    int id;
    // Labeled block used as a jump target: any break skips the constructor call and falls through
    // to the error path below, so one shared exit serves all thirty-three checks.
    missingId: {
      id = R.id.activityStatus;
      // findChildViewById searches beneath rootView, not rootView itself. Its generic result is
      // cast to the declared local type, so a view with the right id but the wrong class throws
      // ClassCastException here instead of the missing-view error.
      StepView activityStatus = ViewBindings.findChildViewById(rootView, id);
      if (activityStatus == null) {
        break missingId;
      }

      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.attachButton;
      ImageButton attachButton = ViewBindings.findChildViewById(rootView, id);
      if (attachButton == null) {
        break missingId;
      }

      id = R.id.attachGroup;
      Group attachGroup = ViewBindings.findChildViewById(rootView, id);
      if (attachGroup == null) {
        break missingId;
      }

      id = R.id.closureSpace;
      Space closureSpace = ViewBindings.findChildViewById(rootView, id);
      if (closureSpace == null) {
        break missingId;
      }

      id = R.id.closure_text;
      TextView closureText = ViewBindings.findChildViewById(rootView, id);
      if (closureText == null) {
        break missingId;
      }

      id = R.id.closureTitle;
      TextView closureTitle = ViewBindings.findChildViewById(rootView, id);
      if (closureTitle == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.commentText;
      EditText commentText = ViewBindings.findChildViewById(rootView, id);
      if (commentText == null) {
        break missingId;
      }

      id = R.id.commentTitle;
      TextView commentTitle = ViewBindings.findChildViewById(rootView, id);
      if (commentTitle == null) {
        break missingId;
      }

      id = R.id.commentTitle2;
      TextView commentTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (commentTitle2 == null) {
        break missingId;
      }

      id = R.id.completeHeader;
      TextView completeHeader = ViewBindings.findChildViewById(rootView, id);
      if (completeHeader == null) {
        break missingId;
      }

      id = R.id.dateSpace;
      Space dateSpace = ViewBindings.findChildViewById(rootView, id);
      if (dateSpace == null) {
        break missingId;
      }

      id = R.id.description_expand_text_view;
      TextView descriptionExpandTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionExpandTextView == null) {
        break missingId;
      }

      id = R.id.descriptionTitle;
      TextView descriptionTitle = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTitle == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.dueDateText;
      TextView dueDateText = ViewBindings.findChildViewById(rootView, id);
      if (dueDateText == null) {
        break missingId;
      }

      id = R.id.dueDateTitle;
      TextView dueDateTitle = ViewBindings.findChildViewById(rootView, id);
      if (dueDateTitle == null) {
        break missingId;
      }

      id = R.id.durationSpace;
      Space durationSpace = ViewBindings.findChildViewById(rootView, id);
      if (durationSpace == null) {
        break missingId;
      }

      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.durationTitle;
      TextView durationTitle = ViewBindings.findChildViewById(rootView, id);
      if (durationTitle == null) {
        break missingId;
      }

      id = R.id.filePath;
      TextView filePath = ViewBindings.findChildViewById(rootView, id);
      if (filePath == null) {
        break missingId;
      }

      id = R.id.guideline7;
      Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);
      if (guideline7 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.no_comments_notice;
      TextView noCommentsNotice = ViewBindings.findChildViewById(rootView, id);
      if (noCommentsNotice == null) {
        break missingId;
      }

      id = R.id.recyclerViewComments;
      RecyclerView recyclerViewComments = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewComments == null) {
        break missingId;
      }

      id = R.id.requiredSpace;
      Space requiredSpace = ViewBindings.findChildViewById(rootView, id);
      if (requiredSpace == null) {
        break missingId;
      }

      id = R.id.submitButton;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topSpace;
      Space topSpace = ViewBindings.findChildViewById(rootView, id);
      if (topSpace == null) {
        break missingId;
      }

      id = R.id.typeText;
      TextView typeText = ViewBindings.findChildViewById(rootView, id);
      if (typeText == null) {
        break missingId;
      }

      id = R.id.typeTitle;
      TextView typeTitle = ViewBindings.findChildViewById(rootView, id);
      if (typeTitle == null) {
        break missingId;
      }

      id = R.id.verticalGuideline;
      Guideline verticalGuideline = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline == null) {
        break missingId;
      }

      // Reached only when all thirty-three lookups have returned views. The cast of rootView runs
      // last and throws ClassCastException if the top of the tree is not a CoordinatorLayout.
      return new ActivityUiBinding((CoordinatorLayout) rootView, activityStatus, appBarLayout,
          attachButton, attachGroup, closureSpace, closureText, closureTitle, collapsingToolbar,
          commentText, commentTitle, commentTitle2, completeHeader, dateSpace,
          descriptionExpandTextView, descriptionTitle, divider2, dueDateText, dueDateTitle,
          durationSpace, durationText, durationTitle, filePath, guideline7, imageView,
          noCommentsNotice, recyclerViewComments, requiredSpace, submitButton, toolbar, topSpace,
          typeText, typeTitle, verticalGuideline);
    }
    // Example: if the layout lacks commentText, the first eight lookups succeed, id is set to
    // R.id.commentText, the search returns null, and the break lands here. getResourceName then
    // turns that id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names only the first missing view in declaration order, and the caller gets no
    // partially built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
