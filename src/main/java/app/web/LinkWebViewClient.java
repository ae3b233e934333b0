/*
 * Decides what happens when a link is followed inside a WebView. Buy links and registered
 * deeplinks are handled by the app, and mailto links open an email app. Anything else falls to
 * WebViewClient's default. The checks run in this order, and the first one that handles the URL
 * stops the rest.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.core.App;

import app.deeplink.DeeplinkHandler;
import app.deeplink.DeeplinkRegistry;
import app.deeplink2.BuyLinkHandler;

import net.netzindianer.lr.R;

public class LinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // first. intercept buylinks

        BuyLinkHandler buyLinkHandler = App.get().getBuyLinkHandler();

        boolean handled = false;
        try {
            // An exception here counts as not handled, so deeplink and mailto checks still run.
            handled = buyLinkHandler.handleBuyLink(url);
        } catch (Throwable t) {
            // a failing buy link handler does not stop the other checks
        }
        if(handled) {
            return  true;
        }

        // test for deeplinks

     DeeplinkHandler handler = DeeplinkRegistry.findHandler(url);
        // Returning true keeps the WebView from loading the URL itself once a deeplink handler
        // takes it.
        if(handler!= null )
        {
           handler.handleUrl(url);
            return true;
        }

        // test for mailto

         if(url.startsWith("mailto:")) {

             final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
             intent.setType("message/rfc822");
             intent.setData(Uri.parse(url ));

             try {
                 App.get().getCurrentActivity().startActivity(intent);
                 return true;


             } catch (ActivityNotFoundException e) {
                 App.get().getDialogFactory().createFromResource(R.string.noEmailAppFound).show();
                 return  false;

             } catch (Throwable t) {

             }
         }

        // The default lets the WebView load the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
