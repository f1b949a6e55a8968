/*
 * Turns the string map of an MRAID expand call into width, height and a custom-close flag, and
 * prints them back as an object literal.
 */
package com.garlalin.androidsdk.mraid;

import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

public final class ExpandProperties {

    private int width = 0;
    private int height = 0;
    private boolean useCustomClose = false;

    public static ExpandProperties fromMap(Map map) {
        ExpandProperties properties = new ExpandProperties();

        // Fields parse in order and any failure stops the rest: width "320" with height "x" leaves
        // height 0 and useCustomClose false.
        try {
            properties.width = Integer.parseInt((String) map.get("width"));
            properties.height = Integer.parseInt((String) map.get("height"));
            properties.useCustomClose = "true".equals(map.get("useCustomClose"));
        } catch (Exception ignore) {
        }

        return properties;
    }

    public final boolean isUseCustomClose() {
        return this.useCustomClose;
    }

    @Override
    public final String toString() {
        String useCustomCloseText = this.useCustomClose ? "true" : "false";

        // Locale.US keeps the digits ASCII whatever the device locale.
        Formatter f = new Formatter(Locale.US);
        f.format("{width:%d,height:%d,useCustomClose:%s}", this.width, this.height, useCustomCloseText);
        String out = f.toString();
        f.close();

        return out;
    }

}
