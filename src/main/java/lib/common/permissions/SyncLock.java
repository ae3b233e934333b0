package lib.common.permissions;

/**
 * The lock that code asking for runtime permissions holds while it sets up its request, so that
 * the result is passed on only after that.
 */
public final class SyncLock {

    private static final Object LOCK = new Object();

    private SyncLock() {
    }

    public static Object getLock() {
        return LOCK;
    }
}
