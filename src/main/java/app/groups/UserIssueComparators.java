/*
 * Orders groups by name with the shared name comparator; arguments that are not groups fail the
 * cast.
 */
package app.groups;

import com.obnomex.util.StringUtils;

import java.util.Comparator;

public class UserIssueComparators
{

	public static Comparator<Group> byDate = new Comparator()
	{
		@Override
		public int compare( final Object o, final Object t1 )
		{
			final Group group = (Group) o;
			final Group group2 = (Group) t1;
			final Comparator<String> check = StringUtils.getNameComparator();
			return check.compare( group.name,
			                      group2.name );
		}
	};
}
