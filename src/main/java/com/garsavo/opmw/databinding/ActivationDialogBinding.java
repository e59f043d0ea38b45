/*
 * Binds the activation dialog layout, a ScrollView holding the activationCode field, the
 * getregcode, register and scanQRbtn buttons, a progress bar with detail text, a divider, two
 * LinearLayout containers and a text view. bind looks up all ten children by id in a fixed order.
 * It either returns a binding with every field set or throws, naming the first missing id. inflate
 * builds the tree first and then calls bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ActivationDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText activationCode;

  @NonNull
  public final View divider;

  @NonNull
  public final Button getregcode;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressDetail;

  @NonNull
  public final LinearLayout regfieldContainer;

  @NonNull
  public final Button register;

  @NonNull
  public final LinearLayout registration;

  @NonNull
  public final Button scanQRbtn;

  @NonNull
  public final TextView text;

  /**
   * Private, so every instance passes through bind's checks.
   */
  private ActivationDialogBinding(@NonNull ScrollView rootView, @NonNull EditText activationCode,
      @NonNull View divider, @NonNull Button getregcode, @NonNull ProgressBar progressBar,
      @NonNull TextView progressDetail, @NonNull LinearLayout regfieldContainer,
      @NonNull Button register, @NonNull LinearLayout registration, @NonNull Button scanQRbtn,
      @NonNull TextView text) {
    this.rootView = rootView;
    this.activationCode = activationCode;
    this.divider = divider;
    this.getregcode = getregcode;
    this.progressBar = progressBar;
    this.progressDetail = progressDetail;
    this.regfieldContainer = regfieldContainer;
    this.register = register;
    this.registration = registration;
    this.scanQRbtn = scanQRbtn;
    this.text = text;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached form, with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters here, but attachment waits for addView, so the view
    // handed to bind is the inflated layout rather than the parent.
    View root = inflater.inflate(R.layout.activation_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivationDialogBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup means a break leaves it on the failing view's id, for example
    // R.id.register when that button is absent, and the later lookups are skipped.
    missingId: {
      id = R.id.activation_code;
      EditText activationCode = ViewBindings.findChildViewById(rootView, id);
      if (activationCode == null) {
        break missingId;
      }

      // divider is looked up as a plain View, so a view of any type with this id satisfies it.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.getregcode;
      Button getregcode = ViewBindings.findChildViewById(rootView, id);
      if (getregcode == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_detail;
      TextView progressDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressDetail == null) {
        break missingId;
      }

      id = R.id.regfieldContainer;
      LinearLayout regfieldContainer = ViewBindings.findChildViewById(rootView, id);
      if (regfieldContainer == null) {
        break missingId;
      }

      id = R.id.register;
      Button register = ViewBindings.findChildViewById(rootView, id);
      if (register == null) {
        break missingId;
      }

      id = R.id.registration;
      LinearLayout registration = ViewBindings.findChildViewById(rootView, id);
      if (registration == null) {
        break missingId;
      }

      id = R.id.scanQRbtn;
      Button scanQRbtn = ViewBindings.findChildViewById(rootView, id);
      if (scanQRbtn == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // Casting to ScrollView throws ClassCastException when bind is given a root of another type.
      return new ActivationDialogBinding((ScrollView) rootView, activationCode, divider, getregcode,
          progressBar, progressDetail, regfieldContainer, register, registration, scanQRbtn, text);
    }
    // The message uses the full resource name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
