package crop;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;

import com.edmodo.cropper.cropwindow.CropOverlayView;

import com.edmodo.cropper.cropwindow.handle.Handle;

/**
 * Handles touch-hit testing and position adjustment for the crop handles
 * (4 corners, 4 edges and the center) through the Handle enum.
 */
public class CropHandles {

    // ─── Hit testing ──────────────────────

    /**
     * Determines which crop handle (if any) is under the touch point.
     * Priority: corners → edges → center; with free aspect the center is checked before the edges.
     *
     * @param touchRadius Radius in pixels around each handle point
     * @return The touched Handle, or null if none
     */
    public static Handle getTouchedHandle(float x, float y,
                                          float left, float top, float right, float bottom,
                                          float touchRadius) {
        // Corners are tested first, so they win where corner and edge zones overlap. With free
        // aspect, any touch strictly inside picks CENTER before the edges, leaving edges reachable
        // only from just outside the window. When top and bottom are both within the radius, TOP
        // wins.
        if (isNearPoint(x, y, left, top, touchRadius)) {
            return Handle.TOP_LEFT;
        } else if (isNearPoint(x, y, right, top, touchRadius)) {
            return Handle.TOP_RIGHT;
        } else if (isNearPoint(x, y, left, bottom, touchRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (isNearPoint(x, y, right, bottom, touchRadius)) {
            return Handle.BOTTOM_RIGHT;
        } else if (isInside(x, y, left, top, right, bottom) && isFreeAspect()) {
            return Handle.CENTER;
        } else if (isNearHorizontalEdge(x, y, left, right, top, touchRadius)) {
            return Handle.TOP;
        } else if (isNearHorizontalEdge(x, y, left, right, bottom, touchRadius)) {
            return Handle.BOTTOM;
        } else if (isNearVerticalEdge(x, y, left, top, bottom, touchRadius)) {
            return Handle.LEFT;
        } else if (isNearVerticalEdge(x, y, right, top, bottom, touchRadius)) {
            return Handle.RIGHT;
        } else if (isInside(x, y, left, top, right, bottom) && !isFreeAspect()) {
            return Handle.CENTER;
        }
        return null;
    }

    // ─── Position adjustment ──────────────

    /**
     * Computes the offset needed to align a touch point to its corresponding handle position.
     * Returns a Pair<offsetX, offsetY> or null if the handle is null.
     */
    public static Pair<Float, Float> getHandleOffset(Handle handle, float touchX, float touchY,
                                                  float left, float top, float right, float bottom) {
        // Callers must handle the null return for a null handle.
        if (handle == null) {
            return null;
        }
        // Edge handles leave the other axis at 0, so a drag moves only one coordinate. For CENTER
        // with left 0, right 100 and touch x 40, offsetX is 10.
        float offsetX = 0, offsetY = 0;
        switch (handle) {
            case TOP_LEFT:     offsetX = left - touchX; offsetY = top - touchY; break;
            case TOP_RIGHT:    offsetX = right - touchX; offsetY = top - touchY; break;
            case BOTTOM_LEFT:  offsetX = left - touchX; offsetY = bottom - touchY; break;
            case BOTTOM_RIGHT: offsetX = right - touchX; offsetY = bottom - touchY; break;
            case LEFT:         offsetX = left - touchX; offsetY = 0; break;
            case TOP:          offsetX = 0; offsetY = top - touchY; break;
            case RIGHT:        offsetX = right - touchX; offsetY = 0; break;
            case BOTTOM:       offsetX = 0; offsetY = bottom - touchY; break;
            case CENTER:       offsetX = (right + left) / 2 - touchX; offsetY = (top + bottom) / 2 - touchY; break;
        }
        return new Pair<>(offsetX, offsetY);
    }

    public static float getHandleTouchRadius(Context context) {
        // This converts 24 dp to pixels, for example 72 px at density 3.0.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24.0f,
                context.getResources().getDisplayMetrics()
        );
    }

    // ─── Private helpers ──────────────────

    private static boolean isInside(float x, float y, float left, float top, float right, float bottom) {
        // The comparisons are strict, so points on the border count as outside. The edge tests
        // exclude their endpoints the same way and leave those to the corner tests.
        return x > left && x < right && y > top && y < bottom;
    }

    private static boolean isNearPoint(float x, float y, float targetX, float targetY, float threshold) {
        // This tests a square zone with inclusive bounds, not a circle.
        return Math.abs(x - targetX) <= threshold && Math.abs(y - targetY) <= threshold;
    }

    private static boolean isNearHorizontalEdge(float x, float y, float left, float right, float targetY, float threshold) {
        return x > left && x < right && Math.abs(y - targetY) <= threshold;
    }

    private static boolean isNearVerticalEdge(float x, float y, float targetX, float top, float bottom, float threshold) {
        return Math.abs(x - targetX) <= threshold && y > top && y < bottom;
    }

    private static boolean isFreeAspect() {
        return !CropOverlayView.showGuidelines();
    }
}
