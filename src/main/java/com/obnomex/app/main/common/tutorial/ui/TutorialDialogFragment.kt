/*
 * Shows the tutorial for one section in a web view, as a bottom sheet on compact screens and as a
 * plain dialog otherwise. The "section" and "forced" arguments go to the view model, whose
 * LiveData delivers the tutorial HTML file. loadTutorialPage then restores the saved web view
 * state or loads that file. The page closes the dialog by sending a "finishTutorial" event through
 * the bridge listener. When the dialog is removed for good, the section is marked as shown, and
 * the web view is torn down together with the view.
 */
package com.obnomex.app.main.common.tutorial.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obnomex.app.binding.FragmentDialogTutorialBinding
import com.obnomex.app.engine.audio.device.isCompactActivity
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.engine.audio.device.isPortrait
import com.obnomex.app.main.common.tutorial.viewmodel.TutorialViewModel
import com.obnomex.app.util.Section
import com.obnomex.app.util.webview.AppWebViewClient
import com.obnomex.app.util.webview.WebMessageBridge
import com.obnomex.app.util.web.model.WebEvent
import com.obnomex.p4p.core.App
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
internal class TutorialDialogFragment: TutorialDialogFragmentBase(), WebMessageBridge.Listener {

	companion object {
		const val DEFAULT_VALUE = 0

		/**
		 * Restores or loads the tutorial page. Without a page (or when restoring fails),
		 * a dialog that was not forced is dismissed.
		 */
		 private fun loadTutorialPage(
				fragment: TutorialDialogFragment,
				tutorialHtml: File?,
				savedInstanceState: Bundle?,
		) {
			// A null file goes straight to the dismissal check below.
			tutorialHtml?.let {
				if (savedInstanceState != null) {
					// restoreState returns null when nothing could be restored; the code then
					// falls through and dismisses the dialog unless it is forced.
					if (fragment.binding!!.webView.restoreState(savedInstanceState) != null) {
						return
					}
				} else {
					// The page is skipped if the web view already has a URL, so a repeated
					// LiveData emission does not reload the page.
					if (fragment.binding!!.webView.url == null) {
						fragment.binding!!.webView.loadUrl("file://" + tutorialHtml.absolutePath)
					}
					return
				}
			}

			if (!fragment.forced) {
				fragment.dismiss()
			}
		}
	}

	private val heightPercentage: Int by lazy {
		resources.getInteger(R.integer.tutorial_dialog_height_percentage)
	}
	//
	// view model
	//
	private val viewModel: TutorialViewModel by viewModels()
	//
	// binding
	//
	private var binding: FragmentDialogTutorialBinding? = null

	@Inject
	lateinit var customWebViewClient: AppWebViewClient

	//
	// ui
	//

	private val widthPercentage: Int by lazy {
		resources.getInteger(R.integer.tutorial_dialog_width_percentage)
	}
	private val backgroundResId: Int by lazy {
		R.drawable.shape_rectangle_dialog
	}

	//
	// section
	//

	private val section: Section by lazy {
		// requireArguments throws if no arguments were set, and the cast fails if "section" is
		// missing.
		requireArguments().getSerializable("section") as Section
	}
	private val forced: Boolean by lazy {
		// getBoolean returns false when the "forced" key is absent.
		requireArguments().getBoolean("forced")
	}

	override val widthPercent: Int? get() {
		return widthPercentage
	}

	override val heightPercent: Int? get() {
		return heightPercentage
	}

	override val backgroundRes: Int? get() {
		return backgroundResId
	}

	override fun configureBehavior(behavior: BottomSheetBehavior<*>) {
		super.configureBehavior(behavior)
		// The sheet cannot be dragged, so swiping does not close it.
		behavior.setDraggable(false)
	}


	//
	// lifecycle
	//

	override fun getTheme(): Int {
		return if (isCompactFragment()) {
			R.style.Tutorial_BottomSheetDialog_Theme
		} else {
			R.style.Tutorial_Dialog_Theme
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val activity = requireActivity()
		// A compact activity in landscape dismisses the tutorial right away, before any view is
		// created.
		if (activity is AppCompatActivity && activity.isCompactActivity() && !requireContext().isPortrait()) {
			dismiss()
		}
	}

	@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		binding = FragmentDialogTutorialBinding.inflate(inflater, container, false).apply {
			webView.apply {
				webViewClient = customWebViewClient
				setLayerType(View.LAYER_TYPE_HARDWARE, null)
				settings.apply {
					javaScriptEnabled = true
					domStorageEnabled = true

					var userAgentString = WebSettings.getDefaultUserAgent(App.get())
					// The page sees the default user agent plus the " webview-obnomex" suffix.
					userAgentString = "$userAgentString webview-obnomex"
					setUserAgentString(userAgentString)
					setDatabaseEnabled(true)
					allowFileAccess = true
				}
				// Registers this fragment to receive the page's events in onWebEvent.
				addInterfaceListener(
					this@TutorialDialogFragment
				)
				setBackgroundColor(Color.TRANSPARENT)
				setNestedScrollingEnabled(false)
			}
		}
		return binding!!.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewModel
			.loadTutorial(section, forced)
			.observe(viewLifecycleOwner, Observer {
				// This reuses the bundle captured in onViewCreated, so after recreation every
				// emission tries to restore state rather than load the file.
				loadTutorialPage(this, it, savedInstanceState)
			})
	}

	override fun onWebEvent(event: WebEvent) {
		// Event names other than "finishTutorial" are ignored.
		when (event.name) {
			"finishTutorial" -> dismiss()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The web view state is written into the same bundle that loadTutorialPage later restores
		// from.
		binding!!.webView.saveState(outState)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// isRemoving is false during a configuration change, so rotating the screen does not mark
		// the tutorial as shown.
		if (isRemoving) {
			viewModel.markTutorialShown(section)
		}
		// After destroy the web view must not be used again, so the binding is cleared next.
		binding!!.webView.apply {
			stopLoading()
			onPause()
			destroy()
		}
		binding = null
	}

}
