/*
 * Adds previous, next and exit action-bar items for stepping through the assignments of a skill
 * profile. When one of them is clicked, the activity finishes with the item's id as its result
 * code. The caller that receives the result does the actual navigation. The items are added only
 * when the profile exists, its prompts are off, and the current assignment is found in the
 * profile's assignment list.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.SkillProfile;

import java.util.ArrayList;

public class MenuUtils {

  private static final String LOG_TAG = "MenuUtils";

  private static final boolean DBG = false;

  public static void displaySkillProfileMenuIfNeeded(ApplicationState state, Menu menu, int currentSkillProfileId,
                                                     int currentAssignmentId, String currentAssignmentType) {
    // -1 means no skill profile is active, so no items are added.
    if (currentSkillProfileId == -1) {
      return;
    }
    //only show if showPrompts == false
    SkillProfile skillProfile = state.db
            .getUserSkillProfile(PrefsUtils.getUserId(state), currentSkillProfileId);

    // No items when the profile is missing or has prompts turned on.
    if (skillProfile == null || skillProfile.isShowPrompts()) {
      return;

    }

    // add the previous and next, Exit
    ArrayList<Assignment> assignments = state.db.getUserSkillProfileAssignments(PrefsUtils.getUserId(state),
            currentSkillProfileId);
    // make previous and next enabled and disabled state
    int assignmentsCount = assignments.size();
    int assignmentIndex = -1;
    int counter = 0;
    // An assignment matches only when both its type and its id are equal; its position in the
    // profile's list becomes the index.
    for (Assignment assignment : assignments) {
      if (assignment.getAssignmentType().equals(currentAssignmentType) && assignment.getId() == currentAssignmentId) {
        assignmentIndex = counter;
        break;
      }
      counter++;
    }

    // If the current assignment is not in the profile, no items are added.
    if (assignmentIndex > -1) {
      // Orders 1, 2 and 3 keep the items in previous, next, exit order.
      MenuItem prev = menu.add(Menu.NONE, R.id.menu_sp_previous, 1, state.phrases.getPhrase("lp_previous"));

      MenuItem next = menu.add(Menu.NONE, R.id.menu_sp_next, 2, state.phrases.getPhrase("lp_next"));

      MenuItem exit = menu.add(Menu.NONE, R.id.menu_sp_exit, 3, state.phrases.getPhrase("lp_exit"));

      prev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      // For example, with three assignments, index 0 disables previous and index 2 disables next;
      // a single assignment disables both.
      if (assignmentIndex == 0) {
        prev.setEnabled(false);
      }
      if (assignmentIndex == assignmentsCount - 1) {
        next.setEnabled(false);
      }
    }
  }

  public static void handleSkillProfileMenuAction(ApplicationState state, MenuItem item, int id, int skillProfileId, int assignmentId,
                                                  String assignmentType, Fragment fragment) {
    // Uses the fragment's host activity, so the result and finish apply to that activity.
    handleSkillProfileMenuAction(state, item, id, skillProfileId, assignmentId, assignmentType,
      fragment.getActivity());
  }

  public static void handleSkillProfileMenuAction(ApplicationState state, MenuItem item, int id, int skillProfileId, int assignmentId,
                                                  String assignmentType, Activity activity) {

    // All three items do the same thing: the menu id becomes the result code, so the receiving
    // activity can tell which was chosen; other ids are ignored.
    if (id == R.id.menu_sp_previous) {
      activity.setResult(id);

      activity.finish();
    } else if (id == R.id.menu_sp_next) {
      activity.setResult(id);

      activity.finish();
    } else if (id == R.id.menu_sp_exit) {
      activity.setResult(id);

      activity.finish();
    }
  }
}
