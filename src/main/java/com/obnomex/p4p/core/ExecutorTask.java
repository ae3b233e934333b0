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
            App.get().getScheduledExecutor().execute(this);
        }
    }

    /**
     * Runs perform() on the calling thread, as dialog buttons do on a click.
     */
    public void execute2()
    {
        perform();
    }

    abstract public void perform();

    @Override
    public final void run()
    {
        perform();
    }
}
