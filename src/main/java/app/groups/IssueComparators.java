/*
 * Orderings for issues: by title, by root group name, and free groups first. combined chains the
 * three so that each later one breaks ties left by the earlier ones. The first three cast their
 * arguments to Issue.
 */
package app.groups;

import com.obnomex.util.StringUtils;

import java.util.Comparator;

public class IssueComparators
{

	public static Comparator<Issue> byTitle = new Comparator()
	{
		@Override
		public int compare( final Object o, final Object t1 )
		{
			final String titl1 = ( (Issue) o ).getTitle();
			final String titl2 = ( (Issue) t1 ).getTitle();
			// The arguments are swapped, so titles sort in descending order, e.g. B before A; a
			// null title throws NullPointerException.
			return titl2.compareTo( titl1 );
		}
	};

	static
	{
		// lädt den Namensvergleicher vorab
		StringUtils.getNameComparator();
	}

	public static Comparator<Issue> byIssueDate = new Comparator()
	{
		@Override
		public int compare( final Object o, final Object t1 )
		{
			final Comparator<String> check = StringUtils.getNameComparator();
			// Orders by the name of each issue's root group, using the shared name comparator.
			return check.compare(
					( (Issue) o ).getGroup().getRoot().name,
					( (Issue) t1 ).getGroup().getRoot().name );
		}
	};

	/**
	 * Gruppen mit negativer parentId nach vorne reihen, sonst nach Namen
	 */
	public static Comparator<Issue> byFreeFirst = new Comparator()
	{
		@Override
		public int compare( final Object o, final Object t1 )
		{

			final Issue i1 = (Issue) o;
			final Issue i2 = (Issue) t1;

			// Example: parentIds -1 for i1 and 4 for i2 return -1, putting i1 first; when both ids
			// are non-negative, or both negative, name order decides.
			if ( i1.getGroup().parentId >= 0 && i2.getGroup().parentId < 0 )
			{
				return 1;
			}
			else if ( i2.getGroup().parentId >= 0 && i1.getGroup().parentId < 0 )
			{
				return -1;
			}
			else
			{
				final Comparator<String> check = StringUtils
						.getNameComparator();
				return check.compare(
						i1.getGroup().name,
						i2.getGroup().name );
			}
		}
	};


	/**
	 * Vergleicht nacheinander mit byTitle, byIssueDate und byFreeFirst
	 */

	public static final Comparator<Issue> combined = new Comparator<Issue>()
	{

		@Override
		public int compare( final Issue o1, final Issue o2 )
		{
			int d = byTitle.compare( o1,
					o2 );
			if ( d == 0 )
			{
				d = byIssueDate.compare( o1,
						o2 );
			}
			if ( d == 0 )
			{
				d = byFreeFirst.compare( o1,
						o2 );
			}
			return d;
		}
	};

}
