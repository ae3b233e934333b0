package com.obnomex.p4p.core;

/**
 * Marks an ExecutorTask whose execute() hands it to the app's executor.
 */
public interface AsyncJob {
}
