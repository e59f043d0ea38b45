/*
 * Binds one file_transfer_manager_download_item view: a LinearLayout root with two TextViews, two
 * Buttons, a ToggleButton, a ProgressBar and two ImageViews. Either inflate overload ends in bind.
 * bind resolves the eight views in a fixed order and throws on the first absent id, so a returned
 * binding always has all eight fields set. Each binding holds references only to the views under
 * its own root.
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

public final class FileTransferManagerDownloadItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView action;

  @NonNull
  public final Button cancelDownload;

  @NonNull
  public final Button downloadNow;

  /**
   * Typed as a ToggleButton, so it carries a checked state as well as click events.
   */
  @NonNull
  public final ToggleButton pauseDownload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView typeIcon;

  private FileTransferManagerDownloadItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView action, @NonNull Button cancelDownload, @NonNull Button downloadNow,
      @NonNull ToggleButton pauseDownload, @NonNull ProgressBar progressBar,
      @NonNull ImageView statusIcon, @NonNull TextView title, @NonNull ImageView typeIcon) {
    this.rootView = rootView;
    this.action = action;
    this.cancelDownload = cancelDownload;
    this.downloadNow = downloadNow;
    this.pauseDownload = pauseDownload;
    this.progressBar = progressBar;
    this.statusIcon = statusIcon;
    this.title = title;
    this.typeIcon = typeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileTransferManagerDownloadItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileTransferManagerDownloadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets matching layout params. Attaching, if asked, happens
    // just below.
    View root = inflater.inflate(R.layout.file_transfer_manager_download_item, parent, false);
    // attachToParent true with a null parent fails here with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileTransferManagerDownloadItemBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks to the shared error path with id naming that view. If
    // progress_bar is missing, for example, status_icon, title and type_icon are not checked.
    missingId: {
      id = R.id.action;
      TextView action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.cancel_download;
      Button cancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (cancelDownload == null) {
        break missingId;
      }

      id = R.id.download_now;
      Button downloadNow = ViewBindings.findChildViewById(rootView, id);
      if (downloadNow == null) {
        break missingId;
      }

      id = R.id.pause_download;
      ToggleButton pauseDownload = ViewBindings.findChildViewById(rootView, id);
      if (pauseDownload == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      // R.id.title is the same app-wide id constant that DialogRateBinding uses. Only the search
      // under this root decides which view is found.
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

      // Throws ClassCastException if the root is not a LinearLayout. Otherwise all eight arguments
      // are known non-null.
      return new FileTransferManagerDownloadItemBinding((LinearLayout) rootView, action,
          cancelDownload, downloadNow, pauseDownload, progressBar, statusIcon, title, typeIcon);
    }
    // Converts the failing id into its resource name so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
