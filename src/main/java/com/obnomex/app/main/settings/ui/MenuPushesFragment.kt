/*
 * Displays the push topics from the shared SettingsViewModel in a list driven by TopicAdapter.
 * Each resume asks the view model to reload the topics; the pushTopics LiveData then emits and the
 * observer submits the new list to the adapter. The binding lives only between onCreateView and
 * onDestroyView, while the adapter outlives view recreation. The back button hands control to the
 * activity's back handling.
 */
package com.obnomex.app.main.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.obnomex.app.binding.MenuPushesBinding
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.main.settings.adapters.TopicAdapter
import com.obnomex.app.util.DividerItemDecoration
import com.google.android.material.transition.MaterialSharedAxis
import net.netzindianer.lr.R

class MenuPushesFragment : HiltMenuPushesFragment(), View.OnClickListener {
    private var _binding: MenuPushesBinding? = null

    private val viewModel by activityViewModels<SettingsViewModel>()
    /**
     * Created once per fragment instance and reattached to each newly created list view.
     */
    private val adapter by lazy {
        TopicAdapter(viewModel)
    }

    private inline val binding
        get() = _binding!!

    override fun onClick(view: View) {
        // Matches by view identity, so only the back button reacts.
        when(view) {
            binding.backButton -> requireActivity().onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward flag true on enter and false on return, so the X-axis slide reverses when
        // leaving.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = MenuPushesBinding.inflate(inflater, container, false).apply {
            backButton.setOnClickListener(this@MenuPushesFragment)
        }
        val decoration = DividerItemDecoration(requireContext(), 1)
        requireContext().run {
            // If the drawable cannot be loaded the !! throws, the failure is only printed, and the
            // decoration is still added without this drawable.
            kotlin.runCatching {
                decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_push_switch)!!)
            }.onFailure {
                it.printStackTrace()
            }
        }
        binding.topicsList.addItemDecoration(decoration)
        binding.topicsList.adapter = adapter
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear all binding resources
        this._binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner so updates stop once the view is destroyed.
        viewModel.pushTopics.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen always requests fresh topics.
        viewModel.reloadPushTopics()
    }

    companion object {
    }
}
