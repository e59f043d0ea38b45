/*
 * Binds the forum post layout: a linear root holding a checkbox, its text label, an instructions
 * text, a character-count text and an editable text field. Either inflate overload leads into
 * bind, which checks all five child ids in order. It builds the immutable binding only when every
 * one is found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ForumPostBinding implements ViewBinding {
  /**
   * The root passed to bind, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkTwitter;

  @NonNull
  public final TextView checkTwitterTextValue;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final TextView messageCharacterCount;

  @NonNull
  public final EditText userText;

  private ForumPostBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkTwitter,
      @NonNull TextView checkTwitterTextValue, @NonNull TextView instructions,
      @NonNull TextView messageCharacterCount, @NonNull EditText userText) {
    this.rootView = rootView;
    this.checkTwitter = checkTwitter;
    this.checkTwitterTextValue = checkTwitterTextValue;
    this.instructions = instructions;
    this.messageCharacterCount = messageCharacterCount;
    this.userText = userText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForumPostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and with no parent to supply layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForumPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so bind always gets the layout root and not the
    // parent. A null parent with attachToParent true ends in a NullPointerException.
    View root = inflater.inflate(R.layout.forum_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForumPostBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // Lookups run in declaration order, so when several views are missing, only the first is
    // named; check_twitter is reported before user_text.
    missingId: {
      id = R.id.check_twitter;
      CheckBox checkTwitter = ViewBindings.findChildViewById(rootView, id);
      if (checkTwitter == null) {
        break missingId;
      }

      id = R.id.check_twitter_text_value;
      TextView checkTwitterTextValue = ViewBindings.findChildViewById(rootView, id);
      if (checkTwitterTextValue == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.message_character_count;
      TextView messageCharacterCount = ViewBindings.findChildViewById(rootView, id);
      if (messageCharacterCount == null) {
        break missingId;
      }

      id = R.id.user_text;
      EditText userText = ViewBindings.findChildViewById(rootView, id);
      if (userText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ForumPostBinding((LinearLayout) rootView, checkTwitter, checkTwitterTextValue,
          instructions, messageCharacterCount, userText);
    }
    // The lookup that broke out left its id in id, and that id is turned into a resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
