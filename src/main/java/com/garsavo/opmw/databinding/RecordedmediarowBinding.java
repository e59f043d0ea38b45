/*
 * Binds the recordedmediarow layout, a RelativeLayout root holding two text labels and two
 * ImageViews. Both inflate overloads create the view tree and call bind, which also accepts an
 * existing root. bind requires description, title, type and uploaded, checks them in that order,
 * and throws a NullPointerException naming the first one it cannot find.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class RecordedmediarowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView title;

  /**
   * An ImageView despite its name. bind finds it through R.id.type.
   */
  @NonNull
  public final ImageView type;

  @NonNull
  public final ImageView uploaded;

  private RecordedmediarowBinding(@NonNull RelativeLayout rootView, @NonNull TextView description,
      @NonNull TextView title, @NonNull ImageView type, @NonNull ImageView uploaded) {
    this.rootView = rootView;
    this.description = description;
    this.title = title;
    this.type = type;
    this.uploaded = uploaded;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordedmediarowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordedmediarowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent so the root's layout parameters fit it. The view is added below only
    // when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.recordedmediarow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordedmediarowBinding bind(@NonNull View rootView) {
    int id;
    // The lookups stop at the first null. For example, if type is missing, id is R.id.type at the
    // break and uploaded is never searched.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.type;
      ImageView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.uploaded;
      ImageView uploaded = ViewBindings.findChildViewById(rootView, id);
      if (uploaded == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. A root that is not a RelativeLayout throws
      // ClassCastException at this cast.
      return new RecordedmediarowBinding((RelativeLayout) rootView, description, title, type,
          uploaded);
    }
    // Names the last attempted ID by its full resource name so the exception shows which required
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
