package drawing;

import android.graphics.Path;
import android.graphics.RectF;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A freehand area. Path itself is not serializable, so storePoints keeps the path's points and
 * bounds, and deserialization draws the path again from them.
 */
public class DrawnPath extends Path implements Serializable {
    /** Path.approximate's triples: fraction, x, y. A repeated fraction starts a new contour. */
    private float[] points;
    private final SerializableRect bounds = new SerializableRect();

    public DrawnPath copy() {
        DrawnPath path = new DrawnPath();
        path.set(this);
        path.points = points;
        path.bounds.set(bounds);
        path.bounds.storeBounds();
        return path;
    }

    /** The bounds as last computed. */
    public SerializableRect getBounds() {
        return bounds;
    }

    /** The bounds of the path as it is now. */
    public RectF getBoundArea() {
        RectF area = new RectF();
        computeBounds(area, true);
        return area;
    }

    public void computeBounds() {
        computeBounds(bounds, true);
        bounds.storeBounds();
    }

    public void storePoints() {
        points = approximate(0.5f);
        computeBounds();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bounds.restoreBounds();
        if (points == null)
            return;
        for (int i = 0; i + 2 < points.length; i += 3) {
            if (i == 0 || points[i] == points[i - 3])
                moveTo(points[i + 1], points[i + 2]);
            else
                lineTo(points[i + 1], points[i + 2]);
        }
    }
}
