/*
 * Wraps List<BuyOption> in a Gson TypeToken so the element type survives erasure.
 */
package com.obnomex.app.k0.settings

import com.google.gson.reflect.TypeToken
import com.obnomex.app.epaper.buy.model.BuyOption

class BuyOptionListType : TypeToken<List<BuyOption>>()
