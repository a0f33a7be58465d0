/*
 * Fills itself with a blurred, 100-pixel-wide copy of another view's picture, taken from a
 * TextureView frame or an ImageView's bitmap drawable, or with a flat color instead. blurFromView
 * blurs once on the calling thread, while blurInBackground starts a thread that captures frames on
 * the UI thread, blurs them off it and asks for a redraw, repeating for a TextureView while its
 * player plays. setColor and setBlurRadiusAndView switch between the modes through blurRadius and
 * colorValue, and the engine, result and radius are shared under the view's lock.
 */
package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.briderio.blurimagevideo.utilities.blur.BlurEngine;

import java.util.concurrent.CountDownLatch;

public class MediaBlurBgImageView extends View {
    public String colorValue;
    private Bitmap blurredBitmap;
    private BlurEngine blurEngine;
    private int rotation = 0;
    /**
     * -1 marks color mode: setColor sets it, the background loop stops when it sees a negative
     * value, and setBlurRadiusAndView blurs only with 0 or more.
     */
    private int blurRadius = 20;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Rect bounds = new Rect();
    /**
     * Created with the view, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();

    private class BlurRunnable implements Runnable {
        /**
         * Written by BitmapCaptureTask on the handler's thread and read here after the latch; it
         * keeps the last frame when a later capture finds nothing.
         */
        Bitmap bitmap = null;
        private final View view;
        private final MediaPlayer mediaPlayer;


        // Grabs the view's current bitmap on the UI thread
        class BitmapCaptureTask implements Runnable {
            private final CountDownLatch latch;
            private final View view;

            BitmapCaptureTask(View view, CountDownLatch latch) {
                this.view = view;
                this.latch = latch;
            }

            @Override
            public void run() {
                View view = this.view;
                if (view instanceof TextureView) {
                    bitmap = ((TextureView) view).getBitmap();
                } else if ((view instanceof ImageView) && ((ImageView) this.view).getDrawable() != null) {
                    bitmap = ((BitmapDrawable) ((ImageView) this.view).getDrawable()).getBitmap();
                }
                // Counted down whether or not a bitmap was found, so the waiting thread is
                // released for any view type.
                this.latch.countDown();
            }
        }

