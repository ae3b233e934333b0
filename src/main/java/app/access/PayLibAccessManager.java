package app.access;

import android.net.Uri;
import android.text.TextUtils;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppTracker;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.paylib.PayLibInitializer;
import com.obnomex.paylib.PayProvider;
import com.obnomex.util.FileUtils;

import app.groups.AboProduct;
import app.groups.ExternalAbo;
import app.groups.GooglePlayPurchase;
import app.groups.Issue;
import app.groups.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's access rights: the access items of purchases, free issues, coupons and print abos,
 * kept in an encrypted store file, together with the external abos. Purchases go through the
 * PayProvider; their items are synchronized with the platform's payments service.
 */
public class PayLibAccessManager implements DocAccessChecker, EventListener
{
 protected static final String STORE_FILE = "accessModel";

 protected final AccessCalculator calculator = new AccessCalculator( this );
 protected volatile AccessStore accessModel;
 protected final List<ExternalAbo> externalAbos = new CopyOnWriteArrayList<ExternalAbo>();

 /**
  * A free issue asked for; FreeIssueStatusUpdater creates its access item.
  */
 public static class FreeIssueRequest
 {
  public final AboProduct product;
  public final Issue issue;

  FreeIssueRequest( AboProduct product, Issue issue )
  {
   this.product = product;
   this.issue = issue;
  }
 }

 /**
  * A coupon sent to the platform. Its status changes are posted as evCouponRequestStatusUpdate.
  */
 public static class CouponRedeemRequest
 {
  public static final int STATUS_SENT = 1;
  public static final int STATUS_INVALID = 2;
  public static final int STATUS_FAILED = 3;
  public static final int STATUS_REDEEMED = 4;

  protected final String coupon;
  protected volatile int status;

  CouponRedeemRequest( String coupon )
  {
   this.coupon = coupon;
  }

  public int getStatus()
  {
   return status;
  }
 }

 public PayLibAccessManager()
 {
  EventPoster.register( "evPayLibPurchasesRestored", this );
 }

 /**
  * Reads the saved access items, adds the external abos and connects the store. There is no
  * store key unless the config gives one, and then no store purchase verifies.
  */
 public void onAppCreated()
 {
  accessModel = loadAccessModel();
  loadExternalAbos();
  PayLibInitializer.initialize( App.get(), App.get().getAppConfig().getGooglePublicKey(), PayProvider.getSkuMapping() );
 }

 /**
  * Session hooks of the access policy; the access model is loaded and saved as it changes, so a
  * session's start and end have nothing to add.
  */
 public void onAppSessionStarted()
 {
 }

 public void onAppSessionEnded()
 {
 }

 /**
  * Hook for the app's external abos; none by default.
  */
 public void loadExternalAbos()
 {
 }

 // ============ ACCESS ============

 public AccessStore getAccessModel()
 {
  return accessModel;
 }

 /**
  * Replaces the model and saves it; quiet leaves out the evDocAccessUpdated event.
  */
 public void setAccessModel( final AccessStore model, boolean quiet )
 {
  accessModel = model;
  App.get().getScheduledExecutor().execute( new Runnable()
  {
   @Override
   public void run()
   {
    saveAccessModel( model );
   }
  } );
  if ( !quiet )
   EventPoster.post( "evDocAccessUpdated", model );
 }

 public AccessModelBuilder newAccessModelBuilder()
 {
  return new AccessModelBuilder( this );
 }

 /**
  * Only items the platform confirmed count when it verifies the payments itself.
  */
 public boolean usesServerSidePaymentsVerification()
 {
  try
  {
   return "1".equals( App.get().getCurrentAppContext().getSettings().getParameters().optString( "serverSidePaymentsVerification", "0" ) );
  }
  catch ( Throwable t )
  {
   return false;
  }
 }

 protected boolean counts( AccessItem item )
 {
  return item.isSync() || !usesServerSidePaymentsVerification();
 }

