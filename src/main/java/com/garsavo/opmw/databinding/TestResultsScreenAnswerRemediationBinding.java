/*
 * Binds the remediation layout shown under an answer on the results screen: a LinearLayout root
 * with a title TextView and a text TextView. bind checks the two TextViews in order and also
 * exposes the root as remediationRow. If either TextView is missing, it throws a
 * NullPointerException naming the first missing ID.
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

public final class TestResultsScreenAnswerRemediationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, so hiding or styling this row acts on the whole inflated layout.
   */
  @NonNull
  public final LinearLayout remediationRow;

  @NonNull
  public final TextView remediationText;

  @NonNull
  public final TextView remediationTitle;

  private TestResultsScreenAnswerRemediationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout remediationRow, @NonNull TextView remediationText,
      @NonNull TextView remediationTitle) {
    this.rootView = rootView;
    this.remediationRow = remediationRow;
    this.remediationText = remediationText;
    this.remediationTitle = remediationTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenAnswerRemediationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenAnswerRemediationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the binding alone decides whether to attach. attachToParent set to true
    // then requires a non-null parent.
    View root = inflater.inflate(R.layout.test_results_screen_answer_remediation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenAnswerRemediationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Taken from the root by cast, not by lookup, so it can never be missing. A root that is not
      // a LinearLayout fails here with a ClassCastException before any ID is checked.
      LinearLayout remediationRow = (LinearLayout) rootView;

      id = R.id.remediation_text;
      TextView remediationText = ViewBindings.findChildViewById(rootView, id);
      if (remediationText == null) {
        break missingId;
      }

      id = R.id.remediation_title;
      TextView remediationTitle = ViewBindings.findChildViewById(rootView, id);
      if (remediationTitle == null) {
        break missingId;
      }

      return new TestResultsScreenAnswerRemediationBinding((LinearLayout) rootView, remediationRow,
          remediationText, remediationTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
