/*
 * Declares the one injection method, injectApp, for an NPGApp instance.
 */
package com.obnomex.app;

public interface AppInjector {
    void injectApp(NPGApp npgApp);
}
