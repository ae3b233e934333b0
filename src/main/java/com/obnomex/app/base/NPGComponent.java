/*
 * Injection contract that Hilt_NPGActivity.inject() casts its component to and calls with itself.
 */
package com.obnomex.app.base;

public interface NPGComponent {
    void injectNPGActivity(NPGActivity nPGActivity);
}
