/*
 * Collects the areas to blur in one selection, either drawn paths or rectangles, with its time
 * span, id, blur type, color, pixelate flag and mask path. Both lists are created lazily on the
 * first non-null add, so they stay null until then, and the getFirst methods return null for a
 * null or empty list.
 */
package app.blur.model;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.Serializable;
import java.util.ArrayList;

import drawing.DrawnPath;

public class BlurSelection implements Serializable {

    public boolean pixelate;
    public String color;
    public String maskPath;
    public long startTime;
    public long endTime;
    public int id;
    public int blurType = BlurConstants.blurSelectedAreaType;
    public ArrayList<DrawnPath> areas;
    public ArrayList<SerializableRect> rectangles;

    public BlurSelection() {

    }


    public void addPath(DrawnPath aArea) {
        if (aArea != null) {
            if (areas == null) {
                areas = new ArrayList<DrawnPath>();
            }
            areas.add(aArea);
        }
    }

    public void addRect(SerializableRect aRect) {
        if (aRect != null) {
            if (rectangles == null) {
                rectangles = new ArrayList<SerializableRect>();
            }
            // A rectangle with a positive saved bottom or right has restoreBounds called on it
            // before it is stored, which acts on the caller's object as well.
            if (aRect.savedBottom > 0 || aRect.savedRight > 0) {
                aRect.restoreBounds();
            }
            rectangles.add(aRect);
        }
    }

    /**
     * A null list is ignored, and null entries inside it are skipped one by one by addPath.
     */
    public void addPaths(ArrayList<DrawnPath> paths) {
        if (paths != null) {
            for (DrawnPath path : paths) addPath(path);
        }
    }

    public void addRects(ArrayList<SerializableRect> rects) {
        if (rects != null) {
            for (SerializableRect rect : rects) addRect(rect);
        }
    }

    public DrawnPath getFirstArea() {
        if (this.areas != null && this.areas.size() != 0) {
            return this.areas.get(0);
        }
        return null;
    }

    public SerializableRect getFirstRectangle() {
        if (this.rectangles != null && this.rectangles.size() != 0) {
            return this.rectangles.get(0);
        }
        return null;
    }

    /**
     * Null is ignored, so this setter cannot clear the list. The list is kept, not copied, so
     * later addPath calls change the caller's list.
     */
    public void setAreas(ArrayList<DrawnPath> areas) {
        if (areas != null) {
            this.areas = areas;
        }
    }

    /**
     * Same rule as setAreas: null is ignored and the list is kept, not copied.
     */
    public void setRectangles(ArrayList<SerializableRect> rectangles) {
        if (rectangles != null) {
            this.rectangles = rectangles;
        }
    }
}
