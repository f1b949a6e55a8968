/*
 * Mutable holder for one ad's metadata: an int ad id, content text, a downloaded flag and path,
 * width, height, a dimension string and a long timestamp. Every getter and setter is final and
 * passes the value straight through with no checks, so callers must keep related fields
 * consistent.
 */
package com.garlalin.androidsdk.model;

public final class AdMetadata {

    private int adId;
    private String content;
    private boolean downloaded;
    /**
     * Nothing links this to the downloaded flag; setting one leaves the other unchanged.
     */
    private String downloadedPath;
    private int width;
    private int height;
    /**
     * Held as text beside the int width and height, which are not updated when it changes.
     */
    private String dimension;
    private long timestamp;

    // Ad ID
    public final int getAdId() {
        return adId;
    }
    public final void setAdId(int adId) {
        this.adId = adId;
    }

    // content
    public final String getContent() {
        return content;
    }
    public final void setContent(String content) {
        this.content = content;
    }

    // downloaded
    public final boolean isDownloaded() {
        return downloaded;
    }
    public final void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public final String getDownloadedPath() {
        return downloadedPath;
    }
    public final void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }

    // width
    public final int getWidth() {
        return width;
    }
    public final void setWidth(int width) {
        this.width = width;
    }

    // height
    public final int getHeight() {
        return height;
    }
    public final void setHeight(int height) {
        this.height = height;
    }

    // dimension
    public final String getDimension() {
        return dimension;
    }
    public final void setDimension(String dimension) {
        this.dimension = dimension;
    }

    // timestamp
    public final long getTimestamp() {
        return timestamp;
    }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
