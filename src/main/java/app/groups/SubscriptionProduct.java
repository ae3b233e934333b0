/*
 * A purchasable subscription built from JSON. productId, subscriptionPeriod, available and the
 * integer list pdfPlaces are all required, and fromJson throws JSONException when any of them is
 * missing or has the wrong type.
 */
package app.groups;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionProduct extends AboProduct
{

	private Vector<Integer> pdfPlaces;


	private SubscriptionProduct( String productId, int subscriptionPeriod,
			int available )
	{
		super( null,
				productId,
				subscriptionPeriod );

		this.available = available;
	}


	public static SubscriptionProduct fromJson( final JSONObject object )
	        throws JSONException
	{
		SubscriptionProduct product = new SubscriptionProduct(
				object.getString( "productId" ),
				object.getInt( "subscriptionPeriod" ),
				object.getInt( "available" ) );
		// Keeps the pdfPlaces in array order; an empty array gives an empty vector.
		product.pdfPlaces = new Vector<Integer>();
		JSONArray pdfPlaces = object.getJSONArray( "pdfPlaces" );
		for ( int i = 0; i < pdfPlaces.length(); i++ )
		{
			int pdfPlace = pdfPlaces.getInt( i );
			product.pdfPlaces.add( pdfPlace );
		}

		return product;
	}


	@Override
	public String toString()
	{
		return super.toString();
	}
}
