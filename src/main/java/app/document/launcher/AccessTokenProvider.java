/*
 * Lazily created singleton that supplies the token DocumentBrowser passes to the page.
 * getAccessToken returns an empty string, which sendAccessToken treats as having no token.
 */
package app.document.launcher;

import android.app.Activity;

import java.util.Objects;

public final class AccessTokenProvider {

    private static AccessTokenProvider instance;

    private AccessTokenProvider() {

    }

    public static AccessTokenProvider getInstance() {
        if (instance == null) {
            instance = new AccessTokenProvider();
        }
        return instance;
    }

    public String getAccessToken(Activity activity) {
        Objects.requireNonNull(getInstance());
        return "";
    }
}
