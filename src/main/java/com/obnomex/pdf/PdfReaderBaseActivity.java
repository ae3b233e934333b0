/*
 * Activity that carries the PDF reader's settings from one screen to the next through intent
 * extras. onCreate loads the settings from the launching intent with readPropertiesFromIntent. The
 * startActivity and startActivityForResult overrides write them back into each outgoing intent
 * with writePropertiesToIntent, so those two methods must use the same keys. The class also holds
 * shared UI helpers: a reusable blocking progress dialog, a cached preview-mode dialog whose
 * buttons call overridable hooks, message dialogs, self-closing dialogs, and keyboard show and
 * hide. mActivityResumed tracks whether the activity is between onResume and onPause.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.BookmarkCloudManager;

import java.io.File;
import java.util.Date;

import net.netzindianer.lr.R;

public class PdfReaderBaseActivity extends P4PBaseActivity 
        {

	public static final String EXTRA_PDF_FILE_PATH                = "PDF_FILE_PATH";
	public static final String EXTRA_PDF_TITLE                    = "PDF_TITLE";
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX       = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX   = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_PDF_PREVIEW_MAX_PAGES        = "PDF_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM        = "pdfLandscape50zoom";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM         = "pdfPortrait50zoom";
	public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY  = "PORTRAIT_FIT_WIDTH_ONLY";
	public static final String EXTRA_PDF_HAS_MEDIA                = "PDF_HAS_MEDIA";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL       = "PDF_SEND_PAGE_BY_EMAIL";
	public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED  = "LOCAL_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_GROUP_ID                 = "PDF_GROUP_ID";
	public static final String EXTRA_PDF_ISSUE_ID                 = "PDF_ISSUE_ID";
	public static final String EXTRA_PDF_RELEASE_DATE             = "PDF_RELEASE_DATE";
	public static final String EXTRA_BOOKMARKS_PREFFIX            = "PDF_BOOKMARKS_PREFFIX";
	public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES  = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";

	/**
	 * Values for mPdfMaxPreviewPages: -1 means not in preview mode and 0 means preview with all
	 * pages. isPdfPreviewMode treats any value from 0 upward as preview.
	 */
	public static final int NOT_IN_PREVIEW_MODE = -1;
	public static final int PREVIEW_MODE_ALL_PAGES = 0;
	public static final int CUSTOM_VIEW_PAGE_ID=-1000;

	private String mPdfFilePath;
	private String mPdfTitle;
	/**
	 * If either template is non-null, the reader is in PPD mode; see isPPDMode.
	 */
	private String mPPDZipUrlTemplate = null;
	private String mPPDAkamaiZipUrlTemplate = null;
	private boolean mSecureDownload = false;
	private int mPdfStartPageIdx = 0;
	/**
	 * Default used when the intent has no preview extra, so a reader opened without that extra is
	 * not in preview mode.
	 */
	private int mPdfMaxPreviewPages = NOT_IN_PREVIEW_MODE;
	private boolean mPdfLandscape50zoom = false;
	private boolean mPdfPortrait50zoom = true;
	private boolean mHasMedia = false;
	private boolean mSendPageByEmail = true;
	private boolean mServerTextSearchEnabled = true;
	private boolean mLocalTextSearchEnabled = true;
	private boolean mPortraitFitWidthOnly = false;
	private String mPdfBookmarksPreffix;
	private AlertDialog mPreviewModeDialog = null;
	private ProgressDialog mBlockingProgress;
	private File mPdfDir;
	private File mPdfFile;
	private int mGroupId = -1;
	private int mPdfIssueId = -1;
	private Date mPdfReleaseDate = null;

	private InputMethodManager mInputMethodManager;

	/**
	 * True between onResume and onPause; read through isResumedAux.
	 */
	private boolean mActivityResumed = false;
	
	
	/**
	 * Visible page indexes and numbers copied from the intent. Each is null when its extra is
	 * absent, and the getters below return these same arrays to callers.
	 */
	int[] mCurrRawPagesIdx;
	int[] mCurrLogicalPagesIdx;
	int[] mCurrLogicalPagesNo;

	/**
	 * Resolved lazily by getArticleViewHtmlTemplateDir and kept once set.
	 */
	private File mAvHtmlTemplateDir;
	private String mCustomAvTemplatePath;
	 
	 
	 
	/**
	 * Uses the custom template path only when that directory exists, and the default template
	 * otherwise. The result is cached, so after the first call a later change to
	 * mCustomAvTemplatePath from readPropertiesFromIntent has no effect.
	 */
	public File getArticleViewHtmlTemplateDir()
	{
		if  (mAvHtmlTemplateDir==null)
		{
			if  (mCustomAvTemplatePath==null)
				mAvHtmlTemplateDir=TemplateFiles.getDefaultTemplate();
			else
			{
				mAvHtmlTemplateDir=new File(mCustomAvTemplatePath);
				if  (!mAvHtmlTemplateDir.exists())
					mAvHtmlTemplateDir=TemplateFiles.getDefaultTemplate();
			}
		}
		return(mAvHtmlTemplateDir);
	}
	
	public int[] getCurrLogicalPageIdx()
	{
		return(mCurrLogicalPagesIdx);
	}
	
	public int[] getCurrLogicalPageNo()
	{
		return(mCurrLogicalPagesNo);
	}
	
	public int[] getCurrRawPageIdx()
	{
		return(mCurrRawPagesIdx);
	}
	
	public int getGroupId()
	{
		return mGroupId;
	}
	
	public int getIssueId()
	{
		return mPdfIssueId;
	}
	
	public String getPPDAkamaiZipUrlTemplate()
	{
		return mPPDAkamaiZipUrlTemplate;
	}

	public String getPPDZipUrlTemplate()
	{
		return(mPPDZipUrlTemplate);
	}
	
	public String getPdfBookmarksPreffix() 
	{
		return mPdfBookmarksPreffix;
	}
	
	public File getPdfDir() 
	{
		return(mPdfDir);
	}
	
	public File getPdfFile()
	{
		return(mPdfFile);
	}
	
	public String getPdfFilePath() 
	{
		return mPdfFilePath;
	}
	
	public boolean getPdfHasMedia() 
	{
		return mHasMedia;
	}
	
	public boolean getPdfLandscape50Zoom() 
	{
		return mPdfLandscape50zoom;
	}
	
	public int getPdfMaxPreviewPages() 
	{
		return mPdfMaxPreviewPages;
	}
	
	public boolean getPdfPortrait50Zoom() 
	{
		return mPdfPortrait50zoom;
	}
	
	public boolean getPdfPortraitFitWidthOnly() 
	{
		return mPortraitFitWidthOnly;
	}
	
	public Date getPdfReleaseDate()
	{
		return mPdfReleaseDate;
	}
	
	public boolean getPdfSendPageByEmail() 
	{
		return mSendPageByEmail;
	}
	
	public int getPdfStartPageIdx() 
	{
		return mPdfStartPageIdx;
	}

	public String getPdfTitle()
	{
		return mPdfTitle;
	}

	/**
	 * Built on the first call and reused afterwards. The buttons call the overridable hooks
	 * onPreviewDialogNoThanksOptionSelected and onPreviewDialogBuyOptionSelected, and touching
	 * outside does not close the dialog. It is returned without being shown.
	 */
	public AlertDialog getPreviewModeDialog()
	{
		if ( mPreviewModeDialog == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( R.string.pdfPreviewModePopupTitle );
			builder.setMessage( R.string.pdfPreviewModePopupMsg );
			builder.setNegativeButton( R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					onPreviewDialogNoThanksOptionSelected();
				}
			} );
			builder.setPositiveButton( R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					onPreviewDialogBuyOptionSelected();
				}
			} );
			mPreviewModeDialog = builder.create();
			mPreviewModeDialog.setCanceledOnTouchOutside( false );
		}

		return mPreviewModeDialog;
	}

	/**
	 * Does nothing when the dialog was never created or is not showing.
	 */
	public void hideBlockingProgress()
	{
		if ( mBlockingProgress != null && mBlockingProgress.isShowing() )
		{
			mBlockingProgress.dismiss();
		}
	}

	/**
	 * Requires onCreate to have run, since mInputMethodManager is only set there; the same holds
	 * for showKeyboard.
	 */
	public void hideKeyboard( View inputView )
	{
		mInputMethodManager.hideSoftInputFromWindow( inputView.getApplicationWindowToken(), 0 );
	}

	public boolean isLocalTextSearchEnabled() { return mLocalTextSearchEnabled; }
	
	public boolean isPPDMode()
	{
		return (mPPDZipUrlTemplate != null) || (mPPDAkamaiZipUrlTemplate != null);
	}
	
	
	public boolean isPdfBookmarksFeatureEnabled()
	{
		return BookmarkCloudManager.get() != null;
	}

	/**
	 * Examples: -1 gives false, 0 (all pages) gives true, and 5 gives true.
	 */
	public boolean isPdfPreviewMode()
	{
		return mPdfMaxPreviewPages >= PREVIEW_MODE_ALL_PAGES;
	}
	
	public boolean isResumedAux()
	{
		return mActivityResumed;
	}

	public boolean isSecureDownload()
	{
		return mSecureDownload;
	}
	
	public boolean isServerTextSearchEnabled() { return mServerTextSearchEnabled; }

	/**
	 * Properties are read before anything else is set up, so the getters hold intent values from
	 * here on. The progress dialog is indeterminate and is not closed by touching outside.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		readPropertiesFromIntent();
		mBlockingProgress = new ProgressDialog( this, R.style.AppTheme_Dialog );
		mBlockingProgress.setIndeterminate( true );
		mBlockingProgress.setCanceledOnTouchOutside( false );
		mInputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mActivityResumed = false;
	}

	/**
	 * The default Buy action closes the activity; subclasses can override it.
	 */
	protected void onPreviewDialogBuyOptionSelected()
	{
		finish();
	}

	/**
	 * The default No thanks action does nothing.
	 */
	protected void onPreviewDialogNoThanksOptionSelected()
	{
		
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// waits until the shared lock is free before handling the result
		synchronized( lib.common.permissions.SyncLock.getLock() )
		{
		}
		// The synchronized block is empty, so the lock is released as soon as it is obtained and
		// super runs outside it.
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mActivityResumed = true;
	}

	protected void readPropertiesFromIntent()
	{
		readPropertiesFromIntent( getIntent() );
	}
	
	/**
	 * Does nothing while the activity is finishing or while the dialog is already showing; msgRes
	 * 0 shows no message. The cancel listener is reset to null because the dialog is shared with
	 * the two-argument overload, which may have set one.
	 */
	public void showBlockingProgress( int msgRes )
	{
		if ( isFinishing() )
			return;

		if ( ( mBlockingProgress != null ) && !mBlockingProgress.isShowing() )
		{
			mBlockingProgress.setMessage( msgRes == 0 ? null : getText( msgRes ) );
			mBlockingProgress.setOnCancelListener( null );
			mBlockingProgress.show();
		}
	}

	public void showKeyboard( View inputView )
	{
		mInputMethodManager.showSoftInput( inputView, 0 );
	}

	/**
	 * A resource id of 0 leaves out the title or the message, and okRes 0 uses the platform OK
	 * label. The dialog is already shown when it is returned.
	 */
	public AlertDialog showMsgOkDialog( int titleRes, int msgRes, int okRes, DialogInterface.OnClickListener listener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		if ( titleRes != 0 )
			builder.setTitle( titleRes );

		if ( msgRes != 0 )
			builder.setMessage( msgRes );

		if ( okRes == 0 )
			builder.setPositiveButton( android.R.string.ok, listener );
		else
			builder.setPositiveButton( okRes, listener );

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Same as the resource version, with null taking the place of 0.
	 */
	public AlertDialog showMsgOkDialog( String title, String msg, String okString, DialogInterface.OnClickListener listener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		if ( title != null )
			builder.setTitle( title );

		if ( msg != null )
			builder.setMessage( msg );

		if ( okString == null )
			builder.setPositiveButton( android.R.string.ok, listener );
		else
			builder.setPositiveButton( okString, listener );

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * When the dialog is shown, a new thread sleeps for durationMs and then dismisses it on the UI
	 * thread. Example: 2000 closes it about two seconds after it appears, unless the user
	 * cancelled it first.
	 */
	public AlertDialog showToastDialog( int titleRes, int msgRes, final int durationMs )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if ( titleRes != 0 )
			builder.setTitle( titleRes );

		if ( msgRes != 0 )
			builder.setMessage( msgRes );

		final AlertDialog dialog = builder.create();
		dialog.setCancelable( true );
		dialog.setCanceledOnTouchOutside( true );
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface shownDialog) 
			{
				new Thread()
				{
					@Override
					public void run()
					{
						try { Thread.sleep(durationMs); } catch(Throwable e) {};
						PdfReaderBaseActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								// This check keeps the dismiss from reaching a dialog that is
								// already closed or an activity that is being finished.
								if ( dialog.isShowing() && !PdfReaderBaseActivity.this.isFinishing() )
									dialog.dismiss();
							}
						});
						
					}
				}.start();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Adds the reader properties to every intent started from here, replacing any extras with the
	 * same keys that the caller set.
	 */
	@Override
	public void startActivity( Intent intent )
	{
		writePropertiesToIntent( intent );
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult( Intent intent, int requestCode )
	{
		writePropertiesToIntent( intent );
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Unlike the single-argument version, this sets the given listener so a cancel can be handled;
	 * passing null clears any earlier listener.
	 */
	public void showBlockingProgress(int messageRes, DialogInterface.OnCancelListener listener)
	{
		if ( isFinishing() )
			return;

		if ((mBlockingProgress != null) && !mBlockingProgress.isShowing()) 
		{
			mBlockingProgress.setOnCancelListener(listener);
			mBlockingProgress.setMessage(messageRes == 0 ? null : getText(messageRes));
			mBlockingProgress.show();
		}
	}
	
	/**
	 * Mirror of readPropertiesFromIntent: each key written here is read there. The Akamai template
	 * and the release date are written only when non-null, the date as milliseconds, so the reader
	 * sees them as absent otherwise.
	 */
	protected void writePropertiesToIntent( Intent intent )
	{
		intent.putExtra( EXTRA_PDF_FILE_PATH, mPdfFilePath );
		intent.putExtra( EXTRA_PDF_TITLE, mPdfTitle );
		intent.putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
		intent.putExtra("ppdSecureDownload", mSecureDownload);
		
		if (mPPDAkamaiZipUrlTemplate != null)
			intent.putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
		
		intent.putExtra( EXTRA_BOOKMARKS_PREFFIX, mPdfBookmarksPreffix );
		intent.putExtra( EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx );
		intent.putExtra( EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfMaxPreviewPages );
		intent.putExtra( EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom );
		intent.putExtra( EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom );
		intent.putExtra( EXTRA_PDF_HAS_MEDIA, mHasMedia );
		intent.putExtra( EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail );
		intent.putExtra( EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled );
		intent.putExtra( EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled );
		intent.putExtra( EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, mPortraitFitWidthOnly );
		intent.putExtra( EXTRA_PDF_GROUP_ID, mGroupId );
		intent.putExtra( EXTRA_PDF_ISSUE_ID, mPdfIssueId );
		if  (mPdfReleaseDate!=null)
			intent.putExtra( EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate.getTime() );
		intent.putExtra( "pdfAVCustomTemplatePath", mCustomAvTemplatePath );
		intent.putExtra( EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, mCurrRawPagesIdx);
		intent.putExtra( EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, mCurrLogicalPagesIdx);
		intent.putExtra( EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, mCurrLogicalPagesNo);
	}
	
	/**
	 * The intent must carry EXTRA_PDF_FILE_PATH, since new File throws on null. Missing int and
	 * boolean extras fall back to the field's current value, so a second call keeps them. Missing
	 * string and array extras become null, except the title, which becomes empty.
	 */
	protected void readPropertiesFromIntent( Intent intent )
	{

		mPdfFilePath = intent.getStringExtra( EXTRA_PDF_FILE_PATH );
		mPdfFile=new File(mPdfFilePath);
		// A directory path is itself the PDF directory; a file path uses its parent, e.g.
		// /x/issue/doc.pdf gives /x/issue.
		if  (mPdfFile.isDirectory())
			mPdfDir=mPdfFile;
		else
			mPdfDir=mPdfFile.getParentFile();
		mPPDZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
		mPPDAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
		mSecureDownload = intent.getBooleanExtra("ppdSecureDownload", false);
		
		mPdfTitle = intent.getStringExtra( EXTRA_PDF_TITLE );
		// After this line the title is never null, unlike the other string extras.
		if ( mPdfTitle == null ) mPdfTitle = "";
		mPdfBookmarksPreffix = intent.getStringExtra( EXTRA_BOOKMARKS_PREFFIX );
		mPdfStartPageIdx = intent.getIntExtra( EXTRA_PDF_START_RAW_PAGE_IDX, mPdfStartPageIdx );
		mPdfMaxPreviewPages = intent.getIntExtra( EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfMaxPreviewPages );
		mPdfLandscape50zoom = intent.getBooleanExtra( EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50zoom );
		mPdfPortrait50zoom = intent.getBooleanExtra( EXTRA_PDF_PORTRAIT_50_ZOOM, mPdfPortrait50zoom );
		mHasMedia = intent.getBooleanExtra( EXTRA_PDF_HAS_MEDIA, mHasMedia );

		mSendPageByEmail = intent.getBooleanExtra( EXTRA_PDF_SEND_PAGE_BY_EMAIL, mSendPageByEmail );

		mServerTextSearchEnabled = intent.getBooleanExtra( EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, mServerTextSearchEnabled );

		mLocalTextSearchEnabled = intent.getBooleanExtra( EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, mLocalTextSearchEnabled );

		// Without this extra, the value comes from the app resource rather than from the field.
		if ( intent.hasExtra( EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY ) )
			mPortraitFitWidthOnly = intent.getBooleanExtra( EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false );
		else
			mPortraitFitWidthOnly = getResources().getBoolean( R.bool.pdfPortraitFitPageWidthOnly );

		mGroupId = intent.getIntExtra( EXTRA_PDF_GROUP_ID, mGroupId );
		mPdfIssueId = intent.getIntExtra( EXTRA_PDF_ISSUE_ID, mPdfIssueId );
		// Long.MIN_VALUE marks an absent date; in that case mPdfReleaseDate keeps its previous
		// value.
		long releaseDateMs=intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
		if  (releaseDateMs!=Long.MIN_VALUE)
			mPdfReleaseDate=new Date(releaseDateMs);
		mCustomAvTemplatePath = intent.getStringExtra( "pdfAVCustomTemplatePath" );
		
		mCurrRawPagesIdx=intent.getIntArrayExtra( EXTRA_CURR_VISIBLE_PHYSICAL_PAGES );
		mCurrLogicalPagesIdx=intent.getIntArrayExtra( EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX );
		mCurrLogicalPagesNo=intent.getIntArrayExtra( EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO );
	}

}
