/*
 * Receives clicks either on a drawer article or with a plain string value.
 */
package com.obnomex.app.util

import com.obnomex.app.epaper.drawer.DrawerArticle

interface ItemClickListener<in T : DrawerArticle> {
    fun onClick(item: T)
    fun onClick(value: String)
}
