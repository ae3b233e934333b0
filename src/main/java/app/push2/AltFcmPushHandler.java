/*
 * Abstract subclass of FcmPushHandler that declares nothing of its own.
 */
package app.push2;

public abstract class AltFcmPushHandler extends FcmPushHandler  {
}
