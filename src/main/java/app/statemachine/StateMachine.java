package app.statemachine;

/**
 * Receives the events an EventDispatchTask hands on.
 */
public interface StateMachine {
    void dispatch(Event event);
}
