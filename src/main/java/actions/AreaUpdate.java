package actions;

import com.briderio.blurimagevideo.components.SerializableRect;

/** A rectangle area's new bounds. */
public class AreaUpdate {
    public int areaId;
    public SerializableRect rect;
}
