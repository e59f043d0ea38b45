/*
 * Binds the legend block on the results screen: a LinearLayout root with a title TextView and
 * three TextViews for correct, incorrect and non-graded answers. bind requires all four, checking
 * title, correct, incorrect and non-graded in that order. If one is missing, it throws a
 * NullPointerException naming the first; otherwise it returns a binding whose fields point into
 * that root.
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

public final class TestResultsScreenAnswersLegendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answersTitle;

  @NonNull
  public final TextView correct;

  @NonNull
  public final TextView incorrect;

  @NonNull
  public final TextView nonGraded;

  private TestResultsScreenAnswersLegendBinding(@NonNull LinearLayout rootView,
      @NonNull TextView answersTitle, @NonNull TextView correct, @NonNull TextView incorrect,
      @NonNull TextView nonGraded) {
    this.rootView = rootView;
    this.answersTitle = answersTitle;
    this.correct = correct;
    this.incorrect = incorrect;
    this.nonGraded = nonGraded;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenAnswersLegendBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenAnswersLegendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here. Attaching happens once, by hand, only when
    // attachToParent is true, and needs a non-null parent.
    View root = inflater.inflate(R.layout.test_results_screen_answers_legend, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenAnswersLegendBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup so that, after a break, it names the view that failed.
    // For example, with answers_title, correct and incorrect present but non_graded absent, the
    // block exits at the fourth check and the message names non_graded's resource.
    missingId: {
      id = R.id.answers_title;
      TextView answersTitle = ViewBindings.findChildViewById(rootView, id);
      if (answersTitle == null) {
        break missingId;
      }

      id = R.id.correct;
      TextView correct = ViewBindings.findChildViewById(rootView, id);
      if (correct == null) {
        break missingId;
      }

      id = R.id.incorrect;
      TextView incorrect = ViewBindings.findChildViewById(rootView, id);
      if (incorrect == null) {
        break missingId;
      }

      id = R.id.non_graded;
      TextView nonGraded = ViewBindings.findChildViewById(rootView, id);
      if (nonGraded == null) {
        break missingId;
      }

      return new TestResultsScreenAnswersLegendBinding((LinearLayout) rootView, answersTitle,
          correct, incorrect, nonGraded);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
