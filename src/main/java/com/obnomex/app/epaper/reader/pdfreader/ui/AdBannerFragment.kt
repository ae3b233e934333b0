/*
 * Loads an Ad Manager banner as one page of the PDF reader, picking its unit id and sizes from
 * resource arrays by device type and orientation. The page position and an optional region value
 * come from the fragment arguments. The ad view is configured and loaded in onCreateView, follows
 * pause and resume, and is destroyed with the view. A failed load asks the PdfReaderActivity to
 * drop this page.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ArrayRes
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.obnomex.app.binding.FragmentPdfAdvertPageBinding
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.pdf.PdfReaderActivity
import net.netzindianer.lr.R

@SuppressLint("VisibleForTests")
class AdBannerFragment : PdfReaderFragmentBase()
{
	private var _binding: FragmentPdfAdvertPageBinding? = null
	private val binding get() = _binding!!
	private val adView by lazy { AdManagerAdView(requireContext()) }
	/**
	 * Missing arguments give -1, which also selects the second ad unit id below.
	 */
	private val position by lazy { arguments?.getInt("keyPosition") ?: -1 }
	private val addsRegionTarget by lazy { arguments?.getString("addsRegionTarget") }
	/**
	 * Each lazy list reads resources on first use, so it must not be touched before the fragment
	 * is attached.
	 */
	private val smartphonePortraitAdUnitIds by lazy { loadAdUnitIds(this, R.array.pdfAdUnitIds_smartphone_portrait) }
	private val smartphoneLandscapeAdUnitIds by lazy { loadAdUnitIds(this, R.array.pdfAdUnitIds_smartphone_landscape) }
	private val tabletPortraitAdUnitIds by lazy { loadAdUnitIds(this, R.array.pdfAdUnitIds_tablet_portrait) }
	private val tabletLandscapeAdUnitIds by lazy { loadAdUnitIds(this, R.array.pdfAdUnitIds_tablet_landscape) }
	private val smartphonePortraitAdSizes by lazy { parseAdSizes(this, R.array.pdfAdSizes_smartphone_portrait) }
	private val smartphoneLandscapeAdSizes by lazy { parseAdSizes(this, R.array.pdfAdSizes_smartphone_landscape) }
	private val tabletPortraitAdSizes by lazy { parseAdSizes(this, R.array.pdfAdSizes_tablet_portrait) }
	private val tabletLandscapeAdSizes by lazy { parseAdSizes(this, R.array.pdfAdSizes_tablet_landscape) }

	private val adListener = object: AdListener() {
		override fun onAdLoaded() {
			"onAdLoaded $position"
		}
		override fun onAdFailedToLoad(loadAdError: LoadAdError)
		{
			"onAdFailedToLoad $position | fullError:\n$loadAdError"
			// instead of showing an empty ad page, remove it and notify that the pages changed
			activity.let { it as? PdfReaderActivity }?.run {
				removePage(position)
				notifyPagesDataChanged()
			}
		}
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_binding = FragmentPdfAdvertPageBinding.inflate(inflater, container, false)
		// the page at position 1 takes the first ad unit id, any other page the second
		val adIndex = 0.takeIf { position == 1 } ?: 1
		(activity as? PdfReaderActivity)?.let { readerActivity ->
			val portrait = readerActivity.isPortrait
			// The size list is the array matching isCompactFragment and orientation; for example,
			// a fragment that is not compact, in landscape, gets tabletLandscapeAdSizes.
			val adSizes = mutableListOf(AdSize.BANNER).run {
				when {
					this@AdBannerFragment.isCompactFragment() -> {
						if (portrait) {
							smartphonePortraitAdSizes
						} else {
							smartphoneLandscapeAdSizes
						}
					}
					else -> {
						if (portrait) {
							tabletPortraitAdSizes
						} else {
							tabletLandscapeAdSizes
						}
					}
				}
			}.also {
				"loadAdvert $position | adSizes: $it"
			}
			// pick the ad unit id for the device type and orientation
			val adUnitId = with(when {
				isCompactFragment() -> {
					if (portrait) smartphonePortraitAdUnitIds
					else smartphoneLandscapeAdUnitIds
				}
				else -> {
					if (portrait) tabletPortraitAdUnitIds
					else tabletLandscapeAdUnitIds
				}
			}) { getOrNull(adIndex) ?: throw IllegalStateException("Check adUnitIds arrays sizes") }
			val adRequest = AdManagerAdRequest.Builder().apply {
				// Region targeting is added only when a non-blank value was passed.
				if(!addsRegionTarget.isNullOrBlank()) {
					addCustomTargeting("region", addsRegionTarget!!)
				}
				// give up the ad request after 3 seconds
				setHttpTimeoutMillis(3000)
			}.build()
			adView.run {
				setAdSizes(*adSizes.toTypedArray())
				setAdUnitId(adUnitId)
				setAdListener(this@AdBannerFragment.adListener)
				loadAd(adRequest)
			}
			// Clearing the container first keeps the ad view as its only child.
			with(binding.advertContainer) {
				removeAllViews()
				addView(adView)
			}
		}

		return binding.root
	}


	override fun onDestroyView() {
		super.onDestroyView()
		// Releases the banner before the binding is cleared; binding must not be read after this.
		adView.destroy()
		_binding = null
	}


	override fun onPause() {
		super.onPause()
		adView.pause()
	}


	override fun onResume() {
		super.onResume()
		adView.resume()
	}


	companion object {

		private fun loadAdUnitIds(adBannerFragment: AdBannerFragment,
								  @ArrayRes arrayId: Int): MutableList<String>
		{
			return adBannerFragment.resources.getStringArray(arrayId).toMutableList()
		}


		/**
		 * Each entry is a width and height joined by AS_SEPARATOR, so "320:50" becomes AdSize(320,
		 * 50); an entry without the separator throws IndexOutOfBoundsException, and a non-numeric
		 * part throws NumberFormatException.
		 */
		private fun parseAdSizes(adBannerFragment: AdBannerFragment,
								 arrayId: Int): List<AdSize>
		{
			return adBannerFragment.resources.getStringArray(arrayId).run {
				map { sizeString -> sizeString
					.split(AS_SEPARATOR)
					.run { AdSize(this[ADS_WIDTH].toInt(), this[ADS_HEIGHT].toInt()) }
				}
			}
		}


		private const val AS_SEPARATOR = ":"
		/**
		 * Index positions of the width and height within a split size entry.
		 */
		private const val ADS_WIDTH = 0
		private const val ADS_HEIGHT = 1
	}

}
