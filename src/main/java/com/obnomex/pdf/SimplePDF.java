package com.obnomex.pdf;

import android.content.Context;

/**
 * Sets up the PDF reader: the reader activity and the activity that shows its articles.
 */
public class SimplePDF {

	public static class Builder {
		protected final Context context;
		protected final PdfSettings settings;

		public Builder(Context context, Class<?> readerActivity) {
			this.context = context;
			this.settings = new PdfSettings(readerActivity);
		}

		public Builder setArticleViewActivity(Class<?> articleActivity) {
			settings.articleActivity = articleActivity;
			return this;
		}

		public PdfSettings build() {
			PdfSettings.instance = settings;
			return settings;
		}
	}
}
