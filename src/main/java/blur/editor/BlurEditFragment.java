/*
 * Edits blur, pixelate and color areas over a media frame through two overlay views, one for
 * rectangles and one for drawn paths, and renders a preview of the result. Most area changes end
 * in renderPreview, which paints the blur-type areas as a white mask on overlayBitmap, composites
 * the frame through that mask, and hands a copy of it plus the frame to a PixelateTask on a shared
 * AsyncRunner. The task blurs the masked copy with BlurEngine, pixelates the pixelate-type
 * rectangles from the unmasked frame, and delivers the bitmap to applyRenderedBitmap, which sets
 * it behind both views. The isRendering and renderPending flags keep one task in flight and
 * collapse requests made meanwhile into one later render. For saving, prepareForSave moves every
 * area into pendingAreas, and scaleAreas and getAllAreasTransformed map areas back through the
 * frame transform and onto the output size, while toolbar state is pushed to the host activity as
 * areas are selected, changed or applied.
 */
package blur.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.components.SerializableRect;
import com.briderio.blurimagevideo.components.overlayview.PencilOverlayView;
import com.briderio.blurimagevideo.components.overlayview.RectangleOverlayView;
import com.briderio.blurimagevideo.utilities.blur.BlurEngine;

import app.blur.model.BaseListener;
import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.Dimension;
import app.blur.model.MediaItem;
import app.fragments.ColorPickerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import drawing.DrawnPath;

import actions.AreaChange;
import actions.AreaUpdate;
import actions.EditActionType;

import listeners.ActivityAreaListener;
import listeners.AreaListener;
import callback.EditActionListener;

import detection.ObjectMatch;

import util2.AsyncRunner;
import util2.MediaHelper;

