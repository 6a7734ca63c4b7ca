/*
 * Holds the result of one link preview: the page URL and its cut-down form, the HTML used, title,
 * description, site name, image URL and a success flag. LinkPreviewLoader fills it through the
 * setters, and the listener reads it back through the getters.
 */
package app.common;

import java.util.HashMap;

public class LinkPreviewData {

    /**
     * imageUrl starts as an empty string while the other strings start as null, so a reader gets
     * "" rather than null when no image was found.
     */
    private String domain, description, url, html, imageUrl = "", siteName, title, cleanUrl;
    /**
     * Stays false until a page has been fetched and parsed; PreviewTask.isEmptyPreview combines it
     * with the HTML to decide whether a preview is empty.
     */
    private boolean success = false;

    // never read
    private HashMap<String, String> meta = new HashMap<>();
    private String[] extras = new String[2];

    public LinkPreviewData() {
        //empty
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getTitle() {
        return title;
    }

    public String getCleanUrl() {
        return cleanUrl;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMeta(HashMap<String, String> meta) {
        this.meta = meta;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCleanUrl(String cleanUrl) {
        this.cleanUrl = cleanUrl;
    }

}
