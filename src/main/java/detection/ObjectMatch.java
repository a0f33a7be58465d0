package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * The result of tracking an area's object through a video.
 */
public class ObjectMatch implements Serializable {
    /** Where the object is in the frame shown now; null where it was not found. */
    public transient RectF bounds;
    /** The picture of the object cut from the frame where tracking started; null while untracked. */
    private transient Bitmap templateBitmap;

    public Bitmap getTemplateBitmap() {
        return templateBitmap;
    }
}
