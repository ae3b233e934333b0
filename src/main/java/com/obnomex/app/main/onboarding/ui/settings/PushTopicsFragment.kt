/*
 * Shows the push-topics onboarding page: a title built from the time of day and the current abo's
 * user name, and a topic list filled from the view model. The view model comes from the activity's
 * store and is passed to TopicAdapter, so the adapter works on the same OnBoardingViewModel the
 * other onboarding fragments use. The scroll listener is attached in onStart and detached in
 * onStop, matching the window in which it may touch the binding.
 */
package com.obnomex.app.main.onboarding.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import com.obnomex.app.binding.OnBoardingPushBinding
import com.obnomex.app.engine.externalabo.NPGExternalAbo
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel
import com.obnomex.app.main.onboarding.viewmodel.OnBoardingViewModel.TimeOfDay
import com.obnomex.app.main.settings.adapters.TopicAdapter
import dagger.hilt.android.AndroidEntryPoint
import net.netzindianer.lr.R

@AndroidEntryPoint
class PushTopicsFragment : HiltPushTopicsFragment()
{
    companion object
    {
        const val DEFAULT_INDEX: Int = 0

        private fun PushTopicsFragment.setupTitleText(abo: NPGExternalAbo?)
        {
            // A null time of day and any value other than MORNING or EVENING both fall back to the
            // day string.
            val localizedPartOfDay = viewModel.getTimeOfDay()?.let {
                when (it)
                {
                    TimeOfDay.MORNING -> getString(R.string.morning)
                    TimeOfDay.EVENING -> getString(R.string.evening)
                    else -> getString(R.string.day)
                }
            } ?: getString(R.string.day)
            // When user info exists, the name is first and last name with a leading space, so the
            // format string gets its separator from this value; without an abo or user info it is
            // empty and no stray space appears.
            val person = (abo?.userInfo?.run { " ${firstname} ${lastname}" } ?: "")
            binding.title.text = getString(R.string.on_boarding_push_title, localizedPartOfDay, person)
        }

        // Internal so OverscrollScrollListener can reach the dividers; it throws when used outside
        // the view's lifetime because _binding is cleared in onDestroyView.
        internal val PushTopicsFragment.binding
            get() = _binding!!

        private val PushTopicsFragment.viewModel
            get() = viewModelDelegate.value
    }

    private var _binding: OnBoardingPushBinding? = null

    private val viewModelDelegate = createViewModelLazy(OnBoardingViewModel::class, { requireActivity().viewModelStore }, { requireActivity().defaultViewModelCreationExtras }, { requireActivity().defaultViewModelProviderFactory })

    private val adapter by lazy { TopicAdapter(viewModel) }

    /**
     * Lazy, so onStop removes the same listener object that onStart added.
     */
    private val scrollListener by lazy { OverscrollScrollListener(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        _binding = OnBoardingPushBinding.inflate(inflater, container, false).apply {
            topicsList.adapter = adapter
        }
        return binding.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()

        _binding = null
    }

    override fun onStart()
    {
        super.onStart()

        binding.topicsList.addOnScrollListener(scrollListener)
    }

    override fun onStop()
    {
        super.onStop()

        binding.topicsList.removeOnScrollListener(scrollListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The title is rebuilt on each currentAbo emission; the time of day is read only at that
        // moment and does not update on its own.
        viewModel.currentAbo.observe(viewLifecycleOwner) { setupTitleText(it) }
        // Each new topic list replaces the adapter's current list.
        viewModel.pushTopics.observe(viewLifecycleOwner) { adapter.submitList(it) }
    }
}
