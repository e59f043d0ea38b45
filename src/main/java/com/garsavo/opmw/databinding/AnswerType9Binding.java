/*
 * Binds an inflated answer_type_9 layout to typed fields for a ScrollView root, an inner
 * container, a QR button, a question image, question text and an EditText. The inflate methods
 * produce the view tree and defer to bind. bind finds the children by id one after another and
 * builds the binding only when all are present. Otherwise it throws with the resource name of the
 * first id that was not found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AnswerType9Binding implements ViewBinding {
  /**
   * getRoot returns this; scrollviewContainer refers to the same ScrollView instance.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final Button qrBtn;

  @NonNull
  public final ImageView questionImage;

  @NonNull
  public final TextView questionText;

  @NonNull
  public final ScrollView scrollviewContainer;

  @NonNull
  public final EditText userText;

  private AnswerType9Binding(@NonNull ScrollView rootView, @NonNull LinearLayout innerContainer,
      @NonNull Button qrBtn, @NonNull ImageView questionImage, @NonNull TextView questionText,
      @NonNull ScrollView scrollviewContainer, @NonNull EditText userText) {
    this.rootView = rootView;
    this.innerContainer = innerContainer;
    this.qrBtn = qrBtn;
    this.questionImage = questionImage;
    this.questionText = questionText;
    this.scrollviewContainer = scrollviewContainer;
    this.userText = userText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType9Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attachToRoot false and adding the root afterwards means parent must not be null
   * when attachToParent is true; a supplied parent also shapes the root's layout params.
   */
  @NonNull
  public static AnswerType9Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.answer_type_9, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType9Binding bind(@NonNull View rootView) {
    // Updated before every lookup so the failure path can report which id was missing.
    int id;
    missingId: {
      id = R.id.inner_container;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.qrBtn;
      Button qrBtn = ViewBindings.findChildViewById(rootView, id);
      if (qrBtn == null) {
        break missingId;
      }

      id = R.id.question_image;
      ImageView questionImage = ViewBindings.findChildViewById(rootView, id);
      if (questionImage == null) {
        break missingId;
      }

      id = R.id.question_text;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // Because findChildViewById does not match the view passed in, the root is cast instead of
      // searched; a root of another type throws ClassCastException.
      ScrollView scrollviewContainer = (ScrollView) rootView;

      id = R.id.user_text;
      EditText userText = ViewBindings.findChildViewById(rootView, id);
      if (userText == null) {
        break missingId;
      }

      return new AnswerType9Binding((ScrollView) rootView, innerContainer, qrBtn, questionImage,
          questionText, scrollviewContainer, userText);
    }
    // Only the first missing view in lookup order is named; for example, a layout without qrBtn
    // stops at that lookup and the message carries qrBtn's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
