/*
 * Binds the assignmentslist layout, whose root is a TabHost holding a tab strip, a tab content
 * frame and two tab pages, each with its own ListView. The flow matches the sibling bindings:
 * inflate the layout, optionally attach it, then resolve each child by id and fail on the first
 * absent one. The tab strip and content frame use the platform ids android.R.id.tabs and
 * android.R.id.tabcontent, which TabHost.setup looks for by those exact ids.
 */
package com.garsavo.opmw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garsavo.opmw.R;

public final class AssignmentslistBinding implements ViewBinding {
  /**
   * The root TabHost returned by getRoot; the public field tabhost refers to the same object.
   */
  @NonNull
  private final TabHost rootView;

  @NonNull
  public final ListView allAssignmentsList;

  @NonNull
  public final LinearLayout allAssignmentsTab;

  @NonNull
  public final ListView assignmentsByStatusList;

  @NonNull
  public final LinearLayout assignmentsByStatusTab;

  @NonNull
  public final TextView emptylist;

  @NonNull
  public final FrameLayout tabcontent;

  @NonNull
  public final TabHost tabhost;

  @NonNull
  public final TabWidget tabs;

  private AssignmentslistBinding(@NonNull TabHost rootView, @NonNull ListView allAssignmentsList,
      @NonNull LinearLayout allAssignmentsTab, @NonNull ListView assignmentsByStatusList,
      @NonNull LinearLayout assignmentsByStatusTab, @NonNull TextView emptylist,
      @NonNull FrameLayout tabcontent, @NonNull TabHost tabhost, @NonNull TabWidget tabs) {
    this.rootView = rootView;
    this.allAssignmentsList = allAssignmentsList;
    this.allAssignmentsTab = allAssignmentsTab;
    this.assignmentsByStatusList = assignmentsByStatusList;
    this.assignmentsByStatusTab = assignmentsByStatusTab;
    this.emptylist = emptylist;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  @NonNull
  public static AssignmentslistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssignmentslistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout parameters only; attaching is done by addView below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.assignmentslist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a TabHost, since it is cast to that type both for tabhost and for the
   * root field.
   */
  @NonNull
  public static AssignmentslistBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the fixed order below, so when several children are missing the message names
    // the earliest one, for example all_assignments_list ahead of emptylist.
    missingId: {
      id = R.id.all_assignments_list;
      ListView allAssignmentsList = ViewBindings.findChildViewById(rootView, id);
      if (allAssignmentsList == null) {
        break missingId;
      }

      id = R.id.all_assignments_tab;
      LinearLayout allAssignmentsTab = ViewBindings.findChildViewById(rootView, id);
      if (allAssignmentsTab == null) {
        break missingId;
      }

      id = R.id.assignments_by_status_list;
      ListView assignmentsByStatusList = ViewBindings.findChildViewById(rootView, id);
      if (assignmentsByStatusList == null) {
        break missingId;
      }

      id = R.id.assignments_by_status_tab;
      LinearLayout assignmentsByStatusTab = ViewBindings.findChildViewById(rootView, id);
      if (assignmentsByStatusTab == null) {
        break missingId;
      }

      id = R.id.emptylist;
      TextView emptylist = ViewBindings.findChildViewById(rootView, id);
      if (emptylist == null) {
        break missingId;
      }

      // tabcontent and tabs are framework ids, so a missing one is reported with the android
      // package prefix by getResourceName.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // The cast sits between lookups, but a failure here is a ClassCastException, not the
      // missing-view NullPointerException the lookups produce.
      TabHost tabhost = (TabHost) rootView;

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new AssignmentslistBinding((TabHost) rootView, allAssignmentsList, allAssignmentsTab,
          assignmentsByStatusList, assignmentsByStatusTab, emptylist, tabcontent, tabhost, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
