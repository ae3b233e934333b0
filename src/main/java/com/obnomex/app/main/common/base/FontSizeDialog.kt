/*
 * Shows an anchored popup menu with buttons that increase and decrease font size and a theme
 * switch, all driving a FontSizeViewModel that each subclass supplies. onCreateDialog inflates the
 * binding before the view exists, and onDestroyView clears it. The lazy views and contentView all
 * read the binding through requireBinding, so they work only between those two calls.
 * onViewCreated routes clicks to onClick, which calls the view model, and observes LiveData that
 * enables each button and sets the switch. The switch and its two labels are shown only for a
 * PdfContextMenuViewModel.
 */
package com.obnomex.app.main.common.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import com.obnomex.app.binding.ContextMenuFragmentBinding
import com.obnomex.app.epaper.reader.pdfarticle.ui.PdfContextMenuViewModel
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import com.obnomex.app.util.ui.FragmentListener
import net.netzindianer.lr.R

abstract class FontSizeDialog : HiltBaseFragment(), View.OnClickListener {
	
	private var binding: ContextMenuFragmentBinding? = null
	private var listener: FragmentListener? = null
	/**
	 * Receives the switch state only for changes the user makes by pressing it; when null, nobody
	 * is notified.
	 */
	private var onCheckedChange: ((Boolean) -> Unit)? = null
	
	fun setOnCheckedChange(onChecked: (Boolean) -> Unit) {
		this.onCheckedChange = onChecked
	}
	
	abstract val viewModel: FontSizeViewModel
	private val increaseButton by lazy {
		requireBinding().contentBinding.fontSizeButtons.increaseFontSizeButton
	}
	
	private val decreaseButton by lazy {
		requireBinding().contentBinding.fontSizeButtons.decreaseFontSizeButton
	}
	
	private val themeSwitch by lazy {
		requireBinding().contentBinding.switchThemeMode
	}
	
	private val rootViewLazy by lazy {
		requireBinding().root
	}
	
	override val contentView: View
		get() = rootViewLazy
	
	/**
	 * Built lazily because it reads resources, which need an attached fragment.
	 */
	override val config: AnimatedDialogConfig by lazy {
		createContextMenuOptionsConfig()
	}
	
	override val anchorViewId: Int
		get() = R.id.context_menu_button
	
	/**
	 * Runs the base dismiss handling first, then reports this fragment to the host activity if
	 * that activity implements FragmentListener.
	 */
	override fun onDismissRequested() {
		super.onDismissRequested()
		listener?.onFragmentSelected(this)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if(context is FragmentListener)
		listener = context
	}

/**
 * Phone layouts place the dialog at the top and other layouts at the bottom, always aligned to the
 * end, with a width and a vertical offset taken from dimension resources.
 */
private fun createContextMenuOptionsConfig(): AnimatedDialogConfig {
	val verticalGravity =
		if (requireContext().resources.getBoolean(R.bool.isSmartphoneUi)) Gravity.TOP else Gravity.BOTTOM
	val width = resources.getDimensionPixelSize(R.dimen.tts_options_dialog_width)
	val margin = resources.getDimensionPixelSize(R.dimen.context_menu_vertical_offset)

	return AnimatedDialogConfig(
		ignoreAnchorViewPadding = true,
		verticalGravity = verticalGravity,
		horizontalGravity = Gravity.END,
		customWidth = width,
		customHeight = 0,
		verticalOffset = margin
	)
}
	
	/**
	 * Matches the clicked view by equality against the bound buttons; a click from any other view
	 * is ignored.
	 */
	override fun onClick(view: View) {
		when (view) {
			increaseButton -> viewModel.increaseFontSize()
			decreaseButton -> viewModel.decreaseFontSize()
			requireBinding().contentBinding.btnCloseContextMenu -> dialog?.dismiss()
		}
	}
	
	/**
	 * Inflating here, not in onCreateView, means the binding already exists before the base class
	 * builds the dialog.
	 */
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		binding = ContextMenuFragmentBinding.inflate(layoutInflater)
		return super.onCreateDialog(savedInstanceState)
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireBinding().apply {
			contentBinding.btnCloseContextMenu.setOnClickListener(this@FontSizeDialog)
			contentBinding.fontSizeButtons.increaseFontSizeButton.setOnClickListener(this@FontSizeDialog)
			contentBinding.fontSizeButtons.decreaseFontSizeButton.setOnClickListener(this@FontSizeDialog)
			// Observers use viewLifecycleOwner, so they stop together with the view whose binding
			// is cleared in onDestroyView.
			viewModel.canIncreaseFontSize.observe(viewLifecycleOwner, increaseButton::setEnabled)
			viewModel.canDecreaseFontSize.observe(viewLifecycleOwner, decreaseButton::setEnabled)
			viewModel.darkModeLive.observe(viewLifecycleOwner, themeSwitch::setChecked)
			// Setting the switch from darkModeLive also fires this listener, so setDarkMode runs
			// for those updates as well.
			contentBinding.switchThemeMode.setOnCheckedChangeListener { button, b -> onThemeSwitchChanged(button, b) }
			val visible = viewModel is PdfContextMenuViewModel
			contentBinding.switchThemeMode.visibility = if(visible) View.VISIBLE else View.GONE
			contentBinding.textView3.visibility = if(visible) View.VISIBLE else View.GONE
			contentBinding.textView4.visibility = if(visible) View.VISIBLE else View.GONE
		}
	}

	private fun onThemeSwitchChanged(button: CompoundButton, checked: Boolean) {
		viewModel.setDarkMode(checked)
		// Only user interaction is forwarded, not updates coming from the observed state
		if (button.isPressed) {
			onCheckedChange?.invoke(checked)
		}
	}
	
	/**
	 * Throws IllegalStateException if called before onCreateDialog or after onDestroyView.
	 */
	private fun requireBinding() = checkNotNull(binding)
	
	companion object {
		const val DEFAULT_FLAGS = 0
	}
}
