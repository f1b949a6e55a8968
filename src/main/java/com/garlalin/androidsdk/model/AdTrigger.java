/*
 * Carries one ad's tracking data between callers and the ad_trigger table: AdTriggerDao writes all
 * five fields as columns and rebuilds a trigger from a row.
 */
package com.garlalin.androidsdk.model;

/**
 * Ad trigger holds the tracking urls associated with an ad
 */
public final class AdTrigger {

    /**
     * Key that AdTriggerDao uses to look up and delete a row, stored in column ad_index_id.
     */
    private long adIndexId;
    private int adId;
    private String impressionUrl;
    private String clickUrl;
    /**
     * Saved under the column rvt rather than a name matching the field.
     */
    private String renderViewToken;

    // Ad Index ID
    public final long getAdIndexId() {
        return adIndexId;
    }
    public final void setAdIndexId(long adIndexId) {
        this.adIndexId = adIndexId;
    }

    // Ad ID
    public final int getAdId() {
        return adId;
    }
    public final void setAdId(int adId) {
        this.adId = adId;
    }

    // iUrl - tracking
    public final String getImpressionUrl() {
        return impressionUrl;
    }
    public final void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    // cUrl - tracking
    public final String getClickUrl() {
        return clickUrl;
    }
    public final void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    // render view token
    public final String getRenderViewToken() {
        return renderViewToken;
    }
    public final void setRenderViewToken(String renderViewToken) {
        this.renderViewToken = renderViewToken;
    }
}
