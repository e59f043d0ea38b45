/*
 * Routes the sort chosen in the options dialog to the fragment's sort for its current mode, then
 * removes the dialog fragment tagged "dialog17".
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.containers.DialogEventListener;

// Implements DialogEventListener for the sort options dialog of AssignmentsListFragment
class AssignmentsSortDialogListener implements DialogEventListener {
    final AssignmentsListFragment fragment; //handler for SORT OPTIONS dialog

    public AssignmentsSortDialogListener(AssignmentsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onButtonClicked(int buttonType, Bundle dialogOpts) {
        // A missing "item" key gives 0, the A-Z method number.
        int menuOption = dialogOpts.getInt("item");

        // Skill profile mode is checked before activities, the same precedence the fragment uses.
        if (AssignmentsListFragment.isSkillProfileMode(this.fragment)) {
            AssignmentsListFragment.applySkillProfilesSort(this.fragment, menuOption);
        } else if (AssignmentsListFragment.isActivitiesMode(this.fragment)) {
            AssignmentsListFragment.applyActivitiesSort(this.fragment, menuOption);
        } else {
            AssignmentsListFragment.applyAssignmentsSort(this.fragment, menuOption);
        }

        // Perform cleanup
        FragmentTransaction fragmentTransaction = this.fragment.getFragmentManager().beginTransaction();
        Fragment dialogFragment = this.fragment.getFragmentManager().findFragmentByTag("dialog17");
        fragmentTransaction.remove(dialogFragment).commit();
    }
}
