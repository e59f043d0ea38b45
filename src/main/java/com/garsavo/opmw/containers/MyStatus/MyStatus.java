/*
 * Holds a user's status items in four separate lists (nuggets, courses, skill profiles and
 * assessment sets), each starting empty and replaceable through its setter. The getters are
 * synchronized but return the live list, so callers that change it change the state held here.
 */
package com.garsavo.opmw.containers.MyStatus;

import java.util.ArrayList;

public class MyStatus {

    private ArrayList<MyStatusItem> courses = new ArrayList<MyStatusItem>();
    private ArrayList<MyStatusItem> skillProfiles = new ArrayList<MyStatusItem>();
    private ArrayList<MyStatusItem> nuggets = new ArrayList<MyStatusItem>();
    private ArrayList<MyStatusItem> assessmentSets = new ArrayList<MyStatusItem>();


    public synchronized ArrayList<MyStatusItem> getAssessmentSets() {
        return assessmentSets;
    }

    public synchronized ArrayList<MyStatusItem> getCourses() {
        return courses;
    }

    public synchronized ArrayList<MyStatusItem> getNuggets() {
        return nuggets;
    }

    /**
     * Maps an index to one list's size: 0 is nuggets, 1 is courses, 2 is skill profiles and 3 is
     * assessment sets; any other index, such as 4 or -1, falls through to return 0.
     */
    public int getSizeOfArray(int index) {
        switch (index) {
            case 0:
                return nuggets.size();
            case 1:
                return courses.size();
            case 2:
                return skillProfiles.size();
            case 3:
                return assessmentSets.size();
            default:
                break;

        }

        return 0;
    }

    public synchronized ArrayList<MyStatusItem> getSkillProfiles() {
        return skillProfiles;
    }

    public void setAssessmentSets(ArrayList<MyStatusItem> assessmentSets) {
        this.assessmentSets = assessmentSets;
    }

    public void setCourses(ArrayList<MyStatusItem> courses) {
        this.courses = courses;
    }

    public void setNuggets(ArrayList<MyStatusItem> nuggets) {
        this.nuggets = nuggets;
    }

    public void setSkillProfiles(ArrayList<MyStatusItem> skillProfiles) {
        this.skillProfiles = skillProfiles;
    }

}
