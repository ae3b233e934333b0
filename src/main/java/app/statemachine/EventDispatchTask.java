/*
 * Delivers one Event to every StateMachine in the list by calling dispatch on each, in list order,
 * on whichever thread runs this Runnable. An exception from one machine stops delivery to the
 * rest.
 */
package app.statemachine;

import java.util.List;

public final class EventDispatchTask implements Runnable {
    public final List<StateMachine> stateMachines;
    public final Event event;

    public EventDispatchTask(final List<StateMachine> stateMachines, final Event event) {
        this.stateMachines = stateMachines;
        this.event = event;
    }

    @Override
    public final void run() {
        for(final StateMachine stateMachine: stateMachines)
        {
            stateMachine.dispatch(event);
        }
    }
}
