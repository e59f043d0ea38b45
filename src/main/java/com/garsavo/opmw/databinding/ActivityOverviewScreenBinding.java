/*
 * Gives typed, ready-found references to the views of the overview screen so callers don't repeat
 * id lookups. Either inflate overload builds the tree from R.layout.activity_overview_screen and
 * passes its root to bind. bind looks up each child by id, wraps the status-column child in its
 * own StatuscolumnBinding and hands everything to the private constructor. After that the fields
 * never change, and getRoot returns the top of the tree for display. If a required view is absent,
 * bind throws an exception that names it instead of returning a partly filled binding.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

/**
 * Implementing ViewBinding lets code that only knows the interface reach the screen's root through
 * getRoot.
 */
public final class ActivityOverviewScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bar;

  /**
   * The only view field that may be null: bind stores whatever the bar_lower lookup returns
   * without checking it, so callers must test it before use.
   */
  @Nullable
  public final RelativeLayout barLower;

  @NonNull
  public final TextView closure;

  @NonNull
  public final TextView closureValue;

  @NonNull
  public final Button completeActivityBtn;

  @NonNull
  public final TextView duedate;

  @NonNull
  public final TextView duedateValue;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView durationValue;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  /**
   * Not a separate child: bind casts the root view itself and stores it here as well as in
   * rootView, so parent and getRoot() refer to the same object.
   */
  @NonNull
  public final RelativeLayout parent;

  /**
   * Held as a nested binding rather than a View, so the status column's own children are reached
   * as sc.<field>.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final TextView testdescriptionValue;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  /**
   * Private so that instances come only from bind, which has already rejected every missing
   * required view before calling this.
   */
  private ActivityOverviewScreenBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bar, @Nullable RelativeLayout barLower, @NonNull TextView closure,
      @NonNull TextView closureValue, @NonNull Button completeActivityBtn,
      @NonNull TextView duedate, @NonNull TextView duedateValue, @NonNull TextView duration,
      @NonNull TextView durationValue, @NonNull LinearLayout header, @NonNull LinearLayout loading,
      @NonNull TextView loadingText, @NonNull RelativeLayout parent, @NonNull StatuscolumnBinding sc,
      @NonNull TextView testdescriptionValue, @NonNull ImageView thumb, @NonNull TextView title,
      @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.bar = bar;
    this.barLower = barLower;
    this.closure = closure;
    this.closureValue = closureValue;
    this.completeActivityBtn = completeActivityBtn;
    this.duedate = duedate;
    this.duedateValue = duedateValue;
    this.duration = duration;
    this.durationValue = durationValue;
    this.header = header;
    this.loading = loading;
    this.loadingText = loadingText;
    this.parent = parent;
    this.sc = sc;
    this.testdescriptionValue = testdescriptionValue;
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
  public static ActivityOverviewScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false builds a detached tree, so the root's container-dependent
    // layout attributes are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOverviewScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false means the parent is used only to resolve layout
    // parameters, and the returned View is always this layout's own root. Adding it by hand below
    // keeps that true. When attachToParent is true, parent must be non-null, or addView fails with
    // a NullPointerException.
    View root = inflater.inflate(R.layout.activity_overview_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOverviewScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required lookup that returns null breaks out of this block. That skips the return and
    // falls through to the throw below, with id still holding the id that failed. The checks run
    // in a fixed order, so only the first gap is reported: if both closure and title are missing,
    // the message names closure.
    missingId: {
      id = R.id.bar;
      RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      // Optional view: may be absent in some layout variants
      RelativeLayout barLower = ViewBindings.findChildViewById(rootView, R.id.bar_lower);

      id = R.id.closure;
      TextView closure = ViewBindings.findChildViewById(rootView, id);
      if (closure == null) {
        break missingId;
      }

      id = R.id.closure_value;
      TextView closureValue = ViewBindings.findChildViewById(rootView, id);
      if (closureValue == null) {
        break missingId;
      }

      id = R.id.complete_activity_btn;
      Button completeActivityBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeActivityBtn == null) {
        break missingId;
      }

      id = R.id.duedate;
      TextView duedate = ViewBindings.findChildViewById(rootView, id);
      if (duedate == null) {
        break missingId;
      }

      id = R.id.duedate_value;
      TextView duedateValue = ViewBindings.findChildViewById(rootView, id);
      if (duedateValue == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, otherwise this cast throws ClassCastException before
      // the remaining lookups run.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.sc;
      // Found as a plain View because this binding does not use its type directly; only its
      // presence is checked here before it is handed on.
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      // The nested binding is created only after sc is known to be non-null, and it is given the
      // found sc view, not the whole screen.
      StatuscolumnBinding binding_sc = StatuscolumnBinding.bind(sc);

      id = R.id.testdescription_value;
      TextView testdescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (testdescriptionValue == null) {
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

      // Reached only when every checked lookup succeeded; barLower is passed through even when it
      // is null.
      return new ActivityOverviewScreenBinding((RelativeLayout) rootView, bar, barLower, closure,
          closureValue, completeActivityBtn, duedate, duedateValue, duration, durationValue, header,
          loading, loadingText, parent, binding_sc, testdescriptionValue, thumb, title, top);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a missing closure
    // view yields a message ending in ":id/closure" rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get this exception at bind time instead of a binding with a null field that would
    // fail later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
