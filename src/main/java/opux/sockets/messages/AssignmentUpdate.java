/*
 * Payload of boolean flags that mark which assignment kinds changed: activities, polls, courses,
 * test sets, skill profiles, nuggets and events. It also carries a deletions flag and a clean-push
 * flag. Every flag is a primitive that defaults to false, so a flag left out of the message reads
 * as false.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class AssignmentUpdate implements Payload {
	private boolean activities, polls, courses, testsets, skillprofiles, deletions, nuggets, events;
	/**
	 * Gson maps this field to the JSON key clean_push, while the unannotated fields above are
	 * matched by their own names.
	 */
	@SerializedName("clean_push") private boolean cleanPush;

	public final boolean getActivities() { return activities; }
	public final boolean getCleanPush() { return cleanPush; }
	public final boolean getCourses() {	return courses;	}
	public final boolean getDeletions() { return deletions; }
	public final boolean getEvents() { return events; }
	public final boolean getNuggets() {	return nuggets; }
	public final boolean getPolls() { return polls; }
	public final boolean getSkillprofiles() { return skillprofiles; }
	public final boolean getTestsets() { return testsets; }
	
	public final void setActivities(boolean activities) { this.activities = activities; }
	public final void setCleanPush(boolean cleanPush) { this.cleanPush = cleanPush; }
	public final void setCourses(boolean courses) { this.courses = courses; }
	public final void setDeletions(boolean deletions) { this.deletions = deletions; }
	public final void setEvents(boolean events) { this.events = events; }
	public final void setNuggets(boolean nuggets) { this.nuggets = nuggets; }
	public final void setPolls(boolean polls) { this.polls = polls; }
	public final void setSkillprofiles(boolean skillprofiles) { this.skillprofiles = skillprofiles; }
	public final void setTestsets(boolean testsets) { this.testsets = testsets; }
}
