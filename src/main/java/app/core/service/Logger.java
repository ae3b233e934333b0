/*
 * Static forwarders to android.util.Log at error and warning level; the private constructor keeps
 * the class from being instantiated.
 */
package app.core.service;

import android.util.Log;

/**
 * Writes the services' messages to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void error(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void warn(final String tag, final String message, final Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
