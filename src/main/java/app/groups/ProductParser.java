/*
 * Converts each element of the JSON array read by the base parser into a SubscriptionProduct, in
 * array order, and replaces the previous result on each parse. A malformed element throws and
 * stops the parse.
 */
package app.groups;

import com.obnomex.p4p.core.JsonListParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductParser extends JsonListParser
{

	private Vector<SubscriptionProduct> products;


	public ProductParser()
	{
	}


	@Override
	public void parse( final long length, final InputStream stream ) throws IOException,
	                                                                    JSONException
	{
		super.parse( length, stream );
		jsonArray.toString();
		products = new Vector<SubscriptionProduct>();
		for ( int i = 0; i < jsonArray.length(); i++ )
		{
			final JSONObject jsonObject = jsonArray.getJSONObject( i );
			SubscriptionProduct subscription = SubscriptionProduct.fromJson( jsonObject );
			products.add( subscription );
		}
	}
}
