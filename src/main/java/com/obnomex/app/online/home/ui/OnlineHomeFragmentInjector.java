/*
 * Implemented by the generated component; injects the online home fragment's fields.
 */
package com.obnomex.app.online.home.ui;

public interface OnlineHomeFragmentInjector {
   void injectOnlineHomeFragment(OnlineHomeFragment fragment);
}
