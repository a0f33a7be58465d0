/*
 * Lets the user draw freehand strokes with up to five fingers and turns each large enough stroke
 * into a blur area through BlurFilter.createFilterModel, while a short tap selects an existing
 * area by hit-testing its bounds. Finished areas live in completedPaths, selectedIndex points into
 * that list, and in-progress strokes sit in currentPaths keyed by pointer ID. onDraw paints the
 * background bitmap, the area outlines with the selected one in black, the live strokes, the
 * listener's overlay, and finally a magnifier loupe taken from the blur filter. The listener is
 * told of selection changes and of areas being added, activated and removed.
 */
package com.briderio.blurimagevideo.components.overlayview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.blur.model.BlurFilterModel;

import filter.BlurFilter;

import drawing.DrawnPath;

import actions.EditActionType;

public class PencilOverlayView extends View {
    /**
     * When false, moveLoupe returns at once and onDraw skips the loupe.
     */
    public boolean loupeEnabled;
    /**
     * Size in pixels of the region requested from getLoupeBitmap; onDraw scales it up to
     * loupeWidth by loupeHeight.
     */
    private final int loupeSizeX = 100;
    private final int loupeSizeY = 100;
    /**
     * Stays 0 until the first onDraw, which sets it to min(200, 30% of the view width); a 1080 px
     * wide view gives min(200, 324) = 200.
     */
    private int loupeWidth = 0;
    private int loupeHeight = 0;
    private Paint outlinePaint;
    private Paint handleCenterPaint;
    private Paint handleRingPaint;
    private Matrix loupeMatrix = null;
    private ArrayList<BlurFilterModel> completedPaths; //Path Drawn by user which are completed
    private Paint borderPaint; //Paint for bounding border
    private Paint selectedPaint;
    /**
     * Position in completedPaths, not the model's own index field; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    //Path currently being drawn by user, one per pointer
    private DrawnPath[] currentPaths = new DrawnPath[5];
    private Bitmap backgroundBitmap = null;
    /**
     * Shared scratch rectangle: touch handling writes a stroke's bounds here and appendPath then
     * invalidates whatever it still holds.
     */
    private final RectF dirtyRect = new RectF(); // for invalidation
    //Blur engine that provides the loupe bitmap and creates blur areas from drawn paths
    private BlurFilter blurFilter = null;
    /**
     * Ratio of drawn loupe size to sampled size, e.g. 200 / 100 = 2.
     */
    private float scaleX, scaleY;
    /**
     * touchPoint is the finger position magnified by the loupe, and null hides it; loupePosition
     * is the loupe's top-left corner in view pixels.
     */
    private Point touchPoint, loupePosition;
    private PaintOverlayListener listener = null;
    /**
     * When true, touch events are still consumed but ignored.
     */
    private boolean disabled = false;

