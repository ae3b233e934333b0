/*
 * Builds an AppCategory from each element of the JSON array that the base parser reads, in array
 * order. Every category goes into one list, and the top-level ones also go into a second list.
 */
package app.groups;

import com.obnomex.p4p.core.JsonListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EntitlementParser extends JsonListParser
{

	/**
	 * Both lists are created once per parser and never cleared, so parsing again with the same
	 * instance appends to the earlier results.
	 */
	private List<AppCategory> entitlements  = new ArrayList<AppCategory>();
	private List<AppCategory> activeEntitlements = new ArrayList<AppCategory>();


	public EntitlementParser()
	{
	}


	@Override
	public void parse( final long length, final InputStream stream ) throws IOException,
	                                                                    JSONException
	{
		super.parse(
				length,
				stream );

		for ( int i = 0; i < jsonArray.length(); i++ )
		{
			final JSONObject jsonObject = jsonArray.getJSONObject( i );
			AppCategory e = AppCategory.fromJson( jsonObject );
			entitlements.add( e );
			if(e.isTopLevel() ) {
				activeEntitlements.add( e );
			}
		}
	}
}
