/*
 * Holds a status number, a vCode number, a vMessage string and twenty-one boolean dirty flags, all
 * filled in by one positional constructor. Each flag has its own getter and setter that touch only
 * that field, so no call changes another flag and nothing resets them as a group; clearing every
 * flag takes one setter call per flag. Status can be read but has no setter, so it keeps its
 * constructor value, while vCode and vMessage can be replaced.
 */
package com.garsavo.opmw.containers;

public class UserState {
    /**
     * Each flag starts with the matching constructor argument; fifteen 'are' flags are declared
     * here and six 'is' flags further down.
     */
    private boolean areActivitiesDirty;
    private boolean areAnnouncementsDirty;
    private boolean areAssessmentsDirty;
    private boolean areCoursesDirty;
    private boolean areEventsDirty;
    private boolean areLanguagesDirty;
    private boolean areNotificationsDirty;
    private boolean areNuggetDirty;
    private boolean arePhoneNumbersDirty;
    private boolean arePlaylistsDirty;
    private boolean areScormCoursesDirty;
    private boolean areSkillProfilesDirty;
    private boolean areSyncCourseDirty;
    private boolean areSyncNuggetDirty;
    private boolean areTestSetsDirty;
    /**
     * Set only in the constructor; no setter exists for it.
     */
    private int status;
    /**
     * Can be replaced later through setVCode; the class places no range on it.
     */
    private int vCode;

    /**
     * The six 'is' flags work the same way as the others; their constructor positions are
     * scattered among the 'are' arguments, with isHierarchyDirty last.
     */
    private boolean isAccessMapDirty;
    private boolean isBrandingDirty;
    private boolean isEnvironmentDirty;
    private boolean isHierarchyDirty;
    private boolean isMultiUserGroupDirty;
    private boolean isShortcutDirty;
    /**
     * May be null; the constructor and setter store whatever string they receive.
     */
    private String vMessage;

    /**
     * Arguments are positional, and twenty-one of them are booleans in an order unlike the field
     * order, so swapping two still compiles but sets the wrong fields; for example, passing the
     * nugget value third and the notifications value second stores each in the other's field.
     */
    public UserState(int status, int vCode, String vMessage, boolean areCoursesDirty, boolean areNuggetDirty, boolean areNotificationsDirty, boolean areAnnouncementsDirty, boolean arePlaylistsDirty, boolean areSkillProfilesDirty, boolean isEnvironmentDirty, boolean isBrandingDirty, boolean arePhoneNumbersDirty, boolean isAccessMapDirty, boolean areAssessmentsDirty, boolean areLanguagesDirty, boolean areScormCoursesDirty, boolean areTestSetsDirty, boolean areSyncCourseDirty, boolean areSyncNuggetDirty, boolean isMultiUserGroupDirty, boolean isShortcutDirty, boolean areActivitiesDirty, boolean areEventsDirty, boolean isHierarchyDirty) {
        this.status = status;
        this.vCode = vCode;
        this.vMessage = vMessage;
        this.areCoursesDirty = areCoursesDirty;
        this.areNuggetDirty = areNuggetDirty;
        this.areNotificationsDirty = areNotificationsDirty;
        this.areAnnouncementsDirty = areAnnouncementsDirty;
        this.arePlaylistsDirty = arePlaylistsDirty;
        this.areSkillProfilesDirty = areSkillProfilesDirty;
        this.isEnvironmentDirty = isEnvironmentDirty;
        this.isBrandingDirty = isBrandingDirty;
        this.arePhoneNumbersDirty = arePhoneNumbersDirty;
        this.isAccessMapDirty = isAccessMapDirty;
        this.areAssessmentsDirty = areAssessmentsDirty;
        this.areLanguagesDirty = areLanguagesDirty;
        this.areScormCoursesDirty = areScormCoursesDirty;
        this.areTestSetsDirty = areTestSetsDirty;
        this.areSyncCourseDirty = areSyncCourseDirty;
        this.areSyncNuggetDirty = areSyncNuggetDirty;
        this.isMultiUserGroupDirty = isMultiUserGroupDirty;
        this.isShortcutDirty = isShortcutDirty;
        this.areActivitiesDirty = areActivitiesDirty;
        this.areEventsDirty = areEventsDirty;
        this.isHierarchyDirty = isHierarchyDirty;
    }

    public boolean areActivitiesDirty() {
        return this.areActivitiesDirty;
    }

    public boolean areAnnouncementsDirty() {
        return this.areAnnouncementsDirty;
    }

    public boolean areAssessmentsDirty() {
        return this.areAssessmentsDirty;
    }

    public boolean areCoursesDirty() {
        return this.areCoursesDirty;
    }

    public boolean areEventsDirty() {
        return this.areEventsDirty;
    }

    public boolean areLanguagesDirty() {
        return this.areLanguagesDirty;
    }

    public boolean areNotificationsDirty() {
        return this.areNotificationsDirty;
    }

    /**
     * Named in the plural but reads the singular field areNuggetDirty, which setNuggetDirty
     * writes.
     */
    public boolean areNuggetsDirty() {
        return this.areNuggetDirty;
    }

