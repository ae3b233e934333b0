/*
 * Adapts the activity's raw page views to a thumbnail list, asking the activity for the pages on
 * every call so the list follows whatever it holds. Each holder binds its page and chooses the
 * frame.
 */
package com.obnomex.pdf.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import net.netzindianer.lr.R;

/**
 * The thumbnails of the raw pages of the open issue. View type 0 is a single page, 1 a double
 * (wide) page.
 */
public class PageAdapter extends RecyclerView.Adapter<PageViewHolder> {

	protected final PdfReaderActivity activity;

	public PageAdapter(PdfReaderActivity activity) {
		this.activity = activity;
	}

	public int getThumbLayoutId() {
		return R.layout.pdf_page_thumb_item;
	}

	public PageViewHolder createViewHolder(View v) {
		return new PageViewHolder(v);
	}

	protected PageView[] getPages() {
		PageView[] pages = activity == null ? null : activity.getAllPdfRawPages();
		// Without an activity or pages the list is empty instead of failing.
		return pages == null ? new PageView[0] : pages;
	}

	@Override
	public int getItemCount() {
		return getPages().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getPages()[position].isDoublePage() ? 0 : 1;
	}

	@Override
	public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Both view types inflate the same layout; the holder shows the right frame when it is
		// bound.
		View v = LayoutInflater.from(parent.getContext()).inflate(getThumbLayoutId(), parent, false);
		return createViewHolder(v);
	}

	@Override
	public void onBindViewHolder(PageViewHolder holder, int position) {
		holder.bindPage(getPages()[position], activity);
	}
}
