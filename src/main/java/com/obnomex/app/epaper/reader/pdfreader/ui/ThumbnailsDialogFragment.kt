/*
 * Shows the reader's pages as a horizontal thumbnail strip in a bottom sheet. The adapter is fed
 * from the resorts of the activity-scoped PdfMediaViewModel, and each current index scrolls the
 * strip to that page. The sheet is widened to full width when shown. It closes on the close button
 * or when an "evThumbSelected" event arrives through EventPoster, for which it registers in
 * onResume.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.cleverpush.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obnomex.app.binding.DialogPagesBinding
import com.obnomex.app.epaper.reader.pdfreader.viewmodel.PdfMediaViewModel
import com.obnomex.app.epaper.resortlist.ResortAdapter
import com.obnomex.events.EventListener
import com.obnomex.events.EventPoster
import com.obnomex.pdf.PdfReaderActivity
import com.obnomex.pdf.gui.CenteredLinearLayoutManager

class ThumbnailsDialogFragment : PdfReaderBottomSheetBase(),
	DialogInterface.OnShowListener,
	View.OnClickListener,
	EventListener
{
	private var _binding: DialogPagesBinding? = null
	private val binding get() = _binding!!
	private val viewModel: PdfMediaViewModel by activityViewModels()
	// Throws ClassCastException if the host is not a PdfReaderActivity; pagesAdapter reads it on
	// first access.
	private val readerActivity get() = activity as PdfReaderActivity
	private val pagesAdapter by lazy { ResortAdapter(readerActivity) }
	// True until the first index arrives, so only that index uses the jump with an offset.
	private var initialScroll = true
	private val pagesLayoutManager by lazy { CenteredLinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false) }


	override fun onClick(view: View?) {
		if(view == binding.closeButton) {
			// dismiss() yields Unit, so the fragment's own dismiss runs only when there is no
			// dialog.
			dialog?.dismiss() ?: dismiss()
		}
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_binding = DialogPagesBinding.inflate(inflater, container, false)
		dialog?.setOnShowListener(this)
		binding.closeButton.setOnClickListener(this)
		binding.thumbsList.run {
			layoutManager = pagesLayoutManager
			adapter = pagesAdapter
		}
		return binding.root
	}


	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}


	override fun onResume() {
		super.onResume()
		EventPoster.register("evThumbSelected", this)
	}


	override fun onShow(dialogInterface: DialogInterface?) {
		val d = dialogInterface as? BottomSheetDialog
		val sheet = d?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
		sheet?.run {
			val p = layoutParams
			p.width = ViewGroup.LayoutParams.MATCH_PARENT
			layoutParams = p
			with(BottomSheetBehavior.from(sheet)) {
				// Lifts the behavior's width limit so the MATCH_PARENT width set above applies on
				// wide screens.
				setMaxWidth(Integer.MAX_VALUE)
				setState(3)
				setSkipCollapsed(true)
			}
		}
	}


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		viewModel.resorts.observe(viewLifecycleOwner) { pagesAdapter.setResorts(it) }
		viewModel.currentIndexData.observe(this) { position ->
			val displayWidth = Resources.getSystem().displayMetrics.widthPixels
			// scroll horizontally to the page index
			if(initialScroll) {
				// Jumps without animation, leaving the page a third of the screen width from the
				// start; on a 1080-pixel display the offset is 360.
				pagesLayoutManager.scrollToPositionWithOffset(position, displayWidth / 3)
				initialScroll = false
			}
			// Later index changes, and the first one after the jump, animate to the page.
			binding.thumbsList.smoothScrollToPosition(position)
		}
	}


	override fun uiEvent(eventName: String?, data: Any?): Boolean {
		when(eventName) {
			"evThumbSelected" -> {
				dialog?.dismiss()
				// True marks the event as handled; any other event name returns false.
				return true
			}
		}
		return false
	}

}
