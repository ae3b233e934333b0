/*
 * Downloads one zip archive to a local pack file and unpacks it into the download's folder, as an
 * AsyncTask that reports progress on a 0–1000 scale. The download manager calls startDownload(),
 * which either queues the task on the shared executor or runs it at once. doInBackground then
 * resumes or restarts the HTTP download, extracts the archive and any inner .zip entries, and
 * returns a status code. onPostExecute turns that code into listener callbacks and
 * "evIssueDirUpdate" events. Progress flows through the mCurrProgress field: the background thread
 * writes it, and onProgressUpdate reads it. A network flag, updated from monitor events through
 * uiEvent, can pause the background thread inside blockOnNetworkConditions.
 */
package app.appid.callback;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.util.FileUtils;
import com.obnomex.util.StringUtils;

import app.appid.AppIdManager;
import app.download.DownloadStatus;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer>
        implements DownloadTask, EventListener {
    private ZipDownload mZipDir;
    /**
     * A single listener set through setListener(), notified alongside the weakly held set in
     * mListeners.
     */
    private ResultCallback mListener;

    /**
     * WeakHashMap keys are held weakly, so a listener that no one else references can drop out of
     * notification without being removed.
     */
    private WeakHashMap<ResultCallback, Void> mListeners = new WeakHashMap<>();
    private WeakHashMap<DownloadTaskCallback, Object> mDownloadCompletedListeners = new WeakHashMap<>();

    /**
     * The bar is split into a download band of 900 (0.90 × 1000) and an unzip band of the
     * remaining 100.
     */
    private static final int MAX_PROGRESS = 1000;
    private static final int MAX_PROGRESS_DOWNLOAD_ZIP = (int) (MAX_PROGRESS * 0.90);
    private static final int MAX_PROGRESS_UNZIP = MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP;

    /**
     * Starts at -1 so the first onProgressUpdate always differs from it and is always delivered.
     */
    protected int mLastReportedProgress = -1;
    private int mCurrProgress;

    /**
     * mInitialFileRange and mFinalFileRange are the file positions before and after this run's
     * download, and mStartDownloadTime marks when the background work began; onPostExecute only
     * uses them for the size and time it logs.
     */
    private long mInitialFileRange;
    private long mFinalFileRange;
    private long mStartDownloadTime;

    private DownloadManager mZipDlManager;

    private boolean mCanceledWithPurge = false;
    private boolean mQueued = true;
    /**
     * Set once extraction starts; stop() checks it and does nothing while it is set, so an unzip
     * already under way is never interrupted by a pause.
     */
    private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
    private DownloadStatus mProgressIssueDirEvent;

    /**
     * Written by uiEvent on the UI thread and read by the background thread, hence atomic; false
     * makes blockOnNetworkConditions wait and makes the read loop break into its resume path.
     */
    private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);


    ZipDownloadTask(DownloadManager dm, ZipDownload source, boolean queued) {
        mZipDlManager = dm;
        mZipDir = source;
        mQueued = queued;
        // Starts the reported progress from the value that scaleProgress derives from 900, the end
        // of the download band.
        mCurrProgress = mZipDir.scaleProgress((int) (0.9 * MAX_PROGRESS));
    }

    /**
     * Maps bytes to the 0–1000 scale. Example: 450 of 1000 bytes downloaded gives 900×450/1000 =
     * 405. Once the download is complete, half of the unzipped bytes gives 100×0.5+900 = 950 for a
     * plain archive, or 50×0.5+900 = 925 when inner zips follow.
     */
    private int calcProgress(long downloadedBytes, long downloadTotal,
                             long unzippedBytes, long unzippingTotal,
                             boolean containsMasterZip) {
        if (downloadedBytes < downloadTotal) {                                  //progress is made in download stage
            return (int) ((MAX_PROGRESS_DOWNLOAD_ZIP * downloadedBytes) / downloadTotal);
        }
        // Callers pass downloadedBytes=1 and downloadTotal=1 to force this branch during
        // extraction; unzippingTotal must not be zero here.
        return (int) ((containsMasterZip ? MAX_PROGRESS_UNZIP / 2 : MAX_PROGRESS_UNZIP) * unzippedBytes / unzippingTotal + MAX_PROGRESS_DOWNLOAD_ZIP);//progress is defined by unzipped bytes, only half of the unzip range if inner zips follow
    }

    /**
     * Covers the last 50 points for the inner-zip pass. Example: 30 of 60 MB extracted gives
     * 50×30/60+950 = 975, and all of it gives 1000.
     */
    private int calcSubZipsProgres(long unzippedBytes, long unzippingTotal) {
        return (int) ((MAX_PROGRESS_UNZIP / 2 * unzippedBytes / unzippingTotal) + 950 + 0);
    }

    /**
     * Created lazily and then reused, so each progress post sends the same DownloadStatus object
     * for this download.
     */
    private DownloadStatus getDownloadProgressIssueDirEvent() {
        if (mProgressIssueDirEvent == null)
            mProgressIssueDirEvent = new DownloadStatus(getZipDir(), 4);
        return mProgressIssueDirEvent;
    }

    /**
     * The download's secret field serves as a phase marker, set before each stage in
     * doInBackground. The error event's code follows the last phase reached: 5 for the download
     * phase (or no marker), 6 while opening the archive, 7 while extracting. Any other value posts
     * a null payload.
     */
    private void postDownloadError() {
        if (getZipDir().getSecret() == null || getZipDir().getSecret().equals("DOWNLOAD FAILED"))
            EventPoster.post("evIssueDirUpdate"
                    , new DownloadStatus(getZipDir(), 5));
        else if (getZipDir().getSecret().equals("OPEN ZIP FILE"))
            EventPoster.post("evIssueDirUpdate"
                    , new DownloadStatus(getZipDir(), 6));
        else if (getZipDir().getSecret().equals("UNZIP FILE"))
            EventPoster.post("evIssueDirUpdate"
                    , new DownloadStatus(getZipDir(), 7));
        else
            EventPoster.post("evIssueDirUpdate", null);
    }

    private void postDownloadPaused() {
        EventPoster.post("evIssueDirUpdate"
                , new DownloadStatus(getZipDir(), 2));
    }

    private void postDownloadProgressUpdate() {
        EventPoster.post("evIssueDirUpdate", getDownloadProgressIssueDirEvent());
    }

    private void postDownloadStarted() {
        EventPoster.post("evIssueDirUpdate"
                , new DownloadStatus(getZipDir(), 1));
    }

    //
    //interface
    //

    public void addDownloadCompletedListener(DownloadTaskCallback listener) {
        // Null listeners are ignored; adding one that is already present has no effect, because
        // map keys are unique.
        if (listener == null) return;
        synchronized (mDownloadCompletedListeners) {
            mDownloadCompletedListeners.put(listener, null);
        }
    }

    /**
     * Unlike addDownloadCompletedListener, this does not filter out a null listener.
     */
    public synchronized void addListener(ResultCallback listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    /**
     * Waits on this object's monitor in 5‑second slices until the network flag turns true. uiEvent
     * calls notify() on a false-to-true change, which ends the wait early. wait() releases the
     * monitor, so other synchronized methods can run meanwhile. An interrupt, such as the one from
     * cancel(true), throws out of wait(), and the catch then ends the block silently.
     */
    protected synchronized void blockOnNetworkConditions() {
        Log.e("DlManager", "blockOnNetworkConditions - enter");
        try {
            while (!mNetworkProperForDownload.get())
                this.wait(5000);
        } catch (Throwable t) {
        }
        Log.e("DlManager", "blockOnNetworkConditions - exit");
    }

    public void cancel() {
        // The purge flag is set before cancelling, so the background loops, which check it as well
        // as isCancelled(), stop on either.
        mCanceledWithPurge = true;
        cancel(true);
    }

    public int getProgress() {
        return mCurrProgress;
    }

    public int getProgressMax() {
        return MAX_PROGRESS;
    }

    @Override
    public ZipDownload getZipDir() {
        return mZipDir;
    }

    public boolean isCancelledWithPurge() {
        return mCanceledWithPurge;
    }

    @Override
    protected void onPreExecute() {
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        // Seeds the flag from the current connection type, because uiEvent only updates it when a
        // network event arrives.
        mNetworkProperForDownload.set(App.get().getNetworkPolicy().getConnectionType() != NetworkPolicy.ConnectionType.NONE);

        // Runs on the UI thread before doInBackground, so listeners get the starting progress
        // before any bytes move.
        if (mListener != null)
            mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
        synchronized (mListeners) {
            // The keys are copied first so that a callback which adds or removes a listener during
            // the loop does not change the map while it is being iterated.
            ArrayList<ResultCallback> loopingListenerCopy_ref = new ArrayList<>();
            for (ResultCallback task : mListeners.keySet()) {
                loopingListenerCopy_ref.add(task);
            }
            for (ResultCallback callback : loopingListenerCopy_ref) {
                callback.onProgress(this, mCurrProgress, MAX_PROGRESS);
            }
        }
    }

    public void removeDownloadCompletedListener(DownloadTaskCallback listener) {
        if (listener == null) return;
        synchronized (mDownloadCompletedListeners) {
            // Removing a key that is absent would also be harmless; the containment check only
            // skips that call.
            if (mDownloadCompletedListeners.keySet().contains(listener))
                mDownloadCompletedListeners.remove(listener);
        }
    }

    public void removeListener(ResultCallback listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener))
                mListeners.remove(listener);
        }
    }

    public synchronized void setListener(ResultCallback listener) {
        this.mListener = listener;
    }

    /**
     * Returns false only when the task was already cancelled or when network or external storage
     * is missing. It returns true even when a queued start could not begin and the folder was
     * marked with status 2.
     */
    @Override
    public synchronized boolean startDownload() {
        if (isCancelled()) {         //already cancelled?
            postDownloadProgressUpdate();
            return false;
        }

        // Status 1 means the folder is already marked as started, so a repeated call only re-posts
        // progress and does not execute the task a second time.
        if (mZipDir.getStatus() == 1) {
            postDownloadProgressUpdate();
            return true;
        }
        if (this.mZipDlManager.isNetworkAvailable() && DownloadManager.isExternalStorageMounted()) {    //got network and storage?
            if (mQueued) {              //QUEUE DOWNLOAD
                // The queued path starts only if enqueue returns 0 and the AsyncTask has never
                // run; executeOnExecutor throws if the task is not PENDING, so this check is
                // needed.
                if (mZipDlManager.enqueue(mZipDir) == 0 && this.getStatus() == AsyncTask.Status.PENDING) {
                    mZipDir.setStatus(1); //mark queue status
                    postDownloadStarted();
                    this.executeOnExecutor(DownloadManager.executor, (Void) null);
                } else {
                    //could not be started now, mark the directory accordingly
                    mZipDir.setStatus(2);
                }
            } else {                    //PRIORITY DOWNLOAD
                // The priority path registers the folder as the active download and uses the
                // default execute() instead of the shared executor.
                if (this.getStatus() == AsyncTask.Status.PENDING) {
                    //If task is pending approve it for start
                    mZipDir.setStatus(1); //mark queue status
                    mZipDlManager.setActiveDownload(mZipDir);
                    this.execute((Void) null);
                    postDownloadStarted();
                } else if (mZipDir.getStatus() != 1) {
                    //task already started but the directory is not marked as downloading, abort it
                    cancel();
                }
            }
            // Posted on every path that got past the network and storage check, including when the
            // queued start failed.
            postDownloadProgressUpdate();
        } else {   //no network or storage
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        // Non-purging cancel: the pack file is kept, so a later start resumes from its length. The
        // folder gets status 4, and the task leaves the manager.
        if (!mUnzipInProgress.get()) {       //if the task is unzipping, stopping is pointless
            mCanceledWithPurge = false;
            cancel(true);
            mZipDir.setStatus(4);
            postDownloadPaused();
            mZipDlManager.removeTask(this);
        }
    }

    @Override
    public boolean uiEvent(String s, Object o) {
        // A finished task still receives events, so it declines them here and leaves them to other
        // listeners.
        if (this.getStatus() == Status.FINISHED)
            return false;
        if (s.equals("evNetworkMonitorStatusUpdate")) {  //catch only network flag updates from Network monitor
            boolean wasProper = mNetworkProperForDownload.get();
            mNetworkProperForDownload.set(App.get().getNetworkPolicy().getConnectionType() != NetworkPolicy.ConnectionType.NONE);
            boolean isProper = mNetworkProperForDownload.get();
            Log.e("DlManager", "ZipDownload - new network state proper for download: " + isProper);
            // Only the rise from not-proper to proper wakes the waiting thread; a fall is seen by
            // the read loop, which polls the flag.
            if (!wasProper&&isProper)
                synchronized (this){
                    this.notify();
                }
            return true;                         //event consumed
        } else
            return false;         //other events are left to other listeners
    }


//
//    DOWNLOAD TASK
//

    @Override
    protected Integer doInBackground(Void... result) {
        // Does not start until the network is usable. This is the background thread, so waiting
        // here never blocks the UI.
        blockOnNetworkConditions();
        byte[] buffer = new byte[128 * 1024];                        //128KB buffer for IO operations

        File node = mZipDir.getPackFile();
        // Resuming relies on the pack file's current length being the number of bytes already
        // received.
        long downloadedBytes = node.length();                               //get already bytes local store
        mInitialFileRange = downloadedBytes;
        mStartDownloadTime = System.currentTimeMillis();
        long downloadTotal = mZipDir.getTotalSize();                        //and total file size from mZipDir
        // A total of 0 means the size is unknown beforehand, so the whole file is fetched without
        // a Range header and the total is taken from the response.
        if (downloadTotal == 0) downloadedBytes = 0;                        //if from mZipDir is 0, make sure we sync sizes to 0 to skip resuming
        // Example: a 20,000,000‑byte total gives a 100,000‑byte step.
        long progressStep = downloadTotal * 5 / 1000;                       //report download progress every 0.5% of the expected size

        // Marks the download phase, so postDownloadError reports code 5 if this stage fails.
        mZipDir.setSecret("DOWNLOAD FAILED");

        // If the file already holds at least the expected size, downloading is skipped and the
        // code goes straight to extraction.
        if (downloadedBytes < downloadTotal || downloadTotal == 0) {   //incomplete? try downloading missing chunks
            // Each name is an alternative URL; with no list, the single current entry name is the
            // only candidate.
            String[] entryVariations = mZipDir.getNames();
            if (entryVariations == null)
                entryVariations = new String[]{mZipDir.getEntryName()};
            Response response = null;
            Request request = null;
            InputStream is = null;
            FileOutputStream os = null;
            boolean akamaiErrorDetected = false;
            String urlToken = "";
            int urlVariationIndex = 0;
            long currentStreamPosition = downloadedBytes;
            try {
                urlToken = mZipDir.getEntryName();
                // Each pass selects one URL variation; the loop ends once a stream is open or the
                // variations run out. Every exception advances the index in the catch.
                do {      //try until variations exhausted, or the stream is acquired
                    try {
                        mZipDir.selectEntry(urlVariationIndex);
                        urlToken = mZipDir.getEntryName();
                        mZipDir.writeInfo();
                        if (!node.exists()) {
                            node.createNewFile();
                        }
                        // Secure downloads switch to https and append the user's UDID, APPID and
                        // SSOID as query parameters. The separator depends on the URL: "a.zip"
                        // gets "?UDID=", "a.zip?" or "a.zip?x=1&" gets "UDID=" with no extra
                        // separator, and "a.zip?x=1" gets "&UDID=".
                        if (mZipDir.isSecure()) {
                            urlToken = urlToken.replace("http://", "https://");
                            AppIdManager.UserId userId = App.get().getAppIdManager().getUserId();
                            String NUDID = userId.udid;
                            String NAPPID = userId.appId;
                            String SSOID = userId.ssoId;
                            if (!urlToken.contains("?"))
                                urlToken += "?UDID=" + NUDID;
                            else if (urlToken.endsWith("?") || urlToken.endsWith("&"))
                                urlToken += "UDID=" + NUDID;
                            else
                                urlToken += "&UDID=" + NUDID;
                            urlToken += "&APPID=" + NAPPID;
                            urlToken += "&SSOID=" + ((SSOID != null) ? SSOID : "");
                            // Set after the first HTTP error on a secure download, so the retried
                            // request carries an extra failure parameter.
                            if (akamaiErrorDetected)
                                urlToken += "&AKAMAIFAILED=1";
                        }
                        mZipDir.setToken(urlToken);

                        Request.Builder rb = new Request.Builder();
                        rb.url(urlToken);
                        rb.header("User-Agent", App.get().getApiParams().getUserAgent());
                        // Resumes from the byte count on disk; with 0 bytes the server is asked
                        // for the whole file.
                        if (downloadedBytes > 0)            //add range header for resume
                            rb.header("Range", "bytes=" + downloadedBytes + "-");

                        request = rb.build();
                        OkHttpClient client = App.get().getP4pHttp().getDefaultClient();
                        // Checks the network again right before the request, since connectivity
                        // can drop between URL variations.
                        blockOnNetworkConditions();
                        response = ((okhttp3.internal.connection.RealCall) client.newCall(request)).execute();
                        int code = response.code();
                        // For secure downloads, 204 sets the index past the end so no further
                        // variations are tried. The stream stays null, so the method returns -2 or
                        // -1.
                        if (mZipDir.isSecure() && code == 204) {
                            //no content - stop trying further variations
                            urlVariationIndex = entryVariations.length;
                        } else {
                            if (code >= 400) {//on the first failure of a secure download retry the same url flagged as failed
                                if (!akamaiErrorDetected && mZipDir.isSecure()){
                                    akamaiErrorDetected = true;
                                    // Decrementing here cancels the catch's increment, so the same
                                    // variation is retried once with the failure flag. Example:
                                    // index 0 fails, goes to -1, and the catch brings it back to
                                    // 0. A second failure leaves the flag set, so the index moves
                                    // on to 1.
                                    urlVariationIndex--;
                                }
                                response.body().close();
                                throw new Exception("Bad HTTP response-" + code + " " + response.message());
                            }
                            // Keeps the final URL after any redirects, so resume requests go
                            // straight to it.
                            urlToken = response.request().url().toString();
                            if (downloadTotal == 0)                                //Get input file range
                                downloadTotal = response.body().contentLength();
                            // An unknown content length, which gives a negative value, is treated
                            // as 10 MB so the progress arithmetic still has a positive divisor.
                            if (downloadTotal < 0) downloadTotal = 10 * 1024 * 1024;//if size is unknown assume 10MB
                            is = response.body().byteStream(); //and read
                            urlVariationIndex++;//increase tentative url
                        }
                    } catch (Throwable t) {
                        is = null;
                        urlVariationIndex++;//increase tentative url
                    }
                } while (is == null && urlVariationIndex < entryVariations.length);
                // All variations failed: -2 if the network is gone, otherwise -1.
                if (is == null) {
                    if (!mZipDlManager.isNetworkAvailable())
                        return -2;
                    return -1;
                }
                // A server that ignores the Range header answers with the whole file (not 206).
                if (response.code() != 206) currentStreamPosition = 0;
                // Reports the starting position, for example 900 for an already complete resume or
                // 0 for a fresh download.
                mCurrProgress = calcProgress(currentStreamPosition, downloadTotal, 0, 1, false);
                publishProgress(mCurrProgress);
                long readBytesTotal = 0;
                long lastTime = System.currentTimeMillis();
                postDownloadProgressUpdate();
                // countTries limits back-to-back failed reconnects that make almost no progress.
                int countTries = 0;
                int MAX_ERROR_RETRY = 3;
                // write zip to file
                os = new FileOutputStream(node, currentStreamPosition > 0);
                // A resumed answer (206) appends to the bytes already on disk, a full one replaces
                // them; each Range header starts at the byte count already written to match.
                while (true) {
                    // Records the position at which this connection's stream began, so the catch
                    // can tell how much it delivered.
                    long startTry = currentStreamPosition;
                    try {
                        int len = is.read(buffer);
                        while (len > 0) {//write block
                            os.write(buffer, 0, len);
                            currentStreamPosition += len;
                            readBytesTotal += len;

                            //update if enough time elapsed from last or actual end detected
                            boolean progressChanged = readBytesTotal > progressStep || currentStreamPosition == downloadTotal;
                            // Progress is published only when more than a step's worth of bytes
                            // has arrived (or the end is reached) and more than 333 ms have
                            // passed, which limits UI updates.
                            if (progressChanged && System.currentTimeMillis() - lastTime > 333) {
                                lastTime = System.currentTimeMillis();
                                mCurrProgress = calcProgress(currentStreamPosition, downloadTotal, 0, 1, false);
                                publishProgress(mCurrProgress);
                                readBytesTotal = 0;
                            }

                            // The 5 ms sleep per block also sets a ceiling on throughput of about
                            // one buffer per 5 ms.
                            try {                   //give other processes a chance to get cpu cycles
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                            // An exception here routes cancellation through the catch below, which
                            // rethrows it to the outer handler.
                            if (isCancelled() || isCancelledWithPurge())
                                throw new Exception();
                            // Losing the network is turned into an IOException, so it takes the
                            // resume path below instead of ending the download.
                            if (!mNetworkProperForDownload.get())
                                throw new IOException("break on network conditions");
                            len = FileUtils.readBlock(is, buffer);
                        }
                        // A read of 0 or less is taken as the end of the stream.
                        break;          //end of stream reached
                    } catch (Throwable t) {
                        if (isCancelled() || isCancelledWithPurge())
                            throw new Exception();
                        //resume if more than a buffer was read since the last connect, else retry a limited number of times
                        boolean mustResume = currentStreamPosition - startTry > buffer.length;
                        if (mustResume) {
                            countTries = 0;
                        } else if (countTries < MAX_ERROR_RETRY) {
                            mustResume = true;
                            countTries++;
                        }
                        try {
                            is.close(); //may be error and need retry
                        } catch (Exception e) {
                        }
                        is = null;

                        // The original error goes to the outer catch, which turns it into -3, -2
                        // or -1.
                        if (!mustResume)
                            throw t;

                        // Polls connectivity every 2 s for up to 120 s. t0 also bounds the
                        // reconnect loop below, so both waits share one 120‑second budget.
                        long TIMEOUT_NET_CHECK = 120 * 1000;
                        boolean exit = App.get().getNetworkPolicy().isConnected();
                        long t0 = System.currentTimeMillis();
                        while ((!exit && (System.currentTimeMillis()-t0)<TIMEOUT_NET_CHECK)) { //wait up to 120 seconds for the network
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable t2) {
                            }
                            exit = App.get().getNetworkPolicy().isConnected();
                        }

                        // An extra 2 s pause after connectivity returns, before reconnecting.
                        try {
                            Thread.sleep(2000);
                        } catch (Throwable t4) {
                        }
                        int newCode = 0;
                        response = null;
                        // newCode stays 0 until any HTTP response arrives, so the loop retries
                        // every 2 s after a failed call until a response comes or the 120 s since
                        // t0 run out. Cancellation is checked before each attempt.
                        do {
                            blockOnNetworkConditions();
                            if (isCancelled())
                                throw new IOException("cancelled");
                            try {
                                //RETRY RESUME
                                Request.Builder rb = new Request.Builder();
                                rb.url(urlToken);
                                rb.header("User-Agent", App.get().getApiParams().getUserAgent());
                                // Requests only the bytes after those already written.
                                rb.header("Range", "bytes=" + currentStreamPosition + "-");
                                request = rb.build();

                                response = ((okhttp3.internal.connection.RealCall) App.get().getP4pHttp().getDefaultClient().newCall(request)).execute();
                                newCode = response.code();
                            } catch (Throwable t2) {
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable t3) {
                                }
                            }
                        } while (newCode < 100 && System.currentTimeMillis() - t0 < TIMEOUT_NET_CHECK);
                        // Error statuses end the download through the outer catch.
                        if (newCode >= 400)
                            throw new Exception("Bad HTTP response-" + newCode + " " + response.message());

                        //READ AGAIN
                        is = response.body().byteStream();
                        // the whole file again: it replaces what was written
                        if (newCode != 206) {
                            // A non-206 answer is the whole file again, so the file is cut to zero
                            // and writing restarts at position 0; the output stream stays open for
                            // the new bytes.
                            os.getChannel().truncate(0);
                            currentStreamPosition = 0;
                        }
                    }
                }
            } catch (Throwable t) {
                // A cancelled task returns 1. AsyncTask passes a cancelled task's result to
                // onCancelled instead of onPostExecute.
                if (isCancelled())
                    return 1;
                //must release prio task to resume any started other
                mZipDir.releaseTask();
                //Check external file mounted
                if (!DownloadManager.isExternalStorageMounted())
                    return -3;
                //Check network
                if (!mZipDlManager.isNetworkAvailable())
                    return -2;
                // Failure codes are checked in order: -3 when storage is unmounted, -2 when the
                // network is unavailable, and -1 for anything else.
                return -1;
            } finally {
                // Both streams are closed on every exit from the download stage, including early
                // returns.
                try {
                    os.close();
                } catch (Exception e) {
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Recorded only when the download stage ran; onPostExecute subtracts mInitialFileRange
            // from it for the logged size.
            mFinalFileRange = currentStreamPosition;
        }
        //archive is present, unpack it
        mZipDir.setSecret("OPEN ZIP FILE");
        // From here on, stop() is ignored.
        mUnzipInProgress.set(true);
        //
        //Extract .zip archive content into the directory folder, inner .zip entries are extracted afterwards
        //
        File rawFile = node;
        // Names of inner .zip entries; when the list is not empty, a second extraction pass
        // follows.
        Vector<String> subZipNames = new Vector<>(5);
        int returnStatus;
        try {
            // Opens the archive with CP437 names first; if that throws, it falls back to the
            // platform's default ZipFile charset.
            Charset charset = Charset.forName("CP437");
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(rawFile, charset);
            } catch (Throwable t) {
                zipFile = null;
            }
            if (zipFile == null)
                zipFile = new ZipFile(rawFile);        //retry with the default charset
            Enumeration<? extends ZipEntry> zipFileEnumeration = zipFile.entries();
            // The archive opened, so any later failure is reported with code 7.
            mZipDir.setSecret("UNZIP FILE");
            long unzippingTotal = 0;
            // The first pass creates directories and sums the uncompressed sizes of file entries,
            // which are the divisor for unzip progress.
            while (zipFileEnumeration.hasMoreElements()) {
                ZipEntry entry = zipFileEnumeration.nextElement();
                if (entry.isDirectory()) {
                    File dir = new File(mZipDir.getFolder(), entry.getName());//directory is just a name
                    // An entry whose canonical path is not inside the download folder makes the
                    // extraction throw, which the final catch turns into -1 (or 1 if cancelled).
                    if (!dir.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator))
                        throw new SecurityException("zt");
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                } else {
                    if (entry.getName().endsWith(".zip")) {
                        subZipNames.add(entry.getName());
                    }
                    // getSize() can be -1 for an unknown size, which would reduce the total.
                    unzippingTotal += entry.getSize();
                }
            }
            //extract all file entries into the folder tree
            long currentZipStreamPosition = 0;
            // A fresh enumeration is needed because the first pass used up the previous one.
            zipFileEnumeration = zipFile.entries();
            long lastUpdateV = 0;
            // Cancellation is checked between entries and between blocks; a partly written file is
            // left as it is.
            while (zipFileEnumeration.hasMoreElements() && !isCancelled()) {
                ZipEntry entry = zipFileEnumeration.nextElement();
                if (!entry.isDirectory()) {
                    File file = new File(mZipDir.getFolder(), entry.getName());
                    if (!file.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator))
                        throw new SecurityException("zt");
                    if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
                    }
                    // Existing files at the same path are overwritten, not appended.
                    FileOutputStream fos = new FileOutputStream(file);          // write the current file to the destination
                    int size;
                    InputStream isx = zipFile.getInputStream(entry);
                    size = isx.read(buffer);
                    while (size > 0 && !isCancelled()) {//write multiple blocks
                        fos.write(buffer, 0, size);
                        currentZipStreamPosition += size;
                        // With inner zips pending, this pass fills only 900–950, leaving the rest
                        // for calcSubZipsProgres.
                        boolean isMultipleInternalZip = !subZipNames.isEmpty();
                        mCurrProgress = calcProgress(1, 1, currentZipStreamPosition, unzippingTotal, isMultipleInternalZip);
                        // Extraction progress is published at most about every 100 ms.
                        if (System.currentTimeMillis() - lastUpdateV > 100) {
                            publishProgress(mCurrProgress);
                            lastUpdateV = System.currentTimeMillis();
                        }
                        size = isx.read(buffer);
                    }
                    fos.close();
                }
            }
            // close the zip file
            zipFile.close();
            // The raw archive is deleted only after a complete, uncancelled extraction, so a
            // cancelled or failed unzip can be retried from the file already on disk.
            if (subZipNames.isEmpty()) {
                if (!isCancelled()) {
                    //Remove local original zip file
                    rawFile.delete();
                    mZipDir.setSecret(null);
                    // Saves the total of extracted bytes for this archive.
                    mZipDir.saveUnzippedSize(currentZipStreamPosition);
                    returnStatus = 3;
                } else {
                    returnStatus = 1;
                }
            } else {
                //unzip inner zips
                long subZipsTotal = 0;
                //open all inner zip files
                Vector<ZipFile> subZipFiles = new Vector<>(5);
                // Inner zips have already been written into the folder by the first pass; here
                // each is opened from there and its directories are created.
                Iterator<String> internalZipIterator = subZipNames.iterator();
                long totalSubZippedRead = 0;
                try {
                while (internalZipIterator.hasNext()) {
                    String name = internalZipIterator.next();
                    File subZipFile = new File(mZipDir.getFolder(), name);
                    // All inner zips stay open until extraction ends; the finally block closes
                    // each of them.
                    ZipFile subZipFileTemp = new ZipFile(subZipFile);
                    subZipFiles.add(subZipFileTemp);
                    zipFileEnumeration = subZipFileTemp.entries();
                    while (zipFileEnumeration.hasMoreElements()) {
                        ZipEntry entry = zipFileEnumeration.nextElement();
                        if (entry.isDirectory()) {
                            File dir = new File(mZipDir.getFolder(), entry.getName());//directory is just a name
                            if (!dir.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator))
                                throw new SecurityException("zt");
                            if (!dir.isDirectory()) {
                                dir.mkdirs();
                            }
                        } else {
                            // Sums the file sizes of every inner zip, which is the divisor for
                            // calcSubZipsProgres.
                            subZipsTotal += entry.getSize();
                        }
                    }
                }
                //unpack all inner zips
                Iterator<ZipFile> zipFileIterator = subZipFiles.iterator();
                while (zipFileIterator.hasNext()) {
                    ZipFile zipCurr = zipFileIterator.next();
                    zipFileEnumeration = zipCurr.entries();
                    while (zipFileEnumeration.hasMoreElements() && !isCancelled()) {
                        ZipEntry entry = zipFileEnumeration.nextElement();
                        if (!entry.isDirectory()) {
                            // Inner entries are written relative to the download folder itself,
                            // not to a folder named after the inner zip.
                            File file = new File(mZipDir.getFolder(), entry.getName());
                            if (!file.getCanonicalPath().startsWith(mZipDir.getFolder().getCanonicalPath() + File.separator))
                                throw new SecurityException("zt");
                            if (!file.getParentFile().isDirectory()) {
                                file.getParentFile().mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(file);          // write the current file to the destination
                            int size;
                            InputStream iss = zipCurr.getInputStream(entry);
                            size = iss.read(buffer);
                            while (size > 0 && !isCancelled()) {//write multiple blocks
                                fos.write(buffer, 0, size);
                                totalSubZippedRead += size;
                                // Progress moves through 950–1000 as bytes from all inner zips
                                // accumulate.
                                mCurrProgress = calcSubZipsProgres(totalSubZippedRead, subZipsTotal);
                                if (System.currentTimeMillis() - lastUpdateV > 100) {
                                    publishProgress(mCurrProgress);
                                    lastUpdateV = System.currentTimeMillis();
                                }
                                size = iss.read(buffer);
                            }
                            fos.close();
                            // A .zip found inside an inner zip is expanded into a sibling folder
                            // named with dots turned into underscores, for example "maps.zip" into
                            // "maps_zip".
                            if (file.getName().endsWith(".zip")) {//if it was a zip too, unpack it
                                FileUtils.unzip(file, new File(mZipDir.getFolder(), file.getName().replace('.', '_')), true);
                            }
                        }
                    }
                    // close the zip file
                    zipCurr.close();
                }
                } finally {
                    // Closes every opened inner zip, including the ones already closed in the
                    // loop, even when extraction throws.
                    for (ZipFile z : subZipFiles) try { z.close(); } catch (Throwable ignored) {}
                }
                //Remove inner zip files
                internalZipIterator = subZipNames.iterator();
                // Inner zip files are deleted even when extraction was cancelled.
                while (internalZipIterator.hasNext()) {
                    String name = internalZipIterator.next();
                    File subZipFile = new File(mZipDir.getFolder(), name);
                    subZipFile.delete();
                }
                if (!isCancelled()) {
                    rawFile.delete();
                    mZipDir.setSecret(null);
                    // Only the bytes from inner zips are saved here; the bytes of the outer pass
                    // are not added.
                    mZipDir.saveUnzippedSize(totalSubZippedRead);
                    returnStatus = 3;
                } else {
                    returnStatus = 1;
                }
            }
        } catch (Throwable t) {
            // The return codes match those of the download stage: 1 cancelled, -3 storage
            // unmounted, and -1 otherwise. This stage does not check the network.
            if (isCancelled())
                return 1;
            if (!DownloadManager.isExternalStorageMounted())
                return -3;
            try {
                // The computed folder size is discarded, and any failure is ignored.
                DownloadManager.getFolderSize(rawFile.getParentFile());
            } catch (Throwable t2) {
            }
            returnStatus = -1;
        }
        return returnStatus;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // When the download stage was skipped, mFinalFileRange is still 0, so the logged size
        // comes from the fields' starting values.
        long downloadTotal = mFinalFileRange - mInitialFileRange;
        long totalTime = System.currentTimeMillis() - mStartDownloadTime;
        Log.i("DlManager", StringUtils.formatSize(downloadTotal) + " downloaded(" + (integer < 0 ? "INCOMPLETE" : "COMPLETE") + ") in " + totalTime + "ms");
        // Negative codes are failures: every listener gets onStateChanged with the code, and an
        // error event for the last phase reached is posted.
        if (integer < 0) {
            if (mListener != null)
                mListener.onStateChanged(this, integer);
            synchronized (mListeners) {
                ArrayList<ResultCallback> loopingListenerCopy_ref = new ArrayList<>();
                for (ResultCallback task : mListeners.keySet()) {
                    loopingListenerCopy_ref.add(task);
                }
                for (ResultCallback callback : loopingListenerCopy_ref) {
                    callback.onStateChanged(this, integer);
                }
            }
            postDownloadError();
        } else {
            // Success clears the phase marker and sets status 3; progress listeners are told
            // first, then completion listeners, then the events are posted.
            mZipDir.setSecret(null);
            mZipDir.setStatus(3);
            if (mListener != null)
                mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
            synchronized (mListeners) {
                ArrayList<ResultCallback> loopingListenerCopy_ref = new ArrayList<>();
                for (ResultCallback task : mListeners.keySet()) {
                    loopingListenerCopy_ref.add(task);
                }
                for (ResultCallback callback : loopingListenerCopy_ref) {
                    callback.onProgress(this, mCurrProgress, MAX_PROGRESS);
                }
            }
            // Completion listeners are also snapshotted, so onTaskChanged can remove itself
            // without disturbing the iteration.
            synchronized (mDownloadCompletedListeners) {
                ArrayList<DownloadTaskCallback> loopingListenerCopy_ref = new ArrayList<>();
                for (DownloadTaskCallback task : mDownloadCompletedListeners.keySet()) {
                    loopingListenerCopy_ref.add(task);
                }
                for (DownloadTaskCallback callback : loopingListenerCopy_ref) {
                    callback.onTaskChanged(this);
                }
            }
            postDownloadProgressUpdate();
            EventPoster.post("evIssueDirUpdate"
                    , new DownloadStatus(mZipDir, 3));
        }
        // Runs on both paths, so the manager drops the task whether it failed or finished.
        mZipDlManager.removeTask(this);
    }

    @Override
    protected synchronized void onProgressUpdate(Integer... values) {
        // The value passed in is not used; listeners are given the mCurrProgress field instead.
        if (values.length > 0)
            values[0].intValue();
        // Background updates that leave progress unchanged are dropped, so listeners and the event
        // bus see each value only once in a row.
        if (mCurrProgress == mLastReportedProgress) return;//avoid spamming listeners and event posting
        mLastReportedProgress = mCurrProgress;
        if (mListener != null) {
            mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
        }
        synchronized (mListeners) {
            ArrayList<ResultCallback> loopingListenerCopy_ref = new ArrayList<>();
            for (ResultCallback task : mListeners.keySet()) {
                loopingListenerCopy_ref.add(task);
            }
            for (ResultCallback callback : loopingListenerCopy_ref) {
                callback.onProgress(this, mCurrProgress, MAX_PROGRESS);
            }
        }
        // Posts the shared progress event object after the listeners are notified.
        postDownloadProgressUpdate();
    }

}
