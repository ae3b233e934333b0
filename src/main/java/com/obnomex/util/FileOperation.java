package com.obnomex.util;

import com.obnomex.events.EventPoster;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves or deletes a whole folder on the calling thread and reports its progress as the event
 * EVENT, whose data is the Object[] that StatusUpdate reads. prepare() collects the files, start()
 * does the work; cancel() stops it at the next file.
 */
public class FileOperation {

    public static final String EVENT = "eventFileCopyStatuUpdate";

    public enum Type {
        /**
         * Copies every file below the source to the same place below the target, then deletes the
         * source: a move.
         */
        COPY,
        DELETE
    }

    public enum Phase {
        COLLECTING,
        COPYING,
        DELETE_ALL,
        /**
         * The files that failed are tried once more; this cannot be cancelled.
         */
        RETRYING_PRIVILIGED
    }

    public enum Status {
        READY,
        RUNNING,
        SUCCESS,
        FAILED,
        /**
         * Cancelled with nothing changed, or with the changes undone.
         */
        CANCELED,
        /**
         * Cancelled after changes that stay, e.g. deleted files.
         */
        CANCELED_DIRTY
    }

    /**
     * Reads the data of EVENT: the operation, its phase, the file count and total size, and the
     * files and bytes done so far.
     */
    public static class StatusUpdate {
        public final FileOperation operation;
        public Object[] args;
        public Phase phase;
        public boolean phaseChanged;
        public int totalFiles;
        public long totalSize;
        public int processedFiles;
        public long processedSize;

        public StatusUpdate(Object[] args) {
            operation = (FileOperation) args[0];
            this.args = args;
        }

        /**
         * Takes the values of a newer event. False, and nothing taken, for another operation's
         * event.
         */
        public boolean update(Object[] args) {
            if (args[0] != operation) {
                return false;
            }
            Phase newPhase = (Phase) args[1];
            phaseChanged = newPhase != phase;
            phase = newPhase;
            totalFiles = (Integer) args[2];
            totalSize = (Long) args[3];
            processedFiles = (Integer) args[4];
            processedSize = (Long) args[5];
            this.args = args;
            return true;
        }
    }

    protected final Type type;
    protected final File source;
    protected final File target;
    protected final List<File> files = new ArrayList<>();
    protected final List<File> dirs = new ArrayList<>();
    protected final List<File> written = new ArrayList<>();
    protected long totalSize;
    protected int fileCount;
    protected long processedSize;
    protected int processedFiles;
    protected Phase phase;
    protected volatile Status status = Status.READY;
    protected volatile boolean canceled;
    protected volatile boolean revert;
    protected long lastPost;

    protected FileOperation(Type type, File source, File target) {
        this.type = type;
        this.source = source;
        this.target = target;
    }

    public static FileOperation createCopy(File source, File target) {
        return new FileOperation(Type.COPY, source, target);
    }

    public static FileOperation createDelete(File dir) {
        return new FileOperation(Type.DELETE, dir, null);
    }

    public Type getType() {
        return type;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    /**
     * Collects the files below the source and sums their sizes. False when cancelled meanwhile.
     */
    public boolean prepare() {
        setPhase(Phase.COLLECTING);
        collect(source);
        post(true);
        if (canceled) {
            status = Status.CANCELED;
            return false;
        }
        return true;
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null || canceled) {
            return;
        }
        dirs.add(dir);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else {
                files.add(child);
                fileCount++;
                totalSize += child.length();
                post(false);
            }
        }
    }

    /**
     * Does the work before it returns. With keepGoing a file that fails is passed over and tried
     * once more at the end; without it the first failure stops the operation, and a copy then
     * deletes what it wrote. Once a move has copied everything, its deleting of the source is not
     * cancelled.
     */
    public void start(boolean keepGoing) {
        status = Status.RUNNING;
        List<File> failed = new ArrayList<>();
        if (type == Type.COPY) {
            setPhase(Phase.COPYING);
            for (File file : files) {
                if (canceled) {
                    finishCanceled(false);
                    return;
                }
                if (!copy(file)) {
                    if (!keepGoing) {
                        fail(true);
                        return;
                    }
                    failed.add(file);
                }
            }
            if (!retry(failed)) {
                fail(true);
                return;
            }
            processedFiles = 0;
            processedSize = 0;
        }
        setPhase(Phase.DELETE_ALL);
        for (File file : files) {
            if (canceled && type == Type.DELETE) {
                finishCanceled(processedFiles > 0);
                return;
            }
            long length = file.length();
            if (file.delete() || !file.exists()) {
                done(length);
            } else if (!keepGoing) {
                fail(false);
                return;
            } else {
                failed.add(file);
            }
        }
        boolean ok = retry(failed);
        for (int i = dirs.size() - 1; i >= 0; i--) {
            dirs.get(i).delete();
        }
        status = ok ? Status.SUCCESS : Status.FAILED;
        post(true);
    }

    /**
     * Stops a running operation before its next file. With revert the files a copy already wrote
     * are deleted again, which makes the cancel clean; deleted files cannot come back.
     */
    public void cancel(boolean revert) {
        this.revert = revert;
        canceled = true;
    }

    private void finishCanceled(boolean changed) {
        if (revert) {
            deleteWritten();
        }
        status = changed || !written.isEmpty() ? Status.CANCELED_DIRTY : Status.CANCELED;
        post(true);
    }

    private void fail(boolean undoCopy) {
        if (undoCopy) {
            deleteWritten();
        }
        status = Status.FAILED;
        post(true);
    }

    /**
     * Tries the failed files once more, in the phase RETRYING_PRIVILIGED. True when none is left.
     */
    private boolean retry(List<File> failed) {
        if (failed.isEmpty()) {
            return true;
        }
        Phase before = phase;
        setPhase(Phase.RETRYING_PRIVILIGED);
        boolean ok = true;
        for (File file : failed) {
            long length = file.length();
            if (before == Phase.COPYING) {
                ok &= copy(file);
            } else if (file.delete() || !file.exists()) {
                done(length);
            } else {
                ok = false;
            }
        }
        failed.clear();
        setPhase(before);
        return ok;
    }

    /**
     * Copies the file to the same place below the target, keeping its time.
     */
    private boolean copy(File file) {
        File dest = new File(target, file.getAbsolutePath().substring(source.getAbsolutePath().length()));
        dest.getParentFile().mkdirs();
        written.add(dest);
        try (InputStream is = new FileInputStream(file)) {
            FileUtils.copy(is, dest);
            dest.setLastModified(file.lastModified());
            done(file.length());
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    private void deleteWritten() {
        for (File file : written) {
            file.delete();
        }
        written.clear();
    }

    private void done(long length) {
        processedFiles++;
        processedSize += length;
        post(false);
    }

    private void setPhase(Phase newPhase) {
        phase = newPhase;
        post(true);
    }

    /**
     * Posts now when forced, otherwise at most every 100 ms.
     */
    private void post(boolean force) {
        long now = System.currentTimeMillis();
        if (force || now - lastPost >= 100) {
            lastPost = now;
            EventPoster.post(EVENT, new Object[]{this, phase, fileCount, totalSize, processedFiles, processedSize});
        }
    }
}
