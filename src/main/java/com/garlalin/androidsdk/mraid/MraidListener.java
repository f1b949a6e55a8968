package com.garlalin.androidsdk.mraid;

/**
 * Interface for listening for expand, resize and close of mraid ads
 */
public interface MraidListener {
    /**
     * Implementations receive one call each for expand, resize and close.
     */
    void mraidAdExpanded();

    void mraidAdResized();

    void mraidAdClosed();

}
