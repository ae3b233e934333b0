/*
 * Holds one downloaded publication's metadata, its HTML and its page and resource file lists;
 * unlike Brochure, it has no validity dates. ProductBase.saveDocument fills it from JSON, writes
 * the HTML to index.html, and stores the object in the publication index.json through Gson, which
 * reads the private fields directly.
 */
package app.document.launcher;

import java.util.ArrayList;

public class Publication {

    private int id;
    private int documentType;
    private String title;
    private String onlineFrom;
    private String onlineTo;
    private int numberOfPages;
    /**
     * May stay null, since saveDocument sets it only when the JSON has a non-null distributorName.
     */
    private String distributorName;
    private String coverImageUrl;
    /**
     * Cleared to an empty string once index.html is written, so the stored index keeps no markup.
     */
    private String html;
    /**
     * A file URL to <base>/<id>/index.html, which saveDocument builds from the base folder and the
     * id.
     */
    private String localUrl;

    /**
     * Both lists start empty, so the getters return empty lists until setPages or setResources
     * stores another list; the stored list itself is returned, not a copy.
     */
    private ArrayList<PublicationPage> pages = new ArrayList<PublicationPage>();
    private ArrayList<PublicationResource> resources = new ArrayList<PublicationResource>();

    /**
     * fileName has no getter; Gson still writes it from the field into index.json and into
     * toJson's page array.
     */
    public static class PublicationPage {

        private String url;
        private String fileName;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    public static class PublicationResource {
        private String url;
        private String fileName;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getDistributorName() {
        return distributorName;
    }

    public int getDocumentType() {
        return documentType;
    }

    public String getHtml() {
        return html;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public int getId() {
        return id;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public String getOnlineFrom() {
        return onlineFrom;
    }

    public String getOnlineTo() {
        return onlineTo;
    }

    public ArrayList<PublicationPage> getPages() {
        return pages;
    }

    public ArrayList<PublicationResource> getResources() {
        return resources;
    }

    public String getTitle() {
        return title;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setOnlineFrom(String onlineFrom) {
        this.onlineFrom = onlineFrom;
    }

    public void setOnlineTo(String onlineTo) {
        this.onlineTo = onlineTo;
    }

    public void setPages(ArrayList<PublicationPage> pages) {
        this.pages = pages;
    }

    public void setResources(ArrayList<PublicationResource> resources) {
        this.resources = resources;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
