/*
 * Queues push-related requests and sends them on a shared scheduled executor, and it also reads or
 * updates per-device channel switches over HTTP. addToQueue stacks requests and starts a
 * QueueFlushTask at most once per 2000 ms window. A flush detaches the whole queue, dispatches the
 * ready requests and requeues the rest; each dispatch requeues a failed request while attempts
 * remain. The queue is also flushed when the app-init event arrives. SwitchState objects issue
 * async HTTP requests, learn of completion through the event bus and then notify a weakly held
 * listener.
 */
package app.push;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;
import com.obnomex.util.AppDateFormat;
import com.obnomex.util.gui.ProgressProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushEventManager implements EventListener {
    public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
    private static PushEventManager mSingleton;
    /**
     * The most recent SwitchState created by getSwitchesState; each new call replaces it.
     */
    protected SwitchState mCurrSS = null;
    protected ScheduledExecutorService mExecutor = App.get().getScheduledExecutor();
    /**
     * Wall-clock time of the last scheduled flush. Starting at 0 lets the first addToQueue
     * schedule a flush immediately.
     */
    protected long mLastQueueFlush = 0;
    /**
     * Accessed under this object's lock through getQueue and addToQueue. getQueue(true) swaps in a
     * fresh deque, so a running flush owns the old one outright.
     */
    protected Deque<PushRequest> mReqQueue = new ArrayDeque();
    /**
     * Held in memory only and never shrinks, so each trackId is confirmed at most once per
     * process.
     */
    protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<>();

    /**
     * Holds one channel-switch exchange: the pending changes to send, the last parsed server
     * response, and the get and set requests in flight. The listener and progress provider are
     * weak references, so a screen that goes away stops receiving callbacks.
     */
    public static class SwitchState implements EventListener {
        public static final int OFF = 0;
        public static final int ON = 1;
        private static final String SWITCH_ID_INAPP = "inapp";
        public static final int UNDEFINED = -1;
        protected volatile P4pHttp.Request mGetStateRequest;
        protected WeakReference<ProgressProvider> mProgressProvider;
        protected JSONObject mRequestedStateChanges;
        protected JSONObject mServerResponse;
        protected SimpleDateFormat mSdf = null;
        protected volatile P4pHttp.Request mSetStateRequest;
        protected WeakReference<SwitchStateListener> mListener;

        /**
         * Registering here routes every async request completion to uiEvent, which filters events
         * by comparing their source with this object's own requests.
         */
        protected SwitchState(SwitchStateListener l, ProgressProvider progressProvider) {
            this.mListener = new WeakReference(l);
            this.mProgressProvider = new WeakReference(progressProvider);
            EventPoster.register("P4PHttp_asyncReqDone", this);
            this.mRequestedStateChanges = new JSONObject();
        }

        /**
         * Enqueues an async GET. The result arrives later through uiEvent, not as a return value.
         */
        public void loadCurrentState() {
            String udid = App.get().getApiParams().getUdid();
            String channelStateUrl = PushEventManager.get().getApiBaseUrl() + "/channels?udid=" + udid;
            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().getAppRequest(channelStateUrl);
            rb.useStringResponse();
            this.mGetStateRequest = rb.build();
            this.mGetStateRequest.enqueue();
        }

        /**
         * When a set request exists, its response decides the result; otherwise the get request's
         * response does. In both cases a parsed server response must already be present.
         */
        public boolean commOk() {
            if (this.mServerResponse == null) {
                return false;
            }
            boolean z;
            if (this.mSetStateRequest != null) {
                if (this.mSetStateRequest.getLastResponse() == null || !this.mSetStateRequest.getLastResponse().isComplete()) {
                    z = false;
                } else {
                    z = true;
                }
                return z;
            }
            if (this.mGetStateRequest == null || this.mGetStateRequest.getLastResponse() == null || !this.mGetStateRequest.getLastResponse().isComplete()) {
                z = false;
            } else {
                z = true;
            }
            return z;
        }

        /**
         * Replaces the listener and progress provider, so this save's callback goes to the new
         * pair. It sends every change recorded through setState_INAPP on this object, as a JSON
         * string in the channels header.
         */
        public void saveState(SwitchStateListener l, ProgressProvider progressProvider) {
            if (l == null || progressProvider == null) {
                throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
            }
            String udid = App.get().getApiParams().getUdid();
            String applicationId = App.get().getApiParams().getApplicationId();
            String stateChangesJson = this.mRequestedStateChanges.toString();
            String url = PushEventManager.get().getApiBaseUrl() + "/channels";
            Map<String, String> reqData = new HashMap();
            reqData.put("udid", udid);
            reqData.put("application_id", applicationId);
            reqData.put("channels", stateChangesJson);
            this.mListener = new WeakReference(l);
            this.mProgressProvider = new WeakReference(progressProvider);
            P4pHttp.RequestBuilder rb = App.get().getP4pHttp().postAppRequest(url);
            rb.addHeaders(reqData);
            rb.useStringResponse();
            this.mSetStateRequest = rb.build();
            this.mSetStateRequest.enqueue();
            progressProvider.showProgress();
        }

        public boolean statusOk() {
            // A missing status key defaults to error, so only an explicit OK passes.
            return commOk() && this.mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
        }

        public String getErrorMsg() {
            if (this.mServerResponse == null) {
                return null;
            }
            return this.mServerResponse.optString("error", null);
        }

        public String getApplicationId() {
            if (this.mServerResponse == null) {
                return null;
            }
            return this.mServerResponse.optString("application_id");
        }

        /**
         * The date format is created on first use and then reused. A missing currentDate gives an
         * empty string, which fails to parse and yields null.
         */
        public Date getCurrentDate() {
            if (this.mServerResponse == null) {
                return null;
            }
            Date date;
            try {
                if (this.mSdf == null) {
                    this.mSdf = new AppDateFormat("dd.MM.yyyy");
                }
                date = this.mSdf.parse(this.mServerResponse.optString("currentDate"));
            } catch (ParseException e) {
                date = null;
            }
            return date;
        }

        public int getState_INAPP() {
            if (this.mServerResponse == null) {
                return UNDEFINED;
            }
            // UNDEFINED covers both "no response" and a missing key.
            return this.mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
        }

        /**
         * Records ON (1) or OFF (0) under the inapp key. Nothing is sent until saveState, and
         * returning this allows chained calls.
         */
        public SwitchState setState_INAPP(boolean on) {
            try {
                this.mRequestedStateChanges.put(SWITCH_ID_INAPP, on ? ON : OFF);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Calls the same listener method as requestSuccess. The listener tells the two outcomes
         * apart with commOk, statusOk and getErrorMsg.
         */
        protected void requestFailed() {
            SwitchStateListener outerListener = this.mListener.get();
            if (outerListener != null) {
                outerListener.onSwitchStateChanged(this);
            }
        }

        protected void requestSuccess() {
            SwitchStateListener outerListener = this.mListener.get();
            if (outerListener != null) {
                outerListener.onSwitchStateChanged(this);
            }
        }

        @Override
        public boolean uiEvent(String eventId, Object source) {
            boolean z = true;
            if (this.mListener.get() == null || this.mProgressProvider.get() == null) {
                z = false;
            }
            ProgressProvider pp = this.mProgressProvider.get();
            P4pHttp.Response resp;
            // A finished get clears the set request so that commOk judges the get; a finished set
            // does the reverse.
            if (z && source == this.mGetStateRequest) {
                this.mSetStateRequest = null;
                if (pp != null) {
                    pp.hideProgress();
                }
                resp = this.mGetStateRequest.getLastResponse();
                if (resp.isComplete()) {
                    try {
                        // If the body is not valid JSON, or the listener throws inside
                        // requestSuccess, the exception is swallowed and control falls through to
                        // requestFailed. A parse failure leaves any earlier response in place.
                        this.mServerResponse = new JSONObject(resp.getBody());
                        requestSuccess();
                        return z;
                    } catch (Throwable th) {
                    }
                }
                requestFailed();
            } else if (z && source == this.mSetStateRequest) {
                this.mGetStateRequest = null;
                if (pp != null) {
                    pp.hideProgress();
                }
                resp = this.mSetStateRequest.getLastResponse();
                if (resp.isComplete()) {
                    try {
                        this.mServerResponse = new JSONObject(resp.getBody());
                        requestSuccess();
                        return z;
                    } catch (Throwable th2) {
                    }
                }
                requestFailed();
            }
            return z;
        }
    }

    /**
     * Runs one send of a request on the executor.
     */
    protected class PushDispatchTask implements Runnable {
        PushRequest mReq;

        PushDispatchTask(PushRequest r) {
            this.mReq = r;
        }

        public void run() {
            try {
                if (!this.mReq.send()) {
                    PushRequest pushRequest = this.mReq;
                    // Example: with attemptsLeft 3, the first two failures leave 2 and then 1, and
                    // each requeues the request. The third failure leaves 0 and drops it. With the
                    // default of 1, a single failure drops the request.
                    int i = pushRequest.attemptsLeft - 1;
                    pushRequest.attemptsLeft = i;
                    if (i > 0) {
                        PushEventManager.this.addToQueue(this.mReq);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    protected class QueueFlushTask implements Runnable {
        public void run() {
            try {
                // Taking the queue with clear=true means requests requeued inside this loop land
                // in the new deque, so the loop ends after one pass over what it detached.
                Deque<PushRequest> queue = PushEventManager.this.getQueue(true);
                PushRequest request = queue.isEmpty() ? null : queue.pollFirst();
                while (request != null) {
                    if (request.isReady()) {
                        PushDispatchTask task = new PushDispatchTask(request);
                        PushEventManager.this.mExecutor.execute(task);
                    } else {
                        // A request that is not ready goes back through addToQueue and waits for a
                        // later flush.
                        PushEventManager.this.addToQueue(request);
                    }
                    request = queue.isEmpty() ? null : queue.pollFirst();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public interface SwitchStateListener {
        void onSwitchStateChanged(SwitchState switchState);
    }

    protected PushEventManager() {
        EventPoster.register("evAppInitDone", this);
    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static PushEventManager get() {
        if (mSingleton == null) {
            mSingleton = new PushEventManager();
        }
        return mSingleton;
    }

    private synchronized Deque<PushRequest> getQueue(boolean clear) {
        Deque<PushRequest> result;
        result = this.mReqQueue;
        if (clear) {
            this.mReqQueue = new ArrayDeque();
        }
        return result;
    }

    /**
     * push adds at the head and the flush polls from the head, so the newest request is handled
     * first. Example: if a flush was scheduled at time T, an add at T+1500 ms only queues its
     * request. That request waits until an add after T+2000 ms or the init event starts another
     * flush.
     */
    protected synchronized void addToQueue(PushRequest request) {
        this.mReqQueue.push(request);
        App.get();
        if (System.currentTimeMillis() - this.mLastQueueFlush > 2000) {
            App.get();
            this.mLastQueueFlush = System.currentTimeMillis();
            this.mExecutor.execute(new QueueFlushTask());
        }
    }

    @Override
    public boolean uiEvent(String eventId, Object source) {
        boolean exec = false;
        if (eventId.equals("evAppInitDone")) {
            this.mExecutor.execute(new QueueFlushTask());
            exec = true;
        }
        return exec;
    }

    /**
     * Any exception while reading the settings yields null.
     */
    public String getApiBaseUrl() {
        String la_Result = null;
        try {
            la_Result = App.get().getCurrentAppContext().getSettings().getP4pLifeApiUrl();
        } catch (Throwable th) {
        }
        return la_Result;
    }

    public String getInAppMessagesUrl() {
        return getApiBaseUrl() + "/msg/inappmsg/get";
    }

    public String getInAppMessagesConfirmUrl() {
        return getApiBaseUrl() + "/msg/inappmsg/confirm";
    }

    /**
     * If loadCurrentState throws, the listener is told synchronously through requestFailed, the
     * progress indicator is never shown, and mCurrSS is cleared.
     */
    public void getSwitchesState(SwitchStateListener l, ProgressProvider progressProvider) {
        if (l == null || progressProvider == null) {
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        }
        this.mCurrSS = new SwitchState(l, progressProvider);
        try {
            this.mCurrSS.loadCurrentState();
            progressProvider.showProgress();
        } catch (Throwable th) {
            this.mCurrSS.requestFailed();
            this.mCurrSS = null;
        }
    }

    /**
     * Returns true when the intent carries a non-null payload that parses as JSON, even if it has
     * no trackId or its trackId was already confirmed. A parse error leaves the result false.
     */
    public boolean processPushOpen(Activity activity, Intent intent) {
        boolean handled = false;
        if (intent == null) {
            return handled;
        }
        try {
            if (intent.hasExtra("extraNotificationAction")) {
                String jsonEncodedPayload = intent.getStringExtra("extraNotificationAction");
                if (jsonEncodedPayload != null) {
                    String trackId = new JSONObject(jsonEncodedPayload).optString("trackId", null);
                    // Example: opening the same notification twice queues one PushConfirmRequest,
                    // and the second open is still reported as handled.
                    if (!(trackId == null || this.mProcessedPushOpenTrackIds.contains(trackId))) {
                        this.mProcessedPushOpenTrackIds.add(trackId);
                        addToQueue(new PushConfirmRequest(trackId));
                    }
                    handled = true;
                }
            }
        } catch (Throwable th) {
        }
        return handled;
    }
}
