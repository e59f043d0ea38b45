/*
 * Binds the forums screen layout: a linear root holding a settings button, a list, and a loading
 * panel with its text. The inflate overloads lead to bind, which finds four children by id and
 * reuses the root as parent. The result is an immutable set of view references.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class ForumsBinding implements ViewBinding {
  /**
   * Same object as the parent field; returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  /**
   * Not related to the parent argument of inflate: this is the binding's own root, set by cast in
   * bind.
   */
  @NonNull
  public final LinearLayout parent;

  private ForumsBinding(@NonNull LinearLayout rootView, @NonNull Button btnSettings,
      @NonNull ListView list, @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull LinearLayout parent) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.list = list;
    this.loading = loading;
    this.loadingText = loadingText;
    this.parent = parent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ForumsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForumsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true with a null parent fails at addView with a NullPointerException.
    View root = inflater.inflate(R.layout.forums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForumsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.btn_settings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // This view uses the platform id android.R.id.list and not an app id, so the layout must
      // declare that id. If it is absent, the message gives its name under the android package.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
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

      // The cast throws ClassCastException if the root is not a LinearLayout. No id is set, so
      // this step never reaches the missing-view path.
      LinearLayout parent = (LinearLayout) rootView;

      return new ForumsBinding((LinearLayout) rootView, btnSettings, list, loading, loadingText,
          parent);
    }
    // id still holds the first of btn_settings, list, loading or loading_text that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
