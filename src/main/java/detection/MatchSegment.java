package detection;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.Serializable;

/**
 * Where a tracked object is from start to end (ms); a null rect where it was not found.
 */
public class MatchSegment implements Serializable {
    public SerializableRect rect;
    public long start;
    public long end;
}
