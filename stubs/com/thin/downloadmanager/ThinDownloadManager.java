// Stands in for ThinDownloadManager (com.thin.downloadmanager): downloads the queued requests over
// HTTP on a pool of background threads, highest priority first, into their destination files
// (resuming a partial file where the request allows it), and reports progress, completion and
// failure to each request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThinDownloadManager implements DownloadManager {
    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    private final ThreadPoolExecutor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> tasks = new HashMap<>();
    private int lastId;
    private long sequence;
    private boolean released;

    public ThinDownloadManager() {
        this(DEFAULT_THREAD_POOL_SIZE);
    }

    public ThinDownloadManager(int threadPoolSize) {
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>());
    }

    @Override
    public synchronized int add(DownloadRequest request) {
        if (released) {
            throw new IllegalStateException("add(...) called on a released ThinDownloadManager.");
        }
        int id = ++lastId;
        request.setDownloadId(id);
        request.downloadState = STATUS_PENDING;
        Task task = new Task(request, sequence++);
        tasks.put(id, task);
        executor.execute(task);
        return id;
    }

    /**
     * Returns 1 when the download was queued or running, else 0. Its listener hears
     * ERROR_DOWNLOAD_CANCELLED, and a partial file is kept.
     */
    @Override
    public synchronized int cancel(int downloadId) {
        Task task = tasks.get(downloadId);
        if (task == null) {
            return 0;
        }
        task.request.cancelled = true;
        if (executor.remove(task)) {
            failed(task.request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
        }
        return 1;
    }

    @Override
    public synchronized void cancelAll() {
        for (Integer id : new ArrayList<>(tasks.keySet())) {
            cancel(id);
        }
    }

    @Override
    public synchronized int query(int downloadId) {
        Task task = tasks.get(downloadId);
        return task != null ? task.request.downloadState : STATUS_NOT_FOUND;
    }

    @Override
    public synchronized void release() {
        cancelAll();
        released = true;
        executor.shutdown();
    }

    public synchronized boolean isReleased() {
        return released;
    }

    private void download(DownloadRequest request) {
        String scheme = request.getUri() != null ? request.getUri().getScheme() : null;
        if (!"http".equals(scheme) && !"https".equals(scheme) || request.getDestinationURI() == null) {
            failed(request, ERROR_MALFORMED_URI, "Can only download HTTP/HTTPS URIs: " + request.getUri());
            return;
        }
        File destination = new File(request.getDestinationURI().getPath());
        RetryPolicy retryPolicy = request.getRetryPolicy();
        while (true) {
            try {
                attempt(request, destination, retryPolicy.getCurrentTimeout());
                return;
            } catch (SocketTimeoutException | ConnectException e) {
                try {
                    retryPolicy.retry();
                    request.downloadState = STATUS_RETRYING;
                } catch (RetryError retryError) {
                    failed(request, ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES,
                            "Connection time out after maximum retries attempted");
                    return;
                }
            } catch (IOException e) {
                failed(request, ERROR_HTTP_DATA_ERROR, "IOException: " + e.getMessage());
                return;
            }
        }
    }

    private void attempt(DownloadRequest request, File destination, int timeout) throws IOException {
        request.downloadState = STATUS_CONNECTING;
        long existing = request.isResumable() && destination.exists() ? destination.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416 && existing > 0) {
                // the partial file is already whole
                completed(request);
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                existing = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                failed(request, ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code + " message:" + connection.getResponseMessage());
                return;
            }
            long length = connection.getContentLengthLong();
            long total = length >= 0 ? existing + length : -1;
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out;
            try {
                out = new FileOutputStream(destination, existing > 0);
            } catch (IOException e) {
                failed(request, ERROR_FILE_ERROR, "Error in writing download contents to the destination file");
                return;
            }
            request.downloadState = STATUS_RUNNING;
            long downloaded = existing;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream file = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (request.cancelled) {
                        failed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                        return;
                    }
                    file.write(buffer, 0, n);
                    downloaded += n;
                    int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        progress(request, total, downloaded, progress);
                    }
                }
            }
            if (total >= 0 && downloaded != total) {
                failed(request, ERROR_HTTP_DATA_ERROR, "Download incomplete: " + downloaded + " of " + total + " bytes");
                return;
            }
            completed(request);
        } finally {
            connection.disconnect();
        }
    }

    private void progress(DownloadRequest request, long total, long downloaded, int progress) {
        DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            handler.post(() -> listener.onProgress(request, total, downloaded, progress));
        }
    }

    private void completed(DownloadRequest request) {
        synchronized (this) {
            request.downloadState = STATUS_SUCCESSFUL;
            tasks.remove(request.getDownloadId());
        }
        DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            handler.post(() -> listener.onDownloadComplete(request));
        }
    }

    private void failed(DownloadRequest request, int errorCode, String errorMessage) {
        synchronized (this) {
            request.downloadState = STATUS_FAILED;
            tasks.remove(request.getDownloadId());
        }
        if (errorCode != ERROR_DOWNLOAD_CANCELLED && request.getDeleteDestinationFileOnFailure()
                && request.getDestinationURI() != null) {
            new File(request.getDestinationURI().getPath()).delete();
        }
        DownloadStatusListenerV1 listener = request.getStatusListener();
        if (listener != null) {
            handler.post(() -> listener.onDownloadFailed(request, errorCode, errorMessage));
        }
    }

    private final class Task implements Runnable, Comparable<Task> {
        final DownloadRequest request;
        final long sequence;

        Task(DownloadRequest request, long sequence) {
            this.request = request;
            this.sequence = sequence;
        }

        @Override
        public void run() {
            if (request.cancelled) {
                failed(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                return;
            }
            request.downloadState = STATUS_STARTED;
            download(request);
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.getPriority().compareTo(request.getPriority());
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}
