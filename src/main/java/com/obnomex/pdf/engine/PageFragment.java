/*
 * Fragment base that holds one PdfViewPage and the index it was last placed at; its page-change,
 * add/remove, pause/resume and back-press hooks do nothing here and return defaults.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.List;

public class PageFragment extends Fragment {
    protected PdfViewPage page;
    protected int pageIndex = -2;

    public PageFragment() {
        super();
        setRetainInstance(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Matches by identity and returns -1 only when the held page sits in the list at the stored
     * pageIndex; a null page, an absent page or a moved page gives -2.
     */
    public int findPageIndex(List<PdfViewPage> pages) {

        if (page == null) {
            return -2;
        }

        int i;
        for (i = 0; i < pages.size(); i++) {
            if (pages.get(i) == page) {
                break;
            }
        }
        if (i >= pages.size()) {
            i = -2;
        }

        if (i != pageIndex || i == -2) {
            return -2;
        }

        return -1;

    }

    public final PdfViewPage getPage() {
        return page;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public void onPageChanged(int page) {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void onFragmentAdded(PageFragment fragment) {

    }

    public void onFragmentRemoved(PageFragment fragment) {

    }


    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String toString() {

        return "Fragment: " + page;
    }
}
