/*
 * Subclass of the manager that adds nothing and inherits every default hook.
 */
package app.appid;

public class AppIdService extends AppIdManager {
}
