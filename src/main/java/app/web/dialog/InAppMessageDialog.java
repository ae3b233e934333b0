/*
 * Pages through pending in-app messages passed as a parcelable list. HTML messages show in a
 * WebView and other types as scrolling plain text. Left and right buttons and an "n / total"
 * counter are wired only when there is more than one message. Each display calls onMessageLoaded,
 * which passes the current message to the in-app message settings through resendMessage. After
 * onResume it listens for "evInappMessageContentUpdated" and redraws when the update matches the
 * message on screen.
 */
package app.web.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;

import java.util.ArrayList;

import net.netzindianer.lr.R;

public class InAppMessageDialog extends ModalWebDialog implements EventListener {

    /**
     * Argument key under which the caller stores the ArrayList of InappMessage read in onCreate.
     */
    public static final String PENDING_MESSAGES = "pendingMessages";
    private static final String LOG_TAG = InAppMessageDialog.class.getSimpleName();


    private ImageButton mInAppMsgLeft;
    private ImageButton mInAppMsgRight;
    private TextView mInAppMsgIndicator;
    private TextView mInAppMsgPlainTextView;
    private WebView mInAppMsgWebView;

    private ArrayList<InappMessage> mInAppMsgs = null;
    private InappMessage mCurrentInAppMsg = null;
    /**
     * Position of mCurrentInAppMsg in mInAppMsgs; the two are always changed together.
     */
    private int mCurrentInAppMsgIdx;

    private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int tIdx;
            // Buttons are matched by identity. Example with three messages at index 0: left asks
            // for -1 and is rejected, and right moves to 1 and shows "2 / 3".
            if (v == mInAppMsgLeft) {
                tIdx = mCurrentInAppMsgIdx - 1;
                if (checkIsNewInAppIdxIsAvailable(tIdx)) {
                    mCurrentInAppMsg = mInAppMsgs.get(--mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            } else if (v == mInAppMsgRight) {
                tIdx = mCurrentInAppMsgIdx + 1;
                if (checkIsNewInAppIdxIsAvailable(tIdx)) {
                    mCurrentInAppMsg = mInAppMsgs.get(++mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            }
        }
    };


    private boolean checkIsNewInAppIdxIsAvailable(int index) {

        // A null list or an index outside 0 to size minus 1 is rejected, so paging stops at both
        // ends without wrapping.
        if (mInAppMsgs == null) return false;
        if (index < 0 || index >= mInAppMsgs.size()) {
            return false;
        }
        return true;
    }


    private void showInAppMsg() {

        if (mCurrentInAppMsg == null) return;

        // The counter view is only looked up when there are several messages, so this guard also
        // keeps it from being used while null.
        if (mInAppMsgs.size() > 1) {
            mInAppMsgIndicator.setText(mCurrentInAppMsgIdx + 1 + " / " + mInAppMsgs.size());
        }

        // Only the exact type "HTML" uses the WebView; every other type is shown as plain text.
        if (mCurrentInAppMsg.getType().equals("HTML")) {

            mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
            mInAppMsgWebView.setVisibility(View.VISIBLE);

            try {
                String iconUrl = mCurrentInAppMsg.getContentUrl();
                // The content URL is preferred; without one, the message text itself is loaded as
                // the URL.
                if (iconUrl == null) {
                    iconUrl = mCurrentInAppMsg.getMessageText();
                }
                // If loading throws, the error is swallowed and onMessageLoaded is skipped.
                mInAppMsgWebView.loadUrl( iconUrl);
                 onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }


        } else {

            try {
                mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
                mInAppMsgWebView.setVisibility(View.INVISIBLE);
                mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessageText());

                onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }


        }
    }


    @Override
    public boolean handleBackPressed() {
         if (mInAppMsgWebView.getVisibility() == View.VISIBLE) {
            if (mInAppMsgWebView.canGoBack()) {
                mInAppMsgWebView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mInAppMsgs = getArguments().getParcelableArrayList(PENDING_MESSAGES);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(dialogLayoutResId, container, false);

        return setOnCreateViewForInAppMsg(v);
    }


    protected void onMessageLoaded(InappMessage i) {

        // Every call site passes mCurrentInAppMsg, which is the message forwarded here.
        App.get().getCurrentAppContext().getSettings().getInAppMessage().resendMessage(mCurrentInAppMsg);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Events under this id are delivered to uiEvent.
        EventPoster.register("evInappMessageContentUpdated", this);
    }

    protected View setOnCreateViewForInAppMsg(View v) {
        mToolbar = v.findViewById(R.id.InAppMsgToolbarLayout);

        mCloseButton = v.findViewById(R.id.InAppMsg_CloseButton);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(closeClickListener);
        }

        mInAppMsgWebView = (WebView) v.findViewById(R.id.InAppMsgWebView);
        mInAppMsgWebView.setVisibility(View.INVISIBLE);
        mInAppMsgWebView.setTag(this);

        mInAppMsgWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        WebSettings webSettings = mInAppMsgWebView.getSettings();
        webSettings.setAllowFileAccess(true);

        if (opensLinksInExternalBrowser) {
            mInAppMsgWebView.setWebViewClient(new ExternalLinkClient());
        }else {
            InappBrowserActivity.attachExternalLinkClient(mInAppMsgWebView, null, true);
        }

        mInAppMsgPlainTextView = (TextView) v.findViewById(R.id.InAppMsgTextView);
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

        // The navigation views are looked up only for several messages; with one message they stay
        // null and are never touched.
        if (mInAppMsgs != null && mInAppMsgs.size() > 1) {
            mInAppMsgLeft = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnLeft);
            if (mInAppMsgLeft != null) {
                mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);

            }

            mInAppMsgRight = (ImageButton) v.findViewById(R.id.InAppMsgToolbarBtnRight);
            if (mInAppMsgRight != null) {
                mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
            }

            mInAppMsgIndicator = (TextView) v.findViewById(R.id.InAppMsgToolbarCountTxt);

        }

        // Display always starts at the first message; a null or empty list shows nothing and
        // leaves both views invisible.
        mCurrentInAppMsgIdx = 0;
        if (mInAppMsgs != null) {

            if (mInAppMsgs.size() > 0) {
                mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);

                showInAppMsg();

            }
        }

        return v;
    }


    @Override
    public boolean uiEvent(String evId, Object data) {

        // Events that arrive after the fragment is detached or while it is being removed are
        // ignored and return false.
        if (isAdded() == false || isRemoving()) {
            return false;
        }
        if (evId != null) {

            if (evId.equalsIgnoreCase("evInappMessageContentUpdated")) {
                // The data of this event is cast to InappMessage; only an update equal to the
                // message on screen redraws it.
                if (((InappMessage) data).equals(mCurrentInAppMsg)) {
                    showInAppMsg();
                }
            }
        }
        return true;
    }
}
