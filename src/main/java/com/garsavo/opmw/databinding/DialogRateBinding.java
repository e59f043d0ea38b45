/*
 * Binds the dialog_rate layout, whose LinearLayout root holds three TextViews, a RatingBar and an
 * EditText. inflate builds the view tree and hands it to bind. bind resolves each id in turn and
 * either returns a binding with all five views found or throws. The fields are final and set only
 * in the private constructor, so a binding can only come from bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class DialogRateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentInstructions;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final RatingBar rating;

  @NonNull
  public final TextView title;

  @NonNull
  public final EditText userText;

  private DialogRateBinding(@NonNull LinearLayout rootView, @NonNull TextView commentInstructions,
      @NonNull TextView instructions, @NonNull RatingBar rating, @NonNull TextView title,
      @NonNull EditText userText) {
    this.rootView = rootView;
    this.commentInstructions = commentInstructions;
    this.instructions = instructions;
    this.rating = rating;
    this.title = title;
    this.userText = userText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: with no parent, the root's layout params are not sized against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_rate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRateBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first miss. Because id is reassigned before
    // each one, the exception names the first missing view. For example, a layout lacking rating
    // reports rating even if user_text is also absent, since title and user_text are never
    // checked.
    missingId: {
      id = R.id.commentInstructions;
      TextView commentInstructions = ViewBindings.findChildViewById(rootView, id);
      if (commentInstructions == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.rating;
      RatingBar rating = ViewBindings.findChildViewById(rootView, id);
      if (rating == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.user_text;
      EditText userText = ViewBindings.findChildViewById(rootView, id);
      if (userText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new DialogRateBinding((LinearLayout) rootView, commentInstructions, instructions,
          rating, title, userText);
    }
    // The String shares the label's name without clashing, because Java keeps labels and variables
    // in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
