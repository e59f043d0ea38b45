/*
 * Collects feature settings for assignments, forums, hierarchy, news, messages, tests, games and
 * polls. Each field is final with only a getter. Every Feature starts with all arguments false,
 * except tests, whose first argument is true. Gson builds the object through its no-argument
 * constructor when one exists, so any key absent from the input keeps these defaults.
 */
package opux.sockets.messages;

public final class Features {
	private final AssignmentFeatures assignments = new AssignmentFeatures();
	private final Feature forums = new Feature(false, false, false);
	private final Feature hierarchy = new Feature(false, false, false);
	private final Feature news = new Feature(false, false, false);
	private final Feature messages = new Feature(false, false, false);
	private final Feature tests = new Feature(true, false, false);
	private final Feature games = new Feature(false, false, false);
	private final Feature polls = new Feature(false, false, false);
	
	
	public final AssignmentFeatures getAssignments() { return assignments; }
	public final Feature getForums() { return forums; }
	public final Feature getGames() { return games; }
	public final Feature getHierarchy() { return hierarchy; }
	public final Feature getMessages() { return messages; }
	public final Feature getNews() { return news; }
	public final Feature getPolls() { return polls; }
	public final Feature getTests() { return tests; }
}
