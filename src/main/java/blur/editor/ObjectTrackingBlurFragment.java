/*
 * Lets the user mark rectangle or pencil blur areas on a video frame and follows chosen areas from
 * frame to frame with OpenCV template matching. Enabling tracking crops the area from the current
 * frame into an ObjectMatch template. It seeds one time-slot segment and stores the match in
 * matchCache, keyed by area id. Each light renderPreview hands the scaled frame and a copy of
 * matchCache to ObjectMatchTask, which searches each sample-rate slot once and records the found
 * rect, or a miss, in that match's segments. The time filters in getCompletedPaths,
 * getBoundingRects and getCurrentRect split areas into those shown at videoPosition and the rest,
 * and work out nextChangeTime so lists are rebuilt only when a time range starts or ends.
 * isDetecting holds back new tasks while one is pending, and each ObjectMatch's own lock guards it
 * between the render path and the task.
 */
package blur.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.components.SerializableRect;
import com.briderio.blurimagevideo.components.overlayview.PencilOverlayView;
import com.briderio.blurimagevideo.components.overlayview.RectangleOverlayView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import detection.MatchSegment;
import detection.ObjectMatch;
import app.blur.model.BaseListener;
import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.Dimension;
import app.blur.model.MediaItem;
import app.blur.model.TimeRange;
import app.fragments.DurationSettingsFragment;

import util2.BitmapUtils;
import util2.MediaHelper;
import util2.PrefsStore;

/**
 * Blur editor fragment that adds time-range filtering and object tracking to BlurEditFragment; its
 * fields are written by UI callbacks and also read and written by ObjectMatchTask through a weak
 * reference.
 */
public class ObjectTrackingBlurFragment extends BlurEditFragment {
    // Timing trackers
    private long nextChangeTime = -1;
    /**
     * Position in milliseconds of the frame being edited; every TimeRange test compares against
     * it, and -1 makes getCompletedPaths refilter.
     */
    private long videoPosition;
    /**
     * Earliest upcoming range start or end seen for rectangles; 0 means unset and becomes
     * Integer.MAX_VALUE on first use, and getCurrentRect resets a value already behind
     * videoPosition to Integer.MAX_VALUE.
     */
    private long rectangleMinTime;
    private long pencilMinTime;
    /**
     * Same rule as the two fields above, kept for the current rect alone.
     */
    private long currentAreaMinTime;

    // Filtered area lists
    private ArrayList<BlurFilterModel> rectangleAreas;
    /**
     * Pencil areas with no filter or with a range covering videoPosition; rebuilt only while time
     * filtering is on, otherwise the last list is returned.
     */
    private ArrayList<BlurFilterModel> pencilAreas;
    /**
     * Last result of getCurrentRect: the current rect when it is shown at videoPosition, else
     * null.
     */
    private BlurFilterModel matchedArea;
    /**
     * Rectangles that have filters, none of which covers videoPosition; getActiveAreas draws these
     * in lasso mode.
     */
    private ArrayList<BlurFilterModel> unmatchedRectangles;
    /**
     * Pencil paths that have filters, none of which covers videoPosition; getActiveAreas returns
     * these outside lasso mode.
     */
    private ArrayList<BlurFilterModel> unmatchedPencils;

    // Config/cache
    private int sampleRateMs = 0;
    /**
     * Lazily loaded threshold for the best normalized match score; 0 means not yet read from
     * prefs.
     */
    private double matchRateThreshold = 0.0;
    /**
     * Holds one ObjectMatch per tracked area id, which upsertMatch maintains; UI callbacks edit
     * this list while a running ObjectMatchTask works on its own copy.
     */
    private final ArrayList<ObjectMatch> matchCache = new ArrayList<>();
    /**
     * Set by every getCompletedPaths call; getBoundingRects and getCurrentRect refilter only while
     * it is true.
     */
    private boolean timeFilterEnabled = false;
    /**
     * True from the construction of an ObjectMatchTask until its onPostExecute; renderPreview
     * queues no detection while it is set.
     */
    private final AtomicBoolean isDetecting = new AtomicBoolean(false);
    /**
     * Maps rects found in the scaled frame back to overlay space; rebuilt by every cropFrameAround
     * and read by ObjectMatchTask.
     */
    private final Matrix scaleMatrix = new Matrix();

    /**
     * Replace existing match in the cache with a new one (by areaId), or add it.
     */
    private void upsertMatch(ObjectMatch match) {
        // Linear scan by areaId; replacing in place keeps the list position, so re-enabling
        // tracking for an area never leaves two entries for it.
        boolean found = false;
        for (int i = 0; i < matchCache.size(); i++) {
            if (matchCache.get(i).areaId == match.areaId) {
                matchCache.set(i, match);
                found = true;
                break;
            }
        }
        if (!found) {
            matchCache.add(match);
        }
    }

    private double getMatchRate() {
        // A stored threshold of exactly 0 looks unloaded, so prefs are read again on every call;
        // the default is 0.39.
        if (matchRateThreshold == 0)
            matchRateThreshold = (Double) PrefsStore.getValue("PreferenceOpenCVMatchRate", 0.39d);
        return matchRateThreshold;
    }

    // Load sample rate (interval) lazily from prefs
    private int getSampleRate() {
        // The interval in ms is 1000 divided by frames per second, truncated: the default 2 gives
        // 500, 3 gives 333, and any value above 1000 gives 0.
        if (sampleRateMs == 0) {
            sampleRateMs = (int) (1000.0 / ((Integer) PrefsStore.getValue(
                    "PreferenceOpenCVFramePerSecond", 2)));
        }
        // Report a sample rate that is still zero
        if (sampleRateMs == 0) {
            // A 0 interval would give zero-length segments, since end is start plus the interval,
            // so it is logged; it stays 0 and is computed again on the next call.
            MediaHelper.logException(new Exception("ObjectMatchingSampleRate is 0 " +
                    "PreferenceOpenCVFramePerSecond=" + PrefsStore.getValue("PreferenceOpenCVFramePerSecond", 2)));
        }
        return sampleRateMs;
    }

