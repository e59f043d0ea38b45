/*
 * Ties the fragment_quick_return layout to typed fields for its list, loading indicator,
 * quick-return bar texts and reply area. The inflate overloads build the tree and then delegate to
 * bind, which checks eight child ids in a fixed order and takes the RelativeLayout root as parent.
 * A binding exists only when every required child was found; otherwise bind throws with the name
 * of the first absent id. Callers keep the instance and read its public fields; getRoot gives the
 * view to return from a fragment or attach elsewhere.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class FragmentQuickReturnBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final RelativeLayout parent;

  @NonNull
  public final CardView quickReturnBar;

  @NonNull
  public final TextView quickReturnDescription;

  @NonNull
  public final TextView quickReturnTitle;

  @NonNull
  public final TextView reply;

  @NonNull
  public final LinearLayout replyContainer;

  private FragmentQuickReturnBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull RelativeLayout parent, @NonNull CardView quickReturnBar,
      @NonNull TextView quickReturnDescription, @NonNull TextView quickReturnTitle,
      @NonNull TextView reply, @NonNull LinearLayout replyContainer) {
    this.rootView = rootView;
    this.list = list;
    this.loading = loading;
    this.loadingText = loadingText;
    this.parent = parent;
    this.quickReturnBar = quickReturnBar;
    this.quickReturnDescription = quickReturnDescription;
    this.quickReturnTitle = quickReturnTitle;
    this.reply = reply;
    this.replyContainer = replyContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuickReturnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuickReturnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps the inflater from attaching, so attachToParent alone decides
    // whether addView runs on the next lines.
    View root = inflater.inflate(R.layout.fragment_quick_return, parent, false);
    // A true flag with a null parent fails inside addView, so callers that attach must pass a
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuickReturnBinding bind(@NonNull View rootView) {
    // Each lookup sets id first, so a missing view can be reported by name.
    int id;
    // The labelled block gives every failed lookup one exit. id always holds the value just tried,
    // so the error names exactly the view that was missing.
    missingId: {
      // This id comes from the platform's android.R class, not the app's own R. A missing list is
      // therefore reported under the android package, as android:id/list.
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

      // The root is cast, not looked up, because the descendant search never matches the root view
      // itself.
      RelativeLayout parent = (RelativeLayout) rootView;

      id = R.id.quick_return_bar;
      CardView quickReturnBar = ViewBindings.findChildViewById(rootView, id);
      if (quickReturnBar == null) {
        break missingId;
      }

      id = R.id.quick_return_description;
      TextView quickReturnDescription = ViewBindings.findChildViewById(rootView, id);
      if (quickReturnDescription == null) {
        break missingId;
      }

      id = R.id.quick_return_title;
      TextView quickReturnTitle = ViewBindings.findChildViewById(rootView, id);
      if (quickReturnTitle == null) {
        break missingId;
      }

      id = R.id.reply;
      TextView reply = ViewBindings.findChildViewById(rootView, id);
      if (reply == null) {
        break missingId;
      }

      id = R.id.reply_container;
      LinearLayout replyContainer = ViewBindings.findChildViewById(rootView, id);
      if (replyContainer == null) {
        break missingId;
      }

      // Two references to the root are stored, one as rootView for getRoot and one as the public
      // parent field.
      return new FragmentQuickReturnBinding((RelativeLayout) rootView, list, loading, loadingText,
          parent, quickReturnBar, quickReturnDescription, quickReturnTitle, reply, replyContainer);
    }
    // Reached only through a break. For example, a tree that lacks reply_container but has the
    // other seven children ends here with id equal to R.id.reply_container.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
