/*
 * Turns the JSON array read by the base list parser into Advertisement objects, one per element
 * and in array order. The base parse must run first because it fills jsonArray, which the loop
 * then reads.
 */
package app.groups;

import com.obnomex.p4p.core.JsonListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementParser extends JsonListParser
{

	/**
	 * Result of the latest parse; null until parse has run.
	 */
	private Vector<Advertisement> advertisements;


	public AdvertisementParser()
	{
	}


	@Override
	public void parse( final long length, final InputStream stream ) throws IOException,
	                                                                    JSONException
	{
		super.parse( length, stream );
		jsonArray.toString();

		// A fresh vector on each call, so parsing again discards the earlier entries instead of
		// appending to them.
		advertisements = new Vector<Advertisement>();

		for ( int i = 0; i < jsonArray.length(); i++ )
		{

			final JSONObject jsonObject = jsonArray.getJSONObject( i );

			final Advertisement advertisement = new Advertisement();
			// getInt throws JSONException when positionId is missing or not a number, which aborts
			// the whole parse; the other keys are optional.
			advertisement.mPositionId = jsonObject.getInt( "positionId" );
			advertisement.mIssuePositionId = jsonObject.optInt( "issuePositionId",
			                                                    -1 );

			advertisement.mImage = jsonObject.optString( "image",
			                                             null );
			advertisement.mModified = jsonObject.optString( "modified",
			                                                null );

			advertisement.mLinkText = jsonObject.optString( "linkText",
			                                                null );
			// The group id comes from pdfPlace; for example {"positionId":3} alone yields group
			// -1, issue position -1 and null strings.
			advertisement.mGroupId = jsonObject.optInt( "pdfPlace",
			                                            -1 );

			advertisement.mUrl = jsonObject.optString( "url",
			                                           null );

			advertisement.mSubline = jsonObject.optString( "subline",
			                                               null );
			advertisements.add( advertisement );

		}
	}
}
