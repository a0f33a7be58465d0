package crop;

import android.graphics.Rect;

/**
 * Pure math helpers for crop calculations.
 * Every method is stateless.
 */
public class Interp {

    /**
     * Returns aspect ratio = width / height.
     */
    public static float aspectRatio(android.graphics.Rect r) {
        // The division is done in float, so zero height gives Infinity, or NaN for an empty rect,
        // instead of throwing.
        return (float) r.width() / r.height();
    }

    /**
     * Compute (value - origin) / scale + targetOrigin
     */
    public static float scaleOffset(float origin, float targetOrigin, float value, float scale) {
        // Example: origin 10, targetOrigin 100, value 30 and scale 2 give 110. A scale of 0 gives
        // an infinite or NaN result.
        return (value - origin) / scale + targetOrigin;
    }

    /**
     * Normalize a value within a range: (value - min) / range
     */
    public static float normalize(float min, float value, float range) {
        return (value - min) / range;
    }

    /**
     * Simple 2-point linear interpolation: base + t * (to - from)
     */
    public static float interpolate(float base, float from, float to, float t) {
        // Example: base 5, from 2, to 6 and t 0.5 give 7.
        return base + t * (to - from);
    }

    /**
     * Ratio of two differences: (x2 - x1) / (y2 - y1)
     */
    public static float ratio(float x1, float y1, float x2, float y2) {
        // Equal y values give an infinite or NaN result instead of an exception.
        return (x2 - x1) / (y2 - y1);
    }

    /**
     * Inverse scaling: targetOrigin - (value - origin) / scale
     */
    public static float inverseScale(float origin, float value, float targetOrigin, float scale) {
        return targetOrigin - (value - origin) / scale;
    }

    /**
     * Scale a delta value: scale * (b - a)
     */
    public static float scaledDelta(float a, float b, float scale) {
        return scale * (b - a);
    }

    /**
     * Lerp-back: targetOrigin - scale * (value - origin)
     */
    public static float lerpBack(float origin, float targetOrigin, float value, float scale) {
        return targetOrigin - scale * (value - origin);
    }

}
