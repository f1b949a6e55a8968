package com.garlalin.androidsdk.model;

/**
 * A data class representing a stored ad record
 */
public final class AdRecord {

    /**
     * Fields read 0, false or null until set. Nothing here checks that expiresAt is later than
     * startTime.
     */
    private long id;
    private long startTime;
    private String name;
    private String type;
    private String label;
    private boolean enabled;
    /**
     * Null until set.
     */
    private String token;
    private long expiresAt;

    // index
    public final long getId() {
        return id;
    }
    public final void setId(long id) {
        this.id = id;
    }

    // start time
    public final long getStartTime() {
        return startTime;
    }
    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    // name
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    // type
    public final String getType() {
        return type;
    }
    public final void setType(String type) {
        this.type = type;
    }

    // label
    public final String getLabel() {
        return label;
    }
    public final void setLabel(String label) {
        this.label = label;
    }

    // enabled
    public final boolean isEnabled() {
        return enabled;
    }
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // token
    public final String getToken() {
        return token;
    }
    public final void setToken(String token) {
        this.token = token;
    }

    // expires at
    public final long getExpiresAt() {
        return expiresAt;
    }
    public final void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }
}
