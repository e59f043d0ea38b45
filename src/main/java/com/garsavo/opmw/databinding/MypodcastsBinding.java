/*
 * Wraps the mypodcasts layout, a ScrollView root holding a description text view and two buttons,
 * in an object with typed final fields. Both inflate methods end in bind, which checks the views
 * in order (description, root cast, record_podcast, select_podcast) and builds the object only if
 * all are present. The public parent field and getRoot return the same ScrollView.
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

public final class MypodcastsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView myPodcastsDescription;

  @NonNull
  public final ScrollView parent;

  @NonNull
  public final Button recordPodcast;

  @NonNull
  public final Button selectPodcast;

  private MypodcastsBinding(@NonNull ScrollView rootView, @NonNull TextView myPodcastsDescription,
      @NonNull ScrollView parent, @NonNull Button recordPodcast, @NonNull Button selectPodcast) {
    this.rootView = rootView;
    this.myPodcastsDescription = myPodcastsDescription;
    this.parent = parent;
    this.recordPodcast = recordPodcast;
    this.selectPodcast = selectPodcast;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MypodcastsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MypodcastsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false leaves attaching to addView below, while a non-null parent still supplies
    // layout params; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.mypodcasts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MypodcastsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.my_podcasts_description;
      TextView myPodcastsDescription = ViewBindings.findChildViewById(rootView, id);
      if (myPodcastsDescription == null) {
        break missingId;
      }

      // The root is cast directly, since child lookups never return rootView itself; this throws
      // ClassCastException if the root is not a ScrollView.
      ScrollView parent = (ScrollView) rootView;

      id = R.id.record_podcast;
      // The generic lookup is cast to Button on assignment, so a view under this id that is not a
      // Button throws ClassCastException rather than returning null.
      Button recordPodcast = ViewBindings.findChildViewById(rootView, id);
      if (recordPodcast == null) {
        break missingId;
      }

      id = R.id.select_podcast;
      Button selectPodcast = ViewBindings.findChildViewById(rootView, id);
      if (selectPodcast == null) {
        break missingId;
      }

      return new MypodcastsBinding((ScrollView) rootView, myPodcastsDescription, parent,
          recordPodcast, selectPodcast);
    }
    // id is whatever the last assignment set before the break, so the message names exactly the id
    // that failed, in the form package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
