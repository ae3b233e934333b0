package app.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one root group as one stack: the issues in the order they were added, and the
 * issue the stack shows, the first one unless another is set.
 */
public class IssueEntry {
	protected Issue issue;
	protected List<Issue> issues = new ArrayList<Issue>();

	public IssueEntry(Issue issue) {
		this.issue = issue;
		this.issues.add(issue);
	}

	/**
	 * Adds an issue to the stack; with show set it becomes the issue the stack shows.
	 */
	public void add(Issue issue, boolean show) {
		this.issues.add(issue);
		if (show) {
			this.issue = issue;
		}
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public List<Issue> getIssues() {
		return issues;
	}
}
