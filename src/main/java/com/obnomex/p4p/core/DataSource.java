package com.obnomex.p4p.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

import org.json.JSONException;

/*
### P4PLib request flow explained ##################################################################

- A data source is bound to a key; its cache files are named after that key.

- "loadFromCache" is called with a default (empty) instance. The data source will then attempt
  to load the data from the optimized cache file or, failing that, from the current cache file
  by calling the "readData" function of that instance.

- "loadFromServer" fills the instance through the request built by the request builder; the
  received data is written into the new cache file at the same time.

- the resulting instance field will become accessible from the "getData" function.

 */
public class DataSource<T extends DataSource.DataObject> implements EventListener {
    public static final String TAG = "P4PLib2";
    protected String            mKey;
    protected Class             mObjectClass;
    protected File              mOptimizedCacheFile;
    protected File              mCacheFile0;
    protected File              mCacheFile1;
    protected File              mCurrDataCacheFile;
    protected File              mNewDataCacheFile;

    protected P4pHttp.RequestBuilder       mCurrLoadRequestBuilder;
    protected P4pHttp.Request              mCurrLoadRequest;
    protected T                 mData;
    protected volatile LoadStatus      mStatus                     = LoadStatus.UNKNOWN;

    protected Date              mCurrLastModified;
    protected Date              mCacheLastModified;

    protected int               mCacheLoadTrials            = 0;
    protected int               mServerLoadTrials           = 0;

    public DataSource(String key, P4pHttp.RequestBuilder requestBuilder, Date lastModified) {
        this.mKey = key;
        this.mCurrLoadRequestBuilder = requestBuilder;
        // The date is cut to whole seconds, so that it can equal a time read back from a file's
        // last-modified value. For example, 1700000001500 ms becomes 1700000001000. Without this,
        // isUpToDate could stay false right after a download.
        long dateInSecondPrecision = lastModified.getTime() / 1000;
        this.mCurrLastModified     = new Date(dateInSecondPrecision*1000);

        final File cacheDir = App.get().getStorageProvider().getCacheFolder();
        mOptimizedCacheFile = new File(cacheDir, key + "-opt-0");
        mCacheFile0         = new File(cacheDir, key + "-0");
        mCacheFile1         = new File(cacheDir, key + "-1");
        setupFilesAndDates();
    }

    public DataSource(String key, String requestBuilderKey, Date lastModified) {
        this(key, App.get().getP4pHttp().getAppRequest(requestBuilderKey), lastModified);
    }

