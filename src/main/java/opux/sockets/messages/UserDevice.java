/*
 * Holds per-device state for one user: connection and session details, counts of sent and received
 * messages, and the last sent and last confirmed message. For each content kind it stores a long
 * value paired with a boolean confirmed flag. The eight kinds are activities, courses, nuggets,
 * tests, test sets, skill profiles, test deletions and assignment deletions. Annotated fields map
 * to snake_case JSON keys through Gson. The class only stores values; no method compares them or
 * updates them together.
 */
package opux.sockets.messages;

import com.google.gson.annotations.SerializedName;

public final class UserDevice {
	/**
	 * These four long fields carry no annotation, so their JSON keys are the field names
	 * themselves, and a missing key leaves the value at 0.
	 */
	private long activities, courses, nuggets, tests;
	/**
	 * The Java names use camel case, but the JSON keys stay skillprofiles and testsets. Renaming
	 * the field leaves the wire format unchanged; editing the annotation changes it.
	 */
	@SerializedName("skillprofiles") private long skillProfiles;
	@SerializedName("testsets") private long testSets;
	/**
	 * The deletion values for tests and for assignments are longs like the other kinds, and each
	 * has its own confirmed flag further down.
	 */
	@SerializedName("test_deletions") private long testDeletions;
	@SerializedName("assignment_deletions") private long assignmentDeletions;
	/**
	 * Each confirmed flag is independent of its long value: setting a count neither sets nor
	 * clears the flag. A caller that needs the two to agree has to set both.
	 */
	@SerializedName("activities_confirmed") private boolean activitiesConfirmed;
	@SerializedName("assignment_deletions_confirmed") private boolean assignmentDeletionsConfirmed;
	/**
	 * The annotation gives the same key as the field name, so it changes nothing today but keeps
	 * the key fixed if the field is renamed.
	 */
	@SerializedName("connected") private boolean connected;
	/**
	 * The message counters are int rather than long like the content values, so each holds at most
	 * 2147483647.
	 */
	@SerializedName("received_messages") private int receivedMessages;
	@SerializedName("sent_messages") private int sentMessages;
	@SerializedName("courses_confirmed") private boolean coursesConfirmed;
	@SerializedName("device_code") private String deviceCode;
	@SerializedName("device_key") private String deviceKey;
	@SerializedName("device_name") private String deviceName;
	/**
	 * The last confirmed and last sent messages are stored as Strings; nothing here compares them
	 * or checks their order.
	 */
	@SerializedName("last_confirmed_message") private String lastConfirmedMessage;
	@SerializedName("last_sent_message") private String lastSentMessage;
	@SerializedName("nuggets_confirmed") private boolean nuggetsConfirmed;
	/**
	 * The session id and the device strings above stay null until they are set or read from input.
	 */
	@SerializedName("session_id") private String sessionId;
	@SerializedName("skillprofiles_confirmed") private boolean skillProfilesConfirmed;
	@SerializedName("test_deletions_confirmed") private boolean testDeletionsConfirmed;
	@SerializedName("testsets_confirmed") private boolean testSetsConfirmed;
	@SerializedName("tests_confirmed") private boolean testsConfirmed;
	
	/**
	 * Getters return stored values only; a confirmed flag reads false until it is set or
	 * deserialized.
	 */
	public final long getActivities() { return activities; }
	public final boolean getActivitiesConfirmed() { return activitiesConfirmed; }
	public final long getAssignmentDeletions() { return assignmentDeletions; }
	public final boolean getAssignmentDeletionsConfirmed() { return assignmentDeletionsConfirmed; }
	public final boolean getConnected() { return connected; }
	public final long getCourses() { return courses; }
	public final boolean getCoursesConfirmed() { return coursesConfirmed; }
	public final String getDeviceCode() { return deviceCode; }
	public final String getDeviceKey() { return deviceKey; }
	public final String getDeviceName() { return deviceName; }
	public final String getLastConfirmedMessage() { return lastConfirmedMessage; }
	public final String getLastSentMessage() { return lastSentMessage; }
	public final long getNuggets() { return nuggets; }
	public final boolean getNuggetsConfirmed() { return nuggetsConfirmed; }
	public final int getReceivedMessages() { return receivedMessages; }
	public final int getSentMessages() { return sentMessages; }
	public final String getSessionId() { return sessionId; }
	public final long getSkillProfiles() { return skillProfiles; }
	public final boolean getSkillProfilesConfirmed() { return skillProfilesConfirmed; }
	public final long getTestDeletions() { return testDeletions; }
	public final boolean getTestDeletionsConfirmed() { return testDeletionsConfirmed; }
	public final long getTestSets() { return testSets; }
	public final boolean getTestSetsConfirmed() { return testSetsConfirmed; }
	public final long getTests() { return tests; }
	public final boolean getTestsConfirmed() { return testsConfirmed; }
	
	/**
	 * Setters assign without validation, so negative counts and null strings are stored exactly as
	 * given.
	 */
	public final void setActivities(long activities) { this.activities = activities; }
	public final void setActivitiesConfirmed(boolean activitiesConfirmed) { this.activitiesConfirmed = activitiesConfirmed; }
	public final void setAssignmentDeletions(long assignmentDeletions) { this.assignmentDeletions = assignmentDeletions; }
	public final void setAssignmentDeletionsConfirmed(boolean assignmentDeletionsConfirmed) { this.assignmentDeletionsConfirmed = assignmentDeletionsConfirmed; }
	public final void setConnected(boolean connected) { this.connected = connected; }
	public final void setCourses(long courses) { this.courses = courses; }
	public final void setCoursesConfirmed(boolean coursesConfirmed) { this.coursesConfirmed = coursesConfirmed; }
	public final void setDeviceCode(String deviceCode) { this.deviceCode = deviceCode; }
	public final void setDeviceKey(String deviceKey) { this.deviceKey = deviceKey; }
	public final void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public final void setLastConfirmedMessage(String lastConfirmedMessage) { this.lastConfirmedMessage = lastConfirmedMessage; }
	public final void setLastSentMessage(String lastSentMessage) { this.lastSentMessage = lastSentMessage; }
	public final void setNuggets(long nuggets) { this.nuggets = nuggets; }
	public final void setNuggetsConfirmed(boolean nuggetsConfirmed) { this.nuggetsConfirmed = nuggetsConfirmed; }
	public final void setReceivedMessages(int receivedMessages) { this.receivedMessages = receivedMessages; }
	public final void setSentMessages(int sentMessages) { this.sentMessages = sentMessages; }
	public final void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public final void setSkillProfiles(long skillProfiles) { this.skillProfiles = skillProfiles; }
	public final void setSkillProfilesConfirmed(boolean skillProfilesConfirmed) { this.skillProfilesConfirmed = skillProfilesConfirmed; }
	public final void setTestDeletions(long testDeletions) { this.testDeletions = testDeletions; }
	public final void setTestDeletionsConfirmed(boolean testDeletionsConfirmed) { this.testDeletionsConfirmed = testDeletionsConfirmed; }
	public final void setTestSets(long testSets) { this.testSets = testSets; }
	public final void setTestSetsConfirmed(boolean testSetsConfirmed) { this.testSetsConfirmed = testSetsConfirmed; }
	public final void setTests(long tests) { this.tests = tests; }
	public final void setTestsConfirmed(boolean testsConfirmed) { this.testsConfirmed = testsConfirmed; }
}
