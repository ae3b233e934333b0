/*
 * Declares an empty abstract base type with no members.
 */
package app.notification.base;

public abstract class BaseNotification {
}