    public PencilOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loupeEnabled = true;
        touchPoint = null;
        loupePosition = null;
        loupeWidth = loupeHeight = 0;
        selectedIndex = -1;
        backgroundBitmap = null;
        listener = null;
        disabled = false;
        initPaints();
    }

    /**
     * Removes one area, clears the selection, repaints the area's old bounds and tells the
     * listener.
     */
    private void removePath(BlurFilterModel region) {
        float aL, aT, aR, aB;
        RectF bounds = new RectF();
        // Bounds are taken before removal because the region must still be repainted after it has
        // left the list.
        region.path.computeBounds(bounds, true);
        aL = bounds.left;
        aT = bounds.top;
        aR = bounds.right;
        aB = bounds.bottom;

        // Kept so onPathRemoved can report the model's index after the list entry is gone.
        int deletionId = region.index;
        // Reuses selectedIndex when it already points at the region; otherwise it searches by the
        // region's index. The selection is cleared once the region is gone.
        if (selectedIndex == -1 || selectedIndex >= completedPaths.size() - 1
                || completedPaths.get(selectedIndex).index != region.index) {
            for (int i = 0; i < completedPaths.size(); i++) {
                if (completedPaths.get(i).index == region.index) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // remove(int) removes by position, which is why the search above resolves selectedIndex
        // first.
        completedPaths.remove(selectedIndex);
        selectedIndex = -1;
        postInvalidate((int) aL, (int) aT, (int) aR, (int) aB);
        if (listener != null) {
            listener.onSelectionChanged(false);
            listener.onPathRemoved(deletionId);
        }
    }

    /**
     * Only the loupe paints are made here; borderPaint and selectedPaint are created in
     * onAttachedToWindow.
     */
    private void initPaints() {
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.parseColor("#FFFFFF"));
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStyle(Paint.Style.STROKE);

        handleRingPaint = new Paint();
        handleRingPaint.setColor(Color.parseColor("#AAFFFFFF")); // alpha for ring
        handleRingPaint.setStrokeWidth(3);
        handleRingPaint.setStyle(Paint.Style.STROKE);

        handleCenterPaint = new Paint();
        handleCenterPaint.setColor(Color.parseColor("#000000"));
        handleCenterPaint.setStrokeWidth(3);
        handleCenterPaint.setStyle(Paint.Style.FILL);

        loupeMatrix = new Matrix();
    }

    /**
     * Records the touch for the loupe and moves the loupe to another corner if the finger comes
     * near it.
     */
    private void moveLoupe(float x, float y) {
        if (!loupeEnabled) return;

        touchPoint = new Point((int) x, (int) y);
        if (loupePosition == null)
            loupePosition = new Point(0, 0);
        boolean repaintOld = false;
        // Either test alone triggers a move, so the loupe jumps when the touch falls in its column
        // or its row. With a 1080 px wide view, a 200 px loupe at (0,0) and a touch at (100, 500),
        // x lies in the column, x < 880 and y > 200, so the loupe moves to (880, 0).
        if ((x >= loupePosition.x && x <= loupePosition.x + loupeWidth)
                || (y >= loupePosition.y && y <= loupePosition.y + loupeHeight)) {
            repaintOld = true;
        }
        if (repaintOld) {
            Point oldPosition = new Point(loupePosition.x, loupePosition.y);
            //Move the loupe if the touch falls into its column or row
            if (x < getWidth() - loupeWidth) {
                // A touch below the loupe's height sends it to the top corner; a touch near the
                // top sends it to the bottom corner.
                if (y > loupeHeight)
                    loupePosition = new Point(getWidth() - loupeWidth, 0);
                else if (y < getHeight() - 100)
                    loupePosition = new Point(getWidth() - loupeWidth,
                            getHeight() - loupeHeight);
            } else if (x > loupeWidth) {
                if (y > loupeHeight)
                    loupePosition = new Point(0, 0);
                else if (y < getHeight() - 100)
                    loupePosition = new Point(0, getHeight() - loupeHeight);
            }
            // The old rectangle is repainted so the loupe is erased from where it was.
            postInvalidate(oldPosition.x, oldPosition.y, oldPosition.x
                    + loupeWidth, oldPosition.y + loupeHeight);
        }

        // The current rectangle is always repainted so the magnified content follows the finger.
        postInvalidate(loupePosition.x, loupePosition.y, loupePosition.x
                + loupeWidth, loupePosition.y + loupeHeight);

    }

    /**
     * Adds without selecting, repainting or notifying, and creates the list on demand so it can be
     * called before the view is attached.
     */
    public void addCompletedPath(BlurFilterModel path) {
        if (completedPaths == null)
            completedPaths = new ArrayList<>();
        completedPaths.add(path);
    }

    //adds a completed path and selects it
    public void appendPath(BlurFilterModel path) {
        completedPaths.add(path);
        selectedIndex = completedPaths.size() - 1;
        // When called from touch handling, dirtyRect still holds the new stroke's bounds, so only
        // that region is redrawn.
        postInvalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
        if (listener != null) {
            listener.onSelectionChanged(true);
            listener.onAreaActivated(path);
        }
    }

    //removes the path with the given index
    public boolean removePathById(int index) {
        // The match is on the model's index field; returning right after removePath means the loop
        // never continues over the list it just changed.
        for (BlurFilterModel blurInfo : completedPaths) {
            if (blurInfo.index == index) {
                removePath(blurInfo);
                return true;
            }
        }
        return false;
    }

    public void removeSelectedPath() {
        if (selectedIndex != -1 && selectedIndex < completedPaths.size()) {
            BlurFilterModel blurFilterModel = completedPaths.get(selectedIndex);
            removePath(blurFilterModel);
            if (listener != null) {
                // The removed model is passed as the old data and this view as the new data.
                listener.onPathAction(EditActionType.REMOVE, blurFilterModel.index, blurFilterModel, this);
            }
        }
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    public ArrayList<BlurFilterModel> getCompletedPaths() {
        return completedPaths;
    }

    public BlurFilterModel getSelectedArea() {
        // The bounds check guards against a selection left pointing past the end of the list.
        if (selectedIndex != -1 && selectedIndex < completedPaths.size()) {
            return this.completedPaths.get(selectedIndex);
        }
        return null;
    }

    public void clearPaths() {
        this.completedPaths.clear();
        // Replacing the array drops any stroke in progress; a later UP for that pointer finds an
        // empty slot and is ignored.
        currentPaths = new DrawnPath[5];
        this.selectedIndex = -1;
        this.backgroundBitmap = null;
        if (loupeMatrix != null) {
            loupeMatrix.reset();
        }
        this.invalidate();
    }

    public void setBackgroundBitmap(Bitmap newBitmap, boolean invalidate, boolean keepPaths) {
        this.backgroundBitmap = newBitmap;
        if (invalidate) {
            if (keepPaths) {
                // One RectF is reused for every path; with keepPaths only each area's bounds are
                // repainted instead of the whole view.
                RectF bounds = new RectF();
                for (BlurFilterModel path : completedPaths) {
                    path.path.computeBounds(bounds, true);
                    postInvalidate((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
                }
            } else {
                invalidate();
            }
        }
    }

    public void setLoupeEnabled(boolean enabled) {
        this.loupeEnabled = enabled;
    }

    public void setCompletedPaths(ArrayList<BlurFilterModel> completedPaths) {
        if (completedPaths != null && completedPaths.size() > 0) {
            selectedIndex = completedPaths.size() - 1;
            // The view keeps its own list, so later adds or removes on the caller's list do not
            // reach it; a null or empty argument leaves the current list and selection unchanged.
            this.completedPaths = new ArrayList<>();
            this.completedPaths.addAll(completedPaths);
            selectedIndex = -1;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The list is created on the first attach only, so paths added before attaching, or held
        // across a detach, are kept. borderPaint and selectedPaint are null until this runs.
        if (completedPaths == null)
            completedPaths = new ArrayList<>();
        // borderPaint is also the paint used to draw the background bitmap in onDraw.
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6.0f);
        borderPaint.setStrokeCap(Paint.Cap.BUTT);

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(6.0f);
        selectedPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Initialize loupeHeight and loupeWidth of loupe only once
        if (loupeWidth == 0) {
            loupeWidth = Math.min(200, getWidth() * 30 / 100);
            loupeHeight = Math.min(200, getHeight() * 30 / 100);
            // A 500 px tall view gives loupeHeight = min(200, 150) = 150 and scaleY = 150 / 100 =
            // 1.5.
            scaleX = (float) (loupeWidth * 1.0 / loupeSizeX);
            scaleY = (float) (loupeHeight * 1.0 / loupeSizeY);
        }
        // A recycled bitmap cannot be drawn, so it is skipped.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, borderPaint);
        }

        // Later drawing lands on top: outlines cover the background, live strokes cover the
        // outlines, and the loupe goes last over everything.
        for (int i = 0; i < completedPaths.size(); i++) {
            BlurFilterModel pencilRegion = completedPaths.get(i);
            canvas.drawPath(pencilRegion.path, (i == selectedIndex ? selectedPaint : borderPaint));
        }
        for (DrawnPath path : currentPaths) {//All path's that are currently being drawn by user
            if (path != null)
                canvas.drawPath(path, selectedPaint);
        }
        if (listener != null) {
            listener.onDrawOverlay(canvas);
        }
        if (blurFilter != null && touchPoint != null && loupeEnabled) {
            // Asks the filter for a loupeSizeX by loupeSizeY region around the touch; a null
            // result draws no loupe.
            Bitmap loupeBitmap = blurFilter.getLoupeBitmap(touchPoint, loupeSizeX, loupeSizeY);
            if (loupeBitmap != null) {
                loupeMatrix.reset();
                loupeMatrix.postScale(scaleX, scaleY);
                // Scaling comes before translating, so the translation stays in view pixels rather
                // than being scaled too.
                loupeMatrix.postTranslate(loupePosition.x, loupePosition.y);
                canvas.drawBitmap(loupeBitmap, loupeMatrix, outlinePaint);

                // Centre of the drawn loupe: at (880, 0) with a 100 px bitmap and scale 2 it is
                // (980, 100), so the handle circles are drawn at (960, 80).
                float loupeHandleTouchX = loupePosition.x + loupeBitmap.getWidth() * scaleX / 2f;
                float loupeHandleTouchY = loupePosition.y + loupeBitmap.getHeight() * scaleY / 2f;

                canvas.drawCircle(loupeHandleTouchX - 20, loupeHandleTouchY - 20, 20, handleRingPaint);
                canvas.drawCircle(loupeHandleTouchX - 20, loupeHandleTouchY - 20, 5, handleCenterPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!disabled) {
            // At most five pointers are extended, matching the five slots in currentPaths.
            int pointerCount = Math.min(event.getPointerCount(), 5);
            //Index of the pointer that went down or up. This index can be used with with getX(int), getY(int) ...
            final int actionIndex = event.getActionIndex();
            final int actionMasked = event.getActionMasked();
            final int actionPointerID = event.getPointerId(actionIndex);
            // Pointer IDs of 5 or more are ignored because they would fall outside currentPaths.
            if (((actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN)
                    && actionPointerID < 5)) {
                //get x and y location for desired pointerID
                float touchX = event.getX(actionIndex);
                float touchY = event.getY(actionIndex);
                // Any finger going down starts a fresh stroke in its slot and clears the current
                // selection.
                currentPaths[actionPointerID] = new DrawnPath();//new Path object assigned to a pointer cursor
                currentPaths[actionPointerID].moveTo(touchX, touchY);
                selectedIndex = -1;
                moveLoupe(touchX, touchY);
            } else if (((actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP) && actionPointerID < 5)) {
                if (currentPaths[actionPointerID] != null) {
                    float touchX = event.getX(actionIndex);
                    float touchY = event.getY(actionIndex);

                    // setLastPoint replaces the stroke's final point with the exact lift position.
                    currentPaths[actionPointerID].setLastPoint(touchX, touchY);
                    currentPaths[actionPointerID].computeBounds(dirtyRect, true);
                    // A stroke must span more than 15 px in both width and height to become an
                    // area; a 200 by 10 px swipe is treated as a tap.
                    if (dirtyRect.width() > 15 && dirtyRect.height() > 15) {
                        //add new completed path
                        BlurFilterModel newBlurFilterModel = blurFilter.createFilterModel(currentPaths[actionPointerID], null);
                        // appendPath repaints dirtyRect, which still holds the bounds of the
                        // stroke just finished.
                        appendPath(newBlurFilterModel);
                        if (listener != null) {
                            listener.onPathAction(EditActionType.ADD, newBlurFilterModel.index, newBlurFilterModel, this);
                        }
                    } else {
                        // minDistance holds the smallest distance so far. Among areas
                        // whose bounds contain the tap, the one whose top-left corner is nearest
                        // wins, so corners 30 px and 50 px away pick the first.
                        int minDistance = Integer.MAX_VALUE;
                        int nearestIndex = -1;
                        for (int i = 0; i < completedPaths.size(); i++) {
                            // dirtyRect is reused here, so the finished stroke's bounds are
                            // overwritten by each candidate's bounds.
                            completedPaths.get(i).path.computeBounds(dirtyRect, true);
                            // The containment tests are strict, so a tap exactly on an area's edge
                            // does not hit it.
                            if (dirtyRect.left < touchX && dirtyRect.right > touchX && dirtyRect.top < touchY && dirtyRect.bottom > touchY) {//touch inside this bound
                                // The distance is truncated to int and the comparison below is
                                // strict, so on a tie the area earlier in the list wins.
                                int dist = (int) Math.sqrt((touchX - dirtyRect.left) * (touchX - dirtyRect.left) + (touchY - dirtyRect.top) * (touchY - dirtyRect.top));
                                if (minDistance > dist) {
                                    minDistance = dist;
                                    nearestIndex = i;
                                }
                            }
                        }
                        if (nearestIndex != -1) {
                            //repaint the previously selected path and the newly selected one
                            if (selectedIndex != -1 && selectedIndex < completedPaths.size()) {
                                completedPaths.get(selectedIndex).path.computeBounds(dirtyRect, true);
                                postInvalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                            }
                            completedPaths.get(nearestIndex).path.computeBounds(dirtyRect, true);
                            postInvalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                            selectedIndex = nearestIndex;
                            if (listener != null) {
                                listener.onSelectionChanged(true);
                                listener.onAreaActivated(completedPaths.get(selectedIndex));
                            }
                        } else {
                            // A tap outside every area reports deselection; selectedIndex was
                            // already reset when the finger went down.
                            if (listener != null) {
                                listener.onSelectionChanged(false);
                            }
                        }
                    }
                    // Lifting a finger ends the loupe: the touch is dropped, its last rectangle is
                    // repainted to erase it, and the filter is told to hide it.
                    touchPoint = null;
                    if (loupePosition != null) {
                        postInvalidate(loupePosition.x,
                                loupePosition.y, loupePosition.x + loupeWidth, loupePosition.y
                                        + loupeHeight);
                        loupePosition = null;
                    }
                    // Freeing the slot stops the loop below from extending this stroke and lets
                    // onDraw skip it.
                    currentPaths[actionPointerID] = null;
                    if (blurFilter != null)
                        blurFilter.setLoupeVisible(false);
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE
                    && actionPointerID < 5)
                moveLoupe(event.getX(actionIndex),
                        event.getY(actionIndex));


            // Extends every active stroke to its pointer's current position. Slots are keyed by
            // pointer ID, so each pointer of this event finds its slot by getPointerId, whatever
            // its index, which shifts as fingers lift.
            for (int i = 0; i < pointerCount; i++) {//mark intermediate points which needs repainting
                // On a DOWN this adds a line to the point just moved to, giving the new stroke a
                // drawable zero-length segment.
                int pointerId = event.getPointerId(i);
                if (pointerId < 5 && currentPaths[pointerId] != null) {
                    currentPaths[pointerId].lineTo(event.getX(i),
                            event.getY(i));
                    currentPaths[pointerId].computeBounds(dirtyRect, true);
                    postInvalidate((int) dirtyRect.left, (int) dirtyRect.top, (int) dirtyRect.right, (int) dirtyRect.bottom);
                }
            }
        }

        // Returning true keeps the gesture's later events coming to this view, even while
        // disabled.
        return true;
    }

    /**
     * Changes the selected model in place; nothing is repainted and no listener is told.
     */
    public void setActivePathBlurAreaType(int blurAreaType) {
        if (getSelectedArea() != null) {
            getSelectedArea().areaType = blurAreaType;
        }
    }

    /**
     * Replaces the first area whose model index matches, keeping its list position; an unmatched
     * model is ignored and nothing is repainted.
     */
    public void setBlurFilterModel(BlurFilterModel modifiedPath) {
        for (int i = 0; i < completedPaths.size(); i++) {
            BlurFilterModel blurInfo = completedPaths.get(i);
            if (modifiedPath.index == blurInfo.index) {
                completedPaths.set(i, modifiedPath);
                break;
            }
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        this.invalidate();
    }

    public void setBlurFilter(BlurFilter blurFilter) {
        this.blurFilter = blurFilter;
    }

    public void setOnPaintOverlayViewActivatedListener(PaintOverlayListener paintOverlayViewListener) {
        this.listener = paintOverlayViewListener;
    }

    public interface PaintOverlayListener {
        void onSelectionChanged(boolean selected);

        void onAreaActivated(BlurFilterModel region);

        void onPathRemoved(int pencilBlurPathIndex);

        void onDrawOverlay(Canvas canvas);

        /**
         * From this view, ADD passes the new model and this view, and REMOVE passes the removed
         * model and this view.
         */
        void onPathAction(int action, int index, Object oldData, Object newData);
    }
}
