/*
 * Reads buy options from the "paywallData" JSON string in the settings. loadPrices then asks the
 * matching products to load their SKU details.
 */
package com.obnomex.app.k0.settings

import com.google.gson.Gson
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.usecases.base.CoroutineUseCase
import com.obnomex.p4p.core.App
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ParseBuyOptionsUseCase(private val defaultDispatcher: CoroutineDispatcher) :
        CoroutineUseCase<JSONObject, List<BuyOption>>(defaultDispatcher) {

    override suspend fun execute(settings: JSONObject): List<BuyOption> {
        val paywallData = settings.optString("paywallData")

        // A missing key gives "" from optString, and Gson returns null for empty input. The elvis
        // below turns that into an empty list.
        val buyOptions = Gson().fromJson<List<BuyOption>>(paywallData, BuyOptionListType().type)

        val logMessage = "parsed buyOptions: $buyOptions"

        return buyOptions ?: listOf()
    }

    /*
     * Load prices for given Skus
     */
    suspend fun loadPrices(buyOptions: List<BuyOption>) {
        // Returns without work when there is no app context or page config.
        withContext(defaultDispatcher) {
            val appContext = App.getInstance().currentAppContext ?: return@withContext
            val pdfPlaces = appContext.pageConfig ?: return@withContext
            buyOptions.forEach {
                // For online-only options, only the FAKE-ONLINE group is searched. Other options
                // are matched against products in every group.
                if (it.onlineOnly) {
                    // for online options the product is looked up in the FAKE-ONLINE group
                    val onlineGroup = pdfPlaces.findGroupByCode("FAKE-ONLINE")
                    if (onlineGroup != null) {
                        val logMessage = "loadPrices | got fake Online Group: $onlineGroup"
                        val product = onlineGroup.getProduct(it.productId)
                        if (product != null && !product.hasSkuDetails()) {
                            product.scheduleSkuLoad()
                        }
                    }
                } else {
                    pdfPlaces.groups.forEach { group ->
                        group.getProducts(true).forEach { product ->
                            val isCorrectProduct = product.productId == it.productId

                            val regions = it.regions
                            val regionHasProduct = regions?.any { inner ->
                                inner.productId == product.productId
                            } ?: false

                            // Products that already have SKU details are skipped. For example, an
                            // option with productId "A" and a region with productId "B" schedules
                            // loads for both A and B.
                            if ((isCorrectProduct || regionHasProduct) && !product.hasSkuDetails()) {
                                product.scheduleSkuLoad()
                            }
                        }
                    }
                }
            }
        }
    }
}
