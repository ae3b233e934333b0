/*
 * Logs a failure reported through TaskExecutor.TaskListener. handleError takes the throwable's
 * localized message, or a fixed fallback text when that is null, and logs it with the throwable
 * under loggerTag. It logs at error level when debug is set and at warn level otherwise.
 */
package app.concurrent;

import app.core.service.Logger;

public final class LogErrorHandler implements TaskExecutor.TaskListener {
    public final boolean debug;
    public final String loggerTag;

    public LogErrorHandler(final boolean debug, final String loggerTag) {
        super();

        this.debug = debug;
        this.loggerTag = loggerTag;
    }

    public final void handleError(final Throwable throwable) {
        String message = throwable.getLocalizedMessage();
        if (message == null) {
            message = "No message provided.";
        }

        if(debug) {
            Logger.error(loggerTag, message, throwable);
        } else {
            Logger.warn(loggerTag, message, throwable);
        }

    }
}
