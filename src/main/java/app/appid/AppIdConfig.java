/*
 * Empty class, used as the return type of the manager's user-info hook.
 */
package app.appid;

public class AppIdConfig {
}
