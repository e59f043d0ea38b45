/*
 * Binds the file_transfer_manager_screen layout. Its RelativeLayout root contains a TabHost with a
 * TabWidget and a FrameLayout under platform ids, plus three LinearLayout tabs, each paired with a
 * ListView for downloads, uploads and sockets. bind mixes app ids from R.id with framework ids
 * from android.R.id and returns a binding only when all nine looked-up views exist. The root is
 * exposed twice, as getRoot() and as parent. Any missing id ends in a NullPointerException naming
 * it.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FileTransferManagerScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView downloadList;

  @NonNull
  public final LinearLayout downloadTab;

  /**
   * Set from the root itself rather than found by id, so it is the same object getRoot() returns.
   */
  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final ListView socketList;

  @NonNull
  public final LinearLayout socketTab;

  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabHost tabhost;

  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final ListView uploadList;

  @NonNull
  public final LinearLayout uploadTab;

  private FileTransferManagerScreenBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView downloadList, @NonNull LinearLayout downloadTab,
      @NonNull RelativeLayout parent, @NonNull ListView socketList,
      @NonNull LinearLayout socketTab, @NonNull FrameLayout tabcontent, @NonNull TabHost tabhost,
      @NonNull TabWidget tabs, @NonNull ListView uploadList, @NonNull LinearLayout uploadTab) {
    this.rootView = rootView;
    this.downloadList = downloadList;
    this.downloadTab = downloadTab;
    this.parent = parent;
    this.socketList = socketList;
    this.socketTab = socketTab;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
    this.uploadList = uploadList;
    this.uploadTab = uploadTab;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileTransferManagerScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileTransferManagerScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.file_transfer_manager_screen, parent, false);
    // Requires a non-null parent when attachToParent is true. The inflater got false, so parent
    // only shaped the root's layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileTransferManagerScreenBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null, and id keeps that view's resource for the error below. If
    // socket_tab is missing, the tab widgets and upload views are never searched.
    missingId: {
      id = R.id.download_list;
      ListView downloadList = ViewBindings.findChildViewById(rootView, id);
      if (downloadList == null) {
        break missingId;
      }

      id = R.id.download_tab;
      LinearLayout downloadTab = ViewBindings.findChildViewById(rootView, id);
      if (downloadTab == null) {
        break missingId;
      }

      // parent is the root cast, not a lookup, so it can never cause the missing-view error. A
      // root that is not a RelativeLayout throws ClassCastException here, before the remaining
      // lookups run.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.socket_list;
      ListView socketList = ViewBindings.findChildViewById(rootView, id);
      if (socketList == null) {
        break missingId;
      }

      id = R.id.socket_tab;
      LinearLayout socketTab = ViewBindings.findChildViewById(rootView, id);
      if (socketTab == null) {
        break missingId;
      }

      // These three lookups use android.R.id because TabHost requires its TabWidget to carry
      // android.R.id.tabs and its content FrameLayout android.R.id.tabcontent. A miss is reported
      // under an android:id/ resource name.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      id = android.R.id.tabhost;
      TabHost tabhost = ViewBindings.findChildViewById(rootView, id);
      if (tabhost == null) {
        break missingId;
      }

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.upload_list;
      ListView uploadList = ViewBindings.findChildViewById(rootView, id);
      if (uploadList == null) {
        break missingId;
      }

      id = R.id.upload_tab;
      LinearLayout uploadTab = ViewBindings.findChildViewById(rootView, id);
      if (uploadTab == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast again with the same result as
      // parent.
      return new FileTransferManagerScreenBinding((RelativeLayout) rootView, downloadList,
          downloadTab, parent, socketList, socketTab, tabcontent, tabhost, tabs, uploadList,
          uploadTab);
    }
    // getResourceName gives the package, type and entry of the failing id, for example
    // android:id/tabs for a missing tab widget.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
