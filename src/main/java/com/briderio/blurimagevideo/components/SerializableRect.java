/*
 * RectF that also keeps a saved copy of its bounds, and the saved copy is what is compared,
 * hashed, printed and copied. storeBounds writes the live bounds to the saved ones and
 * restoreBounds writes them back, so callers can change the live rectangle and return to the saved
 * one. Because RectF is not Serializable, Java serialization writes only the fields declared here,
 * and the live bounds come back as 0 until restoreBounds runs.
 */
package com.briderio.blurimagevideo.components;

import android.graphics.RectF;

import java.io.Serializable;

public class SerializableRect extends RectF implements Serializable {
    public int flags;
    public String label;
    public float savedLeft;
    public float savedTop;
    public float savedRight;
    public float savedBottom;
    public int tagId;

    public SerializableRect() {
    }

    public SerializableRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
        this.savedLeft = left;
        this.savedTop = top;
        this.savedRight = right;
        this.savedBottom = bottom;
    }

    public SerializableRect(RectF rectF) {
        super(rectF);
        this.savedLeft = rectF.left;
        this.savedTop = rectF.top;
        this.savedRight = rectF.right;
        this.savedBottom = rectF.bottom;
    }

    public void storeBounds() {
        this.savedLeft = this.left;
        this.savedTop = this.top;
        this.savedRight = this.right;
        this.savedBottom = this.bottom;
    }

    /**
     * Only the saved bounds carry over; flags, label and tagId keep their defaults, and the live
     * bounds are set from the saved ones.
     */
    public SerializableRect copy() {
        SerializableRect serializableRect = new SerializableRect();
        serializableRect.savedLeft = this.savedLeft;
        serializableRect.savedTop = this.savedTop;
        serializableRect.savedRight = this.savedRight;
        serializableRect.savedBottom = this.savedBottom;
        serializableRect.restoreBounds();
        return serializableRect;
    }

    public void restoreBounds() {
        this.left = this.savedLeft;
        this.top = this.savedTop;
        this.right = this.savedRight;
        this.bottom = this.savedBottom;
    }

    /** Rounds the bounds to whole pixels, the live and the saved ones. */
    public void round() {
        set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        // Storing afterwards keeps the saved bounds equal to the rounded ones; Math.round sends
        // 10.4 to 10 and 20.5 to 21.
        storeBounds();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SerializableRect serializableRect = (SerializableRect) obj;
        // Live bounds are ignored, so two rectangles with the same saved bounds are equal even
        // after one has been moved.
        return serializableRect.savedLeft == this.savedLeft && serializableRect.savedTop == this.savedTop && serializableRect.savedRight == this.savedRight && serializableRect.savedBottom == this.savedBottom;
    }

    @Override
    public int hashCode() {
        float f = this.savedLeft;
        int i = 0;
        // Mapping zero to 0 gives -0.0f and 0.0f the same hash, as the == checks in equals treat
        // them as equal.
        int floatToIntBits = (f != 0.0f ? Float.floatToIntBits(f) : 0) * 31;
        float f2 = this.savedTop;
        int floatToIntBits2 = (floatToIntBits + (f2 != 0.0f ? Float.floatToIntBits(f2) : 0)) * 31;
        float f3 = this.savedRight;
        int floatToIntBits3 = (floatToIntBits2 + (f3 != 0.0f ? Float.floatToIntBits(f3) : 0)) * 31;
        float f4 = this.savedBottom;
        if (f4 != 0.0f) {
            i = Float.floatToIntBits(f4);
        }
        return floatToIntBits3 + i;
    }

    @Override
    public String toString() {
        return "RectF(" + this.savedLeft + ", " + this.savedTop + ", " + this.savedRight + ", " + this.savedBottom + ")";
    }
}
