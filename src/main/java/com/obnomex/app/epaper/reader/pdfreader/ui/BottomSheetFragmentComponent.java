/*
 * Component contract that PdfReaderBottomSheetBase.inject() casts to, injecting
 * ThumbnailsDialogFragment fields once on attach.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui;

public interface BottomSheetFragmentComponent {

    void injectBottomSheetFragment(ThumbnailsDialogFragment fragment);

}
