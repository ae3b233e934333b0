// Stands in for the CleverPush SDK (com.cleverpush): told the subscription id once the device is
// subscribed.
package com.cleverpush.listener;

public interface SubscribedListener {
    void subscribed(String subscriptionId);
}
