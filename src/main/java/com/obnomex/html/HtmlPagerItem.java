/*
 * Contract for a reader's pager adapter: page and PDF callbacks, view restore and current page.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPagerItem extends ViewPager.OnPageChangeListener, PdfPPDService.PpdPageListener {

    void restoreView(ViewPager viewPager);

    int currentPage();

}
