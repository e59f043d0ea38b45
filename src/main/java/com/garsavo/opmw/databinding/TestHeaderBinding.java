/*
 * Binds the test header layout, whose LinearLayout root holds a thumbnail ImageView, several label
 * and value TextViews, an optional inner LinearLayout and an included status column. bind looks up
 * each view below the root and hands the included view to StatuscolumnBinding.bind, so its own
 * views are reached through the nested sc binding. It throws a NullPointerException naming the
 * first required ID not found. The root serves twice, as getRoot's result and as the public top
 * field.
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

public final class TestHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Null when the layout has no view with this ID. Callers must check it before use, unlike every
   * other field here.
   */
  @Nullable
  public final LinearLayout innerTop;

  /**
   * A nested binding for the included status column, whose views are reached as sc's own fields
   * rather than through a plain View.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final TextView score;

  @NonNull
  public final TextView testScoreValue;

  @NonNull
  public final TextView testdescriptionValue;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView timesTaken;

  @NonNull
  public final TextView timesTakenValue;

  @NonNull
  public final TextView title;

  /**
   * Refers to the same object as rootView, set by casting the root in bind.
   */
  @NonNull
  public final LinearLayout top;

  @NonNull
  public final TextView type;

  @NonNull
  public final TextView typeValue;

  private TestHeaderBinding(@NonNull LinearLayout rootView, @Nullable LinearLayout innerTop,
      @NonNull StatuscolumnBinding sc, @NonNull TextView score, @NonNull TextView testScoreValue,
      @NonNull TextView testdescriptionValue, @NonNull ImageView thumb,
      @NonNull TextView timesTaken, @NonNull TextView timesTakenValue, @NonNull TextView title,
      @NonNull LinearLayout top, @NonNull TextView type, @NonNull TextView typeValue) {
    this.rootView = rootView;
    this.innerTop = innerTop;
    this.sc = sc;
    this.score = score;
    this.testScoreValue = testScoreValue;
    this.testdescriptionValue = testdescriptionValue;
    this.thumb = thumb;
    this.timesTaken = timesTaken;
    this.timesTakenValue = timesTakenValue;
    this.title = title;
    this.top = top;
    this.type = type;
    this.typeValue = typeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.test_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Optional view; may be null.
      LinearLayout innerTop = ViewBindings.findChildViewById(rootView, R.id.inner_top);

      id = R.id.sc;
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      // The found view is bound by the nested class before the remaining lookups. If that call
      // throws, score and the later IDs are never checked.
      StatuscolumnBinding binding_sc = StatuscolumnBinding.bind(sc);

      id = R.id.score;
      TextView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.test_score_value;
      TextView testScoreValue = ViewBindings.findChildViewById(rootView, id);
      if (testScoreValue == null) {
        break missingId;
      }

      id = R.id.testdescription_value;
      TextView testdescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (testdescriptionValue == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.times_taken;
      TextView timesTaken = ViewBindings.findChildViewById(rootView, id);
      if (timesTaken == null) {
        break missingId;
      }

      id = R.id.times_taken_value;
      TextView timesTakenValue = ViewBindings.findChildViewById(rootView, id);
      if (timesTakenValue == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is used as top directly instead of being looked up, so top and getRoot return the
      // same LinearLayout. This cast also fails if the root is not a LinearLayout.
      LinearLayout top = (LinearLayout) rootView;

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.type_value;
      TextView typeValue = ViewBindings.findChildViewById(rootView, id);
      if (typeValue == null) {
        break missingId;
      }

      return new TestHeaderBinding((LinearLayout) rootView, innerTop, binding_sc, score,
          testScoreValue, testdescriptionValue, thumb, timesTaken, timesTakenValue, title, top,
          type, typeValue);
    }
    // id holds whichever required ID was last assigned before the break, so the name looked up
    // here is the first missing view in the order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
