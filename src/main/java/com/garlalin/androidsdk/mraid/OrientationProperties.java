package com.garlalin.androidsdk.mraid;

import java.util.Map;

public final class OrientationProperties {

    // Directions
    final static int PORTRAIT = 1;
    final static int LANDSCAPE = 2;
    final static int NONE = 3;

    /**
     * While true the device's sensor may turn the view.
     */
    private boolean allowOrientationChange = true;
    private int direction = NONE;

    public static OrientationProperties fromMap(Map map) {
        OrientationProperties properties = new OrientationProperties();

        // Only the exact lowercase string "false" locks the orientation.
        properties.allowOrientationChange = !"false".equals(map.get("allowOrientationChange"));

        // A null or unknown value leaves the direction at none.
        String direction = (String) map.get("forceOrientation");
        if ("portrait".equals(direction)) {
            properties.direction = PORTRAIT;
        } else if ("landscape".equals(direction)) {
            properties.direction = LANDSCAPE;
        }

        return properties;
    }

    public final int getDirection() {
        return direction;
    }

    public final boolean isAllowOrientationChange() {
        return allowOrientationChange;
    }
}
