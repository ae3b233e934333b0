/*
 * Base activity for reading an issue as HTML pages in a ViewPager whose adapter implements
 * HtmlPagerItem. onCreate reads the issue identifiers and PDF settings from the intent and
 * resolves the Issue and Group from the page config or the user's issues. It closes when no issue
 * is found; otherwise it lets the subclass load the issue, and OpenIssueTask then records the
 * opening and calls onReaderReady. When either PPD URL template is given, onStart registers a PDF
 * page receiver and requests the download, onStop unregisters it, page selection requests the
 * current and next page, and ready notices go to the adapter.
 */
package com.obnomex.html;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import app.cloud.CloudManager;
import app.groups.Group;
import app.groups.Issue;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.BookmarkCloudManager;
import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.util.Date;
import java.util.Stack;

import net.netzindianer.lr.R;

public abstract class HtmlReaderActivity extends P4PBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PpdPageListener {

    protected ViewPager viewPager;
    protected Stack<HistoryEntry> history;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

    protected String ppdUrlTemplate = null;
    protected String ppdAkamaiUrlTemplate = null;
    protected boolean ppdSecureDownload = false;

    protected String title;
    protected Date releaseDate;
    protected long releaseDateMillis;
    protected int issueId;
    protected int groupId;
    protected Issue issue;
    protected Group group;
    protected String indexFilePath;
    protected boolean issueTracked = false;
    protected File indexFile;
    private InputMethodManager inputMethodManager;

    public HtmlReaderActivity() {
        super();

        history = new Stack<HistoryEntry>();
    }

    @Override
    public void finish() {
        super.finish();
    }

    protected void onReaderReady() {

    }

    /**
     * Uses the manager fetched in onCreate, so it only works after onCreate has run.
     */
    public void hideKeyboard(final View pView) {
        inputMethodManager.hideSoftInputFromWindow(pView.getApplicationWindowToken(), 0);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(final int position) {
    }

    @Override
    public void onPageSelected(final int state) {
        // Casting a null adapter yields null, so the check below covers an unset adapter; any
        // other adapter must implement HtmlPagerItem.
        HtmlPagerItem htmlPagerItem = (HtmlPagerItem) viewPager.getAdapter();
        if (htmlPagerItem != null) {
            // --- load PDF
            boolean loadPdf = ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
            if (loadPdf) {
                // The selected index passed in is not used; the adapter's currentPage decides, and
                // the page after it is fetched ahead, so page 4 requests {4, 5}.
                int currentPage = htmlPagerItem.currentPage();
                int[] pages = new int[2];
                pages[0] = currentPage;
                pages[1] = currentPage + 1;
                PdfPPDService.requestPpdPages(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, pages);
            }
        }
    }

    public void layoutCloseReader(final View pView) {
        finish();
    }

    public void layoutOverlayBack(final View pView) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // With no history to step back through, back closes the reader.
        if (history == null || history.isEmpty()) {
            finish();
            return;
        }

        // --- restore the current pager item's view
        HtmlPagerItem htmlPagerItem = viewPager.getAdapter() instanceof HtmlPagerItem ? ((HtmlPagerItem) viewPager.getAdapter()) : null;
        htmlPagerItem.restoreView(viewPager);

        history.pop();
        // --- history entries cannot be restored
        throw new NullPointerException();
    }

    protected abstract void loadIssue(Group group, Issue resumeableOrLastReleasedIssue, String indexFilePath);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        title = getIntent().getStringExtra("HTML_TITLE");
        if (title == null) {
            title = "";
        }

        this.groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
        this.releaseDateMillis = getIntent().getLongExtra("HTML_RELEASE_DATE", -1L);
        this.issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
        this.indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");

        // HTML_INDEX_FILE_PATH is required: the File constructor throws on null, and the index
        // file also keys every PDF request.
        this.indexFile = new File(indexFilePath);
        this.ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        this.ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        this.ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

        releaseDate = new Date(releaseDateMillis);

