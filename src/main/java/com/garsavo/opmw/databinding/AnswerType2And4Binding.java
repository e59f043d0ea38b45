/*
 * Binds the answer_type_2_and_4 layout, whose root is a ScrollView. It exposes a ListView, an
 * ImageView and a TextView, plus the root again under a second field name. inflate builds the tree
 * and hands it to bind. bind looks up the three children in order and throws, naming the first
 * missing id, if any of them is not found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AnswerType2And4Binding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ListView answerType2List;

  @NonNull
  public final ImageView questionType2Image;

  @NonNull
  public final TextView questionType2Text;

  /**
   * Same object as the private root: bind fills it by casting rootView, not by searching, so
   * scroll2Id and getRoot() always return the same instance.
   */
  @NonNull
  public final ScrollView scroll2Id;

  private AnswerType2And4Binding(@NonNull ScrollView rootView, @NonNull ListView answerType2List,
      @NonNull ImageView questionType2Image, @NonNull TextView questionType2Text,
      @NonNull ScrollView scroll2Id) {
    this.rootView = rootView;
    this.answerType2List = answerType2List;
    this.questionType2Image = questionType2Image;
    this.questionType2Text = questionType2Text;
    this.scroll2Id = scroll2Id;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType2And4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnswerType2And4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so that the ScrollView itself comes back; when requested,
    // attaching is done manually on the next lines.
    View root = inflater.inflate(R.layout.answer_type_2_and_4, parent, false);
    // attachToParent true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType2And4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup sets id first, so a missing list, image or text view is the one reported.
      id = R.id.answer_type_2_list;
      ListView answerType2List = ViewBindings.findChildViewById(rootView, id);
      if (answerType2List == null) {
        break missingId;
      }

      id = R.id.question_type_2_image;
      ImageView questionType2Image = ViewBindings.findChildViewById(rootView, id);
      if (questionType2Image == null) {
        break missingId;
      }

      id = R.id.question_type_2_text;
      TextView questionType2Text = ViewBindings.findChildViewById(rootView, id);
      if (questionType2Text == null) {
        break missingId;
      }

      // Taken from the root rather than searched for, so it can never be reported missing; a root
      // that is not a ScrollView throws ClassCastException here.
      ScrollView scroll2Id = (ScrollView) rootView;

      return new AnswerType2And4Binding((ScrollView) rootView, answerType2List, questionType2Image,
          questionType2Text, scroll2Id);
    }
    // Reached only through a break; the resource name of the last id set becomes the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
