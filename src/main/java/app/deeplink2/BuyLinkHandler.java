package app.deeplink2;

import com.obnomex.p4p.core.App;

import app.attrs.DateUtils;
import app.groups.AboProduct;
import app.groups.Group;
import app.groups.Issue;

public class BuyLinkHandler {
	
	public boolean handleBuyLink(String link) {
		if (!link.startsWith("obnomex://engine/buy/")) {
			return false;
		}
		
		try {
			String suffix = link.substring("obnomex://engine/buy/".length());
			String[] parts = suffix.split("/");
			int groupId = DateUtils.parseInt(parts[0], 0);
			String productId = parts[1];
			
			Group group = App.get().getCurrentAppContext().getPageConfig().getGroup(groupId);
			
			AboProduct prodToPurchase = group.getProduct(productId);
			Issue toPurchase = group.findIssueFor(prodToPurchase);
			// Prefers the issue tied to the product and falls back to the current issue. With
			// neither, the method returns false.
			if (toPurchase == null) {
				toPurchase = group.getCurrentIssue();
			}
			
			if (toPurchase != null) {
				return App.get().getIssueOpener().openAbo(
						App.get().getCurrentActivity(), 
						toPurchase, 
						prodToPurchase, 
						link, 
						null);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return false;
	}

}
