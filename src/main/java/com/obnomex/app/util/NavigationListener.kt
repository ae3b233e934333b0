/*
 * Declares callbacks for opening a navigation item's children or its link.
 */
package com.obnomex.app.util

import com.obnomex.app.data.datasource.online.navigation.menu.model.Items

interface NavigationListener {

    fun openNavigationChildren(item: Items)

    fun openNavigationLink(item: Items)

}
