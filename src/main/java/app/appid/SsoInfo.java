/*
 * Empty class, used as the return type of the manager's sso hook.
 */
package app.appid;

public class SsoInfo {
}
