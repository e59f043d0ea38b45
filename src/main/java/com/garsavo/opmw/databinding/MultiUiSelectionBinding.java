/*
 * Binds the multi_ui_selection layout: a LinearLayout with a list, a description label, and a
 * loading container that holds its own text. bind resolves list, loading, loading_text and
 * ui_description in that order. It constructs the binding only when all four are present and
 * otherwise throws NullPointerException naming the first missing ID. inflate builds the tree from
 * R.layout.multi_ui_selection and then calls bind.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

@SuppressWarnings("all")
public final class MultiUiSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView list;

  /**
   * A LinearLayout container, separate from loadingText, so the container and its text are held as
   * two references.
   */
  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextView uiDescription;

  private MultiUiSelectionBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull TextView uiDescription) {
    this.rootView = rootView;
    this.list = list;
    this.loading = loading;
    this.loadingText = loadingText;
    this.uiDescription = uiDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiUiSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiUiSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the method gets the inflated root back; addView then attaches
    // it on request, which throws if parent is null.
    View root = inflater.inflate(R.layout.multi_ui_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiUiSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Uses the platform ID android.R.id.list, so the layout's list must carry that framework ID
      // to be found.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Checked after list; if list is also missing, list is reported instead.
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

      id = R.id.ui_description;
      TextView uiDescription = ViewBindings.findChildViewById(rootView, id);
      if (uiDescription == null) {
        break missingId;
      }

      // The root cast to LinearLayout happens only after every lookup has passed.
      return new MultiUiSelectionBinding((LinearLayout) rootView, list, loading, loadingText,
          uiDescription);
    }
    // id still holds the failed lookup's ID here, because each step assigned it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
