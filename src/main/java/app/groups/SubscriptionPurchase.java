package app.groups;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * A store purchase restored without a payload: only its time, order id, token and product are
 * known. It counts as ready (see GooglePlayPurchase.isReady).
 */
public class SubscriptionPurchase extends GooglePlayPurchase {

	public SubscriptionPurchase(long timeStamp, String orderId, String token, String originalProduct, boolean subscription) throws UnsupportedEncodingException, ParseException {
		super(timeStamp, orderId, token, originalProduct, null, subscription);
	}
}