    // ---------------------------------------------------------------------
    // Factory
    // ---------------------------------------------------------------------
    public static ObjectTrackingBlurFragment newInstance(MediaItem mediaItem) {
        // editMode is set on the instance rather than passed in the bundle, so a new fragment
        // starts in rectangle mode; the MediaItem under "IntentData_Blur_Editor" is read back by
        // scaleForPreview, cropFrameAround and showBlurSettings.
        ObjectTrackingBlurFragment fragment = new ObjectTrackingBlurFragment();
        Bundle args = new Bundle();
        args.putSerializable("IntentData_Blur_Editor", mediaItem);
        fragment.setArguments(args);
        fragment.editMode = BlurConstants.rectangleBlurType;
        return fragment;
    }

    // ---------------------------------------------------------------------
    // Preview size clamp
    // ---------------------------------------------------------------------
    public Bitmap scaleForPreview(Bitmap bitmap) {
        MediaItem mediaItem = (MediaItem) getArguments().getSerializable("IntentData_Blur_Editor");
        // Compares width plus height rather than area: a 1920x1080 frame against a 1280x720 item
        // gives 3000 > 2000 and is scaled to exactly 1280x720, while a frame whose sum is equal or
        // smaller is returned unchanged.
        if (bitmap.getWidth() + bitmap.getHeight() > mediaItem.width + mediaItem.height) {
            return Bitmap.createScaledBitmap(bitmap, mediaItem.width, mediaItem.height, true);
        }
        return bitmap;
    }

    public void setVideoPosition(long currentPositionMs, boolean heavyRefresh) {
        // A heavy refresh resets all time-filter state through enableRectangleView before drawing;
        // the render itself is always light, so detection may start for the new position.
        videoPosition = currentPositionMs;
        if (heavyRefresh) {
            enableRectangleView();
        }
        if (getActivity() != null) {
            renderPreview(((EditMediaActivity) getActivity()).getFrameBitmap(null, -1, -1), false);
        }
    }

    // ---------------------------------------------------------------------
    // Active areas (those currently shown at this time)
    // ---------------------------------------------------------------------
    public ArrayList<BlurFilterModel> getActiveAreas() {
        ArrayList<BlurFilterModel> areas = new ArrayList<>();
        // In lasso mode the result comes from the rectangle view; in every other mode it is the
        // pencil paths not shown at this position.
        if (editMode == BlurConstants.lassoBlurType) {
            // The current rect is added only when getCurrentRect returns null here. That call
            // also updates nextChangeTime.
            if (getCurrentRect() == null) {
                RectangleOverlayView rel1 = rootView.findViewById(R.id.rectangle_overlay_view);
                BlurFilterModel currentRect = rel1.getCurrentRect();
                if (currentRect != null) {
                    areas.add(currentRect);
                }
            }
            areas.addAll(unmatchedRectangles);
        } else {
            areas.addAll(unmatchedPencils);
        }
        return areas;
    }

    /**
     * Draw overlay content on canvas
     */
    @Override
    protected boolean drawOverlayContent(Canvas canvas) {
        // Draws each area from getActiveAreas with the border paint of its overlay view; returns
        // true whenever that list is non-empty, even if nothing was drawn because the paint was
        // null or an area had no rect or path.
        ArrayList<BlurFilterModel> areas = getActiveAreas();
        if (editMode == BlurConstants.lassoBlurType) {
            RectangleOverlayView rel = rootView.findViewById(R.id.rectangle_overlay_view);
            Paint paint = rel.getBorderPaint();
            if (paint != null) {
                for (BlurFilterModel blurFilterModel : areas) {
                    SerializableRect rect = blurFilterModel.rect;
                    if (rect != null) {
                        canvas.drawRect(rect, paint);
                    }
                }
            }
        } else {
            PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
            Paint paint = pel.getBorderPaint();
            if (paint != null) {
                for (BlurFilterModel item : areas) {
                    if (item.path != null)
                        canvas.drawPath(item.path, paint);
                }
            }
        }
        return areas.size() > 0;
    }

