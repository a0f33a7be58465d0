/*
 * Draws a dark translucent scrim over the whole view with rectangular holes cut through it. Each
 * draw builds a view-sized ARGB bitmap, fills it with the scrim colour, clears every registered
 * rectangle with the CLEAR transfer mode, then copies the bitmap onto the canvas. Adding an area
 * appends it and repaints, while setting an area replaces all holes with that single rectangle.
 */
package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ViewWithTransparentArea extends View {

    private ArrayList<RectF> transparentAreas;

    public ViewWithTransparentArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private Bitmap buildMaskBitmap() {
        // Bitmap.createBitmap rejects a zero width or height, so this only works once the view has
        // been laid out.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mask.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mask);

        // Fill with scrim
        canvas.drawColor(Color.parseColor("#D8000000"));
        // Clear transparent areas

        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setStyle(Paint.Style.FILL);
        // CLEAR sets the covered pixels to fully transparent, which punches holes in the scrim;
        // without it the rectangles would be painted in the paint's default opaque black.
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if (transparentAreas != null) {
            for (RectF rectF : transparentAreas) {
                canvas.drawRect(rectF, clear);
            }
        }
        return mask;
    }


    // Public API to add a transparent rectangle
    public void addTransparentArea(RectF rect) {
        if (transparentAreas == null) transparentAreas = new ArrayList<>();
        transparentAreas.add(rect);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap mask = buildMaskBitmap();
        canvas.drawBitmap(mask, 0, 0, null);
    }

    public void setAreaToShowAsTransparent(RectF spotlight) {
        if (transparentAreas != null && transparentAreas.size() > 0) {
            transparentAreas.clear();
        }

        addTransparentArea(spotlight);
    }
}
