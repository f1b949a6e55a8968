/*
 * Checks how the expand, resize and orientation property classes build themselves from string maps
 * parsed from ad JSON. Parsing reads fields in a fixed order. After the first missing or
 * unparsable number, the later fields keep their defaults, even when they were supplied.
 */
package com.garlalin.androidsdk.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PropertiesTest {

    /**
     * Takes alternating key and value arguments; an odd count throws on the last key's missing
     * value.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void expandPropertiesStopAtTheFirstBadNumber() {
        assertEquals("{width:320,height:480,useCustomClose:true}",
                ExpandProperties.fromMap(map("width", "320", "height", "480", "useCustomClose", "true")).toString());
        // Height is missing, so parsing stops there: height stays 0, and `useCustomClose` stays
        // false despite "true".
        assertEquals("{width:320,height:0,useCustomClose:false}",
                ExpandProperties.fromMap(map("width", "320", "useCustomClose", "true")).toString());
    }

    @Test
    public void resizePropertiesKeepDefaultsPastABadOffset() {
        ResizeProperties full = ResizeProperties.fromMap(map("width", "200", "height", "100", "offsetX", "-5",
                "offsetY", "7", "allowOffscreen", "true", "customClosePosition", "bottom-left"));
        assertEquals("{width:200,height:100,customClosePosition:'bottom-left',offsetX:-5,offsetY:7,allowOffscreen:true}",
                full.toString());

        // "abc" for offsetX ends parsing after width and height, so `allowOffscreen` stays false
        // though "true" was given.
        ResizeProperties partial = ResizeProperties.fromMap(map("width", "200", "height", "100", "offsetX", "abc",
                "allowOffscreen", "true", "customClosePosition", "center"));
        assertEquals(200, partial.getWidth());
        assertEquals(0, partial.getOffsetX());
        assertFalse(partial.isAllowOffscreen());
        assertEquals(3, partial.getClosePosition());
    }

    @Test
    public void orientationPropertiesReadDirectionAndLock() {
        // An empty map yields direction 3 and allows orientation changes.
        OrientationProperties defaults = OrientationProperties.fromMap(map());
        assertEquals(3, defaults.getDirection());
        assertEquals(true, defaults.isAllowOrientationChange());

        OrientationProperties locked = OrientationProperties.fromMap(map("allowOrientationChange", "false",
                "forceOrientation", "portrait"));
        // "portrait" maps to direction 1 and "landscape" to 2.
        assertEquals(1, locked.getDirection());
        assertFalse(locked.isAllowOrientationChange());
        assertEquals(2, OrientationProperties.fromMap(map("forceOrientation", "landscape")).getDirection());
    }
}
