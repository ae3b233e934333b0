// Stands in for Sourcepoint's CMP library: the consent library itself. In place of the CMP's web
// message it shows a plain first-layer message (accept all, reject all, settings) and a privacy
// manager with one switch per vendor of the property (the string-array sp_gdpr_vendors in
// res/values/stubs.xml, entries "vendorId|name"), keeps the user's choice on the device and
// reports it through the SpClient callbacks.
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.ActionType
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import net.netzindianer.lr.R
import org.json.JSONObject

internal class SpConsentLibImpl(
    private val spConfig: SpConfig,
    private var activity: Activity?,
    private val spClient: SpClient,
) : SpConsentLib {

    private val handler = Handler(Looper.getMainLooper())
    private val prefs = activity!!.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val shownViews = mutableListOf<View>()

    /** The vendors of the property: id to name. */
    private val vendors: Map<String, String> by lazy {
        activity!!.resources.getStringArray(R.array.sp_gdpr_vendors).associate {
            it.substringBefore('|') to it.substringAfter('|')
        }
    }

    private val authId: String get() = prefs.getString(KEY_AUTH_ID, null) ?: ""

    /**
     * Works offline and never calls onError or applies the message timeout; the real library loads
     * the message from Sourcepoint's servers and reports failures and timeouts through onError.
     */
    override fun loadMessage(authId: String) {
        handler.post {
            val activity = activity ?: return@post
            // A message is shown only while this user has made no choice yet.
            val stored = if (authId == this.authId) storedGrants() else null
            if (stored != null) {
                val consents = consentsOf(stored)
                spClient.onConsentReady(consents)
                spClient.onSpFinished(consents)
                return@post
            }
            spClient.onMessageReady(JSONObject().put("title", MESSAGE_TITLE).put("text", MESSAGE_TEXT))
            val (view, content) = panel(activity, MESSAGE_TITLE, MESSAGE_TEXT)
            content.addButton("Alle akzeptieren") { choose(view, ActionType.ACCEPT_ALL, authId, allGrants(true)) }
            content.addButton("Alle ablehnen") { choose(view, ActionType.REJECT_ALL, authId, allGrants(false)) }
            content.addButton("Einstellungen") {
                val pmId = spConfig.campaigns.firstOrNull { it.campaignType == CampaignType.GDPR }?.pmId
                spClient.onAction(view, ConsentAction(ActionType.SHOW_OPTIONS, CampaignType.GDPR, pmId))
                spClient.onUIFinished(view)
                prefs.edit().putString(KEY_AUTH_ID, authId).apply()
                loadPrivacyManager(pmId ?: "", PMTab.DEFAULT, CampaignType.GDPR)
            }
            spClient.onUIReady(view)
        }
    }

    /**
     * The pmTab and campaignType arguments are ignored, and pmId is only passed back in the
     * actions; the real library loads the privacy manager with this id from its servers and opens
     * it on the given tab.
     */
    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        handler.post {
            val activity = activity ?: return@post
            val stored = storedGrants() ?: allGrants(false)
            val (view, content) = panel(activity, PM_TITLE, PM_TEXT)
            val switches = vendors.map { (id, name) ->
                id to CheckBox(activity).apply {
                    text = name
                    isChecked = stored[id]?.granted ?: false
                    content.addView(this)
                }
            }
            content.addButton("Auswahl speichern") {
                val grants = stored.toMutableMap()
                switches.forEach { (id, box) -> grants[id] = grantsOf(stored[id], box.isChecked) }
                choose(view, ActionType.SAVE_AND_EXIT, authId, grants, pmId)
            }
            content.addButton("Alle akzeptieren") { choose(view, ActionType.ACCEPT_ALL, authId, allGrants(true), pmId) }
            content.addButton("Alle ablehnen") { choose(view, ActionType.REJECT_ALL, authId, allGrants(false), pmId) }
            spClient.onUIReady(view)
        }
    }

    override fun customConsentGDPR(
        vendors: List<String>,
        categories: List<String>,
        legIntCategories: List<String>,
        success: (SPConsents?) -> Unit
    ) {
        // legIntCategories is ignored, and the grants stay on the device; the real library sends
        // the vendors, categories and legitimate-interest categories to the consent server.
        val grants = (storedGrants() ?: allGrants(false)).toMutableMap()
        for (vendor in vendors) {
            val old = grants[vendor]
            grants[vendor] = GDPRPurposeGrants(true, (old?.purposeGrants ?: emptyMap()) + categories.associateWith { true })
        }
        save(authId, grants)
        handler.post { success(consentsOf(grants)) }
    }

    override fun showView(view: View) {
        val activity = activity ?: return
        activity.addContentView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shownViews.add(view)
    }

    override fun removeView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        shownViews.remove(view)
    }

    override fun dispose() {
        handler.removeCallbacksAndMessages(null)
        shownViews.toList().forEach { removeView(it) }
        activity = null
    }

    private fun choose(view: View, actionType: ActionType, authId: String, grants: Map<String, GDPRPurposeGrants>, pmId: String? = null) {
        spClient.onAction(view, ConsentAction(actionType, CampaignType.GDPR, pmId))
        save(authId, grants)
        spClient.onUIFinished(view)
        val consents = consentsOf(grants)
        spClient.onConsentReady(consents)
        spClient.onSpFinished(consents)
    }

    private fun allGrants(granted: Boolean): Map<String, GDPRPurposeGrants> {
        val stored = storedGrants() ?: emptyMap()
        return (stored.keys + vendors.keys).associateWith { grantsOf(stored[it], granted) }
    }

    private fun grantsOf(old: GDPRPurposeGrants?, granted: Boolean) =
        GDPRPurposeGrants(granted, (old?.purposeGrants ?: emptyMap()).mapValues { granted })

    private fun consentsOf(grants: Map<String, GDPRPurposeGrants>) = SPConsents(SPGDPRConsent(GDPRConsent(grants)))

    private fun storedGrants(): Map<String, GDPRPurposeGrants>? {
        val json = JSONObject(prefs.getString(KEY_GRANTS, null) ?: return null)
        return json.keys().asSequence().associateWith { vendor ->
            val entry = json.getJSONObject(vendor)
            val purposes = entry.getJSONObject("purposeGrants")
            GDPRPurposeGrants(entry.getBoolean("granted"), purposes.keys().asSequence().associateWith { purposes.getBoolean(it) })
        }
    }

    private fun save(authId: String, grants: Map<String, GDPRPurposeGrants>) {
        val json = JSONObject()
        grants.forEach { (vendor, grant) ->
            json.put(vendor, JSONObject().put("granted", grant.granted).put("purposeGrants", JSONObject(grant.purposeGrants)))
        }
        prefs.edit().putString(KEY_AUTH_ID, authId).putString(KEY_GRANTS, json.toString()).apply()
    }

    /** A dimmed full-screen view holding a white column with a title and a text: the view and its column. */
    private fun panel(activity: Activity, title: String, text: String): Pair<View, LinearLayout> {
        val density = activity.resources.displayMetrics.density
        val padding = (16 * density).toInt()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply { this.text = title; textSize = 20f; setTextColor(Color.BLACK) })
            addView(TextView(activity).apply { this.text = text; setTextColor(Color.DKGRAY) })
        }
        val view = FrameLayout(activity).apply {
            setBackgroundColor(0x99000000.toInt())
            // Touches stop here, as on the CMP's own message.
            isClickable = true
            addView(ScrollView(activity).apply { addView(column) },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        return view to column
    }

    private fun LinearLayout.addButton(label: String, onClick: () -> Unit) {
        addView(Button(context).apply {
            text = label
            setOnClickListener { onClick() }
        })
    }

    companion object {
        private const val PREFS = "sourcepoint_consents"
        private const val KEY_AUTH_ID = "authId"
        private const val KEY_GRANTS = "gdprGrants"
        private const val MESSAGE_TITLE = "Datenschutz"
        private const val MESSAGE_TEXT = "Wir und unsere Partner verarbeiten Daten, um Inhalte, Werbung und Analysen " +
            "bereitzustellen. Stimmen Sie zu, lehnen Sie ab oder treffen Sie Ihre Auswahl in den Einstellungen."
        private const val PM_TITLE = "Privatsphäre-Einstellungen"
        private const val PM_TEXT = "Wählen Sie die Partner, denen Sie zustimmen."
    }
}
