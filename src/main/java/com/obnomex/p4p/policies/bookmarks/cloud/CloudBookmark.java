/*
 * Holds one cloud-synced bookmark and exposes it through BookmarkItem. It turns its type string
 * into a numeric type id, finds its local file, writes held content to disk and turns its fields
 * into JSON. The constructor is protected and setType is package-private, so instances are built
 * and filled in by code in this package. getFile picks its source by type: the cloud file for
 * cut-outs, text and epub bookmarks, and a page thumbnail in the issue's download cache for page
 * bookmarks.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;

import app.cloud.CloudFile;
import app.cloud.CloudKeyValue;
import app.bookmarks.BookmarkItem;
import app.download.Download;
import app.groups.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements BookmarkItem{
    /**
     * Sort key used by TimestampDescComparator.
     */
    protected long timestamp;
    protected String type;
    protected int typeId;
    /**
     * getFile and getPageCount use this minus one: page 5 gives thumbnail 4.thumb and a page count
     * of 4, while getPriority returns 5.
     */
    protected int rawPageNo;
    protected int pdfId;
    protected Date releaseDate;
    protected String platform;
    protected String articleId;
    protected boolean requirePdf;
    protected int groupId;
    protected CloudKeyValue cloudKv;
    protected CloudFile cloudFile;
    /**
     * Issue whose download gives the thumbnail cache; when it is null there is no page thumbnail
     * and the download never counts as complete.
     */
    protected Issue downloadTask;
    /**
     * Either a Bitmap, written as PNG, or any other object, written as its toString text by
     * saveContent.
     */
    protected Object content;

    protected CloudBookmark() {

    }

    @Override
    public int getIssueId() {
        return pdfId;
    }

    @Override
    public Issue getIssue() {
        return downloadTask;
    }

    @Override
    public File getFile() {
        try {
            // Types not listed, such as av_bookmark, give null; a null type throws inside the try
            // and also gives null.
            if (type.equals("cut_out") || type.equals("text_cut")
                    || type.equals("text_article") || type.equals("epub_bookmark")) {
                if (cloudFile != null) {
                    return cloudFile.getFile();
                }
            } else if (type.equals("bookmark")) {
                if (downloadTask == null) {
                    return null;
                }
                // Page thumbnail from the issue's download cache
                Download d = downloadTask.getDownload();
                return new File(d.getCacheDir(), Integer.toString(rawPageNo - 1) + ".thumb");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String getFileName() {
        return articleId;
    }

    @Override
    public int getPageCount() {
        return rawPageNo - 1;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public int getPriority() {
        return rawPageNo;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public CloudFile getCloudFile() {
        return this.cloudFile;
    }

    public boolean isDownloadComplete() {
        if (downloadTask == null) {
            return false;
        }
        return downloadTask.getDownload().getStatus() == 3;
    }

    public boolean saveContent(String destPath) {
        if (content == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            File f = new File(destPath);
            fos = new FileOutputStream(f);
            if (content instanceof Bitmap) {
                Bitmap bmp = (Bitmap) content;
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The bitmap reference is dropped once written, so a later call returns false;
                // text content stays and can be saved again.
                content = null;
            } else {
                OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
                out.write(content.toString());
                out.flush();
            }
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            try {
                // fos is null when the file could not be opened; the exception from closing it is
                // ignored.
                fos.close();
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    void setType(String type) {
        this.type = type;
        // Matching ignores case; an unknown type keeps the previous typeId.
        if (type.equalsIgnoreCase("bookmark")) {
            typeId = 2;
        } else if (this.type.equalsIgnoreCase("cut_out")) {
            typeId = 3;
        } else if (this.type.equalsIgnoreCase("text_cut")) {
            typeId = 4;
        } else if (this.type.equalsIgnoreCase("text_article")) {
            typeId = 5;
        } else if (this.type.equalsIgnoreCase("av_bookmark")) {
            typeId = 6;
        } else if (this.type.equalsIgnoreCase("epub_bookmark")) {
            typeId = 7;
        }
    }

    public JSONObject toJSON() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("cbType", type);
            result.put("cbPdfId", pdfId);
            result.put("cbArticleId", articleId);
            result.put("cbPdfGroupId", groupId);
            result.put("cbRawPageNo", rawPageNo);
            result.put("cbRequirePdf", requirePdf);
            result.put("cbTimestamp", timestamp);
            // A null release date throws here, and the catch then returns an empty object rather
            // than a partly filled one.
            result.put("cbReleaseDate", releaseDate.getTime());
            result.put("cbPlatform", platform);
            // Cloud key-value and file entries are written only when present.
            if (cloudKv != null) {
                result.put("cbCloudKV", cloudKv.toJSONObject());
            }
            if (cloudFile != null) {
                result.put("cbCloudFile", cloudFile.toJSONObject());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            result = new JSONObject();
        }
        return result;
    }

}
