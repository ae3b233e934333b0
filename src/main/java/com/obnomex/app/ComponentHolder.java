package com.obnomex.app;

/**
 * Marks the component builders' constructors that take it; callers pass null.
 */
final class ComponentHolder {
    private ComponentHolder() {
    }
}
