/*
 * Base for requests in PushEventManager's queue: isReady gates dispatch, send reports success, and
 * attemptsLeft counts the remaining sends.
 */
package app.push;

public abstract class PushRequest {
    protected int attemptsLeft = 1;

    public abstract boolean isReady();

    public abstract boolean send();
}
