/*
 * Shows the menu's settings page and connects its buttons, switches and starting-point radio group
 * to the activity-scoped SettingsViewModel. onCreateView registers the fragment as listener for
 * these views, and onViewCreated observes the view model's values to set the controls' state. User
 * input flows back the other way: clicks and pressed toggles call view-model setters or navigation
 * methods. The result of restoring purchases arrives as the "evRestorePurchasesDone" event through
 * EventPoster and is shown in a dialog.
 */
package com.obnomex.app.main.settings.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import com.google.android.material.transition.MaterialSharedAxis
import com.obnomex.app.binding.FragmentMenuSettingsBinding
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.managers.ConsentManager
import com.obnomex.app.util.Section
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.p4p.core.App
import javax.inject.Inject
import net.netzindianer.lr.R

/**
 * Einstellungsseite des Menüs.
 */
class MenuSettingsFragment : HiltMenuSettingsFragment(), View.OnClickListener, EventListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Scoped to the host activity, so other fragments of that activity share the same settings
     * state.
     */
    private val viewModel by activityViewModels<SettingsViewModel>()
    private var _binding: FragmentMenuSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, since _binding is only non-null
     * between them.
     */
    private val binding get() = _binding!!

    @Inject
    lateinit var consentManager : ConsentManager

    /**
     * Called from uiEvent with the restore outcome: true picks the success text, false the failure
     * text; the dialog has one OK button with no extra action.
     */
    private fun onRestoreDone(success: Boolean) {
        val text = if (success) R.string.restore_purchases_success else R.string.restore_purchases_failed
        val alert = App.get().getDialogFactory().createFromText(getString(text))
        alert.setTitle(R.string.restore_purchases_title)
        alert.setPositiveButton(R.string.ok, null)
        alert.show()
    }

    /**
     * Any throwable, for example when no app can handle the view intent, is only printed, so the
     * click then has no visible effect.
     */
    private fun openSubscriptionsInStore() {
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"))
            requireActivity().startActivity(browserIntent)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun setupActiveAbo(active: Boolean) {
        // Konto löschen nur bei aktivem Abo anbieten
        binding.deleteAccountButton.isVisible = active
    }

    /**
     * The switch's own listener ignores this change because the switch is not being pressed.
     */
    private fun setupAutoDeleteButtons(active: Boolean) {
        binding.autoDeleteEditionsSwitch.isChecked = active
    }

    private fun setupAutoDownloadButtons(active: Boolean) {
        binding.autoDownloadLatestSwitch.isChecked = active
    }

    /**
     * The onCheckedChanged call triggered by check() does not write back to the view model,
     * because the button is not pressed.
     */
    private fun setupSectionButtons(section: Section) {
        when (section) {
            Section.EPAPER -> binding.startingPointRadioGroup.check(R.id.epaper_radio_button)
            Section.ONLINE -> binding.startingPointRadioGroup.check(R.id.online_radio_button)
        }
    }

    /**
     * Forwards the choice only while the selected radio button is pressed, so checks made by
     * setupSectionButtons don't loop back into setAppSection; other ids are ignored.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val radioButton = group?.findViewById(checkedId) as? RadioButton
        when (checkedId) {
            R.id.online_radio_button -> {
                if (radioButton?.isPressed == true) viewModel.setAppSection(Section.ONLINE)
            }
            R.id.epaper_radio_button -> {
                if (radioButton?.isPressed == true) viewModel.setAppSection(Section.EPAPER)
            }
        }
    }

    /**
     * Matches the clicked view against the binding's views by equality; a view not listed here
     * does nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            binding.backButton -> {
                requireActivity().onBackPressed()
            }

            binding.myRegionButton -> {
                viewModel.openRegionsSettings()
            }
            binding.pushNotificationsButton -> {
                viewModel.openPushesSettings()
            }
            binding.restorePurchasesButton -> {
                viewModel.restorePurchases()
            }
            binding.privacySettingsButton -> {
                consentManager.showPrivacyManager(mainActivity)
            }
            binding.cancelSubscriptionButton -> {
                openSubscriptionsInStore()
            }
            binding.deleteAccountButton -> {
                // Passes the key string and the localized title to the view model, which opens the
                // dialog.
                viewModel.openWebViewDialog("deleteAccountUrl", getString(R.string.remove_account))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward moves (enter, exit) use the X axis with forward set to true, backward moves
        // (return, reenter) with false.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The container is not attached to here because the fragment manager adds the returned
        // root itself.
        _binding = FragmentMenuSettingsBinding.inflate(inflater, container, false)

        binding.backButton.setOnClickListener(this)
        binding.myRegionButton.setOnClickListener(this)
        binding.pushNotificationsButton.setOnClickListener(this)
        binding.restorePurchasesButton.setOnClickListener(this)
        binding.privacySettingsButton.setOnClickListener(this)
        binding.cancelSubscriptionButton.setOnClickListener(this)
        binding.deleteAccountButton.setOnClickListener(this)
        binding.startingPointRadioGroup.setOnCheckedChangeListener(this)
        binding.autoDownloadLatestSwitch.setOnCheckedChangeListener(this)
        binding.autoDeleteEditionsSwitch.setOnCheckedChangeListener(this)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the view hierarchy be freed while the fragment itself stays
        // alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null sections are skipped, leaving the radio group unchanged.
        viewModel.selectedSection.observe(viewLifecycleOwner) { it?.let(::setupSectionButtons) }
        viewModel.autoDownloadEnabled.observe(viewLifecycleOwner) { setupAutoDownloadButtons(it) }
        viewModel.autoDeleteEnabled.observe(viewLifecycleOwner) { setupAutoDeleteButtons(it) }
        viewModel.hasActiveAbo.observe(viewLifecycleOwner) { setupActiveAbo(it) }

        // Only the restore event is registered; uiEvent handles it.
        EventPoster.register("evRestorePurchasesDone", this)
    }

    /**
     * Returns true only when canHandleUIEvent allows it and the action is the restore event; data
     * is cast directly, so it must be the Boolean success flag.
     */
    override fun uiEvent(action: String?, data: Any?): Boolean {
        if (canHandleUIEvent()) {
            when (action) {
                "evRestorePurchasesDone" -> {
                    onRestoreDone(data as Boolean)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Both switches share this listener and are told apart by id; only pressed switches update the
     * view model, so values set by the observers are not written back.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.auto_download_latest_edition_switch -> {
                if (buttonView?.isPressed == true) {
                    viewModel.setAutoDownloadEnabled(isChecked)
                }
            }
            R.id.auto_delete_downloaded_editions_switch -> {
                if (buttonView?.isPressed == true) {
                    viewModel.setAutoDeleteEnabled(isChecked)
                }
            }
        }
    }
}