    /**
     * Write errors are ignored. Without an executor, this runs on the calling thread.
     */
    public void dumpOptimizedCache(final ScheduledExecutorService executor) {
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                final long t0 = System.currentTimeMillis();
                OutputStream os = null;
                try {
                    os = openOptimizedCacheOutputStream();
                    mData.writeOptimized(os);
                } catch (Throwable t) {
                } finally {
                    try { os.flush(); os.close(); } catch (Throwable t) {}
                }
            }
        };
        if (executor == null) {
            r.run();
            return;
        }

        executor.execute(r);
    }

    public int getCacheLoadTrials() {
        return mCacheLoadTrials;
    }

    public Date getCachedDate() {
        return mCacheLastModified;
    }

    public T getData() {
        return mData;
    }

    public Class getDataObjectClass() {
        return mObjectClass;
    }

    public String getKey() {
        return mKey;
    }

    public int getServerLoadTrials() {
        return mServerLoadTrials;
    }

    public LoadStatus getStatus() {
        return mStatus;
    }

    /**
     * A time of 0 means no usable cache, as set after a failed read or for a file that is missing.
     */
    public boolean isCacheAvailable() {
        return (mCacheLastModified != null) && (mCacheLastModified.getTime() > 0);
    }

    public boolean isUpToDate() {
        return ((mCacheLastModified.getTime() >= mCurrLastModified.getTime()));
    }

    public boolean loadFromCache(Executor executor) {
        T object = null;
        try {
            // This needs an earlier load that recorded mObjectClass. Without one, object stays
            // null and no load starts.
            object = (T) mObjectClass.newInstance();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return loadFromCache(object, executor);
    }

    public boolean loadFromCache(final T destinationInstance, final Executor executor) {
        //if instance is already loading (or there is no instance) return false, otherwise mark as loading
        if(this.mStatus == LoadStatus.LOADING) return false;
        if(destinationInstance == null) return false;
        // publish the new status first and only then set the data object, so that no one has to
        // sync on the reading of the status field of the object
        this.mStatus = LoadStatus.LOADING;

        mObjectClass = destinationInstance.getClass();
        mCacheLoadTrials++;

        try {
            // from now on - the different threads can communicate the state of the source via the mData object
            mData = destinationInstance;
            mData.fromCache = true;

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // the status stays LOADING until we are done - either with loaded cache or failed cache
                    mStatus = LoadStatus.LOADING;

                    final long t0 = System.currentTimeMillis();
                    InputStream is = null;
                    // we have try to laod optimized data. Even when loading of these was
                    // marked as invalid, we will still attempt to use them in case the next
                    // attempt to write data will fail, having us without regular cache.
                    // we assume m data will handle the failstate and not mark it as
                    // valid data when it is broken
                    try {
                        // When the file is missing or empty, the status stays LOADING, so the
                        // regular cache is tried next.
                        if ((mOptimizedCacheFile != null) && (mOptimizedCacheFile.length() > 0)) {
                            is = openOptimizedCacheInputStream();
                            mData.readOptimized(mOptimizedCacheFile.length(), is);
                            mStatus = LoadStatus.LOADED_CACHE;
                        }
                    } catch (Throwable t) {
                        mStatus = LoadStatus.FAILED_CACHE;
                    } finally {
                        // is is still null when the optimized file was skipped. The resulting
                        // exception from close is swallowed here.
                        try { is.close(); } catch (Throwable t) {}
                        is = null;
                    }

                    if(mStatus != LoadStatus.LOADED_CACHE){
                        try {
                            is = openCurrentDataCacheInputStream();
                            mData.readData(mCurrDataCacheFile.length(), is);
                            mStatus = LoadStatus.LOADED_CACHE;
                            mData.status = mStatus;
                        } catch (Throwable t) {
                            mStatus = LoadStatus.FAILED_CACHE;
                            // A failed cache file is set to time 0, so isCacheAvailable and the
                            // next role swap treat it as having no data.
                            FileUtils.setLastModified(mCurrDataCacheFile, 0);
                        } finally {
                            try { is.close(); } catch (Throwable t) {}
                        }
                    }


                    // if loaded through an executor - signal the result of the loading with an event
                    if (executor != null) {
                        // The event is only posted for loads that went through an executor.
                        // Synchronous callers read getStatus after the call returns.
                        EventPoster.post("evP4PDataSourceLoaded", DataSource.this);
                    }
                }
            };
            if (executor == null) {
                r.run();
            } else {
                executor.execute(r);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.mStatus = LoadStatus.FAILED_CACHE;
            return false;
        }

        // true only means a load was started. The outcome is in getStatus and, for executor loads,
        // in the event.
        return true;
    }

    public boolean loadFromServer(boolean asynchron) {
        T object = null;
        try {
            // This needs an earlier load that recorded mObjectClass, because the instance is
            // created from that class.
            object = (T) mObjectClass.newInstance();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return loadFromServer(object, asynchron);
    }

    public boolean loadFromServer(T destinationInstance, boolean asynchron) {
         //if instance is not finished loading yet - dont re-route
         if(this.mStatus == LoadStatus.LOADING) return false;
         /*publish the new status first and only then set the data object, so that no one has to
         sync on the reading of the status field of the object
         */
         this.mStatus = LoadStatus.LOADING;

         mObjectClass = destinationInstance.getClass();
         mServerLoadTrials++;
         try {
         mData = destinationInstance; /*from now on, the data object gets multithread access*/
         mData.requestTime = System.currentTimeMillis();
         mData.fromCache   = false;
         // The marker lets processResponse reach this source, so it can open the new cache file.
         mData.requestCallback = new DataSourceMarker(this);
         mCurrLoadRequestBuilder.processor = mData;
         mCurrLoadRequest = mCurrLoadRequestBuilder.build();
         if(asynchron){
             // The result arrives in uiEvent, which matches it against mCurrLoadRequest.
             EventPoster.register("P4PHttp_asyncReqDone",this);
             mCurrLoadRequest.enqueue();
         }else{
             boolean ok = mCurrLoadRequest.execute().isComplete();
             newDataLoaded(ok);
             if(ok){
                 mData.status = this.mStatus;
             }else{
                 // After a failed server load getData returns null, even if cache data was loaded
                 // before.
                 mData = null;
             }
         }
         } catch (Throwable t ) {
         t.printStackTrace();
         this.mStatus = LoadStatus.FAILED_SERVER;
         return false;
         }
         return true;
    }

    private void newDataLoaded(boolean ok) {
        if(ok){
            // Stamping the new file with the server date makes it the newer file, so
            // setupFilesAndDates swaps the roles. On failure it is set to 0, and the existing
            // current file keeps its role.
            FileUtils.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
            setupFilesAndDates(); //new data is now current
            this.mStatus = LoadStatus.LOADED_SERVER;
        }else{
            FileUtils.setLastModified(mNewDataCacheFile, 0);
            this.mStatus = LoadStatus.FAILED_SERVER;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P4PDataSource{ key=").append(mKey);
        sb.append(" class=").append(mObjectClass == null ? "null" : mObjectClass.getSimpleName());
        sb.append("-").append(getStatus().name());
        sb.append("-").append(isUpToDate()?"-UpToDate":"Old");
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean uiEvent(final String event, final Object source) {
        // Only the completion of this source's own current request is handled; events for other
        // requests return true.
        if ((source != null) && (source == mCurrLoadRequest)) {
            final P4pHttp.Request rec = (P4pHttp.Request) source;
            boolean ok = rec.lastResponse.isComplete();
            newDataLoaded(ok);
            if(ok){
                mData.status = this.mStatus;
            }else{
                mData = null;
            }
            EventPoster.post("evP4PDataSourceLoaded", DataSource.this);
            return false;
        }
        return true;
    }

    private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        if(mCurrDataCacheFile != null && mCurrDataCacheFile.exists()){
             return FileUtils.openInputStream(mCurrDataCacheFile, App.get().getAppConfig().getCachePassword().getBytes("US-ASCII"));
        }
        return null;
    }

    private OutputStream openNewDataCacheOutputStream() throws IOException {
        if(mNewDataCacheFile == null) return null;
        if(!mNewDataCacheFile.exists()) mNewDataCacheFile.createNewFile();
        return FileUtils.openOutputStream(mNewDataCacheFile, App.get().getAppConfig().getCachePassword().getBytes("US-ASCII"));
    }

    private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        if( mOptimizedCacheFile != null && mOptimizedCacheFile.exists()){
             return FileUtils.openInputStream(mOptimizedCacheFile, App.get().getAppConfig().getCachePassword().getBytes("US-ASCII"));
        }
       return null;
    }

    private OutputStream openOptimizedCacheOutputStream() throws IOException {
        if(mOptimizedCacheFile == null) return null;
        if(!mOptimizedCacheFile.exists()) mOptimizedCacheFile.createNewFile();
        return FileUtils.openOutputStream(mOptimizedCacheFile, App.get().getAppConfig().getCachePassword().getBytes("US-ASCII"));
    }


    /**
     * The two files -0 and -1 take turns: the one with the newer last-modified time holds the
     * current data, and the other is the target for the next download. A time of 0 marks a file as
     * empty or invalid. In the constructor mNewDataCacheFile is still null, so equal times (for
     * example, both 0) make -1 current and -0 the target.
     */
    private void setupFilesAndDates() {
        long t0 = 0;
        if (mCacheFile0.exists()) {
            t0 = FileUtils.getLastModified(mCacheFile0);
        }
        long t1 = 0;
        if (mCacheFile1.exists()) {
            t1 = FileUtils.getLastModified(mCacheFile1);
        }
        // Equal times after a download mean the new file was stamped with the same server date as
        // the old one. It still becomes current, and the old file is set to 0 so it cannot win the
        // next comparison.
        if(t0==t1 && mNewDataCacheFile != null){ //same or the same two zeros
            mCacheLastModified = new Date(t0);
            mCurrDataCacheFile = mNewDataCacheFile; //new data file becomes current
            mNewDataCacheFile = mCurrDataCacheFile == mCacheFile0 ? mCacheFile1 : mCacheFile0;
            FileUtils.setLastModified(mNewDataCacheFile, 0);
            return;
        }
        //the newer file is the current one
        if (t0 > t1) {
            mCacheLastModified = new Date(t0);
            mCurrDataCacheFile = mCacheFile0;
            mNewDataCacheFile  = mCacheFile1;
        } else{
            mCacheLastModified = new Date(t1);
            mCurrDataCacheFile = mCacheFile1;
            mNewDataCacheFile  = mCacheFile0;
        }
    }

    private static class TeeInputStream extends BufferedInputStream{
        protected OutputStream copyTarget;

        TeeInputStream(InputStream in, OutputStream copyTarget) {
            super(in,16384);
            this.copyTarget = copyTarget;
        }

        /**
         * Marking is disabled because a reset would replay bytes that were already copied, and the
         * cache file would then get them twice.
         */
        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void close() throws IOException {
            // This also covers readers that stop before the end of the stream, so the copy target
            // is never left open.
            super.close();
            // the copy target is already closed when the end of the stream was read
            if(copyTarget != null){
                copyTarget.flush();
                copyTarget.close();
                copyTarget = null;
            }
        }

        @Override
        public int read() throws IOException {
            // At end of stream the copy is flushed and closed, so the cache file is complete as
            // soon as the parser reaches the end.
            int i = super.read();
            if(copyTarget != null){
                if(i < 0){
                    copyTarget.flush();
                    copyTarget.close();
                    copyTarget = null;
                } else {
                    copyTarget.write(i);
                }
            }
            return i;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int i = super.read(buffer, 0, buffer.length);
            if(copyTarget != null){
                if(i < 0){
                    copyTarget.flush();
                    copyTarget.close();
                    copyTarget = null;
                } else {
                    copyTarget.write(buffer, 0, i);
                }
            }
            return i;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int i = super.read(buffer, offset, length);
            if(copyTarget != null){
                if(i < 0){
                    copyTarget.flush();
                    copyTarget.close();
                    copyTarget = null;
                } else {
                    copyTarget.write(buffer, offset, i);
                }
            }
            return i;
        }
    }


    /**
     * Returns the first source whose recorded class equals objectClass exactly, or null when none
     * does.
     */
    public static <T> DataSource getByClass(List<DataSource> list, Class<T> objectClass ) {
        for (int i = 0; i < list.size(); i++) {
            DataSource dataSource = list.get(i);
            if(dataSource.mObjectClass.equals(objectClass)) return dataSource;
        }
        return null;
    }

    public enum LoadStatus {UNKNOWN, LOADING, LOADED_SERVER,LOADED_CACHE, FAILED_SERVER, FAILED_CACHE}

    public abstract static class DataObject implements P4pHttp.ResponseProcessor {
        OutputStream newDataStream;
        protected boolean fromCache = false;
        protected long requestTime = 0;
        protected LoadStatus status;
        Marker requestCallback;

        public LoadStatus getStatus2(){
            return status;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        /**
         * By default this always throws, so loadFromCache falls back to the regular cache file.
         */
        public void readOptimized(long length, InputStream is) throws Exception {
            throw new Exception();
        }

        public abstract void readData(long length, InputStream is) throws IOException, ParseException, JSONException;

        @Override
        final public P4pHttp.Response processResponse(P4pHttp.Response response) {
            try {
                final long t0 = System.currentTimeMillis();
                // OkHttp reports -1 when the body length is unknown, so readData must cope with
                // that value.
                final long length = response.okResponse.body().contentLength();
                InputStream is = response.okResponse.body().byteStream();
                if(requestCallback != null) {
                    newDataStream = ((DataSourceMarker)requestCallback).outer.openNewDataCacheOutputStream();
                }
                // The body is teed into the new cache file while it is parsed, so the download and
                // the cache write happen in a single pass.
                readData(length, newDataStream != null ? new TeeInputStream(is, newDataStream) : is);
                final long t1 = System.currentTimeMillis();
            } catch (Throwable t) {
                // Errors are stored on the response instead of being thrown. The caller sees them
                // only through isComplete.
                response.processingError = t;
            } finally {
                response.okResponse.body().close();
            }
            // This closes the cache stream even when parsing stopped early or failed. A second
            // close after the tee's own close is ignored.
            if(newDataStream != null) try { newDataStream.close(); } catch (Throwable t){}
            return response;
        }

        /**
         * By default this writes nothing, which leaves an empty optimized file. loadFromCache
         * skips optimized files of length 0.
         */
        public void writeOptimized(OutputStream fos) throws IOException {
        }
    }

    private static class DataSourceMarker implements Marker {
        final private DataSource outer;

        public DataSourceMarker(DataSource outer) {
            this.outer = outer;
        }
    }
}
