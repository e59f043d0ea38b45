/*
 * Holds typed references to the views of the pin_screen layout: ten digit buttons, a back image
 * button, a blank button, four EditText fields, two text labels, a forgot-pin button, a
 * LinearLayout and five Guidelines. Callers either inflate the layout through one of the two
 * inflate overloads or pass an already inflated root to bind. Both paths end in bind, which looks
 * up each child by ID and builds the holder. A missing required view makes bind throw a
 * NullPointerException that names the missing resource. Three of the guidelines may be absent and
 * are then left null. The root must be a ConstraintLayout, because bind casts it.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

/**
 * Instances can only come from bind, called directly or through inflate, because the constructor
 * is private and every field is final and assigned once.
 */
public final class PinScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button b0;

  @NonNull
  public final Button b1;

  @NonNull
  public final Button b2;

  @NonNull
  public final Button b3;

  @NonNull
  public final Button b4;

  @NonNull
  public final Button b5;

  @NonNull
  public final Button b6;

  @NonNull
  public final Button b7;

  @NonNull
  public final Button b8;

  @NonNull
  public final Button b9;

  @NonNull
  public final ImageButton bback;

  @NonNull
  public final Button bblank;

  @NonNull
  public final TextView failureCount;

  @NonNull
  public final Button forgotPin;

  /**
   * Nullable because bind does not require this view. Code that reads guideline2, guideline4 or
   * guidelineMiddle must check for null first.
   */
  @Nullable
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @Nullable
  public final Guideline guideline4;

  @NonNull
  public final Guideline guideline6;

  @Nullable
  public final Guideline guidelineMiddle;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final EditText pin0;

  @NonNull
  public final EditText pin1;

  @NonNull
  public final EditText pin2;

  @NonNull
  public final EditText pin3;

  @NonNull
  public final TextView pinText;

  /**
   * Only bind calls this, and only after every required lookup has succeeded, so the fields marked
   * NonNull receive non-null views on that path.
   */
  private PinScreenBinding(@NonNull ConstraintLayout rootView, @NonNull Button b0, @NonNull Button b1,
      @NonNull Button b2, @NonNull Button b3, @NonNull Button b4, @NonNull Button b5,
      @NonNull Button b6, @NonNull Button b7, @NonNull Button b8, @NonNull Button b9,
      @NonNull ImageButton bback, @NonNull Button bblank, @NonNull TextView failureCount,
      @NonNull Button forgotPin, @Nullable Guideline guideline2, @NonNull Guideline guideline3,
      @Nullable Guideline guideline4, @NonNull Guideline guideline6, @Nullable Guideline guidelineMiddle,
      @NonNull LinearLayout linearLayout, @NonNull EditText pin0, @NonNull EditText pin1,
      @NonNull EditText pin2, @NonNull EditText pin3, @NonNull TextView pinText) {
    this.rootView = rootView;
    this.b0 = b0;
    this.b1 = b1;
    this.b2 = b2;
    this.b3 = b3;
    this.b4 = b4;
    this.b5 = b5;
    this.b6 = b6;
    this.b7 = b7;
    this.b8 = b8;
    this.b9 = b9;
    this.bback = bback;
    this.bblank = bblank;
    this.failureCount = failureCount;
    this.forgotPin = forgotPin;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.guideline6 = guideline6;
    this.guidelineMiddle = guidelineMiddle;
    this.linearLayout = linearLayout;
    this.pin0 = pin0;
    this.pin1 = pin1;
    this.pin2 = pin2;
    this.pin3 = pin3;
    this.pinText = pinText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's XML layout parameters are not resolved against any container
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is forced off here and done by hand below. The parent still supplies layout
    // parameters, but the view is added only when asked. When attachToParent is true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.pin_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so the same ID checks apply whether the view was just inflated or
    // was supplied by the caller.
    return bind(root);
  }

  @NonNull
  public static PinScreenBinding bind(@NonNull View rootView) {
    // Holds the ID of the latest required lookup, so the failure path after the labelled block can
    // name the exact view that was not found.
    int id;
    // Lookups run in a fixed order, and the first missing required view breaks out of the block.
    // For example, if b3 is missing, id is still R.id.b3 at the break, b4 onward are never
    // searched, and the message names b3 only.
    missingId: {
      id = R.id.b0;
      Button b0 = ViewBindings.findChildViewById(rootView, id);
      if (b0 == null) {
        break missingId;
      }

      id = R.id.b1;
      Button b1 = ViewBindings.findChildViewById(rootView, id);
      if (b1 == null) {
        break missingId;
      }

      id = R.id.b2;
      Button b2 = ViewBindings.findChildViewById(rootView, id);
      if (b2 == null) {
        break missingId;
      }

      id = R.id.b3;
      Button b3 = ViewBindings.findChildViewById(rootView, id);
      if (b3 == null) {
        break missingId;
      }

      id = R.id.b4;
      Button b4 = ViewBindings.findChildViewById(rootView, id);
      if (b4 == null) {
        break missingId;
      }

      id = R.id.b5;
      Button b5 = ViewBindings.findChildViewById(rootView, id);
      if (b5 == null) {
        break missingId;
      }

      id = R.id.b6;
      Button b6 = ViewBindings.findChildViewById(rootView, id);
      if (b6 == null) {
        break missingId;
      }

      id = R.id.b7;
      Button b7 = ViewBindings.findChildViewById(rootView, id);
      if (b7 == null) {
        break missingId;
      }

      id = R.id.b8;
      Button b8 = ViewBindings.findChildViewById(rootView, id);
      if (b8 == null) {
        break missingId;
      }

      id = R.id.b9;
      Button b9 = ViewBindings.findChildViewById(rootView, id);
      if (b9 == null) {
        break missingId;
      }

      id = R.id.bback;
      ImageButton bback = ViewBindings.findChildViewById(rootView, id);
      if (bback == null) {
        break missingId;
      }

      id = R.id.bblank;
      Button bblank = ViewBindings.findChildViewById(rootView, id);
      if (bblank == null) {
        break missingId;
      }

      id = R.id.failure_count;
      TextView failureCount = ViewBindings.findChildViewById(rootView, id);
      if (failureCount == null) {
        break missingId;
      }

      id = R.id.forgot_pin;
      Button forgotPin = ViewBindings.findChildViewById(rootView, id);
      if (forgotPin == null) {
        break missingId;
      }

      // Optional: may be absent in some layout variants
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, R.id.guideline2);

      // The optional guideline2 lookup above leaves id unchanged and never breaks, so its absence
      // cannot end binding or alter a reported ID. The same holds for guideline4 and
      // guidelineMiddle below.
      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      // Optional: may be absent in some layout variants
      Guideline guideline4 = ViewBindings.findChildViewById(rootView, R.id.guideline4);

      id = R.id.guideline6;
      Guideline guideline6 = ViewBindings.findChildViewById(rootView, id);
      if (guideline6 == null) {
        break missingId;
      }

      // Optional: may be absent in some layout variants
      Guideline guidelineMiddle = ViewBindings.findChildViewById(rootView, R.id.guidelineMiddle);

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.pin0;
      EditText pin0 = ViewBindings.findChildViewById(rootView, id);
      if (pin0 == null) {
        break missingId;
      }

      id = R.id.pin1;
      EditText pin1 = ViewBindings.findChildViewById(rootView, id);
      if (pin1 == null) {
        break missingId;
      }

      id = R.id.pin2;
      EditText pin2 = ViewBindings.findChildViewById(rootView, id);
      if (pin2 == null) {
        break missingId;
      }

      id = R.id.pin3;
      EditText pin3 = ViewBindings.findChildViewById(rootView, id);
      if (pin3 == null) {
        break missingId;
      }

      id = R.id.pin_text;
      TextView pinText = ViewBindings.findChildViewById(rootView, id);
      if (pinText == null) {
        break missingId;
      }

      // Reached only when every required lookup found a view. The cast assumes the layout root is
      // a ConstraintLayout and throws ClassCastException if it is not.
      return new PinScreenBinding((ConstraintLayout) rootView, b0, b1, b2, b3, b4, b5, b6, b7, b8,
          b9, bback, bblank, failureCount, forgotPin, guideline2, guideline3, guideline4,
          guideline6, guidelineMiddle, linearLayout, pin0, pin1, pin2, pin3, pinText);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A required view that the inflated tree lacks is reported as a NullPointerException, in the
    // same way as in the other bindings.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
