/*
 * Gives typed access to the views of the playcourse layout: close image buttons, a
 * VideoEnabledWebView, a loading label, a videoLoading container, and the video and non-video
 * RelativeLayouts. Both inflate overloads build the view tree and pass it to bind. bind finds each
 * required child by ID and throws a NullPointerException naming the first one it cannot find. The
 * root is a LinearLayout and is stored twice, as the private root and as the public parent field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.VideoEnabledWebView;

public final class PlaycourseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closebtn;

  @NonNull
  public final ImageButton closebtn1;

  @NonNull
  public final VideoEnabledWebView coursebrowser;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final RelativeLayout nonVideoLayout;

  /**
   * This is the same object as rootView. bind fills it by casting the root, not by an ID lookup.
   */
  @NonNull
  public final LinearLayout parent;

  @NonNull
  public final RelativeLayout videoLayout;

  @NonNull
  public final LinearLayout videoLoading;

  private PlaycourseBinding(@NonNull LinearLayout rootView, @NonNull ImageButton closebtn,
      @NonNull ImageButton closebtn1, @NonNull VideoEnabledWebView coursebrowser,
      @NonNull TextView loadingText, @NonNull RelativeLayout nonVideoLayout,
      @NonNull LinearLayout parent, @NonNull RelativeLayout videoLayout,
      @NonNull LinearLayout videoLoading) {
    this.rootView = rootView;
    this.closebtn = closebtn;
    this.closebtn1 = closebtn1;
    this.coursebrowser = coursebrowser;
    this.loadingText = loadingText;
    this.nonVideoLayout = nonVideoLayout;
    this.parent = parent;
    this.videoLayout = videoLayout;
    this.videoLoading = videoLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaycourseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaycourseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root gets layout parameters suited to it. Attaching is done
    // separately below, and only when attachToParent is true, in which case parent must be
    // non-null.
    View root = inflater.inflate(R.layout.playcourse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaycourseBinding bind(@NonNull View rootView) {
    // Tracks the ID being searched, so a failed lookup can be reported by its resource name after
    // the labelled block.
    int id;
    missingId: {
      id = R.id.closebtn;
      ImageButton closebtn = ViewBindings.findChildViewById(rootView, id);
      if (closebtn == null) {
        break missingId;
      }

      id = R.id.closebtn;
      ImageButton closebtn1 = ViewBindings.findChildViewById(rootView, id);
      if (closebtn1 == null) {
        break missingId;
      }

      id = R.id.coursebrowser;
      VideoEnabledWebView coursebrowser = ViewBindings.findChildViewById(rootView, id);
      if (coursebrowser == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.nonVideoLayout;
      RelativeLayout nonVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (nonVideoLayout == null) {
        break missingId;
      }

      // The root itself serves as parent, so this step cannot break out of the block and leaves id
      // unchanged. A root that is not a LinearLayout throws ClassCastException here instead.
      LinearLayout parent = (LinearLayout) rootView;

      id = R.id.videoLayout;
      RelativeLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.videoLoading;
      LinearLayout videoLoading = ViewBindings.findChildViewById(rootView, id);
      if (videoLoading == null) {
        break missingId;
      }

      // Reached only after all lookups succeed. rootView and parent are passed as the same
      // LinearLayout instance.
      return new PlaycourseBinding((LinearLayout) rootView, closebtn, closebtn1, coursebrowser,
          loadingText, nonVideoLayout, parent, videoLayout, videoLoading);
    }
    // Converts the failing ID into its package:type/entry name so the exception message identifies
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
