/*
 * Binds the layout for one question on the results screen, a LinearLayout root with a
 * question-number TextView and a question-text TextView. Callers get an instance from an inflate
 * overload, or from bind on an existing view, and then set the two text fields. bind throws a
 * NullPointerException naming the first of the two IDs it can't find.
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

public final class TestResultsScreenAnswerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView questionNumber;

  @NonNull
  public final TextView questionText;

  private TestResultsScreenAnswerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView questionNumber, @NonNull TextView questionText) {
    this.rootView = rootView;
    this.questionNumber = questionNumber;
    this.questionText = questionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root with no parent layout params, so the caller adds it to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent set to true the view is added at the end of parent, so a null parent
    // then fails at addView.
    View root = inflater.inflate(R.layout.test_results_screen_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenAnswerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.question_number;
      TextView questionNumber = ViewBindings.findChildViewById(rootView, id);
      if (questionNumber == null) {
        break missingId;
      }

      id = R.id.question_text;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // Both lookups succeeded by this point, but the root must also be a LinearLayout or this
      // cast throws.
      return new TestResultsScreenAnswerBinding((LinearLayout) rootView, questionNumber,
          questionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
