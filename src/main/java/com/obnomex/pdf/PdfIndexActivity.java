/*
 * Shows a grid of page thumbnails. A thumbnail selection arrives as the "evThumbSelected" event;
 * it sets the result code to the page index plus one and closes the screen, while 0 means nothing
 * was chosen. In PPD mode a receiver registered between onStart and onStop refreshes the grid as
 * pages become ready.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.gui.GridAutofitLayoutManager;
import com.obnomex.pdf.gui.PageAdapter;

import net.netzindianer.lr.R;

public class PdfIndexActivity extends PdfReaderBaseActivity implements
		AdapterView.OnItemClickListener, PdfPPDService.PpdPageListener,
		EventListener {

	protected RecyclerView mRecyclerView;
	protected PageAdapter mAdapter;
	public static final String TAG = PdfIndexActivity.class.getSimpleName();
	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

	public PdfIndexActivity() {
	}

	public void layoutCloseIndex(View view) {
		finish();
	}

	/**
	 * Override point for the thumbnail layout used by the adapter.
	 */
	public int getPdfPageThumbRecourceId() {
		return R.layout.pdf_page_thumb_item;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_index_activity);

		// setup grid
		mRecyclerView = (RecyclerView)findViewById(R.id.pdfIndexRecyclerView);

		// View type 0 takes one span and type 1 takes two; the lookup is installed only when the
		// layout manager is a GridAutofitLayoutManager.
		if (mRecyclerView.getLayoutManager() instanceof GridAutofitLayoutManager) {
			GridAutofitLayoutManager manager = (GridAutofitLayoutManager) mRecyclerView.getLayoutManager();
			manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){

				@Override
				public int getSpanSize(int position) {
					switch (mAdapter.getItemViewType(position)) {
						case 0:
							return 1;
						case 1:
							return 2;
						default:
							return GridLayoutManager.HORIZONTAL;
					}
				}

			});
		}

		mAdapter = new PageAdapter(PdfReaderActivity.get()) {
			@Override
			public int getThumbLayoutId() {
				return getPdfPageThumbRecourceId();
			}
		};

		// attach
		mRecyclerView.setAdapter(mAdapter);

		EventPoster.register("evThumbSelected", this);
		// Result 0 stays unless a thumbnail is chosen.
		setResult(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isPPDMode()) {
			mPPDBroadcastReceiver = PdfPPDService.registerPpdReceiver(this, getPdfDir(), this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPPDBroadcastReceiver != null) {
			unregisterReceiver(mPPDBroadcastReceiver);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void ppdPagePdfReady(int docToken, int index, boolean[] blockwiseReady) {
		// The adapter must be refreshed on the UI thread, so the update is posted there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

		});
	}

	@Override
	public boolean uiEvent(String event, Object data) {
		// Events are ignored unless the activity is resumed.
		if (!isResumedAux()) {
			return false;
		}

		if(event.equals("evThumbSelected")&& data instanceof PageView)
		{
			// Example: page index 4 gives result 5, keeping 0 for no selection.
			int threadIdx=((PageView) data).getPageIndex()+1;
			setResult(threadIdx);
			finish();
		}

		return true ;
	}


}
