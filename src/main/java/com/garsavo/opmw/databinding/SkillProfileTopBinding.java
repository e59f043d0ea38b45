/*
 * Binds the skill_profile_top layout, a LinearLayout root, to final fields for its title,
 * thumbnail, id and description text views, an inner layout, and a nested binding built by
 * StatuscolumnBinding. inflate produces the root and bind fills the fields. bind checks seven
 * child ids in a fixed order and throws on the first one absent, with the nested bind running
 * partway through that sequence. The root is also exposed as top.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SkillProfileTopBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionValue;

  /**
   * The view found under R.id.id; it holds a TextView, not an id number.
   */
  @NonNull
  public final TextView id_2;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final LinearLayout innerTop;

  /**
   * Holds a binding, not a View: bind wraps the view found under R.id.sc with
   * StatuscolumnBinding.bind.
   */
  @NonNull
  public final StatuscolumnBinding sc;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout top;

  private SkillProfileTopBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionValue, @NonNull TextView id2, @NonNull TextView idValue,
      @NonNull LinearLayout innerTop, @NonNull StatuscolumnBinding sc, @NonNull ImageView thumb,
      @NonNull TextView title, @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.descriptionValue = descriptionValue;
    this.id_2 = id2;
    this.idValue = idValue;
    this.innerTop = innerTop;
    this.sc = sc;
    this.thumb = thumb;
    this.title = title;
    this.top = top;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkillProfileTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkillProfileTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.skill_profile_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkillProfileTopBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.description_value;
      TextView descriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (descriptionValue == null) {
        break missingId;
      }

      // R.id.id is the resource id looked up here and is kept in the int id like every other step;
      // the view it finds goes into id2.
      id = R.id.id;
      TextView id2 = ViewBindings.findChildViewById(rootView, id);
      if (id2 == null) {
        break missingId;
      }

      id = R.id.id_value;
      TextView idValue = ViewBindings.findChildViewById(rootView, id);
      if (idValue == null) {
        break missingId;
      }

      id = R.id.inner_top;
      LinearLayout innerTop = ViewBindings.findChildViewById(rootView, id);
      if (innerTop == null) {
        break missingId;
      }

      id = R.id.sc;
      View sc = ViewBindings.findChildViewById(rootView, id);
      if (sc == null) {
        break missingId;
      }
      // Any exception from StatuscolumnBinding.bind propagates from here, before thumb and title
      // are checked.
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

      // findChildViewById does not match the root itself, so top is the root LinearLayout taken by
      // cast; top and rootView are one object.
      LinearLayout top = (LinearLayout) rootView;

      return new SkillProfileTopBinding((LinearLayout) rootView, descriptionValue, id2, idValue,
          innerTop, binding_sc, thumb, title, top);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