    /**
     * Crops the current frame around a point, scaling the frame down to the media size first when
     * it is larger, and updates the matrix that maps detected areas back to overlay space.
     *
     * @param center         center point, converted in place
     * @param dpScaledWidth  width
     * @param dpScaledHeight height
     * @return the cropped bitmap, or null if the activity is not available
     */
    public Bitmap cropFrameAround(Point center, int dpScaledWidth, int dpScaledHeight) {
        // requireActivity throws if the fragment is not attached; a destroyed, finishing or
        // non-EditMediaActivity host yields null, with the center and scaleMatrix left untouched.
        Bitmap bitmap = null;
        Activity act = requireActivity();

        if (!(act.isDestroyed() || act.isFinishing()
                || !(act instanceof EditMediaActivity))) {

            // Always fetch latest cached preview frame
            Bitmap orignalBitmap = ((EditMediaActivity) act).getFrameBitmap(null, 0, 0);
            MediaItem item = (MediaItem) getArguments().getSerializable("IntentData_Blur_Editor");
            Dimension orignalBitmapDim = item.getNaturalResolution();

            // Same width-plus-height rule as scaleForPreview, so the template is cut from a frame
            // at the same scale as the frames searched later.
            if (orignalBitmap.getWidth() + orignalBitmap.getHeight() >
                    item.width + item.height) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(orignalBitmap, item.width, item.height, true);
                //generate player to overlay matrix and scale the region
                PointF conversionPoint = computeScale(orignalBitmapDim, new RectF(0, 0, orignalBitmap.getWidth(), orignalBitmap.getHeight()), true);
                // Center and box size are converted with the factors from computeScale before the
                // crop; factors of 0.5 turn a 200x100 box at (400,300) into 100x50 at (200,150).
                center.x = (int) ((float) center.x * conversionPoint.x);
                center.y = (int) ((float) center.y * conversionPoint.y);
                int width = (int) ((float) dpScaledWidth * conversionPoint.x);
                int height = (int) ((float) dpScaledHeight * conversionPoint.y);
                bitmap = BitmapUtils.cropAroundPoint(scaledBitmap, center, width, height);
            } else {
                bitmap = BitmapUtils.cropAroundPoint(orignalBitmap, center, dpScaledWidth, dpScaledHeight);
            }
            //set the overlay to player scale
            RectF overlayBitmapDim = new RectF(0, 0, orignalBitmap.getWidth(), orignalBitmap.getHeight());
            PointF conversionPoint = computeScale(orignalBitmapDim,overlayBitmapDim,true);
            center.x = (int) ((float) center.x * conversionPoint.x);
            center.y = (int) ((float) center.y * conversionPoint.y);
            //set the reverse scale matrix back from player to overlay
            PointF overlayConversionPoint = computeScale(orignalBitmapDim,overlayBitmapDim,false);
            scaleMatrix.reset();
            scaleMatrix.postScale(overlayConversionPoint.x, overlayConversionPoint.y);
        }
        return bitmap;
    }

    /**
     * Get pencil/completed paths filtered by time and cache non-matching for processing
     */
    @Override
    public ArrayList<BlurFilterModel> getCompletedPaths() {
        PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
        if (pencilMinTime == 0) {
            pencilMinTime = Integer.MAX_VALUE;
        }

        // Refilters unless nextChangeTime is -2; Integer.MAX_VALUE, meaning no known change,
        // refilters on every call.
        boolean timeFilter = false;
        if (nextChangeTime != -2) {
            if (nextChangeTime != Integer.MAX_VALUE) {
                // -1, the reset value, always refilters, as does a position of -1; otherwise
                // filtering waits until the position reaches the change time: a next change at
                // 7000 refilters at 7000 or later but not at 6500.
                if (videoPosition == -1 || videoPosition >= nextChangeTime) {
                    timeFilter = true;
                }
            } else {
                timeFilter = true;
            }
        }
        timeFilterEnabled = timeFilter;

        // While filtering is off both lists keep their last contents, which are still null before
        // the first filtered call.
        if (timeFilterEnabled) {
            pencilAreas = new ArrayList<>();
            unmatchedPencils = new ArrayList<>();

            for (BlurFilterModel item : pel.getCompletedPaths()) {
                if (item.filters == null || item.filters.size() == 0) {
                    pencilAreas.add(item);
                } else {
                    boolean matchedTime = false;
                    // Trace at position 5000 with min unset: range [4000,7000] shows the path and
                    // lowers the min to its end, 7000; range [9000,12000] lies ahead, but 9000 is
                    // not below 7000, so 7000 stays the next change.
                    for (TimeRange filter : item.filters) {
                        if ((filter.start <= videoPosition) && (filter.end >= videoPosition)) {
                            matchedTime = true;
                            if (filter.end < pencilMinTime) {
                                pencilMinTime = filter.end;
                            } else if (pencilMinTime < videoPosition) {
                                pencilMinTime = filter.end;
                            }
                        } else if (filter.start > videoPosition) {
                            if (pencilMinTime < videoPosition) {
                                pencilMinTime = filter.start;
                            } else if (filter.start < pencilMinTime) {
                                pencilMinTime = filter.start;
                            }
                        }
                    }
                    // A filtered path is shown if any of its ranges covers the position; both
                    // endpoints count as covered.
                    if (matchedTime) {
                        pencilAreas.add(item);
                    } else {
                        unmatchedPencils.add(item);
                    }
                }
            }
        }
        return pencilAreas;
    }

    /**
     * Remove all tracked matches.
     */
    public void clearMatches() {
        // Drops every tracked match with its template and segments; renderPreview queues no
        // detection again until a match is added.
        if (matchCache != null) {
            matchCache.clear();
        }
    }

    /**
     * Enable/disable match for selected area.
     */
    public void updateMatch(boolean enable) {
        // Enabling builds a new match from the selected area; enabling again for the same area
        // replaces the old match through upsertMatch.
        if (enable) {
            ObjectMatch match = new ObjectMatch();
            match.segments = new ArrayList<>();
            // Collects the state reached so far, which is logged only if a later step throws.
            StringBuilder errorMessage = new StringBuilder();

            try {
                if (editMode == BlurConstants.rectangleBlurType) {
                    errorMessage.append("Rectangle Mode Selected ");
                    RectangleOverlayView rel1 =
                            rootView.findViewById(R.id.rectangle_overlay_view);
                    BlurFilterModel selected = rel1.getCurrentRect();

                    errorMessage.append(",Selected ");
                    errorMessage.append(selected != null ? selected.toString() : " Null Area");
                    // With no selection this throws; the catch logs the gathered context and
                    // nothing is cached.
                    match.areaId = selected.index;

                    SerializableRect sr = selected.rect;
                    // Center taken from the saved bounds and truncated by the int cast: left 100
                    // with width 51 gives 125.
                    Point centerPoint = new Point(
                            (int) (sr.savedLeft + (sr.width() / 2)),
                            (int) (sr.savedTop + (sr.height() / 2))
                    );

                    // Crop the template region
                    errorMessage.append(",centerLocation ");
                    errorMessage.append(centerPoint.toString());
                    Bitmap bitmap = cropFrameAround(centerPoint,
                            (int) sr.width(), (int) sr.height());
                    // The template is captured at videoPosition together with a new
                    // SerializableRect built from the saved bounds, so later edits to sr do not
                    // reach it.
                    match.captureTemplate(bitmap, videoPosition, new SerializableRect(
                            sr.savedLeft,
                            sr.savedTop,
                            sr.savedRight,
                            sr.savedBottom));

                    //initialize current match structure
                    RectF area = new RectF(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom);
                    match.bounds = area;

                    // Seed the first tracking segment
                    MatchSegment segment = new MatchSegment();
                    segment.rect = new SerializableRect(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom);
                    errorMessage.append(",videoCurrentPosition ");
                    errorMessage.append(videoPosition);
                    errorMessage.append(",getObjectMatchingSampleRate ");
                    errorMessage.append(getSampleRate());
                    // The seed covers one interval starting at the rounded position, 500 ms long
                    // at the default rate.
                    segment.start = MediaHelper.roundToMultiple(videoPosition, getSampleRate());
                    segment.end = segment.start + getSampleRate();
                    errorMessage.append(",StartTime= ");
                    errorMessage.append(segment.start);
                    errorMessage.append(" EndTime=");
                    errorMessage.append(segment.end);
                    match.segments.add(segment);

                    errorMessage.append(",DetectedObjectStartTimeCache ");
                    errorMessage.append(match.detectedMoments == null ? " Null" : match.detectedMoments.size());
                    // Maps the slot start to index 0, the seed segment, so ObjectMatchTask reads
                    // the seed rect for this slot instead of searching it.
                    match.detectedMoments.put(segment.start, 0);
                } else {
                    PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
                    BlurFilterModel selected = pel.getSelectedArea();
                    errorMessage.append("Pencil Mode Selected ");

                    errorMessage.append(",Selected ");
                    errorMessage.append(selected != null ? selected.toString() : " Null Area");
                    match.areaId = selected.index;


                    // A pencil path is tracked by its bounding box, with the template cut around
                    // that box's center.
                    SerializableRect sr = selected.path.getBounds();
                    // Crop the template region
                    Bitmap bitmap = cropFrameAround(new Point(
                                    (int) (sr.savedLeft + (sr.width() / 2)),
                                    (int) (sr.savedTop + (sr.height() / 2))),
                            (int) sr.width(), (int) sr.height());
                    match.captureTemplate(bitmap, videoPosition, new SerializableRect(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom));

                    // Seed the first tracking segment
                    MatchSegment segment = new MatchSegment();
                    segment.rect = new SerializableRect(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom);

                    errorMessage.append(",videoCurrentPosition ");
                    errorMessage.append(videoPosition);
                    errorMessage.append(",getObjectMatchingSampleRate ");
                    errorMessage.append(getSampleRate());
                    segment.start = MediaHelper.roundToMultiple(videoPosition, getSampleRate());
                    segment.end = segment.start + getSampleRate();
                    errorMessage.append(",StartTime= ");
                    errorMessage.append(segment.start);
                    errorMessage.append(" EndTime=");
                    errorMessage.append(segment.end);
                    match.segments.add(segment);
                    errorMessage.append(",DetectedObjectStartTimeCache ");
                    errorMessage.append(match.detectedMoments == null ? " Null" : match.detectedMoments.size());
                    match.detectedMoments.put(segment.start, 0);
                }
                // Save / replace in cache
                upsertMatch(match);
            } catch (Exception e) {
                // An exception from any step is logged with the context gathered so far, and the
                // match is not cached.
                MediaHelper.logMessage(errorMessage.toString());
                MediaHelper.logException(e);
            }
        } else {
            // Walks backwards, removes the first match for the current area and stops; if no entry
            // has that id the cache is unchanged.
            for (int i = matchCache.size() - 1; i >= 0; i--) {
                if (editMode == BlurConstants.rectangleBlurType) {
                    RectangleOverlayView rel1 =
                            rootView.findViewById(R.id.rectangle_overlay_view);
                    if (matchCache.get(i) != null &&
                            matchCache.get(i).areaId == rel1.getCurrentBlurFilterId()) {
                        matchCache.remove(i);
                        break;
                    }
                } else {
                    PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
                    BlurFilterModel selected = pel.getSelectedArea();
                    // In pencil mode a null selection removes nothing.
                    if (selected != null && matchCache.get(i).areaId == selected.index) {
                        matchCache.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get bounding rects filtered by time and cache non-matching for processing
     */
    @Override
    public ArrayList<BlurFilterModel> getBoundingRects() {
        // Must run after getCompletedPaths in the same pass, since it reads the timeFilterEnabled
        // that call set; otherwise it returns the previous lists, which are null before the first
        // filtered pass.
        RectangleOverlayView rel = rootView.findViewById(R.id.rectangle_overlay_view);

        if (rectangleMinTime == 0) {
            rectangleMinTime = Integer.MAX_VALUE;
        }

        if (timeFilterEnabled) {
            rectangleAreas = new ArrayList<>();
            unmatchedRectangles = new ArrayList<>();
            for (BlurFilterModel blurFilterModel : rel.getBoundingRects()) {
                if (blurFilterModel.filters == null ||
                        blurFilterModel.filters.size() == 0) {
                    rectangleAreas.add(blurFilterModel);
                } else {
                    boolean matchedTime = false;

                    for (TimeRange filter : blurFilterModel.filters) {
                        if ((filter.start <= videoPosition) && (filter.end >= videoPosition)) {
                            matchedTime = true;

                            // Same min-time rules as getCompletedPaths, kept apart for rectangles
                            // so getCurrentRect can take the minimum of all three.
                            if (filter.end < rectangleMinTime) {
                                rectangleMinTime = filter.end;//next time at which a change will happen
                            } else if (rectangleMinTime < videoPosition) {
                                rectangleMinTime = filter.end;
                            }
                        } else if (filter.start > videoPosition) {
                            if (rectangleMinTime < videoPosition) {
                                rectangleMinTime = filter.start;
                            } else if (filter.start < rectangleMinTime) {
                                rectangleMinTime = filter.start;//next time at which a change will happen
                            }
                        }
                    }

                    if (matchedTime) {
                        rectangleAreas.add(blurFilterModel);
                    } else {
                        unmatchedRectangles.add(blurFilterModel);
                    }
                }
            }
        }
        return rectangleAreas;
    }

    /**
     * Only rectangle and lasso modes supply a selection; in any other mode, or with nothing
     * selected, no dialog opens.
     */
    public void showBlurSettings() {
        BlurFilterModel selectedArea = null;
        if (editMode == BlurConstants.rectangleBlurType) {
            RectangleOverlayView rel = rootView.findViewById(R.id.rectangle_overlay_view);
            selectedArea = rel.getSelectedArea();
        } else if (editMode == BlurConstants.lassoBlurType) {
            PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
            selectedArea = pel.getSelectedArea();

        }
        if (selectedArea != null) {
            DurationSettingsFragment.newInstance(((MediaItem)
                    getArguments().getSerializable("IntentData_Blur_Editor")).durationMillis, selectedArea, ObjectTrackingBlurFragment.this)
                    .show(getChildFragmentManager(), DurationSettingsFragment.class.getName());
        }
    }

    /**
     * Falls back to the activity's current frame, draws through the base class, reseeds the
     * current rect's match on a heavy refresh, and then queues detection if allowed.
     */
    @Override
    public void renderPreview(Bitmap bitmap, boolean heavyRefresh) {
        if (bitmap == null && getActivity() != null) {
            bitmap = ((EditMediaActivity) getActivity()).getFrameBitmap(null, -1, -1);
        }
        super.renderPreview(bitmap, heavyRefresh);
        // On a heavy refresh, reset the current rect's template to its current
        // position so matching continues with fresh coordinates.
        if (heavyRefresh) {
            // Only the rectangle view's current rect is reseeded here; pencil matches keep their
            // segments.
            RectangleOverlayView rel = rootView.findViewById(R.id.rectangle_overlay_view);
            BlurFilterModel currentRect = rel.getCurrentRect();
            if (currentRect != null) {
                // Update the existing cache entry for this area if present
                for (int i = 0; i < matchCache.size(); i++) {
                    ObjectMatch match = matchCache.get(i);
                    if (match.areaId == currentRect.index) {
                        // A running detection task holds this lock while it updates the match.
                        synchronized (match) {
                            SerializableRect sr = currentRect.rect;
                            // The template is cut again at the rect's present position, replacing
                            // the one captured when tracking was enabled.
                            Bitmap bmpShot = cropFrameAround(new Point(
                                            (int) (sr.savedLeft + (sr.width() / 2)),
                                            (int) (sr.savedTop + (sr.height() / 2))),
                                    (int) sr.width(), (int) sr.height());

                            // Reset Template from current rect and clear tracking state
                            match.captureTemplate(bmpShot, videoPosition, new SerializableRect(
                                    sr.savedLeft,
                                    sr.savedTop,
                                    sr.savedRight,
                                    sr.savedBottom));
                            // Seed current match to current rect
                            RectF seed = new RectF(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom);
                            match.bounds = seed;
                            // Segments and slot indexes are dropped together, because
                            // detectedMoments holds indexes into the old segment list.
                            match.segments = new ArrayList<>();
                            match.detectedMoments.clear();
                            // Seed segment so next tracking run uses this as last known rect
                            MatchSegment segment = new MatchSegment();
                            segment.rect = new SerializableRect(sr.savedLeft, sr.savedTop, sr.savedRight, sr.savedBottom);
                            segment.start = MediaHelper.roundToMultiple(videoPosition, getSampleRate());
                            segment.end = segment.start + getSampleRate();
                            match.segments.add(segment);
                            // Index 0 is the new seed, as in updateMatch.
                            match.detectedMoments.put(segment.start, 0);
                            matchCache.set(i, match);
                            break;
                        }
                    }
                }
            }
        }
        // Detect only when there is something to track and no detection is running.
        if (matchCache.size() <= 0 || heavyRefresh || locked ||
                isDetecting.get() || bitmap == null) {
            // A heavy refresh never detects; the next light render does.
            return;
        }
        // Frames are scaled by the same rule as in cropFrameAround, so templates and searched frames
        // share one scale, which matchTemplate depends on.
        bitmap = scaleForPreview(bitmap);
        // The task gets a copy of matchCache, which the UI thread changes as tracking is toggled
        // or areas are removed, but it updates the same ObjectMatch objects this fragment holds.
        getBlurQueue().execute(new ObjectMatchTask(ObjectTrackingBlurFragment.this,
                bitmap, videoPosition, new ArrayList<>(matchCache)));
    }

    /**
     * Returns the current rect if it is shown at this position and updates the next change time.
     */
    @Override
    public BlurFilterModel getCurrentRect() {
        // Besides testing the current rect's own filters, this combines the three minimum times
        // into nextChangeTime, so it must run after getCompletedPaths and getBoundingRects in each
        // pass.
        RectangleOverlayView rel = rootView.findViewById(R.id.rectangle_overlay_view);
        BlurFilterModel currentRect = rel.getCurrentRect();

        if (currentAreaMinTime == 0) {
            currentAreaMinTime = Integer.MAX_VALUE;
        }

        // With filtering off and a current rect present, matchedArea keeps its previous value.
        if (currentRect != null && timeFilterEnabled) {
            if (currentRect.filters == null || currentRect.filters.size() == 0) {
                matchedArea = currentRect;
            } else {
                boolean matchedTime = false;
                for (TimeRange filter : currentRect.filters) {
                    if ((filter.start <= videoPosition) && (filter.end >= videoPosition)) {
                        matchedTime = true;
                        if (filter.end < currentAreaMinTime) {
                            currentAreaMinTime = filter.end;
                        } else if (currentAreaMinTime < videoPosition) {
                            currentAreaMinTime = filter.end;
                        }
                    } else if (filter.start > videoPosition) {
                        if (currentAreaMinTime < videoPosition) {
                            currentAreaMinTime = filter.start;
                        } else if (filter.start < currentAreaMinTime) {
                            currentAreaMinTime = filter.start;
                        }
                    }
                }
                if (matchedTime) {
                    matchedArea = currentRect;
                } else {
                    matchedArea = null;
                }
            }
        } else if (currentRect == null) {
            matchedArea = null;
        }

        // A minimum behind the position has already passed; Integer.MAX_VALUE marks it unknown so
        // the next filter pass can set it afresh.
        if (currentAreaMinTime < videoPosition) {
            currentAreaMinTime = Integer.MAX_VALUE;
        }
        if (rectangleMinTime < videoPosition) {
            rectangleMinTime = Integer.MAX_VALUE;
        }
        if (pencilMinTime < videoPosition) {
            pencilMinTime = Integer.MAX_VALUE;
        }

        // Minima of 7000, Integer.MAX_VALUE and 9000 give 7000.
        nextChangeTime = Math.min(currentAreaMinTime, rectangleMinTime);
        nextChangeTime = Math.min(nextChangeTime, pencilMinTime);
        if (nextChangeTime < videoPosition) {
            nextChangeTime = -2;
        }
        return matchedArea;
    }

    /**
     * Returns the first match for the id, or null; callers use it to tell tracked from untracked
     * areas.
     */
    @Override
    public ObjectMatch findAreaById(int areaId) {
        for (int i = 0; i < matchCache.size(); i++) {
            ObjectMatch match = matchCache.get(i);
            if (match.areaId == areaId) {
                return match;
            }
        }
        return null;
    }

    /**
     * Tells the activity whether the area is tracked, meaning a match with a captured template
     * exists for its index.
     */
    @Override
    public void onAreaActivated(BlurFilterModel selected) {
        if (getActivity() != null) {
            super.onAreaActivated(selected);
            ObjectMatch match = findAreaById(selected.index);
            if (match != null && match.getTemplateBitmap() != null) {
                ((EditMediaActivity) getActivity()).onAreaSelectionChanged(BlurConstants.trackedAreaSelected);
            } else {
                ((EditMediaActivity) getActivity()).onAreaSelectionChanged(BlurConstants.untrackedAreaSelected);
            }
        }
    }

    /**
     * Resets the timing state, then hands the model back to the view that owns its shape: the
     * rectangle view if it has a rect, otherwise the pencil view if it has a path.
     */
    @Override
    public void onAreaDeselected(BlurFilterModel selected) {
        enableRectangleView();
        if (getView() != null) {
            if (selected.rect != null) {
                RectangleOverlayView selectableView = rootView.findViewById(R.id.rectangle_overlay_view);
                selectableView.setBlurFilterModel(selected);
            } else if (selected.path != null) {
                PencilOverlayView pel = rootView.findViewById(R.id.pencil_overlay_view);
                pel.setBlurFilterModel(selected);
            }
        }
    }

    /**
     * A change of current id drops tracking for that id; only the first entry found is removed,
     * and upsertMatch keeps it the only one.
     */
    @Override
    public void onCurrentIdChanged(int areaId) {
        int matchIndex = -1;
        for (int i = 0; i < matchCache.size(); i++) {
            ObjectMatch match = matchCache.get(i);
            if (match.areaId == areaId) {
                matchIndex = i;
                break;
            }
        }
        if (matchIndex != -1) {
            matchCache.remove(matchIndex);
        }
    }

    /**
     * Drops tracking for a removed path; a task already running still updates the removed match
     * through its own copy of the list.
     */
    @Override
    public void onPathRemoved(int areaId) {
        int matchIndex = -1;
        for (int i = 0; i < matchCache.size(); i++) {
            ObjectMatch match = matchCache.get(i);
            if (match.areaId == areaId) {
                matchIndex = i;
                break;
            }
        }
        if (matchIndex != -1) {
            matchCache.remove(matchIndex);
        }
    }

    @Override
    public void onAreaUpdated(BlurFilterModel selected) {
        if (getActivity() != null) {
            super.onAreaUpdated(selected);
            ObjectMatch match = findAreaById(selected.index);
            if (match != null && match.getTemplateBitmap() != null) {
                ((EditMediaActivity) getActivity()).onAreaSelectionChanged(BlurConstants.trackedAreaSelected);
            } else {
                ((EditMediaActivity) getActivity()).onAreaSelectionChanged(BlurConstants.untrackedAreaSelected);
            }
        }
    }

    @Override
    public void enableRectangleView() {
        super.enableRectangleView();
        // Resets the special values, so the next getCompletedPaths call refilters and the minimum
        // times start again from unset.
        nextChangeTime = -1;
        currentAreaMinTime = 0;
        pencilMinTime = 0;
        rectangleMinTime = 0;
    }
    
    /**
     * Template rects are rescaled from stored to natural resolution, then base-class areas whose
     * match has a captured template get the match attached and detectObject set.
     */
    @Override
    public ArrayList<BlurFilterModel> getScaledAreas(MediaItem mediaItem, Matrix matrix, boolean fromForegroundPlayer) {
        Matrix scaleMatrix = new Matrix();
        Dimension orignalBitmapDim = mediaItem.getNaturalResolution();
        // Natural 1920x1080 over stored 1280x720 gives 1.5 on both axes.
        float scaleX = (float) orignalBitmapDim.width / ((float) mediaItem.getStoredResolution().width);
        float scaleY = (float) orignalBitmapDim.height / ((float) mediaItem.getStoredResolution().height);
        for (ObjectMatch match : matchCache) {
            if (match.segments != null && match.templateRect != null) {
                // Rescale the stored area rect
                scaleMatrix.postScale(scaleX, scaleY);
                scaleMatrix.mapRect(match.templateRect);
                scaleMatrix.reset();
                match.templateRect.storeBounds();
            }
        }
        ArrayList<BlurFilterModel> scaledAreas = super.getScaledAreas(mediaItem,matrix,fromForegroundPlayer);
        if (scaledAreas != null) {
            for (int i = 0; i < scaledAreas.size(); i++) {
                BlurFilterModel area = scaledAreas.get(i);
                ObjectMatch match = findAreaById(area.index);
                // Areas without a tracked template are left as the base class returned them.
                if (match != null && match.getTemplateBitmap() != null) {
                    area.objectMatch = match;
                    area.detectObject = true;
                    scaledAreas.set(i, area);
                }
            }
        }
        return scaledAreas;
    }
    
    @Override
    public ArrayList<BlurFilterModel> scaleAreas(Matrix overlayScaledMatrix, float midX, float midY) {
        // Every segment rect of every match is scaled in place by midX and midY about the origin
        // before the base class scales the areas themselves.
        if (matchCache != null) {
            Matrix matrix = new Matrix();
            for (ObjectMatch match : matchCache) {
                if (match.segments != null) {
                    for (MatchSegment matchSegment : match.segments) {
                        if (matchSegment.rect != null) {
                            matrix.reset();
                            matrix.postScale(midX, midY);//overlay space
                            matrix.mapRect(matchSegment.rect);
                            matrix.reset();
                            matchSegment.rect.storeBounds();
                        }
                    }
                }
            }
        }
        return super.scaleAreas(overlayScaledMatrix,midX,midY);
    }
    

    // =====================================================================
    // Background task: detect object in frame using OpenCV matchTemplate
    // =====================================================================
    private static class ObjectMatchTask extends BaseListener<Rect> {

        /**
         * Weak, so a queued or running task does not keep a closed fragment reachable; it is
         * checked before the work starts.
         */
        private final WeakReference<ObjectTrackingBlurFragment> fragmentRef;
        /**
         * Video position of the frame.
         */
        private final long framePosition;
        /**
         * The scaled frame this task owns; onPostExecute recycles it.
         */
        private final Bitmap frame;
        /**
         * A snapshot list of the fragment's matches, but the ObjectMatch objects in it are the
         * same ones the fragment holds.
         */
        private final ArrayList<ObjectMatch> matches;

        /**
         * @param fragment fragment that owns the matches; marked as detecting
         * @param bitmap   frame to search in
         * @param framePosition video position of the frame
         * @param matches  tracked matches to update
         */
        ObjectMatchTask(ObjectTrackingBlurFragment fragment, Bitmap bitmap,
                        final long framePosition, final ArrayList<ObjectMatch> matches) {
            this.fragmentRef = new WeakReference<>(fragment);
            // Set on the submitting thread before the task is queued, so renderPreview submits no
            // second task until onPostExecute clears the flag.
            fragment.isDetecting.set(true);
            this.framePosition = framePosition;
            this.matches = matches;
            this.frame = bitmap;
        }

        /**
         * Searches the frame for each tracked template and records the result per time slot.
         */
        @Override
        public Rect call() {
            // Any exception is logged and ends the pass, leaving later trackers unsearched for
            // this frame; the result is always null.
            try {
                if (fragmentRef.get() != null) {
                    // Every tracker uses the same slot key, the frame position rounded with the
                    // sample interval.
                    long adjustedTime = MediaHelper.roundToMultiple(framePosition, fragmentRef.get().getSampleRate());
                    double matchRate = fragmentRef.get().getMatchRate();
                    // Read before the filter calls below, which can change nextChangeTime.
                    boolean changePending = fragmentRef.get().nextChangeTime != Integer.MAX_VALUE;
                    // Order matters here. getCompletedPaths sets timeFilterEnabled, which
                    // getBoundingRects and getCurrentRect then read. getCurrentRect runs last
                    // and combines the three minimum times into nextChangeTime.
                    ArrayList<BlurFilterModel> shownPencils = fragmentRef.get().getCompletedPaths();
                    ArrayList<BlurFilterModel> shownRectangles = fragmentRef.get().getBoundingRects();
                    BlurFilterModel currentArea = fragmentRef.get().getCurrentRect();
                    for (int i = 0; i < matches.size(); i++) {
                        ObjectMatch tracker = matches.get(i);
                        // The UI thread may reseed this tracker meanwhile, so its segments and
                        // slots are read and written under its lock.
                        synchronized (tracker) {
                            // Trackers with no captured template are skipped.
                            if (tracker.getTemplateBitmap() != null) {
                                // detectedMoments maps a slot start time to an index in segments. -1
                                // means the slot was never searched, so each slot is matched at most
                                // once per template.
                                Integer cachedIndex = tracker.detectedMoments.get(adjustedTime,
                                        -1);
                                if (cachedIndex != -1) {
                                    // A slot already searched restores bounds from its stored
                                    // rect, or sets null for a recorded miss, with no matching.
                                    SerializableRect rect = tracker.segments.get(cachedIndex).rect;
                                    if (rect != null) {
                                        tracker.bounds = new RectF(
                                                rect.savedLeft,
                                                rect.savedTop,
                                                rect.savedRight,
                                                rect.savedBottom);
                                    } else {
                                        tracker.bounds = null;
                                    }
                                } else {
                                    // Without a pending change, detect only areas shown at this position
                                    boolean activeArea = true;
                                    // With a change pending, every templated tracker is searched;
                                    // otherwise only trackers whose area is a shown pencil, the
                                    // current rect, or a shown rectangle, and the shown rectangles
                                    // are checked only when a current rect exists.
                                    if (!changePending) {
                                        boolean matchFound = false;
                                        for (BlurFilterModel rect : shownPencils) {
                                            if (rect.index == tracker.areaId) {
                                                matchFound = true;
                                                break;
                                            }
                                        }
                                        if (!matchFound && currentArea != null) {
                                            if (currentArea.index == tracker.areaId) {
                                                matchFound = true;
                                            } else {
                                                for (BlurFilterModel rect : shownRectangles) {
                                                    if (rect.index == tracker.areaId) {
                                                        matchFound = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        activeArea = matchFound;
                                    }

                                    if (activeArea) {
                                        // The frame is copied to a mutable ARGB_8888 bitmap and
                                        // converted to a four-channel Mat; the copy is recycled at
                                        // once because the Mat holds its own pixels.
                                        Bitmap processingBitmap = frame.copy(Bitmap.Config.ARGB_8888, true);

                                        Mat mat = new Mat();
                                        Utils.bitmapToMat(processingBitmap, mat);
                                        try {
                                            processingBitmap.recycle();
                                        } catch (Exception ex) {
                                            //might have been recycled
                                        }

                                        // The score map is the frame minus the template plus one
                                        // in each direction: a 1280x720 frame with a 200x100
                                        // template gives 1081x621, so the template must fit inside
                                        // the frame and share its type.
                                        Mat template = tracker.getTemplateMat();
                                        int resultCols = mat.cols() - template.cols() + 1;
                                        int resultRows = mat.rows() - template.rows() + 1;
                                        Mat result = new Mat(resultRows, resultCols, CvType.CV_32FC1);
                                        // TM_CCOEFF_NORMED scores lie in [-1, 1]; maxLoc is the
                                        // top-left corner of the best window, and only a best
                                        // score above matchRate, 0.39 by default, counts as found.
                                        Imgproc.matchTemplate(mat, template, result, Imgproc.TM_CCOEFF_NORMED);
                                        Core.MinMaxLocResult mmr = Core.minMaxLoc(result);
                                        if (mmr.maxVal > matchRate) {
                                            //object match was found
                                            org.opencv.core.Point matchLoc = mmr.maxLoc;
                                            // The rectangle is drawn only into the working Mat,
                                            // which is released below.
                                            Imgproc.rectangle(mat, matchLoc, new org.opencv.core.Point(
                                                    matchLoc.x + template.cols(),
                                                    matchLoc.y + template.rows()), new Scalar(0,
                                                    255, 0));
                                            if (fragmentRef.get() != null) {
                                                // The match is in scaled-frame pixels and becomes
                                                // overlay coordinates through the scaleMatrix left
                                                // by the last cropFrameAround.
                                                RectF selectedRect = new RectF((int) matchLoc.x, (int) matchLoc.y,
                                                        (int) matchLoc.x + template.cols(),
                                                        (int) matchLoc.y + template.rows());
                                                // Map the match back to overlay space
                                                fragmentRef.get().scaleMatrix.mapRect(selectedRect);
                                                MatchSegment segment = new MatchSegment();
                                                segment.start = adjustedTime;
                                                segment.end = adjustedTime + fragmentRef.get().getSampleRate();
                                                segment.rect = new SerializableRect(selectedRect.left, selectedRect.top, selectedRect.right, selectedRect.bottom);
                                                // Appends the found rect; detectedMoments then
                                                // points this slot at the last index.
                                                tracker.segments.add(segment);
                                                tracker.bounds = selectedRect;
                                            }
                                        } else {
                                            // No match; cache the miss so this time slot is not searched again
                                            MatchSegment segment = new MatchSegment();
                                            segment.start = adjustedTime;
                                            segment.end = adjustedTime + fragmentRef.get().getSampleRate();
                                            segment.rect = null;
                                            tracker.segments.add(segment);
                                            tracker.bounds = null;
                                        }
                                        // Size minus one is the index just appended, whichever
                                        // branch ran.
                                        tracker.detectedMoments.put(adjustedTime, tracker.segments.size() - 1);
                                        // Frees the native memory of the frame Mat and score map;
                                        // the template Mat from getTemplateMat is not released
                                        // here.
                                        mat.release();
                                        result.release();
                                    } else {
                                        // Inactive areas get no slot entry, so they are searched
                                        // later if they become shown while this slot is current.
                                        Log.i("CahceaTest", "Not performing object detection: " + framePosition);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MediaHelper.logException(ex);
            }
            return null;
        }

        /**
         * Recycles the task's frame and clears isDetecting so the next renderPreview can queue a
         * new task; if the fragment is gone the flag is left as it is.
         */
        @Override
        public void onPostExecute(Rect result) {
            if (fragmentRef != null) {
                ObjectTrackingBlurFragment fragment = fragmentRef.get();
                if (frame != null) {
                    try {
                        frame.recycle();
                    } catch (Exception ex) {
                        //might have been recycled
                    }
                }
                if (fragment != null) {
                    fragment.isDetecting.set(false);
                }
            }
        }
    }
}
