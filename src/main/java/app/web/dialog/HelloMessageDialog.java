/*
 * Shows up to three HTML messages (hello, update and end of life) from fragment arguments, each in
 * its own WebView behind a tab. onCreate reads the strings. onCreateView loads each non-empty one
 * as base64 data and adds a tab tagged with its WebView, and onTabSelected shows the view held by
 * the chosen tab. The tab strip is hidden when there is at most one tab. A back press first walks
 * back through the visible view's history.
 */
package app.web.dialog;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.InappBrowserActivity;

import java.io.UnsupportedEncodingException;

import net.netzindianer.lr.R;

public class HelloMessageDialog extends ModalWebDialog implements TabLayout.OnTabSelectedListener {

    /**
     * Null or empty means that message gets no tab and its view stays invisible.
     */
    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;

    protected WebView helloWebView;
    protected WebView updateWebView;
    protected WebView eolWebView;

    protected TabLayout tabLayout;


    @Override
    public boolean handleBackPressed()
    {
        // Only the visible view is stepped back; false means no visible view had history, so this
        // dialog did not use the back press.
        if(helloWebView.getVisibility() == View.VISIBLE)
        {
            if(helloWebView.canGoBack())
            {
                helloWebView.goBack();
                return  true;
            }
        }
        if(updateWebView.getVisibility() == View.VISIBLE)
        {
            if(updateWebView.canGoBack())
            {
                updateWebView.goBack();
                return  true;
            }
        }
        if(eolWebView.getVisibility() == View.VISIBLE)
        {
            if(eolWebView.canGoBack())
            {
                eolWebView.goBack();
                return  true;
            }
        }


        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing key leaves the message null, so that tab is left out.
        if (getArguments() != null)
        {

            updateMessage = getArguments().getString("updateMessageString");
            helloMessage = getArguments().getString("helloMessageString");
            eolMessage  = getArguments().getString("eolMessageString");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // dialogLayoutResId, mToolbar, mCloseButton, closeClickListener and
        // opensLinksInExternalBrowser come from ModalWebDialog.
        final View v = inflater.inflate(dialogLayoutResId, container, false);

        mToolbar =  v.findViewById(R.id.HelloMessageDialog_TopLayout);
        mCloseButton = v.findViewById(R.id.HelloMessageDialog_CloseButton);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(closeClickListener);
        }


        tabLayout = (TabLayout) v.findViewById(R.id.HelloMessageDialog_TabLayout);

        helloWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_HelloWebView);
        // Every view starts invisible; only onTabSelected makes one visible.
        helloWebView.setVisibility(View.INVISIBLE);
        helloWebView.setTag(this);
        helloWebView.getSettings().setAllowFileAccess(true);


        // Links open either through ExternalLinkClient or through the in-app browser client,
        // chosen once per view here.
        if (opensLinksInExternalBrowser)
        {
            helloWebView.setWebViewClient(new ExternalLinkClient());
        }
        else
        {
            InappBrowserActivity.attachExternalLinkClient(helloWebView, null, true);
        }

        updateWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        updateWebView.setVisibility(View.INVISIBLE);
        updateWebView.setTag(this);
        updateWebView.getSettings().setAllowFileAccess(true);


        if (opensLinksInExternalBrowser)
        {
            updateWebView.setWebViewClient(new ExternalLinkClient());
        }
        else
        {
            InappBrowserActivity.attachExternalLinkClient(updateWebView, null, true);
        }

        eolWebView = (WebView) v.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (opensLinksInExternalBrowser)
        {
            eolWebView.setWebViewClient(new ExternalLinkClient());
        }
        else
        {
            InappBrowserActivity.attachExternalLinkClient(eolWebView, null, true);
        }

        eolWebView.setVisibility(View.INVISIBLE);
        eolWebView.setTag(this);
        eolWebView.getSettings().setAllowFileAccess(true);


        // render the web views in software
        helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        // Added before any addTab, so addTab(tab, true) fires onTabSelected and the first tab's
        // view becomes visible.
        tabLayout.addOnTabSelectedListener(this);


       // Only the first tab added passes true to tabLayout.addTab. Example: hello empty with update and
       // end of life present, update gets true and end of life gets false.
       boolean lastHadContent = false;
          if(helloMessage != null  && helloMessage.length() > 0) {
              lastHadContent = true;

            try {

                byte[] data = helloMessage.getBytes("UTF-8");
                // Base64 keeps loadData from treating characters such as '#' or '%' in the raw
                // HTML as URL syntax.
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                helloWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

              TabLayout.Tab emptyTab = tabLayout.newTab();
              emptyTab.setText(getString(R.string.hello_message));



              emptyTab.setTag(helloWebView);

              // Hello is always the first tab added when present, so it is always selected.
              tabLayout.addTab(emptyTab,true);
        }

        if( updateMessage != null  && updateMessage.length() > 0) {
            try {

                byte[] data = updateMessage.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                updateWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TabLayout.Tab emptyTab = tabLayout.newTab();
            emptyTab.setText(getString(R.string.update_message));



            emptyTab.setTag(updateWebView);

            tabLayout.addTab(emptyTab, !lastHadContent);
            lastHadContent = true;


        }

        if(eolMessage != null  && eolMessage.length() > 0) {
            try {

                byte[] data = this.eolMessage.getBytes("UTF-8");
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                eolWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

          TabLayout.Tab emptyTab = tabLayout.newTab();
          emptyTab.setText(getString(R.string.eol_message));



          emptyTab.setTag(eolWebView);

          // The last possible tab, so lastHadContent needs no update afterwards.
          tabLayout.addTab(emptyTab, !lastHadContent);


        }

        // With exactly one tab the strip is hidden but that tab is still selected; with none, all
        // three views stay invisible.
        if (tabLayout.getTabCount() > 1)
        {
            tabLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            tabLayout.setVisibility(View.GONE);
        }



        return v;
    }

//tab listener
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }






    /**
     * Hides all three web views and shows the one held by the tab. A tab whose getTag() is not a
     * WebView changes nothing.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if(tab.getTag() != null && tab.getTag() instanceof WebView )
        {

            final WebView v = (WebView) tab.getTag();
            helloWebView.setVisibility(View.INVISIBLE);
            updateWebView.setVisibility(View.INVISIBLE);
            eolWebView.setVisibility(View.INVISIBLE);
            v.setVisibility(View.VISIBLE);


        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {


    }




}
