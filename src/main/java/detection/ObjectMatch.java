package detection;

import android.util.LongSparseArray;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The result of tracking an area's object through a video.
 */
public class ObjectMatch implements Serializable {
    public ArrayList<MatchSegment> segments = new ArrayList<>();
    /** Times (ms) already searched; not serializable, so null after the object is passed on. */
    public transient LongSparseArray<Integer> detectedMoments;
    /** Time of the frame the template was cut from, in microseconds. */
    public long frameTime;
    public SerializableRect templateRect;
}
