/*
 * Edits one current blur rectangle and draws stored blur areas under it, all in view pixel
 * coordinates. The current rectangle's bounds live in the static Edge coordinates, so any code
 * that moves Edge moves it. Stored areas are BlurFilterModel entries in a list. Touch events run
 * down, move, then up: down picks a crop handle or swaps a touched stored area into the current
 * slot, move drags the handle and reports CREATE once and then RESIZE or MOVE to the listener, and
 * up ends the drag. Several paths call blurFilter without a null check, so setBlurFilter must come
 * first.
 */
package com.briderio.blurimagevideo.components.overlayview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.briderio.blurimagevideo.activities.EditMediaActivity;
import com.briderio.blurimagevideo.components.SerializableRect;

import java.util.ArrayList;

import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.TimeRange;

import crop.CropHandles;
import crop.CropStyles;

import actions.EditActionType;

import filter.BlurFilter;

import detection.ObjectMatch;

import util2.MediaHelper;

import com.edmodo.cropper.cropwindow.edge.Edge;

import com.edmodo.cropper.cropwindow.handle.Handle;

/**
 * Editor for one current blur rectangle, whose bounds live in the static Edge coordinates,
 * plus a list of stored areas drawn beneath it. The current rectangle is never in areas; selecting
 * a stored area swaps it with the current one. Because Edge is static, every instance of this
 * view shares and overwrites the same current bounds.
 */
public class RectangleOverlayView extends View {

    // Define the handle size
    private static final float HANDLE_SIZE = CropStyles.getHandleSize();
    private static final float HANDLE_STROKE = CropStyles.getHandleStroke();
    /**
     * Inner offset is half the handle size minus half its stroke, and outer offset is half the
     * size plus that inner offset; for a size of 10 and a stroke of 4 that gives 3 and 8. init
     * converts both from dip to pixels.
     */
    private static final float INNER_OFFSET = HANDLE_SIZE / 2 - HANDLE_STROKE / 2;
    private static final float OUTER_OFFSET = HANDLE_SIZE / 2 + INNER_OFFSET;
    private final boolean fixedAspect;
    private final int minAreaWidth;
    private final int minAreaHeight;
    // Determines the range of a touch in pixels that qualifies as touching a Handle.
    private float touchRadius;
    // Radius passed to the active handle when it updates the crop window.
    private float handleRadius;
    // The handle that is currently pressed; null if no Handle is pressed.
    private Handle activeHandle;
    // Holds the x and y offset between the exact touch location and the exact handle location that is
    // activated. There may be an offset because we allow for some leeway (specified by
    // touchRadius) in activating a Handle. The value should be added to touch location during
    // handle movement to maintain accurate center placement based on touch location.
    private Pair<Float, Float> touchOffset;
    //Paint for Border,Guidelines and fill
    private Paint borderPaint;
    /**
     * Draws the thirds grid that onDraw shows inside the current rectangle.
     */
    private Paint guidePaint;
    /**
     * Paint used only to draw overlayBitmap at the view origin.
     */
    private Paint fillPaint;
    /**
     * Fill paint whose colour is replaced from each colour area's string just before that area is
     * painted.
     */
    private Paint highlightPaint;
    //Paint for corner handles
    private Paint cornerPaint;
    //Length offset for corner handles from border
    private float cornerOffset;
    //Length offset for corner handles from border
    private float cornerInset;
    //The maximum Length for corner handle
    private float cornerLength;
    /**
     * Optional; every call on it is guarded by a null check.
     */
    private RectangleAreaListener listener;
    // Time ranges of the current area
    private ArrayList<TimeRange> timeRanges;
    /**
     * 2 draws the grid always, 1 (set by init) draws it only while a handle is held, and any other
     * value draws none.
     */
    private int guideMode;
    /**
     * When false, onDraw hides the border and corner handles of the current rectangle.
     */
    private boolean showCropBorder;
    /**
     * While false, getCurrentRect returns null, so the current rectangle is neither reported nor
     * colour-filled. The first drag or addArea sets it, and clearAreas or an undo with no stored
     * areas clears it.
     */
    private boolean applied;
    /**
     * Blocks all touch handling and hides the border; it is separate from View.isEnabled, which
     * onTouchEvent also checks.
     */
    private boolean disabled;
    /**
     * Set by setDefaultBounds; until then resetCurrentArea leaves Edge untouched.
     */
    public boolean boundsInitialized;
    /**
     * Supplies new models with their ids, object-match bounds for drawing, and the
     * selection-active flag.
     */
    private BlurFilter blurFilter;
    // Bitmap bounds
    private Rect bitmapRect;
    // Bitmap drawn beneath the areas
    private Bitmap overlayBitmap;
    /**
     * Stored areas; the current rectangle is kept apart in Edge.
     */
    private ArrayList<BlurFilterModel> areas;
    /**
     * Id of the rectangle held in Edge, not of one in areas.
     */
    private int currentBlurFilterId;
    /**
     * colorAreaType means the area is painted with currentColor; other values get only an outline.
     */
    private int selectedBlurType;
    /**
     * blurSelectedAreaType fills inside the rectangle; any other value paints the four bands
     * around it.
     */
    private int selectedAreaType;
    /**
     * Colour string passed to Color.parseColor when drawing; null or empty means no fill.
     */
    private String currentColor;
    /**
     * Set on touch down by the handle kind and cleared on touch up; they choose between the RESIZE
     * and MOVE actions.
     */
    private boolean resizing;
    private boolean moving;
    
