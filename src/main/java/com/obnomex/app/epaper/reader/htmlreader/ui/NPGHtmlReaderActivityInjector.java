/*
 * Cast target for the activity's component, used to inject an NPGHtmlReaderActivity's members.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui;

public interface NPGHtmlReaderActivityInjector {
    void injectNPGHtmlReaderActivity(NPGHtmlReaderActivity activity);
}
