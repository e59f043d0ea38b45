/*
 * Starts the rating flow for an assignment on a touch down, reading the assignment and shared
 * state through static helpers on AssignmentFragment. A status of 6 shows a not-attempted message;
 * otherwise the rating dialog is tried, and an already-rated message appears when it is not shown.
 * Each message dialog leaves the fragment on close while AssignmentFragment reports
 * exitImmediately.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
	 * OnTouchListener that opens the rating dialog of the assignment.
	 */
	class AssignmentRatingTouchListener implements View.OnTouchListener {
		
		final AssignmentFragment assignmentFragment;
		final double userRating;
		
		public AssignmentRatingTouchListener(final AssignmentFragment assignmentFragment, final double userRating) {
			this.assignmentFragment = assignmentFragment;
			this.userRating = userRating;
		}
		
		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Only ACTION_DOWN starts the flow and is consumed; other actions return false and
			// keep their normal handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (AssignmentFragment.getAssignment(assignmentFragment).getStatus() != 6) {
					// A false result means no rating dialog was opened.
					if (!AssignmentFragment.runShowRateAndCommentDialog(assignmentFragment, userRating)) {
						Bundle arguments = new Bundle();
						arguments.putString("message", AssignmentFragment.getRec(assignmentFragment).phrases.getPhrase("rating_already_rated"));
						arguments.putString("ok", AssignmentFragment.getRec(assignmentFragment).phrases.getPhrase("ok"));
						CustomDialogFragment dialog = CustomDialogFragment.newInstance(28, arguments);
						dialog.subscribeToDialogEvents((index, results) -> {
							if (AssignmentFragment.isExitImmediately()) {
								AssignmentFragment.exitFragment(assignmentFragment);
							}
						});
						dialog.show(assignmentFragment.getFragmentManager(), "dialog" + 28);
					}
				} else {
            		Bundle arguments = new Bundle();
					arguments.putString("message", AssignmentFragment.getRec(assignmentFragment).phrases.getPhrase("rating_assignment_not_attempted"));
					arguments.putString("ok", AssignmentFragment.getRec(assignmentFragment).phrases.getPhrase("ok"));
					CustomDialogFragment dialog = CustomDialogFragment.newInstance(28, arguments);
					dialog.subscribeToDialogEvents((index, results) -> {
						if (AssignmentFragment.isExitImmediately()) {
							AssignmentFragment.exitFragment(assignmentFragment);
						}
					});
					dialog.show(assignmentFragment.getFragmentManager(), "dialog" + 28);
            	}
				return true;
			}
			return false;
		}
	}
