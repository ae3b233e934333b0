/*
 * Base type for tasks that declare nothing beyond what ExecutorTask already provides.
 */
package com.obnomex.p4p.core;

public abstract class AbstractSimpleTask extends ExecutorTask {
}
