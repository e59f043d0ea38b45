/*
 * Groups one Feature per assignment kind: activities, courses, nuggets, events, skill profiles and
 * test sets. Each starts as new Feature(false, false, false) and is final with only a getter, so a
 * caller can change a feature only through the object that getter returns.
 */
package opux.sockets.messages;

public final class AssignmentFeatures {
	private final Feature activities = new Feature(false, false, false);
	private final Feature courses = new Feature(false, false, false);
	private final Feature nuggets = new Feature(false, false, false);
	private final Feature events = new Feature(false, false, false);
	private final Feature skillprofiles = new Feature(false, false, false);
	private final Feature testsets = new Feature(false, false, false);
	
	
	public final Feature getActivities() { return activities; }
	public final Feature getCourses() { return courses; }
	public final Feature getEvents() { return events; }
	public final Feature getNuggets() { return nuggets; }
	public final Feature getSkillprofiles() { return skillprofiles; }
	public final Feature getTestsets() { return testsets; }
}
