package com.garsavo.opmw.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.containers.DialogEventListener;

// Inner class implementing DialogEventListener
class AssignmentsSortDialogListener implements DialogEventListener {
    final AssignmentsListFragment this$0; //handler for SORT OPTIONS dialog

    public AssignmentsSortDialogListener(AssignmentsListFragment assignmentslistfragment) {
        this.this$0 = assignmentslistfragment;
    }

    @Override
    public void onButtonClicked(int buttonType, Bundle dialogOpts) {
        // A missing "item" key reads as 0, which every sort method treats as name ascending.
        // Unlike the popup path, this choice is not saved to user_pref_sort_method.
        int menuOption = dialogOpts.getInt("item");

        if (AssignmentsListFragment.isSkillProfileMode(this.this$0)) {
            AssignmentsListFragment.applySkillProfilesSort(this.this$0, menuOption);
        } else if (AssignmentsListFragment.isActivitiesMode(this.this$0)) {
            AssignmentsListFragment.applyActivitiesSort(this.this$0, menuOption);
        } else {
            AssignmentsListFragment.applyAssignmentsSort(this.this$0, menuOption);
        }

        // Perform cleanup
        FragmentTransaction fragmentTransaction = this.this$0.getFragmentManager().beginTransaction();
        // The dialog is removed by its tag once the sort is applied.
        Fragment dialogFragment = this.this$0.getFragmentManager().findFragmentByTag("dialog17");
        fragmentTransaction.remove(dialogFragment).commit();
    }
}
