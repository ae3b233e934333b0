/*
 * Abstract activity base that injects NPGHtmlReaderActivity's members when its context first
 * becomes available. The constructor registers an ActivityContextListener that calls inject, and
 * the injected flag turns later calls into no-ops.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui;

import com.obnomex.app.base.NPGActivity;

public abstract class Hilt_NPGHtmlReaderActivity extends NPGActivity {
    private boolean injected = false;

    Hilt_NPGHtmlReaderActivity() {
        addOnContextAvailableListener(new ActivityContextListener(this));
    }

    @Override
    protected void inject() {
        if (this.injected) {
            return;
        }
        this.injected = true;
        ((NPGHtmlReaderActivityInjector) generatedComponent()).injectNPGHtmlReaderActivity((NPGHtmlReaderActivity) this);
    }
}
