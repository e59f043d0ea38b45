/*
 * Wraps an inflated assignment_top_verbose layout so its labelled text views and line containers
 * can be reached as typed fields instead of repeated findViewById calls. Callers either use one of
 * the inflate methods, which end in bind, or call bind on a view inflated elsewhere. bind looks up
 * each required child by resource id in a fixed order and throws on the first one that is absent,
 * so a returned binding holds every field. All fields are final and set once in the private
 * constructor, so the object is a fixed set of view references.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AssignmentTopVerboseBinding implements ViewBinding {
  /**
   * Root LinearLayout returned by getRoot; the same object is also exposed as the public field
   * top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView assignmentStatusValue;

  @NonNull
  public final TextView assignmentTypeValue;

  @NonNull
  public final TextView assignmentdescriptionValue;

  @NonNull
  public final TextView assignmentdownloadedValue;

  @NonNull
  public final TextView assignmentdurationValue;

  @NonNull
  public final TextView assignmentidValue;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView download;

  @NonNull
  public final LinearLayout downloadLine;

  @NonNull
  public final TextView duration;

  @NonNull
  public final LinearLayout durationLine;

  /**
   * Holds the view found under R.id.id in bind.
   */
  @NonNull
  public final TextView id_2;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  @NonNull
  public final TextView type;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private AssignmentTopVerboseBinding(@NonNull LinearLayout rootView,
      @NonNull TextView assignmentStatusValue, @NonNull TextView assignmentTypeValue,
      @NonNull TextView assignmentdescriptionValue, @NonNull TextView assignmentdownloadedValue,
      @NonNull TextView assignmentdurationValue, @NonNull TextView assignmentidValue,
      @NonNull TextView description, @NonNull TextView download,
      @NonNull LinearLayout downloadLine, @NonNull TextView duration,
      @NonNull LinearLayout durationLine, @NonNull TextView id_2, @NonNull TextView name,
      @NonNull TextView status, @NonNull TextView title, @NonNull LinearLayout top,
      @NonNull TextView type) {
    this.rootView = rootView;
    this.assignmentStatusValue = assignmentStatusValue;
    this.assignmentTypeValue = assignmentTypeValue;
    this.assignmentdescriptionValue = assignmentdescriptionValue;
    this.assignmentdownloadedValue = assignmentdownloadedValue;
    this.assignmentdurationValue = assignmentdurationValue;
    this.assignmentidValue = assignmentidValue;
    this.description = description;
    this.download = download;
    this.downloadLine = downloadLine;
    this.duration = duration;
    this.durationLine = durationLine;
    this.id_2 = id_2;
    this.name = name;
    this.status = status;
    this.title = title;
    this.top = top;
    this.type = type;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static AssignmentTopVerboseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssignmentTopVerboseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters suited to
    // parent while leaving the adding to the next step.
    View root = inflater.inflate(R.layout.assignment_top_verbose, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be the LinearLayout root of this layout; children are searched below it,
   * and the first id not found ends the search with a NullPointerException naming that id.
   */
  @NonNull
  public static AssignmentTopVerboseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each successful lookup falls through toward the return at the bottom of the block; any break
    // skips that return and reaches the throw, with id still holding the key that failed.
    missingId: {
      // id is assigned before each lookup so that the error path can name the view; for example,
      // if assignment_type_value is missing, the break leaves id at R.id.assignment_type_value and
      // the message carries its resource name.
      id = R.id.assignment_status_value;
      TextView assignmentStatusValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentStatusValue == null) {
        break missingId;
      }

      id = R.id.assignment_type_value;
      TextView assignmentTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentTypeValue == null) {
        break missingId;
      }

      id = R.id.assignmentdescription_value;
      TextView assignmentdescriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentdescriptionValue == null) {
        break missingId;
      }

      id = R.id.assignmentdownloaded_value;
      TextView assignmentdownloadedValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentdownloadedValue == null) {
        break missingId;
      }

      id = R.id.assignmentduration_value;
      TextView assignmentdurationValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentdurationValue == null) {
        break missingId;
      }

      id = R.id.assignmentid_value;
      TextView assignmentidValue = ViewBindings.findChildViewById(rootView, id);
      if (assignmentidValue == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.download;
      TextView download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }

      id = R.id.download_line;
      LinearLayout downloadLine = ViewBindings.findChildViewById(rootView, id);
      if (downloadLine == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_line;
      LinearLayout durationLine = ViewBindings.findChildViewById(rootView, id);
      if (durationLine == null) {
        break missingId;
      }

      id = R.id.id;
      TextView id_ = ViewBindings.findChildViewById(rootView, id);
      if (id_ == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root's own view is taken by a cast rather than a child search, because the search
      // covers only views below rootView; a root that is not a LinearLayout raises
      // ClassCastException here.
      LinearLayout top = (LinearLayout) rootView;

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      return new AssignmentTopVerboseBinding((LinearLayout) rootView, assignmentStatusValue,
          assignmentTypeValue, assignmentdescriptionValue, assignmentdownloadedValue,
          assignmentdurationValue, assignmentidValue, description, download, downloadLine, duration,
          durationLine, id_, name, status, title, top, type);
    }
    // getResourceName turns the numeric id into its full resource name for the message; only the
    // first missing view is reported, even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
