/*
 * Contract for a single article entry as the drawer lists it.
 */
package com.obnomex.app.epaper.drawer

interface DrawerArticle {

    val drawerId: Int

    val drawerTitle: String

    val drawerKicker: String
}
