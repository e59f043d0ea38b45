/*
 * Binds the missingapp layout, a LinearLayout holding a launch button and two labels, mime and
 * title. bind looks up launch, mime and title in that order and constructs the binding only if all
 * three exist. Otherwise it throws NullPointerException naming the first missing ID. inflate
 * creates the tree from R.layout.missingapp and then calls bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

@SuppressWarnings("all")
public final class MissingappBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button launch;

  @NonNull
  public final TextView mime;

  @NonNull
  public final TextView title;

  private MissingappBinding(@NonNull LinearLayout rootView, @NonNull Button launch,
      @NonNull TextView mime, @NonNull TextView title) {
    this.rootView = rootView;
    this.launch = launch;
    this.mime = mime;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MissingappBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MissingappBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the root view itself is returned; attaching is left to
    // addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.missingapp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MissingappBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookup order launch, mime, title decides which ID is reported when several are
      // missing.
      id = R.id.launch;
      Button launch = ViewBindings.findChildViewById(rootView, id);
      if (launch == null) {
        break missingId;
      }

      id = R.id.mime;
      TextView mime = ViewBindings.findChildViewById(rootView, id);
      if (mime == null) {
        break missingId;
      }

      // R.id.title is the same constant MediaCategoryItemBinding uses; the lookup is confined to
      // this rootView's tree, so the two layouts do not interfere.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Cast to LinearLayout only after all lookups succeed; a root of another type raises
      // ClassCastException.
      return new MissingappBinding((LinearLayout) rootView, launch, mime, title);
    }
    // Converts the numeric ID left in id into its resource name so the message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
