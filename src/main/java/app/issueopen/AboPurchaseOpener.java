/*
 * Starts subscription purchases through a waiter per request that listens on the event bus. Once
 * the product's SKU details have loaded, the waiter starts the purchase through the access
 * manager. On a purchase success event it shows a confirmation dialog. Started waiters are kept in
 * a list guarded by synchronizing on that list.
 */
package app.issueopen;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import app.groups.AboProduct;
import app.groups.Group;
import app.groups.Issue;
import app.groups.Purchase;
import app.web.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import net.netzindianer.lr.R;

public class AboPurchaseOpener extends IssueOpener {
	
	private final List<AboPurchaseWaiter> purchaseWaiters = new ArrayList<>();
	
	@Override
	public boolean openAbo(P4PBaseActivity activity, Issue issue, AboProduct product, Object extra1, Object extra2) {
		if (product != null) {
			AboPurchaseWaiter waiter = new AboPurchaseWaiter(issue, product);
			// start always returns true, so any non-null product yields a stored waiter. A null
			// product returns false and registers nothing.
			if (waiter.start()) {
				synchronized (purchaseWaiters) {
					return purchaseWaiters.add(waiter);
				}
			}
		}
		
		return false;
	}
	
	private class AboPurchaseWaiter implements EventListener {
		private AboProduct mAboProduct;
		private Issue mIssue;
		private Group mGroup;
		
		private Purchase mPurchaseTag;
		
		AboPurchaseWaiter(Issue issue, AboProduct product) {
			// Registration happens in the constructor, before start schedules the SKU load, so the
			// loading-done event cannot arrive before this listener is registered.
			EventPoster.register("evAboProductSkuLoadingDone", this);
			EventPoster.register("evPayLibPurchaseCancelled", this);
			EventPoster.register("evPayLibPurchaseFailed", this);
			EventPoster.register("evPayLibPurchaseSuccess", this);
			
			mAboProduct = product;
			mIssue = issue;
			mGroup = issue.getGroup();
		}
		
		public boolean start() {
			mAboProduct.scheduleSkuLoad();
			return true;
		}
	
		@Override
		public boolean uiEvent(String evt, Object tag) {
			// The identity check on the tag ignores loading events for other products. Null SKU
			// details mean the product was not found, and the event returns false.
			if (evt.equals("evAboProductSkuLoadingDone") && tag == mAboProduct) {
				if (mAboProduct.getSkuDetails() == null) {
					//not found
					return false;
				}
				
				// The returned Purchase is kept in mPurchaseTag.
				mPurchaseTag = App.get().getAccessManager().purchase(mAboProduct, mIssue);
				
				return true;
			}
			
			if (evt.equals("evPayLibPurchaseSuccess")) {
				// Dialog failures are printed and swallowed, so the handler still returns true.
				try {
					DialogFactory.DialogBuilder db = App.get().getDialogFactory().createFromResource(R.string.buyProductDeeplinkPurchaseSuccessMsgText);
					db.setTitle(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle);
					db.show();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else if (evt.equals("evPayLibPurchaseCancelled")) {
			} else if (evt.equals("evPayLibPurchaseFailed")) {
			}
			
			return true;
		}
	
		}

}
