package com.obnomex.app.epaper.reader.pdfreader.ui;

/** Injector interface for the PDF reader fragment. */
public interface PdfReaderFragmentInjector {

    /**
     * PdfReaderFragmentBase casts its component to this type before injecting.
     */
    void injectPdfReaderFragment(AdBannerFragment f);

}
