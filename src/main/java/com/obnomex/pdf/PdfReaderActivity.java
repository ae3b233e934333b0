/*
 * Runs a paging PDF reader. A background task opens the document, then the pages are grouped into
 * viewable pages (one page each in portrait, spreads in landscape) and fed to a ViewPager through
 * PageAdapter. The loaded document, media, tile cache and tool controllers live in static fields,
 * so a new instance for the same file path skips loading; unload() marks the reader as closing and
 * releases them, and onCreate/onDestroy drop the static references. Each page change flows from
 * the adapter's setPrimaryItem into fireOnPdfPageSelected, which saves the last-read page and
 * requests missing PPD pages; PdfPPDService's ready callbacks then update progress and redraw.
 * Subclasses supply the overlay and layout through the abstract methods and extend behaviour
 * through the empty customize and on hooks.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.BookmarkCloudManager;
import com.obnomex.pdf.crossword.CrosswordController;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageSource;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PpdPageSource;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.pdf.tools.BookmarkController;
import com.obnomex.pdf.tools.CutMenuController;
import com.obnomex.pdf.tools.ProgressIndicator;
import com.obnomex.pdf.tools.ShareController;
import com.obnomex.pdf.tools.TextSearchController;
import com.obnomex.pdf.tools.search.SearchResult;
import com.obnomex.pdf.tools.search.ServerTextSearch;
import com.obnomex.util.ImageRenderer;
import com.obnomex.util.StringUtils;

import app.template.PdfMedia;
import app.template.PdfMediaLoader;
import app.tracking.EventTracker;
import app.tracking2.MediaTracker;
import app.tracking2.PdfMediaTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.netzindianer.lr.R;

/**
 * Receives PPD page readiness through ppdPagePdfReady, event-bus messages through uiEvent, and
 * system bar visibility changes that mirror into the overlay.
 */
public abstract class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PpdPageListener, EventListener ,View.OnSystemUiVisibilityChangeListener {
    public static final String TAG = PdfReaderActivity.class.getSimpleName();
    
    /**
     * Bundle keys written by onSaveInstanceState; onRestoreInstanceState prefers the logical key
     * over the raw key when both are present.
     */
    public static final String EXTRA_RAW_PAGE_IDX = "rawPageIdx";
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";

    public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";
    
    /**
     * Most recently created reader, set in onCreate and cleared in onDestroy only while it still
     * points at the destroyed instance, so a newer reader is not lost.
     */
    private static PdfReaderActivity mInstance = null;

    /**
     * Static so a recreated reader can reuse an already opened document; onCreate reuses it only
     * when its path equals getPdfFilePath().
     */
    protected static PageSource mPdfLib = null;
    protected static TextSearchController mTextSearchController = null;
    protected static BookmarkController mBookmarkController = null;
    protected static ShareController mShareController = null;
    protected static PdfMedia mPdfMedia = null;
    /**
     * Created once by PdfLoadingTask when null and shared by later loads; fireOnPdfLoadingFinished
     * locks on it while clearing page tiles.
     */
    protected static TileManager mTileManager;

    public static  PageSource getPdfLib() {
        return mPdfLib;
    }


    /**
     * Non-null only while a load is running; onPostExecute clears it.
     */
    protected PdfLoadingTask mPdfLoadingTask = null;

    /**
     * Assigned by the subclass in setupLayoutOnCreate; onCreate ends the activity when it is still
     * null.
     */
    protected ViewPager mPager;
    protected PageAdapter mAdapter;

    /**
     * Registered in onStart only in PPD mode and unregistered in onStop.
     */
    private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    /**
     * Created in onCreate; it stays hidden unless isPPDMode() is true, and ppdPagePdfReady feeds
     * it counts.
     */
    protected ProgressIndicator mPPDProgressController = null;
    protected CutMenuController mCutOutController = null;

    /**
     * Thumb sizes read from dimension resources in onCreate, enlarged together when the minimum
     * single-page width is larger.
     */
    protected int mPdfSinglePageThumbMinPixelWidth;
    protected int mPdfPageDoubleThumbWidth;
    protected int mPdfPageThumbWidth;
    protected int mPdfPageThumbHeight;

    /**
     * Model behind the pager: list index equals pager position. Built by
     * pdfProcessPagesForPortrait or ...ForLandscape and changed by insertPage and removePage.
     */
    protected List<PdfViewPage> mPages;
    /**
     * Logical page shown before insertPage or removePage, so notifyPagesDataChanged can return to
     * it after the list shifts.
     */
    protected int[] mPreModificationLogicalPageIdx;

    /**
     * Read from a boolean resource in onCreate; when false, Back no longer hides the overlay
     * first.
     */
    protected boolean mOverlayToggleEnabled = true;

    /**
     * Makes trackOpeningIssue report at most once per instance; stays false while reporting fails,
     * so a later call retries.
     */
    protected boolean mOpeningIssueTracked = false;

    /**
     * Fixed in onCreate and used only to choose the page grouping when loading finishes.
     */
    protected boolean mIsPortrait = true;

    /**
     * Created lazily by onPdfMediaClick or onPdfMediaGestureEvent.
     */
    protected MediaTracker mPdfMediaGestureTracker;

    /**
     * False until fireOnPdfLoadingFinished completes; state that onRestoreInstanceState receives
     * earlier is parked in mStateToRestoreOnLoadingFinished and applied then.
     */
    private boolean mIsLoaded = false;
    private Bundle mStateToRestoreOnLoadingFinished = null;

    /**
     * Set by unload() (reached through finish()) and cleared in onStart; onCreate and onDestroy
     * read it to decide whether the static document references are dropped.
     */
    protected AtomicBoolean mIsClosing = new AtomicBoolean(false);

    /**
     * Updated only when windowSoftInputAdjustResize() returns true, because only then is the
     * insets listener installed.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;

    /**
     * Forwards to the subclass hook when a custom (non-PDF) page becomes current.
     */
    private void fireOnCustomPageSelected(PageFragment fragment, int logicalPageIdx) {
        onCustomPageSelected(fragment, logicalPageIdx);
    }

