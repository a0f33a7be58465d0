/*
 * Describes one blur filter on a piece of media: its drawn path or rectangle, fill color, blur and
 * area kind, object detection flag and the time ranges it applies to. copy gives an editable
 * duplicate, and toString builds the text that EditingMedia.toString prints for each filter.
 */
package app.blur.model;

import android.text.TextUtils;

import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.Serializable;
import java.util.ArrayList;

import detection.ObjectMatch;
import drawing.DrawnPath;

public class BlurFilterModel implements Serializable {
    public int index = 0;
    public DrawnPath path = null;
    public SerializableRect rect = null;
    public String color = null;
    public ArrayList<TimeRange> filters = null;
    public boolean detectObject = false;
    public int blurType = BlurConstants.blurAreaType;
    public int areaType = BlurConstants.blurSelectedAreaType;
    public ObjectMatch objectMatch;

    public BlurFilterModel() {
    }

    /**
     * Path, rectangle and each time range are duplicated through their own copy methods, so
     * editing the duplicate leaves the source alone; a null path, rect or filter list stays null.
     */
    public BlurFilterModel copy() {
        BlurFilterModel newInstance = new BlurFilterModel();
        newInstance.index = this.index;
        if (path != null) {
            newInstance.path = this.path.copy();
        }
        if (this.rect != null) {
            newInstance.rect = this.rect.copy();
        }
        if (this.filters != null) {
            newInstance.filters = new ArrayList<>();
            for (TimeRange filter : this.filters) {
                newInstance.filters.add(filter.copy());
            }
        }
        newInstance.detectObject = this.detectObject;
        newInstance.color = this.color;
        newInstance.blurType = this.blurType;
        newInstance.areaType = this.areaType;
        // objectMatch is assigned, not copied, so both instances share one match object.
        newInstance.objectMatch = this.objectMatch;
        return newInstance;
    }

    @Override
    public String toString() {
        try {
            String timeRanges = "";

            if (filters != null) {
                // With no path, rect or color, blurType 194 and areaType 91, the text starts with
                // a space: " BlurType=BlurArea BlurAreaType=BlurSelectedArea".
                timeRanges = TextUtils.join(" ", filters.toArray());
            }
            return (path != null ? "BlurPath Defined Bound area:" + path.getBoundArea() : "") +
                    (rect != null ? " BlurRectangle=" + rect.toString() : "") +
                    (color != null ? " BlurColor=" + color : "") +
                    " BlurType=" + BlurConstants.blurTypeName(blurType) +
                    " BlurAreaType=" + BlurConstants.blurTypeName(areaType) +
                    (detectObject ? " EnabledObjectDetection" : "") +
                    (timeRanges.length() > 0 ? " filterDuration=" + timeRanges : "");
        } catch (Exception e) {

        }
        // Reached only when building the text threw.
        return super.toString();
    }
}
