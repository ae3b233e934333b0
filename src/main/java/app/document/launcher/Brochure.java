/*
 * Holds one downloaded brochure's metadata, the HTML it arrived with, and its page and resource
 * file lists. ProductBase.saveDocument fills it from the server JSON, writes the HTML out, and
 * stores the object by id in index.json through Gson, which reads and writes these private fields
 * directly; toJson later turns it back into the JSON handed to callers.
 */
package app.document.launcher;

import java.util.ArrayList;

public class Brochure {

    private int id;
    /**
     * Stays 0 when the incoming JSON has no documentType or it is null, since saveDocument sets it
     * only when the key holds a value.
     */
    private int documentType;
    private String title;
    /**
     * Dates are kept as the strings received, with no parsing and no check that validFrom comes
     * before validTo.
     */
    private String validFrom;
    private String validTo;
    private String onlineFrom;
    private String onlineTo;
    /**
     * Copied from the JSON's numberOfPages; nothing ties it to the size of pages.
     */
    private int numberOfPages;
    private String distributorName;
    private String coverImageUrl;
    /**
     * Carries the markup only between parsing and the write of index.html; saveDocument then sets
     * it to an empty string before the entry goes into the index.
     */
    private String html;
    /**
     * A file URL to the saved index.html. For id 42 it ends in "/sollazo/brochure/42/index.html".
     */
    private String localUrl;

    /**
     * Starts as an empty list, so getPages returns an empty list rather than null until another
     * list is set; the getter hands out this same list, not a copy.
     */
    private ArrayList<BrochurePage> pages = new ArrayList<>();
    private ArrayList<BrochureResource> resources = new ArrayList<>();

    /**
     * fileName has no getter, but Gson still writes it into index.json and into toJson's page
     * array because it serializes fields.
     */
    public static class BrochurePage {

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

     public static class BrochureResource {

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

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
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

    public ArrayList<BrochurePage> getPages() {
        return pages;
    }

    public ArrayList<BrochureResource> getResources() {
        return resources;
    }

    public String getTitle() {
        return title;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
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

    public void setPages(ArrayList<BrochurePage> pages) {
        this.pages = pages;
    }

    public void setResources(ArrayList<BrochureResource> resources) {
        this.resources = resources;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
