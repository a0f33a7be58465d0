package com.briderio.blurimagevideo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * A VideoView that measures itself to the video's aspect ratio inside the space it is given.
 */
public class FullScreenVideoView extends VideoView {
    private int videoHeight;
    private int videoRotation = 0;
    private int videoWidth;

    public FullScreenVideoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setVideoSize(int i, int i2) {
        this.videoWidth = i;
        this.videoHeight = i2;
        Log.i("@@@av", "setVideoSize" + this.videoWidth + "x" + this.videoHeight);
    }

    /**
     * Both dimensions must be positive, because onMeasure divides by them.
     */
    public boolean hasVideoSize() {
        return this.videoWidth > 0 && this.videoHeight > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("FullScreenVideoView", "onDraw: ");
    }

    @Override
    protected void onMeasure(int i, int i2) {
        Log.i("@@@av", "onMeasure widthMeasureSpec:" + i + ",heightMeasureSpec:" + i2);
        // getDefaultSize returns the video size only under UNSPECIFIED. Under AT_MOST or EXACTLY
        // it returns the spec size.
        int defaultSize = getDefaultSize(this.videoWidth, i);
        int defaultSize2 = getDefaultSize(this.videoHeight, i2);
        int paddingLeft = (defaultSize - getPaddingLeft()) - getPaddingRight();
        int paddingTop = (defaultSize2 - getPaddingTop()) - getPaddingBottom();
        int i3 = this.videoWidth;
        if (i3 > 0 && this.videoHeight > 0) {
            // Cross products compare aspect ratios without division. Example: video 1920x1080 in a
            // 1000x1000 box gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562.
            int i4 = i3 * paddingTop;
            int i5 = this.videoHeight;
            if (i4 > paddingLeft * i5) {
                Log.i("@@@av", "image too tall, correcting");
                paddingTop = (paddingLeft * this.videoHeight) / this.videoWidth;
            } else if (i4 < i5 * paddingLeft) {
                Log.i("@@@av", "image too wide, correcting");
                paddingLeft = (paddingTop * this.videoWidth) / this.videoHeight;
            } else {
                Log.i("@@@av", "aspect ratio is correct: " + paddingLeft + "/" + paddingTop + "=" + this.videoWidth + "/" + this.videoHeight);
            }
        }
        Log.i("@@@av", "setting size: " + paddingLeft + "x" + paddingTop);
        // The measured size is the content box alone, and padding is not added back.
        setMeasuredDimension(paddingLeft, paddingTop);
    }

    @Override
    public void setVideoURI(Uri uri) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(getContext(), uri);
            // Keys 24, 18 and 19 are the retriever's rotation, width and height keys.
            this.videoRotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(24));
            int i = this.videoRotation;
            // Quarter-turned videos report width and height swapped; a half turn keeps them
            if (i % 180 == 0) {
                this.videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(18));
                this.videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(19));
            } else if (i % 90 == 0) {
                this.videoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(19));
                this.videoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(18));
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
        super.setVideoURI(uri);
    }
}