    /**
     * A subclass returning true from onLastPageSelected consumes the event; otherwise preview mode
     * shows its dialog, posted to the UI thread.
     */
    private void fireOnLastPageSelected(PageFragment page) {
        if (onLastPageSelected(page)) {
            return;
        }
        if (isPdfPreviewMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPreviewModeDialog().show();
                }
            });
        }
    }

    /**
     * Runs once per position change from PageAdapter.setPrimaryItem. The fragment is notified
     * first, then the subclass hook and the media auto-launch check run, then the last-read page
     * is saved, and in PPD mode the shown and following pages are requested.
     */
    private void fireOnPdfPageSelected(PdfPageFragment source, int logicalPageIdx, int[] pdfRawPageIdx, int[] pdfLogicalPageIdx, int[] pdfLogicalPageNo) {
        source.onPageChanged(500);
        onPdfPageSelected(source, logicalPageIdx, pdfRawPageIdx, pdfLogicalPageIdx, pdfLogicalPageNo);
        onPdfPageCheckAutoLaunchMedia(source, logicalPageIdx, pdfRawPageIdx, pdfLogicalPageIdx, pdfLogicalPageNo);
        // A negative issue id skips saving the last-read page, both in the cloud and locally.
        int issueId = getIssueId();
        if (issueId >= 0) {
            if (BookmarkCloudManager.get() != null) {
                BookmarkCloudManager.get().setLastReadPage(getIssueId(), pdfRawPageIdx[0]);
            }
            // The cloud manager receives the first raw index, while local preferences store the
            // first logical index under the issue id as a string key.
            PdfSettings settings = PdfSettings.instance;
            int lastReadIssueId = getIssueId();
            int lastReadLogicalPageIdx = pdfLogicalPageIdx[0];
            Objects.requireNonNull(settings);
            App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", 4).edit()
                    .putInt(Integer.toString(lastReadIssueId), lastReadLogicalPageIdx).apply();
        }
        // The prefetch only applies when the page source is a PpdPageSource and a current page is
        // known.
        final PageSource pdfLib = mPdfLib;
        if (pdfLib != null && pdfLib instanceof PpdPageSource && getCurrRawPageIdx() != null) {
            PpdPageSource ppdSource = (PpdPageSource) mPdfLib;
            // current pages first, then the same number of following pages; -1 marks pages already available
            int[] ppdPages = new int[getCurrRawPageIdx().length * 2];
            // Set when any slot holds a page index that is not yet ready, so the service is only
            // called when something is missing.
            boolean hasMissingPages = false;
            int lastRawPageIdx = -1;
            for (int i = 0; i < getCurrRawPageIdx().length; i++) {
                ppdPages[i] = ppdSource.getPpdPageIdx(getCurrRawPageIdx()[i]);
                if (ppdSource.isPpdPageReady(ppdPages[i])) {
                    ppdPages[i] = -1;
                }
                if (ppdPages[i] > -1) {
                    hasMissingPages = true;
                }
                // Tracks the highest shown raw index, so on a spread such as raw [4,5] the
                // look-ahead starts after 5 and fills slots 2 and 3 with the PPD indices of raw 6
                // and 7.
                if (getCurrRawPageIdx()[i] > lastRawPageIdx) {
                    lastRawPageIdx = getCurrRawPageIdx()[i];
                }
            }
            // Skipped when no shown raw index is zero or greater, as with custom pages.
            if (lastRawPageIdx > -1) {
                for (int i = getCurrRawPageIdx().length; i < getCurrRawPageIdx().length * 2; i++) {
                    lastRawPageIdx++;
                    ppdPages[i] = ppdSource.getPpdPageIdx(lastRawPageIdx);
                    if (ppdSource.isPpdPageReady(ppdPages[i])) {
                        ppdPages[i] = -1;
                    }
                    if (ppdPages[i] > -1) {
                        hasMissingPages = true;
                    }
                }
            }
            // Example: shown raw [4,5] with only raw 6 missing gives slots [-1,-1,ppd(6),-1], so
            // exactly one page is requested.
            if (hasMissingPages) {
                PdfPPDService.requestPpdPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(),
                        isSecureDownload(), ppdPages);
            }
        }
    }

    /**
     * Returns null after the last reader has been destroyed.
     */
    public static PdfReaderActivity get(){
        return mInstance;
    }
    public  boolean canDismissOverlayWithBackButton(){
    	return mOverlayToggleEnabled;
    }
    /**
     * onPdfMediaGestureEvent casts the result to PdfMediaTracker, so an override must return that
     * type or gesture tracking throws.
     */
    public MediaTracker createPdfMediaGestureTracker(){
        return new PdfMediaTracker(this);
    }
    /**
     * Needs the cut-mode overlay and option views by id, so setupLayoutOnCreate must have inflated
     * a layout that contains them.
     */
    public void customizePdfCutOutController(CutMenuController cutController){
        cutController.show(
                findViewById(R.id.pdfReaderCutModeOverlay),
                findViewById(R.id.pdfCutFinalOptsContainer),
                (ActionMenuView) findViewById(R.id.pdfCutFinalOptsActionMenu));
    }


    /**
     * Any orientation other than portrait, including undefined, selects the landscape grouping.
     */
    protected boolean determineIsPortrait(){
    	return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * unload() runs before super.finish() so mIsClosing is already set when onDestroy decides
     * whether to drop the static document references.
     */
    @Override 
    public void finish() {
    	unload();
    	
        super.finish();
    }

    /**
     * Called from onPostExecute after a load, or directly from onCreate when a cached document for
     * the same path is reused. Failure ends the activity. Success builds the pages, adapter and
     * search, applies start page and parked state, and then calls the subclass hook last.
     */
    protected void fireOnPdfLoadingFinished(boolean success){
    	
    	if(!success){
            finish();
            return;
        }

    	// The grouping follows the orientation captured in onCreate.
    	if(mIsPortrait){
            mPages = pdfProcessPagesForPortrait(mPdfLib);
        }else{
            mPages = pdfProcessPagesForLandscape(mPdfLib);
        }
        
        mCutOutController.hideCutBar();

        // A fresh adapter is needed because mPages was just replaced.
        mAdapter = new PageAdapter();
        mPager.setAdapter(mAdapter);

        // Cached tiles of every raw page are cleared, counting down from the last index, while the
        // tile manager's lock is held.
        final TileManager tileManagerLocal = mTileManager;
        
        synchronized (mTileManager) {
	        int n = get().getAllPdfRawPages().length;
	        while(--n>=0){
	        	tileManagerLocal.clearPage(n,null);
	        }
        }
        customizeTextSearch(mTextSearchController);

        // A start logical page takes precedence over a start raw page; both extras are removed
        // after use so they apply only once. onActivityResult may also set the raw extra.
        if(getIntent()!=null){
        	
        	 if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")){
        		 selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
        	 }else 
        	if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")){
        		selectRawPageIdx(new int []{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)},false);
        	}
        
        	
        	getIntent().removeExtra("PDF_START_LOGICAL_PAGE_IDX");
        	getIntent().removeExtra("PDF_START_RAW_PAGE_IDX");
        	// Runs after the start page is selected, so the tracked raw page is the one the reader
        	// opens on.
        	trackOpeningIssue();
        }

        // mIsLoaded must be true before the parked state is replayed, otherwise
        // onRestoreInstanceState would park it again instead of applying it.
        mIsLoaded = true;

        if(mStateToRestoreOnLoadingFinished!=null){
            onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
            mStateToRestoreOnLoadingFinished = null;
        }
        
        // The overlay is refreshed now and again 1000 ms later; errors in the delayed refresh are
        // swallowed.
        refreshOverlayState();
        
		mPager.postDelayed(new Runnable() {
			@Override  
			public void run() {
				try{
					refreshOverlayState();
				}catch(Throwable er){
				}
			}
		}, 1000);

        onPdfLoadingFinished(success);
    }



    /**
     * Returns false, which makes onCreate finish the activity, when the path does not exist or
     * anything throws. An existing directory is accepted and later opened as a PPD source.
     */
    protected boolean firePdfLoadingStart(){
        try {
            File pdfFile = new File(getPdfFilePath());
            if (!pdfFile.exists()) {
                return false;
            }

            mPdfLoadingTask = new PdfLoadingTask();
            mPdfLoadingTask.execute(new File[]{pdfFile});
            return true;
        }catch(Throwable er){
            return false;
        }
    }
    /**
     * Example: [3] gives the single-page format with "3", [3,4] the double-page format with "3"
     * and "4"; null or any other length gives null.
     */
    public String formatThumbPageIdxText(int[] logicalPageIdx){
        if(logicalPageIdx!=null&&logicalPageIdx.length==1){
            return getString(R.string.pdf_singlePageFormat,logicalPageIdx[0]+"");
        }else if(logicalPageIdx!=null&&logicalPageIdx.length==2){
            return getString(R.string.pdf_doublePageFormat,logicalPageIdx[0]+"",logicalPageIdx[1]+"");
        }else {
            return null;
        }
    }

    public  PageAdapter getAdapter(){
		return mAdapter;
	}
    public PageView[] getAllPdfRawPages(){
    	return mPdfLib==null?null:mPdfLib.getPageViews();
    } 
    public BookmarkController getBookmarkController(){
    	return mBookmarkController;
    }
    /**
     * Null before the adapter's first setPrimaryItem, while currentPosition is still -1.
     */
    public PdfViewPage getCurrentViewPage() {
    	if(mAdapter!=null&&mPages!=null&& mAdapter.currentPosition>=0&&mAdapter.currentPosition<mPages.size()){
    		return mPages.get(mAdapter.currentPosition);
    	}
        return null;
    }
    public  WindowInsetsCompat getCurrentWindowInsets(){
         return mCurrentWindowInsets;
     }
    protected PdfPageFragment getFragment(int viewPosition){
    	return new PdfPageFragment(viewPosition);
    }
    /**
     * The tile budget is the largest of 24,000,000 bytes, half the maximum heap (capped to int),
     * and screen pixels times 4 bytes times 8. Example: with a 512 MiB heap and a 1080×1920
     * screen, these are 268,435,456 and 66,355,200, so the result is 268,435,456.
     */
    protected int getMaxAllTilesSizeBytes(){
    	long memory = Runtime.getRuntime().maxMemory();
 		int byteSize = (int)Math.min(Integer.MAX_VALUE, memory) >> 1;
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics pixels = new DisplayMetrics();
        d.getMetrics(pixels);
        int byteSizePixels = pixels.widthPixels * pixels.heightPixels*4 * 8;
        return Math.max(24000000, Math.max(byteSizePixels, byteSize));
    	
    }
