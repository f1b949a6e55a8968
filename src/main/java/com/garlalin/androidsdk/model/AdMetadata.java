package com.garlalin.androidsdk.model;

/**
 * Plain holder. Setters store values as given without checks. Until set, fields read as 0, false
 * or null.
 */
public final class AdMetadata {

    private int adId;
    private String text;
    private boolean enabled;
    private String url;
    private int priority;
    private int level;
    private String tag;
    /**
     * The unit is not fixed by this class.
     */
    private long timestamp;

    // Ad ID
    public final int getAdId() {
        return adId;
    }
    public final void setAdId(int adId) {
        this.adId = adId;
    }

    // text
    public final String getText() {
        return text;
    }
    public final void setText(String text) {
        this.text = text;
    }

    // enabled
    public final boolean isEnabled() {
        return enabled;
    }
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null until set.
     */
    public final String getUrl() {
        return url;
    }
    public final void setUrl(String url) {
        this.url = url;
    }

    // priority
    public final int getPriority() {
        return priority;
    }
    public final void setPriority(int priority) {
        this.priority = priority;
    }

    // level
    public final int getLevel() {
        return level;
    }
    public final void setLevel(int level) {
        this.level = level;
    }

    // tag
    public final String getTag() {
        return tag;
    }
    public final void setTag(String tag) {
        this.tag = tag;
    }

    // timestamp
    public final long getTimestamp() {
        return timestamp;
    }
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
