/*
 * Declares the injection entry point for fields of an NPGPdfReaderActivity.
 */
package com.obnomex.app.epaper.reader.pdfreader.ui;

public interface PdfReaderActivityInjector {

         void injectActivity(NPGPdfReaderActivity activity);

}
