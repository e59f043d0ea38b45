/*
 * Wraps the skill_profile_contents layout, a single TextView, in a binding whose root and name
 * field are the same view. inflate inflates that layout and passes its root to bind, which checks
 * it for null and casts it.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garsavo.opmw.R;

public final class SkillProfileContentsBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView name;

  private SkillProfileContentsBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SkillProfileContentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkillProfileContentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.skill_profile_contents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkillProfileContentsBinding bind(@NonNull View rootView) {
    // A null root throws NullPointerException with the message rootView; without this check the
    // cast would accept null and the binding would hold null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // name is the root itself, and a root that is not a TextView throws ClassCastException.
    TextView name = (TextView) rootView;

    return new SkillProfileContentsBinding((TextView) rootView, name);
  }
}
