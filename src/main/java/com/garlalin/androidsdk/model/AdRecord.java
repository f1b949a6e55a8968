/*
 * Mutable record of a stored ad: a long row id separate from the long ad id, text fields for type,
 * keyword, alias and cookie, a tracked flag and a long timestamp. Setters take any value, null
 * strings included, and getters return it unchanged.
 */
package com.garlalin.androidsdk.model;

/**
 * A data class representing a stored ad record
 */
public final class AdRecord {

    /**
     * Fields read 0, false or null until set.
     */
    private long id;
    /**
     * Kept as a long here, while AdMetadata and AdTrigger hold the ad id as an int, so copying a
     * value beyond the int range into them needs a narrowing cast.
     */
    private long adId;
    private String adType;
    private String keyword;
    private String alias;
    private boolean tracked;
    private String cookie;
    private long timestamp;

    // index
    public final long getId() {
        return id;
    }
    public final void setId(long id) {
        this.id = id;
    }

    // Ad ID
    public final long getAdId() {
        return adId;
    }
    public final void setAdId(long adId) {
        this.adId = adId;
    }

    // ad type
    public final String getAdType() {
        return adType;
    }
    public final void setAdType(String adType) {
        this.adType = adType;
    }

    // keyword
    public final String getKeyword() {
        return keyword;
    }
    public final void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    // alias
    public final String getAlias() {
        return alias;
    }
    public final void setAlias(String alias) {
        this.alias = alias;
    }

    // tracked
    public final boolean isTracked() {
        return tracked;
    }
    public final void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    // cookie
    public final String getCookie() {
        return cookie;
    }
    public final void setCookie(String cookie) {
        this.cookie = cookie;
    }

    // timestamp
    public final long getTimestamp() {
        return timestamp;
    }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
