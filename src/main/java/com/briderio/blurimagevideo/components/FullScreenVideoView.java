/*
 * VideoView that sizes itself to the video's aspect ratio inside the space it is offered.
 * setVideoURI reads width, height and rotation from the file's metadata before passing the URI on,
 * and setVideoSize lets a caller supply the size when that read failed. onMeasure then shrinks one
 * side so the ratio holds.
 */
package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {
    /**
     * 0 until a size is known; hasVideoSize and onMeasure treat any non-positive width or height
     * as unknown.
     */
    private int videoHeight;
    private int videoRotation = 0;
    private int videoWidth;

    public FullScreenVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        Log.i("@@@av", "setVideoSize" + this.videoWidth + "x" + this.videoHeight);
    }

    public boolean hasVideoSize() {
        return this.videoWidth > 0 && this.videoHeight > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("FullScreenVideoView", "onDraw: ");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("@@@av", "onMeasure widthMeasureSpec:" + widthMeasureSpec + ",heightMeasureSpec:" + heightMeasureSpec);
        // The video's size is used only for an unspecified spec; exact and at-most specs supply
        // their own size.
        int defaultWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int defaultHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);
        int width = (defaultWidth - getPaddingLeft()) - getPaddingRight();
        int height = (defaultHeight - getPaddingTop()) - getPaddingBottom();
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            // Cross-multiplied to compare ratios without division: for a 1920x1080 video in a
            // 1080x1920 space, 1920*1920 exceeds 1080*1080, so the height becomes 1080*1080/1920 =
            // 607.
            if (this.videoWidth * height > width * this.videoHeight) {
                Log.i("@@@av", "image too tall, correcting");
                height = (width * this.videoHeight) / this.videoWidth;
            } else if (this.videoWidth * height < this.videoHeight * width) {
                Log.i("@@@av", "image too wide, correcting");
                width = (height * this.videoWidth) / this.videoHeight;
            } else {
                Log.i("@@@av", "aspect ratio is correct: " + width + "/" + height + "=" + this.videoWidth + "/" + this.videoHeight);
            }
        }
        Log.i("@@@av", "setting size: " + width + "x" + height);
        // Padding was taken off above and is not added back, so the measured size is the content
        // area only.
        setMeasuredDimension(width, height);
    }

    @Override
    public void setVideoURI(Uri uri) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(getContext(), uri);
            // A missing or non-numeric value makes parseInt throw, sending control to the catch.
            this.videoRotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Quarter-turned videos report width and height swapped; a half turn keeps them
            if (this.videoRotation % 180 == 0) {
                this.videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                this.videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } else if (this.videoRotation % 90 == 0) {
                this.videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                this.videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            }
        } catch (Exception unused) {
            // No size from this video: the player's size fills in once it is prepared.
            this.videoWidth = 0;
            this.videoHeight = 0;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
        // Called after the metadata read, so the size is in place before the player prepares.
        super.setVideoURI(uri);
    }
}
