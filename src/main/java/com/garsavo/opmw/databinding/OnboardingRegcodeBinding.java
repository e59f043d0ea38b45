/*
 * Binds the onboarding_regcode layout to typed final fields. Its LinearLayout root holds a title,
 * a description, an image in a container, a progress bar, a QR button, a QRCodeReaderView from the
 * qrcodereaderview library, and an EditText for the registration code. inflate creates the tree
 * and passes its root to bind. bind looks up eight children by id and takes main from the root. It
 * throws a NullPointerException naming the first missing id, or builds the binding once all are
 * found.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.garsavo.opmw.R;

public final class OnboardingRegcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageButton qrBtn;

  /**
   * The view comes from an external library. If a layout holds a view of another class under this
   * id, bind fails with a ClassCastException at the lookup instead of reporting it missing.
   */
  @NonNull
  public final QRCodeReaderView qrdecoderview;

  @NonNull
  public final EditText registrationCode;

  @NonNull
  public final TextView title;

  private OnboardingRegcodeBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView image, @NonNull RelativeLayout imageContainer, @NonNull LinearLayout main,
      @NonNull ProgressBar progressBar, @NonNull ImageButton qrBtn,
      @NonNull QRCodeReaderView qrdecoderview, @NonNull EditText registrationCode,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.imageContainer = imageContainer;
    this.main = main;
    this.progressBar = progressBar;
    this.qrBtn = qrBtn;
    this.qrdecoderview = qrdecoderview;
    this.registrationCode = registrationCode;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingRegcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes are ignored until the caller attaches the
    // view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingRegcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always done by hand after inflating, so bind works on the new root. When
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.onboarding_regcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingRegcodeBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // Children are searched from description to title in the order written. For example, if qrBtn
    // and title are both missing, the exception names qrBtn.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_container;
      RelativeLayout imageContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageContainer == null) {
        break missingId;
      }

      // main is the root itself, not a child, so no null check or id update applies here, and a
      // break further on still names the failed lookup.
      LinearLayout main = (LinearLayout) rootView;

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.qrBtn;
      ImageButton qrBtn = ViewBindings.findChildViewById(rootView, id);
      if (qrBtn == null) {
        break missingId;
      }

      id = R.id.qrdecoderview;
      QRCodeReaderView qrdecoderview = ViewBindings.findChildViewById(rootView, id);
      if (qrdecoderview == null) {
        break missingId;
      }

      id = R.id.registration_code;
      EditText registrationCode = ViewBindings.findChildViewById(rootView, id);
      if (registrationCode == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The cast needs the root to be a LinearLayout.
      return new OnboardingRegcodeBinding((LinearLayout) rootView, description, image,
          imageContainer, main, progressBar, qrBtn, qrdecoderview, registrationCode, title);
    }
    // Only a break reaches this line. The id of the first missing view becomes its full resource
    // name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
