/*
 * Binds the podcast layout, whose ScrollView root contains finish, play, record and stop buttons
 * and four wave ImageViews. Both inflate overloads inflate the layout and call bind. bind can also
 * be given an existing root. bind looks up each child by ID in a fixed order and throws a
 * NullPointerException naming the first required view that is missing. The root is kept both as
 * the private root and as the public parent field.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class PodcastBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnFinished;

  /**
   * Holds the same ScrollView as rootView. It is taken from the root by a cast, not found by ID.
   */
  @NonNull
  public final ScrollView parent;

  @NonNull
  public final Button play;

  @NonNull
  public final Button record;

  @NonNull
  public final Button stop;

  @NonNull
  public final ImageView wave1;

  @NonNull
  public final ImageView wave2;

  @NonNull
  public final ImageView wave3;

  @NonNull
  public final ImageView wave4;

  private PodcastBinding(@NonNull ScrollView rootView, @NonNull Button btnFinished,
      @NonNull ScrollView parent, @NonNull Button play, @NonNull Button record,
      @NonNull Button stop, @NonNull ImageView wave1, @NonNull ImageView wave2,
      @NonNull ImageView wave3, @NonNull ImageView wave4) {
    this.rootView = rootView;
    this.btnFinished = btnFinished;
    this.parent = parent;
    this.play = play;
    this.record = record;
    this.stop = stop;
    this.wave1 = wave1;
    this.wave2 = wave2;
    this.wave3 = wave3;
    this.wave4 = wave4;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PodcastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is added to parent by hand only when attachToParent is true, so a null parent is
    // acceptable only when attaching is off.
    View root = inflater.inflate(R.layout.podcast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each required lookup, so after a break it still names the view whose
    // lookup returned null.
    missingId: {
      id = R.id.btn_finished;
      Button btnFinished = ViewBindings.findChildViewById(rootView, id);
      if (btnFinished == null) {
        break missingId;
      }

      // Needs no lookup and cannot break, so id keeps the btn_finished value until the play lookup
      // changes it. A non-ScrollView root throws ClassCastException at this cast.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.play;
      Button play = ViewBindings.findChildViewById(rootView, id);
      if (play == null) {
        break missingId;
      }

      id = R.id.record;
      Button record = ViewBindings.findChildViewById(rootView, id);
      if (record == null) {
        break missingId;
      }

      id = R.id.stop;
      Button stop = ViewBindings.findChildViewById(rootView, id);
      if (stop == null) {
        break missingId;
      }

      id = R.id.wave1;
      ImageView wave1 = ViewBindings.findChildViewById(rootView, id);
      if (wave1 == null) {
        break missingId;
      }

      id = R.id.wave2;
      ImageView wave2 = ViewBindings.findChildViewById(rootView, id);
      if (wave2 == null) {
        break missingId;
      }

      id = R.id.wave3;
      ImageView wave3 = ViewBindings.findChildViewById(rootView, id);
      if (wave3 == null) {
        break missingId;
      }

      id = R.id.wave4;
      ImageView wave4 = ViewBindings.findChildViewById(rootView, id);
      if (wave4 == null) {
        break missingId;
      }

      // Reached only when all eight child lookups succeeded. rootView and parent are passed as the
      // same ScrollView.
      return new PodcastBinding((ScrollView) rootView, btnFinished, parent, play, record, stop,
          wave1, wave2, wave3, wave4);
    }
    // Resolves the last attempted ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
