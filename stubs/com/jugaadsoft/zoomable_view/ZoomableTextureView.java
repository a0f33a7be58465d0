// Stand-in for com.jugaadsoft.zoomable_view.ZoomableTextureView, an outside zoomable video view.
// A TextureView that pinch-zooms (ScaleGestureDetector) and pans (one-finger drag) through a
// Matrix applied with setTransform. getTransformMatrix() returns that matrix (identity when not
// zoomed); resetZoom() resets it. The SurfaceTextureListener stays the caller's to set.
package com.jugaadsoft.zoomable_view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

public class ZoomableTextureView extends TextureView {
    private final ZoomableImageView.MatrixZoom zoom;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        zoom = new ZoomableImageView.MatrixZoom(this, this::applyZoom);
    }

    /** The zoom and pan, in view coordinates; identity when not zoomed. */
    public Matrix getTransformMatrix() {
        return zoom.matrix;
    }

    /** Resets zoom and pan. */
    public void resetZoom() {
        zoom.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return zoom.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void applyZoom() {
        setTransform(zoom.matrix);
        invalidate();
    }
}
