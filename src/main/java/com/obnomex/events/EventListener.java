package com.obnomex.events;

/**
 * Receives the events posted through EventPoster under the names it registered for. Returning
 * false unregisters the listener.
 */
public interface EventListener {
	boolean uiEvent(String eventName, Object data);
}
