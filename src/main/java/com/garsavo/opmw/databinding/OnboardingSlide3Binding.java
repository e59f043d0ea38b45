/*
 * Binds the onboarding_slide3 layout, which exposes only its LinearLayout root, as both main and
 * getRoot. inflate builds the view and passes it to bind. bind rejects null and casts the root,
 * and it does no id lookups, so the only failures are a null root or a root of another type.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garsavo.opmw.R;

public final class OnboardingSlide3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  private OnboardingSlide3Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout main) {
    this.rootView = rootView;
    this.main = main;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnboardingSlide3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OnboardingSlide3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the new root reaches bind. addView then needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.onboarding_slide3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OnboardingSlide3Binding bind(@NonNull View rootView) {
    // A null root would pass the casts unchanged, so this check stops a binding that holds null
    // from being built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // main and rootView are one object, and the cast fails with a ClassCastException for any root
    // that is not a LinearLayout.
    LinearLayout main = (LinearLayout) rootView;

    return new OnboardingSlide3Binding((LinearLayout) rootView, main);
  }
}
