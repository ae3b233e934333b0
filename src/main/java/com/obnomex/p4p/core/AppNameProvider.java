/*
 * Notification channel dispatcher that uses the app_name string resource as its channel group.
 */
package com.obnomex.p4p.core;

import com.cleverpush.R;

import app.notification.ChannelDispatcher;

class AppNameProvider extends ChannelDispatcher {

    AppNameProvider(App app) {

    }

    @Override
    public String getChannelGroup() {
        return App.getInstance().getString(R.string.app_name);
    }
}
