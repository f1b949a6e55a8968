/*
 * Reads the string map of an MRAID resize call into size, offsets, an offscreen flag and a
 * close-button position code, and writes them back as an object literal. fromMap is the only way
 * to fill the fields; the getters expose them read-only after that.
 */
package com.garlalin.androidsdk.mraid;

import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

public final class ResizeProperties {

    private int width = 0;
    private int height = 0;
    /**
     * Default used when customClosePosition is absent or unrecognised, or when parsing stops
     * before it is reached.
     */
    private int closePosition = TOP_RIGHT;
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean allowOffscreen = false;

    // Custom close positions
    final static int TOP_LEFT = 1;
    final static int TOP_CENTER = 2;
    final static int TOP_RIGHT = 3;
    final static int CENTER = 4;
    final static int BOTTOM_LEFT = 5;
    final static int BOTTOM_CENTER = 6;
    final static int BOTTOM_RIGHT = 7;

    public static ResizeProperties fromMap(Map parsedArgs) {
        ResizeProperties properties = new ResizeProperties();

        // Keys are parsed in order and the first failure ends the try: a missing numeric key makes
        // parseInt throw, a non-String value fails the cast. With offsetY absent, width, height
        // and offsetX are kept but allowOffscreen stays false and closePosition stays TOP_RIGHT,
        // even if both were sent.
        try {
            properties.width = Integer.parseInt((String) parsedArgs.get("width"));
            properties.height = Integer.parseInt((String) parsedArgs.get("height"));
            properties.offsetX = Integer.parseInt((String) parsedArgs.get("offsetX"));
            properties.offsetY = Integer.parseInt((String) parsedArgs.get("offsetY"));
            // Only the exact string "true" sets this; "TRUE" or a Boolean object leave it false.
            properties.allowOffscreen = "true".equals(parsedArgs.get("allowOffscreen"));

            String closePosition = (String) parsedArgs.get("customClosePosition");
            if ("top-left".equals(closePosition)) {
                properties.closePosition = TOP_LEFT;
            } else if ("top-center".equals(closePosition)) {
                properties.closePosition = TOP_CENTER;
            } else if ("top-right".equals(closePosition)) {
                properties.closePosition = TOP_RIGHT;
            } else if ("center".equals(closePosition)) {
                properties.closePosition = CENTER;
            } else if ("bottom-left".equals(closePosition)) {
                properties.closePosition = BOTTOM_LEFT;
            } else if ("bottom-center".equals(closePosition)) {
                properties.closePosition = BOTTOM_CENTER;
            } else if ("bottom-right".equals(closePosition)) {
                properties.closePosition = BOTTOM_RIGHT;
            }

        } catch (Exception ignore) {
        }

        return properties;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getClosePosition() {
        return closePosition;
    }
    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final boolean isAllowOffscreen() {
        return allowOffscreen;
    }

    @Override
    public final String toString() {
        // Starts at the default position's name so the string is assigned even if no case matches.
        String closePositionText = "top-right";
        switch (closePosition) {
            case TOP_LEFT:
                closePositionText = "top-left";
                break;
            case TOP_CENTER:
                closePositionText = "top-center";
                break;
            case TOP_RIGHT:
                closePositionText = "top-right";
                break;
            case CENTER:
                closePositionText = "center";
                break;
            case BOTTOM_LEFT:
                closePositionText = "bottom-left";
                break;
            case BOTTOM_CENTER:
                closePositionText = "bottom-center";
                break;
            case BOTTOM_RIGHT:
                closePositionText = "bottom-right";
                break;
        }

        String allowOffscreenText = this.allowOffscreen ? "true" : "false";

        Formatter f = new Formatter(Locale.US);
        // The close position goes out single-quoted while numbers and flags are bare; Locale.US
        // keeps the digits ASCII.
        f.format("{width:%d,height:%d,customClosePosition:'%s',offsetX:%d,offsetY:%d,allowOffscreen:%s}", this.width,
                this.height, closePositionText, this.offsetX, this.offsetY, allowOffscreenText);
        String out = f.toString();
        f.close();

        return out;
    }
}
