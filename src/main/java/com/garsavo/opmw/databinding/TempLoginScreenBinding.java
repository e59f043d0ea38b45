/*
 * Binds the login layout's views to typed fields: a LinearLayout root holding server, login and
 * password fields, a remember-me checkbox and a submit button. Either inflate overload creates the
 * layout and hands its root to bind. bind looks up each required view by ID and passes them to the
 * private constructor. Callers then read the public fields and use getRoot as the content view,
 * and each binding stays tied to the one view tree it was built from.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class TempLoginScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button submitButton;

  @NonNull
  public final EditText userLogin;

  @NonNull
  public final EditText userPassword;

  @NonNull
  public final CheckBox userRememberMe;

  @NonNull
  public final EditText userServer;

  private TempLoginScreenBinding(@NonNull LinearLayout rootView, @NonNull Button submitButton,
      @NonNull EditText userLogin, @NonNull EditText userPassword,
      @NonNull CheckBox userRememberMe, @NonNull EditText userServer) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.userLogin = userLogin;
    this.userPassword = userPassword;
    this.userRememberMe = userRememberMe;
    this.userServer = userServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TempLoginScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TempLoginScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below, so attachToParent set to true needs a non-null parent, or addView fails
    // on null.
    View root = inflater.inflate(R.layout.temp_login_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TempLoginScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each required view is looked up in order, with id set first. The first one not found breaks
    // out of this block with id still naming it, so only that one is reported even if several are
    // missing.
    missingId: {
      id = R.id.submit_button;
      Button submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.user_login;
      EditText userLogin = ViewBindings.findChildViewById(rootView, id);
      if (userLogin == null) {
        break missingId;
      }

      id = R.id.user_password;
      EditText userPassword = ViewBindings.findChildViewById(rootView, id);
      if (userPassword == null) {
        break missingId;
      }

      id = R.id.user_remember_me;
      CheckBox userRememberMe = ViewBindings.findChildViewById(rootView, id);
      if (userRememberMe == null) {
        break missingId;
      }

      id = R.id.user_server;
      EditText userServer = ViewBindings.findChildViewById(rootView, id);
      if (userServer == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Any other root type fails here with
      // a ClassCastException rather than the missing-view error.
      return new TempLoginScreenBinding((LinearLayout) rootView, submitButton, userLogin,
          userPassword, userRememberMe, userServer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message reads like "Missing required view with ID: com.garsavo.opmw:id/user_server".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
