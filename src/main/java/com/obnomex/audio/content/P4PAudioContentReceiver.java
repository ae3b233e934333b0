/*
 * Receives the JSON list of audio items that the media service broadcasts. Each object becomes an
 * AudioContentItem bound to a content resolver built from the given PDF media, and the list goes
 * to a weakly held listener. Items are built only when both a content string and a resolver exist,
 * so a receiver made with null media never delivers anything.
 */
package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.template.PdfMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentReceiver extends BroadcastReceiver {

    public interface ContentListener {
        void onContentReceived(List<AudioContentItem> content);
    }

    protected WeakReference<ContentListener> listenerRef;
    protected P4PAudioItemContentResolver resolver;

    public P4PAudioContentReceiver(ContentListener listener, PdfMedia media, int docId) {
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
        if (media != null) {
            resolver = new P4PAudioItemContentResolver(media, docId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Matches by suffix, so the action is accepted whatever application id prefix the service
        // put in front of it.
        if (intent.getAction().endsWith(".p4paudio.CONTENT_RECEIVED")) {
            String content = intent.getExtras().getString("p4paudio.content", null);
            if (content != null && resolver != null) {

                List<AudioContentItem> items = new ArrayList<>();

                try {
                    JSONArray arr = new JSONArray(content);
                    // Array entries that are not objects are skipped. Any JSON or
                    // item-construction error discards the whole batch.
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject obj = arr.optJSONObject(i);
                        if (obj != null) {
                            items.add(new AudioContentItem(obj, resolver));
                        }
                    }

                    // The listener is held weakly, so a listener no longer referenced elsewhere
                    // simply receives nothing.
                    if (listenerRef.get() != null) {
                        listenerRef.get().onContentReceived(items);
                    }
                }
                catch (Throwable e) {
                }
            }
        }
    }
}
