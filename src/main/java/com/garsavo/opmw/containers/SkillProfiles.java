/*
 * Wraps a list of SkillProfile objects that is never null after construction. It offers lookups by
 * id and by position, which return null on a miss, and in-place sorting. Every sort goes through
 * sortSkillProfiles, which reorders the backing list that getSkillProfiles hands out.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SkillProfiles {
    private ArrayList<SkillProfile> skillProfiles;

    /**
     * A null argument becomes an empty list, so the size, lookup and sort methods need no null
     * checks.
     */
    public SkillProfiles(ArrayList<SkillProfile> skillProfiles) {
        this.skillProfiles = skillProfiles;

        if (skillProfiles == null) {
            this.skillProfiles = new ArrayList<SkillProfile>();
        }
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < skillProfiles.size();
    }

    public int getNumOfSkillProfiles() {
        return skillProfiles.size();
    }

    /**
     * Linear scan that returns the first profile with the given id.
     */
    public SkillProfile getSkillProfileById(int id) {
        int numOfProfiles = skillProfiles.size();
        for (int i = 0; i < numOfProfiles; i++) {
            if (skillProfiles.get(i).getId() == id) {
                return skillProfiles.get(i);
            }
        }

        return null;
    }

    public SkillProfile getSkillProfileByIndex(int index) {
        if (isValidIndex(index)) {
            return skillProfiles.get(index);
        } else {
            return null;
        }
    }

    public ArrayList<SkillProfile> getSkillProfiles() {
        return skillProfiles;
    }

    /**
     * Collections.sort is stable, so profiles that compare equal keep their previous relative
     * order.
     */
    public void sortSkillProfiles(Comparator<SkillProfile> sortComparator) {
        Collections.sort(skillProfiles, sortComparator);
    }

    /**
     * Compares lower-cased names so that "apple" sorts before "Banana". A profile with a null name
     * makes this throw NullPointerException.
     */
    public void sortSkillProfilesByNameAsc() {
        Comparator<SkillProfile> sortComparator = new Comparator<SkillProfile>() {
            @Override
            public int compare(SkillProfile o1, SkillProfile o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        };

        sortSkillProfiles(sortComparator);
    }

    /**
     * Swapping o1 and o2 reverses the ascending order, again ignoring case.
     */
    public void sortSkillProfilesByNameDesc() {
        Comparator<SkillProfile> sortComparator = new Comparator<SkillProfile>() {
            @Override
            public int compare(SkillProfile o1, SkillProfile o2) {
                return o2.getName().toLowerCase().compareTo(o1.getName().toLowerCase());
            }
        };

        sortSkillProfiles(sortComparator);
    }

    /**
     * Higher status comes first, and equal statuses fall back to case-sensitive ascending names.
     * For example, statuses 1 and 2 compare as 1 < 2, which returns 1, so the profile with status
     * 2 sorts first. With equal statuses, "Zeta" sorts before "alpha" because uppercase letters
     * compare lower.
     */
    public void sortSkillProfilesByStatus() {
        Comparator<SkillProfile> sortComparator = new Comparator<SkillProfile>() {
            @Override
            public int compare(SkillProfile o1, SkillProfile o2) {
                if (o1.getStatus() == o2.getStatus()) {
                    return o1.getName().compareTo(o2.getName());
                } else {
                    return o1.getStatus() < o2.getStatus() ? 1 : -1;
                }
            }
        };

        sortSkillProfiles(sortComparator);
    }
}
