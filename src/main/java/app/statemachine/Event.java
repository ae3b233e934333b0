package app.statemachine;

/**
 * An event dispatched to state machines.
 */
public interface Event {
}
