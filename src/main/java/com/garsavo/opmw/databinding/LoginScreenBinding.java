/*
 * Binds the login_screen layout, whose RelativeLayout root holds a ViewFlipper, a button row, a
 * version label and two embedded sub-layouts that are exposed as binding objects of their own.
 * bind looks up each child by ID in a fixed order. For the views with IDs first and second, it
 * passes the found view on to ActivationDialogBinding.bind and LoginManuallyBinding.bind, so a
 * single call also resolves those nested trees. A missing view ends in a NullPointerException
 * naming its resource ID, and inflate only creates the tree before deferring to bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

@SuppressWarnings("all")
public final class LoginScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final Button demoLoginButton;

  /**
   * A binding object rather than a View; the views inside it are reached through its own fields.
   */
  @NonNull
  public final ActivationDialogBinding first;

  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final Button manualLoginButton;

  /**
   * Refers to the same object as rootView, because bind takes it straight from the root instead of
   * searching for it.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final Button registrationButton;

  /**
   * Gives access to the manual login form inside this screen through the fields of
   * LoginManuallyBinding.
   */
  @NonNull
  public final LoginManuallyBinding second;

  @NonNull
  public final TextView versionNumber;

  private LoginScreenBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout buttonRow,
      @NonNull Button demoLoginButton, @NonNull ActivationDialogBinding first,
      @NonNull ViewFlipper flipper, @NonNull Button manualLoginButton,
      @NonNull RelativeLayout parent, @NonNull Button registrationButton,
      @NonNull LoginManuallyBinding second, @NonNull TextView versionNumber) {
    this.rootView = rootView;
    this.buttonRow = buttonRow;
    this.demoLoginButton = demoLoginButton;
    this.first = first;
    this.flipper = flipper;
    this.manualLoginButton = manualLoginButton;
    this.parent = parent;
    this.registrationButton = registrationButton;
    this.second = second;
    this.versionNumber = versionNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the inflated root is returned; if attachToParent is
    // requested, addView attaches it, and a null parent then throws.
    View root = inflater.inflate(R.layout.login_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginScreenBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits at the first missing view, leaving id set to that view's ID for the
    // error path below.
    missingId: {
      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.demo_login_button;
      Button demoLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (demoLoginButton == null) {
        break missingId;
      }

      id = R.id.first;
      View first = ViewBindings.findChildViewById(rootView, id);
      if (first == null) {
        break missingId;
      }
      // The nested bind runs immediately. If it throws, the exception passes straight out of this
      // method, and the later lookups from flipper onward are never made.
      ActivationDialogBinding binding_first = ActivationDialogBinding.bind(first);

      id = R.id.flipper;
      ViewFlipper flipper = ViewBindings.findChildViewById(rootView, id);
      if (flipper == null) {
        break missingId;
      }

      id = R.id.manual_login_button;
      Button manualLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (manualLoginButton == null) {
        break missingId;
      }

      // The layout's root serves as the parent field, so no lookup is made; a root of another type
      // fails here with ClassCastException.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.registration_button;
      Button registrationButton = ViewBindings.findChildViewById(rootView, id);
      if (registrationButton == null) {
        break missingId;
      }

      id = R.id.second;
      View second = ViewBindings.findChildViewById(rootView, id);
      if (second == null) {
        break missingId;
      }
      // LoginManuallyBinding.bind casts this view to ScrollView and checks its nineteen IDs in
      // order. The first one missing throws, naming that ID, before version_number is checked
      // here.
      LoginManuallyBinding binding_second = LoginManuallyBinding.bind(second);

      id = R.id.version_number;
      TextView versionNumber = ViewBindings.findChildViewById(rootView, id);
      if (versionNumber == null) {
        break missingId;
      }

      return new LoginScreenBinding((RelativeLayout) rootView, buttonRow, demoLoginButton,
          binding_first, flipper, manualLoginButton, parent, registrationButton, binding_second,
          versionNumber);
    }
    // Reached only through a break, with id holding the failed lookup's ID, which is turned into a
    // readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
