/*
 * Mutable record of one accepted download, filled by WISDownloader.enqueue. url is the source
 * address, path is the target directory, fileName is the name appended to that directory, and id
 * is the 1-based number used for progress.
 */
package de.sollazo.weekliwebwidgets.download;

public class DownloadItem {
    private String fileName;
    private String path;
    private String url;
    private int    id;

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
