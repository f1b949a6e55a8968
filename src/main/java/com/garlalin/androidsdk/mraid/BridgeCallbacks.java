/*
 * Contract between MraidBridge and the native ad container. MraidBridge calls these methods for
 * each script request or state change, passing itself when the handler needs its state or
 * properties. ViewState holds the values that MraidBridge.setState reports to the script in
 * lowercase.
 */
package com.garlalin.androidsdk.mraid;

/**
 * Calls that reach the native side from an ad's script through {@link MraidBridge}.
 */
public interface BridgeCallbacks {

    enum PlacementType {
        Inline, Interstitial
    }

    enum ViewState {
        Loading, Default, Resized, Expanded, Hidden
    }

    void onBridgeReady(MraidBridge bridge);

    void onBridgeClose(MraidBridge bridge);

    void onBridgeOpenUrl(String url);

    void onBridgeStateChanged(MraidBridge bridge);

    void onBridgeExpand(MraidBridge bridge);

    void onBridgeOrientationChange();

    void onBridgeResize(MraidBridge bridge);

    void onBridgePlayVideo(String url);

    void onBridgeCreateCalendarEvent(MraidBridge bridge, String jsonEventObjectString);

    void onBridgeStorePicture(MraidBridge bridge, String url);
}
