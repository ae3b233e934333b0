// Stands in for the CleverPush SDK (com.cleverpush): told when the user taps a notification.
package com.cleverpush.listener;

import com.cleverpush.NotificationOpenedResult;

public interface NotificationOpenedListener {
    void notificationOpened(NotificationOpenedResult result);
}
