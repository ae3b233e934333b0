/*
 * Describes a purchasable product, which becomes regional when it has a non-empty region list and
 * is standard otherwise. containsProductId matches the product's own id or, for regional products,
 * any region's id, and an empty id never matches.
 */
package com.obnomex.app.epaper.buy.model

data class BuyOption(
    val productId: String,
    val title: String,
    val bestseller: Boolean = false,
    val onlineOnly: Boolean = false,
    val descriptions: List<String>,
    val regions: List<Region>? = null,

    ) {
    val isStandardAbo: Boolean
        get() = !isRegional
    val isRegional: Boolean
        get() = !regions.isNullOrEmpty()

    fun containsProductId(id: String): Boolean {
        if (id.isEmpty()) return false

        return if (this.productId == id) true
        else if (isRegional) regions!!.any { it.productId == id }
        else false
    }

    data class Region(val productId: String, val title: String, val groupIds: List<Int>)
}
