/*
 * Declares a callback that receives the BuyOption.Region a user picked.
 */
package com.obnomex.app.util

import com.obnomex.app.epaper.buy.model.BuyOption

interface RegionListener {

    fun onRegionSelected(region: BuyOption.Region)

}
