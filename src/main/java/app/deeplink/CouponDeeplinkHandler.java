/*
 * Handles coupon-redeem deep links: handleUrl starts a redemption through the access manager and
 * keeps the returned request, and uiEvent shows a success dialog when a status update for that
 * same request arrives.
 */
package app.deeplink;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import app.access.PayLibAccessManager;
import app.web.DialogFactory;

import net.netzindianer.lr.R;

public class CouponDeeplinkHandler extends DeeplinkHandler implements
		EventListener {

	private PayLibAccessManager.CouponRedeemRequest mRequest;

	public CouponDeeplinkHandler() {
		super("obnomex://engine/redeem/");
		EventPoster.register("evCouponRequestStatusUpdate", this);
	}

	@Override
	public boolean handleUrl(String url) {
		try {
			// Everything after the prefix is the coupon code; a URL shorter than the prefix throws
			// here, is caught, and yields false.
			String coupon = url.substring(mDeeplinkPreffix.length());
			mRequest = App.get().getAccessManager().redeemCoupon(coupon);

			if (mRequest != null) {
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean uiEvent(String event, Object param) {
		if (event != null && event.equals("evCouponRequestStatusUpdate")) {
			// Updates for other requests, or with other statuses, are ignored.
			if (param != null && param instanceof PayLibAccessManager.CouponRedeemRequest) {
				// status 4: coupon redeemed successfully
				if (param == mRequest && mRequest.getStatus() == 4) {
					DialogFactory.DialogBuilder dialogBuilder = App.get().getDialogFactory().createFromResource(R.string.couponDeeplinkRedeemSuccessMsgText);
					dialogBuilder.setTitle(R.string.couponDeeplinkRedeemSuccessMsgTitle);
					dialogBuilder.show();
				}
			}
		}
		return true;
	}
}
