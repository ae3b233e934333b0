/*
 * A queued push request that reports a push message's trackId back to the push API. isReady
 * collects the base URL, application id and device udid into fields, and send reads those fields,
 * so send relies on a prior successful isReady. Equality and hash depend on trackId alone.
 */
package app.push;

import android.text.TextUtils;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppContext;
import com.obnomex.p4p.core.P4pHttp;

import app.tracking.TrackingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class PushConfirmRequest extends PushRequest {
    protected String apiBaseUrl;
    protected String applicationId;
    protected String deviceUdid;
    protected String trackId;

    /**
     * trackId may be null; equals and hashCode both handle that case.
     */
    public PushConfirmRequest(String trackId) {
        this.trackId = trackId;
    }

    @Override
    public boolean isReady() {
        // With tracking disabled the request counts as ready, and send also returns true, so the
        // queue drops it without any network call.
        if (TrackingManager.getInstance().isDisabled()) {
            return true;
        }
        try {
            apiBaseUrl = PushEventManager.get().getApiBaseUrl();
            applicationId = App.get().getApiParams().getApplicationId();
            deviceUdid = App.get().getApiParams().getUdid();
            AppContext appContext = App.get().getCurrentAppContext();
            // Any empty value or any exception returns false, which makes the flush task put the
            // request back in the queue.
            return App.get().getCurrentAppContext().allUpToDate() && appContext != null && !TextUtils.isEmpty(apiBaseUrl) && !TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(deviceUdid);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean send() {
        if (TrackingManager.getInstance().isDisabled()) {
            return true;
        }
        try {
            // The three values travel as request headers, not as a body.
            Map<String, String> reqData = new HashMap<>();
            reqData.put("applicationId", this.applicationId);
            reqData.put("udid", this.deviceUdid);
            reqData.put("trackId", this.trackId);
            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().postAppRequest(this.apiBaseUrl + "/msg/pushmsg/confirm");
            rb.addHeaders(reqData);
            P4pHttp.Response resp = rb.execute();
            // Only a complete 200 response whose first JSON array element has status OK or ERROR
            // returns true. Both statuses are final, so the request is not retried. Anything else,
            // including a parse failure, falls through to false.
            if (resp.isComplete() && resp.getStatusCode() == 200) {
                String status = new JSONArray(resp.getBody()).getJSONObject(0).getString("status");
                if (status.equalsIgnoreCase("OK")) {
                    return true;
                }
                if (status.equalsIgnoreCase("ERROR")) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean z = true;
        if (this == o) {
            return true;
        }
        // Requires the exact class, so an instance of a subclass never equals a
        // PushConfirmRequest.
        if (o == null || PushConfirmRequest.class != o.getClass()) {
            return false;
        }
        PushConfirmRequest that = (PushConfirmRequest) o;
        if (this.trackId != null) {
            z = this.trackId.equals(that.trackId);
        } else if (that.trackId != null) {
            z = false;
        }
        return z;
    }

    @Override
    public int hashCode() {
        // A null trackId hashes to 0, consistent with equals treating two null ids as equal.
        return this.trackId != null ? this.trackId.hashCode() : 0;
    }
}
