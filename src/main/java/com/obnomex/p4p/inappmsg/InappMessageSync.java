/*
 * Keeps in-app messages in step with a backend. fetchMessages posts to the fetch endpoint, and
 * FetchResponseHandler stores the returned messages and downloads each HTML message's index.html.
 * Confirm requests are sent on construction for dismissed messages and by resendMessage.
 * ConfirmResponseHandler handles them by marking the message confirmed and synced. Both handlers
 * write to the shared InappMessageStore, save it, and announce results through EventPoster events.
 * Every request is enqueued asynchronously, so results arrive only through those handlers. Message
 * content lives under a lazily created cache folder that InappMessage also uses.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4pHttp;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for the in-app messaging framework.
 *
 * <p>This component is used to synchronize in-app messages with the backend and to fetch their content.
 * It maintains a local collection of all messages and also stores the HTML content attached to the messages for offline usage.
 * Additionally, it confirms messages it has processed with the backend.</p>
 */
public class InappMessageSync {

    /**
     * Keeps messages for the cacheDuration given to the constructor; both response handlers add to
     * it and save it.
     */
    private InappMessageStore messageStore;
    /**
     * While this is false, the public methods do nothing or return an empty list; the constructor
     * sets it to true.
     */
    private boolean active = false;
    private String fetchEndpoint;
    private String confirmEndpoint;

    /**
     * Static, so one folder is shared by all instances; getCacheDirectory creates it on first use.
     */
    private static File cacheDirectory;

    /**
     * Creates a new instance.
     *
     * @param fetchEndpoint   The API endpoint used for fetching the messages
     * @param confirmEndpoint The API endpoint used for confirming messages
     * @param cacheDuration   How long the message store keeps information about messages
     */
    public InappMessageSync(String fetchEndpoint, String confirmEndpoint, int cacheDuration) {
        this.messageStore = new InappMessageStore(cacheDuration);
        this.fetchEndpoint = fetchEndpoint;
        this.confirmEndpoint = confirmEndpoint;
        this.active = true;

        App app = App.get();
        String udid = App.get().getApiParams().getUdid();
        String appId = app.getAppConfig().getApplicationId();

        // confirm previously dismissed messages
        for (InappMessage msg : messageStore.getDismissedMessages()) {
            // Each confirm request gets its own header map, which carries the message id plus the
            // common API parameters added below.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("applicationId", appId);
            headers.put("udid", udid);
            headers.put("msgId", "" + msg.getId());
            app.getApiParams().addCommonParams(headers);

            // The second argument is an HTTP client authenticated with the app config credentials.
            // On success, ConfirmResponseHandler marks the message confirmed and synced.
            P4pHttp.RequestBuilder builder = app.getP4pHttp().postRequest(this.confirmEndpoint, createRequestParams());
            builder.addHeaders(headers);
            builder.setProcessor(new ConfirmResponseHandler(msg));
            builder.build().enqueue();
        }
    }

    /**
     * @return A handle to the folder where in-app messaging content is stored
     */
    public static File getCacheDirectory() {
        // Once the field is set, later calls return the cached File without checking that the
        // folder still exists.
        if (cacheDirectory == null) {
            App app = App.get();
            cacheDirectory = new File(app.getStorageProvider().getFilesFolder(), "inappmsgs");

            if (!cacheDirectory.exists())
                cacheDirectory.mkdirs();

            // A second mkdirs() attempt runs when the path is not a directory; the File is
            // returned either way.
            if (!cacheDirectory.isDirectory())
                cacheDirectory.mkdirs();
        }

        return cacheDirectory;
    }

    /**
     * Despite its name, this returns an HTTP client authenticated with the HTTP username and
     * password from the app config. The confirm and fetch requests use it; the HTML content
     * downloads do not.
     */
    static OkHttpClient createRequestParams() {
        P4pHttp p4pHttp = App.get().getP4pHttp();
        return p4pHttp.getAuthClient(App.get().getAppConfig().getHttpUsername(), App.get().getAppConfig().getHttpPassword());
    }

    /**
     * Marks the message as not to be resent and confirms it with the backend again.
     *
     * @param msg The message to be sent to the backend again.
     */
    public void resendMessage(InappMessage msg) {
        if (!active)
            return;

        String udid = App.get().getApiParams().getUdid();
        String appId = App.get().getAppConfig().getApplicationId();

        // resend=false goes into the message's JSON before the request, so it is persisted when
        // the confirm handler saves the store.
        msg.setResend(false);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("applicationId", appId);
        headers.put("udid", udid);
        headers.put("msgId", "" + msg.getId());
        App.get().getApiParams().addCommonParams(headers);

        P4pHttp.RequestBuilder builder = App.get().getP4pHttp().postRequest(this.confirmEndpoint, createRequestParams());
        builder.addHeaders(headers);
        builder.setProcessor(new ConfirmResponseHandler(msg));
        builder.build().enqueue();
    }

    /**
     * Contacts the backend to retrieve new in-app messages. Received messages are stored locally and
     * the content of HTML messages is downloaded.
     */
    public void fetchMessages() {
        if (!active)
            return;

        String udid = App.get().getApiParams().getUdid();
        String appId = App.get().getAppConfig().getApplicationId();

        // Unlike confirm requests, the fetch carries no msgId header.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("applicationId", appId);
        headers.put("udid", udid);
        App.get().getApiParams().addCommonParams(headers);

        P4pHttp.RequestBuilder builder = App.get().getP4pHttp().postRequest(this.fetchEndpoint, createRequestParams());
        builder.addHeaders(headers);
        builder.setProcessor(new FetchResponseHandler());
        builder.build().enqueue();
    }

