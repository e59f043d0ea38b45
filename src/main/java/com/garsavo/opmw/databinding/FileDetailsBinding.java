/*
 * Binds the file_details layout, whose ScrollView root holds three TextViews, two EditTexts and
 * two Buttons. inflate creates the tree and bind collects all seven views by id. Callers get
 * either a binding with every field set or a NullPointerException naming the first missing id.
 * getRoot returns the ScrollView itself.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FileDetailsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView filedescription;

  @NonNull
  public final EditText filedescriptionValue;

  @NonNull
  public final TextView filename;

  @NonNull
  public final TextView filenameText;

  @NonNull
  public final EditText filenameValue;

  @NonNull
  public final Button previewButton;

  @NonNull
  public final Button uploadButton;

  /**
   * Private, so instances come only from bind, which has already checked that no argument is null.
   */
  private FileDetailsBinding(@NonNull ScrollView rootView, @NonNull TextView filedescription,
      @NonNull EditText filedescriptionValue, @NonNull TextView filename,
      @NonNull TextView filenameText, @NonNull EditText filenameValue,
      @NonNull Button previewButton, @NonNull Button uploadButton) {
    this.rootView = rootView;
    this.filedescription = filedescription;
    this.filedescriptionValue = filedescriptionValue;
    this.filename = filename;
    this.filenameText = filenameText;
    this.filenameValue = filenameValue;
    this.previewButton = previewButton;
    this.uploadButton = uploadButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FileDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.file_details, parent, false);
    // A null parent here with attachToParent true throws at addView. The inflater itself never
    // attaches, because it was passed false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileDetailsBinding bind(@NonNull View rootView) {
    int id;
    // Ids are checked in a fixed order and checking stops at the first miss. For example, if
    // filename_text is missing, filename_value and both buttons are never looked up, and the
    // message names filename_text.
    missingId: {
      id = R.id.filedescription;
      TextView filedescription = ViewBindings.findChildViewById(rootView, id);
      if (filedescription == null) {
        break missingId;
      }

      id = R.id.filedescription_value;
      EditText filedescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (filedescriptionValue == null) {
        break missingId;
      }

      id = R.id.filename;
      TextView filename = ViewBindings.findChildViewById(rootView, id);
      if (filename == null) {
        break missingId;
      }

      id = R.id.filename_text;
      TextView filenameText = ViewBindings.findChildViewById(rootView, id);
      if (filenameText == null) {
        break missingId;
      }

      id = R.id.filename_value;
      EditText filenameValue = ViewBindings.findChildViewById(rootView, id);
      if (filenameValue == null) {
        break missingId;
      }

      // The two buttons are the last lookups, so their absence is only reported once all five text
      // views exist.
      id = R.id.preview_button;
      Button previewButton = ViewBindings.findChildViewById(rootView, id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.upload_button;
      Button uploadButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the layout is not a ScrollView.
      return new FileDetailsBinding((ScrollView) rootView, filedescription, filedescriptionValue,
          filename, filenameText, filenameValue, previewButton, uploadButton);
    }
    // id still holds the resource whose lookup returned null, so the message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
