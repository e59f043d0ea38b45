/*
 * Wraps one inflated upload-item layout and holds typed references to its seven child views, so
 * callers can skip repeated id lookups. Both inflate overloads end in bind, which finds every
 * child id under the root and then calls the private constructor. bind can also be called directly
 * on a view that was inflated elsewhere. Every field is final and set once, so a binding stays
 * tied to the view tree it was built from.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FileTransferManagerUploadItemBinding implements ViewBinding {
  /**
   * The layout root given to bind; it is private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final Button cancelUpload;

  @NonNull
  public final ToggleButton pauseUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView typeIcon;

  @NonNull
  public final Button uploadNow;

  private FileTransferManagerUploadItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView action, @NonNull Button cancelUpload, @NonNull ToggleButton pauseUpload,
      @NonNull ProgressBar progressBar, @NonNull TextView title, @NonNull ImageView typeIcon,
      @NonNull Button uploadNow) {
    this.rootView = rootView;
    this.action = action;
    this.cancelUpload = cancelUpload;
    this.pauseUpload = pauseUpload;
    this.progressBar = progressBar;
    this.title = title;
    this.typeIcon = typeIcon;
    this.uploadNow = uploadNow;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileTransferManagerUploadItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a parent and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileTransferManagerUploadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done below instead. So parent
    // must be non-null whenever attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.file_transfer_manager_upload_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileTransferManagerUploadItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    // A failed lookup breaks out of this block with id still set to the missing view's id, which
    // skips the return. For example, a layout without cancel_upload leaves id equal to
    // R.id.cancel_upload.
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.cancel_upload;
      Button cancelUpload = ViewBindings.findChildViewById(rootView, id);
      if (cancelUpload == null) {
        break missingId;
      }

      id = R.id.pause_upload;
      ToggleButton pauseUpload = ViewBindings.findChildViewById(rootView, id);
      if (pauseUpload == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.type_icon;
      ImageView typeIcon = ViewBindings.findChildViewById(rootView, id);
      if (typeIcon == null) {
        break missingId;
      }

      id = R.id.upload_now;
      Button uploadNow = ViewBindings.findChildViewById(rootView, id);
      if (uploadNow == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new FileTransferManagerUploadItemBinding((LinearLayout) rootView, action, cancelUpload,
          pauseUpload, progressBar, title, typeIcon, uploadNow);
    }
    // getResourceName turns the numeric id into a package:type/entry string, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
