/*
 * Gives typed access to the loading_screen layout, a LinearLayout root that contains a nested
 * splash layout. bind finds that nested layout by ID and wraps it in its own SplashLayoutBinding,
 * so callers reach its views through the splashLayout field. If the nested layout is absent, bind
 * throws a NullPointerException naming its ID.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class LoadingScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SplashLayoutBinding splashLayout;

  private LoadingScreenBinding(@NonNull LinearLayout rootView,
      @NonNull SplashLayoutBinding splashLayout) {
    this.rootView = rootView;
    this.splashLayout = splashLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so parent only supplies layout
    // parameters. The lines below attach it only on request, and need a non-null parent.
    View root = inflater.inflate(R.layout.loading_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingScreenBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id holding the ID that was not found.
    missingId: {
      id = R.id.splash_layout;
      // This is looked up as a plain View, because it is only the root of the nested layout and is
      // handed on to its own binding.
      View splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }
      // Binding the nested layout's views is left to SplashLayoutBinding.bind, so any exception it
      // throws comes out of this call rather than from the check below.
      SplashLayoutBinding binding_splashLayout = SplashLayoutBinding.bind(splashLayout);

      return new LoadingScreenBinding((LinearLayout) rootView, binding_splashLayout);
    }
    // Reached only when splash_layout itself is missing. Its integer ID is turned into a resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
