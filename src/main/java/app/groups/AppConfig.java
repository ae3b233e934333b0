/*
 * Wraps the server-sent JSON configuration held in the inherited `result` object and turns its
 * keys into typed getters for URLs, flags, ids and timestamps. A missing key yields null or a
 * fixed default. Several derived values (parsed dates, hello and in-app message objects, template
 * URL, PDF URL prefixes) are built on first use and kept in fields. When the loader hands over an
 * array, `arrayToObject` picks the entry whose `appId` matches the running application and throws
 * otherwise. `readOptimized` and `writeOptimized` store the whole object as one `writeUTF` string.
 */
package app.groups;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.JsonStreamLoader;
import com.obnomex.p4p.inappmsg.InappMessageSync;
import com.obnomex.util.AppDateFormat;

import app.push.PushEventManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds serverside configuration for Android App
 */
public class AppConfig extends JsonStreamLoader {
    /**
     * Shared parser for the server timestamps read by the three `...Updated` getters, pattern
     * year-month-day hour:minute:second.
     */
    private static final SimpleDateFormat dateFormat = new AppDateFormat("yyyy-MM-dd HH:mm:ss");
    protected String appId;
    private Date categoriesUpdated;
    private Date advertisementsUpdated;
    private Date pdfPlacesUpdated;
    private HelloMessages helloMessage;
    private InappMessageSync inAppMessage;
    private String avTemplateUrl;
    private String pdfPlaceCoverBaseUrl;
    private String pdfPlaceThumbBaseUrl;
    /**
     * Holds the PDF file URL pattern after its first build. The trailing `%d/%d/%s` slots are left
     * for the caller to fill with `String.format`.
     */
    protected String pdfFileUrlFormat = null;

    public String getP4pLifeApiUrl() {
        return result.optString("p4plifeApiUrl", null);
    }

    /**
     * Returns a fresh empty object rather than null when `parameters` is absent, so callers can
     * read from it without a null check.
     */
    public JSONObject getParameters() {
        if (result.has("parameters"))
            return result.optJSONObject("parameters");
        else
            return new JSONObject();
    }

    public AppConfig() {
        super();
        categoriesUpdated = null;
        advertisementsUpdated = null;
        pdfPlacesUpdated = null;
        helloMessage = null;
        inAppMessage = null;
        avTemplateUrl = null;
        pdfPlaceCoverBaseUrl = null;
        pdfPlaceThumbBaseUrl = null;

        // The application id comes from the global app config, so that config must be ready before
        // this constructor runs. `arrayToObject` uses the id to choose the matching server entry.
        this.appId = App.get().getAppConfig().getApplicationId();
    }

    public synchronized Date getPdfPlacesUpdated() {
        // A parsed date is cached. A missing key returns null without caching, so the key is
        // looked up again on the next call.
        if (pdfPlacesUpdated == null) {
            try {
                String d = result.optString("pdfPlacesJSONUpdate", null);
                if (d == null)
                    return null;
                pdfPlacesUpdated = dateFormat.parse(d);
            } catch (ParseException pe) {
                // An unparsable timestamp is cached as the epoch, so it counts as older than any
                // real update time and is not parsed again.
                pdfPlacesUpdated = new Date(0);
            }
        }
        return pdfPlacesUpdated;
    }

    public String getPubPdfPlacesZipUrl() {
        return result.optString("pubPdfPlacesJSONZIP", null);
    }

    public JSONObject getSettings() {
        return result.optJSONObject("settings");
    }

    public String getPdfFileUrl() {
        // Built once and then reused. The company id comes from the current app context's
        // settings, not from this config's `companyId`.
        if (pdfFileUrlFormat == null)
            pdfFileUrlFormat = App.get().getAppConfig().getPlatformBaseUrlProd() + "/pdf/published/company/" + App.get().getCurrentAppContext().getSettings().getCompanyId() + "/pdfplace/%d/files/%d/%s";
        return pdfFileUrlFormat;
    }

    public String getPaymentsBuyUrl() {
        return result.optString("paymentsBuyV2", null);
    }

    public String getCouponCheckUrl() {
        return result.optString("couponCheck", null);
    }

    public String getPaymentsListUrl() {
        return result.optString("paymentsList", null);
    }

    public boolean isProbeAboOncePerApp() {
        // Only the text "1" counts as true. `optString` turns a numeric 1 into "1", while a
        // boolean true becomes "true" and yields false.
        return result.optString("probeAboOncePerApp", "0").equals("1");
    }

