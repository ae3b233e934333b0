/*
 * Keeps a bounded list of in-app messages sorted by descending id, loaded when the store is built
 * from an encrypted JSON array in the file "imm" in the app's files folder, and written back whole
 * by save(). addMessage evicts the lowest ids when the store is full and also deletes each evicted
 * message's directory. updateMessage swaps in a new copy only when the stored one has a positive
 * resend interval. The pending and dismissed lists are fresh copies filtered by the confirmed and
 * sync flags. The constructor's load and save hold the store's monitor; the other methods do not.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMessageStore {

    /**
     * Re-sorted with PRIORITY_COMPARATOR after each load, add and update, so the highest id sits
     * at index 0.
     */
    private List<InappMessage> messages;
    /**
     * Largest number of messages; addMessage evicts until the new message fits within it.
     */
    private final int capacity;

    // Orders messages by descending id
    static final Comparator<InappMessage> PRIORITY_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            // Subtracts ids, so a higher id compares as smaller: comparing 7 with 3 gives 3 - 7 =
            // -4, and 7 sorts first.
            return ((InappMessage)o2).getId() - ((InappMessage)o1).getId();
        }
    };


    InappMessageStore(int capacity) {
        this.messages = new ArrayList<InappMessage>();

        this.capacity = capacity;

        synchronized (this) {
            messages.clear();
            File file;
            InputStream is = null;
            // A failure while reading or parsing is swallowed and keeps any messages added before
            // it, left unsorted.
            try {
                File t = App.get().getStorageProvider().getFilesFolder();
                file = new File(t, "imm");
                if (!file.exists()) {
                    // With no saved file the store starts empty, and the finally block then meets
                    // a null stream.
                    return;
                }

                is = FileUtils.openEncryptedInputStream(file, App.get().getAppConfig().getGeneralModelPassword());

                // Lines are joined without separators into one string before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();

                JSONArray badges = new JSONArray(out.toString());
                for (int i = 0; i < badges.length(); i++) {
                    JSONObject pt = badges.optJSONObject(i);
                    // Array entries that are not objects are skipped.
                    if (pt != null) {
                        messages.add(new InappMessage(pt));
                    }
                }
                Collections.sort(messages, PRIORITY_COMPARATOR);
            } catch (Throwable ignored) {

            } finally {
                try {
                    // is is still null after the early return or a failed open; the resulting
                    // exception is ignored.
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    void addMessage(InappMessage message) {
        // Evict the messages with the lowest id until the new one fits
        while (messages.size() + 1 > capacity) {
            InappMessage toDelete = null;
            for (InappMessage m : messages) {
                if (toDelete == null || toDelete.getId() > m.getId()) {
                    toDelete = m;
                }
            }
            if (toDelete != null) {
                messages.remove(toDelete);
                FileUtils.delete(toDelete.getDirectory(), true);
            }
        }
        messages.add(message);
        Collections.sort(messages, PRIORITY_COMPARATOR);
    }

    boolean containsMessage(InappMessage message) {
        return messages.contains(message);
    }

    List<InappMessage> getPendingMessages() {
        List<InappMessage> result = new ArrayList<InappMessage>();
        for (InappMessage message : messages) {
            // Unconfirmed messages are returned whatever their sync state.
            if (!message.isConfirmed()) {
                result.add(message);
            }
        }
        return result;
    }

    List<InappMessage> getDismissedMessages() {
        List<InappMessage> result = new ArrayList<InappMessage>();
        for (InappMessage message : messages) {
            // Confirmed messages not yet marked as synced.
            if ((message.isConfirmed()) && !message.isSync()) {
                result.add(message);
            }
        }
        return result;
    }

    public synchronized boolean save() {

        OutputStream o = null;

        try {
            File f = new File(App.get().getStorageProvider().getFilesFolder(), "imm");
            o = FileUtils.openEncryptedOutputStream(f, App.get().getAppConfig().getGeneralModelPassword());

            PrintWriter out = new PrintWriter(new OutputStreamWriter(o, "UTF-8"));

            JSONArray array = new JSONArray();
            for (InappMessage message : messages) {
                array.put(message.toJson());
            }

            // Replaces the file's content with the whole current list.
            out.write(array.toString());
            out.flush();
            out.close();

            // true is returned only after the writer is flushed and closed; any exception falls
            // through to false.
            return true;

        } catch (Throwable ignored) {
        } finally {
            try {
                // Closes the underlying stream too; a null stream from a failed open raises an
                // exception that is ignored.
                o.close();
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * A message is replaced only when the stored one has a positive resend interval. The
     * replacement is appended and the list re-sorted by descending id.
     */
    boolean updateMessage(InappMessage message) {
        // The match is found with the list's equality check, so the stored element can differ from
        // the argument.
        int index = messages.indexOf(message);
        if (index < 0) {
            return false;
        }
        InappMessage old = messages.get(index);
        if (old.getResendAfterHours() > 0) {
            messages.remove(index);
            messages.add(message);
            Collections.sort(messages, PRIORITY_COMPARATOR);
            return true;
        } else {
            return false;
        }
    }

}
