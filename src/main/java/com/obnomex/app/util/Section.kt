/*
 * Two sections, EPAPER and ONLINE; the empty companion object allows extensions called on Section
 * itself.
 */
package com.obnomex.app.util

enum class Section {
    EPAPER, ONLINE;

    companion object {
    }
}
