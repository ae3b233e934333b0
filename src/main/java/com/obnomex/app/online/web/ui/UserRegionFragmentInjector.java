/*
 * HiltUserRegionWebFragment casts its generated component to this to inject itself.
 */
package com.obnomex.app.online.web.ui;

public interface UserRegionFragmentInjector {
   void injectUserRegionFragment(UserRegionFragment fragment);
}
