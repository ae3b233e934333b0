/*
 * Runs a wrapped Runnable and catches any Throwable it throws, passing it to the error handler
 * instead of letting it leave run. A null task makes run do nothing, and a null handler drops the
 * error.
 */
package app.concurrent;

public final class SafeRunnable implements Runnable {
    public final Runnable task;

    public final TaskExecutor.TaskListener errorHandler;

    public SafeRunnable(Runnable task, TaskExecutor.TaskListener errorHandler) {
        super();

        this.task = task;
        this.errorHandler = errorHandler;
    }

    @Override public final void run() {
        if (task != null) {
            try {
                task.run();
            } catch (Throwable throwable) {
                // The handler must be a LogErrorHandler, because it is cast to that type before
                // handleError is called.
                if ( errorHandler != null) {
                    ((LogErrorHandler) errorHandler).handleError(throwable);
                }
            }
        }
    }
}
