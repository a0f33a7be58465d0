package filter;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.briderio.blurimagevideo.components.SerializableRect;

import app.blur.model.BlurFilterModel;
import detection.ObjectMatch;
import drawing.DrawnPath;

/**
 * What the overlay views need from the editor: new areas, the loupe's picture, tracked bounds.
 */
public interface BlurFilter {
    BlurFilterModel createFilterModel(DrawnPath path, SerializableRect rect);

    Bitmap getLoupeBitmap(Point center, int width, int height);

    void setLoupeVisible(boolean visible);

    ObjectMatch getObjectMatch(int areaId);

    void setSelectionActive(boolean active);
}
