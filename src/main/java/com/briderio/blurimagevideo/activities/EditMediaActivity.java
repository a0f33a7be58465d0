package com.briderio.blurimagevideo.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.briderio.blurimagevideo.R;
import com.briderio.blurimagevideo.components.SerializableRect;

import java.io.File;
import java.util.ArrayList;

import actions.AreaChange;
import actions.AreaUpdate;
import actions.EditActionType;
import app.blur.model.BlurConstants;
import app.blur.model.BlurFilterModel;
import app.blur.model.Dimension;
import app.blur.model.EditingMedia;
import app.blur.model.MediaItem;
import app.blur.ui.PreviewFragment;
import app.blur.ui.VideoPreviewFragment;
import app.blur.ui.ZoomImageFragment;
import app.edit.EditAction;
import app.fragments.CustomResolutionFragment;
import app.fragments.MediaResolutionFragment;
import blur.editor.BlurBackgroundFragment;
import app.fragments.ObjectDetectionHintFragment;
import blur.editor.BlurEditFragment;
import blur.editor.BlurFiltersFragment;
import blur.editor.ObjectTrackingBlurFragment;
import callback.EditActionListener;
import detection.MatchSegment;
import detection.ObjectMatch;
import drawing.DrawnPath;
import listeners.ActivityAreaListener;
import org.opencv.android.OpenCVLoader;
import util2.AsyncRunner;
import util2.BaseActivity;
import util2.HexSerializer;
import util2.MediaCheckTask;
import util2.MediaHelper;
import util2.PrefsStore;

/**
 * The editor: the preview of the media, the area overlays laid over it and the tool bar. It keeps
 * the history of edits for undo and redo, saves the draft when left, and hands the media with its
 * areas to the export.
 */
