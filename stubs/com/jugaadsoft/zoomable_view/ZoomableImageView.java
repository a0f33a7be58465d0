// Stand-in for com.jugaadsoft.zoomable_view.ZoomableImageView, an outside zoomable image view.
// An ImageView that pinch-zooms (ScaleGestureDetector) and pans (one-finger drag) through a
// Matrix in view coordinates. getTransformMatrix() returns that matrix (identity when not
// zoomed); resetZoom() resets it. The image itself is drawn as ImageView draws it, then transformed.
package com.jugaadsoft.zoomable_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {
    private final MatrixZoom zoom;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        zoom = new MatrixZoom(this, this::invalidate);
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

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(zoom.matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Pinch-zoom and drag on a Matrix, shared with ZoomableTextureView. The scale stays between
     * 1 and MAX_SCALE, and the pan keeps the zoomed content covering the view.
     */
    static final class MatrixZoom implements ScaleGestureDetector.OnScaleGestureListener {
        static final float MAX_SCALE = 5f;

        final Matrix matrix = new Matrix();
        private final View view;
        private final Runnable onChanged;
        private final ScaleGestureDetector scaleDetector;
        private final int touchSlop;
        private final float[] values = new float[9];
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private float lastX;
        private float lastY;
        private boolean moved;

        MatrixZoom(View view, Runnable onChanged) {
            this.view = view;
            this.onChanged = onChanged;
            this.scaleDetector = new ScaleGestureDetector(view.getContext(), this);
            this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        void reset() {
            matrix.reset();
            onChanged.run();
        }

        float getScale() {
            matrix.getValues(values);
            return values[Matrix.MSCALE_X];
        }

        boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    lastX = event.getX();
                    lastY = event.getY();
                    moved = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    moved = true;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int index = event.findPointerIndex(activePointerId);
                    if (index < 0) break;
                    float x = event.getX(index);
                    float y = event.getY(index);
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (!moved && Math.hypot(dx, dy) < touchSlop) break;
                    moved = true;
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        matrix.postTranslate(dx, dy);
                        clamp();
                        onChanged.run();
                    }
                    lastX = x;
                    lastY = y;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Drag on with a finger that is still down.
                    int up = event.getActionIndex();
                    if (event.getPointerId(up) == activePointerId) {
                        int next = up == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(next);
                        lastX = event.getX(next);
                        lastY = event.getY(next);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    if (!moved) view.performClick();
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = getScale();
            float factor = detector.getScaleFactor();
            float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
            factor = target / scale;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            clamp();
            onChanged.run();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        /** Keeps the view's area covered: translation within [size * (1 - scale), 0]. */
        private void clamp() {
            matrix.getValues(values);
            float scale = values[Matrix.MSCALE_X];
            float minX = view.getWidth() * (1f - scale);
            float minY = view.getHeight() * (1f - scale);
            float tx = values[Matrix.MTRANS_X];
            float ty = values[Matrix.MTRANS_Y];
            float cx = Math.max(minX, Math.min(0f, tx));
            float cy = Math.max(minY, Math.min(0f, ty));
            if (cx != tx || cy != ty) {
                matrix.postTranslate(cx - tx, cy - ty);
            }
        }
    }
}
