package com.obnomex.p4p.core;

public abstract class ExecutorTask implements Runnable
{

    /**
     * Runs on the app executor only for AsyncJob subclasses; otherwise does nothing.
     */
    public void execute()
    {
        if (this instanceof AsyncJob)
        {
            App.get().getExecutor().execute(this);
        }
    }

    abstract public void perform();

    @Override
    public final void run()
    {
        perform();
    }
}