    /**
     * @return The pending messages, or an empty list if this component is not active.
     */
    public List<InappMessage> getMessages() {
        // A new empty list each time, so callers can modify it without touching any state.
        if (!active)
            return new ArrayList<InappMessage>(1);

        return messageStore.getPendingMessages();
    }

    private class FetchResponseHandler extends P4pHttp.StringProcessor {
        FetchResponseHandler() {
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response response) {
            super.processResponse(response);

            // An empty or missing body leaves the response untouched and changes nothing locally.
            if ((response != null) && (response.getBody() != null) && (response.getBody().length() > 0)) {
                try {
                    // The body must be a JSON array whose first element holds "status" and, when
                    // that is "ok" in any letter case, a "messages" array.
                    JSONArray a = new JSONArray(response.getBody());
                    JSONObject result = a.getJSONObject(0);
                    if (result.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray messages = result.getJSONArray("messages");
                        ArrayList msgs = new ArrayList();

                        // All messages are built before any reaches the store. One malformed
                        // entry, whose missing field makes InappMessage throw a JSONException,
                        // aborts the whole batch with nothing stored.
                        for (int i = 0; i < messages.length(); ++i) {
                            JSONObject jsonMessage = messages.getJSONObject(i);
                            InappMessage msg = new InappMessage(jsonMessage);
                            msgs.add(msg);
                        }

                        Iterator<InappMessage> itMsgs = msgs.iterator();

                        while (itMsgs.hasNext()) {
                            InappMessage msg = itMsgs.next();
                            // InappMessage equality compares only the id, so a message the store
                            // already holds is updated rather than added twice.
                            if (messageStore.containsMessage(msg)) {
                                messageStore.updateMessage(msg);
                            } else {
                                messageStore.addMessage(msg);
                            }
                        }

                        // Saved once after the whole batch, before any content download starts.
                        messageStore.save();

                        // download the content of HTML messages
                        itMsgs = msgs.iterator();
                        while (itMsgs.hasNext()) {
                            final InappMessage msg = itMsgs.next();

                            if (msg.getType().equals("HTML")) {
                                // make sure we download the index file
                                try {
                                    // Each message's download has its own try, so a failure for
                                    // one is swallowed and the remaining downloads are still
                                    // enqueued.
                                    File dir = msg.getDirectory();
                                    if (!dir.isDirectory()) dir.mkdirs();
                                    File out = new File(dir, "index.html");
                                    // An empty placeholder is created at once.
                                    // InappMessage.getContentUrl treats a zero-length index.html
                                    // as missing, so no content is shown until the download fills
                                    // it.
                                    if (!out.exists()) out.createNewFile();
                                    App app = App.get();
                                    // For HTML messages the message text is the content URL; the
                                    // common API parameters are appended to it.
                                    Uri url = app.getApiParams().appendCommonParams(Uri.parse(msg.getMessageText()));
                                    P4pHttp p4pHttp = app.getP4pHttp();
                                    // The content is fetched with a plain client from
                                    // createClient(), not the authenticated one.
                                    P4pHttp.RequestBuilder builder = p4pHttp.getRequest(url, p4pHttp.createClient());
                                    builder.setProcessor(new P4pHttp.FileDownloadProcessor(out) {
                                        @Override
                                        public P4pHttp.Response processResponse(P4pHttp.Response rsp) {
                                            super.processResponse(rsp);

                                            // The content event fires only for a completed
                                            // download and carries the message itself.
                                            if (rsp != null && rsp.isComplete()) {
                                                EventPoster.post("evInappMessageContentUpdated", msg);
                                            }

                                            return rsp;
                                        }
                                    });
                                    builder.build().enqueue();
                                } catch (Throwable e) {

                                }
                            }
                        }

                        // Posted once the store is saved and the downloads are queued, not when
                        // they finish; listeners receive this sync instance.
                        EventPoster.post("evInappMessagesUpdated", InappMessageSync.this);
                    } else {
                        // A non-ok status records the server's "error" text as the processing
                        // error and leaves the store unchanged; a missing "error" key throws a
                        // JSONException, which is caught below.
                        String error = result.getString("error");
                        response.setProcessingError(new Exception(error));
                    }
                } catch (JSONException e) {
                    response.setProcessingError(e);
                }
            }

            return response;
        }
    }

    private class ConfirmResponseHandler extends P4pHttp.StringProcessor {
        private InappMessage message;

        public ConfirmResponseHandler(InappMessage msg) {
            this.message = msg;
        }

        @Override
        public P4pHttp.Response processResponse(P4pHttp.Response response) {
            super.processResponse(response);

            if ((response != null) && (response.getBody() != null) && (response.getBody().length() > 0)) {
                try {
                    JSONArray a = new JSONArray(response.getBody());

                    JSONObject result = a.getJSONObject(0);

                    // The message is marked confirmed and synced and the store is saved as soon as
                    // the body parses, before the status is checked. A non-ok status therefore
                    // still leaves the message confirmed locally; only the outcome below differs.
                    message.setConfirmed(true);
                    message.setSync(true);

                    // Adds the message when the store lacks it, so confirming works for messages
                    // that were never stored.
                    if (!messageStore.containsMessage(message))
                        messageStore.addMessage(message);

                    messageStore.save();

                    if (result.getString("status").equalsIgnoreCase("ok")) {
                        // Listeners receive the confirmed message.
                        EventPoster.post("evInappMessagesConfirmed", message);
                    } else {
                        String error = result.getString("error");
                        response.setProcessingError(new Exception(error));
                    }
                } catch (JSONException e) {
                    response.setProcessingError(e);
                }
            }

            return response;
        }
    }
}
