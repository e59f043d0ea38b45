/*
 * Binds one answer row on the results screen: a LinearLayout root holding a bullet ImageView, left
 * and right indicator ImageViews and the answer TextView. The inflate overloads create the row and
 * pass it to bind, which looks up the four child views in order and reuses the root as
 * answerRowContainer. bind throws a NullPointerException naming the first ID not found. Callers
 * read the fields to set the text and indicator images.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class TestResultsScreenAnswerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView answerRowBullet;

  /**
   * Aliases rootView: it is the root cast in bind, not a separate child view.
   */
  @NonNull
  public final LinearLayout answerRowContainer;

  @NonNull
  public final ImageView answerRowLeftIndicator;

  @NonNull
  public final ImageView answerRowRightIndicator;

  @NonNull
  public final TextView answerText;

  private TestResultsScreenAnswerRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView answerRowBullet, @NonNull LinearLayout answerRowContainer,
      @NonNull ImageView answerRowLeftIndicator, @NonNull ImageView answerRowRightIndicator,
      @NonNull TextView answerText) {
    this.rootView = rootView;
    this.answerRowBullet = answerRowBullet;
    this.answerRowContainer = answerRowContainer;
    this.answerRowLeftIndicator = answerRowLeftIndicator;
    this.answerRowRightIndicator = answerRowRightIndicator;
    this.answerText = answerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenAnswerRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenAnswerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false gives the row layout params from parent without
    // adding it. The row is added below only when attachToParent is true, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.test_results_screen_answer_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenAnswerRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The bullet is checked first, so a layout lacking both the bullet and the answer text is
      // reported by the bullet's ID.
      id = R.id.answer_row_bullet;
      ImageView answerRowBullet = ViewBindings.findChildViewById(rootView, id);
      if (answerRowBullet == null) {
        break missingId;
      }

      // The cast comes after the bullet lookup, so a non-LinearLayout root with a missing bullet
      // still reports the missing ID rather than failing the cast.
      LinearLayout answerRowContainer = (LinearLayout) rootView;

      id = R.id.answer_row_left_indicator;
      ImageView answerRowLeftIndicator = ViewBindings.findChildViewById(rootView, id);
      if (answerRowLeftIndicator == null) {
        break missingId;
      }

      id = R.id.answer_row_right_indicator;
      ImageView answerRowRightIndicator = ViewBindings.findChildViewById(rootView, id);
      if (answerRowRightIndicator == null) {
        break missingId;
      }

      id = R.id.answer_text;
      TextView answerText = ViewBindings.findChildViewById(rootView, id);
      if (answerText == null) {
        break missingId;
      }

      return new TestResultsScreenAnswerRowBinding((LinearLayout) rootView, answerRowBullet,
          answerRowContainer, answerRowLeftIndicator, answerRowRightIndicator, answerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
