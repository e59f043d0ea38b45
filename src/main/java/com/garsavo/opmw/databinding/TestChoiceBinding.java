/*
 * Binds the test-choice layout, a LinearLayout root holding a title TextView and a ListView, to
 * typed fields. The inflate overloads create the layout and pass its root to bind, which requires
 * both views and otherwise throws a NullPointerException naming the first missing ID.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class TestChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView testChoiceTitle;

  @NonNull
  public final ListView testList;

  private TestChoiceBinding(@NonNull LinearLayout rootView, @NonNull TextView testChoiceTitle,
      @NonNull ListView testList) {
    this.rootView = rootView;
    this.testChoiceTitle = testChoiceTitle;
    this.testList = testList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the binding decides on attaching itself. With attachToParent
    // set to true, parent must be non-null.
    View root = inflater.inflate(R.layout.test_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestChoiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The title is checked before the list, so if both are absent the message names the title's
    // ID.
    missingId: {
      id = R.id.test_choice_title;
      TextView testChoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (testChoiceTitle == null) {
        break missingId;
      }

      id = R.id.test_list;
      ListView testList = ViewBindings.findChildViewById(rootView, id);
      if (testList == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so this binding works only for layouts whose root is of
      // that type.
      return new TestChoiceBinding((LinearLayout) rootView, testChoiceTitle, testList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