 protected Date currentDate()
 {
  Date serverTime = App.get().getServerTime();
  return serverTime != null ? serverTime : App.get().getTruncatedDate();
 }

 @Override
 public boolean hasDocAccess( Issue issue )
 {
  if ( issue == null )
   return false;
  if ( hasSpecDocAccess( issue ) )
   return true;
  if ( hasGroupAccess( issue.getGroupId(), issue.getDate() ) )
   return true;
  return hasExternalAboAccess( issue );
 }

 /**
  * An item for this very issue: a bought single issue, a free issue.
  */
 public boolean hasSpecDocAccess( Issue issue )
 {
  AccessStore model = accessModel;
  if ( model == null )
   return false;
  for ( AccessItem item : model.getItems() )
  {
   if ( item.issueId == issue.getId() && counts( item ) )
    return true;
  }
  return false;
 }

 /**
  * A print abo of the group opens all its issues while it runs.
  */
 public boolean hasSpecGroupAccess( int groupId )
 {
  AccessStore model = accessModel;
  if ( model == null )
   return false;
  Date now = currentDate();
  for ( AccessItem item : model.getItems() )
  {
   if ( item.type == AccessItem.AccessType.PRINT_ABO && item.groupId == groupId
      && ( item.endDate == null || now.before( item.endDate ) ) && counts( item ) )
    return true;
  }
  return false;
 }

 /**
  * An abo of the group that runs on the given date, today for null.
  */
 public boolean hasGroupAccess( int groupId, Date date )
 {
  if ( hasSpecGroupAccess( groupId ) )
   return true;
  AccessStore model = accessModel;
  if ( model == null )
   return false;
  Date on = date != null ? date : currentDate();
  for ( AccessItem item : model.getItems() )
  {
   if ( item.groupId == groupId && item.issueId < 0 && item.isActiveOn( on ) && counts( item ) )
    return true;
  }
  return false;
 }

 /**
  * The products of the items that open the issue.
  */
 public String[] getDocAccessProducts( Issue issue )
 {
  List<String> products = new ArrayList<String>();
  AccessStore model = accessModel;
  if ( model != null )
  {
   for ( AccessItem item : model.getItems() )
   {
    boolean opens = item.issueId == issue.getId()
       || ( item.groupId == issue.getGroupId() && item.issueId < 0 && issue.getDate() != null && item.isActiveOn( issue.getDate() ) );
    if ( opens && counts( item ) && !products.contains( item.productId ) )
     products.add( item.productId );
   }
  }
  return products.toArray( new String[0] );
 }

 /**
  * Start day and days of an item for the product: the day of date (today for null) and the
  * product's period, at least one day.
  */
 public DateAndDays calcDateAndDays( AboProduct product, Date date, Issue issue )
 {
  Date now = currentDate();
  Date start = date != null ? date : now;
  synchronized ( calculator )
  {
   try
   {
    start = calculator.dateFormat.parse( calculator.dateFormat.format( start ) );
   }
   catch ( Throwable t )
   {
   }
  }
  return new DateAndDays( start, now, Math.max( product.getSubscriptionPeriod(), 1 ) );
 }

 Date addDays( Date start, int days )
 {
  synchronized ( calculator )
  {
   calculator.calendar.setTime( start );
   calculator.calendar.add( Calendar.DAY_OF_MONTH, days );
   return calculator.calendar.getTime();
  }
 }

 // ============ PURCHASES ============

 /**
  * Free issues are asked for at the platform; everything else goes to the store, which needs the
  * product's SKU details (none while the store is not connected: the purchase fails). Returns the
  * purchase tag of a store purchase.
  */
 public Purchase purchase( AboProduct product, Issue issue )
 {
  if ( product.getProductId().startsWith( "freeIssue." ) )
  {
   App.get().getScheduledExecutor().execute( new FreeIssueStatusUpdater( new FreeIssueRequest( product, issue ), true ) );
   return null;
  }
  PayProvider provider = PayProvider.getInstance();
  if ( provider == null || product.getSkuDetails() == null )
  {
   EventPoster.post( "evPayLibPurchaseFailed", null );
   return null;
  }
  GooglePlayPurchase tag = new GooglePlayPurchase( product, issue );
  if ( provider.startPurchase( App.get().getCurrentActivity(), product.getSkuDetails(), tag ) == null )
  {
   EventPoster.post( "evPayLibPurchaseFailed", tag );
   return null;
  }
  return tag;
 }

