/*
 * Forwards search-result broadcasts to a listener held through a weak reference, so the receiver
 * does not keep it alive. Intermediate and final results are told apart by action suffix. An
 * update equal to the previous one is dropped, except a final empty list, which is always passed
 * on so the listener learns the search ended with no hits.
 */
package com.obnomex.audio.content.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AudioSearchResultReceiver extends BroadcastReceiver {
    private ArrayList<String> lastResults = null;
    protected WeakReference<SearchResultListener> listenerRef;

    public AudioSearchResultReceiver(SearchResultListener l){
        this.listenerRef = new WeakReference<SearchResultListener>(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().endsWith(".audio.SEARCH_RESULT_RECEIVED")||intent.getAction().endsWith(".audio.FINAL_SEARCH_RESULT_RECEIVED")){
            ArrayList<String> update = intent.getExtras().getStringArrayList("audio.search.results");

            // There is nothing to report when neither a previous list nor a new one exists.
            if(lastResults==null&&update==null){
                return;
            }
            if(lastResults!=null&&update!=null&&lastResults.equals(update)&& !(intent.getAction().endsWith(".audio.FINAL_SEARCH_RESULT_RECEIVED") && update.size() == 0)){
                return;
            }

            // Exceptions from the listener are swallowed, so a failing callback does not stop
            // lastResults being updated below.
            try {
                if (listenerRef.get() != null) {
                    if(intent.getAction().endsWith(".audio.SEARCH_RESULT_RECEIVED")){
                        listenerRef.get().onSearchResultsReceived(update);
                    }
                    else{
                        listenerRef.get().onFinalSearchResultsReceived(update);
                    }
                }
            } catch (Throwable t) {
            }

            // Updated even when the listener is gone, so the next comparison is always against
            // what was last received.
            lastResults = update;
        }
    }

    public interface SearchResultListener {
        void onSearchResultsReceived(List<String> results);

        void onFinalSearchResultsReceived(List<String> results);
    }
}
