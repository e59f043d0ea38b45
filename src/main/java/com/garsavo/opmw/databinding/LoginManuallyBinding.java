/*
 * Holds direct references to the views of the login_manually layout, so callers can reach its
 * input fields, buttons and labels without repeated lookups. inflate builds the view tree from
 * R.layout.login_manually and passes the new root to bind, and bind can also be called on a tree
 * that already exists. bind resolves nineteen child IDs in a fixed order, then hands the views and
 * the ScrollView root to the private constructor, which only stores them. All fields are final, so
 * one binding describes one view tree for its whole life.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

@SuppressWarnings("all")
public final class LoginManuallyBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; typed ScrollView because bind casts the root to
   * that type before construction.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is non-null once an instance exists, because bind throws before
   * reaching the constructor if any lookup returns null.
   */
  @NonNull
  public final ImageView avatarlayers;

  @NonNull
  public final TextView changePassword;

  @NonNull
  public final RelativeLayout headerWrapper;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final TextView loginPasswordText;

  @NonNull
  public final EditText loginServer;

  @NonNull
  public final TextView loginServerText;

  @NonNull
  public final EditText loginUser;

  @NonNull
  public final TextView loginUserText;

  @NonNull
  public final TextView openid;

  @NonNull
  public final TextView otherOptionsText;

  @NonNull
  public final TextView resync;

  @NonNull
  public final TextView selectLanguage;

  @NonNull
  public final TextView ssoSubstitute;

  @NonNull
  public final ImageView userAvatar;

  @NonNull
  public final TextView userName;

  @NonNull
  public final TextView userTitle;

  @NonNull
  public final TextView wipeDevice;

  /**
   * Private, so instances come only from bind; it performs no checks of its own and relies on bind
   * having verified every view.
   */
  private LoginManuallyBinding(@NonNull ScrollView rootView, @NonNull ImageView avatarlayers,
      @NonNull TextView changePassword, @NonNull RelativeLayout headerWrapper,
      @NonNull Button loginButton, @NonNull EditText loginPassword,
      @NonNull TextView loginPasswordText, @NonNull EditText loginServer,
      @NonNull TextView loginServerText, @NonNull EditText loginUser,
      @NonNull TextView loginUserText, @NonNull TextView openid,
      @NonNull TextView otherOptionsText, @NonNull TextView resync,
      @NonNull TextView selectLanguage, @NonNull TextView ssoSubstitute,
      @NonNull ImageView userAvatar, @NonNull TextView userName, @NonNull TextView userTitle,
      @NonNull TextView wipeDevice) {
    this.rootView = rootView;
    this.avatarlayers = avatarlayers;
    this.changePassword = changePassword;
    this.headerWrapper = headerWrapper;
    this.loginButton = loginButton;
    this.loginPassword = loginPassword;
    this.loginPasswordText = loginPasswordText;
    this.loginServer = loginServer;
    this.loginServerText = loginServerText;
    this.loginUser = loginUser;
    this.loginUserText = loginUserText;
    this.openid = openid;
    this.otherOptionsText = otherOptionsText;
    this.resync = resync;
    this.selectLanguage = selectLanguage;
    this.ssoSubstitute = ssoSubstitute;
    this.userAvatar = userAvatar;
    this.userName = userName;
    this.userTitle = userTitle;
    this.wipeDevice = wipeDevice;
  }

  /**
   * Returns the narrower ScrollView type instead of View, so callers can use scroll methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginManuallyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no ViewGroup from which to build layout parameters for
    // the root, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginManuallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here even when attachToParent is true, so the inflater returns the inflated
    // root itself rather than the parent; the parent is still used to build the root's layout
    // parameters, and attaching is done separately below.
    View root = inflater.inflate(R.layout.login_manually, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this call throws NullPointerException, so
      // callers asking to attach must supply a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginManuallyBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID of the lookup
    // that failed.
    int id;
    // Every failed lookup breaks out of this block, skipping the return and falling through to the
    // error path. Lookups run in a fixed order and stop at the first miss: if login_button and
    // wipe_device were both absent, login_button would be reported and wipe_device never checked.
    missingId: {
      // id is assigned before each lookup so the error path can name exactly the view that was not
      // found.
      id = R.id.avatarlayers;
      ImageView avatarlayers = ViewBindings.findChildViewById(rootView, id);
      if (avatarlayers == null) {
        break missingId;
      }

      id = R.id.change_password;
      TextView changePassword = ViewBindings.findChildViewById(rootView, id);
      if (changePassword == null) {
        break missingId;
      }

      id = R.id.header_wrapper;
      RelativeLayout headerWrapper = ViewBindings.findChildViewById(rootView, id);
      if (headerWrapper == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_password_text;
      TextView loginPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (loginPasswordText == null) {
        break missingId;
      }

      id = R.id.login_server;
      EditText loginServer = ViewBindings.findChildViewById(rootView, id);
      if (loginServer == null) {
        break missingId;
      }

      id = R.id.login_server_text;
      TextView loginServerText = ViewBindings.findChildViewById(rootView, id);
      if (loginServerText == null) {
        break missingId;
      }

      id = R.id.login_user;
      EditText loginUser = ViewBindings.findChildViewById(rootView, id);
      if (loginUser == null) {
        break missingId;
      }

      id = R.id.login_user_text;
      TextView loginUserText = ViewBindings.findChildViewById(rootView, id);
      if (loginUserText == null) {
        break missingId;
      }

      id = R.id.openid;
      TextView openid = ViewBindings.findChildViewById(rootView, id);
      if (openid == null) {
        break missingId;
      }

      id = R.id.other_options_text;
      TextView otherOptionsText = ViewBindings.findChildViewById(rootView, id);
      if (otherOptionsText == null) {
        break missingId;
      }

      id = R.id.resync;
      TextView resync = ViewBindings.findChildViewById(rootView, id);
      if (resync == null) {
        break missingId;
      }

      id = R.id.select_language;
      TextView selectLanguage = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguage == null) {
        break missingId;
      }

      id = R.id.sso_substitute;
      TextView ssoSubstitute = ViewBindings.findChildViewById(rootView, id);
      if (ssoSubstitute == null) {
        break missingId;
      }

      id = R.id.user_avatar;
      ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_title;
      TextView userTitle = ViewBindings.findChildViewById(rootView, id);
      if (userTitle == null) {
        break missingId;
      }

      id = R.id.wipe_device;
      TextView wipeDevice = ViewBindings.findChildViewById(rootView, id);
      if (wipeDevice == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a root that is not a ScrollView raises
      // ClassCastException instead of the missing-view error.
      return new LoginManuallyBinding((ScrollView) rootView, avatarlayers, changePassword,
          headerWrapper, loginButton, loginPassword, loginPasswordText, loginServer,
          loginServerText, loginUser, loginUserText, openid, otherOptionsText, resync,
          selectLanguage, ssoSubstitute, userAvatar, userName, userTitle, wipeDevice);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so that is the exception type a caller
    // of bind or inflate would catch.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
