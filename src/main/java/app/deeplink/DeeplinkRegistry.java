/*
 * Keeps a fixed list of deep-link handlers, filled with the coupon handler at class load, and
 * returns the first handler whose prefix matches a link, or null.
 */
package app.deeplink;

import java.util.ArrayList;
import java.util.List;

public abstract class DeeplinkRegistry {
	
	private static List<DeeplinkHandler> handlers = new ArrayList<DeeplinkHandler>();
	
	static{
		handlers.add(new CouponDeeplinkHandler());
	}
	
	public static DeeplinkHandler findHandler( String deeplink ){
		synchronized(handlers){
			for(int i = 0; i < handlers.size(); i++){
				DeeplinkHandler handler = handlers.get(i);
				if(handler.canHandleUrl(deeplink)){
					return handler;
				}
			}
		}
		return null;
	}
	
}
