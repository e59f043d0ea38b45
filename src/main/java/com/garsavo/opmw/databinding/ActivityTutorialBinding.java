/*
 * Gives typed references to the tutorial screen's views: a ViewPager2, a PagerTitleStrip, a button
 * and its controls container, all under a FrameLayout root. inflate builds
 * R.layout.activity_tutorial and passes the root to bind. bind checks each view by id and builds
 * the binding only if all four are present, otherwise it throws an exception naming the first one
 * missing.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager2.widget.ViewPager2;

import com.garsavo.opmw.R;

public final class ActivityTutorialBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button dummyButton;

  @NonNull
  public final LinearLayout fullscreenContentControls;

  /**
   * A ViewPager2 from the viewpager2 library, while titlestrip below comes from the older
   * viewpager package; the two are separate widgets.
   */
  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final PagerTitleStrip titlestrip;

  /**
   * Private so that instances come only from bind, after all four views have been found.
   */
  private ActivityTutorialBinding(@NonNull FrameLayout rootView, @NonNull Button dummyButton,
      @NonNull LinearLayout fullscreenContentControls, @NonNull ViewPager2 pager,
      @NonNull PagerTitleStrip titlestrip) {
    this.rootView = rootView;
    this.dummyButton = dummyButton;
    this.fullscreenContentControls = fullscreenContentControls;
    this.pager = pager;
    this.titlestrip = titlestrip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned View is always the layout root. attachToParent true
    // requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTutorialBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup breaks out to the throw with id holding the failing id. The checks run in the
    // order dummy_button, fullscreen_content_controls, pager, titlestrip, and the first one
    // missing is reported.
    missingId: {
      id = R.id.dummy_button;
      Button dummyButton = ViewBindings.findChildViewById(rootView, id);
      if (dummyButton == null) {
        break missingId;
      }

      id = R.id.fullscreen_content_controls;
      LinearLayout fullscreenContentControls = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContentControls == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.titlestrip;
      PagerTitleStrip titlestrip = ViewBindings.findChildViewById(rootView, id);
      if (titlestrip == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException even though all
      // four views were found.
      return new ActivityTutorialBinding((FrameLayout) rootView, dummyButton,
          fullscreenContentControls, pager, titlestrip);
    }
    // getResourceName turns the id into package:type/entry form, for example a message ending in
    // ":id/pager".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
