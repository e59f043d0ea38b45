/*
 * Binds the skill_profile_top_verbose layout, a LinearLayout root holding label and value text
 * views for description, download, id, name and status, to typed final fields. The inflate
 * overloads always inflate detached, attach to the parent only on request, and then call bind.
 * bind resolves the ten TextView ids one by one in a fixed order, and the first missing id ends
 * the lookups and is reported by name, so a returned binding has no null field. The root is
 * exposed both through getRoot and as top.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class SkillProfileTopVerboseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView descriptionValue;

  @NonNull
  public final TextView download;

  @NonNull
  public final TextView downloadedValue;

  /**
   * The TextView found under R.id.id.
   */
  @NonNull
  public final TextView id_2;

  @NonNull
  public final TextView idValue;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView nameValue;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView statusValue;

  /**
   * Same object as rootView, taken by cast in bind.
   */
  @NonNull
  public final LinearLayout top;

  private SkillProfileTopVerboseBinding(@NonNull LinearLayout rootView,
      @NonNull TextView description, @NonNull TextView descriptionValue, @NonNull TextView download,
      @NonNull TextView downloadedValue, @NonNull TextView id2, @NonNull TextView idValue,
      @NonNull TextView name, @NonNull TextView nameValue, @NonNull TextView status,
      @NonNull TextView statusValue, @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.description = description;
    this.descriptionValue = descriptionValue;
    this.download = download;
    this.downloadedValue = downloadedValue;
    this.id_2 = id2;
    this.idValue = idValue;
    this.name = name;
    this.nameValue = nameValue;
    this.status = status;
    this.statusValue = statusValue;
    this.top = top;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkillProfileTopVerboseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkillProfileTopVerboseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root instead of parent, while
    // still using parent for layout params; bind needs that root.
    View root = inflater.inflate(R.layout.skill_profile_top_verbose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkillProfileTopVerboseBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.description_value;
      TextView descriptionValue = ViewBindings.findChildViewById(rootView, id);
      if (descriptionValue == null) {
        break missingId;
      }

      id = R.id.download;
      TextView download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }

      id = R.id.downloaded_value;
      TextView downloadedValue = ViewBindings.findChildViewById(rootView, id);
      if (downloadedValue == null) {
        break missingId;
      }

      // id here is the int holding the current resource id, so the view found under R.id.id is
      // kept in id2.
      id = R.id.id;
      TextView id2 = ViewBindings.findChildViewById(rootView, id);
      if (id2 == null) {
        break missingId;
      }

      id = R.id.id_value;
      TextView idValue = ViewBindings.findChildViewById(rootView, id);
      if (idValue == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_value;
      TextView nameValue = ViewBindings.findChildViewById(rootView, id);
      if (nameValue == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.status_value;
      TextView statusValue = ViewBindings.findChildViewById(rootView, id);
      if (statusValue == null) {
        break missingId;
      }

      // The cast comes only after all ten lookups succeed; a root of another type fails here with
      // ClassCastException before the constructor runs.
      LinearLayout top = (LinearLayout) rootView;

      return new SkillProfileTopVerboseBinding((LinearLayout) rootView, description, descriptionValue,
          download, downloadedValue, id2, idValue, name, nameValue, status, statusValue, top);
    }
    // getResourceName gives the package:type/entry form, so a missing status_value yields a
    // message ending in id/status_value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
