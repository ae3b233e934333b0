/*
 * Buffers events with chosen names and hands them to a subclass in batches after a settling delay.
 * Each incoming event is appended to a shared list and, when no batch is being processed,
 * schedules a trigger. The trigger is posted through EventPoster with this instance as its data,
 * comes back to uiEvent, and passes the current list to onAccumulatedEvents. A subclass calls
 * processingStarted to detach the list it is working on and processingDone to reopen accumulation
 * and schedule another trigger.
 */
package com.obnomex.events;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

// generic event accumulator, buffers incoming events and triggers processing once the accumulation time has passed
public abstract class EventAccumulator implements EventListener {

    public static final String TAG = "P4PLib2";

    public static final String EV_EVENT_ACCUMULATOR_TRIGGER = "evEventAccumulatorTrigger";

    protected final long mEventAccumulationTimeMillis;

    protected List<AccumulatedEvent> mAccumulatedEvents;
    protected boolean mIsProcessing = false;
    protected boolean mIsActive = true; // setting to inactive will henceforth ignore EVERY event

    private Runnable mTriggerEvenSend = new Runnable() {
        @Override
        public void run() {
            EventPoster.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    };

    //------------------------------------------------------------------------
    // --- constructor
    //------------------------------------------------------------------------
    public EventAccumulator(final long pEventAccumulationTimeMillis, final String... pTriggerEventNames) {
        mEventAccumulationTimeMillis = pEventAccumulationTimeMillis;
        mAccumulatedEvents = new ArrayList<>();

        // --- register for trigger event
        EventPoster.register(EV_EVENT_ACCUMULATOR_TRIGGER, this);

        // --- register for specified events
        for (int i = 0; i < pTriggerEventNames.length; i++) {
            EventPoster.register(pTriggerEventNames[i], this);
        }
    }

    /**
     * True only when every given name appears at least once; names {a, b} against events [a, a]
     * give false because b is missing. Null or empty inputs give false.
     */
    public static boolean allEventsOnList(final List<AccumulatedEvent> pAccumulatedEvents, final String... pTriggerEventNames) {
        if (pAccumulatedEvents == null || pAccumulatedEvents.isEmpty() || pTriggerEventNames == null || pTriggerEventNames.length == 0)
            return false;

        for (int i = 0; i < pTriggerEventNames.length; i++) {
            boolean eventFound = false;
            for (int j = 0; j < pAccumulatedEvents.size(); j++) {
                AccumulatedEvent event = pAccumulatedEvents.get(j);
                if (pTriggerEventNames[i].equals(event.eventName)) {
                    eventFound = true;
                    break;
                }
            }

            if (!eventFound)
                return false;
        }

        return true;
    }

    //------------------------------------------------------------------------
    // --- abstract onAccumulatedEvents
    //------------------------------------------------------------------------
    public abstract void onAccumulatedEvents(final List<AccumulatedEvent> pAccumulatedEvents);

    public synchronized void processingDone() {
        mIsProcessing = false;
        // The new trigger picks up events that arrived during processing; if nothing arrived since
        // processingStarted, it finds an empty list and does nothing.
        scheduleTrigger();
    }

    //------------------------------------------------------------------------
    // --- called when EventAccumulator should not listen to the event bus anymore
    //------------------------------------------------------------------------
    public synchronized void setInactive() {
        mIsActive = false;
    }

    //------------------------------------------------------------------------
    // --- processing started -> now only listens for incoming events
    //------------------------------------------------------------------------
    protected synchronized void processingStarted() {
        if (mIsProcessing)
            return;

        mIsProcessing = true;

        // --- clear up
        mAccumulatedEvents = new ArrayList<>();
    }

    //------------------------------------------------------------------------
    // --- explicitly fire the trigger event
    //------------------------------------------------------------------------
    protected void scheduleTrigger() {
        // A zero or negative time posts at once, but delivery is queued on the main thread, so the
        // trigger still runs after the current uiEvent returns.
        if (mEventAccumulationTimeMillis > 0) {
            App.get().getScheduledExecutor().schedule(mTriggerEvenSend, mEventAccumulationTimeMillis, TimeUnit.MILLISECONDS);
        } else {
            EventPoster.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    }

    @Override
    public final synchronized boolean uiEvent(final String pEventName, final Object pData) {
        // --- only this accumulator's own trigger starts processing
        if (pData == this && !mIsProcessing && pEventName.equals(EV_EVENT_ACCUMULATOR_TRIGGER) && mAccumulatedEvents.size() > 0) {
            try {
                onAccumulatedEvents(mAccumulatedEvents);
            } catch (Throwable pThrowable) {
                // --- pretty much means we have a crash
                if (mIsProcessing) {
                    processingDone();
                }
            }
        } else if (!pEventName.equals(EV_EVENT_ACCUMULATOR_TRIGGER)) {
            mAccumulatedEvents.add(new AccumulatedEvent(pEventName, pData));
            // Each event that arrives while idle schedules its own trigger, so several can be
            // pending; those that find the list empty or processing running are ignored.
            if (!mIsProcessing) {
                scheduleTrigger();
            }
        }

        // Returning false makes the queue drop this listener, so after setInactive each
        // registration ends at its next delivery.
        return mIsActive;
    }

    public class AccumulatedEvent {
        public final String eventName;
        public final Object data;

        public AccumulatedEvent(final String pEventName, final Object pData) {
            eventName = pEventName;
            data = pData;
        }

        @Override
        public String toString() {
            return "AccumulatedEvent{" +
                    "eventName=" + eventName +
                    '}';
        }
    }
}
