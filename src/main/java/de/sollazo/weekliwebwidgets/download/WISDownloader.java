/*
 * Downloads a list of files into a target directory behind a progress dialog. enqueue filters and
 * numbers the entries, shows the dialog and registers its listener. Downloads start only when the
 * dialog reports onResumed, and later when a task reports completion; each DownloadTask runs on
 * the AsyncTask thread pool. The tasks map, pendingIds and activeTasks are shared by these
 * callbacks. onProgressUpdate removes finished items, starts the next pending one and ends the run
 * once the map is empty, while a failed task cancels everything, deletes the target directory and
 * reports an error code.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WISDownloader {
    private static final String  FILENAME           = "WISDownloader";
    /**
     * Set only by markFinished. cancelAll deletes the target directory only while this is still
     * false, so the files of a completed run survive.
     */
    private              boolean finished           = false;
    ProgressDialogFragment progressDialog;
    private              String  targetDir;
    /**
     * Number of entries accepted by the last enqueue. A value of 1 selects byte-level progress; a
     * larger value gives one progress step per file.
     */
    private              int     fileCount;
    /**
     * Set to true on cancel, finish and error, and back to false on resume.
     */
    boolean stopped = false;
    ProgressListener listener;
    private FragmentManager fragmentManager;
    private Context         context;
    /**
     * Free bytes of the app files directory, measured once in enqueue. Each task compares it with
     * its own content length.
     */
    private long freeSpace;
    WISDocumentBrowserConf browserConf;

    /**
     * The most recently started task; cancelAll returns early when this is null or already
     * cancelled.
     */
    private DownloadTask currentTask;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DownloadTask> activeTasks  = new HashMap<Integer, DownloadTask>();
    /**
     * Ids still waiting, in enqueue order; startNext always takes the head.
     */
    private ArrayList<Integer>             pendingIds   = new ArrayList<Integer>();

    public WISDownloader(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    /**
     * Dismisses the dialog only when the FragmentManager has not yet saved its state, because
     * dismissing after that point throws IllegalStateException. In that case the dialog stays
     * shown.
     */
    private void markFinished() {
        finished = true;
        stopped = true;
        if(progressDialog != null && !fragmentManager.isStateSaved()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Each call uses up at most one pending id and starts at most one task. An id missing from
     * tasks is dropped without starting anything. progressDialog must already exist, because its
     * progress bar is read here.
     */
    private void startNext(HashMap<Integer, DownloadItem> tasks) {
        DownloadItem item;
        if (pendingIds.size() >= 1) {
            item = tasks.get(pendingIds.get(0));
            pendingIds.remove(0);

            if (item != null) {
                // The arguments travel as Object values that doInBackground casts back by
                // position: the item, then fileCount as Integer, then freeSpace as Long.
                currentTask = (DownloadTask)new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item, fileCount, freeSpace);
                ProgressBar progressBar = progressDialog.getProgressBar();
                // The callback is set after execution begins. When this code runs on the main
                // thread, progress updates, which are delivered on that same thread, cannot be
                // handled before the callback is set.
                currentTask.setCallback(new ProgressCallback(this, progressBar, item, tasks));
                activeTasks.put(item.getId(), currentTask);
            }
        }
    }

    /**
     * Cancels every active task with interruption and dismisses the dialog. Unless the run has
     * finished, it then deletes the whole target directory, including files that were already
     * completed.
     */
    private void cancelAll() {
        if (currentTask == null || currentTask.isCancelled())
            return;

        for(Map.Entry<Integer, DownloadTask> task : activeTasks.entrySet()) {
            DownloadTask t = activeTasks.get(task.getKey());
            if (t == null)
                break;
            t.cancel(true);
        }

        progressDialog.dismiss();

        if(!finished)
        {
            deleteRecursive(targetDir);
        }
    }

    /**
     * Does nothing when target is not an existing directory, so a plain file path is left in
     * place. Subdirectories are emptied recursively before the directory itself is removed, and
     * each result is logged. A null listing from listFiles raises NullPointerException.
     */
    public static void deleteRecursive(String target){
        File fileOrDirectory = new File(target);
        if(!fileOrDirectory.isDirectory() || !fileOrDirectory.exists()) {
            return;
        }

        File[] filesInDir = fileOrDirectory.listFiles();
        Objects.requireNonNull(filesInDir);
        for (File file: filesInDir) {
            if (!file.exists()){
                continue;
            }
            if (file.isDirectory()){
                deleteRecursive(file.getAbsolutePath());
                continue;
            }
            if (file.delete()){
                Log.i(FILENAME, "The file: \"" + file.getAbsolutePath() + "\" has been successfully deleted");
            } else {
                Log.e(FILENAME, "There was an error deleting the file: " + file.getAbsolutePath());
            }
        }
        if(fileOrDirectory.delete()){
            Log.i(FILENAME, "The directory: \"" + target + "\" has been successfully deleted");
        }else {
            Log.e(FILENAME, "There was an error deleting the directory: " + target);
        }
    }

    public void enqueue(ArrayList<FileEntry> files) {
        DownloadItem item;
        boolean  validUrl;
        int counter = 1;
        HashMap<Integer, DownloadItem> tasks = new HashMap<Integer, DownloadItem>();

        for (int i = 0; i < files.size(); i++) {
            FileEntry entry = files.get(i);
            // The entry's path field holds the download URL and its url field holds the target
            // directory, which is why they are read crosswise here and below.
            String    url   = entry.getPath();

            validUrl = URLUtil.isValidUrl(url);
            if (!validUrl) {
                Log.d(FILENAME, url + " - is not a valid URL");
                continue;
            }

            item = new DownloadItem();
            String fileName = entry.getPath();

            if (fileName != null && fileName.length() != 0) {
                // A '?' is stripped only when it comes after position 0. Everything up to the last
                // separator ('/' on Android) is then dropped, so a URL ending in docs/a.pdf?v=2
                // yields a.pdf.
                int query = fileName.lastIndexOf('?');
                if (query > 0) {
                    // remove query string from file name
                    fileName = fileName.substring(0, query);
                }
                int filenamePos = fileName.lastIndexOf(File.separatorChar);
                fileName = filenamePos >= 0 ? fileName.substring(filenamePos + 1) : fileName;
            } else {
                fileName = "";
            }

            // Rejects names that would resolve outside targetDir. Skipped entries take no id, so
            // accepted ids run 1, 2, 3 and so on without gaps, which the per-file progress formula
            // relies on.
            if (!isInsideTargetDir(entry.getUrl(), fileName)) {
                Log.d(FILENAME, url + " - target file is outside of the target directory");
                continue;
            }

            pendingIds.add(counter);
            item.setFileName(fileName);
            item.setUrl(entry.getPath());
            item.setPath(entry.getUrl());
            item.setId(counter);
            tasks.put(counter, item);
            counter++;
        }

        // When nothing is accepted, no dialog is shown, and fileCount and freeSpace keep their
        // previous values.
        if (tasks.isEmpty()) {
            return;
        }

        // Up to five files download one at a time, and larger lists run five in parallel: 4 files
        // give 1 task at a time, 6 files give 5.
        int taskCount = 1;

        fileCount = tasks.size();
        if(fileCount > 5)
            taskCount = 5;

        // Free space is measured on the app files directory, not on targetDir.
        File filesDir = new File(context.getFilesDir().getAbsoluteFile()
                .toString());
        freeSpace = filesDir.getFreeSpace();

        progressDialog = new ProgressDialogFragment();
        // The dialog is not cancelable, so cancellation comes only through onCancelled.
        // onProgressUpdate also draws progress only while the dialog stays non-cancelable.
        progressDialog.setCancelable(false);
        progressDialog.show(fragmentManager, "pbDialog");

        // number of downloads started in parallel
        final int parallelTasks = taskCount;
        progressDialog.setProgressListener(new ProgressDialogFragment.ProgressListener() {
            @Override
            public void onCancelled() {
                stopped = true;
                cancelAll();
            }

            // Pausing only notifies the listener; running downloads keep going.
            @Override
            public void onPaused() {
                if(listener != null)
                    listener.onPause();
            }

            @Override
            public void onResumed() {
                stopped = false;
                // Each resume starts up to parallelTasks more pending items, on top of any that
                // are already running.
                for (int i = 0; i < parallelTasks; i++) {
                    startNext(tasks);
                }
            }
        });
    }

    /**
     * Accepts everything when no target directory is set. Canonical paths resolve '..' and links,
     * and the trailing separator keeps a sibling such as /data/x2 from counting as inside /data/x.
     * dir and fileName are joined without a separator, as in doInBackground, so dir must end with
     * one. An IOException rejects the entry.
     */
    private boolean isInsideTargetDir(String dir, String fileName) {
        if (targetDir == null || targetDir.length() == 0) {
            return true;
        }
        try {
            String base = new File(targetDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String file = new File(dir + fileName).getCanonicalPath();
            return file.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void setBrowserConf(WISDocumentBrowserConf browserConf)
    {
        this.browserConf = browserConf;
    }

    public void setListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * Must be set before enqueue for the containment check to apply, and cancelAll deletes this
     * directory.
     */
    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    /**
     * Receives run events: onFinished once all items have completed, onError with the failing
     * task's code, and onPause when the dialog pauses.
     */
    public interface ProgressListener {
        public void onStart();

        public void onFinished();

        public void onError(int errorCode);

        public void onPause();
    }

    /**
     * Downloads one item, taking the DownloadItem, the file count and the free space as
     * parameters. It returns false with errorCode set on failure and true otherwise. Codes are 1
     * for a malformed URL, interrupted I/O or any other I/O error, 2 for too little space, and 3
     * when a file is not found.
     */
    static class DownloadTask extends AsyncTask<Object, Integer, Boolean> {
        private Callback callback;
        private int      errorCode = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... param) {
            // A task cancelled before it starts returns at once. AsyncTask then calls onCancelled
            // instead of onPostExecute, so no error is reported.
            if (isCancelled())
                return true;

            DownloadItem item = ((DownloadItem)param[0]);
            String       url  = item.getUrl();
            String       path = item.getPath();
            int          fc   = (int)param[1];
            long         fs   = (long)param[2];

            URL          toDownloadURL;
            URLConnection int_conn;
            long          size;
            InputStream  input  = null;
            OutputStream output = null;

            try {
                toDownloadURL = new URL(url);
                // This connection only reads the content length, which is -1 when unknown;
                // openStream below opens a second connection for the body.
                int_conn = toDownloadURL.openConnection();
                int_conn.connect();
                size = int_conn.getContentLength();

                // downlaod the file
                input = new BufferedInputStream(toDownloadURL
                        .openStream());
                // The output file is created before the space check, so a rejected download leaves
                // an empty file. The cancelAll in onPostExecute then deletes the target directory,
                // this file included, while the run is unfinished.
                output =
                        new FileOutputStream(path + item.getFileName());

                // Compares this file's length alone against the space measured once at enqueue. An
                // unknown length of -1 always passes.
                if (fs < size) {
                    errorCode = 2;
                    output.close();
                    input.close();
                    return false;
                }

                byte data[] = new byte[1024];
                long bytes = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // publishing the progress....
                    bytes += count;
                    // Byte progress is published only for a single file of known size, and never
                    // as the final 100: 1024 of 2048 bytes gives 50.
                    if(fc == 1 && size > 0 && bytes < size)
                        publishProgress((int)((bytes * 100) / size));
                    output.write(data, 0, count);
                }

                // Flush and close all Streams
                output.flush();
                output.close();
                input.close();

                // Several files: one update per file, id*100/fc, e.g. id 2 of 4 gives 50. This
                // update is what advances the queue. A single file reports 100 once complete.
                if(fc > 1)
                    publishProgress((item.getId() * 100) / fc);
                else
                    publishProgress(100);

            } catch (MalformedURLException e) {
                // FileNotFoundException and InterruptedIOException extend IOException, so they
                // must be caught before it to keep codes 3 and 1. Any other IOException keeps the
                // initial code 1.
                errorCode = 1;
                e.printStackTrace();
                return false;
            } catch (InterruptedIOException e) {
                errorCode = 1;
                return false;
            } catch (FileNotFoundException e) {
                errorCode = 3;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // closeQuietly ignores null and swallows IOException, so streams left open by an
                // early return or exception still get closed without changing the result.
                closeQuietly(output);
                closeQuietly(input);
            }
            return true;
        }

        private static void closeQuietly(Closeable c) {
            if (c == null)
                return;
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * Runs on the main thread. In multi-file mode each task publishes exactly once, at
         * completion, so every update there means one finished file. In single-file mode only the
         * value 100 means the file is done.
         */
        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);

            int progress = value[0];

            if (callback != null) {
                ProgressCallback c = (ProgressCallback)callback;


                // The bar is updated only while the dialog is non-cancelable, visible and not
                // being removed, and only upward, because parallel files finish out of order. With
                // 4 files, id 3 reporting 75 before id 2 reports 50 leaves the bar at 75.
                if (!c.downloader.progressDialog.isCancelable() && c.downloader.progressDialog.isVisible() && !c.downloader.progressDialog.isRemoving()) {
                    if (progress > c.progressBar.getProgress()) {
                        c.downloader.progressDialog.setProgress(progress);
                        c.downloader.progressDialog.setProgressText(progress);
                    }
                }

                if (c.downloader.fileCount > 1 || progress == 100)
                    c.downloader.activeTasks.remove(c.file.getId());

                if (c.downloader.fileCount < 2) {
                    if (progress == 100) {
                        c.downloader.markFinished();
                        if(c.downloader.listener != null)
                            c.downloader.listener.onFinished();
                    }
                } else {
                    // Trace with 6 files and 5 in parallel: resume starts ids 1 to 5, and the
                    // first completion starts id 6. Later completions find no pending ids, and the
                    // last one empties tasks and finishes the run.
                    int donwloadId = c.file.getId();
                    c.tasks.remove(donwloadId);

                    // Finished items leave tasks, so while any remain the next pending item starts,
                    // and an empty map marks the run finished.
                    if (!c.tasks.isEmpty()) {
                        c.downloader.startNext(c.tasks);
                    } else {
                        c.downloader.markFinished();
                        if(c.downloader.listener != null)
                            c.downloader.listener.onFinished();
                    }
                }
            }
        }

        /**
         * Only a false result acts here: it stops the run, cancels every task, deletes the target
         * directory unless the run has finished, and reports errorCode. Success is handled in
         * onProgressUpdate.
         */
        @Override
        protected void onPostExecute(Boolean param) {
            super.onPostExecute(param);

            if (!param && callback != null) {
                ProgressCallback c = (ProgressCallback)callback;
                c.downloader.stopped = true;
                c.downloader.cancelAll();
                if(c.downloader.listener != null)
                    c.downloader.listener.onError(errorCode);
            }
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        /**
         * Declares no methods; DownloadTask casts it to ProgressCallback to reach the downloader
         * and the item.
         */
        public interface Callback {
        }
    }
}
