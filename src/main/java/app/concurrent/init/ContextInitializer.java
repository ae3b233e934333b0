package app.concurrent.init;

import android.content.Context;

/**
 * A part of the app that sets itself up with the application context; InitCallable runs it on an
 * executor.
 */
public interface ContextInitializer {

    void initialize(Context context);

    static void initialize(final ContextInitializer owner, final Context context) {
        owner.initialize(context);
    }
}