        BlurRunnable(View view, MediaPlayer mediaPlayer) {
            this.view = view;
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public void run() {
            do {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                // The view is read on the handler's thread while this thread waits on the latch
                // until that read is done.
                handler.post(new BitmapCaptureTask(view, countDownLatch));
                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (this.bitmap != null) {
                    // Height for a 100-pixel width at the same ratio: a 1920x1080 frame gives 1080
                    // / 1920 * 100 = 56, so the engine blurs 100x56.
                    int height = (int) ((float) this.bitmap.getHeight() / this.bitmap.getWidth() * 100.0F);
                    if (MediaBlurBgImageView.this.bounds.isEmpty()) {
                        MediaBlurBgImageView.this.bounds.set(0, 0, MediaBlurBgImageView.this.getMeasuredWidth(), MediaBlurBgImageView.this.getMeasuredHeight());
                    }

                    // Held with setColor and blurFromView, so the color cannot be chosen between
                    // the radius check and the blur, and the engine blurs one input at a time.
                    synchronized (MediaBlurBgImageView.this) {
                        if (blurEngine == null) {
                            blurEngine = new BlurEngine();
                        }

                        if (blurRadius <= -1 || bitmap == null) {
                            // A switch to color mode while this thread runs ends it here, so no
                            // blur replaces the chosen color.
                            return;
                        }
                        blurEngine.setInput(Bitmap.createScaledBitmap(bitmap, 100, height, true));
                        blurredBitmap = blurEngine.blur(blurRadius);
                    }
                    // postInvalidate rather than invalidate, because this runs off the UI thread.
                    postInvalidate();

                    try {
                        // Waits about one frame at 60 frames per second between blurs.
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Only a TextureView source can loop, while its player plays. ImageView sources are
                // blurred once.
                if (!(this.view instanceof TextureView)) {
                    return;
                }
            } while (this.mediaPlayer != null && this.mediaPlayer.isPlaying());
        }
    }

    public MediaBlurBgImageView(Context context, AttributeSet attributeSet) {
        super(context,attributeSet);
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * Captures and blurs on the caller's thread; the lock keeps it from running at the same time
     * as the background blur or setColor.
     */
    public synchronized void blurFromView(View view) {
        if (this.blurEngine == null) {
            this.blurEngine = new BlurEngine();
        }
        Bitmap bitmap = null;
        if (view instanceof TextureView) {
            bitmap = ((TextureView) view).getBitmap();
        } else if ((view instanceof ImageView) && ((ImageView) view).getDrawable() != null) {
            bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (bitmap != null) {
            // Downscale to 100px wide, keeping the aspect ratio
            int height = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * 100.0F);
            if (this.bounds.isEmpty()) {
                this.bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
            this.blurEngine.setInput(Bitmap.createScaledBitmap(bitmap, 100, height, true));
            this.blurredBitmap = this.blurEngine.blur(this.blurRadius);
            postInvalidate();
        }
    }

    /**
     * Center-crop placement: scales by the larger ratio so the bitmap covers rect, centers it,
     * then turns it about the mapped center; for 100x56 in 1080x1920 the scale is 1920/56, about
     * 34.3, so the width is about 3429 and is shifted left by about 1174.
     */
    public Matrix computeMatrix(Bitmap bitmap, Rect rect, float degrees) {
        float[] center = new float[]{((float) bitmap.getWidth()) / 2.0f, ((float) bitmap.getHeight()) / 2.0f};
        float[] mappedCenter = center.clone();
        float scale = ((float) rect.width()) / ((float) bitmap.getWidth()) > ((float) rect.height()) / ((float) bitmap.getHeight()) ? ((float) rect.width()) / ((float) bitmap.getWidth()) : ((float) rect.height()) / ((float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((((float) rect.width()) - (((float) bitmap.getWidth()) * scale)) / 2.0f, (((float) rect.height()) - (((float) bitmap.getHeight()) * scale)) / 2.0f);
        matrix.mapPoints(mappedCenter, center);
        // Only positive angles rotate; 0 or a negative value keeps the unrotated placement.
        if (degrees > 0.0f) {
            matrix.postRotate(degrees, mappedCenter[0], mappedCenter[1]);
        }
        return matrix;
    }

    /**
     * Leaves color mode: the empty colorValue and fresh paint stop onDraw filling with the old
     * color; a negative radius only stores the value and blurs nothing.
     */
    public void setBlurRadiusAndView(int radius, View view) {
        this.colorValue = "";
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.blurRadius = radius;
        if (this.blurRadius >= 0) {
           blurFromView(view);
        }
    }

    /**
     * Each call starts a new thread; BlurRunnable's loop decides when it ends.
     */
    public void blurInBackground(View view, MediaPlayer mediaPlayer) {
        new Thread(new BlurRunnable(view, mediaPlayer)).start();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.blurredBitmap != null) {
            // With a rotation and known bounds the matrix crops and turns the bitmap; otherwise it
            // is stretched over the bounds without keeping its ratio.
            if (this.rotation != 0 && !this.bounds.isEmpty()) {
                if (this.blurredBitmap != null) {
                    canvas.drawBitmap(this.blurredBitmap, computeMatrix(this.blurredBitmap, this.bounds, this.rotation), this.paint);
                }
            } else {
                canvas.drawBitmap(this.blurredBitmap, null, this.bounds, this.paint);
            }
        } else if (colorValue != null && colorValue.length() > 0) {
            canvas.drawPaint(paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public synchronized void setColor(String colorCode) {
        // Setting the radius to -1 and dropping the bitmap ends any background loop at its next
        // check; parseColor accepts codes such as #RRGGBB and throws IllegalArgumentException on
        // others.
        this.blurRadius = -1;
        this.colorValue = colorCode;
        this.blurredBitmap = null;
        this.paint = new Paint();
        this.paint.setColor(Color.parseColor(colorCode));
        this.paint.setStyle(Paint.Style.FILL);
        invalidate();
    }

    /**
     * An int overload beside View's float setRotation, so the view itself is not turned; only
     * onDraw's matrix uses the value, and nothing is redrawn until the next invalidate.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
