/*
 * Holds a snapshot of access items, saved and pending purchase tags and optional restore data. It
 * answers lookups over the items and serializes the whole set to JSON. Changes go through
 * createModelBuilder, which seeds a fresh builder from the access manager with the same contents.
 */
package app.access;

import app.groups.Purchase;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessStore
{

 protected List<AccessItem> items;
 protected List<Purchase> purchaseTags;
 protected List<Purchase> pendingTags;
 protected JSONObject restoreData;

 /**
  * Keeps the given lists and restore object by reference, so later changes to them show up here.
  */
 AccessStore(
    List<AccessItem> items,
    List<Purchase> purchaseTags,
    List<Purchase> pendingTags,
    JSONObject restoreData
 )
 {
  this.items = items;
  this.purchaseTags = purchaseTags;
  this.restoreData = restoreData;
  this.pendingTags = pendingTags;
 }

 public List<AccessItem> getItems()
 {
  return items;
 }

 /**
  * Product ids match ignoring case. A null now skips the date check and returns every item of that
  * product.
  */
 public List<AccessItem> getItemsActiveOn( String productId, Date now )
 {
  ArrayList<AccessItem> result = new ArrayList<AccessItem>();
  for ( AccessItem item : items )
  {
   if ( item.productId.equalsIgnoreCase( productId ) )
   {
    if ( now == null )
    {
     result.add( item );
    }
    else if ( item.isActiveOn( now ) )
    {
     result.add( item );
    }
   }
  }

  return result;
 }

 /**
  * A null orderId selects items whose orderId is null; otherwise matching uses equals. Items read
  * from JSON hold an empty string instead of null when no order id was saved, so a null lookup
  * does not find them.
  */
 public List<AccessItem> getItemsByOrderId( String orderId )
 {
  final ArrayList<AccessItem> result = new ArrayList<AccessItem>();
  if ( orderId == null )
  {
   for ( AccessItem item : items )
   {
    if ( item.orderId == null )
     result.add( item );
   }
  }
  else
  {
   for ( AccessItem item : items )
   {
    if ( orderId.equals( item.orderId ) )
     result.add( item );
   }
  }
  return result;
 }

 /**
  * The builder's lists receive the entries of this store's lists, but restoreData is the same
  * object, not a copy.
  */
 public AccessModelBuilder createModelBuilder()
 {
  AccessModelBuilder builder = App.get().getAccessManager().newAccessModelBuilder();
  builder.purchaseTags.addAll( purchaseTags );
  builder.pendingTags.addAll( pendingTags );
  builder.restoreData = restoreData;
  builder.items.addAll( items );

  return builder;
 }

 public JSONObject toJson() throws JSONException
 {
  JSONObject json = new JSONObject();

  // store all items in a json array
  JSONArray array = new JSONArray();
  for ( int i = 0; i < items.size(); i++ )
  {
   array.put( items.get( i ).toJson() );
  }
  json.put( "savedAccessItems", array );

  array = new JSONArray();
  // Each tag is stored as its JSON text, that is, as a string inside the array rather than as a
  // nested object.
  for ( int i = 0; i < purchaseTags.size(); i++ )
   array.put( purchaseTags.get( i ).toJson().toString() );
  json.put( "savedPurchaseTags", array );

  array = new JSONArray();
  for ( int i = 0; i < pendingTags.size(); i++ )
   array.put( pendingTags.get( i ).toJson().toString() );
  json.put( "pendingPurchaseTags", array );

  // savedP4PRestore is written only when restore data exists.
  if ( restoreData != null )
  {
   json.put( "savedP4PRestore", restoreData );
  }

  return json;
 }
}
