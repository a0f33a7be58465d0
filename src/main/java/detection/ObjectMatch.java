package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.Serializable;
import java.util.ArrayList;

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
    public ArrayList<MatchSegment> segments = new ArrayList<>();
    /** Times (ms) already searched; not serializable, so null after the object is passed on. */
    public transient LongSparseArray<Integer> detectedMoments;
    /** Time of the frame the template was cut from, in microseconds. */
    public long frameTime;
    public SerializableRect templateRect;
}