        boolean cloudManagerReady = CloudManager.isReady();
        if (cloudManagerReady) {
            // The cloud bookmark JSON is parsed only when CloudManager reports ready.
            String cloudBookmarkJson = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
            BookmarkCloudManager.getFactory().fromJsonString(cloudBookmarkJson);
        }

        if (App.get() != null) {
            if (App.get().getCurrentAppContext() != null) {
                if (App.get().getCurrentAppContext().getPageConfig() != null) {
                    // Looks up by issue id first and falls back to the release date, only within
                    // the group taken from the current page config.
                    group = App.get().getCurrentAppContext().getPageConfig().getGroup(groupId);
                    if (group != null) {
                        issue = group.findIssueById(issueId);
                        if (issue == null) {
                            issue = group.findIssue(releaseDate);
                        }
                    }
                }
            }
        }

        // The second source is the user's own issues: a lookup by id supplies both the issue and
        // its group.
        if (issue == null && App.get().getUserIssuesManager() != null && App.get().getUserIssuesManager().getUserIssuesModel() != null) {
            this.issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(issueId);
            if (this.issue != null)
                this.group = this.issue.getGroup();
        }

        // Without an issue nothing is laid out, so the reader closes before the view pager exists.
        if (issue == null) {
            finish();
            return;
        }

        setContentView(R.layout.html_reader_activity);
        this.viewPager = (ViewPager) findViewById(R.id.htmlViewPager);
        // The layout must contain htmlViewPager, or the activity closes.
        if (viewPager == null) {
            finish();
            return;
        }

        // Saving is off, so the pager does not bring back an earlier page on recreation; the
        // position comes from loadIssue alone.
        viewPager.setSaveEnabled(false);
        // Registered before loadIssue, so page selections made while loading already trigger PDF
        // page requests.
        viewPager.addOnPageChangeListener(this);

        // --- initially load first page
        loadIssue(group, issue, indexFilePath);

        // Started after loadIssue, so onReaderReady in onPostExecute comes after the subclass has
        // begun loading.
        new OpenIssueTask().execute((Void) null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (history != null) {
            for (int i = 0; i < history.size(); i++) {

                try {
                    HistoryEntry entry = history.get(i);
                    if (entry != null) {

                    }
                } catch (Throwable t) {

                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        boolean loadPdf = ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
        if (loadPdf) {
            // The receiver calls back into ppdPagePdfReady on this activity; keeping it in
            // ppdReceiver lets onStop unregister it.
            ppdReceiver = PdfPPDService.registerPpdReceiver(this, indexFile, this);
            PdfPPDService.requestPpdDownload(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (ppdReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // a RuntimeException, which is swallowed here; the field is cleared only on
                // success.
                unregisterReceiver(ppdReceiver);
                ppdReceiver = null;
            } catch (RuntimeException e) {

            }
        }

    }

    public void showKeyboard(final View pView) {
        inputMethodManager.showSoftInput(pView, 0);
    }

    @Override
    public void ppdPagePdfReady(final int pNumPages, int pPageIndex, boolean[] pReadyStatus) {
        try {
            HtmlPagerItem htmlPagerItem = (HtmlPagerItem) viewPager.getAdapter();
            if (htmlPagerItem != null) {
                htmlPagerItem.ppdPagePdfReady(pNumPages, pPageIndex, pReadyStatus);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected class HistoryEntry {

    }

    class OpenIssueTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void[] params) {
            try {
                // --- opening cannot succeed here, the task always reports failure
                throw new NullPointerException();
            } catch (Throwable th) {
                th.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean pLoadSuccessful) {
            if (pLoadSuccessful) {
                throw new NullPointerException();
            }

            // issueTracked makes the opening count at most once per activity instance; a tracking
            // failure leaves it false.
            if (!issueTracked) {

                final int issueId = HtmlReaderActivity.this.issueId;

                try {
                    App.get().getAppTracker().trackIssueOpened(issueId, groupId, 0, "html");
                    issueTracked = true;
                } catch (Throwable t) {

                }
            }

            // Called whether tracking succeeded or not; the base implementation is empty and left
            // for subclasses to override.
            onReaderReady();
        }
    }
}
