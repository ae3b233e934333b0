/*
 * Downloads media items into a ".zips" folder on the primary storage volume and tracks each item's
 * state in a list of DownloadInfo entries. startDownload queues a resumable request with
 * ThinDownloadManager that writes "<guid>.temp". When it completes, the temp file is renamed to
 * "<guid>" and the content manager is told the item is downloaded. The listener callbacks find the
 * entry by the item stored as the request's context. They update its status and broadcast status
 * or downloads-changed events. Storage change events cancel active downloads and move the base
 * folder.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import app.download.StorageManager;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DownloadManager extends ContentDownloadManager implements EventListener {

    private static final boolean DBG = false;
    private static final String DBG_TAG = DownloadManager.class.getSimpleName();

    /**
     * Per-item state. status starts at -1 and is then filled either from the download manager's
     * query or from the file on disk.
     */
    private class DownloadInfo{

        private int downloadId;
        private MediaItem item;
        private int status;

        private File file;
        private long totalBytes;
        private long downloadedBytes;

        @Override
        public String toString() {
            return super.toString();
        }

        DownloadInfo(MediaItem item){
            this.item = item;
            this.status = -1;
            this.totalBytes = 0;
            this.downloadedBytes = 0;
            this.downloadId = -1;

            refreshStatus();
        }

        public MediaItem getItem() {
            return item;
        }

        void setDownloadId(int id){
            this.downloadId = id;
            refreshStatus();
        }


        /**
         * Broadcasts only when the progress on a 0 to 50 scale changes. For example, with 2000
         * total bytes, going from 1000 to 1010 bytes stays at 25 and sends no event.
         */
        void updateByteProgress(long downloadedBytes, long bytesTotal){

            if(totalBytes != bytesTotal || this.downloadedBytes != downloadedBytes){
                int before = getProgress(50);

                totalBytes = bytesTotal;
                this.downloadedBytes = downloadedBytes;

                int after = getProgress(50);

                if(downloadId != -1){
                    status = ((ThinDownloadManager) mDownloadManager).query(downloadId);
                }
                if(before != after) {
                    EventPoster.sendBroadcastEvent(
                            DownloadManager.EVENT_DOWNLOADED_STATUS_CHANGED,
                            item.getMediaId());
                }
            }
        }

        /**
         * With a download id it always re-queries the manager and broadcasts. Without one it
         * inspects the file only while status is -1. A readable, non-empty final file sets status
         * 16 with both byte counts equal to its length; otherwise status becomes 64 with zero
         * bytes.
         */
        void refreshStatus(){

            if(downloadId != -1){
                status = ((ThinDownloadManager) mDownloadManager).query(downloadId);

                EventPoster.sendBroadcastEvent(
                        DownloadManager.EVENT_DOWNLOADED_STATUS_CHANGED,
                        item.getMediaId());
            }else {
                //if status not set (-1)
                if(status == -1){

                    File file = getLocalFile();
                    if(file != null && file.exists() && file.canRead() && file.length() > 0 ){
                        status = 16;
                        totalBytes = file.length();
                        downloadedBytes = file.length();
                    }else{
                        status = 64;
                        totalBytes = 0;
                        downloadedBytes = 0;
                    }

                    EventPoster.sendBroadcastEvent(
                            DownloadManager.EVENT_DOWNLOADED_STATUS_CHANGED,
                            item.getMediaId());
                }
            }
        }

        /**
         * will return the downloaded file of the item, if it exists
         */
        private File getLocalFile(){
            // A file is cached in the field only when it existed at lookup. Later calls return it
            // without checking it again, so callers test exists() themselves.
            File ret = file;

            if(ret != null){
                return ret;
            }else{
                Uri uri = getDownloadedUri(item);
                if( uri != null && uri.getPath() != null) {
                    ret = new File(uri.getPath()); // with a data source uri
                    if(ret.exists()){
                        ret = this.file  = ret;
                    }else {
                        ret = null;
                    }
                }
            }

            return ret;
        }

        /**
         * True only with status 16 and a readable final file whose length differs from the item's
         * playback position.
         */
        boolean isUpdated(){
            boolean ret = false;

            if(status == 16){
                File file = getLocalFile();
                if(file != null && file.exists() && file.canRead() ){
                    if(file.length() != item.getPlaybackPosition()){
                        ret = true;
                    }
                }
            }
            return ret;
        }

        boolean isDownloaded(){
            boolean ret = false;

            if(status == 16){
                File file = getLocalFile();
                if(file != null && file.exists() && file.canRead() ){
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Active means status 1, 2, 4 or 8.
         */
        boolean isDownloading(){
            return status == 1
                    || status == 2
                    || status == 4
                    || status == 8;
        }

        /**
         * Deletes the final file and, if asked, the "<guid>.temp" file. It cancels any queued
         * request and resets the entry to status 64 with zero bytes.
         */
        void cancel(boolean deleteTempFile){
            File file = getLocalFile();

            if(file != null && file.exists()){
                file.delete();
            }

            if(deleteTempFile) {
                Uri uri = getTempDownloadedUri(item);
                if (uri != null && uri.getPath() != null) {
                    file = new File(uri.getPath()); // with a data source uri
                    if(file.exists()){
                        file.delete();
                    }
                }
            }

            if (downloadId != -1) {
                ((ThinDownloadManager) mDownloadManager).cancel(downloadId);
            }
            downloadId = -1;
            this.status = 64;
            this.totalBytes = 0;
            this.downloadedBytes = 0;

            EventPoster.sendBroadcastEvent(
                    DownloadManager.EVENT_DOWNLOADED_STATUS_CHANGED,
                    item.getMediaId());
        }

        /**
         * Deletes any existing final file, then renames the readable temp file onto that path.
         * status is reset to -1 so that refreshStatus re-reads the state from the new file.
         */
        void onDownloadComplete(){
            Uri uri = getDownloadedUri(item);

            File downloadedFile = null;
            File tempFile = null;

            if( uri != null && uri.getPath() != null) {
                downloadedFile = new File(uri.getPath()); // with a data source uri
                if(downloadedFile.exists()){
                    downloadedFile.delete();
                }
            }

            uri = getTempDownloadedUri(item);
            if( uri != null && uri.getPath() != null) {
                tempFile = new File(uri.getPath()); // with a data source uri
                if(tempFile.exists() && tempFile.canRead()){

                }else {
                    tempFile = null;
                }
            }

            if(tempFile != null && downloadedFile != null){
                tempFile.renameTo(downloadedFile);
            }

            downloadId = -1;
            status = -1;
            totalBytes = 0;
            downloadedBytes = 0;

            refreshStatus();
        }

        /**
         * Uses long arithmetic and returns 0 while the total is unknown, e.g. 750 of 1000 bytes
         * with maxResult 100 gives 75.
         */
        int getProgress(int maxResult){
            int ret = 0;
            if(totalBytes > 0) {
                ret = (int) (downloadedBytes * maxResult / totalBytes);
            }

            return ret;
        }
    }

    /**
     * One shared thread for callers of getDownloadTaskExecutor.
     */
    private static ScheduledExecutorService DOWNLOAD_TASK_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor();


    public static final String EVENT_DOWNLOADED_STATUS_CHANGED = "ev_download_status_changed";
    public static final String EVENT_DOWNLOADS_CHANGED = "ev_downloads_changed";
    private static ContentDownloadManager mSingleton;
    private com.thin.downloadmanager.DownloadManager mDownloadManager;

    private List<DownloadInfo> mCurrentDownloads = new ArrayList<>();

    private File mBaseDir;

    public static ScheduledExecutorService getDownloadTaskExecutor() {
        return DOWNLOAD_TASK_EXECUTOR;
    }

    /**
     * The base folder is ".zips" under the primary volume and is created if absent. The
     * ThinDownloadManager is built with a thread pool size of 1.
     */
    public DownloadManager(Context context, ContentManager mContentManager){
        super(context, mContentManager);
        StorageManager.StorageVolume primaryVol = StorageManager.getInstance().getPrimaryVolume(true);

        //create a dir in the storage path
        mBaseDir = new File(primaryVol.getDirectory(), ".zips");
        if(!mBaseDir.exists()){
            mBaseDir.mkdirs();
        }

        EventPoster.register("evP4PStoragePrimaryStorageChanged", this);
        EventPoster.register("evP4PStoragePrimaryStorageWillChange", this);

        mDownloadManager = new ThinDownloadManager(1);

    }

    /**
     * Matches by equals. On a miss it creates and registers a new entry, whose constructor may
     * broadcast a status event. For a non-null item it never returns null, so even status queries
     * add entries.
     */
    private synchronized DownloadInfo getDownloadInfo(MediaItem item){
        if(item == null) return null;
        for(DownloadInfo di: mCurrentDownloads){
            if(item.equals(di.getItem())){
                return di;
            }
        }

        DownloadInfo newDI = new DownloadInfo(item);
        mCurrentDownloads.add(newDI);
        return newDI;
    }

    /**
     * Returns null when no tracked entry holds that id.
     */
    private synchronized DownloadInfo getDownloadInfo(int downloadId){
        for(DownloadInfo di: mCurrentDownloads){
            if(downloadId == di.downloadId){
                return di;
            }
        }

        return null;
    }


    @Override
    public synchronized void startDownload(MediaItem item) {

        if(item == null) return;
        // Items already downloaded and not free are skipped. So is an item whose entry reports an
        // active download.
        if(item.isDownloaded() && !item.isFree()) {

            return;
        }

        DownloadInfo di = getDownloadInfo(item);

        if(di == null) return;

        if(di.isDownloading()) return;


        // The request reads from the item's artwork URI and writes to the temp URI, and it is
        // resumable. Because the item is set as the download context, the callbacks can find its
        // entry again.
        Uri downloadUri = item.getArtworkUri();
        Uri destinationUri = getTempDownloadedUri(item);



        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.NORMAL)
                .setDownloadContext(item)
                .setDeleteDestinationFileOnFailure(true)
                .setDownloadResumable(true)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {

                        // cancel resets the entry and broadcasts its status before the
                        // downloads-changed event.
                        DownloadInfo downloadInfo = getDownloadInfo((MediaItem) downloadRequest.getDownloadContext());

                        if(downloadInfo != null){
                            // 1008: the download was cancelled, keep the temp file
                            downloadInfo.cancel(errorCode != 1008);
                            if(downloadInfo.getItem() != null) {
                                EventPoster.sendBroadcastEvent(
                                        EVENT_DOWNLOADS_CHANGED,
                                        downloadInfo.getItem().getMediaId());
                            }else{
                                EventPoster.sendBroadcastEvent(
                                        EVENT_DOWNLOADS_CHANGED,
                                        (String)null);
                            }
                        }
                    }

                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        DownloadInfo downloadInfo = getDownloadInfo((MediaItem) downloadRequest.getDownloadContext());

                        if(downloadInfo != null){
                            // Promotes the temp file first, then marks the item downloaded with a
                            // refresh.
                            downloadInfo.onDownloadComplete();

                            mContentManager.setItemDownloaded(downloadInfo.getItem(), true, true);

                            if(downloadInfo.getItem() != null) {
                                EventPoster.sendBroadcastEvent(
                                        EVENT_DOWNLOADS_CHANGED,
                                        downloadInfo.getItem().getMediaId());
                            }else{
                                EventPoster.sendBroadcastEvent(
                                        EVENT_DOWNLOADS_CHANGED,
                                        (String)null);
                            }
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                        DownloadInfo downloadInfo = getDownloadInfo((MediaItem) downloadRequest.getDownloadContext());


                        if(downloadInfo != null){
                            downloadInfo.updateByteProgress(downloadedBytes, totalBytes);
                        }
                    }
                });
        //keep track of current downloads
        int downloadId = ((ThinDownloadManager) mDownloadManager).add(downloadRequest);
        // Storing the id makes refreshStatus query the manager, so the entry reports the queued
        // state at once.
        di.setDownloadId(downloadId);

        EventPoster.sendBroadcastEvent(
                EVENT_DOWNLOADS_CHANGED,
                item.getMediaId());

    }

    /**
     * will return a file descriptor/uri for an item regardless of the presecne of the underlying file
     */
    public Uri getDownloadedUri(MediaItem item){
        // Built from the current mBaseDir, so after a storage change the same item maps to the new
        // folder.
        File file = new File(mBaseDir, item.getGuid());
        return Uri.parse("file://"+file.getAbsolutePath());
    }
    Uri getTempDownloadedUri(MediaItem item){
        File file = new File(mBaseDir, item.getGuid()+".temp");
        return Uri.parse("file://"+file.getAbsolutePath());
    }

    /**
     * Returns the item's progress on a 0 to desiredMax scale.
     */
    public int getDownloadProgress(MediaItem item, int desiredMax){
        DownloadInfo di = getDownloadInfo(item);

        if(di == null) return 0;

        return di.getProgress(desiredMax);
    }


    /**
     * Returns false only for a null item; otherwise an entry is looked up or created.
     */
    public boolean isItemDownloading(MediaItem item){
        DownloadInfo di = getDownloadInfo(item);

        if(di == null) return false;

        return di.isDownloading();

    }
    public boolean isItemDownloaded(MediaItem item){
        DownloadInfo di = getDownloadInfo(item);

        if(di == null) return false;

        return di.isDownloaded();
    }
    public boolean isItemUpdated(MediaItem item){
        DownloadInfo di = getDownloadInfo(item);

        if(di == null) return false;

        return di.isUpdated();
    }


    @Override
    public synchronized void cancelDownload(MediaItem item) {

            // Only an active download is cancelled through the manager, and the files are not
            // touched here. refreshStatus then re-queries its status.
            if(item == null) return;

            DownloadInfo di = getDownloadInfo(item);

            if(di == null) return;
            if(di.isDownloading()) {
                ((ThinDownloadManager) mDownloadManager).cancel(di.downloadId);
                di.refreshStatus();
            }
    }

    @Override
    public synchronized boolean cancelDownloadeds(List<? extends MediaItem> items) {

        // Returns false for a null or empty list and true otherwise.
        if ((items == null) || (items.size() == 0))
            return false;

        for (MediaItem item : items)
            cancelDownload(item);

        return true;
    }

    @Override
    public void cancelDownloads(){
        ((ThinDownloadManager) mDownloadManager).isReleased();
        ((ThinDownloadManager) mDownloadManager).cancelAll();

        // Drops all tracking without deleting files. Entries are rebuilt from disk on the next
        // lookup.
        mCurrentDownloads.clear();
    }

    @Override
    public boolean uiEvent(String eventCode, Object data) {

        // Before the storage changes, active downloads are cancelled and tracking is cleared.
        // Playback is stopped through the current activity's media controller.
        if(eventCode != null && eventCode.equals("evP4PStoragePrimaryStorageWillChange")){
            for(DownloadInfo di: mCurrentDownloads){
                if(di.isDownloading()){
                    cancelDownload(di.item);
                }
            }
            mCurrentDownloads.clear();
            MediaControllerCompat.getMediaController(App.getInstance().getCurrentActivity()).getTransportControls().stop();

        }else if(eventCode != null && eventCode.equals("evP4PStoragePrimaryStorageChanged")){
            //need to change the folder

            StorageManager.StorageVolume primaryVol = StorageManager.getInstance().getPrimaryVolume(true);

            //create a dir in the storage path
            mBaseDir = new File(primaryVol.getDirectory(), ".zips");
            if(!mBaseDir.exists()){
                mBaseDir.mkdirs();
            }



            // A null id tells listeners that all downloads may have changed.
            EventPoster.sendBroadcastEvent(
                    EVENT_DOWNLOADS_CHANGED,
                    (String)null);
        }

        return true;
    }

    @Override
    public synchronized boolean removeDownloadedItem(MediaItem item){

        // Deletes both files and forgets the entry. Because the lookup creates an entry, false is
        // returned only for a null item.
        DownloadInfo downloadInfo = getDownloadInfo(item);

        if(downloadInfo == null){
            return false;
        }else {
            downloadInfo.cancel(true);
            mCurrentDownloads.remove(downloadInfo);

            mContentManager.setItemDownloaded(downloadInfo.getItem(), false, true);

            EventPoster.sendBroadcastEvent(
                    DownloadManager.EVENT_DOWNLOADS_CHANGED,
                    item.getMediaId());

        }
        return true;
    }

    @Override
    public synchronized boolean removeDownloadedItems(List<? extends MediaItem> items) {

        // Each item is marked not downloaded without a refresh. One refreshContent call follows,
        // and then onItemRemoved runs for each removed item. The method returns true for any
        // non-empty list, even when nothing was removed.
        if ((items == null) || (items.size() == 0))
            return false;

        ArrayList<MediaItem> removedItems = new ArrayList<MediaItem>();
        boolean removed = false;
        for (MediaItem item : items) {
            DownloadInfo downloadInfo = getDownloadInfo(item);
            if (downloadInfo == null)
                continue;
            else {
                downloadInfo.cancel(true);
                mCurrentDownloads.remove(downloadInfo);

                mContentManager.setItemDownloaded(downloadInfo.getItem(), false, false);

                EventPoster.sendBroadcastEvent(
                        DownloadManager.EVENT_DOWNLOADS_CHANGED,
                        downloadInfo.getItem().getMediaId());

                removedItems.add(item);

                removed = true;
            }
        }

        if (removed) {
            mContentManager.refreshContent();
            if (removedItems.size() != 0) {
                for (MediaItem removedItem : removedItems)
                    mContentManager.onItemRemoved(removedItem);
            }
        }

        return true;
    }
}
