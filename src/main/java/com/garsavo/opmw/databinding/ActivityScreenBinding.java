/*
 * Gives typed references to the views of the activity screen, which holds the comment entry, the
 * file attachment row, upload and complete buttons, and the same header, loading and status-column
 * views as the overview screen. inflate builds the tree from R.layout.activity_screen and
 * delegates to bind. bind resolves each child by id, wraps the status column in a
 * StatuscolumnBinding, and passes everything to the private constructor. Unlike the overview
 * binding, every view field here is required, so a successful bind means no field is null. getRoot
 * returns the top of the tree for display.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot without knowing the
 * concrete fields.
 */
public final class ActivityScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button activityUploadBtn;

  @NonNull
  public final RelativeLayout attachmentRow;

  @NonNull
  public final RelativeLayout bar;

  @NonNull
  public final TextView comment;

  /**
   * An EditText rather than a plain TextView, so callers can read what the user typed with
   * commentBox.getText().
   */
  @NonNull
  public final EditText commentBox;

  @NonNull
  public final Button completeActivityBtn;

  @NonNull
  public final TextView duedate;

  @NonNull
  public final TextView duedateValue;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView durationValue;

  @NonNull
  public final TextView filePath;

  @NonNull
  public final TextView fileText;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout outerContainer;

  /**
   * The same object as rootView: bind casts the root and stores it in both, so there is no
   * separate view with this id.
   */
  @NonNull
  public final RelativeLayout parent;

  /**
   * A nested binding, so the status column's inner views are reached through sc rather than
   * through fields of this class.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  /**
   * Private so that instances come only from bind, after every required view has been found.
   */
  private ActivityScreenBinding(@NonNull RelativeLayout rootView, @NonNull Button activityUploadBtn,
      @NonNull RelativeLayout attachmentRow, @NonNull RelativeLayout bar, @NonNull TextView comment,
      @NonNull EditText commentBox, @NonNull Button completeActivityBtn,
      @NonNull TextView duedate, @NonNull TextView duedateValue, @NonNull TextView duration,
      @NonNull TextView durationValue, @NonNull TextView filePath, @NonNull TextView fileText,
      @NonNull LinearLayout header, @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull LinearLayout outerContainer, @NonNull RelativeLayout parent,
      @NonNull StatuscolumnBinding sc, @NonNull ImageView thumb, @NonNull TextView title,
      @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.activityUploadBtn = activityUploadBtn;
    this.attachmentRow = attachmentRow;
    this.bar = bar;
    this.comment = comment;
    this.commentBox = commentBox;
    this.completeActivityBtn = completeActivityBtn;
    this.duedate = duedate;
    this.duedateValue = duedateValue;
    this.duration = duration;
    this.durationValue = durationValue;
    this.filePath = filePath;
    this.fileText = fileText;
    this.header = header;
    this.loading = loading;
    this.loadingText = loadingText;
    this.outerContainer = outerContainer;
    this.parent = parent;
    this.sc = sc;
    this.thumb = thumb;
    this.title = title;
    this.top = top;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false give a detached tree; its container-dependent layout attributes are
    // not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the returned View is always this layout's root
    // and the parent only supplies layout parameters. attachToParent true with a null parent makes
    // addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any lookup returning null breaks out of the block, past the return, to the throw below, with
    // id left at the failing id. Lookups run alphabetically by id, so with both comment_box and
    // top missing only comment_box is reported. When adding a view to the layout, put its check
    // anywhere before the constructor call and assign id first, or the error would name the wrong
    // view.
    missingId: {
      id = R.id.activity_upload_btn;
      Button activityUploadBtn = ViewBindings.findChildViewById(rootView, id);
      if (activityUploadBtn == null) {
        break missingId;
      }

      id = R.id.attachment_row;
      RelativeLayout attachmentRow = ViewBindings.findChildViewById(rootView, id);
      if (attachmentRow == null) {
        break missingId;
      }

      id = R.id.bar;
      RelativeLayout bar = ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      id = R.id.comment;
      TextView comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.comment_box;
      // The cast to EditText happens in the generic lookup, so a view with this id of an unrelated
      // type fails with ClassCastException, not with the missing-view message.
      EditText commentBox = ViewBindings.findChildViewById(rootView, id);
      if (commentBox == null) {
        break missingId;
      }

      id = R.id.complete_activity_btn;
      Button completeActivityBtn = ViewBindings.findChildViewById(rootView, id);
      if (completeActivityBtn == null) {
        break missingId;
      }

      id = R.id.duedate;
      TextView duedate = ViewBindings.findChildViewById(rootView, id);
      if (duedate == null) {
        break missingId;
      }

      id = R.id.duedate_value;
      TextView duedateValue = ViewBindings.findChildViewById(rootView, id);
      if (duedateValue == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_value;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      id = R.id.file_path;
      TextView filePath = ViewBindings.findChildViewById(rootView, id);
      if (filePath == null) {
        break missingId;
      }

      id = R.id.file_text;
      TextView fileText = ViewBindings.findChildViewById(rootView, id);
      if (fileText == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.outer_container;
      LinearLayout outerContainer = ViewBindings.findChildViewById(rootView, id);
      if (outerContainer == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException partway through
      // the checks.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.sc;
      // Only its presence is checked here; its inner views are resolved by
      // StatuscolumnBinding.bind on the found view.
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      StatuscolumnBinding binding_sc = StatuscolumnBinding.bind(sc);

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top;
      LinearLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // Reached only when all the checked lookups succeeded, so every reference passed here is
      // non-null.
      return new ActivityScreenBinding((RelativeLayout) rootView, activityUploadBtn,
          attachmentRow, bar, comment, commentBox, completeActivityBtn, duedate, duedateValue,
          duration, durationValue, filePath, fileText, header, loading, loadingText, outerContainer,
          parent, binding_sc, thumb, title, top);
    }
    // getResourceName yields the package:type/entry form, so a missing file_path view gives a
    // message ending in ":id/file_path".
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time, which places the error where the layout and binding disagree rather than
    // at a later first use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