    public String getPaymentsProbeAboUrl() {
        return result.optString("paymentsProbeAbo", null);
    }

    public String getPushServerUrl() {
        final String url = result.optString("pushServerUrl", null);
        return url == null ? null : url.replace("http:", "https:");
    }

    @Override
    public void readOptimized(long size, InputStream in) throws IOException, JSONException {
        final DataInputStream s = new DataInputStream(in);

        if (size < 20 * 1024 * 1024) {
            this.result = new JSONObject(s.readUTF());
        } else {
            this.result = new JSONObject(s.readUTF());
        }
    }

    @Override
    public void writeOptimized(OutputStream os) throws IOException {
        final DataOutputStream s = new DataOutputStream(os);
        final String json = this.result.toString();

        // `writeUTF` writes a two-byte length prefix, so it throws `UTFDataFormatException` when
        // the modified UTF-8 form of the JSON exceeds 65535 bytes. `readOptimized` reads the same
        // format back with `readUTF`.
        s.writeUTF(json);
    }

    @Override
    protected JSONObject arrayToObject(final JSONArray array) {
        try {
            final int num = array.length();
            // A single entry must carry the current appId. If it does not, the thrown exception
            // makes the caller load the data again instead of using another app's config.
            if (num == 1) {
                // check if this is still valid appId
                // if not - throw exception to force reload of data
                final JSONObject obj = array.getJSONObject(0);
                if (!obj.optString("appId", "").equals(appId)) {
                    throw new IllegalStateException();
                }
                return obj;
            } else {
                // With several entries the first one whose appId matches wins. An empty array also
                // falls through to the exception below.
                for (int i = 0; i < array.length(); i++) {
                    // loop through array to find matching appId
                    final JSONObject obj = array.getJSONObject(i);
                    if (obj.optString("appId", "").equals(appId)) {
                        return obj;
                    }
                }
            }
            throw new IllegalStateException();
        } catch (JSONException e) {
            // `JSONException` is checked, and this override cannot declare it, so it is rethrown
            // unchanged through `sneakyThrow`.
            throw sneakyThrow(e);
        }
    }

    public String getAppIdUrl() {
        return result.optString("getAppIdUrl", null);
    }

    public String getRegisterDeviceUrl() {
        return result.optString("registerDeviceUrl", null);
    }

    public String getResetAppIdUrl() {
        return result.optString("resetAppIdUrl", null);
    }

    public String getSetResetFlagUrl() {
        return result.optString("setResetFlagUrl", null);
    }

    public String getUnregisterDeviceUrl() {
        return result.optString("unregisterDeviceUrl", null);
    }

    public String getPdfCoverUrl(boolean big, int placeId, int pdfFileId) {
        if (pdfPlaceCoverBaseUrl == null) {
            // Cached prefix uses the published path. For example, placeId 7 and pdfFileId 12 with
            // `big` set give prefix + "7/pages/12/pdf-12-page-0-cover-big.jpg".
            pdfPlaceCoverBaseUrl = App.get().getAppConfig().getPlatformBaseUrlProd() + "/pdf/published/company/" + this.getCompanyId() + "/pdfplace/";
        }
        StringBuilder urlBuilder = new StringBuilder(pdfPlaceCoverBaseUrl);
        urlBuilder.append(placeId);
        urlBuilder.append("/pages/");
        urlBuilder.append(pdfFileId);
        urlBuilder.append("/pdf-");
        urlBuilder.append(pdfFileId);
        if (big) {
            urlBuilder.append("-page-0-cover-big.jpg");
        } else {
            urlBuilder.append("-page-0-cover.jpg");
        }
        return urlBuilder.toString();
    }

    public String getPdfThumbUrl(int placeId, int pdfFileId, int pageIndex) {
        if (pdfPlaceThumbBaseUrl == null) {
            // Unlike the cover URL, the thumbnail prefix uses "/pdf/company/" without "published".
            // Page 3 of file 12 in place 7 becomes prefix +
            // "7/pages/12/pdf-12-page-3-thumb-gs.jpg".
            pdfPlaceThumbBaseUrl = App.get().getAppConfig().getPlatformBaseUrlProd() + "/pdf/company/" + this.getCompanyId() + "/pdfplace/";
        }
        StringBuilder urlBuilder = new StringBuilder(pdfPlaceThumbBaseUrl);
        urlBuilder.append(placeId);
        urlBuilder.append("/pages/");
        urlBuilder.append(pdfFileId);
        urlBuilder.append("/pdf-");
        urlBuilder.append(pdfFileId);
        urlBuilder.append("-page-");
        urlBuilder.append(pageIndex);
        urlBuilder.append("-thumb-gs.jpg");
        return urlBuilder.toString();
    }