public class EditMediaActivity extends BaseActivity implements EditActionListener, app.blur.listener.BlurFilter,
        filter.BlurFilter, ActivityAreaListener {
    private EditingMedia editingMedia;
    private PreviewFragment previewFragment;
    private BlurEditFragment blurEditFragment;
    private BlurFiltersFragment blurFiltersFragment;
    /** The blurred background of an aspect ratio, and its place in the preview; null without a ratio. */
    private BlurBackgroundFragment backgroundFragment;
    private FrameLayout.LayoutParams backgroundParams;
    private boolean metaDataSupported;
    private boolean draftRestored;
    /** The zoom when zoom mode began; the areas follow from it to the zoom on leaving. */
    private Matrix zoomBefore;
    /** A video's frames, read at the playback time; the time the preview last reported. */
    private MediaMetadataRetriever frameRetriever;
    private int playbackTime;

    /** Edits in order, each {type, payload}; the first historySize of them are done. */
    private final ArrayList<Object[]> history = new ArrayList<>();
    private int historySize;
    private boolean replaying;
    /** A rectangle is being dragged: its updates join one edit until the finger lifts. */
    private boolean dragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_media);
        editingMedia = (EditingMedia) getIntent().getSerializableExtra("IntentData_Blur_Editor");
        if (savedInstanceState == null) {
            previewFragment = PreviewFragment.newInstance(editingMedia);
            blurEditFragment = editingMedia.mediaType == 87 ? ObjectTrackingBlurFragment.newInstance(editingMedia.media)
                    : BlurEditFragment.newInstance(editingMedia.media);
            blurFiltersFragment = BlurFiltersFragment.newInstance(editingMedia.mediaType);
            blurFiltersFragment.resetControls(null);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_preview, previewFragment, "preview")
                    .add(R.id.fl_blur_area, blurEditFragment, "areas")
                    .add(R.id.fl_blur_controls, blurFiltersFragment, "tools")
                    .commitNow();
        } else {
            previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentByTag("preview");
            blurEditFragment = (BlurEditFragment) getSupportFragmentManager().findFragmentByTag("areas");
            blurFiltersFragment = (BlurFiltersFragment) getSupportFragmentManager().findFragmentByTag("tools");
            backgroundFragment = (BlurBackgroundFragment) getSupportFragmentManager().findFragmentByTag("background");
        }
        findViewById(R.id.btn_save).setOnClickListener(v -> MediaResolutionFragment.newInstance(editingMedia.media.getDisplayResolution())
                .show(getSupportFragmentManager(), "resolution"));
    }

    @Override
    protected void handleBackPressed() {
        saveDraft();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameRetriever != null) {
            try {
                frameRetriever.release();
            } catch (Exception e) {
                MediaHelper.logException(e);
            }
        }
    }

    /** The areas in the coordinates of the unzoomed preview, with the media, as the draft keeps them. */
    private void saveDraft() {
        editingMedia.filters = blurEditFragment.getAllAreasTransformed(previewFragment.getTransformMatrix());
        draftRestored = true; // the draft holds the editor's own areas now: none is left to resume
        // A tracked area takes its match along, for the export's object detection.
        for (BlurFilterModel area : editingMedia.filters) {
            ObjectMatch match = blurEditFragment.findAreaById(area.index);
            if (match != null && match.getTemplateBitmap() != null) {
                area.objectMatch = match;
                area.detectObject = true;
            }
        }
        editingMedia.blurIntensity = blurEditFragment.getBlurRadius();
        editingMedia.pixelBlockSize = blurEditFragment.getPixelateIntensity();
        // the background's colour for the export's padding; none (the blur) without one
        editingMedia.outputQuality = backgroundFragment != null ? backgroundFragment.getColor() : null;
        try {
            PrefsStore.putValue(editingMedia.mediaType == 86 ? "PreferenceSavedImageDraft" : "PreferenceSavedVideoDraft",
                    HexSerializer.serialize(editingMedia));
        } catch (Exception e) {
            MediaHelper.logException(e);
        }
    }

    /**
     * Saves the draft, then starts the export with a copy of it whose areas are scaled from the
     * preview to the output size.
     */
    private void export() {
        saveDraft();
        try {
            EditingMedia media = (EditingMedia) HexSerializer.deserialize(HexSerializer.serialize(editingMedia));
            Rect shown = getBitmapRects(false)[0];
            // tracking cuts its template from the media's own frames; the areas and the places
            // found go on the chosen output size, the picture the service scales to first (and
            // reads through getDisplayResolution), where it also puts the places it finds
            Dimension own = media.media.getScreenResolution(new RectF(shown));
            Matrix ownScale = new Matrix();
            ownScale.setScale(own.width / (float) shown.width(), own.height / (float) shown.height());
            media.media.scaledResolution = media.targetSize;
            Dimension size = media.media.getScreenResolution(new RectF(shown));
            float factor = size.width / (float) shown.width();
            Matrix scale = new Matrix();
            scale.setScale(factor, size.height / (float) shown.height());
            // the blur (radius: the slider step x 10, as the preview blurs) and the pixel blocks keep
            // their size against the picture, as getScaledAreas scales them
            media.blurIntensity = Math.round(media.blurIntensity * 10 * factor);
            media.pixelBlockSize = Math.round(media.pixelBlockSize * factor);
            for (BlurFilterModel area : media.filters) {
                if (area.path != null) {
                    area.path.transform(scale);
                    area.path.storePoints();
                } else {
                    scaleRect(scale, area.rect);
                }
                if (area.objectMatch != null) {
                    scaleRect(ownScale, area.objectMatch.templateRect);
                    for (MatchSegment segment : area.objectMatch.segments)
                        if (segment.rect != null)
                            scaleRect(scale, segment.rect);
                }
            }
            media.outputPath = new File(MediaHelper.getMediaDir(media.mediaType), new File(media.media.contentPath).getName()).getAbsolutePath();
            startActivity(new Intent(this, MediaProcessingActivity.class)
                    .putExtra("IntentData_Blur_Editor", media));
        } catch (Exception e) {
            MediaHelper.logException(e);
        }
    }

    /**
     * The output size chosen on saving: null keeps the media's own, (-2,-2) asks for a width typed
     * in, (-3,-3) is that entry cancelled (the editor stays); any other size is exported.
     */
    public void onResolutionSelected(Dimension resolution) {
        if (resolution != null && resolution.width == -2) {
            CustomResolutionFragment.newInstance(editingMedia.media.getDisplayResolution())
                    .show(getSupportFragmentManager(), "custom_resolution");
        } else if (resolution == null || resolution.width != -3) {
            editingMedia.targetSize = resolution;
            export();
        }
    }

    private static void scaleRect(Matrix scale, SerializableRect rect) {
        rect.restoreBounds();
        scale.mapRect(rect);
        rect.storeBounds();
    }

    public void onMetaDataSupportChecked(Boolean supported, String path) {
        metaDataSupported = supported;
    }

    /**
     * The frame shown now, zoom included. A video's is the frame at the playback time, drawn at the
     * size the preview shows it; null until the video is loaded.
     */
    public Bitmap getFrameBitmap(Bitmap frame, int width, int height) {
        if (editingMedia.mediaType != 87)
            return previewFragment.cropBitmap(null, width, height);
        Rect shown = getBitmapRects(false)[0];
        Bitmap decoded = frameRetriever == null || shown.isEmpty() ? null
                : frameRetriever.getFrameAtTime(playbackTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        if (decoded == null)
            return null;
        Bitmap shownFrame = Bitmap.createBitmap(shown.width(), shown.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shownFrame);
        canvas.setMatrix(previewFragment.getTransformMatrix());
        canvas.drawBitmap(decoded, null, shown, new Paint(Paint.FILTER_BITMAP_FLAG));
        decoded.recycle();
        return shownFrame;
    }

    /** The shown image's rect, and its margins in the preview; empty before the preview is laid out. */
    public Rect[] getBitmapRects(boolean adjustByBottom) {
        Rect[] rects = previewFragment.getChildRects(adjustByBottom);
        return rects != null ? rects : new Rect[]{new Rect(), new Rect()};
    }

    /** The same as getBitmapRects: the shown image's rect (or the frame at its offset), and its margins. */
    public Rect[] getAreaRects(boolean adjustByBottom) {
        return getBitmapRects(adjustByBottom);
    }

    /** The view whose picture the background blurs: the image, or the video's texture. */
    public View getBackgroundView() {
        return previewFragment instanceof VideoPreviewFragment ? ((VideoPreviewFragment) previewFragment).getTextureView()
                : ((ZoomImageFragment) previewFragment).getImageView();
    }

    /** The video's player, so the background follows its frames while it plays; null for an image. */
    public MediaPlayer getMediaPlayer() {
        return previewFragment instanceof VideoPreviewFragment ? ((VideoPreviewFragment) previewFragment).getMediaPlayer() : null;
    }

    public void setToolbarState(int state) {
        blurFiltersFragment.applyState(state);
    }

    /** The background's state (its colour shown) in the tool bar. */
    public void setBlurType(int state) {
        setToolbarState(state);
    }

    /** A change of the background for the history. */
    public void recordEditAction(int actionType, EditAction action) {
        onEditAction(actionType, action);
    }

    /** The video's playback time (ms); an image has none (0). */
    public long getCurrentPlaybackTime() {
        return playbackTime;
    }

    /** A tracked or untracked area is selected: the tracking button shows which. */
    public void onAreaSelectionChanged(int selection) {
        setToolbarState(selection == BlurConstants.trackedAreaSelected ? BlurConstants.trackingButtonOn : BlurConstants.trackingButtonOff);
    }

    // ---- EditActionListener

    @Override
    public void onMediaLoaded(MediaItem mediaItem) {
        new AsyncRunner().execute(new MediaCheckTask(this, mediaItem.contentPath));
        if (editingMedia.mediaType == 87 && frameRetriever == null) {
            try {
                frameRetriever = new MediaMetadataRetriever();
                frameRetriever.setDataSource(mediaItem.contentPath);
            } catch (RuntimeException e) {
                MediaHelper.logException(e);
                frameRetriever = null;
            }
        }
    }

    /** Lays the area overlays over the image as the preview placed it, then sets them up. */
    @Override
    public void onImageLayoutChanged(int leftMargin, int topMargin) {
        View areas = findViewById(R.id.fl_blur_area);
        areas.setLayoutParams(new FrameLayout.LayoutParams(previewFragment.getImageLayoutParams()));
        areas.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                areas.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                blurEditFragment.reloadOverlays();
            }
        });
    }

    @Override
    public void onVideoOffsetChanged(int startMargin, int topMargin) {
        onImageLayoutChanged(startMargin, topMargin);
    }

    @Override
    public void onPositionChanged(int position, boolean fromUser) {
        playbackTime = position;
        // A seek starts the areas' time ranges over from the new time.
        ((ObjectTrackingBlurFragment) blurEditFragment).setVideoPosition(position, fromUser);
    }

    /** The background took its place for the ratio: the media fits in it, centred. */
    @Override
    public void onSizeChanged(int leftMargin, int topMargin) {
        Dimension media = editingMedia.media.getDisplayResolution();
        Point size = fit(media.width, media.height, backgroundParams.width, backgroundParams.height);
        int left = leftMargin + (backgroundParams.width - size.x) / 2;
        int top = topMargin + (backgroundParams.height - size.y) / 2;
        fitImage(new Rect(left, top, left + size.x, top + size.y));
    }

    /** The largest width x height of the ratio x:y within width x height. */
    private static Point fit(int x, int y, int width, int height) {
        return (long) width * y <= (long) height * x ? new Point(width, (int) ((long) width * y / x))
                : new Point((int) ((long) height * x / y), height);
    }

    /**
     * Shows the image in shown, or where the preview places it (null); the areas, and those of the
     * history, scale with it.
     */
    private void fitImage(Rect shown) {
        float before = previewFragment.getImageLayoutParams().width;
        if (shown == null) {
            previewFragment.refreshLayout();
        } else {
            previewFragment.layoutImage(shown.width(), shown.height(), shown.top, shown.left, 0, 0);
            onImageLayoutChanged(shown.left, shown.top);
        }
        float scale = previewFragment.getImageLayoutParams().width / before;
        Matrix back = new Matrix();
        back.setScale(1 / scale, 1 / scale);
        ArrayList<BlurFilterModel> areas = blurEditFragment.getAllAreasTransformed(back);
        // after the overlays are set up for the new size (which resets their rectangle)
        View overlays = findViewById(R.id.fl_blur_area);
        overlays.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                overlays.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                blurEditFragment.restoreAreas(areas);
                blurEditFragment.renderPreview(null, false);
            }
        });
        Matrix forward = new Matrix();
        forward.setScale(scale, scale);
        mapHistory(forward);
    }

    @Override
    public boolean isObjectDetectionSupported() {
        return metaDataSupported && OpenCVLoader.initDebug();
    }

    @Override
    public void onEditAction(int actionType, Object payload) {
        if (replaying)
            return;
        Object[] last = historySize > 0 ? history.get(historySize - 1) : null;
        if (actionType == EditActionType.AREA_UPDATED && dragging && last != null && areaId(last) == ((AreaUpdate) payload).areaId) {
            if (last[1] instanceof AreaUpdate)
                last[1] = payload;
            else
                ((BlurFilterModel) last[1]).rect = ((AreaUpdate) payload).rect;
            return;
        }
        while (history.size() > historySize)
            history.remove(history.size() - 1);
        history.add(new Object[]{actionType, payload});
        historySize++;
        dragging = actionType == EditActionType.AREA_UPDATED || actionType == EditActionType.CREATE;
        blurFiltersFragment.enableUndoButton();
        if (previewFragment instanceof VideoPreviewFragment)
            ((VideoPreviewFragment) previewFragment).enableUndo();
    }

    @Override
    public boolean performUndoRedo(boolean undo) {
        if (undo ? historySize == 0 : historySize == history.size())
            return false;
        replaying = true;
        if (undo)
            historySize--;
        Object[] step = history.get(historySize);
        applyStep((int) step[0], step[1], undo);
        if (!undo)
            historySize++;
        replaying = false;
        dragging = false;
        if (!blurEditFragment.isLocked())
            blurEditFragment.setEditMode(blurEditFragment.getEditMode());
        return undo ? historySize > 0 : historySize < history.size();
    }

    /** Does an edit again, or undoes it. */
    private void applyStep(int type, Object payload, boolean undo) {
        if (type == EditActionType.CREATE || type == EditActionType.PATH_ADDED || type == EditActionType.DELETE) {
            BlurFilterModel area = (BlurFilterModel) payload;
            if (undo == (type != EditActionType.DELETE))
                blurEditFragment.removeAreaAt(area.index);
            else
                blurEditFragment.addArea(area);
        } else if (type == EditActionType.AREA_UPDATED) {
            AreaUpdate update = (AreaUpdate) payload;
            blurEditFragment.onAreaAction(type, update.areaId, undo ? previousRect(update.areaId) : update.rect, null);
        } else if (type == EditActionType.FILTER_CHANGED) {
            AreaChange change = (AreaChange) payload;
            if (undo) {
                AreaChange back = new AreaChange();
                back.areaId = change.areaId;
                back.blurType = change.previousBlurType;
                back.colorCode = change.previousColorCode;
                change = back;
            }
            blurEditFragment.onAreaAction(type, change.areaId, change, null);
        } else if (type == EditActionType.AREA_TYPE) {
            int areaType = (int) payload;
            if (undo)
                areaType = areaType == BlurConstants.blurSelectedAreaType ? BlurConstants.blurUnSelectedAreaType : BlurConstants.blurSelectedAreaType;
            blurEditFragment.setEditMode(areaType);
            setToolbarState(areaType == BlurConstants.blurSelectedAreaType ? BlurConstants.blurSelectedAreaShown : BlurConstants.blurUnSelectedAreaShown);
        } else if (type == EditActionType.COLOR && backgroundFragment != null) {
            // the background's colour, "" or null being the blur
            String color = undo ? ((EditAction) payload).previousColor : ((EditAction) payload).color;
            if (color == null || color.isEmpty())
                backgroundFragment.resetColorAndNotify(false);
            else
                backgroundFragment.setColor(color, false);
        }
    }

    /** The bounds the area had before the done edits' last one: from an earlier update, or as made. */
    private SerializableRect previousRect(int areaId) {
        for (int i = historySize - 1; i >= 0; i--) {
            Object[] step = history.get(i);
            if (areaId(step) == areaId)
                return step[1] instanceof AreaUpdate ? ((AreaUpdate) step[1]).rect : ((BlurFilterModel) step[1]).rect;
        }
        return null;
    }

    /** The area an edit moved or made, or -1 for other edits. */
    private static int areaId(Object[] step) {
        if (step[1] instanceof AreaUpdate)
            return ((AreaUpdate) step[1]).areaId;
        if (step[1] instanceof BlurFilterModel && ((BlurFilterModel) step[1]).rect != null)
            return ((BlurFilterModel) step[1]).index;
        return -1;
    }

    // ---- the tool bar (app.blur.listener.BlurFilter)

    @Override
    public void addArea() {
        blurEditFragment.confirmRectangle();
        dragging = false;
    }

    /**
     * "x:y": the largest frame of that ratio in the preview, centred, takes the blurred background
     * (which then calls onSizeChanged); "-1" removes it and the image goes back to its place.
     */
    @Override
    public boolean applyAspectRatio(String aspectType, boolean fromUser) {
        if (aspectType.equals("-1")) {
            editingMedia.aspectRatio = null;
            if (backgroundFragment != null)
                getSupportFragmentManager().beginTransaction().remove(backgroundFragment).commitNow();
            backgroundFragment = null;
            fitImage(null);
            return true;
        }
        Rect frame = getBitmapRects(true)[0];
        String[] ratio = aspectType.split(":");
        Point size = fit(Integer.parseInt(ratio[0]), Integer.parseInt(ratio[1]), frame.width(), frame.height());
        backgroundParams = new FrameLayout.LayoutParams(size.x, size.y);
        backgroundParams.leftMargin = (frame.width() - size.x) / 2;
        backgroundParams.topMargin = (frame.height() - size.y) / 2;
        editingMedia.aspectRatio = aspectType;
        if (backgroundFragment == null) {
            backgroundFragment = BlurBackgroundFragment.newInstance(editingMedia.media);
            backgroundFragment.applyLayoutParams(backgroundParams);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_background, backgroundFragment, "background").commitNow();
            editingMedia.backgroundBlurIntensity = backgroundFragment.getBlurRadius();
        } else {
            backgroundFragment.applyLayoutParams(backgroundParams);
        }
        return true;
    }

    @Override
    public void applyBlur(int value, boolean isBlur, boolean isBackground) {
        if (!isBackground) {
            blurEditFragment.setBlurIntensity(value, isBlur);
        } else {
            backgroundFragment.setBlurRadius(value);
            editingMedia.backgroundBlurIntensity = value;
        }
    }

    @Override
    public void deleteArea() {
        blurEditFragment.resetOverlays();
    }

    @Override
    public void openTimeAdjustments() {
        ((ObjectTrackingBlurFragment) blurEditFragment).showBlurSettings();
    }

    @Override
    public void setAreaSelection(int selection) {
        if (selection == BlurConstants.zoomModeStarted) {
            zoomBefore = new Matrix(previewFragment.getTransformMatrix());
            blurEditFragment.setEditMode(selection);
        } else if (selection == BlurConstants.zoomModeEnded) {
            followZoom();
            blurEditFragment.setPencilLocked(false);
            blurEditFragment.setEditMode(blurEditFragment.getEditMode());
        } else {
            blurEditFragment.setEditMode(selection);
        }
    }

    /**
     * Moves the areas, and the areas of the history, from the zoom zoom mode began with to the zoom
     * now.
     */
    private void followZoom() {
        Matrix back = new Matrix();
        previewFragment.getTransformMatrix().invert(back);
        back.postConcat(zoomBefore);
        blurEditFragment.restoreAreas(blurEditFragment.getAllAreasTransformed(back));
        Matrix forward = new Matrix();
        back.invert(forward);
        mapHistory(forward);
    }

    /** Maps the areas of the history as the shown image moved or scaled. */
    private void mapHistory(Matrix forward) {
        for (Object[] step : history) {
            SerializableRect rect = step[1] instanceof AreaUpdate ? ((AreaUpdate) step[1]).rect
                    : step[1] instanceof BlurFilterModel ? ((BlurFilterModel) step[1]).rect : null;
            if (rect != null) {
                forward.mapRect(rect);
                rect.storeBounds();
            } else if (step[1] instanceof BlurFilterModel) {
                DrawnPath path = ((BlurFilterModel) step[1]).path;
                path.transform(forward);
                path.storePoints();
            }
        }
    }

    @Override
    public void setAreaType(int areaType, boolean isBackground) {
        if (!isBackground)
            blurEditFragment.setSelectedBlurType(areaType);
        else
            backgroundFragment.resetColor();
    }

    @Override
    public void setColorMode(boolean isBackground) {
        if (!isBackground)
            blurEditFragment.showAreaOptions();
        else
            backgroundFragment.showColorPicker();
    }

    @Override
    public void setObjectTracking(boolean track) {
        // The hint shows until the user ticks that they understood it.
        if (track && !(Boolean) PrefsStore.getValue("PreferenceObjectDetectionHintShown", false))
            new ObjectDetectionHintFragment().show(getSupportFragmentManager(), "detect_object_hint");
        ((ObjectTrackingBlurFragment) blurEditFragment).updateMatch(track);
        blurEditFragment.renderPreview(null, false);
    }

    // ---- the overlays' engine (filter.BlurFilter)

    @Override
    public BlurFilterModel createFilterModel(DrawnPath path, SerializableRect rect) {
        return blurEditFragment.createArea(path, rect);
    }

    @Override
    public Bitmap getLoupeBitmap(Point center, int width, int height) {
        return previewFragment.cropBitmap(center, width, height);
    }

    /** The loupe goes when a stroke ends: the preview shows the areas as they are now. */
    @Override
    public void setLoupeVisible(boolean visible) {
        if (!visible)
            blurEditFragment.renderPreview(null, false);
    }

    @Override
    public ObjectMatch getObjectMatch(int areaId) {
        return blurEditFragment.findAreaById(areaId);
    }

    /** A rectangle is let go (or set by undo): the preview shows it where it is now. */
    @Override
    public void setSelectionActive(boolean active) {
        if (!active) {
            dragging = false;
            blurEditFragment.renderPreview(null, false);
        }
    }

    /**
     * The overlays are set up: a resumed draft's areas go back on them, under new ids, with its
     * strengths on the editor and the slider. A draft's ratio comes first (its areas were drawn on
     * the image fitted to it): the overlays are set up again for the fitted image and the areas go
     * back then.
     */
    @Override
    public void onBlurFragmentShown(String fragmentName) {
        if (editingMedia.filters != null && !draftRestored && editingMedia.aspectRatio != null && backgroundFragment == null) {
            int strength = editingMedia.backgroundBlurIntensity;
            blurFiltersFragment.selectAspectRatio(null, editingMedia.aspectRatio, false);
            if (backgroundFragment == null) // a custom ratio has no button of its own
                applyAspectRatio(editingMedia.aspectRatio, false);
            applyBlur(strength, false, true);
            if (editingMedia.outputQuality != null && !editingMedia.outputQuality.isEmpty())
                backgroundFragment.setColor(editingMedia.outputQuality, false);
        } else if (editingMedia.filters != null && !draftRestored) {
            draftRestored = true;
            for (BlurFilterModel area : editingMedia.filters)
                area.index = blurEditFragment.createArea(area.path, area.rect).index;
            blurEditFragment.restoreAreasFromList(editingMedia.filters);
            blurEditFragment.restoreIntensities(editingMedia.blurIntensity, editingMedia.pixelBlockSize);
            blurFiltersFragment.restoreIntensities(editingMedia.blurIntensity, editingMedia.pixelBlockSize);
            blurEditFragment.renderPreview(null, false); // after the render the areas started, if one runs
        }
    }
}
