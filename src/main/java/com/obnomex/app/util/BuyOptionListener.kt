/*
 * Declares callbacks for picking and confirming a BuyOption, and for building a purchase from it.
 */
package com.obnomex.app.util

import app.groups.AboProduct
import com.obnomex.app.epaper.buy.model.BuyOption

interface BuyOptionListener {

    fun onBuyOptionSelected(buyOption: BuyOption)

    fun onBuyOptionConfirmed(buyOption: BuyOption)

    fun createPurchase(buyOption: BuyOption, region: BuyOption.Region?): AboProduct?

}
