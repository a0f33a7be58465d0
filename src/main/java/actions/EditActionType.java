package actions;

/**
 * Codes of the edits the overlays report and the editor records. The overlays' codes share the
 * values BlurEditFragment compares them with: a rectangle resized or moved is AREA_UPDATED (its
 * new rect goes on with the area id), a freehand path drawn is PATH_ADDED. CREATE and DELETE carry
 * the whole area.
 */
public class EditActionType {
    public static final int CREATE = 1;
    public static final int AREA_UPDATED = 2;
    public static final int RESIZE = AREA_UPDATED;
    public static final int MOVE = AREA_UPDATED;
    public static final int DELETE = 3;
    public static final int PATH_ADDED = 4;
    public static final int ADD = PATH_ADDED;
    public static final int REMOVE = 5;
    public static final int AREA_ADDED = 6;
    public static final int AREA_MOVED = 7;
    public static final int FILTER_CHANGED = 8;
    public static final int PATH_UPDATED = 9;
    public static final int AREA_TYPE = 10;
    public static final int COLOR = 11;
}
