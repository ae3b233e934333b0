/*
 * Input entry for WISDownloader.enqueue, which reads getPath as the download URL and getUrl as the
 * target directory.
 */
package de.sollazo.weekliwebwidgets.download;

public class FileEntry {
    private String url;
    private String path;

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
