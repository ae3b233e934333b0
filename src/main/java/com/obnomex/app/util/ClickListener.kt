package com.obnomex.app.util

import app.groups.Group

/**
 * The callback receives the whole group, not an adapter position.
 */
interface ClickListener {

    /**
     * Triggers some action if clicked on a [group]
     */
    fun onClick(group: Group)
}
