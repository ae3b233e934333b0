/*
 * Returns the item list of the first menu tree node labelled "Mehr", or an empty list when no node
 * has that label.
 */
package com.obnomex.app.main.settings

import androidx.arch.core.util.Function
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.data.datasource.online.navigation.menu.model.Metadata

class MoreServicesItemsMapper : Function<Metadata, List<Items>> {

    override fun apply(input: Metadata): List<Items> {
        return input.tree.firstOrNull { it.label == "Mehr" }?.items ?: emptyList()
    }
}