    /**
     * Rectangle from setBoundingRects, restored on size changes until the user drags.
     */
    private SerializableRect savedRect;
    
    private float defaultScale;
    
    public RectangleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixedAspect = false;
        minAreaWidth = 1;
        minAreaHeight = 1;
        listener = null;
        timeRanges = new ArrayList<>();
        showCropBorder = false;
        applied = false;
        disabled = false;
        blurFilter = null;
        overlayBitmap = null;
        areas = new ArrayList<>();
        // Starting id for the current rectangle before any model supplies one.
        currentBlurFilterId = 1;
        selectedBlurType = BlurConstants.blurAreaType;
        selectedAreaType = BlurConstants.blurSelectedAreaType;
        resizing = false;
        moving = false;
        defaultScale = 1;
        boundsInitialized = false;
        
        // Runs after the fields are set, since it builds the paints and pixel sizes onDraw needs.
        init(context);
    }

    /**
     * Both the width and the height must be at least 100 pixels; for example, edges at 50 and 140
     * give 90, so onDraw skips the grid. It is static because Edge is shared by all instances.
     */
    public static boolean isCropAreaValid() {
        return Math.abs(Edge.LEFT.getCoordinate() - Edge.RIGHT.getCoordinate()) >= 100
                && Math.abs(Edge.TOP.getCoordinate() - Edge.BOTTOM.getCoordinate()) >= 100;
    }

    public void setActiveRectBlurAreaType(int areaType) {
        this.selectedAreaType = areaType;
    }

    /**
     * Among the stored areas that strictly contain the point, picks the one whose top-left corner
     * is nearest. For a touch at (50,50) inside A at (0,0) and B at (40,40), the distances are 70
     * and 14, so B wins. On a tie after truncation to int, the earlier area stays chosen.
     */
    private void selectAreaAt(float x, float y) {
        if (areas != null && areas.size() > 0) {
            // Shadows the field of the same name; it holds the touched area's ranges, not the
            // current ones.
            ArrayList<TimeRange> timeRanges = null;
            RectF rect = null;
            int rectId = -1;
            int dist = Integer.MAX_VALUE;
            for (int i = 0; i < areas.size(); i++) {
                RectF r = areas.get(i).rect;
                
                // Strict comparisons, so a touch exactly on an area's edge doesn't select it.
                if (r.left < x && r.right > x
                        && r.top < y && r.bottom > y) {
                    int val = (int) Math.sqrt((x - r.left) * (x - r.left)
                            + (y - r.top) * (y - r.top));
                    if (dist > val) {
                        timeRanges = areas.get(i).filters;
                        rect = r;
                        rectId = i;
                        dist = val;
                    }
                }
            }
            // When nothing contains the point, rectId stays -1 and replaceArea does nothing.
            replaceArea(rect, timeRanges, rectId);
        }
    }
    
    /**
     * Swaps the current rectangle into areas and makes the area at rectId current; a negative
     * rectId does nothing. The order matters: the outgoing model is built from Edge and
     * currentBlurFilterId before either is overwritten. Its time ranges are copied before
     * setCurrentBlurFilterDuration replaces them. The area is removed by index before the add, so
     * rectId still points at it.
     */
    private void replaceArea(RectF rect, ArrayList<TimeRange> timeRanges, int rectId) {
        if (rectId > -1) {
            // Built from the current Edge bounds and current settings, so it captures the
            // outgoing rectangle.
            BlurFilterModel filterModel = blurFilter.createFilterModel(null,
                new SerializableRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate()));
            // Colour is copied whatever the blur type, unlike applyCurrentRect and getCurrentRect,
            // which copy it only for colour areas.
            filterModel.areaType = selectedAreaType;
            filterModel.color = currentColor;
            filterModel.blurType = selectedBlurType;
            filterModel.index = currentBlurFilterId;
            
            BlurFilterModel areaModel = areas.get(rectId);
            currentBlurFilterId = areaModel.index;
            currentColor = areaModel.color;
            // A non-empty stored colour forces the colour type whatever blurType the model holds.
            selectedBlurType = (currentColor != null && currentColor.length() > 0 ? BlurConstants.colorAreaType : areaModel.blurType);
            selectedAreaType = areaModel.areaType;
            
            areas.remove(rectId);
            copyTimeRangesTo(filterModel);
            // The outgoing rectangle goes to the end of the list, so a later undo makes it current
            // again first.
            areas.add(filterModel);

            // Take CropEdges to the selected rectangle bounds
            Edge.LEFT.setCoordinate(rect.left);
            Edge.TOP.setCoordinate(rect.top);
            Edge.RIGHT.setCoordinate(rect.right);
            Edge.BOTTOM.setCoordinate(rect.bottom);
            
            // Copies the selected area's ranges, so later edits to the current ranges don't change
            // the stored model that left the list.
            setCurrentBlurFilterDuration(timeRanges);

            if (listener != null) {
                // The listener gets the stored model that was removed, not a fresh snapshot from
                // getCurrentRect.
                listener.onAreaUpdated(areaModel);
            }
            invalidate();
        }
    }

    /**
     * Deep-copies the current time ranges into the model with TimeRange.copy; null stays null and
     * an empty list gives an empty list.
     */
    private void copyTimeRangesTo(BlurFilterModel filterModel) {
        if (timeRanges == null) {
            filterModel.filters = null;
        } else {
            filterModel.filters = new ArrayList<>();
            for (TimeRange tr : timeRanges) {
                filterModel.filters.add(tr.copy());
            }
        }
    }

    /**
     * Each corner gets two lines, drawn cornerInset outside the border. The vertical line starts
     * cornerOffset beyond the corner and ends cornerLength inside; the horizontal line runs from
     * the corner cornerLength inward. For a top-left corner at (100,100) with inset 3, offset 8
     * and length 20, the lines are x=97 from y=92 to 120, and y=97 from x=100 to 120.
     */
    private void drawCornerHandles(Canvas canvas) {
        // Various edge coordinates.
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        //top left corner handle
        canvas.drawLine(left - cornerInset, top - cornerOffset, left - cornerInset, top + cornerLength, cornerPaint);
        canvas.drawLine(left, top - cornerInset, left + cornerLength, top - cornerInset, cornerPaint);
        //top right corner handle
        canvas.drawLine(right + cornerInset, top - cornerOffset, right + cornerInset, top + cornerLength, cornerPaint);
        canvas.drawLine(right, top - cornerInset, right - cornerLength, top - cornerInset, cornerPaint);
        //bottom left corner handle
        canvas.drawLine(left - cornerInset, bottom + cornerOffset, left - cornerInset, bottom - cornerLength, cornerPaint);
        canvas.drawLine(left, bottom + cornerInset, left + cornerLength, bottom + cornerInset, cornerPaint);
        //bottom right corner handle
        canvas.drawLine(right + cornerInset, bottom + cornerOffset, right + cornerInset, bottom - cornerLength, cornerPaint);
        canvas.drawLine(right, bottom + cornerInset, right - cornerLength, bottom + cornerInset, cornerPaint);
    }
    
    /**
     * Draws every stored area each frame. For colour areas, the bounds of a tracked ObjectMatch
     * from blurFilter take the place of the stored rectangle when present.
     */
    private void drawRecentlyAddedAreas(Canvas canvas) {
        for (BlurFilterModel filterModel : areas) {
            ObjectMatch obj = blurFilter.getObjectMatch(filterModel.index);
            RectF rect = null;
            if (obj == null || obj.bounds == null) {
                rect = filterModel.rect;
            } else {
                rect = obj.bounds;
            }
            
            // Non-colour areas get only a border outline, always at the stored rectangle rather
            // than the object bounds.
            if (rect == null || filterModel.blurType != BlurConstants.colorAreaType) {
                canvas.drawRect(filterModel.rect.left, filterModel.rect.top,
                        filterModel.rect.right, filterModel.rect.bottom, borderPaint);
            } else {
                boolean isTimeRangeMet = true;
                // With no ranges the area always shows. Otherwise the playback time must fall
                // inside an inclusive range: with ranges [0,1000] and [3000,4000], time 2000 draws
                // nothing. Time stays 0 when the context isn't EditMediaActivity.
                if (filterModel.filters != null && filterModel.filters.size() > 0) {
                    long currentTime = 0;
                    if (getContext() instanceof EditMediaActivity) {
                        currentTime = ((EditMediaActivity) getContext()).getCurrentPlaybackTime();
                    }
                    isTimeRangeMet = false;
                    for (TimeRange timeRange : filterModel.filters) {
                        if (timeRange.start <= currentTime && timeRange.end >= currentTime) {
                            isTimeRangeMet = true;
                            break;
                        }
                    }
                }
                
                if (isTimeRangeMet) {
                    if (filterModel.color != null && filterModel.color.length() > 0) {
                        highlightPaint.setColor(Color.parseColor(filterModel.color));
                        // Only the inside fill uses the object-match bounds; the outside bands
                        // below use the stored saved coordinates.
                        if (filterModel.areaType == BlurConstants.blurSelectedAreaType) {
                            canvas.drawRect(rect, highlightPaint);
                        } else {
    
                            try {
                                // Four bands cover everything outside the saved rectangle from the
                                // origin to the bitmap's right and bottom. For saved
                                // 100,100,200,200 and a bitmap right of 500 and bottom of 400,
                                // they are: left 0..100 by 100..200, top 0..500 by 0..100, right
                                // 200..500 by 100..400, and bottom 0..200 by 200..400.
                                canvas.drawRect(0, (int) filterModel.rect.savedTop, (int) filterModel.rect.savedLeft,
                                        (int) filterModel.rect.savedBottom, highlightPaint);
                                canvas.drawRect(0, 0, bitmapRect.right,
                                        (int) filterModel.rect.savedTop, highlightPaint);
                                canvas.drawRect((int) filterModel.rect.savedRight, (int) filterModel.rect.savedTop,
                                        bitmapRect.right, bitmapRect.bottom, highlightPaint);
                                canvas.drawRect(0, (int) filterModel.rect.savedBottom, (int) filterModel.rect.savedRight,
                                        bitmapRect.bottom, highlightPaint);
                            } catch (Exception ex) {
                                // Any exception while drawing the bands is logged, and the loop
                                // goes on with the remaining areas.
                                MediaHelper.logException(new Exception("Exception in drawRecentlyAddedAreas="
                                        + ex.getMessage()));
                            }
                        }
                    } else {
                        // A colour area with no colour string is logged and left unpainted.
                        MediaHelper.logMessage("BlurColor is null in RectangleOverlayView.drawRecentlyAddedAreas:"
                                + filterModel.toString());
                    }
                }
            }
        }
    }

    /**
     * Draws two vertical and two horizontal lines a third of Edge's width and height in from each
     * side, which splits the rectangle into a three-by-three grid.
     */
    private void drawGrid(Canvas canvas) {
        // Various edge coordinates.
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // Get the relative offset of the lines.
        float oneThirdCropWidth = Edge.getWidth() / 3;
        float oneThirdCropHeight = Edge.getHeight() / 3;
        // Draw grid lines.
        float x1 = left + oneThirdCropWidth;
        float x2 = right - oneThirdCropWidth;
        canvas.drawLine(x1, top, x1, bottom, guidePaint);
        canvas.drawLine(x2, top, x2, bottom, guidePaint);
        float y1 = top + oneThirdCropHeight;
        float y2 = bottom - oneThirdCropHeight;
        canvas.drawLine(left, y1, right, y1, guidePaint);
        canvas.drawLine(left, y2, right, y2, guidePaint);
    }
    
    /**
     * Converts all handle and corner sizes from dip to pixels once, using the display metrics, so
     * drawing and hit testing use pixels.
     */
    private void init(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        //get the handle touch radius
        touchRadius = CropHandles.getHandleTouchRadius(context);
        // Six dip, passed to the active handle on every move as its radius.
        handleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                displayMetrics);
        //Border, guide and fill paints
        borderPaint = CropStyles.createBorderPaint(context);
        guidePaint = CropStyles.createGuidePaint();
        fillPaint = CropStyles.createFillPaint(context);
        fillPaint.setColor(Color.parseColor("#ffffff"));
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        //Highlighting actions paint for saved areas
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(Color.WHITE);
        //Corner handle paint
        cornerPaint = CropStyles.createCornerPaint(context);
        cornerInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INNER_OFFSET, displayMetrics);
        cornerOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, OUTER_OFFSET, displayMetrics);
        // Each corner arm is 20 dip long.
        cornerLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        //Show guideLines
        guideMode = 1;
    }
    
    /**
     * Set the initial crop window size and position. This is dependent on the size and position of
     * the image being cropped.
     *
     * @param bitmapRect the bounding rectangle of the image that is being shown on screen
     */
    private void setDefaultBounds(Rect bitmapRect) {
        // Insets each edge by 10% of the bitmap's size: bitmap bounds 0,0,1000,500 give a
        // rectangle of 100,50,900,450. Any current bounds are overwritten.
        if (!boundsInitialized) {
            boundsInitialized = true;
        }
        // Initialize crop window to have an inset of 10% on each edge of the image.
        float horizontalOffset = bitmapRect.width() * 0.1f;
        float verticalOffset = bitmapRect.height() * 0.1f;
        // Set initial Crop Window edge coordinates.
        Edge.LEFT.setCoordinate(bitmapRect.left + horizontalOffset);
        Edge.TOP.setCoordinate(bitmapRect.top + verticalOffset);
        Edge.RIGHT.setCoordinate(bitmapRect.right - horizontalOffset);
        Edge.BOTTOM.setCoordinate(bitmapRect.bottom - verticalOffset);
    }
    
    /**
     * A touch within touchRadius of a handle starts a drag, and the offset keeps the handle from
     * jumping to the finger. The four corners and four sides count as resizing, and any other
     * handle counts as moving.
     */
    private void onTouchDown(float x, float y) {
        // Various edge coordinates.
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // Get the Handle selected; (null if no qualifying Handle).
        activeHandle = CropHandles.getTouchedHandle(x, y, left, top, right, bottom, touchRadius);
        if (activeHandle != null) {
            touchOffset = CropHandles.getHandleOffset(activeHandle, x, y, left, top, right, bottom);
            if (activeHandle == Handle.TOP_LEFT ||
                    activeHandle == Handle.TOP_RIGHT ||
                    activeHandle == Handle.BOTTOM_LEFT ||
                    activeHandle == Handle.BOTTOM_RIGHT ||
                    activeHandle == Handle.LEFT ||
                    activeHandle == Handle.BOTTOM ||
                    activeHandle == Handle.TOP ||
                    activeHandle == Handle.RIGHT) {
                resizing = true;
            } else {
                moving = true;
            }
            invalidate();
        } else {
            //if not selected handle then check if rectangle belongs to area
            selectAreaAt(x, y);
        }
    }
    
    /**
     * Runs only while a handle is held, and each move event reports to the listener.
     */
    private void onTouchMove(float x, float y) {
        if (this.activeHandle != null) {
            // Adding the offset saved on touch down keeps the handle where it was grabbed.
            x += touchOffset.first;
            y += touchOffset.second;
            // Move the necessary handle.
            this.activeHandle.updateCropWindow(x, y, bitmapRect, handleRadius);
            if (blurFilter != null) {
                blurFilter.setSelectionActive(true);
            }
            // Save the current action
            if (!isApplied()) {
                applied = true;
                // Called after applied is set, so it returns a model and not null.
                BlurFilterModel model = getCurrentRect();
                // Notify the owner of rectangle changes
                if (listener != null) {
                    listener.onAreaAction(EditActionType.CREATE, model.index, model, this);
                    listener.onAppliedChanged(true);
                }
            } else {
                if (resizing && listener != null) {
                    // Notify the owner of rectangle changes
                    listener.onAreaAction(EditActionType.RESIZE, currentBlurFilterId, getCurrentRectangle(), this);
                } else if (moving && listener != null) {
                    listener.onAreaAction(EditActionType.MOVE, currentBlurFilterId, getCurrentRectangle(), this);
                }
            }
            invalidate();
        }
    }
    
    /**
     * The selection is always marked inactive; the drag state is cleared only when a handle was
     * held.
     */
    private void onTouchUp(float x, float y) {
        if (blurFilter != null) {
            blurFilter.setSelectionActive(false);
        }
        if (this.activeHandle != null) {
            this.activeHandle = null;
            resizing = false;
            moving = false;
            invalidate();
        }
    }
    
    /**
     * If several areas share the id, the last one wins, since the loop doesn't stop at a match.
     * rect becomes the new Edge bounds.
     */
    public void updateAreaRect(int rectId, RectF rect) {
        if (areas != null && areas.size() > 0) {
            ArrayList<TimeRange> timeRanges = null;
            int rectLoc = -1;
            for (int i = 0; i < areas.size(); i++) {
                BlurFilterModel filterModel = areas.get(i);
                if (filterModel.index == rectId) {
                    timeRanges = filterModel.filters;
                    rectLoc = i;
                }
            }
            // When no area has the id, rectLoc stays -1 and nothing swaps, but the selection is
            // still marked inactive.
            replaceArea(rect, timeRanges, rectLoc);
            if (blurFilter != null) {
                blurFilter.setSelectionActive(false);
            }
        }
    }

    /**
     * Appends as given, without checking for a duplicate id.
     */
    public void addBoundingRect(BlurFilterModel model) {
        if (areas == null) {
            areas = new ArrayList<>();
        }
        areas.add(model);
    }

    /**
     * Stores the current rectangle under its current id, and the id that createFilterModel gave
     * the new model becomes the next current id. For example, with current id 3 and a fresh id of
     * 7, the stored area gets 3 and the current rectangle becomes 7. resetCurrentArea then puts
     * the current rectangle back at the default bounds with default settings.
     */
    public void applyCurrentRect() {
        BlurFilterModel filterModel = blurFilter.createFilterModel(null,
                new SerializableRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate()));
        int blurFilterId = filterModel.index;
        filterModel.index = currentBlurFilterId;
        filterModel.blurType = selectedBlurType;
        filterModel.areaType = selectedAreaType;
        // Colour is kept only for colour areas, so an old colour doesn't follow a blur area into
        // the list.
        if (selectedBlurType == BlurConstants.colorAreaType) {
            filterModel.color = currentColor;
        }
        copyTimeRangesTo(filterModel);
        areas.add(filterModel);
        currentBlurFilterId = blurFilterId;

        // applied stays as it was, so the listener gets a snapshot of the reset rectangle under
        // the new id.
        resetCurrentArea();
        if (listener != null) {
            filterModel = getCurrentRect();
            listener.onAreaUpdated(filterModel);
            listener.onAreaAction(EditActionType.CREATE, filterModel.index, filterModel, this);
        }
    }

    /**
     * If the current rectangle was applied, it is first committed to areas under its own id, and
     * then the given area is loaded into the current slot. The given model is not removed from
     * areas here.
     */
    public void addArea(BlurFilterModel selectedArea) {
        if (applied) {
            BlurFilterModel filterModel = blurFilter.createFilterModel(null,
                    new SerializableRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate()));
            filterModel.index = currentBlurFilterId;
            filterModel.blurType = selectedBlurType;
            filterModel.areaType = selectedAreaType;
            if (selectedBlurType == BlurConstants.colorAreaType) {
                filterModel.color = currentColor;
            }
            copyTimeRangesTo(filterModel);
            areas.add(filterModel);
            resetCurrentArea();
        }
        currentBlurFilterId = selectedArea.index;
        selectedBlurType = selectedArea.blurType;
        selectedAreaType = selectedArea.areaType;
        // A non-empty colour forces the colour type, the same rule replaceArea uses.
        if (selectedArea.color != null && selectedArea.color.length() > 0) {
            selectedBlurType = BlurConstants.colorAreaType;
            currentColor = selectedArea.color;
        }
        setCurrentBlurFilterDuration(selectedArea.filters);
        // Take CropWindowEdges to the given area
        Edge.LEFT.setCoordinate(selectedArea.rect.savedLeft);
        Edge.TOP.setCoordinate(selectedArea.rect.savedTop);
        Edge.RIGHT.setCoordinate(selectedArea.rect.savedRight);
        Edge.BOTTOM.setCoordinate(selectedArea.rect.savedBottom);
        // Set whether or not it was applied before, so getCurrentRect below returns a model.
        applied = true;
        if (listener != null) {
            BlurFilterModel filterModel = getCurrentRect();
            listener.onAreaUpdated(filterModel);
            listener.onAppliedChanged(true);
        }
    }

    public Rect getBitmapRect() {
        return bitmapRect;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    /**
     * Returns the live list, so changes the caller makes affect what the view draws and stores.
     */
    public ArrayList<BlurFilterModel> getBoundingRects() {
        return areas;
    }

    public int getCurrentBlurFilterId() {
        return this.currentBlurFilterId;
    }

    /**
     * Builds a new snapshot from Edge and the current settings on every call, including each
     * onDraw. It returns null while not applied, and the time ranges are deep-copied.
     */
    public BlurFilterModel getCurrentRect() {
        if (applied) {
            BlurFilterModel blurFilterModel = new BlurFilterModel();
            blurFilterModel.index = currentBlurFilterId;
            blurFilterModel.blurType = selectedBlurType;
            blurFilterModel.areaType = selectedAreaType;
            if (selectedBlurType == BlurConstants.colorAreaType) {
                blurFilterModel.color = currentColor;
            }
            blurFilterModel.rect = new SerializableRect(Edge.LEFT.getCoordinate(), Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(), Edge.BOTTOM.getCoordinate());
            copyTimeRangesTo(blurFilterModel);
            return blurFilterModel;
        }
        return null;
    }

    /**
     * Unlike getCurrentRect, reads Edge whether or not the rectangle is applied.
     */
    public SerializableRect getCurrentRectangle() {
        return new SerializableRect(Edge.LEFT.getCoordinate(),
                Edge.TOP.getCoordinate(), Edge.RIGHT.getCoordinate(),
                Edge.BOTTOM.getCoordinate());
    }

    public BlurFilterModel getSelectedArea() {
        return getCurrentRect();
    }

    /**
     * Removing the current id goes through undo without a DELETE notice, which promotes the last
     * stored area or resets. Any other id removes only the first stored area with that id.
     */
    public void removeArea(int rectId) {
        if (currentBlurFilterId == rectId) {
            undo(false);
        } else if (areas.size() > 0) {
            for (int i = 0; i < areas.size(); i++) {
                BlurFilterModel filterModel = areas.get(i);
                if (filterModel.index == rectId) {
                    areas.remove(filterModel);
                    break;
                }
            }
        }
    }

    /**
     * Undo takes the last stored area in LIFO order. The snapshot comes first so the DELETE notice
     * carries the rectangle that was replaced.
     */
    public void undo(boolean notifyListener) {
        BlurFilterModel current = getCurrentRect();
        if (areas.size() > 0) {
            BlurFilterModel filterModel = areas.get(areas.size() - 1);
            // Take CropWindowEdges to the selected rectangle
            Edge.LEFT.setCoordinate(filterModel.rect.savedLeft);
            Edge.TOP.setCoordinate(filterModel.rect.savedTop);
            Edge.RIGHT.setCoordinate(filterModel.rect.savedRight);
            Edge.BOTTOM.setCoordinate(filterModel.rect.savedBottom);
            // The colour is restored without forcing the colour type, unlike replaceArea and
            // addArea.
            currentColor = filterModel.color;
            selectedBlurType = filterModel.blurType;
            selectedAreaType = filterModel.areaType;
            setCurrentBlurFilterDuration(filterModel.filters);
            areas.remove(areas.size() - 1);
            int previousId = currentBlurFilterId;
            currentBlurFilterId = filterModel.index;
            if (listener != null) {
                // Reports the id that just stopped being current.
                listener.onCurrentIdChanged(previousId);
                listener.onAreaUpdated(filterModel);
            }
        } else {
            // With no stored areas, the current rectangle is unapplied and reset, and its id is
            // kept.
            applied = false;
            resetCurrentArea();
            if (listener != null) {
                listener.onAppliedChanged(false);
                listener.onCurrentIdChanged(currentBlurFilterId);
            }
        }
        // Notify the owner of rectangle changes
        if (current != null && listener != null && notifyListener) {
            listener.onAreaAction(EditActionType.DELETE, current.index, current, this);
        }
        invalidate();
    }

    public void setActive(boolean show) {
        this.showCropBorder = show;
        invalidate();
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean value) {
        this.applied = value;
    }

    /**
     * A null rect is ignored. Any other rect is stored by reference and resets Edge to the default
     * inset, which replaces the current rectangle.
     */
    public void setBitmapRect(Rect rect) {
        if (rect == null) {
            return;
        }
        this.bitmapRect = rect;
        setDefaultBounds(bitmapRect);
    }
    
    /**
     * Replaces the first stored area with the same index. If none matches and the current
     * rectangle is shown and applied, the model is taken as the current one, but only its time
     * ranges are used.
     */
    public void setBlurFilterModel(BlurFilterModel model) {
        boolean replaced = false;
        for (int i = 0; i < areas.size(); i++) {
            if (model.index == areas.get(i).index) {
                areas.set(i, model);
                replaced = true;
                break;
            }
        }

        if (!replaced && showCropBorder && applied) {
            setCurrentBlurFilterDuration(model.filters);
        }
    }
    
    /**
     * Deep-copies the ranges so the view never shares a list with a caller or a stored model.
     */
    public void setCurrentBlurFilterDuration(ArrayList<TimeRange> timeRanges) {
        if (timeRanges == null) {
            this.timeRanges = null;
        } else {
            this.timeRanges = new ArrayList<>();
            for (TimeRange tr : timeRanges) {
                this.timeRanges.add(tr.copy());
            }
        }
    }
    
    public void setCurrentBlurFilterId(int id) {
        this.currentBlurFilterId = id;
    }

    /**
     * Marks the selection active and doesn't redraw; setCurrentRectangleSize below marks it
     * inactive and redraws.
     */
    public void setCurrentRect(RectF rect) {
        Edge.LEFT.setCoordinate(rect.left);
        Edge.TOP.setCoordinate(rect.top);
        Edge.RIGHT.setCoordinate(rect.right);
        Edge.BOTTOM.setCoordinate(rect.bottom);
        if (blurFilter != null) {
            blurFilter.setSelectionActive(true);
        }
    }
    
    public void setCurrentRectangleSize(SerializableRect rect) {
        Edge.LEFT.setCoordinate(rect.savedLeft);
        Edge.TOP.setCoordinate(rect.savedTop);
        Edge.RIGHT.setCoordinate(rect.savedRight);
        Edge.BOTTOM.setCoordinate(rect.savedBottom);
        if (blurFilter != null) {
            blurFilter.setSelectionActive(false);
        }
        invalidate();
    }

    public void setCurrentSelectedAreaBlurColor(String color) {
        currentColor = color;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        invalidate();
    }

    public void setBlurFilter(BlurFilter blurFilter) {
        this.blurFilter = blurFilter;
    }

    public void setOnRectangleAreaUpdateListener(RectangleAreaListener listener) {
        this.listener = listener;
    }
    
    /**
     * Leaving the colour type clears the colour to an empty string, which the drawing code treats
     * as no colour.
     */
    public void setSelectedBlurType(int blurType) {
        this.selectedBlurType = blurType;
        if (blurType != BlurConstants.colorAreaType) {
            currentColor = "";
        }
    }
    
    /**
     * Resets the crop overlay view.
     */
    public void clearAreas() {
        // The list is emptied here, and resetCurrentArea then sets the field to null. The current
        // id and savedRect are left as they are.
        if (timeRanges != null) {
            timeRanges.clear();
        }
        if (areas != null) {
            areas.clear();
        }
        applied = false;
        resetCurrentArea();
        overlayBitmap = null;
        invalidate();
    }
    
    /**
     * Before any bitmap bounds have been set, the Edge coordinates are left untouched and only
     * the settings reset.
     */
    public void resetCurrentArea() {
        if (boundsInitialized) {
            setDefaultBounds(bitmapRect);
            invalidate();
        }
        // Settings reset whether or not the bounds were reset.
        timeRanges = null;
        selectedBlurType = BlurConstants.blurAreaType;
        currentColor = null;
        selectedAreaType = BlurConstants.blurSelectedAreaType;
    }
    
    /**
     * The bitmap is drawn at the view origin each frame unless it has been recycled; redraw false
     * waits for the next invalidate.
     */
    public void setBackgroundBitmap(Bitmap bitmap, boolean redraw) {
        overlayBitmap = bitmap;
        if (redraw) {
            invalidate();
        }
    }
    
    /**
     * If rectId is not current, the matching stored area is first swapped into the current slot.
     * The blur type and colour then apply to whatever is current, so an unknown id changes the
     * current rectangle. For example, blurType colorAreaType with colour c stores c, and any other
     * type clears the colour to an empty string.
     */
    public void applyAreaFilter(int rectId, int blurType, String selectedColor) {
        if (currentBlurFilterId != rectId) {
            if (areas.size() > 0) {
                for (int i = 0; i < areas.size(); i++) {
                    BlurFilterModel filterModel = areas.get(i);
                    if (filterModel.index == rectId) {
                        
                        replaceArea(filterModel.rect, filterModel.filters, i);
                        break;
                    }
                }
            }
        }
        selectedBlurType = blurType;
        if (selectedBlurType != BlurConstants.colorAreaType) {
            currentColor = "";
        } else {
            currentColor = selectedColor;
        }
    }
    
    /**
     * The first model becomes the current rectangle and never enters areas; the rest are stored in
     * order. A null or empty list changes nothing, and neither applied nor the current id is set.
     */
    public void setBoundingRects(ArrayList<BlurFilterModel> blurAreas) {
        if (blurAreas != null && blurAreas.size() > 0) {
            if (timeRanges != null) {
                timeRanges.clear();
            }
            if (areas != null) {
                areas.clear();
            }
            BlurFilterModel filterModel = blurAreas.get(0);
            // Kept so onSizeChanged can restore this rectangle until the user drags; passing it to
            // setCurrentRect shows it can be used as a RectF.
            savedRect = filterModel.rect;
            setCurrentRect(savedRect);
            setCurrentBlurFilterDuration(filterModel.filters);
            for (int i = 1; i < blurAreas.size(); i++) {
                areas.add(blurAreas.get(i));
            }
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (isCropAreaValid()) {
            // Determine Draw Mode
            if (guideMode == 2) {
                drawGrid(canvas);
            } else if (guideMode == 1) {
                if (activeHandle != null) {
                    drawGrid(canvas);
                }
            }
        }

        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            canvas.drawBitmap(overlayBitmap, 0, 0, fillPaint);
        }
        
        drawRecentlyAddedAreas(canvas);

        // Null while not applied, so an unapplied rectangle gets no colour fill.
        BlurFilterModel currentRect = getCurrentRect();
        if (currentRect != null && currentRect.blurType == BlurConstants.colorAreaType) {
            boolean isTimeRangeMet = true;
            if (currentRect.filters != null && currentRect.filters.size() > 0) {
                long currentTime = 0;
                if (getContext() instanceof EditMediaActivity) {
                    currentTime = ((EditMediaActivity)getContext()).getCurrentPlaybackTime();
                }
                isTimeRangeMet = false;
                for (TimeRange timeRange : currentRect.filters) {
                    if (timeRange.start <= currentTime && timeRange.end >= currentTime) {
                        isTimeRangeMet = true;
                        break;
                    }
                }
            }
            
            if (isTimeRangeMet) {
                if (currentRect.color != null && currentRect.color.length() > 0) {
                    highlightPaint.setColor(Color.parseColor(currentRect.color));
                    if (currentRect.areaType == BlurConstants.blurSelectedAreaType) {
                        // An object match without bounds draws nothing here, while a missing match
                        // falls back to the current rectangle.
                        ObjectMatch obj = blurFilter.getObjectMatch(currentRect.index);
                        if (obj != null) {
                            if (obj.bounds != null) {
                                canvas.drawRect(obj.bounds, highlightPaint);
                            }
                        } else {
                            canvas.drawRect(currentRect.rect, highlightPaint);
                        }
                    } else {
                        try {
                            // Same four outside bands as for stored areas, built from the current
                            // saved coordinates.
                            canvas.drawRect(0, (int) currentRect.rect.savedTop, (int) currentRect.rect.savedLeft,
                                    (int) currentRect.rect.savedBottom, highlightPaint);
                            canvas.drawRect(0, 0, bitmapRect.right,
                                    (int) currentRect.rect.savedTop, highlightPaint);
                            canvas.drawRect((int) currentRect.rect.savedRight, (int) currentRect.rect.savedTop,
                                    bitmapRect.right, bitmapRect.bottom, highlightPaint);
                            canvas.drawRect(0, (int) currentRect.rect.savedBottom, (int) currentRect.rect.savedRight,
                                    bitmapRect.bottom, highlightPaint);
                        } catch (Exception ex) {
                            MediaHelper.logMessage("Exception in drawing currentRect");
                            MediaHelper.logException(ex);
                        }
                    }
                }
            }
        }
        
        // The border and corner handles show only while active and not disabled.
        if (showCropBorder && !disabled) {
            // Draw the crop border.
            canvas.drawRect(Edge.LEFT.getCoordinate(),
                    Edge.TOP.getCoordinate(),
                    Edge.RIGHT.getCoordinate(),
                    Edge.BOTTOM.getCoordinate(),
                    borderPaint);
            // Draw the handles.
            drawCornerHandles(canvas);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The rectangle from setBoundingRects takes priority over default bounds until the first drag
        // clears it.
        if (savedRect != null) {
            setCurrentRect(savedRect);
        } else if (bitmapRect != null) {
            // With no savedRect, the default inset is used once the bitmap bounds are known;
            // before that, Edge is left as it is.
            setDefaultBounds(bitmapRect);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled View consumes no touches, so they pass to other views.
        if (!isEnabled()) {
            return false;
        }

        try {
            // With the disabled flag set, every event falls through and is reported as not
            // handled.
            if (!disabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown(event.getX(), event.getY());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The first drag drops the rectangle from setBoundingRects, so later size
                        // changes no longer restore it.
                        savedRect = null;
                        onTouchMove(event.getX(), event.getY());
                        // Stops the parent from taking the gesture while a drag is in progress.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        onTouchUp(event.getX(), event.getY());
                        return true;
                    default:
                        // Other actions, such as extra pointers, are not consumed.
                        return false;
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException during handling is logged, and the event is reported as not
            // handled.
            MediaHelper.logException(e);
        }
        return false;
    }

    /**
     * In the shown calls, onAreaAction gets a BlurFilterModel for CREATE and DELETE and a
     * SerializableRect for RESIZE and MOVE, with this view as control.
     */
    public interface RectangleAreaListener {
        /**
         * Fired when user creates, resizes, moves or deletes a rectangle
         * @param action type of the action
         * @param rectangleId id value of rectangle
         * @param rect rectangle area the action applies to
         */
        void onAreaAction(int action, int rectangleId, Object rect, Object control);
        /**
         * Fired when the current area changes
         * @param rectArea current rectangle
         */
        void onAreaUpdated(BlurFilterModel rectArea);
        /**
         * Fired when the applied state changes
         * @param isApplied action on selection
         */
        void onAppliedChanged(boolean isApplied);
        /**
         * Fired when current Id is changed
         * @param rectangleId id value of rectangle
         */
        void onCurrentIdChanged(int rectangleId);
    }
}
