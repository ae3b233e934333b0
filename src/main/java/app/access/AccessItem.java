/*
 * Models one access right (a single purchase, a subscription or a print subscription) and converts
 * it to and from a flat JSON object for storage. Every instance shares one static day formatter,
 * so each use of it is wrapped in a block synchronized on it. Equality covers the type, days,
 * product, group, issue, platform and both dates, while sync, order, token and price fields are
 * left out.
 */
package app.access;

import com.obnomex.util.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessItem
{

 public static enum AccessType
 {
  SINGLE, ABO, PRINT_ABO;
 }

 /**
  * Volatile, so a value written on one thread is seen by readers on any other.
  */
 protected volatile boolean sync;
 protected AccessType type;
 protected int days;
 protected String productId, endDateText, startDateText, orderId, gpToken, originalStoreProduct;
 protected int groupId;
 protected int issueId = -1;
 protected String platform;
 protected Date startDate, endDate;
 protected boolean restoredViaStore = false;
 protected boolean autoRenewal = false;
 /**
  * NaN marks an unknown price: toJson then omits pval, and the JSON constructor restores NaN when
  * pval is absent.
  */
 protected double priceValue = Double.NaN;
 protected String priceCurrency;
 /**
  * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
  * it. No time zone is set here, so it uses the default one.
  */
 private static SimpleDateFormat dateFormat = new DateFormatter(
    "yyyy-MM-dd" );
 protected int subscriptionPeriod;

 protected AccessItem()
 {
  new JSONObject();
 }

 /**
  * Start is inclusive and end exclusive: now equal to startDate gives before false and counts as
  * active, while now equal to endDate gives after false and counts as inactive. Without a start
  * date, before is true, so the item is never active. Without an end date, the item stays
  * open-ended. Print subscriptions always return false.
  */
 public boolean isActiveOn( Date now )
 {
  if ( type == AccessType.PRINT_ABO )
   return false;
  boolean before = startDate != null ? now.before( startDate ) : true;
  boolean after = endDate != null ? now.before( endDate ) : true;

  return ( !before && after );
 }

 public Date getEndDate()
 {
  return endDate;
 }

 public int getGroupId()
 {
  return groupId;
 }

 public String getProductId()
 {
  return productId;
 }

 /**
  * Formats startDate once and caches the text; text read from JSON is kept as it was read.
  */
 public String getStartDateText()
 {
  if (
     startDateText == null
        && startDate != null )
  {
   synchronized ( dateFormat )
   {
    startDateText = dateFormat.format( startDate );
   }
  }
  return startDateText;
 }

 @Override
 public boolean equals( Object o )
 {
  if ( this == o )
   return true;
  // Compares exact classes, so an instance of a subclass never equals an AccessItem.
  if ( o == null || AccessItem.class != o.getClass() )
   return false;
  AccessItem that = (AccessItem) o;
  return issueId == that.issueId &&
     groupId == that.groupId &&
     type == that.type &&
     days == that.days &&
     Objects.equals( productId, that.productId ) &&
     Objects.equals( platform, that.platform ) &&
     Objects.equals( startDate, that.startDate ) &&
     Objects.equals( endDate, that.endDate );
 }

 public AccessType getType()
 {
  return type;
 }

 public boolean isAbo()
 {

  return type == AccessType.ABO;
 }

 public boolean isAutoRenewal()
 {
  return autoRenewal;
 }

 @Override
 public int hashCode()
 {
  return Objects.hash( type, days, productId, groupId, issueId, platform, startDate, endDate );
 }

 public boolean isSync()
 {
  return sync;
 }

 /**
  * Writes the keys the JSON constructor reads back. In org.json, put with a null value removes the
  * key, so null strings such as orderId or gpToken are left out.
  */
 public JSONObject toJson() throws JSONException
 {
  final JSONObject json = new JSONObject();
  json.put( "sync", this.sync );
  switch (
     type )
  {
   case SINGLE:
    json.put( "type", "single" );
    break;
   case ABO:
    json.put( "type", "abo" );
    break;
   case PRINT_ABO:
    json.put( "type", "printAbo" );
    break;
  }
  json.put( "subscriptionPeriod", subscriptionPeriod );
  json.put( "days", days );
  synchronized ( dateFormat )
  {
   if ( this.startDate != null )
    json.put( "dStart", dateFormat.format( startDate ) );
   if ( this.endDate != null )
    json.put( "dEnd", dateFormat.format( endDate ) );
  }
  json.put( "pId", productId );
  json.put( "gId", this.groupId );
  json.put( "dId", issueId );
  json.put( "sys", this.platform );
  json.put( "orderId", this.orderId );
  json.put( "gpToken", this.gpToken );
  json.put( "orygProd", this.originalStoreProduct );
  if ( !Double.isNaN( this.priceValue ) )
   json.put( "pval", this.priceValue );
  if ( this.priceCurrency != null )
   json.put( "pcurr", this.priceCurrency );
  json.put( "restoredViaStore", this.restoredViaStore );
  json.put( "autoRenewal", this.autoRenewal );
  return json;
 }

 @Override
 public String toString()
 {
  final StringBuilder sb = new StringBuilder( "AccessItem{" );
  sb.append( "mSync=" ).append( sync );
  sb.append( ", mType=" ).append( type );
  sb.append( ", mProductSubscriptionPeriod=" ).append( subscriptionPeriod );
  sb.append( ", mDays=" ).append( days );
  sb.append( ", mProductId='" ).append( productId ).append( '\'' );
  sb.append( ", mGroupId=" ).append( groupId );
  sb.append( ", mIssueId=" ).append( issueId );
  sb.append( ", mOrderId='" ).append( orderId ).append( '\'' );
  sb.append( ", mGpToken='" ).append( gpToken ).append( '\'' );
  sb.append( ", mOriginalStoreProduct='" ).append( originalStoreProduct ).append( '\'' );
  sb.append( ", mPlatform='" ).append( platform ).append( '\'' );
  sb.append( ", mPriceVal=" ).append( priceValue );
  sb.append( ", mPriceCurrency='" ).append( priceCurrency ).append( '\'' );
  sb.append( ", mStartDate=" ).append( startDate );
  sb.append( ", mEndDate=" ).append( endDate );
  sb.append( ", mIsRestoredViaStore=" ).append( restoredViaStore );
  sb.append( ", mIsAutoRenewal=" ).append( autoRenewal );
  sb.append( '}' );
  return sb.toString();
 }

 /**
  * The keys sync, type, subscriptionPeriod, days, pId, gId and dId are required, and a missing one
  * throws JSONException; the other keys are optional.
  */
 protected AccessItem( JSONObject json ) throws ParseException, JSONException
 {
  sync = json.getBoolean( "sync" );
  String s = json.getString( "type" );
  // A type string other than the three known names leaves type null.
  if ( s.equals( "single" ) )
   type = AccessType.SINGLE;
  else if ( s.equals( "abo" ) )
   type = AccessType.ABO;
  else if ( s.equals( "printAbo" ) )
   type = AccessType.PRINT_ABO;

  subscriptionPeriod = json.getInt( "subscriptionPeriod" );
  days = json.getInt( "days" );
  platform = json.optString( "sys" );
  synchronized ( dateFormat )
  {
   // dates are only written when set, so a missing key means no date
   startDateText = json.optString( "dStart", null );
   if ( startDateText != null )
    startDate = dateFormat.parse( startDateText );
   endDateText = json.optString( "dEnd", null );
   if ( endDateText != null )
    endDate = dateFormat.parse( endDateText );
  }
  productId = json.getString( "pId" );
  groupId = json.getInt( "gId" );
  issueId = json.getInt( "dId" );
  // optString returns an empty string for a missing key, so a null order id, token, store product
  // or currency comes back as an empty string.
  this.orderId = json.optString( "orderId" );
  this.gpToken = json.optString( "gpToken" );
  this.originalStoreProduct = json.optString( "orygProd" );
  this.priceValue = json.optDouble( "pval", Double.NaN );
  this.priceCurrency = json.optString( "pcurr" );
  this.restoredViaStore = json.optBoolean( "restoredViaStore", false );
  this.autoRenewal = json.optBoolean( "autoRenewal", false );
 }

}
