/*
 * Wraps an inflated assignment_top layout, rooted at a ConstraintLayout, in an object with typed,
 * non-null references to its text labels, images, buttons, rating views, containers and one nested
 * binding for an included status column. The inflate methods build the view tree and pass it to
 * bind, which looks up every child by id in a fixed order. A missing child stops the binding and
 * raises NullPointerException naming that id's resource. The nested section is bound through
 * StatuscolumnBinding.bind, so the caller receives its typed binding in place of a raw view. The
 * root is reached by a cast rather than a lookup.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garsavo.opmw.R;

public final class AssignmentTopBinding implements ViewBinding {
  /**
   * Returned by getRoot; headertop is the same ConstraintLayout object, as bind passes the cast
   * root for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView assignmentTypeIcon;

  @NonNull
  public final RelativeLayout bar;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout dueDateContainer;

  @NonNull
  public final TextView dueDateLabel;

  @NonNull
  public final TextView dueDateValue;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView durationHeader;

  @NonNull
  public final FloatingActionButton favoriteButton;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final TextView fileSizeLabel;

  /**
   * Not found by id: it is the root view, cast in bind.
   */
  @NonNull
  public final ConstraintLayout headertop;

  @NonNull
  public final ImageButton likeBtn;

  @NonNull
  public final TextView numOfRatings;

  @NonNull
  public final TextView points;

  @NonNull
  public final TextView pointsHeader;

  @NonNull
  public final RatingBar rating;

  @NonNull
  public final LinearLayout ratingContainer;

  /**
   * A binding for the view found under R.id.sc, built by StatuscolumnBinding.bind; callers reach
   * the included layout's children through it.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final LinearLayout sizeWrapper;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  @NonNull
  public final TextView typeDescription;

  @NonNull
  public final TextView typeHeader;

  /**
   * Private so a binding is only made through bind, after every lookup has succeeded; the
   * arguments are stored unchanged.
   */
  private AssignmentTopBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView assignmentTypeIcon, @NonNull RelativeLayout bar,
      @NonNull TextView description, @NonNull LinearLayout dueDateContainer,
      @NonNull TextView dueDateLabel, @NonNull TextView dueDateValue, @NonNull TextView duration,
      @NonNull TextView durationHeader, @NonNull FloatingActionButton favoriteButton,
      @NonNull TextView fileSize, @NonNull TextView fileSizeLabel,
      @NonNull ConstraintLayout headertop, @NonNull ImageButton likeBtn,
      @NonNull TextView numOfRatings, @NonNull TextView points, @NonNull TextView pointsHeader,
      @NonNull RatingBar rating, @NonNull LinearLayout ratingContainer, @NonNull StatuscolumnBinding sc,
      @NonNull LinearLayout sizeWrapper, @NonNull ImageView thumb, @NonNull TextView title,
      @NonNull LinearLayout top, @NonNull TextView typeDescription, @NonNull TextView typeHeader) {
    this.rootView = rootView;
    this.assignmentTypeIcon = assignmentTypeIcon;
    this.bar = bar;
    this.description = description;
    this.dueDateContainer = dueDateContainer;
    this.dueDateLabel = dueDateLabel;
    this.dueDateValue = dueDateValue;
    this.duration = duration;
    this.durationHeader = durationHeader;
    this.favoriteButton = favoriteButton;
    this.fileSize = fileSize;
    this.fileSizeLabel = fileSizeLabel;
    this.headertop = headertop;
    this.likeBtn = likeBtn;
    this.numOfRatings = numOfRatings;
    this.points = points;
    this.pointsHeader = pointsHeader;
    this.rating = rating;
    this.ratingContainer = ratingContainer;
    this.sc = sc;
    this.sizeWrapper = sizeWrapper;
    this.thumb = thumb;
    this.title = title;
    this.top = top;
    this.typeDescription = typeDescription;
    this.typeHeader = typeHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssignmentTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater receives parent only to generate fitting layout params for the root; it is
   * attached afterwards with addView, so parent must be non-null when attachToParent is true.
   */
  @NonNull
  public static AssignmentTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.assignment_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssignmentTopBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break out of the labelled block it holds the id that
    // was not found and the failure message can name it.
    int id;
    missingId: {
      // findChildViewById searches the descendants of rootView but not rootView itself, which is
      // why every field except headertop is found this way.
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

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.due_date_container;
      LinearLayout dueDateContainer = ViewBindings.findChildViewById(rootView, id);
      if (dueDateContainer == null) {
        break missingId;
      }

      id = R.id.due_date_label;
      TextView dueDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dueDateLabel == null) {
        break missingId;
      }

      id = R.id.due_date_value;
      TextView dueDateValue = ViewBindings.findChildViewById(rootView, id);
      if (dueDateValue == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.durationHeader;
      TextView durationHeader = ViewBindings.findChildViewById(rootView, id);
      if (durationHeader == null) {
        break missingId;
      }

      id = R.id.favorite_button;
      // The favorite button is a Material FloatingActionButton, so the view under this id must be
      // that type or a subclass.
      FloatingActionButton favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.file_size;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.file_size_label;
      TextView fileSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (fileSizeLabel == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException; because this
      // cast comes after eleven lookups, a missing view earlier in the order is reported first.
      ConstraintLayout headertop = (ConstraintLayout) rootView;

      id = R.id.likeBtn;
      ImageButton likeBtn = ViewBindings.findChildViewById(rootView, id);
      if (likeBtn == null) {
        break missingId;
      }

      id = R.id.numOfRatings;
      TextView numOfRatings = ViewBindings.findChildViewById(rootView, id);
      if (numOfRatings == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.pointsHeader;
      TextView pointsHeader = ViewBindings.findChildViewById(rootView, id);
      if (pointsHeader == null) {
        break missingId;
      }

      id = R.id.rating;
      RatingBar rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.ratingContainer;
      LinearLayout ratingContainer = ViewBindings.findChildViewById(rootView, id);
      if (ratingContainer == null) {
        break missingId;
      }

      id = R.id.sc;
      // Looked up as a plain View, because only its presence is checked here; its typing is left
      // to the nested binding.
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      // Called only after the included view is found, so R.id.sc itself is reported as missing
      // before the nested binding is attempted.
      StatuscolumnBinding binding_sc = StatuscolumnBinding.bind(sc);

      id = R.id.sizeWrapper;
      LinearLayout sizeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (sizeWrapper == null) {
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

      id = R.id.typeDescription;
      TextView typeDescription = ViewBindings.findChildViewById(rootView, id);
      if (typeDescription == null) {
        break missingId;
      }

      // This is the last lookup, so a layout missing only typeHeader gets through all the others
      // before failing.
      id = R.id.typeHeader;
      TextView typeHeader = ViewBindings.findChildViewById(rootView, id);
      if (typeHeader == null) {
        break missingId;
      }

      // binding_sc is stored instead of the raw sc view, so the sc field exposes the nested
      // binding.
      return new AssignmentTopBinding((ConstraintLayout) rootView, assignmentTypeIcon, bar,
          description, dueDateContainer, dueDateLabel, dueDateValue, duration, durationHeader,
          favoriteButton, fileSize, fileSizeLabel, headertop, likeBtn, numOfRatings, points,
          pointsHeader, rating, ratingContainer, binding_sc, sizeWrapper, thumb, title, top,
          typeDescription, typeHeader);
    }
    // Only the first missing view in lookup order is named; for example, if both thumb and title
    // are absent, id still holds R.id.thumb and the message names thumb's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