 /**
  * Asks the store for its purchases (answered by evPayLibPurchasesRestored) and the platform for
  * the user's access items.
  */
 public void restorePurchases()
 {
  if ( PayProvider.getInstance() != null )
   PayProvider.getInstance().isAvailable();
  final String url = App.get().getCurrentAppContext().getSettings().getPaymentsListUrl();
  if ( url == null )
   return;
  App.get().getScheduledExecutor().execute( new Runnable()
  {
   @Override
   public void run()
   {
    JSONObject answer = request( Uri.parse( url ).buildUpon() );
    if ( answer == null || !"ok".equalsIgnoreCase( answer.optString( "status" ) ) )
     return;
    AccessModelBuilder builder = accessModel.createModelBuilder();
    builder.restoreData = answer;
    addPlatformItems( builder, answer.optJSONArray( "items" ) );
    builder.save();
   }
  } );
 }

 /**
  * Sends the coupon to the platform; null when it names no coupon service.
  */
 public CouponRedeemRequest redeemCoupon( String coupon )
 {
  final String url = App.get().getCurrentAppContext().getSettings().getCouponCheckUrl();
  if ( url == null || TextUtils.isEmpty( coupon ) )
   return null;
  final CouponRedeemRequest request = new CouponRedeemRequest( coupon );
  request.status = CouponRedeemRequest.STATUS_SENT;
  App.get().getScheduledExecutor().execute( new Runnable()
  {
   @Override
   public void run()
   {
    JSONObject answer = request( Uri.parse( url ).buildUpon().appendQueryParameter( "coupon", request.coupon ) );
    if ( answer == null )
     request.status = CouponRedeemRequest.STATUS_FAILED;
    else if ( !"ok".equalsIgnoreCase( answer.optString( "status" ) ) )
     request.status = CouponRedeemRequest.STATUS_INVALID;
    else
    {
     AccessModelBuilder builder = accessModel.createModelBuilder();
     addPlatformItems( builder, answer.optJSONArray( "items" ) );
     builder.save();
     request.status = CouponRedeemRequest.STATUS_REDEEMED;
    }
    EventPoster.post( "evCouponRequestStatusUpdate", request );
   }
  } );
  return request;
 }

 /**
  * Items sent by the platform are confirmed by it.
  */
 protected void addPlatformItems( AccessModelBuilder builder, JSONArray items )
 {
  for ( int i = 0; items != null && i < items.length(); i++ )
  {
   try
   {
    AccessItem item = new AccessItem( items.getJSONObject( i ) );
    item.sync = true;
    builder.items.remove( item );
    builder.items.add( item );
   }
   catch ( Throwable t )
   {
    App.logWarning( "PayLib", "bad access item", t );
   }
  }
 }

 /**
  * Sends the items the platform has not confirmed yet to its payments service. An item it
  * accepts is marked synchronized.
  */
 void synchronize( AccessStore model )
 {
  String url = null;
  try
  {
   url = App.get().getCurrentAppContext().getSettings().getPaymentsBuyUrl();
  }
  catch ( Throwable t )
  {
  }
  if ( url == null )
   return;
  for ( AccessItem item : model.getItems() )
  {
   if ( item.sync )
    continue;
   Uri.Builder uri = Uri.parse( url ).buildUpon();
   try
   {
    JSONObject json = item.toJson();
    for ( String key : new String[] { "type", "pId", "gId", "dId", "dStart", "dEnd", "orderId", "gpToken", "orygProd", "sys" } )
    {
     if ( json.has( key ) )
      uri.appendQueryParameter( key, json.getString( key ) );
    }
   }
   catch ( Throwable t )
   {
    continue;
   }
   JSONObject answer = request( uri );
   if ( answer != null && "ok".equalsIgnoreCase( answer.optString( "status" ) ) )
   {
    item.sync = true;
    onNewAccessItemSynchronizedWithP4P( item, findPrevious( model, item ) );
   }
  }
 }

