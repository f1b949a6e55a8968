/*
 * Runs the bundled ad-side MRAID script in Rhino with a recording Java object bound where the web
 * view puts its bridge. One test checks that ad calls reach the bridge in order with their
 * arguments. The other checks that native-side calls into the script reach the ad's listeners and
 * update its state. The Rhino context is entered before each test and exited after it, on the same
 * thread.
 */
package com.garlalin.androidsdk.mraid;

import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/** xmraid.js in a JS engine, with a Java object in MraidBridge's place. */
public class XmraidScriptTest {

    /** Stands where the web view puts MraidBridge. */
    public static final class Bridge {
        /**
         * Bridge calls in arrival order, one string per call, with any argument appended after a
         * space.
         */
        public final List<String> calls = new ArrayList<>();

        public void expand() { calls.add("expand"); }
        public void close() { calls.add("close"); }
        public void resize() { calls.add("resize"); }
        public void open(String url) { calls.add("open " + url); }
        public void setResizeProperties(String json) { calls.add("setResizeProperties " + json); }
    }

    /**
     * A Rhino context is bound to the thread that entered it, so `exit` must run on that thread
     * after each test.
     */
    private Context js;
    private ScriptableObject scope;
    private final Bridge bridge = new Bridge();

    @Before
    public void loadScript() throws Exception {
        js = Context.enter();
        scope = js.initStandardObjects();
        // The bridge must be a global before the script is evaluated, since the script calls it by
        // this name.
        ScriptableObject.putProperty(scope, "MASTMRAIDWebView", Context.javaToJS(bridge, scope));
        // The script is read from the classpath root as UTF-8; if it is missing, the stream is
        // null and the reader's construction fails.
        try (Reader script = new InputStreamReader(getClass().getResourceAsStream("/xmraid.js"), StandardCharsets.UTF_8)) {
            js.evaluateReader(scope, script, "xmraid.js", 1, null);
        }
    }

    @After
    public void exit() {
        Context.exit();
    }

    /**
     * Evaluates in the shared scope, so globals such as `seen` survive between calls; the result
     * is converted to a Java string.
     */
    private String run(String source) {
        return Context.toString(js.evaluateString(scope, source, "ad", 1, null));
    }

    @Test
    public void adCallsReachTheBridge() {
        run("mraid.expand(); mraid.close(); mraid.open('https://example.com/');"
                + "mraid.setResizeProperties({width:200, height:100, offsetX:0, offsetY:10}); mraid.resize();");

        assertEquals("expand", bridge.calls.get(0));
        assertEquals("close", bridge.calls.get(1));
        assertEquals("open https://example.com/", bridge.calls.get(2));
        // The script serialises the properties as JSON and fills in defaults the ad omitted:
        // top-right close position and offscreen allowed.
        assertEquals("setResizeProperties {\"width\":200,\"height\":100,\"offsetX\":0,\"offsetY\":10,"
                + "\"customClosePosition\":\"top-right\",\"allowOffscreen\":true}", bridge.calls.get(3));
        assertEquals("resize", bridge.calls.get(4));
    }

    @Test
    public void nativeEventsReachTheAdsListeners() {
        run("var seen = []; mraid.addEventListener('ready', function () { seen.push('ready'); });"
                + "function onState(s) { seen.push('state ' + s); } mraid.addEventListener('stateChange', onState);"
                + "mraid.addEventListener('error', function (m, a) { seen.push(a + ': ' + m); });"
                + "mraid.setSupports('sms', true); mraid.fireEvent('ready'); mraid.setState('default');"
                + "mraid.removeEventListener('stateChange', onState); mraid.setState('expanded');"
                + "mraid.fireErrorEvent('too small', 'resize');");

        // After `onState` is removed, the switch to "expanded" is not recorded; error listeners
        // get the message first and the action second.
        assertEquals("ready,state default,resize: too small", run("seen.join(',')"));
        // State still changes without a listener; "sms" was declared supported, while "tel" was
        // never set and reads false.
        assertEquals("expanded true false", run("mraid.getState() + ' ' + mraid.supports('sms') + ' ' + mraid.supports('tel')"));
    }
}
