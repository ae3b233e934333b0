package app.access;

import app.groups.AboProduct;
import app.groups.Issue;
import app.groups.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Changes to an access model: items and tags are added or removed here, build makes the new
 * AccessStore and save also hands it to the manager.
 */
public class AccessModelBuilder
{
 protected final PayLibAccessManager manager;
 protected final List<AccessItem> items = new ArrayList<AccessItem>();
 protected final List<Purchase> purchaseTags = new ArrayList<Purchase>();
 protected final List<Purchase> pendingTags = new ArrayList<Purchase>();
 protected JSONObject restoreData;

 AccessModelBuilder( PayLibAccessManager manager )
 {
  this.manager = manager;
 }

 /**
  * Products of one day or less bought for an issue open that issue; others open their group
  * for the days from when.date on. Print abo products make print abo items.
  */
 public AccessItem createItem( AboProduct product, DateAndDays when, Issue issue, String orderId )
 {
  AccessItem item = new AccessItem();
  if ( product.getProductId().startsWith( "PrintAbo." ) )
   item.type = AccessItem.AccessType.PRINT_ABO;
  else if ( product.getSubscriptionPeriod() <= 1 && issue != null )
   item.type = AccessItem.AccessType.SINGLE;
  else
   item.type = AccessItem.AccessType.ABO;
  item.days = when.days;
  item.subscriptionPeriod = product.getSubscriptionPeriod();
  item.productId = product.getProductId();
  item.groupId = issue != null ? issue.getGroupId() : product.getGroup().getId();
  item.issueId = item.type == AccessItem.AccessType.SINGLE ? issue.getId() : -1;
  item.platform = "android";
  item.startDate = when.date;
  item.endDate = manager.addDays( when.date, when.days );
  item.orderId = orderId;
  items.add( item );
  return item;
 }

 /**
  * The item of a store purchase; its tag waits in pendingTags until the platform confirms it.
  */
 public AccessItem createItem( Purchase purchase )
 {
  Issue issue = purchase.getIssue();
  DateAndDays when = manager.calcDateAndDays( purchase.getProduct(),
     purchase.isSubscription() || issue == null ? new java.util.Date( purchase.getPurchaseTime() ) : issue.getDate(), issue );
  AccessItem item = createItem( purchase.getProduct(), when, issue, purchase.getOrderId() );
  item.gpToken = purchase.getOriginalProduct();
  item.originalStoreProduct = purchase.getStoreProduct();
  item.priceValue = purchase.getPriceValue();
  item.priceCurrency = purchase.getCurrency();
  item.autoRenewal = purchase.isSubscription();
  pendingTags.add( purchase );
  return item;
 }

 /**
  * False when the purchase is known already or names no product.
  */
 public boolean addPurchase( Purchase purchase )
 {
  if ( purchase.getProduct() == null )
   return false;
  for ( AccessItem item : items )
  {
   if ( purchase.getOrderId() != null && purchase.getOrderId().equals( item.orderId ) )
    return false;
  }
  createItem( purchase );
  return true;
 }

 /**
  * Drops the purchase's items and tags; false when there were none.
  */
 public boolean removePurchase( Purchase purchase )
 {
  boolean removed = purchaseTags.remove( purchase ) | pendingTags.remove( purchase );
  String orderId = purchase.getOrderId();
  for ( Iterator<AccessItem> it = items.iterator(); it.hasNext(); )
  {
   AccessItem item = it.next();
   if ( orderId != null && orderId.equals( item.orderId ) )
   {
    it.remove();
    removed = true;
   }
  }
  return removed;
 }

 public AccessStore build()
 {
  return new AccessStore( new ArrayList<AccessItem>( items ), new ArrayList<Purchase>( purchaseTags ),
     new ArrayList<Purchase>( pendingTags ), restoreData );
 }

 /**
  * Sends unconfirmed items to the platform, so it blocks: call it off the main thread. Tags of
  * confirmed items move to purchaseTags.
  */
 public AccessStore save()
 {
  AccessStore model = build();
  manager.synchronize( model );
  for ( Iterator<Purchase> it = model.pendingTags.iterator(); it.hasNext(); )
  {
   Purchase tag = it.next();
   for ( AccessItem item : model.items )
   {
    if ( item.sync && tag.getOrderId() != null && tag.getOrderId().equals( item.orderId ) )
    {
     it.remove();
     model.purchaseTags.add( tag );
     break;
    }
   }
  }
  manager.setAccessModel( model, false );
  return model;
 }

 public AccessStore commit()
 {
  return save();
 }
}
