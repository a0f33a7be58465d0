/*
 * Serializable record of one media file: path, title, size, duration, codec, bitrate and pixel
 * size, with display strings built from them. setDuration, setSize and setResolution fill the text
 * fields from raw values, and copy duplicates most fields into a new item. The resolution getters
 * choose what to show. A scaledResolution with positive width wins outright. Otherwise a 90 or 270
 * rotation keeps or swaps width and height, judged by how their orientation compares with the
 * stored resolution or with a screen rectangle.
 */
package app.blur.model;

import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MediaItem implements Serializable {
    public String title;
    public String contentPath;
    public boolean hasAudio;
    public long startPosition = 0;
    public String resolutionText;
    public String sizeText;
    public String durationText;
    public long sizeBytes;
    public long durationMillis = 0;
    /**
     * Set only through setStoredResolution; its orientation decides the swap in
     * getNaturalResolution.
     */
    private Dimension storedResolution;
    /**
     * When non-null with positive width, getDisplayResolution and getScreenResolution return it
     * unchanged.
     */
    public Dimension scaledResolution;
    public String mimeType;
    public Uri uri;
    /**
     * Degrees; only 90 and 270 trigger the width/height swap logic.
     */
    public int rotation;
    public long dateModified;
    public int height;
    public int width;
    public int bitrate;
    public String codec;
    public boolean isValid;

    public MediaItem() {

    }

    /**
     * Leaves uri, isValid, sizeText, storedResolution and scaledResolution at their defaults in
     * the copy.
     */
    public MediaItem copy() {
        MediaItem m = new MediaItem();
        m.title = title;
        m.contentPath = contentPath;
        m.dateModified = dateModified;
        m.sizeBytes = sizeBytes;
        m.durationText = durationText;
        m.durationMillis = durationMillis;
        m.rotation = rotation;
        m.mimeType = mimeType;
        // setResolution writes width and height from the text, but the assignments further down
        // overwrite them with this item's own values.
        if (resolutionText != null) {
            m.setResolution(resolutionText);
            m.resolutionText = resolutionText;
        }
        m.startPosition = startPosition;
        m.height = height;
        m.width = width;
        m.rotation = rotation;
        m.bitrate = bitrate;
        m.codec = codec;
        m.hasAudio = hasAudio;
        return m;
    }

    //stored original dimensions
    public Dimension getStoredResolution() {
        return storedResolution;
    }

    //based on if rotated or not
    public Dimension getDisplayResolution() {
        if (scaledResolution != null && scaledResolution.width > 0)
            return scaledResolution;
        return getNaturalResolution();
    }

    //based on if rotated or not
    public Dimension getScreenResolution(RectF screenRect) {
        if (scaledResolution != null && scaledResolution.width > 0)//normal case
            return scaledResolution;
        return getResolutionForArea(screenRect);
    }

    //based on rotation but can be greater than screen resolution
    public Dimension getNaturalResolution() {
        if (rotation == 90 || rotation == 270) {
            // Keeps width/height when their orientation already matches the stored one. E.g. with
            // width 1920, height 1080 and stored 1920x1080 the result is 1920x1080, but with
            // stored 1080x1920 it is 1080x1920. A null stored resolution or a square size always
            // swaps.
            if (storedResolution != null && ((width > height && storedResolution.width > storedResolution.height) || (height > width && storedResolution.height > storedResolution.width)))
                return new Dimension(width, height);
            return new Dimension(height, width);
        }
        return new Dimension(width, height);
    }

    //based on rotation and screen resolution
    public Dimension getResolutionForArea(RectF screenRect) {
        if (rotation == 90 || rotation == 270) {
            // Same rule as getNaturalResolution, but compared against the screen rectangle's
            // orientation; a null rectangle always swaps.
            if (screenRect != null && ((width > height && screenRect.width() > screenRect.height()) || (height > width && screenRect.height() > screenRect.width())))
                return new Dimension(width, height);
            return new Dimension(height, width);
        }
        return new Dimension(width, height);
    }

    public boolean fileExists() {
        // contentPath must be non-null, since the File constructor throws NullPointerException on
        // null.
        File f = new File(contentPath);
        return f.exists();
    }

    public void setStoredResolution(Dimension storedResolution) {
        this.storedResolution = storedResolution;
    }

    public void setDuration(long duration) {
        durationMillis = duration;
        // Formats HH:MM:SS, taking minutes and seconds as remainders; e.g. 3725000 ms gives
        // 01:02:05. Hours are not wrapped, so 100 hours or more prints three digits.
        durationText = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), //hours
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),// minutes
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));//seconds
    }

    public void setSize(long sizeBytes) {
        this.sizeBytes = sizeBytes;
        // Below 1000 the raw count is shown, e.g. "512 B". This branch also takes zero and
        // negative sizes, which the logarithm path cannot handle.
        if (sizeBytes < 1000)
            sizeText = String.format(Locale.US, "%d B", sizeBytes);
        else {
            // exp is the largest power of 1000 not above the size. E.g. 1500000 bytes gives a log
            // ratio near 2.06, so exp is 2 and the text is "1.5 MB"; exp picks from "kMGTPE"
            // starting at 1.
            int exp = (int) (Math.log(sizeBytes) / Math.log(1000));
            sizeText = String.format(Locale.US, "%.1f %sB", sizeBytes / Math.pow(1000, exp), String.valueOf("kMGTPE".charAt(exp - 1)));
        }
    }

    public void setResolution(String resolutionText) {
        try {
            // Expects "WIDTHxHEIGHT", e.g. "1280x720" sets width 1280 and height 720. Both numbers
            // are parsed before either field is set, so a bad height never leaves a new width
            // behind; a null string also lands in the catch.
            int w = Integer.parseInt(resolutionText.split("x")[0]);
            int h = Integer.parseInt(resolutionText.split("x")[1]);
            width = w;
            height = h;
        } catch (Exception e) //malformed text leaves the fields unchanged
        {

        }
    }

    @Override
    public String toString() {
        try {
            return "Title=" + title + " ContentPath=" + contentPath + " Rotation=" + rotation + " Resolution=" + resolutionText + (scaledResolution != null ? " ScaledResolution=" + scaledResolution : "") + " Duration=" + durationText + " DurationInMillis=" + durationMillis + "\n";
        } catch (Exception e) {
            return super.toString();
        }
    }

}
