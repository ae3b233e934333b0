/*
 * Builder fills an intent for the reader activity with the file path, a media flag and any
 * optional settings, and its open and start methods launch that intent. PdfSettings.instance must
 * be set before newBuilder is called, because the constructor reads the activity class from it.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;

import app.template.PdfMediaLoader;

import java.io.File;

/**
 * Opens the PDF reader activity (PdfSettings.readerActivity) for a PDF file, or for the folder of
 * a page-by-page issue.
 */
public class PdfReader {

	public static Builder newBuilder(Activity activity, File file) {
		return new Builder(activity, file);
	}

	/**
	 * Collects the reader's settings in the intent, under the keys PdfReaderBaseActivity reads.
	 */
	public static class Builder {
		protected final Activity activity;
		protected final Intent intent;

		protected Builder(Activity activity, File file) {
			this.activity = activity;
			intent = new Intent(activity, PdfSettings.instance.readerActivity);
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_FILE_PATH, file.getAbsolutePath());
			// A page-by-page issue passes its folder and a single PDF passes its file; either way
			// the media file is looked for in the folder, e.g. issue/ for issue/doc.pdf.
			File dir = file.isDirectory() ? file : file.getParentFile();
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_HAS_MEDIA, new File(dir, PdfMediaLoader.MEDIA_FILE).exists());
		}

		public Intent getIntent() {
			return intent;
		}

		public Builder setBookmarksEnabled(boolean enabled) {
			intent.putExtra("PDF_BOOKMARKS_ENABLED", enabled);
			return this;
		}

		/**
		 * One switch sets both server and local text search.
		 */
		public Builder setSearchEnabled(boolean enabled) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, enabled);
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, enabled);
			return this;
		}

		public Builder setSharingEnabled(boolean enabled) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_SEND_PAGE_BY_EMAIL, enabled);
			return this;
		}

		public Builder setTitle(String title) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_TITLE, title);
			return this;
		}

		public Builder setStartRawPage(int rawPageIdx) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_START_RAW_PAGE_IDX, rawPageIdx);
			return this;
		}

		public Builder setStartPage(int logicalPageIdx) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_START_LOGICAL_PAGE_IDX, logicalPageIdx);
			return this;
		}

		public Builder setPreviewPageCount(int pages) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_PREVIEW_MAX_PAGES, pages);
			return this;
		}

		/**
		 * Stores the reader's all-pages value in place of a page count.
		 */
		public Builder setPreviewWithoutLimit() {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_PREVIEW_MAX_PAGES, PdfReaderBaseActivity.PREVIEW_MODE_ALL_PAGES);
			return this;
		}

		/**
		 * The group's bookmarks are kept under its name.
		 */
		public Builder setGroupName(String groupName) {
			intent.putExtra(PdfReaderBaseActivity.EXTRA_BOOKMARKS_PREFFIX, groupName);
			return this;
		}

		public boolean start() {
			return open();
		}

		/**
		 * Starts the reader from the given activity, not the one the builder was made with, and
		 * the start page stays set in the intent for later launches.
		 */
		public boolean startAtPage(Activity activity, int logicalPageIdx) {
			setStartPage(logicalPageIdx);
			activity.startActivity(intent);
			return true;
		}

		/**
		 * Always returns true.
		 */
		public boolean open() {
			activity.startActivity(intent);
			return true;
		}

		/**
		 * Works like open, but the reader's result goes back to the given activity under
		 * requestCode.
		 */
		public boolean openForResult(Activity activity, int requestCode) {
			activity.startActivityForResult(intent, requestCode);
			return true;
		}
	}
}
