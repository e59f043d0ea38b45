/*
 * Wraps a list of Activity objects for lookup by id or by index and for sorting in place. The
 * constructor keeps the caller's list instead of copying it, so a sort here reorders that same
 * list, and changes made outside show up here. A null list is replaced with an empty one. Each
 * sort method builds a comparator and passes it to sortActivities, which applies it with
 * Collections.sort.
 */
package com.garsavo.opmw.containers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Activities {
    private ArrayList<Activity> activities;

    public Activities(ArrayList<Activity> activites) {
        this.activities = activites;
        if (this.activities == null) {
            this.activities = new ArrayList<Activity>();
        }
    }

    /**
     * Returns null instead of throwing when the text does not parse. The date comparator relies on
     * this to put unparsable dates last.
     */
    private static Date parseDue(DateFormat format, String due) {
        try {
            return format.parse(due);
        } catch (ParseException e) {
            return null;
        }
    }

    private boolean isValidIndex(int index) {
        return (index >= 0 && index < activities.size());
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    /**
     * A linear scan that returns the first match. If two activities share an id, the later one is
     * never returned, and an id with no match gives null.
     */
    public Activity getActivityById(int id) {
        int s = activities.size();

        for (int i = 0; i < s; i++) {
            if (activities.get(i).getId() == id)
                return activities.get(i);
        }

        return null;
    }

    /**
     * Any index outside 0 to size minus 1, including a negative one, returns null instead of
     * throwing.
     */
    public Activity getActivityByIndex(int index) {
        if (isValidIndex(index))
            return activities.get(index);
        else
            return null;
    }

    public int getNumOfActivities() {
        return activities.size();
    }

    public void sortActivities(Comparator<Activity> comparator) {
        // Collections.sort is stable, so activities the comparator ranks equal keep their earlier
        // relative order.
        Collections.sort(activities, comparator);
    }

    public void sortActivitiesByDate() {
        sortActivities(new Comparator<Activity>() {

            @Override
            public int compare(Activity l, Activity r) {

                // Identical due strings are ordered by name, so activities due at the same time
                // appear alphabetically.
                if (l.getActivityDateDue().equals(r.getActivityDateDue())) {
                    // If the due dates are equal compare names
                    return l.getName().compareTo(r.getName());
                } else {
                    // A new formatter is made per comparison. A due string not in "yyyy-MM-dd
                    // HH:mm:ss" form sorts after all parsable ones, ordered by its text.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date ld = parseDue(format, l.getActivityDateDue());
                    Date rd = parseDue(format, r.getActivityDateDue());
                    // With only the left date parsed the method returns -1 and puts it first, and
                    // with only the right parsed it returns 1.
                    if (ld == null || rd == null) {
                        if (ld != null) return -1;
                        if (rd != null) return 1;
                        return l.getActivityDateDue().compareTo(r.getActivityDateDue());
                    }
                    int result = ld.compareTo(rd);
                    // DateFormat.parse reads only a leading match, so two strings that differ
                    // after the time part can parse to the same instant. The raw text then breaks
                    // the tie so that the order stays consistent.
                    return result != 0 ? result : l.getActivityDateDue().compareTo(r.getActivityDateDue());
                }
            }
        });
    }

    public void sortActivitiesByNameAsc() {
        sortActivities(new Comparator<Activity>() {

            @Override
            public int compare(Activity l, Activity r) {
                return l.getName().compareTo(r.getName());
            }
        });
    }

    public void sortActivitiesByNameDesc() {
        sortActivities(new Comparator<Activity>() {

            @Override
            public int compare(Activity l, Activity r) {
                // Swapping the operands gives reverse alphabetical order.
                return r.getName().compareTo(l.getName());
            }
        });
    }

    public void sortActivitiesByStatus() {
        sortActivities(new Comparator<Activity>() {

            @Override
            public int compare(Activity l, Activity r) {
                // Orders by the natural ordering of the status values, ascending. Ties keep their
                // prior order because the sort is stable.
                return l.getActivityStatus().compareTo(r.getActivityStatus());
            }
        });
    }

}