public class BlurEditFragment extends UiTaskFragment implements AreaListener,
        ColorPickerFragment.ColorSelectedListener, PencilOverlayView.PaintOverlayListener, RectangleOverlayView.RectangleAreaListener {

    /**
     * Draws into overlayBitmap, which holds the mask and then the masked frame. Setting it to
     * null, as clearCanvas and resetState do, makes the next renderPreview with areas rebuild the
     * bitmap and both paints at the size of that render's frame.
     */
    protected Canvas overlayCanvas;
    /**
     * When true, renderPreview does nothing, and the toolbar handlers switch to their
     * delete-button states instead of the area tools. Set through setPencilLocked, which also
     * turns the pencil view's loupe off.
     */
    boolean locked = false;
    /**
     * Holds rectangleBlurType or lassoBlurType once set by newInstance or setEditMode; area-type
     * and zoom values passed to setEditMode do not overwrite it. It decides which overlay view
     * receives area-type changes, color picks and undo.
     */
    int editMode;
    View rootView;
    /**
     * Set when setupOverlays runs before the activity's bitmap rectangle has a width, so the
     * overlays were not wired up on that call.
     */
    public boolean pendingRefresh;
    private Bitmap overlayBitmap;
    private Paint fillPaint = null;
    private BlurEngine blurEngine;
    /**
     * Areas taken out of both views by prepareForSave. They are put back by restoreDrawnAreas,
     * counted by hasAnyArea, appended untransformed by getAllAreasTransformed, scaled by
     * scaleAreas, and cleared by restoreAreas and resetState.
     */
    private ArrayList<BlurFilterModel> pendingAreas;
    private Paint maskPaint = null;
    /**
     * Blur strength in user units; PixelateTask multiplies it by 10 before blurring, so the
     * default 4 asks BlurEngine for a radius of 40.
     */
    private int blurRadius = 4;
    /**
     * Pixelate block size: each pixelated region is shrunk by this divisor and enlarged again, so
     * larger values give fewer, bigger blocks. getScaledAreas can multiply it in place for export.
     */
    private int pixelateIntensity = 32;
    /**
     * True from the moment a PixelateTask is constructed until applyRenderedBitmap handles a
     * result. renderPreview and the area editors check it and defer instead of starting another
     * task.
     */
    private final AtomicBoolean isRendering = new AtomicBoolean(false);
    /**
     * Records that a render was asked for while one was running or while the frame was recycled.
     * applyRenderedBitmap clears it and runs one renderPreview, so several requests in a row
     * collapse into a single replay.
     */
    private final AtomicBoolean renderPending = new AtomicBoolean(false);
    /**
     * Created on first use by getBlurQueue and reused for every PixelateTask.
     */
    private AsyncRunner blurQueue;
    /**
     * Produces the rendered preview from two inputs: the masked overlay copy, which it blurs when
     * blurEnabled is set, and the untouched frame, from which it cuts and pixelates each rect in
     * rectangleToPixelates. call builds the bitmap and onPostExecute passes it to
     * applyRenderedBitmap. The fragment is held weakly and every read of its fields goes through
     * fragmentRef.get(), so a queued task does not keep a discarded fragment alive.
     */
    private static class PixelateTask extends BaseListener<Bitmap> {

        private final WeakReference<BlurEditFragment> fragmentRef;
        private final Bitmap sourceBitmap;
        private final Bitmap exportBitmap;
        private final boolean isApplied;
        private final boolean blurEnabled;
        /**
         * Each rect's tagId carries the area type set by collectRects: the selected type pixelates
         * inside the rect, and any other value pixelates everything around it.
         */
        private final ArrayList<SerializableRect> rectangleToPixelates;

        PixelateTask(BlurEditFragment fragment, Bitmap sourceBitmap, Bitmap exportBitmap,
                     ArrayList<SerializableRect> rectangleToPixelates,
                     boolean isApplied, boolean blurEnabled) {
            this.fragmentRef = new WeakReference<>(fragment);
            // Raising the flag here, as the task is built and before it is queued, stops a second
            // renderPreview from starting another task in between.
            fragment.isRendering.set(true);
            this.sourceBitmap = sourceBitmap;
            this.exportBitmap = exportBitmap;
            this.isApplied = isApplied;
            this.blurEnabled = blurEnabled;
            this.rectangleToPixelates = rectangleToPixelates;
        }

        /**
         * Draws a block-pixelated version of the frame for every rect onto canvas. Each region is
         * cut from exportBitmap, shrunk with filtering so each small pixel averages a block, then
         * enlarged back without filtering so the blocks keep hard edges. Positions are read from
         * the saved bounds fields, not from the rect's live edges. A failure on one rect, such as
         * a crop reaching outside the frame, is logged and the loop moves on to the next rect.
         */
        private void pixelateRects(Canvas canvas) {
            // Draw pixelated rectangle for all selected rectangle
            for (SerializableRect rectangleToPixelate : rectangleToPixelates) {
                try {
                    // Block count follows from the intensity used as a divisor. For example, a
                    // 320x180 rect at intensity 32 shrinks to 10 pixels wide.
                    // A rect narrower than the intensity still gets one block.
                    int downScaledWidth = Math.max(1, (int) (rectangleToPixelate.width() * 1.0 / fragmentRef.get().pixelateIntensity));
                    // Height keeps the rect's aspect ratio. For example, 180/320 * 10 = 5.625,
                    // truncated to 5, and at least 1.
                    int downScaledHeight = Math.max(1, (int) ((float) (rectangleToPixelate.height() * 1.0 / rectangleToPixelate.width()) * downScaledWidth));
                    if (rectangleToPixelate.tagId == BlurConstants.blurSelectedAreaType) {
                        if (rectangleToPixelate.width() == 0 || rectangleToPixelate.height() == 0) {
                            MediaHelper.logMessage("Problem while creating cropped bitmap for pixelate effect intensity=" + fragmentRef.get().pixelateIntensity + " rectangleToPixelate=" + rectangleToPixelate);
                        }
                        // pixelate only selected area
                        Bitmap croppedBitmap = Bitmap.createBitmap(exportBitmap, (int) rectangleToPixelate.savedLeft, (int) rectangleToPixelate.savedTop, (int) rectangleToPixelate.width(), (int) rectangleToPixelate.height());

                        // Filtering on the way down averages each block's pixels; filtering off on
                        // the way up repeats each small pixel over a whole block. Example: 10x5
                        // pixels enlarged back to 320x180 gives blocks 32 wide and 36 high.
                        Bitmap downscaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, downScaledWidth, downScaledHeight, true);
                        Bitmap pixelatedBitmap = Bitmap.createScaledBitmap(downscaledBitmap, (int) rectangleToPixelate.width(), (int) rectangleToPixelate.height(), false);

                        // A copy of maskPaint, which may still hold SRC_IN or SRC_OUT from
                        // renderPreview on the UI thread. Clearing the copy's xfermode makes the
                        // pixelated bitmap replace the pixels underneath.
                        Paint selectedPaint = new Paint(fragmentRef.get().maskPaint);
                        selectedPaint.setXfermode(null);
                        canvas.drawBitmap(pixelatedBitmap, rectangleToPixelate.savedLeft, rectangleToPixelate.savedTop, selectedPaint);
                        // The crop and the small bitmap are no longer needed once the blocks are
                        // drawn, so their pixel memory is released right away.
                        croppedBitmap.recycle();
                        downscaledBitmap.recycle();
                    } else {
                        // pixelate the non selected area
                        int width = exportBitmap.getWidth();
                        // Inverted case: the frame outside the rect is split into up to eight
                        // pieces, three on the left, three on the right, and one above and one
                        // below the middle. Example: frame 100x100 and rect 20,30 to 60,70 give
                        // left pieces x 0..20 at y 0..30, 30..70 and 70..100, right pieces x
                        // 60..100 at the same bands, top middle 20..60 by 0..30 and bottom middle
                        // 20..60 by 70..100, which together cover everything but the rect.
                        int height = exportBitmap.getHeight();
                        Rect leftTopRect = new Rect(0, 0, (int) rectangleToPixelate.savedLeft, (int) rectangleToPixelate.savedTop);
                        Rect leftBottomRect = new Rect(0, (int) rectangleToPixelate.savedBottom, (int) rectangleToPixelate.savedLeft, height);
                        Rect leftMiddleRect = new Rect(0, (int) rectangleToPixelate.savedTop, (int) rectangleToPixelate.savedLeft, (int) rectangleToPixelate.savedBottom);
                        Rect rightTopRect = new Rect((int) rectangleToPixelate.savedRight, 0, width, (int) rectangleToPixelate.savedTop);
                        Rect rightBottomRect = new Rect((int) rectangleToPixelate.savedRight, (int) rectangleToPixelate.savedBottom, width, height);
                        Rect rightMidRect = new Rect((int) rectangleToPixelate.savedRight, (int) rectangleToPixelate.savedTop, width, (int) rectangleToPixelate.savedBottom);
                        Rect topMiddleRect = new Rect(((int) rectangleToPixelate.savedLeft), 0, ((int) rectangleToPixelate.savedRight), (int) rectangleToPixelate.savedTop);
                        Rect bottomMiddleRect = new Rect((int) rectangleToPixelate.savedLeft, (int) rectangleToPixelate.savedBottom, (int) rectangleToPixelate.savedRight, height);

                        // Pieces with no area are dropped, which happens when the rect touches or
                        // passes a frame edge; for example a rect starting at left 0 leaves all
                        // three left pieces empty.
                        ArrayList<Rect> remainingRectangles = new ArrayList<>();
                        if (leftTopRect.height() > 0 && leftTopRect.width() > 0)
                            remainingRectangles.add(leftTopRect);
                        if (leftBottomRect.height() > 0 && leftBottomRect.width() > 0)
                            remainingRectangles.add(leftBottomRect);
                        if (leftMiddleRect.height() > 0 && leftMiddleRect.width() > 0)
                            remainingRectangles.add(leftMiddleRect);
                        if (rightTopRect.height() > 0 && rightTopRect.width() > 0)
                            remainingRectangles.add(rightTopRect);
                        if (rightBottomRect.height() > 0 && rightBottomRect.width() > 0)
                            remainingRectangles.add(rightBottomRect);
                        if (rightMidRect.height() > 0 && rightMidRect.width() > 0)
                            remainingRectangles.add(rightMidRect);
                        if (topMiddleRect.height() > 0 && topMiddleRect.width() > 0)
                            remainingRectangles.add(topMiddleRect);
                        if (bottomMiddleRect.height() > 0 && bottomMiddleRect.width() > 0)
                            remainingRectangles.add(bottomMiddleRect);
                        // A failure here stops the remaining pieces of this rect only; the outer
                        // loop still goes on to the next rect.
                        try {
                            for (Rect r : remainingRectangles) {
                                Bitmap croppedBitmap = Bitmap.createBitmap(exportBitmap, r.left, r.top, r.width(), r.height());
                                // Every piece is shrunk by the intensity from its own size, so
                                // all pieces get blocks of one size.
                                Bitmap downscaledBitmap = Bitmap.createScaledBitmap(croppedBitmap,
                                        Math.max(1, r.width() / fragmentRef.get().pixelateIntensity),
                                        Math.max(1, r.height() / fragmentRef.get().pixelateIntensity), true);
                                // Because of the integer division above, a 20-pixel-wide piece at
                                // intensity 32 is shrunk to 1 pixel wide and comes back as one
                                // solid block 20 pixels across.
                                Bitmap pixelatedBitmap = Bitmap.createScaledBitmap(downscaledBitmap, r.width(), r.height(), false);
                                Paint selectedPaint = new Paint(fragmentRef.get().maskPaint);
                                selectedPaint.setXfermode(null);
                                canvas.drawBitmap(pixelatedBitmap, r.left, r.top, selectedPaint);
                                croppedBitmap.recycle();
                                downscaledBitmap.recycle();
                            }
                        } catch (Exception ex) {
                            MediaHelper.logMessage("Exception while pixelating non selected area");
                            MediaHelper.logException(ex);
                        }
                    }
                } catch (Exception ex) {
                    MediaHelper.logMessage("Exception while pixelating bitmap");
                    MediaHelper.logException(ex);
                }
            }
        }

        /**
         * Builds the result in up to two stages. With blurEnabled the masked overlay copy is
         * blurred through the fragment's BlurEngine, created here on first use; a blur failure is
         * printed and leaves no blurred bitmap. Pixelated rects are then drawn onto the blurred
         * bitmap, or onto a fresh transparent bitmap of the source's size when there is no blur
         * result. When neither stage produces a bitmap, or the fragment is gone, the unblurred
         * source copy is returned.
         */
        @Override
        public Bitmap call() {
            Bitmap blurredBitmap = null;
            if (fragmentRef.get() != null) {
                if (blurEnabled) {
                    try {
                        if (fragmentRef.get().blurEngine == null)
                            fragmentRef.get().blurEngine = new BlurEngine();
                        fragmentRef.get().blurEngine.setInput(sourceBitmap);
                        // Example: the default blurRadius of 4 becomes a radius of 40 here, and a
                        // value of 10 becomes 100.
                        int radius = fragmentRef.get().blurRadius * 10;
                        blurredBitmap = fragmentRef.get().blurEngine.blur(radius);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Draw pixelated rectangle for all selected rectangle
                if (rectangleToPixelates.size() > 0) {
                    // The new ARGB_8888 bitmap starts fully transparent, so only the pixelated
                    // regions carry pixels; the masked source is not copied into it.
                    if (blurredBitmap == null) {
                        blurredBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(blurredBitmap);
                        pixelateRects(canvas);
                        return blurredBitmap;
                    } else {
                        Canvas blurCanvas = new Canvas(blurredBitmap);
                        pixelateRects(blurCanvas);
                    }
                }
            }
            return blurredBitmap != null ? blurredBitmap : sourceBitmap;
        }

        /**
         * Hands the result to the fragment unless it has been collected, in which case the result
         * is dropped.
         */
        @Override
        public void onPostExecute(Bitmap result) {
            if (fragmentRef == null) return;

            BlurEditFragment frag = fragmentRef.get();
            if (frag == null) return;

            frag.applyRenderedBitmap(result, frag, frag.getView(), isApplied);
        }
    }
    /**
     * Index for the next area from createArea, starting at 2. prepareForSave advances it along
     * with the rectangle view's current filter id, transformAreas steps it back, and resetState
     * restarts it at 1.
     */
    private int nextAreaId = 2;

    /**
     * Shows a finished render in both overlay views and then frees the render slot. When the
     * bitmap can back a canvas, drawOverlayContent may paint onto it and its result replaces
     * isApplied as hasOverlay. The pencil view is told whether lasso mode is active and gets its
     * third flag true only when neither isApplied nor any overlay drawing holds; the rectangle
     * view gets the opposite mode flag. renderPreview also calls this directly when there are no
     * areas.
     */
    private void applyRenderedBitmap(Bitmap bitmap,
                                     BlurEditFragment frag,
                                     View root,
                                     boolean isApplied) {
        // The fragment's view may be gone by the time a result arrives, so the result is dropped,
        // and the fragment is freed for the next render.
        if (root == null) {
            frag.isRendering.set(false);
            return;
        }

        boolean isLasso =
                frag.editMode == BlurConstants.lassoBlurType;

        PencilOverlayView pencilView =
                root.findViewById(R.id.pencil_overlay_view);
        RectangleOverlayView rectView =
                root.findViewById(R.id.rectangle_overlay_view);

        boolean hasOverlay = isApplied;

        // An immutable or recycled bitmap cannot back a Canvas, so in that case the subclass hook
        // is skipped and hasOverlay stays equal to isApplied.
        if (bitmap.isMutable() && !bitmap.isRecycled()) {
            Canvas c = new Canvas(bitmap);
            hasOverlay = drawOverlayContent(c);
        }

        pencilView.setBackgroundBitmap(
                bitmap,
                isLasso,
                !isApplied && !hasOverlay
        );

        rectView.setBackgroundBitmap(bitmap, !isLasso);

        // The flag is cleared before the pending check so that the replayed renderPreview below is
        // allowed to start its own task; it passes null, so that render fetches a fresh frame.
        frag.isRendering.set(false);

        if (frag.renderPending.get()) {
            frag.renderPending.set(false);
            frag.renderPreview(null, false);
        }
    }


    /**
     * Wires both overlay views to the host activity and restores the active mode, but only once
     * the activity's first bitmap rectangle has a width; before that it sets pendingRefresh and
     * does nothing else. The rectangle view takes that rectangle as its bounds, the view for the
     * current mode is brought to the front and made active, and setEditMode then applies
     * visibility, toolbar state and a render. A host that is an ActivityAreaListener is told the
     * fragment is shown.
     */
    private void setupOverlays(View rootView1) {
        EditMediaActivity activity = (EditMediaActivity) getActivity();
        if (activity != null) {
            Rect[] areas = activity.getBitmapRects(false);
            if (areas[0].width() > 0) {
                PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView1.findViewById(R.id.pencil_overlay_view);
                pencilOverlayView.setBlurFilter(activity);

                RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView1.findViewById(R.id.rectangle_overlay_view);
                rectangleOverlayView.setBlurFilter(activity);
                rectangleOverlayView.setBitmapRect(areas[0]);

                onAreaReset();

                if (editMode == BlurConstants.rectangleBlurType) {
                    MediaHelper.bringViewToFront(rootView1.findViewById(R.id.rectangle_overlay_view));
                    ((RectangleOverlayView) rootView1.findViewById(R.id.rectangle_overlay_view)).setActive(true);
                } else {
                    MediaHelper.bringViewToFront(rootView1.findViewById(R.id.pencil_overlay_view));
                    ((RectangleOverlayView) rootView1.findViewById(R.id.rectangle_overlay_view)).setActive(false);
                }
                // editMode here is rectangle or lasso, so setEditMode takes its mode-switch branch
                // and ends with renderPreview.
                setEditMode(editMode);
                if (getActivity() instanceof ActivityAreaListener)
                    ((ActivityAreaListener) getActivity()).onBlurFragmentShown(BlurEditFragment.class.getName());
            } else {
                pendingRefresh = true;
            }
        }
    }

    private void onAreaReset() {
    }

    private void updateCurrentRectSize(SerializableRect rectangle) {
        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        if (rectangleOverlayView != null) {
            rectangleOverlayView.setCurrentRectangleSize(rectangle);
        }
    }


    /**
     * Wraps a path or a rectangle in a new BlurFilterModel with the next index; the path wins when
     * both are given. Returns null when both are null, and only then is no index used. Example:
     * from the initial value, two calls give indexes 2 and 3 and leave nextAreaId at 4. The model
     * is not added to any view; addArea does that.
     */
    public BlurFilterModel createArea(DrawnPath path, SerializableRect rectangle) {
        if (path != null || rectangle != null) {
            BlurFilterModel filterModel = new BlurFilterModel();
            filterModel.index = nextAreaId;
            if (path != null)
                filterModel.path = path;
            else
                filterModel.rect = rectangle;
            nextAreaId++;
            return filterModel;
        } else {
            return null;
        }
    }

    /**
     * Returns per-axis ratios between a frame size and an area. With widerToNarrow the frame is
     * divided by the area, otherwise the area by the frame. Example: frame 1920x1080 and area
     * 960x540 give 2,2 with widerToNarrow and 0.5,0.5 without.
     */
    protected PointF computeScale(final Dimension dimension, final RectF areaToCrop, boolean widerToNarrow) {
        float scale_x;
        float scale_y;
        int frameWidth = dimension.width;
        int frameHeight = dimension.height;

        if (widerToNarrow) {
            scale_x = frameWidth / areaToCrop.width();
            scale_y = frameHeight / areaToCrop.height();
        } else {
            scale_x = areaToCrop.width() / frameWidth;
            scale_y = areaToCrop.height() / frameHeight;
        }

        return new PointF(scale_x, scale_y);
    }

    /**
     * Hook for subclasses, called by applyRenderedBitmap with a canvas on the rendered bitmap.
     * Returning true counts as overlay content and keeps the pencil view's third flag false.
     */
    protected boolean drawOverlayContent(Canvas canvas) {
        // Override in child, default: nothing
        return false;
    }


    /**
     * Returns every area in frame coordinates without touching the views' own models: the views'
     * rectangles and paths are copied, mapped back through the inverse of the frame matrix, and
     * their positions recorded. Areas in pendingAreas are added as they are, neither copied nor
     * mapped. The result lists rectangles first, the current one leading, then bounding and
     * pending rects, then drawn paths and pending paths.
     */
    public ArrayList<BlurFilterModel> getAllAreasTransformed(Matrix exportFrameMatrix) {
        ArrayList<BlurFilterModel> pathAreas = new ArrayList<>();
        ArrayList<BlurFilterModel> rectAreas = new ArrayList<>();

        if (pendingAreas != null && pendingAreas.size() > 0) {
            for (int idx = 0; idx < pendingAreas.size(); idx++) {
                BlurFilterModel area = pendingAreas.get(idx);
                if (area.path != null) {
                    pathAreas.add(area);
                } else if (area.rect != null) {
                    rectAreas.add(area);
                }
            }
        }

        // Only scale and translation of exportFrameMatrix are undone: translating by minus t and
        // then scaling by 1/s maps a point p to (p - t)/s. Example: scale 2 and translation 100
        // take 300 back to 100. Rotation or skew entries are not read.
        Matrix exportMatrix = new Matrix();
        if (exportFrameMatrix != null && !exportFrameMatrix.isIdentity()) {
            float[] values = new float[9];
            exportFrameMatrix.getValues(values);
            float scaleX = 1f / values[Matrix.MSCALE_X];
            float scaleY = 1f / values[Matrix.MSCALE_Y];

            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];

            // Remove translation
            exportMatrix.preTranslate(-transX, -transY);
            // Remove scaling
            exportMatrix.postScale(scaleX, scaleY);
        }
        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        // Handle bounding rectangles
        ArrayList<BlurFilterModel> boundingRects = rectangleOverlayView.getBoundingRects();
        if (boundingRects == null) {
            boundingRects = new ArrayList<>();
        }
        // Clone the rectangles to avoid modifying the original areas
        ArrayList<BlurFilterModel> clonedRects = new ArrayList<>();
        if (rectangleOverlayView.getCurrentRect() != null) {
            clonedRects.add(rectangleOverlayView.getCurrentRect().copy());
        }
        for (BlurFilterModel rect : boundingRects) {
            clonedRects.add(rect.copy());
        }

        // Process cloned rectangles
        for (BlurFilterModel rect : clonedRects) {
            if (!exportMatrix.isIdentity()) {
                exportMatrix.mapRect(rect.rect);
            }

            // storeBounds runs after any mapping, so what it records matches the mapped rect.
            rect.rect.storeBounds();
        }

        // Handle completed paths
        PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
        ArrayList<BlurFilterModel> completedPaths = pencilOverlayView.getCompletedPaths();
        if (completedPaths == null) {
            completedPaths = new ArrayList<>();
        }

        // Clone the paths to avoid modifying the original areas
        ArrayList<BlurFilterModel> clonedPaths = new ArrayList<>();
        for (BlurFilterModel rect : completedPaths) {
            clonedPaths.add(rect.copy());
        }

        // Process cloned completed paths
        for (BlurFilterModel path : clonedPaths) {
            if (!exportMatrix.isIdentity()) {
                path.path.transform(exportMatrix);
            }
            path.path.storePoints();
        }

        // Merge cloned rectangles and cloned paths
        clonedRects.addAll(rectAreas);
        clonedPaths.addAll(pathAreas);
        ArrayList<BlurFilterModel> transformedAreas = new ArrayList<>(clonedRects);
        transformedAreas.addAll(clonedPaths);
        return transformedAreas;
    }


    public int getBlurRadius() {
        return blurRadius;
    }

    public ArrayList<BlurFilterModel> getCompletedPaths() {
        return ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).getCompletedPaths();
    }

    public RectF getCurrentRectangle() {
        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        if (rectangleOverlayView != null)
            return rectangleOverlayView.getCurrentRectangle();
        else
            return null;
    }

    public ArrayList<BlurFilterModel> getBoundingRects() {
        return ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).getBoundingRects();
    }

    /**
     * Starts a preview render for the current areas, using exportBitmap or, when that is null, a
     * frame fetched from the host activity. Blur areas become a white mask on overlayBitmap and
     * the frame is composited through it; pixelate areas are left out of the mask and passed as
     * rects to the task. With no area the frame is shown directly, and while a task runs, or when
     * the frame is recycled, only renderPending is set. Does nothing while locked or when no frame
     * is available.
     */
    public void renderPreview(Bitmap exportBitmap, boolean isApplied) {
        if (locked) return;

        // The area lists are read before the try, so a missing view at this point is not caught by
        // the handler below.
        ArrayList<BlurFilterModel> completedPaths = getCompletedPaths();
        ArrayList<BlurFilterModel> boundingRects  = getBoundingRects();
        BlurFilterModel currentRect = getCurrentRect();

        if (exportBitmap == null && getActivity() != null) {
            exportBitmap = ((EditMediaActivity) getActivity())
                    .getFrameBitmap(null, -1, -1);
        }

        if (exportBitmap == null) return;

        // Any NullPointerException raised inside, for example from a missing view, ends this
        // render with no bitmap delivered, and is logged.
        try {

            boolean hasAnyArea =
                    (completedPaths != null && completedPaths.size() > 0) ||
                            (boundingRects != null && boundingRects.size() > 0) ||
                            (currentRect != null);

            // This runs the same path as a finished task, so it also clears isRendering and may
            // replay a pending render.
            if (!hasAnyArea) {
                // No areas: show the bitmap directly
                applyRenderedBitmap(exportBitmap, this, rootView, true);
                return;
            }

            // Buffers are created once, at the size of the first frame rendered with an area, and
            // kept until clearCanvas or resetState drops the canvas; later frames are drawn into
            // them at that size.
            if (maskPaint == null || overlayCanvas == null || fillPaint == null) {
                createOverlayBuffers(
                        exportBitmap.getWidth(),
                        exportBitmap.getHeight()
                );
            }
            // Clearing to transparent removes the previous mask and masked frame, since every
            // render redraws both from scratch.
            overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // maskPaint is shared across renders and the last one left SRC_IN or SRC_OUT on it.
            // The shapes must be painted plainly; with SRC_IN, for example, shapes drawn onto the
            // cleared overlay would leave nothing.
            maskPaint.setXfermode(null);

            // This first pass with previewOnly true only asks whether any selected blur area
            // exists; nothing is drawn yet.
            boolean hasSelectedArea =
                    drawAreasOfType(
                            completedPaths,
                            boundingRects,
                            currentRect,
                            BlurConstants.blurSelectedAreaType,
                            true
                    );

            if (hasSelectedArea) {
                drawAreasOfType(
                        completedPaths,
                        boundingRects,
                        currentRect,
                        BlurConstants.blurSelectedAreaType,
                        false
                );

                // With SRC_IN the frame drawn below keeps only the pixels that fall inside the
                // white shapes, so selected areas carry the frame and the rest stays transparent.
                maskPaint.setXfermode(
                        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                );
            }

            boolean hasUnselectedArea =
                    drawAreasOfType(
                            completedPaths,
                            boundingRects,
                            currentRect,
                            BlurConstants.blurUnSelectedAreaType,
                            true
                    );

            // SRC_OUT replaces any SRC_IN set above. The unselected shapes punch holes where they
            // overlap earlier white, and the frame drawn below keeps only pixels where the overlay
            // is still empty, which is outside the unselected shapes. Example: one unselected rect
            // in a 100x100 frame leaves the frame everywhere except inside that rect.
            if (hasUnselectedArea) {
                maskPaint.setXfermode(
                        new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                );

                drawAreasOfType(
                        completedPaths,
                        boundingRects,
                        currentRect,
                        BlurConstants.blurUnSelectedAreaType,
                        false
                );
            }

            // -----------------------------
            // Apply bitmap using overlay
            // -----------------------------
            if (exportBitmap.isRecycled()) {
                // A recycled frame cannot be drawn, so the render is deferred; it runs only when a
                // later applyRenderedBitmap finds the flag set.
                renderPending.set(true);
                return;
            }

            // With no blur area the paint has no xfermode and the whole frame is copied, but the
            // task is then told not to blur.
            overlayCanvas.drawBitmap(
                    exportBitmap,
                    0,
                    0,
                    maskPaint
            );

            // Passed to the task as isApplied. Paths count only when findAreaById returns a match
            // with bounds for one of them.
            boolean hasRectArea =
                    (boundingRects != null && boundingRects.size() > 0) ||
                            (currentRect != null) ||
                            hasRenderableArea(completedPaths);

            // The mask work above is done even when a task is running; the deferred render redoes
            // it from scratch.
            if (isRendering.get()) {
                renderPending.set(true);
                return;
            }

            ArrayList<SerializableRect> pixelateRects =
                    collectRects(boundingRects, currentRect);

            AsyncRunner blurQueue = getBlurQueue();
            // Blur reads a copy of the masked overlay, which the next render may wipe while the
            // task runs, while pixelation reads the untouched frame. This way pixelated areas
            // never show blur, and the last flag switches blur off when no blur-type area exists.
            blurQueue.execute(
                    new PixelateTask(
                            this,
                            overlayBitmap.copy(Bitmap.Config.ARGB_8888, true),      // USE OVERLAY AS SOURCE
                            exportBitmap,
                            pixelateRects,
                            hasRectArea,
                            hasSelectedArea || hasUnselectedArea
                    )
            );

        } catch (NullPointerException ex) {
            MediaHelper.logException(ex);
        }
    }


    public BlurFilterModel getCurrentRect() {
        return (((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).getCurrentRect());
    }

    public int getEditMode() {
        return editMode;
    }

    /**
     * Returns no match here, and every caller then falls back to the area's own rect or path. A
     * subclass that overrides it can supply a match whose bounds replace the area's geometry when
     * masking, filling and pixelating, and whose template bitmap turns the tracking button on.
     */
    public ObjectMatch findAreaById(int areaId) {
        return null;
    }

    public int getPixelateIntensity() {
        return pixelateIntensity;
    }

    protected AsyncRunner getBlurQueue() {
        if (blurQueue == null) {
            blurQueue = new AsyncRunner();
        }
        return blurQueue;
    }

    /**
     * Checks pending areas first, since prepareForSave empties the views into that list, then the
     * rectangle view's bounding and current rects, then the drawn paths. Returns false while the
     * view or the activity is missing.
     */
    public boolean hasAnyArea() {
        if (rootView != null && getActivity() != null) {
            if (pendingAreas != null && pendingAreas.size() > 0)
                return true;
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            ArrayList<BlurFilterModel> rectangles = rectangleOverlayView.getBoundingRects();
            if (rectangles != null && rectangles.size() > 0 || rectangleOverlayView.getCurrentRect() != null) {
                return true;
            }
            PencilOverlayView pencilOverlayView;
            pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
            ArrayList<BlurFilterModel> area = pencilOverlayView.getCompletedPaths();
            return area != null && area.size() > 0;
        } else {
            return false;
        }
    }

    public boolean isViewCreated() {
        return rootView != null;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * In rectangle mode, commits the rectangle being edited through the view's applyCurrentRect,
     * re-enables the view and renders. Ignored in lasso mode or before the view exists.
     */
    public void confirmRectangle() {
        if (rootView != null && editMode == BlurConstants.rectangleBlurType) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            rectangleOverlayView.applyCurrentRect();
            enableRectangleView();
            renderPreview(null, false);
        }
    }

    /**
     * Shows the activated area's side on the toolbar unless locked. Area types other than selected
     * and unselected leave the toolbar unchanged.
     */
    @Override
    public void onAreaActivated(BlurFilterModel filterModel) {
        if (getActivity() instanceof EditMediaActivity) {
            if (!isLocked()) {
                if (filterModel.areaType == BlurConstants.blurSelectedAreaType)
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
                else if (filterModel.areaType == BlurConstants.blurUnSelectedAreaType)
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurUnSelectedAreaShown);
            }
        }
    }

    /**
     * Puts an area into the view matching its geometry: a model with a path goes to the pencil
     * view, any other to the rectangle view. Then re-enables the rectangle view and renders now,
     * or marks a render pending if one is running. Nothing happens before the view exists.
     */
    public void addArea(BlurFilterModel filterModel) {
        if (rootView != null) {
            if (filterModel.path != null) {
                PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
                pencilOverlayView.appendPath(filterModel);
            } else {
                RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
                rectangleOverlayView.addArea(filterModel);
            }
            enableRectangleView();
            if (!isRendering.get()) {
                renderPreview(null, false);
            } else {
                renderPending.set(true);
            }
        }
    }

    @Override
    public void onAreaDeselected(BlurFilterModel filterModel) {

    }

    /**
     * Replaces both views' area lists with the given areas, split by geometry; an area with
     * neither a path nor a rect is dropped, and areas must not be null. An empty list leaves the
     * views as they are. pendingAreas is cleared either way, but only when the fragment has a
     * view. No render is started here.
     */
    public void restoreAreas(ArrayList<BlurFilterModel> areas) {
        if (getView() != null) {
            if (areas.size() > 0) {
                // restore the blur area info
                ArrayList<BlurFilterModel> area = new ArrayList<>(areas);
                ArrayList<BlurFilterModel> rectAreas = new ArrayList<>();
                ArrayList<BlurFilterModel> pathAreas = new ArrayList<>();
                for (BlurFilterModel filterModel : area) {
                    if (filterModel.path != null) {
                        pathAreas.add(filterModel);
                    } else if (filterModel.rect != null) {
                        rectAreas.add(filterModel);
                    }
                }
                PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
                pencilOverlayView.setCompletedPaths(pathAreas);
                RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
                rectangleOverlayView.setBoundingRects(rectAreas);
            }
            if (pendingAreas != null)
                pendingAreas.clear();
        }
    }

    @Override
    public void onCurrentIdChanged(int areaId) {

    }

    /**
     * Stores value as blurRadius when isBlurAreaSizeChange is set, otherwise as pixelateIntensity,
     * then renders. In rectangle mode the first change also marks the rectangle applied and reruns
     * setEditMode so the toolbar shows the applied tools. While a task runs, only the value is
     * stored and a render is marked pending, so the applied mark waits for a later call.
     */
    public void setBlurIntensity(int value, boolean isBlurAreaSizeChange) {
        if (isBlurAreaSizeChange)
            blurRadius = value;
        else pixelateIntensity = value;

        if (!isRendering.get()) {
            if (rootView != null) {
                if (editMode == BlurConstants.rectangleBlurType) {
                    RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
                    if (!rectangleOverlayView.isApplied()) {
                        rectangleOverlayView.setApplied(true);
                        setEditMode(BlurConstants.rectangleBlurType);
                    }
                }
                renderPreview(null, false);
            }
        } else {
            renderPending.set(true);
        }
    }

    /** A resumed draft's strengths, without marking the rectangle applied as a change by the user does. */
    public void restoreIntensities(int blurRadius, int pixelateIntensity) {
        this.blurRadius = blurRadius;
        this.pixelateIntensity = pixelateIntensity;
    }

    /**
     * Takes three kinds of value. An area type (selected, unselected or pixelated) goes to the
     * view of the current editMode as its active area type, followed by a render. zoomModeStarted
     * locks editing and hides both views. Neither changes editMode. Any other value becomes
     * editMode: the matching view is shown, brought to the front and given this fragment as
     * listener, the other is hidden, toolbar state is sent, a render starts and the tracking
     * button follows findAreaById. rootView must exist, since both views are looked up first.
     */
    public void setEditMode(int mode) {
        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
        if (mode == BlurConstants.blurUnSelectedAreaType || mode == BlurConstants.blurSelectedAreaType || mode == BlurConstants.pixelatedAreaType) {
            if (editMode == BlurConstants.rectangleBlurType) {
                //Call for rectangular area
                rectangleOverlayView.setActiveRectBlurAreaType(mode);
            } else {
                // Call for pencil paths areas
                pencilOverlayView.setActivePathBlurAreaType(mode);
            }
            renderPreview(null, false);
        } else {
            if (mode == BlurConstants.zoomModeStarted) {
                setPencilLocked(true);
                if (rootView != null) {
                    rootView.findViewById(R.id.rectangle_overlay_view).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.pencil_overlay_view).setVisibility(View.INVISIBLE);
                    ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).setActive(false);
                }
            } else {
                this.editMode = mode;
                if (this.editMode == BlurConstants.rectangleBlurType) {
                    rectangleOverlayView.setVisibility(View.VISIBLE);
                    MediaHelper.bringViewToFront(rectangleOverlayView);
                    if (getActivity() != null && !isLocked()) {

                        // For an applied rectangle the states are sent in sequence: the add
                        // button, then effect options or color, then the area's side, then its
                        // effect, and finally the area tools.
                        if (rectangleOverlayView.isApplied()) {
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.addButtonShown);
                            if (rectangleOverlayView.getCurrentRect() != null) {
                                BlurFilterModel currentRect = rectangleOverlayView.getCurrentRect();
                                if (currentRect.color == null || currentRect.color.length() == 0) {
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.effectOptionShown);
                                } else {
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.colorEffectShown);
                                }
                                if (currentRect.areaType == BlurConstants.blurSelectedAreaType) {
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
                                } else {
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurUnSelectedAreaShown);
                                }
                                // Any blur type other than pixelated and blur is shown as a color
                                // effect.
                                if (currentRect.blurType == BlurConstants.pixelatedAreaType)
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.pixelateEffectShown);
                                else if (currentRect.blurType == BlurConstants.blurAreaType)
                                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurEffectShown);
                                else ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.colorEffectShown);
                            }
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsShown);
                        } else {
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.trackingButtonOff);
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsHidden);
                        }
                    }
                    rectangleOverlayView.setOnRectangleAreaUpdateListener(this);
                    pencilOverlayView.setVisibility(View.INVISIBLE);
                    rectangleOverlayView.setActive(true);
                } else if (this.editMode == BlurConstants.lassoBlurType) {

                    pencilOverlayView.setVisibility(View.VISIBLE);
                    MediaHelper.bringViewToFront(pencilOverlayView);
                    if (getActivity() != null)
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.addButtonHidden);
                    if (pencilOverlayView.getCompletedPaths() != null && pencilOverlayView.getCompletedPaths().size() > 0)
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsShown);
                    else
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsHidden);
                    // A selected path's side is shown; with no selected path the side state is
                    // left as it was.
                    BlurFilterModel filterModel = pencilOverlayView.getSelectedArea();
                    if (filterModel != null) {
                        if (filterModel.areaType == BlurConstants.blurUnSelectedAreaType)
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurUnSelectedAreaShown);
                        else
                            ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
                    }
                    pencilOverlayView.setOnPaintOverlayViewActivatedListener(this);
                    rectangleOverlayView.setVisibility(View.INVISIBLE);
                    rectangleOverlayView.setActive(false);
                }
                renderPreview(null, false);
                // The tracking button turns on only when findAreaById gives a match for the
                // current rectangle or the selected path and that match has a template bitmap;
                // otherwise it is turned off.
                ObjectMatch match = null;
                if (editMode == BlurConstants.rectangleBlurType) {
                    if (rectangleOverlayView.getCurrentRect() != null)
                        match = findAreaById(rectangleOverlayView.getCurrentRect().index);
                } else if (pencilOverlayView.getSelectedArea() != null) {
                    match = findAreaById(pencilOverlayView.getSelectedArea().index);
                }
                if (getActivity() instanceof EditMediaActivity) {
                    if (match != null && match.getTemplateBitmap() != null)
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.trackingButtonOn);
                    else {
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.trackingButtonOff);
                    }
                }
            }
        }
    }


    /**
     * Handles area events in two directions. Events whose source is the rectangle view go to an
     * EditActionListener host unless locked, with added and updated events wrapped in an
     * AreaUpdate carrying the area id and new rect. Events from any other source are applied to
     * the rectangle view instead: added or updated resizes the current rect or the bounding rect
     * with that id, and FILTER_CHANGED applies an AreaChange's blur type and color and renders.
     * This second branch forwards nothing to the host.
     */
    @Override
    public void onAreaAction(int eventCode, int areaId, Object payload, Object source) {
        if (source instanceof RectangleOverlayView) {
            if (!isLocked() && getActivity() instanceof EditActionListener) {
                if (eventCode == EditActionType.AREA_ADDED || eventCode == EditActionType.AREA_UPDATED) {
                    AreaUpdate update = new AreaUpdate();
                    update.areaId = areaId;
                    update.rect = (SerializableRect) payload;
                    ((EditActionListener) getActivity()).onEditAction(eventCode, update);
                } else {
                    ((EditActionListener) getActivity()).onEditAction(eventCode, payload);
                }
            }
        } else {
            if (eventCode == EditActionType.AREA_ADDED ||
                    eventCode == EditActionType.AREA_UPDATED) {
                // The current rect takes priority; with a null payload the search falls through to
                // the bounding rects, where a matching id then changes nothing.
                BlurFilterModel currentRect = getCurrentRect();
                if (currentRect != null
                        && currentRect.index == areaId
                        && payload != null) {

                    updateCurrentRectSize((SerializableRect) payload);

                } else {
                    ArrayList<BlurFilterModel> rects = getBoundingRects();
                    if (rects != null) {
                        for (BlurFilterModel rect : rects) {
                            if (rect.index == areaId) {
                                RectangleOverlayView rectangleOverlayView =
                                        (RectangleOverlayView) rootView
                                                .findViewById(R.id.rectangle_overlay_view);
                                if (rectangleOverlayView != null
                                        && payload != null) {

                                    rectangleOverlayView.updateAreaRect(
                                            areaId,
                                            (SerializableRect) payload);
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (eventCode == EditActionType.FILTER_CHANGED) {
                // payload must be an AreaChange here; the cast fails on anything else.
                AreaChange change = (AreaChange)payload;
                RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);

                rectangleOverlayView.applyAreaFilter(change.areaId, change.blurType, change.colorCode);
                renderPreview(null, false);
            }
        }
    }


    /**
     * Sets the rectangle view's bounds to a rect at the origin with the given size; ignored
     * without a view.
     */
    public void setBitmapSize(int width, int height) {
        if (getView() != null) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) getView().findViewById(R.id.rectangle_overlay_view);
            rectangleOverlayView.setBitmapRect(new Rect(0, 0, width, height));
        }
    }

    @Override
    public void onPathRemoved(int areaId) {
    }


    /**
     * Changes the effect of the current rectangle in rectangle mode. Before the change, an
     * AreaChange with the area's previous blur type and color is sent to an EditActionListener
     * host as FILTER_CHANGED, so the host holds both the old and the new type. Nothing happens
     * without a current rectangle or outside rectangle mode.
     */
    public void setSelectedBlurType(int styleCode) {
        if (rootView != null) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            BlurFilterModel currentRect = rectangleOverlayView.getCurrentRect();
            if (editMode == BlurConstants.rectangleBlurType && currentRect != null) {
                if (requireActivity() instanceof EditActionListener) {
                    AreaChange change = new AreaChange();
                    change.areaId = currentRect.index;
                    change.previousBlurType = currentRect.blurType;
                    change.previousColorCode = currentRect.color;
                    change.blurType = styleCode;
                    ((EditActionListener) getActivity()).onEditAction(EditActionType.FILTER_CHANGED, change);
                }
                rectangleOverlayView.setSelectedBlurType(styleCode);
                renderPreview(null, false);
            }
        }
    }


    /**
     * Receives the pick from the color picker opened by showAreaOptions. In rectangle mode the
     * current rectangle becomes a color area of colorCode: a FILTER_CHANGED change with the
     * previous type and color goes to an EditActionListener host first, then the view is updated
     * and a render starts. The host branch reads the current rectangle, so one must exist there. A
     * color picked in lasso mode is ignored.
     */
    @Override
    public void onColorSelected(String colorCode) {
        if (editMode == BlurConstants.rectangleBlurType) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            if (getActivity() instanceof EditActionListener) {
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.colorEffectShown);

                BlurFilterModel currentRect = rectangleOverlayView.getCurrentRect();
                AreaChange change = new AreaChange();
                change.areaId = currentRect.index;
                change.previousBlurType = currentRect.blurType;
                change.previousColorCode = currentRect.color;
                change.blurType = BlurConstants.colorAreaType;
                change.colorCode = colorCode;

                ((EditActionListener) getActivity()).onEditAction(EditActionType.FILTER_CHANGED, change);
            }
            rectangleOverlayView.setCurrentSelectedAreaBlurColor(colorCode);
            rectangleOverlayView.setSelectedBlurType(BlurConstants.colorAreaType);
            renderPreview(null, false);
        }
    }

    /**
     * Removes the area with this id, trying the pencil view's paths first when there are any; when
     * no path was removed, the rectangle view is asked. Then re-enables the rectangle view and
     * renders or marks a render pending.
     */
    public void removeAreaAt(int areaId) {
        ArrayList<BlurFilterModel> paths = getCompletedPaths();
        boolean removed = paths != null && paths.size() > 0 ? ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).removePathById(areaId) : false;
        // not a pencil path, so remove it from the rectangles
        if (!removed)
            ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).removeArea(areaId);
        enableRectangleView();

        if (!isRendering.get()) {
            renderPreview(null, false);
        } else {
            renderPending.set(true);
        }
    }


    /**
     * Updates the toolbar for an area's effect and side unless locked. A non-color area shows the
     * effect options plus blur or pixelate, any type other than blur counting as pixelate; a color
     * area shows the color effect. Then the side is shown for selected and unselected areas.
     */
    @Override
    public void onAreaUpdated(BlurFilterModel filterModel) {
        if (getActivity() instanceof EditMediaActivity) {
            if (!isLocked()) {
                if (filterModel.blurType != BlurConstants.colorAreaType) {
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.effectOptionShown);
                    if (filterModel.blurType == BlurConstants.blurAreaType) {
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurEffectShown);
                    } else {
                        ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.pixelateEffectShown);
                    }
                } else
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.colorEffectShown);
                if (filterModel.areaType == BlurConstants.blurSelectedAreaType) {
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
                } else if (filterModel.areaType == BlurConstants.blurUnSelectedAreaType) {
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurUnSelectedAreaShown);
                }
            }
        }
    }

    /**
     * Undoes in the active mode, through the rectangle view's undo in rectangle mode or removal of
     * the selected path otherwise, then renders or marks a render pending.
     */
    public void resetOverlays() {
        if (editMode == BlurConstants.rectangleBlurType) {
            ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).undo(true);
        } else {
            ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).removeSelectedPath();
        }
        enableRectangleView();
        if (!isRendering.get()) {
            renderPreview(null, false);
        } else {
            renderPending.set(true);
        }
    }

    /**
     * Writes the item under the same key newInstance uses, and only when arguments exist, as they
     * do for a fragment built by newInstance.
     */
    public void setIntentData(MediaItem item) {
        if (getArguments() != null) {
            getArguments().putSerializable("IntentData_Blur_Editor", item);
        }
    }

    /**
     * Paints solid fills for color-type areas onto the canvas supplied by the overlay callback,
     * the current rectangle first and then each bounding rectangle. A selected area is filled
     * inside; an unselected area is filled everywhere around it, up to the rectangle view's bitmap
     * bounds. The shared fill paint's color is replaced for each area from its color string.
     */
    @Override
    public void onDrawOverlay(Canvas canvas) {

        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);

        Rect boundRect = rectangleOverlayView.getBitmapRect();
        BlurFilterModel currentRect = getCurrentRect();
        if (currentRect != null && currentRect.blurType == BlurConstants.colorAreaType) {
            if (currentRect.color != null && currentRect.color.length() > 0) {
                getFillPaint().setColor(Color.parseColor(currentRect.color));
                // When a subclass supplies a match, its bounds replace the rectangle's own rect.
                ObjectMatch match = findAreaById(currentRect.index);
                RectF areaRect = null;
                if (match == null) {
                    areaRect = currentRect.rect;
                } else {
                    areaRect = match.bounds;
                }
                if (areaRect != null) {
                    if (currentRect.areaType == BlurConstants.blurSelectedAreaType) {
                        canvas.drawRect(areaRect, getFillPaint());
                    } else {
                        // Four bands cover everything but the area: left of it at its height, the
                        // full top strip, right of it down to the bottom, and below it up to its
                        // right edge. Example: bounds 100x100 and area 20,30 to 60,70 give
                        // 0,30-20,70, then 0,0-100,30, then 60,30-100,100, then 0,70-60,100.
                        try {
                            canvas.drawRect(0, ((int) areaRect.top), ((int) areaRect.left), ((int) areaRect.bottom), getFillPaint());
                            canvas.drawRect(0, 0, (boundRect.right), ((int) areaRect.top), getFillPaint());
                            canvas.drawRect(((int) areaRect.right), ((int) areaRect.top), (boundRect.right), (boundRect.bottom), getFillPaint());
                            canvas.drawRect(0, ((int) areaRect.bottom), ((int) areaRect.right), (boundRect.bottom), getFillPaint());
                        } catch (Exception e) {
                            MediaHelper.logMessage("Exception in drawing currentRect");
                            MediaHelper.logException(e);
                        }
                    }
                }
            } else {
                // A current color area with no color is logged with its description and gets no
                // fill.
                MediaHelper.logException(new Exception("current_rectangle:" + currentRect));
            }
        }
        ArrayList<BlurFilterModel> rects = getBoundingRects();
        if (rects != null && rects.size() > 0) {
            // Fill the color areas of all bounding rectangles
            for (int i = 0; i < rects.size(); i++) {
                BlurFilterModel rect = rects.get(i);
                // Bounding rectangles follow the same rules, except that one with an empty color
                // is skipped without logging.
                if (rect.blurType == BlurConstants.colorAreaType) {
                    if (rect.color != null && rect.color.length() > 0) {
                        getFillPaint().setColor(Color.parseColor(rect.color));
                        ObjectMatch match = findAreaById(rect.index);
                        RectF areaRect = null;
                        if (match == null) {
                            areaRect = rect.rect;
                        } else {
                            areaRect = match.bounds;
                        }
                        if (areaRect != null) {
                            if (rect.areaType == BlurConstants.blurSelectedAreaType) {
                                canvas.drawRect(areaRect, getFillPaint());
                            } else {
                                try {
                                    canvas.drawRect(0, ((int) areaRect.top), ((int) areaRect.left), ((int) areaRect.bottom), getFillPaint());
                                    canvas.drawRect(0, 0, (boundRect.right), ((int) areaRect.top), getFillPaint());
                                    canvas.drawRect(((int) areaRect.right), ((int) areaRect.top), (boundRect.right), (boundRect.bottom), getFillPaint());
                                    canvas.drawRect(0, ((int) areaRect.bottom), ((int) areaRect.right), (boundRect.bottom), getFillPaint());
                                } catch (Exception e) {
                                    MediaHelper.logMessage("Exception in drawing currentRect");
                                    MediaHelper.logException(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * True only when some area's id resolves through findAreaById to a match with bounds; with no
     * match for any area it is false however many areas exist.
     */
    private boolean hasRenderableArea(ArrayList<BlurFilterModel> areas) {
        if (areas != null && areas.size() > 0) {
            for (int i = 0; i < areas.size(); i++) {
                ObjectMatch match = findAreaById(areas.get(i).index);
                if (match != null && match.bounds != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the color picker for the selected area of the current mode, seeded with its color
     * string and with this fragment as listener, so the pick arrives at onColorSelected. With no
     * selected area nothing opens.
     */
    public void showAreaOptions() {
        BlurFilterModel currentRect = null;
        if (editMode == BlurConstants.rectangleBlurType) {
            currentRect = ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).getSelectedArea();
        } else if (editMode == BlurConstants.lassoBlurType) {
            currentRect = ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).getSelectedArea();
        }
        if (currentRect != null) {
            String colors = currentRect.color;
            ColorPickerFragment fragment = ColorPickerFragment.newInstance(colors, this);
            fragment.show(getChildFragmentManager(), ColorPickerFragment.class.getName());
        }
    }

    /**
     * Collects the rects to pixelate: the current rectangle first, then each bounding rectangle,
     * keeping only those whose blur type is pixelated. Each carries its area type in tagId, which
     * PixelateTask reads to pixelate inside or around it. Without a match the area's own rect is
     * tagged in place, so the model keeps the tag; with a match a new rect is built from the
     * match's bounds.
     */
    private ArrayList<SerializableRect> collectRects(
            ArrayList<BlurFilterModel> boundingRects,
            BlurFilterModel currentRect) {
        ArrayList<SerializableRect> pixelateRects = new ArrayList<>();
        if (currentRect != null &&
                currentRect.blurType == BlurConstants.pixelatedAreaType) {
            ObjectMatch match =
                    findAreaById(currentRect.index);
            if (match == null) {
                if (currentRect.rect != null)
                    currentRect.rect.tagId = currentRect.areaType;
                pixelateRects.add(currentRect.rect);
            } else if (match.bounds != null) {
                SerializableRect r = new SerializableRect(match.bounds);
                r.tagId = currentRect.areaType;
                pixelateRects.add(r);
            }
        }

        if (boundingRects != null) {
            for (int i = 0; i < boundingRects.size(); i++) {
                BlurFilterModel f = boundingRects.get(i);
                if (f.blurType != BlurConstants.pixelatedAreaType) continue;

                ObjectMatch match =
                        findAreaById(f.index);
                if (match == null) {
                    if (f.rect != null)
                        f.rect.tagId = f.areaType;
                    pixelateRects.add(f.rect);
                } else if (match.bounds != null) {
                    SerializableRect r = new SerializableRect(match.bounds);
                    r.tagId = f.areaType;
                    pixelateRects.add(r);
                }
            }
        }
        return pixelateRects;
    }


    /**
     * Shows the area tools on selection, or just the delete button while locked, and hides the
     * effect options. Losing the selection hides the area tools, turns tracking off and resets the
     * side display to selected.
     */
    @Override
    public void onSelectionChanged(boolean hasSelection) {
        if (getActivity() != null) {
            if (hasSelection) {
                if (!locked)
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsShown);
                else
                    ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.deleteButtonShown);
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.effectOptionHidden);
            } else ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.areaToolsHidden);
            if (!hasSelection) {
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.trackingButtonOff);
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
            }
        }
    }

    /**
     * Forwards path additions and updates from the pencil view to an EditActionListener host with
     * the raw payload, unless locked; other events and sources are ignored.
     */
    @Override
    public void onPathAction(int eventCode, int areaId, Object payload, Object source) {
        if (source instanceof PencilOverlayView) {
            if (!locked && getActivity() instanceof EditActionListener) {
                if (eventCode == EditActionType.PATH_UPDATED || eventCode == EditActionType.PATH_ADDED)
                    ((EditActionListener) getActivity()).onEditAction(eventCode, payload);
            }
        }
    }

    /**
     * Runs setupOverlays again on the current view, which lets setup be retried after it left
     * pendingRefresh set.
     */
    public void reloadOverlays() {
        if (getView() != null) {
            setupOverlays(getView());
        }
    }

    /**
     * Re-enables the rectangle view, which applyRectangle disables; called after area adds,
     * removals, undo and confirmation.
     */
    public void enableRectangleView() {
        if (rootView != null)
            ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).setEnabled(true);

    }

    /**
     * Lazily makes an anti-aliased white fill paint. createOverlayBuffers replaces it with a fresh
     * one, so a color set earlier is not kept.
     */
    private Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.WHITE);
        }
        return fillPaint;
    }

    /**
     * Allocates the overlay bitmap and its canvas at the given frame size, plus fresh mask and
     * fill paints. The mask paint is opaque white, so every drawn shape has full alpha and SRC_IN
     * and SRC_OUT keep or drop frame pixels completely inside the shapes, softened only by
     * anti-aliasing at the edges.
     */
    private void createOverlayBuffers(int width, int height) {
        overlayBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        );
        overlayCanvas = new Canvas(overlayBitmap);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    /**
     * Draws, or with previewOnly just detects, the blur areas of one side into the mask on
     * overlayCanvas; pixelated areas are always left to PixelateTask. With previewOnly it returns
     * true at the first area that counts and draws nothing. Otherwise every qualifying area is
     * drawn with maskPaint, using a match's bounds when findAreaById supplies one, and the result
     * tells whether any area counted. overlayCanvas must already exist.
     */
    private boolean drawAreasOfType(
            ArrayList<BlurFilterModel> completedPaths,
            ArrayList<BlurFilterModel> boundingRects,
            BlurFilterModel currentRect,
            int areaType,
            boolean previewOnly
    ) {
        boolean hasArea = false;

        if (completedPaths != null && completedPaths.size() > 0) {
            for (int i = 0; i < completedPaths.size(); i++) {
                BlurFilterModel f = completedPaths.get(i);
                // A path of any non-pixelated type, color included, both counts and is drawn.
                if (f.areaType == areaType && f.blurType != BlurConstants.pixelatedAreaType) {
                    hasArea = true;
                    if (previewOnly) return true;

                    ObjectMatch match =
                            findAreaById(f.index);
                    if (match == null) {
                        overlayCanvas.drawPath(f.path, maskPaint);
                    } else if (match.bounds != null) {
                        overlayCanvas.drawRect(match.bounds, maskPaint);
                    }
                }
            }
        }

        // For the current rectangle the inner test reduces to a non-color blur type: a color
        // rectangle of this side is still drawn into the mask but does not count, so in
        // previewOnly it cannot return true.
        if (currentRect != null &&
                currentRect.areaType == areaType &&
                currentRect.blurType != BlurConstants.pixelatedAreaType) {

            // color areas are drawn into the mask but do not count as blur areas
            if ((currentRect.blurType != BlurConstants.colorAreaType ||
                    currentRect.areaType == BlurConstants.blurUnSelectedAreaType) &&
                    currentRect.blurType != BlurConstants.colorAreaType) {
                if (previewOnly) return true;
                hasArea = true;
            }

            ObjectMatch match =
                    findAreaById(currentRect.index);
            if (match == null) {
                overlayCanvas.drawRect(currentRect.rect, maskPaint);
            } else if (match.bounds != null) {
                overlayCanvas.drawRect(match.bounds, maskPaint);
            }
        }

        if (boundingRects != null) {
            for (int i = 0; i < boundingRects.size(); i++) {
                BlurFilterModel f = boundingRects.get(i);
                // Selected color rectangles are skipped entirely; unselected color rectangles are
                // drawn but do not count. Example: a lone selected color rectangle gives false
                // here, so renderPreview sets no xfermode for it.
                if (f.areaType == areaType && f.blurType != BlurConstants.pixelatedAreaType
                        && (f.blurType != BlurConstants.colorAreaType || f.areaType == BlurConstants.blurUnSelectedAreaType)) {
                    if (f.blurType != BlurConstants.colorAreaType) {
                        if (previewOnly) return true;
                        hasArea = true;
                    }

                    ObjectMatch match =
                            findAreaById(f.index);
                    if (match == null) {
                        overlayCanvas.drawRect(f.rect, maskPaint);
                    } else if (match.bounds != null) {
                        overlayCanvas.drawRect(match.bounds, maskPaint);
                    }
                }
            }
        }

        return hasArea;
    }

    /**
     * Builds the fragment with the item in its arguments under the key setIntentData also uses,
     * starting in rectangle mode.
     */
    public static BlurEditFragment newInstance(MediaItem item) {

        BlurEditFragment fragment = new BlurEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("IntentData_Blur_Editor", item);
        fragment.setArguments(bundle);
        fragment.editMode = BlurConstants.rectangleBlurType;
        return fragment;
    }

    /**
     * Dropping the canvas makes the next renderPreview that has areas rebuild all overlay buffers
     * at that frame's size.
     */
    public void clearCanvas() {
        overlayCanvas = null;

    }

    /**
     * Sends toolbar states for the rectangle being applied or not: the area tools, or the delete
     * button while locked, the add button, and effect options only when unlocked. When not
     * applied, tracking and effect options are turned off and the side display is reset to
     * selected.
     */
    @Override
    public void onAppliedChanged(boolean isApplied) {
        if (getActivity() instanceof EditMediaActivity) {
            if (locked)
                ((EditMediaActivity) getActivity()).setToolbarState(isApplied ? BlurConstants.deleteButtonShown : BlurConstants.areaToolsHidden);
            else
                ((EditMediaActivity) getActivity()).setToolbarState(isApplied ? BlurConstants.areaToolsShown : BlurConstants.areaToolsHidden);
            ((EditMediaActivity) getActivity()).setToolbarState(isApplied ? BlurConstants.addButtonShown : BlurConstants.addButtonHidden);
            ((EditMediaActivity) getActivity()).setToolbarState(isApplied && !locked ? BlurConstants.effectOptionShown : BlurConstants.effectOptionHidden);
            if (!isApplied) {
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.trackingButtonOff);
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.effectOptionHidden);
                ((EditMediaActivity) getActivity()).setToolbarState(BlurConstants.blurSelectedAreaShown);
            }
        }
    }

    /**
     * Returns the fragment to a fresh rectangle-mode editor: ids restart at 1, pending areas are
     * cleared, strengths go back to 4 and 32, the canvas is dropped so buffers are rebuilt, both
     * views are emptied, and setupOverlays reapplies the mode. Nothing happens without a view.
     */
    public void resetState() {
        if (getView() != null) {
            editMode = BlurConstants.rectangleBlurType;
            nextAreaId = 1;
            if (pendingAreas != null)
                pendingAreas.clear();
            blurRadius = 4;
            pixelateIntensity = 32;
            overlayCanvas = null;
            ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).clearPaths();
            ((RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view)).clearAreas();
            setupOverlays(getView());
        }
    }

    /**
     * Overlay setup needs both the view and the host activity, and both are present at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            setupOverlays(getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated once and the same view is returned on later calls, so the overlay
        // views keep their state across calls.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.blur_filter_fragment, container, false);
        return rootView;
    }


    /**
     * Puts the areas saved by prepareForSave back into the views. Paths return as completed paths.
     * The last entry, which prepareForSave fills with the current rectangle when there is one,
     * becomes current again with its durations and blur type if the rectangle view is not applied;
     * other rects return as bounding rectangles. The list is then cleared, and a render runs even
     * when nothing was pending.
     */
    public void restoreDrawnAreas() {
        if (pendingAreas != null && pendingAreas.size() > 0) {
            PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            for (int i = 0; i < pendingAreas.size(); i++) {
                BlurFilterModel filterModel = pendingAreas.get(i);
                if (filterModel.path != null) {
                    pencilOverlayView.addCompletedPath(filterModel);
                } else if (filterModel.rect != null) {
                    if (i == pendingAreas.size() - 1 && !rectangleOverlayView.isApplied()) {
                        rectangleOverlayView.setApplied(true);
                        rectangleOverlayView.setCurrentRect(filterModel.rect);
                        rectangleOverlayView.setCurrentBlurFilterDuration(filterModel.filters);
                        rectangleOverlayView.setSelectedBlurType(filterModel.blurType);
                    } else {
                        rectangleOverlayView.addBoundingRect(filterModel);
                    }
                }
            }
            pencilOverlayView.invalidate();
            rectangleOverlayView.invalidate();
            pendingAreas.clear();
        }
        renderPreview(null, false);
    }

    /**
     * Moves every area out of the views into a new pendingAreas list in the order paths, bounding
     * rectangles, current rectangle, then clears both views. When anything was moved, the
     * rectangle view's current filter id is set to nextAreaId, which then advances. Any earlier
     * pending list is replaced, and restoreDrawnAreas puts the areas back.
     */
    public void prepareForSave() {
        pendingAreas = new ArrayList<>();
        ArrayList<BlurFilterModel> paths = getCompletedPaths();
        PencilOverlayView pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
        if (paths != null && paths.size() > 0) {
            pendingAreas.addAll(paths);
        }
        pencilOverlayView.clearPaths();
        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        ArrayList<BlurFilterModel> rectangles = rectangleOverlayView.getBoundingRects();
        if (rectangles != null && rectangles.size() > 0) {
            pendingAreas.addAll(rectangles);
        }
        if (rectangleOverlayView.getCurrentRect() != null)
            pendingAreas.add(rectangleOverlayView.getCurrentRect());
        if (pendingAreas.size() > 0) {
            rectangleOverlayView.setCurrentBlurFilterId(nextAreaId);
            nextAreaId++;
        }

        // clear existing one
        rectangleOverlayView.clearAreas();
    }

    /**
     * Returns the areas scaled from the on-screen bitmap rectangle to the item's resolution for
     * that rectangle, as reported by getScreenResolution. The per-axis scale is the resolution
     * divided by the screen rect; for example a 1280x720 rect and a 1920x1080 resolution give 1.5
     * on both axes. localMatrix is undone first inside scaleAreas. Returns null without a view or
     * host activity.
     */
    public ArrayList<BlurFilterModel> getScaledAreas(MediaItem item, Matrix localMatrix, boolean adjustIntensity) {
        float scale_x;
        float scale_y;
        if (rootView == null || getActivity() == null)
            return null;
        RectF rect = null;
        Rect[] bitmapRects = ((EditMediaActivity) getActivity()).getBitmapRects(false);
        rect = new RectF(bitmapRects[0].left, bitmapRects[0].top, bitmapRects[0].right, bitmapRects[0].bottom);

        Dimension scaleRect = item.getScreenResolution(rect);
        PointF point = computeScale(scaleRect, rect, true);
        scale_x = point.x;
        scale_y = point.y;
        // Scaling the int field in place truncates, and the change stays, as the areas' own
        // scaling does. For example, 32 at scale 1.5 becomes 48, and a second call makes it 72.
        if (adjustIntensity)
            pixelateIntensity *= scale_x;

        return scaleAreas(localMatrix, scale_x, scale_y);
    }

    /**
     * Sets both views' disabled flag to the opposite of enabled; ignored without a view.
     */
    public void setOverlaysEnabled(boolean enabled) {
        if (getView() != null) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) getView().findViewById(R.id.rectangle_overlay_view);
            rectangleOverlayView.setDisabled(!enabled);
            PencilOverlayView pencilOverlayView = (PencilOverlayView) getView().findViewById(R.id.pencil_overlay_view);
            pencilOverlayView.setDisabled(!enabled);
        }
    }


    /**
     * Makes rect the applied current rectangle and disables the rectangle view until
     * enableRectangleView. editMode is set directly, without setEditMode, so visibility, toolbar
     * and render are left as they were.
     */
    public void applyRectangle(RectF rect) {
        if (rootView != null) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            rectangleOverlayView.setApplied(true);
            rectangleOverlayView.setEnabled(false);
            editMode = BlurConstants.rectangleBlurType;
            rectangleOverlayView.setCurrentRect(rect);
            rectangleOverlayView.invalidate();
        }
    }

    /**
     * Sets the lock read by renderPreview and the toolbar handlers, and turns the pencil view's
     * loupe off while locked.
     */
    public void setPencilLocked(boolean locked) {
        this.locked = locked;
        if (rootView != null) {
            ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).setLoupeEnabled(!locked);
        }
    }

    /**
     * Adds saved areas back to the views: paths as completed paths, rects after restoreBounds as
     * bounding rectangles. The rectangle view takes its area type, color and blur type from the
     * first rect and is marked applied, with the matching toolbar updates. Ends with a render, and
     * rootView must exist.
     */
    public void restoreAreasFromList(ArrayList<BlurFilterModel> areas) {
        PencilOverlayView pencilOverlayView;
        RectangleOverlayView rectangleOverlayView;
        pencilOverlayView = (PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view);
        rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        ArrayList<BlurFilterModel> rectangleAreas = new ArrayList<>();
        for (int i = 0; i < areas.size(); i++) {
            BlurFilterModel filterModel = areas.get(i);
            if (filterModel.path != null) {
                pencilOverlayView.addCompletedPath(filterModel);
            } else if (filterModel.rect != null) {
                filterModel.rect.restoreBounds();
                rectangleAreas.add(filterModel);
            }
            // This block sits inside the loop, so once a rect has been seen it runs again after
            // every later area, each time passing the list gathered so far; after the last area
            // the view holds all rects.
            if (rectangleAreas.size() > 0) {
                BlurFilterModel firstRect = rectangleAreas.get(0);
                rectangleOverlayView.setActiveRectBlurAreaType(firstRect.areaType);
                rectangleOverlayView.setCurrentSelectedAreaBlurColor(firstRect.color);
                rectangleOverlayView.setSelectedBlurType(firstRect.blurType);
                rectangleOverlayView.setBoundingRects(rectangleAreas);
                rectangleOverlayView.setApplied(true);
                onAppliedChanged(true);
                onAreaUpdated(firstRect); // the current area's effect and side onto the tool bar
            }
        }
        pencilOverlayView.invalidate();
        rectangleOverlayView.invalidate();
        renderPreview(null, false);
    }


    /**
     * Maps the rectangle view's areas and the drawn paths in place back through the inverse of
     * exportMatrix's scale and translation, reporting each to an EditActionListener host as
     * AREA_MOVED or PATH_UPDATED. exportMatrix itself is reset and rebuilt as that inverse, so the
     * caller's matrix changes. When there is no current rectangle, or the matrix is null or
     * identity, nextAreaId and the view's current filter id both step back by one. Nothing happens
     * without a view.
     */
    public void transformAreas(Matrix exportMatrix) {
        if (rootView != null) {
            RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
            if (exportMatrix != null && !exportMatrix.isIdentity()) {

                float[] values = new float[9];
                // The values must be read before the reset below clears the matrix; reading them
                // afterwards would give the identity.
                exportMatrix.getValues(values);
                float scaleX = 1f / values[Matrix.MSCALE_X];
                float scaleY = 1f / values[Matrix.MSCALE_Y];

                float transX = values[Matrix.MTRANS_X];
                float transY = values[Matrix.MTRANS_Y];

                // Remove translation
                exportMatrix.reset();
                exportMatrix.preTranslate(-transX, -transY);
                // Remove scaling
                exportMatrix.postScale(scaleX, scaleY);

                ArrayList<BlurFilterModel> paths = ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).getCompletedPaths();
                ArrayList<BlurFilterModel> rectangles = rectangleOverlayView.getBoundingRects();
                if (rectangles == null) rectangles = new ArrayList<>();
                if (rectangleOverlayView.getCurrentRect() != null)
                    rectangles.add(rectangleOverlayView.getCurrentRect());
                else {
                    nextAreaId--;
                    rectangleOverlayView.setCurrentBlurFilterId(rectangleOverlayView.getCurrentBlurFilterId() - 1);
                }
                if (rectangles.size() > 0) {
                    for (BlurFilterModel rect : rectangles) {
                        exportMatrix.mapRect(rect.rect);
                        rect.rect.storeBounds();
                        if (getActivity() instanceof EditActionListener) {
                            ((EditActionListener) getActivity()).onEditAction(EditActionType.AREA_MOVED, rect);
                        }
                    }
                    // With a current rect, the last mapped rect is made current again and taken off
                    // the list, undoing the append above.
                    if (rectangleOverlayView.getCurrentRect() != null) {
                        rectangleOverlayView.setCurrentRect(rectangles.get(rectangles.size() - 1).rect);
                        rectangles.remove(rectangles.size() - 1);
                    }
                    rectangleOverlayView.invalidate();
                }
                if (paths == null) paths = new ArrayList<>();
                if (paths.size() > 0) {
                    for (BlurFilterModel path : paths) {
                        path.path.transform(exportMatrix);
                        path.path.storePoints();
                        if (getActivity() instanceof EditActionListener) {
                            ((EditActionListener) getActivity()).onEditAction(EditActionType.PATH_UPDATED, path);
                        }
                    }
                    rootView.findViewById(R.id.pencil_overlay_view).invalidate();
                }
            } else {
                nextAreaId--;
                rectangleOverlayView.setCurrentBlurFilterId(rectangleOverlayView.getCurrentBlurFilterId()-1);
            }
        }
    }


    /**
     * Scales all areas into output coordinates in place: the views' rectangles and paths are first
     * mapped back through the inverse of exportMatrix's scale and translation, then scaled by
     * scaleX and scaleY, and their positions recorded. Pending areas are scaled but not mapped
     * back. Returns rectangles, the current one first, then pending rects, followed by drawn paths
     * and pending paths.
     */
    public ArrayList<BlurFilterModel> scaleAreas(Matrix exportMatrix, float scaleX, float scaleY) {
        Matrix scaleMatrix = new Matrix();
        Matrix exportFrameMatrix = new Matrix();
        ArrayList<BlurFilterModel> pathAreas = new ArrayList<>();
        ArrayList<BlurFilterModel> rectAreas = new ArrayList<>();
        boolean isUnSelectedAreaPresent = false;
        if (pendingAreas != null && pendingAreas.size() > 0) {
            for (int idx = 0; idx < pendingAreas.size(); idx++) {
                BlurFilterModel area = pendingAreas.get(idx);
                if (area.path != null) {
                    pathAreas.add(area);
                } else if (area.rect != null) {
                    rectAreas.add(area);
                }
            }
        }

        RectangleOverlayView rectangleOverlayView = (RectangleOverlayView) rootView.findViewById(R.id.rectangle_overlay_view);
        ArrayList<BlurFilterModel> rectangles = rectangleOverlayView.getBoundingRects();
        if (rectangles == null) rectangles = new ArrayList<>();
        if (rectangleOverlayView.getCurrentRect() != null)
            rectangles.add(0, rectangleOverlayView.getCurrentRect());
        if (exportMatrix != null && !exportMatrix.isIdentity()) {
            float[] values = new float[9];
            exportMatrix.getValues(values);
            float scaleX1 = 1f / values[Matrix.MSCALE_X];
            float scaleY1 = 1f / values[Matrix.MSCALE_Y];

            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];

            // Remove translation
            exportFrameMatrix.preTranslate(-transX, -transY);
            // Remove scaling
            exportFrameMatrix.postScale(scaleX1, scaleY1);
        }
        // Example: a scale of 1.5 turns a rect 100,100-200,200 into 150,150-300,300.
        if (rectangles.size() > 0) {
            for (BlurFilterModel rect : rectangles) {
                if (!exportFrameMatrix.isIdentity()) {
                    exportFrameMatrix.mapRect(rect.rect);
                }
                //Reset matrix for for new transformation
                scaleMatrix.reset();
                scaleMatrix.postScale(scaleX, scaleY);
                scaleMatrix.mapRect(rect.rect);
                scaleMatrix.reset();

                rect.rect.storeBounds();
            }
        }
        if (rectAreas.size() > 0) {
            for (BlurFilterModel rect : rectAreas) {
                //Reset matrix for for new transformation
                scaleMatrix.reset();
                scaleMatrix.postScale(scaleX, scaleY);
                scaleMatrix.mapRect(rect.rect);
                scaleMatrix.reset();

                rect.rect.storeBounds();
            }
        }
        // saveRectangles is a separate list, so appending paths to it below leaves rectangles
        // unchanged.
        rectangles.addAll(rectAreas);
        ArrayList<BlurFilterModel> saveRectangles = new ArrayList<>(rectangles);
        ArrayList<BlurFilterModel> pathRect = ((PencilOverlayView) rootView.findViewById(R.id.pencil_overlay_view)).getCompletedPaths();
        if (pathRect == null) pathRect = new ArrayList<>();
        for (BlurFilterModel rect : pathRect) {
            if (!exportFrameMatrix.isIdentity()) {
                rect.path.transform(exportFrameMatrix);
            }
            if (rect.areaType == BlurConstants.blurUnSelectedAreaType)
                isUnSelectedAreaPresent = true;
            //Reset matrix for for new transformation
            scaleMatrix.reset();
            scaleMatrix.postScale(scaleX, scaleY);
            rect.path.transform(scaleMatrix);
            rect.path.storePoints();
        }
        for (BlurFilterModel rect : pathAreas) {

            //Reset matrix for for new transformation
            scaleMatrix.reset();
            scaleMatrix.postScale(scaleX, scaleY);
            if (rect.areaType == BlurConstants.blurUnSelectedAreaType)
                isUnSelectedAreaPresent = true;
            rect.path.transform(scaleMatrix);
            rect.path.storePoints();
        }
        pathRect.addAll(pathAreas);
        // With no rectangle at all and at least one unselected path, every selected path is turned
        // unselected, changing the models themselves. Example: one selected and one unselected
        // lasso with no rectangles come back both unselected.
        if (saveRectangles.size() == 0 && isUnSelectedAreaPresent) {
            for (BlurFilterModel rect : pathRect) {
                if (rect.areaType == BlurConstants.blurSelectedAreaType)
                    rect.areaType = BlurConstants.blurUnSelectedAreaType;
            }
        }
        saveRectangles.addAll(new ArrayList<>(pathRect));
        return saveRectangles;
    }
}
