package crop;

import android.content.Context;
import android.graphics.Paint;

import com.edmodo.cropper.util.PaintUtil;

/**
 * Paints and sizes of the crop window, taken from the cropper's PaintUtil: the corner handles are
 * as thick as its corners (dp), the border as its lines (dp).
 */
public class CropStyles {
    public static float getHandleSize() {
        return PaintUtil.getCornerThickness();
    }

    public static float getHandleStroke() {
        return PaintUtil.getLineThickness();
    }

    public static Paint createBorderPaint(Context context) {
        return PaintUtil.newBorderPaint(context);
    }

    public static Paint createGuidePaint() {
        return PaintUtil.newGuidelinePaint();
    }

    public static Paint createFillPaint(Context context) {
        return PaintUtil.newBackgroundPaint(context);
    }

    public static Paint createCornerPaint(Context context) {
        return PaintUtil.newCornerPaint(context);
    }
}
