/*
 * Binds the epub_screen layout: five Buttons, three nested LinearLayouts and a RelativeLayout, all
 * found by id under a LinearLayout root. The root is exposed a second time as parent. Both inflate
 * overloads create the tree and pass it to bind. bind either returns with every field set or
 * throws a NullPointerException naming the first id it could not find.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class EpubScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bookmarks;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final RelativeLayout navbar;

  @NonNull
  public final LinearLayout navigation;

  @NonNull
  public final Button next;

  @NonNull
  public final Button notes;

  /**
   * Refers to the same object as getRoot(), not to a separately found child view.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final Button previous;

  @NonNull
  public final Button toc;

  /**
   * Despite its name this field is a LinearLayout, because that is the type bind looks it up as.
   */
  @NonNull
  public final LinearLayout webView1;

  private EpubScreenBinding(@NonNull LinearLayout rootView, @NonNull Button bookmarks,
      @NonNull LinearLayout controls, @NonNull RelativeLayout navbar,
      @NonNull LinearLayout navigation, @NonNull Button next, @NonNull Button notes,
      @NonNull LinearLayout parent, @NonNull Button previous, @NonNull Button toc,
      @NonNull LinearLayout webView1) {
    this.rootView = rootView;
    this.bookmarks = bookmarks;
    this.controls = controls;
    this.navbar = navbar;
    this.navigation = navigation;
    this.next = next;
    this.notes = notes;
    this.parent = parent;
    this.previous = previous;
    this.toc = toc;
    this.webView1 = webView1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpubScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpubScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.epub_screen, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true. Passing parent to the inflater with
      // false only gives the root layout params suited to that container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpubScreenBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks from here to the error path, with id still set to the view not
    // found. If next and toc are both missing, the message names next, because toc is never
    // reached.
    missingId: {
      id = R.id.bookmarks;
      Button bookmarks = ViewBindings.findChildViewById(rootView, id);
      if (bookmarks == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.navbar;
      RelativeLayout navbar = ViewBindings.findChildViewById(rootView, id);
      if (navbar == null) {
        break missingId;
      }

      id = R.id.navigation;
      LinearLayout navigation = ViewBindings.findChildViewById(rootView, id);
      if (navigation == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.notes;
      Button notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      // parent is not looked up by id: it is the root itself, cast. It can never trigger the
      // missing-view error, and a root that is not a LinearLayout throws ClassCastException here,
      // before previous, toc and webView1 are searched.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.previous;
      Button previous = ViewBindings.findChildViewById(rootView, id);
      if (previous == null) {
        break missingId;
      }

      id = R.id.toc;
      Button toc = ViewBindings.findChildViewById(rootView, id);
      if (toc == null) {
        break missingId;
      }

      id = R.id.webView1;
      LinearLayout webView1 = ViewBindings.findChildViewById(rootView, id);
      if (webView1 == null) {
        break missingId;
      }

      // Only reached when all nine id lookups succeeded, so no constructor argument is null.
      return new EpubScreenBinding((LinearLayout) rootView, bookmarks, controls, navbar, navigation,
          next, notes, parent, previous, toc, webView1);
    }
    // getResourceName gives the full resource name of the id that failed, which becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
