/*
 * Binds the answer_type_4 layout, whose root is a LinearLayout, to a ListView, a question TextView
 * and a ScrollView, all found by id beneath the root. inflate builds the tree and delegates to
 * bind. bind searches for the three children in order and throws before construction, naming the
 * first missing id, if any is absent.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AnswerType4Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView answerType4List;

  @NonNull
  public final TextView questionType4Text;

  /**
   * Unlike scroll2Id in AnswerType2And4Binding, this ScrollView is a descendant found by id rather
   * than the root itself, so it can be reported missing.
   */
  @NonNull
  public final ScrollView scroll4Id;

  private AnswerType4Binding(@NonNull LinearLayout rootView, @NonNull ListView answerType4List,
      @NonNull TextView questionType4Text, @NonNull ScrollView scroll4Id) {
    this.rootView = rootView;
    this.answerType4List = answerType4List;
    this.questionType4Text = questionType4Text;
    this.scroll4Id = scroll4Id;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnswerType4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so that the LinearLayout root itself is returned; the next
    // lines attach it when asked.
    View root = inflater.inflate(R.layout.answer_type_4, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run list, then text, then scroll view; if two are missing, only the first of them
      // in that order appears in the message.
      id = R.id.answer_type_4_list;
      ListView answerType4List = ViewBindings.findChildViewById(rootView, id);
      if (answerType4List == null) {
        break missingId;
      }

      id = R.id.question_type_4_text;
      TextView questionType4Text = ViewBindings.findChildViewById(rootView, id);
      if (questionType4Text == null) {
        break missingId;
      }

      id = R.id.scroll_4_id;
      ScrollView scroll4Id = ViewBindings.findChildViewById(rootView, id);
      if (scroll4Id == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all three children are found, and a root of another
      // class throws ClassCastException.
      return new AnswerType4Binding((LinearLayout) rootView, answerType4List, questionType4Text,
          scroll4Id);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
