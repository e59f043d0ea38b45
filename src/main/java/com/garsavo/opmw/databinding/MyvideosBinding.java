/*
 * Wraps the myvideos layout, a ScrollView root holding a description text view and two buttons, in
 * an object with typed final fields. Both inflate methods pass the root to bind, which looks up
 * the description, casts the root, then looks up select_video and shoot_video, in that order. It
 * builds the object only when every view is present and otherwise throws with the first missing
 * id. The same ScrollView is returned by getRoot and held in parent.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class MyvideosBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView myVideosDescription;

  @NonNull
  public final ScrollView parent;

  @NonNull
  public final Button selectVideo;

  @NonNull
  public final Button shootVideo;

  private MyvideosBinding(@NonNull ScrollView rootView, @NonNull TextView myVideosDescription,
      @NonNull ScrollView parent, @NonNull Button selectVideo, @NonNull Button shootVideo) {
    this.rootView = rootView;
    this.myVideosDescription = myVideosDescription;
    this.parent = parent;
    this.selectVideo = selectVideo;
    this.shootVideo = shootVideo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MyvideosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyvideosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that addView alone decides attachment; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.myvideos, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyvideosBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.my_videos_description;
      TextView myVideosDescription = ViewBindings.findChildViewById(rootView, id);
      if (myVideosDescription == null) {
        break missingId;
      }

      // Taken from rootView rather than looked up, since findChildViewById searches only below the
      // root; a root that is not a ScrollView throws ClassCastException.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.select_video;
      Button selectVideo = ViewBindings.findChildViewById(rootView, id);
      if (selectVideo == null) {
        break missingId;
      }

      id = R.id.shoot_video;
      // The result is cast to Button on assignment, so a view of another type under this id throws
      // ClassCastException rather than taking the missing-view path.
      Button shootVideo = ViewBindings.findChildViewById(rootView, id);
      if (shootVideo == null) {
        break missingId;
      }

      return new MyvideosBinding((ScrollView) rootView, myVideosDescription, parent, selectVideo,
          shootVideo);
    }
    // Reached only by a break; id names the first view not found, so a layout missing both buttons
    // reports only select_video.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
