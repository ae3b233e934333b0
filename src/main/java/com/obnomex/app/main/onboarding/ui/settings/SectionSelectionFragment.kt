/*
 * Lets the user choose between the e-paper and online sections during onboarding, and shows an
 * animation for the chosen one. Button clicks are sent to the activity-scoped OnBoardingViewModel.
 * The fragment changes its own views only in its selectedSection observer, which marks the chosen
 * button, disables it and loads the matching raw animation with Glide. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.obnomex.app.main.onboarding.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.obnomex.app.binding.OnBoardingSectionBinding
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.util.Section
import dagger.hilt.android.AndroidEntryPoint
import net.netzindianer.lr.R

@AndroidEntryPoint
class SectionSelectionFragment: HiltSectionSelectionFragment(), View.OnClickListener {

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    private var _binding: OnBoardingSectionBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView. The observer is tied to
     * viewLifecycleOwner, so it stops before the binding is cleared.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the hosting activity, so the fragments of that activity share this instance and
     * its selected section.
     */
    private val viewModelDelegate: OnBoardingViewModel by activityViewModels()
    private val viewModel: OnBoardingViewModel
        get() = viewModelDelegate

    /**
     * A click only requests a change, and the buttons' state is updated later by the
     * selectedSection observer. Views other than the two buttons are ignored.
     */
    override fun onClick(view: View?) {
        when (view) {
            binding.epaperButton -> viewModel.setCurrentSection(Section.EPAPER)
            binding.onlineButton -> viewModel.setCurrentSection(Section.ONLINE)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned root view itself.
        _binding = OnBoardingSectionBinding.inflate(inflater, container, false).apply {
            epaperButton.setOnClickListener(this@SectionSelectionFragment)
            onlineButton.setOnClickListener(this@SectionSelectionFragment)
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed. Any later binding
        // access throws until the next onCreateView.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.selectedSection.observe(viewLifecycleOwner) { section ->
            binding.epaperButton.apply {
                // The chosen button is activated and disabled, so clicking the current section
                // again cannot request the same selection twice, while the other button becomes
                // enabled again.
                isActivated = section == Section.EPAPER
                isEnabled = !isActivated
            }
            binding.onlineButton.apply {
                isActivated = section == Section.ONLINE
                isEnabled = !isActivated
            }
            // Any section other than EPAPER, ONLINE included, uses the online animation.
            val animation = when (section) {
                Section.EPAPER -> R.raw.animation_epaper
                else -> R.raw.animation_online
            }
            val transitionOptions = DrawableTransitionOptions.with(
                DrawableCrossFadeFactory.Builder().build()
            )
            // Each emission starts a new load into the same view, cross-fading from the previous
            // drawable.
            Glide.with(view)
                .load(animation)
                .transition(transitionOptions)
                .into(binding.sectionAnimation)
        }
    }
}
