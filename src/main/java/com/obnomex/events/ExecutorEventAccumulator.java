/*
 * Moves batch processing off the main thread: when the accumulator's trigger fires, the collected
 * list goes to the given executor and processAccumulatedEvents runs there.
 */
package com.obnomex.events;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class ExecutorEventAccumulator extends EventAccumulator {

    public static final String TAG = "P4PLib2";

    protected ExecutorService mExecutor;

    //------------------------------------------------------------------------
    // --- constructor
    //------------------------------------------------------------------------
    public ExecutorEventAccumulator(final ExecutorService pExecutorService, final long pEventAccumulationTimeMillis, final String... pTriggerEventNames) {
        super(pEventAccumulationTimeMillis, pTriggerEventNames);

        mExecutor = pExecutorService;
    }

    @Override
    public final void onAccumulatedEvents(final List<AccumulatedEvent> pAccumulatedEvents) {
        // uiEvent returns as soon as this is queued, so the accumulator's lock is not held while
        // the subclass works.
        Runnable l_Runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    processAccumulatedEvents(pAccumulatedEvents);
                } catch (Throwable pThrowable) {
                    // Without processingDone after a failure past processingStarted, mIsProcessing
                    // would stay true and no later batch would start.
                    if (mIsProcessing) {
                        processingDone();
                    }
                }
            }
        };
        mExecutor.execute(l_Runnable);
    }

    //------------------------------------------------------------------------
    // --- will be executed on the executor
    //------------------------------------------------------------------------
    protected abstract void processAccumulatedEvents(final List<AccumulatedEvent> pAccumulatedEvents);

}