    public synchronized Date getAdvertisementsUpdated() {
        if (advertisementsUpdated == null) {
            try {
                String d = result.optString("advertisementsJSONUpdate", null);
                if (d == null)
                    return null;
                advertisementsUpdated = dateFormat.parse(d);
            } catch (ParseException pe) {
                advertisementsUpdated = new Date(0);
            }
        }
        return advertisementsUpdated;
    }

    public String getAdvertisementsJson() {
        return result.optString("advertisementsJSON", null);
    }

    public String getAkamaiUrl() {
        return result.optString("akamaiUrl", null);
    }

    public String getAndroidStoreLink() {
        return result.optString("androidStoreLink", "");
    }

    public synchronized Date getCategoriesUpdated() {
        if (categoriesUpdated == null) {
            try {
                String d = result.optString("categoriesJSONUpdate", null);
                if (d == null)
                    return null;
                categoriesUpdated = dateFormat.parse(d);
            } catch (ParseException pe) {
                categoriesUpdated = new Date(0);
            }
        }
        return categoriesUpdated;
    }

    public String getCategoriesJson() {
        return result.optString("categoriesJSON", null);
    }

    public int getCompanyId() {
        // Returns -1 when the key is missing. The cover and thumbnail URL prefixes embed this
        // value as it stands.
        return result.optInt("companyId", -1);
    }

    public AvTemplateDocument getAvTemplate() {
        try {
            // prefer Android specific template first
            if (avTemplateUrl == null) {
                // When neither key is present, `avTemplateUrl` stays null and both keys are
                // checked again on the next call.
                avTemplateUrl = result.optString("avTemplateZipAndroidUrl", null);
                if (avTemplateUrl == null) {
                    // fall back to generic avTemplateZipUrl if no android specific variant has been set
                    avTemplateUrl = result.optString("avTemplateZipUrl", null);
                }
            }
            String url = avTemplateUrl;
            String ts = result.optString("avTemplateZipModified", null);
            // A document is built only when both a URL and the modified timestamp exist. A
            // `ParseException` from the constructor is swallowed and gives null.
            if (url != null && ts != null) {
                return new AvTemplateDocument(url, ts);
            }
        } catch (ParseException pe) {
        }
        return null;
    }

    public JSONObject getFeedbackEmail() {
        return result.optJSONObject("feedbackEmail");
    }

    public String getUpdateText() {
        return result.optString("updateText", "");
    }

    public HelloMessages getHelloMessage() {
        if (helloMessage == null) {
            try {
                // Hello messages exist only when `messageActive` is positive and a `helloMessages`
                // object is present. Any failure while building them yields null.
                boolean active = result.optInt("messageActive", 0) > 0;
                JSONObject helloMessagesJson = result.optJSONObject("helloMessages");
                // A null result is not remembered, so the checks repeat on each call until an
                // object is built.
                helloMessage = active && helloMessagesJson != null ? new HelloMessages(helloMessagesJson) : null;
            } catch (Throwable t) {
                helloMessage = null;
            }
        }

        return helloMessage;
    }

    public InappMessageSync getInAppMessage() {
        if (inAppMessage == null) {
            try {
                boolean inAppMsgEnabled = result.optBoolean("inAppMsg", false);
                if (inAppMsgEnabled) {
                    // The sync object needs both endpoints from `PushEventManager` to be
                    // non-empty. Otherwise it stays null and is retried on later calls.
                    String url = PushEventManager.get().getInAppMessagesUrl();
                    String confirmUrl = PushEventManager.get().getInAppMessagesConfirmUrl();
                    if (url != null && url.length() > 0 && confirmUrl != null && confirmUrl.length() > 0) {
                        inAppMessage = new InappMessageSync(url, confirmUrl, 1);
                    }
                }
            } catch (Throwable throwable) {
                inAppMessage = null;
            }
        }
        return inAppMessage;
    }

    public String getMinAndroidAppVersion() {
        return result.optString("minAndroidAppVersion", null);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original checked exception propagates unchanged. The
        // method never returns normally. Its `RuntimeException` return type only lets callers
        // write `throw sneakyThrow(e)`.
        throw (T) thrown;
    }
}
