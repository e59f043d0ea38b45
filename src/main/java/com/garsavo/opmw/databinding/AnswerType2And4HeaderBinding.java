/*
 * Binds the answer_type_2_and_4_header layout, whose LinearLayout root holds a question image and
 * a question text view. It uses the same question_type_2 ids as answer_type_2_and_4. inflate
 * builds the tree and delegates to bind, which searches for the two children and throws, naming
 * the missing id, if either is absent.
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

public final class AnswerType2And4HeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Points at the root LinearLayout, the same object getRoot returns; it is unrelated to the
   * parent argument of inflate.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final ImageView questionType2Image;

  @NonNull
  public final TextView questionType2Text;

  private AnswerType2And4HeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout parent,
      @NonNull ImageView questionType2Image, @NonNull TextView questionType2Text) {
    this.rootView = rootView;
    this.parent = parent;
    this.questionType2Image = questionType2Image;
    this.questionType2Text = questionType2Text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType2And4HeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnswerType2And4HeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here; when attachToParent is true, the next lines add the root to parent
    // themselves.
    View root = inflater.inflate(R.layout.answer_type_2_and_4_header, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType2And4HeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken directly from the root before id is ever assigned, so this step cannot reach the
      // error path; a root that is not a LinearLayout throws ClassCastException instead.
      LinearLayout parent = (LinearLayout) rootView;

      // The image is checked before the text, so if both are missing only the image id is
      // reported.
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

      return new AnswerType2And4HeaderBinding((LinearLayout) rootView, parent, questionType2Image,
          questionType2Text);
    }
    // The id left in place by the failed lookup is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
