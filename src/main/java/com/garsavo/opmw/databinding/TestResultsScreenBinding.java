/*
 * Binds the results screen, whose ScrollView root holds a content container, a loading panel with
 * its text, and an included header layout. bind looks up the plain views and wraps the header view
 * in its own TestResultsScreenHeaderBinding, so the header's children are reached through
 * testResultsHeader. It also exposes the root again as parent. A missing required ID ends the
 * lookup and throws a NullPointerException that names it.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class TestResultsScreenBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  /**
   * Same object as rootView. The root is a ScrollView here, so getRoot returns that type instead
   * of LinearLayout.
   */
  @NonNull
  public final ScrollView parent;

  /**
   * Nested binding for the included header, built by TestResultsScreenHeaderBinding.bind from the
   * view found under test_results_header.
   */
  @NonNull
  public final TestResultsScreenHeaderBinding testResultsHeader;

  private TestResultsScreenBinding(@NonNull ScrollView rootView, @NonNull LinearLayout container,
      @NonNull LinearLayout loading, @NonNull TextView loadingText, @NonNull ScrollView parent,
      @NonNull TestResultsScreenHeaderBinding testResultsHeader) {
    this.rootView = rootView;
    this.container = container;
    this.loading = loading;
    this.loadingText = loadingText;
    this.parent = parent;
    this.testResultsHeader = testResultsHeader;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TestResultsScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestResultsScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unlike the binding's parent field, this parent is the container the screen may be added to,
    // and attachToParent set to true requires it to be non-null.
    View root = inflater.inflate(R.layout.test_results_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestResultsScreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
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

      // Taken by cast, not looked up, so it cannot be missing. It fails only if the root is not a
      // ScrollView.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.test_results_header;
      View testResultsHeader = ViewBindings.findChildViewById(rootView, id);
      if (testResultsHeader == null) {
        break missingId;
      }
      // Runs only after the header view is found, and last, so every plain view above is already
      // confirmed present when the header is bound.
      TestResultsScreenHeaderBinding binding_testResultsHeader = TestResultsScreenHeaderBinding
          .bind(testResultsHeader);

      return new TestResultsScreenBinding((ScrollView) rootView, container, loading, loadingText,
          parent, binding_testResultsHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
