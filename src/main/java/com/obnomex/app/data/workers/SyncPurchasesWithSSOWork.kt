/*
 * A background worker that registers each purchase tag from its input with the SSO user service,
 * then writes one chosen purchase token into a cookie. Buy options are parsed once from the
 * current app settings before the loop. For each tag it adds the purchase and, if a Plenigo id is
 * given, associates the returned token with it. It then maps the tag's productId through the SKU
 * mapping to a buy option, which decides whether this token replaces the one kept so far.
 */
package com.obnomex.app.data.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obnomex.app.config.AppConfig
import com.obnomex.app.data.remote.model.PurchaseInfo
import com.obnomex.app.k0.settings.ParseBuyOptionsUseCase
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.remote.api.UserService
import com.obnomex.app.util.Result.Success
import com.obnomex.app.util.webview.CookieSetter
import com.obnomex.p4p.core.App
import com.obnomex.paylib.DictionarySkuMapping
import com.obnomex.paylib.PayProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

class SyncPurchasesWithSSOWork(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val ssoService: UserService,
    private val parseBuyOptionsUseCase: ParseBuyOptionsUseCase,
    private val cookiesManager: CookieSetter,
    private val ioDispatcher: CoroutineDispatcher
) :
    CoroutineWorker(appContext, workerParameters) {
    /**
     * Every path ends in Result.success(); a failed call only skips that tag and is never retried.
     */
    override suspend fun doWork(): Result = withContext(ioDispatcher) {
        val plenigoId = inputData.getString("kPlenigoId")
        // Without tags the loop does nothing and the cookie receives an empty token.
        val purchaseTags = inputData.getStringArray("kPurchaseTags") ?: emptyArray()
        val parameters =
            App.get().currentAppContext?.settings?.parameters ?: JSONObject()
        // A failed parse gives an empty list, so no buy option matches and each accepted tag's
        // token overwrites the previous one.
        val buyOptions =
        (parseBuyOptionsUseCase(parameters) as? Success<List<BuyOption>>)?.data
            ?: listOf()
        var purchaseToken: String? = null
        purchaseTags.forEach {
            var response: Response<PurchaseInfo>? = null
            var purchaseResponse: Response<PurchaseInfo>? = null
            response =
                ssoService.addPurchase(
                    it,
                    AppConfig.SSO_API_KEY,
                    App.get().appUserId,
                    "android",
                    "com.example.epaper"
                )

            if (response.isSuccessful) {
                // A purchase without body or token leaves the token unchanged
                if (response.body()?.token.isNullOrEmpty()) return@forEach
                if (plenigoId != null) {
                    purchaseResponse =
                        ssoService.associatePurchase(
                            response.body()!!.token!!,
                            plenigoId,
                            AppConfig.SSO_API_KEY,
                            App.get().appUserId,
                            "android"
                        )
                    // The association result is not used for the token; a failure only releases
                    // the error body.
                    if (!purchaseResponse.isSuccessful) {
                        purchaseResponse.errorBody()?.close()
                    } else {
                        purchaseResponse?.body()
                    }
                }
            } else {
                response?.errorBody()?.close()
                return@forEach
            }


            val productId = JSONObject(it).optString("productId")
            val skuMapping = PayProvider.getSkuMapping()
            // A null mapping or a missing original SKU falls back to the store productId.
            val originalSku =
                (skuMapping as DictionarySkuMapping?)?.toOriginalSku(productId) ?: productId
            val buyOption = buyOptions.find {
                it.containsProductId(originalSku)
            }
            // An online-only buy option doesn't replace a token that is already set
            if (purchaseToken != null && buyOption != null) {
                if (!buyOption.onlineOnly) {
                    purchaseToken = response?.body()?.token
                }
            } else {
                purchaseToken = response?.body()?.token
            }
        }
        // With a Plenigo id no purchase token is written to the cookie
        if (plenigoId != null) {
            purchaseToken = null
        }
        cookiesManager.setPurchaseTokenCookie(purchaseToken ?: "")
        Result.success()
    }
}
