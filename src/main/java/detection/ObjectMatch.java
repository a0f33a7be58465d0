package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;

import com.briderio.blurimagevideo.components.SerializableRect;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The result of tracking an area's object through a video.
 */
public class ObjectMatch implements Serializable {
    /** The tracked area's id. */
    public int areaId;
    /** Where the object was found, one segment per searched time slot; a null rect is a miss. */
    public ArrayList<MatchSegment> segments;
    /** Where the object is in the frame shown now; null where it was not found. */
    public transient RectF bounds;
    /** Start time of each searched slot to its index in segments. */
    public transient LongSparseArray<Integer> detectedMoments = new LongSparseArray<>();
    /** The playback time of the frame the template was cut from. */
    public long frameTime;
    /** Where the template was cut from that frame. */
    public SerializableRect templateRect;
    /** The picture of the object cut from the frame where tracking started; null while untracked. */
    private transient Bitmap templateBitmap;
    private transient Mat templateMat;

    public Bitmap getTemplateBitmap() {
        return templateBitmap;
    }

    /** The template as OpenCV matches it, made from the template bitmap when first asked for. */
    public Mat getTemplateMat() {
        if (templateMat == null && templateBitmap != null) {
            templateMat = new Mat();
            Utils.bitmapToMat(templateBitmap.copy(Bitmap.Config.ARGB_8888, false), templateMat);
        }
        return templateMat;
    }

    /** Takes the template cut at frameTime from rect, in place of any earlier one. */
    public void captureTemplate(Bitmap bitmap, long frameTime, SerializableRect rect) {
        this.templateBitmap = bitmap;
        this.templateMat = null;
        this.frameTime = frameTime;
        this.templateRect = rect;
    }

    /** LongSparseArray is not Serializable: detectedMoments goes as its times and indexes. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        long[] times = new long[detectedMoments.size()];
        int[] indexes = new int[times.length];
        for (int i = 0; i < times.length; i++) {
            times[i] = detectedMoments.keyAt(i);
            indexes[i] = detectedMoments.valueAt(i);
        }
        out.writeObject(times);
        out.writeObject(indexes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        long[] times = (long[]) in.readObject();
        int[] indexes = (int[]) in.readObject();
        detectedMoments = new LongSparseArray<>();
        for (int i = 0; i < times.length; i++)
            detectedMoments.put(times[i], indexes[i]);
    }
}
