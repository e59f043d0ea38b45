/*
 * Wraps an inflated answer_type_5 layout, whose root is a ScrollView, in an object holding typed,
 * non-null references to its date picker, inner container, question image and question text. The
 * inflate methods build the view tree and pass it to bind, which looks up each child by id and
 * either builds the binding or throws, naming the first id it could not find.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;
import com.garsavo.opmw.ui.CustomDatePicker;

public final class AnswerType5Binding implements ViewBinding {
  /**
   * Returned by getRoot; scrollviewContainer holds this same ScrollView object, because bind
   * passes the cast root for both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CustomDatePicker answerType5Date;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final ImageView questionType5Image;

  @NonNull
  public final TextView questionType5Text;

  @NonNull
  public final ScrollView scrollviewContainer;

  private AnswerType5Binding(@NonNull ScrollView rootView,
      @NonNull CustomDatePicker answerType5Date, @NonNull LinearLayout innerContainer,
      @NonNull ImageView questionType5Image, @NonNull TextView questionType5Text,
      @NonNull ScrollView scrollviewContainer) {
    this.rootView = rootView;
    this.answerType5Date = answerType5Date;
    this.innerContainer = innerContainer;
    this.questionType5Image = questionType5Image;
    this.questionType5Text = questionType5Text;
    this.scrollviewContainer = scrollviewContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so the root gets layout params that suit it; attaching is
   * done by hand afterwards, so parent must be non-null whenever attachToParent is true.
   */
  @NonNull
  public static AnswerType5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.answer_type_5, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType5Binding bind(@NonNull View rootView) {
    // Set just before each lookup, so when a lookup fails it still holds the id that was not
    // found.
    int id;
    missingId: {
      id = R.id.answer_type_5_date;
      CustomDatePicker answerType5Date = ViewBindings.findChildViewById(rootView, id);
      if (answerType5Date == null) {
        break missingId;
      }

      id = R.id.inner_container;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.question_type_5_image;
      ImageView questionType5Image = ViewBindings.findChildViewById(rootView, id);
      if (questionType5Image == null) {
        break missingId;
      }

      id = R.id.question_type_5_text;
      TextView questionType5Text = ViewBindings.findChildViewById(rootView, id);
      if (questionType5Text == null) {
        break missingId;
      }

      // findChildViewById searches below rootView but not rootView itself, so the root container
      // is taken by a cast, which throws ClassCastException if the view is not a ScrollView.
      ScrollView scrollviewContainer = (ScrollView) rootView;

      return new AnswerType5Binding((ScrollView) rootView, answerType5Date, innerContainer,
          questionType5Image, questionType5Text, scrollviewContainer);
    }
    // Lookups run in a fixed order, so only the first missing view is reported; if the image is
    // absent, id holds R.id.question_type_5_image and the message ends with that resource's full
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
