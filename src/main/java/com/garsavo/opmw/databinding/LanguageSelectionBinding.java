/*
 * Gives typed access to the language_selection layout, a LinearLayout root holding six views: a
 * description text, a ListView, a loading container with its text, and a button row with an OK
 * button. The inflate overloads load the layout and hand its root to bind. bind looks up each
 * child in a fixed order. It returns a binding only when all are found, and otherwise throws a
 * NullPointerException naming the first missing ID.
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

public final class LanguageSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonRow;

  @NonNull
  public final TextView languageDescription;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final Button okButton;

  private LanguageSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonRow, @NonNull TextView languageDescription,
      @NonNull ListView list, @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull Button okButton) {
    this.rootView = rootView;
    this.buttonRow = buttonRow;
    this.languageDescription = languageDescription;
    this.list = list;
    this.loading = loading;
    this.loadingText = loadingText;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only takes layout parameters from parent and never attaches the view. The
    // explicit addView below attaches it, and throws if attachToParent is true while parent is
    // null.
    View root = inflater.inflate(R.layout.language_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageSelectionBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break out of this block leaves id pointing at the view that
    // was not found.
    missingId: {
      id = R.id.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      id = R.id.language_description;
      TextView languageDescription = ViewBindings.findChildViewById(rootView, id);
      if (languageDescription == null) {
        break missingId;
      }

      // The list uses the platform ID android.R.id.list rather than an app ID. The layout's
      // ListView must carry that platform ID, or binding fails here.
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

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // This point is reached only when all six lookups succeeded. The root cast still throws
      // ClassCastException if the root of the layout is not a LinearLayout.
      return new LanguageSelectionBinding((LinearLayout) rootView, buttonRow, languageDescription,
          list, loading, loadingText, okButton);
    }
    // Runs only after a break. getResourceName resolves both app and platform IDs, so the message
    // names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
