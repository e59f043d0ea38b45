/*
 * Binds an inflated answer_type_8 layout, rooted at a ScrollView, to fields for its inner
 * container, QR button, question image, question text and a user-editable text field. inflate
 * creates the views and hands them to bind. bind resolves each child by id in a fixed order and
 * returns the binding only when every lookup succeeds. On a failed lookup it throws
 * NullPointerException carrying the resource name of the missing id.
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

public final class AnswerType8Binding implements ViewBinding {
  /**
   * Exposed through getRoot; it is the same object as scrollviewContainer, since both come from
   * the one cast of the bound view.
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

  private AnswerType8Binding(@NonNull ScrollView rootView, @NonNull LinearLayout innerContainer,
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
  public static AnswerType8Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated unattached and then added manually, so a null parent with attachToParent
   * set cannot be attached; passing parent still lets the inflater size the root's layout params.
   */
  @NonNull
  public static AnswerType8Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.answer_type_8, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType8Binding bind(@NonNull View rootView) {
    // Tracks the id being looked up; after a break out of the labelled block it names the view
    // that was missing.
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

      // The root is not found by findChildViewById, which skips the view it is given, so it is
      // cast directly; a non-ScrollView root fails here with ClassCastException.
      ScrollView scrollviewContainer = (ScrollView) rootView;

      id = R.id.user_text;
      EditText userText = ViewBindings.findChildViewById(rootView, id);
      if (userText == null) {
        break missingId;
      }

      return new AnswerType8Binding((ScrollView) rootView, innerContainer, qrBtn, questionImage,
          questionText, scrollviewContainer, userText);
    }
    // For example, if every view but user_text is present, the loop breaks at the last lookup with
    // id equal to R.id.user_text, and that resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
