/*
 * Binds the my_status_header layout, whose only view is a TextView that is both the root and the
 * name field. bind needs no ID lookups: it checks for null, casts the root and stores it twice, so
 * rootView and name always refer to the same object.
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

@SuppressWarnings("all")
public final class MyStatusHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView name;

  private MyStatusHeaderBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static MyStatusHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyStatusHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the TextView root is returned; attaching is done by addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.my_status_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyStatusHeaderBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the casts below unchanged and yield a binding
    // whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // name is the root itself; a root that is not a TextView throws ClassCastException here.
    TextView name = (TextView) rootView;

    return new MyStatusHeaderBinding((TextView) rootView, name);
  }
}
