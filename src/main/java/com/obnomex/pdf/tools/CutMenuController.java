/*
 * Runs the action menu shown while a region of a PDF page is cut out. show stores the bars and the
 * menu view, registers itself for clicks and inflates the cut menu. Each click finds the current
 * fragment's PdfView, then closes the cut, shares the cut bitmap as PNG, or starts a bookmark task
 * for it. show must run before any click or hideCutBar, because both use the stored views.
 */
package com.obnomex.pdf.tools;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.ShareUtils;

import net.netzindianer.lr.R;

public class CutMenuController implements ActionMenuView.OnMenuItemClickListener{

    private PdfReaderActivity activity;
    private View primaryBar;
    private View secondaryBar;
    private ActionMenuView actionMenuView;

    public CutMenuController(PdfReaderActivity activity){
        this.activity = activity;

    }

    public void hideCutBar(){
        // Only the primary bar is hidden; the secondary bar keeps its visibility.
        this.primaryBar.setVisibility(View.GONE);
    }

    public void show(View primaryBar, View secondaryBar, ActionMenuView actionMenuView){
        this.primaryBar = primaryBar;
        this.secondaryBar = secondaryBar;
        this.actionMenuView = actionMenuView;

        if(this.actionMenuView!=null) {
            this.actionMenuView.setOnMenuItemClickListener(this);
        }

        this.activity.getMenuInflater().inflate(R.menu.pdf_cut_menu, this.actionMenuView.getMenu());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        PdfView pdfView;



        // Only a PdfPageFragment has a PdfView. For any other current fragment pdfView stays null,
        // and the copy and bookmark actions then only hide the bar.
        if(this.activity.getAdapter().getCurrentFragment()!=null && this.activity.getAdapter().getCurrentFragment() instanceof PdfPageFragment){
            pdfView = ((PdfPageFragment)this.activity.getAdapter().getCurrentFragment()).getPdfView();
        }else{
            pdfView = null;
        }

        if(item.getItemId()==R.id.pdfCutCloseBtn){
            if(pdfView!=null) {
                pdfView.dismissCutMenu();
            }
        }else if(item.getItemId()==R.id.pdfCutCopyBtn){
            if(pdfView!=null) {
                Bitmap bitmap = pdfView.getThumbnail();

                pdfView.dismissCutMenu();
                ShareUtils.shareBitmap(PdfReaderActivity.get(), bitmap, "image/png", R.string.pdf_share_choose_app);
            }

            this.hideCutBar();
        }else if(item.getItemId()==R.id.pdfCutBookmarkBtn){
            if(pdfView!=null){
                Bitmap bmp = pdfView.getThumbnail();

                pdfView.dismissCutMenu();

                // The task is an inner class, so it is created on the controller instance. It
                // bookmarks the view's main layer page with the cut thumbnail.
                activity.getBookmarkController().new AddBookmarkTask(bmp, pdfView.getMainLayer()).execute((Void) null);
            }

            this.hideCutBar();
        }

        // Reports every click as handled, including ids this menu does not know.
        return true;
    }
}