    public boolean arePhoneNumbersDirty() {
        return this.arePhoneNumbersDirty;
    }

    public boolean arePlaylistsDirty() {
        return this.arePlaylistsDirty;
    }

    public boolean areScormCoursesDirty() {
        return this.areScormCoursesDirty;
    }

    public boolean areSkillProfilesDirty() {
        return this.areSkillProfilesDirty;
    }

    public boolean areSyncCourseDirty() {
        return this.areSyncCourseDirty;
    }

    public boolean areSyncNuggetDirty() {
        return this.areSyncNuggetDirty;
    }

    public boolean areTestSetsDirty() {
        return this.areTestSetsDirty;
    }

    public int getStatus() {
        return this.status;
    }

    public int getVCode() {
        return this.vCode;
    }

    /**
     * Returns the stored reference as is, which may be null or replaced by setVMessage.
     */
    public String getVMessage() {
        return this.vMessage;
    }

    public boolean isAccessMapDirty() {
        return this.isAccessMapDirty;
    }

    public boolean isBrandingDirty() {
        return this.isBrandingDirty;
    }

    public boolean isEnvironmentDirty() {
        return this.isEnvironmentDirty;
    }

    public boolean isHierarchyDirty() {
        return this.isHierarchyDirty;
    }

    public boolean isMultiUserGroupDirty() {
        return this.isMultiUserGroupDirty;
    }

    public boolean isShortcutDirty() {
        return this.isShortcutDirty;
    }

    /**
     * Like every setter here, it stores the value without checks or notification; the change is
     * seen only by later getter calls.
     */
    public void setAccessMapDirty(boolean isAccessMapDirty) {
        this.isAccessMapDirty = isAccessMapDirty;
    }

    public void setActivitiesDirty(boolean areActivitiesDirty) {
        this.areActivitiesDirty = areActivitiesDirty;
    }

    public void setAnnouncementsDirty(boolean areAnnouncementsDirty) {
        this.areAnnouncementsDirty = areAnnouncementsDirty;
    }

    public void setAssessmentsDirty(boolean areAssessmentsDirty) {
        this.areAssessmentsDirty = areAssessmentsDirty;
    }

    public void setBrandingDirty(boolean isBrandingDirty) {
        this.isBrandingDirty = isBrandingDirty;
    }

    public void setCoursesDirty(boolean areCoursesDirty) {
        this.areCoursesDirty = areCoursesDirty;
    }

    public void setEnvironmentDirty(boolean isEnvironmentDirty) {
        this.isEnvironmentDirty = isEnvironmentDirty;
    }

    public void setHierarchyDirty(boolean isHierarchyDirty) {
        this.isHierarchyDirty = isHierarchyDirty;
    }

    /**
     * Singular in name but writes areLanguagesDirty, the field that areLanguagesDirty() returns.
     */
    public void setLanguageDirty(boolean areLanguagesDirty) {
        this.areLanguagesDirty = areLanguagesDirty;
    }

    public void setMultiUserGroupDirty(boolean isMultiUserGroupDirty) {
        this.isMultiUserGroupDirty = isMultiUserGroupDirty;
    }

    public void setNotificationsDirty(boolean areNotificationsDirty) {
        this.areNotificationsDirty = areNotificationsDirty;
    }

    /**
     * Writes the field read by areNuggetsDirty(), so the setter and getter names differ.
     */
    public void setNuggetDirty(boolean areNuggetDirty) {
        this.areNuggetDirty = areNuggetDirty;
    }

    public void setPhoneNumbersDirty(boolean arePhoneNumbersDirty) {
        this.arePhoneNumbersDirty = arePhoneNumbersDirty;
    }

    public void setPlaylistsDirty(boolean arePlaylistsDirty) {
        this.arePlaylistsDirty = arePlaylistsDirty;
    }

    public void setScormCoursesDirty(boolean areScormCoursesDirty) {
        this.areScormCoursesDirty = areScormCoursesDirty;
    }

    public void setShortcutDirty(boolean isShortcutDirty) {
        this.isShortcutDirty = isShortcutDirty;
    }

    public void setSkillProfilesDirty(boolean areSkillProfilesDirty) {
        this.areSkillProfilesDirty = areSkillProfilesDirty;
    }

    /**
     * The sync course and sync nugget flags are separate from areCoursesDirty and areNuggetDirty;
     * setting one pair leaves the other untouched.
     */
    public void setSyncCourseDirty(boolean areSyncCourseDirty) {
        this.areSyncCourseDirty = areSyncCourseDirty;
    }

    public void setSyncNuggetDirty(boolean areSyncNuggetDirty) {
        this.areSyncNuggetDirty = areSyncNuggetDirty;
    }

    public void setTestSetsDirty(boolean areTestSetsDirty) {
        this.areTestSetsDirty = areTestSetsDirty;
    }

    public void setVCode(int vCode) {
        this.vCode = vCode;
    }

    /**
     * This is the only way to change the message after construction.
     */
    public void setVMessage(String vMessage) {
        this.vMessage = vMessage;
    }
}
