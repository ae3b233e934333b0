/*
 * Routes named events to weakly held listeners and delivers every call on the main thread. Each
 * event name maps to a list with its own lock, and the name map has a separate lock. dispatchEvent
 * posts one Runnable per live listener to a main-looper Handler, with or without a delay. The
 * instance also registers itself as a non-exported receiver for the event action, so broadcasts
 * carrying a name and string data reach the same dispatch path. A listener stays registered until
 * its uiEvent returns false or it is garbage collected.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.obnomex.p4p.core.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver {

	private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners = new HashMap<>();

	private static EvQueue instance = null;

	/**
	 * Created lazily on first use; creating it registers the broadcast receiver with App.get(), so
	 * the application object must already be available.
	 */
	protected static EvQueue getInstance(){
		if(instance == null)
			instance = new EvQueue();
			
		return instance;
	}

	public EvQueue (){
		ContextCompat.registerReceiver(App.get(), this, new IntentFilter("com.obnomex.events.EVENT_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	protected void dispatchEvent(final String eventName, final Object data, long delayMillis){
		if(App.get() == null)
			return;
		LinkedList<WeakReference<EventListener>> list = null;
		synchronized (listeners) {
			list = listeners.get(eventName);
		}
		
		if(list == null)
			return;
		
		// dispatch event / call ui
		synchronized (list) {
			if(list.isEmpty())
				return;
			
			final Iterator<WeakReference<EventListener>> iter = list.iterator();
			Handler h = new Handler(Looper.getMainLooper());
			while(iter.hasNext()){
				
				final WeakReference<EventListener> reference = iter.next();
				final EventListener listener = reference.get();
				
				if(listener != null){
					// A delay of zero or less posts at once, but the call still runs later on the
					// main thread and never inline.
					if(delayMillis <=0){
						h.post(new Runnable() {
							public void run() {
								if(!listener.uiEvent(eventName, data)){
									// Clearing the reference is how a listener unsubscribes: the
									// next dispatch of this name finds it empty and removes it
									// through the iterator.
									reference.clear();
								}
									
							}
						});
					}else{
						h.postDelayed(new Runnable() {
							public void run() {
								if(!listener.uiEvent(eventName, data)){
									reference.clear();
								}
							}
						}, delayMillis);
					}
					
				}else{
					iter.remove();
				}
					
			}
				
		}
	}
	
	protected void addListener(String eventName, EventListener listener){
		
		if(listener == null)
			return;
		
		if(eventName == null)
			return;
		
		LinkedList<WeakReference<EventListener>> list = null;
		synchronized (listeners) {
			list = listeners.get(eventName);
			if(list == null){
				list = new LinkedList<>();
				listeners.put(eventName, list);
			}
				
		}
		
		
		synchronized (list) {
			for(WeakReference<EventListener> ref : list){
				// Compared by identity, so registering the same object twice for one name keeps a
				// single entry.
				if(ref.get() == listener)
					return;
			}
			list.add(new WeakReference<EventListener>(listener));
		}
		
	}

	public void onReceive(Context arg0, Intent arg1) {
		String eventName = arg1.getExtras().getString("broadcast_event_name_key");
		String data = arg1.getExtras().getString("broadcast_event_data_key");
		if(eventName != null){
			dispatchEvent(eventName,data,0L);
		}
	}

	
}
