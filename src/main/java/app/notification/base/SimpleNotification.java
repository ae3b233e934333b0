/*
 * Declares an empty concrete subclass of BaseNotification without members.
 */
package app.notification.base;

public class SimpleNotification extends BaseNotification{
}
