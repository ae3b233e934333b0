/*
 * Orders Issue and IssueEntry objects together by unwrapping each to its issue, then comparing the
 * issues' groups by name through the shared group comparator. Any other object type fails the cast
 * to IssueEntry.
 */
package app.groups;

import java.util.Comparator;

/**
 * This Comparator can compare Issues or IssueEntries
 */
public class IssueWrapperComparator
{

	public final static Comparator<Object> instance = new Comparator<Object>()
	{
		@Override
		public int compare( final Object o1, final Object o2 )
		{
			final Issue issue1 = o1 instanceof Issue ? (Issue) o1
			        : ( (IssueEntry) o1 ).issue;
			final Issue issue2 = o2 instanceof Issue ? (Issue) o2
			        : ( (IssueEntry) o2 ).issue;
			final Group g1 = issue1.getGroup();
			final Group g2 = issue2.getGroup();
			return UserIssueComparators.byDate.compare( g1,
					g2 );
		}
	};

}