 protected AccessItem findPrevious( AccessStore model, AccessItem item )
 {
  AccessItem previous = null;
  for ( AccessItem other : model.getItems() )
  {
   if ( other != item && other.productId.equals( item.productId ) && other.groupId == item.groupId
      && ( previous == null || ( other.endDate != null && previous.endDate != null && other.endDate.after( previous.endDate ) ) ) )
    previous = other;
  }
  return previous;
 }

 /**
  * Reports the confirmed purchase; one following an earlier item of the product is a renewal.
  */
 public void onNewAccessItemSynchronizedWithP4P( AccessItem ai, AccessItem previous )
 {
  if ( ai.startDate == null || ai.endDate == null )
   return;
  Calendar c = Calendar.getInstance();
  c.setTime( ai.startDate );
  AppTracker.PurchaseData data = new AppTracker.PurchaseData( ai.orderId )
     .setOriginalStoreProduct( ai.originalStoreProduct )
     .setCurrency( ai.priceCurrency )
     .setAmount( Double.isNaN( ai.priceValue ) ? null : Double.toString( ai.priceValue ) );
  try
  {
   data.put( "is_renewal", previous != null ? "1" : "0" );
  }
  catch ( Throwable t )
  {
  }
  App.get().getAppTracker().trackPurchase( ai.productId, null, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ) + 1, ai.startDate, ai.endDate, data );
 }

 /**
  * GET with the app's parameters; null unless the platform answered with JSON.
  */
 protected JSONObject request( Uri.Builder uri )
 {
  try
  {
   final JSONObject[] answer = new JSONObject[1];
   P4pHttp.BaseResponseProcessor processor = new P4pHttp.BaseResponseProcessor()
   {
    @Override
    public P4pHttp.Response processResponse( P4pHttp.Response r )
    {
     try
     {
      answer[0] = getResponseAsJSONObject( r );
     }
     catch ( Throwable t )
     {
      r.setProcessingError( t );
     }
     return r;
    }
   };
   App.get().getP4pHttp().getAppRequest( uri.build() ).setProcessor( processor ).execute();
   return processor.httpOk() ? answer[0] : null;
  }
  catch ( Throwable t )
  {
   return null;
  }
 }

 @Override
 public boolean uiEvent( String event, Object data )
 {
  if ( "evPayLibPurchasesRestored".equals( event ) && data instanceof List && accessModel != null )
  {
   final AccessModelBuilder builder = accessModel.createModelBuilder();
   boolean changed = false;
   for ( Object purchase : (List<?>) data )
   {
    if ( purchase instanceof Purchase && builder.addPurchase( (Purchase) purchase ) )
     changed = true;
   }
   if ( changed )
   {
    App.get().getScheduledExecutor().execute( new Runnable()
    {
     @Override
     public void run()
     {
      builder.save();
     }
    } );
   }
  }
  return false;
 }

 // ============ EXTERNAL ABOS ============

 /**
  * An abo without a session is read back from its saved state; one that has none is left out.
  * A new or stale abo is checked in the background.
  */
 public void addExternalAbo( final ExternalAbo abo )
 {
  if ( !abo.isEnabled() && abo.load() )
   abo.setActive( true );
  if ( !abo.isEnabled() )
   return;
  externalAbos.add( abo );
  if ( abo.needsCheck() )
  {
   App.get().getScheduledExecutor().execute( new Runnable()
   {
    @Override
    public void run()
    {
     ExternalAbo.AboStatus status = abo.checkStatus();
     EventPoster.post( status == ExternalAbo.AboStatus.VALID ? "evExternalAboCheckStatusValid"
        : status == ExternalAbo.AboStatus.INVALID ? "evExternalAboCheckStatusInvalid"
        : "evExternalAboCheckStatusFailedToCheck", abo );
     EventPoster.post( "evDocAccessUpdated", abo );
    }
   } );
  }
 }

 public void removeExternalAbo( ExternalAbo abo )
 {
  if ( externalAbos.remove( abo ) )
   EventPoster.post( "evDocAccessUpdated", abo );
 }

 public List<ExternalAbo> getAllExternalAbos()
 {
  return new ArrayList<ExternalAbo>( externalAbos );
 }

 /**
  * Abos checked within a day, or within their grace week.
  */
 public List<ExternalAbo> getValidExternalAbos()
 {
  List<ExternalAbo> valid = new ArrayList<ExternalAbo>();
  for ( ExternalAbo abo : externalAbos )
  {
   if ( abo.isEnabled() && abo.isInGracePeriod() )
    valid.add( abo );
  }
  return valid;
 }

 public ExternalAbo getFirstValidExternalAbo()
 {
  List<ExternalAbo> valid = getValidExternalAbos();
  return valid.isEmpty() ? null : valid.get( 0 );
 }

 public boolean hasExternalAboAccess( Issue issue )
 {
  for ( ExternalAbo abo : getValidExternalAbos() )
  {
   if ( abo.hasDocAccess( issue ) )
    return true;
  }
  return false;
 }

 // ============ STORE FILE ============

 protected File getStoreFile()
 {
  return new File( App.get().getFilesDir(), STORE_FILE );
 }

 /**
  * An empty model when there is no store file or it can't be read.
  */
 protected AccessStore loadAccessModel()
 {
  List<AccessItem> items = new ArrayList<AccessItem>();
  List<Purchase> purchaseTags = new ArrayList<Purchase>();
  List<Purchase> pendingTags = new ArrayList<Purchase>();
  JSONObject restoreData = null;
  File file = getStoreFile();
  if ( file.exists() )
  {
   try ( InputStream in = FileUtils.openEncryptedInputStream( file, App.get().getAppConfig().getAccessModelPassword() ) )
   {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for ( int n; ( n = FileUtils.read( in, buffer ) ) >= 0; )
     bytes.write( buffer, 0, n );
    JSONObject json = new JSONObject( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
    JSONArray array = json.getJSONArray( "savedAccessItems" );
    for ( int i = 0; i < array.length(); i++ )
     items.add( new AccessItem( array.getJSONObject( i ) ) );
    readTags( json.optJSONArray( "savedPurchaseTags" ), purchaseTags );
    readTags( json.optJSONArray( "pendingPurchaseTags" ), pendingTags );
    restoreData = json.optJSONObject( "savedP4PRestore" );
   }
   catch ( Throwable t )
   {
    App.logWarning( "PayLib", "access model not read", t );
    items.clear();
   }
  }
  return new AccessStore( items, purchaseTags, pendingTags, restoreData );
 }

 protected static void readTags( JSONArray array, List<Purchase> tags )
 {
  for ( int i = 0; array != null && i < array.length(); i++ )
  {
   GooglePlayPurchase tag = GooglePlayPurchase.fromJson( array.optString( i ) );
   if ( tag != null )
    tags.add( tag );
  }
 }

 protected synchronized void saveAccessModel( AccessStore model )
 {
  try ( OutputStream out = FileUtils.openEncryptedOutputStream( getStoreFile(), App.get().getAppConfig().getAccessModelPassword() ) )
  {
   out.write( model.toJson().toString().getBytes( StandardCharsets.UTF_8 ) );
  }
  catch ( Throwable t )
  {
   App.logWarning( "PayLib", "access model not saved", t );
  }
 }
}
