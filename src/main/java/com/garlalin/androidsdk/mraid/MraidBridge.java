/*
 * Connects an ad's JavaScript to the native container. The @JavascriptInterface methods forward
 * each script call to the BridgeCallbacks. The set*Properties calls replace the stored expand,
 * resize or orientation properties, which the callbacks read back through the getters. In the
 * other direction, setState, setPermission and reportError run mraid calls in the page through
 * webView.executeJs. The state and properties fields are volatile because @JavascriptInterface
 * methods run on a WebView thread rather than the main thread.
 */
package com.garlalin.androidsdk.mraid;

import android.webkit.JavascriptInterface;

import com.garlalin.androidsdk.mraid.BridgeCallbacks.ViewState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object an ad's script reaches as MASTMRAIDWebView (see xmraid.js). Each call of the script
 * is handed on to the {@link BridgeCallbacks}; state, supported features and errors go back to
 * the script through the web view.
 */
public final class MraidBridge {

    // Feature names by the numbers MraidWebView passes to setPermission
    private static final String[] FEATURES = { null, "sms", "tel", "calendar", "storePicture", "inlineVideo" };

    final MraidWebView webView;
    private final BridgeCallbacks callbacks;
    /**
     * Starts as Loading. setState ignores repeats, so the script first hears a state when it moves
     * away from Loading.
     */
    private volatile ViewState state = ViewState.Loading;
    /**
     * Each properties object starts from an empty map, i.e. the defaults of its fromMap, so the
     * getters have a value before the script sets any. For orientation that is
     * allowOrientationChange true and direction NONE.
     */
    private volatile ExpandProperties expandProperties = ExpandProperties.fromMap(new HashMap());
    private volatile ResizeProperties resizeProperties = ResizeProperties.fromMap(new HashMap());
    private volatile OrientationProperties orientationProperties = OrientationProperties.fromMap(new HashMap());

    public MraidBridge(BridgeCallbacks callbacks, MraidWebView webView) {
        this.callbacks = callbacks;
        this.webView = webView;
    }

    public ViewState getState() {
        return state;
    }

    /**
     * Tells the script and the callbacks, but only when the state really changes.
     */
    public void setState(ViewState newState) {
        // Keeps the script and onBridgeStateChanged from hearing the same state twice, e.g. two
        // setState(Default) calls run mraid.setState('default') once.
        if (state == newState) {
            return;
        }
        state = newState;
        // Locale.US keeps the lowercasing the same whatever the device locale, so Expanded becomes
        // 'expanded'.
        webView.executeJs("mraid.setState('" + newState.name().toLowerCase(Locale.US) + "');");
        // The field is already updated, so a callback reading getState sees the new value.
        callbacks.onBridgeStateChanged(this);
    }

    public void setPermission(int feature, boolean supported) {
        // feature indexes FEATURES, e.g. 2 sends mraid.setSupports('tel',true). An index outside 0
        // to 5 throws ArrayIndexOutOfBoundsException.
        webView.executeJs("mraid.setSupports('" + FEATURES[feature] + "'," + supported + ");");
    }

    public void reportError(String message, String action) {
        // JSONObject.quote escapes and wraps each string as a quoted literal, so quotes in the
        // message stay inside the argument.
        webView.executeJs("mraid.fireErrorEvent(" + JSONObject.quote(message) + "," + JSONObject.quote(action) + ");");
    }

    public ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    public ResizeProperties getResizeProperties() {
        return resizeProperties;
    }

    public OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    @JavascriptInterface
    public void expand() {
        callbacks.onBridgeExpand(this);
    }

    @JavascriptInterface
    public void close() {
        callbacks.onBridgeClose(this);
    }

    @JavascriptInterface
    public void resize() {
        callbacks.onBridgeResize(this);
    }

    @JavascriptInterface
    public void open(String url) {
        callbacks.onBridgeOpenUrl(url);
    }

    @JavascriptInterface
    public void playVideo(String url) {
        callbacks.onBridgePlayVideo(url);
    }

    @JavascriptInterface
    public void createCalendarEvent(String jsonEventObjectString) {
        callbacks.onBridgeCreateCalendarEvent(this, jsonEventObjectString);
    }

    @JavascriptInterface
    public void storePicture(String url) {
        callbacks.onBridgeStorePicture(this, url);
    }

    @JavascriptInterface
    public void setExpandProperties(String json) {
        // When the text does not parse, the old properties stay in place, and toMap has already
        // reported the error to the script.
        Map map = toMap(json, "setExpandProperties");
        if (map != null) {
            expandProperties = ExpandProperties.fromMap(map);
        }
    }

    @JavascriptInterface
    public void setResizeProperties(String json) {
        Map map = toMap(json, "setResizeProperties");
        if (map != null) {
            resizeProperties = ResizeProperties.fromMap(map);
        }
    }

    @JavascriptInterface
    public void setOrientationProperties(String json) {
        Map map = toMap(json, "setOrientationProperties");
        if (map != null) {
            orientationProperties = OrientationProperties.fromMap(map);
            // Only a successful parse notifies the callbacks, which then read the new values
            // through getOrientationProperties.
            callbacks.onBridgeOrientationChange();
        }
    }

    /**
     * The properties classes read string values, so every value of the script's object is turned
     * into its text, e.g. {width:320,useCustomClose:true} gives "320" and "true".
     */
    private Map toMap(String json, String action) {
        try {
            // Throws JSONException for text that is not a JSON object, e.g. "[1]".
            JSONObject object = new JSONObject(json);
            Map map = new HashMap();
            for (Iterator keys = object.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                // Nested objects and arrays become their JSON text, and JSON null becomes "null".
                map.put(key, String.valueOf(object.get(key)));
            }
            return map;
        } catch (JSONException e) {
            // Every property setter gets the same message; action names which setter failed.
            reportError("Invalid properties.", action);
            return null;
        }
    }
}
