/*
 * Turns cloud records into CloudBookmark objects: key-value entries with "bmp_" or "av_" keys,
 * cloud files carrying bookmark metadata, a JSON snapshot, or a fresh screen cut-out. Each parser
 * returns null for deleted or foreign input and fills ids from the key or the metadata. It then
 * looks the issue up, first in the current app context's page configuration and then in the user
 * issues model, to set the download task and release date. Any exception inside a method is
 * printed and turned into a null result, so callers must handle null.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.core.App;

import app.cloud.CloudFile;
import app.cloud.CloudKeyValue;
import app.cloud.CloudManager;
import app.groups.Issue;
import app.attrs.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;

public class BookmarkFactory {

    /**
     * Handles keys shaped "av_<group>_<issue>_<avId>"; deleted entries and keys without the "av_"
     * prefix give null.
     */
    public CloudBookmark fromAvEntry(CloudKeyValue cloudKv) {
        try {
            if (cloudKv.isDeleted()) return null;
            if (!cloudKv.getKey().startsWith("av_")) return null;

            CloudBookmark out = new CloudBookmark();
            out.platform = "";
            out.cloudKv = cloudKv;
            // The entry's long value, defaulting to 0, serves as the bookmark timestamp.
            out.timestamp = cloudKv.getLongValue(0L);

            // Extract keys...
            String[] keys = cloudKv.getKey().split("_", 4);
            // The split limit of 4 keeps underscores inside the last part, e.g. "av_12_345_x_y"
            // gives group 12, issue 345 and id "x_y". A key with fewer than four parts is marked
            // deleted, so the isDeleted check above rejects it on later calls.
            if (keys.length != 4) {
                cloudKv.markDeleted();
                return null;
            }

            // Non-numeric group or issue parts throw NumberFormatException, which the outer catch
            // turns into null without marking the entry deleted.
            int groupId = Integer.parseInt(keys[1]);
            int issueId = Integer.parseInt(keys[2]);
            String avId = keys[3];

            out.groupId = groupId;
            out.pdfId = issueId;
            out.articleId = avId;

            // Update bookmark object...
            out.rawPageNo = -1; // no page
            out.type = "av_bookmark";
            out.typeId = 6;
            out.requirePdf = true; // requires issue (obviously)

            // Try get issue...
            Issue issue = App.get().getCurrentAppContext() != null ? App.get().getCurrentAppContext().getPageConfig().getDocument(issueId) : null;
            if (issue == null) {
                issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(issueId);
            }

            if (issue != null) {
                out.downloadTask = issue;
                // A resolved issue's group id replaces the one read from the key.
                out.groupId = issue.getGroupId();
                out.releaseDate = issue.getReleaseDate(); // <-- Core date
            }

            // Extract core date...
            Calendar tmpCal = DateUtils.newCalendar();
            tmpCal.setTime(out.releaseDate != null ? out.releaseDate : new Date(0L));
            int year = tmpCal.get(Calendar.YEAR);
            int month = tmpCal.get(Calendar.MONTH);
            int weekday = tmpCal.get(Calendar.DAY_OF_WEEK);
            int day = tmpCal.get(Calendar.DAY_OF_MONTH);

            return out;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts only files whose "Type" metadata is one of the four listed types; a file without
     * that metadata defaults to "bookmark" and is therefore rejected.
     */
    public CloudBookmark fromCloudItem(CloudFile file) {
        try {
            if (file.isDeleted()) return null;

            String type = file.getMeta("Type", "bookmark");
            if (!type.equals("cut_out") && !type.equals("text_cut") && !type.equals("text_article") && !type.equals("epub_bookmark")) return null;

            CloudBookmark out = new CloudBookmark();
            out.setType(type);
            out.cloudFile = file;

            // Read...
            long tmpTs = 0;
            try {
                // A missing or non-numeric "Timestamp" leaves the timestamp at 0 instead of
                // failing the whole bookmark.
                tmpTs = Long.parseLong(file.getMeta("Timestamp", null));
            } catch (Throwable hh) {}
            out.timestamp = tmpTs;
            // A missing or unparsable "Issueid" yields -1, which is then passed to the issue
            // lookups below.
            out.pdfId = DateUtils.parseInt(file.getMeta("Issueid", null), -1);
            out.articleId = file.getMeta("Articleid", null);

            // Try get issue...
            Issue issue = App.get().getCurrentAppContext() != null ? App.get().getCurrentAppContext().getPageConfig().getDocument(out.pdfId) : null;
            if (issue == null) {
                issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(out.pdfId);
            }

            if (issue != null) {
                out.downloadTask = issue;
                out.releaseDate = issue.getReleaseDate(); // <-- Core date
            }

            // Extract core date...
            Calendar tmpCal = DateUtils.newCalendar();
            tmpCal.setTime(out.releaseDate != null ? out.releaseDate : new Date(0L));
            int year = tmpCal.get(Calendar.YEAR);
            int month = tmpCal.get(Calendar.MONTH);
            int weekday = tmpCal.get(Calendar.DAY_OF_WEEK);
            int day = tmpCal.get(Calendar.DAY_OF_MONTH);

            // The page defaults to 1 and the group to -1 when the metadata is absent; here the
            // group is not taken from the resolved issue, unlike in the key-value parsers.
            out.rawPageNo = DateUtils.parseInt(file.getMeta("Pageid", null), 1);
            out.groupId = DateUtils.parseInt(file.getMeta("Groupid", String.valueOf(-1)), -1);

            // Bookmark without issue...
            String requireIssue = file.getMeta("Requireissue", "1");
            // Only "0" or "false" (any case) turn the flag off; null, "1", "true" and any other
            // value keep it on, e.g. "no" still gives true.
            out.requirePdf = (requireIssue == null || requireIssue.equalsIgnoreCase("1") || !requireIssue.equalsIgnoreCase("0") && (requireIssue.equalsIgnoreCase("true") || !requireIssue.equalsIgnoreCase("false")));

            // Update properties...
            out.platform = file.getMeta("Platform", getPlatform());
            return out;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Dispatches on the key prefix to fromBmpEntry or fromAvEntry; deleted entries and any other
     * prefix give null.
     */
    public CloudBookmark fromEntry(CloudKeyValue k) {
        try {

            if (k.isDeleted()) return null;
            if (k.getKey().startsWith("bmp_")) {
                return fromBmpEntry(k);
            } else if (k.getKey().startsWith("av_")) {
                return fromAvEntry(k);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a cut-out bookmark together with cloud file metadata written as strings in the same
     * keys that fromCloudItem reads back.
     */
    public CloudBookmark createCutOut(Bitmap shot, int pdfId, int gId, Date coreDate, int rawPageNo) {
        try {
            CloudBookmark out = new CloudBookmark();
            out.type = "cut_out";
            out.typeId = 3;
            out.groupId = gId;
            out.pdfId = pdfId;
            out.releaseDate = coreDate;
            // The stored page is one more than the given index, e.g. rawPageNo 0 is stored as
            // "Pageid" 1.
            out.rawPageNo = rawPageNo + 1;
            out.platform = getPlatform();
            // The timestamp comes from App.currentTimeSeconds(), while the string passed to the
            // CloudFile constructor uses System.currentTimeMillis().
            out.timestamp = getCurrentTimestamp();

            // Create cloud item...
            JSONObject json = new JSONObject();
            json.put("Type", out.type);
            json.put("Groupid", Integer.toString(out.groupId));
            json.put("Issueid", Integer.toString(out.pdfId));
            json.put("Pageid", Integer.toString(out.rawPageNo));
            json.put("Platform", out.platform);
            json.put("Timestamp", Long.toString(out.timestamp));

            out.cloudFile = new CloudFile(null, Long.toString(System.currentTimeMillis()), new Date(), json, false);

            // Try get issue...
            if (App.get().getCurrentAppContext() != null) {
                out.downloadTask = App.get().getCurrentAppContext().getPageConfig().getDocument(out.pdfId);
            }

            // Ret...
            out.content = shot;

            return out;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the text and delegates to fromJson; malformed JSON gives null.
     */
    public CloudBookmark fromJsonString(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a snapshot with "cb"-prefixed keys. Every field except cbArticleId, cbCloudKV and
     * cbCloudFile is required: a missing one makes the getter throw, and the method returns null.
     */
    public CloudBookmark fromJson(JSONObject json) {
        try {
            CloudBookmark out = new CloudBookmark();
            out.setType(json.getString("cbType"));
            out.pdfId = json.getInt("cbPdfId");
            out.articleId = json.optString("cbArticleId", null);
            out.groupId = json.getInt("cbPdfGroupId");
            out.rawPageNo = json.getInt("cbRawPageNo");
            out.requirePdf = json.getBoolean("cbRequirePdf");
            out.timestamp = json.getLong("cbTimestamp");
            // cbReleaseDate holds epoch milliseconds, as Date(long) expects.
            out.releaseDate = new Date(json.getLong("cbReleaseDate"));
            out.platform = json.getString("cbPlatform");

            // Keys...
            CloudKeyValue cloudKv;
            JSONObject keyJson = json.optJSONObject("cbCloudKV");
            if (keyJson != null) {
                // A broken cbCloudKV object only drops the key-value link; the bookmark itself is
                // still returned.
                try {
                    cloudKv = new CloudKeyValue(CloudManager.getInstance(), keyJson.getString("key"), keyJson.getString("val"), keyJson.getBoolean("isSync"));
                    if (keyJson.getBoolean("isDeleted")) {
                        cloudKv.markDeleted();
                    }
                } catch (Throwable t) {
                    cloudKv = null;
                    t.printStackTrace();
                }
            } else {
                cloudKv = null;
            }

            out.cloudKv = cloudKv;

            // Cloud file...
            out.cloudFile = CloudFile.fromJSON(json.optJSONObject("cbCloudFile"));

            // Try get issue...
            if (App.get().getCurrentAppContext() != null) {
                out.downloadTask = App.get().getCurrentAppContext().getPageConfig().getDocument(out.pdfId);
            }

            return out;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Handles keys shaped "bmp_<issue>_<page>", e.g. "bmp_345_7" gives issue 345 and raw page 7.
     */
    public CloudBookmark fromBmpEntry(CloudKeyValue k) {
        try {
            if (k.isDeleted()) return null;
            if (!k.getKey().startsWith("bmp_")) return null;

            CloudBookmark out = new CloudBookmark();
            out.platform = "";
            out.cloudKv = k;
            out.timestamp = k.getLongValue(0L);

            // Extract keys...
            String[] keys = k.getKey().split("_");
            // Without a split limit, any extra underscore gives more than three parts, and a
            // trailing empty part is dropped, e.g. "bmp_345_" yields two; in both cases the entry
            // is marked deleted.
            if (keys.length != 3) {
                k.markDeleted();
                return null;
            }

            int issueId = Integer.parseInt(keys[1]);
            int rawPageNo = Integer.parseInt(keys[2]);

            out.pdfId = issueId;
            out.rawPageNo = rawPageNo;

            // Update bookmark object...
            out.type = "bookmark";
            out.typeId = 2;
            out.requirePdf = true; // requires issue (obviously)

            // Try get issue...
            Issue issue = App.get().getCurrentAppContext() != null ? App.get().getCurrentAppContext().getPageConfig().getDocument(issueId) : null;
            if (issue == null) {
                issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(issueId);
            }

            if (issue != null) {
                out.downloadTask = issue;
                // The group id comes only from the resolved issue; when no issue is found it keeps
                // whatever CloudBookmark initialises it to.
                out.groupId = issue.getGroupId();
                out.releaseDate = issue.getReleaseDate(); // <-- Core date
            }

            // Extract core date...
            Calendar tmpCal = DateUtils.newCalendar();
            tmpCal.setTime(out.releaseDate != null ? out.releaseDate : new Date(0L));
            int year = tmpCal.get(Calendar.YEAR);
            int month = tmpCal.get(Calendar.MONTH);
            int weekday = tmpCal.get(Calendar.DAY_OF_WEEK);
            int day = tmpCal.get(Calendar.DAY_OF_MONTH);

            return out;

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Throws NullPointerException when the app has no configuration; otherwise it returns the
     * fixed string "android".
     */
    public String getPlatform() {
        Objects.requireNonNull(App.get().getAppConfig());
        return "android";
    }

    public long getCurrentTimestamp() {
        return App.get().currentTimeSeconds();
    }
}
