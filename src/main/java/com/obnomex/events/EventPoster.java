/*
 * Static entry points to the event queue: immediate and delayed posting, registration, and an
 * app-scoped broadcast that the queue's own receiver turns back into a dispatch. Every failure is
 * logged under "EV" instead of being thrown.
 */
package com.obnomex.events;

import android.content.Intent;

import com.obnomex.p4p.core.App;

public class EventPoster {
	
    public static void post(String _eventName, Object _data){
    	
    	try {
    		EvQueue.getInstance().dispatchEvent(_eventName, _data,0L);
		} catch (Throwable e) {
			App.W("EV", "EV.post(..) error!",e);
		}
		
    }
	
    public static void postDelayed(String _eventName, Object _data, long delayMillis){
    	
    	try {
    		EvQueue.getInstance().dispatchEvent(_eventName, _data, delayMillis);
		} catch (Throwable e) {
			App.W("EV", "EV.post(..) error!",e);
		}
		
    }
	
	/*
	 * through broadcast
	 */
	
	public static void sendBroadcastEvent(String eventName, String data){
		
		try {
			Intent intent = new Intent();
			intent.setAction("com.obnomex.events.EVENT_RECEIVER");
			intent.putExtra("broadcast_event_name_key", eventName);
			if(data!=null){
				intent.putExtra("broadcast_event_data_key", data);
			}
			// Fetching the instance first makes sure the receiver is registered before sending;
			// setPackage keeps the broadcast inside this app.
			if(EvQueue.getInstance()!=null && App.get()!=null) {
				intent.setPackage(App.get().getPackageName());
				App.get().sendBroadcast(intent);
			}
		} catch (Throwable e) {
			App.W("EV", "EV.post(..) error!",e);
		}
	}
	  
	public static void register(String _eventName, EventListener _listener){
		
		try {
			EvQueue.getInstance().addListener(_eventName, _listener);
		} catch (Throwable e) {
			App.W("EV", "EV.post(..) error!",e);
		}
		
	}

}
