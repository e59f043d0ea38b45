/*
 * Draws the status screen as an expandable list in which group rows show a name and each child row
 * is a map. In that map, the "isTest", "name", "status" and, for tests, "score" entries pick the
 * layout, label, status icon and score text. The constructor passes the group and child lists to
 * SimpleExpandableListAdapter and keeps the child list, so getChildView can read the extra keys
 * the base mapping ignores. Rows are recycled through a StatusItemHolder stored as the view's tag.
 * A recycled view is inflated again when its layout kind differs from the row's.
 */
package com.garsavo.opmw.containers.MyStatus;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.AssignmentStatus;

import java.util.ArrayList;
import java.util.HashMap;

public class MyStatusExpandableListAdapter extends SimpleExpandableListAdapter {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "MyStatusExpandableListAdapter";

    ArrayList<ArrayList<HashMap<String, Object>>> childData;
    ArrayList<HashMap<String, String>> groupData;
    LayoutInflater inflater;
    Activity context;

    public MyStatusExpandableListAdapter(Activity context, ArrayList<HashMap<String, String>> groupData,
            ArrayList<ArrayList<HashMap<String, Object>>> childData) {
        super(context, groupData, R.layout.my_status_header, new String[] {"name"}, new int[] {R.id.name},
              childData, R.layout.my_status_row, new String[] {"name"}, new int[] {R.id.label});
        this.context = context;
        this.childData = childData;
        this.groupData = groupData;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // need to check if this is a test child row
        final boolean isTest = (boolean) childData.get(groupPosition).get(childPosition).get("isTest");
        final StatusItemHolder existingHolder;

        if (convertView != null) {
            existingHolder = (StatusItemHolder) convertView.getTag();
        } else {
            existingHolder = null;
        }

        final StatusItemHolder holder;
        // View is null
        // View is not null but row layout is different than we need
        if (convertView == null || (existingHolder != null && existingHolder.isTest != isTest)) {
            inflater = this.context.getLayoutInflater();
            holder = new StatusItemHolder();

            if (isTest) { // if is test, set isTest true on holder and get score Textview
                // Inflated with no parent, leaving attachment to the list.
                convertView = inflater.inflate(R.layout.my_status_row_test, null);
                holder.isTest = true;
                holder.score = (TextView) convertView.findViewById(R.id.score);
            } else { // otherwise it is not a test
                convertView = inflater.inflate(R.layout.my_status_row, null);
                holder.isTest = false;
            }

            holder.label = (TextView) convertView.findViewById(R.id.label);
            holder.assignmentStatusIcon = (ImageView) convertView.findViewById(R.id.assignmentStatusIcon);

            // Storing the holder as the tag lets later calls skip the findViewById lookups.
            convertView.setTag(holder);
        } else { //row is already set, just need to populate with data

            // just a holder for the main row for the text view and img view
            holder = (StatusItemHolder) convertView.getTag();
        }
        // set row label
        holder.label.setText(childData.get(groupPosition).get(childPosition).get("name").toString());
        // get statistics for test rows or img for non-test rows
        final int status = Integer.parseInt(childData.get(groupPosition).get(childPosition).get("status").toString());

        if (isTest) {
            final ImageView assignmentStatusIcon = holder.assignmentStatusIcon;

            // Test rows show COMPLETED and PASSED with the same passed icon.
            if (status == AssignmentStatus.NOT_ATTEMPTED) {
                assignmentStatusIcon.setImageResource(R.drawable.g_not_attempted);
            } else if (status == AssignmentStatus.INCOMPLETE) {
                assignmentStatusIcon.setImageResource(R.drawable.g_incomplete);
            } else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                assignmentStatusIcon.setImageResource(R.drawable.g_provisionally_complete);
            } else if (status == AssignmentStatus.COMPLETED) {
                assignmentStatusIcon.setImageResource(R.drawable.g_passed);
            } else if (status == AssignmentStatus.PASSED) {
                assignmentStatusIcon.setImageResource(R.drawable.g_passed);
            } else if (status == AssignmentStatus.FAILED) {
                assignmentStatusIcon.setImageResource(R.drawable.g_failed);
            }

            // The score entry must be present for test rows, since toString is called on it
            // directly.
            holder.score.setText(childData.get(groupPosition).get(childPosition).get("score").toString());

        } else { // no other stat to grab for non test rows

            // COMPLETED shows the browsed icon here rather than the passed icon used for tests.
            if (status == AssignmentStatus.NOT_ATTEMPTED) {
                holder.assignmentStatusIcon.setImageResource(R.drawable.g_not_attempted);
            } else if (status == AssignmentStatus.INCOMPLETE) {
                holder.assignmentStatusIcon.setImageResource(R.drawable.g_incomplete);
            } else if (status == AssignmentStatus.COMPLETED) {
                holder.assignmentStatusIcon.setImageResource(R.drawable.g_browsed);
            } else if (status == AssignmentStatus.FAILED) {
                holder.assignmentStatusIcon.setImageResource(R.drawable.g_failed);
            } else if (status == AssignmentStatus.PROVISIONALLY_COMPLETED) {
                holder.assignmentStatusIcon.setImageResource(R.drawable.g_provisionally_complete);
            }

        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so child click listeners receive taps.
        return true;
    }

    /**
     * Caches one row's views; score is set only on test-row holders.
     */
    public static class StatusItemHolder {
        public TextView label;
        public TextView score;
        public ImageView assignmentStatusIcon;

        /** True - Test row layout; False - Non-Test row */
        boolean isTest;
    }

}
