/*
 * Empty package-private interface; implementing it adds no methods or state.
 */
package com.obnomex.p4p.core;

interface Marker {
}
