/*
 * Dialog fragment that reads its layout id, full-screen flag and external-link flag from the
 * arguments bundle in onCreate, then picks its theme from the full-screen flag. It also offers a
 * click listener that dismisses the dialog and a WebViewClient that hands declined links to an
 * outside app.
 */
package app.web.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import app.web.LinkWebViewClient;

import com.obnomex.p4p.core.P4PDialogFragment;

import net.netzindianer.lr.R;

public class ModalWebDialog extends P4PDialogFragment
{
	public static final String DIALOG_LAYOUT_RES_ID = "dialogLayoutResId";
	public static final String DIALOG_FULLSCREEN = "shouldDialogBeFullScreen";
	public static final String SHOULD_OPEN_EXTENRAL_BROWSER = "shouldOpenExternalBrowser";

	protected int	dialogLayoutResId;
	protected boolean shouldDialogBeFullScreen = false;
	protected boolean opensLinksInExternalBrowser = false;

	protected View	mCloseButton;
	protected View	mToolbar;

	/**
	 * Reads shouldDialogBeFullScreen, so it returns the right style only after onCreate has read
	 * the arguments.
	 */
	protected int getStyle() {
		if(shouldDialogBeFullScreen) return R.style.AppTheme_ModalFullScreenDialog;
		return R.style.AppTheme_ModalDialog;
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults: layout id 0 and both flags false.
		if(getArguments() != null)
		{
			dialogLayoutResId = getArguments().getInt(DIALOG_LAYOUT_RES_ID);
			shouldDialogBeFullScreen = getArguments().getBoolean(DIALOG_FULLSCREEN);
			opensLinksInExternalBrowser = getArguments().getBoolean(SHOULD_OPEN_EXTENRAL_BROWSER);
		}

		setStyle(STYLE_NO_FRAME, getStyle());
	}

	protected View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * LinkWebViewClient decides first. A URL it declines is opened with an ACTION_VIEW intent, and
	 * the method returns false when the URL is null or startActivity throws, which leaves loading
	 * to the WebView.
	 */
	public class ExternalLinkClient extends LinkWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!super.shouldOverrideUrlLoading(view, url)) {
				try {
					if (url != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}
				} catch (Throwable ex) {
					// no activity can handle the link
				}
				return false;
			}
			return true;
		}
	}
}
