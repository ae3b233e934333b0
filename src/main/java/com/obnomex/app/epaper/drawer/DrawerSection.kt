/*
 * Contract for a titled drawer section and the articles it holds.
 */
package com.obnomex.app.epaper.drawer

interface DrawerSection {

    val drawerTitle: String

    val drawerArticles: List<DrawerArticle>
}
