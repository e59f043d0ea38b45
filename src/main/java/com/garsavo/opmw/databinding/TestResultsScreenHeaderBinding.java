/*
 * Wraps the test results header layout, with direct references to its views so callers need no
 * repeated lookups. inflate always inflates without attaching, adds the root to parent only when
 * asked, then passes the view to bind. bind finds the eight child views by id and casts the root
 * for the header field. It throws as soon as any child is missing.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

/**
 * Binds test_results_screen_header. testResultsHeader is the root itself, the same object as getRoot().
 */
public final class TestResultsScreenHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView passingScoreMessage;

  @NonNull
  public final TextView passingScoreValue;

  @NonNull
  public final LinearLayout passingScoreWrapper;

  @NonNull
  public final TextView resultsMessage;

  @NonNull
  public final LinearLayout testResultsHeader;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView yourScoreMessage;

  @NonNull
  public final TextView yourScoreValue;

  @NonNull
  public final LinearLayout yourScoreWrapper;

  private TestResultsScreenHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView passingScoreMessage, @NonNull TextView passingScoreValue, @NonNull LinearLayout passingScoreWrapper, @NonNull TextView resultsMessage, @NonNull LinearLayout testResultsHeader, @NonNull TextView title, @NonNull TextView yourScoreMessage, @NonNull TextView yourScoreValue, @NonNull LinearLayout yourScoreWrapper) {
    this.rootView = rootView;
    this.passingScoreMessage = passingScoreMessage;
    this.passingScoreValue = passingScoreValue;
    this.passingScoreWrapper = passingScoreWrapper;
    this.resultsMessage = resultsMessage;
    this.testResultsHeader = testResultsHeader;
    this.title = title;
    this.yourScoreMessage = yourScoreMessage;
    this.yourScoreValue = yourScoreValue;
    this.yourScoreWrapper = yourScoreWrapper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout params on the XML root tag are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, so inflate returns the layout root
    // itself rather than parent, and the root is added on its own below.
    View root = inflater.inflate(R.layout.test_results_screen_header, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenHeaderBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Any failed lookup breaks out of this labeled block to the throw below. Reaching the return
    // means all eight children were found.
    missingId: {

      id = R.id.passing_score_message;
      // Lookups run in field order, so the first missing view stops the rest and is the one
      // reported.
      TextView passingScoreMessage = ViewBindings.findChildViewById(rootView, id);
      if (passingScoreMessage == null) {
        break missingId;
      }


      id = R.id.passing_score_value;
      TextView passingScoreValue = ViewBindings.findChildViewById(rootView, id);
      if (passingScoreValue == null) {
        break missingId;
      }


      id = R.id.passing_score_wrapper;
      LinearLayout passingScoreWrapper = ViewBindings.findChildViewById(rootView, id);
      if (passingScoreWrapper == null) {
        break missingId;
      }


      id = R.id.results_message;
      TextView resultsMessage = ViewBindings.findChildViewById(rootView, id);
      if (resultsMessage == null) {
        break missingId;
      }


      // No lookup here. The root must itself be a LinearLayout, or this cast throws
      // ClassCastException.
      LinearLayout testResultsHeader = (LinearLayout) rootView;


      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }


      id = R.id.your_score_message;
      TextView yourScoreMessage = ViewBindings.findChildViewById(rootView, id);
      if (yourScoreMessage == null) {
        break missingId;
      }


      id = R.id.your_score_value;
      TextView yourScoreValue = ViewBindings.findChildViewById(rootView, id);
      if (yourScoreValue == null) {
        break missingId;
      }


      id = R.id.your_score_wrapper;
      LinearLayout yourScoreWrapper = ViewBindings.findChildViewById(rootView, id);
      if (yourScoreWrapper == null) {
        break missingId;
      }


      return new TestResultsScreenHeaderBinding((LinearLayout) rootView, passingScoreMessage, passingScoreValue, passingScoreWrapper, resultsMessage, testResultsHeader, title, yourScoreMessage, yourScoreValue, yourScoreWrapper);
    }
    // getResourceName gives the package:type/entry form, so a missing title view is reported by
    // its full resource name, not by its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
