/*
 * Adapts ContextInitializer.initialize to Callable so it can be submitted where a Callable is
 * expected. call passes the stored owner and context and always returns null, since there is no
 * result.
 */
package app.concurrent.init;

import android.content.Context;

import java.util.concurrent.Callable;

public final class InitCallable implements Callable<Object> {
    public final Context context;
    public final ContextInitializer owner;

    public InitCallable(final ContextInitializer owner, final Context context){
        super();

        this.owner = owner;
        this.context = context;
    }

    @Override
    public final Object call(){
        ContextInitializer.initialize(owner, context);

        return null;
    }
}
