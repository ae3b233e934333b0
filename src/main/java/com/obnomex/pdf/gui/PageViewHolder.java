package com.obnomex.pdf.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.TileListener;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.TileManager;

import java.io.File;

import net.netzindianer.lr.R;

/**
 * One page thumbnail: its number and its picture, in the single or the double page frame. A tap
 * posts "evThumbSelected" with the page.
 */
public class PageViewHolder extends RecyclerView.ViewHolder implements TileListener, View.OnClickListener {

	protected final TextView pageNumberText;
	protected final ImageView singlePageImage;
	protected final ImageView doublePageImage;
	protected PageView currentPage;

	public PageViewHolder(View itemView) {
		super(itemView);
		pageNumberText = itemView.findViewById(R.id.pdfOThumbPageNoTextView);
		singlePageImage = itemView.findViewById(R.id.pdfOThumbSingleImageView);
		doublePageImage = itemView.findViewById(R.id.pdfOThumbDoubleImageView);
		itemView.setOnClickListener(this);
	}

	public TextView getPageNumberText() {
		return pageNumberText;
	}

	public ImageView getSinglePageImage() {
		return singlePageImage;
	}

	public ImageView getDoublePageImage() {
		return doublePageImage;
	}

	public PageView getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(PageView page) {
		currentPage = page;
	}

	/**
	 * Shows the page's numbers and its thumbnail once rendered; a wide page goes in the double frame.
	 */
	public void bindPage(PageView page, PdfReaderActivity activity) {
		currentPage = page;
		String text = page.getLogicalPageNos() == null ? Integer.toString(page.getPageIndex() + 1)
				: activity.formatThumbPageIdxText(page.getLogicalPageNos());
		pageNumberText.setText(text);
		ImageView image = page.isDoublePage() ? singlePageImage : doublePageImage;
		singlePageImage.setVisibility(page.isDoublePage() ? View.VISIBLE : View.GONE);
		doublePageImage.setVisibility(page.isDoublePage() ? View.GONE : View.VISIBLE);
		TileManager.Tile thumb = activity.getTileManager().getPageThumbnail(page.getPageIndex(), this);
		image.setImageBitmap(thumb == null ? null : thumb.getBitmap());
	}

	/**
	 * The thumbnail was rendered: bound again on the UI thread if the holder still shows that page.
	 */
	@Override
	public void onPageRendered(File outFile, int errors, int sizeEstimate) {
		final PageView page = currentPage;
		final PdfReaderActivity activity = PdfReaderActivity.get();
		if (page == null || activity == null) {
			return;
		}
		itemView.post(new Runnable() {
			@Override
			public void run() {
				if (currentPage == page) {
					bindPage(page, activity);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (currentPage != null) {
			EventPoster.post("evThumbSelected", currentPage);
		}
	}
}
