/*
 * Backs a purchase screen. It lists buy options from app settings, narrows them to the chosen
 * section, picks an option and a region, and starts a purchase. Selection runs through a LiveData
 * chain: section, then section options, then selected option (bestseller by default), then region,
 * then the option/region pair. Each stage recomputes when its private mutable value or the stage
 * above it changes. Listener callbacks write the private values, and buy() reads the derived
 * values, resolves group, issue and AboProduct, and hands them to BuyIssueUseCase, whose success
 * events surface as purchaseSuccess.
 */
package com.obnomex.app.epaper.buy

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.intents.ConsumableEvent.CountedEvent
import com.obnomex.app.repository.AppSettingsRepository
import com.obnomex.app.repository.IssuesViewModel
import com.obnomex.app.usecases.issue.BuyIssueUseCase
import com.obnomex.app.usecases.navigation.WebViewNavigator
import com.obnomex.app.util.BuyOptionListener
import com.obnomex.app.util.RegionListener
import com.obnomex.app.util.Section
import com.obnomex.p4p.core.App
import app.groups.AboProduct
import app.groups.Group
import app.groups.Issue
import app.groups.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BuyViewModel(
    /** Verwaltng die Zugriffberechtigung auf Gruppierungen   */
    private val accessPolicy: SubscriptionAccess,
    private val openWebViewDialogUseCase: WebViewNavigator,
    private val buyIssueUseCase: BuyIssueUseCase,
    private val regionsRepository: IssuesViewModel,
    private val savedStateHandle: SavedStateHandle,
    private val externalScope: CoroutineScope,
    appSettingsRepository: AppSettingsRepository,
) : ViewModel(), BuyOptionListener, RegionListener {

    val selectedSection: LiveData<Section> get() = _selectedSection
    private val _selectedSection = MutableLiveData<Section>()
    /**
     * Die zu Ladenden BuyOptions.
     */
    private val _buyOptions = appSettingsRepository.buyOptions

    /**
     * Die BuyOptions ohne aufeinanderfolgende identische Werte.
     */
    val distinctBuyOptions = _buyOptions.distinctUntilChanged()

    /**
     * Die Buy Optionen, welche fuer die ausgewaehlte Section angeboten werden.
     */
    val sectionBuyOptions = selectedSection.switchMap { section: Section ->
        _buyOptions.map { options ->
            @Suppress("CascadeIf")
            options
                // Schliesse alle Optionen aus, bie denen der Nutzer bereits Zugriff besitzt.
                .filter { !(it.onlineOnly == true && hasAccess(it)) }
                // Beschraenke die Buy Optionen auf die jeweilige Section
                .filter {
                    // ONLINE keeps only online-only options and EPAPER keeps the rest. Together
                    // with the first filter, an online-only option disappears once the user has
                    // access to it, while e-paper options stay regardless of access.
                    when (section) {
                        Section.ONLINE -> it.onlineOnly
                        Section.EPAPER -> !it.onlineOnly
                    }
                }
        }
    }

    /**
     * Die selektierte Buy Option.
     * Wenn [_selectedOption] noch nicht gesetzt wurde: Die BuyOption, welches als Bestseller
     * ausgezeichnet ist.
     */
    val selectedOption: LiveData<BuyOption?> = sectionBuyOptions.switchMap { definedOptions -> _selectedOption.map { it ?: definedOptions.find { option -> option.bestseller } } }
    /**
     * Null means no explicit choice, so selectedOption falls back to the section's bestseller, or
     * to null if none is marked.
     */
    private val _selectedOption = MutableLiveData<BuyOption?>(null)

    /**
     * Verwendet [_selectedRegion] und [selectedOption] um die aktuelle Region zu ermitteln.
     */
    val selectedRegion: LiveData<BuyOption.Region?> = selectedOption.switchMap { buyOption -> _selectedRegion.map { findCurrentRegion(buyOption, it) } }
    /**
     * Written only by onRegionSelected. findCurrentRegion treats it as a preference and drops it
     * when the selected option no longer offers that product id.
     */
    private val _selectedRegion = MutableLiveData<BuyOption.Region?>(null)
    val purchaseSuccess: LiveData<CountedEvent<Purchase>> = buyIssueUseCase.onPurchaseSuccess

    /**
     * Emits a new pair whenever either the option or the region changes.
     */
    val optionRegion = selectedOption.switchMap { selectedOption -> selectedRegion.map { Pair(selectedOption, it) } }

    /**
     * Null when the screen was opened without a "section" argument.
     */
    val initialSection = savedStateHandle.get<Section>("section")

    /**
     * Example: regions A (groups 1, 2) and B (group 3), where the user can access group 3, leave
     * only A. With current group 5 and no prior choice, A is returned as the last remaining
     * region. This also returns null when there is no current issue.
     */
    private fun findCurrentRegion(selectedBuyOption: BuyOption?, selectedRegion: BuyOption.Region?): BuyOption.Region? {
        return if (selectedBuyOption != null) {
            val currentIssue = regionsRepository.currentIssue.value ?: return null
            val currentGroupId = currentIssue.id
            val date = App.getInstance().getServerTime() ?: App.getInstance().getTruncatedDate()
            val filteredRegions = selectedBuyOption.regions?.filter { region ->
                // Region ist akzeptabel, wenn KEINE der 'groupIds' zugreifbar ist.
                region.groupIds.none { accessPolicy.hasGroupAccess(it, date) }
            } ?: emptyList()
            // Behalte die bereits ausgewaehlte Region, sofern sie noch angeboten wird.
            if (selectedRegion != null) {
                filteredRegions.find { it.productId == selectedRegion.productId }?.let {
                    return it
                }
            }
            // Sonst die Region, welche die aktuelle Gruppe enthaelt, andernfalls die letzte Region.
            filteredRegions.find { it.groupIds.contains(currentGroupId) } ?: filteredRegions.lastOrNull()
        } else null
    }

    private fun groupFor(buyOption: BuyOption, buyRegion: BuyOption.Region?): Group? {
        // Online-only options map to the fixed "FAKE-ONLINE" group, or to null if there is no app
        // context or page config.
        return if (buyOption.onlineOnly) App.getInstance().getCurrentAppContext()?.getPageConfig()?.findGroupByCode("FAKE-ONLINE")
        else if (buyOption.isRegional) {
            // Without a passed region, a regional option needs a non-null, non-empty regions list,
            // otherwise this throws.
            val region = buyRegion ?: buyOption.regions?.first()!!
            val currentIssueId = regionsRepository.currentIssue.value?.id
            // Folge dem lokalen Verlag des Nutzers
            val groupId = if (currentIssueId != null && region.groupIds.contains(currentIssueId)) currentIssueId else region.groupIds.first()
            // Group ids [4, 7] give 7 when the current issue is 7 and give 4 when it is 9.
            App.getInstance().getCurrentAppContext()?.getPageConfig()?.getGroup(groupId)
        } else
            regionsRepository.currentIssue.value
    }

    /**
     * Returns null whenever no "issue_id" was saved, even if a current issue exists. With an id,
     * it prefers that document from the page config and then the current group's current issue.
     */
    private fun resolveIssue(): Issue? {
        val issueId = savedStateHandle.get<Int>("issue_id") ?: return null
        App.getInstance().getCurrentAppContext()?.getPageConfig()?.getDocument(issueId)?.let {
            return it
        }

        return regionsRepository.currentIssue.value?.let {
            return it.getCurrentIssue()
        }
    }

    /**
     * Standard subscriptions check the option's group without a region. Regional ones need access
     * to every group of every region, and any other kind counts as no access.
     */
    fun hasAccess(buyOption: BuyOption): Boolean{
        val date = App.getInstance().getServerTime() ?: App.getInstance().getTruncatedDate()
        return if(buyOption.isStandardAbo){
            groupFor(buyOption, null)?.let { group -> accessPolicy.hasGroupAccess(group.id, date) } ?: false
        } else if(buyOption.isRegional){
            buyOption.regions!!.all { region -> region.groupIds.all { groupId -> accessPolicy.hasGroupAccess(groupId, date) } }
        } else {
            false
        }
    }

    /**
     * Prueft, ob der angemeldete Nutzer Zugriff besitzt.
     * In diesem Fall Zugriff ueber externe Quellen.
     */
    fun hasValidExternalAbo(): Boolean = accessPolicy.getFirstValidExternalAbo() != null


    fun openLoginDialog() {
        externalScope.launch {
            // Kurz warten, bevor der Login-Dialog geoeffnet wird.
            delay(200)
            // The 200 ms delay runs in the injected scope rather than viewModelScope.
            openWebViewDialog("loginUrl", "")
        }
    }

    fun selectSection(section: Section) {
        // Resetting the option first lets the new section fall back to its own bestseller instead
        // of keeping a choice from the old section.
        _selectedOption.value = null
        _selectedSection.value = section
    }

    override fun onBuyOptionSelected(buyOption: BuyOption) {
    }

    fun openWebViewDialog(keyUrl: String, title: String) {
        openWebViewDialogUseCase.openWebView(keyUrl, title)
    }

    override fun onRegionSelected(buyRegion: BuyOption.Region) {
        _selectedRegion.value = buyRegion
    }

    fun buy() {
        viewModelScope.launch {
            // The derived LiveData only update while observed, so these reads reflect the UI's
            // state only if it observes selectedOption and selectedRegion.
            val buyOption = this@BuyViewModel.selectedOption.value ?: return@launch

            val currentBuyRegion = this@BuyViewModel.selectedRegion.value
            val group = groupFor(buyOption, currentBuyRegion) ?: return@launch
            // Online-only options and purchases with a region use the resolved group's current
            // issue. Other options use the issue from saved state.
            val issue = (if (buyOption.onlineOnly || currentBuyRegion != null) {
                group.getCurrentIssue()
            } else resolveIssue()) ?: return@launch
            // Ermittle das AboProduct
            val product = createPurchase(buyOption, selectedRegion.value) ?: return@launch
            buyIssueUseCase.invoke(product, issue)
        }
    }

    override fun createPurchase(buyOption: BuyOption, region: BuyOption.Region?): AboProduct? {
        val group = groupFor(buyOption, region)
        // ermittle product Id
        val productId = if (buyOption.onlineOnly) buyOption.productId
        else if (buyOption.isRegional)
            // A regional option yields a product id only for a region it actually lists. A null
            // region gives null here, which makes buy() stop without purchasing.
            region?.let { if (buyOption.regions!!.contains(it)) it.productId else null }
        else buyOption.productId
        return if (productId != null && group != null) group.getProduct(productId) else null
    }

    override fun onBuyOptionConfirmed(buyOption: BuyOption) {
        // postValue lets callers use any thread, but the change is applied later, so an immediate
        // buy() may still see the previous option.
        _selectedOption.postValue(buyOption)
    }
}
