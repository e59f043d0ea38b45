/*
 * Binds the answer_type_2_and_4_list layout: a LinearLayout root, exposed both through getRoot and
 * as answerType2ListContainer, and a ListView found beneath it. inflate builds the tree and passes
 * it to bind. bind throws if the list is missing.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AnswerType2And4ListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView answerType2List;

  /**
   * Same object as the root; bind casts rather than searches, so this container can never be
   * reported missing.
   */
  @NonNull
  public final LinearLayout answerType2ListContainer;

  private AnswerType2And4ListBinding(@NonNull LinearLayout rootView,
      @NonNull ListView answerType2List, @NonNull LinearLayout answerType2ListContainer) {
    this.rootView = rootView;
    this.answerType2List = answerType2List;
    this.answerType2ListContainer = answerType2ListContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnswerType2And4ListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnswerType2And4ListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, LayoutInflater returns the LinearLayout itself, and attaching
    // happens below only when requested.
    View root = inflater.inflate(R.layout.answer_type_2_and_4_list, parent, false);
    // A null parent combined with attachToParent true makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnswerType2And4ListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup that can fail, so any missing-view exception from bind names
      // answer_type_2_list.
      id = R.id.answer_type_2_list;
      ListView answerType2List = ViewBindings.findChildViewById(rootView, id);
      if (answerType2List == null) {
        break missingId;
      }

      LinearLayout answerType2ListContainer = (LinearLayout) rootView;

      return new AnswerType2And4ListBinding((LinearLayout) rootView, answerType2List,
          answerType2ListContainer);
    }
    // Builds the exception text from the resource name of the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
