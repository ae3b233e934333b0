/*
 * Wraps a Sourcepoint consent library to show the GDPR consent message, open the privacy manager
 * or send custom consent, and applies the resulting consents to the app's services. Each entry
 * point (loadMessage, customConsent, showPrivacyManager) builds a new SpConsentLib from spConfig
 * with a new ConsentClient, and that client forwards the consent results to handleConsents.
 * handleConsents stores the GDPR vendor grants that isVendorGranted reads, switches data
 * collection on or off for each known vendor id, then publishes the consents and posts
 * "evConsentChanged". Until the first GDPR consent arrives, grantsMap is empty, so isVendorGranted
 * returns false for every vendor.
 */
package com.obnomex.app.managers

import android.app.Activity
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.obnomex.app.Config
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.ApiParams
import com.sourcepoint.cmplibrary.NativeMessageController
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.creation.config
import com.sourcepoint.cmplibrary.creation.makeConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.MessageLanguage
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign
import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.util.AuthIdUtils
import app.tracking.TrackingManager
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class ConsentManager(
    private val firebaseManager: DataCollectionManager,
    private val cleverPushManager: PushManager,
    private val trackingManager: AnalyticsTracker2,
    p4pParams: ApiParams,
) {
    /**
     * Holds the library built by the most recent entry point; the client callbacks and
     * disposeConsentLib act on whichever instance is current at that moment.
     */
    private var consentLib: SpConsentLib? = null
    /**
     * Maps vendor id to its grant and is replaced as a whole by handleConsents.
     */
    private var grantsMap: Map<String, GDPRPurposeGrants> = HashMap()
    private val udid: String = p4pParams.udid

    /**
     * Does nothing and returns null when no library has been built yet.
     */
    fun disposeConsentLib() = consentLib?.dispose()

    private val consentsLive = MutableLiveData<SPConsents?>(null)

    companion object {
        // toInt throws NumberFormatException when the class is first loaded if the configured
        // value is not numeric.
        private val cmpPropertyId: Int = Config.get.CMP_PROPERTY_ID.toInt()
        private val propertyName = Config.get.PROPERTY_NAME

        private val pmId = Config.get.PM_ID
        private val pmIdWithRejectAll = Config.get.PM_ID_WITH_REJECT_ALL
    }

    /**
     * Gives the same result as grantsMap[vendorId]?.granted, so a vendor id that is not in the map
     * yields false.
     */
    fun isVendorGranted(vendorId: String): Boolean {
        for ((vendor, grants) in grantsMap) {
            if (vendor == vendorId) {
                return grants.granted
            }
        }
        return false
    }

    /**
     * The same udid is handed to setAuthId for web views, so the message and any web view share
     * one identity.
     */
    fun loadMessage(activity: Activity) {
        this.consentLib = makeConsentLib(this.spConfig, activity, ConsentClient())
        consentLib?.loadMessage(this.udid)
    }

    /**
     * A null activity does nothing. The purposes sent are the ones already stored for this vendor,
     * or an empty list if no grants are known yet, and the callback result goes through
     * handleConsents.
     */
    fun customConsent(activity: Activity?, vendorId: String) {
        activity?.let {
            this.consentLib = makeConsentLib(this.spConfig, activity, ConsentClient())
            val vendors = listOf(vendorId)
            val grants = this.grantsMap[vendorId]
            val purposes: ArrayList<String> = if (grants == null) {
                arrayListOf()
            } else {
                // The purpose ids are the keys of purposeGrants. For example, a vendor with two
                // purpose entries sends a list of two ids.
                ArrayList(grants.purposeGrants.keys).apply {
                    Log.i("tinfo", toTypedArray().contentToString())
                }
            }
            consentLib?.customConsentGDPR(vendors, purposes, emptyList()) { consents ->
                Log.i("tinfo", "custom consent: [$consents]")
                handleConsents(consents)
            }
        }
    }

    fun setAuthId(webView: WebView) {
        AuthIdUtils.setAuthId(this.udid, webView)
    }

    /**
     * Only a GDPR campaign is configured, using pmId, and the message timeout is 10_000 ms.
     */
    private val spConfig = config {
        accountId = 375
        propertyName = ConsentManager.propertyName
        messLanguage = MessageLanguage.GERMAN
        campaignsEnv = CampaignsEnv.PUBLIC
        messageTimeout = 10_000
        +SpCampaign(CampaignType.GDPR, pmId)
    }.apply {
        Log.i("tinfo", "accountId:$accountId")
    }

    fun showPrivacyManager(activity: Activity?) {
        activity?.let {
            // Uses pmIdWithRejectAll rather than the pmId set in spConfig.
            this.consentLib = makeConsentLib(this.spConfig, activity, ConsentClient())
            consentLib?.loadPrivacyManager(
                pmIdWithRejectAll,
                PMTab.DEFAULT,
                CampaignType.GDPR
            )
        }
    }

    /**
     * Declared inner so the callbacks can reach consentLib and handleConsents of the enclosing
     * manager.
     */
    inner class ConsentClient : SpClient {
        override fun onConsentReady(consent: SPConsents) {
            handleConsents(consent)
        }

        override fun onError(error: Throwable) {
            Log.i("tinfo", "onError()\nerror = $error")
            // The change event is posted on error as well, so listeners get it after both success
            // and failure.
            EventPoster.post("evConsentChanged", null)
        }

        override fun onNativeMessageReady(
            message: MessageStructure,
            messageController: NativeMessageController
        ) {
        }

        override fun onMessageReady(message: JSONObject) {
            Log.i("tinfo", "onMessageReady(message = $message)")
        }

        override fun onAction(view: View, consentAction: ConsentAction): ConsentAction {
            Log.i("tinfo", "onAction(consentAction: $consentAction)")
            return consentAction
        }

        override fun onSpFinished(sPConsents: SPConsents) {
            // onConsentReady also calls handleConsents, so one flow can apply the same consents
            // twice; each step in handleConsents only sets state, so repeating it gives the same
            // result.
            handleConsents(sPConsents)
        }

        override fun onUIFinished(view: View) {
            // The library supplies the view, and it is added and removed through the current
            // consentLib instance.
            consentLib?.removeView(view)
        }

        override fun onUIReady(view: View) {
            consentLib?.showView(view)
        }

        override fun onNoIntentActivitiesFound(url: String) {}
    }

    /**
     * Null consents or a missing GDPR part does nothing, and no event is posted in that case.
     */
    private fun handleConsents(consents: SPConsents?) {
        consents?.gdpr?.let { ggg ->
            val grantMap = ggg.consent.grants
            // grantMap and grantsMap refer to the same map object.
            grantsMap = ggg.consent.grants
            grantMap.forEach { entry ->
                val key = entry.key
                // A null grant entry counts as denied.
                val granted = entry.value?.granted ?: false
                // Vendor ids not listed here are ignored, and each listed id passes its granted
                // flag to the matching service.
                when (key) {
                    "5e542b3a4cd8884eb41b5a72" -> { //FIREBASE
                        firebaseManager.setAnalyticsEnabled(granted)
                    }
                    "5eaaa739a55a2d743f32f7c3" -> {
                        trackingManager.setTrackingEnabled(granted)
                    }
                    "5f86e0f8cdd00d12b0549633" -> { //Sollazo Widget
                        Log.i("tinfo", "Granted Sollazo Widget ? $granted")
                    }
                    "5e77928e9cb08971eb078f60" -> { // CLEVER Push
                        cleverPushManager.updateConsent(granted)
                    }
                    "5f1aada6b8e05c306c0597d7" -> { //Google Ads
                        Log.i("tinfo", "Granted Google Ads ? $granted")
                    }
                    "5f0dd11cbd0dd26150ff1df5" -> {
                        if (granted) {
                            TrackingManager.getInstance().enableTracking()
                        } else {
                            TrackingManager.getInstance().disableTracking()
                        }
                    }
                    "5e68f9f669e7a93e0b25906d" -> {
                        firebaseManager.setCrashlyticsEnabled(granted)
                    }
                }
            }
            // postValue is used so this works from any thread; the LiveData value is updated later
            // on the main thread.
            consentsLive.postValue(consents)
            EventPoster.post("evConsentChanged", null)
        }
    }
}
