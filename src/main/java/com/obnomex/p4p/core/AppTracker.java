/*
 * Turns app actions into analytics events sent through EventTracker's singleton: login and logout,
 * issue opening, purchases, and issue download results. The download path has two halves. Callers
 * record per-issue download properties with setDownloadProperties. Later, a download status
 * arriving as an "evIssueDirUpdate" event, or a page-by-page failure report, reads them back to
 * flag auto-downloads and attach the start time. Two boolean preferences, auto-login and
 * anonymized tracking, live in the app preferences, and the auto-login flag is appended as "1" or
 * "0" to login, issue and purchase events. Most tracking methods swallow every Throwable, so bad
 * input drops the event without an error.
 */
package com.obnomex.p4p.core;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.policies.network.NetworkPolicy.ConnectionType;

import app.appid.callback.ZipDownload;
import app.download.DownloadStatus;
import app.groups.Issue;
import app.tracking.EventTracker;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppTracker implements EventListener
{

    public static final String CP_APP_TYPE_P4P = "p4p";
    /**
     * Preference keys read and written by the auto-login and anonymization accessors below; both
     * are stored as booleans.
     */
    public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";
    public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";

    public static final String CP_ANONYMOUS = "anonymous";
    public static final String CP_PUSH_ENABLED = "push_enabled";
    public static final String CP_BUILD_TYPE = "app_build_type";
    public static final String CP_APP_TYPE = "app_type";
    public static final String CP_APPID = "app_id";
    public static final String CP_SELECTED_REGION = "selected_region";
    public static final String CP_SSOID = "sso_id";
    public static final String CP_ACTIVE_PUSH_CHANNELS = "active_push_channels";

    /**
     * Event names go first in each EventTracker.trackEvent call; the arguments that follow differ
     * per event, as the track methods below show.
     */
    public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";

    public static final String TRACKING_ISSUE_OPEN_EVENT = "open_issue";
    public static final String TRACKING_ISSUE_DOWNLOAD_FAILED = "download_fail";

    public static final String TRACKING_LOGIN_EVENT = "login";
    public static final String TRACKING_LOGOUT_EVENT = "logout";
    public static final String TRACKING_PURCHASE_EVENT = "purchase";

    /**
     * Download start time per issue id, written by setDownloadProperties and read, with the
     * current time in seconds as fallback, when a download outcome is tracked.
     */
    protected SparseArray<Long> mDownloadStartTimesTimestamps = new SparseArray<Long>();
    /**
     * Issue ids whose download was started automatically; an id leaves the set when
     * setDownloadProperties records a manual start or when a tracked download carries an invalid
     * token.
     */
    protected HashSet<Integer> mAutoDownloadInitiatedIssueIds = new HashSet<Integer>();

    protected SharedPreferences mAppPrefs;

    protected App mApp;

    /**
     * Fallback for isTrackingAnonymized while no choice has been stored.
     */
    protected final boolean mTrackingIsAnonymizedByDefault;

    AppTracker(App app, boolean trackingIsAnonymizedByDefault)
    {
        mApp = app;
        mTrackingIsAnonymizedByDefault = trackingIsAnonymizedByDefault;
        // The preferences come from the App singleton, not from the app argument.
        mAppPrefs = App.get().getAppPreferences();

        // From here on, "evIssueDirUpdate" events posted through EventPoster are delivered to
        // uiEvent.
        EventPoster.register("evIssueDirUpdate", this);
    }

    /**
     * Classifies a purchase from its product id and validity window, where end and start are
     * millisecond timestamps (trackPurchase passes Date.getTime()). The case-sensitive prefixes
     * are tested first, in the order listed, and only then does the duration decide. Returns null
     * when nothing applies, and a null product throws.
     */
    public static PurchaseType determinePurchaseType(String product, long end, long start)
    {
        long duration = end - start;
        if (product.startsWith("freeIssue."))
        {
            return PurchaseType.FREEISSUE;
        }
        else if (product.startsWith("probeAbo."))
        {
            return PurchaseType.PROBEABO;
        }
        else if (product.startsWith("Coupon-"))
        {
            return PurchaseType.COUPON;
        }
        else if (product.startsWith("PrintAbo."))
        {
            return PurchaseType.PRINTABO;
        }
        else if (duration > 0 && duration < 129600000)
        {
            return PurchaseType.SINGLE;
        }
        else if (duration > 129600000)
        {
            return PurchaseType.ABO;
        }
        // Reached for a zero or negative duration, and for a duration of exactly 36 hours, which
        // neither branch accepts.
        return null;
    }

    /**
     * Sent as the last argument of most tracking events.
     */
    public String getAutoLoginParameter()
    {
        return isAutoLogin() ? "1" : "0";
    }

    public boolean isAutoLogin()
    {
        return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
    }

    /**
     * A stored preference wins; otherwise the default given to the constructor applies.
     */
    public boolean isTrackingAnonymized()
    {
        return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }

    /**
     * Maps each enum value to a string equal to its own name; a null pType throws
     * NullPointerException at the switch, which trackPurchase swallows.
     */
    public String purchaseTypeToString(PurchaseType pType)
    {
        switch (pType)
        {
            case ABO:
                return "ABO";
            case AUTORENEWAL:
                return "AUTORENEWAL";
            case BUNDLE:
                return "BUNDLE";
            case COUPON:
                return "COUPON";
            case FREEISSUE:
                return "FREEISSUE";
            case PRINTABO:
                return "PRINTABO";
            case PROBEABO:
                return "PROBEABO";
            case SINGLE:
                return "SINGLE";
        }
        // Only reachable if a value is added to PurchaseType without a case here.
        return "";
    }

    /**
     * commit() writes synchronously, so the flag is on disk when the call returns; the annotation
     * silences the lint warning about commit.
     */
    @SuppressLint("ApplySharedPref")
    public void setAutoLogin(boolean en)
    {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_AUTOLOGIN, en).commit();
    }

    /**
     * Must run before the download's outcome is tracked. Otherwise the outcome reports a non-auto
     * download (unless an older entry remains) and uses the current time as its start. The
     * timestamp should use the unit of App.currentTimeSeconds(), which is the fallback. A second
     * call for the same issue overwrites both values.
     */
    public void setDownloadProperties(int issueId, boolean autoDownloadInitiated, long timestamp)
    {
        if (autoDownloadInitiated)
        {
            mAutoDownloadInitiatedIssueIds.add(issueId);
        }
        else
        {
            mAutoDownloadInitiatedIssueIds.remove(issueId);
        }
        mDownloadStartTimesTimestamps.put(issueId, timestamp);
    }

    @SuppressLint("ApplySharedPref")
    public void setTrackingAnonymized(boolean en)
    {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_ANONYMIZED, en).commit();
    }

    /**
     * knownAccountIds is sent as its JSON text, and a null array throws because this method
     * catches nothing. nextPayment goes out as epoch seconds, or 0 when null, and a null
     * myNewspaper goes out as an empty string.
     */
    public void trackExternalAboLogin(boolean hasActiveContract, JSONArray knownAccountIds, Date nextPayment, String myNewspaper)
    {
        String knownAccountIdsJsonStr = knownAccountIds.toString();
        EventTracker.getInstance().trackEvent(TRACKING_LOGIN_EVENT, hasActiveContract ? 1 : 0, knownAccountIdsJsonStr, nextPayment == null ? 0 : nextPayment.getTime() / 1000, myNewspaper == null ? "" : myNewspaper, getAutoLoginParameter());
    }

    /**
     * Unlike login, the logout event carries only the contract flag, without the auto-login
     * parameter.
     */
    public void trackExternalAboLogout(boolean hasActiveContract)
    {
        EventTracker.getInstance().trackEvent(TRACKING_LOGOUT_EVENT, hasActiveContract ? 1 : 0);
    }

    public void trackIssueOpened(int issueId, int appearanceId, int pub_id, String display_mode)
    {
        try
        {
            // Any mode other than "html" counts as 0; a null mode throws, and the catch below
            // drops the event.
            int html = display_mode.equals("html") ? 1 : 0;
            EventTracker.getInstance().trackEvent(TRACKING_ISSUE_OPEN_EVENT, "", issueId, appearanceId, pub_id, html, getAutoLoginParameter());
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * The issue id comes from the directory name, so a name that is not a plain integer throws
     * NumberFormatException and no event is sent. The preview flag is fixed to 0 here.
     */
    public void trackPageByPageDownloadFail(File issueDir, int errorCode, String errorMessage)
    {
        try
        {
            int issueId = Integer.parseInt(issueDir.getName());
            Issue tmpIssue = App.get().getCurrentAppContext().getPageConfig().getDocument(issueId);
            String network = "UNKNOWN";
            // Only WIFI and MOBILE are mapped; any other connection type, including null, is
            // reported as "UNKNOWN".
            ConnectionType conType = App.get().getNetworkPolicy().getConnectionType();
            if (conType == ConnectionType.WIFI)
            {
                network = "WIFI";
            }
            else if (conType == ConnectionType.MOBILE)
            {
                network = "3G";

            }

            // An issue counts as auto-downloaded only if setDownloadProperties flagged it and no
            // user session is active at this moment.
            boolean autoIssue = mAutoDownloadInitiatedIssueIds.contains(tmpIssue.getId()) && !App.get().isSessionActive();
            EventTracker.getInstance().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED, autoIssue ? 1 : 0, issueId, tmpIssue.getGroupId(), errorCode, errorMessage, network, 0, mDownloadStartTimesTimestamps.get(issueId, App.get().currentTimeSeconds()), getAutoLoginParameter());
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * pType may be null, in which case it is derived from the SKU and the validity dates. A null
     * date or purchaseData throws inside the try, and the event is silently dropped.
     */
    public void trackPurchase(String sku, PurchaseType pType, int p4pIssueYear, int p4pIssueMonth, Date validFrom, Date validTo, PurchaseData purchaseData)
    {
        try
        {
            if (pType == null)
            {
                pType = determinePurchaseType(sku, validTo.getTime(), validFrom.getTime());
            }
            // Dates are sent as epoch seconds and the milliseconds are truncated, so 1500 ms
            // becomes 1.
            final long validFromSec = validFrom.getTime() / 1000;
            final long validToSec = validTo.getTime() / 1000;
            // purchaseData is sent as its JSON text, and the platform value is fixed to "android".
            EventTracker.getInstance().trackEvent(TRACKING_PURCHASE_EVENT, sku, p4pIssueYear, purchaseTypeToString(pType), "android", p4pIssueMonth, validFromSec, validToSec, purchaseData.toString(), getAutoLoginParameter());

        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Returns true for every event, handled or not; events with other names are ignored.
     */
    @Override
    public boolean uiEvent(String event, Object data)
    {
        if (event.equals("evIssueDirUpdate"))
        {
            try
            {
                // A payload that is not a DownloadStatus, or a download that is not a ZipDownload,
                // throws ClassCastException, which the catch below swallows.
                DownloadStatus ds = (DownloadStatus) data;
                // A queued status is tracked with the "download" event and a failed one with
                // "download_fail"; any other state sends nothing.
                if (ds.isQueued())
                {
                    ZipDownload down = (ZipDownload) ds.getDownload();
                    Issue tmpIssue = App.get().getCurrentAppContext().getPageConfig().getDocument(down.getId());
                    boolean downloadTokenValid = Issue.isTokenValid(down.getToken());

                    String newestToken = tmpIssue.getNewestToken();

                    boolean latestToken = down.getToken().equals(newestToken);

                    // A download with an outdated token still counts as valid when the issue
                    // usesAkamai(), the download is secure and its token lacks the
                    // "&AKAMAIFAILED=1" marker.
                    boolean akamaiReauth = tmpIssue.usesAkamai() && down.isSecure() && !down.getToken().contains("&AKAMAIFAILED=1");
                    boolean validIssue = latestToken || akamaiReauth;
                    // autoIssue is computed before the removal below, so this event still reports
                    // the auto flag and only later events for the issue lose it.
                    boolean autoIssue = mAutoDownloadInitiatedIssueIds.contains(tmpIssue.getId()) && !App.get().isSessionActive();
                    if (!downloadTokenValid)
                    {
                        mAutoDownloadInitiatedIssueIds.remove(tmpIssue.getId());
                    }

                    // The products granting access to the issue go out as a JSON array; with none,
                    // the issue is reported as ["free"].
                    final String[] docAccesProducts = App.get().getAccessManager().getDocAccessProducts(tmpIssue);
                    JSONArray docAccessProds = new JSONArray();
                    for (int s = 0; s < docAccesProducts.length; s++)
                    {
                        docAccessProds.put(docAccesProducts[s]);
                    }
                    if (docAccessProds.length() == 0)
                    {
                        docAccessProds.put("free");
                    }

                    // Field order after the group id: valid-issue flag, token flag, products,
                    // preview flag, start time, auto-login.
                    EventTracker.getInstance().trackEvent(TRACKING_ISSUE_DOWNLOAD_COMPLETE, autoIssue ? 1 : 0, tmpIssue.getId(), tmpIssue.getGroupId(), validIssue ? 1 : 0, downloadTokenValid ? 1 : 0, docAccessProds, down.isPreview() ? 1 : 0, mDownloadStartTimesTimestamps.get(down.getId(), App.get().currentTimeSeconds()), getAutoLoginParameter());

                }
                else if (ds.isFailed())
                {
                    ZipDownload down = (ZipDownload) ds.getDownload();
                    Issue tmpIssue = App.get().getCurrentAppContext().getPageConfig().getDocument(down.getId());
                    boolean downloadTokenValid = Issue.isTokenValid(down.getToken());

                    boolean autoIssue = mAutoDownloadInitiatedIssueIds.contains(tmpIssue.getId()) && !App.get().isSessionActive();
                    if (!downloadTokenValid)
                    {
                        mAutoDownloadInitiatedIssueIds.remove(tmpIssue.getId());
                    }
                    // The error text sent is whatever down.getSecret() returns.
                    String error = down.getSecret();

                    String network = "UNKNOWN";
                    ConnectionType conType = App.get().getNetworkPolicy().getConnectionType();
                    if (conType == ConnectionType.WIFI)
                    {
                        network = "WIFI";
                    }
                    else if (conType == ConnectionType.MOBILE)
                    {
                        network = "3G";
                    }
                    // Here the token flag takes the slot that the queued event uses for the
                    // valid-issue flag, and the network label follows the error.
                    EventTracker.getInstance().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED, autoIssue ? 1 : 0, tmpIssue.getId(), tmpIssue.getGroupId(), downloadTokenValid ? 1 : 0, error, network, down.isPreview() ? 1 : 0, mDownloadStartTimesTimestamps.get(down.getId(), App.get().currentTimeSeconds()), getAutoLoginParameter());
                }
            }
            catch (Throwable t)
            {

            }
        }
        return true;
    }

    /**
     * JSON payload for purchase events. It starts with a transaction id, with is_restored and
     * is_renewal both set to the string "0". The setters add optional fields and return this for
     * chaining.
     */
    public static class PurchaseData extends JSONObject
    {
        public PurchaseData(String transactionId)
        {
            try
            {
                this.put("transaction_id", transactionId);
                this.put("is_restored", "0");
                this.put("is_renewal", "0");
            }
            catch (Throwable t)
            {

            }
        }

        /**
         * A null argument leaves the object unchanged, so the key stays absent rather than being
         * stored as null; the other setters follow the same rule.
         */
        public PurchaseData setAmount(String amount)
        {
            if (amount == null)
            {
                return this;
            }
            try
            {
                this.put("amount", amount);
            }
            catch (Throwable t)
            {

            }
            return this;
        }

        public PurchaseData setCurrency(String currency)
        {
            if (currency == null)
            {
                return this;
            }
            try
            {
                this.put("currency", currency);
            }
            catch (Throwable t)
            {

            }
            return this;
        }

        public PurchaseData setOriginalStoreProduct(String originalStoreProduct)
        {
            if (originalStoreProduct == null)
            {
                return this;
            }
            try
            {
                this.put("original_store_product", originalStoreProduct);
            }
            catch (Throwable t)
            {

            }
            return this;
        }
    }

    /**
     * Purchase categories. determinePurchaseType can return six of them, while AUTORENEWAL and
     * BUNDLE appear only when a caller passes them to trackPurchase.
     */
    public static enum PurchaseType
    {
        ABO, AUTORENEWAL, BUNDLE, COUPON, FREEISSUE, PRINTABO, PROBEABO, SINGLE
    }

}