/**
 * One tile may use at most a third of the total budget and never more than 67,108,864 bytes (both
 * operands equal 2^26). Example: a budget of 268,435,456 gives 89,478,485 capped to 67,108,864;
 * the 24,000,000 floor gives 8,000,000.
 */
protected int getMaxSingleTileSizeBytes(){
	return Math.min(getMaxAllTilesSizeBytes()/3, Math.min(67108864, 1<<26));
}

    public  CutMenuController getPdfCutMenuController(){
        return mCutOutController;
    }
    public int getPdfDoublePageThumbWidth(){
    	return mPdfPageDoubleThumbWidth;
    }
    public PdfMedia getPdfMedia(){
    	return mPdfMedia;
    }
    /**
     * Null when no media was loaded for this document.
     */
    public List<PdfMedia.ArticleItem2> getPdfMediaForPage(int pageIdx){
    	final PdfMedia pdfMedia = mPdfMedia;
        return pdfMedia==null?null:pdfMedia.getMediaForPage(pageIdx);
    }

    public int getPdfPageThumbHeight(){
    	return mPdfPageThumbHeight;
    }
    public int getPdfPageThumbWidth(){
    	return mPdfPageThumbWidth;
    }

    protected ImageRenderer mPhotoDescriptionImageRenderer;
    /**
     * The renderer is built from the photo description layout on the first call and the same
     * instance is returned on later calls.
     */
    public ImageRenderer getPhotoDescriptionImageRenderer(final PdfMedia.ArticleItem2 item){
        if(mPhotoDescriptionImageRenderer==null) {
            mPhotoDescriptionImageRenderer =
                    ImageRenderer.fromLayout(R.layout.pdf_photo_description)
                    .build();
        }
        return mPhotoDescriptionImageRenderer;
    }

    public  ShareController getShareController(){
    	return mShareController;
    }
    public TextSearchController getTextSearch(){
        return mTextSearchController;
    }

    public TileManager getTileManager(){
    	return mTileManager;
    }
    /**
     * Out-of-range indices, or no pages yet, give null instead of throwing.
     */
    public  PdfViewPage getViewPage(int viewPagesIdx){
    	return mPages==null||viewPagesIdx<0||viewPagesIdx>=mPages.size()?null:mPages.get(viewPagesIdx);
    }
    public int getViewablePageCount(){
    	return mPages==null?0:mPages.size();
    }
    
    /**
     * Called on the loading task's worker thread, as are initTextSearch and initShareController,
     * so overrides must not touch views.
     */
    protected BookmarkController initBookmarksManager(PageSource pdfEngine){
    	return new BookmarkController(this);
    }
    /**
     * Binds the primary views from the main overlay and the secondary views from the mini overlay;
     * a layout without one of them just leaves that pair unset.
     */
    protected  ProgressIndicator initPPDProgressController(){
        ProgressIndicator pdfProgressController = new ProgressIndicator();
        View mainOverlay = findViewById(R.id.pdfReaderInclPPDBar);
        if(mainOverlay!=null){
            pdfProgressController.setPrimaryViews(mainOverlay,
                    (ProgressBar)mainOverlay.findViewById(R.id.ppdProgressBar),
                    (TextView)mainOverlay.findViewById(R.id.ppdProgressTextView));
        }

        View miniOverlay = findViewById(R.id.pdfReaderOverlayInclPPDBar);
        if(miniOverlay!=null){
            pdfProgressController.setSecondaryViews(miniOverlay,
                    (ProgressBar) miniOverlay.findViewById(R.id.ppdProgressBar),
                    (TextView) miniOverlay.findViewById(R.id.ppdProgressTextView));
        }


        return pdfProgressController;
    }
    public  CutMenuController initPdfCutOutController(){
        return new CutMenuController(this);

    }
    /**
     * Preview mode gets no share controller, so customizeShareController can receive null.
     */
    protected  ShareController initShareController(PageSource pdfEngine){
    	return isPdfPreviewMode()?null:new ShareController(this);
    }
    /**
     * When server search is enabled and its data is available, it is used. Otherwise local search
     * is used if it is enabled and the engine has a text layer, and null is returned when neither
     * applies; a disabled server search goes straight to the local check.
     */
    protected TextSearchController initTextSearch(PageSource pdfEngine) {
        if(isServerTextSearchEnabled()){
            final ServerTextSearch serverTextSearch = new ServerTextSearch(getPdfDir(),pdfEngine);
            if(serverTextSearch.isAvailable()){
                return new TextSearchController(this,serverTextSearch);
            }else if(isLocalTextSearchEnabled()&&pdfEngine.hasTextLayer()){
                return new TextSearchController(this,pdfEngine);
            }else{
            	return null;
            }
        }else if(isLocalTextSearchEnabled()&&pdfEngine.hasTextLayer()){
            return new TextSearchController(this,pdfEngine);
        }else{
        	return null;
        }
    }
    
    /**
     * Records the current logical page and starts an adapter update, then inserts. An index equal
     * to the size appends, and a larger index returns false. Callers follow with
     * notifyPagesDataChanged, which finishes the update and reselects the recorded page.
     */
    public boolean insertPage(int logicalPageIdx,final PdfViewPage viewPage){
    	mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
    	mAdapter.startUpdate(mPager);
    	if(logicalPageIdx>mPages.size()){
    		return false;
    	}
    	mPages.add(logicalPageIdx,viewPage);
    	return true;
    }
    public boolean isPortrait(){
    	return mIsPortrait;
    }

    /**
     * Finishes the update opened by insertPage, lets getItemPosition relocate fragments, and then
     * returns to the page shown before the change.
     */
    public void notifyPagesDataChanged(){
        if(mAdapter==null){
            return;
        }
        
        mAdapter.finishUpdate(mPager);
        mAdapter.notifyDataSetChanged();
        
        if(mPreModificationLogicalPageIdx!=null){
        	selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
        }
    }

    /**
     * Request 1002 carries a raw page in resultCode minus one, so a resultCode of 5 selects raw
     * page 4; a cancelled result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1002&&resultCode!=RESULT_CANCELED){
			final int rawPageIdx = (resultCode - 1);
			if(!selectRawPageIdx(new int []{rawPageIdx}, true)){
				// Selection fails while pages are not loaded yet, so the target is stored where
				// fireOnPdfLoadingFinished will apply it. The logical key is removed from the
				// parked state because onRestoreInstanceState would otherwise prefer it over the
				// raw key.
				if(getIntent()!=null){
					getIntent().putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
				}
				if(mStateToRestoreOnLoadingFinished!=null){
					mStateToRestoreOnLoadingFinished.remove(EXTRA_LOGICAL_PAGE_IDX);
					mStateToRestoreOnLoadingFinished.putIntArray(EXTRA_RAW_PAGE_IDX, new int[]{rawPageIdx});
				}
			}
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back first hides the overlay when allowed, then lets the current fragment consume it, and
	 * only then closes the reader.
	 */
	@Override
    public void onBackPressed() {
		if(canDismissOverlayWithBackButton()&&isOverlayShown()){
			hideOverlay(true);
		}else if(mAdapter!=null&&mAdapter.currentFragment!=null){
			if(!mAdapter.currentFragment.onBackPressed()){
				finish();
			}
		}else{
			finish();	
		}
	}
	
    /**
     * Resets per-instance state, sizes thumbnails, sets the keyboard mode, builds the layout and
     * controllers, and then either starts loading or reuses the cached document.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// A document still held by a reader that is closing is not reused.
    	if(mInstance!=null&&mInstance!=this&&mInstance.mIsClosing.get()){
    		mPdfLib=null;
    		mPdfMedia=null;
    		mTileManager=null;
    	}
    	// A cached document for a different file ends this reader.
    	if(mPdfLib!=null&&(mPdfLib.getPath()==null||!mPdfLib.getPath().equals(getPdfFilePath()))){
    		finish();
    	}
        mIsLoaded = false;
        mStateToRestoreOnLoadingFinished = null;
        mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);

        // Example: thumb 100×140 with a minimum width of 150 becomes 150×210, and the double width
        // becomes 300, keeping the aspect ratio.
        mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        if(mPdfSinglePageThumbMinPixelWidth>mPdfPageThumbWidth){
        	mPdfPageThumbHeight = (mPdfSinglePageThumbMinPixelWidth*mPdfPageThumbHeight)/mPdfPageThumbWidth;
        	mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
        	mPdfPageDoubleThumbWidth = mPdfSinglePageThumbMinPixelWidth<<1;
        	
        }
        
        mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
        // Set before the layout and loading, so get() inside fireOnPdfLoadingFinished returns this
        // instance.
        mInstance = this;
        
		if(getWindow()!=null){
			// In resize mode the insets listener stores every inset update for
			// getCurrentWindowInsets before passing it on to the default handling.
			if(windowSoftInputAdjustResize()){
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN) ;
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
					@Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {			
							mCurrentWindowInsets = insets;
							return ViewCompat.onApplyWindowInsets(v, insets); 
					}
				});
			}else{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			}
		}
        
        
        // Must inflate the layout and assign mPager; the controllers below look up views by id.
        setupLayoutOnCreate();

        mPager.setSaveEnabled(false);
        if (mPager == null) {
        	finish();
            return;
        }

        mIsPortrait = determineIsPortrait();

        // The subclass customizes the progress controller before it is hidden in non-PPD mode.
        mPPDProgressController = initPPDProgressController();
        customizePPDProgressController(mPPDProgressController);
        if(!isPPDMode()){
            mPPDProgressController.hide();
        }

        initOverlay();

        mCutOutController = initPdfCutOutController();
        customizePdfCutOutController(mCutOutController);

        // Without a cached document the background load starts; with one for the same path,
        // finishing runs at once on this thread.
        if(mPdfLib ==null){
            if(!firePdfLoadingStart()){
                finish();
                return;
            }
        }else if(mPdfLib!=null&&mPdfLib.getPath()!=null&& mPdfLib.getPath().equals(getPdfFilePath())){
            fireOnPdfLoadingFinished(true);
        }
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Compares before clearing so a newer reader's reference is kept.
    	if(mInstance==this){
    		mInstance = null;
    	}
    	
    	// Any failure while recycling the gallery rectangle is ignored so destruction continues.
    	try{
    		GalleryRect galleryRect = GalleryRect.getCurrent();
    		if(galleryRect!=null){
    			galleryRect.recycle();
    		}
			
		}catch(Throwable er){
		}

		// Static references are dropped only after unload() has run and no newer reader is open.
		// A recreation that does not pass through finish() keeps the loaded document, media and
		// tile cache.
		if (mIsClosing.get()&&mInstance==null){
			mPdfLib=null;
			mPdfMedia=null;
			mTileManager=null;
		}
	}

    /**
     * Opens the URL with an ACTION_VIEW intent; startActivity throws when no app handles it, which
     * onPdfMediaClick catches for UrlItem.
     */
    public void openUrlInBrowser(String url){ Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(intent);}

    /**
     * Handles only the first item of the list and dispatches by its type. True means the tap was
     * consumed, and tracking runs only after a successful launch, navigation or open.
     */
    public boolean onPdfMediaClick(final List<PdfMedia.ArticleItem2> articleItems) {
        if (articleItems != null && !articleItems.isEmpty()) {
            final PdfMedia.ArticleItem2 articleItem = articleItems.get(0);
            if (articleItem != null) {
                if (mPdfMediaGestureTracker == null) {
                    mPdfMediaGestureTracker = createPdfMediaGestureTracker();
                }
                // Embeds return true even when nothing was launched, so the tap is consumed either
                // way.
                if (articleItem instanceof PdfMedia.MediaEmbed) {
                    boolean didLaunch = ((PdfMedia.MediaEmbed) articleItem).launch(this, getText(R.string.pdf_pick_video_player));
                    if (didLaunch) {
                        mPdfMediaGestureTracker.trackMedia(articleItem, false);
                    }

                    return true;
                }else if (articleItem instanceof PdfMedia.UrlArticle
                        ||articleItem instanceof PdfMedia.ArticleItem) {
                    /**
                     * Requires external support
                     */
                    Class<?> activity = PdfSettings.instance.articleActivity;
                    // Without an article activity configured in PdfSettings the tap is not
                    // consumed.
                    if (activity == null) {
                        return false;
                    }
                    // Passes the page's media JSON, the selected item's index, the media directory
                    // and the raw page; any failure is logged and falls through to return false.
                    final PdfMedia pdfMedia = mPdfMedia;
                    boolean launched = false;
                    try {
                        final Intent launchIntent = new Intent(this, activity);
                        launchIntent.putExtra("pdfMediaJson", pdfMedia.getMediaJson(articleItem.getRawPageIdx()).toString());
                        launchIntent.putExtra("pdfSelectedMediaIdx", articleItem.getIndex());
                        launchIntent.putExtra("pdfMediaDirPath", pdfMedia.getMediaDir().getAbsolutePath());
                        launchIntent.putExtra("pdfRawPageIdx", articleItem.getRawPageIdx());
                        startActivity(launchIntent);
                        launched = true;
                    } catch (Throwable er) {
                        Log.e("PDF", "Error launching article", er);
                    }

                    if (launched) {
                        mPdfMediaGestureTracker.trackMedia(articleItem, true);
                        return true;
                    }
                } else if (articleItem instanceof PdfMedia.HtmlItem) {
                    final PdfMedia.HtmlItem htmItem = (PdfMedia.HtmlItem) articleItem;
                    final PdfMedia pdfMedia = getPdfMedia();
                    try {
                        Objects.requireNonNull(PdfSettings.instance);
                    } catch (Throwable er) {
                        Log.e(PdfHTML5Activity.TAG, "Error launching article", er);
                    }
                    return false;
                } else if (articleItem instanceof PdfMedia.MediaLink) {
                    // A media link consumes the tap whether or not it opened.
                    boolean didOpen = ((PdfMedia.MediaLink) articleItem).open(this);
                    if (didOpen) {
                        mPdfMediaGestureTracker.trackMedia(articleItem, false);
                    }
                    return true;
                } else if (articleItem instanceof PdfMedia.PageLinkItem) {
                    // The page link index is treated as a logical page index.
                    selectLogicalPageIdx(new int[]{((PdfMedia.PageLinkItem) articleItem).getPageIdx()}, false);
                    mPdfMediaGestureTracker.trackMedia(articleItem, true);
                    return true;
                } else if (articleItem instanceof PdfMedia.UrlItem) {
                    try {
                        // Errors from opening the URL are swallowed, and the tap still counts as
                        // consumed.
                        openUrlInBrowser(((PdfMedia.UrlItem) articleItem).getUrl());
                        mPdfMediaGestureTracker.trackMedia(articleItem, false);
                    }catch(Throwable er) {
                    }

                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Returns true at the first ArticleItem that yields an article id, after sending one
     * "<eventType>_article" event with the upper-cased resort (empty if null), sanitized title and
     * time in seconds. The list must not be null.
     */
    public boolean onPdfMediaGestureEvent(final List<PdfMedia.ArticleItem2> articleItems, final String eventType) {

        if(mPdfMediaGestureTracker==null){
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }

        for (final PdfMedia.ArticleItem2 articleItem : articleItems) {

            // -- track article/media
            boolean didTrack = false;
            final PdfMediaTracker tracker = (PdfMediaTracker)mPdfMediaGestureTracker;
            Objects.requireNonNull(tracker);
            if (articleItem instanceof PdfMedia.ArticleItem) {
                final PdfMedia.ArticleItem article = (PdfMedia.ArticleItem) articleItem;
                String articleId = article.getId();
                // An empty id falls back to the "articleId" attribute; if that is also missing,
                // the item is not tracked.
                if (articleId == null || articleId.length() <= 0) {
                    articleId = article.getAttribute("articleId");
                }
                if (articleId != null) {
                    int issueId = tracker.getIssueId2(article);
                    String resort = tracker.getResortName(article);
                    String articleTitle = article.getAttribute("title");
                    EventTracker.getInstance().trackEvent(eventType+"_article",articleId, issueId,(resort!=null?resort:"").toUpperCase(),articleTitle!=null? StringUtils.sanitize(articleTitle):null,System.currentTimeMillis()/1000,0,0,0);
                    didTrack = true;
                }
            }


            if (didTrack) {
                return true;
            }

        }

        return false;

    }

    /**
     * Walks the media of each shown raw page and stops at the first HtmlItem; every path returns
     * false, so the result has no effect unless a subclass overrides it.
     */
    protected boolean onPdfPageCheckAutoLaunchMedia( PdfPageFragment source, final int logicalPageIdx, int[] pdfRawPageIdx, int[] pdfLogicalPageIdx, int[] pdfLogicalPageNo) {
        for (int i = 0; i < pdfRawPageIdx.length; i++) {
            final List<PdfMedia.ArticleItem2> articleItems = source.getMediaEntries(pdfRawPageIdx[i]);
            if (articleItems != null) {
                for (int j = 0; j < articleItems.size(); j++) {
                    PdfMedia.ArticleItem2 articleItem = articleItems.get(j);
                    if (articleItem instanceof PdfMedia.HtmlItem) {
                        final PdfMedia pdfMedia = getPdfMedia();
                        try {
                            Objects.requireNonNull(PdfSettings.instance);
                        } catch (Throwable er) {
                            Log.e(PdfHTML5Activity.TAG, "Error launching article", er);
                        }
                        return false;
                    }
                }
            }
        }

        return false;

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Before loading finishes the whole bundle is parked and replayed by
        // fireOnPdfLoadingFinished.
        if(!mIsLoaded){
            mStateToRestoreOnLoadingFinished = savedInstanceState;
            return;
        }

        int[] logicalPageIdx = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
        int[] rawPageIdx = savedInstanceState.getIntArray(EXTRA_RAW_PAGE_IDX);
        if(logicalPageIdx!=null){
            selectLogicalPageIdx(logicalPageIdx,false);
        }else if(rawPageIdx!=null){
            selectRawPageIdx(rawPageIdx, false);
        }
        // The overlay is restored without animation.
        if(savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN,false)){
            showOverlay(false);
        }
    }

    /**
     * Registers for the three channels uiEvent handles and routes system bar changes to
     * onSystemUiVisibilityChange.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventPoster.register("evCloudBookmarksUpdated", this);
        EventPoster.register("evThumbSelected", this);
        EventPoster.register("evSearchResultSelected",this);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    /**
     * Both index arrays are saved and may be null before any page was shown.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX,getCurrLogicalPageIdx());
        outState.putIntArray(EXTRA_RAW_PAGE_IDX,getCurrRawPageIdx());
        outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN,isOverlayShown());
    }

    /**
     * Clearing mIsClosing here means a reader that is started again no longer counts as closing.
     * BookmarkCloudManager.init() pairs with shutdown() in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mIsClosing.set(false);
        BookmarkCloudManager.init();        
        // In PPD mode the receiver is registered before the download request so no ready
        // notification is missed.
        if(isPPDMode()){
            mPPDBroadcastReceiver = PdfPPDService.registerPpdReceiver(this, getPdfFile(), this);
            PdfPPDService.requestPpdDownload(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Assumes init() in onStart left a manager available.
        BookmarkCloudManager.get().shutdown();

        if(mPPDBroadcastReceiver!=null){
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver =null;
        }
    }
    @Override
	public void onSystemUiVisibilityChange(int visibility) {
		// The fullscreen flag being cleared means system bars are shown, and the overlay follows
		// them.
		boolean visible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
		if(visible){
			showOverlay(true);
		}else{
			hideOverlay(true);
		}
	}

    /**
     * Example with 6 pages that are neither single nor the landscape-50 case, and pages 2 and 4
     * reporting isDoublePage: page 0 stands alone as the first page, then pages [1,2] and [3,4]
     * form spreads, and page 5 stands alone as the last page.
     */
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PageSource pdfEngine){
        List<PdfViewPage> viewPages = new ArrayList<>();
        int firstPage = 0;
        int pageCount = pdfEngine.getPageCount();

        int idx = 0;
        while ( (idx  < pageCount)) {
        	final PageView singlePage = pdfEngine.getPageView(idx);
        	
        	// In landscape-50 mode every page gets its own view page, with no spreads.
        	if(getPdfLandscape50Zoom()){
        		PdfViewPage viewPage = new PdfViewPage(singlePage, firstPage);
        		viewPages.add(viewPage);
        		firstPage = viewPage.getLastPageNo();
        	}else
        	
            if(singlePage.isSinglePage()||idx==0||idx==pageCount-1){
                // -- single page
                PdfViewPage viewPage = new PdfViewPage(singlePage, firstPage);
                viewPages.add(viewPage);
                firstPage = viewPage.getLastPageNo();
            }else if(idx<pageCount-1){
                // A page is paired only when its right neighbour reports a double page; otherwise
                // it stands alone and the neighbour is examined on the next pass.
                PageView secondSingle = pdfEngine.getPageView(idx + 1);
                if (secondSingle.isDoublePage()) {
                    // -- double page
                    PdfViewPage viewPage = new PdfViewPage(singlePage, secondSingle, firstPage);
                    viewPages.add(viewPage);
                    firstPage = viewPage.getLastPageNo();
                    // Skips the page consumed by the spread; together with the idx++ below, the
                    // loop advances by two.
                    idx++;
                }else{
                	PdfViewPage viewPage = new PdfViewPage(singlePage, firstPage);
	                viewPages.add(viewPage);
	                firstPage = viewPage.getLastPageNo();
                }
            }
            idx++;
            
        }

        return viewPages;
    }

    /**
     * One view page per page. Each view page starts numbering after the last page number of the
     * previous one, the same chaining the landscape grouping uses.
     */
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PageSource pdfEngine){
        List<PdfViewPage> viewPages = new ArrayList<>();
        int firstPage = 0;
        int pageCount = pdfEngine.getPageCount();
        for (int idx = 0; idx < pageCount; idx++){
            PdfViewPage viewablePage = new PdfViewPage(pdfEngine.getPageView(idx),firstPage);
            viewPages.add(viewablePage);
            firstPage = viewablePage.getLastPageNo();
        }
        return viewPages;
    }

    /**
     * Posted to the pager so the fragment call runs on the UI thread; failures such as a missing
     * current fragment are swallowed.
     */
    public void postInvalidate(final int logicalPageIdx) {
        if(mPager == null){
            return;
        }
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    mAdapter.currentFragment.onPageChanged(logicalPageIdx);
                }catch(Throwable er){
                }
            }

        }, logicalPageIdx);

    }

    /**
     * May arrive off the UI thread: the page source's readiness table is updated right away, the
     * progress UI on the UI thread, and the view of a shown page is invalidated last.
     */
    @Override
    public void ppdPagePdfReady(final int ppdPageIdx,final int rawPageIdx, final boolean[] ready) {
        if(mPdfLib!=null&&mPdfLib instanceof  PpdPageSource) {
            ((PpdPageSource)mPdfLib).setPpdReady(ready);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Example: ready [true,false,true,false] gives 4 known pages, a last ready page of
            	// 3 (1-based) and 2 ready pages; with none ready the last page stays 1.
            	int knownPages = ready.length;
            	int lastReadyPage = 1;
            	int readyPages =0;
            
            	for(int idx=0;idx<ready.length;idx++){
            		if(ready[idx]){
            			lastReadyPage = idx+1;
            			readyPages++;
            		}
            	}
                if(mPPDProgressController!=null) {
                    mPPDProgressController.update(isOverlayShown(), knownPages, lastReadyPage, readyPages);
                }
                if (isOverlayShown()) {
                    notifyOverlayDataSetChanged();
                }
            }
        });

        // Only a ready page that is currently shown triggers a redraw of the current PDF view.
        if(getCurrRawPageIdx()!=null){
	        for(int i=0 ; i < getCurrRawPageIdx().length; i++){
	            if(rawPageIdx==getCurrRawPageIdx()[i] && getAdapter()!=null){
	                // refresh the pdf page
	                if(getAdapter().currentFragment instanceof PdfPageFragment){
	                    PdfPageFragment frag = (PdfPageFragment) getAdapter().currentFragment;
	                    if(frag.getPdfView()!=null){
	                    	frag.getPdfView().invalidate();
	                    }
	                }
	            }
	        }
        }
    }

    /**
     * Removes by list identity or equality. Like the index variant, it records the current page
     * for notifyPagesDataChanged.
     */
    public void removePage(PdfViewPage viewPage){
    	mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
    	mPages.remove(viewPage);
    }
	public void removePage(int logicalPageIdx){
    	mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
    	// Index 0 and indices at or past the end are ignored, so the first view page is never
    	// removed this way.
    	if(logicalPageIdx<=0||logicalPageIdx>=mPages.size()){
    		return;
    	}
    	mPages.remove(logicalPageIdx);
    }

    /**
     * Finds the first non-custom view page containing the requested logical page and moves the
     * pager there, returning false when nothing matches or no pages exist.
     */
    public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean animated) {
        if(mPages==null||mPages.size()==0){
            return false;
        }
        /**
         * Try to match either the start or end of the page range
         */
        if(logicalPageIdx.length==1){
            // A single index matches a single page equal to it, or either side of a spread.
            for(int i=0;i < mPages.size(); i++){
                PdfViewPage page = mPages.get(i);
                if(page.isCustomPage()){
                    continue;
                }

                int[] pdfLogicalPageIdx = page.getLogicalPageIdx();
                if(pdfLogicalPageIdx.length==1&&pdfLogicalPageIdx[0]==logicalPageIdx[0]){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    // The current index fields are set before moving so they are right even when
                    // the pager is already at that position and setPrimaryItem sees no change.
                    mPager.setCurrentItem(i, animated);
                    return true;
                }else if(pdfLogicalPageIdx.length==2&&(pdfLogicalPageIdx[0]==logicalPageIdx[0]||pdfLogicalPageIdx[1]==logicalPageIdx[0])){
	                    mCurrRawPagesIdx = page.getRawPageIdx();
	                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
	                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }

            }
        }else if(logicalPageIdx.length==2){
            // For a two-element request only the second, right-hand index is matched. Example:
            // [4,5] in portrait lands on the page with logical index 5.
            for(int i=0;i < mPages.size(); i++){
                PdfViewPage page = mPages.get(i);
                if(page.isCustomPage()){
                    continue;
                }
                int[] pdfLogicalPageIdx = page.getLogicalPageIdx();
                if(pdfLogicalPageIdx.length==1&&pdfLogicalPageIdx[0]==logicalPageIdx[1]){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }else if(pdfLogicalPageIdx.length==2&&(pdfLogicalPageIdx[0]==logicalPageIdx[1]||pdfLogicalPageIdx[1]==logicalPageIdx[1])){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }

            }
        }else if(logicalPageIdx[0]==-1000){
            // -- custom pages only
            for(int i=0;i < mPages.size(); i++){
                // Requests marked with -1000 and of another length search only custom pages,
                // matched by exact array equality.
                PdfViewPage page = mPages.get(i);
                if(!page.isCustomPage()){
                    continue;
                }
                int[] pdfLogicalPageIdx = page.getLogicalPageIdx();
                if(Arrays.equals(logicalPageIdx,pdfLogicalPageIdx)){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching rules as selectLogicalPageIdx, applied to raw page indices.
     */
    public boolean selectRawPageIdx(int[] rawPageIdx, boolean animated) {
    	if(mPages==null||mPages.size()==0){
    		return false;
    	}
        /**
         * Try to match either the start or end of the page range
         */
        if(rawPageIdx.length==1){
            // A single raw index matches a single page or either half of a spread, so raw 5
            // selects spread [4,5] in landscape.
            for(int i=0;i < mPages.size(); i++){
                PdfViewPage page = mPages.get(i);
                if(page.isCustomPage()){
                    continue;
                }
                int[] pdfRawPageIdx = page.getRawPageIdx();
                if(pdfRawPageIdx.length==1&&pdfRawPageIdx[0]==rawPageIdx[0]){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }else if(pdfRawPageIdx.length==2&&(pdfRawPageIdx[0]==rawPageIdx[0]||pdfRawPageIdx[1]==rawPageIdx[0])){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }

            }
        }else if(rawPageIdx.length==2){
            // Only the second element of a two-element request is matched.
            for(int i=0;i < mPages.size(); i++){
                PdfViewPage page = mPages.get(i);
                if(page.isCustomPage()){
                    continue;
                }
                int[] pdfRawPageIdx = page.getRawPageIdx();
                if(pdfRawPageIdx.length==1&&pdfRawPageIdx[0]==rawPageIdx[1]){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }else if(pdfRawPageIdx.length==2&&(pdfRawPageIdx[0]==rawPageIdx[1]||pdfRawPageIdx[1]==rawPageIdx[1])){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }

            }
        }else if(rawPageIdx[0]==-1000){
            // -- custom pages only
            for(int i=0;i < mPages.size(); i++){
                // Custom pages only, compared by whole-array equality.
                PdfViewPage page = mPages.get(i);
                if(!page.isCustomPage()){
                    continue;
                }
                int[] pdfRawPageIdx = page.getRawPageIdx();
                if(Arrays.equals(rawPageIdx,pdfRawPageIdx)){
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports the first shown raw page as 1-based, so raw 0 is reported as page 1. Any failure,
     * such as no current page yet, is swallowed and leaves the flag unset.
     */
    protected void trackOpeningIssue() {
    	if(mOpeningIssueTracked){
    		return;
    	}
    	try{
	        int rawPage = getCurrRawPageIdx()[0]+1;
	        App.get().getAppTracker().trackIssueOpened(getIssueId(),getGroupId(),rawPage,"pdf");
	        mOpeningIssueTracked = true;
    	}catch(Throwable er){
    	}

    }
    @Override
    public boolean uiEvent(String channel, Object postedMessage) {
        // Events are ignored while the reader is not resumed; any channel counts as handled once
        // it is.
        if(!isResumedAux()){
            return false;
        }
        if (channel.equals("evCloudBookmarksUpdated")){
            if (isOverlayShown()) {
                refreshOverlayState();
            }

        }else if (channel.equals("evThumbSelected") && postedMessage instanceof PageView) {
            // A thumbnail carries a raw page index, so selection goes through raw matching.
            selectRawPageIdx(new int[]{((PageView) postedMessage).getPageIndex()}, true);
        }else if(channel.equals("evSearchResultSelected")&& postedMessage instanceof SearchResult){
            // After jumping to a search hit the overlay is hidden so the page is visible.
            selectRawPageIdx(new int []{((SearchResult) postedMessage).getPageView().getPageIndex()},true);
             hideOverlay(true);
        }

        return true;
    }

    /**
     * Marks closing and then releases the static controllers, saves the last-read page, shuts the
     * cloud manager and resets the crossword state. A failure in that block is printed and does
     * not stop the tile and document release after it.
     */
    public void unload() {
    	mIsClosing.set(true);
    	try{
	    	if(mBookmarkController!=null){
                mBookmarkController.release();
            }
	    	mBookmarkController = null;
	    	
	    	if(mTextSearchController!=null){
                Objects.requireNonNull(mTextSearchController);
            }
	    	mTextSearchController = null;
	    	
	    	// Clears all gallery rectangles; onDestroy additionally recycles the current one.
	    	GalleryRect.clearAll();
	    	
	    	if(BookmarkCloudManager.get()!=null) {
                // Assumes a current page exists; if it does not, the exception lands in the catch
                // below.
                BookmarkCloudManager.get().setLastReadPage(getIssueId(), getCurrRawPageIdx()[0]);
                BookmarkCloudManager.get().shutdown();
            }


	    	
	    	CrosswordController.getInstance().reset();
    	}catch(Throwable er){
    		//safety unload
    		er.printStackTrace();
    	}
    	
    	// The tile manager is released but stays referenced until onDestroy or onCreate drops it.
    	if(mTileManager!=null){
    		mTileManager.release();
    	}
    	
    	// The document is closed on the app's scheduled executor, off the UI thread. onUnload runs
    	// there after the close attempt, whether it succeeded or not, and only when a document was
    	// loaded.
    	if(mPdfLib !=null){
            final PageSource pageSdk = mPdfLib;
            Runnable runnable = new Runnable() {
	    		@Override
                public void run() {
                    final String path = pageSdk.getPath();
                    try{
                        pageSdk.close(false);
                        App.logInfo(TAG, "PdfLib closed: " + path);
                    }catch(Throwable er){
                        App.logError(TAG, "PdfLib closing failed: " + path, er);
                    }
                    onUnload();
                }
            };
            App.get().getScheduledExecutor().execute(runnable);
        }
    }
    
    /**
     * Receives the controller from initBookmarksManager on the loading task's worker thread.
     */
    protected void customizeBookmarksManager(final BookmarkController bookmarkController){
    }
    /**
     * Called in onCreate before the controller is hidden for non-PPD documents.
     */
    protected void customizePPDProgressController(ProgressIndicator pdfProgressController) {
    }
    protected void customizeShareController(final ShareController shareController){
    	//override
    }
    /**
     * Called on the UI thread after the pages are built; the controller may be null when no search
     * is available.
     */
    protected void customizeTextSearch(final TextSearchController textSearchController){
        //override me
    }
    /**
     * Default draws nothing over rich media rectangles.
     */
    public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.ArticleItem2 item, RectF rect, float zoom){
		//to be overridden by subclasses
	}
    /**
     * Default returns null; subclasses that insert custom view pages must return a fragment here,
     * because PageAdapter.getItem passes this result to the pager.
     */
    protected PageFragment getCustomFragment(int logicalPageIdx,PdfViewPage viewPage){
		return null;
	}
    public abstract void hideOverlay(boolean animate);
    protected abstract void initOverlay();
    public abstract boolean isOverlayShown();
    public abstract void notifyOverlayDataSetChanged();
    /**
     * Runs on each change to a custom page.
     */
    protected void onCustomPageSelected(PageFragment fragment, int logicalPageIdx){
		
	}
    /**
     * Return true to stop the preview-mode dialog from showing on the last page.
     */
    protected boolean onLastPageSelected(PageFragment page){
    	return false;
    }
    /**
     * Called only after a successful load, at the end of fireOnPdfLoadingFinished.
     */
    protected void onPdfLoadingFinished(boolean success){
    	
    }
    /**
     * Called before the last-read page is saved and PPD pages are requested.
     */
    protected void onPdfPageSelected( PdfPageFragment source, final int logicalPageIdx, int[] pdfRawPageIdx, int[] pdfLogicalPageIdx, int[] pdfLogicalPageNo) {
    	//default implementation does nothing	
    }
    /**
     * Runs on the executor thread after the document close attempt, not on the UI thread.
     */
    protected void onUnload(){
    }
    public boolean pdfView2FingerTapOverride(PdfView pdfView){
    	return false;
    }
    public boolean pdfViewLongPressOverride( PdfView pdfView){
    	return false;
    }
    public abstract void refreshOverlayState();
    protected abstract void setupLayoutOnCreate();
    public abstract void showOverlay(boolean animate);
    /**
     * Default false selects pan mode and leaves getCurrentWindowInsets null.
     */
    public boolean windowSoftInputAdjustResize(){
    	return false;
    }
/**
 * #########################################
 * 
 * 		INNER SUBCLASSES BELOW THIS LINE
 * 
 * #########################################
 */
	public class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * Both track the primary item the pager reported last; currentPosition stays -1 until the
         * first report.
         */
        PageFragment currentFragment;
        int currentPosition = -1;

        public PageAdapter() {
            super(PdfReaderActivity.this.getSupportFragmentManager());
        }
        @Override
        public int getCount() {
            return getViewablePageCount();
        }
        /**
         * Returning the fragment's index in mPages lets notifyDataSetChanged move or drop
         * fragments after insertPage or removePage; -2 is the pager's value for a position that no
         * longer exists.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PageFragment) {
                return ((PageFragment) object).findPageIndex(mPages);
            }
            return -2;
        }
        /**
         * The pager calls this repeatedly for the same item, so selection and fragment callbacks
         * fire only when the position actually changes.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
           boolean firePageSelected = currentPosition !=position;
           currentPosition = position;
        
            PageFragment oldFragment = currentFragment;
            currentFragment = (PageFragment)object;
           
            // PDF fragments take their indices from the view page they hold, and custom fragments
            // from getPage(); a fragment without a page leaves the previous indices in place.
            if ((object instanceof PdfPageFragment)) {
                if (((PdfPageFragment) object).getViewPage2()!=null) {
                	mCurrRawPagesIdx = ((PdfPageFragment) object).getViewPage2().getRawPageIdx();
                	mCurrLogicalPagesIdx = ((PdfPageFragment) object).getViewPage2().getLogicalPageIdx();
                	mCurrLogicalPagesNo = ((PdfPageFragment) object).getViewPage2().getLogicalPageNo();
                }
                if (firePageSelected) {
                    fireOnPdfPageSelected((PdfPageFragment)object,position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
                }
            }else  {
            	
                if(((PageFragment)object).getPage()!=null){
                	mCurrRawPagesIdx = ((PageFragment)object).getPage().getRawPageIdx();
                	mCurrLogicalPagesIdx = ((PageFragment)object).getPage().getLogicalPageIdx();
                	mCurrLogicalPagesNo = ((PageFragment)object).getPage().getLogicalPageNo();
                }
            	if(firePageSelected){
            		fireOnCustomPageSelected((PageFragment)object,position);
            	}
            }
           
            // The old fragment is told it was removed before the new one is told it was added, and
            // each receives the other.
            if(firePageSelected){
                // trigger onViewAppeared / onViewDisappeared
                if (oldFragment != null) {
                    oldFragment.onFragmentRemoved(currentFragment);
                }
                if (currentFragment != null) {
                    currentFragment.onFragmentAdded(oldFragment);
                }

                // Reaching the final position fires the last-page handling after the fragment
                // callbacks.
                if(position>=getCount()-1){
                	fireOnLastPageSelected(currentFragment);
                }

            }
        }
        @Override
    	public Fragment getItem(int position) {
        	PdfViewPage viewPage = mPages.get(position);
        	// Custom view pages get fragments from the subclass; all others get a PdfPageFragment
        	// for the position.
        	if(viewPage.isCustomPage()){
        		return getCustomFragment(position,viewPage);
        	}else{
        		return getFragment(position);
        	}
    	}
        public PageFragment getCurrentFragment(){
            return currentFragment;
        }
    }

    /**
     * doInBackground runs on a worker thread and writes the static media and controllers.
     * onPostExecute runs on the UI thread, publishes mPdfLib and finishes loading.
     */
    public class PdfLoadingTask  extends AsyncTask{
        /**
         * Held here so onPostExecute can publish it only after a successful load.
         */
        PageSource document = null;
        protected PageSource openDocument(File pdfFile){
            // A directory is a PPD source only when a PPD zip template is configured. It is
            // returned, with the download requested, only when the source reports it is ready;
            // otherwise loading fails.
            if(pdfFile.isDirectory()&&getPPDZipUrlTemplate()!=null){
                PpdPageSource ppdDocument = new PpdPageSource(pdfFile);
                if(!ppdDocument.isReady()){
                    return null;

                }else{
                    PdfPPDService.requestPpdDownload(PdfReaderActivity.this, getPdfFile(),getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(),true);
                    return ppdDocument;
                }
            }else{
                // Any other path is opened as a single PDF file, and loading fails when the engine
                // is not ready.
                PDFCore core = new PDFCore(pdfFile.getAbsolutePath(),64);
                if(!core.isReady()){
                    return null;
                }
                return core;
            }
        }
		@Override
        protected Object doInBackground(Object[] args) {
            // The arguments are the one-element File array passed by firePdfLoadingStart.
            final File[] pdfFiles = (File[]) args;
            try{
	        	PageSource document = this.document = openDocument(pdfFiles[0]);
	        	if(document==null){
	        		return false;
	        	}
	         
	           
	            // Media is prepared in and loaded from the document's own location before the
	            // controllers are created.
	            if(getPdfHasMedia()){
                    PdfMediaLoader.prepare(document.getFile().getParentFile());
                    // load any pdf media available and initialize pdf media manager 
	            	mPdfMedia = PdfMediaLoader.load(document.getFile());
	            }
	            
	            mBookmarkController = initBookmarksManager(document);
	            customizeBookmarksManager(mBookmarkController);
	            
	            mTextSearchController = initTextSearch(document);
	           
	            mShareController = initShareController(document);
	            customizeShareController(mShareController);
	            
	            // An existing tile manager is kept, so its budget reflects the first load.
	            if(mTileManager == null){
	            	mTileManager = new TileManager(getPdfDir(),getMaxAllTilesSizeBytes(),getMaxSingleTileSizeBytes());
	            }
	            return true;
			
        	}catch(Throwable er){
			
        	}
        	// Any exception makes the load count as failed.
        	return false;
        }
        @Override
        protected void onPostExecute(Object result) {
        	// Failure also clears media possibly loaded in doInBackground, and
        	// fireOnPdfLoadingFinished(false) then ends the activity.
        	if((Boolean)result){
	        	mPdfLib = document;
	        	
        	}else{
	        	mPdfLib = null;
	        	mPdfMedia = null;
	        }

            fireOnPdfLoadingFinished((Boolean)result);
            // Cleared after finishing, so the field is null once no load is running.
            mPdfLoadingTask = null;
        }
  
        
 
    }
	

}
