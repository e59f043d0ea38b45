/*
 * Wraps a list of Assignment objects, adding index-checked access, a count of not-attempted items
 * and in-place sorts. The constructor keeps the given list as the backing store without copying
 * it, and getAssignments returns that same list. Removals, replacements and sorts are therefore
 * visible to every holder of the list. Each sort method builds a Comparator and hands it to
 * sortAssignments; each comparator calls getName, and some also call getAssignmentType, so null
 * names or null types throw NullPointerException during sorting.
 */
package com.garsavo.opmw.containers;

import com.garsavo.opmw.constants.AssignmentStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Assignments {
    /**
     * A null argument becomes an empty list, so every other method can call size() without a null
     * check.
     */
    public Assignments(ArrayList<Assignment> assignments) {
        this.assignments = assignments;
        if (assignments == null)
            this.assignments = new ArrayList<>();
    }

    /**
     * Shared range check for get, remove and replace; with 3 items, indexes 0 to 2 pass and -1 or
     * 3 fail.
     */
    private boolean isValidIndex(int index) {
        return (index >= 0 && index < assignments.size());
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public Assignment getAssignmentByIndex(int i) {
        if (isValidIndex(i)) {
            return assignments.get(i);
        } else {
            return null;
        }
    }

    public ArrayList<Assignment> getAssignments() {
        return assignments;
    }

    public int getNumOfNewAssignments() {
        int num = 0;
        for (int i = 0; i < assignments.size(); i++) {
            // status 6 marks a new assignment
            if (assignments.get(i).getStatus() == AssignmentStatus.NOT_ATTEMPTED) {
                num++;
            }
        }
        return num;
    }

    public int getTotalNumOfAssignments() {
        return assignments.size();
    }

    /**
     * An out-of-range index is silently ignored; a valid one shifts the later items down by one.
     */
    public void removeAssignmentByIndex(int index) {
        if (isValidIndex(index)) {
            assignments.remove(index);
        }
    }

    /**
     * Only overwrites an existing slot and cannot append, so an index equal to the size does
     * nothing.
     */
    public void replaceAssignmentByIndex(Assignment a, int index) {
        if (isValidIndex(index)) {
            assignments.set(index, a);
        }
    }

    /**
     * Sorts the backing list in place; Collections.sort is stable, so items the comparator ranks
     * equal keep their relative order.
     */
    public void sortAssignments(Comparator<Assignment> comparator) {
        Collections.sort(assignments, comparator);
    }

    /**
     * Shorter duration comes first, and equal durations fall back to a case-sensitive name order,
     * so "Zeta" sorts before "alpha".
     */
    public void sortAssignmentsByDuration() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                if (a1.getDuration() == a2.getDuration()) {
                    return a1.getName().compareTo(a2.getName());
                } else if (a1.getDuration() < a2.getDuration()) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Compares lower-cased names with the default locale, so "alpha" and "Alpha" rank equal and
     * keep their current order.
     */
    public void sortAssignmentsByNameAsc() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
            }
        });
    }

    /**
     * Swaps the arguments of the ascending comparison, giving Z to A with the same case folding.
     */
    public void sortAssignmentsByNameDesc() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                return a2.getName().toLowerCase().compareTo(a1.getName().toLowerCase());
            }
        });
    }

    /**
     * Larger file size comes first: a smaller a1 returns 1 and goes after a2, while equal sizes
     * order by name, A to Z, case-sensitive.
     */
    public void sortAssignmentsBySize() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                if (a1.getFilesize() == a2.getFilesize()) {
                    return a1.getName().compareTo(a2.getName());
                } else if (a1.getFilesize() < a2.getFilesize()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Higher status numbers come first, and ties are broken by case-sensitive name.
     */
    public void sortAssignmentsByStatus() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                if (a1.getStatus() == a2.getStatus()) {
                    return a1.getName().compareTo(a2.getName());
                } else if (a1.getStatus() < a2.getStatus()) {
                    return 1;
                }
                return -1;
            }
        });
    }

    /**
     * Ranks nugget before course, course before scorm, and scorm before testset. Two items of the
     * same one of the last three types order by name, and two nuggets order by getType and then by
     * name.
     */
    public void sortAssignmentsByType() {
        sortAssignments(new Comparator<Assignment>() {
            @Override
            public int compare(final Assignment a1, final Assignment a2) {
                if (a1.getAssignmentType().equals("nugget") && (a2.getAssignmentType().equals("course") ||
                        a2.getAssignmentType().equals("scorm") || a2.getAssignmentType().equals("testset"))) {
                    return -1;
                } else if ((a1.getAssignmentType().equals("course") || a1.getAssignmentType().equals("scorm") ||
                        a1.getAssignmentType().equals("testset")) && a2.getAssignmentType().equals("nugget")) {
                    return 1;
                } else if (a1.getAssignmentType().equals("course") && (a2.getAssignmentType().equals("scorm") ||
                    a2.getAssignmentType().equals("testset"))) {
                    return -1;
                } else if ((a1.getAssignmentType().equals("scorm") || a1.getAssignmentType().equals("testset")) &&
                    a2.getAssignmentType().equals("course")) {
                    return 1;
                } else if (a1.getAssignmentType().equals("scorm") && a2.getAssignmentType().equals("testset")) {
                    return -1;
                } else if (a1.getAssignmentType().equals("testset") && a2.getAssignmentType().equals("scorm")) {
                    return 1;
                } else if ((a1.getAssignmentType().equals("course") && a2.getAssignmentType().equals("course")) ||
                        (a1.getAssignmentType().equals("scorm") && a2.getAssignmentType().equals("scorm")) ||
                        (a1.getAssignmentType().equals("testset") && a2.getAssignmentType().equals("testset"))) {
                    return a1.getName().compareTo(a2.getName());
                } else if (a1.getAssignmentType().equals("nugget") && a2.getAssignmentType().equals("nugget")) {
                    // Both items must be Nugget instances here, or the cast throws
                    // ClassCastException.
                    Nugget n1 = (Nugget) a1;
                    Nugget n2 = (Nugget) a2;
                    if (n1.getType().equals(n2.getType())) {
                        return n1.getName().compareTo(n2.getName());
                    } else {
                        return n1.getType().compareTo(n2.getType());
                    }
                }
                // Reached for any pair that includes a type outside the four above, such as
                // "nugget" against "video", which then orders by name alone.
                return a1.getName().compareTo(a2.getName());
            }
        });
    }

    private ArrayList<Assignment> assignments;
}
