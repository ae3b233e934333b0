/*
 * Loads the user's region choices from a preference string once, at construction, and answers
 * whether an issue's group is among them. The stored JSON maps keys of the form g<rootId> to
 * arrays of chosen group ids.
 */
package app.groups;

import com.obnomex.p4p.core.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionPreferences
{

	private JSONObject regions;


	public RegionPreferences()
	{
		try
		{
			final String regionsString = App.get().getAppPreferences().getString( "selectedRegions",
			                                                    null );
			if ( regionsString != null && regionsString.length() > 0 )
			{
				regions = new JSONObject( regionsString );
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
		// A missing or unparsable preference leaves an empty object, so every issue that has a
		// group then counts as not selected.
		if ( regions == null )
		{
			regions = new JSONObject();
		}
	}


	/**
	 * Es sollen nur Ausgaben von gewählten Regionen angezeigt werden
	 *
	 * @param
	 * 		issue
	 *
	 * @return true wenn die Ausgabe nicht angezeigt werden soll.
	 */

	public boolean isNotSelected( final Issue issue )
	{
		final Group group = issue.getGroup();
		if ( group != null )
		{
			final String id = "g" + group.getRootId();
			final JSONArray ids = regions.optJSONArray( id );
			if ( ids != null )
			{
				for ( int i = 0; i < ids.length(); i++ )
				{
					final int current = ids.optInt( i );
					if ( current == group.id )
					{
						return false;
					}
				}
			}
			// A root with no entry, or an entry without this group id, hides the issue, while an
			// issue without a group is never hidden. Example: {"g7":[12]} keeps group 12 under
			// root 7 and hides group 13.
			return true;
		}

		return false;
	}
}
