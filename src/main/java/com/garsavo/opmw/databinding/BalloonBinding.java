/*
 * Binds the balloon layout, whose root is the app's Balloon view holding three buttons, into typed
 * fields. bind finds the buttons by id, throws on the first missing one, and exposes the root
 * through both getRoot and transparentPanel.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;
import com.garsavo.opmw.ui.Balloon;

public final class BalloonBinding implements ViewBinding {
  @NonNull
  private final Balloon rootView;

  @NonNull
  public final Button button1;

  @NonNull
  public final Button button2;

  @NonNull
  public final Button button3;

  /**
   * The same object as rootView, cast to Balloon in bind.
   */
  @NonNull
  public final Balloon transparentPanel;

  private BalloonBinding(@NonNull Balloon rootView, @NonNull Button button1,
      @NonNull Button button2, @NonNull Button button3, @NonNull Balloon transparentPanel) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.transparentPanel = transparentPanel;
  }

  @Override
  @NonNull
  public Balloon getRoot() {
    return rootView;
  }

  @NonNull
  public static BalloonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BalloonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with parent for layout parameters and attaches separately below; attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.balloon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a Balloon; the cast runs after the three button lookups, so a missing button
   * is reported before a wrong root type is noticed.
   */
  @NonNull
  public static BalloonBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // button1 to button3 are required in that order; if button2 and button3 are both absent, the
      // message names button2.
      id = R.id.button1;
      Button button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button2;
      Button button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = R.id.button3;
      Button button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      Balloon transparentPanel = (Balloon) rootView;

      return new BalloonBinding((Balloon) rootView, button1, button2, button3, transparentPanel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
