/*
 * Shows the articles of a PDF page as a swipeable sequence, one WebView fragment per article, with
 * three text-size steps. onCreate picks the font size, loads the media from the directory named in
 * the intent and builds the article list with the selected article first. setupViews then wires
 * the ViewPager, PageAdapter and PageControl to that list. Each fragment reads the activity's
 * articles and fontSize and reloads whenever the size it last rendered differs. The size is
 * written to shared preferences on stop, and a back press can end the whole process.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.template.AvTemplate;
import app.template.PdfMedia;
import app.template.PdfMediaLoader;
import app.tracking2.ArticleOpenTracker;
import app.tracking2.NoOpArticleTracker;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.util.gui.PageControl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.netzindianer.lr.R;

import org.json.JSONArray;

@SuppressWarnings("unused")
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControl.Callback,
		ViewPager.OnPageChangeListener {

	/**
	 * Shared by every instance of this activity; getArticleRenderer rebuilds it when it is null or
	 * its image directory differs from mediaDir.
	 */
	protected static AvTemplate sArticleRenderer = null;
	public static boolean exitRequested = false;


	public static class ArticleFragment2 extends Fragment {
		protected WebView webView;

		/**
		 * -1 never matches a size reached through the buttons, so the first reloadIfFontChanged
		 * call loads the page.
		 */
		protected int renderedFontSize = -1;
        protected int fragmentIdx = 0;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                fragmentIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else {
                // First creation: createFragment always supplies this argument.
                fragmentIdx = getArguments().getInt("fragmentIdxARG");
            }
			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			// Loads the article now, because a fresh fragment has not rendered any size yet.
			reloadIfFontChanged();
			return webView;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			webView.stopLoading();
			// Nulling the view makes later loadPage calls return early instead of touching a
			// destroyed WebView.
			webView.destroy(); webView = null;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("fragmentIdxARG", fragmentIdx);
		}

        /**
         * Records the activity's fontSize before loading so reloadIfFontChanged treats this page
         * as current. A UrlArticle loads the URL variant for that size; an ArticleItem is rendered
         * by the shared AvTemplate. Any error is printed and swallowed.
         */
        public void loadPage(int idx) {

            try {
                PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
                if (webView == null || activity == null) {
                    return;
                }
                PdfMedia.ArticleItem2 article = activity.getArticles().get(idx);
                renderedFontSize = activity.fontSize;

                if (article instanceof PdfMedia.UrlArticle) {
                    String url = activity.getArticleUrl(idx);
                    webView.loadUrl(url);
                } else if (article instanceof PdfMedia.ArticleItem) {
                    activity.getArticleRenderer().loadToWebView(
                            (PdfMedia.ArticleItem) article,
                            webView, renderedFontSize);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

		protected void reloadIfFontChanged() {
			PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
			if (activity == null) { return; }

			if (renderedFontSize != activity.fontSize) {
                loadPage(fragmentIdx);
			}
		}

	}

	/**
	 * One fragment per entry of articles, created on demand through createFragment.
	 */
	public class PageAdapter extends FragmentStatePagerAdapter {

		public PageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Fragment getItem(int position) {
			return createFragment(position);
		}

		/**
		 * Runs when a page becomes current. It keeps currentFragment for the font buttons and
		 * reloads pages built before a size change. Example: the size is raised on page 2, so page
		 * 3, already built at the old size, reloads when swiped to.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container,
				int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (object != null) {
				currentFragment = (ArticleFragment2) object;
				currentFragment.reloadIfFontChanged();
			}
		}

	}

	protected ViewPager viewPager;
	protected PageAdapter pagerAdapter;
	protected ViewGroup pageCtrlContainer;
	protected PageControl pageCtrl;

	protected String pageNoFormat;
	protected TextView pageNoTextView;
	/**
	 * Page number of the first article in the list, shown in the page-number label.
	 */
	protected int pageNumber;
	protected int rawPageIdx;

	/**
	 * Index into zoomLabels and the URL variants: 0 small, 1 medium, anything else large.
	 */
	protected int fontSize = 1;

	protected JSONArray mediaJson;
	protected File mediaDir;
	protected List<PdfMedia.ArticleItem2> articles;
	protected PdfMedia pdfMedia;

	protected boolean killProcessOnExit = false;
	/**
	 * Set on back press from killProcessOnExit; onDestroy then calls System.exit.
	 */
	protected boolean exitProcess = false;
	protected ArticleFragment2 currentFragment;

	/**
	 * Passed to AvTemplate; its length also caps fontSize at 2.
	 */
	protected String [] zoomLabels = new String [] {"100%", "130%", "160%"};
	protected int selectedIdx = 0;

	public PdfArticleViewActivity() {
		new SparseArray<PageView>();
	}

	protected PdfMedia getPdfMedia() {
		return pdfMedia;
	}

	/**
	 * Maps fontSize to the matching URL of a UrlArticle; returns null for other article types.
	 */
	protected String getArticleUrl(int idx) {
		if (articles.get(idx) instanceof PdfMedia.UrlArticle) {
			switch (fontSize) {
			case 0: return ((PdfMedia.UrlArticle) articles.get(idx)).getSmallUrl();
			case 1: return ((PdfMedia.UrlArticle) articles.get(idx)).getMediumUrl();
			default: return ((PdfMedia.UrlArticle) articles.get(idx)).getLargeUrl();
			}
		}
		return null;
	}

	public ArticleFragment2 createFragment(int idx) {
        ArticleFragment2 fragment = new ArticleFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt("fragmentIdxARG", idx);
        fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Keeps the page control and the tracker in step with swipes; createPageHandler returns a new
	 * tracker on each call here.
	 */
	@Override
	public void onPageSelected(int idx) {
		selectedIdx = idx;
		pageCtrl.setSelectedIndex(idx, false);
		createPageHandler().setCurrentItem(idx);
	}

	public List<PdfMedia.ArticleItem2> getArticles() {
		return articles;
	}

    /**
     * Rebuilds the renderer when none exists or its image directory path differs from mediaDir. If
     * construction throws, the activity finishes and the previous value, possibly null, is
     * returned.
     */
    protected AvTemplate getArticleRenderer() {
        if (sArticleRenderer == null || (sArticleRenderer.getImageDir() != null
                && mediaDir != null && !sArticleRenderer.getImageDir()
                .getAbsolutePath().equals(mediaDir.getAbsolutePath()))) {

            try {
                sArticleRenderer = new AvTemplate(getArticleViewHtmlTemplateDir(),
                        mediaDir, zoomLabels, fontSize);
            } catch (Throwable t) {
                t.printStackTrace();
                finish();
            }
        }
        return sArticleRenderer;
    }

	public void layoutOnBackBtn(View view) {
		onBackPressed();
	}

	/**
	 * Stops at the last zoom label, so a size of 2 stays 2 and nothing reloads. Only the current
	 * fragment reloads here; the others catch up in setPrimaryItem. Any exception is ignored.
	 */
	public void layoutOnIncFontSize(View view) {
		try {
			boolean changed = false;
			if (fontSize < zoomLabels.length - 1) {
				changed = true;
				fontSize++;
			}
			if (changed) {
				currentFragment.loadPage(viewPager.getCurrentItem());
			}
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * Mirror of layoutOnIncFontSize, stopping at 0.
	 */
	public void layoutOnDecFontSize(View view) {
		try {
			boolean changed = false;
			if (fontSize > 0) {
				changed = true;
				fontSize--;
			}
			if (changed) {
				currentFragment.loadPage(viewPager.getCurrentItem());
			}
		} catch (Throwable t) {
			// do nothing
		}
	}

	@Override
	public void onBackPressed() {
		// onDestroy reads exitProcess to decide whether to exit the process.
		finish(); exitProcess = killProcessOnExit;
	}

	@Override
	public void onPageScrolled(int position,
			float positionOffset, int positionOffsetPixels) {
		// ignored
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		// ignored
	}

	public ArticleOpenTracker createPageHandler() {
		return new NoOpArticleTracker();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);

		try {
			// current font-size
			if (savedInstanceState != null) {
				fontSize = savedInstanceState.getInt("mSize", 1);
			} else {
				int storedSize = 1;
				try {
					SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
					storedSize = prefs.getInt("pdfAvFontSize", 1);
				} catch (Throwable ignored) {
					// keep the default size
				}
				fontSize = storedSize;
			}
			articles = new ArrayList<>();
			// A missing extra makes the File constructor throw, which the outer catch turns into
			// finish.
			mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
			pdfMedia = PdfMediaLoader.load(mediaDir);

			// get articles
			String mediaJsonExtra = getIntent().getStringExtra("pdfMediaJson");
			rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);

			// Without a JSON extra, an empty array is handed to getArticles.
			mediaJson = mediaJsonExtra == null ? new JSONArray() : new JSONArray(mediaJsonExtra);
			List<PdfMedia.ArticleItem2> mediaArticles = pdfMedia.getArticles(mediaJson, rawPageIdx);
			if (getIntent().hasExtra("CustomSetOfArticles")
					|| getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
				// loadCustomSet returns false here, so this path closes the activity; setupViews
				// then skips because the activity is finishing.
				if (loadCustomSet(articles, getIntent())) {
					selectedIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
				} else {
					layoutOnBackBtn(null);
				}
			} else {
				// Moves the selected article to index 0 and appends the rest in their original
				// order, keeping only UrlArticle and ArticleItem. Example: [A,B,C] with position 1
				// gives [B,A,C]. An out-of-range position throws and the activity finishes.
				int selectedArticlePosition = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);

				PdfMedia.ArticleItem2 firstSlide = mediaArticles.remove(selectedArticlePosition);
				pageNumber = firstSlide.getPageNumber();
				articles.add(firstSlide);
				for (int i = 0; i < mediaArticles.size(); i++) {
					PdfMedia.ArticleItem2 article = mediaArticles.get(i);
					if (article instanceof PdfMedia.UrlArticle || article instanceof PdfMedia.ArticleItem) {
						articles.add(article);
					}
				}

			}
			// A restored position overrides the intent's selection.
			if (savedInstanceState != null) {
				selectedIdx = savedInstanceState.getInt("artIdx", 0);
			}
			setupViews(savedInstanceState);

		} catch (Throwable t) {
			Log.e("PDF", "Error launching article act", t);
			finish(); return;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (exitProcess) {
			System.exit(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		createPageHandler().sendOpenEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pager already starts at 0, so only a later position needs a jump.
		if (selectedIdx > 0) {
			viewPager.setCurrentItem(selectedIdx, false);
		}

		createPageHandler().setCurrentItem(selectedIdx);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mSize", fontSize);
		// Stores the pager's position because the pager's own state saving is turned off in
		// setupViews.
		outState.putInt("artIdx", viewPager.getCurrentItem());
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			int zoom = fontSize;
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("pdfAvFontSize", zoom);
			// commit writes synchronously, so the size is stored before the process can be ended.
			editor.commit();
		} catch (Throwable t2) {
			// do nothing
		}
	}

	protected void setupViews(Bundle savedInstanceState) {
		// Skips view setup when onCreate already decided to close.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.pdf_article_activity);
		pageCtrlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);
		// One control item per article, with this activity as its callback.
		pageCtrl = new PageControl(pageCtrlContainer, this, articles.size());
		if (savedInstanceState != null) {
			pageCtrl.setSelectedIndex(savedInstanceState.getInt("artIdx", 0), false);
		}
		pageNoTextView = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
		pageNoFormat = getString(R.string.pdf_singlePageFormat);
		if (pageNoTextView != null) {
			pageNoTextView.setText(String.format(pageNoFormat, pageNumber));
		}
		pagerAdapter = new PageAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
		// The pager does not restore its own position; artIdx and onResume do that instead.
		viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	public void setCurrentPage(int page) {
		viewPager.setCurrentItem(page);
	}

	public View createPageCtrlItem(int index) {
		return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, pageCtrlContainer, false);
	}

	/**
	 * Default hook for an alternative article list; returning false closes the activity.
	 */
	protected boolean loadCustomSet(List<PdfMedia.ArticleItem2> articles, Intent intent) {
		return false;
	}

}
