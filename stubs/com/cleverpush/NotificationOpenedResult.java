// Stands in for the CleverPush SDK (com.cleverpush): what the opened-listener gets when the user
// taps a notification.
package com.cleverpush;

public class NotificationOpenedResult {
    private final Notification notification;

    public NotificationOpenedResult(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
