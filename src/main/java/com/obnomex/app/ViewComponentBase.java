package com.obnomex.app;

/**
 * Its only listed injector is NPGWebViewInjector, which ViewComponentImpl implements.
 */
public abstract class ViewComponentBase implements com.obnomex.app.util.web.ui.NPGWebViewInjector, e.b.b.c.e_2,
        e.b.c.a {}
