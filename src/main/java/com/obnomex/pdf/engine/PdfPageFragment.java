/*
 * Shows one page of the PDF reader in a fragment and draws it through a PdfView that gets this
 * fragment as its page model. Most lookups go through the static PdfReaderActivity.get(). They
 * return null or false when no reader activity exists, and the helpers ending in 2 also swallow
 * exceptions. The view page and media are cached in fields and filled in again on attach or on the
 * first media lookup. When a neighbouring fragment is added or removed, the page indices are
 * compared to set the view's left alignment and trigger a redraw.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.PageEventListener;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

import net.netzindianer.lr.R;

import app.template.PdfMedia;

public class PdfPageFragment extends PageFragment implements ReaderBaseFragment, PageEventListener {

    PdfMedia pdfMedia;
    PdfView pdfView;

    public PdfPageFragment() {
    }

    /**
     * Media and view page are cached at construction. Both stay null if no reader activity exists
     * yet; getMediaEntries retries the media later and onAttach retries the view page.
     */
    public PdfPageFragment(int index) {
        this.pageIndex = index;
        if (PdfReaderActivity.get() != null) {
            this.pdfMedia = PdfReaderActivity.get().getPdfMedia();
        }
        this.page = this.getViewPage2();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.page = this.getViewPage2();
    }

    @Override
    public void onFragmentAdded(PageFragment af) {
        // pdfView stays null until onCreateView runs, so add and remove events that arrive earlier
        // are dropped.
        if (this.pdfView != null) {
            // Aligns left when this page comes after the other one. For example, this index 5 and
            // added index 4 give true, while added index 6 gives false.
            this.pdfView.setAlignLeft(this.pageIndex > af.pageIndex);
            this.pdfView.postInvalidate();
        }
    }

    @Override
    public void onFragmentRemoved(PageFragment af) {
        if (this.pdfView != null) {
            this.pdfView.setAlignLeft(this.pageIndex > af.pageIndex);
            this.pdfView.postInvalidate();
            this.pdfView.postInvalidateDelayed(1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.pdf_page_fragment, viewGroup, false);
        this.pdfView = (PdfView) inflate.findViewById(R.id.pdfView);
        this.pdfView.setPageModel(this);
        // Either lookup may be null, for example before the activity exists or for a custom page.
        // In that case the view keeps its default alignment.
        if (this.getCurrentViewPage2() != null && this.getViewPage2() != null) {
            // Aligns left when the shown page lies before this one, or when this fragment's cached
            // page is the shown page.
            this.pdfView.setAlignLeft(this.getCurrentViewPage2().isBefore(this.getViewPage2()) || this.isCurrentPage());
        }
        return inflate;
    }

    @Override
    public void onStateChanged(ReaderEvents.EventListener eventListener, boolean z) {}

    @Override
    public void onPageChanged(int i) {
        if (this.pdfView != null) {
            // The page number argument is used as the redraw delay in milliseconds.
            this.pdfView.postInvalidateDelayed(i);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public PdfViewPage getCurrentViewPage2() {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().getCurrentViewPage();
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }


    public List<PdfMedia.ArticleItem2> getMediaEntries(int i) {
        // Once found, the media stays cached in the field, so later calls skip the activity
        // lookup.
        if (this.pdfMedia == null && PdfReaderActivity.get() != null) {
            this.pdfMedia = PdfReaderActivity.get().getPdfMedia();
        }
        PdfMedia media = this.pdfMedia;
        if (media == null) {
            // Callers get null, not an empty list, when no media is available yet.
            return null;
        }
        return media.getMediaForPage(i);
    }

    public PdfViewPage getViewPage2() {
        PdfViewPage viewPage = null;
        if (PdfReaderActivity.get() != null) {
            viewPage = PdfReaderActivity.get().getViewPage(this.pageIndex);
        }
        // A custom page is reported as null, just like a missing one, so callers cannot tell the
        // two apart.
        if (viewPage == null || viewPage.isCustomPage()) {
            return null;
        }
        return viewPage;
    }

    public PdfView getPdfView() {
        return this.pdfView;
    }

    public void hideOverlay2() {
        try {
            if (PdfReaderActivity.get() != null) {
                PdfReaderActivity.get().hideOverlay(true);
            }
        } catch (Exception unused) {
        }
    }

    public boolean isCurrentPage() {
        boolean z = false;
        try {
            if (PdfReaderActivity.get() == null) {
                return false;
            }
            // Compares by identity with the page cached at construction or attach, not with a fresh lookup.
            if (PdfReaderActivity.get().getCurrentViewPage() == this.page) {
                z = true;
            }
            return z;
        } catch (Exception unused) {
            return false;
        }
    }

    public boolean isOverlayShown2() {
        try {
            if (PdfReaderActivity.get() != null) {
                return PdfReaderActivity.get().isOverlayShown();
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }


    public void showOverlay2() {
        try {
            if (PdfReaderActivity.get() != null) {
                PdfReaderActivity.get().showOverlay(true);
            }
        } catch (Exception unused) {
        }
    }
}
